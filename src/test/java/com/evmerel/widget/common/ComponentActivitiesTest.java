/*
 * Robolectric tests for VivoComponentActivity and FullScreenActivity, with a real
 * LauncherComponentService answering their bind. setUp clears the SDKManager singleton and routes
 * binds of the launcher's action to that service, whose getCalls list records what reaches it.
 * Widget tests first register the provider with the shadow AppWidgetManager, then build the
 * activity and idle the main looper so the connection is delivered. They then inspect the
 * activity's hostView and the recorded calls. WidgetProbe sits inside the host view and records
 * the widget id and state changes that reach a widget's view.
 */
package com.evmerel.widget.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.evmerel.launcher2.LauncherComponentService;
import com.vivo.wallet.appwidget.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import app.widget.SDKManager;
import launcher.appwidget.host.view.AnimWidgetHostView;

/** The launcher starts these activities to show a widget; they talk back through its component service. */
@RunWith(RobolectricTestRunner.class)
public class ComponentActivitiesTest {
    /**
     * The provider that every launch intent names and providerInfo reports; bound widgets are
     * compared against it.
     */
    private static final ComponentName PROVIDER = new ComponentName("com.vivo.wallet.appwidget",
            "com.vivo.wallet.appwidget.component.BookKeepWidget");

    private Application app;
    private LauncherComponentService launcher;

    /** A widget view as the provider's content would hold it: records what reaches it. */
    static class WidgetProbe extends View implements IVivoWidgetBase {
        final List<Integer> states = new ArrayList<>();
        int widgetId;
        String color;

        WidgetProbe(Context context) {
            super(context);
        }

        @Override
        public void onWidgetColorChange(String classicTitleColor, Bundle extraData) {
        }

        @Override
        public void onWidgetStateChange(int state, Bundle extraData) {
            states.add(state);
            if (state == COLOR_CHANGE) {
                // extraData is read only for COLOR_CHANGE, so other states may arrive with a null
                // bundle.
                color = extraData.getString("color_suggested");
            }
        }

        @Override
        public void updateWidgetId(int id) {
            widgetId = id;
        }

        @Override
        public String getWidgetDeepShortcutsData() {
            return null;
        }
    }

    @Before
    public void setUp() {
        // Clearing the singleton keeps a connection or activity registered by an earlier test from
        // carrying into this one.
        SDKManager.instance = null;
        app = RuntimeEnvironment.getApplication();
        launcher = new LauncherComponentService(app);
        // The activities' bind must use exactly this action and package to be given launcher.
        Intent bind = new Intent(LauncherComponentService.ACTION).setPackage("com.evmerel.launcher2");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.evmerel.launcher2", "ComponentService"), launcher);
    }

    /**
     * Sets the three extras the activities require; aMissingRequiredExtraFinishesTheActivity
     * removes one at a time. requestCode is always 1 here.
     */
    private static Intent launch(Class<?> activity, int widgetId) {
        return new Intent().setClassName("com.vivo.wallet.appwidget", activity.getName())
                .putExtra("widgetId", widgetId).putExtra("requestCode", 1).putExtra("provider", PROVIDER);
    }

    /**
     * The ActivityInfo carries the test application's own ApplicationInfo, so the provider appears
     * to belong to the app under test.
     */
    private AppWidgetProviderInfo providerInfo() {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = PROVIDER;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.applicationInfo = app.getApplicationInfo();
        return info;
    }

    @Test
    public void hostsTheGivenWidgetAndPassesLauncherCallbacksToIt() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Id 7 is already bound to PROVIDER, so the activity can host it without binding.
        widgets.addBoundWidget(7, providerInfo());
        VivoComponentActivity activity = Robolectric.buildActivity(VivoComponentActivity.class,
                launch(VivoComponentActivity.class, 7)).setup().get();
        // Idling delivers the launcher connection; only after it does the SDK report connected and
        // the launcher list the package's registerCallback.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SDKManager.getInstance().isConnected());
        assertTrue(launcher.getCalls().contains("registerCallback:com.vivo.wallet.appwidget"));
        // The host view sits directly in rootLayout and carries the intent's widget id.
        AnimWidgetHostView hostView = activity.hostView;
        assertSame(activity.rootLayout, hostView.getParent());
        assertEquals(7, hostView.getAppWidgetId());

        // The provider's update: Robolectric's host view adds the layout beside the widget view.
        WidgetProbe widget = new WidgetProbe(app);
        hostView.addView(widget);
        // Applying the RemoteViews is what delivers updateWidgetId(7) to the probe already inside
        // the host view.
        hostView.updateAppWidget(new RemoteViews(app.getPackageName(), R.layout.layout));
        assertEquals(7, widget.widgetId);

