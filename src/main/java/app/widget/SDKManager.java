/*
 * Acts as the process-wide hub between widget-hosting activities and a launcher-side protocol
 * connector. Activities report lifecycle steps through the onActivity methods, which add them to
 * or remove them from a shared list and forward each step to the connector when one exists. The
 * request methods look up activities by widget id in that list and send commands through the
 * connector. Full-screen windows are tracked in a second list and shown or closed through the
 * application singleton. initWidgetHost should run before initProtocolConnector, since binding
 * uses the stored context, and work queued before the connection runs from onConnected.
 */
package app.widget;

import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.ViewGroup;

import com.evmerel.widget.common.FullScreenActivity;
import com.evmerel.widget.common.VivoComponentActivity;
import com.evmerel.widget.common.VivoWidgetApplication;
import com.evmerel.widget.common.util.VivoLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import widget.WidgetReflector;

import protocol.connector.ProtocolConnector;

public final class SDKManager implements ProtocolConnector.ConnectorCallback {
    public static String TAG = "SDKManager";
    /**
     * Lazily created by getInstance and shared by all callers, including the widget host.
     */
    public static SDKManager instance;
    public final List<VivoComponentActivity> componentActivities = new ArrayList();
    public final Handler handler;
    public KeyguardManager keyguardManager;
    public Context context;
    public final List<FullScreenActivity> fullScreenActivities = new ArrayList();
    public AppWidgetManager appWidgetManager;
    public ComponentAppWidgetHost widgetHost;
    public ProtocolConnector protocolConnector;
    /**
     * Holds only weak references, so a queued runnable with no other strong reference may be
     * collected and skipped; created on the first addPendingRunnable.
     */
    public Stack<WeakReference<Runnable>> pendingRunnables;

