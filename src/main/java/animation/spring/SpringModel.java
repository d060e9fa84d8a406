/*
 * Models a damped spring and evaluates its closed-form motion over one time step. Each setter
 * (stiffness and damping, period and bounce, or rebound parameters) stores the active frequency
 * and damping ratio and clears the started flag. The next updateAtTime call then runs
 * resolveVelocity, which derives the roots or damped frequency once, copies them into the saved
 * fields and adjusts the start velocity. updateAtTime reads only the saved fields, so the final
 * position must be set before the first update. While running, a second parameter set (the base
 * ratio and natural frequency) replaces the saved fields once the accumulated time passes the
 * damped period.
 */
package animation.spring;

import androidx.annotation.FloatRange;

import animation.util.SpringMath;

public final class SpringModel {
    /**
     * Returned by every updateAtTime call, so each call overwrites the previous result; callers
     * must read or copy it before the next update.
     */
    private final SpringState output = new SpringState();
    /**
     * Base parameter set, read by initializeSolution and advanceTime; the setters write
     * dampingRatio and angularFrequency instead.
     */
    double dampingRatioBase = 0.5;
    double naturalFrequency = Math.sqrt(1500.0);
    private int solutionType = 0;
    /**
     * Double.MAX_VALUE marks these as unset; setPeriodAndBounce and setReboundParams store their
     * raw inputs here.
     */
    double duration = Double.MAX_VALUE;
    double bounce = Double.MAX_VALUE;
    double reboundTension = Double.MAX_VALUE;
    double reboundFriction = Double.MAX_VALUE;
    double reboundSpare = Double.MAX_VALUE;
    double reboundSpareTwo = Double.MAX_VALUE;
    private boolean hasStarted = false;
    /**
     * Values that updateAtTime evaluates with, filled by resolveVelocity and later possibly
     * replaced by advanceTime.
     */
    private double savedDampingRatio;
    private double savedDampedFrequency;
    private double savedNaturalFrequency;
    private double overdampedRootPos;
    private double overdampedRootNeg;
    private double savedRoot1;
    private double savedRoot2;
    private long elapsedTime = 0;
    /**
     * Double.MAX_VALUE means unset, and resolveVelocity refuses to start while it holds this
     * value.
     */
    private double finalPosition = Double.MAX_VALUE;
    /**
     * Cache for computeDampedPeriod; Long.MAX_VALUE means stale, and each setter resets it.
     */
    private long dampedPeriodMillis = Long.MAX_VALUE;
    private double dampedFrequency;
    private boolean running = false;
    private double overdampedRoot1;
    private double overdampedRoot2;
    private double underdampedFactor;
    /**
     * When false, resolveVelocity multiplies the start velocity by the displacement, treating it
     * as a per-unit value.
     */
    private boolean preciseStartVelocity = true;
    private boolean overshootClamping;
    private int displacementSign = 1;
    private boolean solutionFinished = false;
    double stiffnessLimit = Double.MAX_VALUE, dampingLimit = Double.MAX_VALUE;
    /**
     * Active parameters written by the setters and read by resolveVelocity; the defaults
     * correspond to stiffness 1500 with a damping ratio of 0.5.
     */
    double angularFrequency = Math.sqrt(1500.0);
    double dampingRatio = 0.5;
    /**
     * Tolerances for isAtRest; both start at zero.
     */
    private double positionThreshold;
    private double velocityThreshold;

    /**
     * Returns half the damped oscillation period in milliseconds, π / (ω·√(1 − ζ²)) · 1000, with
     * ω² rounded through float. With the defaults, 1500 · 0.75 = 1125, √1125 ≈ 33.54, and π /
     * 33.54 · 1000 ≈ 93 ms. At a ratio of exactly 1 the division gives infinity, which the cast
     * turns into Long.MAX_VALUE; above 1 the square root is NaN and the cast gives 0.
     */
    private long computeDampedPeriod() {
        double stiffness = (float) (angularFrequency * angularFrequency);
        return (long) (Math.PI / Math.sqrt(stiffness - stiffness * dampingRatio * dampingRatio) * 1000);
    }

