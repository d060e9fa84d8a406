/*
 * Base for Runnable tasks that rename the executing thread to the task name while execute runs and
 * restore the old name afterwards. A ThreadTimer times the run, and the duration is logged when
 * Logger.DEBUG is set.
 */
package com.vivo.analytics.task;

import com.vivo.analytics.internal.log.Logger;

import java.util.Locale;

public abstract class NamedRunnable implements Runnable {
    private static final String TAG = "NamedRunnable";

    private static String format(String template, final Object... args) {
        return String.format(Locale.US, template, args);
    }

    private final String name;
    protected volatile boolean running = false;

    private ThreadTimer timer = new ThreadTimer();

    public NamedRunnable(String name) {
        this.name = name;
    }

    public NamedRunnable(String namePattern, Object... args) {
        // Formatting uses Locale.US, so numbers in the name do not follow the device locale.
        this.name = format(namePattern, args);
    }

    protected String getName() {
        return name;
    }

    /**
     * True only while run is inside execute; HttpRequestRunnable widens this with its own
     * requesting flag.
     */
    public boolean isRunning() {
        return running;
    }

    @Override
    public final void run() {
        running = true;
        timer.start(name);
        try {
            execute();
        } finally {
            long time = timer.stop();
            if (Logger.DEBUG) {
                Logger.d(TAG, "thread name: " + name + ", running use time: " + time + " ms");
            }
            running = false;
        }
    }

    protected abstract void execute();
}
