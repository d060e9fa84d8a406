/*
 * Null-tolerant view helpers plus a press-feedback system that scales and fades a view while it is
 * touched. animatePress and animateRelease keep their state in view tags under CoreIds.ViewTag
 * keys: one reusable ValueAnimator per direction, bit flags choosing scale and/or alpha, the
 * pressed scale and alpha, and options for clickability and release duration. Each direction
 * cancels the other's animator and starts from its live values, so quick taps reverse smoothly
 * instead of jumping. TouchFeedbackListener drives both from touch events. setViewAlpha, which the
 * animators use, prefers transition alpha and switches to plain alpha for good once that method is
 * missing.
 */
package com.torviria.core.utils;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public class ViewUtils {
    /**
     * Cleared for the whole process the first time setTransitionAlpha throws NoSuchMethodError.
     * Afterwards, setViewAlpha goes straight to setAlpha.
     */
    private static boolean sUseTransitionAlpha = true;

    private static int sDefaultTagKey = -1;

    private static long sTimestamp = 0L;

    public static boolean isViewEnabled(View view) {
        return view != null && view.isEnabled();
    }

    public static boolean isViewClickable(View view) {
        // Requires both enabled and clickable; a null view gives false.
        return isViewEnabled(view) && view.isClickable();
    }

    public static <T extends View> void setBackgroundTintSafe(T view, ColorStateList clr) {
        if (view == null) return;
        // Identity comparison only, so an equal but distinct ColorStateList is set again. Setting
        // a list also forces SRC_IN as the tint mode.
        if (view.getBackgroundTintList() == clr) return;
        view.setBackgroundTintList(clr);
        view.setBackgroundTintMode(PorterDuff.Mode.SRC_IN);
    }

    public static void setTagSafe(View view, int key, Object obj) {
        if (view == null) return;
        view.setTag(key, obj);
    }

    public static void setClickListenerSafe(View view, View.OnClickListener listener) {
        if (view == null) return;
        view.setOnClickListener(listener);
        // setOnClickListener marks the view clickable even for a null listener. Removing the
        // listener therefore clears clickability explicitly, which also makes isViewClickable
        // false.
        if (listener == null) {
            view.setClickable(false);
        }
    }

    public static Object getTag(View view, int key) {
        if (view == null) return null;
        return getTagOrDefault(view, key, null);
    }

    public static <T> T getTagOrDefault(View view, int key, T def) {
        if (view == null) return def;
        Object obj = view.getTag(key);
        if (obj == null) return def;
        // Unchecked cast: a tag of the wrong type is returned as is and only fails where the
        // caller uses it as T.
        return (T) obj;
    }

    @SuppressLint("NewApi")
    public static void setViewAlpha(View view, float alpha) {
        if (view == null) return;
        // Out-of-range input is clamped, e.g. 1.4 becomes 1 and -0.2 becomes 0.
        float clamped = Math.max(0f, Math.min(1f, alpha));
        if (sUseTransitionAlpha) {
            try {
                if (view.getTransitionAlpha() == clamped) return;
                view.setTransitionAlpha(clamped);
                return;
            } catch (NoSuchMethodError e) {
                sUseTransitionAlpha = false;
            }
        }
        setAlphaCompat(view, clamped);
    }

    public static void setAlphaCompat(View view, float alpha) {
        if (view == null) return;
        // Compares the unclamped value, so an out-of-range alpha such as 1.5 never matches and is
        // written as its clamped value 1.
        if (view.getAlpha() == alpha) return;
        view.setAlpha(Math.max(0f, Math.min(1f, alpha)));
    }

    public static int withAlpha(int jColor, float alpha) {
        // Scales the existing alpha rather than replacing it, truncating toward zero. Alpha 200
        // with factor 0.5 gives 100, and 255 with 0.3 gives 76.
        return Color.argb(
                (int) (alpha * Color.alpha(jColor)),
                Color.red(jColor),
                Color.green(jColor),
                Color.blue(jColor));
    }

    public static Activity getActivity(Context context) {
        // Unwraps nested ContextWrapper layers until an Activity is found. Reaching a context that
        // is not a wrapper ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** 松手时将缩放与透明度从当前值恢复到 1。 */
    public static void animateRelease(final View target) {
        // Animates only when clickability is required (the default) and the view is clickable; the
        // duration is then the releaseDuration tag, or 250 ms. Otherwise it is 0, so the view
        // snaps straight to scale 1 and alpha 1. This includes every view whose requireClickable
        // tag is false.
        long duration =
                StringUtils.toBoolean(getTag(target, CoreIds.ViewTag.requireClickable), true) &&
                        isViewClickable(target) ?
                        StringUtils.toInt(getTag(target, CoreIds.ViewTag.releaseDuration), 250) : 0;
        Object oldObj = getTag(target, CoreIds.ViewTag.pressAnimator);
        Object oldObj2 = getTag(target, CoreIds.ViewTag.releaseAnimator);
        Object flagsObj = getTag(target, CoreIds.ViewTag.animFlags);
        Object scaleObj = getTag(target, CoreIds.ViewTag.pressScale);
        Object alphaObj = getTag(target, CoreIds.ViewTag.pressAlpha);

        ValueAnimator oldAnimator = (oldObj instanceof ValueAnimator) ? (ValueAnimator) oldObj : null;
        ValueAnimator oldAnimator2 = (oldObj2 instanceof ValueAnimator) ? (ValueAnimator) oldObj2 : null;
        final int animatorFlags = (flagsObj instanceof Integer) ? (int) flagsObj : FLAG_ALPHA;
        // Defaults mirror the pressed state in animatePress, so without a running press animation
        // the release starts from the pressed values, e.g. scale 0.90 and alpha 0.3.
        float fromScale = (scaleObj instanceof Float) ? (float) scaleObj : 0.90f;
        float fromScaleY = fromScale;
        float fromAlpha = (alphaObj instanceof Float) ? (float) alphaObj : 0.3f;

        if (oldAnimator != null) {
            // If the press animation is still running, the release starts from where it is now and
            // the press is then cancelled. Its listeners are dropped either way, so it cannot keep
            // writing to the view.
            if (oldAnimator.isRunning()) {
                // These names resolve because the holders built from View.SCALE_X, SCALE_Y and
                // ALPHA are registered under the property names scaleX, scaleY and alpha.
                fromScale = (float) oldAnimator.getAnimatedValue("scaleX");
                fromScaleY = (float) oldAnimator.getAnimatedValue("scaleY");
                fromAlpha = (float) oldAnimator.getAnimatedValue("alpha");
                oldAnimator.cancel();
            }
            oldAnimator.removeAllUpdateListeners();
            oldAnimator.removeAllListeners();
        }
        final float oldTargetScale = fromScale;
        final float oldTargetAlpha = fromAlpha;

        if (oldAnimator2 != null) {
            if (oldAnimator2.isRunning()) {
                oldAnimator2.cancel();
            }
            oldAnimator2.removeAllUpdateListeners();
            oldAnimator2.removeAllListeners();
        }

        // The release animator is created once per view and stored under the releaseAnimator tag.
        // It is then reused, with fresh values and a fresh update listener, on every release.
        ValueAnimator newAnimator = oldAnimator2 != null ? oldAnimator2 : new ValueAnimator();
        if (oldAnimator2 == null) {
            newAnimator.setInterpolator(sPressInterpolator);
            setTagSafe(target, CoreIds.ViewTag.releaseAnimator, newAnimator);
        }
        newAnimator.setDuration(duration);
        newAnimator.removeAllUpdateListeners();
        newAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The pivot is reset to the centre on each frame so scaling follows size changes;
                // a width of 200 gives pivot X 100.
                if ((animatorFlags & FLAG_SCALE) != 0) {
                    target.setPivotX(target.getWidth() >> 1);
                    target.setPivotY(target.getHeight() >> 1);
                    target.setScaleX((float) animation.getAnimatedValue("scaleX"));
                    target.setScaleY((float) animation.getAnimatedValue("scaleY"));
                }
                if ((animatorFlags & FLAG_ALPHA) != 0) {
                    ViewUtils.setViewAlpha(target, (float) animation.getAnimatedValue("alpha"));
                }
            }
        });
        // Scale X and Y can start from different values when taken from a running press, but both
        // end at 1.
        newAnimator.setValues(
                PropertyValuesHolder.ofFloat(View.SCALE_X, oldTargetScale, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, fromScaleY, 1f),
                PropertyValuesHolder.ofFloat(View.ALPHA, oldTargetAlpha, 1.0f));
        newAnimator.start();
    }

    /** 按下时将缩放与透明度从当前值过渡到按下态。 */
    public static void animatePress(final View target) {
        // Under the default requirement, a disabled or non-clickable view gets no press feedback.
        // Setting requireClickable to false animates any view.
        if (StringUtils.toBoolean(getTag(target, CoreIds.ViewTag.requireClickable), true) && !isViewClickable(target))
            return;
        Object oldObj = getTag(target, CoreIds.ViewTag.pressAnimator);
        Object oldObj2 = getTag(target, CoreIds.ViewTag.releaseAnimator);
        Object flagsObj = getTag(target, CoreIds.ViewTag.animFlags);
        Object scaleObj = getTag(target, CoreIds.ViewTag.pressScale);
        Object alphaObj = getTag(target, CoreIds.ViewTag.pressAlpha);

        ValueAnimator oldAnimator = (oldObj instanceof ValueAnimator) ? (ValueAnimator) oldObj : null;
        ValueAnimator oldAnimator2 = (oldObj2 instanceof ValueAnimator) ? (ValueAnimator) oldObj2 : null;
        final int animatorFlags = (flagsObj instanceof Integer) ? (int) flagsObj : FLAG_ALPHA;
        final float targetScale = (scaleObj instanceof Float) ? (float) scaleObj : 0.90f;
        final float targetAlpha = (alphaObj instanceof Float) ? (float) alphaObj : 0.3f;

        // A running earlier press is cancelled without reading its values. The new press therefore
        // starts from the release animator's live values if that is running, and from 1 otherwise.
        if (oldAnimator != null) {
            if (oldAnimator.isRunning()) {
                oldAnimator.cancel();
            }
            oldAnimator.removeAllUpdateListeners();
            oldAnimator.removeAllListeners();
        }

        // Start values for a view at rest: full scale, fully opaque.
        float fromScaleX = 1f;
        float fromScaleY = 1f;
        float fromAlpha = 1f;
        if (oldAnimator2 != null) {
            if (oldAnimator2.isRunning()) {
                fromScaleX = (float) oldAnimator2.getAnimatedValue("scaleX");
                fromScaleY = (float) oldAnimator2.getAnimatedValue("scaleY");
                fromAlpha = (float) oldAnimator2.getAnimatedValue("alpha");
                oldAnimator2.cancel();
            }
            oldAnimator2.removeAllUpdateListeners();
            oldAnimator2.removeAllListeners();
        }

        // Reuses the view's press animator, whose listeners were cleared above, so only the
        // listener added next is active.
        ValueAnimator newAnimator = oldAnimator != null ? oldAnimator : new ValueAnimator();
        if (oldAnimator == null) {
            newAnimator.setInterpolator(sPressInterpolator);
            setTagSafe(target, CoreIds.ViewTag.pressAnimator, newAnimator);
        }
        // The press duration is fixed at 200 ms; unlike release, no tag changes it.
        newAnimator.setDuration(200);
        newAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if ((animatorFlags & FLAG_SCALE) != 0) {
                    target.setPivotX(target.getWidth() >> 1);
                    target.setPivotY(target.getHeight() >> 1);
                    target.setScaleX((float) animation.getAnimatedValue("scaleX"));
                    target.setScaleY((float) animation.getAnimatedValue("scaleY"));
                }
                if ((animatorFlags & FLAG_ALPHA) != 0) {
                    ViewUtils.setViewAlpha(target, (float) animation.getAnimatedValue("alpha"));
                }
            }
        });
        // Both axes go to the same pressed scale. With the defaults, scale goes from 1 to 0.90 and
        // alpha from 1 to 0.3.
        newAnimator.setValues(
                PropertyValuesHolder.ofFloat(View.SCALE_X, fromScaleX, targetScale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, fromScaleY, targetScale),
                PropertyValuesHolder.ofFloat(View.ALPHA, fromAlpha, targetAlpha));
        newAnimator.start();
    }

    public static boolean isTouchInsideView(View view, MotionEvent ev) {
        return isTouchInsideView(view, ev, /* ignoreClip */ false);
    }

    public static boolean isTouchInsideView(View view, MotionEvent ev, boolean ignoreClip) {
        // MotionEvent getX and getY are relative to the view receiving the event, so this point is
        // in the view's local coordinates.
        final float x = ev.getX();
        final float y = ev.getY();
        final float[] coords = new float[]{x, y};
        return isPointInView(view, coords, ignoreClip);
    }

    public static boolean isPointInView(View view, float[] coords, boolean ignoreClip) {
        if (view == null || view.getParent() == null || coords == null || coords.length < 2)
            return false;
        // The hit rect is expressed in parent coordinates, while the other branch uses the view's
        // local bounds. For the hit rect the view-local coordinates are mapped into parent
        // coordinates first.
        if (ignoreClip) {
            Rect hitRect = new Rect();
            // The hit rect reflects the view's transform, so a scaled-down pressed view is tested
            // against its shrunken bounds.
            view.getHitRect(hitRect);
            final float[] pt = new float[]{coords[0], coords[1]};
            view.getMatrix().mapPoints(pt);
            return hitRect.contains(Math.round(pt[0] + view.getLeft()), Math.round(pt[1] + view.getTop()));
        } else {
            // Rect.contains excludes the right and bottom edges. In a 100x50 view, the point
            // (99.6, 10) rounds to (100, 10) and counts as outside.
            Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
            return rect.contains(Math.round(coords[0]), Math.round(coords[1]));
        }
    }

    private final static Interpolator sPressInterpolator = new PathInterpolator(0.25f, 0.45f, 0.3f, 1.0f);
    private final static Interpolator sReleaseInterpolator = new PathInterpolator(0.33f, 0.1f, 0.67f, 1.0f);
    private final static TouchFeedbackListener sTouchListenerClickable = new TouchFeedbackListener(true);
    private final static TouchFeedbackListener sTouchListenerNonClickable = new TouchFeedbackListener(false);

    /** 按下/松手时播放反馈动画，并转发给 tag 中保存的触摸监听。 */
    private final static class TouchFeedbackListener implements View.OnTouchListener {
        /**
         * When true, a release inside the view performs a click, and events not handled by a
         * forwarded listener are reported as consumed.
         */
        private boolean mClickable;

        private TouchFeedbackListener(boolean clickable) {
            mClickable = clickable;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The action is not masked, so multi-touch pointer actions match no case and are only
            // forwarded.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    animatePress(v);
                    break;
                case MotionEvent.ACTION_UP:
                    // No break: after the optional click, ACTION_UP falls through to
                    // ACTION_CANCEL, so the release animation plays in both cases. The click fires
                    // before that animation starts.
                    if (isTouchInsideView(v, event) && mClickable) v.performClick();
                case MotionEvent.ACTION_CANCEL:
                    animateRelease(v);
            }
            // Every event, animated or not, is then passed to the listener stored under the
            // touchListener tag, whose return value decides whether the event is consumed.
            Object obj = getTag(v, CoreIds.ViewTag.touchListener);
            if (obj instanceof View.OnTouchListener) {
                return ((View.OnTouchListener) obj).onTouch(v, event);
            }
            return mClickable;
        }
    }

    /**
     * Bit flags read from the animFlags tag: 3 enables both scale and alpha, and a missing tag
     * means alpha only.
     */
    private static final int FLAG_SCALE = 0x00000001;
    private static final int FLAG_ALPHA = 0x00000002;
    private static final ThreadLocal<Matrix> sMatrixCache = new ThreadLocal<>();
    private static final ThreadLocal<RectF> sRectFCache = new ThreadLocal<>();
    private static int sNoTagKey = -1;
}
