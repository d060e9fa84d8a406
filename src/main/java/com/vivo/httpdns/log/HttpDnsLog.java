package com.vivo.httpdns.log;

import android.util.Log;

/**
 * Log facade of the HTTP-DNS SDK; callers guard their detailed output with DEBUG, which follows
 * the loggable level of the "HttpDns" tag.
 */
public class HttpDnsLog {

    private static final String TAG = "HttpDns";

    /**
     * Read once at class load; changing the tag's level later does not change DEBUG.
     */
    public static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    public static void debug(String tag, String msg) {
        // All output goes under the one "HttpDns" tag, with the caller's tag prefixed to the
        // message.
        Log.d(TAG, tag + ": " + msg);
    }

    public static void info(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(TAG, tag + ": " + msg);
    }

    public static void error(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }
}
