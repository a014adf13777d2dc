/*
 * Shows group conversations from the NgnEngine cache service in a list. onViewCreated fills a
 * GroupsConversationAdapter once from the cache. Later refreshes come through the listener
 * returned by getConversationListsRefreshListener, which starts RefreshGroupsConversationTask to
 * read the cache off the main thread and repopulate the adapter on it. A scroll listener records
 * the first visible row in mSelectedListIndex, and each refresh restores that position while the
 * fragment is visible.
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
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.services.INgnCacheService;

import java.util.ArrayList;

public class GroupsConversationFragment extends ListFragment {
    public static final String TAG = "SmartChat::GroupConversationFragment";

    /**
     * Built in the constructor so the owner can register it before the view exists; each callback
     * starts a fresh background refresh.
     */
    private ConversationLists.ConversationListsRefreshListener listener;
    /**
     * First visible row, saved when the scroll state changes; read back through
     * getSelectedListIndex, which falls back to 0.
     */
    private int mSelectedListIndex = 0;

    public GroupsConversationFragment() {
        listener = new ConversationLists.ConversationListsRefreshListener() {
            @Override
            public void onRefreshConversations() {
                refreshGroupsConversationListView();
            }
        };
    }

    public ConversationLists.ConversationListsRefreshListener getConversationListsRefreshListener() {
        return this.listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KinLog.i(TAG,"onCreate()");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        KinLog.i(TAG,"onCreateView()");
        View listLayout = inflater.inflate(R.layout.groups_conversation_layout, container, false);
        return listLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        KinLog.i(TAG,"onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        GroupsConversationAdapter mGroupsConversationAdapter = new GroupsConversationAdapter(getActivity(), getActivity().getLayoutInflater(), getFragmentManager());
        getListView().setItemsCanFocus(true);
        getListView().setVerticalScrollBarEnabled(true);
        getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        getListView().setOnScrollListener(new ScrollListener());
        getListView().setFastScrollEnabled(false);

        // The cache may return null; then the adapter is still set, with no items, so a later
        // refresh finds an adapter to reuse.
        INgnCacheService cacheService = NgnEngine.getInstance().getCacheService();
        ArrayList<NgnConversations> mNgnConversation = cacheService.getGroupConversations();
        //if conversation groups available add it else adapter will be empty

        if (mNgnConversation != null) {
            KinLog.d(TAG, "mNgnConversation.size() : " + mNgnConversation.size());

            for (NgnConversations ngnConversation : mNgnConversation) {
                mGroupsConversationAdapter.add(ngnConversation);
            }
        }
        setListAdapter(mGroupsConversationAdapter);
    }

    void refreshGroupsConversationListView() {
        KinLog.i(TAG,"refreshGroupsConversationListView()");
        // AsyncTask.execute can run only once per instance, so each refresh creates a new task.
        RefreshGroupsConversationTask newTask = new RefreshGroupsConversationTask();
        newTask.execute();
    }

    public void refreshGroupsListOnDataChange() {
        KinLog.d(TAG, "refreshGroupsListOnDataChange");
        ((GroupsConversationAdapter) getListAdapter()).notifyDataSetChanged();

    }

    /**
     * doInBackground reads the cache off the main thread; onPostExecute runs on the main thread
     * and so may touch the adapter and the list.
     */
    class RefreshGroupsConversationTask extends AsyncTask<Void, Void, ArrayList<NgnConversations>> {

        @Override
        protected ArrayList<NgnConversations> doInBackground(Void... voids) {
            KinLog.d(TAG, "doInBackground RefreshGroupsCpnversationTask");
            ArrayList<NgnConversations> mNgnConversation = NgnEngine.getInstance().getCacheService().getGroupConversations();
            return mNgnConversation;
        }

        @Override
        protected void onPostExecute(ArrayList<NgnConversations> result) {
            KinLog.d(TAG, "onPostExecute RefreshGroupsCpnversationTask");
            GroupsConversationAdapter mGroupsConversationAdapter = (GroupsConversationAdapter) getListAdapter();
            // Covers a refresh that finishes before onViewCreated set an adapter; if the fragment
            // is already detached there is no activity to build one from, so the result is
            // dropped.
            if (mGroupsConversationAdapter == null) {
                if (getActivity() == null)
                    return;
                mGroupsConversationAdapter = new GroupsConversationAdapter(getActivity(), getActivity().getLayoutInflater(), getFragmentManager());
            }

            // A null result leaves the current rows in place; a non-null one, even an empty one,
            // replaces all of them.
            if (result != null) {
                mGroupsConversationAdapter.clear();

                for (NgnConversations ngnConversation : result) {
                    mGroupsConversationAdapter.add(ngnConversation);
                }
            } else {
                KinLog.w(TAG, "result == null");
            }
            setListAdapter(mGroupsConversationAdapter);
            // Selection is restored only while the fragment is visible; getSelectedListIndex
            // checks the saved index against the new row count.
            if (isVisible()) {
                KinLog.i(TAG, "isVisible setSelection to : " + getSelectedListIndex(getListView()));
                setSelection(getSelectedListIndex(getListView()));
            } else {
                KinLog.i(TAG, "isVisible FALSE skipping selection ");
            }
            refreshGroupsListOnDataChange();
            super.onPostExecute(result);
        }
    }


    private class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Runs on every scroll frame and only logs; the index is saved in onScrollStateChanged
            // instead.
            KinLog.i(TAG,"onScrollStateChanged()");
        }

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            initSelectedListIndex(absListView);
            KinLog.i(TAG,"onScrollStateChanged() :: mSelectedListIndex: "+mSelectedListIndex);
        }
    }

    /**
     * Returns the saved index only when it is below the list's row count, otherwise 0. For
     * example, a saved 7 with 5 rows gives 0 and a saved 3 with 5 rows gives 3; a null list also
     * gives 0.
     */
    private int getSelectedListIndex(ListView listview) {
        if (listview != null && listview.getCount() > mSelectedListIndex) {
            return mSelectedListIndex;
        }
        return 0;
    }

    private void initSelectedListIndex(AbsListView listview) {
        mSelectedListIndex = listview.getFirstVisiblePosition();
    }

}
