/*
 * Declares the persistence contract behind conversations, groups and contacts, with its own load
 * and readiness checks. Reads fetch conversation details, the last event of each message kind per
 * group or per number, drafts, unread info and group delivery records. Writes cover chat,
 * long-chat, voice-chat and Wi-Fi call inserts, status updates, group changes, read marking, and
 * favorite and lock flags. Batches of SMS, MMS, call and contact changes go through updateDBFor
 * methods.
 */
package com.selnevan.ello.ngn.services;

import android.content.Context;
import android.graphics.Bitmap;

import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventDeferred;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.model.NgnGroupInfo;
import com.selnevan.ello.ngn.model.NgnMessageDeliveryDetail;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.NgnUnreadEventInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public interface INgnDatabaseService extends INgnBaseService {
	/**
	 * A separate string from the cache's ACTION_CACHE_UPDATE_CREATE_GROUP, so the two layers use
	 * different action names for group creation.
	 */
	public final static String ACTION_DB_UPDATE_CREATE_GROUP = "com.selnevan.ello.ACTION_DB_UPDATE_CREATE_GROUP";
	
	public boolean isReady();
	public boolean isLoading();
	public boolean load();
	
	/**
	 * Single-number details need both lineIdx and a number, while the group form takes lineIdx
	 * alone.
	 */
	public ArrayList<NgnConversationDetail> getConversationDetails(int lineIdx, NgnPhoneNumber number);	
	public ArrayList<NgnConversationDetail> getGroupConversationDetails(int lineIdx);
	public ArrayList<NgnPhoneNumber> getContactInfo(int id);
	
	/**
	 * Four last-event getters by group id, one per message kind (chat, SMS, MMS, long chat); the
	 * set below repeats them keyed by a number string.
	 */
	public NgnConversationEvent getLastChatEventForGroup(int grpId);
	public NgnConversationEvent getLastSMSEventForGroup(int grpId);
	public NgnConversationEvent getLastMMSEventForGroup(int grpId);
	public NgnConversationEvent getLastLongChatEventForGroup(int grpId);
	
	public NgnConversationEvent getLastSmsEventForNumber(String number);
	public NgnConversationEvent getLastMmsEventForNumber(String number);
	public NgnConversationEvent getLastChatEventForNumber(String number);
	public NgnConversationEvent getLastLongChatEventForNumber(String number);
	
	/**
	 * A single call is scoped by message type, number, group id and direction, plus a
	 * delivery-status notification flag.
	 */
	public void deleteEventFromDB(int msgType, String number, int groupId, int direction, boolean notifyDeliveryStatus);
	
	public NgnConversationDetail getEventById(int msgType, int eventId);
	
	public int createGroup(NgnGroupInfo groupDetail);
	
	public void updateGroup(NgnGroupInfo groupInfo, boolean notifyDeliveryStatus);
	
	public void deleteGroup(int grpId);
	
	public void deleteGroupEventFromDB(int msgType, int direction, int groupId);
	
	public void markAllEventForGrpAsRead(int grpId);
	
	/**
	 * Parameter order is number then lineIdx, the reverse of the cache's markAllAsRead(grpId,
	 * number).
	 */
	public void markAllAsRead(String number, int lineIdx);
	
	public Bitmap getGroupPhotoById(int grpId);
	
	/**
	 * Takes lineId and a number, whereas the cache's eraseHistory takes a group id and a contact
	 * name.
	 */
	public void eraseHistory(int lineId, String number);
	
	public void eraseGroupHistory(int lineIdx);
	
	/**
	 * Each updateDBFor method has a plain and an OnReboot twin with the same parameters; this one
	 * pairs with updateDBForMmsReadUpdate further down.
	 */
	public void updateDBForMmsReadUpdateOnReboot (final HashMap<Integer, NgnEventMms> addedEvents);
	
	/**
	 * Call batches split into added and updated maps keyed by Integer, plus a plain list of
	 * deletions.
	 */
	public void updateDBForCallUpdateOnReboot ( final HashMap<Integer, NgnEventCall> addedCalls, final HashMap<Integer, NgnEventCall> updatedCalls, final ArrayList<NgnEventCall> deletedCalls);
	
	public void updateDBForCallUpdate ( final HashMap<Integer, NgnEventCall> addedCalls, final HashMap<Integer, NgnEventCall> updatedCalls, final ArrayList<NgnEventCall> deletedCalls);
	
	/**
	 * Contact batches carry added, updated and deleted maps from an Integer key to phone number
	 * lists. They also carry an updatedFields map, dummContactList and a list of
	 * modificationTypes.
	 */
	public void updateDBForContactUpdateOnReboot(final HashMap<Integer, ArrayList<NgnPhoneNumber>> addedContacts,
			final HashMap<Integer, ArrayList<NgnPhoneNumber>> updatedContacts,
			final HashMap<Integer, Integer> updatedFields,
			final HashMap<Integer, ArrayList<NgnPhoneNumber>> deletedContacts,
			final List<NgnContact> dummContactList,
			final List<Integer> modificationTypes);
	
	public void updateDBForContactUpdate(final HashMap<Integer, ArrayList<NgnPhoneNumber>> addedContacts,
			final HashMap<Integer, ArrayList<NgnPhoneNumber>> updatedContacts,
			final HashMap<Integer, Integer> updatedFields,
			final HashMap<Integer, ArrayList<NgnPhoneNumber>> deletedContacts,
			final List<NgnContact> dummContactList,
			final List<Integer> modificationTypes);
	
	public void updateDBForSmsAdd(final HashMap<Integer, NgnEventSMS> addedEvents);
	
	public void updateDBForSmsAddOnReboot (final HashMap<Integer, NgnEventSMS> addedEvents);
	
	public void updateDBForSmsDelete(final HashMap<Integer, NgnEventSMS> deletedEvents);
	
	public void updateDBForSmsDeleteOnReboot (final HashMap<Integer, NgnEventSMS> deletedEvents);
	
	public void updateDBForSmsReadUpdate(final HashMap<Integer, NgnEventSMS> updatedEvents);
	
	public void updateDBForSmsReadUpdateOnReboot(final HashMap<Integer, NgnEventSMS> updatedEvents) ;
	
	public void updateDBForSmsUpdate(final HashMap<Integer, NgnEventSMS> updatedEvents);
	
	public void updateDBForSmsUpdateOnReboot(final HashMap<Integer, NgnEventSMS> updatedEvents);
	
	/**
	 * MMS add, delete and update batches nest a map from phone number to event under each Integer
	 * key, unlike the flat SMS maps and the flat MMS read-update map.
	 */
	public void updateDBForMmsAdd(final HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> addedEvents);
	
	public void updateDBForMmsAddOnReboot(final HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> addedEvents);
	
	public void updateDBForMmsDelete(final HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> deletedEvents);
	
	public void updateDBForMmsDeleteOnReboot (final HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> deletedEvents);
	
	public void updateDBForMmsUpdate(final HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> updatedEvents);
	
	public void updateDBForMmsUpdateOnReboot (final HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> updatedEvents);
	
	public void updateDBForMmsReadUpdate(final HashMap<Integer, NgnEventMms> updatedEvents);
	
	public void insertChatToDB(NgnEventChat event);
	
	public void insertLongChatToDB(NgnEventLongChat event);
	
	/**
	 * Status is addressed by a messageId string; notification status pairs a delivered flag with
	 * one int, and message status takes two ints.
	 */
	public void updateChatNotificationStatus(String messageId, boolean isDelivered, int status);

	public void updateLongChatNotificationStatus(String messageId, boolean isDelivered, int status);
	
	public void updateChatMessageStatus(String messageId, int status, int status2);

	public void updateLongChatMessageStatus(String messageId, int status, int status2);
	
	/**
	 * RCS and smart-chat flags are kept per phone number string; only the smart-chat setter adds
	 * an isDeliverySms flag.
	 */
	public boolean isRCSUser(String phNumber);
	
	public boolean isSmartChatUser(String phNumber);
	
	public void updateRCSUser(String phNumber, boolean isRCsUser);
	
	public void updateSmartChatUser(String phNumber, boolean isSmartChatUser, boolean isDeliverySms);
	
	public ArrayList<NgnContact> getSmartChatUsers();
	
	public void deleteDraftEvent (int lineIdx, final NgnPhoneNumber primaryNumber, final int direction);
	
	/**
	 * Unlike the cache's version, this lookup also needs an Android Context.
	 */
	public int getGroupIdWithSameMembers(final Context context, LinkedHashSet<NgnPhoneNumber> lstRecipient);
	
	public NgnConversationDetail getDraftConversationDetail (int lineIdx, final NgnPhoneNumber primaryNumber);
	
	public NgnConversationDetail getDraftConversationDetailForGroup (int grpId);
	
	public void updateFavoriteUnfavoriteToDB(final int groupId, final boolean fav);
	
	/**
	 * Lock state takes a line index, a group id and an isChat flag, whereas the favorite update
	 * takes only a group id.
	 */
	public void updateLockUnlockToDB(final int lineIdx, final int groupId, final boolean isLock, final boolean isChat);
	
	public String getNumberForEvent(int groupId, int lineId);
	
	public void insertVoiceChatToDB(NgnEventVoiceChat event);
	
	public ArrayList<NgnUnreadEventInfo> getUnreadInfoList();
	
	public void updateDefaultNumberForContact(final String defNumber, final int contactId, boolean isCommitToRemote);
	
	public void removeDefaultNumberForContact(final String defNumber, final int contactId, boolean isCommitToRemote);
	
	public void insertWiFiCallEventToDB(NgnEventCall event);
		
	/**
	 * Group delivery detail, delivery status updates and deferred messages are all keyed by a
	 * group message id string.
	 */
	public ArrayList<NgnMessageDeliveryDetail> getGroupMesssageDeliveryDetail(final String groupMsgIdStr);
	
	public void updateGroupMessageDeliveryStatus(final String groupMsgId, final String imdnUri);
	
	public NgnEventDeferred getDeferredMessage(final String groupMsgId);
	
	/**
	 * Members arrive as a HashSet, which keeps no order, unlike the LinkedHashSet lookups.
	 */
	public void updateGroupMembers(final HashSet<NgnPhoneNumber> commitDataList, final int grpId, boolean isFavChange);
	
	public void insertDeferredMessage(NgnEventDeferred data);
	
	public void markAllSendingMessagesAsFailed();
	
	public boolean isContactFavorite (final int contactId);
}
