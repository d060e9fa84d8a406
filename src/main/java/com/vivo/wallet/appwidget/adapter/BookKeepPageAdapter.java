/*
 * Supplies ViewPager pages, one per BookKeepInfo, each showing a title and an animated spending
 * amount. refreshData swaps in a new list but keeps the previous one. Because getItemPosition
 * always returns POSITION_NONE, every page is rebuilt, and instantiateItem can animate a page's
 * amount from its old value to its new one. Clicks on the card, the detail icon and the whole item
 * all go to one BookKeepPageListener. Night mode is stored by setNightMode and applied only while
 * a page is being built, to the view references of the most recently built page.
 */
package com.vivo.wallet.appwidget.adapter;

import app.resource.ids.AttrIds;
import app.resource.ids.DimenIds;
import app.resource.ids.DrawableIds;
import app.resource.ids.LayoutIds;
import app.resource.ids.StringIds;

import app.util.AccessibilityHelper;
import app.util.FontSizeLimitUtils;
import app.util.Logger;
import app.util.WalletUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.vivo.wallet.appwidget.bean.BookKeepInfo;
import com.vivo.wallet.appwidget.utils.CustomMotionNumberTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @描述 widget 适配器
 */
@RemoteViews.RemoteView
public class BookKeepPageAdapter extends PagerAdapter implements View.OnClickListener {
    private final Context mContext;
    /**
     * Current pages; getCount returns its size.
     */
    private final List<BookKeepInfo> mBookKeepInfos = new ArrayList<>();
    /**
     * Previous list, kept only so instantiateItem can start the amount animation from the old
     * value; it is cleared after the first page that animates.
     */
    private final List<BookKeepInfo> mLastBookKeepInfos = new ArrayList<>();
    /**
     * These view fields point at the views of the last page instantiateItem filled, not at every
     * page, so applyNightMode only restyles that page.
     */
    private ImageView mBookKeepDetail;
    private ImageView mBookKeepHiddenShown;
    private TextView mBookKeepTitle;
    private CustomMotionNumberTextView mBookKeepPrice;
    private FrameLayout mBookKeepFrameLayout;
    /**
     * Read only in applyNightMode, to pick the hidden or shown eye icon.
     */
    private boolean mIsHidden;
    private BookKeepPageListener mListener;
    /**
     * Read by instantiateItem; changing it does not restyle pages that already exist.
     */
    private boolean mIsNightMode;

    /**
     * 点击事件回调
     */
    public interface BookKeepPageListener {
        void onItemClick();

        void onDetailClick();

        void onCardClick();
    }

    /**
     * Null or empty input leaves the adapter with zero pages.
     */
    public BookKeepPageAdapter(List<BookKeepInfo> bookKeepInfos, Context context) {
        mContext = context;
        updateInfoList(bookKeepInfos);
    }

    /**
     * Ignores null or empty input, so an empty refresh keeps the current pages. Otherwise the
     * current list becomes the last list and the new one becomes current; e.g. after [A] and then
     * a refresh with [B], last is [A] and current is [B].
     */
    private void updateInfoList(List<BookKeepInfo> bookKeepInfos) {
        if (bookKeepInfos == null || bookKeepInfos.isEmpty()) {
            return;
        }
        Logger.info("BookKeepPageAdapter", "setBookKeepInfoList " + Arrays.toString(mBookKeepInfos.toArray()));
        mLastBookKeepInfos.clear();
        mLastBookKeepInfos.addAll(mBookKeepInfos);
        mBookKeepInfos.clear();
        mBookKeepInfos.addAll(bookKeepInfos);
    }

    private void applyNightMode(boolean isNightMode) {
        if (mContext == null) {
            return;
        }
        Logger.info("BookKeepPageAdapter", "isNightMode=" + isNightMode);

        if (mBookKeepTitle != null) {
            mBookKeepTitle.setTextColor(ContextCompat.getColor(mContext, isNightMode ? AttrIds.skin_text_16_forelock_color_night : AttrIds.BookKeep_Forelock_Color_gradual));
        }

        if (mBookKeepPrice != null) {
            mBookKeepPrice.setTextColor(ContextCompat.getColor(mContext, isNightMode ? AttrIds.skin_text_white_night : AttrIds.skin_text_white));
        }

        if (mBookKeepHiddenShown != null) {
            if (mIsHidden) {
                mBookKeepHiddenShown.setImageResource(isNightMode ? DrawableIds.iconhiddennight : DrawableIds.iconhidden);
            } else {
                mBookKeepHiddenShown.setImageResource(isNightMode ? DrawableIds.iconshownnight : DrawableIds.iconshown);
            }
        }
        if (mBookKeepFrameLayout != null && mBookKeepFrameLayout.getBackground() instanceof GradientDrawable) {
            GradientDrawable background = (GradientDrawable) mBookKeepFrameLayout.getBackground();
            // The gradient runs from an opaque colour to the same colour at alpha 0x2E: dark grey
            // at night, white by day.
            background.setColors(isNightMode ? new int[] {0xFF202020, 0x2E202020} : new int[] {0xFFFFFFFF, 0x2EFFFFFF});
        }
    }

    public void setNightMode(boolean isNightMode) {
        mIsNightMode = isNightMode;
    }

    public void setListener(BookKeepPageListener listener) {
        mListener = listener;
    }

