/*
 * Mirrors the native SMS/MMS provider: it caches recent conversations, builds per-thread message
 * lists for one-to-one and group chats, and edits native rows. A content observer set up in
 * start(), and load(), post messages to a background handler. That handler runs
 * loadRecentsConversationsDataFromNative, which reads canonical addresses, threads and the app's
 * draft tables into sorted events, turns them into NgnConversations and broadcasts a cache-update
 * intent. Shared volatile flags debounce rebuilds, queue one rerun for changes that arrive during
 * a rebuild, and defer stop() until the rebuild ends. A WiFi-events table of message ids and
 * statuses tags detail rows and tracks pending or unsent messages.
 */
package com.selnevan.ello.services.messaging.impl;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnConversationDetail;
import com.selnevan.ello.ngn.model.NgnConversationEvent;
import com.selnevan.ello.ngn.model.NgnConversations;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.NgnUnreadEventInfo;
import com.selnevan.ello.ngn.services.INgnContactService;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.provider.ProviderConstants;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.IIxvoliaMessagingService;
import com.selnevan.ello.services.messaging.model.IxvoliaThreadInfo;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.SendSMSMessage;
import com.selnevan.ello.ui.util.SendSMSMessage.MappedMessageId;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

@SuppressLint("UseSparseArrays")
public class IxvoliaMessagingService implements IIxvoliaMessagingService {
	private static final String TAG = "SmartChat:IxvoliaMessagingService";
	/**
	 * Prefix of the body written by insertBroadcastMessageAsFailedInNative.
	 * loadSMSInformationFromNativeDB finds such rows by this text and keeps them out of group
	 * message sets.
	 */
	private static String BROADCAST_FAILED_MESSAGE = "Error sending SMS to ";
	/**
	 * Delay in milliseconds passed to sendEmptyMessageDelayed, so native changes are coalesced
	 * over a 300 ms window before a rebuild runs.
	 */
	public static int CONVERSATION_UPDATE_TIMER = 300;
	/**
	 * Static, so it is shared by all instances. stop() sets it when a rebuild is running, and the
	 * handler checks it after the rebuild to perform the deferred stop.
	 */
	private static boolean isBlockServiceStop = false;
	/**
	 * Native MMS rows whose m_type equals this value are skipped entirely by
	 * loadMmsInformationFromNativeDB.
	 */
	private static int MESSAGE_TYPE_DELIVERY_IND = 0x86;

	/**
	 * The live list that getRecentsConversationsCache hands out. createConversationCache clears
	 * and refills this same object under its own monitor rather than replacing it, so references
	 * handed out earlier see each rebuild.
	 */
	ArrayList<NgnConversations> mRecentConversationsCache = null;
	private LoadConversationChangeHandler mLoadConversationChangeHandler = null;
	private Looper mLoadConversationChangeLooper = null;
	/**
	 * conversationCacheUpdateInProgress is true only while the handler runs a rebuild.
	 * isConversationUpdateReceived records that a change arrived during that rebuild, so exactly
	 * one follow-up rebuild is scheduled. Both are volatile because the handler thread writes them
	 * and caller threads read them.
	 */
	private volatile boolean conversationCacheUpdateInProgress = false;
	private volatile boolean isConversationUpdateReceived = false;
	/**
	 * Message code (what) for the rebuild message, used only as an identifier for sendEmptyMessage
	 * and removeMessages. It shares the value 300 with the delay, but the two are separate.
	 */
	private int CONVERSATION_UPDATE = 300;
	/**
	 * Holds the events that createMessageEventList builds per thread during a rebuild. As a
	 * TreeSet, it iterates in NgnConversationEvent's natural ordering and stores events that
	 * compare equal only once.
	 */
	private SortedSet<NgnConversationEvent> mConversationEventSet = null;
	/**
	 * Name of the provider's unread-count column, found once by checkIfUnreadColumnExists at
	 * construction. It is null when neither candidate column was seen, and then the per-thread
	 * read flag is used instead.
	 */
	private String unreadColumnName = null;
	private INgnContactService mContactService;
	/**
	 * True while a delayed rebuild message is queued, so the next scheduling call removes that
	 * message first and restarts the delay.
	 */
	protected boolean conversationUpdateTimerRunning = false;
	/**
	 * The observer and the looper of the thread it runs on. start() creates both and stop() tears
	 * them down, and start() spawns the observer thread only while both are null.
	 */
	protected ContentObserver mLocalConversationObserver;
	protected Looper mLocalConversationObserverLooper;

	/**
	 * Maps thread id to normalized address, filled only for threads with exactly one recipient id.
	 * Entries are added or overwritten on each rebuild but never cleared, except when stop() drops
	 * the whole map.
	 */
	private HashMap<Integer, String> mThreadIdAddressMap;
	/**
	 * Maps recipient id (the canonical-addresses _id) to normalized address. getCanonicalAdressMap
	 * replaces the whole map at the start of each rebuild.
	 */
	private HashMap<Integer, String> mRecipientIdAddressMap;

	final static String[] MMS_REPORT_STATUS_PROJECTION = new String[] {
		"address", "delivery_status", "read_status" };

	/**
	 * Takes the contact service from the engine and probes the provider's unread column once. The
	 * probe result stays fixed for the life of the instance, so a provider that had no threads at
	 * construction leaves unreadColumnName null.
	 */
	public IxvoliaMessagingService() {
		mContactService = NgnEngine.getInstance().getContactService();
		checkIfUnreadColumnExists();
	}

	/**
	 * Requests an immediate rebuild, without the debounce delay. If a rebuild is running, it only
	 * sets the rerun flag, which the handler honours after finishing. start() must have created
	 * the handler before this is called.
	 */
	@Override
	public boolean load() {
		KinLog.i(TAG, "Enter load");
		if (!conversationCacheUpdateInProgress) {
			mLoadConversationChangeHandler.sendEmptyMessage(CONVERSATION_UPDATE);
		} else {
			isConversationUpdateReceived = true;
			KinLog.i(TAG, "load method update Conversation already in progress");
		}
		return true;
	}

