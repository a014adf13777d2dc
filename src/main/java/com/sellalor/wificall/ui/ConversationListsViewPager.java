/*
 * ViewPager for the conversation lists whose only change from the base class is the pressed-state
 * behaviour of its children. Both constructors pass straight to ViewPager, so it can be created in
 * code or from a layout.
 */
package com.sellalor.wificall.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ConversationListsViewPager extends ViewPager {

	public ConversationListsViewPager(Context context) {
        super(context);
    }

    public ConversationListsViewPager(Context context, AttributeSet attrs) {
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
