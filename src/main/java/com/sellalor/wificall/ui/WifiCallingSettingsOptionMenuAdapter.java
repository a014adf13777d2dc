/*
 * Builds the settings option menu from its string array and gives every row the same help icon.
 * The icon is decoded once, and that single Bitmap fills each slot, so the icon count always
 * equals the label count.
 */
package com.sellalor.wificall.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.sellalor.wificall.R;

import java.util.Arrays;

/**
 * Option menu of the settings screens (R.array.wifi_calling_settings_menu). Every row opens
 * the About screen.
 */
public class WifiCallingSettingsOptionMenuAdapter extends MenuItemListAdapter {

	public WifiCallingSettingsOptionMenuAdapter(Context context) {
		this(context, context.getResources().getStringArray(R.array.wifi_calling_settings_menu));
	}

	private WifiCallingSettingsOptionMenuAdapter(Context context, String[] items) {
		super(context, items, sameIcon(context, items.length));
	}

	private static Bitmap[] sameIcon(Context context, int count) {
		Bitmap[] icons = new Bitmap[count];
		// icons() decodes one bitmap, and Arrays.fill places that same instance in every row.
		Arrays.fill(icons, icons(context, R.drawable.ic_menu_help)[0]);
		return icons;
	}
}
