/*
 * Handles incoming WAP push broadcasts for MMS. For an MMS-typed WAP_PUSH_DELIVER, it either
 * passes the intent to an MmsReceiverTask under a short wake lock and aborts the broadcast, or
 * lets the broadcast continue and sends a NEW_MMS_DOWNLOADED broadcast instead. The intent passed
 * to the task is tagged with whether an AVChat session is active. For WAP_PUSH_RECEIVED, it
 * extracts a phone number from the raw push data when it can, then sends notification and message
 * update broadcasts.
 */
package com.sellalor.wificall.mms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.android.mms.transaction.MmsReceiverTask;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.services.messaging.util.IxvoliaMessagingUtil;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.UIUtils;

public class PushReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = "SmartChat:PushReceiver";

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		KinLog.v(TAG, "Received " + intent + " intent");

		if (intent.getAction().equals(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) && "application/vnd.wap.mms-message".equals(intent.getType())) 
		{
			
			if(!UIUtils.isDefaultSmsApp()){
				RegistrationRulesUtil.onRPError();
			}
			
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

			// On KitKat and later this branch is always taken. Before KitKat it is taken only when
			// receive_with_stock is false and override is true, and those are also the defaults,
			// so with no saved settings the app handles the MMS itself.
			if ( (!sharedPrefs.getBoolean("receive_with_stock", false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && sharedPrefs.getBoolean("override", true)) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
			{
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MMS PushReceiver");
				// The lock times out after 5000 ms and is not released here, so it covers only the
				// start of the asynchronous task.
				wl.acquire(5000);
				KinLog.d(TAG, "BENCHMARKING Wakelock wl acquired with 5 seconds timeout");


				boolean isWiFiCallActive = AVChat.isActiveSession();
				KinLog.i(TAG, "isWiFiCallActive : " + isWiFiCallActive);
				
				MmsReceiverTask mmsReceiverTask = new MmsReceiverTask(context);
				
                // The call state is captured when the push arrives and travels on the same intent,
                // so MmsReceiverTask can read it.
                intent.putExtra("isWiFiCallActive", isWiFiCallActive );
				mmsReceiverTask.execute(new Intent[] { intent });

				KinLog.v(TAG, "android.provider.Telephony.WAP_PUSH_DELIVER received and aborted");

				abortBroadcast();
			} else {
				// pass it on to our receiver
				clearAbortBroadcast();

				Intent wakeUp = new Intent("com.klinker.android.messaging.NEW_MMS_DOWNLOADED");
				wakeUp.putExtra("receive_through_stock", true);
				context.sendBroadcast(wakeUp);

				KinLog.v(TAG, "android.provider.Telephony.WAP_PUSH_DELIVER received and not aborted");
			}
		} else if (intent.getAction().equals(Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION) && (!UIUtils.hasKitKat() || (UIUtils.hasKitKat() && !UIUtils.isDefaultSmsApp()))) {
			
			String number = null;
			
			Bundle bundle = intent.getExtras();
			KinLog.d(TAG, "bundle "+bundle);
			
			byte[] buffer = null;
			if (bundle != null)
			{
				buffer = bundle.getByteArray("data");
				KinLog.d(TAG, "buffer "+buffer);
				number = new String(buffer);
				int indx = number.indexOf("/TYPE");
				// Requires "/TYPE" at index 16 or later, then keeps the 15 characters just before
				// it and cuts from the first '+' if that '+' is not the first character. Example:
				// with "/TYPE" at 40 this keeps characters 25 to 39, and a '+' at offset 3 leaves
				// the last 12.
				if (indx > 0 && (indx-15) > 0)
				{
					int newIndx = indx - 15;
					number = number.substring(newIndx, indx);
					indx = number.indexOf("+");
					if (indx > 0)
					{
						number = number.substring(indx);
						
						KinLog.d(TAG, "Mobile Number: "+number);
					}
				}
			}
			
			sendNotificationUpdateBroadcast(number);
			IxvoliaMessagingUtil.sendMessageUpdateBroadcast(null, "received");
		}
	}
	
	/**
	 * A null number skips the visibility check, so a notification update is always sent for it.
	 * Otherwise nothing is sent when UIUtils.isNumberFromVisibleCdv returns true. The first flag
	 * follows the play-tone/vibrate setting, which defaults to true.
	 */
	private void sendNotificationUpdateBroadcast(String number)
	{
		KinLog.i(TAG, "sendNotificationUpdateBroadcast : " + "number : " + number);
		
		boolean isNumberFromVisibleCdv = false;
		
		if(null != number)
		{
			isNumberFromVisibleCdv = UIUtils.isNumberFromVisibleCdv(number);
		}
		
		if(!isNumberFromVisibleCdv) {
			String key = "NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry";
			if (NgnEngine.getInstance().getConfigurationService().getBoolean(key, true)) {
				IxvoliaMessagingUtil.sendNotificationUpdateBroacast(true, true);
			} else {
				IxvoliaMessagingUtil.sendNotificationUpdateBroacast(false, true);
			}
		}
	}
}
