/*
 * Holds in memory the stored conversations, the groups and an index of group ids by member count,
 * and hands sorted views of them to the screens. load reads every group, then every conversation,
 * from the database and completes each conversation through decorate. Many getters run
 * ensureLoaded first, so first use triggers the load. A reported change is applied by dropping the
 * affected conversations and reading them again by group id or number; changed then republishes
 * the list newest first and broadcasts ACTION_CACHE_UPDATE. State is guarded by this object's
 * monitor, and where a list's own lock is also held, this monitor is taken first.
 */
package com.selnevan.ello.ngn.services.impl;

import android.content.Intent;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnConversationEvent;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnGroupInfo;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.NgnSortingKeyDetail;
import com.selnevan.ello.ngn.services.INgnCacheService;
import com.selnevan.ello.ngn.services.INgnContactService;
import com.selnevan.ello.ngn.services.INgnDatabaseService;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.ngn.utils.NgnObservableList;
import com.selnevan.ello.provider.ProviderConstants.Conversations;
import com.selnevan.ello.provider.ProviderConstants.GroupInfo;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * In-memory copy of the stored conversations and groups, and the sorted contacts. Loaded from the
 * database on first use; the database service and the screens report their changes here.
 */
public class NgnCacheService implements INgnCacheService {
	private static final String TAG = "SmartChat:NgnCacheService";

	/** As many conversations as the provider's recent-conversations query returns. */
	private static final int RECENT_LIMIT = 20;

	/**
	 * True from the end of a completed load until stop. While false, event updates return early
	 * and the next ensureLoaded reads everything from the database instead.
	 */
	private boolean mReady;
	/**
	 * True only while load runs. load decorates conversations, decorate calls group, and group
	 * calls ensureLoaded; this flag stops that chain from starting a second load inside the first.
	 */
	private boolean mLoading;
	/**
	 * Unsorted; getters and publish sort copies of it. One-to-one conversations (groupId <= 0) and
	 * group conversations (groupId > 0) are kept together.
	 */
	private final ArrayList<NgnConversations> mConversations = new ArrayList<NgnConversations>();
	/**
	 * Group id to group. Each group here is also listed in mMemberCountCache under its current
	 * member count, so every change to a group's memberInfoMap is wrapped in countMembers(false)
	 * before and countMembers(true) after.
	 */
	private final HashMap<Integer, NgnGroupInfo> mGroupCache = new HashMap<Integer, NgnGroupInfo>();
	/** Member count to the ids of the groups having that many members. */
	private final HashMap<Integer, HashSet<Integer>> mMemberCountCache = new HashMap<Integer, HashSet<Integer>>();
	/**
	 * null means stale: getSortedContactCache asks the contact service again on the next read.
	 */
	private List<NgnContact> mSortedContacts;
	/**
	 * The last favourites list built; set to null by any change that could alter it, so
	 * getFavConversationsCache rebuilds it.
	 */
	private ArrayList<NgnConversations> mFavConversations;
	/**
	 * The list the screens watch, given through setConversationCache; until then publish does
	 * nothing.
	 */
	private NgnObservableList<NgnConversations> mObservableConversations;

	/**
	 * Descending by timestamp: for 5 and 9, the conversation at 9 comes first.
	 */
	private static final Comparator<NgnConversations> NEWEST_FIRST = new Comparator<NgnConversations>() {
		@Override
		public int compare(NgnConversations lhs, NgnConversations rhs) {
			return Long.valueOf(rhs.timestamp).compareTo(Long.valueOf(lhs.timestamp));
		}
	};

	/**
	 * Case-insensitive by sorting key, with a null key read as empty so it sorts before any named
	 * one, e.g. null, "bob", "Carl".
	 */
	private static final Comparator<NgnConversations> BY_SORTING_KEY = new Comparator<NgnConversations>() {
		@Override
		public int compare(NgnConversations lhs, NgnConversations rhs) {
			String left = lhs.sortingKey == null ? "" : lhs.sortingKey;
			String right = rhs.sortingKey == null ? "" : rhs.sortingKey;
			return left.compareToIgnoreCase(right);
		}
	};

	public NgnCacheService() {
	}

	/**
	 * Nothing is read here; the cache fills on first use through ensureLoaded or an explicit load.
	 */
	@Override
	public boolean start() {
		KinLog.i(TAG, "starting...");
		return true;
	}

	/**
	 * Empties the cache; mObservableConversations stays attached and keeps its last contents until
	 * the next publish.
	 */
	@Override
	public synchronized boolean stop() {
		KinLog.i(TAG, "stopping...");
		mConversations.clear();
		mGroupCache.clear();
		mMemberCountCache.clear();
		mSortedContacts = null;
		mFavConversations = null;
		mReady = false;
		return true;
	}

