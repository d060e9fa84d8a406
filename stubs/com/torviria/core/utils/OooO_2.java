package com.torviria.core.utils;

import android.view.View;

/**
 * Stand-in for the vendor's G2 material calls on a widget view, which only the vendor OS carries:
 * there is no live material to drop and no G2 material style to switch on, so both calls report
 * false (not applied) and leave the view as it is.
 */
public final class OooO_2 {
    private OooO_2() {
    }

    /** Drops the view's live (blurred) material; false: the view has none. */
    public static boolean OooO00o(View view) {
        return false;
    }

    /** Switches the G2 material style of a blurred view; false: not available. */
    public static boolean Oooo0(View view, boolean enable) {
        return false;
    }
}
