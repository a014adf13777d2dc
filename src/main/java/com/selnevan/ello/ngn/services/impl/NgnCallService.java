/*
 * Mirrors the device's native call log into an observable in-memory list and sends the differences
 * to the app's database service. start creates a background looper for update work and a second
 * thread whose looper hosts a ContentObserver on the call log. Each change notification queues a
 * CALL_UPDATE message, and the handler runs loadToSmartCacheAndDB, which rereads the log, matches
 * it by call id against mCallList, and passes added, deleted and read-changed calls to the
 * database. load fills mCallList the first time and sets mReady; until then notifications are only
 * flagged. updateInProgress and isReceivedCallUpdate, guarded by the service's monitor, fold
 * notifications that arrive during an update into one follow-up run.
 */
package com.selnevan.ello.ngn.services.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsLogger;
import com.selnevan.ello.analytics.AnalyticsService;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.INgnCallService;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnDatabaseService;
import com.selnevan.ello.ngn.utils.NgnCallbackFunc;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ngn.utils.NgnObservableList;
import com.selnevan.ello.ngn.utils.NgnStringUtils;
import com.selnevan.ello.provider.ProviderConstants;
import com.selnevan.ello.provider.ProviderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Load new native calls.
 */
public class NgnCallService implements INgnCallService {
	private static final String TAG = "SmartChat:NgnCallService";
	
	/**
	 * True while load or loadToSmartCacheAndDB is running; reported by isLoading.
	 */
	protected boolean mLoading;
	/**
	 * Set after the first load or sync and cleared by stop; the observer starts updates only when
	 * this is true.
	 */
	protected boolean mReady;
	/**
	 * Set when an update is queued or running and cleared when the handler finishes; read and
	 * written under the service monitor by the observer and at the end of the handler.
	 */
	protected boolean updateInProgress =  false;
	public CallUpdateTask mCallUpdateTask = null;
	private LoadCallChangeHandler mLoadCallChangeHandler = null;
	private Looper mLoadCallChangeLooper = null;
	/**
	 * Records a change notification that could not start an update; the handler checks it after
	 * each run and queues one more update.
	 */
	private boolean isReceivedCallUpdate = false;
	private int CALL_UPDATE = 100;
	/**
	 * Last converted snapshot of the native call log; load and loadToSmartCacheAndDB also lock on
	 * this list while replacing or comparing it.
	 */
	protected NgnObservableList<NgnEventCall> mCallList;
	protected NgnObservableList<NgnEventCall> mCallListOld;
	
	/**
	 * Looper of the observer thread, kept so stop can quit it and end that thread.
	 */
	protected Looper mLocalCallLogsObserverLooper;
	
	private NgnCallbackFunc<Object> mOnBeginLoadCallback;
	private NgnCallbackFunc<Object> mOnEndLoadCallback;
	protected ContentObserver mLocalCallLogsObserver;
	
	public NgnCallService(){
	}

