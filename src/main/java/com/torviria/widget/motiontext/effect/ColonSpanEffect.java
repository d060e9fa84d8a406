/*
 * Draws a colon between two digits as a span exactly one colon wide. ColonSpanEffect holds
 * inclusive bounds and a single ColonSpan, and applyTo attaches that one span instance.
 * ColonSpan.draw renders a digit, colon, digit string formatted for the locale. It shifts the
 * string left by one digit's width and clips it to the colon's slot, so only the colon shows,
 * placed as it would sit between two digits.
 */
package com.torviria.widget.motiontext.effect;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * 作用与数字之间的冒号的效果
 *
 */
public class ColonSpanEffect {

    private final int[] bounds;
    private final ColonSpan colonSpan;


    /**
     * 构造函数
     * @param bounds 范围
     * @param locale 区域语言
     */
    public ColonSpanEffect(int[] bounds, Locale locale) {
        this.bounds = bounds;
        this.colonSpan = new ColonSpan(locale);
    }

    /**
     * 应用一份特效到目标文本
     * @param spannable 应用目标
     */
    public void applyTo(Spannable spannable) {
        // 仅在不存在时设置此效果
        if (spannable.getSpanStart(colonSpan) == -1) {
            // bounds[1] is inclusive, so one is added to get the exclusive end; bounds {2, 2}
            // covers only index 2.
            spannable.setSpan(
                    colonSpan, bounds[0], bounds[1] + 1,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            );
        }
    }

    private static class ColonSpan extends ReplacementSpan {

        private final String colon;
        private final String digitText;
        private final String digitPairText;

        public ColonSpan(Locale locale) {
            colon = ":";
            digitText = NumberFormat.getInstance(locale)
                    .format(1);
            digitPairText = digitText + ":" + digitText;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            canvas.save();
            // 仅展示冒号宽度的部分
            canvas.clipRect(x, 0, x + paint.measureText(colon), canvas.getHeight());
            // 将字符向前展示一位，以展示两个数字之间的部分
            canvas.drawText(digitPairText, x - paint.measureText(digitText), y, paint);
            canvas.restore();
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
            // Matches the clip width used in draw, so the slot that layout reserves and the drawn
            // area agree.
            return Math.round(paint.measureText(colon));
        }
    }
}
