/*
 * Provides a lazily created shared pool for background work. execute wraps an AsyncCallback in a
 * CallbackTask, which runs compute on a pool thread and then posts onResult to the UI side.
 * executeTask submits a plain Runnable. When both the pool and its queue are full, new work is
 * dropped with only a log line.
 */
package app.util2;

import app.util.Logger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;

import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolUtil {
    private ThreadPoolExecutor executor;
    @SuppressLint("SecDev_Quality_DR_22")
    private static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Overrides the discard policy to log instead, so a rejected task is silently dropped and the
     * submitter gets no exception.
     */
    static class KeepFirstRejectPolicy extends ThreadPoolExecutor.DiscardPolicy {
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            Logger.debug("ThreadPoolUtil", "More than one update task, only keep the first");
        }
    }

    private static final ExecutorService discardExecutor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new SynchronousQueue(), new KeepFirstRejectPolicy());

    private static volatile ThreadPoolUtil instance = null;

    private ThreadPoolUtil() {
        int cpuCount = Runtime.getRuntime().availableProcessors();
        int MAX_POOL_SIZE = cpuCount * 2;
        int WORK_QUEUE_SIZE = 40;
        // Core size is 1, so extra threads start only after the 40-slot queue fills. With 8 CPUs
        // the pool grows to 16 threads, and a task arriving with 16 busy threads and a full queue
        // is rejected.
        executor = new ThreadPoolExecutor(1, MAX_POOL_SIZE, 60, TimeUnit.SECONDS,
                new ArrayBlockingQueue(WORK_QUEUE_SIZE),
                new KeepFirstRejectPolicy());
    }

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that skip the lock.
     */
    public static ThreadPoolUtil getInstance() {
        if (null == instance) {
            synchronized (ThreadPoolUtil.class) {
                if (null == instance) {
                    instance = new ThreadPoolUtil();
                }
            }
        }
        return instance;
    }

    /**
     * compute runs on a pool thread; onResult runs wherever CallbackTask posts it, which is the
     * handler's thread when no activity is held.
     */
    public abstract static class AsyncCallback<T> {
        @WorkerThread
        public abstract T compute();

        @UiThread
        public abstract void onResult(T result);
    }

    public void execute(AsyncCallback asyncCallback, Handler handler) {
        if (executor == null) {
            Logger.error("ThreadPool", "Executor is not initialized.");
            return;
        }
        CallbackTask callbackTask = new CallbackTask(asyncCallback, handler);
        executor.execute(callbackTask);
    }

    public void executeTask(Runnable runnable) {
        if (executor == null) {
            return;
        }
        executor.execute(runnable);
    }

    public static class CallbackTask implements Runnable {
        private WeakReference<Activity> activityRef;
        private AsyncCallback callable;
        private Handler handler;

        public CallbackTask(AsyncCallback callableParam, Handler handlerParam) {
            this.callable = callableParam;
            this.handler = handlerParam;
        }

        /**
         * Prefers a live activity's UI thread and otherwise uses the handler. With neither,
         * onResult is never called.
         */
        private void postToUi(Runnable runnable) {
            Activity activity = activityRef == null ? null : (Activity)activityRef.get();
            if (activity != null) {
                activity.runOnUiThread(runnable);
            } else if (handler != null) {
                handler.post(runnable);
            }
        }

        /**
         * An exception from compute is logged and null is still passed to onResult, so callers
         * must handle a null result.
         */
        public void run() {
            Object resultObject = null;
            try {
                if (callable != null) {
                    resultObject = callable.compute();
                }
            } catch (Exception e) {
                Logger.error("ThreadPoolUtil", "CallableWrapper Exception\uff1a " + e.toString());
            }
            final Object finalResultObject = resultObject;
            postToUi(new Runnable() {
                @Override
                public void run() {
                    if (CallbackTask.this.callable != null) {
                        CallbackTask.this.callable.onResult(finalResultObject);
                    }
                }
            });
        }
    }
}
