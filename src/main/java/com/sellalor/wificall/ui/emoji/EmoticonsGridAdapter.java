/*
 * Fills one page of the emoji keyboard grid with image cells and reports taps back as the emoji's
 * unicode string. Each cell carries a Tag with its relative position and unicode, both looked up
 * through EmoticonsParser; clicks pass the unicode to KeyClickListener. The shared onTouch handler
 * shows an enlarged preview in one PopupWindow above the pressed cell and hides it when the touch
 * ends. The popup and the activity root view are created lazily on the first press and then reused
 * for every later press on this adapter's cells.
 */
package com.sellalor.wificall.ui.emoji;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.emoji.EmoticonsViewHelper.KeyboardOptions;
import com.sellalor.wificall.ui.emoji.util.EmojiKeyboardDrawableTable;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class EmoticonsGridAdapter extends BaseAdapter implements OnTouchListener{
    private static final String TAG = "SmartChat:EmoticonsGridAdapter";
    Context mContext;
    KeyClickListener mListener;
    LayoutInflater inflater;
    /**
     * Index of this page within the selected category; combined with the grid position to find the
     * drawable.
     */
    private int pageNumber;

    /**
     * Category shown on this page; selects between the recents lookup and the static drawable
     * table.
     */
    private EmoticonsViewHelper.KeyboardOptions mSelectedOption;

    /**
     * Built on the first ACTION_DOWN and kept; later presses only swap the image inside it.
     */
    private PopupWindow mPopupWindow;

    private View mActivityRootView;

    private Activity mActivity;

    /**
     * Unicode strings for this page only; its size is the number of cells.
     */
    private ArrayList<String> paths;

    /**
     * Sizes in dp, converted to pixels with UIUtils.DipToPx before use.
     */
    private static final int IMAGE_HEIGHT = 32;
    private static final int EMOJI_PADDING = 4;

    private static final int POPUP_HEIGHT = 112;
    private static final int POPUP_WIDTH = 60;
    private static final int POPUP_HEIGHT_ABOVE_EMOJI = 36;

    /**
     * Per-cell data read back in onTouch through View.getTag; position holds the parser's relative
     * position, not the raw grid index.
     */
    class Tag {
        int position;
        String unicode;
    }

    public interface KeyClickListener {
        public void keyClickedIndex(String unicode);
    }

    public EmoticonsGridAdapter(Context context, int pageNumber,
            KeyClickListener listener, KeyboardOptions selectedOption,
            ArrayList<String> paths, Activity activity) {
        KinLog.i(TAG, "Enter EmoticonsGridAdapter");
        mContext = context;
        this.pageNumber = pageNumber;
        mListener = listener;
        mSelectedOption = selectedOption;
        this.paths = paths;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActivity = activity;
    }

    @Override
    public int getCount() {
        KinLog.d(TAG, "getCount: " + paths.size() + " mSelectedOption: " + mSelectedOption);
        return paths.size();
    }

    @Override
    public String getItem(int position) {
        KinLog.i(TAG, "Enter getItem position: " + position);
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        KinLog.i(TAG, "Enter getItemId position: " + position);
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        KinLog.d(TAG, "Enter getView : position: " + position
                + " pageNumber: " + pageNumber + " mSelectedOption: "
                + mSelectedOption);

        ImageView i = (ImageView) convertView;
        // Only a newly created ImageView gets size, padding and scale setup; a recycled one keeps
        // them. The cell is square: a 32 dp image plus 4 dp padding on each side, 40 dp in all.
        if (i == null) {
            i = new ImageView(mContext);
            int padding = (int) UIUtils.DipToPx(mContext, EMOJI_PADDING);
            int height = (int) UIUtils.DipToPx(mContext, IMAGE_HEIGHT) + padding * 2;
            i.setLayoutParams(new AbsListView.LayoutParams(height, height));
            i.setPadding(padding, padding, padding, padding);
            i.setFocusable(false);
            i.setScaleType(ScaleType.FIT_XY);
        }

        int relativePosition = EmoticonsParser.getInstance().getRelativePosition(
                mSelectedOption, position, pageNumber);

        // Recents are drawn through the parser lookup; other categories index the static table,
        // where ordinal() - 2 selects the row and the column is the index across all pages, e.g.
        // page 2, position 5 with N per page gives 2N + 5.
        if(mSelectedOption == KeyboardOptions.RECENTS) {
            Drawable imageDrawable = mContext.getResources().getDrawable(
                    EmoticonsParser.getInstance().getImageResourceId(relativePosition,
                            mSelectedOption));
            i.setImageDrawable(imageDrawable);
        } else {
            int resId = EmojiKeyboardDrawableTable.DRAWABLES[mSelectedOption.ordinal() - 2][pageNumber * EmoticonsViewHelper.NO_OF_EMOTICONS_PER_PAGE + position];
            i.setImageResource(resId);
        }

        // A new Tag is set on every bind, so a recycled view never keeps the previous emoji's
        // unicode or position.
        final Tag t = new Tag();

        final String tag = EmoticonsParser.getInstance().getUnicodeForKey(mSelectedOption,
                relativePosition);
        t.unicode = tag;
        t.position = relativePosition;
        i.setTag(t);

        // The handler captures t, so it reports the emoji bound in this call.
        i.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.keyClickedIndex(t.unicode);
            }
        });
        // One adapter instance is the touch listener for all of this page's cells.
        i.setOnTouchListener(this);
        return i;
    }

    public int getPageNumber() {
        KinLog.i(TAG, "EntergetPageNumber: " + pageNumber);
        return this.pageNumber;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Tag tag = (Tag) view.getTag();
        // Views with no Tag are ignored.
        if(tag != null){
            int action = motionEvent.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                int position = tag.position;
                Drawable imageDrawable = mContext.getResources().getDrawable(
                        EmoticonsParser.getInstance().getImageResourceId(position, mSelectedOption));
                // First press: build an image centred at the top of a frame, wrap it in a
                // non-focusable popup with the pressed background, and keep the popup for reuse.
                if(mPopupWindow == null){
                    ImageView image = new ImageView(mActivity);
                    int height = (int)UIUtils.DipToPx(mActivity, IMAGE_HEIGHT + (EMOJI_PADDING * 2));
                    image.setFocusable(false);
                    image.setScaleType(ScaleType.FIT_XY);
                    image.setImageDrawable(imageDrawable);
                    LayoutParams flp = new LayoutParams(height, height);
                    flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                    image.setLayoutParams(flp);
                    FrameLayout frameLayout = new FrameLayout(mActivity);
                    ViewGroup.LayoutParams vglp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    frameLayout.setLayoutParams(vglp);
                    // The 20 dp top padding pushes the preview image down inside the 112 dp popup.
                    frameLayout.setPadding(0, (int)UIUtils.DipToPx(mActivity, 20), 0, 0);
                    frameLayout.addView(image);
                    mPopupWindow = new PopupWindow(mActivity);
                    mPopupWindow.setContentView(frameLayout);
                    mPopupWindow.setWidth((int)UIUtils.DipToPx(mActivity, POPUP_WIDTH));
                    mPopupWindow.setHeight((int)UIUtils.DipToPx(mActivity, POPUP_HEIGHT));
                    mPopupWindow.setFocusable(false);
                    mPopupWindow.setBackgroundDrawable(mActivity.getResources().
                            getDrawable(R.drawable.emoticon_pressed));
                    mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                }else{
                    FrameLayout frameLayout = (FrameLayout) mPopupWindow.getContentView();
                    ImageView image = (ImageView)frameLayout.getChildAt(0);
                    image.setImageDrawable(imageDrawable);
                }
                if(mActivityRootView == null){
                    mActivityRootView = mActivity.findViewById(android.R.id.content);
                }
                int[] locationOnScreen = new int[2];
                view.getLocationOnScreen(locationOnScreen);
                // Centres the popup on the cell and lifts it one cell height plus 36 dp above the
                // cell's top; e.g. a 40 px cell at x = 100 with a 60 px popup gives x = 100 + 20 -
                // 30 = 90.
                int x = (locationOnScreen[0] + view.getWidth() / 2 - mPopupWindow.getWidth() / 2);
                int y = (locationOnScreen[1] - view.getHeight()
                        - (int)UIUtils.DipToPx(mActivity, POPUP_HEIGHT_ABOVE_EMOJI));
                mPopupWindow.showAtLocation(mActivityRootView, Gravity.TOP | Gravity.LEFT, x, y);
            }else if(action != MotionEvent.ACTION_MOVE){
                if(mPopupWindow != null && mPopupWindow.isShowing()){
                    mPopupWindow.dismiss();
                }
            }
        }
        // Returning false lets the view process the touch itself, so the click listener still
        // fires.
        return false;
    }
}
