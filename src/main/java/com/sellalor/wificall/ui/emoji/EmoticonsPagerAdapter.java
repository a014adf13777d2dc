/*
 * Splits one emoji category into fixed-size pages and gives each page a grid backed by its own
 * EmoticonsGridAdapter. The page count comes from EmoticonsViewHelper's count for the category,
 * while each page's items are sliced from the emoticons list passed in; the same listener,
 * category and activity go to every grid.
 */
package com.sellalor.wificall.ui.emoji;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.emoji.EmoticonsViewHelper.KeyboardOptions;
import com.selnevan.ello.activation.dto.KinLog;

import java.util.ArrayList;

public class EmoticonsPagerAdapter extends PagerAdapter {

    private final static String TAG = "SmartChat:EmoticonsPagerAdapter";
    private LayoutInflater mInflater;
    private EmoticonsGridAdapter.KeyClickListener mListener;
    private KeyboardOptions mSelectedOption;
    private ArrayList<String> emoticons;
    private Context mContext;
    private Activity mActivity;

    public EmoticonsPagerAdapter(Context context, LayoutInflater mInflater,
            EmoticonsGridAdapter.KeyClickListener mListener, KeyboardOptions mSelectedOption,
            ArrayList<String> emoticons, Activity mActivity) {
        KinLog.d(TAG, "EmoticonsPagerAdapter: ");
        this.mInflater = mInflater;
        this.mListener = mListener;
        this.mSelectedOption = mSelectedOption;
        this.emoticons = emoticons;
        this.mContext = context;
        this.mActivity = mActivity;
    }

    @Override
    public int getCount() {
        KinLog.d(TAG, "getCount: ");
        // Rounds up so a partial last page counts: e.g. 50 emoji at 20 per page gives 3 pages.
        return (int) Math.ceil(EmoticonsViewHelper.getNumberOfEmoticons(mSelectedOption)
                / (double) EmoticonsViewHelper.NO_OF_EMOTICONS_PER_PAGE);
    }

    @Override
    public Object instantiateItem(View collection, int pageNumber) {

        KinLog.d(TAG, "Enter instantiateItem:: pageNumber: " + pageNumber +
                " mSelectedOption: " + mSelectedOption);

        View layout = mInflater.inflate(R.layout.emoticons_grid, null);
        GridView grid = (GridView) layout.findViewById(R.id.emoticons_grid);
        // Page 2 at 20 per page covers indices 40 to 59, stopping early at the list's end, so the
        // last page may be shorter or empty.
        int initialPosition = (pageNumber * EmoticonsViewHelper.NO_OF_EMOTICONS_PER_PAGE);
        ArrayList<String> emoticonsInAPage = new ArrayList<String>();
        KinLog.d(TAG,"initialPosition: " + initialPosition);
        for(int i = initialPosition; i < (initialPosition + EmoticonsViewHelper.NO_OF_EMOTICONS_PER_PAGE)
                && i < emoticons.size(); i++) {
            emoticonsInAPage.add(emoticons.get(i));
        }

        EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(
                mContext, pageNumber, mListener, mSelectedOption, emoticonsInAPage, mActivity);
        // The inflated layout, not the grid, is added and returned, so isViewFromObject matches it
        // and destroyItem removes it.
        grid.setAdapter(adapter);
        ((ViewPager) collection).addView(layout);
        KinLog.d(TAG, "Exit instantiateItem:: pageNumber: " + pageNumber +
                " mSelectedOption: " + mSelectedOption);
        return layout;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Returns false for every action, so it never consumes a touch event.
     */
    View.OnTouchListener emoticonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            default:
                return false;
            }
            return false;
        }

    };
}
