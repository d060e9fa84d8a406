/*
 * Shows one app widget full-screen in its own activity and keeps it in step with the SDK
 * singleton. onCreate checks the launch intent for widgetId, requestCode and provider, and
 * finishes if any is missing. onStart shows the widget at once if the id is already bound to that
 * provider; otherwise it allocates a new id and asks the SDK to bind it, either after a delay or
 * once the connector becomes available. Each lifecycle callback is reported to the SDK and drives
 * the host view's animation hooks. The public command methods let outside callers reach the host
 * view, most of them through the UI thread.
 */
package com.evmerel.widget.common;

import app.widget.SDKManager;
import app.widget.ComponentAppWidgetHost;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.BaseBundle;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evmerel.widget.common.util.VivoLog;
import com.evmerel.widget.common.util.VivoUtils;

import java.util.List;

import widget.NightModeHelper;

import launcher.appwidget.host.view.AnimWidgetHostView;

public final class VivoComponentActivity extends Activity {
    public static final String TAG = "VivoComponentActivity";
    public FrameLayout rootLayout;
    public int requestCode;
    public int widgetId;
    public ComponentName provider;

    /**
     * Delay in milliseconds before the bind request is sent when the SDK is already connected in
     * onStart.
     */
    public int bindDelayMillis = 500;

    /**
     * Optional bundle from the launch intent. When present, showWidgetHost adds the id actually
     * shown under "new_widget_id" and hands the bundle to the host view.
     */
    public Bundle widgetIdMap = null;
    public Rect locationArea;
    /**
     * Set only when onStart has to queue a bind request because the SDK is not yet connected;
     * onDestroy clears it.
     */
    public Runnable pendingRunnable;
    /**
     * Stays null until showWidgetHost runs, so every callback that touches the view checks for
     * null first.
     */
    public AnimWidgetHostView hostView;

