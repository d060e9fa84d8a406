package com.evmerel.widget.common.util.detector;

public final class DetectorConstant {
    /** Lowest ROM version (ro.vivo.os.version) on which detection and memory reports run. */
    public static final float ROM_VERSION_14_1 = 14.1f;

    /**
     * Constants only, never instantiated.
     */
    private DetectorConstant() {
    }
}
