package com.sellalor.wificall.ui;

import android.content.Context;

import com.sellalor.wificall.R;

/**
 * Context menu of a call or voice-chat bubble: row 0 deletes the event, row 1 locks it, or
 * unlocks it when it is locked.
 */
public class BubbleCallContextMenuAdapter extends MenuItemListAdapter {

	public BubbleCallContextMenuAdapter(Context context, boolean isLocked) {
		super(context, context.getResources().getStringArray(isLocked ? R.array.bubble_call_context_menu_unlock : R.array.bubble_call_context_menu_lock),
				icons(context, R.drawable.ic_menu_delete, isLocked ? R.drawable.ic_menu_unlock : R.drawable.ic_menu_lock));
	}
}
