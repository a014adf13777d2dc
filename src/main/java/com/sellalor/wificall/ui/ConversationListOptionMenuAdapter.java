package com.sellalor.wificall.ui;

import android.content.Context;

import com.sellalor.wificall.R;

/**
 * Option menu of the conversation lists: add contact, add group (only on ICS or later with group
 * chat supported) and settings.
 */
public class ConversationListOptionMenuAdapter extends MenuItemListAdapter {

	public ConversationListOptionMenuAdapter(Context context, boolean isICSOrAbove, boolean isGroupChatSupported) {
		super(context, context.getResources().getStringArray(isICSOrAbove && isGroupChatSupported
						? R.array.conversation_list_option_menu_array : R.array.conversation_list_option_menu_array_gb),
				isICSOrAbove && isGroupChatSupported
						? icons(context, R.drawable.ic_menu_add_contact, R.drawable.ic_menu_add_group, R.drawable.ic_menu_settings)
						: icons(context, R.drawable.ic_menu_add_contact, R.drawable.ic_menu_settings));
	}
}