    /**
     * Restarts elapsed time and derives the overdamped roots or the damped frequency from the base
     * parameter set; it does nothing unless running is set.
     */
    private void initializeSolution() {
        if (!running) {
            return;
        }
        elapsedTime = 0;
        // Reuses a period already computed by getPeriodMillis, since only Long.MAX_VALUE marks the
        // cache as stale.
        if (dampedPeriodMillis == Long.MAX_VALUE) {
            dampedPeriodMillis = computeDampedPeriod();
        }
        if (dampingRatioBase > 1) { // Overdamped spring.
            overdampedRootPos = -dampingRatioBase * naturalFrequency +
                    naturalFrequency * Math.sqrt(
                            dampingRatioBase * dampingRatioBase - 1);
            overdampedRootNeg = -dampingRatioBase * naturalFrequency -
                    naturalFrequency * Math.sqrt(
                            dampingRatioBase * dampingRatioBase - 1);
        } else if (dampingRatioBase >= 0 && dampingRatioBase < 1) {
            dampedFrequency = naturalFrequency * Math.sqrt(1 - dampingRatioBase * dampingRatioBase);
        }
        // Clearing this lets advanceTime swap in the base set once more.
        solutionFinished = false;
    }

    /**
     * Accumulates step times while running; the first step that takes the total past the damped
     * period copies the base set into the saved fields, and setting solutionFinished stops further
     * accumulation until initializeSolution runs again.
     */
    private void advanceTime(long timeDelta) {
        if (running && !solutionFinished) {
            elapsedTime += timeDelta;
            if (elapsedTime > dampedPeriodMillis) {
                // Once the damped period has elapsed, continue with the second parameter set.
                savedNaturalFrequency = naturalFrequency;
                savedDampingRatio = dampingRatioBase;
                savedRoot1 = overdampedRootPos;
                savedRoot2 = overdampedRootNeg;
                savedDampedFrequency = dampedFrequency;
                solutionFinished = true;
            }
        }
    }

    /**
     * A ratio of 1 or more does not oscillate, so such a spring stops counting as running.
     */
    private void updateSettled() {
        if (running && dampingRatio >= 1) {
            running = false;
        }
    }

    public float getSavedDampingRatio() {
        return (float) dampingRatioBase;
    }

    public float getDampingRatio() {
        return (float) dampingRatio;
    }

    /**
     * Only the call that fills the cache returns the period; later calls return 0 until a setter
     * marks it stale again. For the defaults the first call returns 93 and the next returns 0.
     */
    public long getPeriodMillis() {
        if (dampedPeriodMillis == Long.MAX_VALUE) {
            dampedPeriodMillis = computeDampedPeriod();
            return dampedPeriodMillis;
        }
        return 0;
    }

    public float getFinalPosition() {
        return (float) finalPosition;
    }

    public float getAngularFrequency() {
        return (float) angularFrequency;
    }

    public float getNaturalFrequency() {
        return (float) naturalFrequency;
    }

    /**
     * Runs the one-time setup for the current parameters and returns the start velocity to use.
     * After setup it returns the given velocity unchanged until a setter clears hasStarted, so
     * later changes from setPreciseStartVelocity take effect only then.
     */
    public double resolveVelocity(final double value, double velocity) {

        // Lazily initializes the spring; the setup runs only once until a parameter changes.
        if (hasStarted) {
            return velocity;
        }

        // The sentinel check runs only before setup, since the started check returns first.
        if (finalPosition == Double.MAX_VALUE) {
            throw new IllegalStateException(
                    "Error: Final position of the spring must be set before the vspringanimation starts");
        }

        // Calculate initial values based on damping ratio
        if (dampingRatio > 1) { // Over damping
            // Roots of r² + 2ζωr + ω² = 0; for ζ = 2 and ω = 10 they are −20 ± 10·√3, about −2.68
            // and −37.32.
            overdampedRoot1 =
                    -dampingRatio * angularFrequency + angularFrequency * Math.sqrt(
                            dampingRatio * dampingRatio - 1);
            overdampedRoot2 =
                    -dampingRatio * angularFrequency - angularFrequency * Math.sqrt(
                            dampingRatio * dampingRatio - 1);
        } else if (dampingRatio >= 0 && dampingRatio < 1) { // Under damping
            // For the defaults this is √1500 · √0.75 ≈ 33.54.
            underdampedFactor =
                    angularFrequency * Math.sqrt(1 - dampingRatio * dampingRatio);
        }
        // Save current settings used for the position and velocity calculations
        savedNaturalFrequency = angularFrequency;
        // At a ratio of exactly 1 neither branch runs, so the saved roots and damped frequency
        // keep earlier values; the critically damped path in updateAtTime does not read them.
        savedDampingRatio = dampingRatio;
        savedRoot1 = overdampedRoot1;
        savedRoot2 = overdampedRoot2;
        savedDampedFrequency = underdampedFactor;
        // Checked after saving, so a ratio of 1 or more clears running before initializeSolution,
        // which then does nothing.
        updateSettled();

        initializeSolution();

        if (velocity != 0) {
            // Measured from the value to the target, the opposite sign of the displacement in
            // updateAtTime. Example: value 0, target 100 and velocity 0.5 with an imprecise start
            // velocity gives 0.5 · 100 = 50.
            double displacement = finalPosition - value;
            if (displacement == 0) {
                // With an imprecise velocity and zero displacement there is nothing to scale by,
                // so setup fails instead.
                if (!preciseStartVelocity) {
                    throw new IllegalStateException(
                            "Error: displacement is 0, startVelocity must be precise!");
                }
            } else {
                // Keep the sign of displacement as it indicates displacement direction
                displacementSign = displacement >= 0 ? 1 : -1;
                if (!preciseStartVelocity) {
                    // Scale the start velocity by the displacement
                    velocity *= displacement;
                }
            }
        }
        // Set only after all checks pass, so a thrown exception leaves setup to be retried on the
        // next call.
        hasStarted = true;
        return velocity;
    }