	@Override
	public synchronized boolean load() {
		KinLog.i(TAG, "Enter load");
		// Set before decorate runs, so group does not start a nested load.
		mLoading = true;
		mGroupCache.clear();
		// Groups are read before conversations so decorate finds each group in mGroupCache rather
		// than reading it from the database one at a time through group.
		mGroupCache.putAll(NgnDatabaseService.readGroups(null, null));
		mMemberCountCache.clear();
		// The index is built from scratch, one entry per group under its member count.
		for (NgnGroupInfo group : mGroupCache.values()) {
			countMembers(group, true);
		}
		mConversations.clear();
		for (NgnConversations conversation : NgnDatabaseService.readConversations(null, null)) {
			mConversations.add(decorate(conversation));
		}
		// Favourites depend on the conversations just read, so they are rebuilt on demand.
		mFavConversations = null;
		mLoading = false;
		mReady = true;
		publish();
		KinLog.i(TAG, "Exit load groups: " + mGroupCache.size() + " conversations: " + mConversations.size());
		return true;
	}

	@Override
	public boolean isReady() {
		return mReady;
	}

	@Override
	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * Loads when asked to or when not loaded yet, then returns a new list sorted by sorting key;
	 * the conversation objects in it are the cached ones.
	 */
	@Override
	public synchronized ArrayList<NgnConversations> getAllConversations(boolean forceRefresh) {
		if (forceRefresh || !mReady) {
			load();
		}
		ArrayList<NgnConversations> all = new ArrayList<NgnConversations>(mConversations);
		Collections.sort(all, BY_SORTING_KEY);
		return all;
	}

	/**
	 * The favourite contacts and groups, each with its conversation's newest event when there is
	 * one, by sorting key.
	 */
	@Override
	public synchronized ArrayList<NgnConversations> getFavoriteConversations() {
		ensureLoaded();
		ArrayList<NgnConversations> favorites = new ArrayList<NgnConversations>();
		INgnContactService contactService = contacts();
		// Without a ready contact service, only favourite groups are returned.
		if (contactService.isReady()) {
			HashMap<Integer, Integer> stored = NgnDatabaseService.storedFavorites();
			NgnObservableList<NgnContact> contactList = contactService.getObservableContacts();
			// The contact list's lock is held while iterating, inside this object's lock.
			synchronized (contactList) {
				for (NgnContact contact : contactList.getList()) {
					Integer favorite = stored.get(contact.getId());
					// A favourite state stored in the database overrides the contact's own flag: a
					// contact flagged 1 but stored as 0 is skipped, and one flagged 0 but stored
					// as 1 is kept.
					if ((favorite == null ? contact.getFavorite() : favorite) != 1) {
						continue;
					}
					// A contact may have conversations under several numbers; the one with the
					// latest timestamp stands for it. Without any, a decorated placeholder that is
					// not added to the cache is used.
					NgnConversations conversation = newestOfContact(contact.getId());
					if (conversation == null) {
						conversation = new NgnConversations();
						conversation.contactId = contact.getId();
						conversation.number = contact.getPrimaryNumber();
						decorate(conversation);
					}
					favorites.add(conversation);
				}
			}
		}
		// Includes groups that have no conversation yet.
		for (NgnConversations group : groupConversations()) {
			if (group.isFavorite) {
				favorites.add(group);
			}
		}
		Collections.sort(favorites, BY_SORTING_KEY);
		// Kept for getFavConversationsCache; the caller gets a separate list.
		mFavConversations = favorites;
		return new ArrayList<NgnConversations>(favorites);
	}

	@Override
	public synchronized ArrayList<NgnConversations> getFavConversationsCache() {
		// Rebuilt after any change that set it to null.
		if (mFavConversations == null) {
			return getFavoriteConversations();
		}
		return new ArrayList<NgnConversations>(mFavConversations);
	}

	@Override
	public synchronized ArrayList<NgnConversations> getRecentConversations() {
		ensureLoaded();
		ArrayList<NgnConversations> recents = new ArrayList<NgnConversations>(mConversations);
		Collections.sort(recents, NEWEST_FIRST);
		// After the newest-first sort the tail holds the oldest, so trimming from the end keeps
		// the RECENT_LIMIT newest; e.g. 25 conversations leave 20.
		while (recents.size() > RECENT_LIMIT) {
			recents.remove(recents.size() - 1);
		}
		return recents;
	}

