/*
 * Bound service that pushes bookkeep data to callbacks registered by widget hosts. Clients bind
 * and get a stub that holds the service weakly. A client registering a callback gets the cached
 * data at once. Later updates arrive as EventBus events on the main thread and go out to every
 * registered callback through dispatchData. A change to the watched global setting triggers a
 * refetch of all widget data. The EventBus subscription and the content observer are added in
 * onCreate and removed in onDestroy, and onDestroy also kills the callback list.
 */
package com.vivo.wallet.appwidget;

import app.util.WidgetUtils;
import app.util.BookKeepDataHelper;
import app.util.Logger;
import app.util.WalletUtils;
import app.util.MmkvManager;

import app.widget.data.BookKeepDataHolder;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vivo.ic.BaseLib;
import com.vivo.wallet.appwidget.bean.IBookKeepData;

import java.lang.ref.WeakReference;
import java.util.Collection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Cross-process service for bookkeep widget operations.
 */
public class BookKeepWidgetService extends Service {
    /**
     * URI of the global setting whose changes cause a refetch.
     */
    private final Uri securityUri = Settings.Global.getUriFor("vivo_wallet_start_security");
    private final ContentObserver settingObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, @NonNull Collection<Uri> uris, int flags) {
            super.onChange(selfChange, uris, flags);
            Logger.debug("BookKeepWidgetService", "mSettingContentObserver onChange");
            // Any change to the setting, or to a URI under it since observation is recursive, asks
            // for all widget data with source 3 and the true flag.
            BookKeepDataHelper.getInstance().fetchAllWidgetData(BaseLib.getContext(), 3, true);
        }
    };
    /**
     * Serializes dispatchData. A RemoteCallbackList runs only one broadcast at a time, and every
     * beginBroadcast needs a matching finishBroadcast.
     */
    private final byte[] lock = new byte[0];
    /**
     * Tracks callbacks by their binder and drops an entry once its process dies.
     */
    private final RemoteCallbackList<BookKeepDataCallback> callbacks = new RemoteCallbackList<>();
    private final Binder binder = new WidgetServiceStub(this);

    static RemoteCallbackList getCallbacks(BookKeepWidgetService service) {
        return service.callbacks;
    }

    static long getRequestTime(BookKeepWidgetService service) {
        return service.readRequestTime();
    }

    private long readRequestTime() {
        // Falls back to 0 when no time is stored.
        return MmkvManager.getLong("sp_key_book_keep_info_request_time", 0L, false);
    }

    public void dispatchData(RemoteCallbackList<BookKeepDataCallback> list, IBookKeepData data) {
        if (null == list) {
            return;
        }
        synchronized (lock) {
            // The count is a snapshot. Callbacks registered during the loop get nothing from this
            // broadcast.
            int count = list.beginBroadcast();
            Logger.debug("BookKeepWidgetService", "callbackList count=" + count);
            for (int i = 0; i < count; i++) {
                try {
                    BookKeepDataCallback callback = list.getBroadcastItem(i);
                    callback.onBookKeepData(data);
                } catch (Exception e) {
                    Logger.errorWithThrowable("BookKeepWidgetService", "dealCallbacks error:", e);
                    // An exception from one callback ends the loop, so callbacks after it in the
                    // snapshot do not get this data.
                    break;
                }
            }
            // Runs after a normal end of the loop and after a break, so the next broadcast can
            // start.
            list.finishBroadcast();
        }
    }

    /**
     * Runs on the main thread for each BookKeepDataHolder posted on the default EventBus, while
     * the service is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bookKeepInfoUpdate(BookKeepDataHolder holder) {
        Logger.debug("BookKeepWidgetService", "bookKeepInfoUpdate");
        dispatchData(callbacks, holder.getBookKeepData());
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("BookKeepWidgetService", "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("BookKeepWidgetService", "onCreate");
        EventBus.getDefault().register(this);
        BaseLib.getContext().getContentResolver().registerContentObserver(securityUri, true, settingObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("BookKeepWidgetService", "onDestroy");
        EventBus.getDefault().unregister(this);
        BaseLib.getContext().getContentResolver().unregisterContentObserver(settingObserver);
        // Unregisters every callback and stops the list from accepting new ones.
        callbacks.kill();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("BookKeepWidgetService", "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    static class WidgetServiceStub extends BookKeepWidgetInterface.BookKeepWidgetStub {
        private final WeakReference<BookKeepWidgetService> serviceRef;

        public WidgetServiceStub(BookKeepWidgetService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public boolean isEnabled() throws RemoteException {
            return WalletUtils.isSecurityVerified();
        }

        @Override
        public void registerCallback(BookKeepDataCallback callback) throws RemoteException {
            BookKeepWidgetService service = null == serviceRef ? null : serviceRef.get();

            // Registration happens first, then the cached data is sent to this one caller. For
            // example, an empty cache sends status 1 with that empty value, and a non-empty cache
            // sends status 0 with the cached string.
            if (service != null && BookKeepWidgetService.getCallbacks(service) != null) {
                BookKeepWidgetService.getCallbacks(service).register(callback);
                String currentValue = WidgetUtils.getWidgetDataFromCache("0");
                callback.onBookKeepData(new IBookKeepData(TextUtils.isEmpty(currentValue) ? 1 : 0, currentValue));
            }
        }

        @Override
        public void unregisterCallback(BookKeepDataCallback callback) throws RemoteException {
            BookKeepWidgetService service = null == serviceRef ? null : serviceRef.get();

            if (service != null && BookKeepWidgetService.getCallbacks(service) != null) {
                // Removal matches on the callback's binder. A callback that was never registered
                // leaves the list as it is.
                BookKeepWidgetService.getCallbacks(service).unregister(callback);
            }
        }

        @Override
        public long getRequestTime() throws RemoteException {
            BookKeepWidgetService service = null == serviceRef ? null : serviceRef.get();

            // Returns 0 if the service has already been collected.
            return null == service ? 0L : BookKeepWidgetService.getRequestTime(service);
        }
    }
}
