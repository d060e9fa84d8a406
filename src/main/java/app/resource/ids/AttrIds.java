/*
 * Holds attribute and colour ids as public static int fields read by name; the numbered fields
 * ascend in decimal and the named colours are written in hex.
 */
package app.resource.ids;

/**
 * Attr id's
 * 
 */
public final class AttrIds
{
    /**
     * attrEntry02 is 2130968612, two above attrEntry01, so the suffix orders the fields but is not
     * an offset from the first value.
     */
    public static int attrEntry00  = 2130968609;
    public static int attrEntry01  = 2130968610;
    public static int attrEntry02  = 2130968612;
    public static int attrEntry03  = 2130968613;
    public static int attrEntry04  = 2130968614;
    public static int attrEntry05  = 2130968615;
    public static int attrEntry06  = 2130968616;
    public static int attrEntry07  = 2130968617;
    public static int attrEntry08  = 2130968618;
    public static int attrEntry09  = 2130968619;
    public static int attrEntry10  = 2130968620;
    public static int attrEntry11  = 2130968621;
    public static int attrEntry12  = 2130968625;
    public static int attrEntry13  = 2130968627;
    public static int attrEntry14  = 2130968630;
    public static int attrEntry15  = 2130968632;
    public static int attrEntry16  = 2130968633;
    /**
     * Named colours (type byte 0x05), looked up with getColor.
     */
    public static int BookKeep_Forelock_Color_gradual = 0x7f050403;
    /**
     * Read as 0x7f, type 0x05, entry 0x0404. Entries 0x0401 and 0x0402 of this type sit in
     * ColorIds.
     */
    public static int skin_text_16_forelock_color_night = 0x7f050404;
    public static int skin_text_white = 0x7f050405;
    public static int skin_text_white_night = 0x7f050406;
    public static int dayBackgroundColor = 0x7f050407;
    public static int nightBackgroundColor = 0x7f050408;
}
