/*
 * Row of dot indicators that tracks a ViewPager of emoji pages, one dot per page, the current one
 * drawn pressed and the others drawn disabled. setViewPager must come first: it registers this
 * view as the pager's page change listener and builds the dots from the EmoticonsPagerAdapter's
 * page count. After that, onPageSelected and setCurrentItem keep the pager and the dot images in
 * step; setCurrentItem throws while no pager is bound.
 */
package com.sellalor.wificall.ui.emoji;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;

/**
 * Highlight the currently selected emoticons page.
 */
public class EmoticonsIconPageIndicator extends HorizontalScrollView implements PageIndicator {

    private static final String TAG = "SmartChat:EmoticonsIconPageIndicator";
    /**
     * Holds one ImageView per page; its children are rebuilt by notifyDataSetChanged.
     */
    private final EmoticonsLinearLayout mIconsLayout;
    private ViewPager mViewPager;
    /**
     * Highlighted dot; reset to 0 when a pager is bound and clamped to the last page after a
     * rebuild.
     */
    private int mSelectedIndex;

    public EmoticonsIconPageIndicator(Context context) {
        this(context, null);
        KinLog.i(TAG, "Enter EmoticonsIconPageIndicator this(context, null)");
    }

    public EmoticonsIconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
         KinLog.i(TAG, "Enter EmoticonsIconPageIndicator super(context, attrs)");
        // The dots sit in an inner layout that the scroll view centres, with the scroll bar
        // hidden.
        setHorizontalScrollBarEnabled(false);
        mIconsLayout = new EmoticonsLinearLayout(context, R.attr.vpiIconPageIndicatorStyle);
        addView(mIconsLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        KinLog.i(TAG, "Enter onPageScrollStateChanged arg0: " + arg0);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        KinLog.i(TAG, "Enter onPageScrolled arg0: " + arg0 +
                " arg1: " + arg1 + " arg2: " + arg2);
    }

    @Override
    public void onPageSelected(int arg0) {
         KinLog.i(TAG, "Enter onPageSelected arg0: " + arg0);
         // Keeps the dots in step after a swipe; setCurrentItem also tells the pager to show the
         // page it already shows.
         setCurrentItem(arg0);
    }

    @Override
    public void setViewPager(ViewPager view) {
         KinLog.i(TAG, "Enter setViewPager(ViewPager view)");
         // Detaches from the previously bound pager so it no longer calls back into this view.
         if (mViewPager != null) {
             mViewPager.setOnPageChangeListener(null);
         }
         final PagerAdapter adapter = view.getAdapter();
         if (adapter == null) {
             throw new IllegalStateException("ViewPager does not have adapter instance.");
         }
         mViewPager = view;
         mSelectedIndex = 0;
         view.setOnPageChangeListener(this);
         notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        KinLog.i(TAG, "Enter notifyDataSetChanged");
        mIconsLayout.removeAllViews();
        // The cast needs the bound adapter to be an EmoticonsPagerAdapter; any other adapter type
        // throws ClassCastException.
        EmoticonsPagerAdapter iconAdapter = (EmoticonsPagerAdapter) mViewPager.getAdapter();
        final int count = iconAdapter.getCount();
        KinLog.d(TAG, "count: " + count);
        for (int i = 0; i < count; i++) {

            ImageView view = new ImageView(getContext(), null, R.attr.vpiIconPageIndicatorStyle);
            view.setImageResource(R.drawable.btn_radio_on_disabled_holo_light);
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.emoticons_icon_page_indicator_height_width),
                    (int)getResources().getDimension(R.dimen.emoticons_icon_page_indicator_height_width));
            mlp.setMargins((int)getResources().getDimension(R.dimen.emoticons_icon_page_indicator_margin),
                    (int)getResources().getDimension(R.dimen.emoticons_icon_page_indicator_margin),
                    (int)getResources().getDimension(R.dimen.emoticons_icon_page_indicator_margin),
                    (int)getResources().getDimension(R.dimen.emoticons_icon_page_indicator_margin));
                view.setLayoutParams(mlp);
            mIconsLayout.addView(view);
        }
        // If the page count shrank, e.g. from 5 to 3 with index 4 selected, selection moves to
        // index 2; with zero pages the index is left as is.
        if (count > 0 && mSelectedIndex >= count) {
            mSelectedIndex = count - 1;
        }
        setCurrentItem(mSelectedIndex);
        requestLayout();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        KinLog.i(TAG, "Enter setViewPager(ViewPager view, int initialPosition) initialPosition: " +
                initialPosition);
        // Binding first resets the selection to page 0, then the requested page is selected.
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        KinLog.d(TAG, "Enter setCurrentItem: item: " + item);
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mSelectedIndex = item;
        mViewPager.setCurrentItem(item);
        int tabCount = mIconsLayout.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            ImageView child = (ImageView) mIconsLayout.getChildAt(i);
            // Each dot's image and layout params are reset on every selection, using the same size
            // and margins as in notifyDataSetChanged.
            boolean isSelected = (i == item);
            child.setSelected(isSelected);
            if (isSelected) {
                child.setImageResource(R.drawable.btn_radio_on_pressed_holo_light);
            } else {
                child.setImageResource(R.drawable.btn_radio_on_disabled_holo_light);
            }
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                    (int)getResources().getDimension(R.dimen.emoticons_icon_page_indicator_height_width),
                    (int)getResources().getDimension(R.dimen.emoticons_icon_page_indicator_height_width));
            mlp.setMargins(
                    (int)getResources().getDimension(R.dimen.emoticons_icon_page_indicator_margin),
                    (int)getResources().getDimension(R.dimen.emoticons_icon_page_indicator_margin),
                    (int)getResources().getDimension(R.dimen.emoticons_icon_page_indicator_margin),
                    (int)getResources().getDimension(R.dimen.emoticons_icon_page_indicator_margin));
                child.setLayoutParams(mlp);
        }
    }

    @Override
    public void setOnPageChangeListener(android.support.v4.view.ViewPager.OnPageChangeListener listener) {
        KinLog.d(TAG, "Enter setOnPageChangeListener");
        //Do nothing
    }

}
