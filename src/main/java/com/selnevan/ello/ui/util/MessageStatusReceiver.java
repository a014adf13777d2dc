/*
 * Handles send-result broadcasts for outgoing SMS. For the SMS_SENT and SMS_SENT_LAST_SEG actions
 * it maps the result code to status and type values. On the last segment or on any failure it
 * updates the message row in the SMS provider, records the new status in the message-id map table
 * and broadcasts the change. For RO_SMS_SENT it logs the result, deletes the self message, and
 * then either continues a pending handover or routes a waiting MMI call over cellular.
 */
package com.selnevan.ello.ui.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;

/**
 * Explicit receiver class for taking action of messages sent from smart chat.
 * 
 */

public class MessageStatusReceiver extends BroadcastReceiver {
	private static String TAG = "SmartChat::MessageStatusReceiver";
	public static final String MESSAGE_STATUS_RECEIVED_ACTION = "MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";

	@Override
	public void onReceive(Context context, Intent intent) {
		KinLog.i(TAG, "onReceive: MessageStatusReceiver onReceive for intent" + intent.getAction());
		// Both actions carry a message URI whose last path segment is the numeric _id; parseInt
		// throws NumberFormatException if that segment is not numeric.
		if ("com.selnevan.ello.SMS_SENT".equals(intent.getAction()) || "com.selnevan.ello.SMS_SENT_LAST_SEG".equals(intent.getAction())) {
			boolean isLastSegSMS = false, isSMSFailed=false;
			if ("com.selnevan.ello.SMS_SENT_LAST_SEG".equals(intent.getAction()))
			{
				isLastSegSMS = true;
			}
			Uri uri = intent.getData();
			int msgId = Integer.parseInt(uri.getLastPathSegment());
			ContentValues values = new ContentValues();
			String where = "_id = ? ";

			KinLog.d(TAG, " Received getResultCode():" + getResultCode());

			int type=0;

			// Success writes type 2. The four listed radio errors also store read=1 and the error
			// code. Any other code still counts as a failure with type 5, but no error code is
			// stored.
			switch (getResultCode()) {
				case Activity.RESULT_OK: 
					values.put("status","-1");
					values.put("type", 2);
					type = 2;
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					KinLog.v(TAG,"RESULT_ERROR_GENERIC_FAILURE | RESULT_ERROR_NO_SERVICE | RESULT_ERROR_NULL_PDU | RESULT_ERROR_RADIO_OFF");
					values.put("status","-1"); //in case of failed status is not changed in DB so change it here
					values.put("read", 1);
					values.put("error_code", getResultCode());
					values.put("type", 5);
					type = 5;
					isSMSFailed = true;
					break;

				default: 
					values.put("status","-1"); //in case of failed status is not changed in DB so change it here
					values.put("type", 5);
					type = 5;
					isSMSFailed = true;
					KinLog.d(TAG," Received  staus as Failed");
			}
			String number =null;

			Uri baseUri = Uri.parse("content://sms/");
			// A successful intermediate segment goes no further, so a multi-part message is marked
			// sent only once, on its last segment.
			if (isLastSegSMS || isSMSFailed) {
				// This cursor object will be used to get the message type and also to get the number which is
				// required later for notifications
				Cursor cur = NgnApplication.getContext().getContentResolver().query(uri, null, where, new String[] {msgId+""}, null);
				// The address read here feeds the notifications and broadcasts below, and it stays
				// null when no row matches.
				int msgtype = 0;
				if (cur != null) {
					try {
						if (cur.getCount() > 0) {
							cur.moveToNext();
							// First get the message type from DB
							msgtype = cur.getInt(cur.getColumnIndex("type"));			
							number = cur.getString(cur.getColumnIndex("address"));

							KinLog.d(TAG, "msgtype from DB : "+msgtype + " number : "+number);
							// Returning here means a success on the last segment cannot overwrite
							// an earlier failure, and a second failure sends no duplicate
							// broadcasts.
							if ((msgtype == 5) || (msgtype == 6)) {
								KinLog.d(TAG, " Send for previous segment has failed, hence do not update the SMS DB");
								return;
							}
						}
					} finally {
						cur.close();
					}					
				}
				KinLog.d(TAG," updated messageUri : " + uri +  " msgId : "+ msgId + " type : " + type);
				// The update uses the base SMS URI with the same _id selection as the query.
				if (msgId > 0 && values != null && type > 0){
					NgnApplication.getContext().getContentResolver().update(baseUri , values, where, new String[] {msgId+""});
				}
				/**
				 * Updates the SMS-MSGID (sent/failed) under Conversation tab
				 * if message is undeliverable. 
				 */
				int newStatus = 0;
				// A failed send is written as status 3 in the map table and a successful one as 1.
				if (isSMSFailed) {
					newStatus = 3;
					// The native failed entry and the notification update happen only for ids
					// found in the mapping table. Numbers from a visible CDV get no notification,
					// and the config flag, true by default, picks the first argument of the
					// notification broadcast.
					if(IxvoliaMessagingUtil.isMessageIdExistsInMappingTable(msgId)){
						NgnEngine.getInstance().getIxvoliaMessagingService().insertBroadcastMessageAsFailedInNative(number,msgId);
						// numbers from CDV should not be notified.
						boolean isNumberFromVisibleCdv = UIUtils.isNumberFromVisibleCdv(number);
						if(!isNumberFromVisibleCdv){
							boolean useEveryTimeSettings = NgnEngine.getInstance().getConfigurationService().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);	              
							if (useEveryTimeSettings) {
								IxvoliaMessagingUtil.sendNotificationUpdateBroacast(true, true);
							} else {
								IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, true);
							}
						}
					}
					IxvoliaMessagingUtil.sendMessageUpdateBroadcast(number, "error");
				}
				else {
					newStatus = 1;
					IxvoliaMessagingUtil.sendMessageUpdateBroadcast(number, "sent");
				}
				NgnEngine.getInstance().getIxvoliaMessagingService().updateSMSStatusInMsgIdMapTable(msgId, newStatus);
			}

		} else if ("com.selnevan.ello.RO_SMS_SENT".equals(intent.getAction())) {
			switch(getResultCode()){
			case Activity.RESULT_OK:     
				KinLog.d(TAG, "RO SMS Sent successfully");
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				KinLog.d(TAG, "RO SMS Generic Failure");
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				KinLog.d(TAG, "RO SMS Radio Power Off");
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				KinLog.d(TAG, "RO SMS Null PDU");
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				KinLog.d(TAG, "RO SMS No Service");
				break;

			default:
				KinLog.d(TAG, "RO SMS Default");
				break;
			}
			// delete the self message sent
			Context cntxt = NgnApplication.getContext();
			// Every SMS whose body equals SendSMSMessage.selfMesForCSProcedure is deleted,
			// whatever the result code.
			int delRow = cntxt.getContentResolver().delete(Uri.parse ("content://sms/"),  "body = ?" , new String[] { SendSMSMessage.selfMesForCSProcedure});
			KinLog.d(TAG, "No of deleted rows : delRow : "+delRow);

			// A running HO timer means startHandout is waiting for this result, so handoverCall
			// cancels it and places the handover. Otherwise an MMI call waiting on the SOC timer
			// is routed over cellular.
			if (HandOverUtil.isHOTimerRunning()){
				KinLog.i(TAG, "HO timer runnning place handoverCall");
				HandOverUtil.handoverCall();
			}
			else {
				if (RegistrationRulesUtil.isSocTimerRunning() && RegistrationRulesUtil.mmiNumber != null){
					KinLog.i(TAG, "Soc timer is runnning for Mmi command, place call over cellular");	
					RegistrationRulesUtil.routeCallOverCellular();
				}
			}

		} 
	}
}