	/**
	 * Sets up two threads. A background HandlerThread runs the rebuilds, and a plain thread with
	 * its own looper creates the native-conversation ContentObserver and receives its onChange
	 * calls. The cache list is created here if absent, so getRecentsConversationsCache and
	 * createConversationCache have an object to lock.
	 */
	@Override
	public boolean start() {
		KinLog.i(TAG, "starting...");
		if (mRecentConversationsCache == null) {
			mRecentConversationsCache = new ArrayList<NgnConversations>();
		}
		/* Creating handler for processing messages on messaging service thread */
		HandlerThread conversationLoadThread = new HandlerThread("SmartChat:IxvoliaMessagingServiceCONVERSATION",	Process.THREAD_PRIORITY_BACKGROUND);
		conversationLoadThread.start();
		mLoadConversationChangeLooper = conversationLoadThread.getLooper();			
		mLoadConversationChangeHandler = new LoadConversationChangeHandler(mLoadConversationChangeLooper);

		// Repeated start() calls reuse the existing observer thread. stop() nulls both fields, so
		// a later start() creates them again.
		if(mLocalConversationObserver == null && mLocalConversationObserverLooper == null) {
			Thread localConversationObserverThread = new Thread(new Runnable() {

				@Override
				public void run() {

					KinLog.i(TAG, "Observer Looper enter()");
					Looper.prepare();
					mLocalConversationObserverLooper = Looper.myLooper();

					// Posting the observer creation makes it run once Looper.loop() is running on
					// this thread. The observer's handler is therefore bound to this looper, and
					// onChange calls arrive here rather than on the thread that called start().
					final Handler handler = new Handler();
					handler.post(new Runnable() {

						@Override
						public void run() {
							// Each native change is forwarded to scheduleConversationChange, so a
							// burst of provider notifications collapses into one delayed rebuild.
							// The observer is registered with descendants enabled, so it also sees
							// URIs below the conversations path.
							mLocalConversationObserver = new ContentObserver(handler) {
								@Override
								public void onChange(boolean selfChange) {
									super.onChange(selfChange);
									KinLog.i(TAG, "Native conversation has changed");
									scheduleConversationChange();
								}
							};
							//Register for Message changes
							NgnApplication.getContext().getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/conversations"),
									true, mLocalConversationObserver);
						}
					});
					// Blocks here dispatching messages until stop() calls quit() on
					// mLocalConversationObserverLooper. The exit log line runs only after that.
					Looper.loop();
					KinLog.i(TAG, "Observer Looper exit()");

				}
			});
			localConversationObserverThread.start();
		}
		return true;
	}

	/**
	 * Debounces rebuild requests. While idle, each call removes any queued rebuild message and
	 * queues a new one CONVERSATION_UPDATE_TIMER ms out. Example: calls at 0, 100 and 250 ms leave
	 * one message, which fires at about 550 ms. While a rebuild runs, the call only sets
	 * isConversationUpdateReceived, and the handler schedules one more rebuild when it finishes.
	 * Before start() or after stop() the handler is null and the request is dropped.
	 */
	@Override
	public void scheduleConversationChange() {
		KinLog.i(TAG, "scheduleConversationChange");
		if (mLoadConversationChangeHandler == null) {
			KinLog.w(TAG, "Could not schedule as the mLoadConversationChangeHandler is set to null");
			return;
		}
		if (!conversationCacheUpdateInProgress) {
			KinLog.i(TAG, "conversationUpdateTimerRunning : " + conversationUpdateTimerRunning);
			if (conversationUpdateTimerRunning) {
				mLoadConversationChangeHandler.removeMessages(CONVERSATION_UPDATE);
			}
			mLoadConversationChangeHandler.sendEmptyMessageDelayed(CONVERSATION_UPDATE, CONVERSATION_UPDATE_TIMER);
			conversationUpdateTimerRunning = true;
		} else {
			isConversationUpdateReceived = true;
			KinLog.i(TAG, "Update Conversation already in progress");
		}
	}

	/**
	 * Runs rebuilds on the background HandlerThread one message at a time, so two rebuilds never
	 * overlap. After each rebuild it clears the flags and broadcasts the cache update. It then
	 * either performs a stop() that was deferred during the rebuild or starts the one queued
	 * rerun.
	 */
	class LoadConversationChangeHandler extends Handler {

		public LoadConversationChangeHandler(Looper looper) {
			// Binds to the looper held in mLoadConversationChangeLooper, which start() assigns
			// just before constructing this handler.
			super(mLoadConversationChangeLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			KinLog.i(TAG, "Loading recents conversation data from native scheduled");
			// The in-progress flag covers only the rebuild call itself. Requests that arrive while
			// the broadcast below is being sent are therefore scheduled normally.
			conversationCacheUpdateInProgress = true;
			loadRecentsConversationsDataFromNative();
			conversationCacheUpdateInProgress = false;
			conversationUpdateTimerRunning = false;
			sendConversationCacheUpdateBroadcast(true, true);
			// The deferred stop returns at once without rescheduling. stop() has already dropped
			// the handler and reset any pending rerun flag.
			if(isBlockServiceStop) {
				KinLog.i(TAG, "Service stop was blocked earlier due to Conversation Cache update. Now stopping the service");
				IxvoliaMessagingService.this.stop();
				isBlockServiceStop = false;
				return;
			}
			if(isConversationUpdateReceived) {
				KinLog.d(TAG,"Received Conversation update while update was in progress");
				isConversationUpdateReceived = false;
				scheduleConversationChange();
			}
		}
	}

	/**
	 * Sends the cache-update intent to registered receivers. The refresh_required extra is added
	 * only when refreshRequired is true.
	 */
	@Override
	public void sendConversationCacheUpdateBroadcast(boolean refreshRequired, boolean scrollToBottom) {
		KinLog.i(TAG, "sendConversationCacheUpdateBroadcast");
		Intent intent = new Intent("com.selnevan.ello.INTENT_CONVERSATION_CACHE_UPDATE");
		if (refreshRequired) {
			intent.putExtra("refresh_required", true);
		}
		NgnApplication.getContext().sendBroadcast(intent);
	}

	/**
	 * Refuses to stop while a rebuild runs: it records the request in isBlockServiceStop and
	 * returns false, and the handler calls stop() again when the rebuild ends. Otherwise it tears
	 * down in this order: unregister the observer, quit its looper, reset the flags, drop any
	 * queued rebuild, quit the handler thread, and clear both address maps. It then returns true.
	 */
	@Override
	public boolean stop() {
		KinLog.i(TAG, "stoping...");
		if(conversationCacheUpdateInProgress) {
			KinLog.w(TAG, "OOPS... Conversation Cache update is inProgress and trying to stop the service. Stop the service after Conversation Cache update");
			isBlockServiceStop = true;
			return false;
		} else {

			// Failures while unregistering or quitting are logged so that the rest of the teardown
			// still runs.
			try {
				if (mLocalConversationObserver != null) {
					NgnApplication.getContext().getContentResolver().unregisterContentObserver(mLocalConversationObserver);
					mLocalConversationObserver = null;
				}
				if(mLocalConversationObserverLooper != null) {
					mLocalConversationObserverLooper.quit();
					mLocalConversationObserverLooper = null;
				}
			} catch (Exception ex) {
				KinLog.e(TAG, "Exception : " + ex.toString());
			}
			isConversationUpdateReceived = false; //reset this always
			conversationCacheUpdateInProgress = false; //reset this always
			// The queued message must be removed before the handler reference is dropped.
			// Afterwards scheduleConversationChange sees a null handler and ignores requests.
			if(conversationUpdateTimerRunning) {
				mLoadConversationChangeHandler.removeMessages(CONVERSATION_UPDATE);
				conversationUpdateTimerRunning = false;
			}
			mLoadConversationChangeHandler = null;
			if(mLoadConversationChangeLooper != null) {
				mLoadConversationChangeLooper.quit();
				mLoadConversationChangeLooper = null;
			}
			// After this point both address maps are null until the next rebuild.
			// getAddressFromCanonicalAddressMap dereferences its map directly.
			mRecipientIdAddressMap = null;
			mThreadIdAddressMap = null;
			return true;
		}  
	}

	/**
	 * Builds the message list for a one-to-one thread. It reads the thread's native SMS and MMS
	 * rows, maps each to an NgnConversationDetail, and sorts the combined list with
	 * sTimeStampComparator. The method is synchronized on the service, so it never runs at the
	 * same time as a rebuild or a group load. If the thread id is not positive, both queries are
	 * skipped and the result is an empty list.
	 */
	@Override
	public synchronized ArrayList<NgnConversationDetail> loadConversationDetail(int contactId, NgnPhoneNumber number, int threadId) {		
		KinLog.d(TAG, "BENCHMARKING: loadConversationDetail : contactId : " + contactId + " threadId : " + threadId);
		long startTimeForCDVLoad = System.currentTimeMillis();
		ArrayList<NgnConversationDetail> conversationDetail = new ArrayList<NgnConversationDetail>();
		// Event ids from the app's WiFi-events table. An SMS whose native _id is in this list gets
		// conversationDetailEventType 10 instead of 1.
		ArrayList<Integer> wifiEventsList = getAllWifiEvents();
		KinLog.d(TAG, "BENCHMARKING: loadConversationDetail. Number of WiFi events : " + wifiEventsList.size());
		long durationAtWiFiEventsRead = System.currentTimeMillis() - startTimeForCDVLoad;
		KinLog.d(TAG, "BENCHMARKING: loadConversationDetail after loading WiFi events : " + "Duration (ms) : " + durationAtWiFiEventsRead);
		String contactNumber = null;
		int conversationThreadId;
		Cursor nativeSMSCursor = null;
		Cursor nativePDUCursor = null;

		// Resolves the thread in this order. A positive threadId is used as is. Otherwise the
		// number comes from the contact's first phone number when contactId is positive, or else
		// from the number argument, and getOrCreateThreadId maps that single recipient to a native
		// thread. Example: threadId 0 and contactId 7 with numbers [A, B] resolve the thread for A
		// only.
		if (threadId > 0) {
			conversationThreadId = threadId;
		} else {
			if (contactId > 0) {
				NgnContact contact = NgnEngine.getInstance().getContactService().getContactById(contactId);
				List<NgnPhoneNumber> numberList = (contact != null) ? contact.getPhoneNumbers() : null;
				if (numberList == null) {
					KinLog.d(TAG, "numberlist is null");
				} else if (numberList.size() < 1) {
				} else {
					KinLog.d(TAG, "numberList.size : " + numberList.size());
					contactNumber = numberList.get(0).getNumber();
				}
			} else {
				contactNumber = number.getNumber();
			}
			KinLog.i(TAG, "contactNumber : " + contactNumber);
			LinkedHashSet<NgnPhoneNumber> recipients = new LinkedHashSet<NgnPhoneNumber>();
			recipients.add(new NgnPhoneNumber(contactNumber));
			conversationThreadId = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(), recipients);
		}
		KinLog.i(TAG, "conversationThreadId : " + conversationThreadId);

		if(conversationThreadId > 0) {
			nativeSMSCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://sms/"),
					null, "thread_id = ?", new String[] {conversationThreadId + ""}, "date DESC");
		}

		long numOfSMSEvents;
		try {
			// A groupSize of 0 returns every SMS as its own row, without splitting rows into group
			// sets.
			ArrayList<NgnEventSMS> smsEventList = loadSMSInformationFromNativeDB(nativeSMSCursor, conversationThreadId, 0);
			numOfSMSEvents = smsEventList.size();
			for (NgnEventSMS smsEvent : smsEventList) {
				NgnConversationDetail ngnConversationDetail = new NgnConversationDetail();
				ngnConversationDetail.nativeEventId = smsEvent.messageId;
				ngnConversationDetail.eventType = 1;
				if (wifiEventsList.contains(smsEvent.messageId)) {
					KinLog.i(TAG, "smsEvent.messageId : " + smsEvent.messageId + "wifi event");
					ngnConversationDetail.conversationDetailEventType = 10;
				} else {
					ngnConversationDetail.conversationDetailEventType = 1;
				}
				ngnConversationDetail.eventDirection = smsEvent.smsType;
				ngnConversationDetail.snippet = smsEvent.smsText;
				ngnConversationDetail.timestamp = smsEvent.timestamp;
				ngnConversationDetail.timestampNetwork = smsEvent.timestamp;
				ngnConversationDetail.locked = smsEvent.locked;
				ngnConversationDetail.status = smsEvent.status;
				ngnConversationDetail.number = smsEvent.number;
				ngnConversationDetail.threadId = smsEvent.threadId;
				conversationDetail.add(ngnConversationDetail);
			}
		} finally {
			if (nativeSMSCursor != null) {
				nativeSMSCursor.close();
			}
		}
		long durationAtSMSRead = System.currentTimeMillis() - startTimeForCDVLoad;
		KinLog.d(TAG, "BENCHMARKING: loadConversationDetail after loading SMS data from native : " + "Duration (ms) : " + durationAtSMSRead);

		if(conversationThreadId > 0) {
			nativePDUCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://mms/"),
					null, "thread_id = ?", new String[] {conversationThreadId + ""}, "date DESC");
		}

		long numOfMMSEvents;
		try {
			// The argument order differs from the SMS loader: groupSize comes before threadId.
			// Passing 0 skips the group sender lookup.
			ArrayList<NgnEventMms> mmsEventList = loadMmsInformationFromNativeDB(nativePDUCursor, 0, conversationThreadId);
			numOfMMSEvents = mmsEventList.size();
			for (NgnEventMms mmsEvent : mmsEventList) {
				NgnConversationDetail ngnConversationDetail = new NgnConversationDetail();
				ngnConversationDetail.nativeEventId = mmsEvent.pduId;
				ngnConversationDetail.eventType = 1;
				ngnConversationDetail.conversationDetailEventType = 3;
				ngnConversationDetail.eventDirection = mmsEvent.mmsType;
				ngnConversationDetail.snippet = mmsEvent.mmsText;
				ngnConversationDetail.mmsSubject = mmsEvent.mmsSubject;
				ngnConversationDetail.timestamp = mmsEvent.timestamp;
				ngnConversationDetail.timestampNetwork = mmsEvent.timestamp;
				ngnConversationDetail.locked = mmsEvent.locked;
				ngnConversationDetail.status = mmsEvent.status;
				ngnConversationDetail.number = mmsEvent.number;
				ngnConversationDetail.size = mmsEvent.size;
				ngnConversationDetail.pduId = mmsEvent.pduId;
				ngnConversationDetail.threadId = mmsEvent.threadId;
				ngnConversationDetail.partUri = mmsEvent.partUri;
				conversationDetail.add(ngnConversationDetail);
			}
		} finally {
			if (nativePDUCursor != null) {
				nativePDUCursor.close();
			}
		}
		long durationAtMMSRead = System.currentTimeMillis() - startTimeForCDVLoad;
		KinLog.d(TAG, "BENCHMARKING: loadConversationDetail after loading MMS data from native : " + "Duration (ms) : " + durationAtMMSRead);
		// SMS rows are appended first and MMS rows after them, each newest first. This sort is
		// what interleaves the two kinds by time.
		Collections.sort(conversationDetail,IxvoliaMessagingUtil.sTimeStampComparator);
		KinLog.d(TAG, "BENCHMARKING: loadConversationDetail. CDV size : " + conversationDetail.size());
		long endTimeForCDVLoad = System.currentTimeMillis() - startTimeForCDVLoad;
		KinLog.d(TAG, "BENCHMARKING: loadConversationDetail after loading CDV data : " + numOfSMSEvents + " SMS and " + numOfMMSEvents + " MMS" + " in " + endTimeForCDVLoad + " ms");
		return conversationDetail;
	}

	/**
	 * Group counterpart of loadConversationDetail. The member count is passed as groupSize, so SMS
	 * rows are folded into one row per send to all members and incoming MMS get their sender
	 * looked up. Every row carries its own copy of memberList and the resolved threadId. When
	 * threadId is 0 or less, the thread is looked up or created from the member numbers in list
	 * order.
	 */
	@Override
	public synchronized ArrayList<NgnConversationDetail> loadGroupConversationDetail(ArrayList<NgnPhoneNumber> memberList, int threadId) {
		KinLog.d(TAG, "BENCHMARKING: loadGroupConversationDetail : memberList.size() : " + memberList.size() + " threadId : " + threadId);
		long startTimeForGCDVLoad = System.currentTimeMillis();
		ArrayList<NgnConversationDetail> groupConversationDetail = new ArrayList<NgnConversationDetail>();
		ArrayList<Integer> wifiEventsList = getAllWifiEvents();
		KinLog.d(TAG, "BENCHMARKING: loadGroupConversationDetail. Number of WiFi events : " + wifiEventsList.size());
		long durationAtWiFiEventsRead = System.currentTimeMillis() - startTimeForGCDVLoad;
		KinLog.d(TAG, "BENCHMARKING: loadGroupConversationDetail after loading WiFi events : " + "Duration (ms) : " + durationAtWiFiEventsRead);

		if(threadId <= 0) {
			KinLog.i(TAG , "Thread ID is invalid read from Native");
			LinkedHashSet<NgnPhoneNumber> recipients = new LinkedHashSet<NgnPhoneNumber>(memberList);
			threadId = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(), recipients);
		}

		String[] Selection = {
				"DISTINCT address",
				"type", // Type
				"body", // Snippet
				"_id",
				"date",
				"locked",
				"thread_id",
				"status",
				"read"
		};

		// Unlike the one-to-one path, both queries run here even when the lookup gave no positive
		// thread id.
		Cursor nativeSMSCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://sms/"),
				Selection,"thread_id = ?",	new String[] {threadId + ""}, "date DESC");

		long numOfSMSEvents;
		try {
			ArrayList<NgnEventSMS> smsEventList = loadSMSInformationFromNativeDB(nativeSMSCursor, threadId, memberList.size());
			numOfSMSEvents = smsEventList.size();
			for (NgnEventSMS smsEvent : smsEventList) {
				NgnConversationDetail ngnConversationDetail = new NgnConversationDetail();
				ngnConversationDetail.nativeEventId = smsEvent.messageId;
				ngnConversationDetail.timestamp = smsEvent.timestamp;
				ngnConversationDetail.eventDirection = smsEvent.smsType;
				ngnConversationDetail.eventType = 1;
				ngnConversationDetail.locked  = smsEvent.locked;
				if (wifiEventsList.contains(smsEvent.messageId)) {
					KinLog.i(TAG, "smsEvent msgId: "+smsEvent.messageId+ "wifi event");
					ngnConversationDetail.conversationDetailEventType = 10;
				} else {
					ngnConversationDetail.conversationDetailEventType = 1;
				}
				ngnConversationDetail.snippet = smsEvent.smsText;
				ngnConversationDetail.number = smsEvent.number;
				//Update the status of group conversation events according to received status
				ngnConversationDetail.status = smsEvent.status;
				ngnConversationDetail.threadId = threadId;
				ngnConversationDetail.memberList = new LinkedHashSet<NgnPhoneNumber>(memberList);
				groupConversationDetail.add(ngnConversationDetail);
			}
		} finally {
			if (nativeSMSCursor != null) {
				nativeSMSCursor.close();
			}
		}
		long durationAtSMSRead = System.currentTimeMillis() - startTimeForGCDVLoad;
		KinLog.d(TAG, "BENCHMARKING: loadGroupConversationDetail after loading SMS data from native : " + "Duration (ms) : " + durationAtSMSRead);

		Cursor nativePDUCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://mms/"),
				null,"thread_id = ?",	new String[] {threadId + ""}, "date DESC");

		long numOfMMSEvents;
		try {
			ArrayList<NgnEventMms> mmsEventList = loadMmsInformationFromNativeDB(nativePDUCursor, memberList.size(), threadId);
			numOfMMSEvents = mmsEventList.size();
			for (NgnEventMms mmsEvent : mmsEventList) {
				NgnConversationDetail ngnConversationDetail = new NgnConversationDetail();
				ngnConversationDetail.nativeEventId = mmsEvent.pduId;
				ngnConversationDetail.timestamp = mmsEvent.timestamp;
				ngnConversationDetail.eventDirection = mmsEvent.mmsType;
				ngnConversationDetail.eventType = 1;
				ngnConversationDetail.snippet = mmsEvent.mmsText;
				ngnConversationDetail.locked = mmsEvent.locked;
				ngnConversationDetail.conversationDetailEventType = 3;
				ngnConversationDetail.attachmentType = mmsEvent.contentType;
				ngnConversationDetail.attachmentUri = mmsEvent.contentUri;
				ngnConversationDetail.partUri = mmsEvent.partUri;
				ngnConversationDetail.pduId = mmsEvent.pduId;
				ngnConversationDetail.number = mmsEvent.number;
				ngnConversationDetail.status = mmsEvent.status;
				ngnConversationDetail.threadId = threadId;
				ngnConversationDetail.memberList = new LinkedHashSet<NgnPhoneNumber>(memberList);
				groupConversationDetail.add(ngnConversationDetail);
			}
		} finally {
			if (nativePDUCursor != null) {
				nativePDUCursor.close();
			}
		}
		long durationAtMMSRead = System.currentTimeMillis() - startTimeForGCDVLoad;
		KinLog.d(TAG, "BENCHMARKING: loadGroupConversationDetail after loading MMS data from native : " + "Duration (ms) : " + durationAtMMSRead);
		Collections.sort(groupConversationDetail,IxvoliaMessagingUtil.sTimeStampComparator);
		KinLog.d(TAG, "BENCHMARKING: loadGroupConversationDetail. GCDV size : " + groupConversationDetail.size());
		long endTimeForGCDVLoad = System.currentTimeMillis() - startTimeForGCDVLoad;
		KinLog.d(TAG, "BENCHMARKING: loadGroupConversationDetail after loading GCDV data : " + numOfSMSEvents + " SMS and " + numOfMMSEvents + " MMS" + " in " + endTimeForGCDVLoad + " ms");
		return groupConversationDetail;
	}

	/**
	 * Reads every native thread, newest first, into an IxvoliaThreadInfo, keeping only threads
	 * whose message_count is above zero. As a side effect, it records the address of each
	 * single-recipient thread in mThreadIdAddressMap, looked up in mRecipientIdAddressMap. The
	 * recipient map must therefore already be built, which is why
	 * loadRecentsConversationsDataFromNative calls getCanonicalAdressMap first.
	 */
	private List<IxvoliaThreadInfo> loadThreadIdInfoFromNative() {
		KinLog.i(TAG, "Enter loadThreadIdInfoFromNative()");
		List<IxvoliaThreadInfo> threadIdInfoList = new ArrayList<IxvoliaThreadInfo>();
		Cursor threadCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"),
				null, null, null, "date DESC");
		try {
			if (threadCursor != null && threadCursor.getCount() > 0) {
				while (threadCursor.moveToNext()) {
					IxvoliaThreadInfo threadInfo = new IxvoliaThreadInfo();
					int unreadCount = 0, threadId, messageCount, readStatus = -1;
					threadId = threadCursor.getInt(threadCursor.getColumnIndex("_id"));
					threadInfo.threadId  = threadId;
					long timestamp = threadCursor.getLong(threadCursor.getColumnIndex("date"));
					threadInfo.timestamp = timestamp;
					String recipientIds = threadCursor.getString(threadCursor.getColumnIndex("recipient_ids"));
					threadInfo.recipientIds = recipientIds;
					String snippet = threadCursor.getString(threadCursor.getColumnIndex("snippet"));
					messageCount = threadCursor.getInt(threadCursor.getColumnIndex("message_count"));
					if(snippet == null) {
						threadInfo.snippet = "";
					} else {
						threadInfo.snippet = snippet;
					}

					if (mThreadIdAddressMap == null) {
						mThreadIdAddressMap = new HashMap<Integer, String>();
					}
					// recipient_ids is a space-separated list of canonical-address ids, and a
					// single id means a one-to-one thread. Example: "12" maps the thread to the
					// number stored for id 12, while "12 15" is logged as a group and left out of
					// the map. A single id that is not a number is logged and skipped.
					String[] recipientId = threadInfo.recipientIds.split(" ");
					if (recipientId.length == 1) {
						try {
							mThreadIdAddressMap.put(threadId, mRecipientIdAddressMap.get(Integer.parseInt(recipientIds)));
						} catch (NumberFormatException e) {
							KinLog.e(TAG, "couldnot find recipients in : " + threadInfo.recipientIds + " for the sms with snippet " + snippet);
						}
					} else {
						KinLog.e(TAG, "group with threadId : " + threadId + " with recipients " + threadInfo.recipientIds + " not added to mThreadIdAddressMap");
					}

					// With the unread column present, the exact count is stored. Without it, only
					// the thread's read flag is kept and unreadCount stays 0.
					if(unreadColumnName != null) {
						unreadCount = threadCursor.getInt(threadCursor.getColumnIndex(unreadColumnName));
						threadInfo.unreadCount = unreadCount;
					} else {
						KinLog.i(TAG, "unreadCount Column does not exists! So reading from read column if exists!");
						int readColumnIndex = threadCursor.getColumnIndexOrThrow("read");
						if (readColumnIndex > -1) {
							readStatus = threadCursor.getInt(readColumnIndex);
							threadInfo.readStatus = readStatus;
						} else {
							KinLog.i(TAG, "read column does not exists!");
						}
					}
					KinLog.i(TAG, "threadId : " + threadId + " timestamp : " + timestamp +  " recipientIds: " + recipientIds +
							" snippet: " + threadInfo.snippet + " unreadCount : " + unreadCount + " readStatus: " + readStatus + " messageCount : " + messageCount);
					// Threads without messages are dropped here, but their single-recipient
					// address has already been recorded above.
					if(messageCount > 0) {
						threadIdInfoList.add(threadInfo);
					}
				}
			}
		} finally {
			if (threadCursor != null) {
				threadCursor.close();
			}
		}
		KinLog.i(TAG, "Exit loadThreadIdInfoFromNative()");
		return threadIdInfoList;
	}

	/**
	 * Returns the shared list object itself, not a copy. createConversationCache clears and
	 * refills that same object while holding the same monitor.
	 */
	@Override
	public ArrayList<NgnConversations> getRecentsConversationsCache() {
		KinLog.i(TAG, "getRecentsConversationsCache()");
		synchronized (mRecentConversationsCache) {
			return mRecentConversationsCache;
		}
	}

	/**
	 * Rebuilds the recent-conversations cache, normally on the handler thread. In order, it:
	 * rebuilds the recipient-id map; reads the threads, which also fills the thread-id map; reads
	 * the SMS and MMS drafts keyed by thread; turns each thread into one NgnConversationEvent; and
	 * finally resolves contacts and refreshes mRecentConversationsCache. When there are no events,
	 * the cache is emptied.
	 */
	@Override
	public synchronized void loadRecentsConversationsDataFromNative() {
		KinLog.d(TAG, "BENCHMARKING: loadRecentsConversationsDataFromNative");
		long startTimeForCLVLoad = System.currentTimeMillis();

		if(mRecentConversationsCache == null) {
			mRecentConversationsCache = new ArrayList<NgnConversations>();
		}

		mRecipientIdAddressMap = getCanonicalAdressMap();
		List<IxvoliaThreadInfo> threadIdInfoList = loadThreadIdInfoFromNative();
		KinLog.d(TAG, "BENCHMARKING: loadRecentsConversationsDataFromNative. message conversations size : " + threadIdInfoList.size());
		HashMap<Integer, NgnEventSMS> threadIdSMSEventDraftMap = loadSCDraftSMSData();
		HashMap<Integer, NgnEventMms> threadIdMMSEventDraftMap = loadSCDraftMMSData();
		long durationAtSCDataRead = System.currentTimeMillis() - startTimeForCLVLoad;
		KinLog.d(TAG, "BENCHMARKING: loadRecentsConversationsDataFromNative. " 
				+ "after loading SC Draft data : " + "Duration (ms) : " + durationAtSCDataRead);

		// The event set is reused between rebuilds and cleared first, so createConversationCache
		// sees only this rebuild's threads.
		if(mConversationEventSet == null) {
			mConversationEventSet = new TreeSet<NgnConversationEvent>();
		} else {
			mConversationEventSet.clear();
		}

		if(threadIdInfoList != null) {	
			if(threadIdInfoList.size() > 0) {
				/*create list of MMS/SMS Conversation Events to display */
				NgnEventSMS ngnEventDraftSms = null;
				NgnEventMms ngnEventDraftMms = null;
				// Each draft map is null when its table is empty or unreadable, so the lookups are
				// guarded. A thread without drafts passes nulls.
				for (IxvoliaThreadInfo threadIdInfo : threadIdInfoList) {
					int threadId = threadIdInfo.threadId;
					if (threadIdSMSEventDraftMap != null) {
						ngnEventDraftSms = threadIdSMSEventDraftMap.get(threadId);
					}
					if (threadIdMMSEventDraftMap != null) {
						ngnEventDraftMms = threadIdMMSEventDraftMap.get(threadId);
					}
					createMessageEventList(ngnEventDraftSms, ngnEventDraftMms, threadIdInfo);
				}
			} else {
				KinLog.i(TAG, "no conversations in threads table!");
			}
		}

		KinLog.i(TAG, "createMessageEventList size : " + mConversationEventSet.size());
		long durationAtCreatingMessageEventList = System.currentTimeMillis() - startTimeForCLVLoad;
		KinLog.d(TAG, "BENCHMARKING: loadRecentsConversationsDataFromNative after creating message event list : " + "Duration (ms) : " + durationAtCreatingMessageEventList);
		HashMap<NgnPhoneNumber, List<Integer>> numberContactMap = null;
		INgnContactService contactService = NgnEngine.getInstance().getContactService();
		// While contacts are still loading, no number-to-contact map is passed.
		// createConversationCache then treats every one-to-one thread as a non-contact for this
		// rebuild.
		if (!contactService.isLoading()) {
			numberContactMap = contactService.getNumberContactMap();
		} 

		if(mConversationEventSet.size() > 0) {
			createConversationCache(numberContactMap);
		} else {
			KinLog.i(TAG, "no conversation events in cache!");
			mRecentConversationsCache.clear();
		}
		long durationAfterCLVLoad = System.currentTimeMillis() - startTimeForCLVLoad;
		KinLog.d(TAG, "BENCHMARKING: loadRecentsConversationsDataFromNative after loading CLV data : " + mRecentConversationsCache.size() +
				" message conversations in " + durationAfterCLVLoad + " ms");
	}

	/**
	 * Reads the app's own SMS draft table into a map from thread id to event, taking the thread id
	 * from group_id. When several rows share a group_id, only the last one read remains. Returns
	 * null when the cursor is null or empty. An exception while reading is logged, and whatever
	 * was put into the map so far is returned.
	 */
	private HashMap<Integer, NgnEventSMS> loadSCDraftSMSData() {
		KinLog.i(TAG, "Enter loadSCDraftSMSData");
		Cursor scSMSCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.Sms.CONTENT_URI, null,
				null, null, null);		
		HashMap<Integer, NgnEventSMS> threadIdSMSEventMap = null;
		try {
			if (scSMSCursor != null ) {
				try {
					if(scSMSCursor.getCount() > 0) {
						threadIdSMSEventMap = new HashMap<Integer, NgnEventSMS>();
						while (scSMSCursor.moveToNext()) {
							String threadId = scSMSCursor.getString(scSMSCursor.getColumnIndex("group_id"));
							long timeStamp = scSMSCursor.getLong(scSMSCursor.getColumnIndex("timestamp"));
							String snippet = scSMSCursor.getString(scSMSCursor.getColumnIndex("sms_text"));
							int smsType = scSMSCursor.getInt(scSMSCursor.getColumnIndex("sms_type"));

							NgnEventSMS eventSMS = new NgnEventSMS();
							eventSMS.threadId = Integer.parseInt(threadId);
							eventSMS.timestamp = timeStamp;
							eventSMS.smsText = snippet;
							eventSMS.smsType = smsType;
							threadIdSMSEventMap.put(eventSMS.threadId, eventSMS);
						}
					}
				}
				catch(Exception ex) {
					KinLog.e(TAG, "Error in reading SMS drafts. ");
					ex.printStackTrace();
				}
			}
		} finally {
			if (scSMSCursor != null) {
				scSMSCursor.close();
			}
		}
		KinLog.i(TAG, "Exit loadSCDraftSMSData");
		return threadIdSMSEventMap;
	}

	/**
	 * MMS counterpart of loadSCDraftSMSData, with the same keying, overwrite and null rules. It
	 * also wraps attachment_ct in an AttachmentInfo, so createMessageEventList can derive the
	 * attachment type of a newer MMS draft.
	 */
	private HashMap<Integer, NgnEventMms> loadSCDraftMMSData() {
		KinLog.i(TAG, "Enter loadSCDraftMMSData");
		HashMap<Integer, NgnEventMms> threadIdMMSEventMap = null;
		Cursor scMMSCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.Mms.CONTENT_URI, null,
				null, null, null);
		if(scMMSCursor != null) {
			KinLog.i(TAG, "scMMSCursor.getCount() : " + scMMSCursor.getCount());
		}
		try {
			if (scMMSCursor != null) {
				try {
					if(scMMSCursor.getCount() > 0) {
						threadIdMMSEventMap = new HashMap<Integer, NgnEventMms>();
						while (scMMSCursor.moveToNext()) {
							String threadId = scMMSCursor.getString(scMMSCursor.getColumnIndex("group_id"));
							long timeStamp = scMMSCursor.getLong(scMMSCursor.getColumnIndex("timestamp"));
							String snippet = scMMSCursor.getString(scMMSCursor.getColumnIndex("mms_text"));
							String attachmentType = scMMSCursor.getString(scMMSCursor.getColumnIndex("attachment_ct"));
							int mmsType = scMMSCursor.getInt(scMMSCursor.getColumnIndex("mms_type"));

							NgnEventMms eventMMS = new NgnEventMms();
							eventMMS.threadId = Integer.parseInt(threadId);
							eventMMS.timestamp = timeStamp;
							eventMMS.mmsText = snippet;
							AttachmentInfo attachmentInfo = new AttachmentInfo();
							attachmentInfo.mAttachmentType = attachmentType;
							eventMMS.mAttachmentInfo = attachmentInfo;
							eventMMS.mmsType = mmsType;
							threadIdMMSEventMap.put(eventMMS.threadId, eventMMS);
						}
					}
				}
				catch(Exception ex) {
					KinLog.e(TAG, "Error in reading MMS drafts. ");
					ex.printStackTrace();
				}
			}
		} finally {
			if (scMMSCursor != null) {
				scMMSCursor.close();
			}
		}
		KinLog.i(TAG, "Exit loadSCDraftMMSData");
		return threadIdMMSEventMap;
	}

	/**
	 * Turns native SMS rows into events, deleting from the native provider along the way any row
	 * whose text equals the CS-procedure self message. With groupSize 0, every row is returned.
	 * With groupSize above 0, rows are split into sets of groupSize consecutive rows and only the
	 * first row of each set is returned. The ids of each complete set are recorded under the first
	 * row's id and passed to insertGrpMsgInSmsMessageIdMappingTable, so the whole set can later be
	 * locked or deleted together.
	 */
	private static ArrayList<NgnEventSMS> loadSMSInformationFromNativeDB(Cursor nativeSMSCursor, int threadId, int groupSize) {
		KinLog.i(TAG, "Enter loadSMSInformationFromNativeDB : threadId : " + threadId + " groupSize : " + groupSize);
		ArrayList<NgnEventSMS> smsEventList = new ArrayList<NgnEventSMS>();
		ArrayList<NgnEventSMS> smsBroadcastFailedEventList = new ArrayList<NgnEventSMS>();
		HashMap<Integer, ArrayList<MappedMessageId>> mMsgIdMapList = new HashMap<Integer,ArrayList<MappedMessageId>>();
		ArrayList<NgnEventSMS> mgroupSMS = new ArrayList<NgnEventSMS>();
		int parentMsgId=0, countGroupSms=0, GroupSize=0,loopCounterGrpSms=-1, failedInSet=0;		
		/* if valid cursor, then getting the list of events */
		if(nativeSMSCursor != null) {
			if(nativeSMSCursor.getCount() > 0) {
				while (nativeSMSCursor.moveToNext()) {
					NgnEventSMS eventSMS =  IxvoliaMessagingUtil.getSMSEvents(nativeSMSCursor);
					if(eventSMS != null){
						if(groupSize > 0) {
							KinLog.d(TAG, "threadId for Group SMS : " + eventSMS.threadId);
							// A non-zero groupId marks the event as part of a group. 12345 is the
							// same fixed value that createMessageEventList sets on group threads.
							eventSMS.groupId  = 12345;
						}

						// This delete happens during a read, so loading a conversation can change
						// the native store.
						if ((eventSMS.smsText != null) &&  eventSMS.smsText.equalsIgnoreCase(SendSMSMessage.selfMesForCSProcedure)) {
							KinLog.i(TAG, "Self SMS for CS procedure received delete it from native DB");
							int nRowsDel = NgnApplication.getContext().getContentResolver().delete(Uri.parse("content://sms/" + eventSMS.messageId), null,null);
							KinLog.d(TAG, "nRowsDel : " + nRowsDel);
							continue;
						}

						if (groupSize > 0) {
							mgroupSMS.add(eventSMS);
						} else {
							smsEventList.add(eventSMS);
						}
					}
				}
			}
		}		
		KinLog.i(TAG, "mgroupSMS.size() : " + mgroupSMS.size());

		// Worked example with groupSize 3 and six rows r0 to r5. At i=0 the counters match and a
		// new set starts: the inner loop returns r0, maps r0, r1 and r2 under r0's id, and breaks
		// at r3. At i=1 and i=2 the counters are ahead, so those rows are skipped. At i=3 they
		// meet again, and r3 to r5 form the next set. A trailing set shorter than groupSize still
		// returns its first row but records no mapping.
		for (int i = 0; i <= mgroupSMS.size()-1; i++)
		{
			// loopCounterGrpSms counts outer steps since the current set began. While it is behind
			// countGroupSms plus failedInSet, the row was already consumed by the inner loop and is
			// skipped. When the two meet, a new set starts at this row.
			if (countGroupSms + failedInSet == ++loopCounterGrpSms)
			{
				KinLog.d(TAG, "Initialise for new Groups Sms Set");
				countGroupSms =0;
				failedInSet = 0;
				loopCounterGrpSms=0;
			}
			else if (countGroupSms + failedInSet > loopCounterGrpSms)
			{
				KinLog.d(TAG, "Set of Group Sms already handled. Skip the loop");
				continue;
			}				
			// GroupSize keeps the last value assigned for the insert call below. It stays 0 when
			// no group rows were collected.
			GroupSize = groupSize;
			KinLog.d(TAG, "GroupSize : " + GroupSize);
			MappedMessageId mappedMsgId = null;
			if (GroupSize <= 0) {
				KinLog.d(TAG, "Condition Inside GroupSize <=0. Skip the entry");
				continue;		           	
			}
			else {

				ArrayList<MappedMessageId> mappedMsgList = new ArrayList<MappedMessageId>();
				for (int j = i; j <=  mgroupSMS.size()-1; j++) {
					NgnEventSMS gTempSms = mgroupSMS.get(j);				
					if (countGroupSms  == 0)
					{
						smsEventList.add(gTempSms);
						parentMsgId = gTempSms.messageId;				
						mappedMsgId = new MappedMessageId();
						mappedMsgId.mMsgId  = gTempSms.messageId;
						mappedMsgId.mNumber = gTempSms.number;
						mappedMsgId.mStatus = gTempSms.status;
						mappedMsgId.threadId = gTempSms.threadId;
						mappedMsgList.add(mappedMsgId);				
						countGroupSms ++;		
					}
					else if (countGroupSms < GroupSize) {	
						// A failure notice written by insertBroadcastMessageAsFailedInNative
						// inside a set is returned as its own row and counted in failedInSet. The
						// outer loop therefore skips it too, and it takes no member slot. Example:
						// with groupSize 3 and rows r0, f, r1, r2, the rows r0 and f are returned,
						// r0, r1 and r2 are mapped, and the next set starts after r2.
						if ((gTempSms.smsText != null) && gTempSms.smsText.contains(BROADCAST_FAILED_MESSAGE)) {
							smsEventList.add(gTempSms);
							failedInSet++;
							continue;
						}
						mappedMsgId = new MappedMessageId();
						mappedMsgId.mMsgId  = gTempSms.messageId;
						mappedMsgId.mNumber = gTempSms.number;
						mappedMsgId.mStatus = gTempSms.status;
						mappedMsgId.threadId = gTempSms.threadId;
						mappedMsgList.add(mappedMsgId);
						countGroupSms ++;
						if (countGroupSms == GroupSize) {
							KinLog.d(TAG, "Adding into messageIdMapList");
							mMsgIdMapList.put(parentMsgId,mappedMsgList);	
						}
					}
					else if(countGroupSms == GroupSize) {
						KinLog.d(TAG, "Inside countGroupSms == GroupSize");
						break;
					}
				}
			}
		}	

		// Goes through the engine's service instance because this method is static. The map may be
		// empty, and the insert method then does nothing.
		final IIxvoliaMessagingService messagingService = NgnEngine.getInstance().getIxvoliaMessagingService();
		messagingService.insertGrpMsgInSmsMessageIdMappingTable(mMsgIdMapList, GroupSize); 
		KinLog.i(TAG, "Exit loadSMSInformationFromNativeDB : smsEventList.size : " + smsEventList.size());
		return smsEventList;
	}

	/**
	 * Turns native MMS rows of one thread into events. Rows of the delivery-indication type are
	 * skipped. msg_box decides the direction (mmsType) and a first status, and rows in box 3 are
	 * processed but not returned. Outgoing rows get their final status from getMmsReportStatus and
	 * count as read. Incoming rows keep the provider's read flag, and in groups of more than one
	 * member they get their sender number looked up.
	 */
	private ArrayList<NgnEventMms> loadMmsInformationFromNativeDB(Cursor nativePDUCursor, int groupSize, int threadId) {
		KinLog.i(TAG, "Enter loadMmsInformationFromNativeDB");
		ArrayList<NgnEventMms> mmsEventList = new ArrayList<NgnEventMms>();
		ContentResolver contentResolver = NgnApplication.getContext().getContentResolver();
		final Uri mmsPendingUri = Uri.parse("content://mms-sms/pending");
		HashMap<Integer, LinkedHashSet<NgnPhoneNumber>> threadIdAddressMap = new HashMap<Integer, LinkedHashSet<NgnPhoneNumber>>();

		String selfNumber = NgnApplication.selfNumberWithoutCC;
		if (selfNumber == null) {
			selfNumber = UIUtils.getSelfNumberWithoutCC();
		}
		KinLog.i(TAG, "selfNumber : " + selfNumber);
		if(nativePDUCursor != null) {
			if(nativePDUCursor.getCount() > 0 ) {
				while (nativePDUCursor.moveToNext()) {
					NgnEventMms eventMms = new NgnEventMms();
					int messageType = nativePDUCursor.getInt(nativePDUCursor.getColumnIndex("m_type"));
					eventMms.pduId = nativePDUCursor.getInt(nativePDUCursor.getColumnIndex("_id"));
					String loc = nativePDUCursor.getString(nativePDUCursor.getColumnIndex("ct_l"));
					eventMms.locked  = nativePDUCursor.getInt(nativePDUCursor.getColumnIndex("locked"));
					// The date column is multiplied by 1000, and convertGMTTimestamp is applied
					// below once the box is known. Example: a date of 1234 becomes 1234000 before
					// that conversion.
					eventMms.timestamp = (nativePDUCursor.getLong(
							nativePDUCursor.getColumnIndex("date")) * 1000L);
					eventMms.mmsSubject = nativePDUCursor.getString(nativePDUCursor.getColumnIndex("sub"));
					int size = nativePDUCursor.getInt(
							nativePDUCursor.getColumnIndex("m_size"));
					long expTime = nativePDUCursor.getLong(
							nativePDUCursor.getColumnIndex("exp"));
					String msgBox =  nativePDUCursor.getString(
							nativePDUCursor.getColumnIndex("msg_box"));
					int messageBox = Integer.parseInt(msgBox);
					Cursor pendingCursor;
					KinLog.i(TAG, "messageType :  "+ messageType +
							" eventMms.pduId : " + eventMms.pduId + " loc : " + loc + " eventMms.locked : " + eventMms.locked
							+ " eventMms.timestamp : " + eventMms.timestamp + " eventMms.mmsSubject : " + eventMms.mmsSubject
							+ " size : " + size + " expTime : " + expTime + " messageBox : " + messageBox);
					if (messageType != MESSAGE_TYPE_DELIVERY_IND) {
						switch (messageBox) {
						case 1:
							eventMms.mmsType = 2;
							/* notification or retrieve-conf in the inbox: waiting for download */
							if (messageType == 130 || messageType == 132) {
								eventMms.size = size;
								eventMms.expTime = expTime * 1000L;
								eventMms.status = 7;
								eventMms.contentUrl = loc;
							} else {
								eventMms.status = 6;
							}
							break;
						case 2:
							eventMms.mmsType = 1;
							eventMms.status = 1;
							break;
						// Box 4 starts with status 3 and looks up the pending-messages table by
						// msg_id. An err_type of 10 or more raises the status to 2, while a null
						// or empty pending cursor leaves it at 3.
						case 4:
							eventMms.status = 3;
							eventMms.mmsType = 1;
							String where = "msg_id=" + eventMms.pduId;
							pendingCursor = contentResolver.query(mmsPendingUri, null, where, null, null);
							try {
								if (pendingCursor != null) {
									if (pendingCursor.getCount() > 0) {
										pendingCursor.moveToNext();
										int err_type = pendingCursor.getInt(pendingCursor.getColumnIndex("err_type"));
										KinLog.i(TAG, "err_type : " + err_type);
										if (err_type >= 10) {
											eventMms.status = 2;
										}
									}
								}
							} finally {
								if (pendingCursor != null) {
									pendingCursor.close();
								}
							}
							break;
						case 5:
							eventMms.mmsType = 1;
							eventMms.status = 2;
							break;
						default:
							break;
						}
						eventMms.timestamp = NgnMsrpUtil.convertGMTTimestamp(eventMms.timestamp);
						eventMms.threadId = threadId;
						KinLog.i(TAG, "eventMms.threadId :  " + eventMms.threadId);

						// Every row that is not incoming passes its box-derived status and pdu id
						// to getMmsReportStatus, and the result becomes the final status.
						if (eventMms.mmsType != 2) {
							eventMms.status = IxvoliaMessagingUtil.getMmsReportStatus(eventMms.status, eventMms.pduId);
							eventMms.read = 1;
						} else {
							eventMms.read = nativePDUCursor.getInt(nativePDUCursor.getColumnIndex("read"));
							KinLog.i(TAG, "eventMms.read :  " + eventMms.read);
							if (groupSize > 1) {
								LinkedHashSet<NgnPhoneNumber> addressList;
								// All rows share the thread id passed in, so the address list is
								// fetched once, for the first incoming row, and reused for the
								// rest of the call.
								if(threadIdAddressMap.containsKey(eventMms.threadId)) {
									addressList = threadIdAddressMap.get(eventMms.threadId);
								} else {
									addressList =  IxvoliaMessagingUtil.getAddressNumber(eventMms.pduId, NgnApplication.getContext(), eventMms.mmsType, selfNumber);
									threadIdAddressMap.put(eventMms.threadId, addressList);
								}
								/* finding out the sender's number for the group MMS */
								if(addressList != null && addressList.size() > 1) {
									KinLog.i(TAG, "Group MT MMS");
									// More than one address in the cached list marks a group. The
									// sender is looked up per message, and only a non-null result
									// overrides eventMms.number.
									NgnPhoneNumber fromNgnPhoneNumber = IxvoliaMessagingUtil.getSenderAddressForMessageId(eventMms.pduId, NgnApplication.getContext(), eventMms.mmsType);
									if(eventMms.mmsType == 2 && (fromNgnPhoneNumber != null)) {
										eventMms.number = fromNgnPhoneNumber.getNumber();
									}
								}
								KinLog.i(TAG, "eventMms.number :  " + eventMms.number);
							}
						}
						eventMms.partUri = Uri.parse("content://mms/part");
						// Rows in box 3 go through every step above but are left out of the
						// result.
						if (messageBox != 3) {
							mmsEventList.add(eventMms);
						}
					}
				}
			}
		}
		KinLog.i(TAG, "Exit loadMmsInformationFromNativeDB : mmsEventList.size() : " + mmsEventList.size());
		return mmsEventList;
	}

	/**
	 * Loads the MMS with the given id from the native provider.
	 * @param mmsId native MMS id
	 * @return the event, or null if the MMS is a draft
	 */
	@Override
	public NgnEventMms loadMmsInformationFromNativeDbForMsgId(Context context, int mmsId) {
		// Scans every native MMS row and processes only the one whose _id equals mmsId. Before
		// KitKat, rows whose m_type is neither 128 nor 132 are skipped before the id test. If no
		// row matches, a fresh NgnEventMms with default fields is returned, not null.
		KinLog.i(TAG, "Enter loadMmsInformationFromNativeDbForMsgId mmsId : " + mmsId);
		NgnEventMms eventMms = new NgnEventMms();
		Cursor pendingCursor;
		ContentResolver contentResolver = context.getContentResolver();
		Uri mmsUri = Uri.parse("content://mms/");
		final Uri mmsPendingUri = Uri.parse("content://mms-sms/pending");
		// This selection is used only for the pending-table lookup in box 4.
		String where = "msg_id=" + mmsId;
		Cursor nativePDUCursor = contentResolver.query(mmsUri, null, null, null, null);

		String selfNumber = NgnApplication.selfNumberWithoutCC;
		if (selfNumber == null) {
			selfNumber = UIUtils.getSelfNumberWithoutCC();
		}
		KinLog.i(TAG, "selfNumber : " + selfNumber);
		try {
			if(nativePDUCursor != null) {
				if(nativePDUCursor.getCount() > 0 ) {
					while (nativePDUCursor.moveToNext()) {
						int messageType = nativePDUCursor.getInt(nativePDUCursor.getColumnIndex("m_type"));
						if (!UIUtils.hasKitKat()) {
							if((messageType != 128) && (messageType != 132) ) {
								continue;
							}
						}
						int tmpMmsId = nativePDUCursor.getInt(nativePDUCursor.getColumnIndex("_id"));
						KinLog.d(TAG, "message id: "+ tmpMmsId);
						if(tmpMmsId != mmsId) {
							continue;
						}
						eventMms.pduId  = tmpMmsId;
						String loc = nativePDUCursor.getString(nativePDUCursor.getColumnIndex("ct_l"));
						eventMms.locked  = nativePDUCursor.getInt(nativePDUCursor.getColumnIndex("locked"));
						long date = nativePDUCursor.getLong(nativePDUCursor.getColumnIndex("date"));
						eventMms.timestamp = date * 1000L;
						eventMms.mmsSubject = nativePDUCursor.getString(nativePDUCursor.getColumnIndex("sub"));
						int size = nativePDUCursor.getInt(nativePDUCursor.getColumnIndex("m_size"));
						long expTime = nativePDUCursor.getLong(nativePDUCursor.getColumnIndex("exp"));
						String msgBox =  nativePDUCursor.getString(nativePDUCursor.getColumnIndex("msg_box"));

						int messageBox = Integer.parseInt(msgBox);
						KinLog.i(TAG, "messageType :  "+ messageType +
								" eventMms.pduId : " + eventMms.pduId + " loc : " + loc + " eventMms.locked : " + eventMms.locked
								+ " eventMms.timestamp : " + eventMms.timestamp + " eventMms.mmsSubject : " + eventMms.mmsSubject
								+ " size : " + size + " expTime : " + expTime + " messageBox : " + messageBox);
						switch (messageBox) {
						case 1:
							eventMms.mmsType = 2;
							/* notification or retrieve-conf in the inbox: waiting for download */
							if (messageType == 130 || messageType == 132) {
								eventMms.size = size;
								eventMms.expTime = (expTime * 1000L);
								eventMms.status = 7;
								eventMms.contentUrl = loc;
								KinLog.i(TAG, "size :  "+ eventMms.size + " expTime :" +eventMms.expTime + " eventMms.contentUrl :"+loc);
							} else {
								eventMms.status = 6;
							}
							break;
						case 2:
							eventMms.mmsType = 1;
							eventMms.status = 1;
							break;
						case 4:
							eventMms.status = 3;
							eventMms.mmsType = 1;
							pendingCursor = contentResolver.query(mmsPendingUri, null, where, null, null);
							try {
								if (pendingCursor != null) {
									if (pendingCursor.getCount() > 0) {
										pendingCursor.moveToNext();
										int err_type = pendingCursor.getInt(pendingCursor
												.getColumnIndex("err_type"));
										KinLog.i(TAG, "err_type : " + err_type);
										if (err_type >= 10) {
											eventMms.status = 2;
										}
									}
								}
							} finally {
								if (pendingCursor != null) {
									pendingCursor.close();
								}
							}
							break;
						case 5:
							eventMms.mmsType = 1;
							eventMms.status = 2;
							break;
						default:
							break;
						}

						// Everything after the switch (thread id, sender, read flag and final
						// status) is set only when the address list is non-empty. One address
						// means one-to-one; more than one means a group.
						LinkedHashSet<NgnPhoneNumber> addressList = IxvoliaMessagingUtil.getAddressNumber(mmsId, context, eventMms.mmsType, selfNumber);
						int threadId;
						if(addressList.size() >= 1) {
							int threadIdIndex = nativePDUCursor.getColumnIndex("thread_id");
							threadId = nativePDUCursor.getInt(threadIdIndex);
							KinLog.i(TAG,"threadId :  "+threadId);
							eventMms.threadId = threadId;
							if(addressList.size() > 1) {
								KinLog.i(TAG, "Group MMS");
								eventMms.isGroupMMS = 1;
								NgnPhoneNumber fromNgnPhoneNumber = IxvoliaMessagingUtil.getSenderAddressForMessageId(mmsId, context, eventMms.mmsType);
								if(eventMms.mmsType == 2 && (fromNgnPhoneNumber != null)) {
									eventMms.number = fromNgnPhoneNumber.getNumber();
								}
							} else if (addressList.size() > 0) {
								// This uses mThreadIdAddressMap from a prior rebuild when one
								// exists. For a single recipient, the number from the thread map
								// is preferred over the one found in the PDU addresses.
								HashMap<Integer, String> threadMap = mThreadIdAddressMap;
								eventMms.number = (threadMap != null) ? threadMap.get(eventMms.threadId) : null;
								if (eventMms.number == null) {
									eventMms.number = addressList.iterator().next().getNumber();
								}
								eventMms.isGroupMMS = 0;
								eventMms.groupId = -1;
							} else {
								KinLog.w(TAG,"addressList size is zero!");
							}
							KinLog.i(TAG, "eventMms.number :  " + eventMms.number);

							if (eventMms.mmsType != 2) {
								eventMms.status = IxvoliaMessagingUtil.getMmsReportStatus(eventMms.status, mmsId);
								eventMms.read = 1;
							} else {
								int readIndex = nativePDUCursor.getColumnIndex("read");
								eventMms.read = nativePDUCursor.getInt(readIndex);
								KinLog.v(TAG, "eventMms.read :  " + eventMms.read);
							}
							eventMms.partUri = Uri.parse("content://mms/part");
							// The box 3 check comes after all fields are filled, so the address
							// and report lookups above still run for drafts.
							if(messageBox == 3) {
								return null;
							}
						}
					}
				}
			}
		} finally {
			if (nativePDUCursor != null) {
				nativePDUCursor.close();
			}			
		}
		KinLog.i(TAG, "Exit getMmsInformationForMsgId");
		return eventMms;
	}

	/**
	 * Takes the lowest queued WiFi event id and loads that native SMS row. Returns null when the
	 * WiFi table has no status-64 row, and also when the SMS row no longer exists. It only reads;
	 * it does not change the queued status.
	 */
	public static NgnEventSMS getNextPendingSmsFromNativeDB() {
		KinLog.i(TAG, "Enter getNextPendingSmsFromNativeDB ");
		NgnEventSMS eventSMS = null;
		StringBuffer whereBuffer = new StringBuffer();
		int msgId = getNextPendingMsgIdFromWifiEvents();
		if (msgId != -1) {
			whereBuffer.append("_id = " + msgId);
		} else {
			KinLog.i(TAG, "No Pending Wifi SMS to be sent ");
			return null;
		}
		Cursor nativeSMSCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://sms/"),
				null, whereBuffer.toString(), null, null);
		if(nativeSMSCursor != null) {
			try {
				if (nativeSMSCursor.getCount() > 0) {
					if (nativeSMSCursor.moveToNext()) {
						eventSMS =  IxvoliaMessagingUtil.getSMSEvents(nativeSMSCursor);
					}
				}
			}
			finally {
				if (nativeSMSCursor != null) {
					nativeSMSCursor.close();
				}
			}
		}
		KinLog.i(TAG, "Exit getNextPendingSmsFromNativeDB ");
		return eventSMS;
	}

	/**
	 * For SMS types 1 and 10, the mapping table decides the scope. If msg_id has mapped rows,
	 * every mapped native SMS is updated, and this includes the parent because its own id is the
	 * first mapped entry. Otherwise only eventId is updated. Type 3 updates the single MMS row,
	 * and any other type changes nothing.
	 */
	@Override
	public void lockUnlockEventFromNative(int eventId, int eventType, boolean isLocked) {
		KinLog.i(TAG, "lockUnlockEventFromNative : eventId : " + eventId + " eventType : " + eventType + " isLocked : " + isLocked);
		ContentValues values = new ContentValues();
		ContentValues valuesNative  = new ContentValues();
		switch(eventType) {
		case 1:
		case 10:
			valuesNative.put("locked", (isLocked ? 0 : 1));
			Cursor mapMsgIdCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.SmsMessageIdMapping.CONTENT_URI, null, 
					"msg_id = ?" , new String[] {eventId+""}, null);
			try {
				if (mapMsgIdCursor != null && mapMsgIdCursor.getCount() > 0) {
					KinLog.i(TAG, "Broadcast SMS Lock/Unlock");
					String mappedMsgId;
					int rowUpdateNativeLock;
					while (mapMsgIdCursor.moveToNext()) {
						mappedMsgId = mapMsgIdCursor.getString(mapMsgIdCursor.getColumnIndex("map_messageid"));
						KinLog.d(TAG, "updateNativeApplicationsForLockUnlock mappedMsgId : "  + mappedMsgId);					
						rowUpdateNativeLock = NgnApplication.getContext().getContentResolver().update(Uri.parse("content://sms/"),
								valuesNative, "_id = ?",	new String[] {mappedMsgId +""});
						KinLog.d(TAG, "updateNativeApplicationsForLockUnlock rowUpdateNativeLock: "  + rowUpdateNativeLock);
					}
				} else {
					KinLog.i(TAG, "Single SMS Lock/Unlock");
					//update in native db
					NgnApplication.getContext().getContentResolver().update(Uri.parse("content://sms/"),
							valuesNative, "_id = ?", new String[] {eventId +""});
				}
			}  finally {
				if (mapMsgIdCursor != null) {
					mapMsgIdCursor.close();
				}
			}
			break;
		case 3:
			valuesNative.put("locked", (isLocked ? 0 : 1));
			NgnApplication.getContext().getContentResolver().update(Uri.parse("content://mms/"),
					valuesNative, "_id = ?", new String[] {eventId +""});
			break;
		}
	}

	/**
	 * Deletes an event from the native store by type, handling SMS sets through the mapping table.
	 * It then broadcasts a notification update in every case, including unknown types.
	 */
	@Override
	public void deleteEventFromNative(int eventId, int eventType) {
		KinLog.i(TAG, "deleteEventFromNative : eventId : " + eventId + " eventType : " + eventType);
		switch(eventType) {
		case 1:
		case 10:
			ArrayList<String> msgIdsToDelete = new ArrayList<String>();
			Cursor mapMsgIdCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.SmsMessageIdMapping.CONTENT_URI,
					null, "msg_id = ?" , new String[] {eventId+""}, null);
			try {
				// For a mapped SMS set, the mapping rows are read, then deleted, and then all
				// mapped native rows are removed in one statement. The parent's own id is among
				// the mapped ids.
				if (mapMsgIdCursor != null && mapMsgIdCursor.getCount() > 0) {
					KinLog.i(TAG, "Broadcast SMS delete");
					while (mapMsgIdCursor.moveToNext()) {
						String mappedMsgId = mapMsgIdCursor.getString(mapMsgIdCursor.getColumnIndex("map_messageid"));
						KinLog.d(TAG, "deleteGroupEventFromDB mappedMsgId : "  + mappedMsgId);
						msgIdsToDelete.add(mappedMsgId);
					}

					final int rowDeletedMappedMsg = NgnApplication.getContext().getContentResolver().delete
							(ProviderConstants.SmsMessageIdMapping.CONTENT_URI, "msg_id = ?" , 
									new String[] {eventId+""});
					KinLog.d(TAG, "deleteGroupEventFromDB rowDeletedMappedMsg : "  + rowDeletedMappedMsg);

					// Builds an OR list with one placeholder per id. Example: ids 11 and 12 give
					// "(_id = ? OR _id = ?)" with args ["11", "12"]. msgIdCnt counts down so that
					// no trailing OR is written.
					StringBuffer msgIdsWhere = new StringBuffer();
					int msgIdCnt = msgIdsToDelete.size();
					String[] whereArgs = new String[msgIdCnt];
					int i = 0;
					for (String msgIdDelete : msgIdsToDelete) {
						if (msgIdsWhere.length() == 0) {
							msgIdsWhere.append("(");
						}
						msgIdsWhere.append("_id").append(" = ?");
						whereArgs[i++] = msgIdDelete;
						msgIdCnt--;
						if (msgIdCnt > 0) msgIdsWhere.append(" OR ");
					}

					if (msgIdsWhere.length() > 0) {
						msgIdsWhere.append(")");
					}

					int rowDeletedNativeMsg = NgnApplication.getContext().getContentResolver().delete(Uri.parse("content://sms/"),
							msgIdsWhere.toString(), whereArgs );
					KinLog.d(TAG, "deleteGroupEventFromNativeDB rowDeletedNativeMsg : "  + rowDeletedNativeMsg);					
				} else {
					KinLog.i(TAG, "Single SMS delete");
					Uri mDeleteSMSUri = ContentUris.withAppendedId(Uri.parse("content://sms/"), eventId);
					NgnApplication.getContext().getContentResolver().delete(mDeleteSMSUri, null, null);
				}
			} finally {
				if (mapMsgIdCursor != null) {
					mapMsgIdCursor.close();
				}
			}
			break;
		case 3:
			Uri mDeleteMMSUri = ContentUris.withAppendedId(Uri.parse("content://mms/"), eventId);
			NgnApplication.getContext().getContentResolver().delete(mDeleteMMSUri, null, null);
			break;
		}
		IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, false);
	}

	/**
	 * Deletes every native SMS and MMS row of the thread and returns true if at least one row was
	 * removed. The notification broadcast is sent even when nothing was deleted. Thread ids of 0
	 * or less do nothing and return false.
	 */
	@Override
	public boolean eraseHistoryFromNative(int threadId) {
		KinLog.i(TAG, "eraseHistoryFromNative :  threadId : " +  threadId);
		boolean result = false;
		if (threadId > 0) {
			//Delete from Native DB
			int numSms = NgnApplication.getContext().getContentResolver().delete(Uri.parse("content://sms/"),"thread_id = " + threadId, null);
			int numMms = NgnApplication.getContext().getContentResolver().delete(Uri.parse("content://mms/"),"thread_id = " + threadId, null);
			IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, false);
			if (numSms > 0 || numMms > 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Same as eraseHistoryFromNative, but it also removes the thread's rows from the SMS
	 * message-id mapping table. The result counts only native SMS and MMS deletions.
	 */
	@Override
	public boolean eraseGroupHistoryFromNative(int threadId) {
		KinLog.i(TAG, "eraseHistoryFromNative :  threadId : " +  threadId);
		boolean result = false;
		if (threadId > 0) {
			//Delete from Native DB
			int numSms = NgnApplication.getContext().getContentResolver().delete(Uri.parse("content://sms/"),"thread_id = " + threadId, null);
			int numMms = NgnApplication.getContext().getContentResolver().delete(Uri.parse("content://mms/"),"thread_id = " + threadId, null);
			NgnApplication.getContext().getContentResolver().delete(ProviderConstants.SmsMessageIdMapping.CONTENT_URI,"thread_id = " + threadId, null);
			IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, false);
			if (numSms > 0 || numMms > 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Resolves the thread much as loadConversationDetail does. Then, for each kind, it checks for
	 * any unread row and, if one exists, sets read to 1 on every row of the thread. The contact
	 * number is resolved even when threadId is given, though it is used only when threadId is 0 or
	 * less.
	 */
	@Override
	public void markMessagesAsRead (int contactId, String number, int threadId) {
		KinLog.i(TAG, "markMessagesRead : contactId : " + contactId + " number : " + number + " threadId : " + threadId);
		String contactNumber = null;
		int conversationThreadId;
		if (contactId > 0) {
			NgnContact contact = NgnEngine.getInstance().getContactService().getContactById(contactId);
			List<NgnPhoneNumber> numberList = null;
			if (contact != null) {
				numberList = contact.getPhoneNumbers();
			}
			if (numberList == null) {
				KinLog.d(TAG, "numberlist is null");
			} else if (numberList.size() < 1) {
			} else {
				KinLog.d(TAG, "numberList.size : " + numberList.size());
				contactNumber = numberList.get(0).getNumber();
			}
		} else {
			contactNumber = number;
		}
		KinLog.i(TAG, "contactNumber : " + contactNumber);
		if (threadId > 0) {
			conversationThreadId = threadId;
		} else {
			LinkedHashSet<NgnPhoneNumber> recipients = new LinkedHashSet<NgnPhoneNumber>();
			recipients.add(new NgnPhoneNumber(contactNumber));		
			conversationThreadId = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(), recipients);
		}
		KinLog.i(TAG, "conversationThreadId : " + conversationThreadId);

		if(conversationThreadId > 0) {
			String whereClause = "read = ? AND "
					+ "thread_id = ? ";

			Cursor nativeSMSCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://sms/"),	null,
					whereClause, new String[] { "0", conversationThreadId + "" }, null);
			Cursor nativePDUCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://mms/"),	null,
					whereClause, new String[] { "0", conversationThreadId + "" }, null);

			ContentValues values = new ContentValues();
			values.put("read", 1);

			try {
				if(nativeSMSCursor != null && nativeSMSCursor.getCount() > 0) {
					// The update matches every row of the thread, not only the unread rows found
					// by the query above.
					NgnApplication.getContext().getContentResolver().update(Uri.parse("content://sms/"), values, "thread_id = " + conversationThreadId, null);
				} else {
					KinLog.i(TAG, "no unread sms ");
				}
			}
			finally {
				if (nativeSMSCursor != null) {
					nativeSMSCursor.close();
				}
			}
			//MMS
			try {
				if(nativePDUCursor != null && nativePDUCursor.getCount() > 0) {
					NgnApplication.getContext().getContentResolver().update(Uri.parse("content://mms/"), values, "thread_id = " + conversationThreadId, null);
				} else {
					KinLog.i(TAG, "no unread mms");
				}
			} finally {
				if (nativePDUCursor != null) {
					nativePDUCursor.close();
				}
			}
		} else {
			KinLog.i(TAG, "Invalid thread Id..");
		}
	}

	/**
	 * Group counterpart of markMessagesAsRead. The thread comes from the member list when threadId
	 * is 0 or less. A notification update is broadcast at the end, even for an invalid thread.
	 */
	@Override
	public void markGroupMessagesAsRead(ArrayList<NgnPhoneNumber> memberList, int threadId) {
		KinLog.i(TAG, "markGroupMessagesRead : threadId : " + threadId);

		if(threadId <= 0) {
			KinLog.i(TAG , "Thread ID is invalid read from Native");
			LinkedHashSet<NgnPhoneNumber> recipients = new LinkedHashSet<NgnPhoneNumber>(memberList);
			threadId = IxvoliaMessagingUtil.getOrCreateThreadId(NgnApplication.getContext(), recipients);
		}

		ContentValues values = new ContentValues();
		values.put("read", 1);

		if(threadId > 0) {
			String whereClause = "read = ? AND "
					+ "thread_id = ? ";
			Cursor nativeSMSCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://sms/"),	null,
					whereClause, new String[] { "0", threadId + "" }, null);
			Cursor nativePDUCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://mms/"),	null,
					whereClause, new String[] { "0", threadId + "" }, null);

			try {
				if(nativeSMSCursor != null && nativeSMSCursor.getCount() > 0) {
					NgnApplication.getContext().getContentResolver().update(Uri.parse("content://sms/"), values, "thread_id"
							+ " = " + threadId, null);
				} else {
					KinLog.i(TAG, "no unread sms ");
				}
			}
			finally {
				if (nativeSMSCursor != null) {
					nativeSMSCursor.close();
				}
			}
			//MMS
			try {
				if(nativePDUCursor != null && nativePDUCursor.getCount() > 0) {
					NgnApplication.getContext().getContentResolver().update(Uri.parse("content://mms/"), values,
							"thread_id = " + threadId, null);
				} else {
					KinLog.i(TAG, "no unread mms");
				}
			} finally {
				if (nativePDUCursor != null) {
					nativePDUCursor.close();
				}
			}
		} else {
			KinLog.i(TAG, "Invalid thread Id..");
		}
		IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, false);
	}

	/**
	 * Adds the row count of unread native SMS to the row count of unread MMS. A null or empty
	 * cursor contributes 0.
	 */
	@Override
	public int getTotalUnreadMessageCount() {
		KinLog.i(TAG, "getTotalUnreadMessageCount");
		int totoalUnreadMessageCount = 0;
		//SMS
		Cursor nativeSMSCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://sms/"),	null, "read = ?",
				new String[] { "0" }, null);
		try {
			if (nativeSMSCursor != null && nativeSMSCursor.getCount() > 0) {
				totoalUnreadMessageCount =  nativeSMSCursor.getCount();
			}
		} finally {
			if (nativeSMSCursor != null) {
				nativeSMSCursor.close();
			}
		}

		Cursor nativeMMSCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://mms/"),	null, "read = ?",
				new String[] { "0" }, null);
		try {
			if (nativeMMSCursor != null && nativeMMSCursor.getCount() > 0) {
				totoalUnreadMessageCount +=  nativeMMSCursor.getCount();
			}
		} finally {
			if (nativeMMSCursor != null) {
				nativeMMSCursor.close();
			}
		}
		KinLog.i(TAG, "totoalUnreadCount : " + totoalUnreadMessageCount);
		return totoalUnreadMessageCount;
	}

	/**
	 * True when the WiFi-events table holds any row with status 32 or 64. The query goes through
	 * the application context.
	 */
	public static boolean isMessageInSendingState(Context context) {
		KinLog.d(TAG, "Enter isMessageInSendingState");
		boolean msgOrigin = false;
		StringBuffer whereBuffer = new StringBuffer();
		whereBuffer.append("(status = 32 OR status = 64)");		
		Cursor wifiEventCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.WifiEvents.CONTENT_URI,
				null, whereBuffer.toString(), null, null);
		try {
			if(wifiEventCursor != null && wifiEventCursor.getCount() > 0) {
				KinLog.d(TAG, "isMessageInSendingState :  True");
				msgOrigin = true;
			} else {
				KinLog.d(TAG, "isMessageInSendingState :  false");
			}
		} finally {
			if (wifiEventCursor != null) {
				wifiEventCursor.close();
			}
		}
		return msgOrigin;
	}

	/**
	 * Returns the event_id of the first status-32 WiFi event the provider returns, or -1 when
	 * there is none. No sort order is given, so with several such rows the result follows the
	 * provider's order.
	 */
	public static int getMsgIdOfSendingMessage(Context context) {
		int msgId = -1;
		KinLog.d(TAG, "Enter getMsgIDForSendingMessage");
		StringBuffer whereBuffer = new StringBuffer();
		whereBuffer.append("(status = 32)");		
		Cursor wifiEventCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.WifiEvents.CONTENT_URI,
				null, whereBuffer.toString(), null, null);
		try {
			if(wifiEventCursor != null && wifiEventCursor.getCount() > 0) {
				KinLog.d(TAG, "Message in Sending State Exists ");
				if (wifiEventCursor.moveToNext()) {
					msgId  =  wifiEventCursor.getInt(wifiEventCursor.getColumnIndex("event_id"));
				} 
			} else {
				KinLog.d(TAG, "Message in Sending State Does not Exist");
			}
		} finally {
			if (wifiEventCursor != null) {
				wifiEventCursor.close();				
			}
		}
		return msgId;
	}

	/**
	 * Fails every queued or in-flight WiFi message. getAllUnSentmessages collects the status 32
	 * and 64 event ids and, as a side effect, sets them to 128 in the WiFi table. The matching
	 * native SMS rows are then updated to type 5 and status 128, each member of the cached WiFi
	 * group send is reported as failed, the cache is cleared, and one update broadcast goes out
	 * for the first matching address. With no unsent ids, nothing changes.
	 */
	public static void markAllOutboxSmsAsFailed() {			
		KinLog.i(TAG, " Enter markAllOutboxSmsAsFailed");
		String number = null;		
		StringBuffer buff = new StringBuffer();
		StringBuffer whereBuffer = new StringBuffer();
		whereBuffer.append("(status = 32 OR status = 64)");

		final ArrayList<Integer> unsentWifiMsgIds = getAllUnSentmessages();
		if(!unsentWifiMsgIds.isEmpty()) {
			// Example: ids 5 and 7 build "_id IN  ( 5, 7,". The trailing comma is deleted and " )
			// " appended, giving "(status = 32 OR status = 64) AND _id IN  ( 5, 7 ) ".
			buff.append("_id IN  (");        	
			for(Integer id : unsentWifiMsgIds)
			{
				buff.append(" " +id+ ",");
			}
			KinLog.i(TAG, " markAllOutboxSmsAsFailed " + buff.toString());
			buff.deleteCharAt(buff.length() - 1 );
			buff.append(" ) ");        

			whereBuffer.append(" AND ");
			whereBuffer.append(buff);
			KinLog.i(TAG, "  markAllOutboxSmsAsFailed whereBuff "+ whereBuffer.toString());

			Cursor nativeSMSCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://sms/"), null,
					whereBuffer.toString(), null, null);
			try {
				// Only the first matching row's address is kept, so a single error broadcast is
				// sent even when several numbers fail.
				if (nativeSMSCursor != null && nativeSMSCursor.getCount() > 0) {
					nativeSMSCursor.moveToNext();
					number = nativeSMSCursor.getString(nativeSMSCursor.getColumnIndex("address"));
				} 
			} finally {
				if (nativeSMSCursor != null) { 
					nativeSMSCursor.close();
				}				
			}

			final ContentValues values = new ContentValues(); 
			values.put("type", 5);
			values.put("status", 128);
			Uri uri = Uri.parse("content://sms/");
			NgnApplication.getContext().getContentResolver().update(uri, values, whereBuffer.toString(), null);

			if(SendSMSMessage.wifiGroupCache != null) {
				Iterator<NgnPhoneNumber> memberIterator =  SendSMSMessage.wifiGroupCache.memberList.iterator();
				KinLog.i(TAG, "  markAllOutboxSmsAsFailed member size is "+ SendSMSMessage.wifiGroupCache.memberList.size());
				while(memberIterator.hasNext()) {
					NgnPhoneNumber ngnphonenumber = memberIterator.next();
					KinLog.i(TAG, "  markAllOutboxSmsAsFailed for the member "+ngnphonenumber.getNumber());
					SendSMSMessage.updateBroadcastWiFiSmsAsFailed(SendSMSMessage.wifiGroupCache.msgId,SendSMSMessage.wifiGroupCache.groupId, ngnphonenumber.getNumber(), SendSMSMessage.wifiGroupCache.messageText);
					// Members are removed as they are reported, and the cache is nulled right
					// after, so a repeated call skips this block.
					memberIterator.remove();   //removing the elements from iterator
				}
			}
			SendSMSMessage.wifiGroupCache = null ;

			if (number != null) {
				IxvoliaMessagingUtil.sendMessageUpdateBroadcast(number, "error");
			}
			return ;
		}	
		KinLog.i(TAG, " Exit markAllOutboxSmsAsFailed unsentWifiMsgIds is Empty");

	}

	//to get the address for a give list of recipientIds
	private LinkedHashSet<NgnPhoneNumber> getAddressesForRecipients(String recipientIds) {
		// Resolves each space-separated recipient id with its own provider query instead of
		// mRecipientIdAddressMap, so it does not depend on a rebuild having filled that map. Ids
		// that are not numbers are logged and skipped, which leaves a smaller set.
		String[] recipients = recipientIds.split(" ");                
		LinkedHashSet<NgnPhoneNumber> canonicalAdressList  = new LinkedHashSet<NgnPhoneNumber>();			
		for (String recipientId : recipients) {
			try {
				String canonicalAddress = getAddressFromRecipientId(recipientId);
				canonicalAdressList.add(new NgnPhoneNumber(ProviderUtil.getNormalizedNumber(canonicalAddress)));
			} catch(NumberFormatException e) {
				KinLog.w(TAG, "createMessageEventMap: invalid recipientId: "+recipientId);
			}
		}
		return canonicalAdressList;
	}

	/**
	 * Builds one NgnUnreadEventInfo per native thread whose read flag is 0. The count comes from
	 * the unread column when it is known, and is otherwise 1 per thread. Entries whose snippet is
	 * the CS-procedure self message are dropped. More than one address makes a group entry that
	 * carries the member list and contactId -1.
	 */
	@Override
	public ArrayList<NgnUnreadEventInfo> getUnreadMessageInfo() {
		KinLog.i(TAG, "getUnreadMessageInfo");
		NgnUnreadEventInfo unreadInfo;
		ArrayList<NgnUnreadEventInfo> unreadMessageInfo  = new ArrayList<NgnUnreadEventInfo>();
		Cursor threadCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"),
				null, "read = 0", null, null);
		long timeStamp;
		int threadId;
		String recipients, snippet, number;
		try {
			if (threadCursor != null && threadCursor.getCount() > 0) {
				int readColumnIndex = threadCursor.getColumnIndex("read");
				KinLog.d(TAG, "Total message Count : " + threadCursor.getCount());
				while (threadCursor.moveToNext()) {
					unreadInfo = new NgnUnreadEventInfo();
					timeStamp = threadCursor.getLong(threadCursor.getColumnIndex("date"));
					threadId = threadCursor.getInt(threadCursor.getColumnIndex("_id"));
					snippet = threadCursor.getString(threadCursor.getColumnIndex("snippet"));
					recipients = threadCursor.getString(threadCursor.getColumnIndex("recipient_ids"));
					if(unreadColumnName != null) {
						unreadInfo.eventCount = threadCursor.getInt(threadCursor.getColumnIndex(unreadColumnName));
					} else {
						KinLog.i(TAG, "unreadCount Column does not exists! So reading from read column if exists!");
						if (readColumnIndex > -1) {
							unreadInfo.eventCount = 1;
						} else {
							KinLog.i(TAG, "read column does not exists!");
						}
					}

					// A null or empty snippet, or one containing the text-part path, gives
					// eventType 3 with an empty snippet; any other snippet gives eventType 1.
					// Example: "hello" gives type 1 with that text, and "" gives type 3.
					if ((snippet == null) || (snippet != null && (snippet.isEmpty() || snippet.contains("part/text/plain")))) {
						unreadInfo.eventType = 3;
						unreadInfo.snippet = "";
					} else {
						unreadInfo.eventType = 1;
						unreadInfo.snippet = snippet;
					}

					if (unreadInfo.snippet.equalsIgnoreCase(SendSMSMessage.selfMesForCSProcedure)) {
						KinLog.i(TAG, "getUnreadMessageInfo discarding as it is Self SMS for CS Procedure!");
						continue;
					}

					LinkedHashSet<NgnPhoneNumber> addressList = getAddressesForRecipients(recipients);
					number = null;
					if (addressList != null && addressList.size() > 1) {
						KinLog.i(TAG, "Group SMS");
						unreadInfo.memberList = addressList;
						unreadInfo.isGroupMessage = 1;
						unreadInfo.contactId = -1;
					} else if (addressList != null && addressList.size() > 0) {
						NgnPhoneNumber ngnPhoneNumber =  addressList.iterator().next();
						if (ngnPhoneNumber != null) {
							HashMap<NgnPhoneNumber, List<Integer>> numberContactMap = null;
							INgnContactService contactService = NgnEngine.getInstance().getContactService();
							if (!contactService.isLoading()) {
								numberContactMap = contactService.getNumberContactMap();
							}
							List<Integer> contactIds = null;
							if (numberContactMap != null) {
								contactIds = numberContactMap.get(ngnPhoneNumber);
							}
							// A number that maps to exactly one contact takes that contact's id
							// and the thread's stored address. A number shared by several contacts
							// keeps the raw number and contactId -1. An unknown number keeps the
							// raw number, and contactId stays as constructed.
							if (contactIds != null) {
								NgnContact ngnContact = mContactService.getContactById(contactIds.iterator().next());
								if (contactIds.size() == 1) {
									unreadInfo.contactId = ngnContact.getId();
									number = getAddressFromThreadIdAddressMap(threadId);
								} else {
									number = ngnPhoneNumber.getNumber();
									unreadInfo.contactId  = -1;
								}
							} else {
								number = ngnPhoneNumber.getNumber();
							}
						}
						unreadInfo.isGroupMessage = 0;
					} else {
						// With no resolvable recipient, the number falls back to the address
						// recorded for the thread during the last rebuild.
						number = mThreadIdAddressMap.get(threadId);
						unreadInfo.isGroupMessage = 0;
					}
					unreadInfo.threadId = threadId;
					unreadInfo.timestamp = timeStamp;
					unreadInfo.number = number;
					KinLog.i(TAG, "unreadInfo.number : " + unreadInfo.number);
					KinLog.d(TAG, "unreadInfo. eventCount : " + unreadInfo.eventCount);
					unreadMessageInfo.add(unreadInfo);
				}
			} else {
				KinLog.i(TAG, "no unread event");
			}
		} finally {
			if (threadCursor != null) {
				threadCursor.close();
			}
		}

		// The total is only logged; the returned list carries the per-thread counts.
		int total = 0;
		for(NgnUnreadEventInfo info:unreadMessageInfo) {
			KinLog.d(TAG, "Number : " + info.number);
			KinLog.d(TAG, "members : " + info.memberList);
			KinLog.d(TAG, "contact id : " + info.contactId);
			KinLog.d(TAG, "eventtype : " + info.eventType);
			KinLog.d(TAG, "count : "+ info.eventCount);
			KinLog.d(TAG, "threadId : " + info.threadId);
			KinLog.d(TAG, "snippet: " + info.snippet);
			KinLog.d(TAG, "isGroupMessage : " + info.isGroupMessage);
			total =  total + info.eventCount;
		}
		KinLog.d(TAG, "Total notification count: " + total);

		KinLog.d(TAG, "Exit getListOfUnreadEvents unreadInfoList size: " + unreadMessageInfo.size());
		return unreadMessageInfo;
	}

	/**
	 * Maps every canonical-address _id to its normalized number. An empty or null cursor yields an
	 * empty map, never null.
	 */
	private HashMap<Integer, String> getCanonicalAdressMap() {
		KinLog.i(TAG, "Enter getCanonicalAdressMap");
		HashMap<Integer, String> canonicalAddressMap = new HashMap<Integer, String>();
		Cursor canonicalAddressCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://mms-sms/canonical-addresses"),
				null, null, null, null);
		try {
			if(canonicalAddressCursor != null && canonicalAddressCursor.getCount() > 0) {
				while (canonicalAddressCursor.moveToNext()) {
					int recipientId = canonicalAddressCursor.getInt(canonicalAddressCursor.getColumnIndex("_id"));
					String number = canonicalAddressCursor.getString(canonicalAddressCursor.getColumnIndex("address"));
					String normalizedNumber = ProviderUtil.getNormalizedNumber(number);
					KinLog.d(TAG, "recipientId: " + recipientId  + " number: " + number + " normalizedNumber : " + normalizedNumber);
					canonicalAddressMap.put(recipientId, normalizedNumber);
				}
			}
		} finally {
			if (canonicalAddressCursor != null) {
				canonicalAddressCursor.close();
			}
		}
		KinLog.i(TAG, "Exit getCanonicalAdressMap");
		return canonicalAddressMap;
	}

	/**
	 * Returns null for ids of 0 or less, while the map is null, and for threads the map does not
	 * hold, which includes group threads and threads that no rebuild has seen.
	 */
	@Override
	public String getAddressFromThreadIdAddressMap (int threadId) {
		KinLog.i(TAG, "getAddressFromThreadIdAddressMap : threadId : " + threadId);
		String address = null;
		if (threadId <= 0) {
			KinLog.w(TAG, "Invalid Thread Id");
			return null;
		}
		HashMap<Integer, String> threadMap = mThreadIdAddressMap;
		address = (threadMap != null) ? threadMap.get(threadId) : null;
		return address;
	}

	/**
	 * Ids of 0 or less return null before the map is read.
	 */
	@Override
	public String getAddressFromCanonicalAddressMap (int recipientId) {
		KinLog.i(TAG, "getAddressFromCanonicalAddressMap : recipientId : " + recipientId);
		String address = null;
		if (recipientId <= 0) {
			KinLog.w(TAG, "Invalid Recipient Id");
			return null;
		}
		address = mRecipientIdAddressMap.get(recipientId);
		return address;
	}

	/**
	 * Queries the canonical-address row for one id and returns its first column, or null when no
	 * row exists. Integer.parseInt throws NumberFormatException for an id that is not a number,
	 * and the caller catches it.
	 */
	private String getAddressFromRecipientId(String recipientId) {
		KinLog.i(TAG, "getAddressFromRecipientId : recipientId : " + recipientId);
		Cursor canonicalAddressCursor = NgnApplication.getContext().getContentResolver().query(
				ContentUris.withAppendedId(Uri.parse("content://mms-sms/canonical-address"), Integer.parseInt(recipientId)),
				null, null, null, null);
		try {
			if (canonicalAddressCursor != null) {
				if (canonicalAddressCursor.moveToFirst()) {
					String address = canonicalAddressCursor.getString(0);
					return address;
				}
			}
		} finally {
			if (canonicalAddressCursor != null) {
				canonicalAddressCursor.close();
			}
		}
		return null;
	}

	/**
	 * Stores each completed group SMS set in the mapping table, one row per mapped id, with the
	 * parent id in msg_id. Before each insert it counts the parent's existing rows, and a count
	 * equal to groupSize stops work on that parent. Example with groupSize 3: the first load finds
	 * 0, 1 and 2 rows in turn and inserts three, and later loads find 3 and stop at once. A null
	 * cursor also stops that parent, and an id already stored under any parent is not inserted
	 * again.
	 */
	@Override
	public void insertGrpMsgInSmsMessageIdMappingTable(HashMap<Integer, ArrayList<MappedMessageId>> mMsgIdMapList, int groupSize) {
		KinLog.d(TAG, "Enter insertIntoSmsMessageIdMappingTable");
		Cursor mapMsgIdCursor = null;
		if(mMsgIdMapList != null && mMsgIdMapList.size() > 0) {
			for (Integer parentMsgId : mMsgIdMapList.keySet()) {
				KinLog.d(TAG, "loadnewSms final parentMsgId : " + parentMsgId);
				ArrayList<MappedMessageId> mappingMsgId = mMsgIdMapList.get(parentMsgId);
				if(mappingMsgId != null && mappingMsgId.size() > 0) {
					int tempThreadId = mappingMsgId.get(0).threadId;
					KinLog.d(TAG, "Inside mMsgIdMapList  tempThreadId : " + tempThreadId);
					int grpSize = groupSize;
					KinLog.d(TAG, "Inside mMsgIdMapList  grpSize : " + grpSize);
					for(MappedMessageId mappedMsgId : mappingMsgId) {
						try {
							mapMsgIdCursor  = NgnApplication.getContext().getContentResolver().query(ProviderConstants.SmsMessageIdMapping.CONTENT_URI, null,
									"msg_id = ?" , new String[] {parentMsgId +""}, null);
							int mapTableGrpSize = -1;
							if(mapMsgIdCursor != null) {
								mapTableGrpSize = mapMsgIdCursor.getCount();
								KinLog.d(TAG, "mapMsgIdCursor is not null mapTableGrpSize: " + mapTableGrpSize);
							}
							if ((mapTableGrpSize != -1) && (mapTableGrpSize != grpSize)) {
								KinLog.d(TAG, "INSERT INTO SmsMessageIdMapping Table mappedMsgId.mMsgId : " + mappedMsgId.mMsgId);
								if(!IxvoliaMessagingUtil.isMessageIdExistsInMappingTable(mappedMsgId.mMsgId)) {
									final ContentValues values = new ContentValues(); 
									values.put("msg_id", parentMsgId);
									values.put("map_messageid", mappedMsgId.mMsgId);
									values.put("_contactnumber", mappedMsgId.mNumber);
									values.put("thread_id", mappedMsgId.threadId);
									values.put("_state", mappedMsgId.mStatus);
									final Uri uri = NgnApplication.getContext().getContentResolver().insert(ProviderConstants.SmsMessageIdMapping.CONTENT_URI, values);
									int mappedsmsId = Integer.parseInt(uri.getLastPathSegment());
									KinLog.d(TAG, "mappedsmsId value: "+mappedsmsId);
								} else {
									KinLog.d(TAG, "CHK mappedMsgId.mMsgId  already exists in SmsMessageIdMapping table");
								}
							} else {
								KinLog.d(TAG, "Mapped Group Messages already exists in SmsMessageIdMapping table.Skip the entry");
								break;
							}
						} finally {
							if (mapMsgIdCursor != null) {
								mapMsgIdCursor.close();
								mapMsgIdCursor = null;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Updates the state of a single member message, matched by map_messageid, and leaves the
	 * parent key untouched.
	 */
	@Override
	public void updateSMSStatusInMsgIdMapTable(int msgId, int state) {
		KinLog.i(TAG, "updateSMSStatusInMsgIdMapTable : msgId : " + msgId + " state : " + state);
		final ContentValues values = new ContentValues();
		values.put("_state", state);
		NgnApplication.getContext().getContentResolver().update(ProviderConstants.SmsMessageIdMapping.CONTENT_URI,
				values, "map_messageid = ?" , new String[] {msgId +""});
	}

	/**
	 * Writes a native SMS row whose body is BROADCAST_FAILED_MESSAGE followed by the number, in
	 * the thread of msgId. loadSMSInformationFromNativeDB recognizes this body and keeps such rows
	 * out of group sets. The row is marked read only when UIUtils.isNumberFromVisibleCdv returns
	 * true for the number.
	 */
	@Override
	public void insertBroadcastMessageAsFailedInNative(String number, int msgId) {
		KinLog.i(TAG, "insertBroadcastMessageAsFailedInNative : number : " + number + " msgId : " + msgId);
		ContentValues values = new ContentValues();
		values.put("address", number);
		values.put("date", String.valueOf(System.currentTimeMillis()));
		boolean isNumberFromVisibleCdv = UIUtils.isNumberFromVisibleCdv(number);
		if (isNumberFromVisibleCdv) {
			values.put("read", "1");
		} else {
			values.put("read", "0");
		}
		values.put("body", BROADCAST_FAILED_MESSAGE  + number);
		values.put("type", 1);
		values.put("status", 128);
		int threadId = IxvoliaMessagingUtil.getThreadIdFromMsgId(msgId);
		KinLog.i(TAG, "threadId : " + threadId);
		values.put("thread_id", threadId);
		Uri uri = Uri.parse("content://sms/");
		Uri smsUri  = NgnApplication.getContext().getContentResolver().insert(uri, values);
		int messageId = Integer.parseInt(smsUri.getLastPathSegment());
		KinLog.i(TAG, "insertBroadcastMessageAsFailedInNative : messageId : " + messageId);
	}

	/**
	 * Adds a WiFi-events row for msgId. In this class, getNextPendingMsgIdFromWifiEvents picks
	 * rows with status 64, getMsgIdOfSendingMessage picks rows with status 32, and
	 * getAllUnSentmessages moves rows with 32 or 64 to 128.
	 */
	@Override
	public void insertWifiEventToSCDB(int msgId, int isGroup, int status) {
		KinLog.d(TAG, "insertWifiEventToSCDB : msgId : " + msgId);
		final ContentValues values = new ContentValues(); 
		values.put("event_id", msgId);
		values.put("is_group", isGroup);
		values.put("status", status);
		NgnApplication.getContext().getContentResolver().insert(ProviderConstants.WifiEvents.CONTENT_URI, values);
	}

	/**
	 * Changes the status of every WiFi-events row with this event_id.
	 */
	@Override
	public void updateWifiEventToSCDB(int msgId, int status) {
		KinLog.d(TAG, "updateWifiEventToSCDB : msgId : " + msgId);
		final ContentValues values = new ContentValues(); 
		values.put("status", status);
		NgnApplication.getContext().getContentResolver().update(ProviderConstants.WifiEvents.CONTENT_URI, values,
				"event_id = ?", new String[] {msgId +""});
	}

	/**
	 * LIMIT 1 is appended to the selection string, and any returned row makes the result true.
	 */
	@Override
	public boolean isWifiEvent(int msgId) {
		KinLog.d(TAG, "Enter isWifiEvent : msgId : " + msgId);
		StringBuffer whereBuffer = new StringBuffer();
		whereBuffer.append("event_id = " + msgId + " LIMIT 1");
		Cursor wifiEventCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.WifiEvents.CONTENT_URI,
				null, whereBuffer.toString(), null, null);
		try {
			if(wifiEventCursor != null && wifiEventCursor.getCount() > 0) {
				KinLog.d(TAG, "isWifiEvent :  True");
				return true;
			} else {
				KinLog.d(TAG, "isWifiEvent :  false");
			}
		} finally {
			if (wifiEventCursor != null) {
				wifiEventCursor.close();
			}
		}
		return false;
	}

	/**
	 * Get the event id of the oldest queued WiFi message.
	 * @return the event id, or -1 if none is queued
	 */
	public static int getNextPendingMsgIdFromWifiEvents() {
		KinLog.i(TAG, "Enter getNextPendingMsgIdFromWifiEvents");
		int msgId = -1;
		StringBuffer whereBuffer = new StringBuffer();
		whereBuffer.append("status = 64");
		// The LIMIT is carried in the sort-order argument, so only the row with the lowest _id
		// comes back.
		Cursor wifiEventCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.WifiEvents.CONTENT_URI,
				null, whereBuffer.toString(), null, "_id ASC LIMIT 1");
		try {
			if(wifiEventCursor != null && wifiEventCursor.getCount() > 0) {
				if (wifiEventCursor.moveToNext()) {
					msgId  =  wifiEventCursor.getInt(wifiEventCursor.getColumnIndex("event_id"));
				}
			}
		} finally {
			if (wifiEventCursor != null) {
				wifiEventCursor.close();
			}
		}
		KinLog.i(TAG, "getNextPendingMsgIdFromWifiEvents returned "+msgId);
		return msgId;
	}

	/**
	 * Returns every event_id in the WiFi table, whatever its status. loadConversationDetail and
	 * loadGroupConversationDetail use it to tag WiFi SMS rows.
	 */
	public static ArrayList<Integer> getAllWifiEvents() {
		KinLog.i(TAG, "Enter getAllWifiEvents ");
		ArrayList<Integer> wifiEventsList = new ArrayList<Integer>();
		Cursor wifiEventCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.WifiEvents.CONTENT_URI,
				null, null, null, null);
		try {
			if(wifiEventCursor != null && wifiEventCursor.getCount() > 0) {
				while (wifiEventCursor.moveToNext()) {
					int msgId = wifiEventCursor.getInt(wifiEventCursor.getColumnIndex("event_id"));
					wifiEventsList.add(msgId);
				}
			} 
		} finally {
			if (wifiEventCursor != null) {
				wifiEventCursor.close();
			}
		}
		KinLog.i(TAG, "Exit getAllWifiEvents ");
		return wifiEventsList;
	}

	/**
	 * Not only a read: after collecting the ids with status 64 or 32, it sets each of them to 128
	 * through updateWifiEventToSCDB. A second call therefore returns an empty list until new
	 * events are queued.
	 */
	public static ArrayList<Integer> getAllUnSentmessages() {
		KinLog.i(TAG, "Enter getAllUnSentmessages ");
		ArrayList<Integer> unSentEventList = new ArrayList<Integer>();
		StringBuffer whereBuffer = new StringBuffer();
		whereBuffer.append("(status = 64 OR status = 32)");
		Cursor wifiEventCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.WifiEvents.CONTENT_URI,
				null, whereBuffer.toString(), null, null);
		try {
			if(wifiEventCursor != null && wifiEventCursor.getCount() > 0) {
				while (wifiEventCursor.moveToNext()) {
					int msgId = wifiEventCursor.getInt(wifiEventCursor.getColumnIndex("event_id"));
					unSentEventList.add(msgId);
				}
			}
		} finally {
			if (wifiEventCursor != null) {
				wifiEventCursor.close();
			}
		}
		for(final Integer messageId:unSentEventList) {
			final IIxvoliaMessagingService messagingService = NgnEngine.getInstance().getIxvoliaMessagingService();
			messagingService.updateWifiEventToSCDB(messageId, 128);
		}
		KinLog.i(TAG, "Exit getAllUnSentmessages ");
		return unSentEventList;
	}

	/**
	 * Turns one thread into an NgnConversationEvent and adds it to mConversationEventSet. Threads
	 * whose snippet is the CS-procedure self message are skipped, and so is the whole thread if
	 * any recipient id is not a number. Recipient ids become normalized numbers through
	 * mRecipientIdAddressMap, and more than one number makes the event a group with groupId 12345.
	 */
	public void createMessageEventList(NgnEventSMS ngnEventDraftSms, NgnEventMms ngnEventDraftMms, IxvoliaThreadInfo threadInfo) {
		KinLog.i(TAG, "Enter createMessageEventList threadId : " + threadInfo.threadId + " threadInfo.timestamp : " + threadInfo.timestamp);

		if ((threadInfo != null) && (threadInfo.snippet != null) && threadInfo.snippet.equalsIgnoreCase(SendSMSMessage.selfMesForCSProcedure)) {
			KinLog.i(TAG, "Discarding as it is Self SMS for CS Procedure!");
			return;
		}

		final NgnConversationEvent event = new NgnConversationEvent();
		event.attachmentType = 0;
		event.eventType = 1;
		event.unreadCount = threadInfo.unreadCount;
		KinLog.i(TAG, "unreadCount: " + event.unreadCount);
		event.threadId = threadInfo.threadId;
		event.snippet = threadInfo.snippet;
		event.timestamp = threadInfo.timestamp;
		event.readStatus = threadInfo.readStatus;
		String[] recipientIds = threadInfo.recipientIds.split(" ");                
		LinkedHashSet<NgnPhoneNumber> canonicalAdressList  = new LinkedHashSet<NgnPhoneNumber>();

		/* Retrieving address for all the recipients from the list and adding to the list */
		for (String recipientId : recipientIds) {
			try {
				String canonicalAddress = getAddressFromCanonicalAddressMap(Integer.parseInt(recipientId));
				canonicalAdressList.add(new NgnPhoneNumber(ProviderUtil.getNormalizedNumber(canonicalAddress)));
			} catch (NumberFormatException e) {
				KinLog.w(TAG, "createMessageEventMap: invalid recipientId: " + recipientId);
				return;
			}
		}
		// threadInfo.number takes the first address in recipient order.
		threadInfo.number = canonicalAdressList.iterator().next().getNumber();
		if (canonicalAdressList.size() > 1) {
			event.groupId = 12345;
			KinLog.d(TAG, "group thread Id : " + event.threadId);
		}
		event.memberList = canonicalAdressList;

		/* A draft newer than the thread's last message replaces the shown snippet */
		if ( (ngnEventDraftSms != null) && (threadInfo.timestamp < ngnEventDraftSms.timestamp)) {
			KinLog.i(TAG, "updating sms as draft..");
			event.eventDirection = ngnEventDraftSms.smsType;
			event.snippet = ngnEventDraftSms.smsText;
			event.timestamp = ngnEventDraftSms.timestamp;
		} else if (ngnEventDraftSms != null) {
			KinLog.i(TAG, "updating smstype to draft only for icon purpose..");
			event.eventDirection = ngnEventDraftSms.smsType;
		}

		// The MMS draft is applied after the SMS draft. When both are newer than the thread, the
		// MMS draft's text, time and direction win.
		if ( (ngnEventDraftMms != null) && (threadInfo.timestamp < ngnEventDraftMms.timestamp)) {
			KinLog.i(TAG, "ngnEventDraftMms threadId : " + ngnEventDraftMms.threadId);
			KinLog.i(TAG, "updating mms as draft..");
			event.eventDirection = ngnEventDraftMms.mmsType;
			event.snippet = ngnEventDraftMms.mmsText;
			event.timestamp = ngnEventDraftMms.timestamp;
			if (ngnEventDraftMms.mAttachmentInfo != null) {
				event.attachmentType = AttachmentInfo.getAttachmentType(ngnEventDraftMms.mAttachmentInfo.mAttachmentType);
			}
		} else if (ngnEventDraftMms != null) {
			KinLog.i(TAG, "updating mmstype to draft only for icon purpose..");
			event.eventDirection = ngnEventDraftMms.mmsType;
		}
		KinLog.d(TAG, "eventSms.number : " + threadInfo.number);
		mConversationEventSet.add(event);
		KinLog.i(TAG, "Exit createMessageEventList");
	}

	/**
	 * Builds a fresh list with one NgnConversations per event, in the set's order, then clears
	 * mRecentConversationsCache and adds the new list to it under its monitor. Does nothing when
	 * the event set is empty. Each conversation's event map holds just its one event, keyed by the
	 * first member number.
	 */
	@Override
	public void createConversationCache( HashMap<NgnPhoneNumber, List<Integer>> numberContactMap) {
		KinLog.i(TAG, "Enter createConversationCache");
		NgnConversations ngnConversation;
		NgnConversationEvent conversationEvent;

		if(mConversationEventSet != null && mConversationEventSet.size() > 0) {
			ArrayList<NgnConversations> recentConversationsCache  = new ArrayList<NgnConversations>();
			for (Iterator<NgnConversationEvent> iterator = mConversationEventSet.iterator(); iterator.hasNext();) {
				conversationEvent = iterator.next();
				HashMap<NgnPhoneNumber, NgnConversationEvent> conversationEventMap = new HashMap<NgnPhoneNumber, NgnConversationEvent>();
				NgnPhoneNumber ngnPhoneNumber = conversationEvent.memberList.iterator().next();
				KinLog.d(TAG, "ngnPhoneNumber: " + ngnPhoneNumber.getNumber() + " e164number: " + ngnPhoneNumber.getE164Number());
				List<Integer> contactIds = null;
				if (numberContactMap != null) {
					contactIds = numberContactMap.get(ngnPhoneNumber);
				}
				// groupId 0 means one-to-one, and the first member's number then picks the contact
				// path: single contact, shared number, or non-contact. Any other groupId takes the
				// group path.
				if (conversationEvent.groupId == 0) {
					if (contactIds != null) {
						if (contactIds.size() == 1) {
							KinLog.i(TAG, "List of events for single contact");
							try {
								ngnConversation = getConversationForSingleContact(contactIds);
								// A contact id that no longer resolves makes
								// getConversationForSingleContact throw NullPointerException, and
								// the conversation falls back to the non-contact form.
								ngnConversation.number = mThreadIdAddressMap.get(conversationEvent.threadId);
							} catch (NullPointerException e) {
								KinLog.w(TAG, "Contact has been either deleted/modified at this point!");
								ngnConversation = getConversationForNonContacts(ngnPhoneNumber);
							}
						} else { //contact has multiple number hence get only unique contact details and the event
							KinLog.i(TAG, "List of events for multi contacts");
							ngnConversation = getConversationForMultiContact(contactIds, ngnPhoneNumber);
						}
					} else {
						KinLog.i(TAG, "List of non-contacts with their events");
						ngnConversation = getConversationForNonContacts(ngnPhoneNumber);
					}
				} else {
					KinLog.i(TAG, "Set up list of groups with/without their events");
					ngnConversation = getConversationForGroup(conversationEvent);
				}
				IxvoliaMessagingUtil.setEventToConversation(ngnConversation, conversationEvent);
				conversationEventMap.put(ngnPhoneNumber, conversationEvent);
				ngnConversation.conversationEventMap = conversationEventMap;
				recentConversationsCache.add(ngnConversation);
			}

			KinLog.d(TAG,  "recentConversationsCache size : " + recentConversationsCache.size());
			synchronized(mRecentConversationsCache) {
				mRecentConversationsCache.clear();
				mRecentConversationsCache.addAll(recentConversationsCache);
			}
		}
		KinLog.i(TAG, "Exit createConversationCache");
	}

	/**
	 * Picks the first of unread_count and unread_message_count that the conversations cursor
	 * exposes. The check needs at least one thread, so an empty provider leaves unreadColumnName
	 * null.
	 */
	private void checkIfUnreadColumnExists() {
		KinLog.i(TAG, "Enter checkIfUnreadColumnExists");
		Cursor threadCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"),
				null, null, null, null);
		String unreadColumnNames[] = {"unread_count", "unread_message_count"}; 
		try {
			if (threadCursor != null && threadCursor.getCount() > 0) {
				for(int index = 0; index < unreadColumnNames.length; index++) {
					int unreadCountIndex = threadCursor.getColumnIndex(unreadColumnNames[index]);
					if (unreadCountIndex > -1) {
						unreadColumnName  = unreadColumnNames[index];
						break;
					} else {
						unreadColumnName = null;
					}
				}
			}
			KinLog.i(TAG, "unreadColumnName : " + unreadColumnName);
		} finally {
			if (threadCursor != null) {
				threadCursor.close();
			}
		}
		KinLog.i(TAG, "Exit checkIfUnreadColumnExists");
	}

	/**
	 * Draft changes go through the same debounced rebuild as native changes.
	 */
	@Override
	public void loadRecentsForDrafts() {
		KinLog.i(TAG, "Enter loadRecentsForDrafts");
		scheduleConversationChange();
		KinLog.i(TAG, "Exit loadRecentsForDrafts");
	}

	/**
	 * Fills the display fields from the first contact id. A contact that no longer exists makes
	 * this throw NullPointerException, which createConversationCache catches.
	 */
	private NgnConversations getConversationForSingleContact(List<Integer> contactIds) {
		KinLog.i(TAG, "Enter getConversationForSingleContact");
		NgnConversations ngnConversation = new NgnConversations();
		NgnContact ngnContact = mContactService.getContactById(contactIds.iterator().next());

		ngnConversation.contactId = ngnContact.getId();
		ngnConversation.isFavorite = (ngnContact.getFavorite() == 1);
		ngnConversation.displayName = ngnContact.getDisplayNameByOrder();
		ngnConversation.prefix = ngnContact.getPrefix();
		ngnConversation.firstName = ngnContact.getFirstName();
		ngnConversation.middleName = ngnContact.getMiddleName();
		ngnConversation.lastName = ngnContact.getLastName();
		ngnConversation.suffix = ngnContact.getSuffix();
		ngnConversation.contactPicture = ngnContact.getPhoto();
		ngnConversation.isContactRead = true;
		KinLog.i(TAG, "Exit getConversationForSingleContact");
		return ngnConversation;
	}

	/**
	 * contactId is set to -1 first and replaced by the first contact's id only when that contact
	 * resolves. The number is kept either way.
	 */
	private NgnConversations getConversationForMultiContact(List<Integer> contactIds, NgnPhoneNumber ngnPhoneNumber) {
		KinLog.i(TAG, "Enter getConversationForMultiContact");
		NgnConversations ngnConversation = new NgnConversations();
		NgnContact ngnContact = mContactService.getContactById(contactIds.iterator().next());

		/* The number belongs to several contacts: keep the number and show the first contact's details */
		ngnConversation.contactId = -1;
		ngnConversation.isFavorite = false;
		ngnConversation.number = ngnPhoneNumber.getNumber();	 
		ngnConversation.isContactRead = true;
		if (ngnContact != null) {
			String displayName = ngnContact.getDisplayNameByOrder();
			KinLog.i(TAG, "displayName: " + displayName + " id = " + ngnContact.getId());
			ngnConversation.displayName = displayName;
			ngnConversation.contactPicture = ngnContact.getPhoto();
			ngnConversation.contactId = ngnContact.getId();
		}
		KinLog.i(TAG, "Exit getConversationForMultiContact");
		return ngnConversation;
	}

	/**
	 * The number doubles as the display name.
	 */
	private NgnConversations getConversationForNonContacts(NgnPhoneNumber ngnPhoneNumber) {
		KinLog.i(TAG, "Enter getConversationForNonContacts");
		NgnConversations ngnConversation = new NgnConversations();
		ngnConversation.contactId = -1; 
		ngnConversation.isFavorite = false;                            
		ngnConversation.displayName = ngnPhoneNumber.getNumber();
		ngnConversation.number = ngnPhoneNumber.getNumber();
		KinLog.d(TAG, "ngnConversation.number : " + ngnConversation.number);
		KinLog.i(TAG, "Exit getConversationForNonContacts");
		return ngnConversation;
	}

	/**
	 * isContactRead copies the contact service's isReady state at the time the conversation is
	 * built.
	 */
	private NgnConversations getConversationForGroup(NgnConversationEvent conversationEvent) {
		KinLog.i(TAG, "Enter getConversationForGroup");
		final NgnConversations ngnConversation = new NgnConversations();
		ngnConversation.contactId = -1; //Group
		ngnConversation.groupId = conversationEvent.groupId;
		ngnConversation.displayName = AppLibIntf.mAppInstance.createGroupNameFromMemberList(conversationEvent.memberList);
		ngnConversation.isUnNamedGroup = true;
		ngnConversation.isContactRead = mContactService.isReady();
		ngnConversation.threadId = conversationEvent.threadId;
		return ngnConversation;
	}

	@Override
	public boolean hasUnreadColumn() {
		return unreadColumnName != null;
	}

	/**
	 * True when the conversations provider returns at least one row for this thread _id.
	 */
	@Override
	public boolean checkIfThreadExists(int threadId) {
		KinLog.d(TAG, "threadId: " + threadId);
		boolean validThread = false;
		String whereClause = "_id = ? ";
		Cursor threadCursor = NgnApplication.getContext().getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"),
				null, whereClause, new String[] {threadId + ""}, null);
		try {
			if (threadCursor != null) {
				if (threadCursor.getCount() > 0) {
					KinLog.d(TAG, "count: " + threadCursor.getCount());
					validThread = true;
				}
			}
		} finally {
			if (threadCursor != null) {
				threadCursor.close();
			}
		}
		KinLog.d(TAG, "validThread: " + validThread);
		return validThread; 
	}
}
