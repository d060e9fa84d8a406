/*
 * Resource ids of the widget's views, one static int for each view. The fields are not final, so
 * code can assign them at run time.
 */
package res;

/**
 * View id's
 */
public final class ViewIds {
    public static int defaultPageText = 0x7f070411;
    public static int arrowImage = 0x7f070412;
    public static int iconImage = 0x7f070413;
    public static int widgetRoot = 0x7f070414;
    public static int widgetTitle = 0x7f070415;
    public static int maskButton = 0x7f070416;
    public static int expenseAmount = 0x7f070417;
    public static int incomeAmount = 0x7f070418;
    public static int expenseBar = 0x7f070419;
    public static int incomeBar = 0x7f07041a;
    public static int barLabel = 0x7f07041b;
    public static int promptText = 0x7f07041c;
}
