/*
 * Shows a sorted, sectioned list of contacts that the user can filter by typing, and returns the
 * chosen contact's name, number and id as the activity result. onCreate reads the numbers of
 * existing members from the "member_list" extra, sets up the search field, creates the adapter and
 * its selection callback, then loads contacts into mPeoplePickerList with setPeoplePickerList and
 * renders them into the adapter with displayPeoplePickerList. A broadcast receiver repeats that
 * load-and-render pair whenever contacts are reported as updated, and onTextChanged rebuilds the
 * adapter from the same list with only the matching entries. These paths share mPeoplePickerList
 * and lock on it while reading or rebuilding it, and rows with isHeader 0 act as letter or "#"
 * section headers.
 */
package com.sellalor.wificall.ui;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.PeoplePickerAdapter.PeoplePicker;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.NgnSortingKeyDetail;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Implements TextWatcher so that edits in the search field drive the filtering in onTextChanged;
 * the adapter must exist before setPeoplePickerList runs, because every entry is created as an
 * inner instance of it.
 */
public class PeoplePickerFragment extends ListActivity implements TextWatcher {

	/**
	 * Master list of selectable contacts in ascending upper-cased sorting-key order; it stays null
	 * until setPeoplePickerList first runs and also serves as the lock for every rebuild and read
	 * in this class.
	 */
	private ArrayList<PeoplePicker> mPeoplePickerList = null;
	private ListView peoplePickerListView;
	private PeoplePickerAdapter mPeoplePickerAdapter;
	public static final String TAG = "SmartChat::PeoplePickerFragment";
	/**
	 * Becomes true on the first text change; afterTextChanged only logs while it is set.
	 */
	private boolean isafterTextCh = false;
	/**
	 * Number of matches in the current search: one per lettered match plus one for the "#"
	 * section, so a zero value switches to the empty view.
	 */
	private int searchCount = 0;
	/**
	 * First character of the sorting key of the entry being placed.
	 */
	private String searchLetter = "";
	/**
	 * Letter of the section header most recently added; reset to "" before each rebuild so the
	 * first lettered entry always gets a header.
	 */
	private String prevSearchLetter = "";
	/**
	 * Numbers that are already group members, taken from the keys of the "member_list" extra; rows
	 * whose contact has any of them get the "already a member" snippet, with the lookup using
	 * NgnPhoneNumber's equals and hashCode.
	 */
	private HashSet<NgnPhoneNumber> existingMembersList;

	/**
	 * Chooses where setPeoplePickerList reads contacts from; onCreate sets ELLO_PICKER.
	 */
	private enum PickerMode {
		ALL_PICKER, ELLO_PICKER
	};
	private PickerMode mPickerMode;
	/**
	 * Called by the adapter with the chosen contact's details; the callback given in onCreate ends
	 * this activity with them.
	 */
	interface PickPersonListener{
		void onSelectPerson(String name, String number, int contactId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		KinLog.i(TAG, "onCreate()");
		this.setTheme(R.style.PeoplePickerTheme_findContacts);
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		this.getActionBar().hide();
		mPickerMode = PickerMode.ELLO_PICKER;
		setContentView(R.layout.people_picker_layout);
		// Only the bundle's keys are read, and its values are ignored; without the extra the
		// member set stays empty and no row is marked.
		Bundle memberList = getIntent().getBundleExtra("member_list");
		existingMembersList = new HashSet<NgnPhoneNumber>();
		if(memberList != null) {
			for (String member : memberList.keySet()) {
				existingMembersList.add(new NgnPhoneNumber(member));
			}
		}
		initView();
		// The adapter has to be created before setPeoplePickerList and displayPeoplePickerList,
		// which both build entries through it and fill it.
		mPeoplePickerAdapter = new PeoplePickerAdapter(PeoplePickerFragment.this, new PickPersonListener() {
			@Override
			public void onSelectPerson(String name, String number, int contactId) {
				retunToAddGroup(name, number, contactId);
			}
		});
		setPeoplePickerList();
		peoplePickerListView.setAdapter(mPeoplePickerAdapter);
		displayPeoplePickerList();
		// Registered last, so that a broadcast cannot arrive before the list and adapter exist.
		registerForEvents();
		KinLog.i(TAG, "Exit onCreate()");

	}
	