    /**
     * Both comparisons are inclusive, so a value exactly at a threshold is at rest.
     */
    public boolean isAtRest(float value, float velocity) {
        return Math.abs(velocity) <= velocityThreshold
                && Math.abs(value - getFinalPosition()) <= positionThreshold;
    }

    public SpringModel setPeriodAndBounce(
            @FloatRange(from = 0, fromInclusive = false) float originalDuration,
            @FloatRange(from = 0) float originalBounce) {
        // These comparisons reject zero and negatives but let NaN through, since every comparison
        // with NaN is false.
        if (originalDuration <= 0) {
            throw new IllegalArgumentException("Spring duration constant must be positive.");
        }
        if (originalBounce < 0) {
            throw new IllegalArgumentException("Spring bounce must be non-negative");
        }

        solutionType = 1;
        duration = originalDuration;
        bounce = originalBounce;
        // The ratio must be derived first because the frequency is computed from it, rounded to
        // float.
        dampingRatio = SpringMath.reciprocalOfOnePlus(originalBounce);
        angularFrequency = SpringMath.durationToDecay(
                originalDuration,
                (float) dampingRatio);
        // Resetting these forces resolveVelocity to redo setup and the period to be recomputed on
        // the next update.
        running = false;
        hasStarted = false;
        dampedPeriodMillis = Long.MAX_VALUE;
        return this;
    }

    public boolean isRunning() {
        return running;
    }


    /**
     * Does not clear hasStarted, so setup is kept while updateAtTime measures displacement against
     * the new target on the next call.
     */
    public SpringModel setFinalPosition(float finalPosition) {
        this.finalPosition = finalPosition;
        return this;
    }

    /** With clamping, a spring that reaches or passes its final position stops there, at rest. */
    public void setOvershootClamping(boolean clamping) {
        overshootClamping = clamping;
    }

    /**
     * Read only during setup in resolveVelocity.
     */
    public void setPreciseStartVelocity(boolean precise) {
        preciseStartVelocity = precise;
    }

    public SpringModel setStiffnessAndDamping(
            @FloatRange(from = 0, fromInclusive = false) float originalStiffness,
            @FloatRange(from = 0) float originalDamping) {
        if (originalStiffness <= 0) {
            throw new IllegalArgumentException("Spring stiffness constant must be positive.");
        }
        if (originalDamping < 0) {
            throw new IllegalArgumentException("Damping ratio must be non-negative");
        }
        solutionType = 0;
        // A stiffness of 1500 gives ω ≈ 38.73; the damping value is taken as the ratio ζ itself.
        angularFrequency = Math.sqrt(originalStiffness);
        dampingRatio = originalDamping;
        running = false;
        hasStarted = false;
        dampedPeriodMillis = Long.MAX_VALUE;
        return this;
    }

