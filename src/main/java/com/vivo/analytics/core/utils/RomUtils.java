package com.vivo.analytics.core.utils;

/**
 * Whether this device runs the vendor's Funtouch ROM, told by the presence of its build class.
 */
public final class RomUtils {
    /**
     * Checked once, when the class loads.
     */
    public static final boolean isFtRom = hasClass("android.os.FtBuild");

    private RomUtils() {
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
