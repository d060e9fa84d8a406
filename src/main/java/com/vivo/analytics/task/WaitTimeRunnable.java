/*
 * Runs doWork on a new thread named after the task and waits up to getTimeoutMillis, 60 s by
 * default, for its result. It returns null when the wait times out, is interrupted or doWork
 * throws. Through NamedCallable, the calling thread also carries the task name and is timed while
 * it waits.
 */
package com.vivo.analytics.task;

import com.vivo.analytics.internal.log.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public abstract class WaitTimeRunnable<T> extends NamedCallable<T> {

    private static final String TAG3 = "WaitTimeRunnable";
    private final String threadName;

    private long timeoutMillis = TimeUnit.SECONDS.toMillis(60);

    public WaitTimeRunnable(String name) {
        super(name);
        this.threadName = name;

    }

    protected long getTimeoutMillis() {
        return timeoutMillis;
    }

    protected abstract T doWork();

    @Override
    protected final T execute() {

        T r = null;
        FutureTask<T> future = new FutureTask<>(new Callable<T>() {
            @Override
            public T call() {
                return doWork();
            }
        });

        // A new thread is made for each call, and it is not cancelled on timeout, so doWork keeps
        // running after execute has returned null.
        Thread thread = new Thread(future, threadName);
        thread.start();

        try {
            // A zero or negative timeout returns null at once unless doWork has already finished.
            r = future.get(getTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            if (Logger.DEBUG) {
                Logger.e(TAG3, "FutureTask.get time out!!", e);
            } else {
                Logger.e(TAG3, "FutureTask.get time out!! " + e.getMessage());
            }
        }

        if (Logger.DEBUG) {
            Logger.d(TAG3, "FutureTask of " + threadName + " finished!!");
        }

        return r;
    }
}
