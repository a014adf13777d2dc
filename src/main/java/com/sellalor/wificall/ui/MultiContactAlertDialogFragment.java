package com.sellalor.wificall.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.model.NgnAmbiguousEvent;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.NgnSortingKeyDetail;
import com.selnevan.ello.ngn.services.INgnContactService;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Dialog listing every contact mapped to one dialed number, with an extra row to place the call
 * over cellular instead. A dialog is returned only when at least two existing contacts share the
 * number.
 */
public class MultiContactAlertDialogFragment extends DialogFragment {
	// Log tag
	public static final String TAG = "SmartChat::MultiContactAlertDialogFragment";
	/**
	 * These fields are set through the constructors and restored from saved state. mLaunchMo and mCallCategory stay false
	 * and 0 unless the five-argument constructor is used.
	 */
	String mNumber;
	boolean mIsFromAdHocDialer;
	boolean mLaunchMo;
	int mCallCategory;
	DismissDialogClickListener mdismissDialogClickListener;		
	
	/**
	 * Interface to dismiss the Multi Contact List Dialog.
	 */
	interface DismissDialogClickListener {
		public void onDismissClick();
    }

	/**
	 * No-argument constructor used by the framework when the fragment is recreated.
	 */
	public MultiContactAlertDialogFragment() {
		KinLog.i(TAG, "MultiContactAlertDialogFragment()");
	}

	/**
	 * Constructor for Multi Contact Alert Dialog Fragment
	 * 
	 * @param number  The number selected.
	 */
	public MultiContactAlertDialogFragment(String number) {
		// This constructor leaves no caller listener, so a row click dismisses only this dialog
		// and no dialer extras are sent.
		KinLog.i(TAG, "MultiContactAlertDialogFragment()");
		mNumber = number;
		mIsFromAdHocDialer = false;
		mdismissDialogClickListener = null;
	}
	
	/**
	 * Constructor for Multi Contact Alert Dialog Fragment
	 * 
	 * @param number                     The number selected.
	 * @param isFromAdHocDialer          true if launched ad hoc dialer, false otherwise.
	 * @param dismissDialogClickListener Dismiss Dialog Click Listener registered by the caller.  
	 */
	public MultiContactAlertDialogFragment(String number,
			                               boolean isFromAdHocDialer,
			                               DismissDialogClickListener dismissDialogClickListener) {
		KinLog.i(TAG, "MultiContactAlertDialogFragment()");
		mNumber = number;
		mIsFromAdHocDialer = isFromAdHocDialer;
		mdismissDialogClickListener = dismissDialogClickListener;
	}
	
	/**
	 * Constructor for Multi Contact Alert Dialog Fragment
	 * 
	 * @param number                     The number selected.
	 * @param isFromAdHocDialer          true if launched ad hoc dialer, false otherwise.
	 * @param launchMO                   value passed on as the "launch_from_dialer" extra.
	 * @param callCategory               call category indicates the type of call.
	 * @param dismissDialogClickListener Dismiss Dialog Click Listener registered by the caller.  
	 */
	public MultiContactAlertDialogFragment(String number,
			                               boolean isFromAdHocDialer,
			                               boolean launchMO,
			                               int callCategory,
			                               DismissDialogClickListener dismissDialogClickListener) {
		KinLog.i(TAG, "MultiContactAlertDialogFragment()");
		mNumber = number;
		mIsFromAdHocDialer = isFromAdHocDialer;
		mLaunchMo = launchMO;
		mCallCategory = callCategory;
		mdismissDialogClickListener = dismissDialogClickListener;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("number", mNumber);
		outState.putBoolean("isFromAdHocDialer", mIsFromAdHocDialer);
		outState.putBoolean("launchMo", mLaunchMo);
		outState.putInt("callCategory", mCallCategory);
	}

