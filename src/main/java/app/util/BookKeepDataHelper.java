/*
 * Keeps one shared connection to a bookkeeping data service, hosted either by the wallet package
 * or by the widget package, and forwards widget data requests and events to it. Callers get the
 * helper through getInstance, then call getWidgetData, fetchAllWidgetData, getWidgetDataFromNet or
 * reportData. When no connection exists or a bind is in flight, the request is stored in
 * pendingRequests and a bind is started. onWidgetServiceConnected replays and removes the stored
 * requests once the binder arrives. A bind timeout, a disconnect or an explicit unbind all end in
 * resetConnection, which drops the binder, the flags and every queued request.
 */
package app.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import app.concurrent.MainThreadExecutor;

import com.vivo.ic.BaseLib;
import com.vivo.wallet.appwidget.BookKeepServiceInterface;
import com.vivo.wallet.appwidget.component.BookKeepWidget;
import com.vivo.wallet.appwidget.component.DayHistogramWidget;
import com.vivo.wallet.appwidget.component.MonthHistogramWidget;
import com.vivo.wallet.appwidget.component.WidgetDayTwoByTwo;
import com.vivo.wallet.appwidget.component.WidgetMonthTwoByTwo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BookKeepDataHelper {

    /**
     * PendingRequest defines no equals or hashCode, so the set keeps each request object
     * separately and replays them in no fixed order.
     */
    private final Set<PendingRequest> pendingRequests = new HashSet<>();
    /**
     * Set only in onWidgetServiceConnected and cleared by resetConnection; it is still null while
     * serviceConnection is already set during a bind.
     */
    private BookKeepServiceInterface widgetService;
    /**
     * Non-null from the start of a bind until reset; the request paths treat it as the sign that a
     * connection exists.
     */
    private ServiceConnection serviceConnection;
    /**
     * True from bindService until the binder arrives or the connection is reset; while it is true,
     * new requests are queued instead of sent.
     */
    private boolean isBinding = false;
    /**
     * Records which package the last bind targeted: true for the wallet package.
     */
    private boolean isWalletBound = false;

    /**
     * Cancelled by onWidgetServiceConnected and resetConnection, so it only fires for a bind that
     * never connected.
     */
    private final Runnable bindTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            unbindWidgetService();
        }
    };

    /**
     * Adds a type code for each provider class with at least one placed widget, in the order "0"
     * BookKeepWidget, "3" DayHistogramWidget, "4" MonthHistogramWidget, "1" WidgetDayTwoByTwo, "2"
     * WidgetMonthTwoByTwo; the list is empty when none are placed.
     */
    private List<String> getWidgetTypes(Context context) {
        List<String> alives = new ArrayList<>();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(BaseLib.getContext());
        if (appWidgetManager.getAppWidgetIds(new ComponentName(context, BookKeepWidget.class)).length > 0) {
            alives.add("0");
        }
        if (appWidgetManager.getAppWidgetIds(new ComponentName(context, DayHistogramWidget.class)).length > 0) {
            alives.add("3");
        }
        if (appWidgetManager.getAppWidgetIds(new ComponentName(context, MonthHistogramWidget.class)).length > 0) {
            alives.add("4");
        }
        if (appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetDayTwoByTwo.class)).length > 0) {
            alives.add("1");
        }
        if (appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetMonthTwoByTwo.class)).length > 0) {
            alives.add("2");
        }
        return alives;
    }

    /**
     * Synchronized with unbindWidgetService, so the isBinding check and set happen together; a
     * null context starts nothing and the queued request waits for a later bind.
     */
    private synchronized void bindWidgetService(Context context) {
        if (isBinding) {
            Logger.info("BookKeepDataHelper", "Service is Binding, wait after bind success");
            return;
        }
        if (context != null) {
            // Both callers get here only when serviceConnection is null, so this normally releases
            // nothing; if a connection did exist, resetConnection would also empty
            // pendingRequests, including the request just queued.
            unbindWidgetService();
            isBinding = true;
            serviceConnection = new WeakServiceConnection(this);
            Intent intent = new Intent();
            intent.setAction("com.vivo.wallet.appwidget.action.BOOK_KEEP_DATA_SERVICE");
            // Re-evaluated on each bind: a network version of 2 targets the wallet package, while
            // -1 (wallet missing or no meta-data) targets the widget package.
            isWalletBound = WalletUtils.getWalletNetworkVersion() > 0;
            intent.setPackage(isWalletBound ? "com.vivo.wallet" : "com.vivo.wallet.appwidget");
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // If no connection arrives within 1500 ms, the connection is unbound, which drops the
            // state and every queued request.
            MainThreadExecutor.postDelayed(bindTimeoutRunnable, 1500L);
        }
    }

    public static BookKeepDataHelper getInstance() {
        return InstanceHolder.get();
    }

    private BookKeepDataHelper() {
    }

    /**
     * isBinding is cleared and the binder stored before the replay, so the replayed reportData and
     * getWidgetDataFromNet calls go straight to the service instead of adding to the set being
     * iterated.
     */
    private void onWidgetServiceConnected(IBinder service) {
        Logger.info("BookKeepDataHelper", "onServiceConnected start get widget data");
        isBinding = false;
        MainThreadExecutor.cancelTask(bindTimeoutRunnable);
        this.widgetService = BookKeepServiceInterface.BookKeepServiceStub.asInterface(service);
        if (pendingRequests.isEmpty()) {
            Logger.info("BookKeepDataHelper", "mNeedUpdateTypeBeforeConnect empty");
            return;
        }
        Iterator<PendingRequest> iterator = pendingRequests.iterator();
        while (iterator.hasNext()) {
            PendingRequest request = iterator.next();
            // A request with neither types nor an event id is removed without being sent.
            if (request.getComponentTypes() == null || request.getComponentTypes().isEmpty()) {
                if (!TextUtils.isEmpty(request.getEventId())) {
                    Logger.info("BookKeepDataHelper", "onServiceConnected eventId=" + request.getEventId());
                    reportData(request.getEventId(), request.getEventParams(), request.getPriority());
                }
            } else {
                Logger.info("BookKeepDataHelper", "onServiceConnected componentType=" + request.getComponentTypes());
                // Replayed with isUpdateAppwidget false, which skips the package check and so
                // cannot unbind during the replay.
                getWidgetDataFromNet(BaseLib.getContext(), request.getComponentTypes(), request.getFlag(), false);
            }
            iterator.remove();
        }
    }

    /**
     * Called when the connection is unbound, also on disconnect and on timeout; queued requests
     * are discarded, not carried over to the next bind.
     */
    private void resetConnection() {
        this.widgetService = null;
        this.serviceConnection = null;
        this.isBinding = false;
        this.isWalletBound = false;
        this.pendingRequests.clear();
        MainThreadExecutor.cancelTask(bindTimeoutRunnable);
    }

    /**
     * Drops a connection made to the widget package so that the next request rebinds and picks the
     * package again; with no connection the unbind does nothing.
     */
    public void checkWalletBinding(Context context) {
        Logger.info("BookKeepDataHelper", "checkDataServiceBindWallet isDataServiceBindWallet = " + isWalletBound);
        if (isWalletBound) {
            return;
        }
        unbindWidgetService();
    }

    public void getWidgetData(Context context, String componentType, int scene) {
        // Lists.of throws NullPointerException for a null componentType before the null checks
        // below run.
        getWidgetDataFromNet(context, Lists.of(componentType), scene, true);
    }

    public void fetchAllWidgetData(Context context, int scene, boolean isUpdateAppwidget) {
        // With no placed widgets the list is empty and getWidgetDataFromNet returns without
        // binding.
        getWidgetDataFromNet(context, getWidgetTypes(context), scene, isUpdateAppwidget);
    }

    public void getWidgetDataFromNet(Context context, List<String> types, int flag, boolean isUpdateAppwidget) {
        Logger.info("BookKeepDataHelper", "getWidgetDataFromNet componentType=" + types);
        if (context == null || types == null || types.isEmpty()) {
            return;
        }

        boolean isServiceAlive = serviceConnection != null;
        // If the wallet now reports network support but the live, finished connection went to the
        // widget package, that connection is dropped and the request takes the queue-and-bind path
        // below, which targets the wallet.
        if (isUpdateAppwidget && WalletUtils.getWalletNetworkVersion() > 0 &&
                isServiceAlive && !isBinding && !isWalletBound) {
            Logger.error("BookKeepDataHelper", "service is alive,but not bind wallet service, unBind current");
            unbindWidgetService();
            isServiceAlive = false;
        }

        if (isServiceAlive && !isBinding) {
            try {
                // A failed remote call is only logged; the request is neither queued nor retried.
                widgetService.getBookKeepData(types, flag);
            } catch (Exception e) {
                Logger.error("BookKeepDataHelper", "RemoteException error " + e.getMessage());
            }
        } else {
            Logger.error("BookKeepDataHelper", "service not bind,rebind service");
            PendingRequest request = new PendingRequest();
            request.setComponentTypes(types);
            request.setFlag(flag);
            pendingRequests.add(request);
            bindWidgetService(BaseLib.getContext());
        }

    }

    /**
     * networkState is passed unchanged to the service, or stored as the request's priority when
     * queued.
     */
    public void reportData(String eventId, Map<String, String> map, int networkState) {
        Logger.info("BookKeepDataHelper", "reportData eventId=" + eventId);
        // Events wait in the same pending set as data requests and are replayed by
        // onWidgetServiceConnected.
        if (serviceConnection == null || isBinding) {
            Logger.error("BookKeepDataHelper", "service not bind,rebind service");
            PendingRequest request = new PendingRequest();
            request.setEventId(eventId);
            request.setEventParams(map);
            request.setPriority(networkState);
            pendingRequests.add(request);
            bindWidgetService(BaseLib.getContext());
            return;
        }
        try {
            widgetService.reportEvent(eventId, map, networkState);
        } catch (Exception e) {
            Logger.error("BookKeepDataHelper", "RemoteException error" + e.getMessage());
        }
    }

    /**
     * The finally block resets state even when unbindService throws, for example for a connection
     * the platform no longer has registered.
     */
    public synchronized void unbindWidgetService() {
        Logger.error("BookKeepDataHelper", "unBindOriginWidgetService");
        if (serviceConnection != null) {
            try {
                BaseLib.getContext().unbindService(serviceConnection);
            } catch (Exception e) {
                Logger.errorWithThrowable("BookKeepDataHelper", "unBindOriginWidgetService error:", e);
            } finally {
                resetConnection();
            }
        }
    }

    /**
     * Holder idiom: the instance is created when get first loads this class, and class
     * initialization makes that happen once.
     */
    private static class InstanceHolder {
        private static final BookKeepDataHelper instance = new BookKeepDataHelper();

        static BookKeepDataHelper get() {
            return instance;
        }
    }

    /**
     * Reaches the helper only through a weak reference, so the registered connection does not keep
     * it reachable; callbacks after collection are ignored.
     */
    static class WeakServiceConnection implements android.content.ServiceConnection {
        private final WeakReference<BookKeepDataHelper> ownerRef;

        public WeakServiceConnection(BookKeepDataHelper helper) {
            this.ownerRef = new WeakReference<>(helper);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BookKeepDataHelper helper = ownerRef.get();
            if (helper != null) {
                helper.onWidgetServiceConnected(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info("BookKeepDataHelper", "onServiceDisconnected");
            BookKeepDataHelper helper = ownerRef.get();
            if (helper != null) {
                // A disconnect leads to a full unbind and reset, so the next request binds again
                // rather than waiting for a reconnect.
                helper.unbindWidgetService();
            }
        }
    }

    /**
     * Holds either a data request (componentTypes and flag) or an event (eventId, eventParams and
     * priority); the replay tells them apart by whether componentTypes is empty.
     */
    private static final class PendingRequest {
        private String eventId;
        private Map<String, String> eventParams;
        private List<String> componentTypes;
        private int flag;
        private int priority;

        public void setFlag(int i) {
            this.flag = i;
        }

        public List<String> getComponentTypes() {
            return componentTypes;
        }

        public String getEventId() {
            return eventId;
        }

        public Map<String, String> getEventParams() {
            return eventParams;
        }

        public int getFlag() {
            return flag;
        }

        public void setComponentTypes(List<String> componentTypes) {
            this.componentTypes = componentTypes;
        }

        public int getPriority() {
            return priority;
        }

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        public void setEventParams(Map<String, String> eventParams) {
            this.eventParams = eventParams;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }
}
