/*
 * Supplies rows for the favorite conversations list from an ArrayAdapter of NgnConversations. Each
 * row reuses or inflates the conversation row layout and gets a background by row parity. Filling
 * in the row is handed to ConversationListUtil.setAdapterView, along with the fragment manager
 * kept from construction.
 */
package com.sellalor.wificall.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.model.NgnConversations;

public class FavoritesConversationAdapter extends ArrayAdapter<NgnConversations> {

	private static final String TAG = "SmartChat::FavoritesConversationAdapter";
	
	/**
	 * Kept only to pass to ConversationListUtil.setAdapterView for each row.
	 */
	private final FragmentManager mFragmentManager;
	
	public FavoritesConversationAdapter(Context context, FragmentManager fragmentManager) {
		super(context, R.layout.conversation_list_item_layout);
		KinLog.i(TAG, "FavoritesConversationAdapter()");
		mFragmentManager = fragmentManager;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KinLog.i(TAG, "getView()");
		
		/*
		 * Get the layout inflater
		 */
		LayoutInflater mInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.conversation_list_item_layout, parent, false);
		}
		
		/*
		 * Set alternating background color for adjacent list items 
		 */
		if ((position % 2) == 0) {
			// Positions 0 and 2 get the even background, and 1 and 3 get the odd one. The color is
			// set on every call because a recycled row may come from a position of the other
			// parity.
			convertView.setBackgroundColor(getContext().getResources().getColor(R.color.converstion_list_even_bg));
		}
		else {
			convertView.setBackgroundColor(getContext().getResources().getColor(R.color.converstion_list_odd_bg));
		}
		
		return ConversationListUtil.setAdapterView(getContext(), position, convertView, parent, this, mFragmentManager, mInflater);
	}
}