    public SpringModel setReboundParams(@FloatRange(from = 0, fromInclusive = false) float newTension,
                                        @FloatRange(from = 0) float newFriction) {
        if (newTension <= 0) {
            throw new IllegalArgumentException("Rebound tension constant must be positive.");
        }
        if (newFriction < 0) {
            throw new IllegalArgumentException("Rebound friction must be non-negative");
        }

        this.solutionType = 2;
        this.reboundTension = newTension;
        this.reboundFriction = newFriction;
        this.angularFrequency = SpringMath.squareRoot(newTension);
        // The ratio depends on both inputs, while the frequency depends only on the tension.
        this.dampingRatio = SpringMath.computeDamping(newTension, newFriction);
        running = false;
        hasStarted = false;
        dampedPeriodMillis = Long.MAX_VALUE;
        return this;
    }

    /**
     * Treats value and velocity as the state at time zero and returns the closed-form state
     * deltaTimeMillis later. resolveVelocity runs first so the saved fields exist before they are
     * read. With a delta of 0 each branch returns the input state; in the underdamped case the
     * velocity is −ζωx₀ + (ζωx₀ + v) = v.
     */
    public SpringState updateAtTime(double value, double velocity,
                                    long deltaTimeMillis) {
        final double startVelocity = resolveVelocity(value, velocity);
        advanceTime(deltaTimeMillis);
        double position;
        double currentVelocity;
        double time = deltaTimeMillis;
        time /= 1000; // Compute position and velocity using seconds
        // Offset from the target; the solution is computed around 0 and shifted back by
        // finalPosition at the end.
        double displacement = value - finalPosition;
        double ratio = savedDampingRatio;
        // Branch chosen from the saved ratio, so it follows whichever parameter set was copied
        // last.
        if (ratio > 1) { // Over damped
            double r1 = savedRoot1;
            double r2 = savedRoot2;
            // Chosen so that c1 + c2 equals the displacement at t = 0 and c1·r2 + c2·r1 equals the
            // start velocity.
            double c1 = displacement - (r2 * displacement - startVelocity) / (r2 - r1);
            double c2 = (displacement * r2 - startVelocity) / (r2 - r1);
            position = Math.pow(Math.E, r2 * time) * c1 + Math.pow(Math.E, r1 * time) * c2;
            currentVelocity = c1 * r2 * Math.pow(Math.E, r2 * time)
                    + c2 * r1 * Math.pow(Math.E, r1 * time);
        } else if (ratio == 1) { // Critically damped
            // Exact equality, so only a ratio of exactly 1, such as damping 1 passed to
            // setStiffnessAndDamping, takes this path.
            double frequency = savedNaturalFrequency;
            // Gives x(t) = (x₀ + (v + ωx₀)t)·e^(−ωt), whose slope at t = 0 is v.
            double c2 = startVelocity + frequency * displacement;
            double c1 = displacement + c2 * time;
            position = Math.pow(Math.E, -frequency * time) * c1;
            double decayed = c1 * Math.pow(Math.E, -savedNaturalFrequency * time);
            currentVelocity = decayed * -savedNaturalFrequency
                    + c2 * Math.pow(Math.E, -savedNaturalFrequency * time);
        } else { // Under damped
            double dampedFreq = savedDampedFrequency;
            // Example with the defaults, value 0, target 100, velocity 0 and 16 ms: x₀ = −100, t =
            // 0.016, coeff ≈ −57.74, e^(−0.3098) ≈ 0.7335, cos ≈ 0.8594, sin ≈ 0.5114, so position
            // ≈ 0.7335 · (−85.94 − 29.53) ≈ −84.7 and the output is about 15.3.
            double coeff = 1 / dampedFreq * (ratio * savedNaturalFrequency * displacement + startVelocity);
            position = Math.pow(Math.E, -ratio * savedNaturalFrequency * time)
                    * (Math.cos(dampedFreq * time) * displacement + Math.sin(dampedFreq * time) * coeff);
            // Derivative of the position over time.
            double expTerm = Math.pow(Math.E, -savedDampingRatio
                    * savedNaturalFrequency * time);
            currentVelocity = -savedNaturalFrequency * position * savedDampingRatio
                    + expTerm * (-dampedFreq * displacement * Math.sin(dampedFreq * time)
                    + coeff * dampedFreq * Math.cos(dampedFreq * time));
        }
        // Clamped: reaching or passing the final position, from either side, ends the motion there.
        if (overshootClamping && position * displacement <= 0) {
            // A zero displacement makes the product 0, so a clamped spring that starts at its
            // target is held there at rest.
            position = 0;
            currentVelocity = 0;
        }
        // Rounding to float happens only here; the computation stays in double.
        output.position = (float) (position + finalPosition);
        output.velocity = (float) currentVelocity;
        return output;
    }
}
