/*
 * Does no work of its own: each lifecycle callback only writes a log line under its tag, and all
 * but onBind also pass on to the base class. onBind returns null, so clients can start this
 * service but never bind to it.
 */
package com.selnevan.ello.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selnevan.ello.activation.dto.KinLog;

public class NgnNativeService extends Service {
	private static final String TAG = "SmartChat:NgnNativeService";
	@Override
	public IBinder onBind(Intent arg0) {
		KinLog.i(TAG,"onBind()");
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		KinLog.i(TAG,"onUnbind()");
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		KinLog.i(TAG,"onCreate()");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		KinLog.i(TAG,"onStart()");
	}

	@Override
	public void onDestroy() {
		KinLog.i(TAG,"onDestroy()");
		super.onDestroy();
	}


}
