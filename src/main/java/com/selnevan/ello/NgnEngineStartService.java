/*
 * Starts the NGN engine when the service is created and waits for NativeService.ACTION_STATE_EVENT
 * before handing on the work that started it. onStartCommand records the latest intent and start
 * id and queues SMS intents. When the event arrives, if the latest intent is an SMS, every queued
 * SMS intent is passed to SmsReceiverService; otherwise the latest intent opens an ad hoc
 * activity. The service then stops itself with the latest start id.
 */
package com.selnevan.ello;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Telephony;

import java.util.ArrayList;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ui.util.AppLibIntf;

public class NgnEngineStartService extends Service {
	private static BroadcastReceiver  mBroadCastRecv;
	private static boolean mReceiverRegistered = false;
	private int mStartId = -1;
	private Intent mIntent = null;
	/**
	 * Holds every SMS intent received before the engine reported its state; emptied once they are
	 * dispatched.
	 */
	private final ArrayList<Intent> mPendingSmsIntents = new ArrayList<Intent>();
	private static final String TAG = "SmartChat::NgnEngineStartService";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		KinLog.i(TAG, "Enter onCreate");
		mBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				KinLog.i(TAG, "onReceive()");
				
				// Any state event triggers the hand-off; the receiver does not read the event's
				// contents.
				if (NativeService.ACTION_STATE_EVENT.equals(action)) {
					
					// The choice depends only on the most recent start intent, not on whether any
					// SMS intents are queued.
					if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(mIntent.getAction()) ||
							Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(mIntent.getAction())) {
						KinLog.i(TAG, "Engine started now. Start the SmsReceiverService");
						for (Intent pending : mPendingSmsIntents) {
							pending.setClass(context, SmsReceiverService.class);
							KinLog.i(TAG, "mIntent.getAction() : "+pending.getAction());
							SmsReceiver.beginStartingService(context, pending); 
						}
						mPendingSmsIntents.clear();
						// Uses the most recent start id, so the service stops only if no newer
						// start arrived since.
						SmsReceiver.finishNgnEngineService(NgnEngineStartService.this,
								mStartId);
					} else {
						
						AppLibIntf.mAppInstance.startAdHocActivity(mIntent); 
						AppLibIntf.mAppInstance.finishNgnEngineService(NgnEngineStartService.this, mStartId);
					}
					
				}
			}
		};
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(NativeService.ACTION_STATE_EVENT);
			
			// Registered before the engine starts, so a state event sent during start() is not
			// missed.
			registerReceiver(mBroadCastRecv, intentFilter);
			mReceiverRegistered=true;
			
		NgnEngine.getInstance().start();
	}

	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		KinLog.i(TAG, "Enter onStartCommand");
		// Each start overwrites the stored intent and id, so only the last non-SMS intent is kept.
		mIntent = intent;
		if (intent != null && (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()) ||
				Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction()))) {
			mPendingSmsIntents.add(intent);
		}
		mStartId = startId;
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// starts are pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		KinLog.i(TAG,"onDestroy");
		if(mReceiverRegistered)
		{
			unregisterReceiver(mBroadCastRecv);
		}
		mStartId = -1;
		mIntent = null;
	}

	
	
}
