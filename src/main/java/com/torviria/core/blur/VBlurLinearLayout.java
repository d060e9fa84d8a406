/*
 * A LinearLayout that asks BlurUtils to blur its own background, pushes the outcome down its child
 * tree through view tags and background tints, and draws a one-line divider at its top or bottom
 * edge. The constructor reads the blur switches, group id and source, then builds a divider paint
 * that starts fully transparent. Attaching to a window, a uiMode change or setBlurEnabled calls
 * updateBlurEffect, which picks the plain or the customized blur path by needCustomMaterial. Both
 * paths route the result into applyBlurResult. The alpha setters keep blurAlpha, the divider
 * alpha, the callbacks and the children's tags in step.
 */
package com.torviria.core.blur;

import resource.ids.DrawableIds;
import resource.ids.DimenIds;
import resource.ids.ThemeAttrIds;
import resource.ids.IntegerIds;

import view.state.BaseStyle;
import view.state.StateChangeListener;
import view.state.ViewState;

import android.annotation.SuppressLint;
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
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.torviria.core.utils.ArrayUtils;
import com.torviria.core.utils.LogUtils;
import com.torviria.core.utils.BlurUtils;
import com.torviria.core.utils.ReflectionUtils;
import com.torviria.core.utils.ResourceUtils;
import com.torviria.core.utils.ThemeUtils;
import com.torviria.core.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description : 支持背景模糊的LinearLayout
 */
public class VBlurLinearLayout extends LinearLayout {
    private boolean blurEnabled; // 是否开启模糊
    /**
     * Pushed to BlurUtils, to the callbacks and to the dimenItemJ tag of children; starts at 0
     * until an alpha setter or a blur result changes it.
     */
    private float blurAlpha;
    /**
     * Passed only on the plain blurBackground path; the customized path ignores it.
     */
    private int material = 2; // 材质类型
    private int materialNightMode = 0; // 材质夜间模式
    private Context context; // 上下文
    /**
     * Refilled with each direct child's current background on attach and emptied on detach.
     */
    private Map<View, Drawable> childBackgrounds = new HashMap<>(); // 子控件背景
    /**
     * Compared with the incoming configuration so that divider colour and blur are refreshed only
     * when the mode really changes.
     */
    private int uiMode = -1; // UI模式，默认-1
    private int dividerColorRes; // 分隔线颜色资源
    private int dividerTop; // 分隔线顶部，默认0
    private int dividerLeft; // 分隔线左侧，默认0
    private int dividerRight; // 分隔线右侧，默认0
    private int dividerBottom; // 分隔线底部，默认0
    private int dividerColor; // 分隔线颜色，默认0
    /**
     * Read as a dimension resource to size the divider; initDivider picks the day or night variant
     * once.
     */
    private int dividerColorToken; // 分隔线高度资源
    /**
     * Kept in the range 0 to 1 by setDividerAlpha; it scales both the paint alpha and the divider
     * drawable alpha.
     */
    private float dividerAlpha; // 分隔线透明度，默认0
    private int dividerHeight; // 分隔线高度，默认0
    private Paint dividerPaint; // 分隔线画笔
    private boolean shouldDrawDivider = true; // 是否绘制分隔线，默认true
    private boolean useDividerDrawable; // 是否使用分隔线图片，默认false
    private boolean dividerAtBottom = true; // 分隔线是否在底部，默认true
    private Drawable dividerDrawable = null; // 分隔线图片，默认null
    private boolean blurApplied; // 模糊是否生效
    private boolean needCustomMaterial = false; // 是否需要自定义材质，默认false
    private int materialGroupId = -1; // 联动背景材质管理对应 groupId，-1 表示不启用联动
    private int blurSupport = 0; // 模糊级别
    /**
     * When 0, divider alpha is computed from dividerColor's alpha instead.
     */
    private int customDividerColor; // 自定义的分隔线颜色，0 表示不启用
    private boolean judgeNightModeBySettings = false; // 通过设置判断夜间模式，默认false
    private int blurSource; // 模糊来源
    private ViewState blurParams; // 模糊材质参数
    private boolean clearAllChildBackground = false; // 是否清除所有子控件背景，默认false
    /**
     * Notified after the single blurResultCallback; null entries are skipped by every notify
     * method.
     */
    private List<BlurResultCallback> blurResultCallbacks = new ArrayList<>(); // 背景模糊回调
    private BlurResultCallback blurResultCallback; // 背景模糊回调
    private boolean useGradientBlur = false; // 是否使用渐变模糊，默认false

