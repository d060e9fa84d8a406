/*
 * Home-screen widget provider for component type "3" that shows cached bookkeeping data and
 * refreshes it. onUpdate draws every given widget from the string cached in WidgetUtils. It then
 * asks BookKeepDataHelper for new data unless an update time from today is stored and the cache is
 * non-empty. The fetch-success broadcast for type "3" is cached, drawn and timestamped in
 * onReceive, which also stores corner radius and material settings before passing update
 * broadcasts to the base class. The lifecycle callbacks clear mask state, report events and empty
 * the cache.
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vivo.wallet.appwidget.bean.IBookKeepData;
import com.vivo.wallet.appwidget.bean.WidgetRadiusInfo;

import java.util.List;

public class DayHistogramWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Logger.info("DayHistogramWidget", "DayHistogramWidget onUpdate");
        // The cached string for type "3" goes into the data object and is also passed to
        // updateAppWidgets as the previous-value argument.
        final String currentTemplet = WidgetUtils.getWidgetDataFromCache("3");
        final boolean loginRequired = WidgetUtils.isLoginRequired();
        // The int is 1 when WidgetUtils reports that login is required, else 0; on the
        // fetch-success path the same constructor slot receives widget_show_default instead.
        IBookKeepData data = new IBookKeepData(loginRequired ? 1 : 0, currentTemplet);
        WidgetUtils.updateAppWidgets(context, appWidgetManager, appWidgetIds, data, currentTemplet, "3");
        long closeTime = WidgetUtils.getWidgetUpdateTime("3");
        // The fetch is skipped only when both conditions hold: the stored update time falls on
        // today and the cache is non-empty. Example: a time from yesterday with data cached gives
        // isToday false, so a fetch runs; a time from today with an empty cache also fetches.
        if (!(DateUtils.isToday(closeTime) && !TextUtils.isEmpty(currentTemplet))) {
            BookKeepDataHelper.getInstance().getWidgetData(context, "3", 5);
        }
    }

    /**
     * Routes broadcasts by action. An exception in any branch is logged by the catch and not
     * rethrown, so super.onReceive is not reached for that broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String action = intent.getAction();
            Logger.info("DayHistogramWidget", "DayHistogramWidget onReceive action=" + action);
            if ("com.vivo.wallet.action.BOOK_KEEP_WIDGET_DATA_FETCH_SUCCESS".equals(action)) {
                final String componentType = intent.getStringExtra("component_type");
                // Providers of several component types can receive this action, so anything other
                // than "3", including a missing extra (null), returns early.
                if (!"3".equals(componentType)) {
                    Logger.info("DayHistogramWidget", "DayHistogramWidget onReceive not my componentType =" + componentType);
                    return;
                }
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // The ids are looked up for this provider class rather than taken from the intent,
                // so every placed instance of this widget is redrawn.
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DayHistogramWidget.class));
                // A missing extra gives -1.
                int currentTemplet = intent.getIntExtra("widget_show_default", -1);
                final String currentData = intent.getStringExtra("widget_data");
                // This is read before saveWidgetData so it holds the cache from before this
                // broadcast, which updateAppWidgets receives as the previous value.
                final String lastTemplet = WidgetUtils.getWidgetDataFromCache("3");
                WidgetUtils.saveWidgetData("3", currentData);
                IBookKeepData data = new IBookKeepData(currentTemplet, currentData);
                WidgetUtils.updateAppWidgets(context, appWidgetManager, appWidgetIds, data, lastTemplet, "3");
                // This time is what onUpdate later checks with DateUtils.isToday to decide whether
                // to fetch again.
                WidgetUtils.saveWidgetUpdateTime(componentType, System.currentTimeMillis());
            } else if (WidgetUtils.isMaskClickAction(action)) {
                WidgetUtils.dealViewClick(context, "3", intent, action);
            } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
                Bundle extras = intent.getExtras();
                // widget_type 8 carries corner radius changes
                if (extras != null && extras.containsKey("widget_type") && extras.getInt("widget_type", -1) == 8) {
                    extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    // RADIUS_CHANGED holds a JSON array. A null or empty string skips parsing, and
                    // malformed JSON throws into the outer catch.
                    String inject = extras.getString("RADIUS_CHANGED");
                    Logger.info("DayHistogramWidget", "DayHistogramWidget onReceive =" + inject);
                    if (!TextUtils.isEmpty(inject)) {
                        Gson gson = new Gson();
                        // The TypeToken keeps the List element type so that Gson builds
                        // WidgetRadiusInfo objects; a JSON null gives null, which the next check
                        // handles.
                        List<WidgetRadiusInfo> listInfo = gson.fromJson(inject, new TypeToken<List<WidgetRadiusInfo>>() {
                        }.getType());
                        if (listInfo != null && !listInfo.isEmpty()) {
                            listInfo.forEach(info -> saveRadiusInfo(gson, info));
                        }
                    }
                }
                // This is read apart from the radius check, so a type 10 broadcast saves the
                // material bundle under each id in EXTRA_APPWIDGET_IDS, even when the bundle is
                // null.
                int widgetType = intent.getIntExtra("widget_type", -1);
                if (widgetType == 10) {
                    Logger.info("DayHistogramWidget", "onReceive: material changed");
                    if (extras != null) {
                        final int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                        Bundle materialBundle = extras.getBundle("material_bundle");
                        if (appWidgetIds != null) {
                            for (final int appWidgetId : appWidgetIds) {
                                WidgetUtils.saveMaterialBundle(appWidgetId, materialBundle);
                            }
                        }
                    }
                }
                // This runs after the radius and material values are saved, so the base class's
                // dispatch to onUpdate redraws with them already stored.
                super.onReceive(context, intent);
            } else {
                super.onReceive(context, intent);
            }
        } catch (Exception e) {
            Logger.infoWithThrowable("DayHistogramWidget", "onReceive error:", e);
        }
    }

    /**
     * Each entry is saved as its own JSON under its own id, so a list with two ids writes two
     * entries.
     */
    private static void saveRadiusInfo(Gson gson, WidgetRadiusInfo info) {
        WidgetUtils.saveOuterCornerRadius(info.getId(), gson.toJson(info));
    }

    /**
     * Mask state is cleared only for the removed ids, then a style event is reported for type "3".
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        WidgetUtils.clearWidgetMaskStates(appWidgetIds);
        DataReportUtils.reportStyleEvent("3");
    }

    /**
     * Called when the last instance is removed. onWidgetDestroy runs first, then the type "3"
     * cache is set to null; if it reads back empty, the next onUpdate fetches whatever the stored
     * time says.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        WidgetUtils.onWidgetDestroy(context);
        //清空缓存当日数据
        WidgetUtils.saveWidgetData("3", null);
    }

    /**
     * Called when the first instance is placed, and reports a show date for type "3".
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        DataReportUtils.reportShowDate("3");
    }
}
