/*
 * Receives incoming-SMS broadcasts and passes them to a service while holding a partial wake lock,
 * so the device stays awake until the service has handled the request. When the engine is started
 * or the activation flag is set, the intent goes to SmsReceiverService. Otherwise, once service
 * activation is complete and the app is the default SMS app on KitKat or later,
 * NgnEngineStartService is started instead. Each begin method has a matching finish method that
 * the started service calls with its start id to release the lock.
 */
package com.selnevan.ello;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.UIUtils;

public class SmsReceiver extends BroadcastReceiver{

	private static String TAG = "SmartChat::SmsReceiver";
	
	/**
	 * Lazily created single instance returned by getInstance.
	 */
	private static SmsReceiver sInstance;
	
	private static PowerManager.WakeLock mStartingService;
	private static PowerManager.WakeLock mStartingNgnEngineService;
	private final static Object mStartingServiceSync = new Object();
	
	private static final Object mStartNgnEngineServiceSync = new Object();
	
    public static SmsReceiver getInstance(){
    	if(sInstance == null){
    		sInstance = new SmsReceiver();
    	}
    	return sInstance; 
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
        KinLog.i(TAG, "Inside onReceive");
        // If neither branch matches, the broadcast is dropped without starting any service.
        if (NgnEngine.getInstance().isStarted() || AppLibIntf.mAppInstance.getServActActivateMTSMSFlag()){
        	KinLog.i(TAG, "Engine started so handling SMS Received");
        	intent.setClass(context, SmsReceiverService.class);
            beginStartingService(context, intent);
        }else if(ServiceActivationUtil.isServiceActivationComplete(context)) {
        	if(UIUtils.hasKitKat() && UIUtils.isDefaultSmsApp()) {
        		KinLog.i(TAG, "Kit-Kat and Default app so start the engine");
        		intent.setClass(context, NgnEngineStartService.class);
        		beginNgnEngineService(context, intent);
        		
        	}
        }
	}
	
	public static void beginNgnEngineService(Context context, Intent intent) {
        synchronized(mStartNgnEngineServiceSync) {
            // The wake lock is created once and kept for the process; it is not reference counted,
            // so many acquires are undone by a single release.
            if (mStartingNgnEngineService == null) {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                mStartingNgnEngineService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "StartingAlertService");
                mStartingNgnEngineService.setReferenceCounted(false);
                KinLog.d(TAG, "wakelock mStartingService created with no reference count");
            }
            KinLog.d(TAG, "BENCHMARKING Wakelock sStartingService acquired");            
            mStartingNgnEngineService.acquire();
            // The lock is acquired before startService, so the CPU cannot sleep between the
            // broadcast returning and the service picking up the intent.
            context.startService(intent);
        }
    }
	
	public static void finishNgnEngineService(Service service, int startId) {
        synchronized(mStartNgnEngineServiceSync) {
            if (mStartingNgnEngineService != null) {
                // stopSelfResult is true only when startId is the latest start request. With
                // starts 1, 2 and 3 queued, finishing 1 or 2 keeps the lock and finishing 3
                // releases it.
                if (service.stopSelfResult(startId)) {
                	mStartingNgnEngineService.release();
                }
            }
        }
    }

	
    public static void beginStartingService(Context context, Intent intent) {
        synchronized(mStartingServiceSync) {
            if (mStartingService == null) {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "StartingAlertService");
                mStartingService.setReferenceCounted(false);
            }
            // Same scheme as beginNgnEngineService, but with its own lock and monitor, so the two
            // services hold and release their locks independently.
            mStartingService.acquire();
            context.startService(intent);
        }
    }
	
    public static void finishStartingService(Service service, int startId) {
        synchronized(mStartingServiceSync) {
            if (mStartingService != null) {
                if (service.stopSelfResult(startId)) {
                	KinLog.d(TAG, "BENCHMARKING Wakelock mStartingService with no reference count is released");
                	mStartingService.release();
                }
            }
        }
    }
	
}
