/*
 * Tells whether a numeric string is negative by its leading minus sign.
 */
package app.display;

import android.text.TextUtils;

public class DigitHelper {
    public static boolean isNegative(String value) {
        if (TextUtils.isEmpty(value)) return false;
        return value.startsWith("-");
    }
}
