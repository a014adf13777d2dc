/*
 * Shows the recent conversations as a list and reloads them when told to. onViewCreated fills a
 * new RecentsConversationAdapter from ProviderUtil on the main thread. Later refreshes come
 * through the listener that getConversationListsRefreshListener hands out: each one starts a
 * RefreshRecentsTask. That task reads the conversations in the background, then refills the
 * current adapter, restores the row position saved by the scroll listener and notifies the
 * adapter. mSelectedListIndex is shared state: ScrollListener writes it and the task reads it.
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
import java.util.List;

public class RecentsConversationFragment extends ListFragment {

	private static final String TAG = "SmartChat::RecentsConversationFragment";
	/**
	 * First visible row, captured whenever the scroll state changes and restored after a refresh;
	 * it stays 0 until the user scrolls.
	 */
	private int mSelectedListIndex = 0;

	/**
	 * called from outer class to get the instance of the callback
	 * implementation
	 * 
	 */
	public ConversationLists.ConversationListsRefreshListener getConversationListsRefreshListener() {
		// Outer code holds this callback so that message updates trigger
		// refreshRecentsConversationListView.
		return listener;
	}

	/**
	 * implemented callback method to refresh list of conversation once the list
	 * of messages are being updated
	 */
	private ConversationLists.ConversationListsRefreshListener listener = new ConversationLists.ConversationListsRefreshListener() {

		@Override
		public void onRefreshConversations() {
			// Each callback starts a separate background reload, so overlapping updates run
			// separate tasks.
			refreshRecentsConversationListView();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KinLog.i(TAG, "onCreate()");

		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		KinLog.i(TAG, "onCreateView()");

		// attachToRoot is false because the fragment manager attaches the returned view;
		// getListView later needs the layout to contain a ListView with the id android.R.id.list.
		View listLayout = inflater.inflate(R.layout.recents_conversation_layout,
				container, false);

		return listLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		KinLog.i(TAG, "onViewCreated()");
		super.onViewCreated(view, savedInstanceState);

		// Allocate the adapter and data array
		RecentsConversationAdapter mRecentsConversationAdapter = new RecentsConversationAdapter(
				getActivity(), getActivity().getLayoutInflater(),
				getActivity().getSupportFragmentManager());

		getListView().setItemsCanFocus(true);
		getListView().setVerticalScrollBarEnabled(true);
		getListView().setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
		getListView().setOnScrollListener(new ScrollListener());
		getListView().setFastScrollEnabled(false);

		// Get the conversation info
		List<NgnConversations> mNgnConversation;
		// This first load runs on the main thread, unlike later refreshes; a null result just
		// leaves the adapter empty.
		mNgnConversation = ProviderUtil.getRecentConversations();

		if ((mNgnConversation != null)) {

			for (NgnConversations ngnConversation : mNgnConversation) {
				mRecentsConversationAdapter.add(ngnConversation);

			}
		}

		// Show the Recents conversation view in List
		setListAdapter(mRecentsConversationAdapter);

	}

	void refreshRecentsConversationListView() {
		KinLog.i(TAG, "refreshRecentsConversationListView()");
		// An AsyncTask instance can run only once, so every refresh builds a new task.
		RefreshRecentsTask task = new RefreshRecentsTask();

		task.execute();
	}

	class RefreshRecentsTask extends
			AsyncTask<Void, Void, ArrayList<NgnConversations>> {

		@Override
		protected ArrayList<NgnConversations> doInBackground(Void... params) {

			KinLog.i(TAG, "Enter doInBackground: RefreshRecentsTask()");

			ArrayList<NgnConversations> recentConversations = ProviderUtil
					.getRecentConversations();

			return recentConversations;
		}

		@Override
		protected void onPostExecute(ArrayList<NgnConversations> result) {
			KinLog.i(TAG, "Enter onPostExecute: RefreshRecentsTask()");

			// The adapter can be null if no view was created yet; if the fragment is also detached
			// (no activity), the reloaded data is dropped.
			RecentsConversationAdapter mRecentsConversationAdapter = (RecentsConversationAdapter) getListAdapter();
			if (mRecentsConversationAdapter == null) {
				if (getActivity() == null) {
					return;
				}
				mRecentsConversationAdapter = new RecentsConversationAdapter(
						getActivity(), getActivity().getLayoutInflater(),
						getActivity().getSupportFragmentManager());
			}

			// Clearing first makes the refresh replace the rows instead of appending to them.
			mRecentsConversationAdapter.clear();

			for (NgnConversations ngnConversation : result) {
				mRecentsConversationAdapter.add(ngnConversation);
			}

			setListAdapter(mRecentsConversationAdapter);

			// getSelectedListIndex falls back to 0 when the saved index no longer fits. For
			// example, a saved index of 12 with only 10 rows selects row 0.
			if (RecentsConversationFragment.this.isVisible()) {
				KinLog.i(TAG, "isVisible setSelection to : "
						+ getSelectedListIndex(getListView()));
				RecentsConversationFragment.this
						.setSelection(getSelectedListIndex(getListView()));
			} else {
				KinLog.i(TAG, "isVisible FALSE skipping selection");
			}

			refreshRecentListOnDataChange();

			super.onPostExecute(result);
		}

	}

	public void refreshRecentListOnDataChange() {
		KinLog.d(TAG, "refreshRecentListOnDataChange");
		RecentsConversationAdapter mRecentsConversationAdapter = (RecentsConversationAdapter) getListAdapter();
		mRecentsConversationAdapter.notifyDataSetChanged();
	}

	private int getSelectedListIndex(ListView listView) {
		// The stored index is used only if it is a valid row: with 5 rows, index 4 is kept and
		// index 5 becomes 0; a null list also gives 0.
		return (listView != null && listView.getCount() > mSelectedListIndex) ? mSelectedListIndex
				: 0;
	}

	private class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Only logs; the saved index changes on scroll-state transitions, not on every scroll
			// frame.
			KinLog.i(TAG, "onScrollStateChanged()");

		}

		@Override
		public void onScrollStateChanged(AbsListView listView, int arg1) {

			initSelectedListIndex(listView);
			KinLog.i(TAG, "onScrollStateChanged() :: mSelectedListIndex: "
					+ mSelectedListIndex);
		}

	}

	private void initSelectedListIndex(AbsListView listView) {

		// Saves the top visible row so a later refresh can scroll back to it.
		mSelectedListIndex = listView.getFirstVisiblePosition();
	}

}