    public interface BlurResultCallback{
        void onBlurResult(boolean success);

        default void onDividerAlphaChanged(float alpha){

        }

        default void onBlurAlphaChanged(float alpha){

        }

        default void onBackgroundChanged(Drawable drawable){

        }
    }

    /**
     * Per-child settings read from layout attributes: blurIgnored keeps a child untouched by
     * tagging and tinting, and blurDepth limits how far applyBlurToChildren descends below it (0
     * none, negative unlimited, positive a level count checked in shouldBlurChild).
     */
    public static class LayoutParams extends LinearLayout.LayoutParams{
        boolean blurIgnored;
        int blurDepth;

        @SuppressLint("CustomViewStyleable")
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray ta = c.obtainStyledAttributes(attrs, DrawableIds.arrowDrawableIds);
            // Defaults of false and 0 mean a child without these attributes is processed itself
            // but its own children are not reached, unless clearAllChildBackground is set.
            blurIgnored = ta.getBoolean(DrawableIds.defaultState, false);
            blurDepth = ta.getInt(DrawableIds.defaultVariant, 0);
            ta.recycle();
        }
    }

    public VBlurLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VBlurLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Blur is on only when both the global switch and the view-level switch report enabled.
        blurEnabled = BlurUtils.isGlobalBlurEnabled(getContext()) && BlurUtils.isViewBlurEnabled();
        uiMode = context.getResources().getConfiguration().uiMode;
        blurSupport = BlurUtils.getBlurLevel(this.context);
        useDividerDrawable = ThemeUtils.isThemeEnabled(context);
        TypedArray ta = context.obtainStyledAttributes(attrs, DrawableIds.shadowDrawableIds);
        materialGroupId = ta.getResourceId(DrawableIds.defaultGroup, -1);
        blurSource = ta.getInt(DrawableIds.defaultLevel, 0);
        ta.recycle();
        ViewUtils.setClickListenerSafe(this, new OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        blurParams = new ViewState();
        // Must run after context and useDividerDrawable are set above, since initDivider reads
        // both.
        initDivider();
    }

    /**
     * Chooses day or night colour attribute and height resource, loads a themed divider drawable
     * only when themes are enabled, and prepares the fill paint.
     */
    private void initDivider(){
        dividerColorRes = ThemeAttrIds.vigour_linear_view_divider_color;
        dividerColorToken = IntegerIds.vigour_system_color_skeleton_screen_3;
        if (ThemeUtils.isNightMode(context)) {
            dividerColorRes = ThemeAttrIds.vigour_linear_view_divider_color_night;
            dividerColorToken = IntegerIds.vigour_system_color_skeleton_screen_3_night;
        }
        if (useDividerDrawable) {
            dividerDrawable = ResourceUtils.getDrawableSafe(context, ThemeUtils.getIdentifier(context,"vigour_linear_view_divider_light", "drawable", "vivo"));
        }
        dividerColor = ResourceUtils.getColorSafe(context, dividerColorRes);
        dividerHeight = ResourceUtils.getDimensionPixelSizeSafe(context,dividerColorToken);

        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setStrokeWidth(dividerHeight);
        dividerPaint.setStyle(Paint.Style.FILL);
        dividerPaint.setColor(dividerColor);
        // setColor also copies the colour's alpha, so alpha is zeroed afterwards; the divider
        // stays invisible until setDividerAlpha raises it.
        dividerPaint.setAlpha(0);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // getBackground is passed rather than the colour, so callbacks receive the drawable the
        // framework built for it.
        notifyBackgroundDrawable(getBackground());
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        notifyBackgroundDrawable(background);
    }

    /**
     * The single callback is told first, then each non-null list entry in list order.
     */
    private void notifyBackgroundDrawable(Drawable drawable){
        if(blurResultCallback != null){
            blurResultCallback.onBackgroundChanged(drawable);
        }
        for(int i = 0;i < ArrayUtils.size(blurResultCallbacks);i++){
            if(ArrayUtils.get(blurResultCallbacks, i) != null){
                blurResultCallbacks.get(i).onBackgroundChanged(drawable);
            }
        }
    }


    /**
     * For each non-ignored child: blurring tags dimenItemA true and refreshes its blur, otherwise
     * the tag goes false; the tint is set and the current blurAlpha is tagged under dimenItemJ.
     * Recursion into a child group is decided separately from the ignore flag, so an ignored
     * group's children can still be processed.
     */
    private void applyBlurToChildren(View parent, boolean shouldBlur) {
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) parent;
        for (int i = 0; i < viewGroup.getChildCount(); i++){
            View child = viewGroup.getChildAt(i);
            if(!isBlurIgnored(child)){
                if (shouldBlur) {
                    ViewUtils.setTagSafe(child, DimenIds.dimenItemA, true);
                    BlurUtils.refreshBlur(child);
                } else {
                    ViewUtils.setTagSafe(child, DimenIds.dimenItemA, false);
                }
                // A transparent tint hides the child's background while the blur shows through;
                // null removes the tint so the plain background returns.
                ViewUtils.setBackgroundTintSafe(child, shouldBlur ? ColorStateList.valueOf(Color.TRANSPARENT) : null);
                ViewUtils.setTagSafe(child, DimenIds.dimenItemJ, blurAlpha);
            }
            if (child instanceof ViewGroup) {
                if(shouldBlurChild(child)){
                    applyBlurToChildren(child, shouldBlur);
                }
            }
        }
    }

    /**
     * Only this class's LayoutParams carry the flag; children with any other params type, such as
     * those inside nested plain groups, count as not ignored.
     */
    private boolean isBlurIgnored(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp instanceof LayoutParams) {
            LayoutParams vlp = (LayoutParams) lp;
            return vlp.blurIgnored;
        } else {
            return false;
        }
    }

    /**
     * On success the layout's own background becomes transparent so the blur is visible; on
     * failure the background is left as it is. Children are updated in both cases, and result
     * callbacks fire last.
     */
    private void applyBlurResult(boolean result){
        blurApplied = result;
        if (result) {
            BlurUtils.setViewBlurAlpha(this, blurAlpha);
            notifyBlurAlpha(blurAlpha);
            // View.setBackground goes through setBackgroundDrawable, so callbacks also get
            // onBackgroundChanged with this transparent drawable.
            setBackground(new ColorDrawable(Color.TRANSPARENT));
        }
        applyBlurToChildren(this, result);
        notifyBlurResult(result);
    }

    private void notifyBlurResult(boolean result){
        if(blurResultCallback != null){
            blurResultCallback.onBlurResult(result);
        }
        for(int i = 0;i < ArrayUtils.size(blurResultCallbacks);i++){
            if(ArrayUtils.get(blurResultCallbacks, i) != null){
                blurResultCallbacks.get(i).onBlurResult(result);
            }
        }
    }

    private void notifyBlurAlpha(float alpha){
        if(blurResultCallback != null){
            blurResultCallback.onBlurAlphaChanged(alpha);
        }
        for(int i = 0;i < ArrayUtils.size(blurResultCallbacks);i++){
            if(ArrayUtils.get(blurResultCallbacks, i) != null){
                blurResultCallbacks.get(i).onBlurAlphaChanged(alpha);
            }
        }
    }
    private void notifyDividerAlpha(float alpha){
        if(blurResultCallback != null){
            blurResultCallback.onDividerAlphaChanged(alpha);
        }
        for(int i = 0;i < ArrayUtils.size(blurResultCallbacks);i++){
            if(ArrayUtils.get(blurResultCallbacks, i) != null){
                blurResultCallbacks.get(i).onDividerAlphaChanged(alpha);
            }
        }
    }

    /**
     * Climbs from the child toward the root, looking at most at the child and four ancestors for
     * this class's LayoutParams, and compares the level found with that entry's blurDepth.
     * Example: a group inside a FrameLayout whose params have blurDepth 2 is found at level 2, and
     * 2 <= 2 allows recursion; one level deeper gives 3 > 2 and stops it.
     */
    private boolean shouldBlurChild(View child) {
        if (clearAllChildBackground) return true;
        ViewGroup.LayoutParams lp = null;
        int level = 1;
        View view = child;
        // 向上最多查找5层，寻找带有模糊层级设置的LayoutParams
        while (true) {
            if (level <= 5) {
                lp = view.getLayoutParams();
                if (lp instanceof VBlurLinearLayout.LayoutParams) {
                    break;
                }
                ViewParent parent = view.getParent();
                if (parent instanceof View) {
                    view = (View) parent;
                    level++;
                    continue;
                }
            }
            // Reached both when five levels were searched and when the parent is not a View, such
            // as the root; either case blocks recursion.
            level = -1;
            break;
        }
        if(level < 0){
            return false;
        }
        if (lp instanceof VBlurLinearLayout.LayoutParams) {
            VBlurLinearLayout.LayoutParams vlp = (VBlurLinearLayout.LayoutParams) lp;
            int max = vlp.blurDepth;
            if(max == 0){
                return false;
            }else if(max < 0){
                return true;
            }
            return level <= max;
        } else {
            return false;
        }
    }

    /**
     * Tags every non-ignored descendant with dimenItemA true, descending with the same
     * shouldBlurChild rule as applyBlurToChildren; it does not tag the view passed in, only what
     * lies below it.
     */
    private void markChildBackgroundsCleared(View parent) {
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) parent;
        for (int i = 0; i < viewGroup.getChildCount(); i++){
            View child = viewGroup.getChildAt(i);
            if(!isBlurIgnored(child)){
                ViewUtils.setTagSafe(child, DimenIds.dimenItemA, true);
                if (child instanceof ViewGroup && shouldBlurChild(child)) {
                    markChildBackgroundsCleared(viewGroup.getChildAt(i));
                }
            }
        }
    }

    public void blurBackground(){
        if (LogUtils.DEBUG) {
            LogUtils.d("VBlurLinearLayout", "BlurLinearLayout-blurBackground-blurEnabled:" + blurEnabled + ",global blur enabled:" + BlurUtils.isGlobalBlurEnabled()
                    + ",view blur enabled:" + BlurUtils.isViewBlurEnabled());
        }
        // The gradient flag is copied into the shared params object right before each request, so
        // setUseGradientBlur takes effect only here.
        blurParams.setSelected(useGradientBlur);
        // The listener routes the outcome through applyBlurResult, which updates this layout, its
        // children and all callbacks.
        BlurUtils.blurBackground(this, material, blurParams, false, blurEnabled, ThemeUtils.isThemeEnabled(context), false, materialNightMode, blurSource, new StateChangeListener() {
            @Override
            public void onStateChanged(boolean result) {
                if (LogUtils.DEBUG) {
                    LogUtils.d("VBlurLinearLayout", "blurBackground-result:" + result + ",blurAlpha:" + blurAlpha);
                }
                applyBlurResult(result);
            }
        });
    }

    /**
     * Uses blurParams as callers configured them through getBlurParams; material,
     * materialNightMode and the gradient flag are not applied on this path.
     */
    public void blurBackgroundCustomized() {
        BlurUtils.blurCustomized(this, getBlurParams(), blurEnabled, ThemeUtils.isThemeEnabled(context), false, blurSource, new StateChangeListener() {
            @Override
            public void onStateChanged(boolean result) {
                if (LogUtils.DEBUG) {
                    LogUtils.d("VBlurLinearLayout", "blurBackgroundCustomized-result:" + result + ",blurAlpha:" + blurAlpha);
                }
                applyBlurResult(result);
            }
        });
    }

    @Override
    public VBlurLinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Makes children inflated from XML carry this class's LayoutParams, which is how
        // blurIgnored and blurDepth reach isBlurIgnored and shouldBlurChild.
        return new VBlurLinearLayout.LayoutParams(getContext(), attrs);
    }


    /**
     * 设置模糊透明度
     */
    public void setBlurAlphaAndMaterialAlpha(float alpha) {
        setBlurAlphaWithDivider(alpha, true);
    }

    /**
     * 设置模糊透明度
     *
     * @param alpha   模糊透明度
     * @param divider 是否支持分隔线
     */
    public void setBlurAlphaWithDivider(float alpha, boolean divider) {
        // Not forced, so a repeated equal alpha updates only the divider.
        setBlurAlphaInternal(alpha, false, divider);
    }

    /**
     * 设置模糊的放开
     *
     * @param blurEnabled 是否开启模糊
     */
    public void setBlurEnabled(boolean blurEnabled) {
        if (LogUtils.DEBUG) {
            LogUtils.d("VBlurLinearLayout", "setBlurEnabled:" + blurEnabled);
        }
        this.blurEnabled = blurEnabled;
        // Reruns the blur request even when the flag is unchanged.
        updateBlurEffect();
    }

    /**
     * 更新模糊效果
     */
    public void updateBlurEffect() {
        if(LogUtils.DEBUG){
            LogUtils.d("VBlurLinearLayout", "setBlurEffect-mNeedCustomMaterial:" + needCustomMaterial);
        }
        if (needCustomMaterial) {
            blurBackgroundCustomized();
        } else {
            blurBackground();
        }
    }

    /**
     * 设置模糊透明度
     */
    public void setBlurAlpha(float alpha) {
        // An equal value returns before the divider alpha is touched, unlike setBlurAlphaInternal.
        // Only direct children are retagged, and the material group is not rebound.
        if(blurAlpha == alpha){
            return;
        }
        if (LogUtils.DEBUG) {
            LogUtils.d("VBlurLinearLayout", "setBlurAlpha:" + alpha);
        }
        blurAlpha = alpha;
        BlurUtils.setViewBlurAlpha(this, blurAlpha);
        notifyBlurAlpha(blurAlpha);
        setDividerAlpha(blurAlpha);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewUtils.setTagSafe(child, DimenIds.dimenItemJ, blurAlpha);
        }
    }

    /**
     * 设置模糊透明度
     *
     * @param alpha 模糊透明度
     * @param force 是否强制刷新
     * @param divider 是否支持分隔线
     */
    public void setBlurAlphaInternal(float alpha, boolean force, boolean divider) {
        // Runs before the equality check, so the divider changes even when blurAlpha is already
        // equal.
        if (divider) {
            setDividerAlpha(alpha);
        }
        if(force || blurAlpha != alpha){
            blurAlpha = alpha;
            BlurUtils.setViewBlurAlpha(this, blurAlpha);
            notifyBlurAlpha(blurAlpha);
            // Rebinds the current group and disables material again when an id is set; -1 leaves
            // BlurUtils untouched.
            setMaterialGroupId(materialGroupId);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewUtils.setTagSafe(child, DimenIds.dimenItemJ, blurAlpha);
            }
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Runs before super.addView, so descendants are tagged before the child is attached; every
        // public addView overload in ViewGroup ends up here.
        markChildBackgroundsCleared(child);
        super.addView(child, index, params);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the divider is painted on top of them.
        super.dispatchDraw(canvas);
        ReflectionUtils.setCanvasNightMode(canvas, 0);
        if(shouldDrawDivider){
            dividerLeft = 0;
            dividerRight = getMeasuredWidth();
            if (dividerAtBottom) {
                // Bounds are recomputed on every draw from the measured size; a height of 200 with
                // a 2-pixel divider gives a band from 198 to 200.
                dividerTop = getMeasuredHeight() - dividerHeight;
                dividerBottom = getMeasuredHeight();
            } else {
                dividerTop = 0;
                dividerBottom = dividerHeight;
            }
            if (useDividerDrawable && dividerDrawable != null) {
                dividerDrawable.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                // dividerAlpha 0.5 gives a drawable alpha of 127; the paint path instead uses the
                // alpha already stored in dividerPaint.
                dividerDrawable.setAlpha((int) (dividerAlpha * 255));
                dividerDrawable.draw(canvas);
            } else {
                canvas.drawRect(dividerLeft, dividerTop, dividerRight, dividerBottom, dividerPaint);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        childBackgrounds.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            childBackgrounds.put(child, child.getBackground());
        }
        // The blur is requested again on every attach, not only the first.
        updateBlurEffect();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        childBackgrounds.clear();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        if (LogUtils.DEBUG) {
            LogUtils.d("VBlurLinearLayout", "BlurLinearLayout-blurBackground-blurEnabled:" + blurEnabled + ",global blur enabled:" + BlurUtils.isGlobalBlurEnabled(getContext())
                    + ",view blur enabled:" + BlurUtils.isViewBlurEnabled());
        }
        // judgeNightModeBySettings makes every configuration change refresh, even when uiMode is
        // unchanged.
        if (newConfig.uiMode != uiMode || judgeNightModeBySettings) {
            uiMode = newConfig.uiMode;
            dividerColor = ResourceUtils.getColorSafe(context, dividerColorRes);
            // The paint alpha is rebuilt from the base colour's alpha: a fully opaque colour with
            // dividerAlpha 0.5 gives 127.
            int tempAlpha = Color.alpha(customDividerColor != 0 ? customDividerColor : dividerColor);
            dividerPaint.setAlpha((int) (dividerAlpha * tempAlpha));
            if (dividerDrawable != null) {
                dividerDrawable.setAlpha((int) ((dividerAlpha * 255)));
            }

            BlurUtils.refreshBlur(this);
            updateBlurEffect();
        }
    }

    public void setDividerAlpha(float alpha) {
        // Clamps to 0 to 1, so 1.4 becomes 1 and -0.2 becomes 0; an unchanged value skips
        // invalidation and callbacks.
        float targetAlpha = Math.min(1, Math.max(alpha, 0));
        if(targetAlpha == dividerAlpha){
            return;
        }
        if (LogUtils.DEBUG) {
            LogUtils.d("VBlurLinearLayout", "setDividerAlpha-alpha: " + targetAlpha + ",mDividerAlpha:" + dividerAlpha);
        }
        dividerAlpha = targetAlpha;
        int tempAlpha = Color.alpha(customDividerColor == 0 ? dividerColor : customDividerColor);
        // Scales the base colour's alpha: a base alpha of 128 with target 0.5 gives 64.
        dividerPaint.setAlpha((int) (tempAlpha * targetAlpha));
        invalidate();
        notifyDividerAlpha(dividerAlpha);

    }

    /**
     * 设置分隔线的位置
     */
    public void setDividerBottom(boolean isDividerBottom) {
        // Only a redraw is needed, since dispatchDraw recomputes the bounds each time.
        dividerAtBottom = isDividerBottom;
        invalidate();

    }

    /**
     * 设置分隔线高度
     */
    public void setDividerHeight(int height) {
        // The rectangle is drawn with FILL style from these bounds, so the paint's stroke width
        // set in initDivider does not change its size.
        this.dividerHeight = height;
        requestLayout();
        invalidate();
    }

    /**
     * 获取模糊透明度
     */
    public float getBlurAlpha() {
        return blurAlpha;
    }

    /**
     * 获取模糊参数
     *
     */
    public ViewState getBlurParams() {
        if (LogUtils.DEBUG) {
            LogUtils.d("VBlurLinearLayout", "getBlurParams");
        }
        // Returns the field itself, so changes made by callers feed the next
        // blurBackgroundCustomized call.
        return blurParams;
    }


    public void setGradientBlurParams(BaseStyle baseStyle) {
    }


    public void setMaterialGroupId(int materialGroupId) {
        this.materialGroupId = materialGroupId;
        // -1 only stores the value and returns without calling BlurUtils.
        if (this.materialGroupId == -1) {
            return;
        }
        BlurUtils.bindMaterialGroup(this, materialGroupId);
        BlurUtils.setMaterialEnabled(this, false);
    }

    public void setNeedCustomMaterial(boolean needCustomMaterial) {
        // Read only by updateBlurEffect, so it applies at the next blur request.
        this.needCustomMaterial = needCustomMaterial;
    }


    /**
     * 设置自定义分隔线的颜色
     */
    public void setCustomDividerColor(int color) {
        this.customDividerColor = color;
        // setColor replaces the alpha too, so it is scaled back by dividerAlpha next: colour alpha
        // 128 with dividerAlpha 1 gives 128.
        dividerPaint.setColor(color);
        dividerPaint.setAlpha((int) ((Color.alpha(customDividerColor) * dividerAlpha)));
        invalidate();
    }

    /**
     * 设置夜间模式
     */
    public void setMaterialNightMode(int materialNightMode) {
        // Stored only; it reaches BlurUtils at the next blurBackground call.
        this.materialNightMode = materialNightMode;
    }

    /**
     * 设置材质类型
     */
    public void setMaterial(int material) {
        this.material = material;
    }

    public void setJudgeNightModeBySettings(boolean judgeNightModeBySettings) {
        this.judgeNightModeBySettings = judgeNightModeBySettings;
    }

    public void setBlurSource(int blurSource) {
        // Stored only; both blur paths read it at their next call.
        this.blurSource = blurSource;
    }

    public int getMaterialGroupId() {
        return materialGroupId;
    }

    public float getDividerAlpha() {
        return this.dividerAlpha;
    }

    public int getDividerHeight() {
        return this.dividerHeight;
    }

    /**
     * 设置是否需要清除所有子控件的背景
     * true：会将所有子控件的背景清除，false：不会
     */
    public void setNeedClearAllChildBackground(boolean clearAllChildBackground) {
        // When true, shouldBlurChild approves every group, so tagging and tinting reach the whole
        // subtree regardless of blurDepth.
        this.clearAllChildBackground = clearAllChildBackground;
    }

    public void setBlurResultCallback(BlurResultCallback blurResultCallback) {
        // Replaces any earlier single callback; it is notified before the list entries.
        this.blurResultCallback = blurResultCallback;
    }

    /**
     * 设置是否开启渐变模糊
     * true:会开启渐变模糊，false：不开启
     */
    public void setUseGradientBlur(boolean useGradientBlur) {
        this.useGradientBlur = useGradientBlur;
    }
}
