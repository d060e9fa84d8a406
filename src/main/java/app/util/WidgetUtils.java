/*
 * Keeps the bookkeeping widgets' state in MmkvManager keys and draws the widgets as RemoteViews.
 * Cached data and its save time are keyed by widget type, while the mask flag, material bundle and
 * corner radius are keyed by widget id. refreshOutdatedWidgets asks BookKeepDataHelper for new
 * data when a placed type's save time is not today. updateAppWidgets parses the data JSON with
 * Gson, picks the prompt or data layout for each widget id, adds click broadcasts, launcher
 * material and corner radius, then pushes the views. setClickIntents aims every broadcast at the
 * type's provider class, and dealViewClick either toggles the mask and redraws from cache or opens
 * a wallet link, reporting the click either way.
 */
package app.util;

import app.resource.ids.DimenIds;
import app.resource.ids.DrawableIds;
import app.resource.ids.LayoutIds;
import app.resource.ids.StringIds;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.vivo.wallet.appwidget.bean.HeadInfo;
import com.vivo.wallet.appwidget.bean.HistogramInfo;
import com.vivo.wallet.appwidget.bean.IBookKeepData;
import com.vivo.wallet.appwidget.bean.WidgetDataResult;
import com.vivo.wallet.appwidget.bean.WidgetRadiusInfo;
import com.vivo.wallet.appwidget.component.DayHistogramWidget;
import com.vivo.wallet.appwidget.component.MonthHistogramWidget;
import com.vivo.wallet.appwidget.component.WidgetDayTwoByTwo;
import com.vivo.wallet.appwidget.component.WidgetMonthTwoByTwo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import res.ViewIds;

/**
 * The cached data and update time of each widget type, the RemoteViews of types "1"
 * to "4" with their clicks and per-widget mask (hidden amounts), the launcher's material, corner
 * radius and blur settings, and the wallet deep links.
 */
public class WidgetUtils {
    private static final String TAG = "WidgetUtils";
    // followed by the widget type, so that each provider's intent filter names only its own clicks
    private static final String ACTION_WIDGET_CLICK = "com.vivo.wallet.appwidget.action.WIDGET_CLICK_";
    /**
     * Extra naming the clicked view; dealViewClick reads it back and falls to View.NO_ID when it
     * is absent.
     */
    private static final String EXTRA_CLICK_VIEW_ID = "click_view_id";
    /**
     * Event id passed to BookKeepDataHelper.reportData together with each click's report
     * parameters.
     */
    private static final String CLICK_EVENT_ID = "593|001|01|033";
    /**
     * Shown in place of both the expense and the income amount while a widget is masked.
     */
    private static final String MASKED_AMOUNT = "****";
    /**
     * Maximum of each histogram ProgressBar; getBarHeight scales every amount against the list's
     * largest so that the largest fills the bar.
     */
    private static final int BAR_MAX = 100;
    /**
     * The types refreshOutdatedWidgets walks; buildDataViews treats "3" and "4" as histograms, and
     * getTitle treats "1" and "3" as day widgets.
     */
    private static final String[] REMOTE_VIEWS_TYPES = {"1", "2", "3", "4"};
    // Placeholders: the wallet app's deep links are not known here.
    private static final String WALLET_HOME_URL = "wallet://home";
    private static final String BILL_LIST_URL = "wallet://bookkeep/bills";
    private static final String MONTH_REPORT_URL = "wallet://bookkeep/report";
    private static final String BOOK_KEEP_EDIT_URL = "wallet://bookkeep/edit";

