/*
 * Gives a run of characters one fixed cell per character and draws the run centered within it.
 * NumberFixedWidthEffect checks its TextBounds against the Spannable, then attaches its single
 * FixedWidthSpan only if that span is not already set. getSize stores measuredWidth, and draw
 * centers the substring inside that stored width, so draw relies on getSize having run first.
 */
package com.torviria.widget.motiontext.effect;


import layout.measure.GravityHelper;
import layout.measure.TextBounds;

import app.display.FontMetricsResolver;

import text.measure.HighlightEffect;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torviria.core.utils.LogUtils;

/**
 * 等宽效果文字渲染
 *
 */
public class NumberFixedWidthEffect {

    private final TextBounds bounds;
    private final FixedWidthSpan span;

    /**
     * 构造函数
     * @param bounds 生效区域
     * @param config 渲染配置
     */
    public NumberFixedWidthEffect(TextBounds bounds, GravityHelper config) {
        this.bounds = bounds;
        this.span = new FixedWidthSpan(config);
    }

    /**
     * 应用特效到目标文本
     * @param spannable 目标文本
     */
    public void applyTo(Spannable spannable) {
        // Bounds that do not fit only log a warning and leave the text unchanged.
        if (!bounds.fitsWithin(spannable)) {
            LogUtils.w("NumberFixedWidthEffect", "Target text bounds is invalid! Ignored.");
            return;
        }

        // 仅在不存在时设置此效果
        if (spannable.getSpanStart(span) == -1) {
            spannable.setSpan(
                    span, bounds.getStart(), bounds.getEndExclusive(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            );
        }
    }

    private static class FixedWidthSpan extends ReplacementSpan {
        private final GravityHelper config;
        private float measuredWidth;
        private Paint.FontMetricsInt fontMetrics;
        public FixedWidthSpan(GravityHelper config) {
            this.config = config;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            String fullText = text.toString();

            String subsequence;
            // An end past the text length or a negative start draws an empty string instead of
            // calling substring.
            if (fullText.length() >= end && start >= 0) {
                subsequence = fullText.substring(start, end);
            } else {
                subsequence = "";
            }

            canvas.drawText(subsequence, x + (measuredWidth - paint.measureText(subsequence)) / 2, y, paint);
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
            // Width is the measured width of the whole text after localizeDigits, times the span's
            // character count; a text measuring 30 with a 2-character span gives 60.
            measuredWidth = paint.measureText(HighlightEffect.localizeDigits(text.toString())) * (end - start);
            if (config != null && config.isAutoAlign()) {
                fontMetrics = FontMetricsResolver.resolveFontMetrics(paint, fm, text, fontMetrics);
            }
            // Truncated to an int for layout, while draw centers using the unrounded float.
            return (int) measuredWidth;
        }
    }
}