    public SDKManager() {
        // The random UUID suffix gives each manager's dispatch thread a distinct name; the thread
        // is started before its looper is read.
        HandlerThread handlerThread = new HandlerThread(new StringBuilder("acme_component_dispatch_thread-").append(UUID.randomUUID()).toString());
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
            }
        };
        WidgetReflector.getInstance();
    }

    public static SDKManager getInstance() {
        // Creation happens under the class lock, so concurrent first calls still produce a single
        // instance.
        synchronized (SDKManager.class) {
            if (instance == null) {
                instance = new SDKManager();
            }
            return instance;
        }
    }

    public VivoComponentActivity findComponentActivity(int i) {
        if (componentActivities != null) {
            // Returns the first activity in registration order whose widget id matches, or null
            // when none does.
            for (VivoComponentActivity vivoComponentActivity : componentActivities) {
                if (i == vivoComponentActivity.getAppWidgetId()) {
                    return vivoComponentActivity;
                }
            }
        }
        return null;
    }

    @Override
    public void onConnected() {
        // Run the work queued while the connector was not yet bound.
        if (pendingRunnables != null) {
            // The stack pops newest first: queuing A then B runs B then A, all on the caller's
            // thread, and the stack ends empty.
            while (!pendingRunnables.empty()) {
                WeakReference weakReference = (WeakReference) pendingRunnables.pop();
                if (weakReference != null) {
                    Runnable runnable = (Runnable) weakReference.get();
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            }
        }
    }

    @Override
    public void onDisconnected() {
        if (pendingRunnables != null) {
            // Work queued before a disconnect is dropped rather than kept for the next connection.
            pendingRunnables.clear();
        }
    }

    public Handler getHandler() {
        return this.handler;
    }

    public void onActivityDestroy(VivoComponentActivity vivoComponentActivity, int i, ComponentName componentName) {
        VivoLog.d(TAG, "onActivityDestroy protocolConnector connect " + isConnected());
        // Forwarding needs both a connector and a component name, but the activity is removed from
        // the list in either case, so lookups stop finding it.
        if (protocolConnector != null && componentName != null) {
            protocolConnector.onActivityDestroy(vivoComponentActivity, i, componentName);
        }
        // List.remove drops only the first equal entry.
        componentActivities.remove(vivoComponentActivity);
    }

    public void onActivityNewIntent(VivoComponentActivity vivoComponentActivity, int i, ComponentName componentName) {
        VivoLog.d(TAG, "onActivityNewIntent protocolConnector connect " + isConnected());
        if (protocolConnector != null && componentName != null) {
            protocolConnector.onActivityNewIntent(vivoComponentActivity, i, componentName);
        }
    }

    public KeyguardManager getKeyguardManager() {
        return this.keyguardManager;
    }

    public FullScreenActivity findFullScreenActivity(ComponentName componentName, int i) {
        if (fullScreenActivities != null) {
            for (FullScreenActivity fullScreenActivity : fullScreenActivities) {
                // Both the component name and the widget id must match; a null argument never
                // matches because equals is called on the stored non-null name.
                if (fullScreenActivity.getComponentName() != null && fullScreenActivity.getComponentName().equals(componentName) && i == fullScreenActivity.getAppWidgetId()) {
                    return fullScreenActivity;
                }
            }
        }
        return null;
    }

    public void requestAllowPipMode(int i, Bundle bundle) {
        VivoLog.d(TAG, "requestAllowPipMode protocolConnector connect " + isConnected());
        // Sends command 32 once per registered activity with this widget id, so two activities
        // sharing an id produce two sends; nothing is sent while the connector is unset, whether
        // or not it is bound.
        if (protocolConnector != null && componentActivities != null) {
            for (VivoComponentActivity vivoComponentActivity : componentActivities) {
                if (vivoComponentActivity.getAppWidgetId() == i) {
                    protocolConnector.onCommandToLauncher(32, i, vivoComponentActivity.getProvider(), bundle);
                }
            }
        }
    }

    public void updateActivityState(int i, boolean z) {
        if (componentActivities != null) {
            for (VivoComponentActivity vivoComponentActivity : componentActivities) {
                if (vivoComponentActivity.getAppWidgetId() == i) {
                    // The widget host calls this with true before and false after a provider
                    // change for this id.
                    vivoComponentActivity.onProvidedChanged(z);
                }
            }
        }
    }

    public void initWidgetHost(Context context) {
        if (context != null) {
            // The first non-null context is kept and later ones are ignored; a null argument
            // leaves every member unchanged.
            if (this.context == null) {
                this.context = context;
            }
            if (widgetHost == null) {
                // The host is created once with the fixed host id 10086, so later calls reuse the
                // same host.
                widgetHost = new ComponentAppWidgetHost(this.context, 10086);
            }
            if (appWidgetManager == null) {
                appWidgetManager = AppWidgetManager.getInstance(this.context);
            }
            if (keyguardManager == null) {
                this.keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
            }
        }
    }

    public void closeWindow(FullScreenActivity fullScreenActivity, Bundle bundle) {
        // Removes the activity from tracking before asking the application to close; when the
        // application singleton is null only the removal happens.
        fullScreenActivities.remove(fullScreenActivity);
        VivoWidgetApplication mInstance = VivoWidgetApplication.mInstance;
        if (mInstance != null) {
            mInstance.closeWindow(bundle);
        }
    }

    public void updateExtraData(Bundle bundle) {
        VivoWidgetApplication mInstance = VivoWidgetApplication.mInstance;
        if (mInstance != null) {
            mInstance.updateExtraData(bundle);
        }
    }

    public void showWindow(FullScreenActivity fullScreenActivity, ViewGroup viewGroup, Bundle bundle) {
        VivoLog.d(TAG, "showWindow " + fullScreenActivity.getAppWidgetId() + ";" + fullScreenActivities.size());
        // Added without a duplicate check, so showing the same activity twice leaves two entries.
        fullScreenActivities.add(fullScreenActivity);
        VivoWidgetApplication mInstance = VivoWidgetApplication.mInstance;
        if (mInstance != null) {
            mInstance.showWindow(viewGroup, bundle);
        }
    }

    public void onActivityStart(VivoComponentActivity vivoComponentActivity, int i, ComponentName componentName) {
        VivoLog.d(TAG, "onActivityStart protocolConnector connect " + isConnected());
        if (protocolConnector != null && componentName != null) {
            protocolConnector.onActivityStart(vivoComponentActivity, i, componentName);
        }
    }

    public boolean requestBindWidgetIdIfAllow(int i, ComponentName componentName, int i2, ComponentName componentName2) {
        VivoLog.d(TAG, "requestBindWidgetIdIfAllow protocolConnector connect " + isConnected() + " provider " + componentName2);
        // Returns false without asking the connector when it is unset or the last provider
        // argument is null; the other arguments may be null.
        if (protocolConnector == null || componentName2 == null) {
            return false;
        }
        return protocolConnector.requestBindWidgetIdIfAllow(i, componentName, i2, componentName2);
    }

    public void addPendingRunnable(Runnable runnable) {
        if (pendingRunnables == null) {
            pendingRunnables = new Stack();
        }
        // Wrapped in a weak reference, so the caller must keep its own reference until onConnected
        // runs.
        pendingRunnables.push(new WeakReference(runnable));
    }

    public ComponentAppWidgetHost getWidgetHost() {
        return widgetHost;
    }

    public void onActivityCreate(VivoComponentActivity vivoComponentActivity, int i, ComponentName componentName) {
        VivoLog.d(TAG, "onActivityCreate protocolConnector connect " + isConnected());
        // The activity is registered even when no connector exists, so the later request and
        // update methods can still find it.
        componentActivities.add(vivoComponentActivity);
        if (protocolConnector != null && componentName != null) {
            protocolConnector.onActivityCreate(vivoComponentActivity, i, componentName);
        }
    }

    public void onActivityResume(VivoComponentActivity vivoComponentActivity, int i, ComponentName componentName) {
        VivoLog.d(TAG, "onActivityResume protocolConnector connect " + isConnected());
        if (protocolConnector != null && componentName != null) {
            protocolConnector.onActivityResume(vivoComponentActivity, i, componentName);
        }
    }

    public void requestCloseWindow(int i, Bundle bundle) {
        VivoLog.d(TAG, "requestCloseWindowV2 " + i);
        if (fullScreenActivities != null) {
            for (FullScreenActivity fullScreenActivity : fullScreenActivities) {
                if (fullScreenActivity.getAppWidgetId() == i) {
                    // Every full-screen activity with this id is finished, not just the first.
                    fullScreenActivity.finish();
                }
            }
        }
    }

    public boolean isConnected() {
        // False until initProtocolConnector has created the connector.
        return protocolConnector != null && protocolConnector.isConnected();
    }

    public VivoComponentActivity findComponentActivityByName(ComponentName componentName, int i) {
        if (componentActivities != null) {
            for (VivoComponentActivity vivoComponentActivity : componentActivities) {
                // Same lookup as findComponentActivity, but the component name must also match.
                if (vivoComponentActivity.getComponentName() != null && vivoComponentActivity.getComponentName().equals(componentName) && i == vivoComponentActivity.getAppWidgetId()) {
                    return vivoComponentActivity;
                }
            }
        }
        return null;
    }

    public void requestExpandPip(int i, Bundle bundle) {
        VivoLog.d(TAG, "requestExpandPip protocolConnector connect " + isConnected());
        if (protocolConnector != null && componentActivities != null) {
            for (VivoComponentActivity vivoComponentActivity : componentActivities) {
                if (vivoComponentActivity.getAppWidgetId() == i) {
                    // Same per-activity dispatch as requestAllowPipMode, with command 34.
                    protocolConnector.onCommandToLauncher(34, i, vivoComponentActivity.getProvider(), bundle);
                }
            }
        }
    }

    public void initProtocolConnector() {
        if (protocolConnector == null) {
            // The callback is set once when the connector is created, so this manager receives
            // onConnected and onDisconnected; repeat calls reuse the connector and only bind
            // again.
            protocolConnector = new ProtocolConnector();
            protocolConnector.setCallback(this);
        }
        // Binds with the context saved by initWidgetHost, which is null if that method has not
        // run.
        protocolConnector.bindService(context);
    }

    public void onActivityStop(VivoComponentActivity vivoComponentActivity, int i, ComponentName componentName) {
        VivoLog.d(TAG, "onActivityStop protocolConnector connect " + isConnected());
        if (protocolConnector != null && componentName != null) {
            protocolConnector.onActivityStop(vivoComponentActivity, i, componentName);
        }
    }

    public void requestUpdateExtraData(int i, Bundle bundle) {
        VivoLog.d(TAG, "requestUpdateExtraData protocolConnector connect " + isConnected());
        if (protocolConnector != null && componentActivities != null) {
            for (VivoComponentActivity vivoComponentActivity : componentActivities) {
                if (vivoComponentActivity.getAppWidgetId() == i) {
                    // Forwards through the connector's requestCloseWindow with the activity's
                    // provider, once per matching activity.
                    protocolConnector.requestCloseWindow(i, vivoComponentActivity.getProvider(), bundle);
                }
            }
        }
    }

    public AppWidgetManager getAppWidgetManager() {
        return appWidgetManager;
    }

    public void onActivityShowWidget(VivoComponentActivity vivoComponentActivity, int i, ComponentName componentName) {
        VivoLog.d(TAG, "onActivityShowWidget protocolConnector connect " + isConnected());
        if (protocolConnector != null && componentName != null) {
            protocolConnector.onActivityShowWidget(vivoComponentActivity, i, componentName);
        }
    }

    public Context getContext() {
        return context;
    }

    public void requestShowWindow(int i, Bundle bundle) {
        VivoLog.d(TAG, "requestShowWindow protocolConnector " + isConnected());
        if (protocolConnector != null && componentActivities != null) {
            for (VivoComponentActivity vivoComponentActivity : componentActivities) {
                if (vivoComponentActivity.getAppWidgetId() == i) {
                    // Passes each matching activity's component name and provider along with the
                    // id and bundle.
                    protocolConnector.requestShowWindow(vivoComponentActivity.getComponentName(), i, vivoComponentActivity.getProvider(), bundle);
                }
            }
        }
    }

    public void onActivityPause(VivoComponentActivity vivoComponentActivity, int i, ComponentName componentName) {
        VivoLog.d(TAG, "onActivityPause protocolConnector connect " + isConnected());
        if (protocolConnector != null && componentName != null) {
            // As with the other lifecycle forwards, pause is dropped silently when the connector
            // or component name is null.
            protocolConnector.onActivityPause(vivoComponentActivity, i, componentName);
        }
    }
}
