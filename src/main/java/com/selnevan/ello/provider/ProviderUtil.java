/*
 * Gathers the app's content-provider reads and writes behind static methods. Each method queries
 * or writes through a ContentResolver, maps cursor rows into model objects with the str, integer
 * and lng helpers, and closes its cursors in finally blocks. Conversation lists merge the
 * messaging service's cached platform threads with contacts and stored groups. Conversation
 * details merge platform SMS and MMS with the app's chat, long chat, call and voice chat rows,
 * then sort them by time. Drafts live in the app's sms and mms tables, keyed by platform thread on
 * group_id. Handover bookkeeping needs deleteStnNumberFromCallLogs to run before
 * updateRecentCallLogAfterHO, because the two share sStnCallDuration.
 */
package com.selnevan.ello.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.selnevan.ello.Constants;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.cache.dto.CacheEntry;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnGroupInfo;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.NgnTracker;
import com.selnevan.ello.ngn.model.NgnUnsentMessagesInfo;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.impl.NgnDatabaseService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnPendingSipUtils;
import com.selnevan.ello.provider.ProviderConstants.Address;
import com.selnevan.ello.provider.ProviderConstants.CacheEntryConst;
import com.selnevan.ello.provider.ProviderConstants.Call;
import com.selnevan.ello.provider.ProviderConstants.Chat;
import com.selnevan.ello.provider.ProviderConstants.ConversationDetail;
import com.selnevan.ello.provider.ProviderConstants.GroupInfo;
import com.selnevan.ello.provider.ProviderConstants.GroupMembers;
import com.selnevan.ello.provider.ProviderConstants.LongChat;
import com.selnevan.ello.provider.ProviderConstants.Mms;
import com.selnevan.ello.provider.ProviderConstants.RememberedAP;
import com.selnevan.ello.provider.ProviderConstants.Sms;
import com.selnevan.ello.provider.ProviderConstants.Tracker;
import com.selnevan.ello.provider.ProviderConstants.UserInfo;
import com.selnevan.ello.provider.ProviderConstants.VoiceChat;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.AccessPointItem;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.Rememberlist;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static access to the app's stored data: the SmartChatProvider tables, the Rememberlist
 * provider and the platform call log, SMS and MMS providers. Methods without a Context argument
 * use NgnApplication.getContext().
 */
public class ProviderUtil {

	private static final String TAG = "SmartChat:ProviderUtil";

	/**
	 * Platform message ids whose next status change must be recorded with the cellular path. The
	 * messaging service removes an id once it has used it.
	 */
	public static Set<Integer> mSMSChPathCellular = Collections.synchronizedSet(new HashSet<Integer>());

	/**
	 * Seconds of the call-log rows removed by the last deleteStnNumberFromCallLogs, added to the
	 * recent row by updateRecentCallLogAfterHO.
	 */
	private static int sStnCallDuration = 0;

	/**
	 * Points at the separate Rememberlist provider. Its rows mirror remembered_ap but store the
	 * Wi-Fi calling state as the text "true" or "false", not as 1 or 0.
	 */
	private static final Uri REMEMBERLIST_URI = Uri.parse("content://" + Rememberlist.AUTHORITY + "/Rememberlist");
	/**
	 * Platform providers that getEventById reads for SMS and MMS events stored outside the app's
	 * own tables.
	 */
	private static final Uri NATIVE_SMS_URI = Uri.parse("content://sms/");
	private static final Uri NATIVE_MMS_URI = Uri.parse("content://mms/");
	/**
	 * Kept as a string because attachment part uris are built by appending "/" and the part id to
	 * it.
	 */
	private static final String NATIVE_MMS_PART = "content://mms/part";

	/**
	 * sendAppBroadcast sends this only to this app's own package, so screens listening for it
	 * refresh after a status write.
	 */
	private static final String ACTION_MESSAGING_EVENT_UPDATE = "com.selnevan.ello.ACTION_MESSAGING_EVENT_UPDATE";

	/**
	 * An MMS as shown in a conversation: its size and its platform uri.
	 */
	public static class mMsMsg {
		public int size;
		public String uri;
	}

	// ------------------------------------------------------------------------------------------
	// Analytics trackers
	// ------------------------------------------------------------------------------------------

	/**
	 * Today's unposted row for the category, action and label (started at or after local
	 * midnight), or null.
	 */
	public static NgnTracker getTodaysTracker(Context context, String category, String action, String label) {
		// Truncates the current local time to 00:00:00.000, so only rows whose start time falls
		// today in the device's time zone qualify.
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		List<NgnTracker> trackers = queryTrackers(context, Tracker.WHERE_CAT_ACT_LBL_GETM,
				new String[] { category, action, label, String.valueOf(midnight.getTimeInMillis()) });
		// queryTrackers orders rows by start time descending, so index 0 is the latest matching
		// row of today.
		return trackers.isEmpty() ? null : trackers.get(0);
	}

	/**
	 * Returns the new row id, or -1 when the row was not stored.
	 */
	public static long insertTracker(Context context, NgnTracker tracker) {
		Uri uri = context.getContentResolver().insert(Tracker.CONTENT_URI, trackerValues(tracker));
		// ContentUris.parseId reads the number in the last path segment; a uri ending in /17 gives
		// 17. A provider that refuses the insert returns a null uri, which becomes -1.
		long id = (uri == null) ? -1 : ContentUris.parseId(uri);
		KinLog.d(TAG, "insertTracker " + tracker.category + "/" + tracker.action + "/" + tracker.label + " id: " + id);
		return id;
	}

	public static int updateTrackerById(Context context, NgnTracker tracker) {
		// Rewrites every mapped column of the row with the tracker's id, so fields left at their
		// defaults overwrite stored values. Returns the number of rows changed, 0 when the id is
		// unknown.
		return context.getContentResolver().update(Tracker.CONTENT_URI, trackerValues(tracker),
				Tracker._ID + " = ?", new String[] { String.valueOf(tracker.id) });
	}

	/**
	 * Unposted rows started between the two times, both included.
	 */
	public static List<NgnTracker> getTrackerBetweenTimes(Context context, long startTm, long endTm) {
		return queryTrackers(context, Tracker.WHERE_BETWEEN_TIMES,
				new String[] { String.valueOf(startTm), String.valueOf(endTm) });
	}

	/**
	 * Rows of the category, action and label started between the two times, posted or not. Never
	 * null.
	 */
	public static List<NgnTracker> getTrackerBetweenTimes(Context context, String category, String action,
			String label, long startTm, long endTm) {
		return queryTrackers(context, Tracker.WHERE_CAT_ACT_LBL_BETWEEN_TIMES,
				new String[] { category, action, label, String.valueOf(startTm), String.valueOf(endTm) });
	}

	/**
	 * Returns how many rows were deleted, so 0 means nothing matched WHERE_BEFORE_TIME for that
	 * time.
	 */
	public static int deleteTrackerBeforeTime(Context context, long time) {
		return context.getContentResolver().delete(Tracker.CONTENT_URI, Tracker.WHERE_BEFORE_TIME,
				new String[] { String.valueOf(time) });
	}

	/**
	 * Shared reader for every tracker query. It returns rows with the newest start time first, one
	 * NgnTracker per row, and an empty list rather than null when the provider gives no cursor.
	 */
	private static List<NgnTracker> queryTrackers(Context context, String selection, String[] args) {
		List<NgnTracker> trackers = new ArrayList<NgnTracker>();
		Cursor c = context.getContentResolver().query(Tracker.CONTENT_URI, null, selection, args,
				Tracker.START_TM + " DESC");
		if (c == null) {
			return trackers;
		}
		try {
			while (c.moveToNext()) {
				NgnTracker tracker = new NgnTracker();
				tracker.id = lng(c, Tracker._ID);
				tracker.category = str(c, Tracker.CATEGORY);
				tracker.action = str(c, Tracker.ACTION);
				tracker.label = str(c, Tracker.LABEL);
				// None of the str, integer and lng helpers reads doubles, so the value columns use
				// getColumnIndexOrThrow, which throws if the column is missing.
				tracker.value1 = c.getDouble(c.getColumnIndexOrThrow(Tracker.VALUE1));
				tracker.value1Units = str(c, Tracker.VALUE1_UNITS);
				tracker.value2 = c.getDouble(c.getColumnIndexOrThrow(Tracker.VALUE2));
				tracker.value2Units = str(c, Tracker.VALUE2_UNITS);
				tracker.startTm = lng(c, Tracker.START_TM);
				tracker.endTm = lng(c, Tracker.END_TM);
				tracker.postedTm = lng(c, Tracker.POSTED_TM);
				trackers.add(tracker);
			}
		} finally {
			c.close();
		}
		return trackers;
	}

	private static ContentValues trackerValues(NgnTracker tracker) {
		// The id is not included, so the same values serve an insert (the provider assigns the id)
		// and an update by id, which cannot change the key.
		ContentValues values = new ContentValues();
		values.put(Tracker.CATEGORY, tracker.category);
		values.put(Tracker.ACTION, tracker.action);
		values.put(Tracker.LABEL, tracker.label);
		values.put(Tracker.VALUE1, tracker.value1);
		values.put(Tracker.VALUE1_UNITS, tracker.value1Units);
		values.put(Tracker.VALUE2, tracker.value2);
		values.put(Tracker.VALUE2_UNITS, tracker.value2Units);
		values.put(Tracker.START_TM, tracker.startTm);
		values.put(Tracker.END_TM, tracker.endTm);
		values.put(Tracker.POSTED_TM, tracker.postedTm);
		return values;
	}

