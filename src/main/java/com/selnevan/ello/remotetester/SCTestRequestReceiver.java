/*
 * Receives remote test command broadcasts and carries each one out, but only while
 * SCRemoteTestUtil reports that remote testing is on. It dispatches on the intent action, one
 * branch per command, and each branch returns when done. Most branches read the target number from
 * the E164 extra, check NgnSipService.isAppRegistered, call AVChat, the SMS or MMS sender or the
 * handover and rove helpers, and report the outcome through SCTestResponseSender, updating the
 * shared state in SCRemoteTestUtil as they go. An action that matches no branch is ignored and
 * gets no reply.
 */
package com.selnevan.ello.remotetester;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.HandOverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.SendSMSMessage;

import java.util.ArrayList;

public class SCTestRequestReceiver extends BroadcastReceiver{ 

	private static final String TAG = "SmartChat:TestInterface";
	@Override
	public void onReceive(Context context, Intent intent) {	

		if(!SCRemoteTestUtil.getRemoteTestInProgress()){
			KinLog.d( TAG, "onReceive is called when remote test is not set. not processing");
			return;
		}

		String action = intent.getAction();
		KinLog.d(TAG,"Enter onReceive : Action : " + action );

		// The action must be non-null, because equals is called on it for every comparison.
		if (action.equals(SCRemoteTestUtil.CMD_MAKE_CALL)) {

			// The limit is exactly two calls, and the failure is reported with the stored in-call
			// number rather than the number that was requested.
			if(SCRemoteTestUtil.getNumberOfCalls() == 2) {
				String phoneNum = SCRemoteTestUtil.getInCallNumber();				
				String reason = SCRemoteTestUtil.REASON_REACHED_MAX_NUM_CALLS;
				SCTestResponseSender.notifyCallFailed(phoneNum, reason);
				return;
			}

			String phoneNum  = intent.getStringExtra(SCRemoteTestUtil.E164);
			
			if(!NgnSipService.isAppRegistered) {
				String reason = SCRemoteTestUtil.REASON_NOT_REGISTERED;
				SCTestResponseSender.notifyCallFailed(phoneNum, reason);
				return;
			}

			int callCategory = 2;
			long sessionId = AVChat.makeCall(phoneNum, NgnMediaType.Audio,callCategory,false);
			// A positive session id counts as success: the call is marked in progress and ringing
			// is reported. A value of 0 or below is reported as a generic failure.
			if(sessionId > 0) {
				SCRemoteTestUtil.setIsCallInProgress(phoneNum, true);
				String callState = SCRemoteTestUtil.RINGING_STATE;
				SCTestResponseSender.notifyCallState(phoneNum, callState);
			} else {
				String reason = SCRemoteTestUtil.REASON_GENERIC_FAILURE;
				SCTestResponseSender.notifyCallFailed(phoneNum, reason);
			}
			return;
		}
		
		if (action.equals(SCRemoteTestUtil.CMD_ANSWER_CALL)) {
			String phoneNum  = intent.getStringExtra(SCRemoteTestUtil.E164);
			String command = intent.getStringExtra(SCRemoteTestUtil.COMMAND);
			// This is the session id recorded by recieveCall; it is cleared to 0 only after a
			// successful accept or reject, so a failed attempt can be retried.
			long sessionID = SCRemoteTestUtil.sessionID;
			
			// The COMMAND extra must be present, since equals is called on it; any value other
			// than accept rejects the call.
			if(command.equals(SCRemoteTestUtil.COMMAND_ACCEPT) == true)
			{
				boolean ret =  AVChat.acceptCall(sessionID);
				if(ret)
				{
					SCRemoteTestUtil.sessionID = 0L;
			    }
				else
				{
					String reason = SCRemoteTestUtil.REASON_GENERIC_FAILURE;
					SCTestResponseSender.notifyCallFailed(phoneNum, reason);
				}
			} else {
				// 603 Decline is the SIP response code and reason phrase sent to the caller.
				int rejectCode = 603;
				String phrase = "Decline";
				boolean ret = AVChat.rejectCall(rejectCode,phrase,sessionID);
				if(ret){
					String callState = SCRemoteTestUtil.IDLE_STATE;
					SCTestResponseSender.notifyCallState(phoneNum, callState);
					SCRemoteTestUtil.sessionID = 0L;
			    }
				else
				{
					String reason = SCRemoteTestUtil.REASON_GENERIC_FAILURE;
					SCTestResponseSender.notifyCallFailed(phoneNum, reason);
				}
			}
			return;
		}
		
		if (action.equals(SCRemoteTestUtil.CMD_TERMINATE_CALL)) {			
			String phoneNum  = intent.getStringExtra(SCRemoteTestUtil.E164);
			// Hangs up the session AVChat reports as active, not one matched to the E164 number;
			// the number is only echoed back in the reply.
			long sessionID = AVChat.getActiveCallSessionId();
			boolean result = AVChat.hangUpCall(sessionID);
			if(result == true) {
				String reason = SCRemoteTestUtil.REASON_TERMINATION;
				SCTestResponseSender.notifyCallTerminated(phoneNum, reason);
			} else {
				String reason = SCRemoteTestUtil.REASON_NOT_IN_CALL;
				SCTestResponseSender.notifyTerminateCallFailed(phoneNum, reason);
            }
			return;
		}
		
		if (action.equals(SCRemoteTestUtil.CMD_MERGE_CALL)) {

			String phoneNum  = intent.getStringExtra(SCRemoteTestUtil.E164);

			// Merging needs at least two counted calls. On success, the conference factory URI is
			// dialled and numCalls is incremented, for example from 2 to 3.
			if(SCRemoteTestUtil.getNumberOfCalls() < 2) {
				String reason = SCRemoteTestUtil.REASON_GENERIC_FAILURE;
				SCTestResponseSender.notifyCallFailed(phoneNum, reason);
				return;
			}
			
			if(!NgnSipService.isAppRegistered) {
				String reason = SCRemoteTestUtil.REASON_NOT_REGISTERED;
				SCTestResponseSender.notifyCallFailed(phoneNum, reason);
				return;
			}

			int callCategory = 2;
			String remotePartyUri = AVChat.getConferenceFactoryUri();
			long sessionId = AVChat.makeCall(remotePartyUri, NgnMediaType.Audio,callCategory,false);

			if(sessionId > 0) {
				String callState = SCRemoteTestUtil.RINGING_STATE;
				SCTestResponseSender.notifyCallState(phoneNum, callState);
				SCRemoteTestUtil.numCalls++;
			} else {
				String reason = SCRemoteTestUtil.REASON_GENERIC_FAILURE;
				SCTestResponseSender.notifyCallFailed(phoneNum, reason);
			}
			return;
		}
		
		if (action.equals(SCRemoteTestUtil.CMD_SEND_SMS)) {
			String phoneNum  = intent.getStringExtra(SCRemoteTestUtil.E164);
			if(!NgnSipService.isAppRegistered) {
				// If Application is not registered send a failure event
				String reason = SCRemoteTestUtil.REASON_NOT_REGISTERED;
				// The number is stored on both the failure and success paths, so getSMSNumber
				// afterwards holds the number this request was for.
				SCRemoteTestUtil.setSMSNumber(phoneNum);
				SCTestResponseSender.notifySMSStatus(reason);
				return;
			}


			String message =  intent.getStringExtra(SCRemoteTestUtil.TEXT);			
			KinLog.i(TAG, "Enter sendSMS message: " + message );
			
			Context appCtx = NgnApplication.getContext();
			// The last argument is true only when the Wi-Fi SMS feature is enabled and the
			// registration response flag is set. No status is sent from this branch on success.
			SendSMSMessage.sendSMSFromEllo(
					appCtx,
					phoneNum,
					message,
					FeaturesUtil.isWiFiSMSEnabled(appCtx) && RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithWiFiSms
				);
			SCRemoteTestUtil.setSMSNumber(phoneNum);


			return;
		}

		if (action.equals(SCRemoteTestUtil.CMD_SEND_MMS)) {
			// The recipient list is read under the literal key "E164Array" rather than the E164Arr
			// constant.
			ArrayList<String> E164Arr = intent.getStringArrayListExtra("E164Array");
			
			if(NgnSipService.isAppRegistered)
			{
				if (E164Arr != null) {
					SCRemoteTestUtil.setMMSNumbers(E164Arr);				
									
					String message =  intent.getStringExtra(SCRemoteTestUtil.TEXT);		
							      	
					if(message != null) {
						KinLog.d(TAG, "SendMMS to numbers  ");
	
						for (String str : E164Arr) {               
								KinLog.d(TAG, "str  ");
						}
					
					   // toArray fills the presized array; for example, three numbers produce a
					   // three-slot recipients array.
					   String recipients[] = new String[E164Arr.size()];
					   recipients = E164Arr.toArray(recipients);
					   AppLibIntf.mAppInstance.sendGroupMMSMessage(NgnApplication.getContext(), recipients, message);
					   return;
					}
					else {
						KinLog.i(TAG, "Enter sendMMS message: message is null " );
						String reason = SCRemoteTestUtil.REASON_GENERIC_FAILURE;
						SCTestResponseSender.notifyMMSStatus(reason);
					}
				}else {			      	
					KinLog.i(TAG, "Enter sendMMS message: E164Array is null " );
					SCTestResponseSender.notifyMMSStatus(SCRemoteTestUtil.REASON_GENERIC_FAILURE);
	            }
			} else {
				// When not registered, the list is stored even if it is null, and a not-registered
				// MMS status is sent.
				SCRemoteTestUtil.setMMSNumbers(E164Arr);
				SCTestResponseSender.notifyMMSStatus(SCRemoteTestUtil.REASON_NOT_REGISTERED);
			}
		   return;
		}
		
		if (action.equals(SCRemoteTestUtil.CMD_TRIGGER_RO_HO)) {
			KinLog.d(TAG, "Trigger Handout " );
			// With no call in progress, this roves out and sends no reply. Otherwise it starts a
			// handout only when prepHandoverCall returns a non-null value.
			if(SCRemoteTestUtil.getIsCallInProgress() == false )
			{
				// No call in progress: rove out
				RegistrationRulesUtil.roveOut();
			}else{
				String phoneNum  = intent.getStringExtra(SCRemoteTestUtil.E164);

				if(!NgnSipService.isAppRegistered) {
					String reason = SCRemoteTestUtil.REASON_NOT_REGISTERED;
					SCTestResponseSender.notifyCallFailed(phoneNum, reason);
					return;
				}
	
				String stn = HandOverUtil.prepHandoverCall();
				if(stn != null) {
					HandOverUtil.startHandout(phoneNum, stn);
				}
			}
			return;
		}
		
		if (action.equals(SCRemoteTestUtil.CMD_TRIGGER_RI)) {
			//trigger rove in
			RegistrationRulesUtil.OnSCTestEventtRoveIn();
		   	return;
		}
	}

}
