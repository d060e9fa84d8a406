/*
 * Classifies characters by digit script and wraps text in directional marks for right-to-left
 * views. The contains methods stop at the first match and treat null or empty input as false.
 * wrapForRtl wraps only when both the caller's flag and the view's layout direction say RTL. It
 * skips text that isBidiWrapped already recognizes, so repeated calls never nest the marks.
 */
package app.display;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class StringHelper {
    public static boolean containsArabicDigit(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (isArabicDigit(s.charAt(i))) return true;
        }
        return false;
    }

    public static boolean isArabicIndicDigit(char c) {
        return c >= '\u0660' && c <= '\u0669';
    }

    public static boolean isExtendedArabicIndicDigit(char c) {
        return c >= '\u06F0' && c <= '\u06F9';
    }

    public static boolean containsAsciiDigit(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (isAsciiDigit(s.charAt(i))) return true;
        }
        return false;
    }

    public static boolean containsMyanmarDigit(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (isMyanmarDigit(s.charAt(i))) return true;
        }
        return false;
    }

    /**
     * Adds a left-to-right override mark before the text and a pop-directional-formatting mark
     * after it, so a run such as "-12" keeps its left-to-right order inside RTL text. Null text
     * becomes the string "null".
     */
    public static String wrapInBidi(CharSequence text) {
        return "\u202d" + text + "\u202c";
    }

    public static CharSequence wrapForRtl(TextView t, CharSequence text, boolean isRTL) {
        if (isRTL && isRtlLayout(t)) {
            if (isBidiWrapped(text)) return text;
            return wrapInBidi(text);
        }
        return text;
    }

    /**
     * Returns the first locale in the configuration's locale list; getLocales needs API 24.
     */
    public static Locale getLocale(Context c) {
        return c.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Text in Arabic-Indic or Myanmar digits, whose glyphs reach past the Latin font metrics, so
     * the roll animation aligns them by their own metrics.
     */
    public static boolean isEdgeText(String s) {
        return containsArabicDigit(s) || containsMyanmarDigit(s);
    }

    public static boolean isBidiWrapped(CharSequence text) {
        if (text == null) return false;
        String s = text.toString();
        return s.startsWith("\u202d") && s.endsWith("\u202c");
    }

    /**
     * Covers two ranges of ten characters each: Arabic-Indic digits and extended Arabic-Indic
     * digits.
     */
    public static boolean isArabicDigit(char c) {
        return isArabicIndicDigit(c) || isExtendedArabicIndicDigit(c);
    }
    public static boolean isAsciiDigit(char c) {
        return c >= '0' && c <= '9';
    }
    public static boolean isMyanmarDigit(char c) {
        return c >= 4160 && c <= 4169;
    }
    public static boolean isRtlLayout(TextView t) {
        return t.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
