/*
 * Bound service that lets other processes ask for bookkeep widget refreshes and report statistics
 * events. onBind hands out a stub that holds the service only weakly. A getBookKeepData call goes
 * from the stub to the presenter made in onCreate, which updates each named widget. reportEvent
 * sends events to one of two reporting paths, chosen by source. onDestroy detaches and drops the
 * presenter.
 */
package com.vivo.wallet.appwidget;

import app.widget.presenter.WidgetView;
import app.widget.presenter.WidgetPresenter;

import app.widget.bookkeep.BookKeepDataPresenter;

import app.util.Logger;
import app.util.DataReportUtils;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.vivo.ic.BaseLib;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * Cross-process service for bookkeep data operations.
 */
public class BookKeepDataService extends Service implements WidgetView {
    /**
     * Built with the service instance and returned by every onBind, so all clients share one stub.
     */
    private final Binder binder = new DataServiceStub(this);
    private WidgetPresenter bookKeepManager;

    static WidgetPresenter getManager(BookKeepDataService service) {
        return service.bookKeepManager;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The presenter gets this service as its view and lives until onDestroy.
        bookKeepManager = new BookKeepDataPresenter(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != bookKeepManager) {
            // Detaching first releases the presenter's reference to this service before the field
            // is cleared.
            bookKeepManager.detachView();
            bookKeepManager = null;
        }
    }

    static class DataServiceStub extends BookKeepServiceInterface.BookKeepServiceStub {
        /**
         * Held weakly, so a stub kept alive by remote clients does not keep a destroyed service
         * from being collected.
         */
        private final WeakReference<BookKeepDataService> serviceRef;

        public DataServiceStub(BookKeepDataService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void reportEvent(String eventId, Map<String, String> params, int source) throws RemoteException {
            Logger.info("BookKeepDataService", "reportBookKeepWidget eventId=" + eventId + " params = " + params + " params = " + params);
            // Sources 1 and 2 are recorded as trace events. Any other value is sent as an
            // immediate event stamped with the current time in milliseconds, as a string, and the
            // fixed value "0".
            if (source == 2 || source == 1) {
                DataReportUtils.trackTraceEvent(eventId, params, source);
            } else {
                DataReportUtils.trackImmediateEvent(eventId, String.valueOf(System.currentTimeMillis()), "0", params);
            }
        }

        @Override
        public void getBookKeepData(List<String> componentNames, int source) throws RemoteException {
            Logger.info("BookKeepDataService", "getBookKeepData componentNames=" + componentNames + " source = " + source);
            // If the service has been collected, the call does nothing and returns normally.
            BookKeepDataService service = null == serviceRef ? null : serviceRef.get();

            if (service != null) {
                // Each name leads to one updateWidget call with the application context and the
                // caller's source. An empty list does nothing.
                for (String componentName : componentNames) {
                    getManager(service).updateWidget(BaseLib.getContext(), componentName, source);
                }
            }
        }
    }
}
