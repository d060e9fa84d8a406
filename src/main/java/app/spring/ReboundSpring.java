/*
 * Simulates a damped spring pulling a value toward endValue, stepping the motion with fourth-order
 * Runge–Kutta at a fixed 1 ms step. Callers set the position and target, then pass frame times to
 * advance. advance consumes whole steps from accumulatedTime, blends the leftover between the last
 * two states, and snaps to rest once speed and distance fall under their thresholds.
 * maxDeltaTimeSec and nextId are static, so a refresh-rate update from any instance changes the
 * cap for all of them.
 */
package app.spring;

import android.content.Context;

import com.evmerel.widget.common.util.VivoLog;
import com.evmerel.widget.common.util.VivoUtils;

import java.lang.ref.WeakReference;

public class ReboundSpring {
    private static final String TAG = "ReboundSpring";
    // Fixed step of the RK4 solver, in seconds
    private static final double SOLVER_TIMESTEP_SEC = 0.001;
    /**
     * Caps one advance call so a long frame gap cannot run an unbounded number of 1 ms steps;
     * 0.064 s allows at most about 64 steps.
     */
    public static double maxDeltaTimeSec = 0.064;
    public static int nextId = 0;
    public WeakReference<Context> contextRef = null;

    public double accumulatedTime;
    public double endValue;
    public double restSpeedThreshold;
    public double restDisplacementThreshold;
    public boolean overshootClamping;
    public boolean clampToEnd;
    public boolean wasAtRest; //true
    public final SpringState currentState = new SpringState();
    public final SpringState lastState = new SpringState();
    public final SpringState scratchState = new SpringState(); // Used in solving ode.
    public double startValue;
    public SpringConfig springConfig;
    public final String springId;

    public ReboundSpring() {
        wasAtRest = true;
        restSpeedThreshold = 0.005;
        restDisplacementThreshold = 0.005;
        accumulatedTime = 0;
        clampToEnd = true;
        springId =  "spring:" + nextId++;
        setSpringConfig(SpringConfig.DEFAULT);
    }

    /**
     * Blends toward the previous step by the leftover fraction: alpha 0.4 keeps 40% of the newest
     * state and 60% of lastState.
     */
    private void interpolateState(double alpha) {
        currentState.position = currentState.position * alpha +
                lastState.position * (1 - alpha);
        currentState.velocity = currentState.velocity * alpha +
                lastState.velocity * (1 - alpha);
    }

    private double distanceFrom(SpringState state) {
        return Math.abs(endValue - state.position);
    }

    /**
     * Picks the frame-time cap from the display refresh-rate level. Unlisted rates, or a missing
     * or collected Context, leave the current static value unchanged.
     */
    private void updateMaxDeltaTime() {
        VivoLog.d(TAG, "setMaxDeltaTimeSec");
        String msg;
        if (contextRef == null) {
            msg = "null == mContextWeakReference";
            VivoLog.d(TAG, msg);
            return;
        }
        Context context = contextRef.get();
        if (context == null) {
            msg = "null == context";
            VivoLog.d(TAG, msg);
            return;
        }
        int refreshRate = VivoUtils.getRefreshRateLevel(context);
        switch (refreshRate) {
            case 30:
                maxDeltaTimeSec = 0.125;
                break;
            case 60:
                maxDeltaTimeSec = 0.064;
                break;
            case 72:
                maxDeltaTimeSec = 0.052;
                break;
            case 90:
                maxDeltaTimeSec = 0.041;
                break;
            case 120:
                maxDeltaTimeSec = 0.032;
                break;
            case 144:
                maxDeltaTimeSec = 0.026;
                break;
            default:
                break;
        }
        VivoLog.d(TAG, "MAX_DELTA_TIME_SEC=" + maxDeltaTimeSec);
    }

    public double getVelocity() {
        return currentState.velocity;
    }

