/*
 * Measures one task run on the calling thread with elapsedRealtime, optionally renaming the thread
 * on start and restoring the earlier name on finish. One instance holds a single start time and
 * saved name, so start and finish must pair up on the same thread.
 */
package com.vivo.analytics.task;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

public class ThreadTimer {
    private static final String TAG = "NamedValue";

    private static final long maxDurationMillis = TimeUnit.MINUTES.toMillis(2);

    private long startTime = 0;
    private String savedThreadName = "";

    public void start(String name) {
        startTime = SystemClock.elapsedRealtime();
        if (!TextUtils.isEmpty(name)) {
            String threadName = Thread.currentThread().getName();
            // A null or empty current name is stored as "", which finish treats as nothing to
            // restore.
            if (TextUtils.isEmpty(threadName)) {
                threadName = "";
            }
            savedThreadName = threadName;
            Thread.currentThread().setName(name);
        }
    }

    public long stop() {
        return finish(-1, "", true);
    }

    public void restart() {
        start("");
    }

    public long finish(int what, String name, boolean logUseTime) {
        long finishTime = SystemClock.elapsedRealtime();
        // Elapsed milliseconds since start; for example, a start at 1000 and a finish at 1450 give
        // 450.
        long duration = finishTime - startTime;

        if (!TextUtils.isEmpty(savedThreadName)) {
            Thread.currentThread().setName(savedThreadName);
        }

        // Clearing both fields means a second finish without a new start returns the time since
        // boot and leaves the thread name alone.
        startTime = 0;
        savedThreadName = "";

        return duration;
    }

    public void reset() {
        startTime = 0;
        savedThreadName = "";
    }
}
