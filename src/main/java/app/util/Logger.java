/*
 * Forwards tagged messages to VLog at info, debug, warn or error level. Info, debug and error also
 * have variants that pass a throwable along, so callers in this package log through one place.
 */
package app.util;

import com.vivo.ic.VLog;

public class Logger {

    public static void info(String tag, String message) {
        VLog.i(tag, message);
    }

    public static void infoWithThrowable(String tag, String message, Throwable throwable) {
        VLog.i(tag, message, throwable);
    }

    public static void error(String tag, String message) {
        VLog.e(tag, message);
    }

    public static void debug(String tag, String message) {
        VLog.d(tag, message);
    }

    public static void debugWithThrowable(String tag, String message, Throwable throwable) {
        VLog.d(tag, message, throwable);
    }

    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        VLog.e(tag, message, throwable);
    }

    public static void warn(String tag, String message) {
        VLog.w(tag, message);
    }
}
