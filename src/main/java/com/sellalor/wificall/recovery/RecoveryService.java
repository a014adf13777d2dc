/*
 * A sticky background service whose running state serves as the marker that recovery took place,
 * plus the startup check that decides whether recovery is needed.
 */
package com.sellalor.wificall.recovery;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sellalor.wificall.recovery.impl.RecoveryOptionUI;
import com.sellalor.wificall.recovery.impl.RecoveryUtilities;
import com.sellalor.wificall.recovery.impl.StartLogger;
import com.sellalor.wificall.ui.MessagesLauncher;
import com.selnevan.ello.activation.dto.KinLog;

/**
 * Service implementation for recovery.
 */
public class RecoveryService extends Service
{
	private static final String TAG = "SmartChat:RecoveryService";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		KinLog.d(TAG, "Received start id : " + startId + " : " + intent);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * If this service is already running, it opens MessagesLauncher, stops the service and returns
	 * false; doAllRecovery starts this service just before wiping data and exiting. Otherwise it
	 * records the start with StartLogger, and when too many recent starts are found it shows the
	 * recovery prompt and returns true.
	 */
	public static boolean doStart()
	{
		boolean retVal = false;
		if (RecoveryUtilities.isServiceRunning(RecoveryService.class))
		{
			Intent recoveryIntent = new Intent(RecoveryUtilities.getContext(), MessagesLauncher.class);
		    recoveryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    RecoveryUtilities.getContext().startActivity(recoveryIntent);
		    RecoveryUtilities.stopRecoveryService();
		}
		else
		{
			retVal = StartLogger.logStart();
			if (retVal)
			{
				RecoveryOptionUI.askUser();
			}
		}
		return retVal;
	}
}
