/*
 * Caps TextView sizes when the system font scale goes beyond a chosen level. getScaleLevels loads
 * the scale for each level once, from a system property read by reflection in getSystemProperty,
 * or from a built-in table. It caches the result in a static field. getFontSizeLevel places the
 * current fontScale in that table. limitFontSizes compares that level with the requested cap and
 * rescales each view's pixel size to the cap's scale.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 字体大小等级限制工具
 */
public class FontSizeLimitUtils {
    /**
     * Loaded once and reused for the life of the process. A later change to the system property is
     * not picked up.
     */
    private static float[] cachedLevels;

    /**
     * 根据系统字体缩放获取当前字体等级（从1开始）
     *
     * @param context context
     * @return 字体等级
     */
    public static int getFontSizeLevel(Context context) {
        float scale = context.getResources().getConfiguration().fontScale;
        float[] scaleLevel = getScaleLevels();
        int len = scaleLevel.length;
        for (int i = 0; i < len; i++) {
            // The 0.001 tolerance absorbs float error, so a fontScale of exactly 1.0 matches the
            // 1.0 entry. With the default table that is index 2, which gives level 3.
            if ((scale) < scaleLevel[i] + 1.0E-3f) {
                return i + 1;
            }
        }
        // A scale above every entry, such as 2.0 with the default table, falls back to level 3 and
        // not to the highest level.
        return 3;
    }

    /**
     * 获取各字体等级对应的缩放值，读取失败时使用默认值
     *
     * @return 缩放值数组
     */
    public static float[] getScaleLevels() {
        if (cachedLevels != null) {
            return cachedLevels;
        }
        try {
            String sysLevel = getSystemProperty("persist.vivo.font_size_level");
            Logger.debug("FontSizeLimitUtils", "getSysLevel: " + sysLevel);
            if (!TextUtils.isEmpty(sysLevel)) {
                // The property is a ";"-separated list of floats, one per level. A parse error
                // jumps to the catch, and the default table then replaces any partly filled array.
                String[] levelSplitStrings = sysLevel.split(";");
                cachedLevels = new float[levelSplitStrings.length];
                for (int i = 0; i < levelSplitStrings.length; i++) {
                    cachedLevels[i] = Float.parseFloat(levelSplitStrings[i]);
                }
                return cachedLevels;
            }
        } catch (Exception e) {
            Logger.error("FontSizeLimitUtils", "getSysLevel error="
                    + e.getMessage());
        }
        // Used when the property is empty, null or unparsable. Its seven entries define levels 1
        // to 7.
        cachedLevels = new float[]{0.8f, 0.9f, 1f, 1.12f, 1.25f, 1.54f, 1.88f};
        return cachedLevels;
    }

    @SuppressLint("SecDev_Quality_DR_34")
    public static String getSystemProperty(String key) {
        Method m;
        String value = null;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String getMethodName = "get";
            Class<?>[] paramTypes = new Class[]{String.class};
            m = systemProperties.getDeclaredMethod(getMethodName, paramTypes);
            m.setAccessible(true);
            // Returns null when the class or method cannot be reached or the call fails. Callers
            // treat that the same as an empty value.
            value = (String) m.invoke(null, key);
        } catch (Exception e) {
            Logger.error("FontSizeLimitUtils", "getSystemProperties exception, e = " + e.getMessage());
        }
        return value;
    }

    /**
     * @param context    context
     * @param textView   textView
     * @param limitLevel 限制的字体等级
     * @return 是否做了限制
     */
    public static boolean limitFontSize(Context context, TextView textView,
                                        int limitLevel) {
        if (textView != null) {
            List<TextView> list = new ArrayList<TextView>();
            list.add(textView);
            // Wraps the single view in a list so one code path handles both entry points. A null
            // view returns false without reading any levels.
            return limitFontSizes(context, list, limitLevel);
        }
        return false;
    }

    /**
     * @param context    context
     * @param textArray  textArray
     * @param limitLevel 限制的字体等级
     * @return 是否做了限制
     */
    @SuppressLint("SecDev_Quality_DR_48")
    public static boolean limitFontSizes(Context context,
                                         List<TextView> textArray, int limitLevel) {
        try {
            int sysLevel = getFontSizeLevel(context);
            float[] scaleLevel = getScaleLevels();
            // Because sysLevel is at most the array length and limitLevel is below sysLevel,
            // limitLevel - 1 is always a valid index here.
            if (limitLevel > 0 && sysLevel > limitLevel && sysLevel > 0
                    && sysLevel <= scaleLevel.length && textArray != null) {
                for (int i = 0; i < textArray.size(); i++) {
                    TextView tv = textArray.get(i);
                    // Divides out the current scale, then applies the cap's scale. For example,
                    // 50px at scale 1.25 with cap level 3 (scale 1.0) becomes 40px.
                    float fontSize = tv.getTextSize()
                            / context.getResources().getConfiguration().fontScale
                            * scaleLevel[limitLevel - 1];
                    Logger.debug("FontSizeLimitUtils", "need limt font size, current sys level="
                            + sysLevel + ", limit level=" + limitLevel
                            + ", current size=" + tv.getTextSize()
                            + ", limit size=" + fontSize);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
                // Returns true once the sizes have been rewritten, even for an empty list. Any
                // exception is logged and gives false.
                return true;
            }
        } catch (Exception e) {
            Logger.error("FontSizeLimitUtils", "resetFontsizeIfneeded error="
                    + e.getMessage());
        }
        return false;
    }
}
