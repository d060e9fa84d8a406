package com.evmerel.widget.common.util;

import android.util.Log;

/**
 * <p>提供LOG接口</p>
 */
public final class VivoLog {
    /**
     * Every message goes under this one tag, and the caller's tag is folded into the text as
     * "tag,msg".
     */
    public static final String TAG_LOG = "VivoWidgetSDK";
    /**
     * Off by default; nothing is logged until enableLog(true).
     */
    public static boolean DEBUG = false;

    /**
     * <p>设置是否记录Log</p>
     * @param isDebug 是否DEBUG模式
     */
    public static void enableLog(boolean isDebug) {
        DEBUG = isDebug;
    }

    /**
     * <p>d</p>
     * @param tag tag
     * @param msg msg
     */
    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(TAG_LOG, tag + "," + msg);
        }
    }
    /**
     * <p>e</p>
     * @param tag tag
     * @param msg msg
     */
    public static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(TAG_LOG, tag + "," + msg);
        }
    }
    /**
     * <p>i</p>
     * @param tag tag
     * @param msg msg
     */
    public static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(TAG_LOG, tag + "," + msg);
        }
    }
    /**
     * <p>v</p>
     * @param tag tag
     * @param msg msg
     */
    public static void v(String tag, String msg) {
        if (DEBUG) {
            Log.v(TAG_LOG, tag + "," + msg);
        }
    }
    /**
     * <p>w</p>
     * @param tag tag
     * @param msg msg
     */
    public static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(TAG_LOG, tag + "," + msg);
        }
    }
    /**
     * <p>d</p>
     * @param tag tag
     * @param msg msg
     * @param tr tr
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            Log.d(TAG_LOG, tag + "," + msg, tr);
        }
    }
    /**
     * <p>e</p>
     * @param tag tag
     * @param msg msg
     * @param tr tr
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            Log.e(TAG_LOG, tag + "," + msg, tr);
        }
    }
    /**
     * <p>i</p>
     * @param tag tag
     * @param msg msg
     * @param tr tr
     */
    public static void i(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            Log.i(TAG_LOG, tag + "," + msg, tr);
        }
    }
    /**
     * <p>v</p>
     * @param tag tag
     * @param msg msg
     * @param tr tr
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            Log.v(TAG_LOG, tag + "," + msg, tr);
        }
    }

    /**
     * <p>w</p>
     * @param tag tag
     * @param msg msg
     * @param tr tr
     */
    public static void w(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            Log.w(TAG_LOG, tag + "," + msg, tr);
        }
    }
}
