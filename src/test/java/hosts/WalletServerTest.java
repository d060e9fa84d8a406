package hosts;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.Gson;
import com.vivo.wallet.appwidget.bean.BookKeepInfoResult;
import com.vivo.wallet.appwidget.bean.HistogramInfo;
import com.vivo.wallet.appwidget.bean.WidgetDataResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The wallet server computes the widgets' figures from its ledger, in the JSON the app's beans read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalletServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static <T> T post(String url, FormBody form, Class<T> type) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).post(form).build()).execute()) {
            return new Gson().fromJson(response.body().string(), type);
        }
    }

    @Test
    public void ledgerGivesDayHistogramAndPages() throws Exception {
        LocalDate today = LocalDate.now();
        LocalDate yesterday = today.minusDays(1);
        Path ledger = folder.newFile("ledger.csv").toPath();
        Files.write(ledger, Arrays.asList("date,kind,amount,note",
                today + ",expense,12.50,lunch",
                today + ",expense,7.50,bus",
                today + ",income,100,refund",
                yesterday + ",expense,30,books",
                today.minusDays(40) + ",expense,99,old"));
        try (WalletServer server = new WalletServer(ledger)) {
            String url = server.baseUrl() + WalletServer.QUERY_PATH;
            WidgetDataResult day = post(url + "/v2",
                    new FormBody.Builder().add("componentType", "3").add("source", "x").build(), WidgetDataResult.class);
            assertEquals("0", day.getCode());
            assertEquals("100.00", day.getData().getHeadInfo().getIncomeTotal());
            assertEquals("20.00", day.getData().getHeadInfo().getOutTotal());
            List<HistogramInfo> days = day.getData().getHistogramInfoList();
            assertEquals(7, days.size());
            assertEquals(yesterday.toString(), days.get(5).getTime());
            assertEquals(30f, days.get(5).getOutAmount(), 0f);
            assertEquals(100f, days.get(6).getIncomeAmount(), 0f);

            BookKeepInfoResult pages = post(url, new FormBody.Builder().add("source", "x").build(), BookKeepInfoResult.class);
            assertEquals("0", pages.getCode());
            assertEquals("20.00", pages.getData().get(0).getExpendAmount());
            String month = yesterday.getMonth() == today.getMonth() ? "50.00" : "20.00";
            assertEquals(month, pages.getData().get(1).getExpendAmount());
        }
    }
}
