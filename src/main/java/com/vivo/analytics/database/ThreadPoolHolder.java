/*
 * Lazily creates one shared thread pool per holder using double-checked locking on lock. The
 * volatile executor field makes the published pool visible to threads that skip the lock.
 */
package com.vivo.analytics.database;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolHolder {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Yields 2 to 4 threads: 8 CPUs give min(7, 4) = 4, while 2 CPUs give min(1, 4) = 1, which is
     * raised to 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private final Object lock = new Object();
    private String threadName;
    private volatile ThreadPoolExecutor executor;

    public ThreadPoolHolder(String threadName) {
        this.threadName = threadName;
    }

    public ExecutorService getExecutor() {
        if (executor != null) return executor;
        synchronized (lock) {
            if (executor != null) return executor;
            // With an unbounded queue, the pool never grows past its core size, and extra tasks
            // wait in the queue.
            ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
                    CORE_POOL_SIZE,
                    CORE_POOL_SIZE,
                    30L,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    createThreadFactory(threadName, false));
            // Lets idle core threads exit after 30 seconds, so an unused pool holds no threads.
            threadPool.allowCoreThreadTimeOut(true);
            executor = threadPool;
        }

        return executor;
    }

    public static ThreadFactory createThreadFactory(final String threadName, final boolean daemon) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                // Every thread gets the same name, so the threads cannot be told apart by name.
                Thread thread = new Thread(runnable, threadName);
                thread.setDaemon(daemon);
                return thread;
            }
        };
    }
}
