/*
 * Resource id of the widget layout, kept as a non-final static int.
 */
package res;

/**
 * Layout id's
 */
public final class LayoutIds {
    public static int widgetLayout = 0x7f0a0401;
}
