/*
 * Keeps a single background HandlerThread behind a double-checked static instance and exposes its
 * Handler for posting, delaying, token-grouped posting and cancelling Runnables. Construction
 * names the thread from DetectManager's base package, starts it, binds the Handler to its looper
 * and flags light init on DetectManager. Teardown goes through the same queue: destroy posts a
 * task that removes pending work, quits the looper and nulls the static field, after which
 * getInstance starts a new thread.
 */
package com.evmerel.widget.common.util.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.evmerel.widget.common.util.Logit;
import com.evmerel.widget.common.util.detector.DetectManager;

public class LightWorkerThread {
    private final static String TAG = "LightWorkerThread";
    public final Handler mHandler;
    public final HandlerThread mHandlerThread;
    /**
     * Volatile so the unlocked null check in getInstance never returns a half-constructed object;
     * cleared by the task destroy posts.
     */
    public static volatile LightWorkerThread sLightWorkerThread;

    public LightWorkerThread() {
        String basePackage = "-";
        DetectManager detectManager = DetectManager.getInstance();
        if (detectManager != null) {
            if (!TextUtils.isEmpty(detectManager.getBasePackage())) {
                basePackage = detectManager.getBasePackage();
            } else {
                Logit.e(TAG, "BasePackage must init and valid, Light");
            }
        } else {
            Logit.e(TAG, "DetectManager has not init, plz init it, Light");
        }
        // The wt_l_ prefix tells this thread apart from the heavy worker; with the "-" fallback
        // the name is wt_l_-.
        mHandlerThread =
                new HandlerThread("wt_l_" + basePackage,
                        Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        // The looper exists only after start, and getLooper blocks until the thread has created
        // it.
        mHandler = new Handler(mHandlerThread.getLooper());

        // Init light
        if (detectManager != null) {
            detectManager.setHasInitLight(true);
        }
    }

    public static LightWorkerThread getInstance() {
        if (sLightWorkerThread == null) {
            synchronized (LightWorkerThread.class) {
                if (sLightWorkerThread == null) {
                    sLightWorkerThread = new LightWorkerThread();
                }
            }
        }
        return sLightWorkerThread;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Looper getLooper() {
        return mHandler.getLooper();
    }

    public boolean isThreadAlive() {
        return mHandlerThread.isAlive();
    }

    public boolean post(Runnable runnable) {
        return mHandler.post(runnable);
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return mHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * The token groups callbacks so removeTask(Object) can cancel all of them in one call.
     */
    public boolean post(Runnable runnable, Object token, long delayMillis) {
        return mHandler.postDelayed(runnable, token, delayMillis);
    }

    /**
     * Delete all pending tasks
     */
    public void clearAllTask() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void removeTask(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    public void removeTask(Object token) {
        // A null token removes every callback and message, the same as clearAllTask.
        mHandler.removeCallbacksAndMessages(token);
    }

    public void destroy() {
        // Teardown is queued, not immediate, so tasks already posted ahead of it still run and the
        // instance stays usable until then.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacksAndMessages(null); // Clear all tasks on the thread first
                mHandlerThread.quitSafely();               // Let already-due messages finish before quitting
                sLightWorkerThread = null;
            }
        });
    }

    public void runOnTaskThread(final Runnable run) {
        if (run == null) {
            return;
        }
        // Comparing thread ids detects a caller already on the worker, where queuing would only
        // delay the task.
        if (mHandlerThread.getThreadId() == Process.myTid()) {
            run.run();
        } else {
            mHandler.post(run);
        }
    }
}
