package com.evmerel.account.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.evmerel.account.base.BuildConfig;
import com.vivo.ic.BaseLib;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers for the host app's and the account app's package facts. What the installed account app
 * supports is read from what it declares: the command service for the command channel and the
 * features that go through it, the face-verify screen for face verification.
 */
public class AccountUtils {
    private static final String ACCOUNT_PACKAGE = "com.evmerel.account";

    public static boolean isNotEmpty(String value) {
        return !TextUtils.isEmpty(value);
    }

    /** The map as a JSON object, or null when it cannot be one (a null key). */
    public static JSONObject jsonEnclose(Map map) {
        try {
            return new JSONObject(map);
        } catch (Exception e) {
            AccountLog.errorWithException("AccountUtils", "jsonEnclose", e);
            return null;
        }
    }

    /** Puts the value only when it is not empty. */
    public static void checkPut(HashMap<String, String> params, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            // Empty and null values are left out of params entirely.
            params.put(key, value);
        }
    }

    public static boolean isVivoPhone() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        // -1 when the host package cannot be read.
        return info == null ? -1 : info.versionCode;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info == null ? "" : info.versionName;
    }

    public static boolean isAppDebuggable(Context context) {
        // Reads the host app's manifest flag, not whether the SDK itself was built as debug.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Signed with the platform key, as the system's own "android" package is. */
    public static boolean isSystemSign(Context context, String packageName) {
        // checkSignatures compares the signing certificates of the two packages; an unknown
        // package gives a non-match, so false.
        return context.getPackageManager().checkSignatures("android", packageName) == PackageManager.SIGNATURE_MATCH;
    }

    public static String getPkgNameAndPID(Context context) {
        // The pid tells apart several processes of the same app.
        return context.getPackageName() + "_" + Process.myPid();
    }

    /** The account app's version code, or -1 when it is not installed. */
    public static int getAccountVersion() {
        PackageInfo info = getPackageInfo(BaseLib.getContext(), ACCOUNT_PACKAGE);
        return info == null ? -1 : info.versionCode;
    }

    public static String getAccountVersionName() {
        PackageInfo info = getPackageInfo(BaseLib.getContext(), ACCOUNT_PACKAGE);
        return info == null ? "" : info.versionName;
    }

    /** An int the account app declares as application meta-data, or -1. */
    public static int getAccountMetaInt(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(ACCOUNT_PACKAGE, PackageManager.GET_META_DATA).metaData;
            // A missing key, no meta-data and an uninstalled account app all read as -1, so they
            // cannot be told from a declared -1.
            return metaData == null ? -1 : metaData.getInt(key, -1);
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isAccountAppCommandAIDL() {
        // These four features rest on the same check, so they are on or off together.
        return hasCommandService();
    }

    public static boolean isAccountSupportAIDLVerifyPassword() {
        return hasCommandService();
    }

    public static boolean isAccountSupportedExtrasData() {
        return hasCommandService();
    }

    public static boolean isApkSupportSecurityEvent(Context context) {
        return hasCommandService();
    }

    /** The account app can hand over its account data when it is installed. */
    public static boolean isAccountAppSupportAIDL() {
        // Any installed version qualifies, 0 included; only -1 means absent.
        return getAccountVersion() >= 0;
    }

    /** Only the overseas flavor of the SDK talks to an overseas account app. */
    public static boolean isAccountAppSupportGlobal() {
        // FLAVOR is this SDK's build flavor; the domestic flavor never reports support.
        return !"domestic".equals(BuildConfig.FLAVOR) && getAccountVersion() >= 0;
    }

    public static boolean isSupportFaceVerify() {
        Intent intent = new Intent("com.evmerel.account.faceVerify").setPackage(ACCOUNT_PACKAGE);
        // Resolving the screen by action and package checks that the account app declares it. From
        // Android 11 the host may also need visibility of that package for the query to find it.
        return !BaseLib.getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static String getPolicyLanguage() {
        // A BCP 47 tag such as en-US.
        return Locale.getDefault().toLanguageTag();
    }

    /** An account screen opened from a split-screen window would otherwise open beside it. */
    public static boolean shouldCancelSpilt(Activity activity) {
        return activity.isInMultiWindowMode();
    }

    public static void cancelBreak(Activity activity, Intent intent) {
        // Without FLAG_ACTIVITY_LAUNCH_ADJACENT the screen opens in the caller's window rather
        // than the other half of the split.
        intent.removeFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
    }

    public static void startActivityAndCancelBreakIfNeed(Activity activity, Intent intent) {
        if (shouldCancelSpilt(activity)) {
            cancelBreak(activity, intent);
        }
        // The intent is started in every case; only the flag depends on multi-window mode.
        activity.startActivity(intent);
    }

    private static boolean hasCommandService() {
        Intent intent = new Intent("com.evmerel.account.commandService").setPackage(ACCOUNT_PACKAGE);
        // The command service counts as present when any service in the account app answers this
        // action.
        return !BaseLib.getContext().getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            // Flags 0 read only the basic fields, which is all that versionCode and versionName
            // need.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package means it is not installed; callers turn this null into -1 or an
            // empty name.
            return null;
        }
    }
}
