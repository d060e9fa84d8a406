package resource;

/**
 * Styleable attribute arrays of VBlurRelativeLayout and its LayoutParams, with the index of each
 * attribute in its array.
 */
public final class StyleableIds {
    public static int[] viewGroupStyleableIds = new int[]{0x7f040062};
    /**
     * Index of the attribute in viewGroupStyleableIds. That array holds one entry, so the index is
     * 0.
     */
    public static int viewGroupMaterialGroupId = 0;
    public static int[] viewLayoutStyleableIds = new int[]{0x7f040063};
    public static int viewLayoutIgnoreBlur = 0;
}
