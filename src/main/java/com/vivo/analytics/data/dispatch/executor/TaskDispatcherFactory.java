/*
 * Holds executors for the whole process, created when the class loads, apart from those for event
 * types, which are made on first request. Callers get dispatchers, never the executors, and no
 * method here shuts them down. Every thread is a daemon, so queued work does not keep the process
 * alive.
 */
package com.vivo.analytics.data.dispatch.executor;

import com.vivo.analytics.core.utils.CommonUtils2;
import com.vivo.analytics.task2.BaseTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The dispatchers of the pipeline: one serial thread for events and params, one serial thread per
 * event type for its caches and database, and a pool of {@link CommonUtils2#THREAD_POOL_SIZE}
 * threads for uploads.
 */
public final class TaskDispatcherFactory {
    private static final TaskDispatcher DEFAULT = new ExecutorDispatcher(Executors.newSingleThreadExecutor(factory("v-data")));
    private static final TaskDispatcher IMMEDIATE = new ExecutorDispatcher(
            Executors.newFixedThreadPool(CommonUtils2.THREAD_POOL_SIZE, factory("v-upload")));
    /**
     * computeIfAbsent on this concurrent map makes sure each event type gets exactly one serial
     * executor, even when several threads ask at once.
     */
    private static final Map<Integer, TaskDispatcher> BY_TYPE = new ConcurrentHashMap<>(4);

    private TaskDispatcherFactory() {
    }

    public static TaskDispatcher defaultDispatcher() {
        return DEFAULT;
    }

    public static TaskDispatcher immediateDispatcher() {
        return IMMEDIATE;
    }

    public static TaskDispatcher dispatcherFor(int eventType) {
        return BY_TYPE.computeIfAbsent(eventType, type -> new ExecutorDispatcher(
                Executors.newSingleThreadExecutor(factory("v-" + CommonUtils2.getModeName(type)))));
    }

    private static java.util.concurrent.ThreadFactory factory(String name) {
        // The count belongs to each factory, so threads are named per dispatcher, e.g.
        // "v-upload-1" up to the pool size.
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private static final class ExecutorDispatcher implements TaskDispatcher {
        private final ExecutorService executor;

        ExecutorDispatcher(ExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public void dispatch(BaseTask task) {
            // Both entry points feed the same executor, so on a single-thread dispatcher tasks and
            // runnables run one after another in submission order.
            executor.execute(task);
        }

        @Override
        public void execute(Runnable runnable) {
            executor.execute(runnable);
        }
    }
}
