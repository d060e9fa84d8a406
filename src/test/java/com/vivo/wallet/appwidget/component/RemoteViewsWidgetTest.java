/*
 * Tests the four RemoteViews widgets through ShadowAppWidgetManager. After WidgetHost.start, each
 * test creates a widget with the prompt layout, then either sends a fetch answer through
 * WidgetHost.fetched or seeds the cache with WidgetUtils.saveWidgetData, and reads the result with
 * getViewFor. The view, text and click helpers look up ids in the widget's current view; click
 * idles the main looper so the click's work is done before the next check. Covered: totals and
 * bars per type, mask toggling and the expense click, the login and consent prompts, and clearing
 * the cache on delete.
 */
package com.vivo.wallet.appwidget.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resource.ids.DimenIds;
import app.resource.ids.LayoutIds;
import app.util.WidgetUtils;

import com.evmerel.account.base.passport.PassportInfoPresenter;
import com.vivo.wallet.appwidget.WidgetHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Map;

import res.ViewIds;

/** The four RemoteViews widgets as the launcher shows them, driven by the app's fetch broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewsWidgetTest {
    /**
     * Totals are income 100 and expense 1234.5, with three entries. The largest amount in the list
     * is 200, and the expected bars match that scale: outAmount 50 gives 25 and outAmount 200
     * gives 100.
     */
    private static final String DATA = "{\"headline\":{\"incomeTotal\":\"100\",\"outTotal\":\"1234.5\"},\"detailList\":["
            + "{\"time\":\"1\",\"incomeAmount\":100,\"outAmount\":50},{\"time\":\"2\",\"incomeAmount\":0,\"outAmount\":200},"
            + "{\"time\":\"3\",\"incomeAmount\":20,\"outAmount\":0}]}";

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = WidgetHost.start();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private View view(int id, int viewId) {
        return widgets.getViewFor(id).findViewById(viewId);
    }

    private String text(int id, int viewId) {
        return ((TextView) view(id, viewId)).getText().toString();
    }

    private void click(int id, int viewId) {
        view(id, viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachWidgetShowsTheTotalsOfItsFetchAndHistogramsABarPerEntry() {
        Class<?>[] providers = {WidgetDayTwoByTwo.class, WidgetMonthTwoByTwo.class, DayHistogramWidget.class, MonthHistogramWidget.class};
        // Types 1 to 4 follow the providers array in order, so providers[type - 1] is the widget
        // each fetch is addressed to.
        for (int type = 1; type <= 4; type++) {
            @SuppressWarnings("unchecked")
            int id = widgets.createWidget((Class<? extends AppWidgetProvider>) providers[type - 1], LayoutIds.promptLayout);
            WidgetHost.fetched(app, providers[type - 1], String.valueOf(type), DATA);
            assertEquals("¥1,234.50", text(id, ViewIds.expenseAmount));
            assertEquals("¥100.00", text(id, ViewIds.incomeAmount));
            // Only types 3 and 4, the histograms, have bars, one per detail entry.
            if (type >= 3) {
                ViewGroup bars = (ViewGroup) view(id, DimenIds.barChartButton);
                assertEquals(3, bars.getChildCount());
                assertEquals(25, ((ProgressBar) bars.getChildAt(0).findViewById(ViewIds.expenseBar)).getProgress());
                assertEquals(100, ((ProgressBar) bars.getChildAt(1).findViewById(ViewIds.expenseBar)).getProgress());
            }
        }
    }

    @Test
    public void clicksToggleTheMaskOrOpenTheWalletAndAreReported() {
        // The month 2x2 widget answers to type 2.
        int id = widgets.createWidget(WidgetMonthTwoByTwo.class, LayoutIds.promptLayout);
        WidgetHost.fetched(app, WidgetMonthTwoByTwo.class, "2", DATA);
        // The mask button toggles: the first click hides the amount as ****, and the second brings
        // back the formatted amount.
        click(id, ViewIds.maskButton);
        assertEquals("****", text(id, ViewIds.expenseAmount));
        click(id, ViewIds.maskButton);
        assertEquals("¥1,234.50", text(id, ViewIds.expenseAmount));

        // The expense button opens the bills link and reports the click through the data service,
        // which WidgetHost records; the last report is this click's.
        click(id, DimenIds.expenseButton);
        assertEquals("wallet://bookkeep/bills", shadowOf(app).getNextStartedActivity().getDataString());
        Map<String, String> report = WidgetHost.reported.get(WidgetHost.reported.size() - 1);
        assertEquals("593|001|01|033", report.get("eventId"));
        assertEquals("支出", report.get("button_name"));
        assertEquals("2x2", report.get("size_style"));
    }

    @Test
    public void loggedOutOrWithoutConsentShowThePrompts() {
        // Logged out: the login prompt shows and the bookkeeping button is gone, without any fetch
        // answer.
        PassportInfoPresenter.getInstance().removeAccount();
        int id = widgets.createWidget(DayHistogramWidget.class, LayoutIds.promptLayout);
        assertEquals(View.VISIBLE, view(id, DimenIds.goLoginButton).getVisibility());
        assertEquals(View.GONE, view(id, DimenIds.bookKeepButton).getVisibility());

        PassportInfoPresenter.getInstance().updateAccountInfo("openid", "open-1");
        // Logged in again but with consent 0: even with type 1 data cached, the widget shows the
        // bookkeeping prompt and no expense view, and the prompt opens the wallet home.
        WidgetHost.verified = "0";
        WidgetUtils.saveWidgetData("1", DATA);
        id = widgets.createWidget(WidgetDayTwoByTwo.class, LayoutIds.promptLayout);
        assertEquals(View.VISIBLE, view(id, DimenIds.bookKeepButton).getVisibility());
        assertNull(view(id, ViewIds.expenseAmount));
        click(id, DimenIds.bookKeepButton);
        assertEquals("wallet://home", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void deletingTheLastWidgetClearsItsCache() {
        // Cached type 4 data is shown as soon as the widget is created, with no fetch.
        WidgetUtils.saveWidgetData("4", DATA);
        int id = widgets.createWidget(MonthHistogramWidget.class, LayoutIds.promptLayout);
        assertEquals("¥1,234.50", text(id, ViewIds.expenseAmount));
        // the system's broadcasts when the launcher deletes the provider's last widget
        for (String action : new String[]{AppWidgetManager.ACTION_APPWIDGET_DELETED, AppWidgetManager.ACTION_APPWIDGET_DISABLED}) {
            // DELETED, then DISABLED, in the order the system sends them for a provider's last
            // widget; both go to MonthHistogramWidget with the deleted id.
            app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, MonthHistogramWidget.class))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        }
        // Idling lets both broadcasts be handled before the cache is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(WidgetUtils.getWidgetDataFromCache("4"));
    }
}
