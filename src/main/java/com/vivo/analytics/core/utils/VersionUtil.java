/*
 * Reads the app's own package and application info through PackageManager and caches its version
 * code, version name and manifest metadata in static fields, so a successful first call spares
 * later system queries. getPackageInfo and getApplicationInfo turn any exception into a logged
 * null. Callers map that null to fallbacks such as "-1" or NONE_VERSION_NAME, which are then
 * cached too. It also checks whether another package is installed and whether this app carries
 * both the persistent and system flags.
 */
package com.vivo.analytics.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.vivo.analytics.internal.log.Logger;

public class VersionUtil {
    private static final String TAG = "VersionUtil";
    static final String NONE_VERSION_NAME = "none_version_name";

    private static String cachedVersionCode;
    private static String cachedVersionName;
    private static Bundle cachedMetaData;

    @Nullable
    private static PackageInfo getPackageInfo(Context context, String pkgName) {
        try {
            if (context != null && !TextUtils.isEmpty(pkgName)) {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    return pm.getPackageInfo(pkgName, 0);
                }
            }
        } catch (Throwable t) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "getPackageInfo exception:", t);
            } else {
                Logger.error(TAG, "getPackageInfo exception: " + t.getMessage());
            }
        }
        return null;
    }

    @Nullable
    public static Bundle getMetaData(Context context) {
        if (context == null) {
            return null;
        }
        // A null result is not cached, so metadata is looked up again on each call until it is
        // found.
        if (cachedMetaData == null) {
            ApplicationInfo appInfo = getApplicationInfo(context);
            cachedMetaData = appInfo != null ? appInfo.metaData : null;
        }
        return cachedMetaData;
    }

    @Nullable
    private static PackageInfo getCurrentPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        return getPackageInfo(context, context.getPackageName());
    }

    public static String getVersionCode(Context context) {
        if (context == null) {
            return "-1";
        }
        if (cachedVersionCode == null) {
            PackageInfo packageInfo = getCurrentPackageInfo(context);
            // A failed lookup caches "-1", so later calls do not retry.
            cachedVersionCode = String.valueOf(packageInfo != null ? packageInfo.getLongVersionCode() : -1L);
        }
        return cachedVersionCode;
    }

    public static String getVersionName(Context context) {
        if (context == null) {
            return NONE_VERSION_NAME;
        }
        if (cachedVersionName == null) {
            PackageInfo packageInfo = getCurrentPackageInfo(context);
            // An empty versionName is replaced by NONE_VERSION_NAME, which is cached just like a
            // real name.
            if (packageInfo != null && !TextUtils.isEmpty(packageInfo.versionName)) {
                cachedVersionName = packageInfo.versionName;
            } else {
                cachedVersionName = NONE_VERSION_NAME;
            }
        }
        return cachedVersionName;
    }

    /**
     * 判断是否是常驻的系统程序
     */
    public static boolean isUpdatedSystemApp(Context context) {
        ApplicationInfo info = getApplicationInfo(context);
        if (info != null) {
            // True only when both FLAG_PERSISTENT and FLAG_SYSTEM are set; a system app without
            // the persistent flag gives false.
            if ((info.flags & ApplicationInfo.FLAG_PERSISTENT) != 0 && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否安装了指定包名的App
     */
    public static boolean isPackageInstalled(Context context, String targetPkgName) {
        if (context == null || TextUtils.isEmpty(targetPkgName)) {
            if (Logger.DEBUG) {
                Logger.warn(TAG, "context is null or packageName is empty:" + targetPkgName);
            }
            return false;
        }
        // Installed means PackageManager returned info for the name, so any lookup failure counts
        // as not installed.
        return getPackageInfo(context, targetPkgName) != null;
    }

    @Nullable
    public static ApplicationInfo getApplicationInfo(Context context) {
        // The context must be non-null, since getPackageName runs before the try. GET_META_DATA is
        // requested so that metaData is filled for getMetaData.
        String packageName = context.getPackageName();
        try {
            PackageManager pkgManager = context.getPackageManager();
            if (pkgManager != null) {
                return pkgManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            }
        } catch (Throwable t) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "getApplicationInfo exception:", t);
            } else {
                Logger.error(TAG, "getApplicationInfo exception: " + t.getMessage());
            }
        }
        return null;
    }
}
