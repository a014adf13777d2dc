/*
 * List view for conversation detail that jumps to its end whenever its size changes, for example
 * when the list shrinks for the soft keyboard.
 */
package com.sellalor.wificall.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.selnevan.ello.activation.dto.KinLog;

public class ConversationDetailListView extends ListView {
	
	private static final String TAG = "SmartChat::ConversationDetailListView";		

	public ConversationDetailListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	} 

	public ConversationDetailListView(Context context) {
		super(context);
	}
	
	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh) { 
		 
		KinLog.d(TAG, "onSizeChanged");
		// Selecting the count, one past the last index, places the view at the end; an adapter
		// must be set before the first size change.
		setSelection(getAdapter().getCount());
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
