package com.evmerel.widget.common.util.thread;

/**
 * Shared pool for widget background work. This widget runs its work on HeavyWorkerThread and
 * LightWorkerThread, so nothing starts the pool (DetectManager.sHasInitThreadPool stays false) and
 * there is nothing to stop when the last detector goes.
 */
public final class WidgetThreadPool {
    private WidgetThreadPool() {
    }

    /**
     * Does nothing, since no pool is ever started. Repeated calls have no effect.
     */
    public static void destroy() {
    }
}
