/*
 * Option menu for the conversation detail screen; the constructor chooses a label array and
 * matching icons once from the contact flags. A known contact gets contact, shortcut and
 * erase-history entries. It also gets default messaging and calling number entries when
 * default-number selection is shown. The favourite flag changes only the string array, not the
 * icons. A private-number non-contact gets only erase history, any other non-contact gets add
 * contact, shortcut and erase history, and getView binds the label and icon at the same position
 * into a recycled row.
 */
package com.sellalor.wificall.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalor.wificall.R;

/**
 *	Option Menu adapter for the Conversations Detail Screen
 */
public class ConversationDetailOptionMenuAdapter extends BaseAdapter {
            
	private LayoutInflater mInflater;

	/**
	 * Icons pair with DATA by index, so each string array's length and order must match the icon
	 * list built beside it.
	 */
	private Bitmap[] mIcons;

	private String[] DATA;

	public ConversationDetailOptionMenuAdapter(Context context, boolean isPrivateNum, boolean isContactExists, 
			boolean isDisplayDefaultNumberSelection, boolean isFavorite) {
		mInflater = LayoutInflater.from(context);

		// isContactExists is checked first, so isPrivateNum matters only for non-contacts.
		if (isContactExists) {
			if (isDisplayDefaultNumberSelection) {
				// A favourite contact gets the unfavourite label set and a non-favourite gets the
				// favourite set; the icons are identical in both branches.
				if (isFavorite) {
					DATA = context.getResources().getStringArray(R.array.conversation_detail_option_menu_unfavorite_contact);
					mIcons = new Bitmap[] {
							BitmapFactory.decodeResource(context.getResources(), 
									R.drawable.ic_menu_contact),
									BitmapFactory.decodeResource(context.getResources(), 
											R.drawable.ic_menu_shortcut),
											BitmapFactory.decodeResource(context.getResources(), 
													R.drawable.ic_menu_erase_history),
													BitmapFactory.decodeResource(context.getResources(), 
															R.drawable.ic_menu_set_default_messaging_number),
															BitmapFactory.decodeResource(context.getResources(), 
																	R.drawable.ic_menu_set_default_calling_number)
					};
				} else {
					DATA = context.getResources().getStringArray(R.array.conversation_detail_option_menu_favorite_contact);
					mIcons = new Bitmap[] {
							BitmapFactory.decodeResource(context.getResources(), 
									R.drawable.ic_menu_contact),
									BitmapFactory.decodeResource(context.getResources(), 
											R.drawable.ic_menu_shortcut),
											BitmapFactory.decodeResource(context.getResources(), 
													R.drawable.ic_menu_erase_history),
													BitmapFactory.decodeResource(context.getResources(), 
															R.drawable.ic_menu_set_default_messaging_number),
															BitmapFactory.decodeResource(context.getResources(), 
																	R.drawable.ic_menu_set_default_calling_number)
					};
				}
			} else {
				if (isFavorite) {
					DATA = context.getResources().getStringArray(R.array.conversation_detail_option_menu_contact_no_default_unfavorite);
					mIcons = new Bitmap[] {
							BitmapFactory.decodeResource(context.getResources(), 
									R.drawable.ic_menu_contact),
									BitmapFactory.decodeResource(context.getResources(), 
											R.drawable.ic_menu_shortcut),
											BitmapFactory.decodeResource(context.getResources(), 
													R.drawable.ic_menu_erase_history)
					};
				} else {
					DATA = context.getResources().getStringArray(R.array.conversation_detail_option_menu_contact_no_default_favorite);
					mIcons = new Bitmap[] {
							BitmapFactory.decodeResource(context.getResources(), 
									R.drawable.ic_menu_contact),
									BitmapFactory.decodeResource(context.getResources(), 
											R.drawable.ic_menu_shortcut),
											BitmapFactory.decodeResource(context.getResources(), 
													R.drawable.ic_menu_erase_history)
					};
				}
			}
		} else if (isPrivateNum) {
			// A private number gets a single entry.
			DATA = context.getResources().getStringArray(R.array.conversation_detail_option_menu_contact_private_number);
			mIcons = new Bitmap[] {
					BitmapFactory.decodeResource(context.getResources(), 
							R.drawable.ic_menu_erase_history)
			};
		} else {
			DATA = context.getResources().getStringArray(R.array.conversation_detail_option_menu_noncontact);
			mIcons = new Bitmap[] {
					BitmapFactory.decodeResource(context.getResources(), 
							R.drawable.ic_menu_add_contact),
							BitmapFactory.decodeResource(context.getResources(), 
									R.drawable.ic_menu_shortcut),
									BitmapFactory.decodeResource(context.getResources(), 
											R.drawable.ic_menu_erase_history)
			};
		}
	}

	@Override
	public int getCount() {
		// The count comes from the string array, not from mIcons.
		return DATA.length;
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId both return the position, so an action is known only by its index
		// in the chosen array.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// Inflated without a parent; a new row is built only when no recycled view is offered.
			convertView = mInflater.inflate(R.layout.list_item_icon_text, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.text.setText(DATA[position]);
		holder.icon.setImageBitmap(mIcons[position]);
		return convertView;
	}

	static class ViewHolder {
		TextView text;
		ImageView icon;
	}
}
