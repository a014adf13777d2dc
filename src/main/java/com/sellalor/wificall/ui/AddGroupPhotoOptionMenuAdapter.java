package com.sellalor.wificall.ui;

import android.content.Context;

import com.sellalor.wificall.R;

/**
 * Group photo menu: take picture, choose picture and, when a photo is set, remove it.
 */
public class AddGroupPhotoOptionMenuAdapter extends MenuItemListAdapter {

	public AddGroupPhotoOptionMenuAdapter(Context context, boolean isGroupPhotoPresent) {
		super(context, context.getResources().getStringArray(isGroupPhotoPresent ? R.array.remove_group_photo : R.array.add_group_photo),
				isGroupPhotoPresent
						? icons(context, R.drawable.ic_menu_take_picture, R.drawable.ic_menu_choose_picture, R.drawable.ic_menu_delete)
						: icons(context, R.drawable.ic_menu_take_picture, R.drawable.ic_menu_choose_picture));
	}
}
