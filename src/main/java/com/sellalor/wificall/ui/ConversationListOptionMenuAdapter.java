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
 * Option menu of the conversation lists: add contact, add group (only on ICS or later with group
 * chat supported) and settings.
 */
public class ConversationListOptionMenuAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private Bitmap[] mIcons;

	private String[] DATA;

	public ConversationListOptionMenuAdapter(Context context, boolean isICSOrAbove, boolean isGroupChatSupported) {
		mInflater = LayoutInflater.from(context);
		if (isICSOrAbove && isGroupChatSupported) {
			DATA = context.getResources().getStringArray(R.array.conversation_list_option_menu_array);
			mIcons = new Bitmap[] {
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_add_contact),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_add_group),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_settings)
			};
		} else {
			DATA = context.getResources().getStringArray(R.array.conversation_list_option_menu_array_gb);
			mIcons = new Bitmap[] {
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_add_contact),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_settings)
			};
		}
	}

	@Override
	public int getCount() {
		return DATA.length;
	}

	@Override
	public Object getItem(int position) {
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
