/*
 * Models an exponentially decaying fling. start records the speed, its sign and the friction, and
 * getDuration solves how long the speed takes to decay to startPosition. getDistance then
 * evaluates the travelled position at that time. getDistance reads the time field that getDuration
 * writes, so call getDuration first, or the distance is computed for time 0 and comes out 0.
 */
package app.spring;

import com.evmerel.widget.common.util.VivoLog;

public class FlingEstimator {

    public float distance;
    public float direction;
    public float time;
    public float startPosition = Float.MIN_VALUE;
    public float startVelocity = Float.MIN_VALUE;
    public float startTime = 0f;
    public float friction = 2.2F;

    public float getDuration() {
        String strMsg;
        if (startVelocity == 0) {
            strMsg = "StartVelocity shouldn't be 0";
            VivoLog.e("FlingEstimateUtils", strMsg);
            return 0f;
        }
        if (friction == 0) {
            strMsg = "Friction shouldn't be 0";
            VivoLog.e("FlingEstimateUtils", strMsg);
            return 0f;
        }
        // Solves startVelocity·e^(−friction·t) = startPosition for t in seconds; e.g. speed 1000,
        // startPosition 1 and friction 2.2 give |ln(0.001)|/2.2 ≈ 3.14 s, returned as 3140 ms.
        time = (float) (Math.log(startPosition / startVelocity) / friction);
        time = Math.abs(time);
        return time * 1000;
    }

    public float getPosition(float time) {
        return direction * (float) ((Math.exp(-friction * time) - 1) * (startVelocity / -friction));
    }


    public void start(float startTime, float velocity, float startPosition, float friction) {
        this.startPosition = startPosition;
        this.startVelocity = Math.abs(velocity);
        this.friction = friction;
        this.direction = Math.signum(velocity);
        this.startTime = startTime;
    }

    public float getDistance() {
        String strMsg;
        if (startVelocity == 0) {
            strMsg = "StartVelocity shouldn't be 0";
            VivoLog.e("FlingEstimateUtils", strMsg);
            return 0f;
        }
        if (friction == 0) {
            strMsg = "Friction shouldn't be 0";
            VivoLog.e("FlingEstimateUtils", strMsg);
            return 0f;
        }
        distance = getPosition(time);
        return distance;
    }
}
