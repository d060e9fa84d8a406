/*
 * Groups static helpers for the widgets. They read the wallet app's version, widget network
 * support and security-verification state, build query URLs and launch deep links, and convert
 * drawables to bitmaps. They also detect placed widgets and night mode and force a display
 * density. getSecurityStatus uses getWalletVersionCode and getWalletNetworkVersion to decide
 * whether a global setting may stand in for the content provider, and isSecurityVerified turns its
 * three-way result into a boolean. The package, provider and settings lookups catch their
 * failures, log them and return a default instead of throwing.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.evmerel.widget.common.util.ActivityStartBooster;
import com.vivo.analytics.VivoDataReport;
import com.vivo.ic.BaseLib;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WalletUtils {
    /**
     * Formats with thousands grouping and exactly two decimals, for example 1234.5 becomes
     * "1,234.50" and 0.5 becomes "0.50"; the separator symbols come from the default locale.
     */
    public static DecimalFormat amountFormat = new DecimalFormat("#,##0.00");

    /**
     * True only when getSecurityStatus yields 1; both 0 and -1 give false.
     */
    public static boolean isSecurityVerified() {
        Context context = BaseLib.getContext();
        if (context == null) {
            Logger.error("Utils", "context must not be null, may be your process is not in appwidget, please check your widget is not BookKeepWidget");
            return false;
        }
        return getSecurityStatus(BaseLib.getContext()) == 1;
    }

    /**
     * Starts with "?" unless str already contains one and joins further pairs with "&": "page"
     * with {a=1, b=2} gives "page?a=1&b=2", and "page?x=0" gives "page?x=0&a=1&b=2". Pairs follow
     * the map's iteration order and are appended as given.
     */
    public static String appendQueryParams(String str, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return str;
        }
        StringBuilder builder = new StringBuilder(str);
        Set<Map.Entry<String, String>> entries = params.entrySet();
        boolean hasParams = str.contains("?");
        for (Map.Entry<String, String> entry : entries) {
            if (!hasParams) {
                builder.append("?");
                hasParams = true;
            } else {
                builder.append("&");
            }
            builder.append(entry.getKey());
            builder.append("=");
            builder.append(entry.getValue());
        }
        return builder.toString();
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is. Other drawables are drawn once into a new
     * ARGB_8888 bitmap of their intrinsic size, or give null when that size is not positive, as
     * with drawables that report -1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();  // 取 drawable 的长宽
        int height = drawable.getIntrinsicHeight();
        Logger.info("Utils", "drawableToBitmap " + width + "  " + height);
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);  // 建立对应 bitmap
        // Bounds must cover the whole canvas, because draw paints within whatever bounds the
        // drawable already had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);  // 把 drawable 内容画到画布中
        return bitmap;
    }

    /**
     * False unless the launcher package's meta-data flag reads as the text "true". A missing key
     * becomes the string "null", which parses as false, and a missing package or null metaData
     * ends in the catch with false.
     */
    public static boolean isLauncherSupportMaterial(Context context) {
        boolean isSupport = false;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo("com.evmerel.launcher2", PackageManager.GET_META_DATA);
            isSupport = Boolean.parseBoolean(String.valueOf(info.metaData.get("vivo.support.material.launcher")));
        } catch (Exception e) {
            Logger.error("Utils", e.getMessage());
        }
        Logger.info("Utils", "getLauncherSupportMaterial isSupport " + isSupport);
        return isSupport;
    }

    /**
     * Gives 1 or 0 from the provider's isVerified column (any text but "1" counts as 0), otherwise
     * -1, or the global setting's value when the fallback applies.
     */
    public static int getSecurityStatus(Context context) {
        int isVerified = -1;
        // try-with-resources closes the cursor on the early return too; a null cursor is skipped
        // rather than closed.
        try (Cursor cursor = context.getContentResolver().query(SecuritySwitchUris.securitySwitchStatus, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow("isVerified");
                String isVerifiedContent = cursor.getString(columnIndex);
                isVerified = "1".equals(isVerifiedContent) ? 1 : 0;
                Logger.info("Utils", "query ContentProvider getSecurityStatus success " +
                        "isVerified = " + isVerified + " isVerifiedContent = " + isVerifiedContent);
                return isVerified;
            }
        } catch (Exception e) {
            isVerified = -1;
            Logger.errorWithThrowable("Utils", "query ContentProvider getSecurityStatus error : ", e);
        }
        // the global setting is only a fallback for an installed wallet without network widget support
        if (getWalletVersionCode(context) > 0 &&
                getWalletNetworkVersion() <= 0) {
            try {
                if (isVerified == -1) {
                    // Example: with no provider row, wallet version code 5 and network version -1,
                    // the stored integer is returned unchanged (-1 when absent); with network
                    // version 2 the result stays -1.
                    isVerified = Settings.Global.getInt(context.getContentResolver(), "vivo_wallet_start_security", -1);
                }
            } catch (Exception e) {
                Logger.errorWithThrowable("Utils", "Settings Global getSecurityStatus error : ", e);
            }
        } else {
            Logger.info("Utils", "query security wallet app not install or wallet_support_widget_network_version is support");
        }
        return isVerified;
    }

    @SuppressLint("SecDev_Quality_DR_28")
    public static long getWalletVersionCode(Context context) {
        long versionCode = 0L;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.vivo.wallet", 0); // 获取包的详细信息
            versionCode = info.getLongVersionCode();
        } catch (Exception e) {
            Logger.errorWithThrowable("Utils", "getWalletVersionCode error:", e);
        }
        return versionCode;
    }

    // widget network version from the wallet's meta-data, -1 when unavailable
    public static int getWalletNetworkVersion() {
        int version = -1;
        try {
            ApplicationInfo info = BaseLib.getContext().getPackageManager()
                    .getApplicationInfo("com.vivo.wallet", PackageManager.GET_META_DATA);
            // A missing key gives the text "null", which fails parseInt and leaves -1; a missing
            // package or null metaData also ends with -1.
            String versionStr = String.valueOf(info.metaData.get("wallet_support_widget_network_version"));
            version = Integer.parseInt(versionStr);
        } catch (Exception e) {
            Logger.error("Utils", e.getMessage());
        }
        return version;
    }

    /**
     * Scans only this app's own providers and stops at the first one with a placed widget; null
     * entries are skipped, and an empty provider list gives false.
     */
    public static boolean isAnyProviderAlive(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> appWidgetProviderInfos = manager.getInstalledProvidersForPackage(context.getPackageName(), null);
        if (appWidgetProviderInfos == null || appWidgetProviderInfos.size() <= 0) {
            Logger.debug("Utils", "isAnyProviderALive... no appWidgetProviderInfo");
            return false;
        }
        boolean isAnyPlatformProviderAlive = false;
        for (AppWidgetProviderInfo providerInfo : appWidgetProviderInfos) {
            if (providerInfo == null) {
                continue;
            }
            ComponentName componentName = providerInfo.provider;
            if (componentName == null) {
                continue;
            }
            int[] ids = manager.getAppWidgetIds(componentName);
            if (ids != null && ids.length > 0) {
                isAnyPlatformProviderAlive = true;
                break;
            }
        }
        Logger.debug("Utils", "isAnyProviderALive... = " + isAnyPlatformProviderAlive);
        return isAnyPlatformProviderAlive;
    }

    public static boolean isNightMode(Context context) {
        int nightMode = 0;
        try {
            // Only the stored value 1 counts as night mode; a missing setting reads as 0.
            nightMode = Settings.System.getInt(context.getContentResolver(), "vivo_nightmode_used", 0);
        } catch (Exception e) {
            Logger.info("Utils", "isNightMode error:" + e.getMessage());
        }
        return nightMode == 1;
    }

    public static void jumpToDetailPage(Context context, String deepLink, View view) {
        if (context == null || TextUtils.isEmpty(deepLink)) {
            Logger.error("Utils", "jumpDetailPage context or deeplink is null");
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse(deepLink);
            intent.setData(uri);
            // Starts the target in a new task and clears any existing task it would join, so the
            // deep link opens on a fresh back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Zero resource ids give no custom animation, and display 0 is the default display.
            ActivityOptions options = ActivityOptions.makeCustomAnimation(context, 0, 0);
            options.setLaunchDisplayId(0);
            // The result is only logged, and exceptions are caught below, so the caller never
            // learns whether the start worked.
            boolean isStartActivitySuccess = ActivityStartBooster.startActivityBoost(context, intent, view, options.toBundle());
            Logger.debug("Utils", "jumpDetailPage isStartActivitySuccess:" + isStartActivitySuccess);
        } catch (Exception e) {
            Logger.errorWithThrowable("Utils", "jumpDetailPage error:", e);
        }
    }

    /**
     * Rewrites densityDpi in place. A device whose stable density is 440 is forced to 480 on every
     * call. Otherwise the shorter screen side picks the density only when the current density
     * differs from the stable one: 1080 gives 480, 1440 gives 640, 1260 gives 560, and any other
     * size returns to the stable density.
     */
    public static void adjustDensity(Context context) {
        if (context == null) {
            return;
        }
        if (context.getResources() == null) {
            return;
        }
        Configuration configuration = context.getResources().getConfiguration();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (configuration == null || displayMetrics == null) {
            return;
        }
        if (DisplayMetrics.DENSITY_DEVICE_STABLE == 440) {
            configuration.densityDpi = 480;
            context.getResources().updateConfiguration(configuration, displayMetrics);
        } else if (displayMetrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
            if (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) == 1440) {
                configuration.densityDpi = 640;
            } else if (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) == 1080) {
                configuration.densityDpi = 480;
            } else if (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) == 1260) {
                configuration.densityDpi = 560;
            } else {
                configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            }
            context.getResources().updateConfiguration(configuration, displayMetrics);
        }
    }

    public static void setTrackerEnabled(boolean isAllowSdkTrack) {
        try {
            // Any exception from the reporting library here or in enableUpload is logged instead
            // of propagating.
            VivoDataReport.getInstance();
            VivoDataReport.enableUpload(isAllowSdkTrack);
        } catch (Exception e) {
            Logger.errorWithThrowable("Utils", "setEnabledTracker error:", e);
        }
    }

    /**
     * Returns 0 for null or unparsable text: "12.5" gives 12.5, while "abc" or null gives 0;
     * parseDouble accepts surrounding whitespace.
     */
    public static double stringToDouble(String string) {
        double returnDouble = 0;
        try {
            returnDouble = Double.parseDouble(string);
        } catch (Exception e) {
            Logger.errorWithThrowable("Utils", "stringToDouble error:", e);
        }
        return returnDouble;
    }
}
