package com.selnevan.ello.analytics;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.flurry.android.FlurryAgent;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.provider.ProviderConstants;
import java.util.HashMap;
import java.util.Map;

/**
 * Records registration and call events as rows in content provider tables and holds static running
 * totals for them. All state is static, so every caller in the process shares one set of counters.
 */
public class AnalyticsUtil {
	private static final String TAG = "SmartChat:AnalyticsUtil";
	private static final String LOGTYPE = "logtype";

	public enum EventType {
		MO, MT
	};

	private static long wifiRegistrationTime;

	// Connection events
	private static long default_TotalWifiConnectedTime = 0,
			default_TotalMobileConnectedTime = 0, default_TotalWiFiRegistrationTime = 0, default_Total3GRegistrationTime = 0, default_TotalLTERegistrationTime = 0, default_TotalHSPARegistrationTime = 0;

	// Calls in min
	private static long default_TotalWiFiCallMintuesMO = 0,
			default_TotalWiFiCallMintuesMT = 0;

	// Total Calls
	private static int default_TotalWiFiCallsMO = 0,
			default_TotalWiFiCallsMT = 0;

	// Calls via Mobile Data min.
	private static long default_TotalMobileCallMintuesMO = 0,
			default_TotalMobileCallMintuesMT = 0;

	// Total Calls
	private static int default_TotalMobileCallsMO = 0,
			default_TotalMobileCallsMT = 0;

	// Cellular call minutes and call counts
	private static long default_TotalCellularCallMinutesMO = 0;
	private static int default_TotalCellularCallsMO = 0;

	private static long default_TotalCellularCallMinutesMT = 0;
	private static int default_TotalCellularCallsMT = 0;

	// SMS
	private static int default_TotalWiFiSMSMO = 0, default_TotalWiFiSMSMT = 0;

	// SMS
	private static int default_TotalMobileSMSMO = 0, default_TotalMobileSMSMT = 0;

	// SMS
	private static int default_TotalCellularSMSMO = 0,
			default_TotalCellularSMSMT = 0;

	// MMS
	private static int default_TotalWiFiMMSMO = 0, default_TotalWiFiMMSMT = 0;

	// MMS
	private static int default_TotalMobileMMSMO = 0,
			default_TotalMobileMMSMT = 0;

	// MMS
	private static int default_TotalCellularMMSMO = 0,
			default_TotalCellularMMSMT = 0;

	// APs
	private static String default_ConnectedAPS = "";

	private static String default_RegisteredAPS = "";

	// Running totals
	private static long totalWifiConnectedTime = 0,
			totalMobileConnectedTime = 0, totalWiFiRegistrationTime = 0, total3GRegistrationTime = 0, totalHSPARegistrationTime = 0, totalLTERegistrationTime = 0;

	private static String connectedAPS = "", registeredAPS = "";

	// Calls
	private static long totalWiFiCallMintuesMO = 0,
			totalWiFiCallMintuesMT = 0;

	private static int totalWiFiCallsMO = 0, totalWiFiCallsMT = 0;

	private static int totalMobileCallsMO = 0, totalMobileCallsMT = 0;

	private static long totalMobileCallMinutesMO = 0,
			totalMobileCallMinutesMT = 0;

	private static long totalCellularCallMinutesMO = 0,
			totalCellularCallMinutesMT = 0;

	private static int totalCellularCallsMO = 0, totalCellularCallsMT = 0;

	// Total SMS
	private static int totalWiFiSMSMO = 0, totalWiFiSMSMT = 0;

	// Total SMS
	private static int totalMobileSMSMO = 0, totalMobileSMSMT = 0;

	// Total SMS
	private static int totalCellulalSMSMO = 0, totalCellularSMSMT = 0;

	// MMS
	private static int totalWiFiMMSMO = 0, totalWiFiMMSMT = 0;

	// MMS
	private static int totalMobileMMSMO = 0, totalMobileMMSMT = 0;

	// MMS
	private static int totalCellularMMSMO = 0, totalCellularMMSMT = 0;

	// Start times
	private static long wifiConnectedTime = -1, mobileConnectedTime = -1;

	/**
	 * Start times begin at -1 so they cannot match any real millisecond timestamp.
	 */
	private static long cellularCallConnectedTime = -1;

