package com.vivo.httpdns.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.vivo.httpdns.log.HttpDnsLog;

public class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * The app's own ApplicationInfo with its manifest meta-data, or null when the package manager
     * cannot give it.
     */
    public static ApplicationInfo getApplicationInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            HttpDnsLog.error(TAG, "getApplicationInfo failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Name of the config store: the package name, followed by the instance id when there is one.
     */
    public static String getConfigName(Context context, String iid) {
        // Example: package "a.b" with iid "2" gives "a.b_2"; a null or empty iid gives "a.b".
        return TextUtils.isEmpty(iid) ? context.getPackageName() : context.getPackageName() + "_" + iid;
    }
}
