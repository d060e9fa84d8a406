/*
 * A RelativeLayout that asks BlurUtils for a blurred background when attached, when uiMode
 * changes, or when blur is toggled, and then passes the result on to its children. On success,
 * children get a transparent background tint and are tagged with the blur alpha. The callback
 * stores the outcome in blurResult, which addView reads so that children added later get the same
 * treatment. The divider is a strip dividerHeight pixels tall along the bottom or top edge. Its
 * bounds are set in onMeasure and it is drawn over the children in dispatchDraw, with an alpha
 * driven by setDividerAlpha or setBlurAlpha.
 */
package com.torviria.core.blur;

import resource.ColorIds;
import resource.ids.DimenIds;
import resource.StyleableIds;

import view.state.StateChangeListener;
import view.state.ViewState;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torviria.core.utils.BlurUtils;
import com.torviria.core.utils.LogUtils;
import com.torviria.core.utils.ReflectionUtils;
import com.torviria.core.utils.ResourceUtils;
import com.torviria.core.utils.ThemeUtils;
import com.torviria.core.utils.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 支持模糊效果的RelativeLayout
 *
 */
public class VBlurRelativeLayout extends RelativeLayout {
    /**
     * Last value given to updateBlurAlpha; it is copied into each child's dimenItemJ tag and
     * applied to this view after a successful blur.
     */
    private float blurAlpha;
    /**
     * Passed to BlurUtils.blurBackground, so changes made through setMaterial only apply on the
     * next updateBlurBackground call.
     */
    private int material = 2;
    private ViewState blurParams;
    private int materialNightMode = 0;

    /**
     * Filled on attach with each direct child's current background, which may be null, and emptied
     * on detach.
     */
    private Map<View, Drawable> childBackgrounds = new HashMap<>();
    /**
     * Lets onConfigurationChanged ignore configuration changes that leave uiMode unchanged.
     */
    private int lastUiMode = -1;
    private Context context;
    /**
     * When true, applyBlurToChildren recurses into nested ViewGroups; otherwise only the first
     * level below the given view is touched.
     */
    private boolean needClearAllChildBackground = false;

    private Paint dividerPaint;
    private int dividerColor;
    private int dividerHeight;
    private boolean dividerBottom = true;
    /**
     * Kept in 0..1 by setDividerAlpha; starting at 0 leaves the divider invisible until an alpha
     * is set.
     */
    private float dividerAlpha = 0f;
    private int dividerColorResId;
    private int dividerHeightResId;

    private Drawable dividerDrawable = null;
    private boolean useDividerDrawable;
    /**
     * Divider rectangle computed in onMeasure and used by dispatchDraw.
     */
    private int drawLeft, drawTop, drawRight, drawBottom;

    /**
     * A value of 0 counts as unset, and the alpha is then taken from the theme dividerColor
     * instead.
     */
    private int customDividerColor;

    /**
     * Read from XML, where -1 means no fixed group; it is pushed to BlurUtils only after a
     * successful blur.
     */
    private int materialGroupId;
    /**
     * Outcome of the latest blur callback; it is false until the first callback arrives.
     */
    private boolean blurResult;

    /**
     * Copy-on-write, so notifyBlurAlphaListeners can iterate while listeners are added or removed.
     */
    private final List<BlurAlphaListener> blurListeners = new CopyOnWriteArrayList<>();

    private int blurSource = 1;

    private boolean blurEnabled;
    private boolean shouldDrawDivider = true;

