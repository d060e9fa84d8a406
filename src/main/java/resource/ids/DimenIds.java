/*
 * Dimension resource identifiers held as mutable public statics, ten with letter suffixes and two
 * divider heights written in hexadecimal. Any caller can reassign them.
 */
package resource.ids;

public final class DimenIds {
    public static int dimenItemA = 2131165557;
    public static int dimenItemB = 2131165475;
    public static int dimenItemC = 2131165476;
    public static int dimenItemD = 2131165477;
    public static int dimenItemE = 2131165478;
    public static int dimenItemF = 2131165481;
    public static int dimenItemG = 2131165480;
    public static int dimenItemH = 2131165482;
    public static int dimenItemI = 2131165483;
    public static int dimenItemJ = 2131165558;
    public static int vigourDividerHeight = 0x7f060177;
    public static int vigourDividerHeightHorizontal = 0x7f060178;
}
