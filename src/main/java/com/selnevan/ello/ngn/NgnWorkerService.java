package com.selnevan.ello.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.selnevan.ello.Engine;
import com.selnevan.ello.GlobalBroadcastReceiver;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.utils.NgnIntentUtils;
import com.selnevan.ello.ui.util.AppLibIntf;

/**
 * Runs engine work off the main thread, one start request at a time: phase 2 of the engine start,
 * the notification update and the refresh after a settings change. Each request ends through
 * GlobalBroadcastReceiver.finishWorkerService with its own start id.
 */
public class NgnWorkerService extends Service {
	private static final String TAG = "SmartChat:NgnWorkerService";

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		KinLog.i(TAG, "Enter onCreate");
		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		KinLog.i(TAG, "Enter onStartCommand");
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		KinLog.i(TAG, "Enter onDestroy");
		mServiceLooper.quit();
	}

	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int startId = msg.arg1;
			Intent intent = (Intent) msg.obj;
			String action = (intent != null) ? intent.getAction() : null;
			KinLog.i(TAG, "handleMessage action : " + action);

			if (NgnIntentUtils.INTENT_ACTION_START_ENGINE_PHASE2_INTENT.equals(action)) {
				Engine.getInstance().startPhase2();
			} else if (GlobalBroadcastReceiver.ACTION_UPDATE_NOTIFICATION.equals(action)) {
				boolean playTone = intent.getBooleanExtra(GlobalBroadcastReceiver.PLAY_TONE_EXTRA, false);
				boolean displayTicker = intent.getBooleanExtra(GlobalBroadcastReceiver.DISPLAY_TICKER_EXTRA, false);
				AppLibIntf.mAppInstance.createNotification(getApplicationContext(), playTone, displayTicker);
			} else if (NgnIntentUtils.INTENT_SETTINGS_CHANGE.equals(action)) {
				// The sort order and name display settings change how cached conversations and
				// contacts read; the lists are told to reload once the cache is rebuilt.
				Engine.getInstance().getCacheService().refreshConversationCacheForSettingsChange();
				Intent cacheUpdate = new Intent(NgnIntentUtils.INTENT_CACHE_UPDATE_ON_SETTINGS_CHANGE);
				cacheUpdate.setPackage(getPackageName());
				sendBroadcast(cacheUpdate);
			}

			GlobalBroadcastReceiver.finishWorkerService(NgnWorkerService.this, startId);
		}
	}
}
