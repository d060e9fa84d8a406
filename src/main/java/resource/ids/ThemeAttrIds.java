package resource.ids;

/**
 * Mutable static resource ids; assigning to them changes them for every reader.
 */
public final class ThemeAttrIds {
    public static int themeAttrA = 2130968672;
    public static int themeAttrB = 2130968673;
}
