/*
 * Declares an empty final holder class with no members.
 */
package app.util;

public final class WidgetConstants {
}