	/**
	 * Every group, newest conversation first; groups without events follow by name.
	 */
	@Override
	public synchronized ArrayList<NgnConversations> getGroupConversations() {
		ensureLoaded();
		ArrayList<NgnConversations> groups = groupConversations();
		// Collections.sort is stable, so sorting by key first and then by time leaves groups with
		// equal timestamps in name order: A (0), B (0), C (7) becomes C, A, B.
		Collections.sort(groups, BY_SORTING_KEY);
		Collections.sort(groups, NEWEST_FIRST);
		return groups;
	}

	@Override
	public synchronized void updateFavoriteUnfavoriteToCache(int groupId, boolean fav) {
		// Only the cache changes here; the database is not written.
		NgnGroupInfo group = mGroupCache.get(groupId);
		if (group != null) {
			group.favorite = fav ? 1 : 0;
		}
		for (NgnConversations conversation : mConversations) {
			if (conversation.groupId == groupId) {
				conversation.isFavorite = fav;
			}
		}
		mFavConversations = null;
		changed(false);
	}

	@Override
	public void markAllEventForGrpAsRead(int grpId) {
		// The database is written outside this object's lock, then the group's conversation is
		// read again under it.
		database().markAllEventForGrpAsRead(grpId);
		synchronized (this) {
			refreshGroup(grpId);
			changed(true);
		}
	}

	/**
	 * Marks the group's conversation (grpId > 0) or the number's read, in the database and here.
	 */
	@Override
	public void markAllAsRead(int grpId, String number) {
		if (grpId > 0) {
			markAllEventForGrpAsRead(grpId);
			return;
		}
		// The contact id is passed so the database marks the contact's events, not only those of
		// this exact number.
		database().markAllAsRead(number, NgnDatabaseService.contactIdOf(number));
		synchronized (this) {
			refreshNumber(number);
			changed(true);
		}
	}

	@Override
	public ArrayList<NgnConversationDetail> getConversationDetail(int groupId, NgnPhoneNumber number) {
		// Details are not cached; they come straight from the database. A null number is looked up
		// with contact id -1.
		if (groupId > 0) {
			return database().getGroupConversationDetails(groupId);
		}
		return database().getConversationDetails(number == null ? -1
				: NgnDatabaseService.contactIdOf(number.getNumber()), number);
	}

	/**
	 * Names and sorting keys follow the name-order setting: they are built again, and the
	 * screens are told.
	 */
	@Override
	public synchronized void refreshConversationCacheForSettingsChange() {
		// Group conversations are redecorated too, so unnamed group names are built again from
		// their members.
		for (NgnConversations conversation : mConversations) {
			decorate(conversation);
		}
		// Both derived lists are dropped so they are rebuilt in the new order on the next read.
		mSortedContacts = null;
		mFavConversations = null;
		publish();
		NgnApplication.getContext().sendBroadcast(new Intent(NgnIntentUtils.INTENT_CACHE_UPDATE_ON_SETTINGS_CHANGE));
	}

	/**
	 * The contacts with a number known as SmartChat user.
	 */
	@Override
	public ArrayList<NgnContact> getSmartChatUsers() {
		ArrayList<NgnContact> users = new ArrayList<NgnContact>();
		INgnContactService contactService = contacts();
		// Returns an empty list until the contact service is ready.
		if (!contactService.isReady()) {
			return users;
		}
		// Read once per call; each of the contact's numbers is checked against it after
		// NgnDatabaseService.e164.
		HashSet<String> smartChatNumbers = NgnDatabaseService.smartChatNumbers();
		NgnObservableList<NgnContact> contactList = contactService.getObservableContacts();
		synchronized (contactList) {
			for (NgnContact contact : contactList.getList()) {
				// A contact counts when its own flag is set, or when any of its numbers is flagged
				// or found in the stored set.
				boolean isUser = contact.getIsSmartUser() == 1;
				for (NgnPhoneNumber number : contact.getPhoneNumbers()) {
					if (number.getIsSmartChat() || smartChatNumbers.contains(NgnDatabaseService.e164(number.getNumber()))) {
						isUser = true;
					}
				}
				if (isUser) {
					users.add(contact);
				}
			}
		}
		return users;
	}

	@Override
	public synchronized List<NgnContact> getSortedContactCache() {
		if (mSortedContacts == null) {
			updateContactCacheForUI();
		}
		// Returns the cached list itself, or an empty list when the contact service was not ready
		// to fill it.
		return mSortedContacts == null ? new ArrayList<NgnContact>() : mSortedContacts;
	}