    /**
     * Returns without notifying on null or empty input, so the pager keeps showing the old pages.
     */
    public void refreshData(List<BookKeepInfo> bookKeepInfos) {
        if (bookKeepInfos == null || bookKeepInfos.isEmpty()) {
            return;
        }
        updateInfoList(bookKeepInfos);
        notifyDataSetChanged();
    }

    // 删除page
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Pairs with instantiateItem, which returns the page view itself as its key object.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mBookKeepInfos.size();
    }

    /**
     * POSITION_NONE is what makes refreshData re-run instantiateItem for each visible page, so
     * each one can pick up new amounts.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        // 每次 notifyDataSetChanged 都重建页面
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Logger.debug("BookKeepPageAdapter", "instantiateItem position=" + position);
        //设置子布局
        View view = LayoutInflater.from(container.getContext()).inflate(LayoutIds.bookKeepPage, container, false);
        // The item click is set even when the position has no data, so a blank page still reaches
        // onItemClick.
        view.findViewById(DimenIds.bookKeepItem).setOnClickListener(this);
        //子布局赋值内容
        if (position < mBookKeepInfos.size() && mBookKeepInfos.get(position) != null) {
            BookKeepInfo bookKeepInfo = mBookKeepInfos.get(position);
            ViewGroup bookKeepLayout = (ViewGroup) view.findViewById(DimenIds.bookKeepLayout);
            mBookKeepTitle = (TextView) view.findViewById(DimenIds.bookKeepTitle);
            mBookKeepPrice = (CustomMotionNumberTextView) view.findViewById(DimenIds.bookKeepPrice);
            mBookKeepFrameLayout = (FrameLayout) view.findViewById(DimenIds.bookKeepFrame);

            List<TextView> canAutoSizeTextViews = new ArrayList<>();
            canAutoSizeTextViews.add(mBookKeepTitle);
            canAutoSizeTextViews.add(mBookKeepPrice);
            // Caps font scaling for the title and price before their text is set.
            FontSizeLimitUtils.limitFontSizes(mContext, canAutoSizeTextViews, 5);

            mBookKeepPrice.setTypeface(Typeface.DEFAULT_BOLD);

            //设置详情图标
            mBookKeepDetail = (ImageView) view.findViewById(DimenIds.bookKeepDetail);
            //设置眼睛隐藏图标
            mBookKeepHiddenShown = (ImageView) view.findViewById(DimenIds.bookKeepHiddenShown);
            mBookKeepTitle.setText(bookKeepInfo.getTitle());

            if (mContext != null) {
                // Animates from the last list's amount at the same position. For example, an old
                // expenditure of "12.5" and a new one of "30" become two bookKeepAmount strings,
                // and the price moves from the first to the second. The last list is then cleared,
                // so pages built after this one in the same refresh take the else branch.
                if (mLastBookKeepInfos.size() > position && mLastBookKeepInfos.get(position) != null) {
                    //取上次值
                    String oldAmount = mContext.getResources().getString(StringIds.bookKeepAmount, WalletUtils.amountFormat.format(WalletUtils.stringToDouble(mLastBookKeepInfos.get(position).getExpendAmount())));
                    String currentAmount = mContext.getResources().getString(StringIds.bookKeepAmount, WalletUtils.amountFormat.format(WalletUtils.stringToDouble(bookKeepInfo.getExpendAmount())));
                    Logger.debug("BookKeepPageAdapter", "instantiateItem oldAmount=" + oldAmount + " currentAmount " + currentAmount);

                    mBookKeepPrice.animateNumber(currentAmount, oldAmount, 1);
                    mLastBookKeepInfos.clear();
                } else {
                    String currentAmount = mContext.getResources().getString(StringIds.bookKeepAmount, WalletUtils.amountFormat.format(WalletUtils.stringToDouble(bookKeepInfo.getExpendAmount())));
                    // Same start and end value, so the amount shows with no visible change.
                    mBookKeepPrice.animateNumber(currentAmount, currentAmount, 1);
                }

                //设置 talkback 文案
                mBookKeepDetail.setContentDescription(mContext.getResources().getString(StringIds.bookKeepDetailDescription));
                // The TalkBack label is built from the text now in the title and price views,
                // after animateNumber has been called.
                bookKeepLayout.setContentDescription(mContext.getResources().getString(StringIds.bookKeepLayoutDescription, mBookKeepTitle.getText(), mBookKeepPrice.getText()));

                // Night colours are applied to this page's views each time a page is built.
                applyNightMode(mIsNightMode);
            }

            mBookKeepDetail.setOnClickListener(this);
            bookKeepLayout.setOnClickListener(this);
            // 左右子视图添加无障碍disable操作
            AccessibilityHelper.disableClickAction(mBookKeepDetail);
            AccessibilityHelper.disableClickAction(bookKeepLayout);
        }

        // A view inflated with attachToRoot false has no parent, but detaching any parent keeps
        // addView from throwing on a view that is already attached.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    /**
     * 判断是否由对象生成界面
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void onClick(View v) {
        // With no listener, clicks are ignored. The view id picks the callback, and any other id
        // does nothing.
        int id = v.getId();

        if (mListener == null) {
            return;
        }
        if (DimenIds.bookKeepLayout == id) {
            mListener.onCardClick();
        } else if (DimenIds.bookKeepDetail == id) {
            mListener.onDetailClick();
        } else if (DimenIds.bookKeepItem == id) {
            mListener.onItemClick();
        }
    }
}
