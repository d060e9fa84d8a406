/*
 * Estimates how long a damped spring animation takes to settle. It works from a start value, an
 * end value, an initial velocity and a tension/friction config. start clamps the config and models
 * the motion as ratio·x'' + damping·x' + stiffness·x = 0 for the displacement startValue −
 * endValue. createSolution picks one of three closed-form solution classes from the sign of the
 * discriminant, and each one computes its settle time in its constructor. The inner solutions read
 * the estimator's fields directly (thresholds, stiffness, damping, ratio, sample count), so start
 * sets all of them before createSolution runs. getDuration then reports the result.
 */
package app.spring;

import android.content.Context;
import android.os.SystemClock;

import com.evmerel.widget.common.util.VivoLog;
import com.evmerel.widget.common.util.VivoUtils;

import java.lang.ref.WeakReference;

public class SpringEstimator {
    /**
     * Read only by getThresholdScale; with the default of 1 the constructor sets absVelocity to
     * 0.75.
     */
    public float mass = 1.0f;
    /**
     * Used by the estimators as the bound on |position| that counts as settled.
     */
    public float absVelocity = Float.MIN_VALUE;
    /**
     * Used by the underdamped estimator as the bound on |velocity| at a half-period step.
     */
    public float threshold = Float.MIN_VALUE;
    public float endValue = 0.0f;
    public float startValue = 0.0f;
    public long startTime = 0;
    public float startVelocity = 0.0f;
    public float dampingCoefficient = 15.0f;
    public float stiffness = 800.0f;
    /**
     * Plays the mass term in the equation; start always resets it to 1.
     */
    public float ratio = 1.0f;
    /**
     * Used by solveRange as the number of sample intervals, so the lookup table holds this value
     * plus one entries.
     */
    public float maxDeltaTimeSec = 16.0f;
    /**
     * Null until start runs; getDuration dereferences it, so start must be called first.
     */
    public Solution solution = null;
    public WeakReference<Context> contextRef = null;

    /**
     * Only a weak reference to the context is kept; the refresh rate is looked up again on each
     * start. With the default mass, absVelocity becomes 0.75 and threshold becomes 0.75 × 62.5 =
     * 46.875.
     */
    public SpringEstimator(Context context) {
        this.contextRef = new WeakReference<>(context);
        setAbsVelocity(getThresholdScale());
    }

    public float getThresholdScale() {
        return 0.75f * this.mass;
    }

    /**
     * The velocity threshold is derived from the magnitude, so a negative argument gives the same
     * pair as its absolute value.
     */
    public SpringEstimator setAbsVelocity(float velocity) {
        this.absVelocity = Math.abs(velocity);
        this.threshold = (float) (this.absVelocity * 62.5d);
        return this;
    }

    /**
     * Sets both bounds independently, with no derivation; start relies on this to override the
     * constructor defaults.
     */
    public SpringEstimator setAbsVelocityAndThreshold(float velocity, float threshold) {
        this.absVelocity = Math.abs(velocity);
        this.threshold = threshold;
        return this;
    }

