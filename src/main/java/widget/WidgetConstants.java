/*
 * Public static fields that are not final, so any code can change these values at runtime.
 */
package widget;

public final class WidgetConstants {
    public static int animTimeout = 180000;
    public static int longTimeout = 12000;
    public static long frameDuration = 700L;
    public static float minScale = 1.5f;
    public static float maxScale = 2.0f;
    public static int shortDelay = 2300;
}