	@Override
	public boolean start() {
		KinLog.i(TAG, "starting...");
		
		// Reuses an existing list so anything already holding the result of getObservableCalls
		// keeps the same instance.
		if(mCallList == null) {
			mCallList = getObservableCalls();
		}
		// Priority 10 is the value of Process.THREAD_PRIORITY_BACKGROUND; every call-log update
		// runs on this thread.
		HandlerThread callThread = new HandlerThread(
				"SmartChat:NgnCallServiceCALL", 10);
		callThread.start();
		// getLooper blocks until the new thread has prepared its looper, so the handler can be
		// built immediately.
		mLoadCallChangeLooper = callThread.getLooper();
		mLoadCallChangeHandler =  new LoadCallChangeHandler(mLoadCallChangeLooper);
		
		if(mLocalCallLogsObserver == null && mLocalCallLogsObserverLooper == null){
			new Thread(new Runnable() {
				@Override
				public void run() {
					KinLog.i(TAG,"Observer Looper enter()");
					
					// Preparing a looper here makes the Handler below, and so the
					// ContentObserver's onChange calls, run on this thread.
					Looper.prepare();
					mLocalCallLogsObserverLooper = Looper.myLooper();
					final Handler handler = new Handler();
					
					// Posted so the observer is created and registered on this thread once
					// Looper.loop starts.
					handler.post(new Runnable(){
						@Override
						public void run() {
							mLocalCallLogsObserver = new ContentObserver(handler){
								@Override
								public void onChange(boolean selfChange){
									super.onChange(selfChange);
									KinLog.i(TAG,"Call logs have changed");
									
									//Do not start another update, if the previous is in progress
									synchronized(NgnCallService.this){
										// An update is queued only when the first load has
										// finished and none is pending; otherwise the notification
										// is only remembered in isReceivedCallUpdate.
										if (mReady && !updateInProgress) {
											updateInProgress = true;
											KinLog.i(TAG,"Native call logs have changed");
											mLoadCallChangeHandler.sendEmptyMessage(CALL_UPDATE);
										} else {
											isReceivedCallUpdate = true;
											KinLog.w(TAG, "Update already in progress");
										}
									}
								}
							};
							
							// notifyForDescendants is true, so changes to individual rows under
							// the call log URI also trigger onChange.
							NgnApplication.getContext().getContentResolver().registerContentObserver(
									CallLog.Calls.CONTENT_URI, true, mLocalCallLogsObserver);
							
							KinLog.i(TAG,"Call logs have changed initially");
						}
					});
					
					// Blocks until stop quits this looper, after which the thread logs and ends.
					Looper.loop();
					KinLog.i(TAG,"Observer Looper exit()");
				}
			}).start();
		}
		return true;
	}

	@Override
	public boolean stop() {
		KinLog.i(TAG, "stopping...");
		// The observer is unregistered before its looper is quit; any exception is logged and the
		// state reset below still runs.
		try{
			if(mLocalCallLogsObserver != null){
				NgnApplication.getContext().getContentResolver().unregisterContentObserver(mLocalCallLogsObserver);
				mLocalCallLogsObserver = null;
			}
			if(mLocalCallLogsObserverLooper != null){
				mLocalCallLogsObserverLooper.quit();
				mLocalCallLogsObserverLooper = null;
			}
		}catch(Exception e){
			KinLog.e(TAG, "Exception : "+ e.toString());
		}
		
		// Clearing mCallList means the next start creates a fresh empty list, and clearing mReady
		// keeps notifications from queuing updates until load runs again.
		mLoading = false;
		mReady = false;
		mCallList = null;
		mCallListOld = null;
		updateInProgress = false;
		mCallUpdateTask = null;
		mLoadCallChangeHandler = null;
		if(mLoadCallChangeLooper!= null){
			// Looper.quit discards messages still queued, so a pending CALL_UPDATE is dropped.
			mLoadCallChangeLooper.quit();
			mLoadCallChangeLooper =  null;
		}
		isReceivedCallUpdate = false;

		return true;
	}
	
