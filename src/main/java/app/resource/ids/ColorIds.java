/*
 * Holds colour ids as public static int fields: a numbered decimal run, then the day and night
 * icon tints.
 */
package app.resource.ids;

/**
 * Color id's
 * 
 */
public final class ColorIds
{
    public static int colorEntry00  = 2131034190;
    public static int colorEntry01  = 2131034191;
    public static int colorEntry02  = 2131034195;
    public static int colorEntry03  = 2131034197;
    public static int colorEntry04  = 2131034198;
    public static int colorEntry05  = 2131034202;
    public static int colorEntry06  = 2131034207;
    public static int colorEntry07  = 2131034254;
    public static int colorEntry08  = 2131034262;
    public static int colorEntry09  = 2131034263;
    public static int colorEntry10  = 2131034264;
    public static int colorEntry11  = 2131034265;
    public static int colorEntry12  = 2131034268;
    /**
     * The tints take type-0x05 entries 0x0401 and 0x0402, and AttrIds continues that sequence from
     * 0x0403.
     */
    public static int iconTintDay = 0x7f050401;
    public static int iconTintNight = 0x7f050402;
}
