/*
 * Builds one shared thread pool when the class loads. The pool is sized from the processor count,
 * has a work queue bounded at 64 tasks, and names its threads with a counter. Once the queue is
 * full and all maximum threads are busy, further tasks are dropped silently by the DiscardPolicy.
 */
package app.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskExecutor {

    /**
     * An {@link ThreadPoolExecutor} that can be used to execute tasks in parallel.
     */
    public static final ThreadPoolExecutor THREAD_POOL_EXECUTOR;

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * The core size is clamped to 2..4: with 8 CPUs, min(7,4)=4 and max(2,4)=4; with 1 CPU,
     * min(0,4)=0, which rises to 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    /**
     * With 8 CPUs this is 21 threads. Threads beyond the core size start only after the 64-slot
     * queue fills.
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 5;
    private static int KEEP_ALIVE_SECONDS = 30;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + count.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE =
            new LinkedBlockingQueue<Runnable>(64);

    static {
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                POOL_WORK_QUEUE, THREAD_FACTORY, new ThreadPoolExecutor.DiscardPolicy());
    }


}
