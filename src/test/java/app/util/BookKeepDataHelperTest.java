package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.evmerel.account.base.AccountHost;
import com.vivo.analytics.VivoDataReport;
import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.config.Config;
import com.vivo.httpdns.HttpDnsService;
import com.vivo.seckeysdk.utils.SecurityKeyException;
import com.vivo.wallet.appwidget.BookKeepDataService;
import com.vivo.wallet.appwidget.WidgetHost;

import net.obverel.RequestBuilder;
import net.obverel.ServerConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import hosts.HttpDnsServer;
import hosts.WalletServer;
import nativestub.SecKeyLibrary;
import server.analytics.CollectionServer;

/**
 * The widgets' data fetch in the app: helper, data service, presenter and the encrypted HTTP stack,
 * against the wallet, HTTP-DNS and analytics stand-ins on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class BookKeepDataHelperTest {
    /**
     * Action of the broadcast that fetch waits for.
     */
    private static final String FETCH_SUCCESS = "com.vivo.wallet.action.BOOK_KEEP_WIDGET_DATA_FETCH_SUCCESS";
    /**
     * Path on the collector where single analytics events are uploaded.
     */
    private static final String SINGLE_IMD = "/client/upload/reportSingleImd";
    /**
     * Computed once, so the ledger rows and the date asserts agree.
     */
    private static final LocalDate TODAY = LocalDate.now();

    private static WalletServer wallet;
    private static HttpDnsServer dns;
    private static CollectionServer collector;
    /** The form fields as they reached the wallet server. */
    private static final List<Map<String, String>> posted = new CopyOnWriteArrayList<>();

    private Application app;
    private Account account;
    /** Held as the system holds a bound service: its binder only keeps a weak reference. */
    private BookKeepDataService service;

    /**
     * Like a Supplier, but allowed to throw SecurityKeyException.
     */
    private interface CipherCall<T> {
        T run() throws SecurityKeyException;
    }

    /**
     * Rethrows SecurityKeyException unchecked so the lambdas given to setCipher can call
     * SecKeyLibrary.
     */
    private static <T> T cipher(CipherCall<T> call) {
        try {
            return call.run();
        } catch (SecurityKeyException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // The ledger file is deleted when the JVM exits.
        Path ledger = Files.createTempFile("ledger", ".csv");
        ledger.toFile().deleteOnExit();
        // Rows are date,kind,amount,note: today's expense of 12.50, today's income of 100, and
        // yesterday's expense of 30.
        Files.write(ledger, Arrays.asList(TODAY + ",expense,12.50,lunch", TODAY + ",income,100,refund",
                TODAY.minusDays(1) + ",expense,30,books"));
        wallet = new WalletServer(ledger);
        // The server side of the app's key cipher reads the posted fields and encrypts the answer.
        wallet.setCipher(fields -> {
            // Each request's fields are recorded first, so tests can count requests and inspect
            // the last one.
            posted.add(fields);
            // The request params reach the server only inside the jvq_param field.
            return cipher(() -> SecKeyLibrary.readParams(fields.get("jvq_param")));
        }, body -> cipher(() -> SecKeyLibrary.writeResponse(body)));
        // wallet.test is known only to this server, so requests can reach the wallet only through
        // HTTP-DNS.
        dns = new HttpDnsServer(Collections.singletonMap("wallet.test", Collections.singletonList("127.0.0.1")));
        collector = new CollectionServer();
    }

    @AfterClass
    public static void stopServers() {
        // Runs once, after all tests.
        wallet.close();
        dns.close();
        collector.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Every test starts from a fresh app with a logged-in account.
        app = AccountHost.reset();
        AccountHost.installAccountApp(app);
        account = AccountHost.logIn(app, "open-1", "uuid-1", "token-1");
        // "1" lets the fetch go ahead; the consent test sets "0".
        WidgetHost.verified = "1";
        Robolectric.setupContentProvider(WidgetHost.Consent.class, "com.vivo.wallet.bookkeep.provider");
        // Clears any error answer a previous test set.
        wallet.answerError(null);

        // Settings: the wallet API's base URL, and the HTTP-DNS server that resolves its name.
        ServerConfig.setBaseUrl(wallet.baseUrl().replace("127.0.0.1", "wallet.test"));
        // HttpDnsService.init reads the HTTP-DNS server's address from this metadata.
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("com.vivo.httpdns.ServerIps", dns.address());
        // Clearing the static field makes init build its request manager again with this test's
        // metadata.
        ReflectionHelpers.setStaticField(HttpDnsService.class, "requestManager", null);
        HttpDnsService.init(app);
        // Fetches may start only once HTTP-DNS can resolve wallet.test.
        await("HTTP-DNS config", () -> HttpDnsService.getIpsByHostSync("wallet.test") != null);
        // A new client, so each test's first request looks its host up again.
        RequestBuilder.getEngine().buildClient();

        // Analytics events are uploaded to the collector.
        VivoTracker.setConfig(new Config.Builder().setSingleImdUrl(collector.url(SINGLE_IMD)).build());
        VivoDataReport.enableUpload(true);

        // The system binds the data service for the helper.
        BookKeepDataHelper.getInstance().unbindWidgetService();
        // The intent the helper binds with, limited to the app's own package.
        Intent bind = new Intent("com.vivo.wallet.appwidget.action.BOOK_KEEP_DATA_SERVICE").setPackage(app.getPackageName());
        service = Robolectric.buildService(BookKeepDataService.class).create().get();
        // Robolectric answers a bind for that intent with the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BookKeepDataService.class),
                service.onBind(bind));
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds: idle the main looper, check the condition, then sleep 20 ms, about 10
        // s in all, after which the test fails and names what it waited for.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The FETCH_SUCCESS broadcast that answers BookKeepDataHelper.getWidgetData for the type. */
    private Intent fetch(String type) throws InterruptedException {
        // Clearing old broadcasts keeps an earlier fetch's broadcast from being matched.
        shadowOf(app).clearBroadcastIntents();
        BookKeepDataHelper.getInstance().getWidgetData(app, type, 5);
        Intent[] found = new Intent[1];
        await("broadcast for type " + type, () -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                // A broadcast matches only when both the action and the component_type extra fit.
                if (FETCH_SUCCESS.equals(intent.getAction()) && type.equals(intent.getStringExtra("component_type"))) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void figuresFromTheLedgerComeBackThroughTheEncryptedChain() throws Exception {
        // Type "0" returns a list whose first entry is today, with today's expense of 12.50.
        Intent pages = fetch("0");
        assertEquals(0, pages.getIntExtra("widget_show_default", -1));
        assertEquals("com.vivo.wallet.appwidget.component.BookKeepWidget", pages.getComponent().getClassName());
        JSONObject today = new JSONArray(pages.getStringExtra("widget_data")).getJSONObject(0);
        assertEquals("12.50", today.getString("expenditure"));

        // Type "3" returns a headline with today's totals, formatted to two decimals, plus a
        // detailList in which entry 5 is yesterday with its expense of 30.
        Intent days = fetch("3");
        assertEquals(0, days.getIntExtra("widget_show_default", -1));
        JSONObject data = new JSONObject(days.getStringExtra("widget_data"));
        assertEquals("100.00", data.getJSONObject("headline").getString("incomeTotal"));
        assertEquals("12.50", data.getJSONObject("headline").getString("outTotal"));
        JSONObject yesterday = data.getJSONArray("detailList").getJSONObject(5);
        assertEquals(TODAY.minusDays(1).toString(), yesterday.getString("time"));
        assertEquals(30.0, yesterday.getDouble("outAmount"), 0);

        // The server got only the cipher's field; the params, user's among them, were inside it.
        Map<String, String> last = posted.get(posted.size() - 1);
        // The last post carried only the cipher's field.
        assertEquals(Collections.singleton("jvq_param"), last.keySet());
        // Decoding it gives the requested type and the logged-in account's openid.
        Map<String, String> params = SecKeyLibrary.readParams(last.get("jvq_param"));
        assertEquals("3", params.get("componentType"));
        assertEquals("open-1", params.get("openid"));

        // The name lookup of the wallet host is reported to analytics.
        await("HTTP result event", () -> {
            for (CollectionServer.Upload upload : collector.uploads()) {
                // Matches an upload that holds both this event text and the host name.
                if (upload.body.toString().contains("00117|033") && upload.body.toString().contains("wallet.test")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void noConsentOrLoggedOutGivesTheDefaultStateWithoutAsking() throws Exception {
        // The post count from before, used at the end to show that neither fetch asked the server.
        int asked = posted.size();
        WidgetHost.verified = "0";
        Intent noConsent = fetch("0");
        // Without consent the broadcast reports the default state, 1, and carries no data.
        assertEquals(1, noConsent.getIntExtra("widget_show_default", -1));
        assertNull(noConsent.getStringExtra("widget_data"));

        WidgetHost.verified = "1";
        // Logs out by removing the account while consent is given.
        AccountManager.get(app).removeAccountExplicitly(account);
        AccountHost.idle();
        assertEquals(1, fetch("3").getIntExtra("widget_show_default", -1));
        assertEquals(asked, posted.size());
    }

    @Test
    public void sessionErrorsFromTheServerGiveTheDefaultState() throws Exception {
        // The server answers with one error code and then the other, and each of them gives the
        // default state with no data.
        wallet.answerError("20004");
        assertEquals(1, fetch("0").getIntExtra("widget_show_default", -1));
        wallet.answerError("20005");
        Intent days = fetch("3");
        assertEquals(1, days.getIntExtra("widget_show_default", -1));
        assertNull(days.getStringExtra("widget_data"));
    }
}
