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
 * Context menu of a call or voice-chat bubble: row 0 deletes the event, row 1 locks it, or
 * unlocks it when it is locked.
 */
public class BubbleCallContextMenuAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private Bitmap[] mIcons;

	private String[] DATA;

	public BubbleCallContextMenuAdapter(Context context, boolean isLocked) {
		mInflater = LayoutInflater.from(context);
		if (isLocked) {
			DATA = context.getResources().getStringArray(R.array.bubble_call_context_menu_unlock);
			mIcons = new Bitmap[] {
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_delete),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_unlock)
			};
		} else {
			DATA = context.getResources().getStringArray(R.array.bubble_call_context_menu_lock);
			mIcons = new Bitmap[] {
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_delete),
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_lock)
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