    //将ReboundSpring位置置为当前位置，不做动画
    public ReboundSpring stop() {
        endValue = currentState.position;
        scratchState.position = currentState.position;
        // With endValue equal to the position and speed zero, isAtRest reports true until the
        // target or velocity changes.
        currentState.velocity = 0;
        return this;
    }

    public ReboundSpring setVelocity(double velocity) {
        if (velocity == currentState.velocity) {
            return this;
        }
        currentState.velocity = velocity;
        return this;
    }

    public ReboundSpring setSpringConfig(SpringConfig springConfig) {
        if (springConfig == null) {
            throw new IllegalArgumentException("springConfig is required");
        }
        this.springConfig = springConfig;
        return this;
    }

    /**
     * Places the spring at currentValue and makes it the overshoot reference. With notifyMovement
     * it also halts the spring there, and it always refreshes the static frame-time cap from the
     * Context.
     */
    public ReboundSpring setCurrentValue(double currentValue, boolean notifyMovement) {
        startValue = currentValue;
        currentState.position = currentValue;
        if (notifyMovement) {
            stop();
        }
        updateMaxDeltaTime();
        return this;
    }

    public void advance(double realDeltaTime) {
        boolean isAtRest = isAtRest();

        // Skips all work only when the spring was at rest on the previous call and still is, so
        // the first call that finds it at rest still runs.
        if (isAtRest && wasAtRest) {
            return;
        }

        double adjustedDeltaTime = realDeltaTime;
        if (realDeltaTime > maxDeltaTimeSec) {
            adjustedDeltaTime = maxDeltaTimeSec;
        }

        accumulatedTime += adjustedDeltaTime;

        double tension = springConfig.tension;
        double friction = springConfig.friction;

        double x = currentState.position;
        double v = currentState.velocity;
        double tempPosition = scratchState.position;
        double tempVelocity = scratchState.velocity;

        double aVelocity;
        double aAcceleration;
        double bVelocity;
        double bAcceleration;
        double cVelocity;
        double cAcceleration;
        double dVelocity;
        double dAcceleration;

        double dxdt;
        double dvdt;

        // Each pass advances one fixed step; e.g. a 16.5 ms frame runs 16 steps and leaves about
        // 0.5 ms for interpolation.
        while (accumulatedTime >= SOLVER_TIMESTEP_SEC) {
            accumulatedTime -= SOLVER_TIMESTEP_SEC;

            // Saved only before the final step of this call, so lastState and currentState end one
            // step apart.
            if (accumulatedTime < SOLVER_TIMESTEP_SEC) {
                lastState.position = x;
                lastState.velocity = v;
            }

            aVelocity = v;
            aAcceleration = (tension * (endValue - tempPosition)) - friction * v;

            tempPosition = x + aVelocity * SOLVER_TIMESTEP_SEC * 0.5;
            tempVelocity = v + aAcceleration * SOLVER_TIMESTEP_SEC * 0.5;
            bVelocity = tempVelocity;
            bAcceleration = (tension * (endValue - tempPosition)) - friction * tempVelocity;

            tempPosition = x + bVelocity * SOLVER_TIMESTEP_SEC * 0.5;
            tempVelocity = v + bAcceleration * SOLVER_TIMESTEP_SEC * 0.5;
            cVelocity = tempVelocity;
            cAcceleration = (tension * (endValue - tempPosition)) - friction * tempVelocity;

            tempPosition = x + cVelocity * SOLVER_TIMESTEP_SEC;
            tempVelocity = v + cAcceleration * SOLVER_TIMESTEP_SEC;
            dVelocity = tempVelocity;
            dAcceleration = (tension * (endValue - tempPosition)) - friction * tempVelocity;

            dxdt = 1.0 / 6.0 * (aVelocity + 2.0 * (bVelocity + cVelocity) + dVelocity);
            dvdt = 1.0 / 6.0 * (aAcceleration + 2.0 * (bAcceleration + cAcceleration) + dAcceleration);

            x += dxdt * SOLVER_TIMESTEP_SEC;
            v += dvdt * SOLVER_TIMESTEP_SEC;
        }

        scratchState.position = tempPosition;
        scratchState.velocity = tempVelocity;
        currentState.position = x;
        currentState.velocity = v;

        // A leftover below one step is shown by blending rather than simulated, and it stays in
        // accumulatedTime for the next call.
        if (accumulatedTime > 0) {
            interpolateState(accumulatedTime / SOLVER_TIMESTEP_SEC);
        }

        // On settling, or with overshootClamping on crossing the target, the spring stops. With
        // clampToEnd and positive tension it snaps to endValue; otherwise the target moves to
        // where it stopped, as with a tension-free spring.
        if (isAtRest() || (overshootClamping && isOvershooting())) {
            if (clampToEnd && tension > 0) {
                startValue = endValue;
                currentState.position = endValue;
            } else {
                endValue = currentState.position;
                startValue = endValue;
            }
            setVelocity(0);
            isAtRest = true;
        }

        // These two steps leave wasAtRest equal to this call's rest result, which the next call's
        // early return reads.
        if (wasAtRest) {
            wasAtRest = false;
        }

        if (isAtRest) {
            wasAtRest = true;
        }
    }

