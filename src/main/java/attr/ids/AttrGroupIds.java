package attr.ids;

/**
 * Mutable static attribute ids; none of them is final.
 */
public final class AttrGroupIds {
    public static int attrGroupA = 2130968669;
    public static int attrGroupB = 2130968670;
    public static int attrGroupC = 2130968671;
}
