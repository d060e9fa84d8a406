/*
 * Tests the 2x1 widget hosted in a launcher view. setUp starts WidgetHost, whose data service only
 * records requests, and binds a real BookKeepWidgetService so the widget's root view can reach it.
 * One test checks that the default page shows and type 0 is requested, then that a fetch answer
 * with two entries replaces the default page with two pager pages. The other checks the command
 * that a touch on the default page sends to the launcher.
 */
package com.vivo.wallet.appwidget.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.resource.ids.DimenIds;

import com.evmerel.launcher2.LauncherAppWidgetHostView;
import com.vivo.wallet.appwidget.BookKeepWidgetService;
import com.vivo.wallet.appwidget.WidgetHost;

import launcher.appwidget.host.view.AnimWidgetHostView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import res.LayoutIds;

/** The 2x1 widget in the launcher: its root view gets the figures from the app's widget service. */
@RunWith(RobolectricTestRunner.class)
public class BookKeepWidgetTest {
    private Application app;
    /** Held as the system holds a bound service: its binder only keeps a weak reference. */
    private BookKeepWidgetService service;

    @Before
    public void setUp() {
        // start has to run first: it resets the account and caches and binds the recording data
        // service. The widget service bind is added on top of that.
        app = WidgetHost.start();
        service = Robolectric.buildService(BookKeepWidgetService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.vivo.wallet.appwidget.action.BOOK_KEEP_WIDGET_SERVICE").setPackage(app.getPackageName()),
                new ComponentName(app, BookKeepWidgetService.class), service.onBind(null));
    }

    @Test
    public void showsOnePagePerEntryFromTheServiceCallback() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BookKeepWidget.class, LayoutIds.widgetLayout);
        AnimWidgetHostView host = WidgetHost.host(app, id);
        WidgetHost.settle();
        BookKeepWidgetRootView root = (BookKeepWidgetRootView) host.getChildAt(0);
        assertEquals(View.VISIBLE, root.findViewById(DimenIds.defaultPageViewId).getVisibility());
        // The first type the data service is asked for is 0, the type this widget's fetch answer
        // uses below.
        assertEquals("0", WidgetHost.requested.get(0));

        // Two entries give two pages, and 1234.5 must come out as ¥1,234.50, grouped and with two
        // decimals.
        WidgetHost.fetched(app, BookKeepWidget.class, "0",
                "[{\"title\":\"This month\",\"expenditure\":\"1234.5\"},{\"title\":\"Today\",\"expenditure\":\"8\"}]");
        WidgetHost.settle();
        assertEquals(View.GONE, root.findViewById(DimenIds.defaultPageViewId).getVisibility());
        ViewPager pager = root.findViewById(DimenIds.viewPagerId);
        assertEquals(2, pager.getAdapter().getCount());
        // Child 0 of the pager is the first page, "This month".
        View page = pager.getChildAt(0);
        assertEquals("This month", ((TextView) page.findViewById(DimenIds.bookKeepTitle)).getText().toString());
        assertEquals("¥1,234.50", ((TextView) page.findViewById(DimenIds.bookKeepPrice)).getText().toString());
    }

    @Test
    public void aTouchOnTheDefaultPageAsksTheLauncherForHorizontalMoves() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BookKeepWidget.class, LayoutIds.widgetLayout);
        LauncherAppWidgetHostView host = WidgetHost.host(app, id);
        WidgetHost.settle();
        // A single ACTION_DOWN at (10,10) is enough; no move events are sent.
        host.findViewById(DimenIds.defaultPageViewId).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));

        Pair<Integer, Bundle> command = host.getCommands().get(0);
        // The first recorded command has code 200, with this widget's id and
        // horizontal_intercepted set to true in its bundle.
        assertEquals(200, (int) command.first);
        assertEquals(id, command.second.getInt("widgetId"));
        assertTrue(command.second.getBoolean("horizontal_intercepted"));
    }
}
