/*
 * Shows favorite conversations in a list fragment backed by FavoritesConversationAdapter.
 * onViewCreated fills the adapter once with a direct ProviderUtil.getFavoriteConversations call.
 * Later refreshes come through the listener returned by getConversationListsRefreshListener, which
 * runs RefreshFavoritesTask to load favorites off the UI thread and swap them into the adapter. A
 * scroll listener records the first visible row on each scroll state change, and a refresh uses
 * that index to restore the list position while the fragment is visible.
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

public class FavoritesConversationFragment extends ListFragment {

	private static final String TAG = "SmartChat::FavoritesConversationFragment";
	/**
	 * First visible row saved by the scroll listener. It is read and written only on the UI
	 * thread, in onScrollStateChanged and onPostExecute.
	 */
	private int mSelectedListIndex = 0;

	/**
	 * Callback handed out through the getter below. Each call starts a new background reload.
	 */
	private ConversationLists.ConversationListsRefreshListener listener = new ConversationLists.ConversationListsRefreshListener() {
		@Override
		public void onRefreshConversations() {
			refreshFavoritesConversationListView();
		}
	};

	public ConversationLists.ConversationListsRefreshListener getConversationListsRefreshListener() {
		return listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KinLog.i(TAG, "onCreate()");

		/*
		 * Must indicate that this fragment would like to add items to the Options Menu
		 */
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		KinLog.i(TAG, "onCreateView()");
		View listLayout = inflater.inflate(R.layout.favorites_conversation_layout,
				container, false);
		return listLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		KinLog.i(TAG, "onViewCreated()");
		super.onViewCreated(view, savedInstanceState);

		FavoritesConversationAdapter mFavoritesConversationAdapter = new FavoritesConversationAdapter(
				getActivity(), getActivity().getSupportFragmentManager());

		getListView().setItemsCanFocus(true);
		getListView().setVerticalScrollBarEnabled(true);
		getListView().setScrollBarStyle(
				ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		getListView().setOnScrollListener(new ScrollListener());
		getListView().setFastScrollEnabled(false);

		// This first load runs on the calling thread, and a null result leaves the list empty.
		ArrayList<NgnConversations> mNgnConversation = ProviderUtil
				.getFavoriteConversations();

		if (mNgnConversation != null) {
			for (NgnConversations ngnConversation : mNgnConversation) {
				mFavoritesConversationAdapter.add(ngnConversation);
			}
		}
		
		setListAdapter(mFavoritesConversationAdapter);
	}

	void refreshFavoritesConversationListView() {
		KinLog.i(TAG, "refreshFavoritesConversationListView()");
		RefreshFavoritesTask task = new RefreshFavoritesTask();
		task.execute();
	}

	/**
	 * Loads favorites in doInBackground, and touches the adapter and views only in onPostExecute
	 * on the UI thread.
	 */
	class RefreshFavoritesTask extends
			AsyncTask<Void, Void, ArrayList<NgnConversations>> {
		@Override
		protected ArrayList<NgnConversations> doInBackground(Void... params) {
			KinLog.i(TAG, "Enter doInBackground: RefreshFavoritesTask()");

			ArrayList<NgnConversations> ngnConversation = ProviderUtil
					.getFavoriteConversations();

			return ngnConversation;
		}

		@Override
		protected void onPostExecute(ArrayList<NgnConversations> result) {
			KinLog.i(TAG, "Enter onPostExecute: RefreshFavoritesTask() mSelectedListIndex:"+mSelectedListIndex);

			FavoritesConversationAdapter mFavoritesConversationAdapter = ((FavoritesConversationAdapter)getListAdapter());
			// With no adapter set yet, a new one is made, unless the fragment no longer has an
			// activity, in which case the result is dropped.
			if(mFavoritesConversationAdapter == null){
				if(getActivity() == null) return;
				mFavoritesConversationAdapter = new FavoritesConversationAdapter(
						getActivity(), getActivity().getSupportFragmentManager());
			}
			// Clearing before refilling means the list shows exactly the loaded favorites, with
			// nothing left over from earlier loads.
			mFavoritesConversationAdapter.clear();
			for (NgnConversations ngnConversation : result) {
				mFavoritesConversationAdapter.add(ngnConversation);
			}
			setListAdapter(mFavoritesConversationAdapter);
			// The position is restored only while the fragment is visible, when its list view
			// exists.
			if(isVisible()){
				KinLog.i(TAG, "isVisible setSelection to : "+getSelectedListIndex(getListView()) );
			setSelection(getSelectedListIndex(getListView()));
			} else {
				KinLog.i(TAG, "isVisible FALSE skipping selection ");
			}
			// Notifies the adapter after the refill; this relies on the adapter set just above.
			refreshFavoriteListOnDataChange();
			
			super.onPostExecute(result);
		}
	}
	
	public void refreshFavoriteListOnDataChange(){
		KinLog.d(TAG,"refreshFavoriteListOnDataChange");
		// Casts the current list adapter, so an adapter of this type, as set by onViewCreated or
		// onPostExecute, must already be in place.
		FavoritesConversationAdapter mFavoritesConversationAdapter = (FavoritesConversationAdapter) getListAdapter();

			mFavoritesConversationAdapter.notifyDataSetChanged();
	}

	// adjust scroll list
	private int getSelectedListIndex(ListView listview) {
		
		// Falls back to row 0 for a null list or a saved index beyond the list. For example, index
		// 5 with 3 rows gives 0, while index 2 with 3 rows gives 2.
		if (listview!=null && listview.getCount()>mSelectedListIndex)
		return mSelectedListIndex;
		else return 0;
	}

	// remember the first visible position
	private void initSelectedListIndex(AbsListView listView
			 ) {
		// Taken on every scroll state change, including when scrolling stops, so the index
		// reflects where the user left the list.
		mSelectedListIndex = listView.getFirstVisiblePosition();

	}
	
	// Listen scroll event
	private class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Nothing is tracked per scroll frame; only the state changes below update the saved
			// index.
			KinLog.i(TAG, "onScroll()");

		}

		@Override
		public void onScrollStateChanged(AbsListView listView,
				int scrollState) {
			initSelectedListIndex(listView);

			KinLog.i(TAG, "onScrollStateChanged() :: mSelectedListIndex : "
					+ mSelectedListIndex);

		}
	}

}
