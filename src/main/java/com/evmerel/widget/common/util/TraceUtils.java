package com.evmerel.widget.common.util;

import android.os.Trace;

/**
 * Systrace sections around widget work; each traceBegin must be closed by traceEnd on the same
 * thread.
 */
public final class TraceUtils {
    private TraceUtils() {
    }

    public static void traceBegin(String section) {
        Trace.beginSection(section);
    }

    /**
     * Closes the innermost section begun on this thread, so begin and end calls must nest.
     */
    public static void traceEnd() {
        Trace.endSection();
    }
}
