/*
 * Per-animation frame and jank counter driven by Choreographer. beginDetect resets the counters
 * and posts a frame callback, and doFrame re-posts itself each frame to measure the gap from the
 * previous frame. endDetect logs the result for the matching tag and stops, and resetState drops a
 * measurement without logging.
 */
package com.evmerel.widget.common.util.detector;

import android.view.Choreographer;

import com.evmerel.widget.common.util.Logit;

/**
 * Counts the frames drawn between beginDetect and endDetect of one animation and how many of
 * them took longer than two 60 Hz frame intervals; one animation is measured at a time, on the UI
 * thread.
 */
public final class FrameDetector implements Choreographer.FrameCallback {
    private static final String TAG = "FrameDetector";
    /**
     * Integer arithmetic gives 2,000,000,000 / 60 = 33,333,333 ns, so only a gap longer than about
     * 33.3 ms counts as jank.
     */
    private static final long JANK_NANOS = 2 * 1_000_000_000L / 60;
    private static final FrameDetector INSTANCE = new FrameDetector();

    private String detectTag;
    private long lastFrameNanos;
    private int frames;
    private int jankFrames;
    private long longestFrameNanos;

    private FrameDetector() {
    }

    public static FrameDetector getInstance() {
        return INSTANCE;
    }

    public void beginDetect(String tag) {
        // An unfinished measurement is dropped without logging its result, and the new one starts
        // from fresh counters.
        if (detectTag != null) {
            Logit.d(TAG, "beginDetect <" + tag + "> replaces unfinished <" + detectTag + ">");
            stop();
        }
        detectTag = tag;
        // 0 means no frame has been seen yet. The first doFrame only stores its timestamp, so
        // frames counts intervals, one fewer than callbacks. Example: callbacks at 100 ms, 116 ms
        // and 166 ms give frames 2, jank 1 (the 50 ms gap) and longest 50 ms.
        lastFrameNanos = 0;
        frames = 0;
        jankFrames = 0;
        longestFrameNanos = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (detectTag == null) {
            return;
        }
        if (lastFrameNanos != 0) {
            long interval = frameTimeNanos - lastFrameNanos;
            frames++;
            longestFrameNanos = Math.max(longestFrameNanos, interval);
            if (interval > JANK_NANOS) {
                jankFrames++;
            }
        }
        lastFrameNanos = frameTimeNanos;
        // A posted frame callback fires only once, so it must be posted again to see the next
        // frame; stop removes it.
        Choreographer.getInstance().postFrameCallback(this);
    }

    public void endDetect(String tag, boolean debug) {
        // An end for a different tag is ignored, and the current measurement keeps running.
        if (detectTag == null || !detectTag.equals(tag)) {
            return;
        }
        // The longest gap is cut to whole milliseconds, so 49,999,999 ns shows as 49 ms.
        String result = "<" + tag + "> frames:" + frames + ",jank:" + jankFrames
                + ",longest:" + longestFrameNanos / 1_000_000 + "ms";
        if (jankFrames > 0) {
            Logit.w(TAG, result);
        } else if (debug) {
            Logit.d(TAG, result);
        }
        stop();
    }

    public void resetState(String from) {
        if (detectTag != null) {
            Logit.d(TAG, "resetState from " + from + ", drop <" + detectTag + ">");
            stop();
        }
    }

    private void stop() {
        // Removing the pending callback and clearing the tag means a later doFrame returns early
        // and a later endDetect does nothing.
        Choreographer.getInstance().removeFrameCallback(this);
        detectTag = null;
    }
}