	private static long mobile3GRegistrationTime = -1,
			mobileLTERegistrationTime = -1,
			mobileHSPARegistrationTime = -1;

	private static long wifiCallConnectedTimeMO = -1,
			wifiCallConnectedTimeMT = -1;

	private static long mobileCallConnectedTimeMO = -1,
	mobileCallConnectedTimeMT = -1;

	private static final int VOICE_CALL_LOGTYPE = 100;

	public static String CallFailed_TimeOut = "INVITE TIMEOUT";
	public static String CallFailed_2xx = "NON-2XX RESPONSE";


	/**
	 * Only static members, so instances are never needed.
	 */
	private AnalyticsUtil() {

	}


	static Intent wifiUsageNewDayAnalyticsIntent =
	new Intent("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS");
	/**
	 * Built once, when the class is first loaded, with request code 0 and no flags. The
	 * application context must therefore be available before anything touches this class.
	 */
	private static final PendingIntent newDayEventAlarm =
	PendingIntent.getBroadcast(NgnApplication.getContext(), 0,
	wifiUsageNewDayAnalyticsIntent,0);


	/**
	 * Opens a new registration row and returns its start time, which is also the row id. That
	 * value is what onDeRegistrationEvent later needs as regId. Returns 0 when no row was written:
	 * the cursor was null, a RUNNING row already existed, or the insert threw.
	 */
	public static long onRegistration(RegistrationModel.Status regStatus, Boolean isRoaming, int macroStrength,int connNetType) throws RegistrationOutOfOrderException
	{
		KinLog.i(TAG, "Registration: Enter onRegistrationEvent" + regStatus);

		long currTime = 0;


		Cursor cursor = NgnApplication.mContext.getContentResolver().query(
				ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, null,
				"status = ?",
				new String[] { new StringBuilder(RegistrationModel.Status.RUNNING.toString()).toString() }, null);

		try {

			if (cursor != null){
			 
				// Only one registration may be RUNNING at a time. This check has to come before
				// the insert so a second open row is never created.
				if(cursor.getCount() > 0 ){
					KinLog.i(TAG, "Registration: On Create Exception ");
					throw new RegistrationOutOfOrderException("Registration: Can't have multiple RegEvents with Status = RUNNING");

				}
				currTime = NgnMsrpUtil.getCurrentTimeMillis();


				ContentValues values = new ContentValues();
				values.put("start_tm", currTime);
				values.put("status", regStatus.toString());
				// The row id is set to the start time, so the caller can find the row again from
				// the returned value alone.
				values.put("_id", currTime);

				String connectionType = getConnectionTypeString(connNetType);
				values.put("connection_type", connectionType);

				Uri uri = NgnApplication.getContext().getContentResolver().insert(ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, values);
				// The row id is a millisecond timestamp, too large for an int
				long id = Long.parseLong(uri.getLastPathSegment());
				KinLog.i(TAG,"Registration: Event Created Successfully --->"+ id + "--->" + currTime );
				
				// Connection totals are updated only after the row has been inserted. When this
				// method returns early, they are left unchanged.
				onRegistrationCalculateTime(connNetType);
			}

		} 
		catch (Exception e) {
			KinLog.i(TAG,"Registration: CursorClose Catch " + e.getMessage());
		}  finally {

			if (cursor != null) {
				KinLog.i(TAG, "Registration: CursorClose");
				cursor.close();

			}
		}
		return currTime;
	}

