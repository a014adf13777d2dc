/*
 * Shows a dialog where the user picks which of a contact's phone numbers is the default for calls,
 * or chooses to always be asked. onCreateDialog reads the name, number list and contact id from
 * the fragment arguments and loads the saved default. It then fills a list adapter with the
 * numbers after dropping duplicates. The adapter and this fragment call each other back through
 * the listener interface: index 0 means always ask, and a positive index is a list row counted
 * from 1. The OK button writes or removes the contact's default through the engine's database
 * service and closes the dialog.
 */
package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * State is passed through the constructor into the arguments, which the framework keeps when it
 * re-creates the fragment through the empty constructor; the other constructor is why that lint
 * check is suppressed.
 */
@SuppressLint("ValidFragment")
public class SelectDefaultCallingNumberDialogFragment extends DialogFragment
		implements SelectDefaultCallingNumberListAdapter.SelectDefaultCallNumberListener {
	private static final String TAG = "SmartChat::SelectDefaultCallingNumberDialogFragment";
	/**
	 * Contact id from the arguments, used for the database writes and for the URI that the
	 * contacts button opens.
	 */
	private int mContactId;

	private String dispName;
	private List<NgnPhoneNumber> numberList;
	private SelectDefaultCallingNumberListAdapter mSelectDefaultCallingNumberListAdapter;
	private RadioButton alwaysAskRadioBtn;

	public SelectDefaultCallingNumberDialogFragment() {
	}

	/**
	 * The context argument is neither stored nor used. Callers must pass the number list and
	 * contact id here, because onCreateDialog reads them from the arguments.
	 */
	public SelectDefaultCallingNumberDialogFragment(Context context,
			int contactId, final List<NgnPhoneNumber> numberInfoList,
			String displayName) {

		KinLog.i(TAG, "newInstance()");
		Bundle args = new Bundle();
		args.putString("displayName", displayName);
		// putParcelableArrayList takes an ArrayList, so the given list is copied into one, and its
		// elements go into the Bundle as Parcelables.
		args.putParcelableArrayList("numberList", new ArrayList<NgnPhoneNumber>(numberInfoList));
		args.putInt("contactId", contactId);
		setArguments(args);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These are read on every creation, including after re-creation. A fragment built with the
		// empty constructor and given no arguments has none, and getArguments() returns null here.
		this.dispName = getArguments().getString("displayName");
		this.numberList = getArguments().getParcelableArrayList("numberList");
		this.mContactId = getArguments().getInt("contactId");
		AlertDialog.Builder multiNumberBuilder = new AlertDialog.Builder(
				getActivity(), AlertDialog.THEME_HOLO_LIGHT);

		// Inflating from the builder's context gives the view the dialog's Holo light theme. The
		// null root leaves layout to the dialog, which receives the view through setView below.
		LayoutInflater dialogInflater = LayoutInflater.from(multiNumberBuilder
				.getContext());
		View multiNumberView = dialogInflater.inflate(
				R.layout.select_default_calling_number_layout, null, false);

		TextView contactName = (TextView) multiNumberView
				.findViewById(R.id.contact_name);

		ListView multiNumberListView = (ListView) multiNumberView
				.findViewById(R.id.multi_number_listview);
		// May be null when no default is saved, and that case selects always ask further down.
		ConversationDetailFragment.DefaultNumber defaultNumber = Utils
				.getDefaultCallingNumberFromDB(numberList);

		// Passing this fragment as the listener lets each row's radio button call
		// onSelectDefaultCallNumber and enableAlwaysAsk here.
		mSelectDefaultCallingNumberListAdapter = new SelectDefaultCallingNumberListAdapter(
				getActivity(), this, defaultNumber);
		alwaysAskRadioBtn = (RadioButton) multiNumberView
				.findViewById(R.id.always_ask);

		// Drops repeated numbers, as judged by NgnPhoneNumber.equals, and keeps the first of each
		// in the original order.
		ArrayList<NgnPhoneNumber> tempNumberList = new ArrayList<NgnPhoneNumber>();

		for (NgnPhoneNumber phnum : numberList) {
			if (!tempNumberList.contains(phnum)) {
				tempNumberList.add(phnum);
			}
		}
		for (NgnPhoneNumber phnum : tempNumberList) {
			mSelectDefaultCallingNumberListAdapter.add(phnum);
		}
		multiNumberListView.setClickable(true);
		multiNumberListView.setAdapter(mSelectDefaultCallingNumberListAdapter);
		// Acts only when the click leaves the button checked. Index 0 then sets the adapter's
		// index to -2, which unchecks every row when the list redraws.
		alwaysAskRadioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				KinLog.d(TAG, "Radio button : onClick()");
				if (alwaysAskRadioBtn.isChecked()) {
					onSelectDefaultCallNumber(0);
				}
			}
		});

		final Button okButton = (Button) multiNumberView
				.findViewById(R.id.default_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					KinLog.d(TAG,
							"onClick mSelectDefaultCallingNumberListAdapter.index : "
									+ mSelectDefaultCallingNumberListAdapter
											.getSelectedIndex());
					// The adapter index is -2 for always ask and otherwise a row counted from 1,
					// so subtracting 1 gives the list position: the third row has index 3 and is
					// read with getItem(2).
					if (-2 != mSelectDefaultCallingNumberListAdapter
							.getSelectedIndex()) {
						NgnPhoneNumber phNum = mSelectDefaultCallingNumberListAdapter
								.getItem(mSelectDefaultCallingNumberListAdapter
										.getSelectedIndex() - 1);
						KinLog.d(TAG, " mMultiNumberListAdapter  phNum : "
								+ phNum + " & number " + phNum.getNumber());
						// With always ask checked, the picked number is passed to
						// removeDefaultNumberForContact; otherwise updateDefaultNumberForContact
						// stores it as the contact's default.
						if (alwaysAskRadioBtn.isChecked()) {
							onSelectDefaultCallNumber(0);
							NgnEngine
									.getInstance()
									.getDatabaseService()
									.removeDefaultNumberForContact(
											phNum.getNumber(), mContactId,
											false);
						} else {
							NgnEngine
									.getInstance()
									.getDatabaseService()
									.updateDefaultNumberForContact(
											phNum.getNumber(), mContactId,
											false);
						}
					} else {
						// Always ask with no row chosen, so the removal is made with a null number
						// and only the contact id.
						onSelectDefaultCallNumber(0);
						NgnEngine
								.getInstance()
								.getDatabaseService()
								.removeDefaultNumberForContact(null, mContactId,
										false);
					}

					dismiss();
			}
		});

		final Button contactButton = (Button) multiNumberView
				.findViewById(R.id.default_contacts);
		contactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Appends the id to the contacts content URI, so id 15 gives that URI followed
					// by /15. If no app handles the view intent, the error is only logged and the
					// dialog stays open.
					Uri contactUri = ContentUris.withAppendedId(
							ContactsContract.Contacts.CONTENT_URI, mContactId);
					Intent intentAddContact = new Intent(Intent.ACTION_VIEW,
							contactUri);
					startActivity(intentAddContact);
				} catch (ActivityNotFoundException e) {
					KinLog.e(TAG, "showAddContactActivity: " + e.toString());
				}
			}
		});

		final Button cancelButton = (Button) multiNumberView
				.findViewById(R.id.default_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		contactName.setText(dispName);

		if (null != defaultNumber) {
			KinLog.d(TAG, "defaultNumber " + defaultNumber.number);
			KinLog.d(TAG, "type " + defaultNumber.numberType);
			KinLog.d(TAG,
					"numberList.size() :" + numberList.size()
							+ " mSelectDefaultCallingNumberListAdapter.getCount() :  "
							+ mSelectDefaultCallingNumberListAdapter.getCount());

			for (int i = 0; i < mSelectDefaultCallingNumberListAdapter.getCount(); i++) {

				NgnPhoneNumber num = mSelectDefaultCallingNumberListAdapter
						.getItem(i);
				// Types other than mobile, home and work are bucketed as 4, the same way the
				// adapter does, so a number of type TYPE_MAIN matches a stored default of type 4.
				int androidType = num.getAndroidPhoneType();

				if ((androidType != Phone.TYPE_MOBILE)
						&& (androidType != Phone.TYPE_HOME)
						&& (androidType != Phone.TYPE_WORK)) {
					androidType = 4;
				} else if (androidType == Phone.TYPE_OTHER) {
					androidType = 4;
				}

				// Both the number, compared with NgnPhoneNumber.isEqual, and the bucketed type
				// must match, and the first matching row wins.
				if (NgnPhoneNumber.isEqual(num.getNumber(),
						defaultNumber.number)
						&& androidType == defaultNumber.numberType) {

					KinLog.d(TAG, "Select position " + (i + 1));
					// Only scrolls the row into view; its radio button is checked by the adapter's
					// getView, which makes the same comparison.
					multiNumberListView.setSelection(i);
					break;
				}

			}

		} else {
			// With no saved default, the always-ask button is checked and the adapter index is set
			// to -2. This call needs both fields, which were assigned above.
			onSelectDefaultCallNumber(0);
		}

		multiNumberBuilder.setView(multiNumberView);
		return multiNumberBuilder.create();

	}

	/**
	 * Only checks the radio button and leaves the adapter index alone, so the adapter can call it
	 * from getView without starting another redraw.
	 */
	@Override
	public void enableAlwaysAsk() {
		alwaysAskRadioBtn.setChecked(true);

	}

	@Override
	public void onSelectDefaultCallNumber(int index) {
		KinLog.d(TAG, "onSelectDefaultCallNumber index: " + index);
		if (index == 0) {
			enableAlwaysAsk();
			mSelectDefaultCallingNumberListAdapter.onSelectAlwaysAsk();
		} else {
			alwaysAskRadioBtn.setChecked(false);
		}

	}
}
