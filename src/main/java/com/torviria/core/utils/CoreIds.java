package com.torviria.core.utils;

/**
 * Id holder of the UI core: the view-tag keys under which ViewUtils keeps a view's press and
 * release feedback settings and animators.
 */
public final class CoreIds {
    private CoreIds() {
    }

    public static final class ViewTag {
        /**
         * These are keys for View.setTag(int, Object), which accepts only keys in resource-id
         * form. Each key must differ from every other tag key used on the same view.
         */
        public static int requireClickable = 0x7f070200;
        public static int releaseDuration = 0x7f070201;
        public static int pressAnimator = 0x7f070202;
        public static int releaseAnimator = 0x7f070203;
        public static int animFlags = 0x7f070204;
        public static int pressScale = 0x7f070205;
        public static int pressAlpha = 0x7f070206;
        public static int touchListener = 0x7f070207;

        private ViewTag() {
        }
    }
}
