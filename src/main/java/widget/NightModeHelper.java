/*
 * Applies an int mode to a view through reflection and never lets a failure reach the caller.
 */
package widget;

import android.view.View;

import com.evmerel.widget.common.util.VivoLog;

import java.lang.reflect.Method;

public class NightModeHelper {
    public static int nightMode;

    // Calls the hidden View#setNightMode(int) reflectively.
    public static void setNightMode(final View view, final int mode) {
        try {
            // The method is looked up again on every call. A platform View without it throws
            // NoSuchMethodException here, which is logged below.
            final Method declaredMethod = Class.forName("android.view.View").getDeclaredMethod("setNightMode", Integer.TYPE);
            declaredMethod.setAccessible(true);
            declaredMethod.invoke(view, Integer.valueOf(mode));
        } catch (Exception e) {
            VivoLog.e("NightModeHelper", "e = ", e);
        }
    }
}
