package com.sellalor.wificall.ui;

import android.content.Context;

import com.sellalor.wificall.R;

/**
 * Attachment menu. Rows in the order the screens handle them: 0 take picture, 1 choose picture,
 * 2 shoot video, 3 choose video, 4 record audio, 5 send song, 6 contact.
 */
public class ShareMenuAdapter extends MenuItemListAdapter {

	public ShareMenuAdapter(Context context) {
		super(context, context.getResources().getStringArray(R.array.share_menu_array_rm_unsupp),
				icons(context, R.drawable.ic_menu_take_picture, R.drawable.ic_menu_choose_picture, R.drawable.ic_menu_shoot_video,
						R.drawable.ic_menu_choose_video, R.drawable.ic_menu_record_audio, R.drawable.ic_menu_choose_audio,
						R.drawable.ic_menu_contact));
	}
}
