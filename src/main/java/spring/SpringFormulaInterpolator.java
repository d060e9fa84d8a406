/*
 * Computes spring positions in closed form for an Android interpolator. The constructors turn one
 * of three parameter styles into a natural frequency and a damping ratio. prepareSpring derives
 * the displacement, the damped frequency or overdamped roots, and a duration in seconds.
 * getInterpolation then maps the input fraction to elapsed seconds and evaluates the overdamped,
 * critical or underdamped solution around endValue. Values for fractions strictly between 0 and 1
 * are memoised in valueCache. A call at 0 or 1 returns the exact endpoint, clears the cache and
 * resets isInitialized, so the next call prepares the spring again.
 */
package spring;

import android.view.animation.Interpolator;

import animation.util.AnimLog;
import animation.util.SpringMath;

import java.util.HashMap;

/**
 * Interpolator based on the spring motion model.
 */
public class SpringFormulaInterpolator implements Interpolator {

    private static final String TAG = "SpringFormulaInterpol";

    /**
     * Defaults of 0 and 1 make the output a plain fraction unless the five-argument constructor
     * supplies other endpoints.
     */
    private float startValue = 0;
    private float endValue = 1;

    // Physics.
    private float displacement = Float.MAX_VALUE;

    /**
     * Read as value units per second when velocityPrecise is true; otherwise prepareSpring
     * multiplies it by the displacement.
     */
    private float initialVelocity = 0;
    private boolean velocityPrecise = true;
    /**
     * The direction of animation. 1 for positive movement direction, -1 for negative movement direction.
     */
    private int displacementSign = 1;

    /**
     * Current animated value.
     */
    private float currentValue = Float.MAX_VALUE;
    /**
     * Current animated velocity.
     */
    private float currentVelocity = Float.MAX_VALUE;
    /**
     * Only setRestThresholdScale changes this, and it recomputes both rest thresholds at the same
     * time.
     */
    private float restThresholdScale = 1;
    /**
     * Guards prepareSpring so the derived values are computed once per animation run; endpoint
     * calls in getInterpolation clear it.
     */
    private boolean isInitialized = false;
    /**
     * Keyed by input fraction, so repeated calls with the same fraction return the stored value
     * without re-solving or touching currentValue and currentVelocity.
     */
    private HashMap<Float, Float> valueCache = new HashMap<Float, Float>();

    /**
     * Whether the snapshot of the running spring parameters has been taken.
     */
    private boolean snapshotCaptured = false;

    /**
     * The natural angular frequency of the spring.
     */
    private float naturalFrequency = (float) Math.sqrt(1500);

    /**
     * The ratio of damping coeffcient to damping critical value.
     */
    private float dampingRatio = 0.5f;
    /**
     * Spring duration(unit: second).
     */
    private float cachedDuration = 0;
    /**
     * Float.MAX_VALUE marks "not yet estimated"; computeRoots and computeDuration replace it with
     * estimateSettlingTime, and only while isRunning is true.
     */
    private float settlingTime = Float.MAX_VALUE;

    /**
     * computeRoots, captureSnapshot and the running branch of computeDuration act only while this
     * is true; updateRunningState clears it when the configured dampingRatio is at least 1.
     */
    private boolean isRunning = false;

    /**
     * Parameters of the running spring used by computeRoots, starting from the same defaults as
     * naturalFrequency and dampingRatio.
     */
    private float angularFrequency = (float) Math.sqrt(1500);
    private float currentDampingRatio = 0.5f;
    private float overdampedRoot1;
    private float overdampedRoot2;
    /**
     * Holds the damped angular frequency omega * sqrt(1 - zeta^2) of the running spring, which
     * captureSnapshot copies into snapshotDampedFrequency.
     */
    private float dampedAmplitude;
    /**
     * Roots and damped frequency derived from the configured naturalFrequency and dampingRatio in
     * prepareSpring.
     */
    private float rootOne;
    private float rootTwo;
    private float dampedFrequency;
    /**
     * The solvers read these snapshot values. prepareSpring seeds them from the configured spring,
     * and captureSnapshot may later replace them with the running-spring values.
     */
    private float frequencySnapshot;
    private float dampingSnapshot;
    private float snapshotRoot1;
    private float snapshotRoot2;
    private float snapshotDampedFrequency;

