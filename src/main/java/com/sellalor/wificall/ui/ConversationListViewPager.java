/*
 * ViewPager for the conversation list whose only change from the base class is the pressed-state
 * behaviour of its children. Both constructors pass straight to ViewPager, so it can be built in
 * code or inflated from XML.
 */
package com.sellalor.wificall.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ConversationListViewPager extends ViewPager {

	public ConversationListViewPager(Context context) {
        super(context);
    }

    public ConversationListViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Child views show their pressed state without delay.
     */
    @Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}
}
