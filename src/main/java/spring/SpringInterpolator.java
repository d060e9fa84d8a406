/*
 * Drives a SpringModel step by step as an Android interpolator. Each call turns the change in
 * input fraction into a millisecond step and advances the stored SpringState through the model. It
 * then returns the raw position, or in percent mode that position rescaled so startValue maps to 0
 * and endValue to 1. A fraction smaller than the previous one inside (0, 1) counts as reverse
 * play, which retargets the spring at the start value. initInterpolation re-runs whenever the
 * direction flips or an endpoint changes. Calls at 0 or 1 return the exact endpoint and clear the
 * ready flag.
 */
package spring;

import android.view.animation.Interpolator;

import animation.util.AnimLog;
import animation.spring.SpringModel;
import animation.spring.SpringState;

/**
 * Interpolator based on the spring motion model.
 */
public class SpringInterpolator implements Interpolator {

    /**
     * Clamp bounds applied after each model step; the defaults leave positions unbounded.
     */
    float mUpperBound = Float.MAX_VALUE;
    float mLowerBound = -Float.MAX_VALUE;
    private SpringModel mModel;
    private boolean mIsReady = false;
    private float mTargetValue = Float.MAX_VALUE;
    private SpringState mState = new SpringState();
    private float mStartValue = 0;
    private float mEndValue = 1;
    private float mStartVelocity = 0;
    private boolean mPercentMode = false;
    /**
     * Holds 1 / (end - start) for percent mode; for example, 0 to 200 gives 0.005.
     */
    private float mPercentDelta = -1;
    private float mDefaultDelta = 1;
    private boolean mOvershootClamping = true;
    /**
     * The previous input fraction; it gives both the direction test and the size of each time
     * step.
     */
    private float mLastFraction = 0;
    /**
     * Total animation length in milliseconds from estimateDuration; 0 means not yet estimated.
     */
    private float mDurationScale = 0;
    /**
     * Float.MAX_VALUE means no pending retarget; any other value is applied halfway through the
     * next step.
     */
    private float mTargetValueWillChangeTo = Float.MAX_VALUE;
    /**
     * True if the animation direction has changed.
     */
    private boolean mDirectionChanged = false;
    /**
     * Whether the previous frame ran in the reverse direction.
     */
    private boolean mLastReverse = false;

    /**
     * Create a spring interpolator with a start and end value and specified values for tension and friction.
     */
    public SpringInterpolator(float startValue, float endValue, float tension, float friction, int type) {
        // Each type configures the model from tension and friction through a different setter; any
        // other type throws.
        switch (type) {
            case 1: // duration
                mModel = new SpringModel();
                mModel.setPeriodAndBounce(tension, friction);
                break;
            case 2: // rebound
                mModel = new SpringModel();
                mModel.setReboundParams(tension, friction);
                break;
            case 0: // spring
                mModel = new SpringModel();
                mModel.setStiffnessAndDamping(tension, friction);
                break;
            default:
                throw new IllegalArgumentException("springType must be one of the TYPE_SPRING, TYPE_DURATION, TYPE_REBOUND constants!");
        }

        // Both setters clear mIsReady, so the first getInterpolation initialises the spring state.
        setStartValue(startValue);
        setEndValue(endValue);
        mIsReady = false;
        mDurationScale = 0;
    }

    /**
     * Returns milliseconds: while running, the model's period plus the envelope decay time.
     * Otherwise it returns the time for the envelope to reach 1/1000, or 0 for an invalid or
     * missing model.
     */
    private float estimateDuration() {
        if (mModel != null) {
            if (mModel.isRunning()) {
                long startTime = mModel.getPeriodMillis();
                float dampingRatio = mModel.getSavedDampingRatio();
                float angularFrequency = mModel.getNaturalFrequency();
                float dampedFrequency = (float) Math.sqrt(1 - dampingRatio * dampingRatio);
                long timeStamp = startTime + (long) (Math.log(1000.0f / dampedFrequency) / (dampingRatio * angularFrequency) * 1000.0);
                return timeStamp;
            } else {
                float dampingRatio = mModel.getDampingRatio();
                float angularFrequency = mModel.getAngularFrequency();
                float duration = 0f;
                if (dampingRatio <= 0 || angularFrequency <= 0) {
                    AnimLog.logError("SpringInterpolator", "Uninitialized spring model");
                    return 0;
                }

                if (dampingRatio < 1) {

                    // Same envelope bound as in seconds, scaled by 1000; zeta = 0.5 and omega =
                    // sqrt(1500) give about 364 ms.
                    duration = (float) Math.sqrt(1 - dampingRatio * dampingRatio);
                    duration = (float) (Math.log(1000.0f / duration) / (dampingRatio * angularFrequency));
                    duration *= 1000;
                    return duration;
                } else if (dampingRatio == 1) {
                    duration = (float) 9.232803 / angularFrequency * 1000;
                    return duration;
                } else {
                    // Overdamped: the slower mode decays at w / (zeta + sqrt(zeta^2 - 1)) and reaches
                    // 1/1000 at ln(1000) times the inverse of that rate, converted to ms.
                    duration = (float) Math.sqrt(dampingRatio * dampingRatio - 1);
                    duration = (float) (Math.log(1000.0f) * (dampingRatio + duration) / angularFrequency);
                    duration *= 1000;
                    return duration;
                }
            }

        }

        AnimLog.logError("SpringInterpolator", "error, estimateDuration is 0");
        return 0;
    }

