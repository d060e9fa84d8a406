/*
 * Limits callbacks to about one per display frame, using a wall-clock deadline built from the
 * frame limit.
 */
package animator;

import app.display.TimingHelper;

public class FrameThrottler {
    private final int frameInterval;
    private long lastFrameTime = -1;

    public FrameThrottler() {
        float refreshRate = TimingHelper.getFrameLimit();
        // The interval is in whole milliseconds and truncated, so a limit of 60 gives 1000 / 60 =
        // 16.
        frameInterval = (int) (1000 / refreshRate);
    }

    public boolean shouldUpdate() {
        long now = System.currentTimeMillis();
        if (now > lastFrameTime) {
            lastFrameTime = now + frameInterval;
            return true;
        }
        return false;
    }

}
