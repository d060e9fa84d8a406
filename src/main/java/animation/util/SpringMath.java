/*
 * Helpers that turn a duration and a damping ratio into spring parameters. durationToDecay rejects
 * ratios above 1 and uses a fixed factor at exactly 1, where the general formula's square-root
 * term becomes zero and the result would be infinite.
 */
package animation.util;

public class SpringMath {
    /**
     * 2π divided by ln 2, about 9.06.
     */
    private static final float naturalFreqFactor = (float) (2.0f * Math.PI / Math.log(2.0f));

    public static float reciprocalOfOnePlus(float x) {
        return 1f / (1 + x);
    }

    public static float durationToDecay(float duration, float dampingRatio) {
        if (dampingRatio > 1) {
            throw new IllegalArgumentException("duration convert to spring, param dampingRatio must not be greater than 1!");
        }
        // critically damped
        if (dampingRatio == 1) {
            return naturalFreqFactor / duration;
        }
        // Example: ratio 0.6 and duration 1 give sqrt(1-0.36)=0.8, then 0.6/(0.001*0.8)=750, then
        // ln 750≈6.62, then 6.62/0.6≈11.03.
        return (float) (Math.log(dampingRatio / (0.001 * (float) Math.sqrt(1 - dampingRatio * dampingRatio))) / (dampingRatio * duration));
    }

    /**
     * Example: squareStiffness 4 and ratio 0.5 give 0.5/(2*2)=0.125.
     */
    public static float computeDamping(float squareStiffness, float dampingRatio) {
        return dampingRatio / (2 * squareRoot(squareStiffness));
    }

    public static float squareRoot(float x) {
        return (float) Math.sqrt(x);
    }
}
