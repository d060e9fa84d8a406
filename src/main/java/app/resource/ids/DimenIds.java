package app.resource.ids;

/**
 * Dimen id's
 * 
 */
public final class DimenIds
{
    /**
     * These fields are static but not final. Any code can reassign them at runtime, and they are
     * not compile-time constants, so they cannot serve as switch case labels. 2131165252 is
     * 0x7F070044, which gives type byte 0x07 for every dimen here. Changing a single value moves
     * that field to another resource without any compile error, so new values must come from the
     * same resource table the app is built with.
     */
    public static int dimenEntry00  = 2131165252;
    public static int dimenEntry01  = 2131165257;
    public static int dimenEntry02  = 2131165258;
    public static int dimenEntry03  = 2131165269;
    public static int dimenEntry04  = 2131165270;
    public static int dimenEntry05  = 2131165271;
    public static int dimenEntry06  = 2131165272;
    public static int dimenEntry07  = 2131165273;
    public static int dimenEntry08  = 2131165274;
    public static int dimenEntry09  = 2131165275;
    public static int dimenEntry10  = 2131165276;
    public static int dimenEntry11  = 2131165277;
    public static int dimenEntry12  = 2131165278;
    public static int dimenEntry13  = 2131165279;
    public static int dimenEntry14  = 2131165280;
    public static int dimenEntry15  = 2131165281;
    public static int dimenEntry16  = 2131165282;
    public static int dimenEntry17  = 2131165283;
    public static int dimenEntry18  = 2131165284;
    public static int dimenEntry19  = 2131165285;
    public static int dimenEntry20  = 2131165286;
    public static int dimenEntry21  = 2131165287;
    public static int dimenEntry22  = 2131165288;
    public static int dimenEntry23  = 2131165289;
    public static int dimenEntry24  = 2131165290;
    public static int dimenEntry25  = 2131165291;
    public static int dimenEntry26  = 2131165292;
    public static int dimenEntry27  = 2131165293;
    public static int dimenEntry28  = 2131165294;
    public static int dimenEntry29  = 2131165295;
    public static int dimenEntry30  = 2131165296;
    public static int dimenEntry31  = 2131165297;
    public static int dimenEntry32  = 2131165298;
    public static int dimenEntry33  = 2131165299;
    public static int dimenEntry34  = 2131165300;
    public static int dimenEntry35  = 2131165301;
    public static int dimenEntry36  = 2131165302;
    public static int dimenEntry37  = 2131165303;
    public static int dimenEntry38  = 2131165304;
    public static int dimenEntry39  = 2131165305;
    public static int dimenEntry40  = 2131165306;
    public static int dimenEntry41  = 2131165307;
    public static int dimenEntry42  = 2131165308;
    public static int dimenEntry43  = 2131165309;
    public static int dimenEntry44  = 2131165310;
    public static int dimenEntry45  = 2131165311;
    public static int dimenEntry46  = 2131165312;
    public static int dimenEntry47  = 2131165313;
    public static int dimenEntry48  = 2131165314;
    public static int dimenEntry49  = 2131165315;
    public static int dimenEntry50  = 2131165316;
    public static int dimenEntry51  = 2131165317;
    public static int dimenEntry52  = 2131165318;
    public static int dimenEntry53  = 2131165319;
    public static int dimenEntry54  = 2131165320;
    public static int dimenEntry55  = 2131165321;
    public static int dimenEntry56  = 2131165322;
    public static int dimenEntry57  = 2131165323;
    public static int dimenEntry58  = 2131165324;
    public static int dimenEntry59  = 2131165325;
    /**
     * After dimenEntry59 (0x7F07007D) the next id is 0x7F070085. The field suffix counts the
     * fields and is not the resource entry number, so do not compute an id from the suffix.
     */
    public static int dimenEntry60  = 2131165333;
    public static int dimenEntry61  = 2131165334;
    public static int dimenEntry62  = 2131165335;
    public static int dimenEntry63  = 2131165336;
    public static int dimenEntry64  = 2131165337;
    public static int dimenEntry65  = 2131165371;
    public static int dimenEntry66  = 2131165372;
    public static int dimenEntry67  = 2131165398;
    public static int dimenEntry68  = 2131165399;
    public static int dimenEntry69  = 2131165400;
    public static int dimenEntry70  = 2131165407;
    public static int dimenEntry71  = 2131165413;
    public static int dimenEntry72  = 2131165414;
    public static int dimenEntry73  = 2131165415;
    public static int dimenEntry74  = 2131165421;
    public static int dimenEntry75  = 2131165422;
    public static int dimenEntry76  = 2131165424;
    public static int dimenEntry77  = 2131165431;
    public static int dimenEntry78  = 2131165432;
    public static int dimenEntry79  = 2131165433;
    public static int dimenEntry80  = 2131165442;
    public static int dimenEntry81  = 2131165449;
    /**
     * The ids spread further apart toward the end. This matters only to code that scans a range of
     * ids; code that looks ids up one at a time is not affected.
     */
    public static int dimenEntry82  = 2131165486;
    public static int dimenEntry83  = 2131165504;
    public static int dimenEntry84  = 2131165572;
    public static int dimenEntry85  = 2131165590;
    public static int motionTextFadeMinWidth = 0x7f060197;
}
