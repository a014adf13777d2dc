package com.sellalor.wificall.ui.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.LinearLayout;

/**
 * Row of the emoticon page icons. Divider drawable, divider placement and divider padding come
 * from the style the given theme attribute points to.
 */
public class EmoticonsLinearLayout extends LinearLayout {

    /** Sorted by attribute id, as obtainStyledAttributes requires. */
    private static final int[] LINEAR_LAYOUT_ATTRS = new int[] {
            android.R.attr.divider,
            android.R.attr.showDividers,
            android.R.attr.dividerPadding,
    };
    private static final int LINEAR_LAYOUT_DIVIDER = 0;
    private static final int LINEAR_LAYOUT_SHOW_DIVIDER = 1;
    private static final int LINEAR_LAYOUT_DIVIDER_PADDING = 2;

    public EmoticonsLinearLayout(Context context, int themeAttr) {
        super(context);

        TypedArray a = context.obtainStyledAttributes(null, LINEAR_LAYOUT_ATTRS, themeAttr, 0);
        setDividerDrawable(a.getDrawable(LINEAR_LAYOUT_DIVIDER));
        setShowDividers(a.getInt(LINEAR_LAYOUT_SHOW_DIVIDER, SHOW_DIVIDER_NONE));
        setDividerPadding(a.getDimensionPixelSize(LINEAR_LAYOUT_DIVIDER_PADDING, 0));
        a.recycle();
    }
}
