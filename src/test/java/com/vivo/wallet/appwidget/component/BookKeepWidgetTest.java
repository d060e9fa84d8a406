package com.vivo.wallet.appwidget.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.resource.ids.DimenIds;

import com.evmerel.widget.common.util.thread.HeavyWorkerThread;
import com.vivo.wallet.appwidget.BookKeepWidgetService;
import com.vivo.wallet.appwidget.WidgetHost;

import launcher.appwidget.host.view.AnimWidgetHostView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import res.LayoutIds;

/** The 2x1 widget in the launcher: its root view gets the figures from the app's widget service. */
@RunWith(RobolectricTestRunner.class)
public class BookKeepWidgetTest {
    private Application app;
    /** Held as the system holds a bound service: its binder only keeps a weak reference. */
    private BookKeepWidgetService service;

    @Before
    public void setUp() {
        app = WidgetHost.start();
        service = Robolectric.buildService(BookKeepWidgetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.vivo.wallet.appwidget.action.BOOK_KEEP_WIDGET_SERVICE").setPackage(app.getPackageName()),
                new ComponentName(app, BookKeepWidgetService.class), service.onBind(null));
    }

    /** Runs what the main thread and the view's worker thread hand each other until both are quiet. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            HeavyWorkerThread.getInstance().post(done::countDown);
            done.await(5, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hosts the widget as the launcher does: the provider's RemoteViews applied in an AnimWidgetHostView. */
    private AnimWidgetHostView host(int id) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        Map<Integer, Object> infos = ReflectionHelpers.getField(widgets, "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
        AnimWidgetHostView host = new AnimWidgetHostView(app, id, null);
        host.setAppWidget(id, null);
        host.updateAppWidget(views);
        Robolectric.setupActivity(Activity.class).setContentView(host);
        return host;
    }

    @Test
    public void showsOnePagePerEntryFromTheServiceCallback() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BookKeepWidget.class, LayoutIds.widgetLayout);
        AnimWidgetHostView host = host(id);
        settle();
        BookKeepWidgetRootView root = (BookKeepWidgetRootView) host.getChildAt(0);
        assertEquals(View.VISIBLE, root.findViewById(DimenIds.defaultPageViewId).getVisibility());
        assertEquals("0", WidgetHost.requested.get(0));

        WidgetHost.fetched(app, BookKeepWidget.class, "0",
                "[{\"title\":\"This month\",\"expenditure\":\"1234.5\"},{\"title\":\"Today\",\"expenditure\":\"8\"}]");
        settle();
        assertEquals(View.GONE, root.findViewById(DimenIds.defaultPageViewId).getVisibility());
        ViewPager pager = root.findViewById(DimenIds.viewPagerId);
        assertEquals(2, pager.getAdapter().getCount());
        View page = pager.getChildAt(0);
        assertEquals("This month", ((TextView) page.findViewById(DimenIds.bookKeepTitle)).getText().toString());
        assertEquals("¥1,234.50", ((TextView) page.findViewById(DimenIds.bookKeepPrice)).getText().toString());

        // the launcher asks for a screenshot, which cannot be taken here
        assertNull(root.getWidgetExtraData(0, new Bundle()));
    }
}
