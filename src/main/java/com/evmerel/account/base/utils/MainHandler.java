package com.evmerel.account.base.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * The one Handler of the main looper that the SDK posts its listener calls to.
 */
public class MainHandler {
    private static volatile Handler handler;

    public static Handler getInstance() {
        // Double-checked locking. The volatile field makes sure a thread that skips the lock sees
        // a fully built Handler.
        if (handler == null) {
            synchronized (MainHandler.class) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return handler;
    }
}
