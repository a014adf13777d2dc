package com.selnevan.ello.ngn.services.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.selnevan.ello.activation.ServiceDiscovery;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnConversationEvent;
import com.selnevan.ello.ngn.model.NgnConversations;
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
import com.selnevan.ello.ngn.services.INgnCacheService;
import com.selnevan.ello.ngn.services.INgnContactService;
import com.selnevan.ello.ngn.services.INgnDatabaseService;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.provider.ProviderConstants.Address;
import com.selnevan.ello.provider.ProviderConstants.Call;
import com.selnevan.ello.provider.ProviderConstants.Chat;
import com.selnevan.ello.provider.ProviderConstants.ConversationDetail;
import com.selnevan.ello.provider.ProviderConstants.Conversations;
import com.selnevan.ello.provider.ProviderConstants.DeferredMessage;
import com.selnevan.ello.provider.ProviderConstants.GroupDeliveryStatus;
import com.selnevan.ello.provider.ProviderConstants.GroupInfo;
import com.selnevan.ello.provider.ProviderConstants.GroupMembers;
import com.selnevan.ello.provider.ProviderConstants.LongChat;
import com.selnevan.ello.provider.ProviderConstants.Mms;
import com.selnevan.ello.provider.ProviderConstants.Sms;
import com.selnevan.ello.provider.ProviderConstants.UserInfo;
import com.selnevan.ello.provider.ProviderConstants.VoiceChat;
import com.selnevan.ello.provider.ProviderConstants;
import com.selnevan.ello.ui.model.AttachmentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The app's own database (smartchat.db through SmartChatProvider). Every event row (sms, call, mms,
 * chat, voice_chat, long_chat) written here is also entered in conversation_detail under the
 * conversation of its number's address (one-to-one) or of its group, and the conversation row
 * keeps the summary of its newest event.
 */
public class NgnDatabaseService implements INgnDatabaseService {
	private static final String TAG = "SmartChat:NgnDatabaseService";

	/**
	 * Matches conversation rows without a group: a null and a non-positive group_id both count,
	 * because one-to-one conversations are inserted with no group_id at all
	 * (conversationIdOfAddress) while readers treat any value <= 0 as no group.
	 */
	private static final String ONE_TO_ONE = "(" + Conversations.GROUP_ID + " IS NULL OR "
			+ Conversations.GROUP_ID + " <= 0)";
	/**
	 * A null read column counts as unread, so rows inserted without a read value show up in unread
	 * counts and are touched by the mark-read updates.
	 */
	private static final String UNREAD = "(read IS NULL OR read = 0)";
	/**
	 * Same null-as-zero rule for locked: erasing history spares only rows whose locked value is
	 * set and non-zero.
	 */
	private static final String UNLOCKED = "(locked IS NULL OR locked = 0)";

	/**
	 * Projection for queryMembers over the provider's group-info join; the aliases let readers
	 * fetch the values by the names group_id, member_id and member_number, and the table prefixes
	 * gr and member are the same ones the selections in queryMembers use.
	 */
	private static final String[] MEMBER_COLUMNS = { "gr._id AS group_id", "member._id AS member_id",
			"member.number AS member_number" };

	/**
	 * Set by load from whether the provider answered its probe query and cleared by stop; isReady
	 * only reports it.
	 */
	private boolean mReady;
	/**
	 * True only while load runs its probe query, which happens on the calling thread.
	 */
	private boolean mLoading;

	/**
	 * One event table. Message tables store the direction as MO 1, MT 2, DRAFT 3; call tables as
	 * Call.CallType.
	 */
	static final class EventTable {
		/**
		 * ConversationDetail.EventType value written into conversation_detail.event_type for rows
		 * of this table and used by table() to find the table again.
		 */
		final int cdType;
		final Uri uri;
		/**
		 * Column with the direction for message tables or the call type for call tables; typesOf
		 * turns a conversation direction into the values of this column.
		 */
		final String typeCol;
		/**
		 * Column read as the snippet; null for the call tables, whose snippet toEventRow sets to
		 * an empty string instead.
		 */
		final String textCol;
		/**
		 * Column used for newest-first ordering and copied into the detail's timestamp.
		 */
		final String timeCol;
		final boolean isCall;
		/**
		 * Derived from isCall because only the message tables carry group_id; addEvent and
		 * removeEvents read or use a group only when this is set.
		 */
		final boolean hasGroup;

		EventTable(int cdType, Uri uri, String typeCol, String textCol, String timeCol, boolean isCall) {
			this.cdType = cdType;
			this.uri = uri;
			this.typeCol = typeCol;
			this.textCol = textCol;
			this.timeCol = timeCol;
			this.isCall = isCall;
			this.hasGroup = !isCall;
		}
	}

	/**
	 * The six descriptors are single instances, and toEventRow tells tables apart by identity (t
	 * == SMS), so new EventTable objects for the same table would not get the table-specific
	 * fields.
	 */
	static final EventTable SMS = new EventTable(ConversationDetail.EventType.SMS, Sms.CONTENT_URI,
			Sms.SMS_TYPE, Sms.SMS_TEXT, Sms.TIMESTAMP, false);
	static final EventTable CALL = new EventTable(ConversationDetail.EventType.CALL, Call.CONTENT_URI,
			Call.CALL_TYPE, null, Call.CALL_START_TIMESTAMP, true);
	static final EventTable MMS = new EventTable(ConversationDetail.EventType.MMS, Mms.CONTENT_URI,
			Mms.MMS_TYPE, Mms.MMS_TEXT, Mms.TIMESTAMP, false);
	static final EventTable CHAT = new EventTable(ConversationDetail.EventType.CHAT, Chat.CONTENT_URI,
			Chat.CHAT_TYPE, Chat.CHAT_TEXT, Chat.TIMESTAMP, false);
	static final EventTable VOICE_CHAT = new EventTable(ConversationDetail.EventType.VOICE_CHAT,
			VoiceChat.CONTENT_URI, VoiceChat.CALL_TYPE, null, VoiceChat.CALL_START_TIMESTAMP, true);
	static final EventTable LONG_CHAT = new EventTable(ConversationDetail.EventType.LONG_CHAT,
			LongChat.CONTENT_URI, LongChat.CHAT_TYPE, LongChat.CHAT_TEXT, LongChat.TIMESTAMP, false);
	/**
	 * Walked wherever a conversation's events or unread count must span every event type.
	 */
	static final EventTable[] TABLES = { SMS, CALL, MMS, CHAT, VOICE_CHAT, LONG_CHAT };
	/**
	 * The message tables, the only ones with a group_id column; call and voice chat rows never
	 * belong to a group conversation.
	 */
	static final EventTable[] GROUP_TABLES = { SMS, MMS, CHAT, LONG_CHAT };

	/**
	 * An event row read back, with what the conversation summary needs besides the detail.
	 */
	static final class EventRow {
		/**
		 * Filled by toEventRow; callers that also read the conversation_detail row add its id,
		 * userId and conversationId.
		 */
		final NgnConversationDetail detail = new NgnConversationDetail();
		/**
		 * Raw read column of the row, 0 when it is null.
		 */
		int read;
		/**
		 * Conversations.EventType for the summary: MESSAGE for message tables, the call kind from
		 * callEventType for call tables.
		 */
		int convEventType;
		/**
		 * Stays NONE except for MMS and long chat rows, where it comes from the attachment content
		 * type.
		 */
		int attachment = Conversations.AttachmentType.NONE;
		/**
		 * The SMS message id or MMS pdu id as text, or the chat message_id; null for call rows.
		 */
		String messageId;
	}

	public NgnDatabaseService() {
	}

	@Override
	public boolean start() {
		KinLog.i(TAG, "starting...");
		// load runs synchronously here and start reports success whatever the probe found; callers
		// learn the outcome from isReady.
		load();
		return true;
	}