    private void initInterpolation(float time, boolean reversed) {
        // Skips setup while ready, unless the direction has just flipped.
        if (mIsReady && !mDirectionChanged) {
            return;
        }

        // Throws only when both endpoints are zero.
        if (mStartValue == 0 && mEndValue == 0) {
            throw new IllegalArgumentException("Spring start value and end value are disable.");
        }

        AnimLog.logDebug("SpringInterpolator", "initInterpolation: mStartValue" + mStartValue + ", mEndValue:" + mEndValue + ", mStartVelocity:" + mStartVelocity
                + ", mLastReverse:" + mLastReverse + ", mDirectionChanged:" + mDirectionChanged);
        if (reversed) {
            // On a reversal mid-run the current position is kept, so the spring turns around from
            // where it is; only a fresh start places it at the end value.
            if (!mIsReady) {
                mState.position = mEndValue;
            }
            mTargetValue = mStartValue;
        } else {
            mState.position = mStartValue;
            mTargetValue = mEndValue;
        }

        // On a flip the new target is recorded as pending, so getInterpolation can split the next
        // step across the old and new targets.
        if (mDirectionChanged) {
            mTargetValueWillChangeTo = mTargetValue;
        }

        mState.velocity = mStartVelocity;

        mModel.setOvershootClamping(mOvershootClamping);
        mModel.setFinalPosition(mTargetValue);

        // Replaces the raw start velocity just stored with the value the model resolves from the
        // start value and that velocity.
        mState.velocity = (float) mModel.resolveVelocity(mStartValue, mStartVelocity);

        mPercentDelta = 1 / (mEndValue - mStartValue);
        // Setting mLastFraction to the current time makes the first step after setup zero
        // milliseconds long.
        mLastFraction = time;
        // Estimated only once; later re-initialisations keep the first duration.
        if (mDurationScale == 0) {
            mDurationScale = estimateDuration();
        }
        mIsReady = true;
    }

    public boolean isSettled() {
        return mModel.isAtRest(mState.position, mState.velocity);
    }

    public SpringInterpolator setEndValue(float endValue) {
        mEndValue = endValue;
        mIsReady = false;
        return this;
    }

    public SpringInterpolator setStartValue(float value) {
        mStartValue = value;
        mIsReady = false;
        return this;
    }

    @Override
    public float getInterpolation(float time) {
        // Determine whether reverse the direction of animation.
        boolean reversed = false;
        // Only a decrease strictly inside (0, 1) counts as reverse; the endpoints never set it.
        if (time > 0 && time < 1 && time < mLastFraction) {
            reversed = true;
        }
        mDirectionChanged = (reversed != mLastReverse);
        mLastReverse = reversed;
        initInterpolation(time, reversed);
        // The step is the fraction change times the total duration; for example, 0.1 of 364 ms
        // gives 36 ms.
        long dt = (long) (Math.abs(time - mLastFraction) * mDurationScale);
        mLastFraction = time;

        // Once settled, the position snaps to the model's final position with zero velocity.
        if (isSettled()) {
            mState.position = mModel.getFinalPosition();
            mState.velocity = 0;
        } else {
            if (mTargetValueWillChangeTo != Float.MAX_VALUE) {
                // A pending retarget splits the step: half toward the old target, then half toward
                // the new one. For example, 36 ms becomes two steps of 18 ms.
                SpringState reverseState = mModel.updateAtTime(mState.position, mState.velocity, dt / 2);
                mModel.setFinalPosition(mTargetValueWillChangeTo);
                mTargetValueWillChangeTo = Float.MAX_VALUE;
                mState = mModel.updateAtTime(reverseState.position, reverseState.velocity, dt / 2);
                // Clamp with mUpperBound and mLowerBound.
                mState.position = Math.min(mState.position, mUpperBound);
                mState.position = Math.max(mState.position, mLowerBound);
            } else {
                mState = mModel.updateAtTime(mState.position, mState.velocity, dt);
                // Clamp with mUpperBound and mLowerBound.
                mState.position = Math.min(mState.position, mUpperBound);
                mState.position = Math.max(mState.position, mLowerBound);
            }
        }

        // Both branches yield the start value at 0 and the end value at 1; clearing mIsReady makes
        // the next call re-initialise.
        if (time <= 0 || time >= 1) {
            mIsReady = false;
            float restValue;
            if (reversed) {
                restValue = time >= 1 ? mEndValue : mStartValue;
            } else {
                restValue = time <= 0 ? mStartValue : mEndValue;
            }
            AnimLog.logDebug("SpringInterpolator", "fraction: " + time + ", Endpoints actual value =" + restValue);
            return restValue;
        }
        if (!mPercentMode) {
            AnimLog.logDebug("SpringInterpolator", "fraction: " + time + ", actual value =" + mState.position);
            return mState.position;
        }
        AnimLog.logDebug("SpringInterpolator", "fraction: " + time + ", percent value =" + (mState.position - mStartValue) * mPercentDelta);
        // Maps the position linearly; for example, position 150 with start 0 and end 200 gives 150
        // * 0.005 = 0.75.
        return (mState.position - mStartValue) * mPercentDelta;
    }

}
