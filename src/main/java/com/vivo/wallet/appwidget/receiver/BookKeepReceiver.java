/*
 * Reacts to broadcasts that should change the bookkeeping widgets: the wallet package's data being
 * cleared, an account being removed or logged in, and view events sent by the widget itself. Each
 * case goes to the BookKeepDataHelper singleton. It either refetches every widget's data, passing
 * a different code per trigger, fetches one widget's data, or reports a tracking event. Clearing
 * wallet data also resets the start-security value in Settings.Global, using the getter and
 * updater pair below.
 */
package com.vivo.wallet.appwidget.receiver;

import app.util.BookKeepDataHelper;
import app.util.Logger;
import app.util.AccountHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.vivo.ic.BaseLib;
import com.vivo.wallet.appwidget.utils.SerializableStringMap;

import java.util.HashMap;

public class BookKeepReceiver extends BroadcastReceiver {

    /**
     * Reads the start-security global setting. It returns -1 both when the setting is absent and
     * when the read throws; errors are only logged.
     */
    private int getSecurityStatus() {
        int status = -1;
        try {
            status = Settings.Global.getInt(BaseLib.getContext()
                            .getContentResolver(),
                    "vivo_wallet_start_security",
                    -1);
        } catch (Exception error) {
            Logger.errorWithThrowable("BookKeepReceiver",
                    "getSecurityStatus error : ", error);
        }
        return status;
    }

    /**
     * Writes status into the same global setting and skips the write when the current value
     * already equals it. Any failure is logged and swallowed, so callers get no signal that the
     * value did not change.
     */
    private void updateSecurityStatus(int status) {
        Logger.debug("BookKeepReceiver",
                "prepare update status = " + status);
        int originStatus = getSecurityStatus();
        Logger.debug("BookKeepReceiver",
                "origin status = " + originStatus);
        try {
            synchronized (BookKeepReceiver.class) {
                if (status != originStatus) {
                    Settings.Global.putInt(BaseLib.getContext()
                                    .getContentResolver(),
                            "vivo_wallet_start_security",
                            status);
                }
            }
        } catch (Exception error) {
            Logger.errorWithThrowable("BookKeepReceiver",
                    "updateSecurityStatus error : ", error);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent has no action to route, so the broadcast is ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Logger.info("BookKeepReceiver",
                "BookKeepReceiver onReceive action=" + action);
        if ("android.intent.action.PACKAGE_DATA_CLEARED".equals(action)) {
            Uri uri = intent.getData();
            Logger.info("BookKeepReceiver", "uri=" + uri);
            String packageName = null;
            if (uri != null) {
                // For this platform broadcast the data URI has the form package:<name>, so the
                // scheme-specific part is the package name. A missing URI leaves it null, and the
                // wallet check below then fails.
                packageName = uri.getSchemeSpecificPart();
            }
            Logger.info("BookKeepReceiver", "packageName=" + packageName);
            if ("com.vivo.wallet".equals(packageName)) {
                Logger.info("BookKeepReceiver", "wallet data is cleared!!!");
                // The start-security setting goes back to 0 before every widget is refetched with
                // code 6.
                updateSecurityStatus(0);
                BookKeepDataHelper.getInstance().fetchAllWidgetData(context, 6, true);
            }
        } else if ("com.evmerel.account.action.ACCOUNT_REMOVED".equals(action)) {
            // Account removal is acted on only if isLogin2() now reports no login; otherwise the
            // broadcast is ignored and the widgets keep their data.
            if (AccountHelper.isLogin2()) {
                Logger.debug("BookKeepReceiver",
                        "Account is logon,don't do everything");
                return;
            }
            Logger.debug("BookKeepReceiver", "account sign out");
            BookKeepDataHelper.getInstance().fetchAllWidgetData(context, 7, true);
        } else if ("com.evmerel.account.action.LOGIN_SUCESS".equals(action)) {
            // This is the mirror check: a login broadcast refreshes the widgets, with code 8, only
            // if isLogin2() confirms the login.
            if (!AccountHelper.isLogin2()) {
                Logger.debug("BookKeepReceiver",
                        "Account is not login,don't do everything");
                return;
            }
            Logger.info("BookKeepReceiver", "login success action");
            BookKeepDataHelper.getInstance().fetchAllWidgetData(context, 8, true);
        } else if ("com.vivo.wallet.action.BOOK_KEEP_VIEW_EVENT"
                .equals(intent.getAction())) {
            Logger.debug("BookKeepReceiver",
                    "onReceive widget view event");
            // The empty default means an unreadable extra matches neither event type. A missing
            // extra yields null, which the equals checks below also reject.
            String eventType = "";
            try {
                eventType = intent.getStringExtra("eventType");
            } catch (Exception error) {
                Logger.info("BookKeepReceiver",
                        "getStringExtra error:" + error);
            }
            if ("requestData".equals(eventType)) {
                boolean refreshAll = false;
                try {
                    refreshAll = intent.getBooleanExtra("refreshAll", false);
                } catch (Exception error) {
                    Logger.info("BookKeepReceiver",
                            "getBooleanExtra error:" + error);
                }
                // A missing or unreadable boolean counts as false. True refetches every widget
                // with code 9; false fetches only the widget data keyed "0", with code 4.
                if (refreshAll) {
                    BookKeepDataHelper.getInstance().fetchAllWidgetData(context, 9, true);
                } else {
                    BookKeepDataHelper.getInstance().getWidgetData(context, "0", 4);
                }
            } else if ("dataReport".equals(eventType)) {
                HashMap<String, String> paramMap = null;
                String eventId = "";
                int traceEvent = 1;
                try {
                    SerializableStringMap dataObj;
                    // API 33 (TIRAMISU) and later use the type-checked getter. Older levels cast
                    // the untyped result, and a wrong type throws ClassCastException, which the
                    // catch below absorbs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        dataObj = intent.getSerializableExtra("params",
                                SerializableStringMap.class);
                    } else {
                        dataObj = (SerializableStringMap) intent
                                .getSerializableExtra("params");
                    }
                    // A missing params extra leaves paramMap null, and null is still passed to
                    // reportData.
                    paramMap = dataObj != null ? dataObj.getMap() : null;
                    eventId = intent.getStringExtra("eventId");
                    traceEvent = intent.getIntExtra("traceEvent", 1);
                } catch (Exception error) {
                    Logger.info("BookKeepReceiver",
                            "get data report intent error:" + error);
                }
                // Reporting needs an eventId. If extraction threw before eventId was read, it
                // stays empty and nothing is reported, even when paramMap was already filled.
                if (!TextUtils.isEmpty(eventId)) {
                    BookKeepDataHelper.getInstance().reportData(eventId, paramMap, traceEvent);
                }
            }
        }
    }
}