	/**
	 * onCreateDialog Override
	 * 
	 * This method will be called on alert dialog fragment creation event. 
	 * 
     * @param savedInstanceState  Saved state of instance.
     * 
     * @return alertDialog Dialog returns the custom alert dialog.
     */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		KinLog.i(TAG, "onCreateDialog()");
		if (savedInstanceState != null && savedInstanceState.containsKey("number")) {
			mNumber = savedInstanceState.getString("number");
			mIsFromAdHocDialer = savedInstanceState.getBoolean("isFromAdHocDialer");
			mLaunchMo = savedInstanceState.getBoolean("launchMo");
			mCallCategory = savedInstanceState.getInt("callCategory");
		}
		// The adapter gets two listeners: the caller's, which may be null, and one that dismisses
		// this fragment. A row click fires this fragment's listener first, then the caller's.
		final MultiContactListAdapter mMultiContactListAdapter = new MultiContactListAdapter(this,
				                                                                            mIsFromAdHocDialer,
				                                                                            mLaunchMo,
				                                                                            mCallCategory,
				                                                                            mNumber,
				                                                                            mdismissDialogClickListener,
				                                                                            new DismissDialogClickListener() {
					 public void onDismissClick() {
						 dismiss();
					 }
		                                                                            });
		View multiContactView;
		android.app.AlertDialog.Builder multiContactBuilder;
		// On API 11 and up the layout is inflated from the themed builder context so it takes the
		// Holo light theme. Older versions use the plain activity context and a separate layout.
		if (NgnApplication.getSDKVersion() >= 11) {
			multiContactBuilder = new android.app.AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_HOLO_LIGHT);
			LayoutInflater dialogInflater = LayoutInflater.from(multiContactBuilder.getContext());
			multiContactView = dialogInflater.inflate(R.layout.multi_contact_view_layout_ics, null, false);
		} else {
			multiContactBuilder = new android.app.AlertDialog.Builder(getActivity());
			LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
			multiContactView = dialogInflater.inflate(R.layout.multi_contact_view_layout_gb, null, false);
		}
		TextView contactNumber = (TextView)multiContactView.findViewById(R.id.contact_number);
		ListView multiContactListView = (ListView)multiContactView.findViewById(R.id.multi_contact_list);
		
		// Button to place the call over cellular; hidden when launched from the ad hoc dialer
		LinearLayout initCellularcall = (LinearLayout)multiContactView.findViewById(R.id.cellular_call);
		if(mIsFromAdHocDialer) {
			initCellularcall.setVisibility(View.GONE);
		}
		initCellularcall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                KinLog.i(TAG, "onClick for initCellularcall");
                try {
                	Intent cellularCallIntent;
                	// Only open the dialer if number is an EmergencyNumber
                	if(PhoneNumberUtils.isEmergencyNumber(mNumber)) {
                		KinLog.i(TAG, "EmergencyNumber : Place over Cellular");
                		// ACTION_DIAL only opens the dialer with the number filled in, while
                		// ACTION_CALL places the call at once.
                		cellularCallIntent = new Intent(Intent.ACTION_DIAL);
                	}
                	else {
                		cellularCallIntent = new Intent(Intent.ACTION_CALL);
                	}
        			cellularCallIntent.setData(Uri.parse("tel:" + mNumber));
        			// The activity is started from the application context, not an activity, so
        			// the new-task flag is required.
        			cellularCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    NgnApplication.getContext().startActivity(cellularCallIntent);
                    AnalyticsLogger.logAppMoCs();
                }
                catch (ActivityNotFoundException e) {
                	KinLog.e(TAG, e.toString());
                }
                // The dialog closes even when no activity could handle the intent.
                dismiss();
            }
        });
		
		HashMap<NgnPhoneNumber, List<Integer>> numberContactMap = Engine.getInstance().getContactService().getNumberContactMap();
		Boolean sortListByFirstName = UIUtils.isSortByFirstName();
		KinLog.d(TAG, "sortListByFirstName : " + sortListByFirstName);
		// Lock the HashMap object to avoid multithreading access issues
		synchronized(numberContactMap) {
			// The number is wrapped in NgnPhoneNumber, so the lookup matches by that class's
			// equals and hashCode rather than by raw string.
			List<Integer> contactIdList = numberContactMap.get(new NgnPhoneNumber(mNumber));
			// The TreeMap keeps entries ordered by sorting key, which gives the list its order by
			// first or last name.
			TreeMap<String, NgnAmbiguousEvent> mConversationTree = new TreeMap<String,NgnAmbiguousEvent>();
			NgnAmbiguousEvent conversationEvent;
			INgnContactService ngnContactService = Engine.getInstance().getContactService();
			NgnContact contact;
			int count =1;
		    int contactsCount = 0;

			if(contactIdList != null && (!contactIdList.isEmpty())) {
				// Populate the Array Adapter with the Contact IDs mapped to the number
				for (Integer contactid : contactIdList) {
                    // Contact IDs that resolve to no contact are skipped and not counted.
                    contact = ngnContactService.getContactById(contactid);
                    if(contact != null) {
                    	++contactsCount;
        				String displayName = contact.getDisplayNameByOrder();
        				conversationEvent = new NgnAmbiguousEvent();
        				conversationEvent.contactId = contactid;
        				conversationEvent.displayName = displayName;
        				NgnSortingKeyDetail sortingKeyDetail = new NgnSortingKeyDetail();
        				sortingKeyDetail.displayName = contact.getDisplayName();
        				sortingKeyDetail.firstName = contact.getFirstName();
        				sortingKeyDetail.middleName = contact.getMiddleName();
        				sortingKeyDetail.lastName = contact.getLastName();
        				sortingKeyDetail.prefix = contact.getPrefix();
        				sortingKeyDetail.suffix = contact.getSuffix();
        				sortingKeyDetail.isSortingByFirstName = sortListByFirstName;
        				String key = UIUtils.getSortingKey(sortingKeyDetail);
        				// Equal sorting keys would overwrite each other, so one counter, shared
        				// across all duplicates, is appended. For two "Smith" and then two
        				// "Jones", the keys become "Smith", "Smith1", "Jones" and "Jones2".
        				if(mConversationTree.containsKey(key)) {
        					key += count;
        					count++;
        					mConversationTree.put(key, conversationEvent);
        				}
        				else {
        					mConversationTree.put(key, conversationEvent);
        				}
                    }
                }
				
				// With one or no resolvable contact there is nothing to choose between. A toast is
				// shown, the fragment dismisses itself and no dialog is built.
				if(contactsCount <= 1) {
					KinLog.w(TAG, "contactsCount == " + contactsCount);
					Toast.makeText(multiContactBuilder.getContext(), (CharSequence)getString(R.string.no_contact), Toast.LENGTH_LONG).show();
					dismiss();
					super.setShowsDialog(false);
					return null;
				}
				// Walking the key set adds rows in sorted key order.
				for (String key : mConversationTree.keySet()) {
					mMultiContactListAdapter.add(mConversationTree.get(key));
				}
				multiContactListView.setAdapter(mMultiContactListAdapter);
				KinLog.d(TAG, "contactIdSet.size() : " + contactIdList.size());
				
				// Set the height if more than 3 contacts are provided
				if (contactsCount > 3) {
					// Get the View corresponding to the first item in the list
					View listItem = mMultiContactListAdapter.getView(0, null, multiContactListView);
					// Measure the item to get the measured height
					listItem.measure(0, 0);
					// The list is capped at three rows' height, measured from the first row. For
					// example, a 60 px row gives a 180 px list that scrolls for the rest.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(3.0 * listItem.getMeasuredHeight()));
					KinLog.d(TAG, "getMeasuredHeight : " + listItem.getMeasuredHeight());
					// Set the endpoint list view layout parameters to set the height
					multiContactListView.setLayoutParams(params);
				}
			} else {
				// No contact is mapped to the number, so no dialog is built.
				super.setShowsDialog(false);
				return null;
			}
		}

		if(mNumber != null) {
			 contactNumber.setText((CharSequence)PhoneNumberUtils.formatNumber(mNumber));
		}
		multiContactBuilder.setView(multiContactView);

		AlertDialog multiContactAlertDialog = multiContactBuilder.create();
		// If the builder yields no dialog, the fragment is told not to show one.
		if(multiContactAlertDialog == null) {
			super.setShowsDialog(false);
		}
		return multiContactAlertDialog;
	}
}