    /**
     * With the default scale of 1 the thresholds are 0.75 and 46.875.
     */
    private float restVelocityThreshold = 0.75f * restThresholdScale;
    private float restDisplacementThreshold = 62.5f * restVelocityThreshold;

    /**
     * Tolerance used by isNear, mainly to test the 0 and Float.MAX_VALUE sentinels.
     */
    private static final float VALUE_THRESHOLD = 1e-6f;

    /**
     * Create a spring interpolator with specified values for tension and friction.
     */
    public SpringFormulaInterpolator(float tension, float friction, int type) {
        // Every branch ends with a natural frequency (rad/s) in naturalFrequency and a damping
        // ratio in dampingRatio; any other type throws.
        switch (type) {
            case 1: // duration
                if (tension <= 0) {
                    throw new IllegalArgumentException("duration constant must be positive.");
                }
                if (friction < 0) {
                    throw new IllegalArgumentException("bounce must be non-negative");
                }

                // The duration style takes friction as a bounce amount for the damping and then
                // derives the frequency from the duration and that damping, so the two lines must
                // stay in this order.
                dampingRatio = SpringMath.reciprocalOfOnePlus(friction);
                naturalFrequency = SpringMath.durationToDecay(tension, dampingRatio);
                break;
            case 2: // rebound
                if (tension <= 0) {
                    throw new IllegalArgumentException("tension constant must be positive.");
                }
                if (friction < 0) {
                    throw new IllegalArgumentException("friction must be non-negative");
                }

                naturalFrequency = SpringMath.squareRoot(tension);
                dampingRatio = SpringMath.computeDamping(tension, friction);
                break;
            case 0: // spring
                if (tension <= 0) {
                    throw new IllegalArgumentException("Spring stiffness constant must be positive.");
                }
                if (friction < 0) {
                    throw new IllegalArgumentException("Damping ratio must be non-negative");
                }

                // Stiffness k gives omega = sqrt(k); for example k = 1500 gives about 38.73 rad/s,
                // the same as the field defaults.
                naturalFrequency = (float) Math.sqrt(tension);
                dampingRatio = friction;
                break;
            default:
                throw new IllegalArgumentException("springType must be one of the TYPE_SPRING, TYPE_DURATION, TYPE_REBOUND constants!");
        }

        // Clears the cached duration and settling estimate so the next prepareSpring recomputes
        // them from the new parameters.
        isInitialized = false;
        cachedDuration = 0;
        settlingTime = Float.MAX_VALUE;
    }

    /**
     * Create a spring interpolator with a start and end value and specified values for tension and friction.
     */
    public SpringFormulaInterpolator(float startValue, float endValue, float tension, float friction, int type) {
        // Validation and conversion happen in the three-argument constructor; only the endpoints
        // are added here.
        this(tension, friction, type);
        this.startValue = startValue;
        this.endValue = endValue;

        isInitialized = false;
        cachedDuration = 0;
        settlingTime = Float.MAX_VALUE;
    }

    /**
     * Treats two NaNs as equal, uses exact equality so equal infinities match, and otherwise
     * compares the absolute difference with the absolute threshold; for example, 0.5 and 0.5000005
     * differ by 5e-7 < 1e-6, so they count as equal.
     */
    private static boolean isApproximatelyEqual(float first, float second, float threshold) {
        if (Float.isNaN(first) && Float.isNaN(second)) {
            return true;
        }

        if (Float.isNaN(first) || Float.isNaN(second)) {
            return false;
        }

        if (first == second) {
            return true;
        }

        return Math.abs(first - second) < Math.abs(threshold);
    }

    private static boolean isNear(float first, float second) {
        return isApproximatelyEqual(first, second, VALUE_THRESHOLD);
    }

