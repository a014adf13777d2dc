/*
 * Shows every conversation in a list grouped under letter headers, with entries whose key starts
 * with a non-letter collected under a trailing "#" section. onViewCreated and RefreshAllTask both
 * fetch conversations from ProviderUtil and pass them to listUpdate. listUpdate clears the
 * adapter, inserts header rows, assigns alternating row colours and installs the adapter on the
 * list. A refresh starts from the listener returned by getConversationListsRefreshListener and
 * loads data off the main thread. When the load finishes, the task restores the scroll position
 * that ScrollListener recorded in mSelectedListIndex.
 */
package com.sellalor.wificall.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.provider.ProviderUtil;

import java.util.ArrayList;

public class AllConversationFragment extends ListFragment {
	
	private static final String TAG = "SmartChat::AllConversationFragment";	
	
	/**
	 * First visible row captured at the last scroll-state change; it is restored after a
	 * background refresh if it is still within the list's count.
	 */
	private int mSelectedListIndex = 0;
	
	public ConversationLists.ConversationListsRefreshListener getConversationListsRefreshListener(){
		return listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KinLog.i(TAG, "onCreate()");
		setHasOptionsMenu(true);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		KinLog.i(TAG, "onCreateView()");
		View listLayout = inflater.inflate(R.layout.all_conversation_layout, container, false);
		return listLayout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		KinLog.i(TAG, "onViewCreated()");
		super.onViewCreated(view, savedInstanceState);

		// A new adapter is built each time the view is created; getListAdapter stays null until
		// listUpdate installs it with setListAdapter.
		AllConversationAdapter mAllConversationAdapter = new AllConversationAdapter(getActivity(), 
				getActivity().getLayoutInflater(), getActivity().getSupportFragmentManager());
		getListView().setItemsCanFocus(true);
		getListView().setOnScrollListener(new ScrollListener());
		getListView().setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		getListView().setTextFilterEnabled(true);
		getListView().setFastScrollAlwaysVisible(true);
		getListView().setVerticalScrollBarEnabled(true);
	    
	    // The first load runs synchronously on the UI thread; later reloads go through
	    // RefreshAllTask instead.
	    ArrayList<NgnConversations> mNgnConversation = ProviderUtil.getAllConversations(false);
		if (mNgnConversation != null) {
			listUpdate(mNgnConversation, mAllConversationAdapter);
		}
	}
	
	/**
	 * Starts a background load; the result is applied in RefreshAllTask.onPostExecute.
	 */
	void refreshAllConversationListView() {
		KinLog.i(TAG, "refreshAllConversationListView()");
		RefreshAllTask mRefreshAllTask = new RefreshAllTask();
		mRefreshAllTask.execute();
	}
	
	public void refreshAllListOnDataChange() {
		KinLog.d(TAG, "refreshAllListOnDataChange");
		// Expects listUpdate to have installed an adapter already; before that getListAdapter
		// returns null.
		AllConversationAdapter mAllConversationAdapter = (AllConversationAdapter) getListAdapter();
		mAllConversationAdapter.notifyDataSetChanged();
	}
	
	private ConversationLists.ConversationListsRefreshListener listener = new ConversationLists.ConversationListsRefreshListener() {
		@Override
		public void onRefreshConversations() {
			refreshAllConversationListView();
		}
	};
	
