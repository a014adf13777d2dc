/*
 * Reacts to device boot and to an app restart alarm. After a normal or quick boot it starts
 * NativeService with a boot_complete extra, but only once the stored GENERAL_APPLICATION_INIT_DONE
 * flag is true; otherwise it only logs. The restart alarm starts the shared Engine singleton if it
 * is not already running.
 */
package com.selnevan.ello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.activation.dto.KinLog;

public class ApplicationInitiateReceiver extends BroadcastReceiver {

	private static final String TAG = "SmartChat:ApplicationInitiateReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		KinLog.d(TAG, "Enter onReceive : Action : " + action);
		
		if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
			// The default of false means a device that has never finished initialisation skips the
			// service start.
			if (Engine.getInstance().getConfigurationService().
					getBoolean("GENERAL_APPLICATION_INIT_DONE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false))
			{				
				KinLog.i(TAG,"Starting NativeService");				
				Intent svc = new Intent(context,NativeService.class);
				svc.putExtra("boot_complete", true);
				context.startService(svc);
			} else {
				KinLog.i(TAG,"GENERAL_APPLICATION_INIT_DONE not complete");					
			}
		}else if (action.equals("com.selnevan.ello.ALARM_APP_RESTART_TIMER")) {
			KinLog.i(TAG,"Enter onReceive : INTENT_APP_RESTART_TIMER");
			if (!Engine.getInstance().isStarted())
			{
				KinLog.d(TAG,"Engine not started, start the Engine");
				Engine.getInstance().start();
			}
		}
	}
}
