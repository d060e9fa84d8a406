/*
 * Two resource identifiers, a base value and its _night variant, held as reassignable public
 * statics.
 */
package resource.ids;

public final class IntegerIds {

    public static int vigour_system_color_skeleton_screen_3 = 2131034371;
    public static int vigour_system_color_skeleton_screen_3_night = 2131034372;
}