	/**
	 * The contacts changed: conversations are read again (numbers may have moved between contacts)
	 * and the sorted contacts rebuilt.
	 */
	@Override
	public synchronized void updateConversationCacheForContactUpdate(List<NgnContact> lstContactsUpdated) {
		// A null or empty list changes nothing.
		if (lstContactsUpdated == null || lstContactsUpdated.isEmpty()) {
			return;
		}
		KinLog.d(TAG, "updateConversationCacheForContactUpdate contacts: " + lstContactsUpdated.size());
		// Reloads only an already loaded cache; an unloaded one reads current data on its first
		// ensureLoaded.
		if (mReady) {
			load();
		}
		mSortedContacts = null;
		changed(false);
	}

	@Override
	public synchronized void updateContactCacheForUI() {
		INgnContactService contactService = contacts();
		// When the contact service is not ready, the previous list, possibly null, is kept.
		if (contactService.isReady()) {
			mSortedContacts = contactService.getSortedContactList();
		}
	}

	@Override
	public synchronized int getGroupIdWithSameMembers(LinkedHashSet<NgnPhoneNumber> groupList) {
		NgnGroupInfo group = getGroupWithSameMembers(groupList);
		// -1 when no group has exactly these members.
		return group == null ? -1 : group.groupId;
	}

	@Override
	public void insertSMSEventToCache(NgnEventSMS event, String number) {
		// The event itself is not read: the group's or number's conversation is read again from
		// the database, so the event must already be stored there to show. The same holds for the
		// three methods below.
		eventChanged(event.groupId, number);
	}

	@Override
	public void insertMmsEventToCache(NgnEventMms event, String number) {
		eventChanged(event.groupId, number);
	}

	@Override
	public void insertChatEventToCache(NgnEventChat event, String number) {
		eventChanged(event.groupId, number);
	}

	@Override
	public void insertLongChatEventToCache(NgnEventLongChat event, String number) {
		eventChanged(event.groupId, number);
	}

	@Override
	public synchronized void updateCacheOnCreateGroup(NgnGroupInfo groupInfo) {
		ensureLoaded();
		NgnGroupInfo known = mGroupCache.get(groupInfo.groupId);
		// A group already cached is taken out of the index under its old member count before the
		// new object replaces it, since the counts may differ.
		if (known != null) {
			countMembers(known, false);
		}
		mGroupCache.put(groupInfo.groupId, groupInfo);
		countMembers(groupInfo, true);
		mFavConversations = null;
		publish();
		// Announced with its own action and the group id instead of through changed; no
		// conversation is added for the new group.
		Intent intent = new Intent(ACTION_CACHE_UPDATE_CREATE_GROUP);
		intent.putExtra(NgnIntentUtils.EXTRA_GROUP_ID, groupInfo.groupId);
		NgnApplication.getContext().sendBroadcast(intent);
	}

	/**
	 * The group's new details replace the cached ones; an empty member map keeps the cached
	 * members. notifyDeliveryStatus tells the screens.
	 */
	@Override
	public synchronized void updateCacheOnUpdateGroup(NgnGroupInfo groupInfo, boolean notifyDeliveryStatus) {
		ensureLoaded();
		NgnGroupInfo known = mGroupCache.get(groupInfo.groupId);
		if (known != null) {
			countMembers(known, false);
			// An update without members keeps the cached ones by copying them into the caller's
			// object, which then becomes the cached group.
			if (groupInfo.memberInfoMap.isEmpty()) {
				groupInfo.memberInfoMap.putAll(known.memberInfoMap);
			}
		}
		mGroupCache.put(groupInfo.groupId, groupInfo);
		countMembers(groupInfo, true);
		// Conversations of the group pick up the new name, members and favourite state.
		redecorateGroup(groupInfo.groupId);
		mFavConversations = null;
		// Only with notifyDeliveryStatus are the screens sent ACTION_CACHE_UPDATE; otherwise the
		// watched list is just republished.
		if (notifyDeliveryStatus) {
			changed(false);
		} else {
			publish();
		}
	}

	@Override
	public synchronized void updateCacheOnDeleteGroup(int grpId) {
		// The group leaves both the group map and the count index, and its conversation is
		// dropped.
		NgnGroupInfo known = mGroupCache.remove(grpId);
		if (known != null) {
			countMembers(known, false);
		}
		removeWhere(grpId, null);
		mFavConversations = null;
		changed(false);
	}

