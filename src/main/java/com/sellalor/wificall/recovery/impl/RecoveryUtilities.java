/*
 * Performs the recovery steps against the application context from NgnApplication: stopping
 * services, deleting databases, preference files and cache files, and exiting the process.
 * doAllRecovery fixes the order: services stop before deletion, RecoveryService is started to mark
 * that recovery happened, and the exit comes last. The StartLogger preferences file is skipped
 * during deletion, so the recorded start history survives the wipe.
 */
package com.sellalor.wificall.recovery.impl;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.sellalor.wificall.recovery.RecoveryService;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.gcmclient.GcmService;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.impl.NgnCacheService;
import com.selnevan.ello.ngn.services.impl.NgnCallService;
import com.selnevan.ello.ngn.services.impl.NgnContactService;
import com.selnevan.ello.ngn.services.impl.NgnDatabaseService;
import com.selnevan.ello.ngn.services.impl.NgnMessagingService;
import com.selnevan.ello.provider.SmartChatDatabaseHelper;

import java.io.File;

public class RecoveryUtilities {
	private static final String DB_SUFFIX = ".db";
	private static final String TAG = "SmartChat:RecoveryFacade";
	private static final String SHARED_PREFS_DIRNAME = "shared_prefs";
	private static final String FILE_DESC_CACHE = "Cache";
	private static final String FILE_DESC_PREFS = "Preferences";

	public static final String GOOGLE_ANALYTICS_DATABASE_NAME = "google_analytics_v2.db";

	/**
	 * RecoveryService is started after stopOurServices because that call stops it too.
	 * stopApplication must stay last, since System.exit ends the process and nothing after it
	 * would run.
	 */
	public static void doAllRecovery() {
		stopOurServices();
		startRecoveryService();
		deleteAllDatabases();
		deletePreferencesFiles();
		deleteCacheFiles();
		stopApplication();

	}

	/**
	 * Start our recovery service.
	 * 
	 * @return the component name of the service.
	 */
	public static ComponentName startRecoveryService() {
		KinLog.i(TAG, "Enter startRecoveryService()");
		Intent intent = new Intent(RecoveryUtilities.getContext(), RecoveryService.class);
		return RecoveryUtilities.getContext().startService(intent);
	}