	/**
	 * Sets up the search field with capitalised sentences, no suggestions and a hidden cursor
	 * until it is touched, then wires its touch, focus and key listeners and hides the empty-state
	 * view.
	 */
	private void initView() {
		KinLog.i(TAG, "Enter initView");

		EditText searchText = (EditText) findViewById(R.id.search_txt);
		searchText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchText.setHint(R.string.string_find_people);
		searchText.setSelection(searchText.getText().length());
		searchText.addTextChangedListener(this);
		searchText.setFocusable(true);
		searchText.requestFocus();
		searchText.setCursorVisible(false);
		// Left is the search icon and right is the erase icon; getCompoundDrawables returns left,
		// top, right and bottom, so index 2 below is the erase icon.
		searchText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_find_contact_search), null,
				getResources().getDrawable(R.drawable.ic_erase_search), null);
		// A touch shows the cursor and clears the hint. On ACTION_UP within the erase icon's width
		// of the right edge, it clears the text, which makes onTextChanged run with empty text and
		// show the full list again. It returns false so the EditText still handles the touch
		// itself.
		searchText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				KinLog.i(TAG, "onTouch");
				Drawable eraseSearch;
				EditText searchText1 = (EditText) findViewById(R.id.search_txt);
				searchText1.setFocusable(true);
				searchText1.setCursorVisible(true);
				searchText1.setFocusableInTouchMode(true);
				searchText1.requestFocus();
				Drawable side_click = getResources().getDrawable(R.drawable.ic_erase_search);
				searchText1.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_find_contact_search), null,
						getResources().getDrawable(R.drawable.ic_erase_search), null);
				searchText1.setHint("");
				if (searchText1.getCompoundDrawables()[2] == null) {
					return false;
				}
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				eraseSearch = side_click;
				// Touch landed on the erase icon at the right edge
				if (event.getX() > searchText1.getWidth() - searchText1.getPaddingRight() - eraseSearch.getIntrinsicWidth()) {
					KinLog.i(TAG, "erase text selecetd");
					searchText1.setText("");
					searchText1.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_find_contact_search), null,
							getResources().getDrawable(R.drawable.ic_erase_search), null);
					searchText1.setHint(R.string.string_find_people);
					searchText1.setCursorVisible(false);

				}

				return false;
			}
		});

		// Puts both icons back when the field gains focus, because onTextChanged removes the erase
		// icon whenever the text becomes empty.
		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					KinLog.i(TAG, "searchText hasFocus");
					EditText searchText = (EditText) findViewById(R.id.search_txt);
					searchText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_find_contact_search), null,
							getResources().getDrawable(R.drawable.ic_erase_search), null);
				}else {
					KinLog.i(TAG, "searchText hasFocus false");
				}
			}
		});

		// With the back key and empty text, this restores the hint and hides the cursor; it
		// returns false so the back key is still handled as usual.
		searchText.setOnKeyListener(new EditText.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				KinLog.i(TAG, "Enter onKey");

				EditText searchText2 = (EditText) findViewById(R.id.search_txt);

				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					KinLog.i(TAG, "EditText.OnKeyListener KEYCODE_BACK/ACTION_UP");
					if (searchText2.getText().length() == 0) {
						searchText2.setHint(R.string.string_find_people);
						searchText2.setCursorVisible(false);

					}
				} else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
					KinLog.i(TAG, "EditText.OnKeyListener KEYCODE_BACK/ACTION_DOWN");
					if (searchText2.getText().length() == 0) {
						searchText2.setHint(R.string.string_find_people);
						searchText2.setCursorVisible(false);

					}
				}

				return false;
			}

		});

		// The empty-state container starts hidden; displayPeoplePickerList and onTextChanged show
		// it when there is nothing to list.
		LinearLayout searchView = (LinearLayout) findViewById(R.id.empty);
		searchView.setVisibility(View.GONE);

		/* Initialise List View */
		peoplePickerListView = getListView();
		peoplePickerListView.setItemsCanFocus(true);
		peoplePickerListView.setFastScrollEnabled(true);
	}
	
	/**
	 * Listens for the two contact-update actions; the receiver registered here is unregistered in
	 * onDestroy, so the two calls must stay paired.
	 */
	private void registerForEvents() {
		KinLog.i(TAG, "registerForEvents()");
		// Register for different type of intents
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
		intentFilter.addAction("com.ixvolia.discover.intent.INTENT_DISCOVERY_UPDATE");
		registerReceiver(mEventReceiver, intentFilter);
	}
	
	/**
	 * Registered without a handler, so onReceive runs on the main thread, the same thread as the
	 * text callbacks that rebuild the adapter.
	 */
	private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			KinLog.i(TAG, "mEventReceiver : onReceive Enter");
			String action = intent.getAction();
			KinLog.d(TAG, "onReceive : action : " + action);

			// The filter only admits these two actions, so action is not null here.
			if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")|| action.equals("com.ixvolia.discover.intent.INTENT_DISCOVERY_UPDATE")) {

				setPeoplePickerList();
				displayPeoplePickerList();
			}
		}
	};
	
	@Override
	public void afterTextChanged(Editable s) {
		KinLog.i(TAG, "Enter afterTextChanged");
		if (isafterTextCh) {
			KinLog.d(TAG, "isafterTextCh true and arg0 : " + s);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		KinLog.d(TAG, "Enter onTextChanged start : " + start + " before : " + before + " count : " + count + " char is : "+ s);
		isafterTextCh = true;
		final LinearLayout searchView2 = (LinearLayout) findViewById(R.id.empty);
		EditText searchText1 = (EditText) findViewById(R.id.search_txt);
		// A single character inserted with nothing replaced (before 0, count 1) is the point at
		// which the erase icon has to be shown.
		if (before == 0 && count == 1) {
			searchText1.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_find_contact_search), null,
					getResources().getDrawable(R.drawable.ic_erase_search), null);
		}
		searchView2.setVisibility(View.GONE);
		peoplePickerListView.setVisibility(View.VISIBLE);
		searchCount = 0;

		// Empty text: this removes the erase icon and lets displayPeoplePickerList rebuild the
		// full list, since that method clears and refills the adapter itself.
		if (s.toString().length() == 0) {
			KinLog.i(TAG, "no character entered");
			searchText1.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_find_contact_search), null, null, null);
			mPeoplePickerAdapter.clear();

			displayPeoplePickerList();

			peoplePickerListView.setAdapter(mPeoplePickerAdapter);
			return;
		}

		else {
			mPeoplePickerAdapter.clear();

			prevSearchLetter = "";

			if (mPeoplePickerList != null) {
				synchronized (mPeoplePickerList) {
					ArrayList<String> elements = new ArrayList<String>();

					ArrayList<PeoplePicker> peoplePickerNumList = new ArrayList<PeoplePicker>();
					for (PeoplePicker peoplePicker : mPeoplePickerList) {
						// Only the matching branch keeps its string: a prefix match nulls temp1
						// and a word match nulls temp, so the snippet receives the query or " "
						// plus the query.
						String temp, temp1;

						temp = s.toString();

						temp1 = " " + s.toString();

						boolean flag = false;
						// Match at the start of the name, or at the start of a later word
						if (peoplePicker.displayName.toUpperCase().startsWith(temp.toUpperCase())) {

							temp1 = null;
							flag = true;
						}

						else if (peoplePicker.displayName.toUpperCase().contains(temp1.toUpperCase())) {
							temp = null;
							flag = true;
						}
						if (flag) {

							// Entries without a sorting key are never shown in search results.
							if ( peoplePicker.sortingKey != null && peoplePicker.sortingKey.length() > 0) {
								
								char searchChar = peoplePicker.sortingKey.trim().charAt(0);
								searchLetter = searchChar + "";
								KinLog.d(TAG, " searchLetter : " + searchLetter);
								if (!Character.isLetter(searchChar)) {
									KinLog.d(TAG, " Add num to peoplePicker = " + searchChar);
									if (temp == null) {
										peoplePicker.searchSnippet = temp1;
									} else {

										peoplePicker.searchSnippet = temp;
									}

									peoplePickerNumList.add(peoplePicker);
								} else {
									// Because mPeoplePickerList is sorted by upper-cased key,
									// entries with the same first letter are contiguous, so
									// comparing with only the previous letter gives one header per
									// letter.
									if (prevSearchLetter.compareToIgnoreCase(searchLetter) != 0) {
										KinLog.d(TAG, "Adding isHeader = 0: " + prevSearchLetter);
										searchLetter.toUpperCase();
										prevSearchLetter = searchLetter;
										PeoplePicker people = mPeoplePickerAdapter.new PeoplePicker();
										people.displayName = (searchChar + "");
										people.isHeader = 0;
										elements.add(searchLetter);
										mPeoplePickerAdapter.add(people);
									}
									
									peoplePicker.isHeader = 1;
									if (temp == null) {
										peoplePicker.searchSnippet = temp1;
									} else {
										peoplePicker.searchSnippet = temp;
									}
									elements.add(peoplePicker.sortingKey);
									searchCount++;
									mPeoplePickerAdapter.add(peoplePicker);
								}
							}
						}
					}

					// The "#" header counts once in searchCount, so a search whose only matches
					// start with digits still shows the list rather than the empty view.
					if (peoplePickerNumList.size() > 0) {
						KinLog.d(TAG, " size for peoplePickerNumList: " + peoplePickerNumList.size());
						PeoplePicker people = mPeoplePickerAdapter.new PeoplePicker();
						people.searchSnippet = "#";
						people.displayName = people.searchSnippet;
						people.isHeader = 0;
						KinLog.d(TAG, " Add numNgnConversation with searchSnippet : " + people.searchSnippet);
						elements.add(people.searchSnippet);
						searchCount++;
						mPeoplePickerAdapter.add(people);

						for (PeoplePicker p : peoplePickerNumList) {
							p.isHeader = 1;
							mPeoplePickerAdapter.add(p);
						}

					}
					// The index receives section letters, the keys of lettered matches and "#", in
					// the order they were added to the adapter.
					if (elements.size() > 0) {
						mPeoplePickerAdapter.addIndex(elements);
					}

				}
				// With no matches, the empty view shows "no people found" when contacts exist and
				// the empty-tab text when there are none.
				if (searchCount == 0) {
					peoplePickerListView.setVisibility(View.GONE);
					searchView2.setVisibility(View.VISIBLE);
					TextView mEmptyTextView = (TextView) findViewById(R.id.empty_text);
					if (mPeoplePickerList != null && mPeoplePickerList.size() > 0) {
						mEmptyTextView.setText(getString(R.string.string_no_people_found));
					} else {
						mEmptyTextView.setText(getString(R.string.people_tab_empty));
					}
				}

			}
			peoplePickerListView.setAdapter(mPeoplePickerAdapter);

		}

	}
	
	/**
	 * Sends the choice back to the caller under the extras "name", "number" and "contactId" with
	 * RESULT_OK, then closes this screen.
	 */
	public void retunToAddGroup(String name, String number, int contactId) {
		KinLog.d(TAG, "retunToAddGroup for name : " + name + " contact number : " + number);
		Intent returnIntent = new Intent();
		returnIntent.putExtra("name", name);
		returnIntent.putExtra("number", number);
		returnIntent.putExtra("contactId", contactId);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	/**
	 * Loads contacts for the current mode (in ELLO_PICKER from the database once the init flag is
	 * set, otherwise from the cache) and rebuilds mPeoplePickerList in sorted order. Contacts with
	 * no display name, or with a number equal to the user's own, are left out.
	 */
	private void setPeoplePickerList() {
		KinLog.i(TAG, "Enter setPeoplePickerList()");
		PeoplePicker peoplePicker;
		ArrayList<NgnContact> contactList = null;
		boolean isAppInitDone = Engine.getInstance().getConfigurationService()
				.getBoolean("GENERAL_APPLICATION_INIT_DONE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
		if (mPickerMode == PickerMode.ELLO_PICKER) {
			// Read from the database once initialisation is done, otherwise from the cache
			if (isAppInitDone)
				contactList = Engine.getInstance().getDatabaseService().getSmartChatUsers();
			else
				contactList = Engine.getInstance().getCacheService().getSmartChatUsers();
		} else
			contactList = (ArrayList) Engine.getInstance()
					.getContactService().getObservableContacts()
					.getList();

		if (mPeoplePickerList == null) {
			mPeoplePickerList = new ArrayList<PeoplePicker>();
		}

		final TreeMap<String, PeoplePicker> mPeoplePickerTree = new TreeMap<String, PeoplePicker>();

		Boolean sortListByFirstName = UIUtils.isSortByFirstName();

		KinLog.d(TAG, "sortListByFirstName : " + sortListByFirstName);

		// Clearing and refilling happen under the lock that the display and filter paths also
		// take, so neither of them reads a half-built list.
		synchronized (mPeoplePickerList) {

			mPeoplePickerList.clear();

			int position = 0;
			for (Iterator<NgnContact> iterator = contactList.iterator(); iterator.hasNext();) {
				final NgnContact ngnContact = iterator.next();
				boolean isSelf = false;
				peoplePicker = mPeoplePickerAdapter.new PeoplePicker();

				peoplePicker.displayName = ngnContact.getDisplayNameByOrder();
				peoplePicker.firstName = ngnContact.getFirstName();
				peoplePicker.lastName = ngnContact.getLastName();
				peoplePicker.middleName = ngnContact.getMiddleName();
				peoplePicker.prefix = ngnContact.getPrefix();
				peoplePicker.suffix = ngnContact.getSuffix();
				peoplePicker.ngnContact = ngnContact;
				// Stops at the first number that equals the user's own number, leaving isSelf true
				// for that contact.
				for (NgnPhoneNumber ph : ngnContact.getPhoneNumbers()){
					if(isSelfNumber(ph.getNumber())){
						isSelf = true;
						KinLog.d(TAG, ph.getNumber()+" : is self number");
						break;
					}else {
						isSelf = false;
					}
				}
				if(mPickerMode == PickerMode.ELLO_PICKER )
					peoplePicker.isSmartChatUser = true;
				// Adding color on alternate row
				if (position % 2 == 0) {
					peoplePicker.rowColor = R.color.converstion_list_even_bg;
				} else {
					peoplePicker.rowColor = R.color.converstion_list_odd_bg;
				}

				KinLog.i(TAG, "peoplePicker.firstName : " + peoplePicker.firstName + " peoplePicker.lastName : " + peoplePicker.lastName
						+ "peoplePicker.middleName : " + peoplePicker.middleName + " peoplePicker.displayName : " + peoplePicker.displayName
						+ "peoplePicker.rowColor" + peoplePicker.rowColor);

				if (peoplePicker.displayName != null) {
					NgnSortingKeyDetail sortingKeyDetail = new NgnSortingKeyDetail();
					sortingKeyDetail.displayName = peoplePicker.displayName;
					sortingKeyDetail.firstName = peoplePicker.firstName;
					sortingKeyDetail.middleName = peoplePicker.middleName;
					sortingKeyDetail.lastName = peoplePicker.lastName;
					sortingKeyDetail.prefix = peoplePicker.prefix;
					sortingKeyDetail.suffix = peoplePicker.suffix;
					sortingKeyDetail.isSortingByFirstName = sortListByFirstName;

					String sortingKey = UIUtils.getSortingKey(sortingKeyDetail);
					// Appending the contact id keeps two contacts with the same name from
					// overwriting each other in the TreeMap; if UIUtils returned "Lee Anna" for id
					// 42, the key would be "Lee Anna42" and the map key "LEE ANNA42".
					sortingKey = sortingKey + String.valueOf(ngnContact.getId());
					peoplePicker.sortingKey = sortingKey;
					// Only the map key is upper-cased, so the order does not depend on case while
					// the stored sortingKey keeps its original case.
					sortingKey = sortingKey.toUpperCase();

					
					if(!isSelf) {
						mPeoplePickerTree.put(sortingKey, peoplePicker);
						position++;
					}

				}

			}

			// The TreeMap yields its keys in ascending order, and each row's colour alternates by
			// its final index: index 0 is even, index 1 is odd.
			for (String displayName : mPeoplePickerTree.keySet()) {
				PeoplePicker sortedPicker = mPeoplePickerTree.get(displayName);
				// Alternate row colours follow the sorted order
				sortedPicker.rowColor = (mPeoplePickerList.size() % 2 == 0) ? R.color.converstion_list_even_bg
						: R.color.converstion_list_odd_bg;
				mPeoplePickerList.add(sortedPicker);
			}
		}

	}
	
	/**
	 * Shows the empty view when there are no contacts. Otherwise it fills the adapter with a
	 * letter header (isHeader 0) before the first entry of each letter, then the entries with
	 * isHeader 2, and collects entries with a non-letter first character under a trailing "#"
	 * header. Each entry's snippet shows the "already a group member" text when any of its numbers
	 * is in existingMembersList.
	 */
	private void displayPeoplePickerList() {
		KinLog.i(TAG, "Enter displayPeoplePickerList()");
		final LinearLayout searchView1 = (LinearLayout) findViewById(R.id.empty);
		if (mPeoplePickerList == null || mPeoplePickerList.size() == 0) {
			// Show Empty List
			KinLog.i(TAG, "Display empty list");
			searchView1.setVisibility(View.VISIBLE);
			peoplePickerListView.setVisibility(View.GONE);
			TextView mEmptyTextView = (TextView) findViewById(R.id.empty_text);
			if (mPeoplePickerList != null && mPeoplePickerList.size() > 0) {
				mEmptyTextView.setText(getString(R.string.string_no_people_found));
			} else {
				mEmptyTextView.setText(getString(R.string.people_tab_empty));
			}

		} else
		{

			KinLog.d(TAG, "mPeoplePickerList size is " + mPeoplePickerList.size());

			synchronized (mPeoplePickerList) {

				mPeoplePickerAdapter.clear();
				prevSearchLetter = "";
				ArrayList<String> elements = new ArrayList<String>();
				ArrayList<PeoplePicker> peoplePickerNumList = new ArrayList<PeoplePicker>();
				for (PeoplePicker peoplePicker : mPeoplePickerList) {
					// Every entry in mPeoplePickerList has a sortingKey, because
					// setPeoplePickerList sets one before adding an entry to the tree.
					char searchChar = peoplePicker.sortingKey.trim().charAt(0);
					searchLetter = searchChar + "";
					KinLog.d(TAG, " searchLetter : " + searchLetter);	
					if (!Character.isLetter(searchChar)) {
						KinLog.d(TAG, " Add num to peoplePicker = " + searchChar);
						final List<NgnPhoneNumber> list = peoplePicker.ngnContact.getPhoneNumbers();
	
						boolean isExist = false;
						for (NgnPhoneNumber num : list){
							if(existingMembersList.contains(num)){
								KinLog.d(TAG, "num is " + num.getNumber());
								isExist = true;
								break;
							}
						}
						if(isExist){
							peoplePicker.snippet = getString(R.string.already_group_member);
						} else {
							peoplePicker.snippet = "";
						}
						
						KinLog.d(TAG, "peoplePickerNumList.add : ");
						peoplePickerNumList.add(peoplePicker);
					} else {
						if (prevSearchLetter.compareToIgnoreCase(searchLetter) != 0) {
							searchLetter.toUpperCase();
							prevSearchLetter = searchLetter;
							PeoplePicker people = mPeoplePickerAdapter.new PeoplePicker();
							people.displayName = (searchChar + "");
							people.isHeader = 0;
							elements.add(searchLetter);
							KinLog.d(TAG, "mPeoplePickerAdapter.add before : ");
							mPeoplePickerAdapter.add(people);
						}else{
							searchLetter = "";
						}
						
						elements.add(peoplePicker.sortingKey);
						// Rows in the full list get 2, while the rows from a search in
						// onTextChanged get 1.
						peoplePicker.isHeader = 2;
						peoplePicker.searchSnippet = "";

						peoplePicker.displayName = (peoplePicker.displayName);
						final List<NgnPhoneNumber> list = peoplePicker.ngnContact.getPhoneNumbers();
	
						boolean isExist = false;
						for (NgnPhoneNumber num : list){
							if(existingMembersList.contains(num)){
								isExist = true;
								break;
							}
						}
						if(isExist){
							peoplePicker.snippet = getString(R.string.already_group_member);
						} else {
							peoplePicker.snippet = "";
						}
						KinLog.d(TAG, "mPeoplePickerAdapter.add after : ");	
						mPeoplePickerAdapter.add(peoplePicker);
						
					}

				}

				if (peoplePickerNumList.size() > 0) {
					KinLog.d(TAG, " size for peoplePickerNumList: " + peoplePickerNumList.size());
					PeoplePicker people = mPeoplePickerAdapter.new PeoplePicker();
					people.searchSnippet = "#";
					people.isHeader = 0;
					people.displayName = people.searchSnippet;
					KinLog.d(TAG, " Add numNgnConversation with searchSnippet : " + people.searchSnippet);
					elements.add(people.searchSnippet);
					mPeoplePickerAdapter.add(people);

					for (PeoplePicker p : peoplePickerNumList) {
						p.isHeader = 2;
						mPeoplePickerAdapter.add(p);
					}

				}

				// The fast-scroll index gets the section letters, the keys of lettered entries and
				// "#".
				if (elements.size() > 0) {
					mPeoplePickerAdapter.addIndex(elements);
				}

			}
			searchView1.setVisibility(View.GONE);
			peoplePickerListView.setVisibility(View.VISIBLE);
			mPeoplePickerAdapter.notifyDataSetChanged();
		}
		KinLog.d(TAG, "mPeoplePickerAdapter size is " + mPeoplePickerAdapter.getCount());

	}
	
	@Override
	protected void onDestroy() {
		KinLog.i(TAG, "onDestroy");
		unregisterReceiver(mEventReceiver);
		super.onDestroy();
	}

	/**
	 * Compares with the user's own number from NgnMsrpUtil, ignoring case; the number must match
	 * exactly otherwise, so formatting differences make it return false.
	 */
	private static boolean isSelfNumber(String number) {
		KinLog.d(TAG, "Enter isSelfNumber:" + number);
		String sender = NgnMsrpUtil.getSelfNumber();
		return sender.equalsIgnoreCase(number);
	}
	
}
