/*
 * Handles alarm, SIM-state and signal-polling intents off the main thread. onStartCommand queues
 * each intent, with its start id, onto a background HandlerThread created in onCreate.
 * ServiceHandler matches the intent's action and calls a static handler in NgnSipService or
 * RegistrationRulesUtil. It then hands the start id to three finish helpers. onCreate must run
 * before onStartCommand, since the handler it builds is used there.
 */
package com.selnevan.ello.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

public class NgnRegistrationService extends Service {
	private static final String TAG = "SmartChat:NgnRegistrationService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	@Override
	public void onCreate() {
		KinLog.i(TAG,"Enter onCreate");
		// The background-priority thread keeps the SIP and polling work off the main thread, which
		// is where onStartCommand is called.
		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		KinLog.i(TAG,"Enter onStartCommand");
		// arg1 carries the start id so the handler can pass it to the finish calls. Messages are
		// handled one at a time, in the order they arrive.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
		// If the process is killed, the system does not restart the service for intents still
		// queued. A new start request has to arrive first.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		KinLog.i(TAG, "Enter onDestroy");
		// Quitting the looper ends the background thread, and messages still queued are dropped
		// unhandled.
		mServiceLooper.quit();
	}
	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int serviceId = msg.arg1;
			Intent intent = (Intent)msg.obj;
			// A null intent skips the dispatch but still reaches the finish calls below.
			if (intent != null) {
				KinLog.i(TAG,"intent != null");
				if(intent.getAction().equals("com.selnevan.ello.ALARM_RECEIVED_REFRESH")){
					KinLog.i(TAG,"intent action = com.kinetolib.ims.ALARM_RECEIVED_REFRESH");
					NgnSipService.MySipCallback.handleRefreshAlarmExpiry();

				} else if(intent.getAction().equals("com.selnevan.ello.ALARM_REGISTRATION_RETRY")){
					KinLog.i(TAG,"intent action = com.kinetolib.ims.ALARM_REGISTRATION_RETRY");
					NgnSipService.MySipCallback.handleRegRetryAlarmExpiry();

				} else if(intent.getAction().equals("com.selnevan.ello.ALARM_KEEP_ALIVE")){
					KinLog.i(TAG,"intent action = com.kinetolib.ims.ALARM_KEEP_ALIVE");
					NgnSipService.MySipCallback.handlekeepAliveAlarmExpiry();

				} else if(intent.getAction().equals("com.selnevan.ello.ALARM_KEEP_ALIVE_MISSED")){
					KinLog.i(TAG,"intent action = com.kinetolib.ims.ALARM_KEEP_ALIVE_MISSED");
					NgnSipService.MySipCallback.handlekeepAliveTimeoutExpiry();	

				} else if(intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")){

					// The extra named ss goes to the SIP callback as it is, which may be null.
					String myString = intent.getStringExtra("ss");	
	  			    KinLog.i(TAG, "intent action =android.intent.action.SIM_STATE_CHANGED");
	  			    KinLog.i(TAG, "intent.getStringExtra('ss')= "+ myString);

	  			  NgnSipService.MySipCallback.handleSimStateChangedEvent(myString);
	  			  
                } else if(intent.getAction().equals("com.selnevan.ello.ALARM_RSSI_POLLING")){

					KinLog.i(TAG,"intent action = INTENT_ALARM_RSSI_POLLING");
					RegistrationRulesUtil.UpdateRssiTaskMethod(NgnApplication.getContext());	
				}
			}

			// These three calls run for every message, matched or not, so each start id is handed
			// back whatever the action was.
			GlobalBroadcastReceiver.finishRegistrationService(NgnRegistrationService.this, serviceId);
			GlobalBroadcastReceiver.finishSimRegistrationService(NgnRegistrationService.this, serviceId);
			AppLibIntf.mAppInstance.finRegService(NgnRegistrationService.this, serviceId);
		}
	}
}
