package com.evmerel.account.base.data;

import android.content.Context;

/**
 * The host app's package facts and the SDK versions, filled once by AccountSdkInitHelper.init.
 */
public class AppPackageInfo {
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    public static volatile AppPackageInfo instance;

    public Context context;
    public String packageName;
    public int versionCode;
    public String versionName;
    public boolean isDebug;
    public String sdkVersionName;
    public int sdkVersionCode;
    public boolean isSystemApp;
    /** Version of the passport sign-in SDK the app bundles; 0 when it bundles none. */
    public int passportSdkVersion;

    public static AppPackageInfo getInstance() {
        if (instance == null) {
            synchronized (AppPackageInfo.class) {
                if (instance == null) {
                    instance = new AppPackageInfo();
                }
            }
        }
        return instance;
    }

    public boolean isImportPassportSdk() {
        // Both 0 and a negative version count as not bundled.
        return passportSdkVersion > 0;
    }
}
