/*
 * Runs one lazily created background HandlerThread, shared through a static field, on which
 * callers queue Runnables through a Handler, now, delayed or grouped by a token, and later cancel
 * them. The constructor takes the base package from DetectManager to name the thread, starts it,
 * binds the Handler to its looper and then reports heavy init to DetectManager. destroy queues a
 * task that empties the queue, quits the looper and clears the static field, so a later
 * getInstance builds a fresh thread.
 */
package com.evmerel.widget.common.util.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.evmerel.widget.common.util.Logit;
import com.evmerel.widget.common.util.detector.DetectManager;

public class HeavyWorkerThread {
    private final static String TAG = "HeavyWorkerThread";
    public final Handler mHandler;
    public final HandlerThread mHandlerThread;
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance; destroy
     * sets it back to null.
     */
    public static volatile HeavyWorkerThread sHeavyWorkerThread;

    public HeavyWorkerThread() {
        // Fallback used when DetectManager is missing or its base package is empty, which names
        // the thread wt_h_-.
        String basePackage = "-";
        DetectManager detectManager = DetectManager.getInstance();
        if (detectManager != null) {
            if (!TextUtils.isEmpty(detectManager.getBasePackage())) {
                basePackage = detectManager.getBasePackage();
            } else {
                Logit.e(TAG, "BasePackage must init and valid, Heavy");
            }
        } else {
            Logit.e(TAG, "DetectManager has not init, plz init it, Heavy");
        }
        mHandlerThread =
                new HandlerThread("wt_h_" + basePackage,
                        Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        // getLooper waits until the started thread has prepared its looper, so start must come
        // before it.
        mHandler = new Handler(mHandlerThread.getLooper());

        if (detectManager != null) {
            detectManager.setHasInitHeavy(true);
        }
    }

    public static HeavyWorkerThread getInstance() {
        if (sHeavyWorkerThread == null) {
            synchronized (HeavyWorkerThread.class) {
                if (sHeavyWorkerThread == null) {
                    sHeavyWorkerThread = new HeavyWorkerThread();
                }
            }
        }
        return sHeavyWorkerThread;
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
        mHandler.removeCallbacksAndMessages(token);
    }

    public void destroy() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread after tasks queued ahead of destroy, and drops
                // everything still pending, delayed tasks included.
                mHandler.removeCallbacksAndMessages(null);
                mHandlerThread.quitSafely();
                sHeavyWorkerThread = null;
            }
        });
    }

    public void runOnTaskThread(final Runnable run) {
        if (run == null) {
            return;
        }
        // On the worker thread itself the task runs at once, synchronously; from any other thread
        // it is queued behind pending work.
        if (mHandlerThread.getThreadId() == Process.myTid()) {
            run.run();
        } else {
            mHandler.post(run);
        }
    }
}
