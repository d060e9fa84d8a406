/*
 * Theme attribute identifiers for a divider color and its night variant, held as reassignable
 * public statics.
 */
package resource.ids;

public final class ThemeAttrIds {
    public static int vigour_linear_view_divider_color = 2130968672;
    public static int vigour_linear_view_divider_color_night = 2130968673;
}
