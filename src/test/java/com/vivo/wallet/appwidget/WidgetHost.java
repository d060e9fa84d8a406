package com.vivo.wallet.appwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.RemoteViews;

import app.util.BookKeepDataHelper;

import com.evmerel.account.base.AccountHost;
import com.evmerel.account.base.passport.PassportInfoPresenter;
import com.evmerel.launcher2.LauncherAppWidgetHostView;
import com.evmerel.widget.common.util.thread.HeavyWorkerThread;
import com.tencent.mmkv.MMKV;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the programs around the widgets for tests: the wallet app (its consent provider and its copy of the data
 * service, which records what it is asked instead of fetching) and the account, on the app started from the manifest.
 */
public final class WidgetHost {
    /**
     * Returned by Consent as isVerified. LauncherHost sets "1" for consent given and "0" for not
     * given.
     */
    public static String verified;
    public static final List<String> requested = new ArrayList<>();
    public static final List<Map<String, String>> reported = new ArrayList<>();

    private WidgetHost() {
    }

    /** The wallet app's consent provider: one row with isVerified. */
    public static class Consent extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores uri, projection and selection; every query gets the same single row.
            MatrixCursor cursor = new MatrixCursor(new String[]{"isVerified"});
            cursor.addRow(new Object[]{verified});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A logged-in user who agreed to the wallet's terms; no widget data cached. */
    public static Application start() {
        // Each step below clears state an earlier test in the same JVM may have left: the account,
        // worker thread, service binding and recorded lists.
        Application app = AccountHost.reset();
        MMKV.initialize(app);
        // Clears the static instance so that getInstance starts a fresh worker thread.
        HeavyWorkerThread.sHeavyWorkerThread = null;
        BookKeepDataHelper.getInstance().unbindWidgetService();
        verified = "1";
        requested.clear();
        reported.clear();
        Robolectric.buildContentProvider(Consent.class).create("com.vivo.wallet.bookkeep.provider");
        PassportInfoPresenter.getInstance().updateAccountInfo("openid", "open-1");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.vivo.wallet.appwidget.action.BOOK_KEEP_DATA_SERVICE").setPackage(app.getPackageName()),
                new ComponentName(app, BookKeepDataService.class), new BookKeepServiceInterface.BookKeepServiceStub() {
                    @Override
                    public void getBookKeepData(List<String> types, int source) {
                        requested.addAll(types);
                    }

                    @Override
                    public void reportEvent(String eventId, Map<String, String> params, int source) {
                        // Writes into the caller's map; reported keeps that same map object.
                        params.put("eventId", eventId);
                        reported.add(params);
                    }
                });
        return app;
    }

    /** Runs what the main thread and the 2x1 view's worker thread hand each other until both are quiet. */
    public static void settle() throws InterruptedException {
        // Four rounds let work pass back and forth between the threads. Each round waits, for at
        // most 5 s, until the worker reaches a marker task; a timeout is ignored.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            HeavyWorkerThread.getInstance().post(done::countDown);
            done.await(5, TimeUnit.SECONDS);
        }
        // A last idle runs what the final worker round posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hosts a widget as the launcher does: the provider's RemoteViews applied in the launcher's host view. */
    public static LauncherAppWidgetHostView host(Application app, int id) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Reads the last RemoteViews per widget id from the shadow's private fields by name.
        Map<Integer, Object> infos = ReflectionHelpers.getField(widgets, "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
        LauncherAppWidgetHostView host = new LauncherAppWidgetHostView(app, id, null);
        host.setAppWidget(id, null);
        host.updateAppWidget(views);
        // Attached to an activity so that the host view is laid out and can take touch events.
        Robolectric.setupActivity(Activity.class).setContentView(host);
        return host;
    }

    /** The data service's answer: the fetch-success broadcast to one provider. */
    public static void fetched(Application app, Class<?> provider, String type, String json) {
        // Addressed to one provider by component and sent under the update permission.
        app.sendBroadcast(new Intent("com.vivo.wallet.action.BOOK_KEEP_WIDGET_DATA_FETCH_SUCCESS")
                        .setComponent(new ComponentName(app, provider)).putExtra("component_type", type)
                        .putExtra("widget_show_default", 0).putExtra("widget_data", json),
                "com.vivo.wallet.widget.permission.UPDATE_BOOK_KEEP_INFO");
        // Idles the main looper so that the provider has handled the broadcast when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
