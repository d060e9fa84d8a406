/*
 * Handles the bookkeeping widget's broadcasts as an AppWidgetProvider. On update it pushes the
 * bare widget layout to each id and then syncs the tracker setting on the main thread. A
 * data-fetched broadcast is filtered by component type, saved, posted on EventBus, followed by a
 * memory report at most once per day and stamped with the request time. An update broadcast starts
 * a data fetch through BookKeepDataHelper, and disabling the last instance may end the process
 * after a delay.
 */
package com.vivo.wallet.appwidget.component;

import res.LayoutIds;

import app.concurrent.MainThreadExecutor;

import app.widget.data.BookKeepDataHolder;

import app.util.WidgetUtils;
import app.util.BookKeepDataHelper;
import app.util.Logger;
import app.util.WalletUtils;
import app.util.MmkvManager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.evmerel.widget.common.util.detector.DetectorHelper;
import com.vivo.wallet.appwidget.bean.IBookKeepData;

import org.greenrobot.eventbus.EventBus;

/**
 * 对接 Widget 的统一入口
 */
public class BookKeepWidget extends AppWidgetProvider {
    private static final String TAG = "BookKeepWidget";

    private void updateWidgetView(Context context, AppWidgetManager manager, int appWidgetId) {
        // Binds no data here; it only resets each widget to the layout.
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), LayoutIds.widgetLayout);
        manager.updateAppWidget(appWidgetId, remoteViews);
    }

    private void reportMemoryInfo(Context context) {
        try {
            // A stored time of 0 (never reported) is not today, so the first call always reports.
            // The timestamp is written only after notifyMemoryToDetector returns without throwing.
            final long lastGetTime = MmkvManager.getLong(
                    "widget_get_memory_info_time_sp_key", 0L, false);
            final boolean isToday = DateUtils.isToday(lastGetTime);
            Logger.info(TAG, "getMemoryInfoInWidgetProcess isToday=" + isToday);
            if (!isToday) {
                // 当日没有上报过进程使用的内存信息，上报一次
                DetectorHelper.notifyMemoryToDetector(context, "com.vivo.wallet.appwidget", null);
                MmkvManager.putLong("widget_get_memory_info_time_sp_key",
                        System.currentTimeMillis(), false);
            }
        } catch (Exception e) {
            Logger.infoWithThrowable(TAG, "getMemoryInfoInWidgetProcess error:", e);
        }
    }

    private void refreshMemoryInfo(Context context) {
        reportMemoryInfo(context);
    }

    /**
     * isAnyProvider is the value captured when the kill was scheduled and is not checked again
     * after the delay.
     */
    private static void killMyself(boolean isAnyProvider) {
        if (!isAnyProvider) {
            Logger.debug(TAG, "kill myself");
            Process.killProcess(Process.myPid());
        }
    }

    // 设置安全协议初始状态
    private static void syncSecurityAgreement() {
        boolean isSecurityAgree = WalletUtils.isSecurityVerified();
        Logger.debug(TAG, "onUpdate isSecurityAgree=" + isSecurityAgree);
        // Tracking is switched on only when the security agreement is verified.
        WalletUtils.setTrackerEnabled(isSecurityAgree);
    }

    private void handleAllProvidersRemoved(Context context) {
        final boolean isAnyProvider = WalletUtils.isAnyProviderAlive(context);
        Logger.info(TAG, "onDestroy isAnyProvider = " + isAnyProvider);
        // 没有其他插件时，延迟结束当前进程
        new Handler(Looper.getMainLooper()).postDelayed(() -> killMyself(isAnyProvider), 2 * 1000L);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Logger.debug(TAG, "onDeleted: ");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Logger.debug(TAG, "onDisabled: ");
        handleAllProvidersRemoved(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Logger.debug(TAG, "onEnabled: ");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        final String action = intent.getAction();
        Logger.info(TAG, "BookKeepWidget onReceive action=" + action);
        if ("com.vivo.wallet.action.BOOK_KEEP_WIDGET_DATA_FETCH_SUCCESS".equals(action)) {
            // 数据拉取成功回调
            final String componentType = intent.getStringExtra("component_type");
            // Broadcasts for any other component type, or with the extra missing, are ignored.
            if (!"0".equals(componentType)) {
                Logger.info(TAG, "BookKeepWidget onReceive not my componentType =" + componentType);
                return;
            }
            // Defaults to -1 when the extra is absent.
            int isShowDefault = intent.getIntExtra("widget_show_default", -1);
            String widgetData = intent.getStringExtra("widget_data");
            // The data is persisted before the EventBus post, so the saved copy exists even if no
            // subscriber is registered.
            WidgetUtils.saveWidgetData("0", widgetData);
            IBookKeepData iBookKeepData = new IBookKeepData(isShowDefault, widgetData);
            EventBus.getDefault().post(new BookKeepDataHolder(iBookKeepData));
            MainThreadExecutor.execute(() -> refreshMemoryInfo(context));
            MmkvManager.putLong("sp_key_book_keep_info_request_time",
                    System.currentTimeMillis(), false);
        } else if ("com.vivo.wallet.action.BOOK_KEEP_INFO_UPDATE".equals(action)) {
            // A missing version extra reads as -1, so the wallet-binding check is skipped and only
            // the fetch below runs.
            boolean isValidSupportWidgetNetworkVersion = intent.getIntExtra(
                            "intent_key_book_keep_support_widget_network_version",
                            -1) > 0;
            if (isValidSupportWidgetNetworkVersion) {
                BookKeepDataHelper.getInstance().checkWalletBinding(context);
            }
            // The request source defaults to 1 when the extra is absent.
            int requestSource = intent.getIntExtra("intent_key_book_keep_update_source", 1);
            // 数据更新通知，更新数据
            BookKeepDataHelper.getInstance().fetchAllWidgetData(context, requestSource, true);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        super.onUpdate(context, manager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            updateWidgetView(context, manager, appWidgetId);
        }
        // Runs on the main thread after all widget views have been pushed.
        MainThreadExecutor.execute(BookKeepWidget::syncSecurityAgreement);
    }

}
