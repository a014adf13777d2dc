/*
 * Mirrors the device's native SMS and MMS stores into two observable in-memory lists and pushes
 * the differences into the application's own database. start() creates two background handler
 * threads that run the diff passes, plus two looper threads whose content observers post update
 * messages to those handlers. load() fills both lists once and, when the initialisation entry is
 * set, reconciles the stored records through the reboot handlers. loadSmsChange and loadMmsChange
 * build a fresh list and compare it with the current one under the list's lock, by message id or
 * PDU id, then hand add, delete, update and read-change maps to the database service. Flags shared
 * between the observer and handler threads, such as updateSmsInProgress and isReceivedSmsUpdate,
 * collapse bursts of change notifications into queued reruns.
 */
package com.selnevan.ello.ngn.services.impl;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.analytics.AnalyticsService;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnGroupInfo;
import com.selnevan.ello.ngn.model.NgnPendingMessage;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnDatabaseService;
import com.selnevan.ello.ngn.services.INgnMessagingService;
import com.selnevan.ello.ngn.sip.NgnMessagingSession;
import com.selnevan.ello.ngn.utils.NgnCallbackFunc;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnObservableList;
import com.selnevan.ello.provider.ProviderConstants;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.TextAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.ui.util.SendSMSMessage;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The list, handler and looper fields are only set up by start() or the getObservable methods, so
 * load() and the change passes expect start() to have run first; load() synchronizes on both lists
 * and would throw if either were still null.
 */
public class NgnMessagingService implements INgnMessagingService {

	private final static String TAG = "SmartChat:NgnMessagingService";
	/**
	 * Static and replaced with a new list for every group set in loadNewSms; each set's list is
	 * stored in that call's message id map under the set's first message id, so the field itself
	 * only ever points at the latest set.
	 */
	private static ArrayList<MappedMessageId> mappedMsgList;

	/**
	 * One follow-up SMS of a group send: its own id, address, status and thread.
	 * insertGrpMsgInSmsMessageIdMappingTable writes each of these as a row under the id of the
	 * set's first message.
	 */
	public class MappedMessageId {
		public int mMsgId;
		public String mNumber;
		public int mStatus;
		public int threadId;
	}

	/**
	 * Each observer and its looper are created on their own observer thread; stop() unregisters
	 * the observer and quits the looper. start() only spawns a thread when both fields are null,
	 * so calling start() twice does not register a second observer.
	 */
	protected ContentObserver mLocalSmsObserver;
	protected Looper mLocalSmsObserverLooper;
	protected ContentObserver mLocalMmsObserver;
	protected Looper mLocalMmsObserverLooper;
	/**
	 * mLoading is true while load() or a change pass runs. mSmsReady and mMmsReady stay false
	 * until load() has filled the matching list, and until then the observers only record changes
	 * instead of posting updates.
	 */
	protected boolean mLoading;
	protected boolean mSmsReady;
	protected boolean mMmsReady;
	/**
	 * Written by the handler threads around each diff pass and read by the observer threads, so a
	 * change that arrives during a pass is recorded as pending instead of being queued behind the
	 * running pass.
	 */
	protected boolean updateSmsInProgress = false;
	protected boolean updateMmsInProgress = false;
	/**
	 * True while a delayed MMS update is queued, so the next MMS change can remove it before
	 * queueing a new one.
	 */
	protected boolean updateMmsTimerRunning = false;
	/**
	 * Debounce delay for MMS passes; each new change restarts it. Three changes 0, 400 and 900 ms
	 * apart give a single pass at about 1900 ms.
	 */
	public static int MMS_UPDATE_TIMER = 1000; // ms
	protected NgnObservableList<NgnEventSMS> mSmsList;
	protected NgnObservableList<NgnEventMms> mMmsList;
	private NgnCallbackFunc<Object> mOnBeginLoadCallback;
	private NgnCallbackFunc<Object> mOnEndLoadCallback;
	/**
	 * The handlers run loadSmsChange and loadMmsChange on their own looper threads, so each kind
	 * of pass runs one at a time, in message order.
	 */
	private LoadSmsChangeHandler mLoadSmsChangeHandler = null;
	private LoadMmsChangeHandler mLoadMmsChangeHandler = null;
	private Looper mLoadSmsChangeLooper = null;
	private Looper mLoadMmsChangeLooper = null;
	/**
	 * Set when a change arrives while a pass is running or before the list is ready; the flag is
	 * only consumed when a handler pass finishes, which then queues one more pass.
	 */
	private boolean isReceivedSmsUpdate = false;
	private boolean isReceivedMmsUpdate = false;
	/**
	 * Message codes posted to and removed from the two handlers. handleMessage does not check
	 * msg.what, so any message on a handler triggers a pass.
	 */
	private int SMS_UPDATE = 100;
	private int MMS_UPDATE = 101;
	public Set<NgnPendingMessage> mPendingMessages;

	/**
	 * Indexes into MMS_REPORT_STATUS_PROJECTION: 0 is address, 1 is delivery_status and 2 is
	 * read_status. The report constants share the status indexes.
	 */
	static final int COLUMN_RECIPIENT = 0;

	// Delivery report column mapping
	static final int COLUMN_DELIVERY_STATUS = 1;
	static final int COLUMN_DELIVERY_REPORT = 1;

	// Read report column mapping
	static final int COLUMN_READ_STATUS = 2;
	static final int COLUMN_READ_REPORT = 2;
	private static HashSet<Integer> threadIDMultipleRecipient;
	private static HashSet<Integer> threadIdgroupSms;

	/**
	 * Column order must match the COLUMN_ indexes above, because getMmsReportStatus reads the
	 * values by position.
	 */
	static final String[] MMS_REPORT_STATUS_PROJECTION = new String[] {
			"address", "delivery_status", "read_status" };

	/**
	 * Performs no setup; the lists are created lazily and the threads by start().
	 */
	public NgnMessagingService() {

	}

	/**
	 * Returns the same instance on every call until stop() clears the field; the next call after
	 * that creates a new list.
	 */
	@Override
	public NgnObservableList<NgnEventSMS> getObservableSms() {
		KinLog.i(TAG, "Enter getObservableSms");
		if (mSmsList == null) {
			mSmsList = new NgnObservableList<NgnEventSMS>(true);
		}
		return mSmsList;
	}

	/**
	 * Same lazy creation as the SMS list; change passes replace this list's contents in place
	 * rather than swapping the instance.
	 */
	@Override
	public NgnObservableList<NgnEventMms> getObservableMms() {
		KinLog.i(TAG, "Enter getObservableMms");
		if (mMmsList == null) {
			mMmsList = new NgnObservableList<NgnEventMms>(true);
		}
		return mMmsList;
	}

