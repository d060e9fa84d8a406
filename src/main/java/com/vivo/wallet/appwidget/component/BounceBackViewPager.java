package com.vivo.wallet.appwidget.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the 2x1 widget's data pages, inflated by the launcher from the widget layout.
 */
@RemoteViews.RemoteView
public class BounceBackViewPager extends ViewPager {

    /**
     * This (Context, AttributeSet) constructor is the one layout inflation calls, so the widget
     * layout needs it to inflate.
     */
    public BounceBackViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
