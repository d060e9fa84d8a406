/*
 * Each converter returns the caller's default for null or unparseable input instead of throwing,
 * and string input is trimmed before it is parsed.
 */
package com.torviria.core.utils;

/** Lenient conversions of tag values and property strings, falling back to a default. */
public final class StringUtils {
    private StringUtils() {
    }

    public static float toFloat(String value, float def) {
        try {
            return value == null ? def : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int toInt(Object value, int def) {
        if (value instanceof Number) {
            // Numbers are truncated, not rounded, so 2.9f gives 2; a long outside int range wraps.
            return ((Number) value).intValue();
        }
        try {
            // Other objects are parsed through toString, so " 42 " gives 42, while "4.2" fails and
            // gives def.
            return value == null ? def : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean toBoolean(Object value, boolean def) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only "true" or "false", in any case, are recognised; "1" or "yes" gives def.
        if (value instanceof String) {
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s)) {
                return false;
            }
        }
        return def;
    }
}
