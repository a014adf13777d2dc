/*
 * Lists a contact's phone numbers with a type label and a radio button, and tracks which single
 * row is chosen as the default. The first time a row matching ConversationDetailFragment's default
 * number and type is drawn, that row becomes the selection. After that, taps move the selection
 * and a refresh redraws every row's button from selectedIndex. Callers read the result with
 * getSelectedIndex.
 */
package com.sellalor.wificall.ui;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.UIUtils;

/**
 * Multi Number List Adapter
 */
public class MultiNumberListAdapter extends ArrayAdapter<NgnPhoneNumber> {
	private static final String TAG = "SmartChat::MultiNumberListAdapter";
	private final ConversationDetailFragment.DefaultNumber mDefaultNumber;
	private int index;
	/**
	 * Stays -1 until a row matches the default or is tapped. Once it is set, the default-matching
	 * branch no longer runs.
	 */
	private int selectedIndex = -1;
	
	public MultiNumberListAdapter(Context context, ConversationDetailFragment.DefaultNumber defaultNumber) {
        super(context, R.layout.multi_number_list_item_layout);
        KinLog.i(TAG, "MultiNumberListAdapter()");
        mDefaultNumber = defaultNumber;
    }
	
	public View getView(final int position, final View convertView, ViewGroup parent) {
		KinLog.d(TAG, "getView() position " + position + " & index" + index);
		View view = convertView;
		if(view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.multi_number_list_item_layout, parent, false);
		}
		
		final NgnPhoneNumber item = getItem(position);
		// Because of the folding below, a default whose numberType is 4 matches a number of any
		// type other than mobile, home or work.
		int phoneType;
		if(item.getAndroidPhoneType() == Phone.TYPE_MOBILE ||
		   item.getAndroidPhoneType() == Phone.TYPE_HOME ||
		   item.getAndroidPhoneType() == Phone.TYPE_WORK) {
			phoneType = item.getAndroidPhoneType();
		}
		else {
			// All other types are compared as type 4
			phoneType = 4;
		}
		TextView contactNum = (TextView)view.findViewById(R.id.contact_num);
		TextView contactType = (TextView)view.findViewById(R.id.contact_type);
		final RadioButton defaultselect = (RadioButton)view.findViewById(R.id.default_num);
		NgnPhoneNumber defaultNumber = new NgnPhoneNumber(mDefaultNumber.number);
		// A match needs both NgnPhoneNumber equality and an equal type. If the same number is
		// stored as mobile and as work, only the row with the default's type is selected.
		if((selectedIndex < 0) && defaultNumber.equals(item) && 
		    mDefaultNumber.numberType == phoneType) {
			defaultselect.setChecked(true);
			selectedIndex = position;
		}
		else if(position == selectedIndex){
			defaultselect.setChecked(true);
		}
		else {
			defaultselect.setChecked(false);
		}
		defaultselect.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	KinLog.d(TAG, "Radio button : onClick() position " + position);
		    	if(defaultselect.isChecked()) {
		    		defaultselect.setChecked(false);
		    	}
		    	else {
		    		defaultselect.setChecked(true);
		    	}
		    	// Whatever the toggle above leaves, notifyDataSetChanged redraws all rows,
		    	// checking only the row at selectedIndex and clearing the rest.
		    	selectedIndex = position;
		    	notifyDataSetChanged();
		    }
		});

		UIUtils utilObj = new UIUtils();
		contactNum.setText(utilObj.reformatString(item.getNumber()));
		// The label uses the raw type, so every folded type shows the "other" string.
		if(item.getAndroidPhoneType() == Phone.TYPE_MOBILE) {
			contactType.setText(R.string.str_mobile);
		}
		else if(item.getAndroidPhoneType() == Phone.TYPE_HOME) {
			contactType.setText(R.string.str_home);
		}
		else if(item.getAndroidPhoneType() == Phone.TYPE_WORK) {
			contactType.setText(R.string.str_work);
		}
		else {
			contactType.setText(R.string.str_other);
		}
		
		return view;
	}
	
	/**
	 *  Get Selected Index
	 */
	public int getSelectedIndex() {
		// Returns -1 if no row matched the default and none was tapped.
		return selectedIndex;
	}
}
