/*
 * A TextView that changes its text in one of two ways. When TimingHelper reports per-text effects
 * as enabled, it starts a NumberChangeTask built from the view, the current and new text, a span
 * factory and the current AnimConfig; otherwise it calls a plain setText. setClockText and
 * setCountDownText differ only in the factory they pass. The config is read when each task is
 * built, so setConfig affects only tasks started after it.
 */
package com.torviria.widget.motiontext;

import animation.config.AnimConfig;

import numbertext.NumberChangeTask;

import app.display.TimingHelper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torviria.core.utils.LogUtils;

public class VMotionNumberTextView extends TextView {

    private NumberChangeTask currentEffect;
    private AnimConfig config = AnimConfig.defaultInstance;

    public VMotionNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VMotionNumberTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void animateText(CharSequence newText, NumberChangeTask.SpanFactory spanFactory) {
        if (TimingHelper.isPerTextEffectEnabled()) {
            NumberChangeTask task = new NumberChangeTask(
                    this,
                    getText().toString(),
                    newText,
                    spanFactory,
                    config
            );
            task.startEffect();
            currentEffect = task;
            if (LogUtils.debug) {
                LogUtils.d("NumberTest", "Start number change task");
            }
        } else {
            setText(newText);
        }
    }

    public void setClockText(CharSequence text) {
        animateText(text, new NumberChangeTask.SameLengthFactory());
    }

    public void setConfig(AnimConfig config) {
        this.config = config;
    }

    public void setCountDownText(CharSequence text) {
        animateText(text, new NumberChangeTask.CharDiffFactory());
    }
}