	/**
	 * Builds the sectioned list from input ordered by sortingKey; a new header is added only when
	 * the first letter differs from the previous one, so unordered input gives repeated headers.
	 * isHeader 0 marks a header row and 2 a conversation row. Example: keys "Anna", "alex", "Bob",
	 * "5551" give header A, Anna, alex, header B, Bob, header #, 5551, with positions 0, 1, 2, 3,
	 * so the stripes alternate even, odd, even, odd and skip the headers.
	 */
	private void listUpdate(ArrayList<NgnConversations> mNgnConversation, AllConversationAdapter mAllConversationAdapter) {
		KinLog.i(TAG, " Enter listUpdate");
		ArrayList<NgnConversations> ngnConversationNumList = new ArrayList<NgnConversations>();
		ArrayList<String> elements = new ArrayList<String>();
		String prevSearchLetter = "";
		int position = 0;
		mAllConversationAdapter.clear();
		
		for (NgnConversations ngnConversation : mNgnConversation) {
			// Entries with a null or blank key are dropped and do not count toward position.
			if (ngnConversation.sortingKey == null || ngnConversation.sortingKey.trim().length() <= 0) {
				continue;
			}
			
			char searchChar = ngnConversation.sortingKey.trim().charAt(0);
			ngnConversation.isHeader = 2;
			
			String searchLetter = String.valueOf(searchChar);
			
			// Digits, symbols and other non-letters are held back and appended after all letter
			// sections.
			if (!Character.isLetter(searchChar)) {
				KinLog.d(TAG, " Add num to ngnConversationNumList : " + searchChar);
				ngnConversationNumList.add(ngnConversation);
				continue;
			}
			
			// The compare ignores case, so "a" and "A" share a section; the stored previous letter
			// is upper-cased.
			if (prevSearchLetter.compareToIgnoreCase(searchLetter) != 0) {
				searchLetter = searchLetter.toUpperCase();
				prevSearchLetter = searchLetter;
				
				NgnConversations alphabetNgnConversation = new NgnConversations();
				alphabetNgnConversation.searchSnippet = String.valueOf(searchChar);
				alphabetNgnConversation.isHeader = 0;
				elements.add(alphabetNgnConversation.searchSnippet);
				mAllConversationAdapter.add(alphabetNgnConversation);
			} else {
				ngnConversation.isHeader = 2;
			}
			
			// position counts only conversation rows, so header rows do not break the even/odd
			// striping.
			if ((position % 2) == 0) {
				ngnConversation.rowColor = R.color.converstion_list_even_bg;
			} else {
				ngnConversation.rowColor = R.color.converstion_list_odd_bg;
			}
			
			elements.add(ngnConversation.sortingKey);

			mAllConversationAdapter.add(ngnConversation);
			
			++position;
		}
		
		// The "#" section continues the same position counter, so striping stays continuous across
		// it. Only its header snippet, not its conversation keys, goes into elements.
		if (ngnConversationNumList.size() > 0) {
			KinLog.d(TAG, " size for ngnConversationNumList" + ngnConversationNumList.size());
			NgnConversations numNgnConversation = new NgnConversations();
			numNgnConversation.searchSnippet = "#";
			numNgnConversation.isHeader = 0;
			
			KinLog.d(TAG, " Add numNgnConversation with searchSnippet : " + numNgnConversation.searchSnippet);
			
			elements.add(numNgnConversation.searchSnippet);
			mAllConversationAdapter.add(numNgnConversation);
	
			for (NgnConversations ngnConversation : ngnConversationNumList) {
				ngnConversation.isHeader = 2;
				if ((position % 2) == 0) {
					ngnConversation.rowColor = R.color.converstion_list_even_bg;
				} else {
					ngnConversation.rowColor = R.color.converstion_list_odd_bg;
				}
				
				mAllConversationAdapter.add(ngnConversation);
				
				++position;
			}
		}
		
		KinLog.d(TAG, "refreshAllConversationListView elements size = " + elements.size());
		
		// addIndex is skipped when elements is empty, for example when every key was null or
		// blank.
		if (elements.size() > 0) {
			mAllConversationAdapter.addIndex(elements);
		}
        
		// Installing the adapter here is what makes getListAdapter non-null for later refreshes.
		setListAdapter(mAllConversationAdapter);
	}
	
	/**
	 * Falls back to 0 when the saved index is no longer inside the list, for example a saved 12
	 * with only 5 rows after a refresh.
	 */
	private int getSelectedListIndex(ListView listView) {
		if (listView != null && listView.getCount() > mSelectedListIndex) {
			return mSelectedListIndex;
		}
		return 0;
	}
	
	private void initSelectedListIndex(AbsListView view) {
		mSelectedListIndex = view.getFirstVisiblePosition();
	}
	
	/**
	 * Reads conversations on a worker thread and applies them on the UI thread.
	 */
	class RefreshAllTask extends AsyncTask<Void, Void, ArrayList<NgnConversations>>{
		@Override
		protected ArrayList<NgnConversations> doInBackground(Void... zero) {
			KinLog.i(TAG, "Enter doInBackground: RefreshAllTask()");
			return ProviderUtil.getAllConversations(false);
		}
		
		@Override
		protected void onPostExecute(ArrayList<NgnConversations> result) {
			KinLog.i(TAG, "Enter onPostExecute: RefreshAllTask()");
			AllConversationAdapter mAllConversationAdapter = (AllConversationAdapter)getListAdapter();
			// The adapter is null if the list was never populated. If the fragment is detached,
			// getActivity returns null and the result is dropped.
			if (mAllConversationAdapter == null) {
				if (getActivity() == null) {
					return;
				}

				mAllConversationAdapter = new AllConversationAdapter(getActivity(), getActivity().getLayoutInflater(), 
						getActivity().getSupportFragmentManager());
			}
			ArrayList<NgnConversations> mNgnConversations = result;
			if (mNgnConversations != null) {
				listUpdate(mNgnConversations, mAllConversationAdapter);
			}
			// The saved selection is restored only while the fragment is visible.
			if (AllConversationFragment.this.isVisible()) {
				KinLog.i(TAG, "isVisible setSelection to : "+getSelectedListIndex(getListView()));
				setSelection(getSelectedListIndex(getListView()));
            } else {
            	KinLog.i(TAG, "isVisible FALSE skipping selection");
            }
			refreshAllListOnDataChange();
			super.onPostExecute(result);
		}
	};
	
	private class ScrollListener implements AbsListView.OnScrollListener {
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			KinLog.i(TAG, "onScroll()");
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int arg1) {
			// Recording on every scroll-state change keeps mSelectedListIndex at the latest first
			// visible row for the next refresh.
			initSelectedListIndex(view);
			KinLog.i(TAG, "onScrollStateChanged() :: mSelectedListIndex :" + mSelectedListIndex);
		}
	}
}
