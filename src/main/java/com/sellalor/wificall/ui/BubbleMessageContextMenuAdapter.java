/*
 * Adapter for a message context menu that maps a caller-chosen list of MENU_* codes to label
 * strings and decoded icon bitmaps. The constructor resolves every label and icon up front into
 * arrays in the same order as the input list. getView binds position N of those arrays to a reused
 * icon-and-text row. The code list is also kept so a row's ViewHolder can carry its menu code.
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

public class BubbleMessageContextMenuAdapter extends BaseAdapter {
	
	/**
	 * Codes that callers put in the item list; each selects a label and icon in the constructor,
	 * and display order follows the list, not these values.
	 */
	public static final int MENU_SAVE = 0;
	public static final int MENU_RESEND = 1;
	public static final int MENU_SHOW_CONV = 2;
	public static final int MENU_DELETE = 3;
	public static final int MENU_LOCK = 4;
	public static final int MENU_UNLOCK = 5;
	public static final int MENU_DELIVERED = 6;
	public static final int MENU_COPY = 7;
            
	private LayoutInflater mInflater;

	private Bitmap[] mIcons;

	private String[] DATA;
	
	private ArrayList<Integer> menuItemList = null;

	/**
	 * itemList must be non-null, and its size fixes getCount.
	 */
	public BubbleMessageContextMenuAdapter(Context context, ArrayList<Integer> itemList) {
		mInflater = LayoutInflater.from(context);

		DATA = new String[itemList.size()];
		
		mIcons = new Bitmap[itemList.size()];
		
		menuItemList = itemList;
		
		int count = 0;

		for (int i : itemList) {
			// A code outside 0 to 7 matches no case, leaving a null label and icon in that slot.
			// count still advances, so later items keep their positions.
			switch (i) {
				case MENU_SAVE:	
					DATA[count] = context.getResources().getString(R.string.menu_save);
					mIcons[count] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_save);
					break;
				case MENU_RESEND:
					DATA[count] = context.getResources().getString(R.string.menu_resend);
					mIcons[count] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_resend);
					break;
				case MENU_SHOW_CONV:
					DATA[count] = context.getResources().getString(R.string.menu_view_conversation);
					mIcons[count] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_people);
					break;
				case MENU_DELETE:
					DATA[count] = context.getResources().getString(R.string.menu_delete);
					mIcons[count] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_delete);
					break;
				case MENU_LOCK:
					DATA[count] = context.getResources().getString(R.string.menu_lock);
					mIcons[count] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_lock);
					break;
				case MENU_UNLOCK:
					DATA[count] = context.getResources().getString(R.string.menu_unlock);
					mIcons[count] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_unlock);
					break;
				case MENU_DELIVERED:
					DATA[count] = context.getResources().getString(R.string.menu_delivery);
					mIcons[count] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_group_menu_status);
					break;
				case MENU_COPY:
					DATA[count] = context.getResources().getString(R.string.menu_copy);
					mIcons[count] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_copy);
					break;
			}
			count++;
		}
	}
	
	@Override
	public int getCount() {
		return DATA.length;
	}

	@Override
	public Object getItem(int position) {
		// Items are identified by position only; the menu code is reached through menuItemList or
		// the holder.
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
			convertView = mInflater.inflate(R.layout.list_item_icon_text, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			
			// menuItem is set only when a row is first inflated, so a recycled row keeps the code
			// of the position it was created for.
			if (menuItemList != null) {
				holder.menuItem = menuItemList.get(position);
			}
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.text.setText(DATA[position]);
		holder.icon.setImageBitmap(mIcons[position]);
		
		return convertView;
	}

	/**
	 * Caches the row's child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView text;
		ImageView icon;
		public int menuItem;
	}
}