    /**
     * Returns half the period of the damped oscillation of the configured spring.
     */
    private float estimateSettlingTime() {
        // Squares omega, subtracts omega^2 * zeta^2 to get the squared damped frequency, and
        // returns pi over its root. For omega = sqrt(1500) and zeta = 0.5: 1500 - 375 = 1125, root
        // about 33.54, result about 0.094 s. At zeta = 1 the root is 0, so the division gives
        // infinity.
        float damping = naturalFrequency * naturalFrequency;
        float dampingBase = damping * dampingRatio * dampingRatio;
        float dampedFreq = damping - dampingBase;
        return (float) (Math.PI / Math.sqrt(dampedFreq));
    }

    /**
     * underdamp
     */
    private void solveUnderdamped(float time) {
        // zeta * omega is the decay rate of the envelope e^(-zeta*omega*t) computed next.
        float coSnapshot = dampingSnapshot * frequencySnapshot;
        float force = (float) Math.pow(Math.E, -coSnapshot * time);
        float cos = (float) Math.cos(snapshotDampedFrequency * time);
        float sin = (float) Math.sin(snapshotDampedFrequency * time);
        // The sine coefficient (zeta*omega*x0 + v0) / omega_d makes the initial velocity match; at
        // t = 0 the position is endValue - displacement, which equals startValue.
        float temp2 = 1.0f / snapshotDampedFrequency * (coSnapshot * displacement + initialVelocity);
        currentValue = endValue - (displacement * cos + temp2 * sin) * force;

        // The velocity is stored for isAtRest, which reads it on the next uncached call.
        currentVelocity = -frequencySnapshot * displacement * dampingSnapshot
                + force * (-snapshotDampedFrequency * displacement * sin + snapshotDampedFrequency * temp2 * cos);
    }

    /**
     * overdamp
     */
    private void solveOverdamped(float time) {
        // The two coefficients sum to displacement, so at t = 0 the value is endValue -
        // displacement = startValue; both roots are negative, so each exponential term decays.
        float overdampedCoSnapshot = (displacement * snapshotRoot2 - initialVelocity) / (snapshotRoot2 - snapshotRoot1);
        float overdampedCoTwo = displacement - (snapshotRoot2 * displacement - initialVelocity) / (snapshotRoot2 - snapshotRoot1);

        currentValue = (float) (endValue - overdampedCoTwo * Math.pow(Math.E, snapshotRoot2 * time) - overdampedCoSnapshot * Math.pow(Math.E, snapshotRoot1 * time));
        currentVelocity = (float) ((overdampedCoTwo * snapshotRoot2 * Math.pow(Math.E, snapshotRoot2 * time)) + (overdampedCoSnapshot * snapshotRoot1 * Math.pow(Math.E,
                snapshotRoot1 * time)));
    }

    /**
     * critical damp
     */
    private void solveCriticallyDamped(float time) {
        // Uses the repeated root -omega: position endValue - e^(-omega*t) * (x0 + t*(v0 +
        // omega*x0)), which again starts at startValue.
        float force = (float) Math.pow(Math.E, -frequencySnapshot * time);
        float v1 = initialVelocity + frequencySnapshot * displacement;
        float v2 = displacement + time * v1;
        currentValue = endValue - force * v2;
        currentVelocity = force * v2 * -frequencySnapshot + v1 * force;
    }

    /**
     * Switches the solvers to the running-spring parameters once the elapsed time passes
     * settlingTime. snapshotCaptured blocks a second copy until computeRoots re-arms it.
     */
    private void captureSnapshot(float time) {
        if (isRunning && !snapshotCaptured && time > settlingTime) {
            frequencySnapshot = angularFrequency;
            dampingSnapshot = currentDampingRatio;
            snapshotRoot1 = overdampedRoot1;
            snapshotRoot2 = overdampedRoot2;
            snapshotDampedFrequency = dampedAmplitude;
            snapshotCaptured = true;
        }
    }

