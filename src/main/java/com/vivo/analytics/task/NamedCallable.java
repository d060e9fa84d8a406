/*
 * Base for Callable tasks that rename the executing thread to the task name while execute runs and
 * restore it afterwards. A ThreadTimer times the run, and the duration is logged when Logger.DEBUG
 * is set.
 */
package com.vivo.analytics.task;

import com.vivo.analytics.internal.log.Logger;

import java.util.Locale;
import java.util.concurrent.Callable;

public abstract class NamedCallable<T> implements Callable<T> {
    private static final String TAG = "NamedCallable";

    private static String format(String template, final Object... args) {
        return String.format(Locale.US, template, args);
    }

    private final String name;
    protected volatile boolean running = false;

    private ThreadTimer timer = new ThreadTimer();

    public NamedCallable(String name) {
        this.name = name;
    }

    public NamedCallable(String namePattern, Object... args) {
        // Formatting uses Locale.US, so numbers in the name do not follow the device locale's
        // digits or separators.
        this.name = format(namePattern, args);
    }

    protected String getName() {
        return name;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public T call() {
        running = true;
        timer.start(name);
        try {
            return execute();
        } finally {
            long time = timer.stop();
            if (Logger.DEBUG) {
                Logger.d(TAG, "thread name: " + name + ", running use time: " + time + " ms");
            }
            running = false;
        }
    }

    protected abstract T execute();
}
