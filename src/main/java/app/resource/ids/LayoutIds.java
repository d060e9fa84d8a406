/*
 * Static layout resource ids from which WidgetUtils inflates its RemoteViews: the prompt, the
 * two-by-two and histogram layouts, and each histogram bar.
 */
package app.resource.ids;

/**
 * Layout id's
 */
public final class LayoutIds {
    public static int bookKeepPage = 0x7f0a0402;
    public static int twoByTwoLayout = 0x7f0a0403;
    public static int histogramLayout = 0x7f0a0404;
    public static int histogramBarLayout = 0x7f0a0405;
    public static int promptLayout = 0x7f0a0406;
}
