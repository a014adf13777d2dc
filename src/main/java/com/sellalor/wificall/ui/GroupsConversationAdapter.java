/*
 * Backs a list of NgnConversations rows. getView reuses a row or inflates the conversation row
 * layout, then tints it by position parity. It then hands the row to
 * ConversationListUtil.setAdapterView, which fills in its content using this adapter and the
 * fragment manager and inflater given to the constructor.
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

public class GroupsConversationAdapter extends ArrayAdapter<NgnConversations> {
	private static final String TAG = "SmartChat::GroupsConversationAdapter";
	private LayoutInflater mLayoutInflater;
	private FragmentManager mFragmentManager;

	public GroupsConversationAdapter(Context context,
			LayoutInflater layoutInflater, FragmentManager fragmentManager) {
		// The layout id given to super is only the ArrayAdapter default; getView overrides view
		// creation, so rows come from its own inflate call.
		super(context, R.layout.conversation_list_item_layout);
		KinLog.i(TAG, "GroupsConversationAdapter()");
		mLayoutInflater = layoutInflater;
		mFragmentManager = fragmentManager;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KinLog.i(TAG, "getView()");
		// A recycled row keeps its old background, so the colour below is set on every call, not
		// only after inflating.
		if (convertView == null) {
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater) getContext().getSystemService(inflater);
			convertView = vi.inflate(R.layout.conversation_list_item_layout,
					parent, false);
		}
		// Even Row
		if (position % 2 == 0) {
			convertView.setBackgroundColor(getContext().getResources()
					.getColor(R.color.converstion_list_even_bg));
		}
		// Odd Row
		else {
			convertView.setBackgroundColor(getContext().getResources()
					.getColor(R.color.converstion_list_odd_bg));
		}
		return ConversationListUtil.setAdapterView(getContext(), position, convertView,
				parent, this, mFragmentManager, mLayoutInflater);
	}
}