    /**
     * Swaps in a context with the corrected density before super is called, so the activity's
     * resources use it. For example, a 1440-pixel-wide screen whose density differs from the
     * stable value gets 640; any other width gets the stable value. When the density already
     * matches, the original context is kept.
     */
    @Override
    public void attachBaseContext(Context base) {
        Resources mResource = base.getResources();
        DisplayMetrics metrics = mResource.getDisplayMetrics();
        Configuration config = mResource.getConfiguration();

        VivoLog.d(TAG, "attachBaseContext: currentDensityDp: " + config.densityDpi
                + " widthPixels: " + metrics.widthPixels
                + " deviceDefault: " + DisplayMetrics.DENSITY_DEVICE_STABLE);
        // Force the device's stable density, or 640 dpi on 1440-pixel-wide screens.
        if (metrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
            if (metrics.widthPixels == 1440) {
                config.densityDpi = 640;
            } else {
                config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            }
            VivoLog.d(TAG, "attachBaseContext: result: " + config.densityDpi);
            base = base.createConfigurationContext(config);
        }
        super.attachBaseContext(base);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        VivoLog.d(TAG, "dispatchKeyEvent " + event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        VivoLog.d(TAG, "dispatchTouchEvent " + event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Sends state change 20 with the multi-window flag and the orientation text, the same payload
     * onMultiWindowModeChanged builds. Nothing is sent before the widget view exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (hostView != null) {
            Bundle data = new Bundle();
            data.putBoolean("multi_window", this.isInMultiWindowMode());
            data.putString("screen_orientation", newConfig.orientation
                    == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait ");
            hostView.dispatchWidgetStateChange(20, data);
        }
        VivoLog.d(TAG, "onConfigurationChanged " + newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VivoLog.d(TAG, "onCreate");
        // The window feature has to be requested before setContentView adds content, and the
        // window flags are set before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout);
        rootLayout = findViewById(R.id.root_layout);
        NightModeHelper.setNightMode(rootLayout, NightModeHelper.nightMode);
        VivoUtils.clearActivityDrawables(this);
        // The widget host is set up before the intent is checked. The protocol connector and
        // onActivityCreate are reached only when the intent passes the checks.
        SDKManager.getInstance().initWidgetHost(getApplication());
        try {
            Intent itData = this.getIntent();
            // A missing intent or missing extras finishes the activity at once. Android then calls
            // onDestroy without onStart, so onDestroy reports widgetId 0 and a null provider to
            // the SDK.
            if (itData == null || itData.getExtras() == null) {
                finish();
                return;
            } else {
                BaseBundle base = itData.getExtras();
                if (!base.containsKey("widgetId")
                        || !base.containsKey("requestCode")
                        || !base.containsKey("provider")) {
                    finish();
                    return;
                }
            }
            if (getIntent() != null) {
                // The three keys are known to be present here, so the default of 0 applies only
                // when a value has another type.
                widgetId = getIntent().getIntExtra("widgetId", 0);
                requestCode = getIntent().getIntExtra("requestCode", 0);
                provider = ((ComponentName) getIntent().getParcelableExtra("provider"));
                // Optional; null when the caller did not supply it.
                locationArea = getIntent().getParcelableExtra("locationArea");
                VivoLog.d(TAG,
                        "has widget_id_map " + getIntent().hasExtra("widget_id_map"));
                if (getIntent().hasExtra("widget_id_map")
                        && getIntent().getExtras() != null) {
                    widgetIdMap = getIntent().getExtras().getBundle("widget_id_map");
                    VivoLog.d(TAG,
                            "widget id " + widgetIdMap.getInt("old_widget_id"));
                }
            }
        } catch (Exception e) {
            VivoLog.e(TAG, "onCreate error ", e);
            finish();
            return;
        }

        SDKManager.getInstance().initProtocolConnector();
        SDKManager.getInstance().onActivityCreate(this, widgetId, this.provider);
    }

    @Override
    public void onDestroy() {
        // The animation hooks follow a fixed pattern: onPause calls onAnimPause, onResume calls
        // onAnimStop, onRestart calls onAnimCancel, onStop calls onAnimReset and onDestroy calls
        // onAnimResume.
        super.onDestroy();
        VivoLog.d(TAG, "onDestroy");
        // Drops the queued bind runnable created in onStart when the SDK was not connected.
        if (pendingRunnable != null) {
            rootLayout.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        if (hostView != null) {
            hostView.onAnimResume();
        }
        SDKManager.getInstance().onActivityDestroy(this, widgetId, this.provider);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        if (hostView != null) {
            Bundle data = new Bundle();
            data.putBoolean("multi_window", isInMultiWindowMode);
            data.putString("screen_orientation", newConfig.orientation
                    == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait ");
            hostView.dispatchWidgetStateChange(20, data);
        }
        VivoLog.d(TAG, "onMultiWindowModeChanged "
                + isInMultiWindowMode + "," + newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent's extras are not read. The widgetId and provider set earlier are reported
        // again.
        SDKManager.getInstance().onActivityNewIntent(this, widgetId, this.provider);
        VivoLog.d(TAG, "onNewIntent");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (hostView != null) {
            hostView.onAnimPause();
        }
        SDKManager.getInstance().onActivityPause(this, widgetId, this.provider);
        VivoLog.d(TAG, "onPause");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        VivoLog.d(TAG, "onRestart");
        if (hostView != null) {
            hostView.onAnimCancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hostView != null) {
            hostView.onAnimStop();
        }
        SDKManager.getInstance().onActivityResume(this, widgetId, this.provider);
        VivoLog.d(TAG, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        ComponentAppWidgetHost mHost = SDKManager.getInstance().getWidgetHost();
        AppWidgetManager mManager = SDKManager.getInstance().getAppWidgetManager();
        // Listening restarts on every start, including starts where the view already exists.
        mHost.startListening();
        // The bind-or-show decision runs only while no view has been created. Later starts only
        // report to the SDK.
        if (hostView == null) {
            AppWidgetProviderInfo info = mManager.getAppWidgetInfo(widgetId);
            // True only when the id has provider info, a provider was given and the two match. An
            // id of 0, or one bound to a different component, yields false.
            boolean isEqual = info != null && provider != null
                    && provider.equals(info.provider);
            if (!isEqual) {
                // The given id is not bound to this provider: allocate a new one and request binding.
                widgetId = mHost.allocateAppWidgetId();
                // When connected, the bind request goes to the SDK handler after bindDelayMillis
                // (500 by default). Otherwise it is queued with the SDK through
                // addPendingRunnable.
                if (SDKManager.getInstance().isConnected()) {
                    SDKManager.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean isRequestBind = SDKManager.getInstance().
                                    requestBindWidgetIdIfAllow(requestCode, getComponentName(),
                                            widgetId, provider);
                            VivoLog.d(VivoComponentActivity.TAG,
                                    "onStart isEqual 1" + isEqual + ";widgetId:"
                                            + widgetId + ":post delay " + isRequestBind);
                            // The view is shown only when the SDK reports that the bind request
                            // was made. runOnUiThread puts showWidgetHost on the UI thread
                            // whatever thread the handler uses.
                            if (isRequestBind) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWidgetHost();
                                    }
                                });
                            }
                        }
                    }, bindDelayMillis);
                } else {
                    pendingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            boolean isRequestBind = SDKManager.getInstance()
                                    .requestBindWidgetIdIfAllow(requestCode, getComponentName()
                                            , widgetId, provider);
                            VivoLog.d(VivoComponentActivity.TAG,
                                    "onStart isEqual 2" + isEqual + ";widgetId:"
                                            + widgetId + ":post delay " + isRequestBind);
                            if (isRequestBind) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWidgetHost();
                                    }
                                });
                            }
                        }
                    };
                    SDKManager.getInstance().addPendingRunnable(pendingRunnable);
                }
            } else {
                showWidgetHost();
            }
        }
        SDKManager.getInstance().onActivityStart(this, widgetId, provider);
        VivoLog.d(TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (hostView != null) {
            hostView.onAnimReset();
        }
        SDKManager.getInstance().onActivityStop(this, widgetId, provider);
        VivoLog.d(TAG, "onStop");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        VivoLog.d(TAG, "onWindowFocusChanged hasWindowFocus "
                + hasWindowFocus());
    }

    /**
     * May differ from the id in the launch intent once onStart has allocated a new one.
     */
    public int getAppWidgetId() {
        return widgetId;
    }

    /**
     * Static accessor that returns the requestCode read from the launch intent in onCreate.
     */
    public static int getRequestCode(VivoComponentActivity activity) {
        return activity.requestCode;
    }

    /**
     * Builds the host view for the current widgetId and fills the root layout with it. It must run
     * on the UI thread, and onStart reaches it either directly or through runOnUiThread. The
     * old/new id map is attached before setAppWidget. After the view is added, the animation calls
     * mark it done and active with content id 0 and scroll -1, and then the SDK is told the widget
     * is showing.
     */
    private void showWidgetHost() {
        ComponentAppWidgetHost mHost = SDKManager.getInstance().getWidgetHost();
        AppWidgetProviderInfo info = SDKManager.getInstance().getAppWidgetManager()
                .getAppWidgetInfo(widgetId);
        hostView = (AnimWidgetHostView) mHost.createView(this.getApplication(), widgetId, info);
        if (widgetIdMap != null) {
            widgetIdMap.putInt("new_widget_id", widgetId);
            VivoLog.d(TAG,
                    "mOldNewWidgetIdMap new widget id " + widgetId);
            hostView.setOldNewWidgetIdMap(widgetIdMap);
        }
        hostView.setAppWidget(widgetId, info);
        hostView.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(hostView, lp);
        VivoLog.d(TAG,
                "showWidgetHost widgetId:" + widgetId + ":"
                        + hostView + ":" + hostView.getChildCount()
        );
        hostView.setAnimDone();
        hostView.setAnimWidgetActive(true, 0, -1);
        hostView.onAnimEnd();
        SDKManager.getInstance().onActivityShowWidget(this, widgetId, provider);
    }

    public ComponentName getProvider() {
        return this.provider;
    }

    /**
     * Returns null until the widget view exists. The widgetId and component arguments are not
     * read.
     */
    public List<String> onGetDeepShortcutData(int widgetId, ComponentName component) {
        VivoLog.d(TAG, "onGetDeepShortcutData "
                + hostView);
        if (hostView != null) {
            return hostView.getDeepShortcutData();
        }
        return null;
    }

    /**
     * Commands 31 to 34 are handed to the UI thread; any other command goes to the view on the
     * caller's thread. Commands 32 and 34 differ only in the key they read ("pip" or
     * "expand_pip"), and both do nothing when extras is null.
     */
    public void onCommandToWidget(int command, final int value, final Bundle extras) {
        VivoLog.d(TAG, "onCommandToWidget " + command + "; " + value);
        switch (command) {
            // Same work as onCommand: it sets frozen from the "frozen" extra, defaulting to false.
            case 31: {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (hostView != null && extras != null) {
                            boolean bEnableFrozen = extras.getBoolean("frozen", false);
                            hostView.enableFrozen(bEnableFrozen);
                        }
                    }
                });
            }
            break;
            case 32: {
                if (extras != null) {
                    final boolean enable = extras.getBoolean("pip", false);
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WidgetCmdHandle.getInstance().onAllowEnterPip(enable, value, extras);
                        }
                    });
                }
            }
            break;
            case 33: {
                if (extras != null) {
                    final int status = extras.getInt("keyLauncherAnimStatus");
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Like the other cases, nothing is sent until hostView exists.
                            // Status is 0 when the key is missing.
                            if (hostView != null) {
                                hostView.dispatchWidgetStateChange(status, null);
                            }
                        }
                    });

                }
            }
            break;
            case 34: {
                if (extras != null) {
                    final boolean enable = extras.getBoolean("expand_pip", false);
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WidgetCmdHandle.getInstance().onAllowEnterPip(enable, value, extras);
                        }
                    });
                }
            }
            break;
            default: {
                // Forwards the raw command number and extras as a state change, skipped while no
                // view exists.
                if (hostView != null) {
                    hostView.dispatchWidgetStateChange(command, extras);
                }
            }
            break;
        }
    }

    /**
     * The command number is ignored. Only the "frozen" extra matters, defaulting to false, and a
     * null extras bundle does nothing.
     */
    public void onCommand(int command, final Bundle extras) {
        VivoLog.d(TAG, "onCommand "
                + hostView);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hostView != null && extras != null) {
                    boolean bEnableFrozen = extras.getBoolean("frozen", false);
                    hostView.enableFrozen(bEnableFrozen);
                }
            }
        });
    }

    /**
     * Passes the color and extras to the view on the UI thread, and drops them while no view
     * exists.
     */
    public void onWidgetColorChanged(int command, final String color, final Bundle extras) {
        VivoLog.d(TAG, "onWidgetColorChanged "
                + hostView);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hostView != null) {
                    hostView.onWidgetColorChange(color, extras);
                }
            }
        });
    }

    /**
     * Applies the active flag, content id and scroll to the view on the UI thread. The command
     * number is not read.
     */
    public void onWidgetActive(int command, final boolean active, final int contentId,
                        final int scroll) {
        VivoLog.d(TAG, "onWidgetActive "
                + hostView);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hostView != null) {
                    hostView.setAnimWidgetActive(active, contentId, scroll);

                }
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike the UI-thread wrappers above.
     */
    public void onProvidedChanged(boolean changed) {
        if (hostView != null) {
            hostView.setProvidedChanged(changed);
        }
    }

    /**
     * Returns true at once, before the event is dispatched, and the dispatch result is discarded.
     * The event goes through this activity's dispatchKeyEvent override, which logs it.
     */
    public boolean onWidgetKeyEvent(ComponentName compoent, int widgetId, final KeyEvent event) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchKeyEvent(event);
            }
        });
        return true;
    }

    /**
     * Returns true at once, before the event is dispatched, and the dispatch result is discarded.
     * The event goes through this activity's dispatchTouchEvent override, which logs it.
     */
    public boolean onWidgetTouchEvent(ComponentName component, int widgetId, final MotionEvent event) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchTouchEvent(event);
            }
        });
        return true;
    }
}
