/*
 * Routes account-module logging to VLog under a tag prefixed with "AccountSDK-". If the VLog call
 * throws anything, the same message goes to android.util.Log at the same level. Catching Throwable
 * rather than Exception means errors such as NoClassDefFoundError also reach the fallback.
 */
package com.evmerel.account.base.utils;

import android.util.Log;

import com.vivo.ic.VLog;

/**
 * @desc 日志打印
 */
public class AccountLog {

    public static void debug(String tag, String msg) {
        try {
            VLog.d("AccountSDK-" + tag, msg);
        } catch (Throwable throwable) {
            Log.d("AccountSDK-" + tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        try {
            VLog.e("AccountSDK-" + tag, msg);
        } catch (Throwable throwable) {
            Log.e("AccountSDK-" + tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        try {
            VLog.i("AccountSDK-" + tag, msg);
        } catch (Throwable throwable) {
            Log.i("AccountSDK-" + tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        try {
            VLog.w("AccountSDK-" + tag, msg);
        } catch (Throwable throwable) {
            Log.w("AccountSDK-" + tag, msg);
        }
    }

    /**
     * Logs at error level with the stack trace. The message is "AccountSDK-Exception" followed
     * directly by methodName, so "login" gives "AccountSDK-Exceptionlogin".
     */
    public static void errorWithException(String tag, String methodName, Throwable throwable) {
        try {
            VLog.e("AccountSDK-" + tag, "AccountSDK-Exception" + methodName, throwable);
        } catch (Throwable throwable1) {
            Log.e("AccountSDK-" + tag, "AccountSDK-Exception" + methodName, throwable);
        }
    }

    /**
     * Passes the caller's message unchanged with the throwable's stack trace.
     */
    public static void warnWithException(String tag, String msg, Throwable throwable) {
        try {
            VLog.w("AccountSDK-" + tag, msg, throwable);
        } catch (Throwable throwable1) {
            Log.w("AccountSDK-" + tag, msg, throwable);
        }
    }
}
