package com.torviria.core.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Theme questions the blur layouts ask: night mode, a resource of another package by name, and
 * whether the vendor theme (the "vivo" framework resources with their divider art) is present.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static boolean isNightMode(Context context) {
        // Masks out the other uiMode bits so that only the night flag decides the result.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** 0 when the package has no such resource. */
    public static int getIdentifier(Context context, String name, String type, String packageName) {
        // The lookup is by name, with type such as "drawable" and the package that owns the
        // resource.
        return context.getResources().getIdentifier(name, type, packageName);
    }

    /** True on the vendor OS only, which declares its build through android.os.FtBuild. */
    public static boolean isThemeEnabled(Context context) {
        // A static call with no arguments. Any non-null result counts; the returned name itself is
        // not checked.
        return ReflectionUtils.invokeStaticMethod("android.os.FtBuild", "getOsName",
                new Class<?>[0], new Object[0]) != null;
    }
}
