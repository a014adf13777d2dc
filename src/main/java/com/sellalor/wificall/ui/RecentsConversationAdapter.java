/*
 * Supplies list rows for conversations and recent calls, and delegates row binding to
 * ConversationListUtil.setAdapterView. It passes along itself, the fragment manager and the
 * inflater given at construction.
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

/**
 * This is the array adapter for the conversation/recent calls list
 */
public class RecentsConversationAdapter extends ArrayAdapter<NgnConversations> {
    private static final String TAG = "SmartChat::RecentsConversationAdapter";

    private LayoutInflater mLayoutInflater;

    private FragmentManager mFragmentManager;

    public RecentsConversationAdapter(Context context, LayoutInflater layoutInflater, FragmentManager fragmentManager) {
        // The row layout id goes to ArrayAdapter, and getView inflates the same layout.
        super(context, R.layout.conversation_list_item_layout);
        KinLog.i(TAG, "RecentsConversationAdapter()");
        mLayoutInflater = layoutInflater;
        mFragmentManager = fragmentManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KinLog.i(TAG, "getView()");
        // Recycled row views are reused, and a new row is inflated only when none is supplied.
        if (convertView == null) {
            convertView = ((LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.conversation_list_item_layout, parent, false);
        }
        // Every row gets the same background colour, whatever its position.
        convertView.setBackgroundColor(getContext().getResources().getColor(
                R.color.converstion_list_odd_bg));
        return ConversationListUtil.setAdapterView(getContext(), position,
                convertView, parent, this, mFragmentManager, mLayoutInflater);
    }
}