    /**
     * Runs only while the spring is running. It fills settlingTime lazily and computes the roots
     * for zeta > 1 or the damped frequency for 0 <= zeta < 1. Other ratios leave the previous
     * values in place.
     */
    private void computeRoots() {
        if (!isRunning) {
            return;
        }

        if (isNear(settlingTime, Float.MAX_VALUE)) {
            settlingTime = estimateSettlingTime();
        }

        if (currentDampingRatio > 1) {
            overdampedRoot1 = (float) (-currentDampingRatio * angularFrequency + angularFrequency * Math.sqrt(currentDampingRatio * currentDampingRatio - 1));
            overdampedRoot2 = (float) (-currentDampingRatio * angularFrequency - angularFrequency * Math.sqrt(currentDampingRatio * currentDampingRatio - 1));
        } else if (currentDampingRatio >= 0 && currentDampingRatio < 1) {
            dampedAmplitude = (float) (angularFrequency * Math.sqrt(1 - currentDampingRatio * currentDampingRatio));
        }

        // Re-arms captureSnapshot for the roots just computed.
        snapshotCaptured = false;
    }

    private void updateRunningState() {
        if (!isRunning) {
            return;
        }

        // Running continues only for a configured ratio below 1; any other ratio stops it.
        if (dampingRatio < 1) {
            return;
        }

        isRunning = false;
    }

    /**
     * Creates a estimation of the spring's duration using an analytical solution.
     */
    private float computeDuration() {
        // Result is in seconds: the time for the decaying envelope to fall to about 1/1000 of the
        // displacement, plus settlingTime while running.
        float duration;
        if (isRunning) {
            if (isNear(settlingTime, Float.MAX_VALUE)) {
                settlingTime = estimateSettlingTime();
            }

            float dampedFrequency = (float) Math.sqrt(1 - currentDampingRatio * currentDampingRatio);
            duration = (float) (Math.log(1000.0f / dampedFrequency) / (currentDampingRatio * angularFrequency));
            duration = settlingTime + duration;
        } else {
            // Returns 0 for a non-positive ratio or frequency; since 0 is also the "not computed"
            // sentinel, getDuration retries on every call.
            if (dampingRatio <= 0 || naturalFrequency <= 0) {
                AnimLog.logError(TAG, "Uninitialized spring model");
                return 0;
            }

            if (dampingRatio < 1) {
                // The envelope e^(-zeta*omega*t) / sqrt(1 - zeta^2) reaches 1/1000 at ln(1000 /
                // sqrt(1 - zeta^2)) / (zeta*omega). For zeta = 0.5 and omega = sqrt(1500) that is
                // 7.05 / 19.36, about 0.364 s.
                duration = (float) Math.sqrt(1 - dampingRatio * dampingRatio);
                duration = (float) (Math.log(1000.0f / duration) / (dampingRatio * naturalFrequency));
            } else if (dampingRatio == 1) {
                // The critically damped case divides a fixed constant by omega.
                duration = (float) 9.232803 / naturalFrequency;
            } else {
                // An overdamped spring is estimated from its slower exponential term decaying to
                // 1/1000.
                duration = (float) (Math.log(1000.0f) / (dampingRatio * naturalFrequency
                        - naturalFrequency * Math.sqrt(dampingRatio * dampingRatio - 1)));
            }
        }

        return duration;
    }

    /**
     * Converts seconds to milliseconds, so the 0.364 s example above returns about 364.
     */
    public float getDuration() {
        if (isNear(cachedDuration, 0)) {
            cachedDuration = computeDuration();
        }

        return cachedDuration * 1000;
    }

