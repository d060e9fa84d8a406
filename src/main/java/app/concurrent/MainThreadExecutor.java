/*
 * Static helpers: execute runs a task on the shared pool from AsyncTaskExecutor, while postDelayed
 * and cancelTask use a Handler on the main looper.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * 在线程池中执行任务，或通过主线程Handler延时执行任务
 */
public class MainThreadExecutor {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void execute(@NonNull Runnable runnable) {
        AsyncTaskExecutor.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    public static void postDelayed(@NonNull Runnable command, long delay) {
        mainHandler.postDelayed(command, delay);
    }

    /**
     * Removes only callbacks posted to mainHandler, not tasks given to the pool.
     */
    public static void cancelTask(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

}