    /**
     * Stiffness is clamped to [1, 999] and damping to [1, 99]. For the default config (176, 26)
     * neither value is clipped.
     */
    public void start(float startValue, float endValue, int startVelocity, SpringConfig springConfig, float absVelocity, float threshold) {
        // This must run before createSolution, because the underdamped estimator's solveRange
        // sizes its sampling from maxDeltaTimeSec.
        updateMaxDeltaTimeSec();

        this.ratio = 1.0f;
        this.stiffness = Math.min(Math.max(1.0f, (float) springConfig.tension), 999.0f);
        this.dampingCoefficient = Math.min(Math.max(1.0f, (float) springConfig.friction), 99.0f);
        this.solution = null;

        this.startValue = startValue;
        this.endValue = endValue;
        this.startVelocity = startVelocity;
        this.startTime = 0L;

        // The thresholds are stored before the solution is built, because the solution
        // constructors read them while estimating duration.
        setAbsVelocityAndThreshold(absVelocity, threshold);

        // Initial displacement is startValue − endValue, so every solution decays toward zero
        // rather than toward endValue. The int velocity is widened to float.
        this.solution = createSolution(this.startValue - this.endValue, this.startVelocity);
        this.startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Tolerance is subtracted from target; all callers here pass 0, so this is just position >
     * target.
     */
    public boolean isPastTarget(float position, float target, float tolerance) {
        return position > target - tolerance;
    }

    /**
     * With the 0 tolerance used by callers, this is position < target.
     */
    public boolean isBelowTarget(float position, float target, float tolerance) {
        return position < target - tolerance;
    }

    /**
     * The -1 sentinel that an estimator sets when it fails maps to a fixed 500. Any other value is
     * multiplied by 1000, so an underdamped duration of 0.3 returns 300.
     */
    public float getDuration() {
        float duration = solution.getDuration();
        if (Float.compare(duration, -1.0f) == 0) {
            return 500.0f;
        }
        return duration * 1000.0f;
    }

    /**
     * Roots of ratio·r² + damping·r + stiffness = 0 decide the case: compare is the sign of
     * damping² − 4·ratio·stiffness. Example: damping 26, stiffness 176 gives 676 − 704 < 0, so the
     * underdamped branch runs.
     */
    public Solution createSolution(float solutionX, float solutionY) {
        boolean underdamped = false;
        float b = this.dampingCoefficient * this.dampingCoefficient;
        float stiffnessTerm = 4.0f * this.ratio * this.stiffness;
        float discriminant = b - stiffnessTerm;
        int compare = Float.compare(b, stiffnessTerm);
        VivoLog.d("SpringEstimateUtils", "compare=" + compare);

        // An exact float equality is needed here; any other value goes to one of the two branches
        // below.
        if (compare == 0) {
            underdamped = true;
        }
        if (underdamped) {
            // The repeated root is −damping/(2·ratio).
            float root = -this.dampingCoefficient / (this.ratio * 2.0f);
            // x(t) = (c1 + c2 * t) * e^(r * t)
            float c1 = solutionX;
            // This comes from x'(0) = c2 + root·c1, which must equal the initial velocity.
            float c2 = solutionY - (c1 * root);
            return new CriticallyDampedSolution(c1, c2, root);

        }

        // Two distinct real roots, r1 < r2 ≤ 0. The coefficients solve c1 + c2 = x0 and r1·c1 +
        // r2·c2 = v0.
        if (compare > 0) {
            float r1 = (float) ((-this.dampingCoefficient - Math.sqrt(discriminant)) / (this.ratio * 2.0f));
            float r2 = (float) ((-this.dampingCoefficient + Math.sqrt(discriminant)) / (this.ratio * 2.0f));

            // y = c1 * e^(r1 * t) + c2 * e^(r2 * t)
            float c2 = (solutionY - (r1 * solutionX)) / (r2 - r1);
            float c1 = solutionX - c2;
            return new OverdampedSolution(c1, c2, r1, r2);
        }


        // The damped angular frequency is sqrt(4·ratio·stiffness − damping²)/(2·ratio). For
        // damping 26 and stiffness 176 this is sqrt(28)/2 ≈ 2.646, with decay rate n = −13.
        float sqrt = (float) (Math.sqrt((double) stiffnessTerm - b) / (this.ratio * 2.0f));
        float n = -this.dampingCoefficient / (this.ratio * 2.0f);
        float x0 = solutionX;
        // The sine coefficient follows from x'(0) = n·x0 + s·c2 = v0.
        float v0 = (solutionY - (x0 * n)) / sqrt;
        // y = e^(n*t)(c1*cos(s*t) + c2*sin(s*t))
        return new UnderdampedSolution(x0, v0, sqrt, n);
    }

    /**
     * Leaves maxDeltaTimeSec unchanged when the context is gone.
     */
    private void updateMaxDeltaTimeSec() {
        VivoLog.d("SpringEstimateUtils", "setMaxDeltaTimeSec");
        if (this.contextRef == null) {
            VivoLog.d("SpringEstimateUtils", "null == mContextWeakReference");
            return;
        }

        Context context = this.contextRef.get();
        if (context == null) {
            VivoLog.d("SpringEstimateUtils", "null == context");
            return;
        }

        // Any level not listed keeps the previous value, which is 16 on a fresh instance.
        switch (VivoUtils.getRefreshRateLevel(context)) {
            case 30:
                this.maxDeltaTimeSec = 33.0f;
                break;
            case 60:
                this.maxDeltaTimeSec = 16.0f;
                break;
            case 72:
                this.maxDeltaTimeSec = 14.0f;
                break;
            case 90:
                this.maxDeltaTimeSec = 11.0f;
                break;
            case 120:
                this.maxDeltaTimeSec = 8.0f;
                break;
            case 144:
                this.maxDeltaTimeSec = 7.0f;
                break;
        }
        VivoLog.d("SpringEstimateUtils", "DELTA_TIME_SEC=" + this.maxDeltaTimeSec);
    }

    /**
     * Models e^(decayRate·t)·(coefficientA·cos(omega·t) + coefficientB·sin(omega·t)). Its duration
     * is found by stepping half periods and then solving within one window.
     */
    private class UnderdampedSolution extends Solution {

        public float coefficientA;
        public float coefficientB;
        public float omega;
        public float decayRate;

        public UnderdampedSolution(float length, float coefficientA, float coefficientB, float coefficientC) {
            this.coefficientA = length;
            this.coefficientB = coefficientA;
            this.omega = coefficientB;
            this.decayRate = coefficientC;
            estimateDuration();
        }

        /**
         * Evaluates the closed form at time index and caches the result in lastPosition.
         */
        @Override
        public float getPosition(float index) {
            float expDamp = (float) Math.pow(Math.E, (this.decayRate * index));
            float value = (this.coefficientA * (float) Math.cos(this.omega * index)) + (this.coefficientB * (float) Math.sin(this.omega * index));
            super.lastPosition = expDamp * value;
            return super.lastPosition;
        }

        /**
         * Applies the product rule to the exponential envelope and the oscillating factor.
         */
        @Override
        public float getVelocity(float index) {
            float expDamp = (float) Math.pow(Math.E, (this.decayRate * index));
            float cosVal = (float) Math.cos(this.omega * index);
            float sinVal = (float) Math.sin(this.omega * index);
            super.lastVelocity = ((this.coefficientA * cosVal) + (this.coefficientB * sinVal)) * (this.decayRate * expDamp) + ((this.coefficientB * this.omega * cosVal) - (this.omega * this.coefficientA * sinVal)) * expDamp;
            return super.lastVelocity;
        }

        @Override
        public float getDuration() {
            return super.duration;
        }


        /**
         * Called from the constructor, so duration is ready as soon as createSolution returns.
         */
        public final void estimateDuration() {

            VivoLog.d("SpringEstimateUtils", "Solution3 doEstimateDuration");
            // These are the damping ratio ζ and sqrt(stiffness/ratio). dVal = sqrt(1 −
            // ζ²)·sqrt(stiffness/ratio) equals omega, and t is the half period π/dVal.
            float damping = (float) Math.sqrt((dampingCoefficient * dampingCoefficient) / (4.0f * ratio * stiffness));
            float sqrtValue = (float) Math.sqrt(stiffness / ratio);
            float dVal = (float) Math.sqrt(1 - (damping * damping)) * sqrtValue;
            float t = ((float) Math.PI) / dVal;
            // When both coefficients are zero, for example start equals end with zero velocity,
            // 0/0 gives NaN and the duration is reported as 0.
            float c1c2Atan = (float) Math.atan(this.coefficientB / this.coefficientA);
            if (Float.isNaN(c1c2Atan)) {
                super.duration = 0.0f;
                return;
            }

            // The angle π/2 + atan(B/A) puts x0 where the oscillating factor crosses zero. Taking
            // it modulo π keeps this the first such time within one half period.
            float cos = (float) Math.acos(0.0);
            float x0 = (cos + c1c2Atan) % ((float) Math.PI);
            x0 /= this.omega;

            float y = getVelocity(x0);
            float i = 0.0f;

            // The angle makes tan(omega·t − φ) equal n/omega, which is where the position
            // derivative vanishes, so xi is a position extremum.
            float itanVal = ((float) Math.atan(dVal / (sqrtValue * damping)));
            float xi = (cos + itanVal + c1c2Atan) % ((float) Math.PI);
            xi /= dVal;
            VivoLog.d("SpringEstimateUtils", "tx0=" + x0 + " , ti=" + xi);

            // Step by half periods until the velocity extremum falls within the threshold.
            int line = 0;
            // Advances x0, xi and the window start i together by one half period until |velocity|
            // at x0 drops to threshold or below. After 999 steps it gives up.
            while (!(Math.abs(y) <= threshold)) {

                line++;
                if (line > 999.0f) {
                    break;
                }

                x0 += t;
                y = getVelocity(x0);
                i += t;
                xi += t;
            }

            // The -1 sentinel makes getDuration fall back to 500.
            if (line >= 999.0f) {
                super.duration = -1.0f;
                return;
            }

            // When the extremum xi is reached before the zero crossing x0, the half period after
            // xi is solved. Otherwise the half period ending at xi is solved, clamped at 0.
            if ((i <= xi && xi < x0) || i == x0) {
                super.duration = solveRange(xi, xi + t);
                VivoLog.d("SpringEstimateUtils", "res=" + super.duration);
            } else if (i < x0 && x0 < xi) {
                super.duration = solveRange(Math.max(0.0f, xi - t), xi);
            } else {
                super.duration = -1.0f;
            }
        }
    }

    /**
     * Sum of two decaying exponentials. Duration is found from the inflection point followed by
     * Newton steps on position.
     */
    private class OverdampedSolution extends Solution {

        public float coefficientA;
        public float coefficientB;
        public float rate1;
        public float rate2;

        public OverdampedSolution(float coefficientA, float coefficientB, float rate1, float rate2) {
            VivoLog.d("SpringEstimateUtils", "Solution2 c1=" + coefficientA + " , c2=" + coefficientB + " , r1=" + rate1 + " , r2=" + rate2);
            this.coefficientA = coefficientA;
            this.coefficientB = coefficientB;
            this.rate1 = rate1;
            this.rate2 = rate2;
            estimateDuration();
        }

        @Override
        public float getPosition(float x) {
            float exp1 = (float) Math.pow(Math.E, this.rate1 * x);
            float exp2 = (float) Math.pow(Math.E, this.rate2 * x);
            super.lastPosition = (this.coefficientA * exp1) + (this.coefficientB * exp2);
            return super.lastPosition;
        }

        @Override
        public float getVelocity(float x) {
            float exp1 = (float) Math.pow(Math.E, this.rate1 * x);
            float exp2 = (float) Math.pow(Math.E, this.rate2 * x);
            super.lastVelocity = (this.coefficientA * this.rate1 * exp1) + (this.coefficientB * this.rate2 * exp2);
            return super.lastVelocity;
        }

        @Override
        public float getDuration() {
            return super.duration;
        }


        public final void estimateDuration() {
            VivoLog.d("SpringEstimateUtils", "Solution2 doEstimateDuration");
            // Equating the two terms of the second derivative gives x0 = (ln|c1·r1²| −
            // ln|c2·r2²|)/(r2 − r1), the time where acceleration is zero.
            float aExp = (float) Math.log(Math.abs(this.coefficientA * this.rate1 * this.rate1));
            float bExp = (float) Math.log(Math.abs((-this.coefficientB) * this.rate2 * this.rate2));
            float x0 = (aExp - bExp) / (this.rate2 - this.rate1);
            int line = 0;
            boolean needCheck = true;
            // A negative, infinite or NaN inflection time makes the search start from 0 and skips
            // the halving pass.
            if (x0 < 0.0f || Float.isInfinite(x0) || Float.isNaN(x0)) {
                x0 = 0.0f;
                needCheck = false;
            }

            if (needCheck) {
                float position = getPosition(x0);

                int i = 0;
                // While |position| is already under absVelocity, x0 is halved to move the starting
                // point earlier. After 999 halvings the nearly zero x0 is taken as the duration.
                while (isBelowTarget(Math.abs(position), absVelocity, 0.0f)) {
                    i++;
                    if (i > 999.0f) {
                        break;
                    }
                    x0 = (x0 + 0.0f) / 2.0f;
                    position = getPosition(x0);
                }

                if (i > 999.0f) {
                    super.duration = x0;
                    return;
                }
            }

            // Newton's method on position = 0 runs until |position| ≤ absVelocity. A step that
            // lands at a negative or non-finite time reports 0, and more than 999 steps reports
            // -1.
            while (true) {
                float x1 = getPosition(x0);
                float x2 = getVelocity(x0);
                if (!isPastTarget(Math.abs(x1), absVelocity, 0.0f)) {
                    break;
                }

                line++;
                if (line > 999.0f) {
                    break;
                }
                // Newton step
                x0 -= (x1 / x2);
                if (x0 < 0.0f || Float.isNaN(x0) || Float.isInfinite(x0)) {
                    super.duration = 0.0f;
                    return;
                }
            }

            if (line > 999.0f) {
                super.duration = -1.0f;
                return;
            }

            super.duration = x0;
        }
    }

    /**
     * Models (coefficientA + coefficientB·t)·e^(rate·t) and estimates duration the same way as the
     * overdamped case.
     */
    private class CriticallyDampedSolution extends Solution {

        public float coefficientA;
        public float coefficientB;
        public float rate;

        public CriticallyDampedSolution(float coefficientA, float coefficientB, float rate) {
            VivoLog.d("SpringEstimateUtils", "Solution3 c1=" + coefficientA + " , c2=" + coefficientB + " , r=" + rate);
            this.coefficientA = coefficientA;
            this.coefficientB = coefficientB;
            this.rate = rate;
            estimateDuration();
        }

        @Override
        public float getPosition(float y) {
            //y = e^(n*t)(c1 + c2*x)
            super.lastPosition = (float) (Math.pow(Math.E, (this.rate * y)) * (this.coefficientA + (this.coefficientB * y)));
            return super.lastPosition;
        }

        @Override
        public float getVelocity(float y) {
            float exp = (float) Math.pow(Math.E, this.rate * y);
            super.lastVelocity = (this.coefficientB * exp) + ((y * this.coefficientB + this.coefficientA) * this.rate * exp);
            return super.lastVelocity;
        }

        @Override
        public float getDuration() {
            return super.duration;
        }

        public final void estimateDuration() {
            // Setting the second derivative e^(rt)·(2r·c2 + r²·(c1 + c2·t)) to zero gives t = −2/r
            // − c1/c2. A c2 of 0 yields a non-finite value, which the next check replaces with 0.
            float x0 = (-((this.coefficientB * 2.0f / this.rate) + this.coefficientA)) / this.coefficientB;
            int line = 0;
            boolean needCheck = true;
            if (x0 < 0.0f || Float.isInfinite(x0) || Float.isNaN(x0)) {
                x0 = 0.0f;
                needCheck = false;
            }

            if (needCheck) {
                float pos = getPosition(x0);

                int i = 0;
                // This halves toward 0 while |position| is below absVelocity, with the same 999
                // cap as the overdamped version.
                while (isBelowTarget(Math.abs(pos), absVelocity, 0.0f)) {
                    i++;
                    if (i > 999.0f) {
                        break;
                    }
                    x0 = (x0 + 0.0f) / 2.0f;
                    pos = getPosition(x0);
                }

                if (i > 999.0f) {
                    super.duration = x0;
                    return;
                }
            }

            // The Newton loop stops once |position| ≤ absVelocity; overshooting before 0 or a
            // non-finite step gives duration 0.
            while (true) {
                float pos = getPosition(x0);
                float vel = getVelocity(x0);
                if (!isPastTarget(Math.abs(pos), absVelocity, 0.0f)) {
                    break;
                }
                line++;
                if (line > 999.0f) {
                    break;
                }
                x0 -= pos / vel;
                if (x0 < 0.0f || Float.isNaN(x0) || Float.isInfinite(x0)) {
                    super.duration = 0.0f;
                    return;
                }
            }

            if (line > 999.0f) {
                super.duration = -1.0f;
            } else {
                super.duration = x0;
            }
        }
    }

    /**
     * Base class that holds the duration and the last evaluated values. It also provides the
     * sampled root search used by the underdamped estimator.
     */
    private abstract class Solution {
        public float initialValue = 0.0f;
        public float lastVelocity = 0.0f;
        public float duration = 0.0f;
        public float lastPosition = 0.0f;
        /**
         * The sample buffer is replaced by a larger one in solveRange when needed and is never
         * shrunk, so it is reused across calls.
         */
        public float[] lookupTable = new float[17];

        public abstract float getDuration();

        public abstract float getPosition(float time);

        public abstract float getVelocity(float startVelocity);

        public Solution() {
        }

        /**
         * Samples position across [range1, range2], finds the first adjacent pair straddling
         * +absVelocity or −absVelocity, and interpolates a crossing time. It then refines that
         * time with Newton steps. Returns range1 when no pair straddles either bound, or -1 after
         * 999 Newton steps.
         */
        public float solveRange(float range1, float range2) {
            float tol = getMaxDeltaTimeSec(SpringEstimator.this);
            // With the default 16 intervals, the 17 samples fill the initial array exactly; a
            // value of 33 would grow it to 34.
            float delta = (range2 - range1) / tol;
            if (this.lookupTable.length < (int) tol + 1) {
                this.lookupTable = new float[(int) tol + 1];
            }

            for (int i = 0; i < this.lookupTable.length; i++) {
                this.lookupTable[i] = getPosition(range1 + (i * delta));
            }

            float allowableError = absVelocity;
            boolean hasSolution = false;
            for (int i = 1; i < this.lookupTable.length; i++) {
                float y = this.lookupTable[i - 1] - absVelocity;
                float y2 = this.lookupTable[i] - absVelocity;
                // A negative product means the shifted samples change sign, so the curve crosses
                // +absVelocity between them.
                if (y * y2 < 0.0f) {
                    allowableError = absVelocity;
                    hasSolution = true;
                    break;
                }
                // This tests the same sign change against −absVelocity; the sign of allowableError
                // records which bound was crossed.
                if ((this.lookupTable[i] + absVelocity) * (this.lookupTable[i - 1] + absVelocity) < 0.0f) {
                    allowableError = -absVelocity;
                    hasSolution = true;
                    break;
                }
            }

            if (!hasSolution) {
                return range1;
            }

            float x2 = range2;
            float x1 = interpolateRoot(allowableError, range1, range2);

            // Narrow the sampled range while the crossing is still inside the threshold.
            while (Math.abs(getPosition(x1)) < absVelocity && x2 - x1 >= 0.0625f) {
                float xNext = x1;
                delta = (x1 - range1) / getMaxDeltaTimeSec(SpringEstimator.this);

                for (int i = 0; i < this.lookupTable.length; i++) {
                    this.lookupTable[i] = getPosition(range1 + (i * delta));
                }

                x2 = xNext;
                x1 = interpolateRoot(allowableError, range1, xNext);
            }

            // The final polish uses Newton steps on position toward zero until |position| ≤
            // absVelocity; x counts the steps for checkIterations.
            float pos = getPosition(x1);
            float vel = getVelocity(x1);

            int x = 0;
            while (true) {
                if (Math.abs(pos) <= absVelocity) {
                    break;
                } else if (x >= 999.0f) {
                    x++;
                    break;
                } else {
                    x1 -= pos / vel;
                    pos = getPosition(x1);
                    vel = getVelocity(x1);
                    x++;
                }
            }

            return checkIterations(x, x1);
        }

        // Linearly interpolates where the sampled positions cross the given value.
        private float interpolateRoot(float range, float start, float startVelocity) {
            // Direction comes from the velocity at the midpoint, and the scan returns the first
            // sample that reaches range in that direction.
            float tol = getMaxDeltaTimeSec(SpringEstimator.this);
            float delta = (startVelocity - start) / tol;

            VivoLog.d("SpringEstimateUtils", "delta=" + delta);


            float midVelocity = getVelocity((start + startVelocity) / 2.0f);

            boolean movingUp = midVelocity > 0.0f;

            for (int i = 1; i < this.lookupTable.length; i++) {
                float mVel = this.lookupTable[i] - this.lookupTable[i - 1];
                if (movingUp && !(this.lookupTable[i] < range)) {
                    // Interpolates linearly between samples i−1 and i. Example: samples 0.5 and
                    // 1.0 at i = 3, range 0.75, delta 0.1 and start 0 give (0.25/0.5 + 2)·0.1 =
                    // 0.25. A flat step returns the time of sample i−1.
                    return mVel != 0.0f ? ((range - this.lookupTable[i - 1]) / mVel + (i - 1)) * delta + start : (i - 1) * delta + start;
                }
                if (!movingUp && !(this.lookupTable[i] > range)) {
                    // The same interpolation applies going downward. Samples 1.0 and 0.5 at i = 3
                    // with range 0.75 give 3 − (−0.25/−0.5) = 2.5, which is 0.25 with delta 0.1.
                    return mVel != 0.0f ? (i - (this.lookupTable[i] - range) / mVel) * delta + start : (i - 1) * delta + start;
                }
            }

            // If no sample reaches range, the end of the range is returned.
            return startVelocity;
        }

        /**
         * More than 999 iterations maps to the -1 sentinel.
         */
        private float checkIterations(int iterations, float result) {
            return iterations <= 999.0f ? result : -1.0f;
        }
    }

    /**
     * Static accessor that the inner solution classes use to read the refresh-based sample count.
     */
    public static float getMaxDeltaTimeSec(SpringEstimator estimator) {
        return estimator.maxDeltaTimeSec;
    }
}
