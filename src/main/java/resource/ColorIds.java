package resource;

/**
 * Colour resource ids of the blur layouts' divider.
 */
public final class ColorIds {
    /**
     * Not final, so uses read the field rather than a copied constant.
     */
    public static int vigourDividerColor = 0x7f050105;
    public static int vigourDividerColorHorizontal = 0x7f050106;
}