	@Override
	public boolean load() {
		KinLog.i(TAG, "Enter load");
		
		mLoading = true;
		if(mOnBeginLoadCallback != null){
			mOnBeginLoadCallback.callback(this);
		}

		// load
		ArrayList<NgnEventCall> callsCopy = loadNewCalls();
		boolean bOK = true;
		if(bOK){
			// Replaces the whole list under its lock; mCallList must be non-null, so start or
			// getObservableCalls must have run first.
			synchronized(mCallList){
				mCallList.clear();
				mCallList.add(callsCopy);
			}
		}
		
		mLoading = false;
		// Setting mReady only after the list is filled lets the observer begin queuing updates.
		mReady = true;
		bOK = true;

		if(mOnEndLoadCallback != null){
			mOnEndLoadCallback.callback(this);
		}
		
		if (mCallList != null) 
		{
			KinLog.d(TAG, "mCallList size : " + mCallList.getList().size());
		}
		
		KinLog.i(TAG, "Update DB for call update on reboot");
		// The reconciliation with the app's own call table runs only once the init-done flag is
		// stored in configuration.
		if(NgnEngine.getInstance().getConfigurationService().getBoolean("GENERAL_APPLICATION_INIT_DONE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false)){
			handleUpdateCallOnReboot();
		}
		
		KinLog.i(TAG, "Exit load");
		return bOK;
	}
	
	/**
	 * Compares the app's call table, keyed by call_id with its read flag, with mCallList. Example:
	 * table holds ids 5 (read 0) and 7, list holds 5 (read 1) and 9; then 5 is updated, 9 added
	 * and 7 deleted. When the table has no rows nothing is sent to the database.
	 */
	private void handleUpdateCallOnReboot(){
		KinLog.i(TAG, "Enter handleUpdateCallOnReboot");
		HashMap<Integer, Integer> callMap = null;
		HashMap<Integer, NgnEventCall>  mCallsToBeAdded = null;
		ArrayList<NgnEventCall>  mCallsToBeUpdated = null;
		HashMap<Integer, NgnEventCall>  mCallsToBeDeleted = null;

		Cursor callCursor = NgnApplication.getContext().getContentResolver().
			query(ProviderConstants.Call.CONTENT_URI, null, null, null, null);
		
		try{
			if(callCursor != null){
				if(callCursor.getCount()>0){
					
					callMap =  new HashMap<Integer, Integer>();
					
					mCallsToBeAdded = new HashMap<Integer, NgnEventCall>();

					mCallsToBeDeleted = new HashMap<Integer, NgnEventCall>();		
					
					mCallsToBeUpdated = new ArrayList<NgnEventCall>();
					
					while(callCursor.moveToNext()){
						int callId = callCursor.getInt(callCursor.getColumnIndex("call_id"));
						
						int read = callCursor.getInt(callCursor.getColumnIndex("read"));
						
						// If call_id repeats in the table, the last row's read value is kept.
						callMap.put(callId, read);
						
						NgnEventCall callEvent = new NgnEventCall();
						callEvent.callId = callId;
												
						// Every stored id starts as a deletion candidate; ids also found in
						// mCallList are removed from this map below.
						mCallsToBeDeleted.put(callId, callEvent);
					}
													
					synchronized(mCallList){
						for (NgnEventCall eventCall : mCallList.getList()) {
							
							if (callMap.containsKey(eventCall.callId))
							{
								// Removing the id means a second list entry with the same id goes
								// to the add set.
								int readStatus = callMap.remove(eventCall.callId);
								
								mCallsToBeDeleted.remove(eventCall.callId);
								
								if (readStatus != eventCall.read) 
								{
									mCallsToBeUpdated.add(eventCall);
								}
							}
							else
							{
								mCallsToBeAdded.put(eventCall.callId, eventCall);
							}
						}
					}
					
					KinLog.d(TAG, "Before deltas (Call) : " + mCallsToBeAdded.size() 
							+"; " + mCallsToBeDeleted.size() + "; " + mCallsToBeUpdated.size());
					INgnDatabaseService databaseService = Engine.getInstance().getDatabaseService();
					KinLog.i(TAG, "Update DB for calls update");
					databaseService.updateDBForCallUpdateOnReboot(mCallsToBeAdded, mCallsToBeDeleted, mCallsToBeUpdated);
				}
			}
		}
		finally{
			if(callCursor != null){
				callCursor.close();
			}		
		}
		KinLog.i(TAG, "Exit handleUpdateCallOnReboot");
	}
	
	/**
	 * Reads the whole native call log, converts each row with getDefaultEventCall and skips rows
	 * it rejects. It also counts outgoing calls started after the last analytics timestamp;
	 * newEndTime starts at the later of today's midnight and that timestamp and grows to the
	 * latest counted start. Example: minTime 1000, midnight 800 and outgoing calls at 900 and 1500
	 * give a count of 1 and newEndTime 1500.
	 */
	private ArrayList<NgnEventCall> loadNewCalls() {
		KinLog.d(TAG, "loadNewCalls()");
		ArrayList<NgnEventCall> mCallListCopy = new ArrayList<NgnEventCall>();
		
		ContentResolver contentResolver = NgnApplication.getContext().getContentResolver();
		Cursor callCursor = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		int messageCount = 0;
		long minTime = AnalyticsLogger.getLatestCsDatetime();
		long newEndTime = AnalyticsService.get1200AMToday().getTimeInMillis();
		newEndTime = Math.max(newEndTime, minTime);
		try{
			if(callCursor != null){
				if(callCursor.getCount()>0){
					while(callCursor.moveToNext()){
						NgnEventCall mNgnEventCall = getDefaultEventCall(callCursor);
						if(mNgnEventCall != null)
						{
							if (CallLog.Calls.OUTGOING_TYPE == mNgnEventCall.callType) {
								// The comparison uses the raw Calls.DATE value, before the
								// conversion below.
								if (mNgnEventCall.callStartTimestamp > minTime) {
									messageCount++;
									newEndTime = Math.max(newEndTime, mNgnEventCall.callStartTimestamp);
								}
							}
							mNgnEventCall.callStartTimestamp = NgnMsrpUtil.convertGMTTimestamp(mNgnEventCall.callStartTimestamp);
							mCallListCopy.add(mNgnEventCall);
						}
						
					}
				}
			}
		}
		finally{
			if(callCursor != null){
				callCursor.close();
				// Analytics are logged whenever the query returned a cursor, with a count of zero
				// if the log is empty.
				AnalyticsLogger.logAllMoCs(messageCount, newEndTime);
			}		
		}
		return mCallListCopy;
	}
	
	/**
	 * Every previous call id starts as a deletion; each fresh call is checked against the whole
	 * old list, and a matching id drops out of the deletions and is marked for update if its read
	 * flag changed. Unmatched calls go through the new-call handling, then the list is replaced
	 * and the database is updated only if something changed.
	 */
	public boolean loadToSmartCacheAndDB() {
		KinLog.i(TAG, "loadToSmartCacheAndDB");
		mLoading = true;
		HashMap<Integer, NgnEventCall>  mCallsToBeAdded = new HashMap<Integer, NgnEventCall>();
		HashMap<Integer, NgnEventCall>  mCallsToBeDeleted = new HashMap<Integer, NgnEventCall>();
		ArrayList<NgnEventCall>  mCallsToBeUpdated = new ArrayList<NgnEventCall>();
		ArrayList<NgnPhoneNumber>  mCallsNumberToBeDeleted = new ArrayList<NgnPhoneNumber>();

		ArrayList<NgnEventCall> newNgnEventCallsCopy = loadNewCalls();

		synchronized(mCallList){
			KinLog.i(TAG, "starting call comparison");
			for (NgnEventCall mOldNgnEventCall: mCallList.getList()){
				// Ids are map keys, so if an id repeats in the old list the last entry wins.
				mCallsToBeDeleted.put(mOldNgnEventCall.callId, mOldNgnEventCall);
			}

			for (NgnEventCall mNgnEventCall: newNgnEventCallsCopy) {
				NgnEventCall mOldNgnEventCall;
				boolean newCall = true;
				
				for (Iterator<NgnEventCall> iterator = mCallList.getList().iterator(); iterator.hasNext();){
					mOldNgnEventCall = iterator.next();
					
					if(mNgnEventCall.callId==mOldNgnEventCall.callId){
						newCall = false;
						
						mCallsToBeDeleted.remove(mNgnEventCall.callId);
						if(mNgnEventCall.read != mOldNgnEventCall.read) {
							mCallsToBeUpdated.add(mNgnEventCall);
							
							KinLog.d(TAG, "mNgnEventCall.callId to be updated : "
									+ mNgnEventCall.callId);
						}
					}
				}
				
				// A new call may be merged with the remote number, duration and direction held in
				// configuration, skipped as voicemail, or added.
				if(newCall){
					TelephonyManager telMgr = (TelephonyManager)NgnApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	        		String voiceMailNum = telMgr.getVoiceMailNumber();
	        		
	        		INgnConfigurationService configService = NgnEngine.getInstance().getConfigurationService();
	        		String remoteParty = configService.getString(
	    	        			"CALL_STN_REMOTENUMBER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
	        		long duration = configService.getLong(
	    	        			"CALL_DURATION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_CALL_DURATION);
	        		
	        		boolean direction = configService.getBoolean(
	    	        			"CALL_DIRECTION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_CALL_DIRECTION);
	        		
	        		KinLog.i(TAG, "remotePArty: : " + remoteParty );
	        		KinLog.i(TAG, "duration : " + duration + " Direction: " + direction);
	        		// The stored duration is converted from milliseconds to seconds, for example
	        		// 65000 becomes 65.
	        		if (duration != 0)
	        		{
	        			duration = duration/1000;
	        			KinLog.i(TAG, "duration : " + duration);
	        		}	        		
	        	
	        		
	        		// When the new entry's number equals the stored remote number, its native row
	        		// is deleted and the entry is re-inserted with the stored duration added and
	        		// the stored direction; it is not put in the add set but stays in the
	        		// refreshed list. Example: native duration 30 and stored 65000 give 95.
	        		if(!NgnStringUtils.isNullOrEmpty(remoteParty)&& mNgnEventCall.number.equalsIgnoreCase(remoteParty)){
	        			ContentResolver resolver = NgnApplication.getContext().getContentResolver();
		        		String[] projectionContacts = new String[] {CallLog.Calls.DURATION, CallLog.Calls._ID };

	        			String whereName = CallLog.Calls._ID + " = ?";
		        		String[] whereNameParams = new String[] { mNgnEventCall.callId + "" };
		        		int dur = 0;
						Cursor contactCursor = resolver.query(CallLog.Calls.CONTENT_URI, projectionContacts, whereName, whereNameParams, CallLog.Calls.DATE +" DESC");
						if (contactCursor != null && contactCursor.getCount() > 0) {
	        			
	        			KinLog.i(TAG, "contactCursor.getCount() found : " + contactCursor.getCount()+ " colom count: "+ contactCursor.getColumnCount());
	        		
				        	contactCursor.moveToNext();
				        		// The query filters on _id, so only the first row's duration is
				        		// read.
				        		dur = contactCursor.getInt(contactCursor.getColumnIndex(CallLog.Calls.DURATION));
				        		KinLog.i(TAG, "dur : " + dur );

					    }
						if (contactCursor != null) {
							contactCursor.close();
						}
	        			NgnApplication.getContext().getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id = ?", 
		        				new String[]{mNgnEventCall.callId+""}); 
		        				
	        			mNgnEventCall.callDuration = (int) (dur+duration);
	        			if(direction ){
		        			mNgnEventCall.callType = 1;//incoming
		        		} else {
		        			mNgnEventCall.callType = 2;//outgoing
		        		}
	        			KinLog.i(TAG, "Cellular Call duration before update: " + dur + " modify duration: " + duration);
	        			KinLog.i(TAG, "Call duration before update: " + mNgnEventCall.callDuration);

	        			ProviderUtil.insertWiFiCallEventToNative(mNgnEventCall);

	        			//reset all the value when call is added to recent calls
	        			configService.putString("CALL_DURATION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", null);
	        			configService.putString("CALL_STN_REMOTENUMBER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", null);
	        			configService.putString("CALL_DIRECTION.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", null);
	        			// Committing the cleared keys stops a later call to the same number from
	        			// being merged again.
	        			configService.commit();
	        			
	        		} else if (!PhoneNumberUtils.compare(mNgnEventCall.number,voiceMailNum)){
						mCallsToBeAdded.put(mNgnEventCall.callId,mNgnEventCall);
						KinLog.d(TAG, "mCallsToBeAdded.size() : " + mCallsToBeAdded.size());
					} else {
						KinLog.i(TAG, "newCall is voiceMailNum do not add to recent list");
					}
					
				}
				
			}
			// The list becomes the full fresh snapshot, including merged and voicemail entries.
			mCallList.clear();
			mCallList.add(newNgnEventCallsCopy);
			for (Integer callId: mCallsToBeDeleted.keySet()){
				// Builds a phone number from each deleted call's number.
				NgnPhoneNumber phoneNumber = new NgnPhoneNumber(mCallsToBeDeleted.get(callId).number);
				mCallsNumberToBeDeleted .add(phoneNumber);
			}
			
			if (mCallsToBeAdded != null) {
				KinLog.d(TAG, "mCallsToBeAdded size : " + mCallsToBeAdded.size());
			}
			
			if (mCallsNumberToBeDeleted != null) {
				KinLog.d(TAG, "mCallsNumberToBeDeleted size : " + mCallsNumberToBeDeleted.size());
			}
			
			if (mCallsToBeDeleted != null) {
				KinLog.d(TAG, "mCallsToBeDeleted size : " + mCallsToBeDeleted.size());
			}
			
			if(mCallsToBeUpdated != null) {
				KinLog.d(TAG, "mCallsToBeUpdated size : " + mCallsToBeUpdated.size());
			}	
		}	
		
		
		INgnDatabaseService databaseService = Engine.getInstance().getDatabaseService();
		// The database is called only when at least one of the three sets is non-empty.
		if(mCallsToBeAdded.size()>0 || mCallsToBeDeleted.size()>0 || mCallsToBeUpdated.size() >0){
			databaseService.updateDBForCallUpdate(mCallsToBeAdded, mCallsToBeDeleted, mCallsToBeUpdated);
		}else{
			KinLog.i(TAG, "Do not send Call update");
		}
		
		// done
		mLoading = false;
		// mReady is set here too, so a sync that runs before load also lets the observer queue
		// updates.
		mReady = true;
		
		// notify caller
		if(mOnEndLoadCallback != null){
			mOnEndLoadCallback.callback(this);
		}
		
		return true;
	}

	@Override
	public boolean isLoading() {
		return mLoading;
	}

	@Override
	public boolean isReady() {
		return mReady;
	}
	
	@Override
	public void setOnBeginLoadCallback(NgnCallbackFunc<Object> callback) {
		mOnBeginLoadCallback = callback;
	}
	
	@Override
	public void setOnEndLoadCallback(NgnCallbackFunc<Object> callback) {
		mOnEndLoadCallback = callback;
	}
	
	@Override
	public NgnObservableList<NgnEventCall> getObservableCalls() {
		KinLog.i(TAG, "Enter getObservableCalls");
		if(mCallList == null){
			mCallList = new NgnObservableList<NgnEventCall>(true);
		}
		return mCallList;
	}
	
	/**
	 * Rows whose logtype column exists and is not 100 are rejected with null; if the column is
	 * missing the exception is caught and the row is kept. Numbers "-1" and "-2" become fixed
	 * labels and others are normalized. The NEW flag is inverted into read, and incoming, outgoing
	 * and other types are then forced to read 1, so only missed calls (type 3) keep it.
	 */
	private NgnEventCall getDefaultEventCall(Cursor cursor){
		NgnEventCall mNgnEventCall = new NgnEventCall();
		try {
			int logtype = cursor.getInt(cursor.getColumnIndexOrThrow("logtype"));
			if (logtype != 100) {
				return null;
			}
		} catch (Exception e) {
			KinLog.w(TAG, " column logType not found");
		}
		
		mNgnEventCall.callId = cursor.getInt(cursor.getColumnIndex(Calls._ID));
		mNgnEventCall.number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));

		if(mNgnEventCall.number.equals("-1")){
			mNgnEventCall.number = "Unknown number";
		}else if(mNgnEventCall.number.equals("-2") || mNgnEventCall.number.equals("Private Number")){
			mNgnEventCall.number = "Private Number";
		}else{
			String normalizedNumber = ProviderUtil.getNormalizedNumber(mNgnEventCall.number);
			mNgnEventCall.number = normalizedNumber;
		}
		
		mNgnEventCall.callDuration = cursor.getInt(cursor.getColumnIndex(Calls.DURATION));
		mNgnEventCall.callStartTimestamp = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
		mNgnEventCall.callPath = 1; // CS
		int callType = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
		// NEW equal to 0 gives read 1 and any other value gives read 0.
		mNgnEventCall.read =(cursor.getInt(cursor.getColumnIndex(Calls.NEW)))==0?1:0;
		KinLog.v(TAG, "mNgnEventCall.read : "+ mNgnEventCall.read + " callType: " + callType);

		switch(callType){
			case Calls.INCOMING_TYPE:
				mNgnEventCall.callType = 1;
				mNgnEventCall.read=1;
				break;
			case Calls.OUTGOING_TYPE:
				mNgnEventCall.callType = 2;
				mNgnEventCall.read=1;
				break;
			case Calls.MISSED_TYPE:
				mNgnEventCall.callType = 3;
				break;
			default:
				mNgnEventCall.callType = 1;
				mNgnEventCall.read=1;
				break;
		}
		
		return mNgnEventCall;
	}
	
	/**
	 * Builds a call from the app's own call table columns (call_duration, call_start_timestamp,
	 * call_type, _id, call_id) instead of the native log.
	 */
	private NgnEventCall getEventCall(Cursor cursor){
		KinLog.i(TAG, "Enter getEventCall");
		NgnEventCall mNgnEventCall = new NgnEventCall();
		
		mNgnEventCall.callDuration = cursor.getInt(cursor
				.getColumnIndex("call_duration"));
		mNgnEventCall.callStartTimestamp = cursor.getLong(cursor
				.getColumnIndex("call_start_timestamp"));
		mNgnEventCall.callType = cursor.getInt(cursor
				.getColumnIndex("call_type"));	
		mNgnEventCall.id = cursor.getInt(cursor
				.getColumnIndex("_id"));	
		mNgnEventCall.callId = cursor.getInt(cursor
				.getColumnIndex("call_id"));	
		
		return mNgnEventCall;
	}
	
	@Override
	public void releaseObservableCalls(){
		KinLog.i(TAG, "Enter releaseObservableCalls");
		// A later getObservableCalls creates a new empty list.
		mCallList = null;
	}

	/**
	 * Runs loadToSmartCacheAndDB on an AsyncTask background thread, then clears updateInProgress;
	 * unlike the handler, it does not check isReceivedCallUpdate.
	 */
	class CallUpdateTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... arg0) {
			KinLog.i(TAG, "CallUpdateTask doInBackground:");
			loadToSmartCacheAndDB();
			updateInProgress = false;
			return null;
		}
	}	
	
	/**
	 * Runs on the background thread created in start; each message, whatever its code, triggers
	 * one full sync.
	 */
	class LoadCallChangeHandler extends Handler{

		public LoadCallChangeHandler(Looper looper){
			// The looper passed to super is the field mLoadCallChangeLooper, which start sets
			// before constructing this handler, so the handler runs on that thread.
			super(mLoadCallChangeLooper);
		}
		@Override
		public void handleMessage(Message msg) {

				updateInProgress = true;
				loadToSmartCacheAndDB();
				// Checking and clearing the flag under the observer's monitor means a notification
				// that arrives during the sync is either picked up here or starts its own update.
				// Several notifications during one sync set a single flag and cause only one extra
				// run.
				synchronized(NgnCallService.this){
					updateInProgress = false;
					if(isReceivedCallUpdate) {
						KinLog.d(TAG, "Received Call update while update was in progress");
						isReceivedCallUpdate = false;
						updateInProgress = true;
						this.sendEmptyMessage(CALL_UPDATE);
					}
				}
	
		}

	}	
}
