/*
 * Widget provider for bookkeeping component type "4" that renders cached data and keeps it fresh.
 * onUpdate draws the given ids from the WidgetUtils cache and calls BookKeepDataHelper for new
 * data unless a same-day update time is stored and the cache holds a non-empty string. onReceive
 * handles the fetch-success broadcast for type "4" by caching, redrawing every instance and saving
 * the time. It also saves corner radius (widget_type 8) and material (widget_type 10) settings
 * before the base class dispatches update broadcasts. Removal callbacks clear mask state and the
 * cache.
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

public class MonthHistogramWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Logger.info("MonthHistogramWidget", "MonthHistogramWidget onUpdate");
        // This one cached string is both wrapped in the data object and passed to updateAppWidgets
        // as the previous value.
        final String currentTemplet = WidgetUtils.getWidgetDataFromCache("4");
        final boolean loginRequired = WidgetUtils.isLoginRequired();
        // The flag maps a required login to 1 and otherwise to 0.
        IBookKeepData data = new IBookKeepData(loginRequired ? 1 : 0, currentTemplet);
        WidgetUtils.updateAppWidgets(context, appWidgetManager, appWidgetIds, data, currentTemplet, "4");
        long closeTime = WidgetUtils.getWidgetUpdateTime("4");
        // Only a stored time on today together with a non-empty cache skips the fetch. Example: a
        // time from two days ago always fetches, and so does today's time with a null cache.
        if (!(DateUtils.isToday(closeTime) && !TextUtils.isEmpty(currentTemplet))) {
            BookKeepDataHelper.getInstance().getWidgetData(context, "4", 5);
        }
    }

    /**
     * Every branch runs inside one try; a thrown exception is logged and swallowed, and
     * super.onReceive is then skipped for that broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String action = intent.getAction();
            Logger.info("MonthHistogramWidget", "MonthHistogramWidget onReceive action=" + action);
            if ("com.vivo.wallet.action.BOOK_KEEP_WIDGET_DATA_FETCH_SUCCESS".equals(action)) {
                final String componentType = intent.getStringExtra("component_type");
                // Fetch-success broadcasts carrying another component type, or none, are left to
                // their own providers.
                if (!"4".equals(componentType)) {
                    Logger.info("MonthHistogramWidget", "MonthHistogramWidget onReceive not my componentType =" + componentType);
                    return;
                }
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // All ids of this provider class are redrawn, not just ids named in the intent.
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MonthHistogramWidget.class));
                // The value is -1 when the extra is absent.
                int currentTemplet = intent.getIntExtra("widget_show_default", -1);
                final String currentData = intent.getStringExtra("widget_data");
                // Reading before the save keeps the pre-broadcast cache, which goes to
                // updateAppWidgets as the previous value.
                final String lastTemplet = WidgetUtils.getWidgetDataFromCache("4");
                WidgetUtils.saveWidgetData("4", currentData);
                IBookKeepData data = new IBookKeepData(currentTemplet, currentData);
                WidgetUtils.updateAppWidgets(context, appWidgetManager, appWidgetIds, data, lastTemplet, "4");
                // componentType equals "4" here, so this is the time onUpdate compares against
                // today.
                WidgetUtils.saveWidgetUpdateTime(componentType, System.currentTimeMillis());
            } else if (WidgetUtils.isMaskClickAction(action)) {
                WidgetUtils.dealViewClick(context, "4", intent, action);
            } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
                Bundle extras = intent.getExtras();
                // widget_type 8 carries corner radius changes
                if (extras != null && extras.containsKey("widget_type") && extras.getInt("widget_type", -1) == 8) {
                    extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    // A null or empty RADIUS_CHANGED string is skipped; invalid JSON throws and
                    // ends in the outer catch.
                    String inject =extras.getString("RADIUS_CHANGED");
                    Logger.info("MonthHistogramWidget", "MonthHistogramWidget onReceive ="+inject);
                    if(!TextUtils.isEmpty(inject)){
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass carries List<WidgetRadiusInfo> so that
                        // Gson deserializes typed entries rather than maps.
                        List<WidgetRadiusInfo> listInfo = gson.fromJson(inject,new TypeToken<List<WidgetRadiusInfo>>(){}.getType());
                        if(listInfo!=null&&!listInfo.isEmpty()){
                            listInfo.forEach(info -> saveRadiusInfo(gson, info));
                        }
                    }
                }
                // This extra is read from the intent independently of the radius block, so both
                // blocks can act on the same broadcast only if widget_type matches each one.
                int widgetType = intent.getIntExtra("widget_type", -1);
                Logger.info("MonthHistogramWidget", "MonthHistogramWidget onReceive widgetType =" + widgetType);
                if (widgetType == 10) {
                    Logger.info("MonthHistogramWidget", "onReceive: material changed");
                    if (extras != null) {
                        // The material bundle is stored per listed id; a null id array stores
                        // nothing, while a null bundle is still saved.
                        final int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                        Bundle materialBundle = extras.getBundle("material_bundle");
                        if (appWidgetIds != null) {
                            for (final int appWidgetId : appWidgetIds) {
                                WidgetUtils.saveMaterialBundle(appWidgetId, materialBundle);
                            }
                        }
                    }
                }

                // The base class dispatch to onUpdate comes after the settings above are saved, so
                // the redraw sees them.
                super.onReceive(context, intent);
            } else {
                super.onReceive(context, intent);
            }
        } catch (Exception e) {
            Logger.infoWithThrowable("MonthHistogramWidget", "onReceive error:", e);
        }
    }

    /**
     * Re-serializes the whole entry and stores it under its id, one write per list element.
     */
    private static void saveRadiusInfo(Gson gson, WidgetRadiusInfo info) {
        WidgetUtils.saveOuterCornerRadius(info.getId(),gson.toJson(info));
    }

    /**
     * Only the removed ids lose their mask state; a style event for type "4" is reported
     * afterwards.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        WidgetUtils.clearWidgetMaskStates(appWidgetIds);
        DataReportUtils.reportStyleEvent("4");
    }

    /**
     * Runs once the last instance is gone. onWidgetDestroy runs first, then the type "4" cache is
     * nulled; an empty cache makes the next onUpdate fetch.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        WidgetUtils.onWidgetDestroy(context);
        //清空缓存当月数据
        WidgetUtils.saveWidgetData("4", null);
    }

    /**
     * The first placed instance triggers a show-date report for type "4".
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        DataReportUtils.reportShowDate("4");
    }
}
