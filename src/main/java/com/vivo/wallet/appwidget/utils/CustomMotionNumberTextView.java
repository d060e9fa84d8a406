/*
 * Number text view that animates a change between two numeric strings and fades out the end of a
 * value too wide to fit. animateNumber pads the old string to the new one's length, splits both
 * into digit groups at '.' and ',' and hands the groups to a NumberChangeTask. When the RomUtils
 * check fails it just sets the text. Measuring, resizing and setText each recompute whether the
 * text overflows and rebuild the fade gradient, and onDraw applies that gradient only for the
 * superclass draw.
 */
package com.vivo.wallet.appwidget.utils;

import animation.config.AnimConfig;

import layout.measure.BoundsPair;
import layout.measure.MeasuredLayout;
import layout.measure.TextBounds;

import numbertext.NumberChangeTask;

import app.resource.ids.DimenIds;

import app.util.Logger;
import app.util.RomUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.torviria.widget.motiontext.VMotionNumberTextView;

import java.util.ArrayList;
import java.util.List;

public class CustomMotionNumberTextView extends VMotionNumberTextView {

    /**
     * Shared by every NumberChangeTask this view starts; both constructors set a max angle of 24
     * and disable clipping.
     */
    private final AnimConfig motionConfig = new AnimConfig();

    /**
     * Set by updateFadeShader. onDraw uses the gradient only while this is true, so a shader left
     * over from an earlier overflowing text is ignored once the text fits.
     */
    private boolean textOverflow = false;

    private Shader gradientShader;