	/**
	 * Observers post only to the handler threads, so the handlers must exist before the observer
	 * threads register; that is why the handler threads are created first in this method.
	 */
	@Override
	public boolean start() {
		KinLog.i(TAG, "starting...");

		if (mSmsList == null) {
			mSmsList = getObservableSms();
		}
		// HandlerThread.getLooper() blocks until the thread's looper is ready, so the handler
		// below is always bound to a live looper on a background-priority thread.
		HandlerThread smsThread = new HandlerThread(
				"SmartChat:NgnMessagingServiceSMS",
				Process.THREAD_PRIORITY_BACKGROUND);
		smsThread.start();
		mLoadSmsChangeLooper = smsThread.getLooper();
		mLoadSmsChangeHandler = new LoadSmsChangeHandler(
				mLoadSmsChangeLooper);

		HandlerThread mmsThread = new HandlerThread(
				"SmartChat:NgnMessagingServiceMMS",
				Process.THREAD_PRIORITY_BACKGROUND);
		mmsThread.start();
		mLoadMmsChangeLooper = mmsThread.getLooper();
		mLoadMmsChangeHandler = new LoadMmsChangeHandler(
				mLoadMmsChangeLooper);

		// Content observers need a Handler for their callbacks, so this thread gets its own looper
		// and observer callbacks run here rather than on the handler threads or the caller's
		// thread.
		if (mLocalSmsObserver == null && mLocalSmsObserverLooper == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					KinLog.i(TAG,"Observer Looper enter()");
					// Looper.prepare() must come before new Handler(), which binds to the calling
					// thread's looper and would throw without one.
					Looper.prepare();

					mLocalSmsObserverLooper = Looper.myLooper();
					final Handler handler = new Handler();
					// Registration is posted so it runs on this looper once loop() starts, which
					// makes the observer callbacks arrive on the same thread that created the
					// observer.
					handler.post(new Runnable() {
						@Override
						public void run() {
							mLocalSmsObserver = new ContentObserver(handler) {

								@Override
								public void onChange(boolean selfChange) {
									super.onChange(selfChange);
									KinLog.i(TAG,"Sms inbox has changed");
									// An immediate update is posted only after load() has filled
									// the SMS list and while no pass is running; otherwise the
									// change is only flagged, and the SMS handler reruns after its
									// current pass.
									if (mSmsReady && !updateSmsInProgress) {
										mLoadSmsChangeHandler
												.sendEmptyMessage(SMS_UPDATE);
									} else {
										isReceivedSmsUpdate = true;
										KinLog.i(TAG,"Update SMS already in progress");
									}
								}
							};

							NgnApplication
									.getContext()
									.getContentResolver()
									.registerContentObserver(
											Uri.parse("content://sms/"), true,
											mLocalSmsObserver);

							NgnApplication
									.getContext()
									.getContentResolver()
									.registerContentObserver(
											Uri.parse("content://mms-sms/conversations"),
											true, mLocalSmsObserver);
						}
					});
					// Blocks until stop() quits this looper; the log line after it runs as the
					// thread exits.
					Looper.loop();
					KinLog.i(TAG,"Observer Looper exit()");
				}

			}).start();
		}

		if (mMmsList == null) {
			mMmsList = getObservableMms();
		}

		if (mLocalMmsObserver == null && mLocalMmsObserverLooper == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					KinLog.i(TAG,"Observer Looper enter()");
					Looper.prepare();

					mLocalMmsObserverLooper = Looper.myLooper();
					final Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							mLocalMmsObserver = new ContentObserver(handler) {

								@Override
								public void onChange(boolean selfChange) {
									super.onChange(selfChange);
									KinLog.i(TAG,"Mms inbox has changed");
									// Debounce: a queued MMS_UPDATE is removed and queued again
									// with the full delay, so a burst of provider changes produces
									// a single loadMmsChange once the store has been quiet for
									// MMS_UPDATE_TIMER ms.
									if (mMmsReady && !updateMmsInProgress) {
										KinLog.i(TAG,
												"updateMmsTimerRunning : "
														+ updateMmsTimerRunning);
										if (updateMmsTimerRunning) {
											mLoadMmsChangeHandler
													.removeMessages(MMS_UPDATE);
										}
										mLoadMmsChangeHandler
												.sendEmptyMessageDelayed(
														MMS_UPDATE,
														MMS_UPDATE_TIMER);
										updateMmsTimerRunning = true;
									} else {
										isReceivedMmsUpdate = true;
										KinLog.i(TAG,"Update MMS already in progress");
									}

								}
							};

							NgnApplication
									.getContext()
									.getContentResolver()
									.registerContentObserver(
											Uri.parse("content://mms-sms/"),
											true, mLocalMmsObserver);

						}
					});
					Looper.loop();
					KinLog.i(TAG,"Observer Looper exit()");
				}

			}).start();
		}

		// Always returns true; success is not checked, and the observer threads register
		// asynchronously after this returns.
		return true;
	}

	/**
	 * Tears down in reverse of start(): observers are unregistered before their loopers quit, then
	 * the flags, lists and handler threads are reset. An exception inside the try skips the
	 * remaining unregister steps but is logged, and the resets below still run.
	 */
	@Override
	public boolean stop() {
		KinLog.i(TAG, "stopping...");

		try {
			if (mLocalSmsObserver != null) {
				NgnApplication.getContext().getContentResolver()
						.unregisterContentObserver(mLocalSmsObserver);
				mLocalSmsObserver = null;
			}

			if (mLocalSmsObserverLooper != null) {
				mLocalSmsObserverLooper.quit();
				mLocalSmsObserverLooper = null;
			}

			if (mLocalMmsObserver != null) {
				NgnApplication.getContext().getContentResolver()
						.unregisterContentObserver(mLocalMmsObserver);
				mLocalMmsObserver = null;
			}

			if (mLocalMmsObserverLooper != null) {
				mLocalMmsObserverLooper.quit();
				mLocalMmsObserverLooper = null;
			}

		} catch (Exception ex) {
			KinLog.e(TAG, "Exception : " + ex.toString());
		}
		// Clearing the ready flags stops any observer callback still in flight from posting; the
		// next load() sets them again.
		mLoading = false;
		mSmsReady = false;
		mMmsReady = false;
		// Callers still holding the old list instances keep them, while the next getObservable
		// call or start() creates new ones.
		mSmsList = null;
		mMmsList = null;
		updateSmsInProgress = false;
		updateMmsInProgress = false;
		// Removes the queued debounced MMS update before the handler reference is dropped.
		if (updateMmsTimerRunning) {
			mLoadMmsChangeHandler.removeMessages(MMS_UPDATE);
			updateMmsTimerRunning = false;
		}
		mLoadSmsChangeHandler = null;
		mLoadMmsChangeHandler = null;

		// Looper.quit() drops any messages still queued, so a pending change pass is discarded
		// rather than run after shutdown.
		if (mLoadSmsChangeLooper != null) {
			mLoadSmsChangeLooper.quit();
			mLoadSmsChangeLooper = null;
		}

		if (mLoadMmsChangeLooper != null) {
			mLoadMmsChangeLooper.quit();
			mLoadMmsChangeLooper = null;
		}

		isReceivedSmsUpdate = false;
		isReceivedMmsUpdate = false;

		return true;
	}

	/**
	 * Full initial load: calls the begin callback, replaces both lists, marks them ready and calls
	 * the end callback, then runs the reboot reconciliation if the configuration entry is true.
	 * Always returns true.
	 */
	@Override
	public boolean load() {

		KinLog.i(TAG,"Enter load");
		boolean bOK = true;

		mLoading = true;

		if (mOnBeginLoadCallback != null) {
			mOnBeginLoadCallback.callback(this);
		}

		ArrayList<NgnEventSMS> newSmsList = loadNewSms();
		// Contents are replaced under the list lock, the same lock the change passes and reboot
		// handlers take, so readers never see a half-filled list.
		synchronized (mSmsList) {
			mSmsList.clear();
			mSmsList.add(newSmsList);
		}
		// The SMS side is marked ready before MMS loading starts, so SMS change notifications can
		// already post updates while MMS is still loading.
		mSmsReady = true;

		ArrayList<NgnEventMms> newMmsList = loadNewMms();
		for (NgnEventMms eventMms : newMmsList) {
			KinLog.v(TAG, "MMS number : " + eventMms.number);
			KinLog.v(TAG, "MMS type : " + eventMms.mmsType);
			KinLog.v(TAG, "MMS text : " + eventMms.mmsText);
		}
		synchronized (mMmsList) {
			mMmsList.clear();
			mMmsList.add(newMmsList);
		}

		mLoading = false;
		mMmsReady = true;

		if (mOnEndLoadCallback != null) {
			mOnEndLoadCallback.callback(this);
		}

		if (mSmsList != null) {
			KinLog.d(TAG, "mSmsList size : " + mSmsList.getList().size());
		}
		if (mMmsList != null) {
			KinLog.d(TAG, "mMmsList size : " + mMmsList.getList().size());
		}

		// Reconciliation runs only when the configuration entry is true; when it is absent, the
		// default false skips it. Order matters: SMS first, then MMS, then marking sending
		// messages as failed.
		if (NgnEngine.getInstance()
				.getConfigurationService()
				.getBoolean(
						"GENERAL_APPLICATION_INIT_DONE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
						false)) {
			handleUpdateSmsOnReboot();
			handleUpdateMmsOnReboot();
			handleRCSMessagesOnReboot();
		}

		KinLog.i(TAG,"Exit load");
		return bOK;
	}

	/**
	 * Compares the SMS rows stored in the app's provider, keyed by message_id, with the list
	 * load() just built, and sends add, delete, status-update and read-update maps to the database
	 * service's reboot methods.
	 */
	private void handleUpdateSmsOnReboot() {

		KinLog.i(TAG,"Enter handleUpdateSmsOnReboot");
		Cursor smsCursor = NgnApplication
				.getContext()
				.getContentResolver()
				.query(ProviderConstants.Sms.CONTENT_URI, null, null, null, null);
		try {
			// An empty or missing stored table skips reconciliation entirely, including the adds
			// for messages that only exist in the list.
			if (smsCursor != null && smsCursor.getCount() > 0) {

				HashMap<Integer, Integer> smsStatusMap = new HashMap<Integer, Integer>();
				HashMap<Integer, Integer> smsReadMap = new HashMap<Integer, Integer>();
				HashMap<Integer, NgnEventSMS> mSmsToBeAdded = new HashMap<Integer, NgnEventSMS>();
				HashMap<Integer, NgnEventSMS> mSmsToBeUpdated = new HashMap<Integer, NgnEventSMS>();
				HashMap<Integer, NgnEventSMS> mSmsToBeUpdatedRead = new HashMap<Integer, NgnEventSMS>();
				HashMap<Integer, NgnEventSMS> mSmsToBeDeleted = new HashMap<Integer, NgnEventSMS>();

				while (smsCursor.moveToNext()) {

					int smsId = smsCursor.getInt(smsCursor
							.getColumnIndex("message_id"));

					int status = smsCursor.getInt(smsCursor
							.getColumnIndex("status"));

					int read = smsCursor.getInt(smsCursor
							.getColumnIndex("read"));
					String groupId = smsCursor.getString(smsCursor
							.getColumnIndex("group_id"));
					if (groupId != null) {
						KinLog.d(TAG,
								"handleUpdateSmsOnReboot smsCursor groupId: "
										+ groupId);
					}
					smsStatusMap.put(smsId, status);
					smsReadMap.put(smsId, read);
					NgnEventSMS sms = new NgnEventSMS();
					sms.status = status;
					if (groupId != null) {
						// The group id is stored as a string; a non-numeric value throws
						// NumberFormatException out of this method, with the cursor still closed
						// by the finally block.
						sms.groupId = Integer.parseInt(groupId);
					}
					// Rows with status 7 never enter the delete map; every other row starts there
					// and is removed once its id is found in the list. Example: stored ids 10
					// (status 1), 11 (status 7) and 12 (status 1) against list ids 10 and 13 give
					// add 13 and delete 12, and 11 is left untouched.
					if (status != 7)
					mSmsToBeDeleted.put(smsId, sms);
				}

				synchronized (mSmsList) {
					for (NgnEventSMS eventSms : mSmsList.getList()) {
						KinLog.d(TAG,
								"handleUpdateSmsOnReboot mSmsList groupId: "
										+ eventSms.groupId
										+ " mSmsList smsText: "
										+ eventSms.smsText
										+ " mSmsList messageId: "
										+ eventSms.messageId);
						// The status and read maps are filled together, so when get() finds the
						// id, both remove() calls return values for it. A second list entry with
						// the same id finds the key already removed and goes into the add map.
						if (smsStatusMap.get(eventSms.messageId) == null) {
							mSmsToBeAdded.put(eventSms.messageId, eventSms);
						} else {
							mSmsToBeDeleted.remove(eventSms.messageId);
							int oldStatus = smsStatusMap
									.remove(eventSms.messageId);
							int oldRead = smsReadMap
									.remove(eventSms.messageId);
							if (eventSms.status != oldStatus) {
								mSmsToBeUpdated.put(eventSms.messageId,
										eventSms);
							}
							// A read change is queued only while the stored read value is not 1.
							// Stored 0 with list 1 is queued; stored 1 with list 0 is not, so a
							// stored read mark is never reverted here.
							if (oldRead != 1 && eventSms.read != oldRead) {
								mSmsToBeUpdatedRead.put(eventSms.messageId,
										eventSms);
							}
						}
					}
				}

				// Database writes happen outside the list lock, in a fixed order: adds, deletes,
				// status updates, then read updates.
				INgnDatabaseService databaseService = Engine.getInstance()
						.getDatabaseService();
				if (mSmsToBeAdded != null && mSmsToBeAdded.size() > 0) {
					databaseService.updateDBForSmsAddOnReboot(mSmsToBeAdded);
				}

				if (mSmsToBeDeleted != null && mSmsToBeDeleted.size() > 0) {
					databaseService.updateDBForSmsDeleteOnReboot(mSmsToBeDeleted);
				}

				if (mSmsToBeUpdated != null && mSmsToBeUpdated.size() > 0) {
					databaseService.updateDBForSmsUpdateOnReboot(mSmsToBeUpdated);
				}

				if (mSmsToBeUpdatedRead != null
						&& mSmsToBeUpdatedRead.size() > 0) {
					databaseService
							.updateDBForSmsReadUpdateOnReboot(mSmsToBeUpdatedRead);
				}
			}

		} finally {
			if (smsCursor != null) {
				smsCursor.close();
			}
		}
		KinLog.i(TAG,"Exit handleUpdateSmsOnReboot");
	}

	/**
	 * Reconciles the stored MMS rows with the in-memory MMS list by PDU id; each map value is a
	 * per-PDU map from phone number to event, as the database reboot methods expect.
	 */
	private void handleUpdateMmsOnReboot() {

		KinLog.i(TAG,"Enter handleUpdateMmsOnReboot");
		Cursor mmsCursor = NgnApplication
				.getContext()
				.getContentResolver()
				.query(ProviderConstants.Mms.CONTENT_URI, null, null, null, null);
		try {
			if (mmsCursor != null && mmsCursor.getCount() > 0) {
				// PduId and HashMap<Phone Number, MMS event Entry> mapping
				HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mMmsToBeAdded = new HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>>();
				HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mMmsToBeUpdated = new HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>>();
				HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mMmsToBeDeleted = new HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>>();
				HashMap<Integer, NgnEventMms> mMmsToBeUpdatedRead = new HashMap<Integer, NgnEventMms>();
				HashSet<NgnPhoneNumber> mMmsNumberToBeDeleted = new HashSet<NgnPhoneNumber>();

				// Stored rows are copied into events first so the list lock is held only for the
				// comparison and not while the cursor is read.
				ArrayList<NgnEventMms> mmsListFromDB = new ArrayList<NgnEventMms>();
				while (mmsCursor.moveToNext()) {

					int pduId = mmsCursor.getInt(mmsCursor
							.getColumnIndex("pdu_id"));
					int status = mmsCursor.getInt(mmsCursor
							.getColumnIndex("status"));
					int read = mmsCursor.getInt(mmsCursor
							.getColumnIndex("read"));
					String number = mmsCursor.getString(mmsCursor
							.getColumnIndex("number"));
					int size = mmsCursor.getInt(mmsCursor
							.getColumnIndex("size"));
					long expTime = mmsCursor.getLong(mmsCursor
							.getColumnIndex("exp_time"));
					String con_loc = mmsCursor.getString(mmsCursor
							.getColumnIndex("content_loc"));
					String groupId = mmsCursor.getString(mmsCursor
							.getColumnIndex("group_id"));

					NgnEventMms mms = new NgnEventMms();
					mms.status = status;
					mms.number = number;
					mms.pduId = pduId;
					mms.read = read;
					mms.expTime = expTime;
					mms.size = size;
					mms.contentUrl = con_loc;
					if (groupId != null) {
						mms.groupId = Integer.parseInt(groupId);
					}
					mmsListFromDB.add(mms);
				}

				KinLog.d(TAG, "mmsListFromDB.size : " + mmsListFromDB.size());

				synchronized (mMmsList) {
					// Keyed by PDU id, so a later list event with the same pduId replaces an
					// earlier one, and each PDU's inner map below holds exactly one number.
					HashMap<Integer, NgnEventMms> existingPduIdMMSEventMap = new HashMap<Integer, NgnEventMms>();
					for (NgnEventMms mNgnEventMms : mMmsList.getList()) {
						KinLog.i(TAG,
								"existing mNgnEventMms.pduId : "
										+ mNgnEventMms.pduId);
						KinLog.d(TAG,
								"existing mNgnEventMms.groupId : "
										+ mNgnEventMms.groupId);
						existingPduIdMMSEventMap.put(mNgnEventMms.pduId,
								mNgnEventMms);
					}

					KinLog.d(TAG, "existing PduIdMMSEventMap.size : "
							+ existingPduIdMMSEventMap.size());
					// Every in-memory event starts out in the delete map; entries whose PDU id
					// matches a stored row are taken out below, so what remains are list events
					// with no matching stored row.
					Iterator<Map.Entry<Integer, NgnEventMms>> pduIdNgnEventMmsItr = existingPduIdMMSEventMap
							.entrySet().iterator();
					while (pduIdNgnEventMmsItr.hasNext()) {
						Map.Entry<Integer, NgnEventMms> pduIdNgnEventMms = pduIdNgnEventMmsItr
								.next();
						HashMap<NgnPhoneNumber, NgnEventMms> existingMmsMap = mMmsToBeDeleted
								.get(pduIdNgnEventMms.getValue().pduId);
						if (existingMmsMap == null) {
							existingMmsMap = new HashMap<NgnPhoneNumber, NgnEventMms>();
						}
						existingMmsMap.put(new NgnPhoneNumber(pduIdNgnEventMms
								.getValue().number), pduIdNgnEventMms
								.getValue());
						KinLog.d(TAG,
								"pduIdNgnEventMms.getValue().pduId : "
										+ pduIdNgnEventMms.getValue().pduId);
						mMmsToBeDeleted.put(pduIdNgnEventMms.getValue().pduId,
								existingMmsMap);
					}

					if (mMmsToBeDeleted != null) {
						KinLog.d(TAG,
								"mMmsToBeDeleted size before : "
										+ mMmsToBeDeleted.size());
					}

					HashMap<Integer, NgnEventMms> newPduIdMMSEventMap = new HashMap<Integer, NgnEventMms>();
					for (NgnEventMms mNgnEventMms : mmsListFromDB) {
						KinLog.i(TAG,
								"new mNgnEventMms.pduId : " + mNgnEventMms.pduId);
						KinLog.d(TAG, "new mNgnEventMms.groupId : "
								+ mNgnEventMms.groupId);
						KinLog.d(TAG,
								"new mNgnEventMms.status : "
										+ mNgnEventMms.status);
						// Stored rows with status 9 are left out of the comparison, so they are
						// neither added nor used to clear a list entry from the delete map.
						if (mNgnEventMms.status != 9)
							newPduIdMMSEventMap.put(mNgnEventMms.pduId,
									mNgnEventMms);
					}

					KinLog.d(TAG, "newPduIdMMSEventMap.size : "
							+ newPduIdMMSEventMap.size());
					Iterator<Map.Entry<Integer, NgnEventMms>> newPduIdNgnEventMmsItrerator = newPduIdMMSEventMap
							.entrySet().iterator();
					while (newPduIdNgnEventMmsItrerator.hasNext()) {
						Map.Entry<Integer, NgnEventMms> newPduIdNgnEventMms = newPduIdNgnEventMmsItrerator
								.next();
						boolean newMms = true;
						Iterator<Map.Entry<Integer, NgnEventMms>> existingPduIdNgnEventMmsItrerator = existingPduIdMMSEventMap
								.entrySet().iterator();
						while (existingPduIdNgnEventMmsItrerator.hasNext()) {
							Map.Entry<Integer, NgnEventMms> existingPduIdNgnEventMms = existingPduIdNgnEventMmsItrerator
									.next();
							KinLog.d(TAG, "newPduIdNgnEventMms.getValue().pduId : "
									+ newPduIdNgnEventMms.getValue().pduId + " existingPduIdNgnEventMms.getValue().pduId : "+existingPduIdNgnEventMms.getValue().pduId);
							// The comparison is a nested scan, costing list size times stored
							// size. A match by PDU id removes the whole PDU from the delete map
							// and queues an update when the locked or status fields differ.
							if (newPduIdNgnEventMms.getValue().pduId == existingPduIdNgnEventMms
									.getValue().pduId) {
								newMms = false;
								KinLog.i(TAG, "newPduIdNgnEventMms.getValue().pduId : "+newPduIdNgnEventMms.getValue().pduId);
								mMmsToBeDeleted.remove(newPduIdNgnEventMms
										.getValue().pduId);
								if (existingPduIdNgnEventMms.getValue().locked != newPduIdNgnEventMms
										.getValue().locked
										|| existingPduIdNgnEventMms.getValue().status != newPduIdNgnEventMms
												.getValue().status) {
									HashMap<NgnPhoneNumber, NgnEventMms> existingUpdate = mMmsToBeUpdated
											.get(newPduIdNgnEventMms.getValue().pduId);
									if (existingUpdate == null) {
										existingUpdate = new HashMap<NgnPhoneNumber, NgnEventMms>();
									}
									existingUpdate.put(new NgnPhoneNumber(
											newPduIdNgnEventMms.getValue().number),
											newPduIdNgnEventMms.getValue());
									mMmsToBeUpdated.put(
											newPduIdNgnEventMms.getValue().pduId,
											existingUpdate);
									KinLog.v(TAG,
											"Item has been locked/unlocked");
								}

								// A read change is queued only when the list event's read value is
								// not 1 and differs from the stored row; the stored row's event is
								// the one passed on.
								if (existingPduIdNgnEventMms.getValue().read != 1
										&& existingPduIdNgnEventMms.getValue().read != newPduIdNgnEventMms
												.getValue().read) {
									mMmsToBeUpdatedRead.put(
											newPduIdNgnEventMms.getValue().pduId,
											newPduIdNgnEventMms.getValue());
								}
							}
						}

						// Stored rows whose PDU id is not in the list go to the add map under
						// their PDU id, keyed by number.
						if (newMms) {
							HashMap<NgnPhoneNumber, NgnEventMms> existingMmsMap = mMmsToBeAdded
									.get(newPduIdNgnEventMms.getValue().pduId);
							if (existingMmsMap == null) {
								existingMmsMap = new HashMap<NgnPhoneNumber, NgnEventMms>();
							}
							existingMmsMap.put(new NgnPhoneNumber(
									newPduIdNgnEventMms.getValue().number),
									newPduIdNgnEventMms.getValue());
							mMmsToBeAdded.put(newPduIdNgnEventMms.getValue().pduId,
									existingMmsMap);
						}

					}

					for (Integer mmsId : mMmsToBeDeleted.keySet()) {
						HashMap<NgnPhoneNumber, NgnEventMms> deletedMms = mMmsToBeDeleted
								.get(mmsId);
						for (NgnPhoneNumber phoneNumber : deletedMms.keySet()) {
							KinLog.v(TAG, "phoneNumber from which MMS deleted : "
									+ phoneNumber.getNumber());
							mMmsNumberToBeDeleted.add(phoneNumber);
						}
					}

					if (mMmsToBeAdded != null) {
						KinLog.d(TAG, "mMmsToBeAdded size : "
								+ mMmsToBeAdded.size());
					}
					if (mMmsToBeUpdated != null) {
						KinLog.d(TAG, "mMmsToBeUpdated size : "
								+ mMmsToBeUpdated.size());
					}
					if (mMmsNumberToBeDeleted != null) {
						KinLog.d(TAG, "mMmsNumberToBeDeleted size : "
								+ mMmsNumberToBeDeleted.size());
					}
					if (mMmsToBeDeleted != null) {
						KinLog.d(TAG, "mMmsToBeDeleted size : "
								+ mMmsToBeDeleted.size());
					}
					if (mMmsToBeUpdatedRead != null) {
						KinLog.d(TAG, "mMmsToBeUpdatedRead size : "
								+ mMmsToBeUpdatedRead.size());
					}
				}
				// As on the SMS side, database writes run after the lock is released: adds,
				// deletes, updates, then read updates.
				INgnDatabaseService databaseService = Engine.getInstance()
						.getDatabaseService();
				if (mMmsToBeAdded != null && mMmsToBeAdded.size() > 0) {
					databaseService.updateDBForMmsAddOnReboot(mMmsToBeAdded);
				}

				if (mMmsToBeDeleted != null && mMmsToBeDeleted.size() > 0) {
					databaseService
							.updateDBForMmsDeleteOnReboot(mMmsToBeDeleted);
				}

				if (mMmsToBeUpdated != null && mMmsToBeUpdated.size() > 0) {
					databaseService
							.updateDBForMmsUpdateOnReboot(mMmsToBeUpdated);
				}

				if (mMmsToBeUpdatedRead != null
						&& mMmsToBeUpdatedRead.size() > 0) {
					databaseService
							.updateDBForMmsReadUpdateOnReboot(mMmsToBeUpdatedRead);
				}
			}
		} finally {
			if (mmsCursor != null) {
				mmsCursor.close();
			}
		}
		KinLog.i(TAG,"Exit handleUpdateMmsOnReboot");
	}

	/**
	 * Static and independent of any instance: finds multi-recipient conversation threads, then
	 * keeps those that have SMS rows. Any exception, for example a null recipient_ids value, is
	 * logged and stops the scan, leaving whatever was added so far.
	 */
	public static void setThreadIdForGroupSms() {
		KinLog.i(TAG,"Enter setThreadIdForGroupSms");

		Cursor messagingAppCursor1 = NgnApplication
				.getContext()
				.getContentResolver()
				.query(Uri.parse("content://mms-sms/conversations?simple=true"),
						null, null, null, null);
		if (threadIdgroupSms == null) {
			threadIdgroupSms = new HashSet<Integer>();
		}

		try {
			if (messagingAppCursor1 != null
					&& messagingAppCursor1.getCount() > 0) {
				if (threadIDMultipleRecipient == null) {
					threadIDMultipleRecipient = new HashSet<Integer>();
				}
				// Threads with more than one recipient id
				while (messagingAppCursor1.moveToNext()) {
					// recipient_ids is a space-separated list; "5 7" splits into two entries and
					// marks the thread as multi-recipient, while "5" is a single recipient and is
					// skipped.
					String recipient_ids = messagingAppCursor1
							.getString(messagingAppCursor1
									.getColumnIndex("recipient_ids"));
					int threadIdThreadTable = messagingAppCursor1
							.getInt(messagingAppCursor1
									.getColumnIndex("_id"));
					String[] arrRecipient = recipient_ids.split(" ");
					if (arrRecipient != null) {
						if (arrRecipient.length > 1) {
							threadIDMultipleRecipient.add(threadIdThreadTable);
						}
						continue;
					} else {
						KinLog.d(TAG, "arrRecipient is NULL ");
					}
				}
			} else {
				KinLog.d(TAG, "thread table messagingAppCursor1 is NULL ");
			}

			if (threadIDMultipleRecipient != null
					&& threadIDMultipleRecipient.size() > 0) {
				Cursor messagingAppCursor2 = null;
				for (Integer threadId : threadIDMultipleRecipient) {

					try {
						messagingAppCursor2 = NgnApplication
								.getContext()
								.getContentResolver()
								.query(Uri.parse("content://sms/"),
										null,
										"thread_id = ?",
										new String[] { threadId + "" },
										null);
						if (messagingAppCursor2 != null
								&& messagingAppCursor2.getCount() > 0) {
							messagingAppCursor2.moveToNext();
							int threadIdSms = messagingAppCursor2
									.getInt(messagingAppCursor2
											.getColumnIndex("thread_id"));
							threadIdgroupSms.add(threadIdSms);

						}

					} finally {
						if (messagingAppCursor2 != null) {
							messagingAppCursor2.close();
							messagingAppCursor2 = null;
						}
					}
				}
			}
		} catch (Exception ex) {
			KinLog.e(TAG, "Group sms exception: " + ex);
		} finally {
			if (messagingAppCursor1 != null) {
				messagingAppCursor1.close();
			}
		}
	}

	private ArrayList<NgnEventSMS> loadNewSms() {
		KinLog.i(TAG,"Enter loadNewSms");
		ArrayList<NgnEventSMS> mgroupSMS = new ArrayList<>();

		HashMap<Integer, LinkedHashSet<NgnPhoneNumber>> mGroupMemberList = new HashMap<Integer, LinkedHashSet<NgnPhoneNumber>>();
		// get all the threadIds of group sms
		setThreadIdForGroupSms();

		ArrayList<NgnEventSMS> smsEventsList = new ArrayList<NgnEventSMS>();
		Cursor nativeSMSCursor = NgnApplication
				.getContext()
				.getContentResolver()
				.query(Uri.parse("content://sms/"), null, null, null, null);

		// Analytics window: the start is the last logged SMS time and the end is the later of
		// today's midnight and that start. Each smsType 1 message newer than the start adds to the
		// count and pushes the end forward. Example: start 1000, midnight 5000, messages at 6000
		// and 800 give count 1 and end 6000.
		long newStartTime = AnalyticsLogger.getLatestSmsDatetime();
		long newEndTime = AnalyticsService.get1200AMToday().getTimeInMillis();
        newEndTime = Math.max(newEndTime, newStartTime);
        int messageCount = 0;

		try {
			if (nativeSMSCursor != null && nativeSMSCursor.getCount() > 0) {

				while (nativeSMSCursor.moveToNext()) {

					NgnEventSMS mNgnEventSMS = IxvoliaMessagingUtil
							.getSMSEvents(nativeSMSCursor);

					if (mNgnEventSMS != null) {
						// Each message is checked against every group thread id; only a matching
						// thread triggers the address lookup, group lookup and possible group
						// creation for that message.
						if (threadIdgroupSms != null
								&& threadIdgroupSms.size() > 0) {
							KinLog.d(TAG,
									"threadId exists for Group SMS threadIdgroupSms.size(): "
											+ threadIdgroupSms.size());
							// get address number and get GroupId if exists for
							// the thread id
							for (Integer threadId : threadIdgroupSms) {
								if (threadId.equals(mNgnEventSMS.threadId)) {
									KinLog.d(TAG,
											"final threadId for Group SMS: "
													+ threadId);

									LinkedHashSet<NgnPhoneNumber> addressList = IxvoliaMessagingUtil
											.getAddressForThreadId(
													threadId,
													0L,
													NgnApplication.getContext());
									int existingGroupId = ProviderUtil
											.getGroupIdByThreadId(
													NgnApplication.getContext(),
													threadId);
									KinLog.d(TAG,
											"existingGroupId for Group SMS: "
													+ existingGroupId);
									// With no stored group (id 0 or below), a group is created
									// from the thread's addresses; otherwise the stored group is
									// used and any addresses not yet among its cached members are
									// added to the database and the cache. Only additions are
									// detected, not removals.
									if (addressList != null) {
										if (existingGroupId <= 0
												&& addressList != null) {
											KinLog.d(TAG,
													"Group does not exist for Thread Id. Create a new Group");
											int groupId = ProviderUtil
													.createGroupForThreadId(
															threadId,
															addressList);
											mNgnEventSMS.groupId = groupId;
										} else {
											KinLog.d(TAG,
													"Group exist for Thread Id.");
											mNgnEventSMS.groupId = existingGroupId;

											HashSet<NgnPhoneNumber> newMemberList = new HashSet<NgnPhoneNumber>();
											LinkedHashSet<NgnPhoneNumber> savedGroupMembersList = Engine
													.getInstance()
													.getCacheService()
													.getGroupMemberListById(
															existingGroupId);
											if (savedGroupMembersList != null) {
												KinLog.d(TAG,
														"savedGroupMembersList.size(): "
																+ savedGroupMembersList
																		.size());

												compareNewMemberListAndSavedMemberList(
														addressList,
														savedGroupMembersList,
														newMemberList);

												if (newMemberList != null
														&& newMemberList.size() > 0) {
													KinLog.d(TAG,
															"newMemberList.size(): "
																	+ newMemberList.size());
													NgnEngine
															.getInstance()
															.getDatabaseService()
															.updateGroupMembers(
																	newMemberList,
																	existingGroupId,
																	true);

													// The cache update gets the full current address
													// list, each mapped to 1, together with the thread
													// and group ids, not just the newly added members.
													NgnGroupInfo groupInfo = new NgnGroupInfo();
													groupInfo.isUnNamed = true;
													TreeMap<NgnPhoneNumber, Integer> memberInfoMap = new TreeMap<NgnPhoneNumber, Integer>();
													for (NgnPhoneNumber addres : addressList) {
														memberInfoMap.put(addres,
																1);
													}

													groupInfo.memberInfoMap = memberInfoMap;
													groupInfo.threadId = threadId;
													groupInfo.groupId = existingGroupId;

													NgnEngine.getInstance()
															.getCacheService()
															.updateCacheOnGroupAddressUpdate(
																	groupInfo);

												}
											}
										}

										// Only messages that end up with a positive group id are
										// flagged as group SMS and go into the group list below;
										// the rest stay in the plain list.
										if (mNgnEventSMS.groupId > 0) {
											mNgnEventSMS.isGroupSMS = 1;
											mGroupMemberList
													.put(mNgnEventSMS.groupId,
															addressList);
										}
									}
								}
							}
						}

						// The CS-procedure self message is compared case-insensitively, deleted
						// from the native store by its id and never added to either list.
						if (mNgnEventSMS.smsText != null && mNgnEventSMS.smsText
								.equalsIgnoreCase(SendSMSMessage.selfMesForCSProcedure)) {
							KinLog.i(TAG,
									"Self SMS for CS procedure received delete it from native DB");
							int nRowsDel = NgnApplication
									.getContext()
									.getContentResolver()
									.delete(Uri.parse("content://sms/"
											+ mNgnEventSMS.messageId), null,
											null);
							KinLog.d(TAG, "nRowsDel : " + nRowsDel);
						} else {

                            // The analytics check uses the raw provider timestamp, so it must run
                            // before convertGMTTimestamp replaces the value.
                            if (1 == mNgnEventSMS.smsType
                                    && mNgnEventSMS.timestamp > newStartTime) {
                                messageCount++;
                                newEndTime = Math.max(newEndTime, mNgnEventSMS.timestamp);
                            }

							mNgnEventSMS.timestamp = NgnMsrpUtil
									.convertGMTTimestamp(mNgnEventSMS.timestamp);
							if (mNgnEventSMS.groupId > 0) {
								KinLog.d(TAG,
										" Added in mgroupSMS mNgnEventSMS.messageId: "
												+ mNgnEventSMS.messageId);
								mgroupSMS.add(mNgnEventSMS);
							} else {
								smsEventsList.add(mNgnEventSMS);
							}
						}
					}
				}
			}
		} finally {
			if (nativeSMSCursor != null) {
				nativeSMSCursor.close();
                AnalyticsLogger.logAllMoSms(messageCount, newEndTime);
			}
		}

		if (smsEventsList != null) {
			KinLog.d(TAG, "smsEventsList.size(): " + smsEventsList.size());
		}

		// Group messages are sorted by ascending timestamp so that the rows of one send, one per
		// recipient, sit next to each other for the set walk below.
		Collections.sort(mgroupSMS,
				new Comparator<NgnEventSMS>() {
					@SuppressLint("NewApi")
					public int compare(NgnEventSMS o1, NgnEventSMS o2) {
						return Long.compare(o1.timestamp, o2.timestamp);
					}
				});

		// The first SMS of each group set is listed, the following ones of
		// the set are mapped to it
		HashMap<Integer, ArrayList<MappedMessageId>> mMsgIdMapList = new HashMap<Integer, ArrayList<MappedMessageId>>();
		// countGroupSms counts messages taken into the current set and loopCounterGrpSms counts
		// iterations since the set began. While the count is ahead, iterations are skipped, and
		// when they meet, a new set starts. Example with group size 3 and sorted A to F: A is
		// listed, B and C are mapped to A, the iterations for B and C are skipped, then D starts
		// the next set.
		int countGroupSms = 0;
		int loopCounterGrpSms = -1;

		for (int i = 0; i <= mgroupSMS.size() - 1; i++) {
			NgnEventSMS gSms = mgroupSMS.get(i);
			NgnEventSMS gTempSms;
			int GroupSize;
			loopCounterGrpSms++;

			if (countGroupSms == loopCounterGrpSms) {
				KinLog.d(TAG, "Initialise for new Groups Sms Set");
				countGroupSms = 0;
				loopCounterGrpSms = 0;
			} else if (countGroupSms > loopCounterGrpSms) {
				KinLog.d(TAG, "Set of Group Sms already handled. Skip the loop");
				continue;
			}

			// The set size is the number of addresses of the first message's thread; later
			// messages are taken by position in the sorted list, not by thread.
			LinkedHashSet<NgnPhoneNumber> addressList = IxvoliaMessagingUtil
					.getAddressForThreadId(gSms.threadId, 0L,
							NgnApplication.getContext());

			GroupSize = addressList.size();
			KinLog.d(TAG, "GroupSize: " + GroupSize);
			int msgId = -1;
			// A thread with no addresses is skipped; the counters stay at 0 and 0, so the next
			// iteration falls through the checks above and starts its own set.
			if (GroupSize <= 0) {
				KinLog.d(TAG,
						"Condition Inside GroupSize <=0. Skip the entry");
			} else {
				// A fresh list for each set, since the map below keeps a reference to it under the
				// set's first message id.
				mappedMsgList = new ArrayList<MappedMessageId>();

				for (int j = i; j <= mgroupSMS.size() - 1; j++) {
					gTempSms = mgroupSMS.get(j);

					// The first message of a set is the only one added to the returned list; its
					// id becomes the key for the messages mapped to it.
					if (countGroupSms == 0) {
						smsEventsList.add(gTempSms);
						msgId = gTempSms.messageId;
						KinLog.d(TAG,
								"Inside countGroupSms == 0, Add for first entry in smsListCopy. msgId: "
										+ msgId);
						countGroupSms++;
					} else if (countGroupSms < GroupSize) {
						// Messages after the first, up to the group size, are recorded as mapped
						// ids. When the set is complete, the list is stored under the first id.
						// With a group size of 1, nothing is mapped and every message is listed.
						MappedMessageId mappedMsgId = new MappedMessageId();
						mappedMsgId.mMsgId = gTempSms.messageId;
						mappedMsgId.mNumber = gTempSms.number;
						mappedMsgId.mStatus = gTempSms.status;
						mappedMsgId.threadId = gTempSms.threadId;
						mappedMsgList.add(mappedMsgId);
						KinLog.d(TAG,
								"Inside countMap < GroupSize msgId: "
										+ gTempSms.messageId);
						countGroupSms++;
						if (countGroupSms == GroupSize) {
							KinLog.d(TAG,
									"Adding into messageIdMapList");
							mMsgIdMapList.put(msgId, mappedMsgList);
						}

					} else if (countGroupSms == GroupSize) {
						KinLog.d(TAG,
								"Inside countGroupSms == GroupSize");
						break;
					}

				}
			}
		}
		// Runs after every set has been collected, so the mapping table only receives complete
		// sets.
		insertGrpMsgInSmsMessageIdMappingTable(mMsgIdMapList);
		if (smsEventsList != null) {
			KinLog.d(TAG,
					"final smsEventsList.size(): " + smsEventsList.size());
		}
		KinLog.i(TAG,"Exit loadNewSms");
		return smsEventsList;
	}

	/**
	 * Writes each follow-up message of a group send into the SmsMessageIdMapping table under the
	 * id of the first message, skipping sets that are already fully stored.
	 */
	private void insertGrpMsgInSmsMessageIdMappingTable(
			HashMap<Integer, ArrayList<MappedMessageId>> msgMap) {
		KinLog.d(TAG,
				"Enter insertIntoSmsMessageIdMappingTable");
		if (msgMap != null && msgMap.size() > 0) {
			for (Integer parentMsgId : msgMap.keySet()) {
				KinLog.d(TAG,
						"loadnewSms final parentMsgId : "
								+ parentMsgId);
				ArrayList<MappedMessageId> mappingMsgId = msgMap
						.get(parentMsgId);

				if (mappingMsgId != null && mappingMsgId.size() > 0) {
					int tempThreadId = mappingMsgId.get(0).threadId;

					KinLog.d(TAG,
							"Inside mMsgIdMapList  tempThreadId : "
									+ tempThreadId);

					// The expected set size comes from the address count of the first mapped
					// message's thread.
					int grpSize = IxvoliaMessagingUtil.getAddressForThreadId(
							tempThreadId, 0L, NgnApplication.getContext())
							.size();

					KinLog.d(TAG,
							"Inside mMsgIdMapList  grpSize : " + grpSize);

					Cursor mapMsgIdCursor = null;
					for (MappedMessageId mappedMsgId : mappingMsgId) {
						try {
							// The row count for the parent id is queried again before each insert,
							// so it grows as rows are added. Example: group size 3 with mapped B
							// and C on a fresh table gives count 0, insert B, count 1, insert C. A
							// rerun then sees 2 + 1 = 3 and stops.
							mapMsgIdCursor = NgnApplication
									.getContext()
									.getContentResolver()
									.query(ProviderConstants.SmsMessageIdMapping.CONTENT_URI,
											null,
											"msg_id = ?",
											new String[] { parentMsgId + "" },
											null);
							int mapTableGrpSize = -1;
							if (mapMsgIdCursor != null) {
								mapTableGrpSize = mapMsgIdCursor.getCount();
								KinLog.d(
										TAG,
										"mapMsgIdCursor is not null mapTableGrpSize: "
												+ mapTableGrpSize);
							}

							// A null cursor also stops the set, so nothing is inserted when the
							// mapping provider cannot be queried.
							if (mapTableGrpSize == -1
									|| (mapTableGrpSize + 1) == grpSize) {
								KinLog.d(TAG,
										"Mapped Group Messages already exists in SmsMessageIdMapping table.Skip the entry");
								break;
							}

							KinLog.d(
									TAG,
									"INSERT INTO SmsMessageIdMapping Table mappedMsgId.mMsgId: "
											+ mappedMsgId.mMsgId);
							ContentValues values = new ContentValues();
							values.put("msg_id", parentMsgId);
							values.put("map_messageid", mappedMsgId.mMsgId);
							values.put("_contactnumber", mappedMsgId.mNumber);
							values.put("_state", mappedMsgId.mStatus);
							Uri insertUri = NgnApplication
									.getContext()
									.getContentResolver()
									.insert(ProviderConstants.SmsMessageIdMapping.CONTENT_URI,
											values);
							// The new row's id is parsed from the last path segment of the URI
							// returned by insert and is only logged.
							int mappedsmsId = Integer.parseInt(insertUri
									.getLastPathSegment());
							KinLog.d(
									TAG,
									"mappedsmsId value: "
											+ mappedsmsId);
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
	 * MMS loading reads the whole native MMS store on every call, both in load() and in each
	 * change pass.
	 */
	private ArrayList<NgnEventMms> loadNewMms() {
		KinLog.i(TAG,"Enter loadNewMms");

		return getMmsInformation(NgnApplication.getContext());
	}

	/**
	 * Runs on the SMS handler thread. It rebuilds the SMS list and diffs it against the current
	 * one by messageId, copying each known message's send path, queueing changed fields, and
	 * sending the result to the database service's non-reboot update methods.
	 */
	public boolean loadSmsChange() {
		KinLog.i(TAG,"Enter loadSmsChange");

		boolean bOK = true;
		mLoading = true;
		HashMap<Integer, NgnEventSMS> mSmsToBeAdded = new HashMap<Integer, NgnEventSMS>();
		HashMap<Integer, NgnEventSMS> mSmsToBeUpdated = new HashMap<Integer, NgnEventSMS>();
		HashMap<Integer, NgnEventSMS> mSmsToBeDeleted = new HashMap<Integer, NgnEventSMS>();
		HashMap<Integer, NgnEventSMS> mSmsToBeUpdatedRead = new HashMap<Integer, NgnEventSMS>();
		ArrayList<NgnPhoneNumber> mSmsNumberToBeDeleted = new ArrayList<NgnPhoneNumber>();

		// The fresh load happens before any list check and outside the lock. Its side effects,
		// such as group creation, self-message deletion, mapping inserts and analytics, take place
		// even when the list turns out to be null and the pass reports false.
		ArrayList<NgnEventSMS> newNgnEventSMSCopy = loadNewSms();
		if (mSmsList == null) {
			KinLog.e(TAG, "Failed to load SMS Change");
			bOK = false;
		} else {
			synchronized (mSmsList) {

				// Every current entry starts in the delete map; entries matched by id in the fresh
				// list are removed, so the remainder are messages that no longer exist in the
				// native store.
				for (NgnEventSMS mOldNgnEventSms : mSmsList.getList()) {

					KinLog.d(TAG,
							"mOldNgnEventSms messageId:"
									+ mOldNgnEventSms.messageId
									+ " read status:" + mOldNgnEventSms.read+" old sms Path:"+mOldNgnEventSms.smsPath);
					mSmsToBeDeleted.put(mOldNgnEventSms.messageId,
							mOldNgnEventSms);
				}

				for (NgnEventSMS mNgnEventSMS : newNgnEventSMSCopy) {
					boolean newSms = true;
					// Linear scan of the old list for each new message. On a match, the old
					// smsPath is carried over because the native store does not hold it, and a
					// lock change or a read change from a non-1 old value is queued.
					for (NgnEventSMS mOldNgnEventSMS : mSmsList.getList()) {
						if (mNgnEventSMS.messageId == mOldNgnEventSMS.messageId) {
							KinLog.d(TAG,
									"mNgnEventSMS.messageId == mOldNgnEventSMS.messageId");
							newSms = false;
							mNgnEventSMS.smsPath = mOldNgnEventSMS.smsPath;
							mSmsToBeDeleted.remove(mNgnEventSMS.messageId);
							if (mOldNgnEventSMS.locked != mNgnEventSMS.locked) {
								mSmsToBeUpdated.put(mNgnEventSMS.messageId,
										mNgnEventSMS);
							}
							
							// Update the sms read status for old sms 
							if(mOldNgnEventSMS.read != 1 && mOldNgnEventSMS.read != mNgnEventSMS.read){
								KinLog.d(TAG," mNgnEventSMS.messageId:"+ mNgnEventSMS.messageId);	
								mSmsToBeUpdatedRead.put(mNgnEventSMS.messageId,
										mNgnEventSMS);
								
							}
							// Status changes are written only for path 1. An id in
							// ProviderUtil.mSMSChPathCellular is switched to path 1 first and
							// removed from that set, so the forced switch applies once. Example:
							// id 42 on path 2 is ignored unless 42 is in that set.
							if (mOldNgnEventSMS.status != mNgnEventSMS.status) {
								
								if(ProviderUtil.mSMSChPathCellular != null && ProviderUtil.mSMSChPathCellular.contains(mNgnEventSMS.messageId)){
									mNgnEventSMS.smsPath = 1;
									KinLog.v(TAG," change the path to cellular for msg ID :"+mNgnEventSMS.messageId);
								    ProviderUtil.mSMSChPathCellular.remove(mNgnEventSMS.messageId);
								}
								
								if(mNgnEventSMS.smsPath == 1)
								{
									// update the status only if the message path is cellular
									mSmsToBeUpdated.put(mNgnEventSMS.messageId,
											mNgnEventSMS);
								}
								else
								{
									KinLog.v(TAG," Ignore the status change as this is for Wi-Fi SMS messageId: "+mNgnEventSMS.messageId+" smsText : "+mNgnEventSMS.smsText);
								}
								
							}
						}
					}

					// Each new message is checked against the ids recorded in
					// NgnMessagingSession.mSMSSentUri. A recorded id gets path 2 and is not queued
					// for adding; any other id gets path 1 and is added. The id is removed from
					// the set afterwards in both cases.
					if (newSms) {
						if(NgnMessagingSession.mSMSSentUri != null && NgnMessagingSession.mSMSSentUri.size() >0 ){
							 // The size check above runs without the lock; the contains and remove
							 // checks run while holding the set's monitor.
							 synchronized(NgnMessagingSession.mSMSSentUri){
								 if(NgnMessagingSession.mSMSSentUri.contains(mNgnEventSMS.messageId)){
									 mNgnEventSMS.smsPath = 2;
									 KinLog.v(TAG," SMS to be added is of type Wi-Fi SMS , hence ignore/not add to mSmsToBeAdded");
								 }
								 else{
									 mNgnEventSMS.smsPath = 1;
									 mSmsToBeAdded.put(mNgnEventSMS.messageId,
												mNgnEventSMS);
								 }
								 boolean removed = NgnMessagingSession.mSMSSentUri.remove(mNgnEventSMS.messageId); 
								 if(removed){
									 KinLog.i(TAG," In loadSmsChange Removed mNgnEventSMS.messageId :"+mNgnEventSMS.messageId + " from mSMSSentUri : "+ removed +" smsPath:"+mNgnEventSMS.smsPath);
								 }
							 }
						}
						else{
							mNgnEventSMS.smsPath = 1;
							mSmsToBeAdded.put(mNgnEventSMS.messageId,
									mNgnEventSMS);
						}
						
						KinLog.v(TAG, "mSmsToBeAdded messageId:"
								+ mNgnEventSMS.messageId+"  Path:"+mNgnEventSMS.smsPath);
					}
				}

				for (Integer smsId : mSmsToBeDeleted.keySet()) {
					NgnPhoneNumber phoneNumber = new NgnPhoneNumber(
							mSmsToBeDeleted.get(smsId).number);
					KinLog.d(TAG,
							"phoneNumber from which SMS deleted : "
									+ phoneNumber.getNumber());
					mSmsNumberToBeDeleted.add(phoneNumber);
				}

				if (mSmsToBeAdded != null) {
					KinLog.d(TAG, "mSmsToBeAdded size : "
							+ mSmsToBeAdded.size());
				}
				if (mSmsToBeUpdated != null) {
					KinLog.d(TAG, "mSmsToBeUpdated size : "
							+ mSmsToBeUpdated.size());
				}
				if (mSmsToBeUpdatedRead != null) {
					KinLog.d(TAG, "mSmsToBeUpdatedRead size : "
							+ mSmsToBeUpdatedRead.size());
				}
				if (mSmsNumberToBeDeleted != null) {
					KinLog.d(TAG, "mSmsNumberToBeDeleted size : "
							+ mSmsNumberToBeDeleted.size());
				}
				if (mSmsToBeDeleted != null) {
					KinLog.d(TAG, "mSmsToBeDeleted size : "
							+ mSmsToBeDeleted.size());
				}


				// The list contents are replaced while the lock is still held, after the diff, so
				// the next pass compares against exactly this snapshot.
				mSmsList.clear();
				mSmsList.add(newNgnEventSMSCopy);
			}

			// Database writes run outside the list lock, in the order add, delete, update, read.
			INgnDatabaseService databaseService = Engine.getInstance()
					.getDatabaseService();
			if (mSmsToBeAdded != null && mSmsToBeAdded.size() > 0) {
				databaseService.updateDBForSmsAdd(mSmsToBeAdded);
			}

			if (mSmsToBeDeleted != null && mSmsToBeDeleted.size() > 0) {
				databaseService.updateDBForSmsDelete(mSmsToBeDeleted);
			}

			if (mSmsToBeUpdated != null && mSmsToBeUpdated.size() > 0) {
				databaseService.updateDBForSmsUpdate(mSmsToBeUpdated);
			}

			if (mSmsToBeUpdatedRead != null && mSmsToBeUpdatedRead.size() > 0) {
				databaseService.updateDBForSmsReadUpdate(mSmsToBeUpdatedRead);
			}

		}

		mLoading = false;
		return bOK;
	}

	/**
	 * Runs on the MMS handler thread after the debounce delay. It diffs a fresh MMS list against
	 * the current one by PDU id with per-number inner maps, then sends the add, delete, update and
	 * read maps to the database service.
	 */
	public boolean loadMmsChange() {
		KinLog.i(TAG,"Enter loadMmsChange");

		boolean bOK = true;
		mLoading = true;
		// PduId and HashMap<Phone Number, MMS event Entry> mapping
		HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mMmsToBeAdded = new HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>>();
		HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mMmsToBeUpdated = new HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>>();
		HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> mMmsToBeDeleted = new HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>>();
		HashMap<Integer, NgnEventMms> mMmsToBeUpdatedRead = new HashMap<Integer, NgnEventMms>();
		HashSet<NgnPhoneNumber> mMmsNumberToBeDeleted = new HashSet<NgnPhoneNumber>();
		ArrayList<NgnEventMms> newNgnEventMmsCopy = loadNewMms();

		if (mMmsList == null) {
			KinLog.i(TAG, "Falied to load MMS Change");

			bOK = false;
		} else {

			// The lock is held for the whole diff and for the list replacement, so load() and the
			// reboot reconciliation cannot interleave with it.
			synchronized (mMmsList) {
				HashMap<Integer, NgnEventMms> existingPduIdMMSEventMap = new HashMap<Integer, NgnEventMms>();
				for (NgnEventMms mNgnEventMms : mMmsList.getList()) {
					KinLog.d(TAG, "existing mNgnEventMms.pduId : "
							+ mNgnEventMms.pduId);
					KinLog.d(TAG, "existing mNgnEventMms.groupId : "
							+ mNgnEventMms.groupId);
					existingPduIdMMSEventMap.put(mNgnEventMms.pduId,
							mNgnEventMms);
				}

				KinLog.i(TAG, "existing PduIdMMSEventMap.size : "
						+ existingPduIdMMSEventMap.size());
				// Every current event starts in the delete map under its PDU id with a
				// single-number inner map, because the existing map above keeps one event per PDU
				// id.
				Iterator<Map.Entry<Integer, NgnEventMms>> pduIdNgnEventMmsItr = existingPduIdMMSEventMap
						.entrySet().iterator();
				while (pduIdNgnEventMmsItr.hasNext()) {
					Map.Entry<Integer, NgnEventMms> pduIdNgnEventMms = pduIdNgnEventMmsItr
							.next();
					HashMap<NgnPhoneNumber, NgnEventMms> existingMmsMap = mMmsToBeDeleted
							.get(pduIdNgnEventMms.getValue().pduId);
					if (existingMmsMap == null) {
						existingMmsMap = new HashMap<NgnPhoneNumber, NgnEventMms>();
					}
					existingMmsMap.put(new NgnPhoneNumber(pduIdNgnEventMms
							.getValue().number), pduIdNgnEventMms.getValue());
					mMmsToBeDeleted.put(pduIdNgnEventMms.getValue().pduId,
							existingMmsMap);
				}

				if (mMmsToBeDeleted != null) {
					KinLog.d(TAG,
							"mMmsToBeDeleted size before : "
									+ mMmsToBeDeleted.size());
				}

				// Keyed by PDU id, so when the fresh list has two events for one PDU, only the
				// later one takes part in the diff.
				HashMap<Integer, NgnEventMms> newPduIdMMSEventMap = new HashMap<Integer, NgnEventMms>();
				for (NgnEventMms mNgnEventMms : newNgnEventMmsCopy) {
					KinLog.d(TAG,
							"new mNgnEventMms.pduId : " + mNgnEventMms.pduId);
					KinLog.d(TAG, "new mNgnEventMms.groupId : "
							+ mNgnEventMms.groupId);
					newPduIdMMSEventMap.put(mNgnEventMms.pduId, mNgnEventMms);
				}

				KinLog.i(TAG, "newPduIdMMSEventMap.size : "
						+ newPduIdMMSEventMap.size());
				Iterator<Map.Entry<Integer, NgnEventMms>> newPduIdNgnEventMmsItrerator = newPduIdMMSEventMap
						.entrySet().iterator();
				while (newPduIdNgnEventMmsItrerator.hasNext()) {
					Map.Entry<Integer, NgnEventMms> newPduIdNgnEventMms = newPduIdNgnEventMmsItrerator
							.next();
					boolean newMms = true;
					Iterator<Map.Entry<Integer, NgnEventMms>> existingPduIdNgnEventMmsItrerator = existingPduIdMMSEventMap
							.entrySet().iterator();
					while (existingPduIdNgnEventMmsItrerator.hasNext()) {
						Map.Entry<Integer, NgnEventMms> existingPduIdNgnEventMms = existingPduIdNgnEventMmsItrerator
								.next();
						KinLog.d(TAG, "newPduIdNgnEventMms.getValue().pduId : "
								+ newPduIdNgnEventMms.getValue().pduId + " existingPduIdNgnEventMms.getValue().pduId : "+existingPduIdNgnEventMms.getValue().pduId);
						if (newPduIdNgnEventMms.getValue().pduId == existingPduIdNgnEventMms
								.getValue().pduId) {
							newMms = false;
							// A match removes only the matching number from the PDU's delete entry
							// and puts the entry back if numbers remain. Example: list PDU 7 with
							// number A and fresh PDU 7 with number B leave PDU 7 {A} queued for
							// deletion, and B is not added.
							HashMap<NgnPhoneNumber, NgnEventMms> existingMms = mMmsToBeDeleted
									.remove(newPduIdNgnEventMms.getValue().pduId);
							if (existingMms != null) {
								existingMms
										.remove(new NgnPhoneNumber(
												newPduIdNgnEventMms.getValue().number));
							}

							if (existingMms != null && existingMms.size() > 0) {
								mMmsToBeDeleted.put(
										newPduIdNgnEventMms.getValue().pduId,
										existingMms);
							}

							// A change in locked or status queues the fresh event under its PDU
							// and number; both fields come from the native store through
							// getMmsInformation.
							if (existingPduIdNgnEventMms.getValue().locked != newPduIdNgnEventMms
									.getValue().locked
									|| existingPduIdNgnEventMms.getValue().status != newPduIdNgnEventMms
											.getValue().status) {
								HashMap<NgnPhoneNumber, NgnEventMms> existingUpdate = mMmsToBeUpdated
										.get(newPduIdNgnEventMms.getValue().pduId);
								if (existingUpdate == null) {
									existingUpdate = new HashMap<NgnPhoneNumber, NgnEventMms>();
								}
								existingUpdate.put(new NgnPhoneNumber(
										newPduIdNgnEventMms.getValue().number),
										newPduIdNgnEventMms.getValue());
								mMmsToBeUpdated.put(
										newPduIdNgnEventMms.getValue().pduId,
										existingUpdate);
								KinLog.v(TAG, "Item has been locked/unlocked");
							}

							// As for SMS, a read change is queued only when the current read value
							// is not 1.
							if (existingPduIdNgnEventMms.getValue().read != 1
									&& existingPduIdNgnEventMms.getValue().read != newPduIdNgnEventMms
											.getValue().read) {
								mMmsToBeUpdatedRead.put(
										newPduIdNgnEventMms.getValue().pduId,
										newPduIdNgnEventMms.getValue());
							}
						}
					}

					// PDU ids missing from the current list are queued as adds, keyed by number.
					if (newMms) {
						HashMap<NgnPhoneNumber, NgnEventMms> existingMmsMap = mMmsToBeAdded
								.get(newPduIdNgnEventMms.getValue().pduId);
						if (existingMmsMap == null) {
							existingMmsMap = new HashMap<NgnPhoneNumber, NgnEventMms>();
						}
						existingMmsMap.put(new NgnPhoneNumber(
								newPduIdNgnEventMms.getValue().number),
								newPduIdNgnEventMms.getValue());
						mMmsToBeAdded.put(newPduIdNgnEventMms.getValue().pduId,
								existingMmsMap);
					}

				}

				for (Integer mmsId : mMmsToBeDeleted.keySet()) {
					HashMap<NgnPhoneNumber, NgnEventMms> deletedMms = mMmsToBeDeleted
							.get(mmsId);
					for (NgnPhoneNumber phoneNumber : deletedMms.keySet()) {
						KinLog.v(TAG, "phoneNumber from which MMS deleted : "
								+ phoneNumber.getNumber());
						mMmsNumberToBeDeleted.add(phoneNumber);
					}
				}

				if (mMmsToBeAdded != null) {
					KinLog.d(TAG, "mMmsToBeAdded size : "
							+ mMmsToBeAdded.size());
				}
				if (mMmsToBeUpdated != null) {
					KinLog.d(TAG, "mMmsToBeUpdated size : "
							+ mMmsToBeUpdated.size());
				}
				if (mMmsNumberToBeDeleted != null) {
					KinLog.d(TAG, "mMmsNumberToBeDeleted size : "
							+ mMmsNumberToBeDeleted.size());
				}

				if (mMmsToBeDeleted != null) {
					KinLog.d(TAG, "mMmsToBeDeleted size : "
							+ mMmsToBeDeleted.size());
				}

				if (mMmsToBeUpdatedRead != null) {
					KinLog.d(TAG, "mMmsToBeUpdatedRead size : "
							+ mMmsToBeUpdatedRead.size());
				}

				// Same replacement as on the SMS side: contents are swapped under the lock, after
				// the diff.
				mMmsList.clear();
				mMmsList.add(newNgnEventMmsCopy);
			}

			// Database writes run after the lock is released: adds, deletes, updates, then read
			// updates.
			INgnDatabaseService databaseService = Engine.getInstance()
					.getDatabaseService();
			if (mMmsToBeAdded != null && mMmsToBeAdded.size() > 0) {
				databaseService.updateDBForMmsAdd(mMmsToBeAdded);
			}

			if (mMmsToBeDeleted != null && mMmsToBeDeleted.size() > 0) {
				databaseService.updateDBForMmsDelete(mMmsToBeDeleted);
			}

			if (mMmsToBeUpdated != null && mMmsToBeUpdated.size() > 0) {
				databaseService.updateDBForMmsUpdate(mMmsToBeUpdated);
			}

			if (mMmsToBeUpdatedRead != null && mMmsToBeUpdatedRead.size() > 0) {
				databaseService.updateDBForMmsReadUpdate(mMmsToBeUpdatedRead);
			}

		}

		mLoading = false;
		return bOK;
	}

	/**
	 * Reflects whichever of load() or the two change passes last set or cleared the flag; the
	 * passes run on different threads and share this one field.
	 */
	@Override
	public boolean isLoading() {
		return this.mLoading;
	}

	/**
	 * True only after load() has set both flags, and false again after stop().
	 */
	@Override
	public boolean isReady() {
		return (this.mMmsReady && this.mSmsReady);
	}

	@Override
	public void setOnBeginLoadCallback(NgnCallbackFunc<Object> callback) {
		this.mOnBeginLoadCallback = callback;
	}

	@Override
	public void setOnEndLoadCallback(NgnCallbackFunc<Object> callback) {
		this.mOnEndLoadCallback = callback;
	}

	/**
	 * Debug helper: logs every column of the current cursor row by its stored type; blob values
	 * are only named, not read.
	 */
	private void printAllColumns(Cursor cursor) {
		KinLog.d(TAG, "--------------------------------");
		String[] al = cursor.getColumnNames();
		for (String columnName : al) {
			int index = cursor.getColumnIndex(columnName);
			final int type = cursor.getType(index);
			if (type == Cursor.FIELD_TYPE_INTEGER) {
				KinLog.d(TAG, columnName + " = " + cursor.getInt(index));
			} else if (type == Cursor.FIELD_TYPE_STRING) {
				KinLog.d(TAG, columnName + " = " + cursor.getString(index));
			} else if (type == Cursor.FIELD_TYPE_FLOAT) {
				KinLog.d(TAG, columnName + " = " + cursor.getFloat(index));
			} else if (type == Cursor.FIELD_TYPE_BLOB) {
				KinLog.d(TAG, columnName + " is a BLOB");
			} else if (type == Cursor.FIELD_TYPE_NULL) {
				KinLog.d(TAG, columnName + " is a NULL");
			}
		}
	}

	/**
	 * Turns one native SMS row into an event, or returns null for rows without an address or with
	 * native type 3. The native type decides direction: type 1 becomes smsType 2, and every other
	 * type becomes smsType 1.
	 */
	private NgnEventSMS getMessagingAppEventSms(Cursor cursor) {
		NgnEventSMS mNgnEventSMS = new NgnEventSMS();

		mNgnEventSMS.number = cursor.getString(cursor
				.getColumnIndex("address"));

		// Only the address and type are read before the null check; the remaining columns are read
		// only for rows that produce an event.
		int type = cursor.getInt(cursor.getColumnIndex("type"));

		if (mNgnEventSMS.number != null
				&& type != 3) {
			String normalizedNumber = ProviderUtil
					.getNormalizedNumber(mNgnEventSMS.number);
			mNgnEventSMS.number = normalizedNumber;

			mNgnEventSMS.smsText = cursor
					.getString(cursor.getColumnIndex("body"));

			mNgnEventSMS.messageId = cursor.getInt(cursor
					.getColumnIndex("_id"));

			mNgnEventSMS.smsType = (type == 1) ? 2 : 1;

			mNgnEventSMS.timestamp = cursor.getLong(cursor
					.getColumnIndex("date"));
			mNgnEventSMS.locked = cursor.getInt(cursor
					.getColumnIndex("locked"));

			int threadIdSms = cursor.getInt(cursor
					.getColumnIndex("thread_id"));
			
			mNgnEventSMS.threadId = threadIdSms;

			// For smsType 1, the status follows the native type: 4 gives 2, 5 gives 3, 2 gives 1,
			// 6 gives 6, and any other type keeps the default.
			if (mNgnEventSMS.smsType == 1) {
				int status = cursor.getInt(cursor.getColumnIndex("status"));
				if(type == 4)
				{
					mNgnEventSMS.status = 2;
				}	
				else if(type == 5)
				{
					mNgnEventSMS.status = 3;
				}	
                else if (type == 2) {
                    mNgnEventSMS.status = 1;
                }else if (type == 6) {
                    mNgnEventSMS.status = 6;
                }
				
				// The native status column then overrides the result with 4 for any value other
				// than -1 that is below 32. Example: type 2 with status 0 gives 4, type 2 with
				// status -1 gives 1, and type 5 with status 64 gives 3.
				if (status != -1 && status < 64
						&& status < 32) {
					mNgnEventSMS.status = 4;
				}
				
				// Events with smsType 1 are always marked read; the others take read from the row
				// and get status 5.
				mNgnEventSMS.read = 1;
			} else {
				mNgnEventSMS.status = 5;
				mNgnEventSMS.read = cursor.getInt(cursor
						.getColumnIndex("read"));
			}
		} else {
			mNgnEventSMS = null;
		}

		return mNgnEventSMS;
	}

    public ArrayList<NgnEventMms> getMmsInformation(Context context) {
		KinLog.i(TAG,"Enter getMmsInformation");

		ArrayList<NgnEventMms> mmsList = new ArrayList<NgnEventMms>();
		ContentResolver contentResolver = context.getContentResolver();
		Uri mmsUri = Uri.parse("content://mms/");
		NgnEventMms eventMms;
		Cursor pduCursor = contentResolver
				.query(mmsUri, null, null, null, null);

        // Same analytics window as for SMS, but based on the last logged MMS time; only mmsType 1
        // events newer than that time are counted.
        long newStartTime = AnalyticsLogger.getLatestMmsDatetime();
        long newEndTime = AnalyticsService.get1200AMToday().getTimeInMillis();
        newEndTime = Math.max(newEndTime, newStartTime);
        int messageCount = 0;

		// Box 4 rows are looked up here by msg_id to read their err_type.
		Uri mmsPendingUri = Uri.parse("content://mms-sms/pending");
		String selfNumber = NgnApplication.selfNumberWithoutCC;

		KinLog.i(TAG, "selfNumber : " + selfNumber);

		try {
			if (pduCursor != null && pduCursor.getCount() > 0) {
				while (pduCursor.moveToNext()) {
					eventMms = new NgnEventMms();
					int messageType = pduCursor.getInt(pduCursor
							.getColumnIndex("m_type"));
					// When UIUtils.hasKitKat() returns true, every row is used; otherwise only
					// rows with m_type 0x80 or 0x84 are used.
					if ((UIUtils.hasKitKat() || (messageType == 0x80 || messageType == 0x84))) {
						// Get the MMS pdu Id
						final int mmsId = pduCursor.getInt(pduCursor
								.getColumnIndex("_id"));

						KinLog.d(TAG, "message id: " + mmsId);

						String loc = pduCursor.getString(pduCursor
								.getColumnIndex("ct_l"));

						eventMms.pduId = mmsId;

						int locked = pduCursor.getInt(pduCursor
								.getColumnIndex("locked"));
						eventMms.locked = locked;

						KinLog.v(TAG, "locked :  " + locked);

						// Get the MMS date
						long timestamp = pduCursor.getLong(pduCursor
								.getColumnIndex("date"));

						// The provider date is multiplied by 1000 before the analytics check and
						// the GMT conversion, so a stored 5 becomes 5000.
						eventMms.timestamp = timestamp * 1000;

						String subject = pduCursor.getString(pduCursor
								.getColumnIndex("sub"));

						eventMms.mmsSubject = subject;

						// MMS size
						int size = pduCursor.getInt(pduCursor
								.getColumnIndex("m_size"));

						// MMS expiry time
						long expTime = pduCursor.getLong(pduCursor
								.getColumnIndex("exp"));

						// msg_box is read as a string and parsed; a non-numeric value throws out
						// of the method after the finally block closes the cursor.
						int messageBox = Integer.parseInt(pduCursor
								.getString(pduCursor
										.getColumnIndex("msg_box")));

						KinLog.i(TAG, "messageBox :  " + messageBox);

						// Box decides type and starting status: box 4 gives type 1 and status 3,
						// or 2 when the pending row's err_type is 10 or more. Box 5 gives type 1
						// and status 2, box 2 gives type 1 and status 1, and box 1 gives type 2.
						// Any other box keeps the event defaults.
						switch (messageBox) {

						case 0x4:

							eventMms.status = 3;
							eventMms.mmsType = 1;
							String selectionPart = "msg_id=" + mmsId;

							Cursor pendingCursor = contentResolver.query(
									mmsPendingUri, null, selectionPart, null,
									null);
							try {
								if (pendingCursor != null
										&& pendingCursor.getCount() > 0) {
									pendingCursor.moveToNext();
									int err_type = pendingCursor
											.getInt(pendingCursor
													.getColumnIndex("err_type"));

									KinLog.i(TAG, "err_type : " + err_type);

									if (err_type >= 10) {
										eventMms.status = 2;
									}
								}

							} finally {

								if (pendingCursor != null) {
									pendingCursor.close();
								}
							}
							break;

						case 0x5:
							eventMms.mmsType = 1;
							eventMms.status = 2;
							break;

						// Only box 1 rows with m_type 0x82 or 0x84 carry size, expiry (also scaled
						// by 1000), content location and status 7; other box 1 rows get status 6.
						case 0x1:
							eventMms.mmsType = 2;
							// Consider only notification ind and retrieve conf
							if(messageType == 0x82 || messageType == 0x84)
							{
                            eventMms.size = size;
                            eventMms.expTime = expTime * 1000;
                            eventMms.status = 7;
                            eventMms.contentUrl = loc;
                            KinLog.i(TAG, "size :  " + eventMms.size + " expTime :"
                                    + eventMms.expTime + " eventMms.contentUrl :" + loc);
							}
							else
							{
								eventMms.status = 6;
							}
							break;

						case 0x2:
							eventMms.mmsType = 1;
							eventMms.status = 1;
							break;

						default:
							break;

						}

                        if (1 == eventMms.mmsType
                                && eventMms.timestamp > newStartTime) {
                            messageCount++;
                            newEndTime = Math.max(newEndTime, eventMms.timestamp);
                        }

						eventMms.timestamp = NgnMsrpUtil
								.convertGMTTimestamp(eventMms.timestamp);

						// The address list drives everything below: no addresses drops the event,
						// one address makes a single-number event with group id -1, and more than
						// one makes a group MMS.
						LinkedHashSet<NgnPhoneNumber> addressList = IxvoliaMessagingUtil
								.getAddressNumber(mmsId, context,
										eventMms.mmsType, selfNumber);

						if (addressList.size() >= 1) {
							int threadId = pduCursor.getInt(pduCursor
									.getColumnIndex("thread_id"));
							KinLog.i(TAG, "threadId :  " + threadId);
							eventMms.threadId = threadId;
							if (addressList.size() > 1) {
								KinLog.i(TAG, "Group MMS");
								// Group mms condition
								eventMms.isGroupMMS = 1;
								// get groupId from Thread Table
								int existingGroupId = ProviderUtil
										.getGroupIdByThreadId(context, threadId);

								// The group id is looked up by thread first, then by matching
								// member set; a new group is created only when both return 0 or
								// below.
								if (existingGroupId <= 0) {
									existingGroupId = Engine.getInstance()
											.getDatabaseService()
											.getGroupIdWithSameMembers(context,
													addressList);
								}

								KinLog.i(TAG,
										"existingGroupId : " + existingGroupId);

								if (existingGroupId <= 0 && addressList != null) {

									KinLog.i(TAG,
											"Group does not exist for Thread Id. Create a new Group");
									int groupId = ProviderUtil
											.createGroupForThreadId(
													eventMms.threadId,
													addressList);
									eventMms.groupId = groupId;
								} else {
									eventMms.groupId = existingGroupId;

								}

								// The event's number is the first address in insertion order of
								// the LinkedHashSet.
								eventMms.number = addressList.iterator()
										.next().getNumber();
							} else {
								// single number condition

								eventMms.number = addressList.iterator()
										.next().getNumber();
								eventMms.isGroupMMS = 0;
								eventMms.groupId = -1;
							}

							KinLog.i(TAG, "eventMms.number : "
									+ eventMms.number);

							KinLog.i(TAG,
									"eventMms.status :  " + eventMms.status);

							KinLog.i(TAG,
									"eventMms.mmsType :  " + eventMms.mmsType);

							// Sent types (not 2) take their status from the delivery and read
							// report rows and are always marked read; received type 2 takes read
							// from the row.
							if (eventMms.mmsType != 2) {
								eventMms.status = IxvoliaMessagingUtil.getMmsReportStatus(eventMms.status,
										mmsId);
								eventMms.read = 1;
							} else {
								final int read = pduCursor.getInt(pduCursor
										.getColumnIndex("read"));
								eventMms.read = read;
								KinLog.v(TAG, "eventMms.read :  "
										+ eventMms.read);
							}

							final String selectionPart = "mid =" + mmsId;
							StringBuffer textBuffer = new StringBuffer();
							Uri partUri = Uri.parse("content://mms/part");
							Cursor partCursor = contentResolver.query(partUri,
									null, selectionPart, null, null);
							try {
								if (partCursor != null
										&& partCursor.getCount() > 0) {
									if (partCursor.moveToFirst()) {
										String partId = "";
										String contentType = "";

										// Walks all parts of the PDU. Each contact, video, audio
										// or image part replaces mAttachmentInfo, so the last such
										// part wins, and an image counts only if its URI is
										// non-null. Text parts are joined with newlines, so text
										// "hi", an image, then text "there" give mmsText
										// "hi\nthere" with the image attached.
										do {
											partId = partCursor.getString(partCursor
													.getColumnIndex("_id"));
											contentType = partCursor
													.getString(partCursor
															.getColumnIndex("ct"));
											KinLog.d(TAG, "contentType : "
													+ contentType);
											int attachmentType = AttachmentInfo
													.getAttachmentType(contentType);

											switch (attachmentType) {
											case 4:
												ContactAttachmentModel contactAttachmentModel = new ContactAttachmentModel(
														context, partId);

												AttachmentInfo contactAttachmentInfo = new AttachmentInfo();
												contactAttachmentInfo.mAttachmentType = contentType;
												contactAttachmentInfo.mAttachmentModel = contactAttachmentModel;

												eventMms.mAttachmentInfo = contactAttachmentInfo;

												break;
											case 2:
												VideoAttachmentModel videoAttachmentModel = new VideoAttachmentModel(
														context, partId,
														contentType);
												AttachmentInfo videoAttachmentInfo = new AttachmentInfo();
												videoAttachmentInfo.mAttachmentType = contentType;
												videoAttachmentInfo.mAttachmentModel = videoAttachmentModel;

												eventMms.mAttachmentInfo = videoAttachmentInfo;

												break;
											case 3:
												AudioAttachmentModel audioAttachmentModel = new AudioAttachmentModel(
														context, partId,
														contentType);
												AttachmentInfo audioAttachmentInfo = new AttachmentInfo();
												audioAttachmentInfo.mAttachmentType = contentType;
												audioAttachmentInfo.mAttachmentModel = audioAttachmentModel;

												eventMms.mAttachmentInfo = audioAttachmentInfo;

												break;
											case 1:
												ImageAttachmentModel imageAttachmentModel = new ImageAttachmentModel(
														context, partId);
												KinLog.d(
														TAG,
														"imageAttachmentModel.getAttachmentUri(): "
																+ imageAttachmentModel
																		.getAttachmentUri());
												if (imageAttachmentModel
														.getAttachmentUri() != null) {
													AttachmentInfo attachmentInfo = new AttachmentInfo();
													attachmentInfo.mAttachmentType = contentType;
													imageAttachmentModel.setContentType(contentType);
													attachmentInfo.mAttachmentModel = imageAttachmentModel;

													eventMms.mAttachmentInfo = attachmentInfo;
												}

												break;
											case 7:
												TextAttachmentModel textAttachmentModel = new TextAttachmentModel(
														context, partId);
												String text = textAttachmentModel
														.getAttachmentName();
												if (text != null) {
													// Separate the texts of
													// multiple parts by a new
													// line
													if (textBuffer != null
															&& textBuffer.length() > 0) {
														textBuffer.append("\n");
													}

													textBuffer.append(text);
												}

												break;

											case 5:
												break;

											default:
												KinLog.v(TAG,
														"Attachment type is unknown");
												break;
											}

										} while (partCursor.moveToNext());
									}
								}
								eventMms.mmsText = textBuffer
										.toString();
							} finally {
								if (partCursor != null) {
									partCursor.close();
								}
							}

							// Events of message box 3 are not listed
							if (messageBox != 3) {
								// Box 3 events are fully built, including any group creation
								// above, but are not added to the returned list.
								mmsList.add(eventMms);
							}
						}
					} // MMS Content Type Condition Checks
				} // DB Cursor Loop
			} // MMS DB Cursor Checks
		} finally {
			// Analytics are logged only when the PDU cursor was opened, after it is closed.
			if (pduCursor != null) {
				pduCursor.close();
                AnalyticsLogger.logAllMoMms(messageCount, newEndTime);
			}
		}

		KinLog.i(TAG,"Exit getMmsInformation");

		return mmsList;
	}
    
    public static NgnEventMms getMmsInformationForMsgId(Context context,int mmsId,String toNumber) {
		KinLog.i(TAG,"Enter getMmsInformationForMsgId mmsId = " + mmsId);

		NgnEventMms eventMms = new NgnEventMms();
		ContentResolver contentResolver = context.getContentResolver();
		Uri mmsUri = Uri.parse("content://mms/");
		Cursor pduCursor = contentResolver
				.query(mmsUri, null, null, null, null);
		
		String selectionPart = "msg_id=" + mmsId;

        long newStartTime = AnalyticsLogger.getLatestMmsDatetime();
        long newEndTime = AnalyticsService.get1200AMToday().getTimeInMillis();
        newEndTime = Math.max(newEndTime, newStartTime);
        int messageCount = 0;

		Uri mmsPendingUri = Uri.parse("content://mms-sms/pending");

		try {
			// The scan does not stop at the match, so it keeps reading the rest of the table after
			// the event is built.
			if (pduCursor != null && pduCursor.getCount() > 0) {
				while (pduCursor.moveToNext()) {
					int messageType = pduCursor.getInt(pduCursor
							.getColumnIndex("m_type"));
					// Get the MMS pdu Id
					final int tmpMmsId = pduCursor.getInt(pduCursor
							.getColumnIndex("_id"));

					KinLog.d(TAG, "message id: " + tmpMmsId);

					if(tmpMmsId == mmsId && ( UIUtils.hasKitKat() || (messageType == 0x80 || messageType == 0x84)))
					{
						String loc = pduCursor.getString(pduCursor
								.getColumnIndex("ct_l"));

						eventMms.pduId = tmpMmsId;

						int locked = pduCursor.getInt(pduCursor
								.getColumnIndex("locked"));
						eventMms.locked = locked;

						KinLog.v(TAG, "locked :  " + locked);

						// Get the MMS date
						long timestamp = pduCursor.getLong(pduCursor
								.getColumnIndex("date"));
						
						// Converts the provider's seconds to milliseconds, as in
						// getMmsInformation.
						long MSEC_PER_SECOND = 1000;
						eventMms.timestamp = timestamp * MSEC_PER_SECOND;

						String subject = pduCursor.getString(pduCursor
								.getColumnIndex("sub"));

						eventMms.mmsSubject = subject;

						// MMS size
						int size = pduCursor.getInt(pduCursor
								.getColumnIndex("m_size"));

						// MMS expiry time
						long expTime = pduCursor.getLong(pduCursor
								.getColumnIndex("exp"));

						int messageBox = Integer.parseInt(pduCursor
								.getString(pduCursor
										.getColumnIndex("msg_box")));

						KinLog.i(TAG, "messageBox :  " + messageBox);

						// Same box-to-type and status rules as getMmsInformation.
						switch (messageBox) {

						case 0x4:

							eventMms.status = 3;
							eventMms.mmsType = 1;
							selectionPart = "msg_id=" + mmsId;

							Cursor pendingCursor = contentResolver.query(
									mmsPendingUri, null, selectionPart, null,
									null);
							try {
								if (pendingCursor != null
										&& pendingCursor.getCount() > 0) {
									pendingCursor.moveToNext();
									int err_type = pendingCursor
											.getInt(pendingCursor
													.getColumnIndex("err_type"));

									KinLog.i(TAG, "err_type : " + err_type);

									if (err_type >= 10) {
										eventMms.status = 2;
									}
								}

							} finally {

								if (pendingCursor != null) {
									pendingCursor.close();
								}
							}
							break;

						case 0x5:
							eventMms.mmsType = 1;
							eventMms.status = 2;
							break;

						case 0x1:
							eventMms.mmsType = 2;
							// Consider only notification ind and retrieve conf
							if(messageType == 0x82 || messageType == 0x84)
							{
                            eventMms.size = size;
                            eventMms.expTime = expTime * 1000;
                            eventMms.status = 7;
                            eventMms.contentUrl = loc;
                            KinLog.i(TAG, "size :  " + eventMms.size + " expTime :"
                                    + eventMms.expTime + " eventMms.contentUrl :" + loc);
							}
							else
							{
								eventMms.status = 6;
							}
							
							break;

						case 0x2:
							eventMms.mmsType = 1;
							eventMms.status = 1;
							break;

						default:
							break;

						}

                        // Analytics count only the matching row, using the same window as the full
                        // load.
                        if (1 == eventMms.mmsType
                                && eventMms.timestamp > newStartTime) {
                            messageCount++;
                            newEndTime = Math.max(newEndTime, eventMms.timestamp);
                        }

						eventMms.timestamp = NgnMsrpUtil
								.convertGMTTimestamp(eventMms.timestamp);

						// Uses the private helper below, which falls back to
						// UIUtils.getSelfNumberWithoutCC() when the application's self number is
						// not set.
						LinkedHashSet<NgnPhoneNumber> addressList = getAddressNumber(mmsId,
								context, eventMms.mmsType);

						if (addressList.size() >= 1) {
							int threadId = pduCursor.getInt(pduCursor
									.getColumnIndex("thread_id"));
							KinLog.i(TAG, "threadId :  " + threadId);
							eventMms.threadId = threadId;
							if (addressList.size() > 1) {
								KinLog.i(TAG, "Group MMS");
								// Group mms condition
								eventMms.isGroupMMS = 1;
								// get groupId from Thread Table
								int existingGroupId = ProviderUtil
										.getGroupIdByThreadId(context, threadId);

								if (existingGroupId <= 0) {
									existingGroupId = Engine.getInstance()
											.getDatabaseService()
											.getGroupIdWithSameMembers(context,
													addressList);
								}

								KinLog.i(TAG,
										"existingGroupId : " + existingGroupId);

								if (existingGroupId <= 0 && addressList != null) {

									KinLog.i(TAG,
											"Group does not exist for Thread Id. Create a new Group");
									int groupId = ProviderUtil
											.createGroupForThreadId(
													eventMms.threadId,
													addressList);
									eventMms.groupId = groupId;
								} else {
									eventMms.groupId = existingGroupId;

								}

								eventMms.number = addressList.iterator()
										.next().getNumber();
							} else {
								// single number condition

								eventMms.number = addressList.iterator()
										.next().getNumber();
								eventMms.isGroupMMS = 0;
								eventMms.groupId = -1;
							}

							KinLog.i(TAG, "eventMms.number : "
									+ eventMms.number);

							KinLog.i(TAG,
									"eventMms.status :  " + eventMms.status);

							KinLog.i(TAG,
									"eventMms.mmsType :  " + eventMms.mmsType);

							if (eventMms.mmsType != 2) {
								eventMms.status = getMmsReportStatus(eventMms.status,
										mmsId);
								eventMms.read = 1;
							} else {
								final int read = pduCursor.getInt(pduCursor
										.getColumnIndex("read"));
								eventMms.read = read;
								KinLog.v(TAG, "eventMms.read :  "
										+ eventMms.read);
							}

							// Rebuilt for the part query; mmsText is built from text parts joined
							// by newlines, and the last non-text attachment wins, exactly as in
							// the full load.
							selectionPart = "mid =" + mmsId;
							StringBuffer textBuffer = new StringBuffer();
							Uri partUri = Uri.parse("content://mms/part");
							Cursor partCursor = contentResolver.query(partUri,
									null, selectionPart, null, null);
							try {
								if (partCursor != null
										&& partCursor.getCount() > 0) {
									if (partCursor.moveToFirst()) {
										String partId = "";
										String contentType = "";

										do {
											partId = partCursor.getString(partCursor
													.getColumnIndex("_id"));
											contentType = partCursor
													.getString(partCursor
															.getColumnIndex("ct"));
											KinLog.d(TAG, "contentType : "
													+ contentType);
											int attachmentType = AttachmentInfo
													.getAttachmentType(contentType);

											switch (attachmentType) {
											case 4:
												ContactAttachmentModel contactAttachmentModel = new ContactAttachmentModel(
														context, partId);

												AttachmentInfo contactAttachmentInfo = new AttachmentInfo();
												contactAttachmentInfo.mAttachmentType = contentType;
												contactAttachmentInfo.mAttachmentModel = contactAttachmentModel;

												eventMms.mAttachmentInfo = contactAttachmentInfo;

												break;
											case 2:
												VideoAttachmentModel videoAttachmentModel = new VideoAttachmentModel(
														context, partId,
														contentType);
												AttachmentInfo videoAttachmentInfo = new AttachmentInfo();
												videoAttachmentInfo.mAttachmentType = contentType;
												videoAttachmentInfo.mAttachmentModel = videoAttachmentModel;

												eventMms.mAttachmentInfo = videoAttachmentInfo;

												break;
											case 3:
												AudioAttachmentModel audioAttachmentModel = new AudioAttachmentModel(
														context, partId,
														contentType);
												AttachmentInfo audioAttachmentInfo = new AttachmentInfo();
												audioAttachmentInfo.mAttachmentType = contentType;
												audioAttachmentInfo.mAttachmentModel = audioAttachmentModel;

												eventMms.mAttachmentInfo = audioAttachmentInfo;

												break;
											case 1:
												ImageAttachmentModel imageAttachmentModel = new ImageAttachmentModel(
														context, partId);
												KinLog.d(
														TAG,
														"imageAttachmentModel.getAttachmentUri(): "
																+ imageAttachmentModel
																		.getAttachmentUri());
												if (imageAttachmentModel
														.getAttachmentUri() != null) {
													AttachmentInfo attachmentInfo = new AttachmentInfo();
													attachmentInfo.mAttachmentType = contentType;
													imageAttachmentModel.setContentType(contentType);
													attachmentInfo.mAttachmentModel = imageAttachmentModel;

													eventMms.mAttachmentInfo = attachmentInfo;
												}

												break;
											case 7:
												TextAttachmentModel textAttachmentModel = new TextAttachmentModel(
														context, partId);
												String text = textAttachmentModel
														.getAttachmentName();
												if (text != null) {
													// Separate the texts of
													// multiple parts by a new
													// line
													if (textBuffer != null
															&& textBuffer.length() > 0) {
														textBuffer.append("\n");
													}

													textBuffer.append(text);
												}

												break;

											case 5:
												break;

											default:
												KinLog.v(TAG,
														"Attachment type is unknown");
												break;
											}
											
										} while (partCursor.moveToNext());
									}
								}
								eventMms.mmsText = textBuffer
										.toString();
							} finally {
								if (partCursor != null) {
									partCursor.close();
								}
							}
							
							// No event is returned for message box 3
							if (messageBox == 3) {
								// Returning from inside the try still runs the finally block, so
								// the cursor is closed and analytics are logged before null is
								// returned.
								return null;
							}
						}
					}
					
				}
			}
		} finally {
			if (pduCursor != null) {
				pduCursor.close();
                AnalyticsLogger.logAllMoMms(messageCount, newEndTime);
			}
		}

		KinLog.i(TAG,"Exit getMmsInformation");

		return eventMms;
	}
    
    /**
     * Returns the _id of the first part row the provider gives for the PDU, or null when the PDU
     * has no parts or the query returns no cursor.
     */
    public static String  getPartIdFromMsgId(int id,Context context){
    	KinLog.d(TAG,"Enter getPartIdFromMsgId id : "+id);
    	ContentResolver contentResolver = context.getContentResolver();
    	String partId = null;
    	String selectionPart = "mid = "+id;
		Uri partUri = Uri.parse("content://mms/part");
		Cursor partCursor = contentResolver.query(partUri,
				null, selectionPart, null, null);
		try{
		    if (partCursor != null
			    && partCursor.getCount() > 0) {
		    	partCursor.moveToNext();
		    	partId = partCursor.getString(partCursor
						.getColumnIndex("_id"));
		    }
		}finally {
			if (partCursor != null) {
				partCursor.close();
			}
		}
		KinLog.d(TAG,"Exit getPartIdFromMsgId partId : "+partId);
    	return partId;
    	
    }

	/**
	 * Collects the normalized addresses of one PDU from its addr table. For mmsType 2, FROM and TO
	 * addresses are kept, minus the self number; for mmsType 1, only TO addresses are kept. Any
	 * other mmsType yields an empty list, which makes the caller drop the event.
	 */
	private static LinkedHashSet<NgnPhoneNumber> getAddressNumber(int id, Context context,
			int mmsType) {
		KinLog.i(TAG, "getAddressNumber : id : "+id+ " mmsType : "+mmsType);
		LinkedHashSet<NgnPhoneNumber> addressList = new LinkedHashSet<>();
		ContentResolver contentResolver = context.getContentResolver();
		String selectionAdd = new String("msg_id =" + id);
		String uriStr = new String("content://mms/" + id + "/addr");
		Uri uriAddress = Uri.parse(uriStr);
		Cursor cAdd = contentResolver.query(uriAddress, null, selectionAdd,
				null, null);
		try {
			// Self-number matching works by substring in both directions. With self "12345", the
			// address "+4412345" is excluded because it contains the self number. A null self
			// number excludes nothing.
			String selfNumber = NgnApplication.selfNumberWithoutCC;

			if(selfNumber == null)
				selfNumber = UIUtils.getSelfNumberWithoutCC();
			
			
			KinLog.i(TAG, "selfNumber : "+selfNumber);
			String name;
			if (cAdd != null && cAdd.getCount() > 0) {
				if (cAdd.moveToFirst()) {
					KinLog.d(TAG, "MMS addresses count : " + cAdd.getCount());
					do {
						String number = cAdd.getString(cAdd
								.getColumnIndex("address"));

						
						KinLog.d(TAG,"number : "+number);

						Integer type = cAdd.getInt(cAdd.getColumnIndex("type"));
						KinLog.d(TAG, "type : " + type + " mmsType : "
								+ mmsType);
						// The placeholder "insert-address-token" and empty strings are never
						// added, whatever their type.
						if (number != null && ((mmsType == 2 && ((type == IxvoliaMessagingUtil.MMS_ADDRESS_TYPE_PDUHEADER_FROM) || (type == IxvoliaMessagingUtil.MMS_ADDRESS_TYPE_PDUHEADER_TO)) && (selfNumber == null || (!number.contains(selfNumber) && !selfNumber.contains(number)))) || (mmsType == 1 && (type == IxvoliaMessagingUtil.MMS_ADDRESS_TYPE_PDUHEADER_TO)))
								&& number != null
								&& !number.equals("insert-address-token")
								&& !number.isEmpty()) {
							// If normalization throws NumberFormatException, the raw address is
							// used instead, so the address is still included.
							try {
								name = ProviderUtil.getNormalizedNumber(
										number);

							} catch (NumberFormatException e) {
								e.printStackTrace();
								name = null;
								if (name == null) {
									KinLog.i(TAG, "Name inside catch");
									name = number;
								}
							}
							// Duplicates are dropped by the LinkedHashSet according to
							// NgnPhoneNumber's equality, and first-seen order is kept.
							if (name != null)
								addressList.add(new NgnPhoneNumber(name));

						}
					} while (cAdd.moveToNext());
				}
			}
		} finally {
			if (cAdd != null) {
				cAdd.close();
			}
		}
		KinLog.i(TAG, "addressList size : "+addressList.size());
		return addressList;
	}

	/**
	 * Derives a status from the report rows for one message, starting from currentStatus. Rows are
	 * applied in order and each may overwrite the result, so the last deciding row wins.
	 */
	private static int getMmsReportStatus(int currentStatus, int messageId){
		int status = currentStatus;
		Uri uri = Uri.withAppendedPath(Uri.parse("content://mms/report-status"),String.valueOf(messageId));
	    Cursor c = NgnApplication.getContext().getContentResolver().query(uri, MMS_REPORT_STATUS_PROJECTION, null, null, null);
	    if (c == null) {
	        // A null cursor keeps currentStatus.
	        return currentStatus;
	    }
	    try {
	        while (c.moveToNext()) {
	            int deliveryStatus = c.getInt(COLUMN_DELIVERY_STATUS);
	            KinLog.d(TAG,"deliveryStatus : "+deliveryStatus);
	            int readStatus = c.getInt(COLUMN_READ_STATUS);
	            // delivery_status 0 or 130 leaves the status unchanged, 129 or 134 sets 4, and any
	            // other value sets 2. A read_status of 128 then sets 5. Example: rows (129, 0)
	            // then (0, 128) give 4, then 5.
	            switch (deliveryStatus) {
	                case 0:
	                case 130:
	                    break;
	                case 129:
	                case 134:
	                	status = 4;
	                    break;
	                default:
	                	status = 2;
	                    break;
	            }
	            KinLog.v(TAG,"readStatus :: "+readStatus);
	            switch (readStatus) {
	            case 128:
	            	status = 5;
	                break;
	            default:
	            	break;
	            }
	        }
	    } finally {
	        c.close();
	    }
	    return status;
	}
	
	/**
	 * Runs last in load(), and only when the initialisation entry is true; it asks the database
	 * service to mark every message still in a sending state as failed.
	 */
	private void handleRCSMessagesOnReboot(){
		KinLog.i(TAG,"Enter handleRCSMessagesOnReboot");
		INgnDatabaseService databaseService = Engine.getInstance()
				.getDatabaseService();
		databaseService.markAllSendingMessagesAsFailed();
	}
	
	/**
	 * Runs loadSmsChange on the SMS handler thread. The in-progress flag is raised for the
	 * duration of the pass, so observer callbacks arriving meanwhile only set isReceivedSmsUpdate.
	 */
	class LoadSmsChangeHandler extends Handler {

		public LoadSmsChangeHandler(Looper looper) {
			super(mLoadSmsChangeLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			updateSmsInProgress = true;
			loadSmsChange();
			updateSmsInProgress = false;
			// Any number of changes received during a pass lead to exactly one follow-up pass,
			// queued immediately.
			if (isReceivedSmsUpdate) {
				KinLog.d(TAG,
						"Received SMS update while update was in progress");
				isReceivedSmsUpdate = false;
               this.sendEmptyMessage(SMS_UPDATE);
			}
		}
	}

	/**
	 * Runs loadMmsChange on the MMS handler thread; the timer flag is cleared once the delayed
	 * message has been handled.
	 */
	class LoadMmsChangeHandler extends Handler {

		public LoadMmsChangeHandler(Looper looper) {
			super(mLoadMmsChangeLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			KinLog.i(TAG,"LoadMmsChangeHandler : handleMessage");
			updateMmsInProgress = true;
			loadMmsChange();
			updateMmsInProgress = false;
			updateMmsTimerRunning = false;
			// Changes received during a pass lead to one follow-up pass, delayed by
			// MMS_UPDATE_TIMER and marked as a running timer so a new change can restart it.
			if (isReceivedMmsUpdate) {
				KinLog.d(TAG,
						"Received MMS update while update was in progress");
				isReceivedMmsUpdate = false;
               mLoadMmsChangeHandler.sendEmptyMessageDelayed(MMS_UPDATE, MMS_UPDATE_TIMER);
               updateMmsTimerRunning = true;
			}
		}
	}
	
	/**
	 * Adds to newMemberList every address from resourceMemberList that is not in
	 * savedGroupMembersList, using NgnPhoneNumber's equality. Example: resource {A, B, C} and
	 * saved {A, C, D} give {B}; D is not reported. A null input list adds nothing.
	 */
	public static void compareNewMemberListAndSavedMemberList(
			LinkedHashSet<NgnPhoneNumber> resourceMemberList,
			LinkedHashSet<NgnPhoneNumber> savedGroupMembersList,
			HashSet<NgnPhoneNumber> newMemberList) {

		if (resourceMemberList != null && savedGroupMembersList != null) {

			for (NgnPhoneNumber resourceListnumber : resourceMemberList) {

				// Add to new member list if new member is not exists in member
				// list
				if (!savedGroupMembersList.contains(resourceListnumber)) {
					KinLog.d(TAG,
							"resourceListnumber to be added: "
									+ resourceListnumber.getNumber());
					newMemberList.add(resourceListnumber);
				}

			}
		}
	}

}