	/**
	 * The group's members (and platform thread) changed; name and favourite stay as cached.
	 */
	@Override
	public synchronized void updateCacheOnGroupAddressUpdate(NgnGroupInfo groupInfo) {
		// group may read the group from the database when it is not cached; an unknown group
		// changes nothing.
		NgnGroupInfo group = group(groupInfo.groupId);
		if (group == null) {
			return;
		}
		// Out of the index under the old count before the members change, back in under the new
		// count after.
		countMembers(group, false);
		if (!groupInfo.memberInfoMap.isEmpty()) {
			group.memberInfoMap.clear();
			group.memberInfoMap.putAll(groupInfo.memberInfoMap);
		}
		// A threadId of 0 or less in the update keeps the cached one.
		if (groupInfo.threadId > 0) {
			group.threadId = groupInfo.threadId;
		}
		countMembers(group, true);
		redecorateGroup(group.groupId);
		changed(false);
	}

	/**
	 * The number's conversation changed in the database (events removed or updated): it is read
	 * again, or dropped when nothing is left.
	 */
	@Override
	public synchronized void deleteEventFromCache(final NgnPhoneNumber number) {
		// Ignored until loaded, or without a number.
		if (!mReady || number == null) {
			return;
		}
		refreshNumber(number.getNumber());
		changed(false);
	}

