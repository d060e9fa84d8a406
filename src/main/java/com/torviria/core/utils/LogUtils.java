package com.torviria.core.utils;

import android.os.Build;
import android.util.Log;

import animation.util.SystemPropertyReader;

/**
 * Log facade of the UI libraries. Debug output (d, log, debug) is printed only on eng builds or
 * when the log-control property persist.sys.log.ctrl is "yes"; DEBUG, debug and debugEnabled are
 * that switch under the names the callers use. Warnings and errors are always printed.
 */
public final class LogUtils {
    /**
     * Read once, when the class loads. A later change to the property takes effect only in a new
     * process.
     */
    public static final boolean DEBUG = "eng".equals(Build.TYPE)
            || "yes".equals(SystemPropertyReader.getProperty("persist.sys.log.ctrl", "no"));
    public static boolean debug = DEBUG;
    public static boolean debugEnabled = DEBUG;

    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    /**
     * log and debug are aliases of d and follow the same switch.
     */
    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    /**
     * Info, warnings and errors are printed whatever the switch says.
     */
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void errorWithThrowable(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