    public CustomMotionNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        motionConfig.setMaxAngle(24.0F);
        motionConfig.setClipEnabled(false);
    }

    public CustomMotionNumberTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        motionConfig.setMaxAngle(24.0F);
        motionConfig.setClipEnabled(false);
    }

    /**
     * The fade covers the last five characters, or the whole text if shorter, but never less than
     * the fadeMinWidth dimension.
     */
    private float getFadeWidth(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0f;
        }
        Paint paint = getPaint();
        // 比最小还要多出的部分，不会超过
        int shortVoice = text.length() - 5;
        // 最短
        int shortestVoice = 0;
        // For "12,345.67" (9 chars) the start index is 4, so the measured tail is "45.67". For
        // "1.5" the start of -2 is raised to 0 and the whole text is measured.
        float visibleWidth = paint.measureText(text, Math.max(shortestVoice, shortVoice),
                text.length());
        float shouldGoneWidth = getResources().getDimension(DimenIds.fadeMinWidth);
        return Math.max(visibleWidth, shouldGoneWidth);
    }

    private void updateFadeShader() {
        // The full text width is compared against the content width left after horizontal padding.
        float allTextWidth = getPaint().measureText(getText().toString());
        float availableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        textOverflow = allTextWidth > availableWidth;
        if (textOverflow) {
            float dynamicWidth = getFadeWidth(getText().toString());
            // The gradient runs from the current text color to transparent over the last
            // dynamicWidth pixels before the end padding. CLAMP keeps everything left of fadeStart
            // fully opaque.
            float fadeStart = getWidth() - getPaddingEnd() - dynamicWidth;
            float fadeEnd = getWidth() - getPaddingEnd();
            Logger.info("CustomMotionNumberTextView",
                    "onDraw fadeStart " + fadeStart + " fadeEnd " + fadeEnd);
            // If fadeStart is not below fadeEnd, no gradient is built and the previous
            // gradientShader stays in place.
            if (fadeStart < fadeEnd) {
                gradientShader = new LinearGradient(
                        fadeStart, 0,
                        fadeEnd, 0,
                        new int[] {getCurrentTextColor(), 0x00000000},
                        null,
                        Shader.TileMode.CLAMP);
            }
        }
    }

    /**
     * Spans built here never start before beginChange. beginChange must not exceed either string's
     * length, or the substring calls throw StringIndexOutOfBoundsException.
     */
    public void animateNumber(String targetText, String originOldText, int beginChange) {
        String oldText = originOldText;
        if (!RomUtils.isFuntouchOs()) {
            setText(targetText);
            return;
        }
        Logger.info("CustomMotionNumberTextView",
                "setMotionText oldText=" + originOldText + " targetText " + targetText);
        List<MeasuredLayout> wrappedList = new ArrayList<>();
        // If either string is empty, the span list stays empty and NumberChangeTask gets no
        // groups.
        if (!TextUtils.isEmpty(targetText) && !TextUtils.isEmpty(originOldText)) {
            // if old text length is short than the latest, such as 1.7 vs 15.65
            if (originOldText.length() < targetText.length()) {
                // For old "1.7", target "15.65" and beginChange 0, the length gap is 2 and
                // minusText is "15". So "00" is inserted at beginChange and oldText becomes
                // "001.7", as long as the target. A separator in minusText would be copied instead
                // of turned into 0.
                String minusText =
                        targetText.substring(beginChange, beginChange + targetText.length()
                                - originOldText.length());
                Logger.info("CustomMotionNumberTextView",
                        "getTextNumberAnimBounds minusText " + minusText);
                StringBuilder oldBuilder = new StringBuilder(originOldText.substring(0,
                        beginChange));
                for (int i = 0; i < minusText.length(); i++) {
                    char minusChar = minusText.charAt(i);
                    if ('.' == minusChar || ',' == minusChar) {
                        oldBuilder.append(minusChar);
                    } else {
                        oldBuilder.append("0");
                    }
                }
                oldBuilder.append(originOldText.substring(beginChange));
                oldText = oldBuilder.toString();
                Logger.info("CustomMotionNumberTextView",
                        "getTextNumberAnimBounds minusText oldText=" + oldText + " targetText "
                                + targetText);
            }
            // Both indices start at the last character and move left in step, so the strings are
            // aligned at their right ends.
            int oldStart = oldText.length() - 1;
            int targetStart = targetText.length() - 1;
            int targetEnd = targetStart;
            int oldEnd = oldStart;
            // walk both texts backwards together, splitting at every separator of the target text
            while (oldStart > beginChange && targetStart > beginChange) {
                char c = targetText.charAt(targetStart);
                // Only targetText is checked for separators; the matching oldText positions are
                // taken at the same distance from the end. With old "8.20", target "9.45" and
                // beginChange 0, the '.' at index 1 yields target bounds (2, 3), old bounds (2, 3)
                // and a CharDiffFactory starting at 2.
                if ('.' == c || ',' == c) {
                    Logger.info("CustomMotionNumberTextView",
                            "getTextNumberAnimBounds targetStart=" + targetStart
                                    + " targetEnd=" + targetEnd
                                    + " oldStart=" + oldStart + " oldEnd=" + oldEnd);
                    int spanStart = targetStart + 1;
                    wrappedList.add(new MeasuredLayout(new BoundsPair(
                            new TextBounds(spanStart, targetEnd),
                            new TextBounds(oldStart + 1, oldEnd)),
                            new NumberChangeTask.CharDiffFactory(spanStart)));
                    // The next group ends just before the separator, so the separator itself
                    // belongs to neither span.
                    targetEnd = targetStart - 1;
                    oldEnd = oldStart - 1;
                }
                oldStart--;
                targetStart--;
            }
            boolean jump = false;
            // At most one index can still be above beginChange here. That string's last group
            // starts just after its nearest separator, or at beginChange if it has none. In the
            // example both indices are 0, so the final span is target (0, 0), old (0, 0).
            if (oldStart > beginChange) {
                for (int i = oldStart; i > beginChange; i--) {
                    char c = oldText.charAt(i);
                    if ('.' == c || ',' == c) {
                        jump = true;
                        oldStart = i + 1;
                        break;
                    }
                }
                if (!jump) {
                    oldStart = beginChange;
                }
            } else {
                for (int i = targetStart; i > beginChange; i--) {
                    char c = targetText.charAt(i);
                    if ('.' == c || ',' == c) {
                        jump = true;
                        targetStart = i + 1;
                        break;
                    }
                }
                if (!jump) {
                    targetStart = beginChange;
                }
            }
            Logger.info("CustomMotionNumberTextView",
                    "getTextNumberAnimBounds last targetStart=" + targetStart
                            + " targetEnd=" + targetEnd
                            + " oldStart=" + oldStart + " oldEnd=" + oldEnd);
            // The clamps keep every bound of the final group at or after beginChange.
            wrappedList.add(new MeasuredLayout(new BoundsPair(
                    new TextBounds(Math.max(targetStart, beginChange),
                            Math.max(targetEnd, beginChange)),
                    new TextBounds(Math.max(oldStart, beginChange),
                            Math.max(oldEnd, beginChange))),
                    new NumberChangeTask.CharDiffFactory(Math.max(targetStart, beginChange))));
        }
        // The animation starts from the possibly padded oldText, so NumberChangeTask gets strings
        // of equal length whenever the old one was shorter.
        new NumberChangeTask(this,
                oldText,
                targetText,
                new NumberChangeTask.DiffSpanFactory(wrappedList),
                motionConfig).startEffect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shader is set only for this draw and then cleared, because getPaint returns the same
        // TextPaint that updateFadeShader and getFadeWidth measure with.
        if (!TextUtils.isEmpty(getText()) && textOverflow) {
            if (gradientShader != null) {
                TextPaint paint = getPaint();
                paint.setShader(gradientShader);
            }
            super.onDraw(canvas);
            getPaint().setShader(null);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure must run first so updateFadeShader reads the new measured width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateFadeShader();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFadeShader();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // New text can change both overflow and fade width, so the gradient is rebuilt after the
        // superclass stores it.
        super.setText(text, type);
        updateFadeShader();
    }

}
