package com.vivo.ic;

import android.content.Context;

/**
 * Stand-in for the vendor base library's application-context holder, which no registry serves.
 * {@link #init(Context, String)} keeps the application context for later {@link #getContext()} calls.
 */
public final class BaseLib {
    private static Context sContext;

    private BaseLib() {
    }

    /** The prefix names the vendor library's own preference files on a device; nothing here uses it. */
    public static void init(Context context, String prefix) {
        init(context);
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return sContext;
    }
}
