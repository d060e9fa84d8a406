package com.vivo.analytics.base.report;

import android.content.Context;

import com.vivo.analytics.internal.log.Logger;

/**
 * Reports an exception of an SDK module (such as "cipher") of the process with the given suffix
 * to the log.
 */
public final class ExceptionReporter {
    private static final String TAG = "ExceptionReporter";

    private ExceptionReporter() {
    }

    public static void report(Context context, String processSuffix, String module, Exception e) {
        // The suffix tag is left out when the suffix is null or empty. Module "cipher" with suffix
        // "" gives "[cipher] " followed by the exception.
        Logger.error(TAG, "[" + module + "]" + (processSuffix == null || processSuffix.isEmpty() ? "" : "[" + processSuffix + "]")
                + " " + e, e);
    }
}