	@Override
	public synchronized NgnGroupInfo getGroupWithSameMembers(LinkedHashSet<NgnPhoneNumber> memberList) {
		ensureLoaded();
		// The count index narrows the search to groups of the same size: three numbers check only
		// the ids under 3, and no entry means no match.
		HashSet<Integer> candidates = mMemberCountCache.get(memberList.size());
		if (candidates == null) {
			return null;
		}
		HashSet<String> wanted = new HashSet<String>();
		for (NgnPhoneNumber number : memberList) {
			// The wanted numbers go through NgnDatabaseService.e164 before sameMembers compares
			// them with each candidate.
			wanted.add(NgnDatabaseService.e164(number.getNumber()));
		}
		// The first matching candidate is returned; candidates come from a HashSet, so if several
		// groups match, which one is not fixed.
		for (Integer groupId : candidates) {
			NgnGroupInfo group = mGroupCache.get(groupId);
			if (group != null && NgnDatabaseService.sameMembers(group, wanted)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * An event of the group was removed; the conversation is read again unless the event was an
	 * older, read one (msgIdList null: always).
	 */
	@Override
	public synchronized void deleteGroupEventFromCache(int grpId, NgnConversationEvent msgIdList) {
		if (!mReady) {
			return;
		}
		// A read event older than the conversation's shown timestamp cannot change what is shown,
		// so the refresh is skipped: shown at 100, a read event at 50 is skipped, one at 100 is
		// not. Unread events always refresh.
		if (msgIdList != null && msgIdList.readStatus == 1) {
			NgnConversations shown = groupConversation(grpId);
			if (shown != null && msgIdList.timestamp < shown.timestamp) {
				return;
			}
		}
		refreshGroup(grpId);
		changed(false);
	}

	/**
	 * eventList: number to how many of its events became read.
	 */
	@Override
	public synchronized void updateEventInCacheAsRead(HashMap<NgnPhoneNumber, Integer> eventList) {
		for (Map.Entry<NgnPhoneNumber, Integer> entry : eventList.entrySet()) {
			String e164 = NgnDatabaseService.e164(entry.getKey().getNumber());
			int contactId = NgnDatabaseService.contactIdOf(entry.getKey().getNumber());
			for (NgnConversations conversation : mConversations) {
				// A one-to-one conversation matches by the number's contact id when it has one, or
				// by the E.164 form of its number.
				if (conversation.groupId <= 0 && ((contactId > 0 && conversation.contactId == contactId)
						|| (e164 != null && e164.equals(NgnDatabaseService.e164(conversation.number))))) {
					// Floored at zero: unread 3 with 5 marked read gives 0, and readStatus becomes
					// 1. The database is not touched.
					conversation.unreadCount = Math.max(0, conversation.unreadCount - entry.getValue());
					if (conversation.unreadCount == 0) {
						conversation.readStatus = 1;
					}
				}
			}
		}
		// Broadcasts with MARK_AS_READ_EXTRA set to true.
		changed(true);
	}

	@Override
	public synchronized void setConversationCache(NgnObservableList<NgnConversations> list) {
		// Loads if needed and fills the list right away.
		mObservableConversations = list;
		ensureLoaded();
		publish();
	}

	/**
	 * Drops the group's (grpId > 0) or the number's (contactName) conversation.
	 */
	@Override
	public synchronized void eraseHistory(int grpId, String contactName) {
		// With grpId > 0 the name is ignored. Only the cache changes.
		removeWhere(grpId, grpId > 0 ? null : contactName);
		mFavConversations = null;
		changed(false);
	}

	/**
	 * The group's history was erased: its conversation is read again (locked events stay), and
	 * the members carried by numberList are kept for the group.
	 */
	@Override
	public synchronized void eraseGroupHistory(int grpId, NgnConversationEvent numberList) {
		// Without a non-empty member list, the cached members stay.
		if (numberList != null && numberList.memberList != null && !numberList.memberList.isEmpty()) {
			NgnGroupInfo group = group(grpId);
			if (group != null) {
				countMembers(group, false);
				group.memberInfoMap.clear();
				for (NgnPhoneNumber member : numberList.memberList) {
					// Each member gets the value 1 in the map.
					group.memberInfoMap.put(member, 1);
				}
				countMembers(group, true);
			}
		}
		// An unloaded cache is left alone; it reads the database when it loads.
		if (mReady) {
			refreshGroup(grpId);
		}
		changed(false);
	}

	@Override
	public synchronized HashMap<Integer, HashSet<Integer>> getMemberCountCache() {
		ensureLoaded();
		// Returns the live map, not a copy: later updates show through, and a caller's changes
		// alter the cache outside this object's lock.
		return mMemberCountCache;
	}

	@Override
	public synchronized HashMap<Integer, NgnGroupInfo> getGroupCache() {
		ensureLoaded();
		// The live map, as with getMemberCountCache.
		return mGroupCache;
	}

	/**
	 * Whether another group (not currGroupId) already has the name. An empty name (unnamed
	 * group) never clashes.
	 */
	@Override
	public synchronized boolean isGroupWithSameNameExists(String groupName, int currGroupId) {
		// Blank names never clash. Names are trimmed and compared ignoring case, so "Team "
		// clashes with "team"; unnamed groups and currGroupId are skipped.
		if (groupName == null || groupName.trim().length() == 0) {
			return false;
		}
		ensureLoaded();
		for (NgnGroupInfo group : mGroupCache.values()) {
			if (group.groupId != currGroupId && !group.isUnNamed && group.groupName != null
					&& group.groupName.trim().equalsIgnoreCase(groupName.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The group's member numbers, comma separated, or null for an unknown group.
	 */
	@Override
	public synchronized String getGroupMemberById(int grpId) {
		NgnGroupInfo group = group(grpId);
		if (group == null) {
			return null;
		}
		// An empty string for a group without members.
		StringBuilder members = new StringBuilder();
		for (NgnPhoneNumber member : group.memberInfoMap.keySet()) {
			if (members.length() > 0) {
				members.append(',');
			}
			members.append(member.getNumber());
		}
		return members.toString();
	}

	/**
	 * The group's name; for an unnamed group the one made of its members.
	 */
	@Override
	public synchronized String getGroupNameById(int grpId) {
		NgnGroupInfo group = group(grpId);
		if (group == null) {
			return null;
		}
		// An unnamed group's name is built from its members on each call.
		return group.isUnNamed ? groupName(group) : group.groupName;
	}

	@Override
	public synchronized LinkedHashSet<NgnPhoneNumber> getGroupMemberListById(int groupId) {
		NgnGroupInfo group = group(groupId);
		// A new set of the member numbers, so the caller may change it without touching the group.
		return group == null ? null : new LinkedHashSet<NgnPhoneNumber>(group.memberInfoMap.keySet());
	}

	@Override
	public synchronized NgnGroupInfo getGroupInfoById(int groupId) {
		return group(groupId);
	}

	// ------------------------------------------------------------------------------------------

	private static INgnDatabaseService database() {
		return NgnEngine.getInstance().getDatabaseService();
	}

	private static INgnContactService contacts() {
		return NgnEngine.getInstance().getContactService();
	}

	private void ensureLoaded() {
		// Skipped while a load is running, which is how decorate's calls into group avoid
		// re-entering load.
		if (!mReady && !mLoading) {
			load();
		}
	}

	/**
	 * The cached group, read from the database when not cached yet; null when there is none.
	 */
	private NgnGroupInfo group(int groupId) {
		ensureLoaded();
		NgnGroupInfo group = mGroupCache.get(groupId);
		// A group missing from the cache is read from the database by id, then cached and indexed;
		// a group absent there too gives null.
		if (group == null) {
			group = NgnDatabaseService.readGroups(GroupInfo._ID + " = ?",
					NgnDatabaseService.args(groupId)).get(groupId);
			if (group != null) {
				mGroupCache.put(groupId, group);
				countMembers(group, true);
			}
		}
		return group;
	}

	private void countMembers(NgnGroupInfo group, boolean add) {
		// The key is the member count at the time of the call, which is why callers remove before
		// changing members and add after: group 7 with 3 members sits under 3; to give it 4,
		// remove (under 3), change, then add (under 4).
		int count = group.memberInfoMap.size();
		HashSet<Integer> ids = mMemberCountCache.get(count);
		if (add) {
			if (ids == null) {
				ids = new HashSet<Integer>();
				mMemberCountCache.put(count, ids);
			}
			ids.add(group.groupId);
		} else if (ids != null) {
			ids.remove(group.groupId);
			// Empty sets are removed, so a missing key means no group of that size.
			if (ids.isEmpty()) {
				mMemberCountCache.remove(count);
			}
		}
	}

	private String groupName(NgnGroupInfo group) {
		LinkedHashSet<NgnPhoneNumber> members = new LinkedHashSet<NgnPhoneNumber>(group.memberInfoMap.keySet());
		return AppLibIntf.mAppInstance.createGroupNameFromMemberList(members);
	}

	/**
	 * Fills in what the database does not keep: the contact's or the group's names, picture,
	 * favourite state and sorting key.
	 */
	private NgnConversations decorate(NgnConversations conversation) {
		// Group conversations take name, members, thread, favourite state and picture from the
		// group, and use the display name as sorting key; contactId is forced to -1. If the group
		// is unknown, the display name is left as read and still used as key.
		if (conversation.groupId > 0) {
			NgnGroupInfo group = group(conversation.groupId);
			conversation.contactId = -1;
			if (group != null) {
				conversation.memberList = new LinkedHashSet<NgnPhoneNumber>(group.memberInfoMap.keySet());
				conversation.threadId = group.threadId;
				conversation.isFavorite = group.favorite == 1;
				conversation.isUnNamedGroup = group.isUnNamed;
				conversation.displayName = group.isUnNamed ? groupName(group) : group.groupName;
				conversation.contactPicture = database().getGroupPhotoById(group.groupId);
			}
			conversation.sortingKey = conversation.displayName;
			conversation.isContactRead = true;
			return conversation;
		}
		INgnContactService contactService = contacts();
		NgnContact contact = conversation.contactId > 0 ? contactService.getContactById(conversation.contactId) : null;
		// Without a known contact, the number is both name and sorting key. isContactRead is false
		// only when the conversation has a contact id and the contact service is still loading.
		if (contact == null) {
			conversation.displayName = conversation.number;
			conversation.sortingKey = conversation.number;
			conversation.isFavorite = conversation.contactId > 0 && database().isContactFavorite(conversation.contactId);
			conversation.isContactRead = conversation.contactId <= 0 || !contactService.isLoading();
			return conversation;
		}
		// The name in the configured order is preferred over the plain display name.
		conversation.displayName = contact.getDisplayNameByOrder() != null ? contact.getDisplayNameByOrder()
				: contact.getDisplayName();
		conversation.firstName = contact.getFirstName();
		conversation.middleName = contact.getMiddleName();
		conversation.lastName = contact.getLastName();
		conversation.prefix = contact.getPrefix();
		conversation.suffix = contact.getSuffix();
		conversation.contactPicture = contact.getPhoto();
		conversation.isFavorite = database().isContactFavorite(contact.getId());
		// Once set, the SmartChat flag is kept even when the contact's own flag is not set.
		conversation.isSmartChatUser = conversation.isSmartChatUser || contact.getIsSmartUser() == 1;
		// A missing number is taken from the contact's primary number.
		if (conversation.number == null) {
			conversation.number = contact.getPrimaryNumber();
		}
		NgnSortingKeyDetail key = new NgnSortingKeyDetail();
		// A null display name is passed to the key builder as empty.
		key.displayName = conversation.displayName == null ? "" : conversation.displayName;
		key.firstName = conversation.firstName;
		key.middleName = conversation.middleName;
		key.lastName = conversation.lastName;
		key.prefix = conversation.prefix;
		key.suffix = conversation.suffix;
		// The key follows the name-order setting at the time of decorating, which is why a
		// settings change redecorates everything.
		key.isSortingByFirstName = UIUtils.isSortByFirstName();
		conversation.sortingKey = UIUtils.getSortingKey(key);
		conversation.isContactRead = true;
		return conversation;
	}

	private NgnConversations newestOfContact(int contactId) {
		NgnConversations newest = null;
		for (NgnConversations conversation : mConversations) {
			// Only one-to-one conversations count; on equal timestamps the first found is kept.
			if (conversation.groupId <= 0 && conversation.contactId == contactId
					&& (newest == null || conversation.timestamp > newest.timestamp)) {
				newest = conversation;
			}
		}
		return newest;
	}

	private NgnConversations groupConversation(int groupId) {
		// The first conversation with this group id.
		for (NgnConversations conversation : mConversations) {
			if (conversation.groupId == groupId) {
				return conversation;
			}
		}
		return null;
	}

	/**
	 * One entry per group: its conversation when it has one, else the group alone.
	 */
	private ArrayList<NgnConversations> groupConversations() {
		ArrayList<NgnConversations> groups = new ArrayList<NgnConversations>();
		for (NgnGroupInfo group : mGroupCache.values()) {
			NgnConversations conversation = groupConversation(group.groupId);
			// A group without a conversation gets a decorated placeholder with direction MO; it is
			// not added to mConversations.
			if (conversation == null) {
				conversation = new NgnConversations();
				conversation.groupId = group.groupId;
				conversation.eventDirection = Conversations.EventDirection.MO;
				decorate(conversation);
			}
			groups.add(conversation);
		}
		return groups;
	}

	private void redecorateGroup(int groupId) {
		for (NgnConversations conversation : mConversations) {
			if (conversation.groupId == groupId) {
				decorate(conversation);
			}
		}
	}

	private void refreshGroup(int groupId) {
		// The group's conversation is dropped and read again; when the database has none left, it
		// stays dropped.
		removeWhere(groupId, null);
		for (NgnConversations conversation : NgnDatabaseService.readConversations(Conversations.GROUP_ID + " = ?",
				NgnDatabaseService.args(groupId))) {
			mConversations.add(decorate(conversation));
		}
		mFavConversations = null;
	}

	/**
	 * Reads the conversations of the number (and of its contact) again.
	 */
	private void refreshNumber(String number) {
		if (number == null) {
			return;
		}
		// Conversation ids stored under the contact and, for a known contact, those stored under
		// the number alone (contact id -1) are collected and deduplicated, then read in one query
		// built by inList and toArgs.
		int contactId = NgnDatabaseService.contactIdOf(number);
		removeWhere(0, number);
		ArrayList<Integer> ids = NgnDatabaseService.conversationIdsOf(contactId, number);
		if (contactId > 0) {
			ids.addAll(NgnDatabaseService.conversationIdsOf(-1, number));
		}
		HashSet<Integer> unique = new HashSet<Integer>(ids);
		// With no ids, the number's conversations stay removed.
		if (!unique.isEmpty()) {
			for (NgnConversations conversation : NgnDatabaseService.readConversations(Conversations._ID + " IN "
					+ NgnDatabaseService.inList(unique.size()), NgnDatabaseService.toArgs(unique))) {
				mConversations.add(decorate(conversation));
			}
		}
		mFavConversations = null;
	}

	/**
	 * Removes the group's conversation (groupId > 0), or the one-to-one conversations of the
	 * number and of its contact.
	 */
	private void removeWhere(int groupId, String number) {
		// groupId > 0 matches on the group id alone; otherwise a one-to-one conversation matches
		// by the number's contact id or its E.164 form, so all of a contact's numbers go together.
		String e164 = NgnDatabaseService.e164(number);
		int contactId = number == null ? -1 : NgnDatabaseService.contactIdOf(number);
		Iterator<NgnConversations> it = mConversations.iterator();
		while (it.hasNext()) {
			NgnConversations conversation = it.next();
			if (groupId > 0) {
				if (conversation.groupId == groupId) {
					it.remove();
				}
			} else if (conversation.groupId <= 0 && ((contactId > 0 && conversation.contactId == contactId)
					|| (e164 != null && e164.equals(NgnDatabaseService.e164(conversation.number))))) {
				it.remove();
			}
		}
	}

	private void eventChanged(int groupId, String number) {
		synchronized (this) {
			// Events before the first load are ignored; the load reads them from the database.
			if (!mReady) {
				return;
			}
			if (groupId > 0) {
				refreshGroup(groupId);
			} else {
				refreshNumber(number);
			}
			changed(false);
		}
	}

	/**
	 * Hands the conversations, newest first, to the list the screens watch.
	 */
	private void publish() {
		if (mObservableConversations == null) {
			return;
		}
		// The watched list gets a newest-first copy; the clear and refill happen under the list's
		// own lock.
		ArrayList<NgnConversations> sorted = new ArrayList<NgnConversations>(mConversations);
		Collections.sort(sorted, NEWEST_FIRST);
		synchronized (mObservableConversations) {
			mObservableConversations.clear();
			mObservableConversations.add(sorted);
		}
	}

	private void changed(boolean markAsRead) {
		publish();
		// Republishes first, then broadcasts ACTION_CACHE_UPDATE with markAsRead as
		// MARK_AS_READ_EXTRA.
		Intent intent = new Intent(ACTION_CACHE_UPDATE);
		intent.putExtra(MARK_AS_READ_EXTRA, markAsRead);
		NgnApplication.getContext().sendBroadcast(intent);
	}
}
