package com.evmerel.widget.common.util.detector;

import android.os.SystemClock;

import com.evmerel.widget.common.util.Logit;

/**
 * Measures the time between beginDetect and endDetect of one event and logs it when it exceeds
 * DetectorHelper.getRuntimeMills for the update mode, or always in debug mode.
 */
public class RunTimeDetector {
    private static final String TAG = "RunTimeDetector";
    private String event;
    private String detectTag;
    private int updateMode;
    private long beginTime;
    private boolean completed;

    public void beginDetect(String event, int updateMode) {
        this.event = event;
        this.updateMode = updateMode;
        // Type 1 is passed to makeEventTag together with the base detector id.
        this.detectTag = DetectorHelper.makeEventTag(1, event, DetectManager.getInstance().getBaseDetectorId());
        this.beginTime = SystemClock.uptimeMillis();
        // A new begin restarts the measurement, even if the previous one never ended.
        this.completed = false;
    }

    /** Ends the measurement begun for the same event; an end for another event is ignored. */
    public void endDetect(String event, boolean debug) {
        // Only the first end after a begin counts. Repeated ends, and ends for another event, are
        // logged and ignored.
        if (completed || this.event == null || !this.event.equals(event)) {
            Logit.d(TAG, "endDetect <" + event + "> has no begin, current <" + this.event + ">");
            return;
        }
        completed = true;
        // uptimeMillis does not advance in deep sleep, so time the device spends asleep is not
        // counted.
        long cost = SystemClock.uptimeMillis() - beginTime;
        int limit = DetectorHelper.getRuntimeMills(updateMode);
        if (cost > limit) {
            Logit.w(TAG, "<" + detectTag + "> took " + cost + "ms, limit " + limit + "ms");
        } else if (debug) {
            Logit.d(TAG, "<" + detectTag + "> took " + cost + "ms");
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getDetectTag() {
        return detectTag;
    }
}
