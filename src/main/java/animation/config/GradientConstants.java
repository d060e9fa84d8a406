/*
 * Fixed gradient color and stop-position tables held as public static final arrays. The array
 * references cannot be reassigned, but any caller can still write their elements.
 */
package animation.config;

public class GradientConstants {
    public static final int[] defaultColors = new int[]{0xffffa78c, 0xfffda3b3, 0xffb5a6fc, 0xff7bb8ff};
    /**
     * Each table rises from low to high. C and D hold identical values, and E and F start at 0.4
     * rather than 0.
     */
    public static final float[] fractionsA = new float[]{0, 0.5f, 0.65f, 0.8f, 0.9f, 1};
    public static final float[] fractionsB = new float[]{0, 0.4f, 0.6f, 0.75f, 0.9f, 0.95f};
    public static final float[] fractionsC = new float[]{0, 0.3f, 0.5f, 0.6f, 0.7f, 0.9f, 1};
    public static final float[] fractionsD = new float[]{0, 0.3f, 0.5f, 0.6f, 0.7f, 0.9f, 1};
    public static final float[] fractionsE = new float[]{0.4f, 0.6f, 0.8f, 1};
    public static final float[] fractionsF = new float[]{0.4f, 0.6f, 0.8f};
}
