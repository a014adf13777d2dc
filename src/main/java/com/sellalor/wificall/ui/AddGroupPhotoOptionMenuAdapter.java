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
 * Group photo menu: take picture, choose picture and, when a photo is set, remove it.
 */
public class AddGroupPhotoOptionMenuAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private Bitmap[] mIcons;

	private String[] DATA;

	public AddGroupPhotoOptionMenuAdapter(Context context, boolean isGroupPhotoPresent) {
		mInflater = LayoutInflater.from(context);
		if (isGroupPhotoPresent) {
			DATA = context.getResources().getStringArray(R.array.remove_group_photo);
			mIcons = new Bitmap[] {
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_take_picture),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_choose_picture),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_delete)
			};
		} else {
			DATA = context.getResources().getStringArray(R.array.add_group_photo);
			mIcons = new Bitmap[] {
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_take_picture),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_choose_picture)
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
