/*
 * Draws a row of evenly spaced page dots with one highlighted dot, all sized from the display
 * density. Page numbers and drag fractions come in through the three page-change methods; the view
 * registers with no pager itself, so the caller has to forward them from its own listener. Each of
 * those changes redraws the view. setCircleCount sets how many dots exist and triggers a new
 * measure, and setNightMode swaps the dot colours.
 */
package com.vivo.wallet.appwidget.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RemoteViews;

import androidx.viewpager.widget.ViewPager;

/**
 * Page dots of the 2x1 widget: one dot per page, the current page's dot highlighted. With
 * followTouch the highlight slides along while the pager is dragged.
 */
@RemoteViews.RemoteView
public class CircleIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius and spacing are fixed in the constructor from density: at density 2 the radius is 5
     * px and dot centres sit 16 px apart.
     */
    private final float radius;
    private final float spacing;
    private int circleCount;
    /**
     * selected plus offset places the highlight; offset is the drag fraction toward the next page.
     */
    private int selected;
    private float offset;
    private boolean followTouch;
    private boolean nightMode;

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 2.5f * density;
        spacing = 8f * density;
    }

    public int getCircleCount() {
        return circleCount;
    }

    public void setCircleCount(int count) {
        circleCount = Math.max(0, count);
        // Keeps the highlight on an existing dot: dropping to 3 dots with selected 5 moves it to
        // 2, and with 0 dots Math.max keeps the upper bound at 0.
        selected = Math.min(selected, Math.max(0, circleCount - 1));
        requestLayout();
        invalidate();
    }

    public void setFollowTouch(boolean followTouch) {
        this.followTouch = followTouch;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        invalidate();
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (followTouch) {
            // Only with followTouch does the highlight slide during a drag; otherwise it jumps
            // when onPageSelected arrives.
            selected = position;
            offset = positionOffset;
            invalidate();
        }
    }

    public void onPageSelected(int position) {
        selected = position;
        offset = 0f;
        invalidate();
    }

    public void onPageScrollStateChanged(int state) {
        // At rest the fraction is cleared so the highlight sits exactly on a dot.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            offset = 0f;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width fits the full diameter of the end dots plus the gaps between centres: 3 dots at
        // radius 5 and spacing 16 give 10 + 32 = 42 px plus padding.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + 2 * radius
                + Math.max(0, circleCount - 1) * spacing);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (circleCount <= 0) {
            return;
        }
        // Centres the row: at width 42 with 3 dots, startX is (42 − 32) / 2 = 5, giving centres at
        // 5, 21 and 37.
        float startX = (getWidth() - (circleCount - 1) * spacing) / 2f;
        float y = getHeight() / 2f;
        paint.setColor(nightMode ? 0x4DFFFFFF : 0x33000000);
        for (int i = 0; i < circleCount; i++) {
            canvas.drawCircle(startX + i * spacing, y, radius, paint);
        }
        paint.setColor(nightMode ? 0xFFFFFFFF : 0xFF333333);
        // The highlight is drawn over the dimmer dots; selected 0 with offset 0.5 puts it at 5 +
        // 0.5 × 16 = 13, halfway between the first two dots.
        canvas.drawCircle(startX + (selected + offset) * spacing, y, radius, paint);
    }
}
