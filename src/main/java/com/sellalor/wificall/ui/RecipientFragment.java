/*
 * An activity that lists the members of a group passed in the launching intent's extras, matching
 * each phone number to a contact where possible. setGroupMemberList builds one row per member into
 * two TreeMaps keyed by case-insensitive DisplayName. It then feeds the adapter from the name map
 * first and the number map after. The method runs in onCreate and again whenever the
 * contact-update broadcast arrives. The receiver is registered at the end of onCreate and
 * unregistered in onDestroy only if mReceiverRegistered was set. Members with no contact are
 * looked up in the UserInfo provider by their E.164 value to find a number to show.
 */
package com.sellalor.wificall.ui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnGroupInfo;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.NgnSortingKeyDetail;
import com.selnevan.ello.provider.ProviderConstants;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.ArrayList;
import java.util.TreeMap;

public class RecipientFragment extends FragmentActivity {

	private static final String TAG = "SmartChat::RecipientFragment";
	/**
	 * Read from the "member_list" extra; setGroupMemberList iterates it with no null check, so the
	 * extra must be present.
	 */
	private ArrayList<NgnPhoneNumber> mMemberList;
	/**
	 * Taken from the "group_id" extra; here it is only logged.
	 */
	private int groupId;
	private AddGroupAdapter mAddGroupAdapter;
	private NgnGroupInfo groupInfo = null;
	private boolean mReceiverRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		KinLog.i(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.recipient_layout);

		ActionBar mActionBar = getActionBar();

		// Without an action bar onCreate stops here, so the list is never filled and the receiver
		// never registered; mReceiverRegistered stays false, so onDestroy skips unregistering.
		if (null == mActionBar) {
			KinLog.e(TAG, "null == mActionBar");
			return;
		}