        Bundle extras = new Bundle();
        // sendCommand takes the code, provider, widget id and extras; the same Bundle is reused
        // for both commands.
        launcher.sendCommand(40, PROVIDER, 7, extras);
        launcher.sendColor(7, IVivoWidgetBase.BLACK_NO_SHADOW, null);
        launcher.sendCommand(40, PROVIDER, 8, extras);
        shadowOf(Looper.getMainLooper()).idle();
        // 10: set active when it was added; 40 and the colour change from the launcher; nothing for id 8.
        assertEquals(List.of(10, 40, IVivoWidgetBase.COLOR_CHANGE), widget.states);
        // The colour comes through the color_suggested extra of the COLOR_CHANGE state, not
        // through onWidgetColorChange.
        assertEquals(IVivoWidgetBase.BLACK_NO_SHADOW, widget.color);
    }

    @Test
    public void bindsAWidgetIdThroughTheLauncherOnceItConnects() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The provider is only installed, not bound, and binding is allowed, so the activity has
        // to allocate and bind an id itself.
        widgets.addInstalledProvider(providerInfo());
        widgets.setAllowedToBindAppWidgets(true);
        ActivityController<VivoComponentActivity> controller = Robolectric.buildActivity(
                VivoComponentActivity.class, launch(VivoComponentActivity.class, 7)).create();
        // Set between create and start, so the id the activity allocates is 9 rather than the
        // intent's 7.
        shadowOf(SDKManager.getInstance().getWidgetHost()).setAppWidgetIdToAllocate(9);
        VivoComponentActivity activity = controller.start().get();
        // No view yet: before the looper idles, the launcher connection has not been delivered.
        assertNull(activity.hostView);
        // A launcher animation state before the widget's view exists is not passed on.
        Bundle animation = new Bundle();
        animation.putInt("keyLauncherAnimStatus", 1);
        // Called directly on the activity for widget id 9 while hostView is null; reaching the
        // next line shows this does not throw.
        activity.onCommandToWidget(33, 9, animation);

        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the launcher was asked to check component 9, the shadow manager has 9
        // bound to PROVIDER, and the host view holds 9 instead of 7.
        assertTrue(launcher.getCalls().contains("checkComponent:9"));
        assertEquals(PROVIDER, AppWidgetManager.getInstance(app).getAppWidgetInfo(9).provider);
        assertEquals(9, activity.hostView.getAppWidgetId());
    }

    @Test
    public void pipRequestsReachTheLauncherAsCommandsForTheWidget() {
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(7, providerInfo());
        Robolectric.buildActivity(VivoComponentActivity.class, launch(VivoComponentActivity.class, 7)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // Each request for widget 7 reaches the launcher as notifyEventWithCode, with codes 32 and
        // 34; containsAll ignores their order.
        SDKManager.getInstance().requestAllowPipMode(7, new Bundle());
        SDKManager.getInstance().requestExpandPip(7, new Bundle());
        assertTrue(launcher.getCalls().containsAll(
                List.of("notifyEventWithCode:7 code 32", "notifyEventWithCode:7 code 34")));
    }

    @Test
    public void fullScreenActivityShowsTheLayoutOfItsResId() {
        // The full-screen activity also takes a resId extra naming the layout to show.
        Intent intent = launch(FullScreenActivity.class, 7).putExtra("resId", R.layout.layout);
        FullScreenActivity activity = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();

        assertNotNull(activity.childView);
        assertEquals(1, activity.rootLayout.getChildCount());
        assertTrue(activity.rootLayout.getChildAt(0) instanceof FrameLayout);
        // The activity registers itself with SDKManager under its component name and widget id 7,
        // where findFullScreenActivity finds it.
        assertSame(activity, SDKManager.getInstance().findFullScreenActivity(activity.getComponentName(), 7));
    }

    @Test
    public void aMissingRequiredExtraFinishesTheActivity() {
        // Without requestCode for the widget activity, or provider for the full-screen one, each
        // activity finishes during setup.
        Intent noRequestCode = launch(VivoComponentActivity.class, 7);
        noRequestCode.removeExtra("requestCode");
        assertTrue(Robolectric.buildActivity(VivoComponentActivity.class, noRequestCode).setup().get().isFinishing());

        Intent noProvider = launch(FullScreenActivity.class, 7);
        noProvider.removeExtra("provider");
        assertTrue(Robolectric.buildActivity(FullScreenActivity.class, noProvider).setup().get().isFinishing());
    }
}
