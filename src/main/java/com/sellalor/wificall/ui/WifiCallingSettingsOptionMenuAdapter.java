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
 * Option menu of the settings screens (R.array.wifi_calling_settings_menu). Every row opens
 * the About screen.
 */
public class WifiCallingSettingsOptionMenuAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private Bitmap[] mIcons;

	private String[] DATA;

	public WifiCallingSettingsOptionMenuAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		DATA = context.getResources().getStringArray(R.array.wifi_calling_settings_menu);
		mIcons = new Bitmap[DATA.length];
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_help);
		for (int i = 0; i < mIcons.length; i++) {
			mIcons[i] = icon;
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