    private static class SpringState {
        public double position;
        public double velocity;

        public SpringState() {
        }
    }

    public void setContext(Context context) {
        VivoLog.d(TAG, "setContext");
        // Held weakly so the spring does not keep the Context alive; updateMaxDeltaTime skips its
        // update once the Context is collected.
        this.contextRef = new WeakReference<>(context);
    }

    public double getCurrentValue() {
        return currentState.position;
    }

    public ReboundSpring jumpToValue(double v) {
        return setCurrentValue(v, true);
    }

    public void setClampToEnd(boolean clampToEnd) {
        this.clampToEnd = clampToEnd;
    }

    /**
     * Rest needs speed within restSpeedThreshold and either distance within
     * restDisplacementThreshold or zero tension, where nothing pulls toward the target. Both tests
     * are logged on every call.
     */
    public boolean isAtRest() {
        String msg = "SpeedThreshold =" + (Math.abs(currentState.velocity) <=
                restSpeedThreshold) + " ," +
                " DistanceThreshold =" + (distanceFrom(currentState) <=
                restDisplacementThreshold);
        VivoLog.d(TAG, msg);
        msg = "mCurrentState.velocity =" + Math.abs(currentState.velocity) + " ," +
                " mCurrentDistance =" + distanceFrom(currentState);
        VivoLog.d(TAG, msg);
        return Math.abs(currentState.velocity) <= restSpeedThreshold &&
                (distanceFrom(currentState) <= restDisplacementThreshold ||
                        springConfig.tension == 0);
    }

    /**
     * Records the current position as startValue so isOvershooting can tell which side of the new
     * target the motion began on. Repeating the same target while at rest changes nothing.
     */
    public ReboundSpring setEndValue(double endValue) {
        if (this.endValue == endValue && isAtRest()) {
            return this;
        }
        startValue = getCurrentValue();
        this.endValue = endValue;
        return this;
    }

    public ReboundSpring setRestDisplacementThreshold(double displacementFromRestThreshold) {
        this.restDisplacementThreshold = displacementFromRestThreshold;
        return this;
    }

    public ReboundSpring setRestSpeedThreshold(double restSpeedThreshold) {
        this.restSpeedThreshold = restSpeedThreshold;
        return this;
    }

    /**
     * True once the position has passed endValue from the side startValue lies on, e.g. start 0,
     * end 100, current 103. It is false when start equals end or tension is not positive.
     */
    public boolean isOvershooting() {
        return springConfig.tension > 0 &&
                ((startValue < endValue && getCurrentValue() > endValue) ||
                        (startValue > endValue && getCurrentValue() < endValue));
    }

}