	public static int getGroupCount(Context context) {
		// Counts rows by fetching only the id column; a null cursor counts as zero groups.
		Cursor c = context.getContentResolver().query(GroupInfo.CONTENT_URI, new String[] { GroupInfo._ID },
				null, null, null);
		if (c == null) {
			return 0;
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Disk cache entries
	// ------------------------------------------------------------------------------------------

	public static CacheEntry getCacheEntryById(Context context, String id) {
		Cursor c = context.getContentResolver().query(CacheEntryConst.CONTENT_URI, null,
				CacheEntryConst._ID + " = ?", new String[] { id }, null);
		if (c == null) {
			return null;
		}
		try {
			// Ids are matched exactly as strings; if several rows shared an id, only the first
			// would be returned.
			return c.moveToFirst() ? toCacheEntry(c) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Stamps created and the last use with the current time when they are not set yet.
	 */
	public static Uri insertCacheEntry(Context context, CacheEntry entry) {
		long now = System.currentTimeMillis();
		// A zero time means unset, so a fresh entry gets both times set to the same moment. The
		// stamps are written back into the caller's entry object.
		if (entry.created == 0) {
			entry.created = now;
		}
		if (entry.leastRecentlyUsed == 0) {
			entry.leastRecentlyUsed = now;
		}
		ContentValues values = cacheValues(entry);
		// The id is added only for inserts, because cacheValues leaves it out so that updates
		// cannot change a row's key.
		values.put(CacheEntryConst._ID, entry.id);
		return context.getContentResolver().insert(CacheEntryConst.CONTENT_URI, values);
	}

	public static int updateCacheEntry(Context context, CacheEntry entry) {
		// The row is selected by entry.id; the id itself is not rewritten. Returns the number of
		// rows changed.
		return context.getContentResolver().update(CacheEntryConst.CONTENT_URI, cacheValues(entry),
				CacheEntryConst._ID + " = ?", new String[] { entry.id });
	}

	public static int deleteCacheEntry(Context context, String id) {
		return context.getContentResolver().delete(CacheEntryConst.CONTENT_URI,
				CacheEntryConst._ID + " = ?", new String[] { id });
	}

	/**
	 * Every cache entry, keyed by its id.
	 */
	public static Map<String, CacheEntry> getAllCacheEntryMap(Context context) {
		Map<String, CacheEntry> entries = new HashMap<String, CacheEntry>();
		Cursor c = context.getContentResolver().query(CacheEntryConst.CONTENT_URI, null, null, null, null);
		if (c == null) {
			return entries;
		}
		try {
			while (c.moveToNext()) {
				CacheEntry entry = toCacheEntry(c);
				// Rows sharing an id collapse into the last one read.
				entries.put(entry.id, entry);
			}
		} finally {
			c.close();
		}
		return entries;
	}

	private static CacheEntry toCacheEntry(Cursor c) {
		CacheEntry entry = new CacheEntry();
		entry.id = str(c, CacheEntryConst._ID);
		entry.fileName = str(c, CacheEntryConst.FILE_NAME);
		entry.tags = str(c, CacheEntryConst.TAGS);
		// EXPIRE_AFTER fills expireDateTime and LRU fills leastRecentlyUsed. cacheValues writes
		// them back to the same columns, so the two mappings must change together.
		entry.expireDateTime = lng(c, CacheEntryConst.EXPIRE_AFTER);
		entry.created = lng(c, CacheEntryConst.CREATED);
		entry.leastRecentlyUsed = lng(c, CacheEntryConst.LRU);
		return entry;
	}

	private static ContentValues cacheValues(CacheEntry entry) {
		ContentValues values = new ContentValues();
		values.put(CacheEntryConst.FILE_NAME, entry.fileName);
		values.put(CacheEntryConst.TAGS, entry.tags);
		values.put(CacheEntryConst.EXPIRE_AFTER, entry.expireDateTime);
		values.put(CacheEntryConst.CREATED, entry.created);
		values.put(CacheEntryConst.LRU, entry.leastRecentlyUsed);
		return values;
	}

	// ------------------------------------------------------------------------------------------
	// Remembered Wi-Fi networks (remembered_ap, mirrored into the Rememberlist provider)
	// ------------------------------------------------------------------------------------------

	/**
	 * Stores the network with the given Wi-Fi calling state (1 on, 0 off). A network already
	 * stored only gets the new state.
	 */
	public static void addNewApToDatabase(Context context, String ssid, int state) {
		KinLog.d(TAG, "addNewApToDatabase ssid: " + ssid + " state: " + state);
		// An SSID that is already stored takes the update path, so a network never gets a second
		// row here.
		if (isSSIDSavedInDB(context, ssid)) {
			updateAPState(context, ssid, state);
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(RememberedAP.SSID, ssid);
		values.put(RememberedAP.STATE, state);
		// remembered_ap stores the state as 1 or 0, while the Rememberlist row below stores the
		// text of state == 1. So 1 becomes "true" and any other value becomes "false".
		resolver.insert(RememberedAP.CONTENT_URI, values);

		ContentValues listValues = new ContentValues();
		listValues.put(Rememberlist.COLUMN_NAME_SSID, ssid);
		listValues.put(Rememberlist.COLUMN_NAME_WFC_STATE, String.valueOf(state == 1));
		resolver.insert(REMEMBERLIST_URI, listValues);
	}

	public static void updateAPState(Context context, String ssid, int state) {
		KinLog.d(TAG, "updateAPState ssid: " + ssid + " state: " + state);
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(RememberedAP.STATE, state);
		// Updates the state of every remembered_ap row with this SSID, then the Rememberlist
		// mirror with the same "true"/"false" conversion as addNewApToDatabase.
		resolver.update(RememberedAP.CONTENT_URI, values, RememberedAP.SSID + " = ?", new String[] { ssid });

		ContentValues listValues = new ContentValues();
		listValues.put(Rememberlist.COLUMN_NAME_WFC_STATE, String.valueOf(state == 1));
		resolver.update(REMEMBERLIST_URI, listValues, Rememberlist.COLUMN_NAME_SSID, new String[] { ssid });
	}

	/**
	 * True when Wi-Fi calling is enabled on the stored network.
	 */
	public static boolean getStateOfSSID(Context context, String ssid) {
		Cursor c = context.getContentResolver().query(RememberedAP.CONTENT_URI, new String[] { RememberedAP.STATE },
				RememberedAP.SSID + " = ?", new String[] { ssid }, null);
		if (c == null) {
			return false;
		}
		try {
			// Only the first matching row is read; no row, or a state other than 1, gives false.
			return c.moveToFirst() && c.getInt(0) == 1;
		} finally {
			c.close();
		}
	}

	public static boolean isSSIDSavedInDB(Context context, String ssid) {
		Cursor c = context.getContentResolver().query(RememberedAP.CONTENT_URI, new String[] { RememberedAP._ID },
				RememberedAP.SSID + " = ?", new String[] { ssid }, null);
		if (c == null) {
			return false;
		}
		try {
			// addNewApToDatabase relies on this to choose between insert and update.
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	/**
	 * False for a missing name and for the placeholders the platform reports when the network
	 * name is not known.
	 */
	public static boolean isSSIDValid(String ssid) {
		// Emptiness is tested after trimming, so "  " is invalid. UNKNOWN_SSID and "0x" are
		// compared case-insensitively but without trimming.
		return ssid != null && ssid.trim().length() > 0
				&& !WifiManager.UNKNOWN_SSID.equalsIgnoreCase(ssid)
				&& !"0x".equalsIgnoreCase(ssid);
	}

	public static ArrayList<AccessPointItem> getAPListFromDB(Context context) {
		ArrayList<AccessPointItem> apList = new ArrayList<AccessPointItem>();
		// Rows come in _id order, each flagged for Wi-Fi calling only when its stored state is
		// exactly 1.
		Cursor c = context.getContentResolver().query(RememberedAP.CONTENT_URI,
				new String[] { RememberedAP.SSID, RememberedAP.STATE }, null, null, RememberedAP._ID);
		if (c == null) {
			return apList;
		}
		try {
			while (c.moveToNext()) {
				apList.add(new AccessPointItem(c.getString(0), c.getInt(1) == 1));
			}
		} finally {
			c.close();
		}
		return apList;
	}

	/**
	 * Brings the stored networks in line with the networks configured on the device: new ones are
	 * added with Wi-Fi calling off, forgotten ones are removed.
	 */
	public static void updateRemberedAPListInDb(Context context) {
		// Getting WifiManager through the application context ties the system service to the
		// application rather than to a caller's activity.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
		// A null list leaves the stored networks unchanged instead of treating every stored
		// network as forgotten.
		if (configured == null) {
			KinLog.w(TAG, "updateRemberedAPListInDb: configured networks not available");
			return;
		}
		// The LinkedHashSet drops duplicate names and keeps the device's order for the inserts
		// further down.
		Set<String> current = new LinkedHashSet<String>();
		for (WifiConfiguration config : configured) {
			// Configured SSIDs usually arrive wrapped in double quotes; removing them lets the
			// names match the stored ones.
			String ssid = FeaturesUtil.removeDoubleQuotes(config.SSID);
			if (isSSIDValid(ssid)) {
				current.add(ssid);
			}
		}
		ContentResolver resolver = context.getContentResolver();
		ArrayList<String> removed = new ArrayList<String>();
		Set<String> saved = new HashSet<String>();
		// Each stored network missing from the device list is deleted from remembered_ap at once
		// and collected for a single Rememberlist delete.
		for (AccessPointItem item : getAPListFromDB(context)) {
			saved.add(item.getName());
			if (!current.contains(item.getName())) {
				resolver.delete(RememberedAP.CONTENT_URI, RememberedAP.SSID + " = ?", new String[] { item.getName() });
				removed.add(item.getName());
			}
		}
		if (!removed.isEmpty()) {
			resolver.delete(REMEMBERLIST_URI, Rememberlist.COLUMN_NAME_SSID, removed.toArray(new String[removed.size()]));
		}
		// New networks are added with state 0 through addNewApToDatabase, which also writes the
		// Rememberlist mirror. saved was filled before any insert, so it holds only names stored
		// before this call.
		for (String ssid : current) {
			if (!saved.contains(ssid)) {
				addNewApToDatabase(context, ssid, 0);
			}
		}
		KinLog.d(TAG, "updateRemberedAPListInDb configured: " + current.size() + " removed: " + removed.size());
	}

	// ------------------------------------------------------------------------------------------
	// Numbers
	// ------------------------------------------------------------------------------------------

	/**
	 * The number without formatting. A number of the own country comes back in national form
	 * (without country code), a foreign one in E.164. A number holding letters comes back as given;
	 * a service code (with * or #) and a number that cannot be parsed only lose their separators.
	 */
	public static String getNormalizedNumber(String number) {
		// A letter anywhere, as found by ATOZ_PATTERN, returns the input unchanged, so
		// alphanumeric senders pass through; null also returns null.
		if (number == null || Constants.ATOZ_PATTERN.matcher(number).find()) {
			return number;
		}
		// Service codes are not given to libphonenumber; stripSeparators keeps digits, * and #, so
		// "*12 3#" becomes "*123#".
		if (number.indexOf('*') >= 0 || number.indexOf('#') >= 0) {
			return PhoneNumberUtils.stripSeparators(number);
		}
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		// Parsing uses the device's country region, so a number without a leading + is read as a
		// national number of that country.
		String region = NgnPhoneNumber.getCountryRegionCode();
		try {
			Phonenumber.PhoneNumber parsed = util.parse(number, region);
			// With region US, "+1 650 253 0000" has country code 1, equal to the region's, and
			// returns "6502530000". A number with a different country code is formatted as E.164
			// with its + and country code.
			if (parsed.getCountryCode() == util.getCountryCodeForRegion(region)) {
				return util.getNationalSignificantNumber(parsed);
			}
			return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
		} catch (NumberParseException e) {
			// Input libphonenumber cannot parse, such as a very short string, only has its
			// separators removed.
			return PhoneNumberUtils.stripSeparators(number);
		}
	}

	/**
	 * The contact's default number for calls (forCall) or messages, or null when none is set.
	 */
	public static String getDefaultgNumberForContact(Context context, int contactId, boolean forCall) {
		// The chosen flag column must equal "1". Only the first matching row is returned, so with
		// several flagged numbers the provider's row order decides.
		String flag = forCall ? UserInfo.IS_DEFAULT_CALL_NUMBER : UserInfo.IS_DEFAULT_MSG_NUMBER;
		Cursor c = context.getContentResolver().query(UserInfo.CONTENT_URI, new String[] { UserInfo.NUMBER },
				UserInfo.QUERY_BY_CONTACT_ID + " AND " + flag + " = ?",
				new String[] { String.valueOf(contactId), "1" }, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Conversations
	// ------------------------------------------------------------------------------------------

	/**
	 * Every contact, and every group when includeGroups is set, with the last event of its
	 * conversation, sorted by sorting key.
	 */
	public static ArrayList<NgnConversations> getAllConversations(boolean includeGroups) {
		Context context = NgnApplication.getContext();
		ArrayList<NgnConversations> recents = getRecentConversations();
		Map<Integer, NgnConversations> lastByContact = new HashMap<Integer, NgnConversations>();
		Map<Integer, NgnConversations> lastByGroup = new HashMap<Integer, NgnConversations>();
		// A recent entry counts under its group id when that is positive, otherwise under its
		// contact id; an entry with neither is ignored. keepNewest keeps one entry per key.
		for (NgnConversations recent : recents) {
			if (recent.groupId > 0) {
				keepNewest(lastByGroup, recent.groupId, recent);
			} else if (recent.contactId > 0) {
				keepNewest(lastByContact, recent.contactId, recent);
			}
		}

		ArrayList<NgnConversations> conversations = new ArrayList<NgnConversations>();
		Set<Integer> favoriteContacts = getFavoriteContactIds(context);
		// Every contact is listed, with or without history. A contact with no recent entry keeps
		// the defaults of a new NgnConversations, because copyLastEvent ignores null.
		List<NgnContact> contacts = NgnEngine.getInstance().getContactService().getSortedContactList();
		if (contacts != null) {
			for (NgnContact contact : contacts) {
				NgnConversations conversation = conversationForContact(contact, favoriteContacts);
				copyLastEvent(lastByContact.get(contact.getId()), conversation);
				conversations.add(conversation);
			}
		}
		if (includeGroups) {
			for (NgnConversations conversation : loadGroupConversations(context)) {
				copyLastEvent(lastByGroup.get(conversation.groupId), conversation);
				conversations.add(conversation);
			}
		}
		// Sorts case-insensitively on the trimmed sorting key. Null keys sort as empty strings, so
		// they come before named entries.
		Collections.sort(conversations, SORTING_KEY_ORDER);
		KinLog.d(TAG, "getAllConversations includeGroups: " + includeGroups + " size: " + conversations.size());
		return conversations;
	}

	/**
	 * The recent conversations as built by the messaging service from the platform threads and
	 * the drafts, newest first.
	 */
	public static ArrayList<NgnConversations> getRecentConversations() {
		ArrayList<NgnConversations> recents = new ArrayList<NgnConversations>();
		// The service's cache is copied while holding its lock, so callers walk a private list
		// while the service may keep changing its own.
		ArrayList<NgnConversations> cache = NgnEngine.getInstance().getIxvoliaMessagingService()
				.getRecentsConversationsCache();
		if (cache != null) {
			synchronized (cache) {
				recents.addAll(cache);
			}
		}
		return recents;
	}

	/**
	 * The favourite contacts and groups, sorted by sorting key.
	 */
	public static ArrayList<NgnConversations> getFavoriteConversations() {
		ArrayList<NgnConversations> favorites = new ArrayList<NgnConversations>();
		// Builds the full list with groups and then filters it, so the cost and the order are
		// those of getAllConversations(true).
		for (NgnConversations conversation : getAllConversations(true)) {
			if (conversation.isFavorite) {
				favorites.add(conversation);
			}
		}
		return favorites;
	}

	private static final Comparator<NgnConversations> SORTING_KEY_ORDER = new Comparator<NgnConversations>() {
		@Override
		public int compare(NgnConversations lhs, NgnConversations rhs) {
			String left = lhs.sortingKey == null ? "" : lhs.sortingKey.trim();
			String right = rhs.sortingKey == null ? "" : rhs.sortingKey.trim();
			// compareToIgnoreCase treats "alice" and "Alice" as equal. Collections.sort is stable,
			// so such entries keep the order in which they were added.
			return left.compareToIgnoreCase(right);
		}
	};

	private static void keepNewest(Map<Integer, NgnConversations> map, int key, NgnConversations conversation) {
		NgnConversations known = map.get(key);
		// The strict less-than keeps the first conversation seen when two share a timestamp.
		if (known == null || known.timestamp < conversation.timestamp) {
			map.put(key, conversation);
		}
	}

	private static void copyLastEvent(NgnConversations from, NgnConversations to) {
		// Copies only the last-event fields; the target's identity and name fields stay as they
		// are. The event map is shared with the source object, not copied.
		if (from == null) {
			return;
		}
		to.timestamp = from.timestamp;
		to.snippet = from.snippet;
		to.eventType = from.eventType;
		to.eventDirection = from.eventDirection;
		to.conversationDetailEventType = from.conversationDetailEventType;
		to.attachmentType = from.attachmentType;
		to.unreadCount = from.unreadCount;
		to.readStatus = from.readStatus;
		to.conversationEventMap = from.conversationEventMap;
		// A thread id the target already has, such as a group's stored thread, is kept; only a
		// missing one (0 or less) is taken from the recent entry.
		if (to.threadId <= 0) {
			to.threadId = from.threadId;
		}
	}

	private static NgnConversations conversationForContact(NgnContact contact, Set<Integer> favoriteContacts) {
		NgnConversations conversation = new NgnConversations();
		conversation.contactId = contact.getId();
		conversation.displayName = contact.getDisplayNameByOrder();
		// The ordered display name is preferred; the plain display name is used only when it is
		// null.
		if (conversation.displayName == null) {
			conversation.displayName = contact.getDisplayName();
		}
		conversation.sortingKey = contact.getSortingKey();
		// A blank sorting key falls back to the display name, so the contact still sorts by its
		// name.
		if (conversation.sortingKey == null || conversation.sortingKey.trim().length() == 0) {
			conversation.sortingKey = conversation.displayName;
		}
		conversation.prefix = contact.getPrefix();
		conversation.firstName = contact.getFirstName();
		conversation.middleName = contact.getMiddleName();
		conversation.lastName = contact.getLastName();
		conversation.suffix = contact.getSuffix();
		conversation.number = contact.getPrimaryNumber();
		conversation.contactPicture = contact.getPhoto();
		// Either source is enough: the contact's own favourite flag or a favourite row for it in
		// the app's address table.
		conversation.isFavorite = contact.getFavorite() == 1 || favoriteContacts.contains(contact.getId());
		conversation.isSmartChatUser = contact.getIsSmartUser() == 1;
		conversation.isContactRead = true;
		return conversation;
	}

	private static Set<Integer> getFavoriteContactIds(Context context) {
		Set<Integer> ids = new HashSet<Integer>();
		// Collects the contact ids flagged favourite in the address table; the set collapses
		// repeated rows for one contact.
		Cursor c = context.getContentResolver().query(Address.CONTENT_URI, new String[] { Address.CONTACT_ID },
				Address.FAVORITE + " = ?", new String[] { "1" }, null);
		if (c == null) {
			return ids;
		}
		try {
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	private static ArrayList<NgnConversations> loadGroupConversations(Context context) {
		ArrayList<NgnConversations> groups = new ArrayList<NgnConversations>();
		// All members are loaded in one query before the group rows, so each group needs only a
		// map lookup.
		Map<Integer, LinkedHashSet<NgnPhoneNumber>> members = getAllGroupMembers(context);
		Cursor c = context.getContentResolver().query(GroupInfo.CONTENT_URI, null, null, null, GroupInfo._ID);
		if (c == null) {
			return groups;
		}
		try {
			while (c.moveToNext()) {
				NgnConversations conversation = new NgnConversations();
				// A contact id of -1 alongside a positive groupId marks the entry as a group.
				conversation.contactId = -1;
				conversation.groupId = integer(c, GroupInfo._ID);
				conversation.threadId = integer(c, GroupInfo.THREAD_ID);
				conversation.isFavorite = integer(c, GroupInfo.IS_FAVORITE) == 1;
				conversation.memberList = members.get(conversation.groupId);
				if (conversation.memberList == null) {
					conversation.memberList = new LinkedHashSet<NgnPhoneNumber>();
				}
				String name = str(c, GroupInfo.GROUP_NAME);
				// A blank name marks the group as unnamed and builds a name from its members. That
				// name also becomes the sorting key.
				if (name == null || name.trim().length() == 0) {
					conversation.isUnNamedGroup = true;
					name = AppLibIntf.mAppInstance.createGroupNameFromMemberList(conversation.memberList);
				}
				conversation.displayName = name;
				conversation.sortingKey = name;
				String photo = str(c, GroupInfo._DATA);
				if (photo != null) {
					// The photo file is decoded on every load. decodeFile returns null for a
					// missing or unreadable file, which leaves the group without a picture.
					conversation.contactPicture = BitmapFactory.decodeFile(photo);
				}
				conversation.isContactRead = true;
				groups.add(conversation);
			}
		} finally {
			c.close();
		}
		return groups;
	}

	private static Map<Integer, LinkedHashSet<NgnPhoneNumber>> getAllGroupMembers(Context context) {
		Map<Integer, LinkedHashSet<NgnPhoneNumber>> members = new HashMap<Integer, LinkedHashSet<NgnPhoneNumber>>();
		Cursor c = context.getContentResolver().query(GroupMembers.CONTENT_URI,
				new String[] { GroupMembers.GROUP_ID, GroupMembers.NUMBER }, null, null, GroupMembers._ID);
		if (c == null) {
			return members;
		}
		try {
			while (c.moveToNext()) {
				// Members are grouped by group id in _id order. The LinkedHashSet keeps that order
				// and drops numbers that NgnPhoneNumber's equality treats as already present.
				LinkedHashSet<NgnPhoneNumber> list = members.get(c.getInt(0));
				if (list == null) {
					list = new LinkedHashSet<NgnPhoneNumber>();
					members.put(c.getInt(0), list);
				}
				list.add(new NgnPhoneNumber(c.getString(1)));
			}
		} finally {
			c.close();
		}
		return members;
	}

	/**
	 * The whole one-to-one conversation, oldest first: the platform SMS and MMS of the thread
	 * (from the messaging service) and the app's own chats, long chats, voice chats and calls
	 * with the number, or with any number of the contact when no number is given. Never null.
	 */
	public static ArrayList<NgnConversationDetail> getConversationDetail(int contactId, NgnPhoneNumber number, int threadId) {
		Context context = NgnApplication.getContext();
		ArrayList<NgnConversationDetail> details = new ArrayList<NgnConversationDetail>();
		ArrayList<NgnConversationDetail> nativeEvents = NgnEngine.getInstance().getIxvoliaMessagingService()
				.loadConversationDetail(contactId, number, threadId);
		if (nativeEvents != null) {
			addNativeEvents(details, nativeEvents);
		}
		// With no number and no positive contact id, the list is empty, and only platform events
		// are returned.
		List<String> numbers = numbersOf(contactId, number);
		if (!numbers.isEmpty()) {
			// One-to-one rows are those whose group id is null or not positive, so group chats
			// with the same peer are left out.
			String oneToOne = "(" + Chat.GROUP_ID + " IS NULL OR " + Chat.GROUP_ID + " <= ?)";
			// Chat rows, then long chat rows, then calls are added in turn. The single sort below
			// merges them, so each source's own query order does not matter.
			addChatEvents(context, details, false, oneToOne, new String[] { "0" }, numbers, null);
			addChatEvents(context, details, true, oneToOne, new String[] { "0" }, numbers, null);
			addCallEvents(context, details, numbers);
		}
		Collections.sort(details, IxvoliaMessagingUtil.sTimeStampComparator);
		KinLog.d(TAG, "getConversationDetail contactId: " + contactId + " threadId: " + threadId + " size: " + details.size());
		return details;
	}

	/**
	 * The whole group conversation, oldest first: the platform SMS and MMS of the members' thread
	 * and the group's chats and long chats. Never null.
	 */
	public static ArrayList<NgnConversationDetail> getGroupConversationDetail(int groupId, ArrayList<NgnPhoneNumber> memberList,
			int threadId) {
		Context context = NgnApplication.getContext();
		ArrayList<NgnConversationDetail> details = new ArrayList<NgnConversationDetail>();
		ArrayList<NgnConversationDetail> nativeEvents = NgnEngine.getInstance().getIxvoliaMessagingService()
				.loadGroupConversationDetail(memberList, threadId);
		if (nativeEvents != null) {
			addNativeEvents(details, nativeEvents);
		}
		// A group id of 0 or less means the thread has no stored group, so only platform events
		// are returned.
		if (groupId > 0) {
			// One set of members is built and attached to every chat detail added below.
			LinkedHashSet<NgnPhoneNumber> members = new LinkedHashSet<NgnPhoneNumber>(memberList);
			String[] args = new String[] { String.valueOf(groupId) };
			addChatEvents(context, details, false, Chat.GROUP_ID + " = ?", args, null, members);
			addChatEvents(context, details, true, LongChat.GROUP_ID + " = ?", args, null, members);
		}
		// Platform events are stamped with the group id too, so every row in the list carries the
		// group whatever its source.
		for (NgnConversationDetail detail : details) {
			detail.groupId = groupId;
		}
		Collections.sort(details, IxvoliaMessagingUtil.sTimeStampComparator);
		KinLog.d(TAG, "getGroupConversationDetail groupId: " + groupId + " threadId: " + threadId + " size: " + details.size());
		return details;
	}

	/**
	 * Platform events are identified by their platform id.
	 */
	private static void addNativeEvents(ArrayList<NgnConversationDetail> details, ArrayList<NgnConversationDetail> nativeEvents) {
		for (NgnConversationDetail detail : nativeEvents) {
			// A platform event without an app event id uses its platform id as eventId.
			if (detail.eventId == 0) {
				detail.eventId = detail.nativeEventId;
			}
			details.add(detail);
		}
	}

	/**
	 * An explicit number takes priority over the contact's numbers. A contact id of 0 or less with
	 * no number gives an empty list, which matchesAny never matches.
	 */
	private static List<String> numbersOf(int contactId, NgnPhoneNumber number) {
		List<String> numbers = new ArrayList<String>();
		if (number != null) {
			numbers.add(number.getNumber());
		} else if (contactId > 0) {
			NgnContact contact = NgnEngine.getInstance().getContactService().getContactById(contactId);
			if (contact != null && contact.getPhoneNumbers() != null) {
				for (NgnPhoneNumber phoneNumber : contact.getPhoneNumbers()) {
					numbers.add(phoneNumber.getNumber());
				}
			}
		}
		return numbers;
	}

	private static boolean matchesAny(String number, List<String> numbers) {
		if (number == null) {
			return false;
		}
		// The stored number may be a SIP uri, so the bare number is taken from it first.
		// PhoneNumberUtils.compare then matches loosely, tolerating formatting and a missing
		// country prefix.
		String bare = NgnMsrpUtil.getNumberFromUri(number);
		for (String candidate : numbers) {
			if (candidate != null && PhoneNumberUtils.compare(bare, candidate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the chat (or long chat) rows of the selection; with numbers given, only the rows with
	 * one of them.
	 */
	private static void addChatEvents(Context context, ArrayList<NgnConversationDetail> details, boolean longChat,
			String selection, String[] args, List<String> numbers, LinkedHashSet<NgnPhoneNumber> members) {
		// Chat column names are used on the long chat table as well, here and in chatDetail, so
		// both tables must keep matching names for these columns.
		Uri uri = longChat ? LongChat.CONTENT_URI : Chat.CONTENT_URI;
		Cursor c = context.getContentResolver().query(uri, null, selection, args, Chat.TIMESTAMP);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				String number = str(c, Chat.NUMBER);
				// A null numbers list means no filtering, as in group use; with a list, a row
				// whose number is null never matches.
				if (numbers != null && !matchesAny(number, numbers)) {
					continue;
				}
				NgnConversationDetail detail = chatDetail(c, longChat);
				detail.memberList = members;
				details.add(detail);
			}
		} finally {
			c.close();
		}
	}

	private static NgnConversationDetail chatDetail(Cursor c, boolean longChat) {
		NgnConversationDetail detail = new NgnConversationDetail();
		detail.id = integer(c, Chat._ID);
		detail.eventId = detail.id;
		// Every chat, SMS, MMS and draft detail built here gets eventType 1; calls take theirs
		// from NgnDatabaseService.callEventType.
		detail.eventType = 1;
		detail.conversationDetailEventType = longChat ? ConversationDetail.EventType.LONG_CHAT
				: ConversationDetail.EventType.CHAT;
		// The stored chat type is used directly as the event direction.
		detail.eventDirection = integer(c, Chat.CHAT_TYPE);
		detail.snippet = str(c, Chat.CHAT_TEXT);
		detail.status = integer(c, Chat.STATUS);
		detail.timestamp = lng(c, Chat.TIMESTAMP);
		detail.timestampNetwork = lng(c, Chat.TIMESTAMP_NETWORK);
		detail.number = str(c, Chat.NUMBER);
		detail.locked = integer(c, Chat.LOCKED);
		detail.groupId = integer(c, Chat.GROUP_ID);
		if (longChat) {
			detail.attachmentType = str(c, LongChat.CONTENT_TYPE);
			// The attachment uri is the long chat table uri with the row id appended, so row 42
			// gives a uri ending in /42.
			detail.attachmentUri = Uri.withAppendedPath(LongChat.CONTENT_URI, String.valueOf(detail.eventId));
			detail.size = integer(c, LongChat.SIZE);
			String path = str(c, LongChat._DATA);
			if (path != null) {
				// Only the last component of the stored path is shown, so a path ending in
				// /photo.jpg gives photo.jpg.
				detail.attachmentName = new File(path).getName();
			}
		}
		return detail;
	}

	private static void addCallEvents(Context context, ArrayList<NgnConversationDetail> details, List<String> numbers) {
		ContentResolver resolver = context.getContentResolver();
		// Reads every call row and keeps those that matchesAny accepts, so the cost grows with the
		// whole call table, not with the contact's calls.
		Cursor c = resolver.query(Call.CONTENT_URI, null, null, null, Call.CALL_START_TIMESTAMP);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					if (matchesAny(str(c, Call.NUMBER), numbers)) {
						details.add(callDetail(c));
					}
				}
			} finally {
				c.close();
			}
		}
		// Voice chat rows are read in full and filtered the same way.
		c = resolver.query(VoiceChat.CONTENT_URI, null, null, null, VoiceChat.CALL_START_TIMESTAMP);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					if (matchesAny(str(c, VoiceChat.NUMBER), numbers)) {
						details.add(voiceChatDetail(c));
					}
				}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Call types count MT as 1 and MO as 2; the detail direction is 1 for outgoing.
	 */
	private static NgnConversationDetail callDetail(Cursor c) {
		NgnConversationDetail detail = new NgnConversationDetail();
		detail.id = integer(c, Call._ID);
		detail.eventId = detail.id;
		detail.nativeEventId = integer(c, Call.CALL_ID);
		int path = integer(c, Call.CALL_PATH);
		// The call path chooses the detail type: the Wi-Fi and home line paths get their own
		// types, and any other path is a plain call.
		if (path == Call.callPath.WIFI) {
			detail.conversationDetailEventType = ConversationDetail.EventType.WIFI_VOICE_CHAT;
		} else if (path == Call.callPath.HOMELINE) {
			detail.conversationDetailEventType = ConversationDetail.EventType.HOMELINE_VOICE_CHAT;
		} else {
			detail.conversationDetailEventType = ConversationDetail.EventType.CALL;
		}
		detail.status = integer(c, Call.CALL_TYPE);
		detail.eventType = NgnDatabaseService.callEventType(detail.status);
		// MO and declined MO give 1. MT, missed and declined MT give 2.
		detail.eventDirection = (detail.status == Call.CallType.MO || detail.status == Call.CallType.DECLINE_MO) ? 1 : 2;
		detail.timestamp = lng(c, Call.CALL_START_TIMESTAMP);
		detail.callDuration = lng(c, Call.CALL_DURATION);
		detail.number = str(c, Call.NUMBER);
		detail.locked = integer(c, Call.LOCKED);
		return detail;
	}

	private static NgnConversationDetail voiceChatDetail(Cursor c) {
		NgnConversationDetail detail = new NgnConversationDetail();
		detail.id = integer(c, VoiceChat._ID);
		detail.eventId = detail.id;
		detail.conversationDetailEventType = ConversationDetail.EventType.VOICE_CHAT;
		detail.status = integer(c, VoiceChat.CALL_TYPE);
		detail.eventType = NgnDatabaseService.callEventType(detail.status);
		// The mapping matches calls: only the two outgoing voice chat types give direction 1.
		detail.eventDirection = (detail.status == VoiceChat.VoiceChatType.MO
				|| detail.status == VoiceChat.VoiceChatType.DECLINE_MO) ? 1 : 2;
		detail.timestamp = lng(c, VoiceChat.CALL_START_TIMESTAMP);
		detail.callDuration = lng(c, VoiceChat.CALL_DURATION);
		detail.number = str(c, VoiceChat.NUMBER);
		detail.locked = integer(c, VoiceChat.LOCKED);
		return detail;
	}

	/**
	 * One event of a conversation by its detail type (ConversationDetail.EventType) and id. An
	 * event that is not found comes back with only its type and id set.
	 */
	public static NgnConversationDetail getEventById(Context context, int eventType, int eventId) {
		KinLog.d(TAG, "getEventById eventType: " + eventType + " eventId: " + eventId);
		ContentResolver resolver = context.getContentResolver();
		String[] idArg = new String[] { String.valueOf(eventId) };
		NgnConversationDetail detail = null;
		Cursor c = null;
		try {
			// Each case fills detail from its own table or platform provider. The case's cursor is
			// closed in the finally below; the MMS case opens and closes its own cursors inside
			// nativeMmsDetail.
			switch (eventType) {
			case ConversationDetail.EventType.CHAT:
			case ConversationDetail.EventType.LONG_CHAT: {
				// Chat and long chat share one query on Chat._ID; only the table and the long chat
				// attachment fields differ.
				boolean longChat = eventType == ConversationDetail.EventType.LONG_CHAT;
				c = resolver.query(longChat ? LongChat.CONTENT_URI : Chat.CONTENT_URI, null, Chat._ID + " = ?", idArg, null);
				if (c != null && c.moveToFirst()) {
					detail = chatDetail(c, longChat);
				}
				break;
			}
			case ConversationDetail.EventType.VOICE_CHAT:
				c = resolver.query(VoiceChat.CONTENT_URI, null, VoiceChat._ID + " = ?", idArg, null);
				if (c != null && c.moveToFirst()) {
					detail = voiceChatDetail(c);
				}
				break;
			case ConversationDetail.EventType.CALL:
			// All four call-like types read the same call table. The type chosen from the stored
			// path is replaced below by the requested type.
			case ConversationDetail.EventType.WIFI_VOICE_CHAT:
			case ConversationDetail.EventType.HOMELINE_VOICE_CHAT:
			case ConversationDetail.EventType.WIFI_CELL_CALL:
				c = resolver.query(Call.CONTENT_URI, null, Call._ID + " = ?", idArg, null);
				if (c != null && c.moveToFirst()) {
					detail = callDetail(c);
				}
				break;
			case ConversationDetail.EventType.SMS:
			case ConversationDetail.EventType.WIFI_SMS:
				// SMS and Wi-Fi SMS events are platform rows, looked up by their platform _id.
				c = resolver.query(NATIVE_SMS_URI, null, "_id = ?", idArg, null);
				if (c != null && c.moveToFirst()) {
					detail = nativeSmsDetail(c);
				}
				break;
			case ConversationDetail.EventType.MMS:
				detail = nativeMmsDetail(resolver, eventId);
				break;
			default:
				break;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// A missing row, an unknown type or a null cursor all arrive here. So the caller always
		// gets a detail carrying the requested id and type.
		if (detail == null) {
			detail = new NgnConversationDetail();
			detail.eventId = eventId;
		}
		// The requested type overrides what the row mappers chose; for example, a Wi-Fi call row
		// requested as CALL comes back as CALL.
		detail.conversationDetailEventType = eventType;
		return detail;
	}

	private static NgnConversationDetail nativeSmsDetail(Cursor c) {
		NgnConversationDetail detail = new NgnConversationDetail();
		detail.id = integer(c, "_id");
		detail.eventId = detail.id;
		detail.nativeEventId = detail.id;
		detail.eventType = 1;
		// The platform type column holds the box number, which nativeDirection maps to a
		// direction.
		detail.eventDirection = nativeDirection(integer(c, "type"));
		detail.snippet = str(c, "body");
		// Platform SMS dates are already in milliseconds and are used as they are; the network
		// time copies the same value.
		detail.timestamp = lng(c, "date");
		detail.timestampNetwork = detail.timestamp;
		detail.number = str(c, "address");
		detail.status = integer(c, "status");
		detail.locked = integer(c, "locked");
		detail.threadId = integer(c, "thread_id");
		return detail;
	}

	/**
	 * Platform boxes: 1 inbox, 2 sent, 3 draft, 4 outbox, 5 failed, 6 queued.
	 */
	private static int nativeDirection(int box) {
		// Inbox maps to 2 (incoming) and draft to 3. Every other box (sent, outbox, failed or
		// queued) maps to 1 (outgoing).
		if (box == 1) {
			return 2;
		}
		return box == 3 ? 3 : 1;
	}

	/**
	 * The platform MMS with its first attachment part and its text.
	 */
	private static NgnConversationDetail nativeMmsDetail(ContentResolver resolver, int pduId) {
		NgnConversationDetail detail = null;
		Cursor c = resolver.query(NATIVE_MMS_URI, null, "_id = ?", new String[] { String.valueOf(pduId) }, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					detail = new NgnConversationDetail();
					detail.id = pduId;
					detail.eventId = pduId;
					detail.nativeEventId = pduId;
					detail.pduId = pduId;
					detail.eventType = 1;
					detail.eventDirection = nativeDirection(integer(c, "msg_box"));
					// Platform MMS dates are in seconds; multiplying by 1000 puts them on the
					// millisecond scale of the other events, so 5 becomes 5000.
					detail.timestamp = lng(c, "date") * 1000;
					detail.timestampNetwork = detail.timestamp;
					detail.mmsSubject = str(c, "sub");
					detail.size = integer(c, "m_size");
					detail.locked = integer(c, "locked");
					detail.threadId = integer(c, "thread_id");
				}
			} finally {
				c.close();
			}
		}
		// A pdu id with no platform row returns null, which getEventById turns into an empty
		// detail.
		if (detail == null) {
			return null;
		}
		// Parts are matched on mid, the id of the MMS they belong to.
		c = resolver.query(Uri.parse(NATIVE_MMS_PART), null, "mid = ?", new String[] { String.valueOf(pduId) }, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String contentType = str(c, "ct");
					// A text/plain part sets both the text and the snippet; with several text
					// parts, the last one read wins.
					if ("text/plain".equalsIgnoreCase(contentType)) {
						detail.mmsText = str(c, "text");
						detail.snippet = detail.mmsText;
					} else if (!"application/smil".equalsIgnoreCase(contentType) && detail.attachmentUri == null) {
						detail.attachmentType = contentType;
						detail.attachmentUri = Uri.parse(NATIVE_MMS_PART + "/" + str(c, "_id"));
						detail.partUri = detail.attachmentUri;
						detail.attachmentName = str(c, "cl");
					}
				}
			} finally {
				c.close();
			}
		}
		return detail;
	}

	// ------------------------------------------------------------------------------------------
	// Drafts (the app's sms and mms tables; group_id holds the platform thread id)
	// ------------------------------------------------------------------------------------------

	/**
	 * Stores the draft of the event's thread, replacing the thread's earlier draft.
	 */
	public static void insertDraftSmsEventToDB(NgnEventSMS event) {
		Context context = NgnApplication.getContext();
		// The thread's earlier SMS and MMS drafts are deleted first, so after the insert the
		// thread holds just this draft in the app's tables.
		deleteDraftsOfThread(context, event.groupId);
		ContentValues values = new ContentValues();
		values.put(Sms.MESSAGE_ID, event.messageId);
		values.put(Sms.NUMBER, event.number);
		values.put(Sms.TIMESTAMP, event.timestamp);
		values.put(Sms.STATUS, event.status);
		values.put(Sms.SMS_TYPE, event.smsType);
		values.put(Sms.SMS_TEXT, event.smsText);
		values.put(Sms.SMS_PATH, event.smsPath);
		values.put(Sms.LOCKED, event.locked);
		values.put(Sms.READ, event.read);
		values.put(Sms.GROUP_ID, event.groupId);
		Uri uri = context.getContentResolver().insert(Sms.CONTENT_URI, values);
		// The insert result is only logged; a null uri means the draft was not stored, and the
		// caller is not told.
		KinLog.d(TAG, "insertDraftSmsEventToDB thread: " + event.groupId + " uri: " + uri);
	}

	/**
	 * Stores the draft of the event's thread with its attachment, replacing the thread's earlier
	 * draft.
	 */
	public static void insertDraftMmsEventToDB(NgnEventMms event) {
		Context context = NgnApplication.getContext();
		// Same replacement as for SMS: any earlier draft of the thread, SMS or MMS, is removed
		// before the insert.
		deleteDraftsOfThread(context, event.groupId);
		ContentValues values = new ContentValues();
		values.put(Mms.PDU_ID, event.pduId);
		values.put(Mms.NUMBER, event.number);
		values.put(Mms.TIMESTAMP, event.timestamp);
		values.put(Mms.STATUS, event.status);
		values.put(Mms.MMS_TYPE, event.mmsType);
		values.put(Mms.MMS_TEXT, event.mmsText);
		values.put(Mms.MMS_SUBJECT, event.mmsSubject);
		values.put(Mms.LOCKED, event.locked);
		values.put(Mms.READ, event.read);
		values.put(Mms.SIZE, event.size);
		values.put(Mms.GROUP_ID, event.groupId);
		AttachmentInfo attachment = event.mAttachmentInfo;
		if (attachment != null) {
			values.put(Mms.ATTACHMENT_CONTENT_TYPE, attachment.mAttachmentType);
			// The attachment uri is stored as text and parsed back in loadDrafts. Without a model
			// or a uri, only the content type is kept.
			if (attachment.mAttachmentModel != null && attachment.mAttachmentModel.getAttachmentUri() != null) {
				values.put(Mms.ATTACHMENT_URI, attachment.mAttachmentModel.getAttachmentUri().toString());
			}
		}
		Uri uri = context.getContentResolver().insert(Mms.CONTENT_URI, values);
		KinLog.d(TAG, "insertDraftMmsEventToDB thread: " + event.groupId + " uri: " + uri);
	}

	/**
	 * The newest draft to the number, or to any number of the contact when no number is given;
	 * null when there is none.
	 */
	public static NgnConversationDetail getDraftConversationDetail(int contactId, NgnPhoneNumber number) {
		List<String> numbers = numbersOf(contactId, number);
		NgnConversationDetail newest = null;
		// Drafts of every thread are loaded and filtered in memory, using the same loose number
		// match as conversation details.
		for (NgnConversationDetail draft : loadDrafts(NgnApplication.getContext(), null, null)) {
			// Only a strictly newer draft replaces the current pick. Between drafts with equal
			// timestamps the first loaded wins, and SMS drafts load before MMS drafts.
			if (matchesAny(draft.number, numbers) && (newest == null || draft.timestamp > newest.timestamp)) {
				newest = draft;
			}
		}
		return newest;
	}

	/**
	 * The newest draft of the group thread, or null.
	 */
	public static NgnConversationDetail getDraftConversationDetailForGroup(int groupId) {
		NgnConversationDetail newest = null;
		// groupId is compared with the draft tables' group_id, which holds a platform thread id,
		// so callers pass the thread id here.
		for (NgnConversationDetail draft : loadDrafts(NgnApplication.getContext(), Sms.GROUP_ID + " = ?",
				new String[] { String.valueOf(groupId) })) {
			if (newest == null || draft.timestamp > newest.timestamp) {
				newest = draft;
			}
		}
		return newest;
	}

	/**
	 * Removes the drafts of the thread (groupId > 0) and those to the number, or to any number of
	 * the contact.
	 */
	public static void deleteDraftEvent(int contactId, NgnPhoneNumber number, int groupId) {
		Context context = NgnApplication.getContext();
		ContentResolver resolver = context.getContentResolver();
		List<String> numbers = numbersOf(contactId, number);
		int deleted = 0;
		for (NgnConversationDetail draft : loadDrafts(context, null, null)) {
			// A draft is removed when its thread equals a positive groupId or its number matches.
			// Each draft is deleted from its own table by id.
			if ((groupId > 0 && draft.threadId == groupId) || matchesAny(draft.number, numbers)) {
				Uri uri = draft.conversationDetailEventType == ConversationDetail.EventType.MMS ? Mms.CONTENT_URI
						: Sms.CONTENT_URI;
				// Sms._ID selects the row in both tables, so the mms table must use the same id
				// column name.
				deleted += resolver.delete(uri, Sms._ID + " = ?", new String[] { String.valueOf(draft.id) });
			}
		}
		KinLog.d(TAG, "deleteDraftEvent contactId: " + contactId + " groupId: " + groupId + " deleted: " + deleted);
	}

	/**
	 * Deletes by thread in both tables, whatever kind the new draft is, so an SMS draft replaces
	 * an MMS draft and an MMS draft replaces an SMS draft.
	 */
	private static void deleteDraftsOfThread(Context context, int threadId) {
		String[] args = new String[] { String.valueOf(threadId) };
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(Sms.CONTENT_URI, Sms.GROUP_ID + " = ?", args);
		resolver.delete(Mms.CONTENT_URI, Mms.GROUP_ID + " = ?", args);
	}

	/**
	 * The SMS and MMS drafts of the selection (on group_id, shared by both tables).
	 */
	private static List<NgnConversationDetail> loadDrafts(Context context, String selection, String[] args) {
		List<NgnConversationDetail> drafts = new ArrayList<NgnConversationDetail>();
		ContentResolver resolver = context.getContentResolver();
		// A null selection loads every draft from both tables.
		Cursor c = resolver.query(Sms.CONTENT_URI, null, selection, args, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					NgnConversationDetail draft = draftDetail(c, ConversationDetail.EventType.SMS);
					draft.snippet = str(c, Sms.SMS_TEXT);
					drafts.add(draft);
				}
			} finally {
				c.close();
			}
		}
		c = resolver.query(Mms.CONTENT_URI, null, selection, args, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					NgnConversationDetail draft = draftDetail(c, ConversationDetail.EventType.MMS);
					draft.mmsText = str(c, Mms.MMS_TEXT);
					draft.snippet = draft.mmsText;
					draft.mmsSubject = str(c, Mms.MMS_SUBJECT);
					draft.size = integer(c, Mms.SIZE);
					draft.attachmentType = str(c, Mms.ATTACHMENT_CONTENT_TYPE);
					String uri = str(c, Mms.ATTACHMENT_URI);
					if (uri != null) {
						draft.attachmentUri = Uri.parse(uri);
					}
					drafts.add(draft);
				}
			} finally {
				c.close();
			}
		}
		return drafts;
	}

	private static NgnConversationDetail draftDetail(Cursor c, int eventType) {
		NgnConversationDetail draft = new NgnConversationDetail();
		draft.id = integer(c, Sms._ID);
		draft.eventId = draft.id;
		draft.eventType = 1;
		draft.conversationDetailEventType = eventType;
		// Every draft gets the DRAFT direction, whatever type is stored in its row.
		draft.eventDirection = ProviderConstants.Conversations.EventDirection.DRAFT;
		draft.number = str(c, Sms.NUMBER);
		draft.timestamp = lng(c, Sms.TIMESTAMP);
		draft.status = integer(c, Sms.STATUS);
		// threadId is read from group_id, which the draft tables use for the platform thread.
		draft.threadId = integer(c, Sms.GROUP_ID);
		return draft;
	}

	// ------------------------------------------------------------------------------------------
	// Groups
	// ------------------------------------------------------------------------------------------

	/**
	 * The stored group with its members, or null when there is no such group.
	 */
	public static NgnGroupInfo getGroupInfoFromDB(Context context, int groupId) {
		NgnGroupInfo groupInfo = null;
		Cursor c = context.getContentResolver().query(GroupInfo.CONTENT_URI, null, GroupInfo._ID + " = ?",
				new String[] { String.valueOf(groupId) }, null);
		if (c == null) {
			return null;
		}
		try {
			if (c.moveToFirst()) {
				// NgnDatabaseService.readGroup maps the group row; the members are added from a
				// second query below.
				groupInfo = NgnDatabaseService.readGroup(c);
			}
		} finally {
			c.close();
		}
		if (groupInfo == null) {
			return null;
		}
		c = context.getContentResolver().query(GroupMembers.CONTENT_URI, new String[] { GroupMembers.NUMBER },
				GroupMembers.GROUP_ID + " = ?", new String[] { String.valueOf(groupId) }, GroupMembers._ID);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					// Each member number goes into the member map with the value 1, in the members
					// table's _id order.
					groupInfo.memberInfoMap.put(new NgnPhoneNumber(c.getString(0)), 1);
				}
			} finally {
				c.close();
			}
		}
		return groupInfo;
	}

	/**
	 * Stores the group chat identifiers that are given (null leaves a value as it is), in the
	 * database and in the cached group.
	 */
	public static void updateGroupInfo(Context context, int groupId, String conferenceId, String conversationId,
			String contributionId) {
		KinLog.d(TAG, "updateGroupInfo groupId: " + groupId + " conferenceId: " + conferenceId);
		ContentValues values = new ContentValues();
		if (conferenceId != null) {
			values.put(GroupInfo._CONFERENCEID, conferenceId);
		}
		if (conversationId != null) {
			values.put(GroupInfo._CONVERSATIONID, conversationId);
		}
		if (contributionId != null) {
			values.put(GroupInfo._CONTRIBUTIONID, contributionId);
		}
		// With all three values null there is nothing to write, so neither the database nor the
		// cached group is touched.
		if (values.size() == 0) {
			return;
		}
		context.getContentResolver().update(GroupInfo.CONTENT_URI, values, GroupInfo._ID + " = ?",
				new String[] { String.valueOf(groupId) });
		// The cached group object is patched with the same non-null values, so readers of the
		// cache see them without reloading.
		NgnGroupInfo cached = NgnEngine.getInstance().getCacheService().getGroupInfoById(groupId);
		if (cached != null) {
			if (conferenceId != null) {
				cached.conferenceId = conferenceId;
			}
			if (conversationId != null) {
				cached.conversationId = conversationId;
			}
			if (contributionId != null) {
				cached.contributionId = contributionId;
			}
		}
	}

	/**
	 * The group's photo, or null when it has none.
	 */
	public static Bitmap getGroupPhotoById(Context context, int groupId) {
		Cursor c = context.getContentResolver().query(GroupInfo.CONTENT_URI, new String[] { GroupInfo._DATA },
				GroupInfo._ID + " = ?", new String[] { String.valueOf(groupId) }, null);
		if (c == null) {
			return null;
		}
		String path = null;
		try {
			if (c.moveToFirst()) {
				path = c.getString(0);
			}
		} finally {
			c.close();
		}
		// decodeFile returns null when the file is missing or cannot be decoded, so a stale path
		// also gives null.
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/**
	 * The group kept for the platform thread, or -1.
	 */
	public static int getGroupIdByThreadId(Context context, int threadId) {
		// Ordered by _id, so if several groups share a thread, the oldest is returned.
		Cursor c = context.getContentResolver().query(GroupInfo.CONTENT_URI, new String[] { GroupInfo._ID },
				GroupInfo.THREAD_ID + " = ?", new String[] { String.valueOf(threadId) }, GroupInfo._ID);
		if (c == null) {
			return -1;
		}
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	/**
	 * Creates an unnamed group of the addresses for the platform thread, through the database and
	 * cache services, and returns its id.
	 */
	public static int createGroupForThreadId(int threadId, LinkedHashSet<NgnPhoneNumber> addresses) {
		NgnGroupInfo groupInfo = new NgnGroupInfo();
		// An empty name with the unnamed flag matches what loadGroupConversations treats as
		// unnamed, so a name is built from the members.
		groupInfo.groupName = "";
		groupInfo.isUnNamed = true;
		groupInfo.threadId = threadId;
		for (NgnPhoneNumber address : addresses) {
			groupInfo.memberInfoMap.put(address, 1);
		}
		int groupId = NgnEngine.getInstance().getDatabaseService().createGroup(groupInfo);
		KinLog.d(TAG, "createGroupForThreadId threadId: " + threadId + " groupId: " + groupId);
		// A returned id of 0 or less counts as failure: the thread id is not written and the cache
		// is not updated.
		if (groupId > 0) {
			ContentValues values = new ContentValues();
			// The thread id is then written onto the stored row by id, and the cache receives the
			// group with its new id set.
			values.put(GroupInfo.THREAD_ID, threadId);
			NgnApplication.getContext().getContentResolver().update(GroupInfo.CONTENT_URI, values,
					GroupInfo._ID + " = ?", new String[] { String.valueOf(groupId) });
			groupInfo.groupId = groupId;
			NgnEngine.getInstance().getCacheService().updateCacheOnCreateGroup(groupInfo);
		}
		return groupId;
	}

	// ------------------------------------------------------------------------------------------
	// Chats and SMS
	// ------------------------------------------------------------------------------------------

	/**
	 * The outgoing chats still marked sending, by number (one-to-one) and by group.
	 */
	public static NgnUnsentMessagesInfo getAllChatUnsentMessages(Context context) {
		return getUnsentMessages(context, Chat.CONTENT_URI);
	}

	/**
	 * The outgoing long chats (attachments) still marked sending, by number and by group.
	 */
	public static NgnUnsentMessagesInfo getAllUnsentLongChatMessages(Context context) {
		return getUnsentMessages(context, LongChat.CONTENT_URI);
	}

	/**
	 * The outgoing chats of the chat or long chat table still marked sending, by number and by group.
	 */
	private static NgnUnsentMessagesInfo getUnsentMessages(Context context, Uri uri) {
		NgnUnsentMessagesInfo info = new NgnUnsentMessagesInfo();
		// One cursor holds outgoing rows in SENDING state, ordered by timestamp. A row goes into
		// the by-group map when its group id is positive, otherwise into the by-number map.
		Cursor c = queryUnsent(context, uri);
		if (c == null) {
			// With no cursor, the maps stay empty rather than the result being null.
			return info;
		}
		try {
			while (c.moveToNext()) {
				// The table is decided by comparing uris. Long chat rows read the extra attachment
				// fields and then skip the plain chat mapping through continue.
				if (LongChat.CONTENT_URI.equals(uri)) {
					NgnEventLongChat chat = new NgnEventLongChat();
					chat.id = integer(c, LongChat._ID);
					chat.messageId = str(c, LongChat.MESSAGE_ID);
					chat.groupId = integer(c, LongChat.GROUP_ID);
					chat.number = str(c, LongChat.NUMBER);
					chat.timestamp = lng(c, LongChat.TIMESTAMP);
					chat.timestampNetwork = lng(c, LongChat.TIMESTAMP_NETWORK);
					chat.status = integer(c, LongChat.STATUS);
					chat.contentType = str(c, LongChat.CONTENT_TYPE);
					chat.chatText = str(c, LongChat.CHAT_TEXT);
					chat.filePath = str(c, LongChat._DATA);
					chat.chatType = integer(c, LongChat.CHAT_TYPE);
					chat.deliveryRequired = integer(c, LongChat.DELIVERY_REQUIRED);
					chat.displayedRequired = integer(c, LongChat.DISPLAYED_REQUIRED);
					chat.deliverySent = integer(c, LongChat.DELIVERY_SENT);
					chat.displayedSent = integer(c, LongChat.DISPLAYED_SENT);
					chat.retryCnt = integer(c, LongChat.RETRY_CNT);
					chat.read = integer(c, LongChat.READ);
					if (chat.groupId > 0) {
						addTo(info.getmGroupIdLongChatsMap(), chat.groupId, chat);
					} else {
						// One-to-one rows are keyed by an NgnPhoneNumber of the stored number, so
						// rows to one peer share a list as far as NgnPhoneNumber equality allows.
						addTo(info.getmNumberLongChatsMap(), new NgnPhoneNumber(chat.number), chat);
					}
					continue;
				}
				NgnEventChat chat = new NgnEventChat();
				chat.id = integer(c, Chat._ID);
				chat.messageId = str(c, Chat.MESSAGE_ID);
				chat.groupId = integer(c, Chat.GROUP_ID);
				chat.number = str(c, Chat.NUMBER);
				chat.timestamp = lng(c, Chat.TIMESTAMP);
				chat.timestampNetwork = lng(c, Chat.TIMESTAMP_NETWORK);
				chat.status = integer(c, Chat.STATUS);
				chat.chatText = str(c, Chat.CHAT_TEXT);
				chat.chatType = integer(c, Chat.CHAT_TYPE);
				chat.deliveryRequired = integer(c, Chat.DELIVERY_REQUIRED);
				chat.displayedRequired = integer(c, Chat.DISPLAYED_REQUIRED);
				chat.deliverySent = integer(c, Chat.DELIVERY_SENT);
				chat.displayedSent = integer(c, Chat.DISPLAYED_SENT);
				chat.retryCnt = integer(c, Chat.RETRY_CNT);
				chat.read = integer(c, Chat.READ);
				if (chat.groupId > 0) {
					addTo(info.getmGroupIdChatsMap(), chat.groupId, chat);
				} else {
					addTo(info.getmNumberChatsMap(), new NgnPhoneNumber(chat.number), chat);
				}
			}
		} finally {
			c.close();
		}
		return info;
	}

	private static Cursor queryUnsent(Context context, Uri uri) {
		// Selects MO rows in SENDING status, using Chat column names on the long chat table as
		// well.
		return context.getContentResolver().query(uri, null,
				Chat.CHAT_TYPE + " = ? AND " + Chat.STATUS + " = ?",
				new String[] { String.valueOf(Chat.ChatType.MO), String.valueOf(Chat.ChatStatus.SENDING) },
				Chat.TIMESTAMP);
	}

	/**
	 * Appends the value to the key's list, creating the list on first use, so each list keeps the
	 * order in which values were added.
	 */
	private static <K, V> void addTo(HashMap<K, ArrayList<V>> map, K key, V value) {
		ArrayList<V> list = map.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			map.put(key, list);
		}
		list.add(value);
	}

	/**
	 * Writes the status of the stored SMS with the event's message id, and the retry count and
	 * group when the event carries them. With notify the screens are told to refresh.
	 */
	public static void updateSmsEvent(Context context, NgnEventSMS event, boolean notify) {
		ContentValues values = new ContentValues();
		values.put(Sms.STATUS, event.status);
		// A retry count or group id of 0 or less leaves the stored value in place; the status is
		// written every time.
		if (event.retryCnt > 0) {
			values.put(Sms.RETRY_CNT, event.retryCnt);
		}
		if (event.groupId > 0) {
			values.put(Sms.GROUP_ID, event.groupId);
		}
		// Every row with this message id is updated, and the int id is matched as text.
		int rows = context.getContentResolver().update(Sms.CONTENT_URI, values, Sms.MESSAGE_ID + " = ?",
				new String[] { String.valueOf(event.messageId) });
		KinLog.d(TAG, "updateSmsEvent messageId: " + event.messageId + " status: " + event.status + " rows: " + rows);
		if (notify) {
			sendAppBroadcast(context, new Intent(ACTION_MESSAGING_EVENT_UPDATE));
		}
	}

	public static void updateWiFiSmsRetryCount(String number, int messageId, int retryCnt) {
		ContentValues values = new ContentValues();
		values.put(Sms.RETRY_CNT, retryCnt);
		int rows = NgnApplication.getContext().getContentResolver().update(Sms.CONTENT_URI, values,
				Sms.MESSAGE_ID + " = ? AND " + Sms.NUMBER + " = ?", new String[] { String.valueOf(messageId), number });
		KinLog.d(TAG, "updateWiFiSmsRetryCount messageId: " + messageId + " retryCnt: " + retryCnt + " rows: " + rows);
	}

	public static boolean messageIdExistsInChatTable(Context context, String messageId, String number) {
		Cursor c = context.getContentResolver().query(Chat.CONTENT_URI, new String[] { Chat._ID },
				Chat.MESSAGE_ID + " = ? AND " + Chat.NUMBER + " = ?", new String[] { messageId, number }, null);
		if (c == null) {
			return false;
		}
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	public static void updateChatMessageStatus(Context context, String messageId, int status, int retryCnt) {
		ContentValues values = new ContentValues();
		values.put(Chat.STATUS, status);
		values.put(Chat.RETRY_CNT, retryCnt);
		// Status and retry count are both written to every row with that message id.
		int rows = context.getContentResolver().update(Chat.CONTENT_URI, values, Chat.MESSAGE_ID + " = ?",
				new String[] { messageId });
		KinLog.d(TAG, "updateChatMessageStatus messageId: " + messageId + " status: " + status + " rows: " + rows);
	}

	/**
	 * After a new registration, sends the delivered notifications still owed for received chats
	 * and long chats, and the displayed notifications owed for the ones already read. One
	 * notification per peer goes out now; the others wait for its 200 OK in the pending cache.
	 */
	public static void sendDisplayDeliveredNotificationOnReregister(Context context) {
		KinLog.i(TAG, "Enter sendDisplayDeliveredNotificationOnReregister");
		sendOwedNotifications(context, false);
		sendOwedNotifications(context, true);
	}

	private static void sendOwedNotifications(Context context, boolean longChat) {
		// Selects received (MT) rows that owe a delivered notice (required and not yet sent) or a
		// displayed notice (required, read and not yet sent). A null sent flag counts as not sent.
		String selection = Chat.CHAT_TYPE + " = ? AND ("
				+ "(" + Chat.DELIVERY_REQUIRED + " = ? AND (" + Chat.DELIVERY_SENT + " IS NULL OR " + Chat.DELIVERY_SENT + " = ?))"
				+ " OR (" + Chat.DISPLAYED_REQUIRED + " = ? AND " + Chat.READ + " = ? AND ("
				+ Chat.DISPLAYED_SENT + " IS NULL OR " + Chat.DISPLAYED_SENT + " = ?)))";
		// Values for the placeholders, in order: MT, then 1 and 0 for delivery, then 1, 1 and 0
		// for displayed.
		String[] args = new String[] { String.valueOf(Chat.ChatType.MT), "1", "0", "1", "1", "0" };
		Cursor c = context.getContentResolver().query(longChat ? LongChat.CONTENT_URI : Chat.CONTENT_URI, null,
				selection, args, Chat.TIMESTAMP);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				String messageId = str(c, Chat.MESSAGE_ID);
				String number = str(c, Chat.NUMBER);
				// A row without a message id or a number cannot be addressed, so it is skipped.
				if (messageId == null || number == null) {
					continue;
				}
				int groupId = integer(c, Chat.GROUP_ID);
				// The flags are recomputed per row because the selection admits a row owing either
				// notice. For example, a read row whose delivery was already sent owes only the
				// displayed notice.
				boolean deliveryOwed = integer(c, Chat.DELIVERY_REQUIRED) == 1 && integer(c, Chat.DELIVERY_SENT) != 1;
				boolean displayOwed = integer(c, Chat.DISPLAYED_REQUIRED) == 1 && integer(c, Chat.READ) == 1
						&& integer(c, Chat.DISPLAYED_SENT) != 1;
				// Each notice gets a to-be-sent code or an already-handled code. The four booleans
				// passed on tell chat from long chat for each kind of notice.
				int delivered = deliveryOwed ? NgnPendingSipUtils.DELIVERED_MESSAGE_TOBE_SENT
						: NgnPendingSipUtils.DELIVERED_MESSAGE_SENT;
				int displayed = displayOwed ? NgnPendingSipUtils.DISPLAYED_MESSAGE_TOBE_SENT
						: NgnPendingSipUtils.DISPLAYED_NEED_NOT_SEND;
				String destination = NgnMsrpUtil.getNumberFromUri(number);
				KinLog.d(TAG, "owed notification messageId: " + messageId + " to: " + destination + " delivered: "
						+ delivered + " displayed: " + displayed);
				// checkForPendingMessages decides between queueing this notice behind a message
				// already pending for the peer and sending it now.
				if (NgnPendingSipUtils.checkForPendingMessages(destination)) {
					NgnPendingSipUtils.addEntryToCache(messageId, destination, delivered, displayed,
							NgnPendingSipUtils.SIP_MSG_TOBE_SENT, groupId, deliveryOwed && !longChat,
							deliveryOwed && longChat, displayOwed && !longChat, displayOwed && longChat);
				} else {
					// The bare number is turned back into a SIP uri for sending.
					NgnPendingSipUtils.sendSipMessage(NgnMsrpUtil.getValidSipUri(destination), groupId, delivered,
							displayed, messageId, deliveryOwed && !longChat, deliveryOwed && longChat,
							displayOwed && !longChat, displayOwed && longChat);
				}
			}
		} finally {
			c.close();
		}
	}

	private static void sendAppBroadcast(Context context, Intent intent) {
		// Setting the package limits delivery to this app's own receivers.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	// ------------------------------------------------------------------------------------------
	// Platform call log
	// ------------------------------------------------------------------------------------------

	/**
	 * Adds the Wi-Fi (or home line) call to the platform call log and returns the new row id, or
	 * -1.
	 */
	public static int insertWiFiCallEventToNativeDB(NgnEventCall event) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, event.number);
		values.put(CallLog.Calls.DATE, event.callStartTimestamp);
		values.put(CallLog.Calls.DURATION, event.callDuration);
		// The app's call type is mapped to a platform call-log type first, because the NEW flag
		// below depends on it.
		int type = nativeCallType(event.callType);
		values.put(CallLog.Calls.TYPE, type);
		// Only an unread missed call is flagged new; read calls and calls of other types are
		// stored with NEW set to 0.
		values.put(CallLog.Calls.NEW, (type == CallLog.Calls.MISSED_TYPE && event.read == 0) ? 1 : 0);
		values.put(CallLog.Calls.IS_READ, event.read);
		Uri uri = NgnApplication.getContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		// parseId reads the row id from the returned uri; a null uri, meaning the insert was
		// refused, gives -1.
		int id = (uri == null) ? -1 : (int) ContentUris.parseId(uri);
		KinLog.d(TAG, "insertWiFiCallEventToNativeDB number: " + event.number + " type: " + type + " id: " + id);
		return id;
	}

