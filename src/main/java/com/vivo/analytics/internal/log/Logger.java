package com.vivo.analytics.internal.log;

import android.util.Log;

/**
 * Log facade of the analytics SDK, writing to {@link Log} under the prefix "VivoData.". The
 * switches are read once from {@link Log#isLoggable} for the tag "VivoData"; the files of the SDK
 * ask them under several names.
 */
public final class Logger {
    private static final String PREFIX = "VivoData.";

    /**
     * Read once when the class loads, so a later change of the log property takes effect only in a
     * new process. The fields are public and not final, and each alias is its own field: changing
     * DEBUG at run time leaves the others as they were.
     */
    public static boolean DEBUG = Log.isLoggable("VivoData", Log.DEBUG);
    public static boolean VERBOSE = Log.isLoggable("VivoData", Log.VERBOSE);
    public static boolean debugEnabled = DEBUG;
    public static boolean DEBUG_ENABLED = DEBUG;
    public static boolean enabled = DEBUG;
    public static boolean isDebug = DEBUG;
    public static boolean traceEnabled = VERBOSE;
    public static boolean showParams = VERBOSE;
    public static boolean warnEnabled = Log.isLoggable("VivoData", Log.WARN);
    /** Logging of the vendor's own builds; also gates the visual transmit. */
    public static boolean bbkEnabled = DEBUG;
    /** Strict mode checks task parameter types and throws on a wrong SDK flavour. */
    public static boolean isStrict = false;

    private Logger() {
    }

    public static boolean isStrictMode() {
        return isStrict;
    }

    /**
     * These methods log whatever the switches say, so callers check the switches first.
     */
    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(PREFIX + tag, msg, t);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(PREFIX + tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(PREFIX + tag, msg, t);
    }
}
