/*
 * Animates one run of text changing from startText to endText inside a Spannable.
 * NumberChangeEffect stores the inclusive range the new text occupies, plus a ChangeSpan. The
 * caller sets the time with setElapsed, then calls applyTo, which passes that time to the span and
 * sets the span again on the text. ChangeSpan.getSize springs the span width from the old text's
 * width to the new one. ChangeSpan.draw fades, rescales and blurs the old text while moving it
 * away by a fixed distance, and brings the new text in over the same distance to its resting line.
 */
package com.torviria.widget.motiontext.effect;

import animation.config.GradientDefaults;


import layout.measure.GravityHelper;

import app.display.FontMetricsResolver;

import text.measure.HighlightEffect;

import spring.SpringInterpolator;
import spring.SpringFormulaInterpolator;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.animation.PathInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.torviria.core.utils.LogUtils;

/**
 * 数字变化效果，作用在目标位置的数字变化。包含数字相互入场出场的效果
 *
 */
public class NumberChangeEffect {

    private final int[] range;
    private final ChangeSpan span;
    private long elapsed;

    /**
     * 构造函数
     * @param start 开始的变化的位置
     * @param startText 开始时的数字
     * @param endText 变化后的数字
     * @param config 文字渲染配置
     */
    public NumberChangeEffect(int start, String startText, String endText, GravityHelper config) {
        // The range is sized by endText alone: start 4 with endText "10" gives {4, 5}, whatever
        // the length of startText.
        int end = start + endText.length();
        range = new int[]{start, end - 1};
        span = new ChangeSpan(startText, endText, config);
    }

