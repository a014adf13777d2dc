/*
 * Runs the daily new-day analytics step on its own background thread instead of the main thread.
 * onCreate starts a HandlerThread and binds a ServiceHandler to its looper. Each onStartCommand
 * posts one message carrying its startId, and handleMessage runs the analytics call and then
 * passes that startId to the receiver's finish method. Because one looper serves all starts,
 * repeated starts are handled one after another, in order. onDestroy quits the looper, which ends
 * the thread.
 */
package com.selnevan.ello;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;

/**
 * Started by the daily new-day alarm (ACTION_NEWDAY_EVENT_ANALYTICS). Closes the analytics day on
 * a background thread, then stops through GlobalBroadcastReceiver.finishNewDayEventService.
 */
public class NewDayEventService extends Service {
	private static final String TAG = "SmartChat:NewDayEventService";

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
		// getLooper blocks until the started thread has created its looper, so the handler is
		// never built on a null looper.
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		KinLog.i(TAG, "Enter onStartCommand");
		Message msg = mServiceHandler.obtainMessage();
		// The startId rides in arg1 so the finish call can identify this particular start.
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);
		// START_NOT_STICKY: if the process is killed before the message runs, the system does not
		// recreate the service to redo the day's work.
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
			AnalyticsUtil.onNewDayEvent();
			GlobalBroadcastReceiver.finishNewDayEventService(NewDayEventService.this, msg.arg1);
		}
	}
}
