/*
 * Binds each phone number to a list row that shows the formatted number, a type label and a radio
 * button, and tracks which row is chosen as the default. The chosen row is kept in selectedIndex
 * as its position plus 1, with -1 meaning nothing chosen yet and -2 meaning always ask. On first
 * draw, a row that matches the saved default number and type becomes the chosen one. A row click
 * stores its index, tells the listener and redraws all rows so only one stays checked.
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

public class SelectDefaultCallingNumberListAdapter extends ArrayAdapter<NgnPhoneNumber>{

	private ConversationDetailFragment.DefaultNumber mDefaultNumber;
	private final SelectDefaultCallNumberListener mSelectDefaultCallNumberListener;
	private static final String TAG = "SmartChat::SelectDefaultCallingNumberListAdapter";

	private int selectedIndex = -1;

	/**
	 * Implemented by the dialog: index 0 means always ask, and a positive index is a row counted
	 * from 1.
	 */
	public interface SelectDefaultCallNumberListener {
		void onSelectDefaultCallNumber(int index);

		void enableAlwaysAsk();
	}

	public SelectDefaultCallingNumberListAdapter(Context context,
			final SelectDefaultCallNumberListener selectDefaultCallNumberListener,
			ConversationDetailFragment.DefaultNumber defaultNumber) {

		super(context, R.layout.multi_number_list_item_layout);

		KinLog.i(TAG, "MultiNumberListAdapter()");
		mDefaultNumber = defaultNumber;
		mSelectDefaultCallNumberListener = selectDefaultCallNumberListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		KinLog.d(TAG, "getView() : position : " + position);
		View result = convertView;

		// Rows are reused, so every view in the row is reset below, including the click listener,
		// which must capture the current position.
		if (result == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			result = inflater.inflate(
					R.layout.select_default_calling_number_list_item, parent,
					false);
		}

		NgnPhoneNumber phoneNumber = getItem(position);

		// Types other than mobile, home and work are all compared as 4
		int numberType = 0;
		if ((phoneNumber.getAndroidPhoneType() != Phone.TYPE_MOBILE)
				&& (phoneNumber.getAndroidPhoneType() != Phone.TYPE_HOME)
				&& (phoneNumber.getAndroidPhoneType() != Phone.TYPE_WORK)) {
			numberType = 4;
		} else {
			numberType = phoneNumber.getAndroidPhoneType();
		}

		TextView contactNum = (TextView) result
				.findViewById(R.id.contact_num);
		TextView contactType = (TextView) result
				.findViewById(R.id.contact_type);
		final RadioButton defaultselect = (RadioButton) result
				.findViewById(R.id.default_num);

		NgnPhoneNumber defaultNumber = null;

		if (mDefaultNumber != null) {
			defaultNumber = new NgnPhoneNumber(mDefaultNumber.number);
			KinLog.d(TAG,
					"defaultNumber : " + defaultNumber.getNumber());
		}

		KinLog.d(TAG, "selectedIndex : " + selectedIndex);
		KinLog.d(TAG, "phoneNumber : " + phoneNumber.getNumber());


		// With the index below 0 and no saved default, the dialog's always-ask button is checked
		// and this row is left unchecked.
		if ((selectedIndex < 0) && (defaultNumber == null)) {
			mSelectDefaultCallNumberListener.enableAlwaysAsk();
			defaultselect.setChecked(false);
		} else if ((selectedIndex < 0)
				&& (NgnPhoneNumber.isEqual(defaultNumber.getNumber(),phoneNumber.getNumber()))
				&& (mDefaultNumber.numberType == numberType)) {
			// For the row matching the default, -1 lets the first draw record it as chosen. -2
			// means always ask was picked, so the row stays unchecked.
			if (-2 != selectedIndex) {
				defaultselect.setChecked(true);
				selectedIndex = position + 1;
			} else {
				mSelectDefaultCallNumberListener.enableAlwaysAsk();
				defaultselect.setChecked(false);
			}
		} else {
			// Once a choice exists, only the row at selectedIndex - 1 is checked, so selectedIndex
			// 3 checks position 2.
			if (position + 1 == selectedIndex) {
				defaultselect.setChecked(true);
			} else {
				defaultselect.setChecked(false);
			}
		}

		defaultselect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KinLog.d(TAG, "Radio button : onClick()"+" position "+(position+1));
				// The nonzero index makes the dialog clear its always-ask button, and the redraw
				// after storing the index unchecks every other row.
				mSelectDefaultCallNumberListener.onSelectDefaultCallNumber(position+1);

				if (defaultselect.isChecked()) {
					defaultselect.setChecked(false);
				} else {
					defaultselect.setChecked(true);
				}
				selectedIndex = position + 1;
				SelectDefaultCallingNumberListAdapter.this.notifyDataSetChanged();
			}
		});
		UIUtils utilObj = new UIUtils();
		contactNum.setText(utilObj.reformatString(phoneNumber.getNumber()));

		if (phoneNumber.getAndroidPhoneType() == Phone.TYPE_MOBILE) {
			contactType.setText(R.string.str_mobile);
		} else if (phoneNumber.getAndroidPhoneType() == Phone.TYPE_HOME) {
			contactType.setText(R.string.str_home);
		} else if (phoneNumber.getAndroidPhoneType() == Phone.TYPE_WORK) {
			contactType.setText(R.string.str_work);
		} else {
			contactType.setText(R.string.str_other);
			}

		return result;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Called by the dialog when always ask is chosen. The redraw unchecks every row, since no row
	 * index equals -2.
	 */
	public void onSelectAlwaysAsk() {
		selectedIndex = -2;
		notifyDataSetChanged();
	}
}
