package com.ixvolia.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The drawer of the Samsung answer screen that holds the decline-with-message list; handle and
 * content are given in the layout (android:handle, android:content).
 */
public class SlidingDrawer extends android.widget.SlidingDrawer {

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
