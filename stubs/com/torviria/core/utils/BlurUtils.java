package com.torviria.core.utils;

import android.content.Context;
import android.view.View;

import view.state.StateChangeListener;
import view.state.ViewState;

/**
 * Stand-in for the vendor's view blur and material engine, which only the vendor OS carries: blur
 * is reported off and every blur request fails through its listener (onStateChanged(false)), so
 * the blur layouts keep their own opaque backgrounds. Material and alpha calls have nothing to
 * act on.
 */
public final class BlurUtils {
    private BlurUtils() {
    }

    public static boolean isGlobalBlurEnabled(Context context) {
        return false;
    }

    public static boolean isGlobalBlurEnabled() {
        return false;
    }

    public static boolean isViewBlurEnabled() {
        return false;
    }

    /** 0: the device supports no blur level. */
    public static int getBlurLevel(Context context) {
        return 0;
    }

    public static void blurBackground(View view, int material, ViewState params, boolean customized,
                                      boolean enabled, boolean vendorTheme, boolean gradient, int nightMode,
                                      int source, StateChangeListener listener) {
        if (listener != null) {
            listener.onStateChanged(false);
        }
    }

    public static void blurCustomized(View view, ViewState params, boolean enabled, boolean vendorTheme,
                                      boolean gradient, int source, StateChangeListener listener) {
        if (listener != null) {
            listener.onStateChanged(false);
        }
    }

    public static void refreshBlur(View view) {
    }

    public static void resetBlur(View view) {
    }

    public static void setViewBlurAlpha(View view, float alpha) {
    }

    public static void setBlurAlpha(View view, float alpha) {
    }

    public static void bindMaterialGroup(View view, int groupId) {
    }

    public static void setMaterialEnabled(View view, boolean enabled) {
    }

    public static void setAutoMaterialGroup(View view, boolean auto) {
    }

    public static void setMaterialGroupId(View view, int groupId) {
    }
}