	/**
	 * Stop our recovery service.
	 * 
	 * @return false if a running recovery service was stopped, true otherwise.
	 */
	public static boolean stopRecoveryService() {
		KinLog.i(TAG, "Enter stopRecoveryService()");
		boolean retVal = true;
		Intent intent = new Intent(RecoveryUtilities.getContext(), RecoveryService.class);
		if (RecoveryUtilities.getContext().stopService(intent)) {
			KinLog.i(TAG, "Service not stopped: " + intent);
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Stop all of our services.
	 * 
	 * @return whether or not this worked.
	 */
	public static boolean stopOurServices() {
		// Every service is asked to stop regardless of earlier results, and the result becomes
		// false once any stopThisService call returns false.
		boolean retVal = true;
		KinLog.i(TAG, "Enter stopOurServices()");
		if (stopThisService(NgnCacheService.class)) {
			retVal = false;
		}
		if (stopThisService(NgnCallService.class)) {
			retVal = false;
		}
		if (stopThisService(NgnContactService.class)) {
			retVal = false;
		}
		if (stopThisService(NgnMessagingService.class)) {
			retVal = false;
		}
		if (stopThisService(GcmService.class)) {
			retVal = false;
		}
		if (stopThisService(NativeService.class)) {
			retVal = false;
		}
		if (stopThisService(RecoveryService.class)) {
			retVal = false;
		}
		if (stopThisService(NgnDatabaseService.class)) {
			retVal = false;
		}
		if (stopThisService(NgnEngine.class)) {
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Returns false when Context.stopService reports that a running instance was stopped, and true
	 * when none was running, the same convention stopRecoveryService uses.
	 */
	private static boolean stopThisService(Class clazz) {
		boolean retVal = true;
		KinLog.i(TAG, "Enter stopThisService(): " + clazz.getSimpleName());
		Intent intent = new Intent(RecoveryUtilities.getContext(), clazz);
		if (RecoveryUtilities.getContext().stopService(intent)) {
			KinLog.i(TAG, "Service not stopped: " + intent);
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Answers whether a service is running
	 * 
	 * @param serviceClass
	 *            the service class in question
	 * @return true if service is running, false otherwise
	 */
	public static boolean isServiceRunning(Class serviceClass) {
		// Compares the fully qualified class name with each running service's class name;
		// Integer.MAX_VALUE requests the list without a practical size limit.
		for (ActivityManager.RunningServiceInfo service : ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Delete all of our databases.
	 * 
	 * @return whether or not this worked.
	 */
	public static boolean deleteAllDatabases() {
		boolean retVal = true;
		String[] databaseNames = RecoveryUtilities.getContext().databaseList();
		for (String databaseName : databaseNames) {
			// Only names ending in ".db" are passed to deleteDatabase. A failure makes the result
			// false, but the loop carries on with the remaining names.
			if (databaseName.endsWith(DB_SUFFIX)) {
				if (RecoveryUtilities.getContext().deleteDatabase(databaseName)) {
					KinLog.i(TAG, "Database deleted: " + databaseName);
				} else {
					KinLog.i(TAG, "Database failed to be deleted: " + databaseName);
					retVal = false;
				}
			}
		}
		return retVal;
	}

	/**
	 * Delete all of the cache files - files in our cache directory.
	 * 
	 * @return whether or not this worked.
	 */
	public static boolean deleteCacheFiles() {
		boolean retVal = true;
		File cacheDirectory = getContext().getCacheDir();
		// Only top-level entries are removed; File.delete fails on a non-empty directory, and that
		// makes the result false.
		File[] cacheFiles = cacheDirectory.listFiles();
		for (File file : cacheFiles) {
			if (!deleteFile(file, FILE_DESC_CACHE)) {
				retVal = false;
			}
		}

		return retVal;
	}

	/**
	 * Delete all of the preference files.
	 * 
	 * @return whether or not this worked.
	 */
	public static boolean deletePreferencesFiles() {
		boolean retVal = true;
		String applicationDataDir = getContext().getApplicationInfo().dataDir;
		// Builds <dataDir>/shared_prefs, the directory holding SharedPreferences files.
		StringBuffer sharedPreferencesDir = new StringBuffer(applicationDataDir + File.separator + SHARED_PREFS_DIRNAME);
		File sharedPrefsDir = new File(sharedPreferencesDir.toString());
		for (File prefsFile : sharedPrefsDir.listFiles()) {
			// Skips the file named after StartLogger's class, so the start log and its RECOVERY
			// entry outlive the wipe and can reset the start count on the next launch.
			if (!prefsFile.getAbsolutePath().contains(StartLogger.class.getName())) {
				if (!deleteFile(prefsFile, FILE_DESC_PREFS)) {
					retVal = false;
				}
			}
		}

		return retVal;
	}

	/**
	 * Delete a particular file.
	 * 
	 * @return whether or not this worked.
	 */
	public static boolean deleteFile(File fileToDelete, String fileShortDescription)
	{
		boolean retVal = true;
		if (fileToDelete.delete())
		{
			KinLog.i(TAG, fileShortDescription + " file deleted: " + fileToDelete.getAbsolutePath());
		} 
		else
		{
			KinLog.i(TAG, fileShortDescription + " file failed to be deleted: " + fileToDelete.getAbsolutePath());
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Stop the Application.
	 */
	public static void stopApplication() {
		KinLog.i(TAG, "Enter stopApplication()");
		// Resets the SmartChatDatabaseHelper singleton, then terminates the process, so callers
		// never get control back.
		SmartChatDatabaseHelper.resetInstance();
		System.exit(0);
	}

	/**
	 * Get the application context.
	 * 
	 * @return application context.
	 */
	public static Context getContext() {
        return NgnApplication.getContext();
	}
}