		// Set the action bar arrow too
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setTitle(R.string.recipient_list_hint);
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.tab_background_unselected));

		ListView mListView = (ListView) findViewById(android.R.id.list);

		// The adapter has to exist before setGroupMemberList, which starts by clearing it.
		mAddGroupAdapter = new AddGroupAdapter(this, getSupportFragmentManager(),
				null);

		// The intent must carry extras, since b is used without a null check.
		Bundle b = this.getIntent().getExtras();
		groupId = b.getInt("group_id");
		mMemberList = b.getParcelableArrayList("member_list");

		KinLog.d(TAG, "getIntent() groupId : " + groupId);

		setGroupMemberList();

		mListView.setAdapter(mAddGroupAdapter);

		registerForEvents();

	}

	/**
	 * method to register for observing events related to Contact change
	 */
	private void registerForEvents() {

		KinLog.i(TAG, "registerForEvents()");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
		registerReceiver(mEventReceiver, intentFilter);
		// The flag makes onDestroy unregister only after a successful registration, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		mReceiverRegistered = true;
	}

	private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			KinLog.i(TAG, "mEventReceiver : onReceive Enter");

			String action = intent.getAction();
			KinLog.d(TAG, "onReceive : action : " + action);
			if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {

				// Rebuilds every row from the same member list, so contact changes such as new
				// names or photos show up, then tells the list to redraw.
				setGroupMemberList();

				mAddGroupAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Method to get the number from E164 value
	 * 
	 * @param e164Num
	 *            , the E.164 string
	 * @return the corresponding number for the string if it exists
	 */
	public String getNumberFromE164(String e164Num) {
		KinLog.d(TAG, "Enter getNumberFromE164() : e164Num : " + e164Num);
		ContentResolver contentResolver = this.getContentResolver();
		Cursor cursor = null;
		// Matches rows by their e164_number column and returns the "number" column of the first
		// match, or null when nothing matches or the query returns no cursor.
		String selection = "e164_number = ? ";
		String number = null;
		cursor = contentResolver.query(ProviderConstants.UserInfo.CONTENT_URI, null, selection,
				new String[] { e164Num }, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// getColumnIndexOrThrow throws IllegalArgumentException if the provider has no
				// "number" column.
				number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		KinLog.d(TAG, "Exit getNumberFromE164() : number :  : " + number);
		return number;
	}

	/**
	 * Fills the adapter from the member list, sorted by name. Members with a
	 * name that starts with a letter come first, the number-only ones after.
	 * Duplicate keys get a running counter appended.
	 */

	private void setGroupMemberList() {
		KinLog.i(TAG, "Enter setGroupMemberList()");

		// One counter is shared by both maps to make duplicate keys unique. Two "Anna" keys become
		// "Anna" and "Anna0", and a later clash with any key gets suffix 1.
		int count = 0;
		mAddGroupAdapter.clear();

		TreeMap<DisplayName, NgnConversations> displayNameConvMap = new TreeMap<DisplayName, NgnConversations>();
		TreeMap<DisplayName, NgnConversations> displayNumConvMap = new TreeMap<DisplayName, NgnConversations>();
		for (NgnPhoneNumber member : mMemberList) {
			ArrayList<NgnContact> contactList = NgnEngine.getInstance().getContactService()
					.getContactListByNumber(member);
			NgnConversations ngnConversation = new NgnConversations();

			if (contactList != null && contactList.size() > 0) {
				KinLog.d(TAG, "contactList size for num :" + member.getNumber() + " is : "
						+ contactList.size());
				NgnContact contact = contactList.iterator().next();
				// When several contacts share the number, only the first contact's display name is
				// used; contactId and the name parts stay unset on the new NgnConversations.
				if (contactList.size() > 1) {
					String displayName = contact.getDisplayNameByOrder();
					KinLog.i(TAG, "displayName: " + displayName);
					ngnConversation.displayName = displayName;
				} else {
					ngnConversation.contactId = contact.getId();
					ngnConversation.isFavorite = false;
					ngnConversation.displayName = contact.getDisplayNameByOrder();
					ngnConversation.firstName = contact.getFirstName();
					ngnConversation.lastName = contact.getLastName();
					ngnConversation.middleName = contact.getMiddleName();
					ngnConversation.prefix = contact.getPrefix();
					ngnConversation.suffix = contact.getSuffix();
				}
				Bitmap bitmap = null;
				// Falls back to the default contact picture, then rounds the corners at the
				// bitmap's own size.
				if (contact.getPhoto() != null) {
					bitmap = contact.getPhoto();
				} else {
					bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_contact_picture);
				}
				ngnConversation.contactPicture = Utils.getRoundedCornerBitmap(bitmap,
						bitmap.getWidth(), bitmap.getHeight(), 1, 1);

				// Picks the contact's own form of the member's number, using
				// NgnPhoneNumber.isEqual for the match; if no number matches,
				// ngnConversation.number stays unset.
				if (contact != null) {

					for (NgnPhoneNumber phoneNumber : contact.getPhoneNumbers()) {
						if (NgnPhoneNumber.isEqual(phoneNumber.getNumber(),
								member.getNumber())) {
							ngnConversation.number = phoneNumber.getNumber();
							break;
						}
					}
					KinLog.d(TAG, "ngnConversation.number :" + ngnConversation.number);
				}
				Boolean sortListByFirstName = UIUtils.isSortByFirstName();
				KinLog.d(TAG, "sortListByFirstName : " + sortListByFirstName);
				NgnSortingKeyDetail sortingKeyDetail = new NgnSortingKeyDetail();

				sortingKeyDetail.displayName = ngnConversation.displayName;
				sortingKeyDetail.firstName = ngnConversation.firstName;
				sortingKeyDetail.middleName = ngnConversation.middleName;
				sortingKeyDetail.lastName = ngnConversation.lastName;
				sortingKeyDetail.prefix = ngnConversation.prefix;
				sortingKeyDetail.suffix = ngnConversation.suffix;
				sortingKeyDetail.isSortingByFirstName = sortListByFirstName;

				// The key comes from the name parts and the user's first-name or last-name sort
				// setting. Every matched contact goes into the name map, whatever its first
				// character.
				String sortingKey = UIUtils.getSortingKey(sortingKeyDetail);

				// DisplayName compares without regard to case, so "anna" and "Anna" count as the
				// same key here.
				if (displayNameConvMap.containsKey(new DisplayName(sortingKey))) {
					displayNameConvMap.put(new DisplayName(sortingKey + count),
							ngnConversation);
					count++;
				} else {
					displayNameConvMap.put(new DisplayName(sortingKey), ngnConversation);
				}
			} else {
				// Prefers the local number stored for this E.164 value, otherwise keeps the raw
				// member number; that number also becomes the display name.
				ngnConversation.number = getNumberFromE164(member.getNumber());
				if (ngnConversation.number == null) {
					ngnConversation.number = member.getNumber();
				}
				ngnConversation.contactId = 0;
				ngnConversation.isFavorite = false;
				ngnConversation.contactPicture = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_add_contact_picture);
				ngnConversation.displayName = ngnConversation.number;

				// Checks both maps, so a number that clashes with an existing name or number key
				// gets the counter suffix.
				if (displayNameConvMap.containsKey(new DisplayName(ngnConversation.displayName))
						|| displayNumConvMap.containsKey(new DisplayName(
								ngnConversation.displayName)))
				{
					// A null or empty display name adds no row for this member.
					if (ngnConversation.displayName != null
							&& ngnConversation.displayName.length() > 0) {
						// Sorts by the first non-space character: "+15551234" goes to the number
						// map, "Bob" to the name map.
						if (!Character.isLetter(ngnConversation.displayName.trim().charAt(0))) {
							displayNumConvMap.put(new DisplayName(ngnConversation.displayName
									+ count), ngnConversation);
						} else {
							displayNameConvMap.put(new DisplayName(ngnConversation.displayName
									+ count), ngnConversation);
						}
						count++;
					}
				} else {
					if (ngnConversation.displayName != null
							&& ngnConversation.displayName.length() > 0) {
						if (!Character.isLetter(ngnConversation.displayName.trim().charAt(0))) {
							displayNumConvMap.put(new DisplayName(ngnConversation.displayName),
									ngnConversation);
						} else {
							displayNameConvMap.put(new DisplayName(ngnConversation.displayName),
									ngnConversation);
						}
					}
				}
			}
		}
		// TreeMap iterates in ascending compareTo order, so rows in the name map appear
		// alphabetically ignoring case, followed by the number-led rows in the same order.
		for (DisplayName name : displayNameConvMap.keySet()) {
			mAddGroupAdapter.add(displayNameConvMap.get(name));
		}
		for (DisplayName number : displayNumConvMap.keySet()) {
			mAddGroupAdapter.add(displayNumConvMap.get(number));
		}

		KinLog.d(TAG, "Exit setGroupMemberList() size = " + mAddGroupAdapter.getCount());
	}

	@Override
	protected void onDestroy() {

		if (mReceiverRegistered) {
			unregisterReceiver(mEventReceiver);
			mReceiverRegistered = false;
		}

		super.onDestroy();
	}

	/**
	 * Function to handle onNavigateUp event as a back press.
	 */
	@Override
	public boolean onNavigateUp() {

		KinLog.d(TAG, "onNavigateUp called!");

		// Process the go back event
		super.onNavigateUp();
		// Up navigation is handled like the back button; returning true marks the event as
		// consumed.
		onBackPressed();

		return true;

	}

	/**
	 * TreeMap key for the member rows; ordering and duplicate detection both go through compareTo,
	 * so keys that differ only in case collide.
	 */
	class DisplayName implements Comparable<DisplayName> {

		DisplayName(String disp) {
			this.displayName = disp;
		}

		@Override
		public int compareTo(DisplayName o) {
			return this.displayName.compareToIgnoreCase(o.displayName);
		}

		String displayName;
	}
}
