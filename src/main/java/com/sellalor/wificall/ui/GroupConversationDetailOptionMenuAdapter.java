package com.sellalor.wificall.ui;

import android.content.Context;

import com.sellalor.wificall.R;

/**
 * Option menu of the group conversation screen: row 0 views the group profile, row 1 creates a
 * shortcut, row 2 erases the group history.
 */
public class GroupConversationDetailOptionMenuAdapter extends MenuItemListAdapter {

	public GroupConversationDetailOptionMenuAdapter(Context context) {
		super(context, context.getResources().getStringArray(R.array.group_conversation_detail_option_menu),
				icons(context, R.drawable.ic_menu_profile, R.drawable.ic_menu_shortcut, R.drawable.ic_menu_erase_history));
	}
}