	@Override
	public boolean stop() {
		KinLog.i(TAG, "stopping...");
		// Only the flags are reset; nothing needs closing because every query in the class opens
		// and closes its own cursor.
		mReady = false;
		mLoading = false;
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
	 * Opens the database (creating or upgrading it) through the provider.
	 */
	@Override
	public boolean load() {
		KinLog.i(TAG, "Enter load");
		mLoading = true;
		// A cheap query on the address table makes the provider open, create or upgrade the
		// database; a null cursor means it could not and leaves mReady false.
		Cursor c = resolver().query(Address.CONTENT_URI, new String[] { Address._ID }, null, null, null);
		mReady = c != null;
		if (c != null) {
			c.close();
		}
		mLoading = false;
		KinLog.i(TAG, "Exit load ready: " + mReady);
		return mReady;
	}

	// ------------------------------------------------------------------------------------------
	// Conversations and events
	// ------------------------------------------------------------------------------------------

	/**
	 * The one-to-one events of the contact (lineIdx > 0, all its numbers) or of the number, oldest
	 * first.
	 */
	@Override
	public ArrayList<NgnConversationDetail> getConversationDetails(int lineIdx, NgnPhoneNumber number) {
		// A null number with lineIdx <= 0 finds no user in conversationIdsOf, so the result is an
		// empty list rather than an error.
		return detailsOf(conversationIdsOf(lineIdx, number == null ? null : number.getNumber()));
	}

	@Override
	public ArrayList<NgnConversationDetail> getGroupConversationDetails(int lineIdx) {
		ArrayList<Integer> convs = new ArrayList<Integer>();
		// create is false, so merely reading never makes a conversation row; a group without one
		// gives -1 and the list stays empty.
		int convId = conversationIdOfGroup(lineIdx, false);
		if (convId > 0) {
			convs.add(convId);
		}
		ArrayList<NgnConversationDetail> details = detailsOf(convs);
		// The member set is read once and the same instance is put on every returned detail.
		LinkedHashSet<NgnPhoneNumber> members = groupMembers(lineIdx);
		for (NgnConversationDetail detail : details) {
			detail.groupId = lineIdx;
			detail.memberList = members;
		}
		return details;
	}

	/**
	 * The numbers stored for the contact.
	 */
	@Override
	public ArrayList<NgnPhoneNumber> getContactInfo(int id) {
		// id is a contact id; the numbers are the user_info rows under that contact's address,
		// with their type, E.164 form and IS_SMART_CHAT_USER flag.
		return storedNumbers(id);
	}

	@Override
	public NgnConversationEvent getLastChatEventForGroup(int grpId) {
		// Each of these group and number getters returns the newest row of one table with the
		// unread count of all rows matched, or null when none match.
		return lastEventOfGroup(CHAT, grpId);
	}

	@Override
	public NgnConversationEvent getLastSMSEventForGroup(int grpId) {
		return lastEventOfGroup(SMS, grpId);
	}

	@Override
	public NgnConversationEvent getLastMMSEventForGroup(int grpId) {
		return lastEventOfGroup(MMS, grpId);
	}

	@Override
	public NgnConversationEvent getLastLongChatEventForGroup(int grpId) {
		return lastEventOfGroup(LONG_CHAT, grpId);
	}

	@Override
	public NgnConversationEvent getLastSmsEventForNumber(String number) {
		// The number variants only look at one-to-one conversations and find the number's user
		// rows by its E.164 form.
		return lastEventOfNumber(SMS, number);
	}

	@Override
	public NgnConversationEvent getLastMmsEventForNumber(String number) {
		return lastEventOfNumber(MMS, number);
	}

	@Override
	public NgnConversationEvent getLastChatEventForNumber(String number) {
		return lastEventOfNumber(CHAT, number);
	}

	@Override
	public NgnConversationEvent getLastLongChatEventForNumber(String number) {
		return lastEventOfNumber(LONG_CHAT, number);
	}

	/**
	 * Removes the msgType events of the given direction from the group's conversation (groupId > 0)
	 * or from the number's one-to-one conversation; notifyDeliveryStatus passes the change on to
	 * the cache.
	 */
	@Override
	public void deleteEventFromDB(int msgType, String number, int groupId, int direction, boolean notifyDeliveryStatus) {
		KinLog.d(TAG, "deleteEventFromDB msgType: " + msgType + " groupId: " + groupId + " direction: " + direction);
		// An unknown msgType gives a null table and an empty type list, so the method returns
		// before touching anything.
		EventTable t = table(msgType);
		// For call tables one direction stands for several stored types, e.g. MT becomes MT,
		// MISSED and DECLINE_MT; message tables store the direction itself.
		int[] types = t == null ? new int[0] : typesOf(t, direction);
		if (types.length == 0) {
			return;
		}
		ArrayList<Integer> convs;
		if (groupId > 0) {
			convs = new ArrayList<Integer>();
			convs.add(conversationIdOfGroup(groupId, false));
		} else {
			convs = conversationIdsOf(-1, number);
		}
		HashSet<String> numbers = new HashSet<String>();
		HashSet<Integer> groups = new HashSet<Integer>();
		for (Integer conv : convs) {
			// The argument layout follows the selection: MARK_ALL binds event type and
			// conversation id first, then one placeholder per type from inList; an MT call delete
			// in conversation 9 gives [cdType, "9", MT, MISSED, DECLINE_MT].
			String[] a = new String[types.length + 2];
			a[0] = String.valueOf(t.cdType);
			a[1] = String.valueOf(conv);
			for (int i = 0; i < types.length; i++) {
				a[i + 2] = String.valueOf(types[i]);
			}
			// removeEvents fills numbers and groups with what the removed rows belonged to, across
			// all conversations of the loop.
			removeEvents(t, ConversationDetail.MARK_ALL + " AND " + t.typeCol + " IN " + inList(types.length), a,
					numbers, groups);
		}
		// The cache is told once per distinct number or group, after every conversation has been
		// processed.
		if (notifyDeliveryStatus) {
			notifyRemoved(numbers, groups);
		}
	}

	/**
	 * The event row of the type (ConversationDetail.EventType) and id, or null.
	 */
	@Override
	public NgnConversationDetail getEventById(int msgType, int eventId) {
		// readEvent maps the type to its table; an unknown type or a missing row gives null before
		// any conversation_detail lookup.
		EventRow e = readEvent(msgType, eventId);
		if (e == null) {
			return null;
		}
		// table(msgType) cannot be null here because readEvent succeeded; the lookup uses the
		// table's cdType, so a WIFI_SMS request finds the entry that was stored as SMS.
		Cursor c = resolver().query(ConversationDetail.CONTENT_URI, null,
				ConversationDetail.EVENT_TYPE + " = ? AND " + ConversationDetail.EVENT_ID + " = ?",
				args(table(msgType).cdType, eventId), null);
		if (c != null) {
			try {
				// Without a conversation_detail entry the event is still returned, with id, userId
				// and conversationId left at their defaults.
				if (c.moveToFirst()) {
					e.detail.id = getInt(c, ConversationDetail._ID);
					e.detail.userId = getInt(c, ConversationDetail.USER_ID);
					e.detail.conversationId = getInt(c, ConversationDetail.CONVERSATION_ID);
				}
			} finally {
				c.close();
			}
		}
		return e.detail;
	}

	// ------------------------------------------------------------------------------------------
	// Groups
	// ------------------------------------------------------------------------------------------

	@Override
	public int createGroup(NgnGroupInfo groupDetail) {
		// groupValues stores an empty name for unnamed groups; the group row is inserted first
		// because member rows and the photo file need its id.
		ContentValues v = groupValues(groupDetail);
		int groupId = insertedId(resolver().insert(GroupInfo.CONTENT_URI, v));
		KinLog.d(TAG, "createGroup groupId: " + groupId);
		// A failed insert returns -1 as is, with no members, photo or broadcast.
		if (groupId <= 0) {
			return groupId;
		}
		// Only the keys of memberInfoMap are used; the map's values are not stored.
		for (NgnPhoneNumber member : groupDetail.memberInfoMap.keySet()) {
			addMember(groupId, member.getNumber());
		}
		if (groupDetail.mBitmap != null) {
			// The photo file is named after the group id, so it can only be written after the
			// insert; its path then goes into _data by a second update.
			String path = savePhoto(groupId, groupDetail.mBitmap);
			if (path != null) {
				ContentValues photo = new ContentValues();
				photo.put(GroupInfo._DATA, path);
				resolver().update(GroupInfo.CONTENT_URI, photo, GroupInfo._ID + " = ?", args(groupId));
			}
		}
		// Listeners get the new id by broadcast; no conversation row exists yet, it is created
		// with the group's first event.
		Intent intent = new Intent(ACTION_DB_UPDATE_CREATE_GROUP);
		intent.putExtra(NgnIntentUtils.EXTRA_GROUP_ID, groupId);
		NgnApplication.getContext().sendBroadcast(intent);
		return groupId;
	}

	/**
	 * Stores name, favourite, chat identifiers, thread and photo (mBitmap; null removes it) and,
	 * when memberInfoMap is filled, the member list. notifyDeliveryStatus also updates the cache.
	 */
	@Override
	public void updateGroup(NgnGroupInfo groupInfo, boolean notifyDeliveryStatus) {
		int groupId = groupInfo.groupId;
		KinLog.d(TAG, "updateGroup groupId: " + groupId);
		ContentValues v = groupValues(groupInfo);
		// A null bitmap and a failed save both end in the old file being deleted and _data
		// cleared.
		String path = groupInfo.mBitmap == null ? null : savePhoto(groupId, groupInfo.mBitmap);
		if (path == null) {
			deletePhoto(groupId);
			v.putNull(GroupInfo._DATA);
		} else {
			v.put(GroupInfo._DATA, path);
		}
		resolver().update(GroupInfo.CONTENT_URI, v, GroupInfo._ID + " = ?", args(groupId));
		// An empty memberInfoMap leaves the members as they are, so this method cannot empty a
		// group.
		if (!groupInfo.memberInfoMap.isEmpty()) {
			// The wanted set holds E.164 forms, so two spellings of one number with the same E.164
			// form count as one member.
			HashSet<String> wanted = new HashSet<String>();
			for (NgnPhoneNumber member : groupInfo.memberInfoMap.keySet()) {
				wanted.add(e164(member.getNumber()));
				// memberId also matches by E.164, so a number already present in another spelling
				// is not added twice.
				if (memberId(groupId, member.getNumber()) <= 0) {
					addMember(groupId, member.getNumber());
				}
			}
			Cursor c = queryMembers("member.group_id = ?", args(groupId));
			if (c != null) {
				try {
					while (c.moveToNext()) {
						// Every stored member whose E.164 form is not wanted is deleted by its
						// member row id.
						if (!wanted.contains(e164(getString(c, "member_number")))) {
							resolver().delete(GroupMembers.CONTENT_URI, GroupMembers._ID + " = ?",
									args(getInt(c, "member_id")));
						}
					}
				} finally {
					c.close();
				}
			}
			// The group conversation's multi_contact_addresses text is rebuilt from the new member
			// list.
			updateGroupAddresses(groupId);
		}
		if (notifyDeliveryStatus) {
			cache().updateCacheOnUpdateGroup(groupInfo, true);
		}
	}

	/**
	 * Removes the group with its events, conversation, members, delivery states and photo.
	 */
	@Override
	public void deleteGroup(int grpId) {
		KinLog.d(TAG, "deleteGroup grpId: " + grpId);
		// Events go first through removeEvents, which deletes their detail entries and refreshes
		// the group conversation, deleting it when it empties.
		for (EventTable t : GROUP_TABLES) {
			removeEvents(t, "group_id = ?", args(grpId), null, null);
		}
		// These deletes also cover a group conversation that had no event rows, which removeEvents
		// never reaches because it only refreshes conversations of rows it removed.
		resolver().delete(ConversationDetail.CONTENT_URI, ConversationDetail.CONVERSATION_ID
				+ " IN (SELECT _id FROM conversations WHERE group_id = ?)", args(grpId));
		resolver().delete(Conversations.CONTENT_URI, Conversations.GROUP_ID + " = ?", args(grpId));
		// Delivery states are deleted before the members because they are found through the
		// group's member ids.
		resolver().delete(GroupDeliveryStatus.CONTENT_URI, GroupDeliveryStatus.MEMBER_ID
				+ " IN (SELECT _id FROM group_members WHERE group_id = ?)", args(grpId));
		resolver().delete(GroupMembers.CONTENT_URI, GroupMembers.GROUP_ID + " = ?", args(grpId));
		// The photo path is read from the group_info row, so the file must be deleted before that
		// row goes.
		deletePhoto(grpId);
		resolver().delete(GroupInfo.CONTENT_URI, GroupInfo._ID + " = ?", args(grpId));
		cache().updateCacheOnDeleteGroup(grpId);
	}

	@Override
	public void deleteGroupEventFromDB(int msgType, int direction, int groupId) {
		// number may be null because with groupId > 0 deleteEventFromDB looks only at the group's
		// conversation.
		deleteEventFromDB(msgType, null, groupId, direction, true);
	}

	@Override
	public void markAllEventForGrpAsRead(int grpId) {
		ContentValues v = new ContentValues();
		// One ContentValues with the SMS read column and value is applied to every group table.
		v.put(Sms.READ, Sms.SmsRead.READ);
		int rows = 0;
		for (EventTable t : GROUP_TABLES) {
			// Only unread rows are updated, so the logged count is the number of events that
			// actually changed.
			rows += resolver().update(t.uri, v, "group_id = ? AND " + UNREAD, args(grpId));
		}
		KinLog.d(TAG, "markAllEventForGrpAsRead grpId: " + grpId + " rows: " + rows);
	}

	/**
	 * Marks every event of the contact's (lineIdx > 0) or the number's one-to-one conversation read.
	 */
	@Override
	public void markAllAsRead(String number, int lineIdx) {
		ContentValues v = new ContentValues();
		v.put(Sms.READ, Sms.SmsRead.READ);
		int rows = 0;
		for (Integer conv : conversationIdsOf(lineIdx, number)) {
			// The platform-backed tables use their own selections: the SMS and call ones bind type
			// and conversation, the MMS one only the conversation.
			rows += resolver().update(Sms.CONTENT_URI, v, ConversationDetail.MARK_ALL_NATIVE_SMS + " AND " + UNREAD,
					args(SMS.cdType, conv));
			rows += resolver().update(Call.CONTENT_URI, v, ConversationDetail.MARK_ALL_NATIVE_CALL + " AND " + UNREAD,
					args(CALL.cdType, conv));
			rows += resolver().update(Mms.CONTENT_URI, v, ConversationDetail.MARK_ALL_NATIVE_MMS + " AND " + UNREAD,
					args(conv));
			// The app-only tables share the MARK_ALL selection with type and conversation.
			for (EventTable t : new EventTable[] { CHAT, VOICE_CHAT, LONG_CHAT }) {
				rows += resolver().update(t.uri, v, ConversationDetail.MARK_ALL + " AND " + UNREAD, args(t.cdType, conv));
			}
		}
		KinLog.d(TAG, "markAllAsRead lineIdx: " + lineIdx + " rows: " + rows);
	}

	@Override
	public Bitmap getGroupPhotoById(int grpId) {
		String path = groupPhotoPath(grpId);
		// Null when the group has no stored path; BitmapFactory.decodeFile itself returns null
		// when the file cannot be decoded.
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/**
	 * Removes the unlocked events of the contact's (lineId > 0) or the number's one-to-one
	 * conversation.
	 */
	@Override
	public void eraseHistory(int lineId, String number) {
		HashSet<String> numbers = new HashSet<String>();
		// Locked events survive, and a conversation that keeps one stays, since
		// refreshConversation deletes it only when no event is left.
		for (Integer conv : conversationIdsOf(lineId, number)) {
			for (EventTable t : TABLES) {
				removeEvents(t, ConversationDetail.MARK_ALL + " AND " + UNLOCKED, args(t.cdType, conv), numbers, null);
			}
		}
		// The given number is added even when no rows went, so the cache drops its entry for that
		// number in any case.
		if (number != null) {
			numbers.add(number);
		}
		notifyRemoved(numbers, null);
	}

	/**
	 * Removes the unlocked events of the group (lineIdx is the group id).
	 */
	@Override
	public void eraseGroupHistory(int lineIdx) {
		// lineIdx is the group id here; call tables are not in GROUP_TABLES, so only message rows
		// are erased.
		for (EventTable t : GROUP_TABLES) {
			removeEvents(t, "group_id = ? AND " + UNLOCKED, args(lineIdx), null, null);
		}
		cache().eraseGroupHistory(lineIdx, null);
	}

	// ------------------------------------------------------------------------------------------
	// Changes of the platform's SMS, MMS, calls and contacts, as the services report them. The
	// OnReboot variants run before the cache is loaded and only write the database.
	// ------------------------------------------------------------------------------------------

	@Override
	public void updateDBForMmsReadUpdateOnReboot(final HashMap<Integer, NgnEventMms> addedEvents) {
		// false: only the database is written, the cache is not told.
		mmsRead(addedEvents, false);
	}

	/**
	 * The second map holds the calls to delete (keyed by call id) and the list the calls whose read
	 * state changed, as NgnCallService passes them.
	 */
	@Override
	public void updateDBForCallUpdateOnReboot(final HashMap<Integer, NgnEventCall> addedCalls,
			final HashMap<Integer, NgnEventCall> deletedCalls, final ArrayList<NgnEventCall> readChangedCalls) {
		// false: only the database is written; the cache is not told of the changes.
		callUpdate(addedCalls, deletedCalls, readChangedCalls, false);
	}

	@Override
	public void updateDBForCallUpdate(final HashMap<Integer, NgnEventCall> addedCalls,
			final HashMap<Integer, NgnEventCall> deletedCalls, final ArrayList<NgnEventCall> readChangedCalls) {
		callUpdate(addedCalls, deletedCalls, readChangedCalls, true);
	}

	/**
	 * Keyed by contact id: numbers added, numbers whose type changed, favourite flags, numbers
	 * removed; then the new contacts and the ids of the deleted contacts.
	 */
	@Override
	public void updateDBForContactUpdateOnReboot(final HashMap<Integer, ArrayList<NgnPhoneNumber>> addedContacts,
			final HashMap<Integer, ArrayList<NgnPhoneNumber>> updatedContacts,
			final HashMap<Integer, Integer> updatedFields,
			final HashMap<Integer, ArrayList<NgnPhoneNumber>> deletedContacts,
			final List<NgnContact> dummContactList,
			final List<Integer> modificationTypes) {
		contactUpdate(addedContacts, updatedContacts, updatedFields, deletedContacts, dummContactList, modificationTypes, false);
	}

	@Override
	public void updateDBForContactUpdate(final HashMap<Integer, ArrayList<NgnPhoneNumber>> addedContacts,
			final HashMap<Integer, ArrayList<NgnPhoneNumber>> updatedContacts,
			final HashMap<Integer, Integer> updatedFields,
			final HashMap<Integer, ArrayList<NgnPhoneNumber>> deletedContacts,
			final List<NgnContact> dummContactList,
			final List<Integer> modificationTypes) {
		contactUpdate(addedContacts, updatedContacts, updatedFields, deletedContacts, dummContactList, modificationTypes, true);
	}

	@Override
	public void updateDBForSmsAdd(final HashMap<Integer, NgnEventSMS> addedEvents) {
		smsAdd(addedEvents, true);
	}

	@Override
	public void updateDBForSmsAddOnReboot(final HashMap<Integer, NgnEventSMS> addedEvents) {
		smsAdd(addedEvents, false);
	}

	@Override
	public void updateDBForSmsDelete(final HashMap<Integer, NgnEventSMS> deletedEvents) {
		smsDelete(deletedEvents, true);
	}

	@Override
	public void updateDBForSmsDeleteOnReboot(final HashMap<Integer, NgnEventSMS> deletedEvents) {
		smsDelete(deletedEvents, false);
	}

	@Override
	public void updateDBForSmsReadUpdate(final HashMap<Integer, NgnEventSMS> updatedEvents) {
		smsRead(updatedEvents, true);
	}

	@Override
	public void updateDBForSmsReadUpdateOnReboot(final HashMap<Integer, NgnEventSMS> updatedEvents) {
		smsRead(updatedEvents, false);
	}

	@Override
	public void updateDBForSmsUpdate(final HashMap<Integer, NgnEventSMS> updatedEvents) {
		smsUpdate(updatedEvents, true);
	}

	@Override
	public void updateDBForSmsUpdateOnReboot(final HashMap<Integer, NgnEventSMS> updatedEvents) {
		smsUpdate(updatedEvents, false);
	}

	@Override
	public void updateDBForMmsAdd(final HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> addedEvents) {
		mmsAdd(addedEvents, true);
	}

	@Override
	public void updateDBForMmsAddOnReboot(final HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> addedEvents) {
		mmsAdd(addedEvents, false);
	}

	@Override
	public void updateDBForMmsDelete(final HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> deletedEvents) {
		mmsDelete(deletedEvents, true);
	}

	@Override
	public void updateDBForMmsDeleteOnReboot(final HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> deletedEvents) {
		mmsDelete(deletedEvents, false);
	}

	@Override
	public void updateDBForMmsUpdate(final HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> updatedEvents) {
		mmsUpdate(updatedEvents, true);
	}

	@Override
	public void updateDBForMmsUpdateOnReboot(final HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> updatedEvents) {
		mmsUpdate(updatedEvents, false);
	}

	@Override
	public void updateDBForMmsReadUpdate(final HashMap<Integer, NgnEventMms> updatedEvents) {
		mmsRead(updatedEvents, true);
	}

	/**
	 * Inserts each reported platform SMS under its message id, enters it in a conversation and,
	 * with toCache, in the cache; a failed insert skips both.
	 */
	private void smsAdd(HashMap<Integer, NgnEventSMS> events, boolean toCache) {
		KinLog.d(TAG, "smsAdd size: " + events.size());
		for (Map.Entry<Integer, NgnEventSMS> entry : events.entrySet()) {
			NgnEventSMS ev = entry.getValue();
			ContentValues v = new ContentValues();
			v.put(Sms.MESSAGE_ID, entry.getKey());
			v.put(Sms.TIMESTAMP, ev.timestamp);
			v.put(Sms.STATUS, ev.status);
			v.put(Sms.SMS_TYPE, ev.smsType);
			v.put(Sms.SMS_TEXT, ev.smsText);
			// A path of 0 or less counts as unknown and is stored as CELLULAR.
			v.put(Sms.SMS_PATH, ev.smsPath > 0 ? ev.smsPath : Sms.smsPath.CELLULAR);
			v.put(Sms.LOCKED, ev.locked);
			v.put(Sms.NUMBER, ev.number);
			v.put(Sms.RETRY_CNT, ev.retryCnt);
			v.put(Sms.READ, ev.read);
			v.put(Sms.FAILED_URI, ev.failedUri);
			// group_id stays NULL for one-to-one messages, which ONE_TO_ONE and addEvent both
			// treat as no group.
			if (ev.groupId > 0) {
				v.put(Sms.GROUP_ID, ev.groupId);
			}
			int id = insertedId(resolver().insert(Sms.CONTENT_URI, v));
			if (id > 0) {
				// addEvent puts the row in the group's conversation when groupId > 0, otherwise in
				// the conversation of the number's address.
				addEvent(SMS, id, ev.number, ev.groupId, ev.timestamp);
				if (toCache) {
					cache().insertSMSEventToCache(ev, ev.number);
				}
			}
		}
	}

	/**
	 * Keys are platform message ids; each removal collects the group or, for one-to-one rows, the
	 * number, so the cache drops every affected entry once.
	 */
	private void smsDelete(HashMap<Integer, NgnEventSMS> events, boolean toCache) {
		HashSet<String> numbers = new HashSet<String>();
		HashSet<Integer> groups = new HashSet<Integer>();
		for (Integer messageId : events.keySet()) {
			removeEvents(SMS, Sms.MESSAGE_ID + " = ?", args(messageId), numbers, groups);
		}
		if (toCache) {
			notifyRemoved(numbers, groups);
		}
	}

	/**
	 * Only status, locked and, when given, path and failed URI change; text, type and read state
	 * are kept, and since none of the summary fields change the conversation is not refreshed.
	 */
	private void smsUpdate(HashMap<Integer, NgnEventSMS> events, boolean toCache) {
		HashSet<String> numbers = new HashSet<String>();
		HashSet<Integer> groups = new HashSet<Integer>();
		for (Map.Entry<Integer, NgnEventSMS> entry : events.entrySet()) {
			NgnEventSMS ev = entry.getValue();
			ContentValues v = new ContentValues();
			v.put(Sms.STATUS, ev.status);
			v.put(Sms.LOCKED, ev.locked);
			if (ev.smsPath > 0) {
				v.put(Sms.SMS_PATH, ev.smsPath);
			}
			if (ev.failedUri != null) {
				v.put(Sms.FAILED_URI, ev.failedUri);
			}
			resolver().update(Sms.CONTENT_URI, v, Sms.MESSAGE_ID + " = ?", args(entry.getKey()));
			// collect keeps groups and numbers apart: a group message adds its group, not its
			// number.
			collect(ev.number, ev.groupId, numbers, groups);
		}
		if (toCache) {
			// notifyRemoved is reused so that the cache drops the affected entries although no row
			// was removed.
			notifyRemoved(numbers, groups);
		}
	}

	private void smsRead(HashMap<Integer, NgnEventSMS> events, boolean toCache) {
		// Per-number counts of rows turned read, passed to the cache; rows turned unread are
		// written but not counted.
		HashMap<NgnPhoneNumber, Integer> readCounts = new HashMap<NgnPhoneNumber, Integer>();
		for (Map.Entry<Integer, NgnEventSMS> entry : events.entrySet()) {
			NgnEventSMS ev = entry.getValue();
			ContentValues v = new ContentValues();
			v.put(Sms.READ, ev.read);
			int rows = resolver().update(Sms.CONTENT_URI, v, Sms.MESSAGE_ID + " = ?", args(entry.getKey()));
			if (ev.read == Sms.SmsRead.READ) {
				// rows is how many rows matched the message id; countRead ignores a null number
				// and a zero count.
				countRead(readCounts, ev.number, rows);
			}
		}
		if (toCache && !readCounts.isEmpty()) {
			cache().updateEventInCacheAsRead(readCounts);
		}
	}

	/**
	 * The outer key is the pdu id and the inner map holds one event per recipient, so one message
	 * to three numbers becomes three mms rows sharing a pdu_id.
	 */
	private void mmsAdd(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> events, boolean toCache) {
		for (Map.Entry<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> entry : events.entrySet()) {
			for (Map.Entry<NgnPhoneNumber, NgnEventMms> byNumber : entry.getValue().entrySet()) {
				NgnEventMms ev = byNumber.getValue();
				// The event's own number wins; the map key supplies it when the event has none.
				String number = ev.number != null ? ev.number : byNumber.getKey().getNumber();
				ContentValues v = new ContentValues();
				// pdu_id is stored as text; toEventRow parses it back to an int.
				v.put(Mms.PDU_ID, String.valueOf(entry.getKey()));
				v.put(Mms.MMS_SUBJECT, ev.mmsSubject);
				v.put(Mms.MMS_TEXT, ev.mmsText);
				v.put(Mms.TIMESTAMP, ev.timestamp);
				v.put(Mms.MMS_TYPE, ev.mmsType);
				// The content type falls back to the attachment info's type, and below the part
				// URI falls back to the content URI.
				String contentType = ev.contentType;
				if (contentType == null && ev.mAttachmentInfo != null) {
					contentType = ev.mAttachmentInfo.mAttachmentType;
				}
				v.put(Mms.ATTACHMENT_CONTENT_TYPE, contentType);
				Uri part = ev.partUri != null ? ev.partUri : ev.contentUri;
				if (part != null) {
					v.put(Mms.ATTACHMENT_URI, part.toString());
				}
				v.put(Mms.STATUS, ev.status);
				v.put(Mms.LOCKED, ev.locked);
				v.put(Mms.NUMBER, number);
				v.put(Mms.SIZE, ev.size);
				v.put(Mms.EXP_TIME, ev.expTime);
				v.put(Mms.CONTENT_LOCATION, ev.contentUrl);
				v.put(Mms.READ, ev.read);
				if (ev.groupId > 0) {
					v.put(Mms.GROUP_ID, ev.groupId);
				}
				int id = insertedId(resolver().insert(Mms.CONTENT_URI, v));
				if (id > 0) {
					addEvent(MMS, id, number, ev.groupId, ev.timestamp);
					if (toCache) {
						cache().insertMmsEventToCache(ev, number);
					}
				}
			}
		}
	}

	/**
	 * Rows are matched by pdu id and number together, as mmsAdd stored one row per recipient; the
	 * same fallback picks the number.
	 */
	private void mmsDelete(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> events, boolean toCache) {
		HashSet<String> numbers = new HashSet<String>();
		HashSet<Integer> groups = new HashSet<Integer>();
		for (Map.Entry<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> entry : events.entrySet()) {
			for (Map.Entry<NgnPhoneNumber, NgnEventMms> byNumber : entry.getValue().entrySet()) {
				String number = byNumber.getValue().number != null ? byNumber.getValue().number
						: byNumber.getKey().getNumber();
				removeEvents(MMS, Mms.PDU_ID + " = ? AND " + Mms.NUMBER + " = ?", args(entry.getKey(), number),
						numbers, groups);
			}
		}
		if (toCache) {
			notifyRemoved(numbers, groups);
		}
	}

	/**
	 * Only status and locked are rewritten, matched by pdu id and number; the summary fields stay,
	 * so no refresh is needed.
	 */
	private void mmsUpdate(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> events, boolean toCache) {
		HashSet<String> numbers = new HashSet<String>();
		HashSet<Integer> groups = new HashSet<Integer>();
		for (Map.Entry<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> entry : events.entrySet()) {
			for (Map.Entry<NgnPhoneNumber, NgnEventMms> byNumber : entry.getValue().entrySet()) {
				NgnEventMms ev = byNumber.getValue();
				String number = ev.number != null ? ev.number : byNumber.getKey().getNumber();
				ContentValues v = new ContentValues();
				v.put(Mms.STATUS, ev.status);
				v.put(Mms.LOCKED, ev.locked);
				resolver().update(Mms.CONTENT_URI, v, Mms.PDU_ID + " = ? AND " + Mms.NUMBER + " = ?",
						args(entry.getKey(), number));
				collect(number, ev.groupId, numbers, groups);
			}
		}
		if (toCache) {
			notifyRemoved(numbers, groups);
		}
	}

	/**
	 * The read state changes by pdu id alone, so every recipient row of the message changes and
	 * all are counted under ev.number, e.g. three rows give a count of 3 for one number.
	 */
	private void mmsRead(HashMap<Integer, NgnEventMms> events, boolean toCache) {
		HashMap<NgnPhoneNumber, Integer> readCounts = new HashMap<NgnPhoneNumber, Integer>();
		for (Map.Entry<Integer, NgnEventMms> entry : events.entrySet()) {
			NgnEventMms ev = entry.getValue();
			ContentValues v = new ContentValues();
			v.put(Mms.READ, ev.read);
			int rows = resolver().update(Mms.CONTENT_URI, v, Mms.PDU_ID + " = ?", args(entry.getKey()));
			if (ev.read == Mms.MmsRead.READ) {
				countRead(readCounts, ev.number, rows);
			}
		}
		if (toCache && !readCounts.isEmpty()) {
			cache().updateEventInCacheAsRead(readCounts);
		}
	}

	/**
	 * Handles additions, deletions and read changes in that order; any of the three arguments may
	 * be null.
	 */
	private void callUpdate(HashMap<Integer, NgnEventCall> added, HashMap<Integer, NgnEventCall> deleted,
			ArrayList<NgnEventCall> readChanged, boolean toCache) {
		HashSet<String> numbers = new HashSet<String>();
		if (added != null) {
			for (NgnEventCall call : added.values()) {
				// insertCall returns -1 for a call id already stored, so an addition reported
				// twice is neither stored again nor reported.
				if (insertCall(call) > 0) {
					numbers.add(call.number);
				}
			}
		}
		if (deleted != null) {
			for (Integer callId : deleted.keySet()) {
				// groups is null because calls carry no group; the number of each removed call is
				// collected.
				removeEvents(CALL, Call.CALL_ID + " = ?", args(callId), numbers, null);
			}
		}
		HashMap<NgnPhoneNumber, Integer> readCounts = new HashMap<NgnPhoneNumber, Integer>();
		if (readChanged != null) {
			for (NgnEventCall call : readChanged) {
				ContentValues v = new ContentValues();
				v.put(Call.READ, call.read);
				int rows = resolver().update(Call.CONTENT_URI, v, Call.CALL_ID + " = ?", args(call.callId));
				if (call.read == Call.CallRead.READ) {
					countRead(readCounts, call.number, rows);
				}
			}
		}
		// Numbers from additions and deletions are sent in one pass, then the read counts.
		if (toCache) {
			notifyRemoved(numbers, null);
			if (!readCounts.isEmpty()) {
				cache().updateEventInCacheAsRead(readCounts);
			}
		}
	}

	/**
	 * Mirrors platform contact changes into address and user_info rows, then hands the contacts it
	 * touched to the cache.
	 */
	private void contactUpdate(HashMap<Integer, ArrayList<NgnPhoneNumber>> added,
			HashMap<Integer, ArrayList<NgnPhoneNumber>> typeChanged, HashMap<Integer, Integer> favorites,
			HashMap<Integer, ArrayList<NgnPhoneNumber>> removed, List<NgnContact> newContacts,
			List<Integer> deletedContactIds, boolean toCache) {
		HashSet<Integer> touched = new HashSet<Integer>();
		if (newContacts != null) {
			for (NgnContact contact : newContacts) {
				// Making the contact's address first lets attachNumber move numbers already stored
				// under a non-contact address, together with their one-to-one events.
				int addressId = addressIdOfContact(contact.getId(), true);
				for (NgnPhoneNumber number : contact.getPhoneNumbers()) {
					attachNumber(addressId, number);
				}
				touched.add(contact.getId());
			}
		}
		if (added != null) {
			for (Map.Entry<Integer, ArrayList<NgnPhoneNumber>> entry : added.entrySet()) {
				int addressId = addressIdOfContact(entry.getKey(), true);
				for (NgnPhoneNumber number : entry.getValue()) {
					attachNumber(addressId, number);
				}
				touched.add(entry.getKey());
			}
		}
		if (typeChanged != null) {
			for (Map.Entry<Integer, ArrayList<NgnPhoneNumber>> entry : typeChanged.entrySet()) {
				for (NgnPhoneNumber number : entry.getValue()) {
					ContentValues v = new ContentValues();
					v.put(UserInfo.TYPE, number.getAndroidPhoneType());
					// Only user_info rows under this contact with the same E.164 number get the
					// new type.
					resolver().update(UserInfo.CONTENT_URI, v, UserInfo.QUERY_BY_CONTACT_ID + " AND "
							+ UserInfo.E164_NUMBER + " = ?", args(entry.getKey(), e164(number.getNumber())));
				}
				touched.add(entry.getKey());
			}
		}
		if (favorites != null) {
			for (Map.Entry<Integer, Integer> entry : favorites.entrySet()) {
				ContentValues v = new ContentValues();
				v.put(Address.FAVORITE, entry.getValue());
				resolver().update(Address.CONTENT_URI, v, Address.CONTACT_ID + " = ?", args(entry.getKey()));
				touched.add(entry.getKey());
			}
		}
		if (removed != null) {
			for (Map.Entry<Integer, ArrayList<NgnPhoneNumber>> entry : removed.entrySet()) {
				for (NgnPhoneNumber number : entry.getValue()) {
					// A removed number keeps its history: its user row moves to a fresh
					// non-contact address (contact id -1) and moveUser carries its events into
					// that address's conversation.
					int userId = userIdOf(number.getNumber(), false);
					if (userId > 0) {
						moveUser(userId, newAddress(-1, 0));
					}
				}
				touched.add(entry.getKey());
			}
		}
		if (deletedContactIds != null) {
			for (Integer contactId : deletedContactIds) {
				// Each number of a deleted contact gets its own new non-contact address, so former
				// numbers of one contact become separate conversations.
				for (Integer userId : queryInts(UserInfo.CONTENT_URI, UserInfo._ID, UserInfo.QUERY_BY_CONTACT_ID,
						args(contactId))) {
					moveUser(userId, newAddress(-1, 0));
				}
				// The contact's address is deleted here after its users moved off; moveUser
				// removes only old addresses whose contact id is <= 0, so it would not remove this
				// one.
				resolver().delete(Address.CONTENT_URI, Address.CONTACT_ID + " = ?", args(contactId));
			}
		}
		if (toCache) {
			ArrayList<NgnContact> contacts = new ArrayList<NgnContact>();
			// Deleted contacts are never in touched, and contacts getContactById no longer finds
			// are dropped before the cache call.
			for (Integer contactId : touched) {
				NgnContact contact = contacts().getContactById(contactId);
				if (contact != null) {
					contacts.add(contact);
				}
			}
			cache().updateConversationCacheForContactUpdate(contacts);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Chats
	// ------------------------------------------------------------------------------------------

	@Override
	public void insertChatToDB(NgnEventChat event) {
		ContentValues v = new ContentValues();
		v.put(Chat.MESSAGE_ID, event.messageId);
		if (event.groupId > 0) {
			v.put(Chat.GROUP_ID, event.groupId);
		}
		v.put(Chat.NUMBER, event.number);
		v.put(Chat.TIMESTAMP, event.timestamp);
		v.put(Chat.TIMESTAMP_NETWORK, event.timestampNetwork);
		v.put(Chat.STATUS, event.status);
		v.put(Chat.CHAT_TEXT, event.chatText);
		v.put(Chat.CHAT_TYPE, event.chatType);
		v.put(Chat.DELIVERY_REQUIRED, event.deliveryRequired);
		v.put(Chat.DISPLAYED_REQUIRED, event.displayedRequired);
		v.put(Chat.DELIVERY_SENT, event.deliverySent);
		v.put(Chat.DISPLAYED_SENT, event.displayedSent);
		v.put(Chat.RETRY_CNT, event.retryCnt);
		v.put(Chat.READ, event.read);
		// insertedId gives -1 when the provider returned no URI or a non-numeric one, which stops
		// everything below.
		int id = insertedId(resolver().insert(Chat.CONTENT_URI, v));
		KinLog.d(TAG, "insertChatToDB id: " + id + " groupId: " + event.groupId);
		if (id <= 0) {
			return;
		}
		// The new row id is written back to the event before the conversation and the cache see
		// it.
		event.id = id;
		addEvent(CHAT, id, event.number, event.groupId, event.timestamp);
		// Only outgoing group chats get one delivery row per current member, all UNDELIVERED;
		// updateGroupMessageDeliveryStatus later marks them one by one.
		if (event.groupId > 0 && event.chatType == Chat.ChatType.MO) {
			addUndelivered(event.groupId, event.messageId);
		}
		cache().insertChatEventToCache(event, event.number);
	}

	@Override
	public void insertLongChatToDB(NgnEventLongChat event) {
		ContentValues v = new ContentValues();
		v.put(LongChat.MESSAGE_ID, event.messageId);
		if (event.groupId > 0) {
			v.put(LongChat.GROUP_ID, event.groupId);
		}
		v.put(LongChat.NUMBER, event.number);
		v.put(LongChat.TIMESTAMP, event.timestamp);
		v.put(LongChat.TIMESTAMP_NETWORK, event.timestampNetwork);
		v.put(LongChat.STATUS, event.status);
		v.put(LongChat.CONTENT_TYPE, event.contentType);
		v.put(LongChat.CHAT_TEXT, event.chatText);
		v.put(LongChat._DATA, event.filePath);
		// The size is taken from the file on disk at insert time; File.length gives 0 for a file
		// that does not exist.
		if (event.filePath != null) {
			v.put(LongChat.SIZE, new File(event.filePath).length());
		}
		v.put(LongChat.CHAT_TYPE, event.chatType);
		v.put(LongChat.DELIVERY_REQUIRED, event.deliveryRequired);
		v.put(LongChat.DISPLAYED_REQUIRED, event.displayedRequired);
		v.put(LongChat.DELIVERY_SENT, event.deliverySent);
		v.put(LongChat.DISPLAYED_SENT, event.displayedSent);
		v.put(LongChat.RETRY_CNT, event.retryCnt);
		v.put(LongChat.READ, event.read);
		int id = insertedId(resolver().insert(LongChat.CONTENT_URI, v));
		KinLog.d(TAG, "insertLongChatToDB id: " + id + " groupId: " + event.groupId);
		if (id <= 0) {
			return;
		}
		event.id = id;
		// As for chats, the event id is set first, then the conversation entry, the group delivery
		// rows and finally the cache.
		addEvent(LONG_CHAT, id, event.number, event.groupId, event.timestamp);
		if (event.groupId > 0 && event.chatType == LongChat.ChatType.MO) {
			addUndelivered(event.groupId, event.messageId);
		}
		cache().insertLongChatEventToCache(event, event.number);
	}

	/**
	 * Records that the delivery (isDelivered) or display notification of the message was sent.
	 */
	@Override
	public void updateChatNotificationStatus(String messageId, boolean isDelivered, int status) {
		notificationStatus(Chat.CONTENT_URI, messageId, isDelivered, status);
	}

	@Override
	public void updateLongChatNotificationStatus(String messageId, boolean isDelivered, int status) {
		notificationStatus(LongChat.CONTENT_URI, messageId, isDelivered, status);
	}

	/**
	 * Sets the status and the retry count (status2) of the message.
	 */
	@Override
	public void updateChatMessageStatus(String messageId, int status, int status2) {
		messageStatus(Chat.CONTENT_URI, messageId, status, status2);
	}

	@Override
	public void updateLongChatMessageStatus(String messageId, int status, int status2) {
		messageStatus(LongChat.CONTENT_URI, messageId, status, status2);
	}

	private void notificationStatus(Uri uri, String messageId, boolean isDelivered, int status) {
		ContentValues v = new ContentValues();
		// Exactly one column is set per call; the column names come from Chat for both tables, so
		// long_chat is written through the same names.
		v.put(isDelivered ? Chat.DELIVERY_SENT : Chat.DISPLAYED_SENT, status);
		int rows = resolver().update(uri, v, Chat.MESSAGE_ID + " = ?", args(messageId));
		KinLog.d(TAG, "notificationStatus " + uri + " messageId: " + messageId + " rows: " + rows);
	}

	private void messageStatus(Uri uri, String messageId, int status, int retryCnt) {
		ContentValues v = new ContentValues();
		v.put(Chat.STATUS, status);
		// The caller's status2 is stored as the retry count.
		v.put(Chat.RETRY_CNT, retryCnt);
		int rows = resolver().update(uri, v, Chat.MESSAGE_ID + " = ?", args(messageId));
		KinLog.d(TAG, "messageStatus " + uri + " messageId: " + messageId + " status: " + status + " rows: " + rows);
	}

	// ------------------------------------------------------------------------------------------
	// Users
	// ------------------------------------------------------------------------------------------

	@Override
	public boolean isRCSUser(String phNumber) {
		// True when any user_info row with the number's E.164 form has the flag column equal to 1.
		return hasFlag(phNumber, UserInfo.IS_RCS_USER);
	}

	@Override
	public boolean isSmartChatUser(String phNumber) {
		return hasFlag(phNumber, UserInfo.IS_SMART_CHAT_USER);
	}

	@Override
	public void updateRCSUser(String phNumber, boolean isRCsUser) {
		setFlag(phNumber, UserInfo.IS_RCS_USER, isRCsUser);
	}

	/**
	 * isDeliverySms: the change came alone (pushed for one number), so the discovery update is
	 * broadcast from here.
	 */
	@Override
	public void updateSmartChatUser(String phNumber, boolean isSmartChatUser, boolean isDeliverySms) {
		// Setting the flag true first makes sure a user_info row exists; setting it false never
		// creates one.
		setFlag(phNumber, UserInfo.IS_SMART_CHAT_USER, isSmartChatUser);
		if (isDeliverySms) {
			NgnApplication.getContext().sendBroadcast(new Intent(ServiceDiscovery.INTENT_DISCOVERY_UPDATE));
		}
	}

	/**
	 * The contacts having a number marked as SmartChat user, with those numbers marked.
	 */
	@Override
	public ArrayList<NgnContact> getSmartChatUsers() {
		ArrayList<NgnContact> users = new ArrayList<NgnContact>();
		// The provider's all-contacts join gives one row per number; only numbers under real
		// contacts (contact id > 0) with the flag set to YES are read.
		Cursor c = resolver().query(ProviderConstants.ALL_CONTACTS_URI, new String[] { Address.CONTACT_ID, UserInfo.NUMBER },
				"addr." + Address.CONTACT_ID + " > 0 AND usr." + UserInfo.IS_SMART_CHAT_USER + " = ?",
				args(UserInfo.SmartChatUser.YES), null);
		if (c == null) {
			return users;
		}
		HashMap<Integer, NgnContact> byId = new HashMap<Integer, NgnContact>();
		try {
			while (c.moveToNext()) {
				// Rows are grouped by contact id: the first row of a contact fetches it from the
				// contact service, later rows only mark further numbers.
				int contactId = c.getInt(0);
				NgnContact contact = byId.get(contactId);
				if (contact == null) {
					contact = contacts().getContactById(contactId);
					if (contact == null) {
						// A contact the contact service does not know is skipped, and is looked up
						// again for each of its rows.
						continue;
					}
					byId.put(contactId, contact);
					users.add(contact);
				}
				contact.setIsSmartUser(UserInfo.SmartChatUser.YES);
				contact.updatePhoneNumber(c.getString(1), true);
			}
		} finally {
			c.close();
		}
		return users;
	}

	// ------------------------------------------------------------------------------------------
	// Drafts
	// ------------------------------------------------------------------------------------------

	/**
	 * Removes the SMS and MMS of the contact's (lineIdx > 0) or the number's whose type is the
	 * direction (Conversations.EventDirection.DRAFT for drafts).
	 */
	@Override
	public void deleteDraftEvent(int lineIdx, final NgnPhoneNumber primaryNumber, final int direction) {
		ArrayList<String> numbers = numbersOf(lineIdx, primaryNumber);
		if (numbers.isEmpty()) {
			return;
		}
		// Arguments are the type then the numbers, matching "type = ? AND number IN (?,...)";
		// DRAFT with two numbers gives [DRAFT, n1, n2] with "(?,?)".
		String[] a = draftArgs(direction, numbers);
		String in = inList(numbers.size());
		HashSet<String> touched = new HashSet<String>();
		// The same argument array serves both tables because both selections have the same shape.
		removeEvents(SMS, Sms.SMS_TYPE + " = ? AND " + Sms.NUMBER + " IN " + in, a, touched, null);
		removeEvents(MMS, Mms.MMS_TYPE + " = ? AND " + Mms.NUMBER + " IN " + in, a, touched, null);
		notifyRemoved(touched, null);
	}

	/**
	 * The group whose members are exactly the numbers, or -1.
	 */
	@Override
	public int getGroupIdWithSameMembers(final Context context, LinkedHashSet<NgnPhoneNumber> lstRecipient) {
		// Recipients are compared as a set of E.164 forms, so their order and spelling do not
		// matter.
		HashSet<String> wanted = new HashSet<String>();
		for (NgnPhoneNumber number : lstRecipient) {
			wanted.add(e164(number.getNumber()));
		}
		// Every group is read with its members and compared; the first match found is returned.
		for (NgnGroupInfo group : readGroups(null, null).values()) {
			if (sameMembers(group, wanted)) {
				return group.groupId;
			}
		}
		return -1;
	}

	@Override
	public NgnConversationDetail getDraftConversationDetail(int lineIdx, final NgnPhoneNumber primaryNumber) {
		ArrayList<String> numbers = numbersOf(lineIdx, primaryNumber);
		if (numbers.isEmpty()) {
			return null;
		}
		// Always the DRAFT type, whatever direction other callers pass to deleteDraftEvent.
		String[] a = draftArgs(Conversations.EventDirection.DRAFT, numbers);
		String in = inList(numbers.size());
		// The newer of the newest SMS draft and the newest MMS draft is returned; on equal
		// timestamps the SMS one.
		return newest(newestRow(SMS, Sms.SMS_TYPE + " = ? AND " + Sms.NUMBER + " IN " + in, a),
				newestRow(MMS, Mms.MMS_TYPE + " = ? AND " + Mms.NUMBER + " IN " + in, a));
	}

	@Override
	public NgnConversationDetail getDraftConversationDetailForGroup(int grpId) {
		// The group selections bind type then group id, so one array fits both tables.
		String[] a = args(Conversations.EventDirection.DRAFT, grpId);
		return newest(newestRow(SMS, Sms.SMS_TYPE + " = ? AND " + Sms.GROUP_ID + " = ?", a),
				newestRow(MMS, Mms.MMS_TYPE + " = ? AND " + Mms.GROUP_ID + " = ?", a));
	}

	// ------------------------------------------------------------------------------------------
	// Favourites, locks, defaults
	// ------------------------------------------------------------------------------------------

	/**
	 * Marks the contact (groupId carries the contact id, as the callers pass it) favourite or not.
	 */
	@Override
	public void updateFavoriteUnfavoriteToDB(final int groupId, final boolean fav) {
		// The contact's address is created when missing so that the flag has a row to be stored
		// in.
		int addressId = addressIdOfContact(groupId, true);
		ContentValues v = new ContentValues();
		v.put(Address.FAVORITE, fav ? 1 : 0);
		resolver().update(Address.CONTENT_URI, v, Address._ID + " = ?", args(addressId));
		NgnContact contact = contacts().getContactById(groupId);
		if (contact != null) {
			ArrayList<NgnContact> changed = new ArrayList<NgnContact>();
			changed.add(contact);
			// The cache is given only this contact to refresh.
			cache().updateConversationCacheForContactUpdate(changed);
		}
	}

	/**
	 * Locks or unlocks the chat (isChat) or long chat row lineIdx.
	 */
	@Override
	public void updateLockUnlockToDB(final int lineIdx, final int groupId, final boolean isLock, final boolean isChat) {
		ContentValues v = new ContentValues();
		// lineIdx is the chat or long chat row id; groupId is only logged.
		v.put(Chat.LOCKED, isLock ? ConversationDetail.LockStatus.LOCKED : ConversationDetail.LockStatus.UNLOCKED);
		// Chat._ID is used as the key column for both tables.
		int rows = resolver().update(isChat ? Chat.CONTENT_URI : LongChat.CONTENT_URI, v, Chat._ID + " = ?", args(lineIdx));
		KinLog.d(TAG, "updateLockUnlockToDB id: " + lineIdx + " groupId: " + groupId + " rows: " + rows);
	}

	/**
	 * The number of the group's chat (or long chat) row lineId, or null.
	 */
	@Override
	public String getNumberForEvent(int groupId, int lineId) {
		// Chat is tried first, then long chat with the same ids; the two tables number their rows
		// independently, so a chat match wins.
		String where = Chat._ID + " = ? AND " + Chat.GROUP_ID + " = ?";
		String number = queryString(Chat.CONTENT_URI, Chat.NUMBER, where, args(lineId, groupId));
		return number != null ? number : queryString(LongChat.CONTENT_URI, LongChat.NUMBER, where, args(lineId, groupId));
	}

	@Override
	public void insertVoiceChatToDB(NgnEventVoiceChat event) {
		ContentValues v = new ContentValues();
		v.put(VoiceChat.NUMBER, event.number);
		v.put(VoiceChat.CALL_START_TIMESTAMP, event.callStartTimestamp);
		v.put(VoiceChat.CALL_DURATION, event.callDuration);
		v.put(VoiceChat.LOCKED, event.locked);
		v.put(VoiceChat.CALL_TYPE, event.callType);
		v.put(VoiceChat.READ, event.read);
		// A category of 0 or less is stored as ELLO.
		v.put(VoiceChat.CALL_CATEGORY, event.callCategory > 0 ? event.callCategory : VoiceChat.CallCategory.ELLO);
		int id = insertedId(resolver().insert(VoiceChat.CONTENT_URI, v));
		KinLog.d(TAG, "insertVoiceChatToDB id: " + id);
		if (id > 0) {
			event.id = id;
			// Group id 0 is passed, so voice chats only ever go into the number's one-to-one
			// conversation.
			addEvent(VOICE_CHAT, id, event.number, 0, event.callStartTimestamp);
			// The cache drops the number's entry rather than inserting the event.
			cache().deleteEventFromCache(new NgnPhoneNumber(event.number));
		}
	}

	/**
	 * One entry per conversation with unread events: their count and the newest of them.
	 */
	@Override
	public ArrayList<NgnUnreadEventInfo> getUnreadInfoList() {
		ArrayList<NgnUnreadEventInfo> infos = new ArrayList<NgnUnreadEventInfo>();
		// Conversations come newest first, so the infos keep that order.
		Cursor c = resolver().query(Conversations.CONTENT_URI, null, null, null, Conversations.TIMESTAMP + " DESC");
		if (c == null) {
			return infos;
		}
		try {
			while (c.moveToNext()) {
				int convId = getInt(c, Conversations._ID);
				int groupId = getInt(c, Conversations.GROUP_ID);
				NgnUnreadEventInfo info = new NgnUnreadEventInfo();
				EventRow newest = null;
				for (EventTable t : TABLES) {
					// For each table, all unread rows of the conversation newest first: the cursor
					// count adds to the total, and only the first row competes for newest.
					Cursor e = resolver().query(t.uri, null, ConversationDetail.MARK_ALL + " AND " + UNREAD,
							args(t.cdType, convId), t.timeCol + " DESC");
					if (e == null) {
						continue;
					}
					try {
						info.eventCount += e.getCount();
						if (e.moveToFirst()) {
							EventRow row = toEventRow(t, e);
							// Strictly greater, so on equal timestamps the table earlier in TABLES
							// wins.
							if (newest == null || row.detail.timestamp > newest.detail.timestamp) {
								newest = row;
							}
						}
					} finally {
						e.close();
					}
				}
				// Conversations without any unread event are left out of the list.
				if (newest == null) {
					continue;
				}
				info.eventType = newest.detail.conversationDetailEventType;
				info.snippet = newest.detail.snippet;
				info.timestamp = newest.detail.timestamp;
				info.number = newest.detail.number;
				if (groupId > 0) {
					info.isGroupMessage = 1;
					info.contactId = -1;
					info.memberList = groupMembers(groupId);
					// queryLong gives -1 when the group row or its thread id is missing.
					info.threadId = (int) queryLong(GroupInfo.CONTENT_URI, GroupInfo.THREAD_ID, GroupInfo._ID + " = ?",
							args(groupId));
				} else {
					// A non-contact address yields its stored contact id, -1 as newAddress writes
					// it; a missing address gives -1 from queryLong.
					info.contactId = (int) queryLong(Address.CONTENT_URI, Address.CONTACT_ID, Address._ID + " = ?",
							args(getInt(c, Conversations.ADDRESS_ID)));
				}
				infos.add(info);
			}
		} finally {
			c.close();
		}
		return infos;
	}

	/**
	 * Makes defNumber the contact's default calling number; isCommitToRemote also makes it the
	 * contact's super-primary number in the platform contacts.
	 */
	@Override
	public void updateDefaultNumberForContact(final String defNumber, final int contactId, boolean isCommitToRemote) {
		// Makes sure the number's user row exists and sits under the contact's address before it
		// is flagged.
		int addressId = addressIdOfContact(contactId, true);
		int userId = userIdOf(defNumber, false);
		if (userId <= 0) {
			// A new row gets the type the contact has for this number, or MOBILE when the contact
			// or number is not found.
			userId = insertUser(addressId, defNumber, phoneTypeOf(contactId, defNumber));
		} else if (addressOfUser(userId) != addressId) {
			moveUser(userId, addressId);
		}
		ContentValues v = new ContentValues();
		// First the flag is cleared on every number of the contact, then set on the one user row,
		// so the contact ends with this number as its only default.
		v.put(UserInfo.IS_DEFAULT_CALL_NUMBER, 0);
		resolver().update(UserInfo.CONTENT_URI, v, UserInfo.QUERY_BY_CONTACT_ID, args(contactId));
		// The same ContentValues is reused; put replaces the earlier value.
		v.put(UserInfo.IS_DEFAULT_CALL_NUMBER, 1);
		resolver().update(UserInfo.CONTENT_URI, v, UserInfo._ID + " = ?", args(userId));
		if (isCommitToRemote) {
			superPrimary(contactId, defNumber, true);
		}
	}

	/**
	 * Clears the contact's default calling number (defNumber, or any when null).
	 */
	@Override
	public void removeDefaultNumberForContact(final String defNumber, final int contactId, boolean isCommitToRemote) {
		ContentValues v = new ContentValues();
		v.put(UserInfo.IS_DEFAULT_CALL_NUMBER, 0);
		// With a null number every number of the contact is cleared; otherwise only the row with
		// the matching E.164 form.
		if (defNumber == null) {
			resolver().update(UserInfo.CONTENT_URI, v, UserInfo.QUERY_BY_CONTACT_ID, args(contactId));
		} else {
			resolver().update(UserInfo.CONTENT_URI, v, UserInfo.QUERY_BY_CONTACT_ID + " AND "
					+ UserInfo.E164_NUMBER + " = ?", args(contactId, e164(defNumber)));
		}
		if (isCommitToRemote) {
			superPrimary(contactId, defNumber, false);
		}
	}

	/**
	 * Writes IS_PRIMARY and IS_SUPER_PRIMARY on the contact's phone data rows in the platform
	 * ContactsContract.Data table.
	 */
	private void superPrimary(int contactId, String number, boolean set) {
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.IS_SUPER_PRIMARY, 0);
		v.put(ContactsContract.Data.IS_PRIMARY, 0);
		String[] a = args(contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		// When setting, or clearing with no number given, both flags are cleared on all the
		// contact's phone rows; clearing a given number clears only that number's row.
		if (set || number == null) {
			resolver().update(ContactsContract.Data.CONTENT_URI, v, where, a);
		} else {
			resolver().update(ContactsContract.Data.CONTENT_URI, v,
					where + " AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", args(contactId,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number));
		}
		// Then the chosen number gets both flags; the platform rows are matched on Phone.NUMBER
		// exactly as stored there, not by E.164 form.
		if (set) {
			v.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
			v.put(ContactsContract.Data.IS_PRIMARY, 1);
			resolver().update(ContactsContract.Data.CONTENT_URI, v,
					where + " AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", args(contactId,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number));
		}
	}

	/**
	 * Stores a Wi-Fi or home-line call (already in the platform call log as callId).
	 */
	@Override
	public void insertWiFiCallEventToDB(NgnEventCall event) {
		// The cache drops the number's entry only when a new row went in; a call id already stored
		// changes nothing.
		if (insertCall(event) > 0) {
			cache().deleteEventFromCache(new NgnPhoneNumber(event.number));
		}
	}

	/**
	 * One row per member of the message's group: names, SmartChat state and whether the message
	 * was delivered to it.
	 */
	@Override
	public ArrayList<NgnMessageDeliveryDetail> getGroupMesssageDeliveryDetail(final String groupMsgIdStr) {
		ArrayList<NgnMessageDeliveryDetail> details = new ArrayList<NgnMessageDeliveryDetail>();
		// The group is found from the chat or long chat row of the message; no such row, or one
		// without a group, gives an empty list.
		int groupId = groupOfMessage(groupMsgIdStr);
		if (groupId <= 0) {
			return details;
		}
		HashMap<String, Integer> delivered = new HashMap<String, Integer>();
		// Delivery states of the message, keyed by the member's E.164 number so they can be
		// matched to the member list below.
		Cursor c = resolver().query(ProviderConstants.GROUP_DELIVERY_STATUS_BY_MSG_ID_URI,
				new String[] { GroupMembers.NUMBER, GroupDeliveryStatus.DELIVERY_STATUS }, null, args(groupMsgIdStr), null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					delivered.put(e164(c.getString(0)), c.getInt(1));
				}
			} finally {
				c.close();
			}
		}
		for (NgnPhoneNumber member : groupMembers(groupId)) {
			String number = member.getNumber();
			NgnMessageDeliveryDetail detail = new NgnMessageDeliveryDetail();
			// contactIdsOf gives null while contacts load or for unknown numbers; the member then
			// shows as its bare number with contact id -1.
			List<Integer> ids = contactIdsOf(number);
			// isMultiContact marks numbers held by more than one contact; the names shown are
			// those of the first contact.
			detail.isMultiContact = ids != null && ids.size() > 1;
			NgnContact contact = ids == null || ids.isEmpty() ? null : contacts().getContactById(ids.get(0));
			if (contact != null) {
				detail.contactId = contact.getId();
				detail.displayName = contact.getDisplayNameByOrder() != null ? contact.getDisplayNameByOrder()
						: contact.getDisplayName();
				detail.firstName = contact.getFirstName();
				detail.middleName = contact.getMiddleName();
				detail.lastName = contact.getLastName();
				detail.prefix = contact.getPrefix();
				detail.suffix = contact.getSuffix();
			} else {
				detail.contactId = -1;
				detail.displayName = number;
			}
			Integer status = delivered.get(e164(number));
			// A member without a status row counts as UNDELIVERED.
			detail.isDelivered = status == null ? GroupDeliveryStatus.GroupMessageDeliveryStatus.UNDELIVERED : status;
			// Each member costs one count query on user_info for the flag.
			detail.isSmartChatUser = isSmartChatUser(number);
			details.add(detail);
		}
		return details;
	}

	/**
	 * Marks the group message delivered to the member the IMDN came from.
	 */
	@Override
	public void updateGroupMessageDeliveryStatus(final String groupMsgId, final String imdnUri) {
		int groupId = groupOfMessage(groupMsgId);
		if (groupId <= 0 || imdnUri == null) {
			return;
		}
		// The IMDN URI is reduced to a number and matched against the group's members by E.164
		// form.
		int memberId = memberId(groupId, NgnMsrpUtil.getNumberFromUri(imdnUri));
		KinLog.d(TAG, "updateGroupMessageDeliveryStatus groupId: " + groupId + " memberId: " + memberId);
		if (memberId <= 0) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put(GroupDeliveryStatus.DELIVERY_STATUS, GroupDeliveryStatus.GroupMessageDeliveryStatus.DELIVERED);
		// The update is tried first; when no row existed, the same values plus message id and
		// member id are inserted instead.
		int rows = resolver().update(GroupDeliveryStatus.CONTENT_URI, v, GroupDeliveryStatus.MESSAGE_ID + " = ? AND "
				+ GroupDeliveryStatus.MEMBER_ID + " = ?", args(groupMsgId, memberId));
		if (rows == 0) {
			v.put(GroupDeliveryStatus.MESSAGE_ID, groupMsgId);
			v.put(GroupDeliveryStatus.MEMBER_ID, memberId);
			resolver().insert(GroupDeliveryStatus.CONTENT_URI, v);
		}
		// The broadcast is sent whenever a member was found, whether its row was updated or
		// inserted.
		Intent intent = new Intent(NgnIntentUtils.ACTION_GROUP_DELIVERY_STATUS_UPDATE);
		intent.putExtra(NgnIntentUtils.EXTRA_MESSAGE_ID, groupMsgId);
		NgnApplication.getContext().sendBroadcast(intent);
	}

	/**
	 * The deferred message stored under the id, or the one holding the file of that long chat.
	 */
	@Override
	public NgnEventDeferred getDeferredMessage(final String groupMsgId) {
		// Matches the deferred row either by its own id or by the file path of the long chat with
		// that message id; groupMsgId is bound to both placeholders.
		Cursor c = resolver().query(DeferredMessage.CONTENT_URI, null, DeferredMessage._ID + " = ? OR "
				+ DeferredMessage._DATA + " IN (SELECT _data FROM long_chat WHERE message_id = ?)",
				args(groupMsgId, groupMsgId), null);
		if (c == null) {
			return null;
		}
		try {
			// Only the first matching row is read; no match gives null.
			if (!c.moveToFirst()) {
				return null;
			}
			NgnEventDeferred deferred = new NgnEventDeferred();
			deferred.id = getInt(c, DeferredMessage._ID);
			deferred.filePath = getString(c, DeferredMessage._DATA);
			deferred.number = getString(c, DeferredMessage.NUMBER);
			deferred.size = getInt(c, DeferredMessage.SIZE);
			return deferred;
		} finally {
			c.close();
		}
	}

	/**
	 * Adds (isFavChange true) or removes (false) the numbers as members of the group.
	 */
	@Override
	public void updateGroupMembers(final HashSet<NgnPhoneNumber> commitDataList, final int grpId, boolean isFavChange) {
		KinLog.d(TAG, "updateGroupMembers grpId: " + grpId + " add: " + isFavChange + " size: " + commitDataList.size());
		if (commitDataList.isEmpty()) {
			return;
		}
		for (NgnPhoneNumber number : commitDataList) {
			int memberId = memberId(grpId, number.getNumber());
			// Adds only numbers that are not yet members and removes only present ones, so
			// repeating a call changes nothing.
			if (isFavChange && memberId <= 0) {
				addMember(grpId, number.getNumber());
			} else if (!isFavChange && memberId > 0) {
				// The member's delivery states go before the member row they refer to.
				resolver().delete(GroupDeliveryStatus.CONTENT_URI, GroupDeliveryStatus.MEMBER_ID + " = ?", args(memberId));
				resolver().delete(GroupMembers.CONTENT_URI, GroupMembers._ID + " = ?", args(memberId));
			}
		}
		// The conversation's member text is rebuilt and the cache gets the group as re-read, with
		// its new member list.
		updateGroupAddresses(grpId);
		NgnGroupInfo group = readGroups(GroupInfo._ID + " = ?", args(grpId)).get(grpId);
		if (group != null) {
			cache().updateCacheOnGroupAddressUpdate(group);
		}
	}

	@Override
	public void insertDeferredMessage(NgnEventDeferred data) {
		ContentValues v = new ContentValues();
		// An id above 0 becomes the row id; otherwise the provider assigns one. The resulting id,
		// or -1 on failure, is written back into data.
		if (data.id > 0) {
			v.put(DeferredMessage._ID, data.id);
		}
		v.put(DeferredMessage._DATA, data.filePath);
		v.put(DeferredMessage.NUMBER, data.number);
		v.put(DeferredMessage.SIZE, data.size);
		data.id = insertedId(resolver().insert(DeferredMessage.CONTENT_URI, v));
		KinLog.d(TAG, "insertDeferredMessage id: " + data.id);
	}

	/**
	 * Chats and long chats still sending can no longer go out: they become failed.
	 */
	@Override
	public void markAllSendingMessagesAsFailed() {
		ContentValues v = new ContentValues();
		// The FAILED value from Chat is written to both tables; each table's SENDING value comes
		// from its own status constants.
		v.put(Chat.STATUS, Chat.ChatStatus.FAILED);
		int rows = resolver().update(Chat.CONTENT_URI, v, Chat.STATUS + " = ?", args(Chat.ChatStatus.SENDING));
		rows += resolver().update(LongChat.CONTENT_URI, v, LongChat.STATUS + " = ?", args(LongChat.LongChatStatus.SENDING));
		KinLog.d(TAG, "markAllSendingMessagesAsFailed rows: " + rows);
	}

	/**
	 * The contact's favourite flag as stored here, else as the platform contact has it.
	 */
	@Override
	public boolean isContactFavorite(final int contactId) {
		Cursor c = resolver().query(Address.CONTENT_URI, new String[] { Address.FAVORITE }, Address.CONTACT_ID + " = ?",
				args(contactId), null);
		if (c != null) {
			try {
				// A stored address decides even when it says not favourite; any value other than 1
				// counts as not favourite.
				if (c.moveToFirst()) {
					return c.getInt(0) == 1;
				}
			} finally {
				c.close();
			}
		}
		// Only a contact with no address row falls back to the contact service's flag.
		NgnContact contact = contacts().getContactById(contactId);
		return contact != null && contact.getFavorite() == 1;
	}

	// ------------------------------------------------------------------------------------------
	// Readers shared with the cache
	// ------------------------------------------------------------------------------------------

	/**
	 * The groups of the selection on group_info (all when null), with their members.
	 */
	static HashMap<Integer, NgnGroupInfo> readGroups(String selection, String[] selectionArgs) {
		HashMap<Integer, NgnGroupInfo> groups = new HashMap<Integer, NgnGroupInfo>();
		// Rows come ordered by id, but they end up in a HashMap keyed by group id.
		Cursor c = resolver().query(GroupInfo.CONTENT_URI, null, selection, selectionArgs, GroupInfo._ID);
		if (c == null) {
			return groups;
		}
		try {
			while (c.moveToNext()) {
				NgnGroupInfo group = readGroup(c);
				groups.put(group.groupId, group);
			}
		} finally {
			c.close();
		}
		if (groups.isEmpty()) {
			return groups;
		}
		// Members of all groups read are fetched in one query with an IN list built from the map's
		// keys.
		c = queryMembers("member.group_id IN " + inList(groups.size()), toArgs(groups.keySet()));
		if (c != null) {
			try {
				while (c.moveToNext()) {
					// Every member row's group is in the map, because the IN list came from its
					// keys.
					NgnGroupInfo group = groups.get(getInt(c, "group_id"));
					// The stored value is 1 for every member; membership is carried by the key.
					group.memberInfoMap.put(new NgnPhoneNumber(getString(c, "member_number")), 1);
				}
			} finally {
				c.close();
			}
		}
		return groups;
	}

	/**
	 * The group of the cursor's group_info row, without its members.
	 */
	public static NgnGroupInfo readGroup(Cursor c) {
		NgnGroupInfo group = new NgnGroupInfo();
		group.groupId = getInt(c, GroupInfo._ID);
		group.groupName = getString(c, GroupInfo.GROUP_NAME);
		// A null or blank name marks the group unnamed; groupValues stores such groups with an
		// empty name.
		group.isUnNamed = group.groupName == null || group.groupName.trim().length() == 0;
		group.favorite = getInt(c, GroupInfo.IS_FAVORITE);
		group.conferenceId = getString(c, GroupInfo._CONFERENCEID);
		group.conversationId = getString(c, GroupInfo._CONVERSATIONID);
		group.contributionId = getString(c, GroupInfo._CONTRIBUTIONID);
		group.threadId = getInt(c, GroupInfo.THREAD_ID);
		// The photo is exposed as a provider URI with the group id rather than as the file path;
		// the type is PNG because savePhoto writes PNG.
		if (getString(c, GroupInfo._DATA) != null) {
			group.photoUri = Uri.withAppendedPath(GroupInfo.CONTENT_URI, String.valueOf(group.groupId));
			group.photoContentType = "image/png";
		}
		return group;
	}

	/**
	 * The conversations of the selection on the conversations table (all when null) with the
	 * summary of their newest event, their unread count and, for one-to-one conversations, the
	 * contact id and a number of the address. Names, pictures and groups' details are left to the
	 * caller.
	 */
	static ArrayList<NgnConversations> readConversations(String selection, String[] selectionArgs) {
		ArrayList<NgnConversations> conversations = new ArrayList<NgnConversations>();
		Cursor c = resolver().query(Conversations.CONTENT_URI, null, selection, selectionArgs,
				Conversations.TIMESTAMP + " DESC");
		if (c == null) {
			return conversations;
		}
		try {
			while (c.moveToNext()) {
				NgnConversations conv = new NgnConversations();
				conv.id = getInt(c, Conversations._ID);
				conv.addressId = getInt(c, Conversations.ADDRESS_ID);
				conv.groupId = getInt(c, Conversations.GROUP_ID);
				conv.timestamp = getLong(c, Conversations.TIMESTAMP);
				conv.snippet = getString(c, Conversations.SNIPPET);
				conv.eventType = getInt(c, Conversations.EVENT_TYPE);
				conv.eventDirection = getInt(c, Conversations.EVENT_DIRECTION);
				conv.attachmentType = getInt(c, Conversations.ATTACHMENT_TYPE);
				conv.contactId = -1;
				// The newest detail entry names the last event, whose row supplies the read state
				// and number.
				Cursor cd = resolver().query(ConversationDetail.CONTENT_URI, null, ConversationDetail.CONVERSATION_ID
						+ " = ?", args(conv.id), ConversationDetail.TIMESTAMP + " DESC");
				if (cd != null) {
					try {
						if (cd.moveToFirst()) {
							conv.eventId = getInt(cd, ConversationDetail.EVENT_ID);
							conv.conversationDetailEventType = getInt(cd, ConversationDetail.EVENT_TYPE);
							conv.userId = getInt(cd, ConversationDetail.USER_ID);
							// A detail pointing to a missing event row leaves readStatus and
							// number unset.
							EventRow last = readEvent(conv.conversationDetailEventType, conv.eventId);
							if (last != null) {
								conv.readStatus = last.read;
								conv.number = last.detail.number;
							}
						}
					} finally {
						cd.close();
					}
				}
				// The unread count is summed over all six tables, one count query each.
				for (EventTable t : TABLES) {
					conv.unreadCount += count(t.uri, ConversationDetail.MARK_ALL + " AND " + UNREAD, args(t.cdType, conv.id));
				}
				if (conv.groupId <= 0) {
					// Non-positive group ids are normalised to 0 for one-to-one conversations.
					conv.groupId = 0;
					conv.addressIdList = new HashSet<Integer>();
					conv.addressIdList.add(conv.addressId);
					int contactId = (int) queryLong(Address.CONTENT_URI, Address.CONTACT_ID, Address._ID + " = ?",
							args(conv.addressId));
					// A non-contact address (contact id -1) and a missing address both give -1.
					conv.contactId = contactId > 0 ? contactId : -1;
					Cursor u = resolver().query(UserInfo.CONTENT_URI, null, UserInfo.ADDRESS_ID + " = ?",
							args(conv.addressId), UserInfo._ID);
					if (u != null) {
						try {
							while (u.moveToNext()) {
								// The number falls back to the address's first user row by id when
								// the last event gave none.
								if (conv.number == null) {
									conv.number = getString(u, UserInfo.NUMBER);
								}
								// The conversation counts as a flagged user when any number of its
								// address has the flag.
								if (getInt(u, UserInfo.IS_SMART_CHAT_USER) == UserInfo.SmartChatUser.YES) {
									conv.isSmartChatUser = true;
								}
							}
						} finally {
							u.close();
						}
					}
				}
				conversations.add(conv);
			}
		} finally {
			c.close();
		}
		return conversations;
	}

	/**
	 * The one-to-one conversation ids of the contact (contactId > 0) or of the number.
	 */
	static ArrayList<Integer> conversationIdsOf(int contactId, String number) {
		ArrayList<Integer> addresses;
		if (contactId > 0) {
			addresses = queryInts(Address.CONTENT_URI, Address._ID, Address.CONTACT_ID + " = ?", args(contactId));
		} else {
			addresses = new ArrayList<Integer>();
			// A number resolves to at most one user row and so one address; an unknown or null
			// number gives an empty list.
			int userId = userIdOf(number, false);
			if (userId > 0) {
				addresses.add(addressOfUser(userId));
			}
		}
		ArrayList<Integer> convs = new ArrayList<Integer>();
		for (Integer addressId : addresses) {
			// An address normally has one one-to-one conversation, but every matching one is
			// collected.
			convs.addAll(queryInts(Conversations.CONTENT_URI, Conversations._ID, Conversations.ADDRESS_ID + " = ? AND "
					+ ONE_TO_ONE, args(addressId)));
		}
		return convs;
	}

	/**
	 * The favourite flags stored for contacts, by contact id.
	 */
	static HashMap<Integer, Integer> storedFavorites() {
		HashMap<Integer, Integer> favorites = new HashMap<Integer, Integer>();
		// Only contact addresses; non-contact ones store contact id -1.
		Cursor c = resolver().query(Address.CONTENT_URI, new String[] { Address.CONTACT_ID, Address.FAVORITE },
				Address.CONTACT_ID + " > 0", null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					favorites.put(c.getInt(0), c.getInt(1));
				}
			} finally {
				c.close();
			}
		}
		return favorites;
	}

