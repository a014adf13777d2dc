/*
 * Holds the string constants that the senders and receivers of broadcast intents must share. It
 * defines two intent actions, one for the conversation cache and one for messaging events, along
 * with one extra key for message status and a set of short status words. It also defines a
 * notification-update action with two extra keys. The class has no state or methods, so both sides
 * work only if they use these exact strings.
 */
package com.selnevan.ello.services.messaging.util;

public class IxvoliaIntentUtils {
	// Intents
	public static final String INTENT_CONVERSATION_CACHE_UPDATE = "com.selnevan.ello.INTENT_CONVERSATION_CACHE_UPDATE";

	public static final String INTENT_MESSAGING_EVENT_UPDATE = "com.selnevan.ello.INTENT_MESSAGING_EVENT_UPDATE";
	/**
	 * Extra key. The EXTRA_TYPE_MESSAGE_* words below are the short values defined for it.
	 */
	public static final String EXTRA_MESSAGE_STATUS = "message_status";

	/**
	 * These values are compared as plain strings, so changing one breaks any receiver that still
	 * expects the old text.
	 */
	public static final String EXTRA_TYPE_MESSAGE_SENDING = "sending";
	public static final String EXTRA_TYPE_MESSAGE_SENT = "sent";
	public static final String EXTRA_TYPE_MESSAGE_ERROR = "error";
	public static final String EXTRA_TYPE_MESSAGE_RECEIVED = "received";
	public static final String EXTRA_TYPE_MESSAGE_DOWNLOADED = "downloaded";
	public static final String EXTRA_TYPE_MESSAGE_DOWNLOADING = "downloading";
	public static final String EXTRA_TYPE_MESSAGE_DOWNLOAD_ERROR = "download_error";
	public static final String EXTRA_TYPE_MESSAGE_DELETE = "delete";
	public static final String EXTRA_TYPE_MESSAGE_READ = "read";
	public static final String EXTRA_TYPE_MESSAGE_LOCK_UNLOCK = "lock_unlock";

	public static final String EXTRA_TYPE_MESSAGE_ERASE_HISTORY = "erase_history";

	/**
	 * The two constants after this action are the extra keys named for it: one for showing a
	 * ticker and one for playing a tone.
	 */
	public static final String ACTION_UPDATE_NOTIFICATION = "com.selnevan.ello.ACTION_UPDATE_NOTIFICATION";
	public static final String DISPLAY_TICKER_EXTRA = "displayTicker";
	public static final String PLAY_TONE_EXTRA = "playTone";

}