    public void prepareSpring() {
        if (isInitialized) {
            return;
        }

        // Throws only when both endpoints are Float.MAX_VALUE; one such endpoint alone is
        // accepted.
        if (startValue == Float.MAX_VALUE && endValue == Float.MAX_VALUE) {
            throw new IllegalArgumentException("Spring start value and end value are disable.");
        }
        // Values cached under the previous parameters or endpoints would otherwise be returned for
        // the new run.
        if (valueCache != null) {
            valueCache.clear();
        }
        if (dampingRatio > 1) {
            rootOne = (float) (-dampingRatio * naturalFrequency + naturalFrequency * Math.sqrt(dampingRatio * dampingRatio - 1));
            rootTwo = (float) (-dampingRatio * naturalFrequency - naturalFrequency * Math.sqrt(dampingRatio * dampingRatio - 1));
        } else if (dampingRatio >= 0 && dampingRatio < 1) {
            dampedFrequency = (float) (naturalFrequency * Math.sqrt(1 - dampingRatio * dampingRatio));
        }

        // x0 = endValue - startValue; each solver subtracts its decayed form from endValue.
        displacement = endValue - startValue;
        currentValue = startValue;


        if (isNear(cachedDuration, 0)) {
            cachedDuration = computeDuration();
        }

        // The snapshots start from the configured spring so the solvers have parameters before any
        // captureSnapshot.
        frequencySnapshot = naturalFrequency;
        dampingSnapshot = dampingRatio;
        snapshotRoot1 = rootOne;
        snapshotRoot2 = rootTwo;
        snapshotDampedFrequency = dampedFrequency;

        // updateRunningState runs first so that a spring it stops skips computeRoots.
        updateRunningState();
        computeRoots();

        if (initialVelocity != 0) {
            // With zero displacement a relative velocity cannot be scaled, so only a precise
            // velocity is allowed.
            if (displacement == 0) {
                if (!velocityPrecise) {
                    throw new IllegalStateException("Error: displacement is 0, startVelocity must be precise!");
                }
            } else {
                displacementSign = displacement >= 0 ? 1 : -1;
                if (!velocityPrecise) {
                    // Converts a relative velocity to units per second; for example, 2 with
                    // displacement -100 becomes -200.
                    initialVelocity = initialVelocity * displacement;
                }
            }
        }

        isInitialized = true;
    }

    /**
     * Does not reset isInitialized; the new thresholds apply from the next isAtRest check.
     */
    public void setRestThresholdScale(float scale) {
        this.restThresholdScale = scale;
        restVelocityThreshold = 0.75f * scale;
        restDisplacementThreshold = 62.5f * restVelocityThreshold;
    }

    public boolean isAtRest() {
        // Reads currentVelocity and currentValue left by the previous solve; the initial
        // Float.MAX_VALUE velocity keeps the first call from counting as at rest.
        return Math.abs(currentVelocity) < restDisplacementThreshold && Math.abs(endValue - currentValue) < restVelocityThreshold;
    }

    @Override
    public float getInterpolation(float time) {
        // Returns at once after the first call of a run, because isInitialized stays true until an
        // endpoint call.
        prepareSpring();

        if (valueCache.containsKey(time)) {
            float cacheValue = valueCache.get(time);
            AnimLog.logDebug(TAG, "fraction: " + time + ", cache value =" + cacheValue);
            return cacheValue;
        }

        // At rest the last position is kept and only the velocity is zeroed.
        if (isAtRest()) {
            currentVelocity = 0.0f;
        } else {
            // Scales the fraction by the duration in seconds; for example, 0.5 * 0.364 gives 0.182
            // s.
            float elapsed = cachedDuration * time;

            // Taking the snapshot before solving lets this same frame use the running parameters
            // once settlingTime has passed.
            captureSnapshot(elapsed);
            // The solver is chosen by the configured dampingRatio, not by the snapshot ratio.
            if (dampingRatio > 1) {
                solveOverdamped(elapsed);
            } else if (dampingRatio == 1) {
                solveCriticallyDamped(elapsed);
            } else {
                solveUnderdamped(elapsed);
            }
        }

        AnimLog.logDebug(TAG, "getInterpolation: " + time + ", value: " + currentValue + ", velocity " + currentVelocity);

        // At the endpoints, reset and return the exact start or end value.
        if (time <= 0 || time >= 1) {
            // Resets so the next run re-prepares with fresh derived values and an empty cache.
            isInitialized = false;
            valueCache.clear();

            float restValue = time <= 0 ? startValue : endValue;
            AnimLog.logDebug(TAG, "fraction: " + time + ", actual value =" + restValue);
            return restValue;
        } else {
            // Only interior fractions are cached, because endpoint calls clear the cache.
            valueCache.put(time, currentValue);
            return currentValue;
        }
    }

}
