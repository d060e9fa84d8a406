/*
 * Default selection values plus arrays of drawable resource identifiers. Both the fields and the
 * array elements are writable, so a change is seen by every reader.
 */
package resource.ids;

public final class DrawableIds {
    public static int defaultGroup = 1;
    public static int defaultVariant = 1;
    public static int defaultState = 0;
    public static int defaultLevel = 0;
    public static int defaultFlags = 0;
    public static int defaultCount = 0;

    /**
     * The shadow and arrow arrays hold two identifiers each; the icon and background arrays hold
     * one each.
     */
    public static int[] shadowDrawableIds = new int[]{2130838063, 2130838071};
    public static int[] arrowDrawableIds = new int[]{2130838062, 2130838064};
    public static int[] iconDrawableIds = new int[]{2130837573};
    public static int[] bgDrawableIds = new int[]{2130837815};
}
