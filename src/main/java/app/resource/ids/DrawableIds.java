/*
 * Static drawable resource ids; WidgetUtils sets the mask button's image to iconhidden or
 * iconshown depending on the widget's mask state.
 */
package app.resource.ids;

/**
 * Drawable id's
 */
public final class DrawableIds {
    public static int iconshown = 0x7f020401;
    public static int iconshownnight = 0x7f020402;
    public static int iconhidden = 0x7f020403;
    public static int iconhiddennight = 0x7f020404;
    public static int dayArrow = 0x7f020405;
    public static int nightArrow = 0x7f020406;
    public static int altDayIcon = 0x7f020407;
    public static int altNightIcon = 0x7f020408;
}
