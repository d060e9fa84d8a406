package com.evmerel.widget.common.util.detector;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import com.evmerel.widget.common.util.Logit;

/**
 * Measures the time from a view update to the next draw of the view's window and logs it when it
 * exceeds DetectorHelper.getDrawMills for the update mode. One detector measures one update.
 */
public class ViewDrawDetector {
    private static final String TAG = "ViewDrawDetector";
    private final String detectTag;
    private final int updateMode;
    private long beginTime;
    private boolean completed;
    private View detectView;
    private Runnable onDrawn;

    private final ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
        @Override
        public void onDraw() {
            final long drawTime = SystemClock.uptimeMillis();
            // Captured so the posted result still has a view to post to if complete clears
            // detectView meanwhile.
            final View view = detectView;
            // A draw listener cannot be removed while the draw runs, so the result is posted.
            if (view != null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // drawTime was taken when the draw ran, so the cost ends at the draw, not
                        // at this later run.
                        complete(drawTime - beginTime, false);
                    }
                });
            }
        }
    };

    public ViewDrawDetector(String event, int type, int updateMode) {
        this.detectTag = DetectorHelper.makeEventTag(type, event, DetectManager.getInstance().getBaseDetectorId());
        this.updateMode = updateMode;
    }

    /** Starts measuring now; onDrawn, if given, runs once the draw was measured. */
    public void attachTo(View view, Runnable onDrawn) {
        this.onDrawn = onDrawn;
        this.beginTime = SystemClock.uptimeMillis();
        // With no view to watch, it completes at once as forced, which logs and still runs
        // onDrawn.
        if (view == null) {
            complete(0, true);
            return;
        }
        detectView = view;
        view.getViewTreeObserver().addOnDrawListener(drawListener);
        // Requests a draw so the listener fires even when nothing else changes.
        view.invalidate();
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Stops waiting. A draw that comes later is ignored because complete acts only once.
     */
    public void forceComplete() {
        complete(SystemClock.uptimeMillis() - beginTime, true);
    }

    public String getDetectTag() {
        return detectTag;
    }

    private void complete(long cost, boolean forced) {
        // Both the posted draw result and forceComplete can arrive. Only the first one counts, so
        // onDrawn runs at most once per detector.
        if (completed) {
            return;
        }
        completed = true;
        if (detectView != null) {
            ViewTreeObserver observer = detectView.getViewTreeObserver();
            // Removing a listener from an observer that is no longer alive throws, so only a live
            // observer is touched.
            if (observer.isAlive()) {
                observer.removeOnDrawListener(drawListener);
            }
            detectView = null;
        }
        int limit = DetectorHelper.getDrawMills(updateMode);
        if (forced) {
            Logit.d(TAG, "<" + detectTag + "> stopped before draw after " + cost + "ms");
        } else if (cost > limit) {
            Logit.w(TAG, "<" + detectTag + "> draw took " + cost + "ms, limit " + limit + "ms");
        } else if (DetectManager.getInstance().isDebugDetect()) {
            Logit.d(TAG, "<" + detectTag + "> draw took " + cost + "ms");
        }
        // Runs after the listener is removed and the result is logged.
        if (onDrawn != null) {
            onDrawn.run();
        }
    }
}
