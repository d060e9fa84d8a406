/*
 * Three attribute identifiers held as mutable public statics, so any caller can reassign them.
 */
package attr.ids;

public final class AttrGroupIds {
    public static int iconG2 = 2130968669;
    public static int iconG5 = 2130968670;
    public static int iconG6 = 2130968671;
}
