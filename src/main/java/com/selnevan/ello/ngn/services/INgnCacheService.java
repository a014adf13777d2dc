/*
 * Declares a cache contract for conversations, groups and contacts, on top of start and stop. It
 * covers load and readiness checks, conversation lists by category, and read marking. It also has
 * insert, update and delete hooks for SMS, MMS, chat and long-chat events and for group changes.
 * Groups are addressed either by integer id or by a LinkedHashSet of member numbers, which keeps
 * insertion order.
 */
package com.selnevan.ello.ngn.services;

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
import com.selnevan.ello.ngn.utils.NgnObservableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public interface INgnCacheService extends INgnBaseService {
	
	/**
	 * The create-group action is a separate string from the general update action, so the two can
	 * be matched apart.
	 */
	public final static String ACTION_CACHE_UPDATE = "com.selnevan.ello.ACTION_CACHE_UPDATE";
	public final static String ACTION_CACHE_UPDATE_CREATE_GROUP = "com.selnevan.ello.ACTION_CACHE_UPDATE_CREATE_GROUP";
	public final static String MARK_AS_READ_EXTRA = "markAsReadExtra";
	
	public boolean load();
	public boolean isReady();
	public boolean isLoading();
	
	/**
	 * Only getAllConversations takes a forceRefresh flag; the other category getters take no
	 * argument. All of them return ArrayList, while setConversationCache accepts an
	 * NgnObservableList.
	 */
	public ArrayList<NgnConversations> getAllConversations(boolean forceRefresh);	
	public ArrayList<NgnConversations> getFavoriteConversations();
	public ArrayList<NgnConversations> getFavConversationsCache();
	public ArrayList<NgnConversations> getRecentConversations();
	public ArrayList<NgnConversations> getGroupConversations();
	
	public void updateFavoriteUnfavoriteToCache(int groupId, boolean fav);
		
	/**
	 * One form marks a whole group by id; the other takes a group id together with a number
	 * string.
	 */
	public void markAllEventForGrpAsRead(int grpId);
	public void markAllAsRead(int grpId, String number);
	
	public ArrayList<NgnConversationDetail> getConversationDetail (int groupId, NgnPhoneNumber number);
	
	public void refreshConversationCacheForSettingsChange();
	
	public ArrayList<NgnContact> getSmartChatUsers();
	
	public List<NgnContact> getSortedContactCache();
	
	public void updateConversationCacheForContactUpdate( List<NgnContact> lstContactsUpdated);
	
	public void updateContactCacheForUI(); 
	
	/**
	 * Both member lookups take a LinkedHashSet; this one yields only the int id, while
	 * getGroupWithSameMembers returns the full NgnGroupInfo.
	 */
	public int getGroupIdWithSameMembers(LinkedHashSet<NgnPhoneNumber> groupList);
	
	public void insertSMSEventToCache(NgnEventSMS event, String number);
	public void insertMmsEventToCache(NgnEventMms event, String number);
	public void insertChatEventToCache(NgnEventChat event, String number);
	public void insertLongChatEventToCache(NgnEventLongChat event, String number);
	public void updateCacheOnCreateGroup(NgnGroupInfo groupInfo);
	public void updateCacheOnUpdateGroup(NgnGroupInfo groupInfo, boolean notifyDeliveryStatus);
	public void updateCacheOnDeleteGroup(int grpId);
	public void updateCacheOnGroupAddressUpdate(NgnGroupInfo groupInfo);
	
	public void deleteEventFromCache (final	NgnPhoneNumber number);
	
	public NgnGroupInfo getGroupWithSameMembers(LinkedHashSet<NgnPhoneNumber> memberList);
	
	public void deleteGroupEventFromCache(int grpId, NgnConversationEvent msgIdList);
	
	/**
	 * Keys are phone numbers mapped to Integer values, so one call can cover several numbers.
	 */
	public void updateEventInCacheAsRead(HashMap<NgnPhoneNumber, Integer> eventList);
		
	public void setConversationCache(NgnObservableList<NgnConversations> list);
	
	public void eraseHistory(int grpId, String contactName);
	
	public void eraseGroupHistory(int grpId, NgnConversationEvent numberList);

	/**
	 * Maps an Integer key to a set of Integers; getGroupCache maps Integer keys to NgnGroupInfo.
	 */
	public HashMap<Integer, HashSet<Integer>> getMemberCountCache();
	
	public HashMap<Integer, NgnGroupInfo> getGroupCache();
	
	public boolean isGroupWithSameNameExists (String groupName, int currGroupId);
	
	/**
	 * Members come back as one String here, but as an ordered set from getGroupMemberListById.
	 */
	public String getGroupMemberById(int grpId);
	
	public String getGroupNameById(int grpId);
	
	public LinkedHashSet<NgnPhoneNumber> getGroupMemberListById(int groupId);

	public NgnGroupInfo getGroupInfoById(int groupId);

}
