/*
 * Lists string ids as public static int fields: seventeen numbered decimal values, then eight
 * named hex ids under type byte 0x0c.
 */
package app.resource.ids;

/**
 * String id's
 * 
 */
public final class StringIds
{
    /**
     * stringEntry01 is 2131492897, five above stringEntry00, so the numbered values skip numbers
     * and the suffix is not an offset.
     */
    public static int stringEntry00  = 2131492892;
    public static int stringEntry01  = 2131492897;
    public static int stringEntry02  = 2131492899;
    public static int stringEntry03  = 2131492901;
    public static int stringEntry04  = 2131492902;
    public static int stringEntry05  = 2131492904;
    public static int stringEntry06  = 2131492905;
    public static int stringEntry07  = 2131492906;
    public static int stringEntry08  = 2131492907;
    public static int stringEntry09  = 2131492908;
    public static int stringEntry10  = 2131492911;
    public static int stringEntry11  = 2131492912;
    public static int stringEntry12  = 2131492915;
    public static int stringEntry13  = 2131492917;
    public static int stringEntry14  = 2131492922;
    public static int stringEntry15  = 2131492923;
    public static int stringEntry16  = 2131492924;
    /**
     * Read as 0x7f, type 0x0c, entry 0x0401, this opens the eight named ids, which run through
     * entry 0x0408 with no gap.
     */
    public static int bookKeepAmount = 0x7f0c0401;
    public static int bookKeepLayoutDescription = 0x7f0c0402;
    public static int bookKeepDetailDescription = 0x7f0c0403;
    public static int bookKeepContentDescription = 0x7f0c0404;
    /**
     * The widget titles and prompts follow the bookKeep strings as entries 0x0405 to 0x0408.
     */
    public static int widgetTitleDay = 0x7f0c0405;
    public static int widgetTitleMonth = 0x7f0c0406;
    public static int widgetPromptLogin = 0x7f0c0407;
    public static int widgetPromptDefault = 0x7f0c0408;
}
