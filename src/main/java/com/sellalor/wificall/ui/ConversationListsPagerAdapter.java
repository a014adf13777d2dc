package com.sellalor.wificall.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * The tabs of ConversationLists (Recents, People, Favorites, Groups) in its ConversationListsViewPager. The Recents
 * page is ConversationLists' own list, which its layout puts in the pager; the others are the list fragments, whose
 * refresh listeners ConversationLists calls.
 */
class ConversationListsPagerAdapter extends FragmentPagerAdapter implements View.OnClickListener {

	private final ViewPager mPager;
	private final ViewGroup mTabs;
	private final View mRecents;
	private final Fragment[] mLists;
	final ConversationLists.ConversationListsRefreshListener[] listeners;

	ConversationListsPagerAdapter(FragmentActivity activity, ViewPager pager, ViewGroup tabs) {
		super(activity.getSupportFragmentManager());
		mPager = pager;
		mTabs = tabs;
		mRecents = pager.getChildAt(0);
		AllConversationFragment people = new AllConversationFragment();
		FavoritesConversationFragment favorites = new FavoritesConversationFragment();
		GroupsConversationFragment groups = new GroupsConversationFragment();
		mLists = new Fragment[] { null, people, favorites, groups };
		listeners = new ConversationLists.ConversationListsRefreshListener[] {
				people.getConversationListsRefreshListener(),
				favorites.getConversationListsRefreshListener(),
				groups.getConversationListsRefreshListener() };

		// Every page stays, so each list is there to be refreshed.
		pager.setOffscreenPageLimit(mLists.length - 1);
		pager.setAdapter(this);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < mTabs.getChildCount(); i++) {
					mTabs.getChildAt(i).setSelected(i == position);
				}
			}
		});
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabs.getChildAt(i).setOnClickListener(this);
		}
		tabs.getChildAt(0).setSelected(true);
	}

	@Override
	public void onClick(View tab) {
		mPager.setCurrentItem(mTabs.indexOfChild(tab));
	}

	@Override
	public int getCount() {
		return mLists.length;
	}

	@Override
	public Fragment getItem(int position) {
		return mLists[position];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return position == 0 ? mRecents : super.instantiateItem(container, position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (position > 0) {
			super.destroyItem(container, position, object);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object || (object instanceof Fragment && super.isViewFromObject(view, object));
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		if (position > 0) {
			super.setPrimaryItem(container, position, object);
		}
	}
}
