/*
 * Checks the manifest wiring that Robolectric reads. The started Application must be
 * WalletWidgetApp, and exactly five receivers in the package must take the widget update action,
 * BookKeepWidget among them. BookKeepReceiver must take the view-event action, and each of the two
 * service actions must resolve to exactly one service.
 */
package com.vivo.wallet.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The host starts the app's Application and finds its widget providers, receivers and services through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resolves package-limited broadcasts through the manifest and returns the receiver class
     * names. As a set, it counts a receiver that matches twice only once.
     */
    private Set<String> receivers(String action) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        List<ResolveInfo> infos = app.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_META_DATA);
        Set<String> names = new HashSet<>();
        for (ResolveInfo info : infos) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    @Test
    public void widgetProvidersAndServicesAreDeclared() {
        assertEquals(WalletWidgetApp.class, app.getClass());
        Set<String> providers = receivers(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals(5, providers.size());
        assertTrue(providers.contains("com.vivo.wallet.appwidget.component.BookKeepWidget"));
        assertTrue(receivers("com.vivo.wallet.action.BOOK_KEEP_VIEW_EVENT")
                .contains("com.vivo.wallet.appwidget.receiver.BookKeepReceiver"));

        for (String action : new String[]{"com.vivo.wallet.appwidget.action.BOOK_KEEP_WIDGET_SERVICE",
                "com.vivo.wallet.appwidget.action.BOOK_KEEP_DATA_SERVICE"}) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            // The action is the assertion message, so a failure names the service action that did
            // not resolve.
            assertEquals(action, 1, app.getPackageManager().queryIntentServices(intent, 0).size());
        }
    }
}