	/**
	 * Writes a zero-length registration row, with start and end at the same instant. No _id is
	 * set, so the provider picks one. As in onRegistration, nothing is written while a RUNNING row
	 * exists.
	 */
	public static synchronized void onRegistrationFailed(RegistrationModel.Status regStatus, Boolean isRoaming, int macroStrength,int connNetType) throws RegistrationOutOfOrderException
	{
		KinLog.i(TAG, "Registration: Enter onRegistrationFailed" + regStatus);
		
		Cursor cursor = NgnApplication.getContext().getContentResolver().query(
				ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, null, 
				 "status = ?",
				new String[]{ new StringBuilder(RegistrationModel.Status.RUNNING.toString()).toString() }, null);

		try {

			if (cursor != null){
				
				if(cursor.getCount()> 0 ){

					KinLog.i(TAG, "Registration: Exception ");

					throw new RegistrationOutOfOrderException("Registration Failed");
				}

				long currTime = NgnMsrpUtil.getCurrentTimeMillis();
			
				ContentValues values = new ContentValues();
				
				values.put("start_tm", currTime);
				values.put("end_tm", currTime);
				values.put("status", regStatus.toString());

				String connectionType = getConnectionTypeString(connNetType);
				values.put("connection_type", connectionType);
				
				NgnApplication.getContext().getContentResolver().insert(ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, values);
				KinLog.i(TAG,"Registration: Created onRegistrationFailed ");
			}

		}catch(Exception e){
			
			KinLog.e(TAG,"Registration: onRegistrationFailed CursorClose Catch " + e.getMessage());
		}
		finally {
			
			if (cursor != null) {
				KinLog.i(TAG, "Registration: onRegistrationFailed CursorClose");
				cursor.close();
			}	
		}
	}

	
	/**
	 * Closes the registration row with id regId by stamping its end time and the final status.
	 * Rows whose status is not RUNNING are left untouched, so a repeated call for the same id
	 * changes nothing.
	 */
	public static synchronized void onDeRegistrationEvent(long regId, RegistrationModel.Status regStatus, int connNetType)
	{
		KinLog.i(TAG, "Registration: Enter onDeRegistrationEvent()--->" + regId);
		Cursor cursor = NgnApplication.getContext().getContentResolver().query(
				ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, null,
				 "_id = ?",
				new String[] { new StringBuilder(String.valueOf(regId)).toString() }, null);
		try {
			
			if (cursor != null) {

				if(cursor.getCount() > 0 )
				{
					// The cursor starts before the first row, so it must be moved once before any
					// column can be read.
					cursor.moveToNext();
					String status = cursor.getString(cursor.getColumnIndex("status") );
					String Id  = cursor.getString(cursor.getColumnIndex("_id") );
					String startTime = cursor.getString(cursor.getColumnIndex("start_tm"));
					KinLog.i(TAG, "Registration: Before Update onDeRegistrationEvent--->"+status + "---->" + Id + "----" + startTime+ "----"+ RegistrationModel.Status.RUNNING.toString());

					if(status.equals(RegistrationModel.Status.RUNNING.toString()))
					{


						long currTime = NgnMsrpUtil.getCurrentTimeMillis();
						ContentValues values = new ContentValues();
						values.put("end_tm", currTime);
						values.put("status", regStatus.toString());
						
						int updateValue = NgnApplication.getContext().getContentResolver().update(
								ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, values,
								"_id = ?",
								new String[] { new StringBuilder(String.valueOf(regId)).toString() });
						
						KinLog.i(TAG,"Registration: Updated onDeRegistrationEvent");
						

						// The upload runs only when exactly one row was updated.
						if(updateValue ==1){

							uploadRegEvent(regId);
						}
					
						// Runs whenever a RUNNING row was found, whatever the update count was.
						onDeregistrationCalculateTime(connNetType);

					}
					else{

						KinLog.i(TAG,"Registration: Not Updated onDeRegistrationEvent Status not Running" + status + "---->" + Id + "----" + startTime);
					}
				}
				else
				{
					KinLog.i(TAG,"Registration: Updated onDeRegistrationEvent cursor is 0");
				}
			}
		} catch (Exception e) {
			KinLog.i(TAG,"Registration: onDeRegistration CursorClose Catch " + e.getMessage());
		} finally {

			if (cursor != null) {
				KinLog.i(TAG, "Registration: onDeRegistrationEvent CursorClose");
				cursor.close();
			}
		}

	}
	
	/**
	 * Starts the upload only while Wi-Fi is enabled. Otherwise the row stays in the table, because
	 * nothing here deletes it.
	 */
	private static void uploadRegEvent(long regId) {
		KinLog.i(TAG,"Registration: Enter uploadRegEvent");
		
		WifiManager wifiManager = (WifiManager) NgnApplication.getContext().getSystemService(Context.WIFI_SERVICE);
		
		KinLog.i(TAG,"Registration: Enter uploadRegEvent, is WiFiEnabled status : " + wifiManager.isWifiEnabled() );
		
		if(wifiManager.isWifiEnabled())
		{
			UploadRegEventTask uploadTask = new UploadRegEventTask();
			uploadTask.execute(regId);
		}
	}
	
