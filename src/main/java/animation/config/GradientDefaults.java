/*
 * Public, reassignable aliases for the GradientConstants tables, plus weight, duration and
 * velocity values. Each positions field points at the same array as its constant, so writing an
 * element through either name changes both.
 */
package animation.config;

public class GradientDefaults {
    public static int[] colors = GradientConstants.defaultColors;
    public static float[] positionsA = GradientConstants.fractionsA;
    public static float[] positionsB = GradientConstants.fractionsB;
    public static float[] positionsC = GradientConstants.fractionsC;
    public static float[] positionsD = GradientConstants.fractionsD;
    public static float[] positionsE = GradientConstants.fractionsE;
    public static float[] positionsF = GradientConstants.fractionsF;
    /**
     * Four weights, the same count as the four default colors.
     */
    public static float[] weights = new float[]{0.14f, 0.45f, 0.74f, 0.32f};
    public static long durationMs = 200;
    public static float velocityLimit = 18;


}
