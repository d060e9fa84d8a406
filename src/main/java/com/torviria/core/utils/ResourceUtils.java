/*
 * Reads colors, pixel dimensions and drawables from a Context's resources, returning 0 or null
 * instead of throwing when the context is null, the id fails isValidResId, or the lookup raises
 * any exception.
 */
package com.torviria.core.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Resource 访问安全工具类。
 *
 * 封装方法：
 * - 颜色：ResourceUtils.getColorSafe()
 * - 尺寸：ResourceUtils.getDimensionPixelSizeSafe()
 * - Drawable：ResourceUtils.getDrawableSafe()
 *
 */
public class ResourceUtils {
    /**
     * 安全的获取颜色
     * @param context 上下文
     * @param resId 资源id
     */
    public static int getColorSafe(Context context, int resId) {
        // Because 0 is also a real color (transparent black) and a real size, callers cannot tell
        // a failure from a genuine zero.
        if (context == null) return 0;
        try {
            if (!isValidResId(resId)) return 0;
            return context.getResources().getColor(resId);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * 安全的获取dimension
     * @param context 上下文
     * @param resId 资源id
     */
    public static int getDimensionPixelSizeSafe(Context context, int resId) {
        if (context == null) return 0;
        try {
            if (!isValidResId(resId)) return 0;
            return context.getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Always validates the id before loading.
     */
    public static Drawable getDrawableSafe(Context context, int resId) {
        return getDrawableSafely(context, resId, false);
    }

    public static Drawable getDrawableSafely(Context context, int resId,
            boolean skipValidation) {
        if (context == null) return null;
        try {
            if (!isValidResId(resId)) return null;
            return context.getDrawable(resId);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Checks the resource id layout: not -1, a nonzero top byte (package) and a nonzero next byte
     * (type). For example, 0x7F010005 passes, while 0 and 0x00010005 fail.
     */
    public static boolean isValidResId(int resId) {
        return resId != -1 && (resId & 0xFF000000) != 0 && (resId & 0x00FF0000) != 0;
    }
}
