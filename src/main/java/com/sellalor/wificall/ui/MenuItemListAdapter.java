/*
 * Backs a list of menu rows from two parallel arrays given by subclasses: a label array and a
 * bitmap array in the same order. getView binds row i to items[i] and icons[i], and reuses row
 * views through a ViewHolder stored in the view's tag. getCount follows the label array, so the
 * icon array must be at least as long as the label array.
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
 * List of the caller's labels and icons, row i showing items[i] and icons[i].
 */
public class MenuItemListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private Bitmap[] mIcons;

	private String[] DATA;

	public MenuItemListAdapter(Context context, String[] items, Bitmap[] icons) {
		mInflater = LayoutInflater.from(context);
		DATA = items;
		mIcons = icons;
	}

	/** Decodes the row icons once, for the adapter's life. */
	protected static Bitmap[] icons(Context context, int... drawableIds) {
		// Decodes one bitmap per id, in argument order; an id given twice is decoded twice.
		Bitmap[] icons = new Bitmap[drawableIds.length];
		for (int i = 0; i < drawableIds.length; i++) {
			icons[i] = BitmapFactory.decodeResource(context.getResources(), drawableIds[i]);
		}
		return icons;
	}

	@Override
	public int getCount() {
		return DATA.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, so click handlers identify a row by index rather than by
		// its label.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A recycled view already carries its ViewHolder, so inflation and findViewById happen
		// only for new rows.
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
