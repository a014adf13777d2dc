/*
 * Shows a searchable list of the user's conversations, loaded through
 * ProviderUtil.getAllConversations, and hands the picked entry's name, number and contact id back
 * to the caller as the activity result. The full list groups rows under letter headers, with
 * entries whose sort key starts with a non-letter under one trailing "#" header. Typing into the
 * action-bar search field runs onTextChanged, which rebuilds the adapter either as the full list
 * or as rows whose display name matches the query. A broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, reloads the conversations when cache, messaging, call or contact
 * updates arrive. SearchString and mNgnConversationFilterList are shared by the text watcher, the
 * receiver and onResume to decide what to redraw.
 */
package com.sellalor.wificall.ui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.provider.ProviderUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as its own TextWatcher and as the adapter's SelectContactListener, so typing and row
 * selection both arrive as calls on this activity.
 */
public class SearchConversationFragment extends FragmentActivity implements
		TextWatcher, View.OnClickListener,
		SearchConversationAdapter.SelectContactListener {

	private final static String TAG = "SmartChat::SearchConversationFragment";

	private SearchConversationAdapter mSearchConversationAdapter;
	/**
	 * Every conversation last loaded from the provider; both display methods read only from it,
	 * and when it is null they add no rows.
	 */
	private ArrayList<NgnConversations> mNgnConversationFilterList = null;
	/**
	 * Read from the "getContact" extra; its negation is passed to getAllConversations, and when
	 * true the receiver reloads data without redrawing the list.
	 */
	private boolean callFrmAdHocMessage = false;
	/**
	 * Set on the first onTextChanged call and read only to decide whether afterTextChanged logs
	 * the text.
	 */
	private boolean isafterTextCh = false;
	/**
	 * Number of matching rows shown by the last displaySearchList; drives the alternating row
	 * colours and whether the empty view is shown.
	 */
	private int searchCount = 0;
	/**
	 * Current non-empty query, or null when the field is empty; onResume and the receiver use it
	 * to choose between the search list and the full list.
	 */
	private String SearchString = null;

	/**
	 * This method is called when the search fragment is first instantiated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		KinLog.i(TAG, "onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_conversation_detail_layout);
		Bundle extras = getIntent().getExtras();
		ActionBar mActionBar = getActionBar();

		// All setup, including the list, the adapter and the receiver registration, runs only when
		// an action bar is present.
		if (null == mActionBar) {
			KinLog.e(TAG, "null == mActionBar");
		} else {
			callFrmAdHocMessage = extras.getBoolean("getContact");
			SearchString = null;
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			mActionBar.setCustomView(R.layout.search_conversation_actionbar_layout);
			mActionBar.setDisplayShowCustomEnabled(true);
			ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.section_header_edit_text));
			mActionBar.setSplitBackgroundDrawable(cd);
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayUseLogoEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);

			RelativeLayout customActionBarView = (RelativeLayout) mActionBar.getCustomView();
			final EditText searchText = (EditText) customActionBarView
					.findViewById(R.id.search_txt);
			searchText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			searchText.setHint(R.string.string_find);

			// Puts the cursor after any text already in the field.
			searchText.setSelection(searchText.getText().length());

			// Each edit now reaches onTextChanged, which rebuilds the list, so no separate search
			// button is needed.
			searchText.addTextChangedListener(SearchConversationFragment.this);
			searchText.setFocusable(true);
			searchText.requestFocus();
			searchText.setCursorVisible(true);

			// Find click handling
			searchText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
					R.drawable.ic_find_contact_search),
					null, null, null);

			// Any touch shows the erase icon; a finger lift over the right-hand icon area clears
			// the text. Returning false lets the EditText still handle the touch itself. Example:
			// width 400, right padding 10, icon width 48 means x above 342 counts as an erase tap.
			searchText.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					KinLog.i(TAG, "onTouch");
					EditText searchText = (EditText) findViewById(R.id.search_txt);
					searchText.setFocusableInTouchMode(true);
					searchText.requestFocus();

					Drawable eraseSearch = getResources().getDrawable(R.drawable.ic_erase_search);

					/* Free EditText touch input */
					searchText
							.setCompoundDrawablesWithIntrinsicBounds(getResources()
									.getDrawable(R.drawable.ic_find_contact_search),
									null,
									getResources().getDrawable(R.drawable.ic_erase_search),
									null);

					searchText.setHint("");

					// The erase icon was set just above, so this only returns early if that
					// drawable resolves to null.
					if (searchText.getCompoundDrawables()[2] == null) {
						return false;
					}

					if (event.getAction() != MotionEvent.ACTION_UP) {
						return false;
					}

					if (event.getX() > searchText.getWidth()
							- searchText.getPaddingRight()
							- eraseSearch.getIntrinsicWidth()) {
						KinLog.i(TAG, "erase text selected");

						// Clearing the text fires onTextChanged with empty text, which resets
						// SearchString and restores the full list.
						searchText.setText("");
						// erase click handling
						searchText
								.setCompoundDrawablesWithIntrinsicBounds(getResources()
										.getDrawable(R.drawable.ic_find_contact_search),
										null, null, null);
						searchText.setHint(R.string.string_find);
						searchText.setCursorVisible(false);
					}
					return false;
				}
			});

			// Gaining focus shows the erase icon even while the field is still empty.
			searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						KinLog.i(TAG, "searchText hasFocus");
						searchText.setCompoundDrawablesWithIntrinsicBounds(getResources()
								.getDrawable(R.drawable.ic_find_contact_search),
								null,
								getResources().getDrawable(R.drawable.ic_erase_search),
								null);
					} else {
						KinLog.i(TAG, "searchText hasFocus false");
					}

				}
			});

			// On back, whether pressed or released, an empty field gets its hint back and hides
			// the cursor; returning false passes the key on to default handling.
			searchText.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					KinLog.i(TAG, "Enter onKey");

					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP) {
						KinLog.i(TAG, "EditText.OnKeyListener KEYCODE_BACK/ACTION_UP");
						if (searchText.getText().length() == 0) {
							searchText.setHint(R.string.string_find);
							searchText.setCursorVisible(false);
						}
					} else if (event.getAction() == KeyEvent.ACTION_DOWN
							&& keyCode == KeyEvent.KEYCODE_BACK) {
						KinLog.i(TAG, "EditText.OnKeyListener KEYCODE_BACK/ACTION_DOWN");
						if (searchText.getText().length() == 0) {
							searchText.setHint(R.string.string_find);
							searchText.setCursorVisible(false);
						}
					}
					return false;
				}
			});

			KinLog.d(TAG, "callFrmAdHocMessage : " + callFrmAdHocMessage);

			// The argument is true unless the activity was started with "getContact" set; the
			// receiver uses the same expression.
			mNgnConversationFilterList = ProviderUtil.getAllConversations(!callFrmAdHocMessage ? true : false);

			if (mNgnConversationFilterList != null) {
				KinLog.d(TAG, "mNgnConversationFilterList.size() : " + mNgnConversationFilterList.size());
			}

			// Hidden at start; displaySearchList shows it when a query matches nothing.
			TextView empty = (TextView) findViewById(R.id.empty);
			empty.setVisibility(View.GONE);

			ListView searchDetailsListView = (ListView) findViewById(R.id.search_list);
			searchDetailsListView.setItemsCanFocus(true);
			searchDetailsListView.setVerticalScrollBarEnabled(true);
			searchDetailsListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
			searchDetailsListView.setOnScrollListener(new ScrollListener());
			searchDetailsListView.setFastScrollEnabled(true);
			searchDetailsListView.setTextFilterEnabled(true);
			// Fast scroll Thumb / Nub
			searchDetailsListView.setFastScrollAlwaysVisible(true);

			// The adapter must exist before displayFullList, which only appends rows to it.
			mSearchConversationAdapter = new SearchConversationAdapter(this, this, callFrmAdHocMessage);
			displayFullList();

			// Paired with the unregisterReceiver call in onDestroy.
			registerForEvents();

			searchDetailsListView.setAdapter(mSearchConversationAdapter);
		}

	}
	
	@Override
	protected void onDestroy() {
		KinLog.i(TAG, "onDestroy");
		
		unregisterReceiver(mEventReceiver);
		SearchString=null;
		super.onDestroy();
	}
	
	/**
	 * On any of the four update actions, reloads the conversations. Outside "getContact" mode it
	 * redraws, reapplying the current query if there is one. In that mode the new data appears
	 * only on the next text change or onResume.
	 */
	private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			KinLog.i(TAG, "mEventReceiver : onReceive Enter");
			
			String action = intent.getAction();
			KinLog.d(TAG, "onReceive : action : " + action);
			if (action.equals("com.selnevan.ello.ACTION_CACHE_UPDATE")
					|| action.equals("com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE")
					|| action.equals("com.selnevan.ello.ACTION_CALL_EVENT_UPDATE")
					|| action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {

				mNgnConversationFilterList = ProviderUtil.getAllConversations(!callFrmAdHocMessage ? true : false);

				if (!callFrmAdHocMessage) {

					if (SearchString != null && SearchString.length() > 0) {
						displaySearchList(SearchString);
					} else {
						// Needed because displayFullList appends without clearing first.
						mSearchConversationAdapter.clear();
						displayFullList();
					}
				}
			}
		}
	};

	/**
	 * These are the same four actions onReceive checks; an action added here also needs adding
	 * there.
	 */
	private void registerForEvents() {
		KinLog.i(TAG, "registerForEvents()");

		// register for intents
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE");
		intentFilter.addAction("com.selnevan.ello.ACTION_CALL_EVENT_UPDATE");
		intentFilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
		intentFilter.addAction("com.selnevan.ello.ACTION_CACHE_UPDATE");

		registerReceiver(this.mEventReceiver, intentFilter);
	}

	/**
	 * Only logs scroll state changes; it takes no part in loading or filtering.
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			KinLog.i(TAG, "onScrollStateChanged()");
		}

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * If an element is clicked, its name, number and contact id are returned to the calling activity
	 */
	@Override
	public void onSelectContact(String name, String contactNumber, int contactId) {
		// The activity finishes with the selection as its result.
		returnToAddHocMsg(name, contactNumber, contactId);

	}

	@Override
	public void afterTextChanged(Editable s) {
		KinLog.i(TAG, "Enter afterTextChanged");
		if (isafterTextCh) {
			KinLog.d(TAG, "isafterTextCh true and arg0 : " + s);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		KinLog.i(TAG, "Enter beforeTextChanged");
	}

	/**
	 * Rebuilds the list on every edit: an empty field gives the full list, any other text gives
	 * the filtered list for that text.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		KinLog.d(TAG, "Enter onTextChanged start : " + start + " before : " + before
				+ " count : " + count + " char is : " + s);
		isafterTextCh = true;
		EditText SearchEditText = (EditText) findViewById(R.id.search_txt);

		// set the erase icon visible when the first character is entered
		if (before == 0 && count == 1) {
			SearchEditText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
					R.drawable.ic_find_contact_search),
					null,
					getResources().getDrawable(R.drawable.ic_erase_search),
					null);
			KinLog.i(TAG, "Text after entering first letter");
		}

		// Reset before rebuilding; displaySearchList shows the empty view again if nothing
		// matches.
		TextView empty = (TextView) findViewById(R.id.empty);
		empty.setVisibility(View.GONE);

		ListView searchDetailsList = (ListView) findViewById(R.id.search_list);
		searchDetailsList.setVisibility(View.VISIBLE);

		// Clearing SearchString here makes later onResume and broadcast redraws show the full
		// list.
		if (s.toString().length() == 0) {
			KinLog.i(TAG, "no character entered");

			// set the erase icon invisible when the last character is
			// deleted
			SearchEditText.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.ic_find_contact_search),
					null,
					null,
					null);
			mSearchConversationAdapter.clear();
			SearchString = null;
			displayFullList();

			// Reattached after the adapter's contents were replaced.
			searchDetailsList.setAdapter(mSearchConversationAdapter);

		} else {
			SearchString = s.toString();
			displaySearchList(SearchString);
			searchDetailsList.setAdapter(mSearchConversationAdapter);
		}
	}

	/**
	 * Returns "name", "number" and "contactId" extras with RESULT_OK, then closes the activity.
	 */
	private void returnToAddHocMsg(String displayName, String number,
			int contactId) {
		KinLog.d(TAG, "retunToAddHocMes for name : " + displayName
				+ " contact number : " + number);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("name", displayName);
		returnIntent.putExtra("number", number);
		returnIntent.putExtra("contactId", contactId);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Appends the full list to the adapter, so callers clear it first, except onCreate, which
	 * starts with a new adapter. Only conversations with a positive contactId or groupId and a
	 * non-empty sortingKey appear. A header is added whenever the first letter differs, ignoring
	 * case, from the previous letter row. Example: keys "anna", "Bob", "bea", "7x" give header
	 * "a", anna, header "B", Bob, bea, then header "#", 7x.
	 */
	private void displayFullList() {
		KinLog.i(TAG, "displayFullList()");
		// Empty, so the first letter row always gets a header.
		mSearchConversationAdapter.prevSearchLetter = "";
		ArrayList<NgnConversations> mNgnConversationNumList = new ArrayList<NgnConversations>();
		int j = 0;
		ArrayList<String> elements = new ArrayList<String>();

		NgnConversations ngnConversation;

		if (mNgnConversationFilterList != null) {
			Iterator<NgnConversations> mNgnConversationListIter = mNgnConversationFilterList
					.iterator();

			while (mNgnConversationListIter.hasNext()) {

				ngnConversation = mNgnConversationListIter.next();

				if (ngnConversation.contactId > 0 || ngnConversation.groupId > 0) {
					KinLog.v(TAG, "ngnConversation.displayName : "
							+ ngnConversation.displayName);

					if (ngnConversation.sortingKey != null &&
							ngnConversation.sortingKey.length() > 0) {

						Character searchKey = ngnConversation.sortingKey.trim().charAt(0);

						mSearchConversationAdapter.searchLetter = searchKey.toString();

						KinLog.v(TAG, "mSearchConversationAdapter.searchLetter : "
								+ mSearchConversationAdapter.searchLetter);

						// Rows whose key starts with a non-letter are held back and appended after
						// all letter groups.
						if (!Character.isLetter(searchKey)) {
							KinLog.v(TAG, " Add num to ngnConversationNumList : " + searchKey);
							mNgnConversationNumList.add(ngnConversation);
							continue;
						} else {
							if (mSearchConversationAdapter.prevSearchLetter
									.compareToIgnoreCase(mSearchConversationAdapter.searchLetter) != 0) {

								mSearchConversationAdapter.searchLetter.toUpperCase();

								mSearchConversationAdapter.prevSearchLetter = mSearchConversationAdapter.searchLetter;

								// The header copies the number and picture of the first entry in
								// its group.
								NgnConversations alphabetNgnConversation = new NgnConversations();
								alphabetNgnConversation.displayName = searchKey.toString();

								alphabetNgnConversation.number = ngnConversation.number;
								// isHeader 0 marks header rows here; entries get 2 in this list
								// and 1 in the search list.
								alphabetNgnConversation.isHeader = 0;
								alphabetNgnConversation.contactPicture = ngnConversation.contactPicture;

								elements.add(alphabetNgnConversation.displayName);
								mSearchConversationAdapter.add(alphabetNgnConversation);
							} else {
								// searchLetter is left empty for rows that do not start a new
								// group.
								mSearchConversationAdapter.searchLetter = "";
							}

							ngnConversation.isHeader = 2;
							ngnConversation.searchSnippet = "";

							ngnConversation.contactId = ngnConversation.contactId;
							ngnConversation.groupId = ngnConversation.groupId;
							// The full list uses one row colour; only the search list alternates.
							ngnConversation.rowColor = R.color.converstion_list_odd_bg;

							elements.add(ngnConversation.sortingKey);
							mSearchConversationAdapter.add(ngnConversation);
							j += 1;
						}
					}
				}
			}
		}
		// The "#" header is added only when at least one non-letter row exists. Its label goes
		// into elements, but the sortingKeys of its entries do not.
		if (mNgnConversationNumList.size() > 0) {
			KinLog.d(TAG, " size for ngnConversationNumList"
					+ mNgnConversationNumList.size());
			NgnConversations numNgnConversation = new NgnConversations();
			numNgnConversation.displayName = "#";
			numNgnConversation.isHeader = 0;

			KinLog.d(TAG, " Add numNgnConversation with searchSnippet : "
					+ numNgnConversation.searchSnippet);
			elements.add(numNgnConversation.displayName);
			mSearchConversationAdapter.add(numNgnConversation);
			Iterator<NgnConversations> mNgnConversationNumlistIter = mNgnConversationNumList
					.iterator();
			NgnConversations numNgnConversation1;
			while (mNgnConversationNumlistIter.hasNext()) {
				numNgnConversation1 = mNgnConversationNumlistIter.next();

				numNgnConversation1.isHeader = 2;
				numNgnConversation1.searchSnippet = "";
				numNgnConversation1.rowColor = R.color.converstion_list_odd_bg;
				mSearchConversationAdapter.add(numNgnConversation1);
				j += 1;
			}
		}
		KinLog.d(TAG, "Elements size = " + elements.size());
		// The index is passed to the adapter only when at least one label was collected.
		if(elements.size()>0){
			mSearchConversationAdapter.addIndex(elements);
		}
	}

	/**
	 * Clears the adapter and refills it with matches for searchText. A row matches if its
	 * upper-cased display name starts with the query, or contains a space followed by the query,
	 * i.e. a later word starts with it. Example: "jo" matches "John Smith" with snippet "jo" and
	 * "Mary Jones" with snippet " jo", but not "Major".
	 */
	private void displaySearchList(String searchText) {
		KinLog.d(TAG, "displaySearchList() searchText:" + searchText);
		searchCount = 0;
		mSearchConversationAdapter.clear();
		mSearchConversationAdapter.prevSearchLetter = "";
		if (mNgnConversationFilterList != null) {
			Iterator<NgnConversations> mNgnConversationListIter = mNgnConversationFilterList
					.iterator();
			NgnConversations ngnConversation;

			while (mNgnConversationListIter.hasNext()) {

				ngnConversation = mNgnConversationListIter.next();

				if (ngnConversation.contactId > 0 || ngnConversation.groupId > 0) {
					String startsWithStr = searchText;
					// The leading space limits the second test to the start of a later word.
					String containsStr = ' ' + searchText;
					boolean isDisplayAdded = false;

					if ((ngnConversation.displayName).toUpperCase()
							.startsWith(startsWithStr.toUpperCase())) {
						KinLog.v(TAG, "Displayname : "
								+ (ngnConversation.displayName).toUpperCase()
								+ " starts with : "
								+ startsWithStr.toUpperCase());
						isDisplayAdded = true;
						// Whichever string did not match is set to null, so the snippet choice
						// below can tell which test succeeded.
						containsStr = null;

					} else if ((ngnConversation.displayName).toUpperCase()
							.contains(containsStr.toUpperCase())) {
						KinLog.v(TAG, " Displayname : "
								+ ngnConversation.displayName + " contains : "
								+ containsStr.toUpperCase());
						isDisplayAdded = true;
						startsWithStr = null;
					}

					if (isDisplayAdded) {

						// Matching rows without a sortingKey are neither shown nor counted in
						// searchCount.
						if (ngnConversation.sortingKey != null && ngnConversation.sortingKey.length() > 0) {

							Character searchKey = ngnConversation.sortingKey.trim().charAt(0);

							mSearchConversationAdapter.searchLetter = searchKey.toString();
							if (mSearchConversationAdapter.prevSearchLetter
									.compareToIgnoreCase(mSearchConversationAdapter.searchLetter) != 0) {

								mSearchConversationAdapter.searchLetter.toUpperCase();
								mSearchConversationAdapter.prevSearchLetter = mSearchConversationAdapter.searchLetter;
								// Unlike full-list headers, this header carries only its letter,
								// with no number or picture.
								NgnConversations alphabetNgnConversation = new NgnConversations();

								alphabetNgnConversation.displayName = searchKey.toString();

								ngnConversation.isHeader = 0;
								mSearchConversationAdapter
										.add(alphabetNgnConversation);
							} else {
								mSearchConversationAdapter.searchLetter = "";
							}

							ngnConversation.isHeader = 1;

							// Alternates by matched-row count: the first match gets the even
							// colour, the second the odd one, and so on.
							if (searchCount % 2 == 0) {
								ngnConversation.rowColor = R.color.converstion_list_even_bg;
							} else {
								ngnConversation.rowColor = R.color.converstion_list_odd_bg;
							}

							if (containsStr == null) {

								ngnConversation.searchSnippet = startsWithStr;

							} else {

								ngnConversation.searchSnippet = containsStr;

							}

							searchCount++;
							ngnConversation.contactId = ngnConversation.contactId;
							ngnConversation.groupId = ngnConversation.groupId;
							mSearchConversationAdapter.add(ngnConversation);

						}
					}

				}

			}

			// With no matches the list is hidden and the empty view shown; otherwise the reverse.
			if (searchCount == 0) {
				TextView empty = (TextView) findViewById(R.id.empty);
				ListView searchDetailsList = (ListView) findViewById(R.id.search_list);
				searchDetailsList.setVisibility(View.GONE);
				empty.setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.empty).setVisibility(View.GONE);
				findViewById(R.id.search_list).setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Also runs right after onCreate, so the first full list is cleared and rebuilt here. Later it
	 * restores either the current search or the full list when the activity returns to the
	 * foreground.
	 */
	@Override
	protected void onResume() {
		KinLog.i(TAG, "onResume()");
		super.onResume();
		if (SearchString != null && SearchString.length() > 0) {
			displaySearchList(SearchString);
		} else {
			mSearchConversationAdapter.clear();
			displayFullList();
		}
		
	}

}