	private static void deleteRegistrationEvent(long regId) {
		KinLog.i(TAG,"Registration: Enter deleteRegistrationEvent--->"+ regId);
		
		int numberOfRowsDeleted = NgnApplication.getContext().getContentResolver().delete(
				ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, "_id = ?",
				new String[] { new StringBuilder(String.valueOf(regId)).toString() });
		
		KinLog.i(TAG,"Registration: Exit deleteRegistrationEvent number of rows Deleted " + numberOfRowsDeleted);
	}

	
	/**
	 * Sends one finished registration to Flurry as a map of string parameters.
	 */
	private static void logRegEvent(RegistrationModel regRet) { 

		Map<String, String> map = new HashMap<String, String>();

		String startTime = getDurationBreakdown(regRet.startTm);
		String endTime = getDurationBreakdown(regRet.endTm);

		KinLog.d(TAG,"Registration: Final Upload logRegEvent StartTime = "+ startTime + "---EndTime = " + endTime + "---MacroStrength = " + String.valueOf(regRet.macroStrength) + "---isRoaming = " + regRet.isRoaming
				+ "---RegStatus = " + regRet.regStatus + "----ModelStatus = " + regRet.regStatus + "----RegConnectionType = "+ regRet.connectionType);

		map.put("startTime", startTime);
		map.put("endTime", endTime);
		map.put("macroStrength", String.valueOf(regRet.macroStrength));
		map.put("isRoaming", String.valueOf(regRet.isRoaming));
		map.put("status", String.valueOf(regRet.regStatus));
		map.put("connectionType", regRet.connectionType);

		printMap(map, "Registration");
		
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogLevel(KinLog.VERBOSE);

		String operatorID = Engine.getInstance().getConfigurationService().getString("OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "Northwind");

		INgnConfigurationService configurationService = NgnEngine.getInstance().getConfigurationService();

		String analytics_key = configurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY, NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY);
		
		FlurryAgent.setLogEnabled(true);
		
		FlurryAgent.setLogLevel(KinLog.VERBOSE);

		// The event name carries the analytics key only when one is configured. For example,
		// operator "OP" with key "K" gives "RegistrationEvent_ OP K", and with an empty or null
		// key it gives "RegistrationEvent_OP".
		if(analytics_key!=null && !analytics_key.equals(""))
			FlurryAgent.logEvent("RegistrationEvent_ "+operatorID +" " + configurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY, NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY), map);
		else
			FlurryAgent.logEvent("RegistrationEvent_" + operatorID, map);


		KinLog.i(TAG,"Registration: Exit logRegEvent_" + operatorID +"_"+ configurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY, NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY) );
	}

	/**
	 * Opens a call row and returns its start time, which is also the row id, the same as in
	 * onRegistration. The row's connected-time bookkeeping is then handed to onCallConnected with
	 * 0.
	 */
	public static long onCallStarted(EventType type, int connNetType) {

		KinLog.i(TAG, "Call: Enter onCallStarted");
		long currTime = NgnMsrpUtil.getCurrentTimeMillis();

		ContentValues values = new ContentValues();
		values.put("start_tm", currTime);
		values.put("_id", currTime);

		String connectionType = getConnectionTypeString(connNetType);
		values.put("connection_type", connectionType);
		
		NgnApplication.getContext().getContentResolver().insert(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, values);

		KinLog.i(TAG,"Call: Call Event Created Successfully --->"+ currTime);
	
		onCallConnected(type, 0);
		return currTime;
	}

	/**
	 * Records a failed call as a zero-length row carrying the end cause. No _id is set, and no
	 * running totals are touched here.
	 */
	public static void onCallFailed( String endCause, int connNetType)
	{

		KinLog.i(TAG, "Call: Enter onCallFailed" + endCause);
		long currTime = NgnMsrpUtil.getCurrentTimeMillis();

		ContentValues values = new ContentValues();
		values.put("start_tm", currTime);
		values.put("end_tm", currTime);
		values.put("endCause", endCause);

		String connectionType = getConnectionTypeString(connNetType);
		values.put("connection_type", connectionType);
		
		NgnApplication.getContext().getContentResolver().insert(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, values);
		KinLog.i(TAG,"Call: Created onCallFailed ");
	}

	
}