    /**
     * Widgets of types "1" to "4" whose data was not saved today fetch it again (source 2: app
     * start).
     */
    public static void refreshOutdatedWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (String type : REMOTE_VIEWS_TYPES) {
            // A type with no placed widgets is skipped, so no data is fetched for it.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, getProvider(type)));
            // A type never saved has update time 0, which is not today, so it fetches as well.
            if (ids != null && ids.length > 0 && !DateUtils.isToday(getWidgetUpdateTime(type))) {
                Logger.info(TAG, "refreshOutdatedWidgets type=" + type);
                BookKeepDataHelper.getInstance().getWidgetData(context, type, 2);
            }
        }
    }

    public static String getWidgetDataFromCache(String type) {
        // The key carries the type, so each type has its own cache; null is the default for a type
        // never saved.
        return MmkvManager.getString("sp_key_widget_data_" + type, null, false);
    }

    /**
     * A null value removes the cached data.
     */
    public static void saveWidgetData(String type, String data) {
        MmkvManager.putString("sp_key_widget_data_" + type, data, false);
    }

    public static long getWidgetUpdateTime(String type) {
        // 0 is the default for a type never saved, and refreshOutdatedWidgets reads it as
        // outdated.
        return MmkvManager.getLong("sp_key_widget_update_time_" + type, 0L, false);
    }

    public static void saveWidgetUpdateTime(String type, long time) {
        MmkvManager.putLong("sp_key_widget_update_time_" + type, time, false);
    }

    /**
     * The widgets show no data while the user is logged out or has not agreed to the wallet's
     * security terms.
     */
    public static boolean isLoginRequired() {
        return !AccountHelper.isLogin2() || !WalletUtils.isSecurityVerified();
    }

    /**
     * Draws every given widget of the type: its figures when data is given, else the log-in prompt
     * (logged out) or the default prompt.
     */
    public static void updateAppWidgets(Context context, AppWidgetManager manager, int[] appWidgetIds,
                                        IBookKeepData data, String lastData, String type) {
        // Nothing to draw, so the data is not even parsed.
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        // showDefault 1 forces the prompt without parsing; a null data string gives null from
        // Gson, and unparsable JSON gives null through parseWidgetData, so both also get the
        // prompt.
        WidgetDataResult.Data widgetData = data == null || data.getShowDefault() == 1 ? null : parseWidgetData(data.getData());
        // The log-in prompt appears only when there is nothing to show and the account is logged
        // out; a logged-in user without data gets the default prompt.
        boolean needLogin = widgetData == null && !AccountHelper.isLogin2();
        Logger.info(TAG, "updateAppWidgets type=" + type + " hasData=" + (widgetData != null) + " needLogin=" + needLogin);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = widgetData == null
                    ? buildPromptViews(context, appWidgetId, type, needLogin)
                    : buildDataViews(context, appWidgetId, type, widgetData);
            // Applied after either layout is built, so prompt and data views alike get the
            // launcher material and corner radius.
            applyLauncherStyle(context, views, appWidgetId);
            // Each id gets its own RemoteViews, because the mask state and the click intents'
            // widget id differ per widget.
            manager.updateAppWidget(appWidgetId, views);
        }
    }

    public static boolean isMaskClickAction(String action) {
        // A prefix match accepts the click action of any type, since setClickIntents appends the
        // type to the prefix.
        return action != null && action.startsWith(ACTION_WIDGET_CLICK);
    }

    /**
     * The mask button hides or shows the widget's amounts; every other button opens its wallet
     * page. Each click is reported.
     */
    public static void dealViewClick(Context context, String type, Intent intent, String action) {
        // A missing widget id reads as INVALID_APPWIDGET_ID; a missing view id reads as
        // View.NO_ID, which getClickUrl sends to the bill list.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        int viewId = intent.getIntExtra(EXTRA_CLICK_VIEW_ID, View.NO_ID);
        Logger.info(TAG, "dealViewClick type=" + type + " action=" + action + " appWidgetId=" + appWidgetId);
        if (viewId == ViewIds.maskButton) {
            // The flag is flipped before the redraw so that buildDataViews reads the new state.
            MmkvManager.putBoolean(getMaskKey(appWidgetId), !isMasked(appWidgetId), false);
            String cache = getWidgetDataFromCache(type);
            // Redraws only this widget from cached data; show-default is 1 when login is required,
            // so a logged-out user gets the prompt instead of cached figures.
            updateAppWidgets(context, AppWidgetManager.getInstance(context), new int[]{appWidgetId},
                    new IBookKeepData(isLoginRequired() ? 1 : 0, cache), cache, type);
        } else {
            // The link depends on the clicked view and on the current security agreement, see
            // getClickUrl.
            WalletUtils.jumpToDetailPage(context, getClickUrl(context, viewId), null);
        }
        // Reported for mask and link clicks alike; a null bundle skips the report.
        Bundle bundle = DataReportUtils.buildButtonBundle(type, viewId, null);
        if (bundle != null) {
            // The Bundle is copied into the String map reportData takes; getString yields null for
            // a value that is not a String.
            Map<String, String> params = new HashMap<>();
            for (String key : bundle.keySet()) {
                params.put(key, bundle.getString(key));
            }
            BookKeepDataHelper.getInstance().reportData(CLICK_EVENT_ID, params, 2);
        }
    }

    /**
     * A null array is ignored; each id's mask key is removed, after which isMasked reads false for
     * that id.
     */
    public static void clearWidgetMaskStates(int[] appWidgetIds) {
        if (appWidgetIds == null) {
            return;
        }
        for (int appWidgetId : appWidgetIds) {
            MmkvManager.remove(getMaskKey(appWidgetId), false);
        }
    }

    /**
     * Once no widget of the app is left, the data service is no longer needed.
     */
    public static void onWidgetDestroy(Context context) {
        if (!WalletUtils.isAnyProviderAlive(context)) {
            BookKeepDataHelper.getInstance().unbindWidgetService();
        }
    }

    public static void saveMaterialBundle(int appWidgetId, Bundle bundle) {
        // Read back by applyLauncherStyle under the same key for the widget id.
        MmkvManager.putParcelable("sp_key_widget_material_" + appWidgetId, bundle, false);
    }

    public static void saveOuterCornerRadius(String id, String radiusInfo) {
        // Stored as the JSON getOuterCornerRadius parses with WidgetRadiusInfo; applyLauncherStyle
        // finds it only when id is the widget id in decimal.
        MmkvManager.putString("sp_key_widget_corner_radius_" + id, radiusInfo, false);
    }

    public static String getMaterialBlurParam(boolean isDarkMode, boolean isHiboard) {
        // One key for each dark or light and hiboard or launcher pair, built by getBlurKey.
        return MmkvManager.getString(getBlurKey(isDarkMode, isHiboard), null, false);
    }

    public static void saveMaterialBlurParam(boolean isDarkMode, boolean isHiboard, String blurParams) {
        MmkvManager.putString(getBlurKey(isDarkMode, isHiboard), blurParams, false);
    }

    /**
     * Without the security agreement every link opens the wallet's home page, which asks for it.
     */
    public static String getBillListUrl(Context context, boolean isEnabled) {
        return isEnabled ? BILL_LIST_URL : WALLET_HOME_URL;
    }

    public static String getMonthReportUrl(Context context, boolean isEnabled) {
        return isEnabled ? MONTH_REPORT_URL : WALLET_HOME_URL;
    }

    public static String getBookKeepEditUrl(Context context, boolean isEnabled) {
        return isEnabled ? BOOK_KEEP_EDIT_URL : WALLET_HOME_URL;
    }

    private static WidgetDataResult.Data parseWidgetData(String json) {
        try {
            // Any parse error is logged and becomes null, which updateAppWidgets treats as having
            // no data.
            return new Gson().fromJson(json, WidgetDataResult.Data.class);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "parseWidgetData error:", e);
            return null;
        }
    }

    private static RemoteViews buildPromptViews(Context context, int appWidgetId, String type, boolean needLogin) {
        // One prompt layout serves all types; only the title varies.
        RemoteViews views = new RemoteViews(context.getPackageName(), LayoutIds.promptLayout);
        views.setTextViewText(ViewIds.widgetTitle, context.getString(getTitle(type)));
        views.setTextViewText(ViewIds.promptText, context.getString(needLogin ? StringIds.widgetPromptLogin : StringIds.widgetPromptDefault));
        // Exactly one of the two buttons is visible: log in while logged out, book keeping
        // otherwise.
        views.setViewVisibility(DimenIds.goLoginButton, needLogin ? View.VISIBLE : View.GONE);
        views.setViewVisibility(DimenIds.bookKeepButton, needLogin ? View.GONE : View.VISIBLE);
        // Both buttons get click intents regardless of which one is visible.
        setClickIntents(context, views, appWidgetId, type, DimenIds.goLoginButton, DimenIds.bookKeepButton);
        return views;
    }

    private static RemoteViews buildDataViews(Context context, int appWidgetId, String type, WidgetDataResult.Data data) {
        // Types "3" and "4" use the histogram layout; any other type uses the two-by-two layout.
        boolean histogram = "3".equals(type) || "4".equals(type);
        RemoteViews views = new RemoteViews(context.getPackageName(), histogram ? LayoutIds.histogramLayout : LayoutIds.twoByTwoLayout);
        views.setTextViewText(ViewIds.widgetTitle, context.getString(getTitle(type)));
        // Mask state is per widget id, so two widgets of the same type can differ.
        boolean masked = isMasked(appWidgetId);
        HeadInfo headInfo = data.getHeadInfo();
        // A missing head info hands formatAmount a null amount, which goes through
        // WalletUtils.stringToDouble.
        views.setTextViewText(ViewIds.expenseAmount, masked ? MASKED_AMOUNT : formatAmount(context, headInfo == null ? null : headInfo.getOutTotal()));
        views.setTextViewText(ViewIds.incomeAmount, masked ? MASKED_AMOUNT : formatAmount(context, headInfo == null ? null : headInfo.getIncomeTotal()));
        // The icon shows the current state: the hidden icon while masked, the shown icon
        // otherwise.
        views.setImageViewResource(ViewIds.maskButton, masked ? DrawableIds.iconhidden : DrawableIds.iconshown);
        if (histogram) {
            addBars(context, views, data.getHistogramInfoList());
            // On histograms the bar container itself is clickable and opens the month report.
            setClickIntents(context, views, appWidgetId, type, DimenIds.barChartButton);
        }
        // The mask button's broadcast returns to dealViewClick, which toggles the mask rather than
        // opening a link.
        setClickIntents(context, views, appWidgetId, type, ViewIds.maskButton, DimenIds.expenseButton,
                DimenIds.incomeButton, DimenIds.bookKeepButton);
        return views;
    }

    /**
     * One bar view per detail entry, each with an expense and an income bar scaled to the largest
     * amount of the list.
     */
    private static void addBars(Context context, RemoteViews views, List<HistogramInfo> infos) {
        // Emptied before the null check, so a missing list leaves the chart without bars.
        views.removeAllViews(DimenIds.barChartButton);
        if (infos == null) {
            return;
        }
        // First pass finds the largest expense or income amount, skipping null entries; e.g.
        // entries (30, 10) and (60, 20) give max 60.
        float max = 0f;
        for (HistogramInfo info : infos) {
            if (info != null) {
                max = Math.max(max, Math.max(info.getOutAmount(), info.getIncomeAmount()));
            }
        }
        // Second pass adds one inflated bar per non-null entry, in list order.
        for (HistogramInfo info : infos) {
            if (info == null) {
                continue;
            }
            RemoteViews bar = new RemoteViews(context.getPackageName(), LayoutIds.histogramBarLayout);
            // With max 60, an expense of 30 gives height 50 and one of 60 gives 100.
            bar.setProgressBar(ViewIds.expenseBar, BAR_MAX, getBarHeight(info.getOutAmount(), max), false);
            bar.setProgressBar(ViewIds.incomeBar, BAR_MAX, getBarHeight(info.getIncomeAmount(), max), false);
            bar.setTextViewText(ViewIds.barLabel, info.getTime());
            views.addView(DimenIds.barChartButton, bar);
        }
    }

    private static int getBarHeight(float amount, float max) {
        // A max of 0 or less (all amounts zero, or no entries) gives 0 instead of dividing by
        // zero; e.g. 30 of 60 is round(0.5 * 100) = 50.
        return max <= 0f ? 0 : Math.round(amount / max * BAR_MAX);
    }

    /**
     * Each button sends its own broadcast back to the widget's provider, which hands it to
     * dealViewClick.
     */
    private static void setClickIntents(Context context, RemoteViews views, int appWidgetId, String type, int... viewIds) {
        for (int viewId : viewIds) {
            // The action carries the type, so isMaskClickAction accepts it and each provider sees
            // only its own type's clicks.
            Intent intent = new Intent(ACTION_WIDGET_CLICK + type);
            // An explicit class makes the broadcast go only to that type's provider.
            intent.setClass(context, getProvider(type));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.putExtra(EXTRA_CLICK_VIEW_ID, viewId);
            // The request code 31 * widget id + view id keeps a separate PendingIntent per widget
            // and view; with the same action and class, a shared code would let
            // FLAG_UPDATE_CURRENT overwrite one button's extras with another's. E.g. widget 5 gets
            // 155 plus the view id. FLAG_IMMUTABLE meets Android's rule, from API 31 on, that each
            // PendingIntent state its mutability.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 31 * appWidgetId + viewId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(viewId, pendingIntent);
        }
    }

    /**
     * The launcher's material is applied only where the launcher supports it; its view methods do
     * not exist elsewhere.
     */
    private static void applyLauncherStyle(Context context, RemoteViews views, int appWidgetId) {
        if (WalletUtils.isLauncherSupportMaterial(context)) {
            // Only a bundle saved by saveMaterialBundle for this widget id is applied; without one
            // no material is set.
            Bundle material = MmkvManager.getParcelable("sp_key_widget_material_" + appWidgetId, null, Bundle.class, false);
            if (material != null) {
                RemoteViewMaterialUtils.setMaterialForRootView(context, views, ViewIds.widgetRoot, material);
            }
        }
        float radius = getOuterCornerRadius(appWidgetId);
        // setViewOutlinePreferredRadius exists only from API 31 (S), so older systems and a radius
        // of 0 keep the layout's own outline.
        if (radius > 0f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setViewOutlinePreferredRadius(ViewIds.widgetRoot, radius, TypedValue.COMPLEX_UNIT_PX);
        }
    }

    private static float getOuterCornerRadius(int appWidgetId) {
        String radiusInfo = MmkvManager.getString("sp_key_widget_corner_radius_" + appWidgetId, null, false);
        // No saved info gives radius 0, which applyLauncherStyle skips.
        if (TextUtils.isEmpty(radiusInfo)) {
            return 0f;
        }
        try {
            // The outer corner value is a string parsed as pixels; malformed JSON, a null result
            // or field, or a non-numeric string throws and yields 0.
            return Float.parseFloat(new Gson().fromJson(radiusInfo, WidgetRadiusInfo.class).getOuterCornerValue());
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "getOuterCornerRadius error:", e);
            return 0f;
        }
    }

    private static String getClickUrl(Context context, int viewId) {
        // Read at click time, so links follow the current agreement state.
        boolean isEnabled = WalletUtils.isSecurityVerified();
        if (viewId == DimenIds.bookKeepButton) {
            return getBookKeepEditUrl(context, isEnabled);
        } else if (viewId == DimenIds.barChartButton) {
            return getMonthReportUrl(context, isEnabled);
        }
        // Every other view, such as expense, income, log in or an unknown id, opens the bill list.
        return getBillListUrl(context, isEnabled);
    }

    private static String formatAmount(Context context, String amount) {
        // The amount is formatted with WalletUtils.amountFormat and inserted into the
        // bookKeepAmount string.
        return context.getString(StringIds.bookKeepAmount, WalletUtils.amountFormat.format(WalletUtils.stringToDouble(amount)));
    }

    private static int getTitle(String type) {
        // Types "1" and "3" get the day title; every other type, unknown ones included, gets the
        // month title.
        return "1".equals(type) || "3".equals(type) ? StringIds.widgetTitleDay : StringIds.widgetTitleMonth;
    }

    private static boolean isMasked(int appWidgetId) {
        // Defaults to false, so a widget never toggled shows its amounts.
        return MmkvManager.getBoolean(getMaskKey(appWidgetId), false, false);
    }

    private static String getMaskKey(int appWidgetId) {
        return "sp_key_widget_mask_" + appWidgetId;
    }

    private static String getBlurKey(boolean isDarkMode, boolean isHiboard) {
        // E.g. dark mode on hiboard gives sp_key_widget_blur_night_hiboard, and light mode on the
        // launcher gives sp_key_widget_blur_day_launcher.
        return "sp_key_widget_blur_" + (isDarkMode ? "night" : "day") + (isHiboard ? "_hiboard" : "_launcher");
    }

    private static Class<?> getProvider(String type) {
        // Any type other than "1" to "3" maps to MonthHistogramWidget; a null type throws
        // NullPointerException in the string switch.
        switch (type) {
            case "1":
                return WidgetDayTwoByTwo.class;
            case "2":
                return WidgetMonthTwoByTwo.class;
            case "3":
                return DayHistogramWidget.class;
            default:
                return MonthHistogramWidget.class;
        }
    }
}
