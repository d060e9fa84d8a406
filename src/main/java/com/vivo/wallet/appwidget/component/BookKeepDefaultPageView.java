/*
 * Renders the default page of the bookkeeping widget as a LinearLayout that is allowed inside
 * RemoteViews. After inflation it finds the text, arrow and icon children, caps the text's font
 * scaling and sets the arrow's top margin from the current font-size level. A day/night switch
 * stores the mode and retints both images, and the arrow drawable itself is picked from the night
 * and alternate-style flags. On every touch-down it calls a method on the hosting
 * AppWidgetHostView through reflection, asking it to intercept horizontal moves; the host view and
 * the method are looked up once and then cached.
 */
package com.vivo.wallet.appwidget.component;

import app.resource.ids.ColorIds;
import app.resource.ids.DimenIds;
import app.resource.ids.DrawableIds;
import app.resource.ids.StringIds;
import res.ViewIds;

import app.util.Logger;
import app.util.AccessibilityHelper;
import app.util.FontSizeLimitUtils;
import app.util.ReflectUtils;

import android.appwidget.AppWidgetHostView;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import java.lang.reflect.Method;

/**
 * 记账首页 widget
 */
@RemoteViews.RemoteView
public class BookKeepDefaultPageView extends LinearLayout {
    private static final String TAG = "BookKeepDefaultPageView";
    private final Context context;
    private ImageView iconImage;
    private ImageView arrowImage;
    private boolean nightMode;
    private boolean altStyle;
    /**
     * Cached reflective handle to the host's command method; it is resolved only on the first
     * touch-down.
     */
    private Method method;
    /**
     * Cached enclosing AppWidgetHostView, looked up on the first touch-down.
     */
    private AppWidgetHostView mHostView;

    /**
     * Does nothing until onFinishInflate has found arrowImage. SRC_ATOP tinting paints the tint
     * colour over the drawable's opaque pixels, so the arrow takes the day or night colour
     * whichever drawable is set.
     */
    private void updateArrowImage() {
        if (arrowImage != null) {
            if (altStyle) {
                arrowImage.setImageResource(
                        nightMode ? DrawableIds.altNightIcon : DrawableIds.altDayIcon);
            } else {
                arrowImage.setImageResource(nightMode ? DrawableIds.nightArrow : DrawableIds.dayArrow);
            }
            final int color = ContextCompat.getColor(context,
                    nightMode ? ColorIds.iconTintNight : ColorIds.iconTintDay);
            ImageViewCompat.setImageTintMode(arrowImage, PorterDuff.Mode.SRC_ATOP);
            ImageViewCompat.setImageTintList(arrowImage, ColorStateList.valueOf(color));
        }
    }

    /**
     * Any exception, including a missing host view or method, is caught and logged, so touch
     * handling still continues. The bundle carries the widget id, the horizontal-intercept flag
     * and the flattened component name of BookKeepWidget.
     */
    private void setLauncherInterceptMoveEvent() {
        try {
            if (mHostView == null) {
                mHostView = ReflectUtils.findWidgetHostView(BookKeepDefaultPageView.this);
            }
            if (method == null) {
                method = ReflectUtils.findDeclaredMethod(mHostView.getClass(),
                        "onCommandToLauncherExtra", int.class, Bundle.class);
            }
            final Bundle data = new Bundle();
            data.putInt("widgetId", mHostView.getAppWidgetId());
            data.putBoolean("horizontal_intercepted", true);
            data.putString("provider",
                    new ComponentName("com.vivo.wallet.appwidget",
                            "com.vivo.wallet.appwidget.component.BookKeepWidget").flattenToString());
            method.invoke(mHostView, 200, data);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "setLauncherInterceptMoveEvent error:", e);
        }
    }

    /**
     * 获取箭头图片的顶部间距
     */
    private int getArrowImgTopMargin() {
        int fontSizeLevel = FontSizeLimitUtils.getFontSizeLevel(context);
        // Same cap of 5 as limitFontSize in onFinishInflate, so the margin follows the capped text
        // size.
        fontSizeLevel = Math.min(fontSizeLevel, 5);
        final int[] arrowImgTopMargin = new int[]{
                context.getResources().getDimensionPixelSize(DimenIds.arrowTopMarginLevel1),
                context.getResources().getDimensionPixelSize(DimenIds.arrowTopMarginLevel2),
                context.getResources().getDimensionPixelSize(DimenIds.arrowTopMarginLevel3),
                context.getResources().getDimensionPixelSize(DimenIds.arrowTopMarginLevel4),
                context.getResources().getDimensionPixelSize(DimenIds.arrowTopMarginLevel5)};
        // Levels 1 to 5 index the table, for example level 2 gives arrowTopMarginLevel2; a level
        // of 0 or below falls back to the level-3 margin.
        return fontSizeLevel > 0 && fontSizeLevel <= arrowImgTopMargin.length
                ? arrowImgTopMargin[fontSizeLevel - 1]
                : context.getResources().getDimensionPixelSize(DimenIds.arrowTopMarginLevel3);
    }

    public BookKeepDefaultPageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookKeepDefaultPageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * If called before inflation the images are still null, so only the flag is stored and nothing
     * is retinted.
     */
    public void switchNightNode(boolean isNightMode) {
        if (context == null) {
            Logger.info(TAG, "switchNightNode context null");
            return;
        }
        nightMode = isNightMode;
        Logger.info(TAG, "isNightMode=" + nightMode);
        final int color = ContextCompat.getColor(context,
                nightMode ? ColorIds.iconTintNight : ColorIds.iconTintDay);
        // The arrow gets both its drawable and its tint, while the icon below only gets the tint.
        updateArrowImage();
        if (iconImage != null) {
            ImageViewCompat.setImageTintMode(iconImage, PorterDuff.Mode.SRC_ATOP);
            ImageViewCompat.setImageTintList(iconImage, ColorStateList.valueOf(color));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Click actions are removed from accessibility, and the whole view is announced through a
        // single content description.
        AccessibilityHelper.disableClickAction(this);
        setContentDescription(context.getResources().getString(StringIds.bookKeepContentDescription));
        TextView textView = findViewById(ViewIds.defaultPageText);
        FontSizeLimitUtils.limitFontSize(context, textView, 5);
        arrowImage = findViewById(ViewIds.arrowImage);
        iconImage = findViewById(ViewIds.iconImage);
        if (arrowImage != null) {
            // The cast assumes the arrow's parent is a LinearLayout.
            LinearLayout.LayoutParams arrowLayoutParams = (LinearLayout.LayoutParams) arrowImage.getLayoutParams();
            arrowLayoutParams.topMargin = getArrowImgTopMargin();
            arrowImage.setLayoutParams(arrowLayoutParams);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN sends the intercept request, so the host has it before any move events
        // arrive; the super result is still returned.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setLauncherInterceptMoveEvent();
        }
        return super.onTouchEvent(event);
    }
}
