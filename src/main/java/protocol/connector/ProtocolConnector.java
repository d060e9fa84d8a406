/*
 * Binds to a launcher-side service by explicit intent, keeps the returned binder as a
 * ComponentEventProcess proxy, and relays traffic both ways through it. Outgoing calls (activity
 * lifecycle hooks, bind checks, window requests, launcher commands) each read eventProxy once and
 * do nothing while it is null, so they have no effect until onServiceConnected has run. Incoming
 * calls arrive on the WidgetCallbackStub registered right after connecting, which hands
 * widget-scoped work to WidgetActiveImpl and input events to EventDispatcher. If the remote
 * process dies, a death recipient retries the bind after ten seconds unless a proxy is already
 * present.
 */
package protocol.connector;

import componentevent.ComponentEventProcess;
import componentevent.ComponentEventProcessCallback;

import app.widget.SDKManager;

import eventdispatch.EventDispatcher;
import widget.active.WidgetActiveImpl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evmerel.launcher2.event.WidgetColorParams;
import com.evmerel.widget.common.VivoComponentActivity;
import com.evmerel.widget.common.util.VivoLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProtocolConnector {

    /**
     * Remote interface to the launcher service; null before the first connection and after
     * onServiceDisconnected, and every outgoing call and isConnected test it.
     */
    public ComponentEventProcess eventProxy;

    /**
     * Optional listener for connect and disconnect; set through setCallback and may stay null, so
     * both uses check it first.
     */
    public ConnectorCallback callback;

    /**
     * Passed to Context.bindService in doBindService; within this class its two methods are the
     * only places that set or clear eventProxy.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VivoLog.d("ProtocolConnectorImpl", "onServiceConnected " + name);

            // Linking first means a later death of the remote process triggers the delayed rebind
            // in BinderDeathListener; if linking fails it is only logged and the connection
            // proceeds without that recovery.
            try { // 设置死亡代理
                service.linkToDeath(deathRecipient, 0);
            } catch (Exception e) {
                VivoLog.e("ProtocolConnectorImpl", "onServiceConnected linkToDeath error", e);
            }

            // asInterface yields a local object or a proxy for the remote binder, which the
            // outgoing calls below use.
            eventProxy = ComponentEventProcess.Stub.asInterface(service);

            // The listener runs after eventProxy is assigned, so code in onConnected that calls
            // back into this connector already sees it as connected.
            if (callback != null) {
                callback.onConnected();
            }

            // Registers widgetCallback under this app's package name so the launcher can push
            // updates and input; if this throws, outgoing calls still work but nothing is routed
            // back.
            try {
                eventProxy.registerCallback(SDKManager.getInstance().getContext().getPackageName(),
                        widgetCallback);
            } catch (Exception e) {
                VivoLog.e("ProtocolConnectorImpl", "onServiceConnected addCallback error", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            VivoLog.d("ProtocolConnectorImpl", "onServiceDisconnected " + name);
            // Clearing the proxy makes isConnected false and turns every outgoing call into a
            // no-op until the next onServiceConnected.
            eventProxy = null;

            if (callback != null) {
                callback.onDisconnected();
            }
        }
    };

    /**
     * Created once per connector and linked to each newly connected binder.
     */
    public final BinderDeathListener deathRecipient = new BinderDeathListener(this);

    /**
     * Holds the connector only weakly, so a pending rebind does not keep a discarded connector
     * reachable.
     */
    public static class BinderDeathListener implements IBinder.DeathRecipient {

        public WeakReference<ProtocolConnector> ownerRef;

        public BinderDeathListener(final ProtocolConnector context) {
            ownerRef = new WeakReference<ProtocolConnector>(context);
        }

        @Override
        public void binderDied() {
            VivoLog.d("ProtocolConnectorImpl", "binderDied");
            // 自动重连
            SDKManager.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 10000 ms after the death on the SDK handler; it rebinds only if the
                    // connector still exists and has no proxy, so a connection restored in the
                    // meantime gets no second bind.
                    ProtocolConnector impl = ownerRef.get();
                    if (impl != null && !impl.isConnected()) {
                        impl.bindService(SDKManager.getInstance().getContext());
                    }
                }
            }, 10000L);
        }
    }

    /**
     * Single callback instance, registered with the remote service on each connection.
     */
    public ComponentEventProcessCallback widgetCallback = new WidgetCallbackStub();

    /**
     * Receives calls from the launcher and routes per-widget work to widgetImpl and key and touch
     * input to inputHandler; both helpers live as long as this stub.
     */
    public static class WidgetCallbackStub extends ComponentEventProcessCallback.Stub {
        public final EventDispatcher inputHandler = new EventDispatcher();
        public final WidgetActiveImpl widgetImpl = new WidgetActiveImpl();

        @Override
        public List<String> getComponentNames(ComponentName name, int disWidgetId, ComponentName info) {
            // Returns whatever the widget's activity supplies, or null when no activity is found
            // for disWidgetId.
            return widgetImpl.getDeepShortcutData(disWidgetId, info);
        }

        @Override
        public void updateLayout(ComponentName name, int[] disWidgetIds, boolean active, int curDimension,
                                 int originalDimension) {
            // A null or empty id array does nothing; otherwise each id is handled on its own, so
            // an id with no matching activity is skipped while the others still update.
            if (null != disWidgetIds && disWidgetIds.length > 0) {
                for (int i = 0; i < disWidgetIds.length; i++) {
                    widgetImpl.widgetActive(disWidgetIds[i], active, curDimension, originalDimension);
                }
            }
        }

        @Override
        public boolean onKeyEvent(ComponentName name, int appWidgetId, KeyEvent event) {
            // Passes the dispatcher's boolean result straight back to the remote caller.
            return inputHandler.dispatchKeyEvent(name, appWidgetId, event);
        }

        @Override
        public boolean onMotionEvent(ComponentName name, int appWidgetId, MotionEvent ev) {
            return inputHandler.dispatchTouchEvent(name, appWidgetId, ev);
        }

        @Override
        public void onComponentData(ComponentName name, int[] disWidgetIds, Bundle extras) {
            // Every id in the array receives the same extras bundle; null or empty arrays are
            // ignored.
            if (null != disWidgetIds && disWidgetIds.length > 0) {
                for (int i = 0; i < disWidgetIds.length; i++) {
                    widgetImpl.command(disWidgetIds[i], extras);
                }
            }
        }

        @Override
        public void applyColorParams(WidgetColorParams widgetColorParams) {
            // Each map entry pairs a widget id with its color string, and the same extras go to
            // every widget; for a map {5 -> a, 9 -> b} two calls are made, for widgets 5 and 9. A
            // null params object or null map changes nothing.
            if (widgetColorParams != null) {
                HashMap<Integer, String> mapId = widgetColorParams.getColorMap();
                Bundle params = widgetColorParams.getExtras();
                if (mapId != null) {
                    for (Map.Entry<Integer, String> entry : mapId.entrySet()) {
                        widgetImpl.widgetColorChanged(entry.getKey(),
                                entry.getValue(), params);
                    }
                }
            }
        }

        @Override
        public void onComponentUpdate(int code, ComponentName name,
                                  int[] appWidgetIds, Bundle extras) {
            if (null != appWidgetIds && appWidgetIds.length > 0) {
                for (int i = 0; i < appWidgetIds.length; i++) {
                    // Unlike onComponentData this also forwards the code, so each listed widget
                    // gets the same code and extras.
                    widgetImpl.commandWidget(code, appWidgetIds[i], extras);
                }
            }
        }

        @Override
        public void updateExtraData(Bundle data) {
            // Not tied to any widget id; the whole bundle goes to SDKManager.
            SDKManager.getInstance().updateExtraData(data);
        }
    }

    /**
     * Returns false for a null context and when bindService throws, logging both; otherwise
     * returns what Context.bindService reports.
     */
    private boolean doBindService(Context context) {
        if (context == null) {
            VivoLog.d("ProtocolConnectorImpl", "bindService false, context = null");
            return false;
        }

        boolean result = false;
        try {
            Intent intent = new Intent();
            // The action and package aim the intent at the launcher app, and the extra tells the
            // service which client package is binding.
            intent.setAction("vivo.intent.component.server.action");
            intent.setPackage("com.evmerel.launcher2");
            intent.putExtra("package", context.getPackageName());
            // BIND_AUTO_CREATE starts the service if needed; a true result only means the bind was
            // accepted, while eventProxy is set later in onServiceConnected.
            result = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            VivoLog.d("ProtocolConnectorImpl", "bindService " + result);
        } catch (Exception e) {
            VivoLog.e("ProtocolConnectorImpl", "bindService error", e);
        }

        return result;
    }

    /**
     * Reflects only the stored proxy, set in onServiceConnected and cleared in
     * onServiceDisconnected, not whether the remote process is alive at this moment.
     */
    public boolean isConnected() {
        return eventProxy != null;
    }

    /**
     * Public entry used by callers and by the death listener's rebind.
     */
    public boolean bindService(Context context) {
        return doBindService(context);
    }

    /**
     * Each lifecycle hook follows one pattern: copy eventProxy to a local so a concurrent
     * disconnect cannot null it between the check and the call, skip when not connected or the
     * activity is null, and forward the activity's component name, the id and disWidgetName to one
     * remote method; remote failures are logged, never thrown.
     */
    public void onActivityCreate(VivoComponentActivity activity, int appWidgetId, ComponentName disWidgetName) {
        VivoLog.d("ProtocolConnectorImpl", "onActivityCreate IEventProcessProxy " + eventProxy
                + "; " + widgetCallback);
        ComponentEventProcess proxy = eventProxy;
        if (proxy != null && activity != null) {
            try {
                proxy.startComponent(activity.getComponentName(), appWidgetId, disWidgetName);
            } catch (Exception e) {
                VivoLog.d("ProtocolConnectorImpl", "onActivityCreate error, " + e.getMessage(), e);
            }
        }
    }

    public void onActivityStart(VivoComponentActivity activity, int appWidgetId, ComponentName disWidgetName) {
        VivoLog.d("ProtocolConnectorImpl", "onActivityStart IEventProcessProxy " + eventProxy
                + "; " + widgetCallback);
        ComponentEventProcess proxy = eventProxy;
        if (proxy != null && activity != null) {
            try {
                proxy.stopComponent(activity.getComponentName(), appWidgetId, disWidgetName);
            } catch (Exception e) {
                VivoLog.d("ProtocolConnectorImpl", "onActivityStart error, " + e.getMessage(), e);
            }
        }
    }

    public void onActivityResume(VivoComponentActivity activity, int appWidgetId, ComponentName disWidgetName) {
        VivoLog.d("ProtocolConnectorImpl", "onActivityResume IEventProcessProxy " + eventProxy
                + "; " + widgetCallback);
        ComponentEventProcess proxy = eventProxy;
        if (proxy != null && activity != null) {
            try {
                proxy.pauseComponent(activity.getComponentName(), appWidgetId, disWidgetName);
            } catch (Exception e) {
                VivoLog.d("ProtocolConnectorImpl", "onActivityCreate error, " + e.getMessage(), e);
            }
        }
    }

    /**
     * Same pattern as the other hooks, but passes type where the others pass a widget id.
     */
    public void onActivityShowWidget(VivoComponentActivity activity, int type, ComponentName disWidgetName) {
        VivoLog.d("ProtocolConnectorImpl", "onActivityShowWidget IEventProcessProxy " + eventProxy
                + "; " + widgetCallback);
        ComponentEventProcess proxy = eventProxy;
        if (proxy != null && activity != null) {
            try {
                proxy.moveComponent(activity.getComponentName(), type, disWidgetName);
            } catch (Exception e) {
                VivoLog.d("ProtocolConnectorImpl", "onActivityShowWidget error, " + e.getMessage(), e);
            }
        }
    }

    public void onActivityStop(VivoComponentActivity activity, int appWidgetId, ComponentName disWidgetName) {
        VivoLog.d("ProtocolConnectorImpl", "onActivityStop IEventProcessProxy " + eventProxy
                + "; " + widgetCallback);
        ComponentEventProcess proxy = eventProxy;
        if (proxy != null && activity != null) {
            try {
                proxy.unbindComponent(activity.getComponentName(), appWidgetId, disWidgetName);
            } catch (Exception e) {
                VivoLog.d("ProtocolConnectorImpl", "onActivityStop error, " + e.getMessage(), e);
            }
        }
    }

    public void onActivityPause(VivoComponentActivity activity, int appWidgetId, ComponentName disWidgetName) {
        VivoLog.d("ProtocolConnectorImpl", "onActivityPause IEventProcessProxy " + eventProxy
                + "; " + widgetCallback);
        ComponentEventProcess proxy = eventProxy;
        if (proxy != null && activity != null) {
            try {
                proxy.bindComponent(activity.getComponentName(), appWidgetId, disWidgetName);
            } catch (Exception e) {
                VivoLog.d("ProtocolConnectorImpl", "onActivityPause error, " + e.getMessage(), e);
            }
        }
    }

    public void onActivityDestroy(VivoComponentActivity activity, int appWidgetId, ComponentName disWidgetName) {
        VivoLog.d("ProtocolConnectorImpl", "onActivityDestroy IEventProcessProxy " + eventProxy
                + "; " + widgetCallback);
        ComponentEventProcess proxy = eventProxy;
        if (proxy != null && activity != null) {
            try {
                proxy.removeComponent(activity.getComponentName(), appWidgetId, disWidgetName);
            } catch (Exception e) {
                VivoLog.d("ProtocolConnectorImpl", "onActivityDestroy error, " + e.getMessage(), e);
            }
        }
    }

    public void onActivityNewIntent(VivoComponentActivity activity, int appWidgetId, ComponentName disWidgetName) {
        VivoLog.d("ProtocolConnectorImpl", "onActivityNewIntent IEventProcessProxy " + eventProxy
                + "; " + widgetCallback);
        ComponentEventProcess proxy = eventProxy;
        if (proxy != null && activity != null) {
            try {
                proxy.resumeComponent(activity.getComponentName(), appWidgetId, disWidgetName);
            } catch (Exception e) {
                VivoLog.d("ProtocolConnectorImpl", "onActivityNewIntent error, " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns false both when not connected and when the remote call throws, so a caller cannot
     * tell a refusal from a failure.
     */
    public boolean requestBindWidgetIdIfAllow(int disWidgetId, ComponentName provider, int type, ComponentName info) {
        VivoLog.d("ProtocolConnectorImpl", "requestBindWidgetIdIfAllow IEventProcessProxy " + eventProxy);
        ComponentEventProcess proxy = eventProxy;
        if (proxy != null) {
            try {
                return proxy.checkComponent(disWidgetId, provider, type, info);
            } catch (Exception e) {
                VivoLog.e("ProtocolConnectorImpl", "requestBindWidgetIdIfAllow error", e);
            }
        }
        return false;
    }

    public void requestShowWindow(ComponentName provider, int type, ComponentName info, Bundle data) {
        VivoLog.d("ProtocolConnectorImpl", "requestShowWindow IEventProcessProxy " + eventProxy);
        ComponentEventProcess proxy = eventProxy;
        // Requires both the proxy and widgetCallback; unlike requestCloseWindow, a skipped request
        // is not logged.
        if (proxy != null && widgetCallback != null) {
            try {
                proxy.sendComponentEvent(provider, type, info, data);
            } catch (Exception e) {
                VivoLog.e("ProtocolConnectorImpl", "requestShowWindow error", e);
            }
        }
    }

    public void requestCloseWindow(int type, ComponentName info, Bundle data) {
        VivoLog.d("ProtocolConnectorImpl", "requestCloseWindow IEventProcessProxy " + eventProxy
                + "; " + widgetCallback);
        ComponentEventProcess proxy = eventProxy;
        // When skipped, the else branch logs both the proxy and callback so the missing one can be
        // seen.
        if (proxy != null && widgetCallback != null) {
            try {
                proxy.notifyEvent(type, info, data);
            } catch (Exception e) {
                VivoLog.e("ProtocolConnectorImpl", "requestCloseWindow error", e);
            }
        } else {
            VivoLog.e("ProtocolConnectorImpl", "requestShowWindow error, " + eventProxy
                    + ";" + widgetCallback);
        }
    }

    /**
     * Only one listener is held; a new call replaces it and null stops notifications.
     */
    public void setCallback(ConnectorCallback cb) {
        callback = cb;
    }

    /**
     * Invoked from the ServiceConnection callbacks, after connecting and after disconnecting.
     */
    public interface ConnectorCallback {

        void onConnected();

        void onDisconnected();
    }

    public void onCommandToLauncher(int code, int appWidgetId, ComponentName disWidgetName, Bundle data) {
        VivoLog.d("ProtocolConnectorImpl", "onCommandToLauncher IEventProcessProxy " + eventProxy
                + "; " + widgetCallback);
        ComponentEventProcess proxy = eventProxy;
        if (proxy != null && widgetCallback != null) {
            try {
                // The remote call takes the widget id before the code, the reverse of this
                // method's parameter order.
                proxy.notifyEventWithCode(appWidgetId, code, disWidgetName, data);
            } catch (Exception e) {
                VivoLog.e("ProtocolConnectorImpl", "onCommandToLauncher error", e);
            }
        } else {
            VivoLog.e("ProtocolConnectorImpl", "onCommandToLauncher error, " + eventProxy
                    + ";" + widgetCallback);
        }
    }
}