    /**
     * 应用特效到目标文本
     * @param target 目标文本
     * @param fraction 特效当前的比例
     */
    public void applyTo(Spannable target, float fraction) {
        // 更新时间
        span.setElapsed(elapsed);
        // 设置效果
        target.setSpan(span, this.range[0], this.range[1] + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * 获取动画持续时间
     * @return 动画持续时间
     */
    public long getElapsed() {
        // Returns the grow spring's duration as a long, read from the span rather than from the
        // elapsed field here.
        return span.getElapsed();
    }

    /**
     * 设置已经执行的时间
     * @param elapsed 已经执行的时间
     */
    public void setElapsed(long elapsed) {
        // Only stored here; the span receives it on the next applyTo.
        this.elapsed = elapsed;
    }

    /**
     * Each instance keeps its own widths, springs and time, so every effect owns a separate span.
     * cachedWidth links getSize and draw: draw aligns both texts against the width that getSize
     * last returned.
     */
    private static class ChangeSpan extends ReplacementSpan {

        private int cachedWidth = -1;
        /**
         * -1 means not yet measured; getSize measures both texts only while this is still -1.
         */
        private float startWidth = -1;
        private float endWidth = -1;
        private final String startText;
        private final String endText;
        private final List<BlurMaskFilter> maskFilters = new ArrayList<>();
        private final GravityHelper config;
        /**
         * Shared by every span and keyed by blur radius rounded to a multiple of 0.5, so equal
         * radii reuse one BlurMaskFilter; a debug line is logged whenever an insert leaves more
         * than 200 entries.
         */
        private static final Map<Float, BlurMaskFilter> blurCache = new ConcurrentHashMap<>();
        private final SpringFormulaInterpolator shrinkSpring;
        private final SpringFormulaInterpolator growSpring;
        private final SpringFormulaInterpolator slideInSpring;
        private final SpringFormulaInterpolator slideOutSpring;
        private final PathInterpolator easing;
        private final long duration;
        /**
         * Stays null when both widths are equal, and getSize then returns endWidth directly.
         */
        private SpringFormulaInterpolator widthSpring;
        private long elapsed;

        private Paint.FontMetricsInt fontMetrics;

        /**
         * When config is disabled or the text is a single character, it draws the whole string at
         * x plus centerOffset. Otherwise each character gets a cell: digits get digitSize, the
         * measured width of HighlightEffect.localizeDigits(now); numeric signs get the minus
         * sign's width; other characters get their own width. The sum of these cells is aligned
         * against cachedWidth.
         */
        private void drawChars(Canvas canvas, String now, float x, float centerOffset, float computedWidth, float y, Paint textPaint) {
            if (!config.isEnabled() || now.length()==1) {
                // 正常居中
                canvas.drawText(now, x + centerOffset, y, textPaint);
            } else {
                int narrowSize = (int) textPaint.measureText(HighlightEffect.minusSign);
                int digitSize = (int) textPaint.measureText(HighlightEffect.localizeDigits(now));
                float totalWidth = 0;
                for (int i = 0; i < now.length(); i++) {
                    char c = now.charAt(i);
                    if (HighlightEffect.isDigit(c)) {
                        totalWidth += digitSize;
                    } else if (HighlightEffect.isNumericSign(c)) {
                        totalWidth += narrowSize;
                    } else {
                        totalWidth += textPaint.measureText(String.valueOf(c));
                    }
                }
                // computedWidth is the startWidth or endWidth that getSize measured for this text.
                float align = x + config.computeAlignedOffset(cachedWidth, computedWidth, totalWidth);
                // 跨越的长度
                int walkHorizontal = 0;
                // 分段渲染
                for (int i = 0; i < now.length(); i++) {
                    char c = now.charAt(i);
                    if (HighlightEffect.isNumericSign(c)) {
                        // Centers the glyph in its cell: a cell 20 wide holding a glyph 12 wide
                        // gets an inset of 4.
                        float w = (narrowSize - textPaint.measureText(String.valueOf(c))) / 2;
                        canvas.drawText(String.valueOf(c), walkHorizontal + w + align, y, textPaint);
                        walkHorizontal += narrowSize;
                    } else if (HighlightEffect.isDigit(c)) {
                        float w = (digitSize - textPaint.measureText(String.valueOf(c))) / 2;
                        canvas.drawText(String.valueOf(c), walkHorizontal + align + w, y, textPaint);
                        walkHorizontal += digitSize;
                    } else {
                        canvas.drawText(String.valueOf(c), walkHorizontal + align, y, textPaint);
                        walkHorizontal += (int) textPaint.measureText(String.valueOf(c));
                    }
                }
            }
        }

        private float halfTextSize(@NonNull Paint textPaint) {
            return textPaint.getTextSize() / 2;
        }

        private void setElapsed(long elapsed) {
            this.elapsed = elapsed;
        }

        /**
         * Samples a spring at i/25 for i from 1 to 24 and takes the square root of each sample as
         * a blur radius, giving 24 filters. It then appends null, so draw can index 25 entries by
         * fade amount. The argument f is passed squared as the spring's first parameter.
         */
        private void buildMaskFilters(float f) {
            int segments = 25;
            SpringInterpolator springInterpolator = new SpringInterpolator(f * f, 0, 0.45f, 0, 1);
            for (int i = 1; i < segments; i++) {
                float lf = springInterpolator.getInterpolation((float) i / segments);
                float value = (float) Math.sqrt(lf);
                float floor = (int) value;
                float fraction = value - floor;

                // 将模糊半径取整到 0.5 的倍数
                if (fraction >= 0.75) {
                    value = floor + 1f;
                } else if (fraction < 0.75 && fraction > 0.25f) {
                    value = floor + 0.5f;
                } else {
                    value = floor;
                }

                BlurMaskFilter filter;
                if (blurCache.get(value) != null) {
                    filter = (BlurMaskFilter) blurCache.get(value);
                } else {
                    filter = new BlurMaskFilter(value, BlurMaskFilter.Blur.NORMAL);
                    blurCache.put(value, filter);
                    if (blurCache.size() > 200) {
                        LogUtils.d("NumberChangeEffect", " Mask filter size reach to " + blurCache.size() + " is to large");
                    }
                }
                maskFilters.add(filter);
            }
            // The trailing null is the no-blur entry, chosen when an index is clamped to the last
            // slot.
            maskFilters.add(null);
        }
        public long getElapsed() {
            return (long) growSpring.getDuration();
        }

        /**
         * Draws both texts for the current elapsed time. A 750 ms scale drives the size and motion
         * springs, while duration drives fade and blur through the easing curve. The old text is
         * drawn only before duration; the new text is drawn on every call.
         */
        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setLinearText(true);

            // 保存原始字体大小和透明度
            float originSize = paint.getTextSize();
            int originAlpha = paint.getAlpha();

            // 文字的纵向基线
            float yBase = y - halfTextSize(paint);

            // Vertical travel distance: text size times config's margin end and scale ratio.
            float span = paint.getTextSize() * config.getMarginEnd() * config.getScaleRatio();

            // 开始文本
            if (elapsed < duration) {
                float scrollStart = Math.min(elapsed / 750f, 1);
                float start0 = Math.min((float) elapsed / duration, 1);
                float scrollStartEased = easing.getInterpolation(start0);
                // Opacity of the old text falls from 1 to 0 as eased progress rises.
                float alpha = 1 - scrollStartEased;

                paint.setAlpha(Math.round(originAlpha * alpha));
                float z = slideInSpring.getInterpolation(scrollStart);
                paint.setTextSize(Math.round(originSize * z));
                // Index follows opacity. At alpha 1, round(1 × 25) = 25 is clamped to 24, the null
                // slot, so the old text starts sharp; at alpha 0 it reaches index 0, the first
                // sampled blur.
                int index = Math.min(Math.round(alpha * maskFilters.size()), maskFilters.size() - 1);
                paint.setMaskFilter(maskFilters.get(index));
                float centerOffset = config.computeAlignedOffset(cachedWidth, startWidth, paint.measureText(startText));
                // yBase subtracts half the original size, and this adds back half the scaled size.
                // Text scaled down by d pixels therefore has its baseline raised by d/2, while the
                // shrink spring moves it by up to span.
                float y0 = yBase + (int) -(shrinkSpring.getInterpolation(scrollStart) * span) + halfTextSize(paint);
                drawChars(canvas, startText, x, centerOffset, startWidth, y0, paint);
                // Restored so the new text's size and alpha are computed from the original paint
                // values.
                paint.setTextSize(originSize);
                paint.setAlpha(originAlpha);
            }

            // 结束文本
            float scroll = Math.min(elapsed / 750f, 1);
            float progress = Math.min((float) elapsed / duration, 1);
            float scrollStartEased = easing.getInterpolation(progress);
            paint.setAlpha(Math.round(originAlpha * scrollStartEased));
            float z = slideOutSpring.getInterpolation(scroll);
            paint.setTextSize(Math.round(originSize * z));
            // Same indexing but rising: eased progress 1 lands on the null slot, so the settled
            // text is unblurred.
            int index = Math.min(Math.round(scrollStartEased * maskFilters.size()), maskFilters.size() - 1);
            paint.setMaskFilter(maskFilters.get(index));
            float endWidth0 = paint.measureText(endText);
            float xx = config.computeAlignedOffset(cachedWidth, this.endWidth, endWidth0);
            // Starts span away from the resting line and reaches it as the grow spring reaches 1.
            float y0 = yBase + span - span * growSpring.getInterpolation(scroll) + halfTextSize(paint);
            drawChars(canvas, endText, x, xx, this.endWidth, y0, paint);

        }

        /**
         * On the first call it measures both texts and, if their widths differ, builds widthSpring
         * from startWidth to endWidth. Before duration, it returns the larger of the width spring
         * at elapsed/450 and the wider text scaled by its size spring at elapsed/750. For example,
         * with widths 40 and 60, the second value is 60 times slideOutSpring. After duration it
         * returns the width spring alone, floored at 0.
         */
        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
            if (startWidth == -1) {
                paint.setAntiAlias(true);
                paint.setSubpixelText(true);
                paint.setLinearText(true);
                // 计算两个文本的宽度
                boolean debugEnabled = config.isEnabled();
                startWidth = HighlightEffect.measureText(paint, startText, debugEnabled);
                endWidth = HighlightEffect.measureText(paint, endText, debugEnabled);
                // 存在宽度要求，进行弹簧插值器处理
                if (endWidth != startWidth) {
                    widthSpring = new SpringFormulaInterpolator(startWidth, endWidth, 0.45f, 0, 1);
                    widthSpring.setRestThresholdScale(0.0001f);
                }
            }

            // Runs the font-metrics resolver only when auto-align is on, and keeps its result for
            // the next call.
            if (config.isAutoAlign()) {
                fontMetrics= FontMetricsResolver.resolveFontMetrics(paint, fm, text, fontMetrics);
            }

            if (widthSpring == null) {
                cachedWidth = (int) endWidth;
            } else if (elapsed < this.duration) {
                float c = 0;
                if (startWidth > endWidth) {
                    //startText宽度大,需要计算入场动画文字的缩小的宽度
                    c = startWidth * slideInSpring.getInterpolation(elapsed / 750f);
                } else {
                    //endText宽度大,需要计算出场动画文字的缩小的宽度
                    c = endWidth * slideOutSpring.getInterpolation(elapsed / 750f);
                }
                cachedWidth = (int) Math.max(c, widthSpring.getInterpolation(elapsed / 450f));
            } else {
                cachedWidth = (int) Math.max(0, widthSpring.getInterpolation(elapsed / 450f));
            }
            return cachedWidth;
        }

        /**
         * Builds the blur filters and all springs up front, so draw only samples them. Shrink and
         * grow run from 0 to 1, while slide-in and slide-out run in opposite directions between 1
         * and the margin-start ratio and are used as text-size factors.
         */
        private ChangeSpan(String startText, String endText, GravityHelper config) {
            this.startText = startText;
            this.endText = endText;
            this.config = config;
            this.duration = GradientDefaults.durationMs;
            buildMaskFilters(config.getMaxOffset());
            float marginStartRatio = config.getMarginStart();
            shrinkSpring = new SpringFormulaInterpolator(0, 1, 0.75f, 0.55f, 1);
            shrinkSpring.setRestThresholdScale(0.0001f);
            growSpring = new SpringFormulaInterpolator(0, 1, 0.75f, 0.55f, 1);
            growSpring.setRestThresholdScale(0.0001f);
            slideInSpring = new SpringFormulaInterpolator(1f, marginStartRatio, 0.75f, 0.55f, 1);
            slideInSpring.setRestThresholdScale(0.0001f);
            slideOutSpring = new SpringFormulaInterpolator(marginStartRatio, 1f, 0.75f, 0.55f, 1);
            slideOutSpring.setRestThresholdScale(0.0001f);
            // weights must hold at least four values, used as the two control points of the cubic
            // easing curve.
            float[] weights = GradientDefaults.weights;
            this.easing = new PathInterpolator(weights[0], weights[1], weights[2], weights[3]);
        }
    }
}
