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
 * Attachment menu. Rows in the order the screens handle them: 0 take picture, 1 choose picture,
 * 2 shoot video, 3 choose video, 4 record audio, 5 send song, 6 contact.
 */
public class ShareMenuAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private Bitmap[] mIcons;

	private String[] DATA;

	public ShareMenuAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		DATA = context.getResources().getStringArray(R.array.share_menu_array_rm_unsupp);
		mIcons = new Bitmap[] {
				BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_take_picture),
				BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_choose_picture),
				BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_shoot_video),
				BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_choose_video),
				BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_record_audio),
				BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_choose_audio),
				BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_contact)
		};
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
