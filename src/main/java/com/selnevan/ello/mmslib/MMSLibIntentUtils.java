/*
 * Dispatches broadcast intents from the MMS library by comparing their action string against a
 * fixed set of library actions. Depending on the action, it forwards a status word through
 * IxvoliaMessagingUtil, records cellular MMS analytics, and, while a remote test is running,
 * reports results through SCTestResponseSender. For received and downloaded messages it resolves
 * the sender or thread to decide whether a notification broadcast is needed. Connection ended,
 * failed and continued actions pass control to RegistrationRulesUtil. The class keeps no state of
 * its own and every member is static.
 */
package com.selnevan.ello.mmslib;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.remotetester.SCRemoteTestUtil;
import com.selnevan.ello.remotetester.SCTestResponseSender;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.LinkedHashSet;

public class MMSLibIntentUtils {
	private static final String TAG = "SmartChat:MMSLibIntentUtils";

	/**
	 * Error codes compared against the integer MMS_ERROR extra; only these two cause the message
	 * id to be logged.
	 */
	public static final int MMSC_NOT_REACHABLE = 1520;
	public static final int MMS_PERMANENT_ERROR = 5510;

	/**
	 * Handles a broadcast intent sent by the MMS library.
	 */
	public static void receiveMMSLibIntent(Context mContext, Intent intent){
		KinLog.i(TAG, "Enter receiveMMSLibIntent  intent : " + intent);
		
		// An action matching none of the branches below falls through all of them and is ignored.
		String action = intent.getAction();
		if (action.equals("com.ixvolia.mmslib.MMS_SEND_PROGRESS")) {
			
			// Each lifecycle branch sends one status word ("sending", "sent", "error", "received",
			// "downloaded") through the same helper, always with a null first argument.
			IxvoliaMessagingUtil.sendMessageUpdateBroadcast(null, "sending");  
			
		} else if (action.equals("com.ixvolia.mmslib.MMS_SAVED")) {
			// nothing to do for saved messages
		} else if (action.equals("com.ixvolia.mmslib.MMS_SENT")) {
			
			IxvoliaMessagingUtil.sendMessageUpdateBroadcast(null, "sent");  
			
			// analytical 
			AnalyticsUtil.onCellularMMSEvent(AnalyticsUtil.EventType.MO);
			KinLog.i(TAG, "Analytical Sent MMS over cellular is Updated");		
			// analytical end
			if (SCRemoteTestUtil.getRemoteTestInProgress()){
				SCTestResponseSender.notifyMMSStatus("success");	
			}
			
		} else if (action.equals("com.ixvolia.mmslib.MMS_ERROR")) {
			
			IxvoliaMessagingUtil.sendMessageUpdateBroadcast(null, "error");  
			
			// A missing extra reads as 0, which matches neither code, so nothing is logged; for
			// example an extra of 5510 logs the id.
			if (intent.getIntExtra("com.ixvolia.mmslib.MMS_ERROR", 0) == MMSC_NOT_REACHABLE ||
					intent.getIntExtra("com.ixvolia.mmslib.MMS_ERROR", 0) == MMS_PERMANENT_ERROR) {
				String id = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
				if (id != null)
					KinLog.i(TAG, "received MMS_ERROR msgId : " + id);

			}
			// Reported for every MMS_ERROR, whatever the error code.
			if (SCRemoteTestUtil.getRemoteTestInProgress()){
				SCTestResponseSender.notifyMMSStatus("upload failure");	
			}
			
		} else if (action.equals("com.ixvolia.mmslib.MMS_RECEIVED")) {
			
			IxvoliaMessagingUtil.sendMessageUpdateBroadcast(null, "received");  
			
			// analytical 
			KinLog.i(TAG, "Analytical Recieved MMS over cellular is Updated");
			// analytical end
			
			String uriStr2 = intent.getStringExtra("com.ixvolia.mms.MSG_URI");
			// Starts false, so a missing message URI always leads to a notification broadcast
			// below.
			boolean forActiveCDV = false;
			if (uriStr2 != null) {
				// The message id is the last path segment of the content URI, narrowed to int for
				// the helper calls.
				long id = ContentUris.parseId(Uri.parse(uriStr2));
				
				// Uses the cached self number and falls back to UIUtils when the cache has not
				// been filled yet.
				String selfNumberWithoutCC = NgnApplication.selfNumberWithoutCC;
				if(selfNumberWithoutCC == null){
					selfNumberWithoutCC = UIUtils.getSelfNumberWithoutCC();
				}
				KinLog.i(TAG, "selfNumber : " + selfNumberWithoutCC);
				LinkedHashSet <NgnPhoneNumber> sender = IxvoliaMessagingUtil.getAddressNumber((int)id,mContext,2,selfNumberWithoutCC);
				// Exactly one address is checked against the visible conversation; zero or
				// several, such as a three-party group MMS, fall back to the thread id and the
				// visible group conversation.
				if(sender.size() == 1){
					NgnPhoneNumber nMmsFrom = sender.iterator().next();
					forActiveCDV = UIUtils.isNumberFromVisibleCdv(nMmsFrom.getNumber());
				} else {
					int ThreadId = IxvoliaMessagingUtil.getThreadIdFromMsgId((int)id);
					forActiveCDV = UIUtils.isThreadIdFromVisibleGCdv(ThreadId);
				}
				KinLog.i(TAG, "isNumberFromActiveCdv : " + forActiveCDV);
				// The isEmpty guard is needed because the else branch can run with an empty set;
				// otherwise the first address in insertion order is reported.
				if (SCRemoteTestUtil.getRemoteTestInProgress() && !sender.isEmpty()){
					SCTestResponseSender.notifyRecvMMS(sender.iterator().next().getNumber(), "MT MMS");	
				}
				
			}

			// A notification is raised only when the conversation is not on screen; the tone
			// setting defaults to true when unset.
			if(!forActiveCDV){
				// play notification tone
				boolean enableTone = NgnEngine.getInstance().getConfigurationService()
						.getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
				if(enableTone){
					IxvoliaMessagingUtil.sendNotificationUpdateBroacast(true,true/*CDV is inactive*/);
				} else {
					IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false,true/*CDV is inactive*/);
				}
			}
			
			// analytical 
			AnalyticsUtil.onCellularMMSEvent(AnalyticsUtil.EventType.MT);
			// analytical end
		} else if (action.equals("com.ixvolia.mmslib.MMS_DOWNLOADED")) {
			
			// Repeats the received branch's sender and notification logic but records no analytics
			// event.
			IxvoliaMessagingUtil.sendMessageUpdateBroadcast(null, "downloaded");  
			
			String uriStr2 = intent.getStringExtra("com.ixvolia.mms.MSG_URI");
			boolean forActiveCDV = false;
			if (uriStr2 != null) {
				long id = ContentUris.parseId(Uri.parse(uriStr2));
				String selfNumberWithoutCC = NgnApplication.selfNumberWithoutCC;
				if(selfNumberWithoutCC == null){
					selfNumberWithoutCC = UIUtils.getSelfNumberWithoutCC();
				}
				KinLog.i(TAG, "selfNumber : " + selfNumberWithoutCC);
				LinkedHashSet <NgnPhoneNumber> sender = IxvoliaMessagingUtil.getAddressNumber((int)id,mContext,2,selfNumberWithoutCC);
				if(sender.size() == 1){
					NgnPhoneNumber nMmsFrom = sender.iterator().next();
					forActiveCDV = UIUtils.isNumberFromVisibleCdv(nMmsFrom.getNumber());
				} else {
					int ThreadId = IxvoliaMessagingUtil.getThreadIdFromMsgId((int)id);
					forActiveCDV = UIUtils.isThreadIdFromVisibleGCdv(ThreadId);
				}
				KinLog.i(TAG, "isNumberFromActiveCdv : " + forActiveCDV);
				if (SCRemoteTestUtil.getRemoteTestInProgress() && !sender.isEmpty()){
					SCTestResponseSender.notifyRecvMMS(sender.iterator().next().getNumber(), "MT MMS");	
				}
				
			}
			
			if(!forActiveCDV){
				// play notification tone
				boolean enableTone = NgnEngine.getInstance().getConfigurationService()
						.getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
				if(enableTone){
					IxvoliaMessagingUtil.sendNotificationUpdateBroacast(true,true/*CDV is inactive*/);
				} else {
					IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false,true/*CDV is inactive*/);
				}
			}

		} else if (action.equals("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS")) {
			
			String id = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
			if (id != null)
				KinLog.i(TAG, "received MMS_DOWNLOAD_PROGRESS msgId : " + id);

		} else if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_STARTED")) {
			
			// Only logs; nothing else happens on connection start.
			KinLog.i(TAG, "com.ixvolia.mmslib.MMS_CONNECTION_STARTED... Stop MMS Download timer");
		} else if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_ENDED") ||
				action.equals("com.ixvolia.mmslib.MMS_CONNECTION_FAILED")) {
			
			// Ended and failed share this branch; only a failure also reports an APN setup failure
			// to a running remote test.
			KinLog.i(TAG, action + "... Restart Registration");
			
			if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_FAILED")){
				if (SCRemoteTestUtil.getRemoteTestInProgress()){
					SCTestResponseSender.notifyMMSStatus("APN setup failure");	
				}
			}

			// Both outcomes tell the registration rules that MMS processing has finished.
			RegistrationRulesUtil.onMMSProcessingEnded();
		} else if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_CONTINUED")) {
			KinLog.i(TAG, action + "... continue");
			// A continued connection calls the continuing hook instead of the ended one.
			RegistrationRulesUtil.onMMSProcessContinuing();
		}
	}
}
