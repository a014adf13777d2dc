/*
 * Supplies the rows of a conversation-list context menu, each an icon beside a label, to an
 * AdapterView. One constructor picks a fixed string array and two icons from three flags. The
 * other builds labels and icons one at a time from a list of the action ids defined by the int
 * constants here. getCount, getView and the label and icon arrays all share one position index.
 * When an id list was given, getView also stores each row's action id in its ViewHolder tag.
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

import java.util.ArrayList;

public class ConversationListContextMenuAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Menu labels. Their length is the row count reported by getCount, so mIcons must hold an
	 * entry at every index that DATA has.
	 */
	private String[] DATA;
	private Bitmap[] mIcons;
	/**
	 * Action ids in row order. This stays null when the flag constructor is used, and getView then
	 * leaves ViewHolder.menuItem untouched.
	 */
	private ArrayList<Integer> menuItemList = null;
	/**
	 * Action ids understood by the list constructor and stored in ViewHolder.menuItem. They also
	 * serve as the switch labels there, so each value must stay distinct.
	 */
	public static final int ADD_TO_CONTACT = 0;
	public static final int CREATE_SHORTCUT = 1;
	public static final int ADD_TO_FAVORITES = 2;
	public static final int REMOVE_FROM_FAVORITES = 3;
	public static final int VIEW_CONTACT_DETAILS = 4;
	public static final int VIEW_GROUP_PROFILE = 5;
	/**
	 * Row view cache kept in the row's tag so a recycled view skips findViewById. menuItem holds
	 * the action id of the row last bound to this view.
	 */
	public static class ViewHolder {
        public TextView text;
        public ImageView icon;
        public int menuItem;
    }

	public ConversationListContextMenuAdapter(Context context, boolean isFavoriteConversation, boolean isContactAlreadyExists, boolean isGroupAdapter) {
		mInflater = LayoutInflater.from(context);
		// The group flag is checked before the contact flag, so for a group adapter
		// isContactAlreadyExists has no effect. For example, favorite true, contact true, group
		// true picks the group unfavorite array.
		if (isFavoriteConversation && isGroupAdapter) {
			DATA = context.getResources().getStringArray(R.array.group_tab_context_menu_unfavorite);
			// Each branch builds a two-icon array: the first icon depends on group, contact or
			// non-contact, and the second is the shortcut icon.
			mIcons = new Bitmap[] {BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_groups),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_shortcut)};
		}
		else if(!isFavoriteConversation && isGroupAdapter) {
			DATA = context.getResources().getStringArray(R.array.group_tab_context_menu_favorite);
			mIcons = new Bitmap[] {BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_groups),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_shortcut)};
		}
		else if (isFavoriteConversation && isContactAlreadyExists) {
			DATA = context.getResources().getStringArray(R.array.conversation_list_context_menu_unfavorite_contact);			
			mIcons = new Bitmap[] {BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_contact),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_shortcut)};
		}
		else if(!isFavoriteConversation && isContactAlreadyExists) {
			DATA = context.getResources().getStringArray(R.array.conversation_list_context_menu_favorite_contact);
			mIcons = new Bitmap[] {BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_contact),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_shortcut)};
		}
		else if (isFavoriteConversation) {
			DATA = context.getResources().getStringArray(R.array.conversation_list_context_menu_unfavorite_noncontact);
			mIcons = new Bitmap[] {BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_people),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_shortcut)};
		}
		else {
			DATA = context.getResources().getStringArray(R.array.conversation_list_context_menu_favorite_noncontact);
			mIcons = new Bitmap[] {BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_people),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_shortcut)};
		}
	}
	
	public ConversationListContextMenuAdapter(Context context, ArrayList<Integer> menuItemIdList) {
		mInflater = LayoutInflater.from(context);
		// Both arrays are sized to the id list, so index count in the loop matches the position of
		// the same id in menuItemList.
		DATA = new String[menuItemIdList.size()];
		mIcons = new Bitmap[menuItemIdList.size()];
		menuItemList = menuItemIdList;
		int count = 0;
		for (int item : menuItemIdList) {
			// An id other than the six constants matches no case and leaves both slots at that
			// index null.
			switch(item) {
			case ADD_TO_CONTACT:
				DATA[count] = context.getResources().getString(R.string.menu_add_to_contact);
				mIcons[count] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_add_contact);
				break;
			case CREATE_SHORTCUT:
				DATA[count] = context.getResources().getString(R.string.menu_create_shortcut);
				mIcons[count] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_shortcut);
				break;
			case ADD_TO_FAVORITES:
				DATA[count] = context.getResources().getString(R.string.menu_add_to_favorites);
				mIcons[count] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_favorites);
				break;
			case REMOVE_FROM_FAVORITES:
				DATA[count] = context.getResources().getString(R.string.menu_remove_from_favorites);
				mIcons[count] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_favorites);
				break;
			case VIEW_CONTACT_DETAILS:
				DATA[count] = context.getResources().getString(R.string.menu_view_contact_details);
				mIcons[count] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_contact);
				break;
			case VIEW_GROUP_PROFILE:
				DATA[count] = context.getResources().getString(R.string.menu_group_profile);
				mIcons[count] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_groups);
				break;
			}
			// Advanced for every id, matched or not, which keeps DATA, mIcons and menuItemList
			// aligned by position.
			count++;
		}
	}
	
	
	@Override
	public int getCount() {
		return DATA.length;
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than a label, and getItemId returns the same position
		// as a long.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so one is inflated and its child
		// views are cached in a new ViewHolder tag.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.list_item_icon_text, null);
			
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			if (menuItemList != null) {
				holder.menuItem = menuItemList.get(position);
			}
			
			convertView.setTag(holder);
			
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.text.setText(DATA[position]);
		holder.icon.setImageBitmap(mIcons[position]);
		// Set again on every bind because a recycled row still carries the action id of the
		// position it showed before.
		if (menuItemList != null) {
			holder.menuItem = menuItemList.get(position);
		}
		return convertView;
	}

}