    /**
     * 构造
     * <p>
     * 参考 {@link RelativeLayout#RelativeLayout(Context, AttributeSet, int)}
     *
     */
    public VBlurRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 参考 {@link RelativeLayout#RelativeLayout(Context, AttributeSet, int, int)}
     *
     */
    public VBlurRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * 参考 {@link RelativeLayout#RelativeLayout(Context, AttributeSet, int, int)}
     *
     */
    public VBlurRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        // Blur starts enabled only if both the global flag and the view-level flag are on;
        // setBlurEnabled can override this later.
        blurEnabled = BlurUtils.isGlobalBlurEnabled(getContext()) && BlurUtils.isViewBlurEnabled();
        // Records the starting uiMode so the first onConfigurationChanged only reacts to a real
        // mode switch.
        lastUiMode = context.getResources().getConfiguration().uiMode;
        useDividerDrawable = ThemeUtils.isThemeEnabled(context);
        ViewUtils.setClickListenerSafe(this, new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.viewGroupStyleableIds, defStyleAttr, 0);
        // Missing attribute yields -1, which means no material group is assigned.
        materialGroupId = a.getInteger(StyleableIds.viewGroupMaterialGroupId, -1);
        a.recycle();

        blurParams = new ViewState();
        initDividerPaint();
    }

    private void notifyBlurAlphaListeners(float value) {
        for (BlurAlphaListener listener : blurListeners) {
            // Null entries are skipped rather than aborting the loop.
            if (null != listener) {
                listener.onBlurAlpha(value);
            }
        }
    }

    /**
     * Walks the children of view, not view itself. If view is not a ViewGroup, nothing happens.
     */
    private void applyBlurToChildren(View view, boolean blurResult) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            // On success every child is tagged and reset, including those marked ignoreBlur,
            // because the ignore check comes after this step.
            if (blurResult) {
                ViewUtils.setTagSafe(child, DimenIds.dimenItemA, true);
                BlurUtils.resetBlur(child);
            }
            final ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof LayoutParams) {
                // ignoreBlur == 1 leaves the child's tint and alpha tag unchanged and also skips
                // recursion into it.
                if (((LayoutParams) lp).ignoreBlur == 1) {
                    LogUtils.d("VBlurRelativeLayoutBase", "child: " + child + " ignore blur");
                    continue;
                }
            }
            // Success clears the tint to transparent, and failure sets a null tint, so a failed
            // blur after a successful one clears the override.
            ViewUtils.setBackgroundTintSafe(child, (blurResult ? ColorStateList.valueOf(Color.TRANSPARENT) : null));
            ViewUtils.setTagSafe(child, DimenIds.dimenItemJ, blurAlpha);
            // Recursion reuses the same blurResult, so the whole subtree matches this layout's
            // outcome.
            if (needClearAllChildBackground && child instanceof ViewGroup) {
                applyBlurToChildren(viewGroup.getChildAt(i), blurResult);
            }
        }
    }

    private void initDividerPaint() {
        dividerColorResId = ColorIds.vigourDividerColor;
        dividerHeightResId = DimenIds.vigourDividerHeight;
        // ROM version 15 and above switch to the horizontal divider colour and height resources.
        if (ReflectionUtils.getRomVersion() >= 15) {
            dividerColorResId = ColorIds.vigourDividerColorHorizontal;
            dividerHeightResId = DimenIds.vigourDividerHeightHorizontal;
        }
        if (useDividerDrawable) {
            // The theme drawable is looked up by name and may be null, in which case dispatchDraw
            // falls back to the paint.
            dividerDrawable = ResourceUtils.getDrawableSafe(context, ThemeUtils.getIdentifier(context, "vigour_linear_view_divider_light", "drawable", "vivo"));
        }

        dividerColor = ResourceUtils.getColorSafe(context, dividerColorResId);
        dividerHeight = ResourceUtils.getDimensionPixelSizeSafe(context, dividerHeightResId);

        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setStrokeWidth(dividerHeight);
        dividerPaint.setStyle(Paint.Style.FILL);
        dividerPaint.setColor(dividerColor);
        // Starts transparent to match the initial dividerAlpha of 0.
        dividerPaint.setAlpha(0);
    }

    public void updateBlurBackground() {
        LogUtils.d("VBlurRelativeLayoutBase", "BlurRelativeLayout-blurBackground-blurEnabled:" + blurEnabled
                + ",global blur enabled:" + BlurUtils.isGlobalBlurEnabled(getContext()) + ",view blur enabled:" + BlurUtils.isViewBlurEnabled());
        // The current material, night mode, source and enabled flag are read at call time; the
        // result arrives asynchronously or synchronously through the listener.
        BlurUtils.blurBackground(VBlurRelativeLayout.this, material, blurParams, false, blurEnabled, ThemeUtils.isThemeEnabled(context), false, materialNightMode, blurSource, new StateChangeListener() {
            @Override
            public void onStateChanged(boolean success) {
                // Stored before anything else so that addView calls made during or after the
                // callback see the new outcome.
                blurResult = success;
                LogUtils.d("VBlurRelativeLayoutBase", "blurBackground-result:" + success);
                if (success) {
                    BlurUtils.setBlurAlpha(VBlurRelativeLayout.this, blurAlpha);
                    if (materialGroupId != -1) {
                        BlurUtils.setAutoMaterialGroup(VBlurRelativeLayout.this, false);
                        BlurUtils.setMaterialGroupId(VBlurRelativeLayout.this, materialGroupId);
                    }
                }
                if (success) {
                    // The own background is replaced only on success, so the blur material shows
                    // through; on failure the existing background stays.
                    VBlurRelativeLayout.this.setBackground(new ColorDrawable(Color.TRANSPARENT));
                }
                applyBlurToChildren(VBlurRelativeLayout.this, success);
            }
        });
    }

    /**
     * 获取模糊透明度
     *
     */
    public float getBlurAlpha() {
        return blurAlpha;
    }


    public ViewState getBlurParams() {
        return blurParams;
    }

    public boolean getBlurResult() {
        return blurResult;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilt from scratch so children from a previous attachment are not kept.
        childBackgrounds.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Drawable backgroundDrawable = child.getBackground();
            childBackgrounds.put(child, backgroundDrawable);
        }
        updateBlurBackground();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        childBackgrounds.clear();
        blurListeners.clear();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.d("VBlurRelativeLayoutBase", "onConfigurationChanged");
        int uiMode = newConfig.uiMode;
        if (uiMode != lastUiMode) {
            lastUiMode = uiMode;
            dividerColor = ResourceUtils.getColorSafe(context, dividerColorResId);
            // The paint alpha scales the colour's own alpha; for example, dividerAlpha 0.5 with a
            // colour alpha of 255 gives 127.
            int alpha = Color.alpha(customDividerColor != 0 ? customDividerColor : dividerColor);
            dividerPaint.setAlpha((int) (dividerAlpha * alpha));
            if (dividerDrawable != null) {
                dividerDrawable.setAlpha((int) (dividerAlpha * 255));
            }
            // The old blur is reset before requesting a new one so the material can be rebuilt for
            // the new mode.
            BlurUtils.resetBlur(this);
            updateBlurBackground();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        drawLeft = 0;
        drawRight = getMeasuredWidth();
        // Example: a measured height of 100 with dividerHeight 2 gives a bottom strip from 98 to
        // 100, or a top strip from 0 to 2.
        if (dividerBottom) {
            drawTop = getMeasuredHeight() - dividerHeight;
            drawBottom = getMeasuredHeight();
        } else {
            drawTop = 0;
            drawBottom = dividerHeight;
        }
    }

    @Override
    public VBlurRelativeLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Returns this class's LayoutParams so XML children carry the ignoreBlur attribute read by
        // applyBlurToChildren and addView.
        return new VBlurRelativeLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // 按当前模糊结果处理新加入的子View
        applyBlurToChildren(child, blurResult);

        super.addView(child, index, params);
        if (blurResult) {
            ViewUtils.setTagSafe(child, DimenIds.dimenItemA, true);
            BlurUtils.resetBlur(child);
            final ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Children with plain RelativeLayout params are always treated as blur participants;
            // only an explicit ignoreBlur of 1 opts out.
            if (!(lp instanceof LayoutParams) || ((LayoutParams) lp).ignoreBlur != 1) {
                ViewUtils.setBackgroundTintSafe(child, ColorStateList.valueOf(Color.TRANSPARENT));
                ViewUtils.setTagSafe(child, DimenIds.dimenItemJ, blurAlpha);
            }
        }
    }

    public void setBlurAlpha(float alpha) {
        // Also drives the divider, so a blur alpha of 0.3 makes the divider 30% of its colour's
        // alpha.
        updateBlurAlpha(alpha, true);
    }

    /**
     * Pass updateDivider false to change the blur alpha and listeners without changing the
     * divider.
     */
    public void updateBlurAlpha(float alpha, boolean updateDivider) {
        this.blurAlpha = alpha;
        if (updateDivider) {
            setDividerAlpha(alpha);
        }
        notifyBlurAlphaListeners(alpha);
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            // Only direct children are retagged here, even when needClearAllChildBackground is
            // set.
            ViewUtils.setTagSafe(childView, DimenIds.dimenItemJ, blurAlpha);
        }
    }

    /**
     * Takes effect on the next updateBlurBackground, for example after a reattach or a uiMode
     * change.
     */
    public void setMaterial(int material) {
        this.material = material;
    }

    public void setMaterialGroupId(int groupId) {
        this.materialGroupId = groupId;
    }

    public void setMaterialNightMode(int nightMode) {
        this.materialNightMode = nightMode;
    }

    public void setNeedClearAllChildBackground(boolean need) {
        this.needClearAllChildBackground = need;
    }

    /**
     * Unlike the other setters, this one requests a new blur right away.
     */
    public void setBlurEnabled(boolean enabled) {
        LogUtils.d("VBlurRelativeLayoutBase", "setBlurEnabled:" + enabled);
        blurEnabled = enabled;
        updateBlurBackground();
    }

    /**
     * 设置模糊源
     *
     * @param blurSource 模糊源
     */
    public void setBlurSource(int blurSource) {
        this.blurSource = blurSource;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after super places the divider on top of all children.
        super.dispatchDraw(canvas);
        ReflectionUtils.setCanvasNightMode(canvas, 0);
        if (shouldDrawDivider) {
            if (useDividerDrawable && dividerDrawable != null) {
                dividerDrawable.setBounds(drawLeft, drawTop, drawRight, drawBottom);
                // The drawable path scales a fixed 255 by dividerAlpha and ignores dividerColor
                // and customDividerColor.
                dividerDrawable.setAlpha((int) (dividerAlpha * 255));
                dividerDrawable.draw(canvas);
            } else {
                canvas.drawRect(drawLeft, drawTop, drawRight, drawBottom, dividerPaint);
            }
        }
    }

    /**
     * 自定义分割线颜色
     *
     */
    public void setCustomDividerColor(int color) {
        customDividerColor = color;
        dividerPaint.setColor(color);
        // Example: a custom colour alpha of 128 and dividerAlpha 0.5 give a paint alpha of 64.
        dividerPaint.setAlpha((int) (Color.alpha(customDividerColor) * dividerAlpha));
        invalidate();
    }

    /**
     * 设置分割线透明度
     *
     * @param alpha 范围0..1
     */
    public void setDividerAlpha(float alpha) {
        // Clamps input, so 1.4 becomes 1 and -0.2 becomes 0.
        alpha = Math.min(1, Math.max(alpha, 0));
        if (LogUtils.debugEnabled) {
            LogUtils.d("VBlurRelativeLayoutBase", "setDividerAlpha-alpha: " + alpha + ",mDividerAlpha:" + dividerAlpha);
        }
        // An unchanged value returns early and avoids a redundant invalidate.
        if (alpha == dividerAlpha) {
            return;
        }
        dividerAlpha = alpha;
        int alpha2 = Color.alpha(customDividerColor != 0 ? customDividerColor : dividerColor);
        dividerPaint.setAlpha((int) (dividerAlpha * alpha2));
        invalidate();
    }

    /**
     * 设置分割线位置
     *
     */
    public void setDividerBottom(boolean bottom) {
        dividerBottom = bottom;
        invalidate();
    }

    /**
     * 设置分割线尺寸
     *
     * @param height 高度px
     */
    public void setDividerHeight(int height) {
        // requestLayout is needed because the draw rectangle is only recomputed in onMeasure.
        this.dividerHeight = height;
        requestLayout();
        invalidate();
    }

    /**
     * Carries the ignoreBlur attribute from XML, which defaults to 0; a value of 1 excludes the
     * child from tint and alpha changes.
     */
    public static class LayoutParams extends RelativeLayout.LayoutParams {
        int ignoreBlur;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.viewLayoutStyleableIds);
            ignoreBlur = a.getInt(StyleableIds.viewLayoutIgnoreBlur, 0);
            a.recycle();
        }
    }

    /**
     * Notified with every value passed to updateBlurAlpha, even when that value has not changed.
     */
    public interface BlurAlphaListener {
        void onBlurAlpha(float alpha);
    }
}
