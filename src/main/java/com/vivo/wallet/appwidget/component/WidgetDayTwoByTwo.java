/*
 * Provider for bookkeeping component type "1" that draws cached data into its instances and
 * refreshes that data. onUpdate renders from the WidgetUtils cache and calls BookKeepDataHelper
 * unless an update was saved today and the cache is non-empty. The fetch-success broadcast for
 * type "1" is cached, drawn into every instance and timestamped by onReceive. Update broadcasts
 * with widget_type 10 store a material bundle per id before the base class dispatches them. The
 * lifecycle callbacks clear mask state, report events and empty the cache.
 */
package com.vivo.wallet.appwidget.component;

import app.util.BookKeepDataHelper;
import app.util.DataReportUtils;
import app.util.Logger;
import app.util.WidgetUtils;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.vivo.wallet.appwidget.bean.IBookKeepData;

/**
 * 今日 2x2 小部件
 */
public class WidgetDayTwoByTwo extends AppWidgetProvider {
    /**
     * Unlike the histogram providers, this does not call super.onUpdate; the render and the fetch
     * check below are the whole update.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.info("WidgetDayTwoByTwo", "onUpdate called");
        // The cached string is used both inside the data object and as the previous value passed
        // to updateAppWidgets.
        final String currentTemplet = WidgetUtils.getWidgetDataFromCache("1");
        final boolean loginRequired = WidgetUtils.isLoginRequired();
        // The int is 1 if WidgetUtils reports that login is required, otherwise 0.
        IBookKeepData data = new IBookKeepData(loginRequired ? 1 : 0, currentTemplet);
        WidgetUtils.updateAppWidgets(context, appWidgetManager, appWidgetIds, data, currentTemplet, "1");
        long closeTime = WidgetUtils.getWidgetUpdateTime("1");
        // A fetch is avoided only when the saved time is today and the cache is non-empty.
        // Example: yesterday's time with cached data fails isToday, so a fetch is requested.
        if (!(DateUtils.isToday(closeTime) && !TextUtils.isEmpty(currentTemplet))) {
            BookKeepDataHelper.getInstance().getWidgetData(context, "1", 5);
        }
    }

    /**
     * Exceptions from any branch are logged and swallowed, which also skips super.onReceive for
     * that broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String action = intent.getAction();
            Logger.info("WidgetDayTwoByTwo", "WidgetDayTwoByTwo onReceive action=" + action);
            if ("com.vivo.wallet.action.BOOK_KEEP_WIDGET_DATA_FETCH_SUCCESS".equals(action)) {
                final String componentType = intent.getStringExtra("component_type");
                // Other component types share this action; any value other than "1", null
                // included, is ignored.
                if (!"1".equals(componentType)) {
                    Logger.info("WidgetDayTwoByTwo", "WidgetDayTwoByTwo onReceive not my componentType =" + componentType);
                    return;
                }
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // The ids come from the manager for this class, so every instance is redrawn
                // whatever the intent holds.
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetDayTwoByTwo.class));
                // The value is -1 when widget_show_default is absent.
                int currentTemplet = intent.getIntExtra("widget_show_default", -1);
                final String currentData = intent.getStringExtra("widget_data");
                // This must be read before saveWidgetData overwrites the cache, so that
                // updateAppWidgets gets the earlier value as the previous one.
                final String lastTemplet = WidgetUtils.getWidgetDataFromCache("1");
                WidgetUtils.saveWidgetData("1", currentData);
                IBookKeepData data = new IBookKeepData(currentTemplet, currentData);
                WidgetUtils.updateAppWidgets(context, appWidgetManager, appWidgetIds, data, lastTemplet, "1");
                // onUpdate later tests this time with isToday to decide whether to fetch.
                WidgetUtils.saveWidgetUpdateTime(componentType, System.currentTimeMillis());
            } else if (WidgetUtils.isMaskClickAction(action)) {
                WidgetUtils.dealViewClick(context, "1", intent, action);
            } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
                // Only material changes (type 10) are handled here; there is no corner radius
                // branch in this provider.
                int widgetType = intent.getIntExtra("widget_type", -1);
                if (widgetType == 10) {
                    Logger.info("WidgetDayTwoByTwo", "onReceive: material changed");
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // Each listed id gets the material bundle saved, even a null bundle; a
                        // null id array saves nothing.
                        final int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                        Bundle materialBundle = extras.getBundle("material_bundle");
                        if (appWidgetIds != null) {
                            for (final int appWidgetId : appWidgetIds) {
                                WidgetUtils.saveMaterialBundle(appWidgetId, materialBundle);
                            }
                        }
                    }
                }
                // The base class then dispatches the update to onUpdate, after the material is
                // stored.
                super.onReceive(context, intent);
            } else {
                super.onReceive(context, intent);
            }
        } catch (Exception e) {
            Logger.infoWithThrowable("WidgetDayTwoByTwo", "onReceive error:", e);
        }
    }

    /**
     * Besides the base behaviour, this only logs.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        Logger.info("WidgetDayTwoByTwo", "onRestored called");
    }

    /**
     * Reports a show date for type "1" when the first instance is placed.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        DataReportUtils.reportShowDate("1");
        Logger.info("WidgetDayTwoByTwo", "onEnabled called");
    }

    /**
     * Only the removed ids have their mask state cleared; a style event for type "1" follows.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        WidgetUtils.clearWidgetMaskStates(appWidgetIds);
        DataReportUtils.reportStyleEvent("1");
        Logger.info("WidgetDayTwoByTwo", "onDeleted called");
    }

    /**
     * Runs when the last instance is removed; onWidgetDestroy runs before the type "1" cache is
     * nulled, and an empty cache makes the next onUpdate fetch.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Logger.info("WidgetDayTwoByTwo", "onDisabled called");
        WidgetUtils.onWidgetDestroy(context);
        //清空缓存当日数据
        WidgetUtils.saveWidgetData("1", null);
    }

    /**
     * A size or options change only logs here; no redraw is triggered.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Logger.info("WidgetDayTwoByTwo", "onAppWidgetOptionsChanged called");
    }
}
