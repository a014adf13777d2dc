/*
 * Wraps Android logging with a numeric level and mirrors every message to LoggerService. Each of
 * v, d, i, w and e writes to Log only when LOGLEVEL_SET is at least that method's level. Every
 * message, with the process id added to the tag, still goes to LoggerService.
 * toggleDebugNReleaseLogs switches between the DEBUG and WARN levels. saveLogChangesIntoDB stores
 * the new level in configuration and applies a matching debug level to the SIP stack.
 */
package com.selnevan.ello.activation.dto;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.selnevan.ello.logging.LoggerService;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.sip.NgnSipStack;

public class KinLog {

	public static final String toggleDebugReleaseNumber = "##564**";

	// higher values are more verbose; a message is logged when its level is <= LOGLEVEL_SET
	public static int LOGLEVEL_SET = 3;
	public static int VERBOSE = 6;
	public static int DEBUG = 5;
	public static int INFO = 4;
	public static int WARN = 3;
	public static int ERROR = 2;

	public static void set_loglevel(int value) {
		// This message is logged before the change, so whether it reaches Log depends on the old
		// level.
		i("smartchat::KinLog","set_loglevel to :" + value);
		LOGLEVEL_SET = value;

		w("smartchat::KinLog","After Setting LogLevels are :" + LOGLEVEL_SET);
	}

	public static int get_loglevel() {
		return LOGLEVEL_SET;
	}


	public static void v(String TAG, String msg){
		if(LOGLEVEL_SET >= VERBOSE)
			Log.v(TAG, msg);
		// The tag is extended only after the Log call, so logcat gets the plain tag while
		// LoggerService gets a tag such as "TAG(1234): " followed by the message.
		TAG = TAG + "("+ android.os.Process.myPid() + "): ";
		LoggerService.logMessage(TAG+msg);
	}

	public static void d(String TAG, String msg){
		// Example: at the default level 3 (WARN), d needs 5 and is left out of Log, yet
		// LoggerService still records the message.
		if(LOGLEVEL_SET >= DEBUG)
			Log.d(TAG, msg);
		TAG = TAG + "("+ android.os.Process.myPid() + "): ";
		LoggerService.logMessage(TAG+msg);
	}

	public static void i(String TAG, String msg){
		if(LOGLEVEL_SET >= INFO)
			Log.i(TAG, msg);
		TAG = TAG + "("+ android.os.Process.myPid() + "): ";
		LoggerService.logMessage(TAG+msg);
	}

	public static void w(String TAG, String msg){
		if(LOGLEVEL_SET >= WARN)
			Log.w(TAG, msg);
		TAG = TAG + "("+ android.os.Process.myPid() + "): ";
		LoggerService.logMessage(TAG+msg);
	}

	public static void e(String TAG, String msg){
		if(LOGLEVEL_SET >= ERROR)
			Log.e(TAG, msg);
		TAG = TAG + "("+ android.os.Process.myPid() + "): ";
		LoggerService.logMessage(TAG+msg);
	}

	public static void e(String TAG, String msg, Exception e){
		if(LOGLEVEL_SET >= ERROR)
			Log.e(TAG, msg, e);
		TAG = TAG + "("+ android.os.Process.myPid() + "): ";
		// Only the message goes to LoggerService; the exception and its stack trace reach Log
		// alone.
		LoggerService.logMessage(TAG+msg);
	}

	/**
	 *
	 * @return true if application is build with debugger flag.
	 */
	public static boolean isDebuggableFlagEnabled( ) {
		// Tests the FLAG_DEBUGGABLE bit in the running application's flags.
		return (NgnApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean toggleDebugNReleaseLogs() {
		i("smartchat::KinLog","toggleDebugNReleaseLogs current logs: " + KinLog.get_loglevel());
		// Any level other than DEBUG or WARN is left as it is, and the method returns true in
		// every case.
		if (KinLog.get_loglevel() == KinLog.DEBUG) {
			KinLog.set_loglevel(KinLog.WARN);
			// The second argument is the SIP stack debug level paired with each app level: 2 with
			// WARN, 4 with DEBUG.
			saveLogChangesIntoDB(KinLog.WARN, 2);
		} else if (KinLog.get_loglevel() == KinLog.WARN) {
			KinLog.set_loglevel(KinLog.DEBUG);
			saveLogChangesIntoDB(KinLog.DEBUG, 4);
		}
		d("smartchat::KinLog","toggleDebugNReleaseLogs After Setting: " + KinLog.get_loglevel());
		w("smartchat::KinLog","toggleDebugNReleaseLogs After Setting: " + KinLog.get_loglevel());
		return true;
	}

	public static void saveLogChangesIntoDB(int logLevel, int sipLogLevel){
		INgnSipService sipService = NgnEngine.getInstance().getSipService();
		INgnConfigurationService configService = NgnEngine.getInstance().getConfigurationService();
		NgnSipStack sipStack = sipService.getSipStack();
		configService.putInt("LOG_LEVEL_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", logLevel);
		// Without a SIP stack, only the stored setting changes; the commit below runs in both
		// cases.
		if(sipStack != null){
			sipStack.setDebuglevel(sipLogLevel);
		}
		configService.commit();
	}
}
