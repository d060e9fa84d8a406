package com.vivo.analytics.visual;

import com.vivo.analytics.lifecycle.dispatch.Result;

/**
 * Where a task chain reports its results. report() hands the result to onReport and then gives it
 * back to its pool, so onReport must not keep it.
 */
public abstract class Reporter {
    public abstract void onReport(Result result);

    public final void report(Result result) {
        try {
            onReport(result);
        } finally {
            // In finally, so the result goes back to its pool even when onReport throws.
            result.recycle();
        }
    }
}