	/**
	 * The numbers marked SmartChat users, in E.164.
	 */
	static HashSet<String> smartChatNumbers() {
		HashSet<String> numbers = new HashSet<String>();
		Cursor c = resolver().query(UserInfo.CONTENT_URI, new String[] { UserInfo.E164_NUMBER },
				UserInfo.IS_SMART_CHAT_USER + " = ?", args(UserInfo.SmartChatUser.YES), null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					numbers.add(c.getString(0));
				}
			} finally {
				c.close();
			}
		}
		return numbers;
	}

	/**
	 * The one contact holding the number, or -1 (unknown number, several contacts, contacts still
	 * loading).
	 */
	static int contactIdOf(String number) {
		// Several contacts also give -1, since the number cannot be given to one of them.
		List<Integer> ids = contactIdsOf(number);
		return ids != null && ids.size() == 1 ? ids.get(0) : -1;
	}

	/**
	 * The number (or the number of a SIP/tel URI) in E.164, as NgnPhoneNumber compares numbers;
	 * the number itself when it has no E.164 form.
	 */
	static String e164(String number) {
		if (number == null) {
			return null;
		}
		String plain = NgnMsrpUtil.getNumberFromUri(number);
		// When the E.164 form cannot be built, the plain number itself is the key, so such numbers
		// only match when written identically.
		String e164 = new NgnPhoneNumber(plain).getE164Number();
		return e164 != null ? e164 : plain;
	}

	// ------------------------------------------------------------------------------------------
	// Internals
	// ------------------------------------------------------------------------------------------

	private static ContentResolver resolver() {
		// The resolver of the application context is fetched on every call; nothing is held
		// between calls.
		return NgnApplication.getContext().getContentResolver();
	}

	private static INgnContactService contacts() {
		return NgnEngine.getInstance().getContactService();
	}

	private static INgnCacheService cache() {
		return NgnEngine.getInstance().getCacheService();
	}

	private static List<Integer> contactIdsOf(String number) {
		INgnContactService contactService = contacts();
		// Null while the contact service is loading, so callers treat every number as unknown
		// until it has finished.
		if (number == null || contactService.isLoading()) {
			return null;
		}
		HashMap<NgnPhoneNumber, List<Integer>> map = contactService.getNumberContactMap();
		// The lookup relies on NgnPhoneNumber's equality, with the number wrapped the same way the
		// map keys are.
		return map == null ? null : map.get(new NgnPhoneNumber(number));
	}

	static EventTable table(int cdType) {
		// Several event types share one table; what is written afterwards is the table's cdType,
		// so a WIFI_SMS event is stored as SMS.
		switch (cdType) {
		case ConversationDetail.EventType.SMS:
		case ConversationDetail.EventType.WIFI_SMS:
			return SMS;
		case ConversationDetail.EventType.CALL:
		case ConversationDetail.EventType.WIFI_CELL_CALL:
			return CALL;
		case ConversationDetail.EventType.MMS:
			return MMS;
		case ConversationDetail.EventType.CHAT:
			return CHAT;
		case ConversationDetail.EventType.VOICE_CHAT:
		case ConversationDetail.EventType.WIFI_VOICE_CHAT:
		case ConversationDetail.EventType.HOMELINE_VOICE_CHAT:
			return VOICE_CHAT;
		case ConversationDetail.EventType.LONG_CHAT:
			return LONG_CHAT;
		// Unknown types give null, and callers check for it.
		default:
			return null;
		}
	}

	/**
	 * The values of the table's type column that have the conversation direction.
	 */
	private static int[] typesOf(EventTable t, int direction) {
		// Message tables store the direction itself as the type, e.g. DRAFT 3 selects drafts.
		if (!t.isCall) {
			return new int[] { direction };
		}
		if (direction == Conversations.EventDirection.MO) {
			return new int[] { Call.CallType.MO, Call.CallType.DECLINE_MO };
		}
		if (direction == Conversations.EventDirection.MT) {
			return new int[] { Call.CallType.MT, Call.CallType.MISSED, Call.CallType.DECLINE_MT };
		}
		// DRAFT and any other direction have no call type, so call deletions with them remove
		// nothing.
		return new int[0];
	}

	static EventRow readEvent(int cdType, int eventId) {
		EventTable t = table(cdType);
		if (t == null) {
			return null;
		}
		// Selects by row id in the table the type maps to.
		Cursor c = resolver().query(t.uri, null, "_id = ?", args(eventId), null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? toEventRow(t, c) : null;
		} finally {
			c.close();
		}
	}

	/** The conversation event type of a call or voice chat type (the two number alike): answered, missed or declined. */
	public static int callEventType(int type) {
		// Any type other than MISSED, DECLINE_MO and DECLINE_MT, including MO and MT, is a plain
		// CALL.
		return type == Call.CallType.MISSED ? Conversations.EventType.MISSED_CALL
				: type == Call.CallType.DECLINE_MO ? Conversations.EventType.DECLINE_MO
				: type == Call.CallType.DECLINE_MT ? Conversations.EventType.DECLINE_MT
				: Conversations.EventType.CALL;
	}

	/**
	 * Builds an EventRow from the cursor's current row: common columns first, then call or message
	 * fields, then fields of the specific table chosen by identity against the EventTable
	 * constants.
	 */
	static EventRow toEventRow(EventTable t, Cursor c) {
		EventRow e = new EventRow();
		NgnConversationDetail d = e.detail;
		d.eventId = getInt(c, "_id");
		d.conversationDetailEventType = t.cdType;
		d.number = getString(c, "number");
		d.locked = getInt(c, "locked");
		e.read = getInt(c, "read");
		d.timestamp = getLong(c, t.timeCol);
		// The network time defaults to the local timestamp; only chats and long chats overwrite it
		// with their own column.
		d.timestampNetwork = d.timestamp;
		int type = getInt(c, t.typeCol);
		if (t.isCall) {
			// Only MO and DECLINE_MO count as outgoing; MT, MISSED, DECLINE_MT and any other value
			// read as incoming.
			d.eventDirection = (type == Call.CallType.MO || type == Call.CallType.DECLINE_MO)
					? Conversations.EventDirection.MO : Conversations.EventDirection.MT;
			e.convEventType = callEventType(type);
			d.callDuration = getLong(c, "call_duration");
			// Calls get an empty snippet, not null.
			d.snippet = "";
			if (t == CALL) {
				// Only the platform call table has a call id; voice chats keep the default native
				// id.
				d.nativeEventId = getInt(c, Call.CALL_ID);
			}
		} else {
			// Message tables store MO 1, MT 2 or DRAFT 3 directly, so the type is the direction.
			d.eventDirection = type;
			e.convEventType = Conversations.EventType.MESSAGE;
			// getInt gives 0 for a NULL group_id, so one-to-one messages read as group 0.
			d.groupId = getInt(c, "group_id");
			d.snippet = getString(c, t.textCol);
			d.status = getInt(c, "status");
		}
		d.eventType = e.convEventType;
		if (t == SMS) {
			d.nativeEventId = getInt(c, Sms.MESSAGE_ID);
			d.failedUri = getString(c, Sms.FAILED_URI);
			// The SMS message id doubles as the messageId text, e.g. 4711 becomes "4711".
			e.messageId = String.valueOf(d.nativeEventId);
		} else if (t == MMS) {
			String pdu = getString(c, Mms.PDU_ID);
			try {
				// A null pdu gives 0; non-numeric text logs a warning and leaves pduId at its
				// default.
				d.pduId = pdu == null ? 0 : Integer.parseInt(pdu);
			} catch (NumberFormatException ex) {
				KinLog.w(TAG, "pdu_id not numeric: " + pdu);
			}
			d.nativeEventId = d.pduId;
			e.messageId = pdu;
			d.mmsText = d.snippet;
			d.mmsSubject = getString(c, Mms.MMS_SUBJECT);
			// MMS without text use their subject as snippet, while mmsText keeps the original
			// null.
			if (d.snippet == null) {
				d.snippet = d.mmsSubject;
			}
			d.size = getInt(c, Mms.SIZE);
			d.attachmentType = getString(c, Mms.ATTACHMENT_CONTENT_TYPE);
			String uri = getString(c, Mms.ATTACHMENT_URI);
			if (uri != null) {
				d.attachmentUri = Uri.parse(uri);
				d.partUri = d.attachmentUri;
			}
			e.attachment = AttachmentInfo.getAttachmentType(d.attachmentType);
		} else if (t == CHAT || t == LONG_CHAT) {
			e.messageId = getString(c, Chat.MESSAGE_ID);
			d.timestampNetwork = getLong(c, Chat.TIMESTAMP_NETWORK);
			if (t == LONG_CHAT) {
				d.attachmentType = getString(c, LongChat.CONTENT_TYPE);
				d.size = getInt(c, LongChat.SIZE);
				String path = getString(c, LongChat._DATA);
				if (path != null) {
					d.attachmentName = new File(path).getName();
				}
				// Long chat attachments are exposed through the provider by row id rather than by
				// the raw path.
				d.attachmentUri = Uri.withAppendedPath(LongChat.CONTENT_URI, String.valueOf(d.eventId));
				e.attachment = AttachmentInfo.getAttachmentType(d.attachmentType);
			}
		}
		return e;
	}

	/**
	 * Copies the summary fields only; unreadCount, memberList and threadId are left for the caller
	 * to fill.
	 */
	private static NgnConversationEvent toConversationEvent(EventRow e) {
		NgnConversationDetail d = e.detail;
		NgnConversationEvent ev = new NgnConversationEvent();
		ev.number = d.number;
		ev.conversationDetailType = d.conversationDetailEventType;
		ev.eventType = e.convEventType;
		ev.timestamp = d.timestamp;
		ev.snippet = d.snippet;
		ev.readStatus = e.read;
		ev.locked = d.locked;
		ev.eventDirection = d.eventDirection;
		ev.groupId = d.groupId;
		ev.messageId = e.messageId;
		ev.attachmentType = e.attachment;
		return ev;
	}

	private NgnConversationEvent lastEventOfGroup(EventTable t, int grpId) {
		// memberList and threadId are filled only when an event was found.
		NgnConversationEvent ev = lastEvent(t, "group_id = ?", args(grpId));
		if (ev != null) {
			ev.memberList = groupMembers(grpId);
			ev.threadId = (int) queryLong(GroupInfo.CONTENT_URI, GroupInfo.THREAD_ID, GroupInfo._ID + " = ?", args(grpId));
		}
		return ev;
	}

	private NgnConversationEvent lastEventOfNumber(EventTable t, String number) {
		// Selects rows whose detail entry has this table's type, a user with the number's E.164
		// form and a conversation without a group.
		return lastEvent(t, "_id IN (SELECT event_id FROM conversation_detail WHERE event_type = ? AND user_id IN "
				+ "(SELECT _id FROM user_info WHERE e164_number = ?) AND conversation_id IN "
				+ "(SELECT _id FROM conversations WHERE " + ONE_TO_ONE + "))", args(t.cdType, e164(number)));
	}

	private NgnConversationEvent lastEvent(EventTable t, String selection, String[] selectionArgs) {
		// Newest first: the first row builds the event, and every row is scanned to count the
		// unread ones.
		Cursor c = resolver().query(t.uri, null, selection, selectionArgs, t.timeCol + " DESC");
		if (c == null) {
			return null;
		}
		NgnConversationEvent ev = null;
		int unread = 0;
		try {
			while (c.moveToNext()) {
				if (ev == null) {
					ev = toConversationEvent(toEventRow(t, c));
				}
				// A NULL read is 0 through getInt and so counts as unread, as UNREAD does.
				if (getInt(c, "read") == 0) {
					unread++;
				}
			}
		} finally {
			c.close();
		}
		if (ev != null) {
			ev.unreadCount = unread;
		}
		return ev;
	}

	private static NgnConversationDetail newestRow(EventTable t, String selection, String[] selectionArgs) {
		Cursor c = resolver().query(t.uri, null, selection, selectionArgs, t.timeCol + " DESC");
		if (c == null) {
			return null;
		}
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			NgnConversationDetail d = toEventRow(t, c).detail;
			// id is set to the event row id because no conversation_detail row is read here.
			d.id = d.eventId;
			return d;
		} finally {
			c.close();
		}
	}

	private static NgnConversationDetail newest(NgnConversationDetail a, NgnConversationDetail b) {
		if (a == null) {
			return b;
		}
		// On equal timestamps a is kept.
		return b == null || a.timestamp >= b.timestamp ? a : b;
	}

	private static ArrayList<NgnConversationDetail> detailsOf(Collection<Integer> convIds) {
		ArrayList<NgnConversationDetail> details = new ArrayList<NgnConversationDetail>();
		// An empty id list would build "IN ()", so it returns before querying.
		if (convIds.isEmpty()) {
			return details;
		}
		// Entries come oldest first, so the details are in chronological order.
		Cursor c = resolver().query(ConversationDetail.CONTENT_URI, null, ConversationDetail.CONVERSATION_ID + " IN "
				+ inList(convIds.size()), toArgs(convIds), ConversationDetail.TIMESTAMP + " ASC");
		if (c == null) {
			return details;
		}
		try {
			while (c.moveToNext()) {
				EventRow e = readEvent(getInt(c, ConversationDetail.EVENT_TYPE), getInt(c, ConversationDetail.EVENT_ID));
				// Entries whose event row is gone are skipped.
				if (e == null) {
					continue;
				}
				e.detail.id = getInt(c, ConversationDetail._ID);
				e.detail.userId = getInt(c, ConversationDetail.USER_ID);
				e.detail.conversationId = getInt(c, ConversationDetail.CONVERSATION_ID);
				details.add(e.detail);
			}
		} finally {
			c.close();
		}
		return details;
	}

	/**
	 * Enters the event row in its conversation (the group's, else the number's) and refreshes the
	 * conversation's summary.
	 */
	private static void addEvent(EventTable t, int eventId, String number, int groupId, long timestamp) {
		// create is true, so a number without a user row gets one (and an address) even for group
		// events; a group event with no usable number is stored with user id -1.
		int userId = userIdOf(number, true);
		int convId;
		if (t.hasGroup && groupId > 0) {
			convId = conversationIdOfGroup(groupId, true);
		} else if (userId > 0) {
			// One-to-one: the conversation of the user's address, created when missing.
			convId = conversationIdOfAddress(addressOfUser(userId), true);
		} else {
			// Neither a group nor a usable number: the event row stays in its table but enters no
			// conversation.
			KinLog.w(TAG, "addEvent: no number for event " + eventId + " of type " + t.cdType);
			return;
		}
		ContentValues v = new ContentValues();
		v.put(ConversationDetail.USER_ID, userId);
		v.put(ConversationDetail.CONVERSATION_ID, convId);
		v.put(ConversationDetail.EVENT_ID, eventId);
		v.put(ConversationDetail.EVENT_TYPE, t.cdType);
		v.put(ConversationDetail.TIMESTAMP, timestamp);
		resolver().insert(ConversationDetail.CONTENT_URI, v);
		// The summary is rebuilt after each insert from the newest detail timestamp, so a
		// back-dated event does not replace a newer snippet.
		refreshConversation(convId);
	}

	/**
	 * Deletes the table's rows of the selection with their conversation entries, collecting the
	 * numbers and groups they belonged to, and refreshes the conversations they were in.
	 */
	private static int removeEvents(EventTable t, String selection, String[] selectionArgs, HashSet<String> numbers,
			HashSet<Integer> groups) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// All columns are read because the number and group id must be collected before the rows
		// are deleted.
		Cursor c = resolver().query(t.uri, null, selection, selectionArgs, null);
		if (c == null) {
			return 0;
		}
		try {
			while (c.moveToNext()) {
				ids.add(getInt(c, "_id"));
				// Call tables have no group column, so 0 is passed and their number is collected.
				collect(getString(c, "number"), t.hasGroup ? getInt(c, "group_id") : 0, numbers, groups);
			}
		} finally {
			c.close();
		}
		if (ids.isEmpty()) {
			return 0;
		}
		HashSet<Integer> convs = new HashSet<Integer>();
		// Per row: remember its conversations, delete its detail entries, then delete the row
		// itself.
		for (Integer id : ids) {
			String where = ConversationDetail.EVENT_TYPE + " = ? AND " + ConversationDetail.EVENT_ID + " = ?";
			convs.addAll(queryInts(ConversationDetail.CONTENT_URI, ConversationDetail.CONVERSATION_ID, where,
					args(t.cdType, id)));
			// The conversation ids were read just above, before the entries are deleted, otherwise
			// the conversations to refresh would be lost.
			resolver().delete(ConversationDetail.CONTENT_URI, where, args(t.cdType, id));
			resolver().delete(t.uri, "_id = ?", args(id));
		}
		// Each affected conversation is refreshed once after all deletions, and deleted by
		// refreshConversation if it emptied.
		for (Integer conv : convs) {
			refreshConversation(conv);
		}
		KinLog.d(TAG, "removeEvents type: " + t.cdType + " rows: " + ids.size());
		return ids.size();
	}

	private static void collect(String number, int groupId, HashSet<String> numbers, HashSet<Integer> groups) {
		// A group wins over the number; with groups null a group message adds its number instead.
		if (groups != null && groupId > 0) {
			groups.add(groupId);
		} else if (numbers != null && number != null) {
			numbers.add(number);
		}
	}

	private static void notifyRemoved(HashSet<String> numbers, HashSet<Integer> groups) {
		INgnCacheService cache = cache();
		if (numbers != null) {
			for (String number : numbers) {
				// deleteEventFromCache serves removals and updates alike; one call per distinct
				// number.
				cache.deleteEventFromCache(new NgnPhoneNumber(number));
			}
		}
		if (groups != null) {
			for (Integer groupId : groups) {
				cache.deleteGroupEventFromCache(groupId, null);
			}
		}
	}

	private static void countRead(HashMap<NgnPhoneNumber, Integer> counts, String number, int rows) {
		// Zero rows means nothing changed, so nothing is counted.
		if (number == null || rows <= 0) {
			return;
		}
		NgnPhoneNumber key = new NgnPhoneNumber(number);
		Integer known = counts.get(key);
		// Sums per number, e.g. counts of 1 then 2 rows for one number give 3.
		counts.put(key, known == null ? rows : known + rows);
	}

	/**
	 * Puts the newest remaining event of the conversation in its row, or deletes the row when no
	 * event is left.
	 */
	static void refreshConversation(int convId) {
		// Detail entries newest first by their own timestamp, which addEvent copied from the
		// event.
		Cursor c = resolver().query(ConversationDetail.CONTENT_URI, null, ConversationDetail.CONVERSATION_ID + " = ?",
				args(convId), ConversationDetail.TIMESTAMP + " DESC");
		EventRow last = null;
		if (c != null) {
			try {
				// Walks newest first until an entry whose event row still exists; stale entries
				// are skipped.
				while (last == null && c.moveToNext()) {
					last = readEvent(getInt(c, ConversationDetail.EVENT_TYPE), getInt(c, ConversationDetail.EVENT_ID));
				}
			} finally {
				c.close();
			}
		}
		if (last == null) {
			// No event left: any remaining detail entries and the conversation row are deleted.
			resolver().delete(ConversationDetail.CONTENT_URI, ConversationDetail.CONVERSATION_ID + " = ?", args(convId));
			resolver().delete(Conversations.CONTENT_URI, Conversations._ID + " = ?", args(convId));
			return;
		}
		ContentValues v = new ContentValues();
		// The timestamp is taken from the event row itself, not from the detail entry.
		v.put(Conversations.TIMESTAMP, last.detail.timestamp);
		v.put(Conversations.SNIPPET, last.detail.snippet);
		v.put(Conversations.EVENT_TYPE, last.convEventType);
		v.put(Conversations.EVENT_DIRECTION, last.detail.eventDirection);
		v.put(Conversations.ATTACHMENT_TYPE, last.attachment);
		resolver().update(Conversations.CONTENT_URI, v, Conversations._ID + " = ?", args(convId));
	}

	/**
	 * First one-to-one conversation of the address, or -1 without create; with create a new row
	 * gets timestamp 0 until refreshConversation fills it.
	 */
	private static int conversationIdOfAddress(int addressId, boolean create) {
		ArrayList<Integer> ids = queryInts(Conversations.CONTENT_URI, Conversations._ID, Conversations.ADDRESS_ID
				+ " = ? AND " + ONE_TO_ONE, args(addressId));
		if (!ids.isEmpty() || !create) {
			return ids.isEmpty() ? -1 : ids.get(0);
		}
		ContentValues v = new ContentValues();
		v.put(Conversations.ADDRESS_ID, addressId);
		v.put(Conversations.TIMESTAMP, 0);
		return insertedId(resolver().insert(Conversations.CONTENT_URI, v));
	}

	/**
	 * Same lookup for a group; a new group conversation also stores the comma-joined member
	 * numbers.
	 */
	private static int conversationIdOfGroup(int groupId, boolean create) {
		ArrayList<Integer> ids = queryInts(Conversations.CONTENT_URI, Conversations._ID, Conversations.GROUP_ID + " = ?",
				args(groupId));
		if (!ids.isEmpty() || !create) {
			return ids.isEmpty() ? -1 : ids.get(0);
		}
		ContentValues v = new ContentValues();
		v.put(Conversations.GROUP_ID, groupId);
		v.put(Conversations.MULTI_CONTACT_ADDRESSES, joinedMembers(groupId));
		v.put(Conversations.TIMESTAMP, 0);
		return insertedId(resolver().insert(Conversations.CONTENT_URI, v));
	}

	private static void updateGroupAddresses(int groupId) {
		ContentValues v = new ContentValues();
		v.put(Conversations.MULTI_CONTACT_ADDRESSES, joinedMembers(groupId));
		resolver().update(Conversations.CONTENT_URI, v, Conversations.GROUP_ID + " = ?", args(groupId));
	}

	/**
	 * Comma-joined member numbers in member id order, e.g. two members give "n1,n2"; a group
	 * without members gives an empty string.
	 */
	private static String joinedMembers(int groupId) {
		StringBuilder joined = new StringBuilder();
		for (NgnPhoneNumber member : groupMembers(groupId)) {
			if (joined.length() > 0) {
				joined.append(',');
			}
			joined.append(member.getNumber());
		}
		return joined.toString();
	}

	/**
	 * The LinkedHashSet keeps member id order and drops duplicates by NgnPhoneNumber equality.
	 */
	static LinkedHashSet<NgnPhoneNumber> groupMembers(int groupId) {
		LinkedHashSet<NgnPhoneNumber> members = new LinkedHashSet<NgnPhoneNumber>();
		Cursor c = queryMembers("member.group_id = ?", args(groupId));
		if (c != null) {
			try {
				while (c.moveToNext()) {
					members.add(new NgnPhoneNumber(getString(c, "member_number")));
				}
			} finally {
				c.close();
			}
		}
		return members;
	}

	/**
	 * The member rows of the selection (on member.group_id), through the provider's group-info
	 * join: columns group_id, member_id and member_number.
	 */
	private static Cursor queryMembers(String selection, String[] selectionArgs) {
		// member._id IS NOT NULL drops join rows of groups without members; rows come ordered by
		// member id.
		return resolver().query(ProviderConstants.GROUP_INFO_URI, MEMBER_COLUMNS, "member._id IS NOT NULL AND "
				+ selection, selectionArgs, "member._id");
	}

	/**
	 * The number is stored as given; every lookup compares E.164 forms instead.
	 */
	private static void addMember(int groupId, String number) {
		ContentValues v = new ContentValues();
		v.put(GroupMembers.GROUP_ID, groupId);
		v.put(GroupMembers.NUMBER, number);
		resolver().insert(GroupMembers.CONTENT_URI, v);
	}

	/**
	 * The group_members row of the number in the group, or -1.
	 */
	private static int memberId(int groupId, String number) {
		// Scans every member of the group comparing E.164 forms, so the cost grows with the group
		// size.
		String wanted = e164(number);
		Cursor c = queryMembers("member.group_id = ?", args(groupId));
		if (c == null) {
			return -1;
		}
		try {
			while (c.moveToNext()) {
				String member = e164(getString(c, "member_number"));
				// A null E.164 form never matches, even when the wanted one is null too.
				if (member != null && member.equals(wanted)) {
					return getInt(c, "member_id");
				}
			}
		} finally {
			c.close();
		}
		return -1;
	}

	static boolean sameMembers(NgnGroupInfo group, HashSet<String> wantedE164) {
		// Equal sizes plus every member in the wanted set means equal sets, as long as the
		// members' E.164 forms are distinct.
		if (group.memberInfoMap.size() != wantedE164.size()) {
			return false;
		}
		for (NgnPhoneNumber member : group.memberInfoMap.keySet()) {
			if (!wantedE164.contains(e164(member.getNumber()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Marks the outgoing group message undelivered for every member.
	 */
	private static void addUndelivered(int groupId, String messageId) {
		Cursor c = queryMembers("member.group_id = ?", args(groupId));
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				ContentValues v = new ContentValues();
				v.put(GroupDeliveryStatus.MESSAGE_ID, messageId);
				v.put(GroupDeliveryStatus.MEMBER_ID, getInt(c, "member_id"));
				v.put(GroupDeliveryStatus.DELIVERY_STATUS, GroupDeliveryStatus.GroupMessageDeliveryStatus.UNDELIVERED);
				resolver().insert(GroupDeliveryStatus.CONTENT_URI, v);
			}
		} finally {
			c.close();
		}
	}

	private static int groupOfMessage(String messageId) {
		// Chat first, then long chat; queryLong gives -1 when the row or its group id is missing.
		long groupId = queryLong(Chat.CONTENT_URI, Chat.GROUP_ID, Chat.MESSAGE_ID + " = ?", args(messageId));
		if (groupId <= 0) {
			groupId = queryLong(LongChat.CONTENT_URI, LongChat.GROUP_ID, LongChat.MESSAGE_ID + " = ?", args(messageId));
		}
		return (int) groupId;
	}

	private static ContentValues groupValues(NgnGroupInfo info) {
		ContentValues v = new ContentValues();
		// Unnamed groups are stored with an empty name, which readGroup reads back as unnamed.
		v.put(GroupInfo.GROUP_NAME, info.isUnNamed || info.groupName == null ? "" : info.groupName);
		v.put(GroupInfo.IS_FAVORITE, info.favorite);
		// The optional ids are written only when set, so an update with null ids leaves the stored
		// ones alone.
		if (info.conversationId != null) {
			v.put(GroupInfo._CONVERSATIONID, info.conversationId);
		}
		if (info.conferenceId != null) {
			v.put(GroupInfo._CONFERENCEID, info.conferenceId);
		}
		if (info.contributionId != null) {
			v.put(GroupInfo._CONTRIBUTIONID, info.contributionId);
		}
		// A threadId of 0 or less leaves the stored thread id unchanged.
		if (info.threadId > 0) {
			v.put(GroupInfo.THREAD_ID, info.threadId);
		}
		return v;
	}

	private static String groupPhotoPath(int groupId) {
		Cursor c = resolver().query(GroupInfo.CONTENT_URI, new String[] { GroupInfo._DATA }, GroupInfo._ID + " = ?",
				args(groupId), null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static String savePhoto(int groupId, Bitmap bitmap) {
		// One file per group in the app's files directory, e.g. group_photo_7.png; saving again
		// overwrites it.
		File file = new File(NgnApplication.getContext().getFilesDir(), "group_photo_" + groupId + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			KinLog.e(TAG, "savePhoto failed: " + e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					KinLog.e(TAG, "savePhoto close failed: " + e);
				}
			}
		}
	}

	private static void deletePhoto(int groupId) {
		String path = groupPhotoPath(groupId);
		// A failed delete is only logged; _data is handled by the callers.
		if (path != null && !new File(path).delete()) {
			KinLog.w(TAG, "deletePhoto: could not delete " + path);
		}
	}

	private boolean hasFlag(String number, String column) {
		// The flag is compared with 1, the value setFlag writes for true.
		return count(UserInfo.CONTENT_URI, UserInfo.E164_NUMBER + " = ? AND " + column + " = ?", args(e164(number), 1)) > 0;
	}

	private void setFlag(String number, String column, boolean value) {
		// A null number is ignored.
		if (number == null) {
			return;
		}
		if (value) {
			userIdOf(number, true);
		}
		ContentValues v = new ContentValues();
		v.put(column, value ? 1 : 0);
		// Updates every user_info row with that E.164 form; 0 rows when the number is unknown and
		// value is false.
		int rows = resolver().update(UserInfo.CONTENT_URI, v, UserInfo.E164_NUMBER + " = ?", args(e164(number)));
		KinLog.d(TAG, "setFlag " + column + " = " + value + " rows: " + rows);
	}

	/**
	 * The user_info row of the number, or -1; with create a missing row is added under the
	 * number's contact or under a new non-contact address.
	 */
	private static int userIdOf(String number, boolean create) {
		String e164 = e164(number);
		// Null and empty numbers never get a user row.
		if (e164 == null || e164.length() == 0) {
			return -1;
		}
		ArrayList<Integer> ids = queryInts(UserInfo.CONTENT_URI, UserInfo._ID, UserInfo.E164_NUMBER + " = ?", args(e164));
		if (!ids.isEmpty() || !create) {
			// With several rows sharing the E.164 form, the first one returned is used.
			return ids.isEmpty() ? -1 : ids.get(0);
		}
		// A number of exactly one known contact goes under that contact's address; any other gets
		// a fresh non-contact address of its own.
		int contactId = contactIdOf(number);
		int addressId = contactId > 0 ? addressIdOfContact(contactId, true) : newAddress(-1, 0);
		return insertUser(addressId, number, phoneTypeOf(contactId, number));
	}

	private static int insertUser(int addressId, String number, int type) {
		ContentValues v = new ContentValues();
		v.put(UserInfo.ADDRESS_ID, addressId);
		v.put(UserInfo.NUMBER, number);
		v.put(UserInfo.E164_NUMBER, e164(number));
		v.put(UserInfo.TYPE, type);
		return insertedId(resolver().insert(UserInfo.CONTENT_URI, v));
	}

	private static int phoneTypeOf(int contactId, String number) {
		NgnContact contact = contactId > 0 ? contacts().getContactById(contactId) : null;
		if (contact != null) {
			String wanted = e164(number);
			for (NgnPhoneNumber phoneNumber : contact.getPhoneNumbers()) {
				if (wanted != null && wanted.equals(e164(phoneNumber.getNumber()))) {
					return phoneNumber.getAndroidPhoneType();
				}
			}
		}
		return UserInfo.NumberType.MOBILE;
	}

	private static int addressOfUser(int userId) {
		// -1 when the user row is missing or its address id is NULL.
		return (int) queryLong(UserInfo.CONTENT_URI, UserInfo.ADDRESS_ID, UserInfo._ID + " = ?", args(userId));
	}

	private static int addressIdOfContact(int contactId, boolean create) {
		ArrayList<Integer> ids = queryInts(Address.CONTENT_URI, Address._ID, Address.CONTACT_ID + " = ?", args(contactId));
		if (!ids.isEmpty() || !create) {
			return ids.isEmpty() ? -1 : ids.get(0);
		}
		NgnContact contact = contacts().getContactById(contactId);
		// A new contact address copies the contact's favourite flag, 0 when the contact is
		// unknown.
		return newAddress(contactId, contact == null ? 0 : contact.getFavorite());
	}

	private static int newAddress(int contactId, int favorite) {
		ContentValues v = new ContentValues();
		// Contact id -1 marks an address that belongs to no contact.
		v.put(Address.CONTACT_ID, contactId);
		v.put(Address.FAVORITE, favorite);
		return insertedId(resolver().insert(Address.CONTENT_URI, v));
	}

	/**
	 * Puts the number under the address, moving it (with its one-to-one events) when stored under
	 * another one.
	 */
	private static void attachNumber(int addressId, NgnPhoneNumber number) {
		int userId = userIdOf(number.getNumber(), false);
		if (userId <= 0) {
			insertUser(addressId, number.getNumber(), number.getAndroidPhoneType());
		} else if (addressOfUser(userId) != addressId) {
			moveUser(userId, addressId);
		}
	}

	/**
	 * Moves the user to the address, and its one-to-one events to that address's conversation. An
	 * old non-contact address left without numbers is removed.
	 */
	private static void moveUser(int userId, int newAddressId) {
		int oldAddressId = addressOfUser(userId);
		ContentValues v = new ContentValues();
		v.put(UserInfo.ADDRESS_ID, newAddressId);
		resolver().update(UserInfo.CONTENT_URI, v, UserInfo._ID + " = ?", args(userId));
		// Only when the old address has a one-to-one conversation: the user's entries move to the
		// new address's conversation, created if needed, and both summaries are refreshed, the old
		// one being deleted if it emptied.
		int oldConv = conversationIdOfAddress(oldAddressId, false);
		if (oldConv > 0) {
			int newConv = conversationIdOfAddress(newAddressId, true);
			ContentValues move = new ContentValues();
			move.put(ConversationDetail.CONVERSATION_ID, newConv);
			// Only this user's entries move; other numbers under the old address keep theirs.
			resolver().update(ConversationDetail.CONTENT_URI, move, ConversationDetail.USER_ID + " = ? AND "
					+ ConversationDetail.CONVERSATION_ID + " = ?", args(userId, oldConv));
			refreshConversation(oldConv);
			refreshConversation(newConv);
		}
		// The old address goes only when no user row is left on it and it has no contact; contact
		// addresses stay.
		if (count(UserInfo.CONTENT_URI, UserInfo.ADDRESS_ID + " = ?", args(oldAddressId)) == 0) {
			resolver().delete(Address.CONTENT_URI, Address._ID + " = ? AND " + Address.CONTACT_ID + " <= 0",
					args(oldAddressId));
		}
	}

	private static int insertCall(NgnEventCall event) {
		// A positive call id already stored makes this a no-op returning -1; a call id of 0 or
		// less is always inserted.
		if (event.callId > 0 && count(Call.CONTENT_URI, Call.CALL_ID + " = ?", args(event.callId)) > 0) {
			KinLog.d(TAG, "insertCall: call " + event.callId + " already stored");
			return -1;
		}
		ContentValues v = new ContentValues();
		v.put(Call.CALL_ID, event.callId);
		v.put(Call.CALL_START_TIMESTAMP, event.callStartTimestamp);
		v.put(Call.CALL_DURATION, event.callDuration);
		v.put(Call.CALL_TYPE, event.callType);
		// A path of 0 or less is stored as CELLULAR.
		v.put(Call.CALL_PATH, event.callPath > 0 ? event.callPath : Call.callPath.CELLULAR);
		v.put(Call.LOCKED, event.locked);
		v.put(Call.NUMBER, event.number);
		v.put(Call.READ, event.read);
		int id = insertedId(resolver().insert(Call.CONTENT_URI, v));
		if (id > 0) {
			event.id = id;
			// Group id 0: calls never enter a group conversation.
			addEvent(CALL, id, event.number, 0, event.callStartTimestamp);
		}
		return id;
	}

	/**
	 * The numbers (as given and in E.164) of the contact (lineIdx > 0) and the number.
	 */
	private static ArrayList<String> numbersOf(int lineIdx, NgnPhoneNumber number) {
		LinkedHashSet<String> numbers = new LinkedHashSet<String>();
		// Both the given spelling and the E.164 form of each number go in, so a row matches
		// whichever form it stored.
		if (number != null && number.getNumber() != null) {
			numbers.add(number.getNumber());
			numbers.add(e164(number.getNumber()));
		}
		if (lineIdx > 0) {
			// Numbers stored here and those the contact service knows are merged; the set drops
			// duplicates and keeps first-seen order.
			for (NgnPhoneNumber stored : storedNumbers(lineIdx)) {
				numbers.add(stored.getNumber());
				numbers.add(e164(stored.getNumber()));
			}
			List<NgnPhoneNumber> known = contacts().getContactInformation(lineIdx);
			if (known != null) {
				for (NgnPhoneNumber phoneNumber : known) {
					numbers.add(phoneNumber.getNumber());
					numbers.add(e164(phoneNumber.getNumber()));
				}
			}
		}
		// e164 returns null for unparseable input only as its own fallback, but a null can still
		// arrive, and is removed so no null goes into the IN list.
		numbers.remove(null);
		return new ArrayList<String>(numbers);
	}

	private static ArrayList<NgnPhoneNumber> storedNumbers(int id) {
		ArrayList<NgnPhoneNumber> numbers = new ArrayList<NgnPhoneNumber>();
		Cursor c = resolver().query(UserInfo.CONTENT_URI, null, UserInfo.QUERY_BY_CONTACT_ID, args(id), UserInfo._ID);
		if (c == null) {
			return numbers;
		}
		try {
			while (c.moveToNext()) {
				// The stored Android type is converted to the local type for NgnPhoneNumber.
				NgnPhoneNumber number = new NgnPhoneNumber(NgnPhoneNumber.fromAndroid2LocalType(getInt(c, UserInfo.TYPE)),
						getString(c, UserInfo.NUMBER), getString(c, UserInfo.E164_NUMBER), null);
				number.setIsSmartChat(getInt(c, UserInfo.IS_SMART_CHAT_USER) == UserInfo.SmartChatUser.YES);
				numbers.add(number);
			}
		} finally {
			c.close();
		}
		return numbers;
	}

	private static String[] draftArgs(int type, ArrayList<String> numbers) {
		// The type comes first, then one entry per number, matching the IN list built from the
		// same size.
		String[] a = new String[numbers.size() + 1];
		a[0] = String.valueOf(type);
		for (int i = 0; i < numbers.size(); i++) {
			a[i + 1] = numbers.get(i);
		}
		return a;
	}

	// Cursor and argument helpers

	public static int getInt(Cursor c, String column) {
		// A missing column and a SQL NULL both give 0, which the readers treat as no value.
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? 0 : c.getInt(i);
	}

	public static long getLong(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
	}

	public static String getString(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		// A missing column gives null.
		return i < 0 ? null : c.getString(i);
	}

	/**
	 * Each value becomes its String.valueOf text, e.g. args(5, "x") gives ["5", "x"]; a null
	 * becomes the text "null", not a SQL NULL.
	 */
	static String[] args(Object... values) {
		String[] a = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			a[i] = String.valueOf(values[i]);
		}
		return a;
	}

	/**
	 * Order follows the collection's iteration, and the length matches inList(values.size()).
	 */
	static String[] toArgs(Collection<Integer> values) {
		String[] a = new String[values.size()];
		int i = 0;
		for (Integer value : values) {
			a[i++] = String.valueOf(value);
		}
		return a;
	}

	/**
	 * inList(3) gives "(?,?,?)"; inList(0) gives "()", which callers avoid by checking for empty
	 * lists.
	 */
	static String inList(int n) {
		StringBuilder in = new StringBuilder("(");
		for (int i = 0; i < n; i++) {
			in.append(i == 0 ? "?" : ",?");
		}
		return in.append(')').toString();
	}

	/**
	 * The row id is read from the last path segment, e.g. a URI ending in 12 gives 12; a null URI
	 * or non-numeric segment gives -1.
	 */
	private static int insertedId(Uri uri) {
		if (uri == null) {
			return -1;
		}
		try {
			return Integer.parseInt(uri.getLastPathSegment());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * One int per matching row, in the provider's order; an empty list when the cursor is null.
	 */
	static ArrayList<Integer> queryInts(Uri uri, String column, String selection, String[] selectionArgs) {
		ArrayList<Integer> values = new ArrayList<Integer>();
		Cursor c = resolver().query(uri, new String[] { column }, selection, selectionArgs, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					values.add(c.getInt(0));
				}
			} finally {
				c.close();
			}
		}
		return values;
	}

	private static long queryLong(Uri uri, String column, String selection, String[] selectionArgs) {
		Cursor c = resolver().query(uri, new String[] { column }, selection, selectionArgs, null);
		if (c == null) {
			return -1;
		}
		try {
			// A missing row and a NULL value both give -1.
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	private static String queryString(Uri uri, String column, String selection, String[] selectionArgs) {
		Cursor c = resolver().query(uri, new String[] { column }, selection, selectionArgs, null);
		if (c == null) {
			return null;
		}
		try {
			// Null when no row matches or the value is NULL.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static int count(Uri uri, String selection, String[] selectionArgs) {
		// Only _id is fetched; the cursor's row count is the answer, 0 when the provider returns
		// no cursor.
		Cursor c = resolver().query(uri, new String[] { "_id" }, selection, selectionArgs, null);
		if (c == null) {
			return 0;
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
