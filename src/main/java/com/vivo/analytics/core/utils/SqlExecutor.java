package com.vivo.analytics.core.utils;

import com.vivo.analytics.internal.log.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the SDK's SQL one statement group at a time on its own thread; callers wait for the value
 * with {@link Pending#get()}.
 */
public final class SqlExecutor {
    private static final String TAG = "SqlExecutor";

    /**
     * A single thread, so work runs in submission order and never concurrently. A daemon thread,
     * so it does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "v-sql");
        thread.setDaemon(true);
        return thread;
    });

    public <T> Pending<T> submit(Callable<T> work) {
        return new Pending<>(executor.submit(work));
    }

    /**
     * The value of submitted work; null when the work failed or the wait was interrupted.
     */
    public static final class Pending<T> {
        private final Future<T> future;

        Pending(Future<T> future) {
            this.future = future;
        }

        public T get() {
            try {
                // Blocks the caller until the work has run.
                return future.get();
            } catch (Exception e) {
                // Failure, cancellation and interruption all give null, so work that returns null
                // cannot be told apart from a failure.
                Logger.error(TAG, "sql work failed: " + e, e);
                return null;
            }
        }
    }
}