	public static int insertWiFiCallEventToNative(NgnEventCall event) {
		// Same as insertWiFiCallEventToNativeDB, under a second name.
		return insertWiFiCallEventToNativeDB(event);
	}

	/**
	 * Call types: 1 MT, 2 MO, 3 missed, 4 declined MO, 5 declined MT.
	 */
	private static int nativeCallType(int callType) {
		switch (callType) {
		case Call.CallType.MT:
			return CallLog.Calls.INCOMING_TYPE;
		case Call.CallType.MISSED:
			return CallLog.Calls.MISSED_TYPE;
		case Call.CallType.DECLINE_MT:
			return CallLog.Calls.REJECTED_TYPE;
		default:
			// MO, declined MO and any unknown type all become outgoing entries.
			return CallLog.Calls.OUTGOING_TYPE;
		}
	}

	/**
	 * Removes the platform call-log rows of the cellular leg of a handover (the STN number) and
	 * keeps their duration for updateRecentCallLogAfterHO. Returns the number of rows removed.
	 */
	public static int deleteStnNumberFromCallLogs() {
		INgnConfigurationService config = NgnEngine.getInstance().getConfigurationService();
		String stnNumber = config.getString(NgnConfigurationEntry.CALL_STN_NUMBER, NgnConfigurationEntry.DEFAULT_CALL_STN_NUMBER);
		// The saved duration is reset first, so a missing STN number or no matching rows leaves 0
		// for the next update.
		sStnCallDuration = 0;
		if (stnNumber == null || stnNumber.length() == 0) {
			return 0;
		}
		ContentResolver resolver = NgnApplication.getContext().getContentResolver();
		String[] args = new String[] { stnNumber };
		Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.DURATION },
				CallLog.Calls.NUMBER + " = ?", args, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					// Durations of all matching rows are summed before they are deleted; rows of
					// 30 and 45 seconds leave 75.
					sStnCallDuration += c.getInt(0);
				}
			} finally {
				c.close();
			}
		}
		// The delete uses the same exact number match as the query above, so it targets the rows
		// just summed.
		int deleted = resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + " = ?", args);
		KinLog.d(TAG, "deleteStnNumberFromCallLogs deleted: " + deleted + " duration: " + sStnCallDuration);
		return deleted;
	}

	/**
	 * Adds the duration of the removed cellular leg to the most recent call-log row, the Wi-Fi leg
	 * of the handed-over call, so the call shows once with its whole length.
	 */
	public static void updateRecentCallLogAfterHO() {
		ContentResolver resolver = NgnApplication.getContext().getContentResolver();
		// The newest row by date is taken as the Wi-Fi leg, so that row must already be in the
		// call log when this runs.
		Cursor c = resolver.query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls._ID, CallLog.Calls.DURATION }, null, null, CallLog.Calls.DATE + " DESC");
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst()) {
				ContentValues values = new ContentValues();
				// A Wi-Fi leg of 40 seconds plus a removed cellular leg of 75 seconds is stored as
				// 115 seconds.
				values.put(CallLog.Calls.DURATION, c.getLong(1) + sStnCallDuration);
				int rows = resolver.update(CallLog.Calls.CONTENT_URI, values, CallLog.Calls._ID + " = ?",
						new String[] { String.valueOf(c.getLong(0)) });
				KinLog.d(TAG, "updateRecentCallLogAfterHO id: " + c.getLong(0) + " rows: " + rows);
			}
		} finally {
			c.close();
		}
		// Reset after use, even when no row was updated, so a later call cannot add the same
		// duration twice.
		sStnCallDuration = 0;
	}

	// ------------------------------------------------------------------------------------------
	// Cursor helpers
	// ------------------------------------------------------------------------------------------

	private static String str(Cursor c, String column) {
		// All reads by column name here go through NgnDatabaseService's getters, so every mapper
		// in this class gets the same column handling.
		return NgnDatabaseService.getString(c, column);
	}

	private static int integer(Cursor c, String column) {
		return NgnDatabaseService.getInt(c, column);
	}

	private static long lng(Cursor c, String column) {
		return NgnDatabaseService.getLong(c, column);
	}
}
