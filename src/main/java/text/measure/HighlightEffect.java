/*
 * Measures numeric text as if each digit had the width of one representative digit, and marks each
 * digit in a text range with a NumberFixedWidthEffect. measureText counts digits, prices each as
 * the glyph localizeDigits picks, and adds the measured widths of signs. isDigit decides which
 * characters count for both measuring and marking.
 */
package text.measure;

import layout.measure.GravityHelper;
import layout.measure.TextBounds;

import app.display.StringHelper;

import android.graphics.Paint;
import android.text.Spannable;

import com.torviria.widget.motiontext.effect.NumberFixedWidthEffect;

import java.util.HashMap;

public class HighlightEffect {
    public static String minusSign = "-";
    /**
     * Maps each text seen to its representative digit; entries are only added, one per distinct
     * text.
     */
    private static HashMap<String, String> digitCache = new HashMap<>();

    /**
     * With measureDigits, letters and spaces add nothing; "-12.5" measures as 3 × the width of "8"
     * plus the widths of "-" and ".". Falls back to the plain measurement when the total is not
     * positive, such as for text with neither digits nor signs.
     */
    public static float measureText(Paint paint, String text, boolean measureDigits) {
        float width;
        if (measureDigits) {
            int digitCount = 0;
            int signWidth = 0;
            for (int c = 0; c < text.length(); c++) {
                char ch = text.charAt(c);
                if (isDigit(ch)) {
                    digitCount++;
                } else if (isNumericSign(ch)) {
                    // Each sign width is truncated to an int before adding.
                    signWidth += (int) paint.measureText("" + ch);
                }
            }
            width = digitCount * paint.measureText(localizeDigits(text)) + signWidth;
            if (width <= 0)
                width = paint.measureText(text);

        } else width = paint.measureText(text);

        return width;
    }

    /**
     * Picks "8" unless the text has no ASCII digit; then it switches to the digit for the script
     * StringHelper finds, Arabic checked before Myanmar. The choice is cached per text.
     */
    public static String localizeDigits(String text) {
        String digitText = digitCache.get(text);
        if (digitText != null)
            return digitText;

        digitText = "8";
        if (!StringHelper.containsAsciiDigit(text)) {
            if (StringHelper.containsArabicDigit(text)) {
                digitText = "٨";
            } else if (StringHelper.containsMyanmarDigit(text)) {
                digitText = "၉";
            }
        }

        digitCache.put(text, digitText);
        return digitText;
    }

    public static boolean isDigit(char ch) {
        // ASCII fast path; other characters go through Integer.valueOf, which accepts Unicode
        // decimal digits and throws for signs and letters.
        if (ch <= '9' && ch >= '0')
            return true;

        try {
            Integer.valueOf("" + ch);
        } catch (Exception ignored) {
            return false;
        }

        return true;
    }

    public static boolean isNumericSign(char ch) {
        return ch == '-' || ch == '+' || ch == '.';
    }

    public static void applyEffectToDigits(Spannable text,
                                           TextBounds bounds,
                                           GravityHelper config) {

        int start = bounds.getStart();
        int end = bounds.getEnd();

        // The end bound is inclusive, hence end + 1; the loop offsets positions from the same
        // start.
        String target = text.subSequence(start, end + 1).toString();

        int start2 = bounds.getStart();
        for (int i = 0; i < target.length(); i++) {
            char ch = target.charAt(i);

            if (HighlightEffect.isDigit(ch)) {
                // Each digit gets its own one-character range with start equal to end, so signs
                // and separators between digits are left without the effect.
                new NumberFixedWidthEffect(new TextBounds(start2 + i, start2 + i), config).applyTo(text);
            }
        }
    }
}
