/*
 * Records analytics about registrations, calls, connections and messages in content-provider
 * tables, and sends them as Flurry events. Each registration and each call lives as one row keyed
 * by a millisecond timestamp: a start method inserts the row and an end method closes it. An
 * AsyncTask then uploads the row and deletes it, but only while Wi-Fi is enabled. Daily usage is
 * kept in one Wi-Fi row and one mobile-data row per date label. The static start timestamps, where
 * -1 means nothing is running, feed those rows: elapsed time is added to today's columns on
 * disconnect, deregistration or call end. A repeating alarm and onNewDayEvent roll the day over,
 * and onConnectionEstablished uploads finished days and pending rows.
 */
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
import android.app.AlarmManager;
import android.content.ContentResolver;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import android.net.wifi.WifiInfo;
import android.provider.CallLog;
import com.selnevan.ello.ui.util.FeaturesUtil;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import com.selnevan.ello.analytics.impl.AnalyticsFlurry;
import com.selnevan.ello.analytics.impl.AnalyticsProvider;

/**
 * Holds only static members behind a private constructor, so every caller shares the same
 * timestamps and scratch totals below. The lasting totals live in the provider tables, not in
 * these fields.
 */
public class AnalyticsUtil {
	private static final String TAG = "SmartChat:AnalyticsUtil";
	private static final String LOGTYPE = "logtype";

	/**
	 * Direction of a call or message. MO or MT selects which start timestamp and which pair of
	 * daily columns an event updates.
	 */
	public enum EventType {
		MO, MT
	
	}

	/**
	 * Start of the current Wi-Fi registration segment, in epoch milliseconds. It is set by
	 * onRegistrationCalculateTime and by the day rollover. Unlike the other start times it begins
	 * at the default 0 rather than -1.
	 */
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
	/**
	 * The default_ fields are the starting values that insertWiFiUsageTracker and
	 * insertMobileDataUsageTracker copy into a fresh day row, so each new day begins from these
	 * counts and times.
	 */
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

	/**
	 * Initial registered-AP list for a new day row. onRegisteredAP later appends one SSID plus ':'
	 * to the stored column for each registration.
	 */
	private static String default_RegisteredAPS = "";

	// Running totals
	private static long totalWifiConnectedTime = 0,
			totalMobileConnectedTime = 0, totalWiFiRegistrationTime = 0, total3GRegistrationTime = 0, totalHSPARegistrationTime = 0, totalLTERegistrationTime = 0;

	/**
	 * Last list built by onConnectedAP or onRegisteredAP: the stored column, plus the new SSID and
	 * a ':' terminator, written back as the whole column.
	 */
	private static String connectedAPS = "", registeredAPS = "";

	// Calls
	private static long totalWiFiCallMintuesMO = 0,
			totalWiFiCallMintuesMT = 0;

	/**
	 * Scratch values used by the event handlers. Each handler loads the stored value from today's
	 * row, adds to it and writes the new absolute value back, so the database row, not these
	 * fields, is the lasting total.
	 */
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

	private static long cellularCallConnectedTime = -1;

	/**
	 * Start of the current 3G, LTE and HSPA registration segments. Each stays -1 until
	 * onRegistrationCalculateTime or the day rollover sets it, and each is read by
	 * onDeregistrationCalculateTime for its own column.
	 */
	private static long mobile3GRegistrationTime = -1,
			mobileLTERegistrationTime = -1,
			mobileHSPARegistrationTime = -1;

	/**
	 * Start of the current Wi-Fi call in each direction. onCallConnected sets it and
	 * onCallDisconnected subtracts it from the end time to get the call's duration.
	 */
	private static long wifiCallConnectedTimeMO = -1,
			wifiCallConnectedTimeMT = -1;

	/**
	 * Same per-direction call start times for calls made over mobile data (connection types 2, 3
	 * and 4).
	 */
	private static long mobileCallConnectedTimeMO = -1,
	mobileCallConnectedTimeMT = -1;

	private static final int VOICE_CALL_LOGTYPE = 100;

	public static String CallFailed_TimeOut = "INVITE TIMEOUT";
	public static String CallFailed_2xx = "NON-2XX RESPONSE";


	private AnalyticsUtil() {

	}


	/**
	 * Broadcast action that the daily rollover alarm sends.
	 */
	static Intent wifiUsageNewDayAnalyticsIntent =
	new Intent("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS");
	/**
	 * Built once when the class loads, so NgnApplication.getContext() must already return a
	 * context the first time this class is touched. setNewDayEventAlarm cancels and reschedules
	 * this same PendingIntent, so repeated calls still leave one alarm.
	 */
	private static final PendingIntent newDayEventAlarm =
	PendingIntent.getBroadcast(NgnApplication.getContext(), 0,
	wifiUsageNewDayAnalyticsIntent,0);


	/**
	 * Opens a registration row whose _id and start_tm are both the current millisecond time, and
	 * returns that time as the id that onDeRegistrationEvent expects. Only one row may be RUNNING.
	 * If one already exists, the exception is thrown inside the try and caught below, so the
	 * caller gets 0 instead of the exception. After the insert, the registration timer for
	 * connNetType is started.
	 */
	public static long onRegistration(RegistrationModel.Status regStatus, Boolean isRoaming, int macroStrength,int connNetType) throws RegistrationOutOfOrderException
	{
		KinLog.i(TAG, "Registration: Enter onRegistrationEvent" + regStatus);

		// Stays 0 unless the insert path is reached, so a returned 0 means no row was opened.
		long currTime = 0;


		// Finds any registration still RUNNING, to keep at most one open registration row.
		Cursor cursor = NgnApplication.mContext.getContentResolver().query(
				ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, null,
				"status = ?",
				new String[] { new StringBuilder(RegistrationModel.Status.RUNNING.toString()).toString() }, null);

		try {

			if (cursor != null){
			 
				if(cursor.getCount() > 0 ){
					KinLog.i(TAG, "Registration: On Create Exception ");
					// Thrown inside the try, so it never leaves the method: the catch below logs
					// it and the method returns 0.
					throw new RegistrationOutOfOrderException("Registration: Can't have multiple RegEvents with Status = RUNNING");

				}
				currTime = NgnMsrpUtil.getCurrentTimeMillis();


				ContentValues values = new ContentValues();
				values.put("start_tm", currTime);
				values.put("status", regStatus.toString());
				// _id equals start_tm, so the returned time doubles as the row key used by
				// onDeRegistrationEvent and by the upload task.
				values.put("_id", currTime);

				// Label from getConnectionTypeString; for example, connNetType 3 is stored as
				// "LTE".
				String connectionType = getConnectionTypeString(connNetType);
				values.put("connection_type", connectionType);

				Uri uri = NgnApplication.getContext().getContentResolver().insert(ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, values);
				// The row id is a millisecond timestamp, too large for an int
				long id = Long.parseLong(uri.getLastPathSegment());
				KinLog.i(TAG,"Registration: Event Created Successfully --->"+ id + "--->" + currTime );
				
				// Starts the registration timer for this network type; for Wi-Fi it also appends
				// the current SSID to today's registered-AP list.
				onRegistrationCalculateTime(connNetType);
			}

		} 
		catch (Exception e) {
			// Every failure ends here and is only logged, including the out-of-order exception and
			// a null insert Uri.
			KinLog.i(TAG,"Registration: CursorClose Catch " + e.getMessage());
		}  finally {

			// The cursor is closed on every path, including the out-of-order throw.
			if (cursor != null) {
				KinLog.i(TAG, "Registration: CursorClose");
				cursor.close();

			}
		}
		return currTime;
	}

	/**
	 * Records a failed attempt as a finished row in a single insert: start_tm and end_tm are both
	 * now, and status comes from regStatus. The provider chooses the _id. It refuses to write
	 * while a RUNNING registration exists, and that exception is caught and only logged. No upload
	 * starts here; the row waits for handleRegistrationOnConnectionEstablished, which uploads
	 * SUCCESS, FAILURE and CRASH rows.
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
				
				// Blocks the failure record while a registration is still open, so the RUNNING row
				// stays the only open one.
				if(cursor.getCount()> 0 ){

					KinLog.i(TAG, "Registration: Exception ");

					throw new RegistrationOutOfOrderException("Registration Failed");
				}

				long currTime = NgnMsrpUtil.getCurrentTimeMillis();
			
				ContentValues values = new ContentValues();
				
				// Equal start and end times make the failed attempt a zero-length row.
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
	 * Closes the registration row that onRegistration opened. Only a row whose status is still
	 * RUNNING changes: end_tm becomes now and status becomes regStatus. When exactly one row was
	 * updated, an upload is queued. In every RUNNING case, the time since the registration started
	 * is added to today's usage row. A missing id or a row that is not RUNNING only logs.
	 */
	public static synchronized void onDeRegistrationEvent(long regId, RegistrationModel.Status regStatus, int connNetType)
	{
		KinLog.i(TAG, "Registration: Enter onDeRegistrationEvent()--->" + regId);
		// Looked up by the exact id that onRegistration returned, passed as a string selection
		// argument.
		Cursor cursor = NgnApplication.getContext().getContentResolver().query(
				ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, null,
				 "_id = ?",
				new String[] { new StringBuilder(String.valueOf(regId)).toString() }, null);
		try {
			
			if (cursor != null) {

				if(cursor.getCount() > 0 )
				{
					// Ids are timestamps, so only the first matching row is read.
					cursor.moveToNext();
					String status = cursor.getString(cursor.getColumnIndex("status") );
					String Id  = cursor.getString(cursor.getColumnIndex("_id") );
					String startTime = cursor.getString(cursor.getColumnIndex("start_tm"));
					KinLog.i(TAG, "Registration: Before Update onDeRegistrationEvent--->"+status + "---->" + Id + "----" + startTime+ "----"+ RegistrationModel.Status.RUNNING.toString());

					// Guards against closing a row twice: a second call for the same id sees the
					// new status and only logs.
					if(status.equals(RegistrationModel.Status.RUNNING.toString()))
					{


						long currTime = NgnMsrpUtil.getCurrentTimeMillis();
						ContentValues values = new ContentValues();
						values.put("end_tm", currTime);
						values.put("status", regStatus.toString());
						
						// The update matches by _id alone; the status check above is what keeps an
						// already closed row unchanged.
						int updateValue = NgnApplication.getContext().getContentResolver().update(
								ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, values,
								"_id = ?",
								new String[] { new StringBuilder(String.valueOf(regId)).toString() });
						
						KinLog.i(TAG,"Registration: Updated onDeRegistrationEvent");
						

						// Uploads only when this call changed exactly one row. The upload also
						// needs Wi-Fi enabled; otherwise the closed row stays for
						// handleRegistrationOnConnectionEstablished.
						if(updateValue ==1){

							uploadRegEvent(regId);
						}
					
						// Runs whether or not the upload was queued, so the daily registration
						// time is kept either way.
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
	 * Hands the row id to UploadRegEventTask, which logs the event and then deletes the row. With
	 * Wi-Fi disabled nothing happens, and the row stays in the table until
	 * handleRegistrationOnConnectionEstablished queues it again.
	 */
	private static void uploadRegEvent(long regId) {
		KinLog.i(TAG,"Registration: Enter uploadRegEvent");
		
		// Only the adapter's enabled flag is checked here, not whether a Wi-Fi network is actually
		// connected.
		WifiManager wifiManager = (WifiManager) NgnApplication.getContext().getSystemService(Context.WIFI_SERVICE);
		
		KinLog.i(TAG,"Registration: Enter uploadRegEvent, is WiFiEnabled status : " + wifiManager.isWifiEnabled() );
		
		if(wifiManager.isWifiEnabled())
		{
			UploadRegEventTask uploadTask = new UploadRegEventTask();
			uploadTask.execute(regId);
		}
	}
	
	/**
	 * Removes a registration row by _id. It is called from UploadRegEventTask.onPostExecute after
	 * the event was handed to Flurry.
	 */
	private static void deleteRegistrationEvent(long regId) {
		KinLog.i(TAG,"Registration: Enter deleteRegistrationEvent--->"+ regId);
		
		// Logs 1 when the row was still present and 0 if it had already been removed.
		int numberOfRowsDeleted = NgnApplication.getContext().getContentResolver().delete(
				ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, "_id = ?",
				new String[] { new StringBuilder(String.valueOf(regId)).toString() });
		
		KinLog.i(TAG,"Registration: Exit deleteRegistrationEvent number of rows Deleted " + numberOfRowsDeleted);
	}

	
	/**
	 * Turns a RegistrationModel into a Flurry event. Start and end times go through
	 * getDurationBreakdown, so they are sent as hour/minute/second text of the epoch value rather
	 * than as timestamps. With a non-empty analytics key the event name is "RegistrationEvent_ ",
	 * the operator id, a space and the key. Otherwise it is "RegistrationEvent_" directly followed
	 * by the operator id.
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
		
		// Flurry logging is switched on at KinLog.VERBOSE before each event, here and in the other
		// log methods.
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogLevel(KinLog.VERBOSE);

		String operatorID = Engine.getInstance().getConfigurationService().getString("OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "Northwind");

		INgnConfigurationService configurationService = NgnEngine.getInstance().getConfigurationService();

		String analytics_key = configurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY, NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY);
		
		FlurryAgent.setLogEnabled(true);
		
		FlurryAgent.setLogLevel(KinLog.VERBOSE);

		// The key is read again for the name with the same default, so both reads agree unless
		// configuration changes in between.
		if(analytics_key!=null && !analytics_key.equals(""))
			FlurryAgent.logEvent("RegistrationEvent_ "+operatorID +" " + configurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY, NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY), map);
		else
			FlurryAgent.logEvent("RegistrationEvent_" + operatorID, map);


		KinLog.i(TAG,"Registration: Exit logRegEvent_" + operatorID +"_"+ configurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY, NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY) );
	}

	/**
	 * Opens a call row keyed by the current millisecond time, which is also start_tm, and returns
	 * it as the id that onCallEnd and onWiFiCallHandOverFailed expect. endCause is left unset, and
	 * that is how onCallEnd recognises a call still in progress.
	 */
	public static long onCallStarted(EventType type, int connNetType) {

		KinLog.i(TAG, "Call: Enter onCallStarted");
		long currTime = NgnMsrpUtil.getCurrentTimeMillis();

		ContentValues values = new ContentValues();
		values.put("start_tm", currTime);
		// _id equals start_tm, which makes the returned time the row key.
		values.put("_id", currTime);

		String connectionType = getConnectionTypeString(connNetType);
		values.put("connection_type", connectionType);
		
		NgnApplication.getContext().getContentResolver().insert(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, values);

		KinLog.i(TAG,"Call: Call Event Created Successfully --->"+ currTime);
	
		onCallConnected(type, 0);
		return currTime;
	}

	/**
	 * Stores a failed call as one complete row: start_tm and end_tm are both now, endCause is as
	 * given, and the provider chooses the _id. It is not uploaded here, and
	 * handleCallingOnConnectionEstablished uploads only rows whose endCause is NORMAL.
	 */
	public static void onCallFailed( String endCause, int connNetType)
	{

		KinLog.i(TAG, "Call: Enter onCallFailed" + endCause);
		long currTime = NgnMsrpUtil.getCurrentTimeMillis();

		ContentValues values = new ContentValues();
		values.put("start_tm", currTime);
		values.put("end_tm", currTime);
		// The cause is set at once, so onCallEnd would refuse to close this row again.
		values.put("endCause", endCause);

		String connectionType = getConnectionTypeString(connNetType);
		values.put("connection_type", connectionType);
		
		NgnApplication.getContext().getContentResolver().insert(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, values);
		KinLog.i(TAG,"Call: Created onCallFailed ");
	}

    /**
     * Closes the call row from onCallStarted. The row must exist and have no endCause yet;
     * otherwise an exception is thrown inside the try and only logged. It writes the end time,
     * jitter, loss, endCause, the connection type at the end and a handover count. It queues an
     * upload when exactly one row changed, then adds this call's duration and count to today's
     * usage row for connNetType.
     */
    public static void onCallEnd(long callEventId, String endCause,
                                 int packetLossPercentage, int avgJitter, EventType type,
                                 int connNetType) throws UnknownWifiCallIDException {

        KinLog.i("SmartChat:AnalyticsUtil", "Call: Enter onCallEnd()--->" + callEventId);

        // The end time is taken before any query, so it reflects when onCallEnd was entered.
        long timestamp = NgnMsrpUtil.getCurrentTimeMillis();
        ContentResolver mContentResolver = NgnApplication.getContext()
                .getContentResolver();

        Cursor cursor = mContentResolver.query(
                ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, null,
                "_id = ?", new String[] { ""
                + callEventId }, null);

        // With no cursor the method returns before any update, so the call is neither closed nor
        // counted.
        if (cursor == null) {
            return;
        }

        try {
            // An id with no row throws. The throw is caught below and logged, so callers never see
            // it despite the throws clause.
            if (cursor.getCount() <= 0) {
                KinLog.i("SmartChat:AnalyticsUtil", "Call: CallEnd cursor is 0");
                throw new UnknownWifiCallIDException(
                        "Can't find row with given id");
            }

            // Only the first row is read; ids are the timestamps from onCallStarted.
            cursor.moveToNext();

            String endcause = cursor.getString(cursor
                    .getColumnIndex("endCause"));
            String Callid = cursor.getString(cursor
                    .getColumnIndex("_id"));
            String handoverAttempts = cursor
                    .getString(cursor
                            .getColumnIndex("handlOverAttempts"));
            String startTime = cursor.getString(cursor
                    .getColumnIndex("start_tm"));

            // A non-null endCause means the row was already closed. Ending it again would count
            // the call twice in the daily totals.
            if (endcause != null) {
                KinLog.i("SmartChat:AnalyticsUtil", "Call: Exception ");
                throw new UnknownWifiCallIDException(
                        "Can't have endCause , that implies call is already ended");
            }

            KinLog.i("SmartChat:AnalyticsUtil",
                    "Call: Call End endCause = " + endCause.toString()
                            + "----Received-WiFiCallid = " + Callid
                            + "----ReceivedStartTime = " + startTime
                            + "---ReceivedHandOverAttempts " + handoverAttempts
                            + "----endTime = " + timestamp
                            + "---ReceivedAvgJitter = " + avgJitter
                            + "---ReceivedAvgLatency = "
                            + "---ReceivedPercentageLoss = " + packetLossPercentage);

            ContentValues values = new ContentValues();
            values.put("end_tm", timestamp);
            // Quality figures are stored as their string forms; the upload task reads them back
            // with getInt.
            values.put("packetLossPercentage",
                    String.valueOf(packetLossPercentage));
            values.put("avgJitter", String
                    .valueOf(avgJitter));
            values.put("endCause", endCause.toString());

            /* connection type of the network the call ended on */
            String connectionType = getConnectionTypeString(connNetType);

            values.put("connection_type", connectionType);

            // Handover count: a HANDOVER end adds one to the stored value, with null counting as
            // 0, so a stored 2 becomes 3 and a null becomes 1. Any other end cause writes 0 to the
            // column.
            int handoverAttempts_count = 0;
            if (endCause.toString().equals(CallingEventModel.EndCause.HANDOVER.toString())) {
                KinLog.i("SmartChat:AnalyticsUtil", "Call: End Cause is HandOver");
                if (handoverAttempts != null) {
                    KinLog.i("SmartChat:AnalyticsUtil", "Call: Retrieved HandOver Count Value "
                            + Integer.parseInt(handoverAttempts));
                    handoverAttempts_count = Integer.parseInt(handoverAttempts) + 1;
                } else {
                    handoverAttempts_count = handoverAttempts_count + 1;
                }
                KinLog.i("SmartChat:AnalyticsUtil", "Call: Saved HandOver Count Value "
                        + handoverAttempts_count);
            } else {
                KinLog.i("SmartChat:AnalyticsUtil", "Call: EndCause " + endCause.toString()
                        + "----" + CallingEventModel.EndCause.HANDOVER.toString());
            }
            values.put("handlOverAttempts",
                    String.valueOf(handoverAttempts_count));

            KinLog.i("SmartChat:AnalyticsUtil", "Call: Before Updated onCallEnd");

            // Updates by the same _id. The returned count decides whether an upload is queued.
            int numberOfRowsUpdated = mContentResolver.update(
                    ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, values,
                    "_id = ?",
                    new String[] { "" + callEventId });

            KinLog.i("SmartChat:AnalyticsUtil", "Call: Updated onCallEnd");

            // The upload depends on a single-row update, and also on Wi-Fi being enabled.
            // Otherwise the row waits for handleCallingOnConnectionEstablished.
            if (numberOfRowsUpdated == 1) {

                uploadCallEvent(callEventId);
            }

            // Runs after the update, so the daily totals move only for calls that passed the id
            // and endCause checks.
            onCallDisconnected(type, connNetType);

        } catch (Exception e) {
            // Any failure after the query, including the two checks above, lands here and leaves
            // the daily totals unchanged.
            KinLog.i("SmartChat:AnalyticsUtil",
                    "Call: onCallEnd CursorClose Catch " + e.getMessage());
        } finally {
            if (cursor != null) {
                KinLog.i("SmartChat:AnalyticsUtil", "Call: onCallEnd CursorClose");
                cursor.close();
            }
        }
    }

    /**
     * Adds one to the handover-attempt counter of a call row without ending the call. A stored 2
     * becomes 3, and a null becomes 1. An unknown id throws inside the try and is only logged, so
     * the caller sees no exception.
     */
    public static void onWiFiCallHandOverFailed(long wifiCallEventId)
            throws UnknownWifiCallIDException {

        ContentResolver mContentResolver = NgnApplication.getContext()
                .getContentResolver();

        // Starts at 0, so a row with no stored count ends at 1.
        int handoverAttemptsCount = 0;

        Cursor cursor = mContentResolver.query(
                ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, null,
                "_id = ?", new String[] { ""
                + wifiCallEventId }, null);

        if (cursor == null) {
            return;
        }

        try {
            // An unknown id throws here; the catch below logs it and the counter is left
            // unchanged.
            if (cursor.getCount() <= 0) {
                KinLog.i("SmartChat:AnalyticsUtil", "Call: onCallHandOverFailed cursor is 0");
                throw new UnknownWifiCallIDException(
                        "Can't have endCause, that implies call is already ended");
            }

            cursor.moveToNext();
            String handoverAttempts = cursor
                    .getString(cursor
                            .getColumnIndex("handlOverAttempts"));

            KinLog.i("SmartChat:AnalyticsUtil", "Call: onCallHandOverFailed  existing handover "
                    + "attempts = " + handoverAttempts);

            ContentValues values;
            // Both branches write the incremented count by _id; they differ only in whether a
            // stored value existed.
            if (handoverAttempts != null) {
                values = new ContentValues();
                handoverAttemptsCount = Integer.parseInt(handoverAttempts) + 1;
                values.put("handlOverAttempts", String
                        .valueOf(handoverAttemptsCount));

                KinLog.i("SmartChat:AnalyticsUtil", "Call: Updated onCallHandOverFailed");

                mContentResolver.update(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI,
                        values, "_id = ?",
                        new String[] { "" + wifiCallEventId });
            } else {
                values = new ContentValues();
                values.put("handlOverAttempts", String
                        .valueOf(handoverAttemptsCount + 1));

                KinLog.i("SmartChat:AnalyticsUtil", "Call: Updated onCallHandOverFailed");

                mContentResolver.update(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI,
                        values, "_id = ?",
                        new String[] { "" + wifiCallEventId });
            }

        } catch (Exception e) {
            KinLog.i("SmartChat:AnalyticsUtil", "Call: onCallHandOverFailed CursorClose Catch "
                    + e.getMessage());
        } finally {
            if (cursor != null) {
                KinLog.i("SmartChat:AnalyticsUtil", "Call: onCallHandOverFailed CursorClose");
                cursor.close();
            }
        }
    }

    /**
     * Queues UploadCallEventTask for one call id, which logs the row and deletes it when done.
     * Nothing is queued while Wi-Fi is disabled, so the closed row remains for a later pass.
     */
    private static void uploadCallEvent(long callId) {

        KinLog.i("SmartChat:AnalyticsUtil", "Call: Enter uploadCallEvent");

        WifiManager wifiManager = (WifiManager) NgnApplication.getContext()
                .getSystemService(Context.WIFI_SERVICE);

        // Call events are only uploaded while Wi-Fi is enabled
        if (wifiManager.isWifiEnabled()) {

            UploadCallEventTask uploadAnalyticsTask = new UploadCallEventTask();
            uploadAnalyticsTask.execute(callId);
        }
    }

    /**
     * Deletes a call row by _id after UploadCallEventTask has logged it. It applies to any call
     * row, whatever its connection_type.
     */
    private static void deleteWiFiCallEvent(long callEventId) {

        KinLog.i("SmartChat:AnalyticsUtil", "Call: Enter deleteCallEvent--->" + callEventId);

        ContentResolver mContentResolver = NgnApplication.getContext()
                .getContentResolver();

        // Returns 1 when the row was still present and 0 if it was already gone.
        int deletedRows = mContentResolver.delete(
                ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, "_id = ?",
                new String[] { "" + callEventId });
        KinLog.i("SmartChat:AnalyticsUtil", "Exit deleteCallEvent number of rows Deleted "
                + deletedRows);
    }

    /**
     * Sends one call row as a Flurry event. The name is the connection type, "Call_" and the
     * operator id, with "_" and the analytics key appended when the key is non-empty; for example,
     * connection type LTE gives "LTECall_" followed by the operator. Parameters carry the times as
     * getDurationBreakdown text, plus jitter, loss, handover count, end cause and connection type.
     */
    private static void logCallEvent(CallingEventModel model) {

        KinLog.i("SmartChat:AnalyticsUtil", "Call: Enter logCallEvent");

        String startTime;
        String endTime;

        Map<String, String> parameters = new HashMap<String, String>();
        startTime = AnalyticsUtil.getDurationBreakdown(model.startTm);

        endTime = AnalyticsUtil.getDurationBreakdown(model.endTm);

        KinLog.d("SmartChat:AnalyticsUtil", "Call: Final Upload LogCallEvent StartTime = "
                + startTime + "---->EndTime = " + endTime
                + "----HandOverAttempts = " + model.handOverAttempts
                + "----EndCause = " + model.endCause + "----EndCause = "
                + model.endCause + "---PacketPercentageLoss = "
                + model.packetLossPercentage + "---AvgJitter = "
                + model.avgJitter + "---ConnectionType = "
                + model.connectionType);

        String operatorEventName = Engine.getInstance().getConfigurationService().getString(
                "OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "Acmetel");

        parameters.put("startTime", startTime);
        parameters.put("endTime", endTime);
        parameters.put("avgJitter", String.valueOf(model.avgJitter));
        parameters.put("packetLossPercentage", String.valueOf(model
                .packetLossPercentage));

        parameters.put("handOverAttemptsCount", String.valueOf(model
                .handOverAttempts));
        parameters.put("endCause", String.valueOf(model.endCause));

        parameters.put("connectionType", model.connectionType);

        INgnConfigurationService configurationService = NgnEngine.getInstance()
                .getConfigurationService();
        String analyticKey = configurationService.getString(
                NgnConfigurationEntry.ANALYTICS_KEY,
                NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY);

        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogLevel(KinLog.VERBOSE);

        // A non-empty key adds "_" and the key to the name; the key is read a second time, with
        // the same default, for that.
        if (analyticKey != null && !analyticKey.equals("")) {
            FlurryAgent.logEvent(model.connectionType + "Call_"
                    + operatorEventName
                    + "_"
                    + configurationService.getString(
                    NgnConfigurationEntry.ANALYTICS_KEY,
                    NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY),
                    parameters);

        } else {
            FlurryAgent.logEvent(model.connectionType + "Call_"
                    + operatorEventName, parameters);
        }

        printMap(parameters, "Calls");

        KinLog.i("SmartChat:AnalyticsUtil", "Call: Exit logCallEvent " + operatorEventName + "---"
                + analyticKey);
    }

    /**
     * Schedules the day-rollover broadcast to repeat every AlarmManager.INTERVAL_DAY, starting
     * from today's local midnight, with RTC_WAKEUP so it can wake the device. Cancelling first
     * leaves a single schedule for the shared PendingIntent when this is called again.
     */
    public static void setNewDayEventAlarm() {

        KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage Set New Day Event Analytics Alarm");

        Context context = NgnApplication.getContext();
        // Today's local midnight, which has normally already passed when this runs.
        Calendar cal = getDesiredTimeToday();

        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        mAlarmManager.cancel(newDayEventAlarm);
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, newDayEventAlarm);
        KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage New Day Alarm Set");
    }

    /**
     * Returns today at 00:00:00.000 local time.
     */
    public static Calendar getDesiredTimeToday() {
        Calendar cal = Calendar.getInstance();
        // HOUR is the 12-hour field, which is why AM_PM is forced to AM below. Without that, a
        // call in the afternoon would land on noon instead of midnight.
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.AM_PM, Calendar.AM);

        KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage getDesiredTimeToday " + cal);
        return cal;
    }

    /**
     * Day rollover, and the order of steps matters. First the open registration and connection
     * segments for the current network type are added to the row for the date returnCurrentDate
     * gives now. Then rows for that date are created if missing. Last, every connection and
     * registration start time is reset to now, so the ongoing session is measured from the
     * rollover instead of its original start.
     */
    public static void onNewDayEvent() {

        KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onNewDayEvent Called Upload");

        // The current network type decides which timers are closed before the reset.
        int connNetType = NgnNetworkService.getNetworkTypeConnect();
        onDeregistrationCalculateTime(connNetType);
        onDisconnectedCalculateTime(connNetType);
        insertWiFiUsageTracker();
        insertMobileDataUsageTracker();
        resetConnectedAndRegistrationTime(connNetType);
    }

    /**
     * Sets every connection and registration start time to now, for all network kinds; call start
     * times are left alone. A kind that was idle at -1 is treated as running from now on.
     */
    private static void resetConnectedAndRegistrationTime(int connNetType) {

            wifiConnectedTime = NgnMsrpUtil.getCurrentTimeMillis();
            mobileConnectedTime = NgnMsrpUtil.getCurrentTimeMillis();
            wifiRegistrationTime = NgnMsrpUtil.getCurrentTimeMillis();
            mobile3GRegistrationTime = NgnMsrpUtil.getCurrentTimeMillis();
            mobileLTERegistrationTime = NgnMsrpUtil.getCurrentTimeMillis();
            mobileHSPARegistrationTime = NgnMsrpUtil.getCurrentTimeMillis();
    }

    /**
     * Parses a stored day label in the "dd MMM yyyy" pattern, using the default locale and time
     * zone, to that day's local midnight in epoch milliseconds. Unparseable text is logged and
     * gives 0, which the callers then use as the start of the call-log window.
     */
    private static long convertDateStringToMilliSeconds(String dateString) {
        Date date;
        long dateInMilliSecs = 0;
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
        try {
            date = df.parse(dateString);
            dateInMilliSecs = date.getTime();
            KinLog.d("SmartChat:AnalyticsUtil",
                    "WiFiUsage convertDateStringToMilliSeconds " + dateInMilliSecs);
        } catch (Exception ex) {
            KinLog.e("SmartChat:AnalyticsUtil",
                    "WiFiUsage convertDateStringToMilliSeconds Exception : "
                            + ex.getMessage());
        }
        return dateInMilliSecs;
    }

    //Gets the current time but with hours, minutes, seconds and milliseconds set to 0
    private static Calendar get1200AMTodayCal() {
        Calendar todayCal = Calendar.getInstance();
        todayCal.set(Calendar.HOUR, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        todayCal.set(Calendar.AM_PM, Calendar.AM);

        return todayCal;
    }

    /**
     * Searches the call-log columns for one named "logtype", ignoring case, and returns its index,
     * or -1 when there is no such column. getCallDetails counts calls only when this returns -1.
     */
    private static int getLogTypeIndex(Cursor cursor) {
        // getColumnNames lists every column because getCallDetails queries with a null projection.
        String[] columnNames = cursor.getColumnNames();

        for (String columnName : columnNames) {

            KinLog.d("SmartChat:AnalyticsUtil", columnName);

            if (columnName.equalsIgnoreCase("logtype")) {
                return cursor.getColumnIndex(columnName);
            }
        }

        return -1;
    }

    /**
     * Formats today's local date with the "dd MMM yyyy" pattern. This label is the key of both
     * daily usage tables, so every read and write of a day's row depends on the same pattern and
     * the same default locale.
     */
    public static String returnCurrentDate() {

        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
        // The time part is cleared, although the pattern prints only day, month and year.
        Calendar todayCal = get1200AMTodayCal();
        String todayDate = df.format(todayCal.getTime());
        KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage Todays Date " + todayDate);
        return todayDate;
    }

    /**
     * Creates today's Wi-Fi usage row with every total taken from the default_ fields, unless a
     * row with today's label already exists. Returns the new row id parsed from the insert Uri. A
     * return of 0 covers both an existing row and a failed insert, since any exception is caught
     * and logged.
     */
    private static long insertWiFiUsageTracker() {

        KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage Insert Row ");

        // Today's label is used both for the duplicate check and as the stored key.
        String todaysDate = returnCurrentDate();

        long id = 0;

        ContentResolver mContentResolver = NgnApplication.mContext.getContentResolver();

        Cursor cursor = mContentResolver.query(
                ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null,
                "wifiUsageDate = ?",
                new String[] { "" + todaysDate }, null);

        try {

            // Keeps one row per day. Start-up and the rollover both call this, and the check makes
            // the second call a no-op.
            if (cursor != null && cursor.getCount() > 0) {
                KinLog
                        .i("SmartChat:AnalyticsUtil",
                                "WiFiUsage with current Date Already Exists");
                // Returns before any insert; the finally block still closes the cursor.
                return id;
            }

            ContentValues values = new ContentValues();

            // Every column starts from its default_ value, so a fresh day starts from the same
            // counts and times.
            values.put("wifiUsageDate", todaysDate);
            values.put("wifiConnectedTimeTotal",
                    default_TotalWifiConnectedTime);
            values.put("registrationTimeTotal",
                    default_TotalWiFiRegistrationTime);

            values.put("wiFiCallMinsTotalMO",
                    default_TotalWiFiCallMintuesMO);
            values.put("wiFiCallMinsTotalMT",
                    default_TotalWiFiCallMintuesMT);
            values
                    .put("wifi_calls_num_MO",
                            default_TotalWiFiCallsMO);
            values
                    .put("wifi_calls_num_MT",
                            default_TotalWiFiCallsMT);
            values.put("cellularCallMinutesTotalMO",
                    default_TotalCellularCallMinutesMO);
            values.put("cellular_calls_num_MO",
                    default_TotalCellularCallsMO);
            values.put("cellularCallMinutesTotalMT",
                    default_TotalCellularCallMinutesMT);
            values.put("cellular_calls_num_MT",
                    default_TotalCellularCallsMT);
            values
                    .put("wifi_sms_num_MO",
                            default_TotalWiFiSMSMO);
            values
                    .put("wifi_sms_num_MT",
                            default_TotalWiFiSMSMT);
            values
                    .put("wifi_mms_num_MO",
                            default_TotalWiFiMMSMO);
            values
                    .put("wifi_mms_num_MT",
                            default_TotalWiFiMMSMT);
            values
                    .put("cellular_mms_num_MO",
                            default_TotalCellularMMSMO);
            values
                    .put("cellular_mms_num_MT",
                            default_TotalCellularMMSMT);

            values
                    .put("connectedAPS",
                            default_ConnectedAPS);
            values.put("registeredAPS",
                    default_RegisteredAPS);

            // The new id is the last path segment of the returned Uri. A null Uri throws, is
            // caught below, and the method returns 0.
            Uri insertUri = NgnApplication.getContext().getContentResolver().insert(
                    ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, values);
            id = Long.parseLong(insertUri.getLastPathSegment());
            KinLog.i("SmartChat:AnalyticsUtil",
                    "WiFiUsage Inserted row created with today's date "
                            + todaysDate);

        } catch (Exception e) {
            KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage insertWiFiUsage CursorClose Catch "
                    + e.getMessage());
        } finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return id;
    }

	/**
	 * Writes one column of today's Wi-Fi usage row. The caller has already computed the new
	 * absolute value; this method only picks which argument to use from the column name: counts
	 * use integerValue, times use longValue and AP lists use stringValue. If today's row is
	 * missing, nothing is written.
	 */
	private static void updateWiFiUsageTracker(String column,
			int integerValue, String stringValue, long longValue) {

		// The row is found by the label at the moment of writing. A write just after midnight
		// therefore targets the new day's row, or nothing if that row has not been created yet.
		String todaysDate = returnCurrentDate();

		Cursor cursor = NgnApplication.mContext.getContentResolver().query(
				ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null,
				"wifiUsageDate = ?",
				new String[] { "" + todaysDate }, null);
		try {

			if (cursor != null && cursor.getCount() > 0) {

				KinLog.i("SmartChat:AnalyticsUtil",
						"WiFiUsage update row with todays Date for Column "
								+ column);
				ContentValues cv = new ContentValues();

				// A column name not listed here falls to default, which only logs and leaves cv
				// empty.
				switch (column) {

				case "wifi_calls_num_MO":
					cv.put("wifi_calls_num_MO", integerValue);
					break;

				case "wifi_calls_num_MT":
					cv.put("wifi_calls_num_MT", integerValue);
					break;
				case "wiFiCallMinsTotalMO":
					cv.put("wiFiCallMinsTotalMO", longValue);
					break;
				case "wiFiCallMinsTotalMT":
					cv.put("wiFiCallMinsTotalMT", longValue);
					break;
				case "wifiConnectedTimeTotal":
					cv.put("wifiConnectedTimeTotal", longValue);
					break;
				case "registrationTimeTotal":
					cv.put("registrationTimeTotal", longValue);
					break;
				case "registeredAPS":
					cv.put("registeredAPS", stringValue);
					break;

				case "connectedAPS":
					cv.put("connectedAPS", stringValue);
					break;

				case "wifi_sms_num_MO":
					cv.put("wifi_sms_num_MO", integerValue);
					break;
				case "wifi_sms_num_MT":
					cv.put("wifi_sms_num_MT", integerValue);
					break;
				case "wifi_mms_num_MO":
					cv.put("wifi_mms_num_MO", integerValue);
					break;
				case "wifi_mms_num_MT":
					cv.put("wifi_mms_num_MT", integerValue);
					break;
				case "cellular_mms_num_MO":
					cv.put("cellular_mms_num_MO", integerValue);
					break;
				case "cellular_mms_num_MT":
					cv.put("cellular_mms_num_MT", integerValue);
					break;

				default:
					KinLog.i("SmartChat:AnalyticsUtil",
							"WiFiUsage Updated WiFiUsageTracker Default Case");

				}

				// Updates by date label, so every row carrying today's label gets the value; the
				// insert methods keep that to one row.
				NgnApplication
						.getContext()
						.getContentResolver()
						.update(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI,
								cv, "wifiUsageDate = ?",
								new String[] { "" + todaysDate });
				KinLog.i("SmartChat:AnalyticsUtil",
						"WiFiUsage Updated WiFiUsageTracker");

			} else {

				KinLog.i("SmartChat:AnalyticsUtil",
						"WiFiUsage Row to Update Not Found ");

			}

		} catch (Exception exception) {
			KinLog.i("SmartChat:AnalyticsUtil",
					"WiFiUsage onUpdateWiFiUsage CursorClose Catch "
							+ exception.getMessage());

		} finally {

			if (cursor != null)
				cursor.close();
		}
	}

	// Sends the stored usage of every day except today as Flurry events.
	public static void uploadWiFiUsageLog() {

		// Each finished day becomes three events, for network, calls and messages, and the day's
		// row is deleted after sending. The day's Wi-Fi call figures are subtracted from the
		// phone's call-log totals for that day to give the cellular call figures.
		KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage Enter uploadWiFiUsage 1");
		String todaysDate = returnCurrentDate();

		// These per-day values are overwritten for every row the loop reads.
		int wifiCallsMO = 0;
		int wifiCallsMT = 0;
		int wifiMmsMO = 0;
		int wifiMmsMT = 0;
		int wifiSmsMO = 0;
		int wifiSmsMT = 0;
		int netMmsMO = 0;
		int netMmsMT = 0;

		long wifiUsageTime = 0;
		long wifiRegisteredTime = 0;
		long wifiCallTimeMO = 0;
		long wifiCallTimeMT = 0;

		// Reads every stored day at once; today's row is skipped inside the loop.
		Cursor cursor = NgnApplication.mContext.getContentResolver().query(
				ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null,
				null, null, null);

		KinLog.d("SmartChat:AnalyticsUtil",
				"WiFiUsage Enter uploadWiFiUsage cursor 2 count"
						+ (cursor != null ? cursor.getCount() : 0));

		try {
			if (cursor != null && cursor.getCount() > 0) {
				KinLog.d("SmartChat:AnalyticsUtil",
						"WiFiUsage Enter uploadWiFiUsage cursor 3 count"
								+ cursor.getCount());

				while (cursor.moveToNext()) {

					long beginTime, endTime;
					String savedWiFiUsageDate = cursor.getString(cursor
							.getColumnIndex("wifiUsageDate"));

					if (savedWiFiUsageDate.equals(todaysDate)) {

						KinLog.i("SmartChat:AnalyticsUtil",
								"WiFiUsage uploadWiFiUsage today's date = "
										+ todaysDate);
						// Today's row stays in place and keeps accumulating; it is sent on a later
						// run, after the date has changed.
						continue;
					} else {
						KinLog.i("SmartChat:AnalyticsUtil",
								"WiFiUsage uploadWiFiUsage Not today's date ");
					}

					long lRegTime = convertDateStringToMilliSeconds(savedWiFiUsageDate);

					KinLog.d("SmartChat:AnalyticsUtil",
							"WiFiUsage uploadWiFiUsage  check today's date "
									+ savedWiFiUsageDate + "--InMilli-- "
									+ lRegTime);

					// The call-log window is the day's local midnight plus 24 hours; for example,
					// a begin of 1,000,000 ms gives an end of 87,400,000 ms.
					beginTime = lRegTime;
					endTime = beginTime + TimeUnit.HOURS.toMillis(24);

					KinLog.d("SmartChat:AnalyticsUtil",
							"WiFiUsage uploadWiFiUsage  beginTIme " + beginTime
									+ "--EndTime-- " + endTime);

					// Call-log totals for that window. The Wi-Fi call figures are subtracted from
					// them below.
					Map<String, String> cellCallDetails = getCallDetails(
							NgnApplication.mContext, beginTime, endTime);

					KinLog.d("SmartChat:AnalyticsUtil",
							"WiFiUsage Enter uploadWiFiUsage CELL CALL DETAILS "
									+ cellCallDetails
											.get("TOTAL_CELL_CALLS")
									+ "----CallMins---"
									+ cellCallDetails
											.get("TOTAL_CELL_CALLS_MINUTES"));

					String cellCallMO = cellCallDetails
							.get("TOTAL_CELL_CALLS_MO");
					String cellCallMinutesMO = cellCallDetails
							.get("TOTAL_CELL_CALLS_MINUTES_MO");
					String cellCallMT = cellCallDetails
							.get("TOTAL_CELL_CALLS_MT");
					String cellCallMinutesMT = cellCallDetails
							.get("TOTAL_CELL_CALLS_MINUTES_MT");

					KinLog.d("SmartChat:AnalyticsUtil",
							"WiFiUsage Enter uploadWiFiUsage CELL CALL DETAILS Outgoing "
									+ cellCallMO + "----CallMinsOutgoing---"
									+ cellCallMinutesMO + " CellCallsIncoming = " + cellCallMT
									+ "----CallMinsIncoming---" + cellCallMinutesMT);

					// Stored times are milliseconds; getDurationBreakdown turns them into text for
					// the events.
					wifiUsageTime = cursor.getLong(cursor
							.getColumnIndex("wifiConnectedTimeTotal"));

					wifiRegisteredTime = cursor.getLong(cursor
							.getColumnIndex("registrationTimeTotal"));

					wifiCallTimeMO = cursor.getLong(cursor
							.getColumnIndex("wiFiCallMinsTotalMO"));

					wifiCallTimeMT = cursor.getLong(cursor
							.getColumnIndex("wiFiCallMinsTotalMT"));

					wifiCallsMO = cursor.getInt(cursor
							.getColumnIndex("wifi_calls_num_MO"));
					wifiCallsMT = cursor.getInt(cursor
							.getColumnIndex("wifi_calls_num_MT"));
					wifiSmsMO = cursor.getInt(cursor
							.getColumnIndex("wifi_sms_num_MO"));
					wifiSmsMT = cursor.getInt(cursor
							.getColumnIndex("wifi_sms_num_MT"));
					wifiMmsMO = cursor.getInt(cursor
							.getColumnIndex("wifi_mms_num_MO"));
					wifiMmsMT = cursor.getInt(cursor
							.getColumnIndex("wifi_mms_num_MT"));
					netMmsMO = cursor.getInt(cursor
							.getColumnIndex("cellular_mms_num_MO"));
					netMmsMT = cursor.getInt(cursor
							.getColumnIndex("cellular_mms_num_MT"));
					String connectedAPString = cursor.getString(cursor
							.getColumnIndex("connectedAPS"));
					String registeredAPString = cursor.getString(cursor
							.getColumnIndex("registeredAPS"));

					// The AP columns hold SSIDs, each ended by ":". Splitting and putting them in
					// a set counts distinct names: "Home:Office:Home:" gives a list of three and a
					// set of two, because split drops the trailing empty piece.
					List<String> connectedAPList = Arrays.asList(connectedAPString
							.split(":"));
					List<String> registeredAPList = Arrays.asList(registeredAPString
							.split(":"));

					Set<String> registeredAP = new HashSet<String>(
							registeredAPList);
					Set<String> connectedAP = new HashSet<String>(connectedAPList);

					// Call-log durations are seconds, while the stored Wi-Fi times are
					// milliseconds, so the seconds are multiplied by 1000 first. For example, 120
					// s of outgoing calls minus 45,000 ms of Wi-Fi MO time gives 75,000 ms, shown
					// as "0 Hours 1 Minutes 15 Seconds". Counts subtract directly: 5 logged
					// outgoing calls and 2 Wi-Fi MO calls give 3.
					int netCallMO = Integer.parseInt(cellCallMO) - wifiCallsMO;
					long netCallTimeMO = Long.parseLong(cellCallMinutesMO)
							* 1000L - wifiCallTimeMO;
					int netCallMT = Integer.parseInt(cellCallMT) - wifiCallsMT;
					long netCallTimeMT = Long.parseLong(cellCallMinutesMT)
							* 1000L - wifiCallTimeMT;

					Map<String, String> wifi_params = new HashMap<String, String>();
					Map<String, String> call_params = new HashMap<String, String>();
					Map<String, String> message_params = new HashMap<String, String>();

					String wifiUsageConvert = getDurationBreakdown(wifiUsageTime);
					String wifiRegisteredConvert = getDurationBreakdown(wifiRegisteredTime);
					String wifiCallTimeMOConvert = getDurationBreakdown(wifiCallTimeMO);
					String wifiCallTimeMTConvert = getDurationBreakdown(wifiCallTimeMT);
					String netCallTimeMOConvert = getDurationBreakdown(netCallTimeMO);
					String netCallTimeMTConvert = getDurationBreakdown(netCallTimeMT);

					String operator = Engine.getInstance()
							.getConfigurationService()
							.getString("OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
									"Kineto");

					// The parameter names match those in uploadTodaysWiFiUsage, so both paths
					// produce comparable events.
					wifi_params.put("WiFiUsage wifiConnectedTimeTot",
							wifiUsageConvert);
					wifi_params.put("WiFiUsage registrationTimeTot",
							wifiRegisteredConvert);
					wifi_params.put("WiFiUsage connectedAPsNum",
							String.valueOf(connectedAP.size()));
					wifi_params.put("WiFiUsage registeredAPsNum",
							String.valueOf(registeredAP.size()));
					wifi_params.put("wifiUsageDate", savedWiFiUsageDate);

					call_params.put("CallsUsage wifiCallMinutesTot_MO",
							wifiCallTimeMOConvert);
					call_params.put("CallsUsage wifiCallMinutesTot_MT",
							wifiCallTimeMTConvert);
					call_params.put("CallsUsage numWifiCalls_MO",
							String.valueOf(wifiCallsMO));
					call_params.put("CallsUsage numWifiCalls_MT",
							String.valueOf(wifiCallsMT));
					call_params.put("CallsUsage cellCallMinutesTotOutgoing",
							String.valueOf(netCallTimeMOConvert));
					call_params.put("CallsUsage numCellCallsOutgoing",
							String.valueOf(netCallMO));
					call_params.put("CallsUsage cellCallMinutesTotIncoming",
							String.valueOf(netCallTimeMTConvert));
					call_params.put("CallsUsage numCellCallsIncoming",
							String.valueOf(netCallMT));
					call_params.put("CallsUsageDate", savedWiFiUsageDate);

					message_params.put("MessageUsage wifiSmsNum_MO",
							String.valueOf(wifiSmsMO));
					message_params.put("MessageUsage wifiSmsNum_MT",
							String.valueOf(wifiSmsMT));
					message_params.put("MessageUsage wifiMmsNum_MO",
							String.valueOf(wifiMmsMO));
					message_params.put("MessageUsage wifiMmsNum_MT",
							String.valueOf(wifiMmsMT));
					message_params.put("MessageUsage cellularMmsNum_MO",
							String.valueOf(netMmsMO));
					message_params.put("MessageUsage cellularMmsNum_MT",
							String.valueOf(netMmsMT));
					message_params.put("MessageUsageDate", savedWiFiUsageDate);

					INgnConfigurationService configService = NgnEngine.getInstance().getConfigurationService();
					// Read with a null default, so only a configured, non-empty key selects the
					// longer names. Those names then re-read the key with DEFAULT_ANALYTICS_KEY as
					// the fallback.
					String AnalyticsKey = configService.getString(NgnConfigurationEntry.ANALYTICS_KEY, null);

					String eventName;
					String eventNameCallsUsage;
					String eventNameMessageUsage;

					if (AnalyticsKey == null || AnalyticsKey.equals("")) {
						eventName = "WiFi_Network_Usage_" + operator;
						eventNameCallsUsage = "WiFiNCell_Calls_Usage_" + operator;
						eventNameMessageUsage = "WiFi_Message_Usage_" + operator;

					} else {
						eventName = "WiFi_Network_Usage_" + operator + "_"
								+ configService.getString(NgnConfigurationEntry.ANALYTICS_KEY,
										NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY);

						eventNameCallsUsage = "WiFiNCell_Calls_Usage_" + operator
								+ "_" + configService.getString(
										NgnConfigurationEntry.ANALYTICS_KEY,
										NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY);

						eventNameMessageUsage = "WiFi_Message_Usage_" + operator
								+ "_" + configService.getString(
										NgnConfigurationEntry.ANALYTICS_KEY,
										NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY);

					}

					FlurryAgent.setLogEnabled(true);
					FlurryAgent.setLogLevel(KinLog.VERBOSE);

					printMap(wifi_params, "WiFiUsage");
					// The three events for this day are sent one after another, each preceded by a
					// log of its map.
					FlurryAgent.logEvent(eventName, wifi_params);

					printMap(call_params, "CallsUsage");
					FlurryAgent.logEvent(eventNameCallsUsage, call_params);

					printMap(message_params, "MessageUsage");
					FlurryAgent.logEvent(eventNameMessageUsage, message_params);

					KinLog.i("SmartChat:AnalyticsUtil",
							"WiFiUsage Upload Complete " + eventName);

					// The day is deleted only after its three events were handed to Flurry. An
					// exception earlier in the loop is caught outside it, which stops the loop and
					// leaves that day and the remaining days for the next run.
					deleteWiFiUsageAnalyticsTracker(savedWiFiUsageDate);

				}

			} else {

				KinLog.i("SmartChat:AnalyticsUtil",
						"WiFiUsage Uploaded cursor is Null count  ");

			}

		} catch (Exception exception) {
			KinLog.i("SmartChat:AnalyticsUtil",
					"WiFiUsage Uploaded cursor close Catch "
							+ exception.getMessage());

		} finally {
			KinLog.d("SmartChat:AnalyticsUtil",
					"WiFiUsage Uploaded cursor close Finally");

			if (cursor != null)
				cursor.close();
		}

	}


	/**
	 * Builds and sends the same three events as uploadWiFiUsageLog for a single day. The caller
	 * supplies the day label and a cursor already positioned on that day's row. It puts
	 * operatorCode into the network event and does not delete the row.
	 */
	private static void uploadTodaysWiFiUsage(String savedDate, Cursor wifi){

		String todaysDate = AnalyticsUtil.returnCurrentDate();
		KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage uploadWiFiUsage today's date = "+todaysDate);
		long beginTime = AnalyticsUtil.convertDateStringToMilliSeconds(savedDate);
		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage uploadWiFiUsage  check today's date "+savedDate+"--InMilli-- "+beginTime);
		long endTime = beginTime + TimeUnit.HOURS.toMillis(24);
		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage uploadWiFiUsage  beginTIme "+beginTime+"--EndTime-- "+endTime);

		Map<String, String> mapCellularCalls = getCallDetails(NgnApplication.mContext, beginTime, endTime);
		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage Enter uploadWiFiUsage CELL CALL DETAILS "+mapCellularCalls.get("TOTAL_CELL_CALLS")+"----CallMins---"+mapCellularCalls.get("TOTAL_CELL_CALLS_MINUTES"));
		String totalCellCallsMO = mapCellularCalls.get("TOTAL_CELL_CALLS_MO");
		String totalCellCallMinutesMO = mapCellularCalls.get("TOTAL_CELL_CALLS_MINUTES_MO");
		String totalCellCallsMT = mapCellularCalls.get("TOTAL_CELL_CALLS_MT");
		String totalCellCallMinutesMT = mapCellularCalls.get("TOTAL_CELL_CALLS_MINUTES_MT");
		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage Enter uploadWiFiUsage CELL CALL DETAILS Outgoing "+totalCellCallsMO+"----CallMinsOutgoing---"+totalCellCallMinutesMO
				+" CellCallsIncoming = "+totalCellCallsMT+"----CallMinsIncoming---"+totalCellCallMinutesMT);

		// Reads from the caller's cursor at its current row; the caller must have moved the cursor
		// onto the row for savedDate.
		long totalWifiUsageTime = wifi.getLong(wifi.getColumnIndex("wifiConnectedTimeTotal"));
		long totalRegistrationTime = wifi.getLong(wifi.getColumnIndex("registrationTimeTotal"));
		long totalWiFiCallMinutesMO = wifi.getLong(wifi.getColumnIndex("wiFiCallMinsTotalMO"));
		long totalWiFiCallMinutesMT = wifi.getLong(wifi.getColumnIndex("wiFiCallMinsTotalMT"));
		int totalWiFiCallsMO = wifi.getInt(wifi.getColumnIndex("wifi_calls_num_MO"));
		int totalWiFiCallsMT = wifi.getInt(wifi.getColumnIndex("wifi_calls_num_MT"));
		int totalWiFiSMSMO = wifi.getInt(wifi.getColumnIndex("wifi_sms_num_MO"));
		int totalWiFiSMSMT = wifi.getInt(wifi.getColumnIndex("wifi_sms_num_MT"));
		String connectedAPS = wifi.getString(wifi.getColumnIndex("connectedAPS"));
		String registeredAPS = wifi.getString(wifi.getColumnIndex("registeredAPS"));
		List<String> connectedAPList = Arrays.asList(connectedAPS.split(":"));
		List<String> registeredAPList = Arrays.asList(registeredAPS.split(":"));
		Set<String> uniqueRegisteredList = new HashSet<String>(registeredAPList);
		Set<String> uniqueConnectedList = new HashSet<String>(connectedAPList);
		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage Unique registered AP count: "+uniqueRegisteredList.size());
		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage Unique connected AP count: "+uniqueConnectedList.size());


		// Cellular figures exclude the Wi-Fi calls
		int totalCellCallsMOFinal = Integer.parseInt(totalCellCallsMO) - totalWiFiCallsMO;
		// Same unit change as in uploadWiFiUsageLog: call-log seconds times 1000, minus the stored
		// Wi-Fi milliseconds.
		long totalCellCallMinutesMOFinal = (Long.parseLong(totalCellCallMinutesMO)*1000) - totalWiFiCallMinutesMO;
		int totalCellCallsMTFinal = Integer.parseInt(totalCellCallsMT) - totalWiFiCallsMT;
		long totalCellCallMinutesMTFinal = (Long.parseLong(totalCellCallMinutesMT)*1000) - totalWiFiCallMinutesMT;
		/******************************************* Updating the Analytics Now **************************************************************/

		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage Before Creating HashMap "+totalWifiUsageTime+"---"+totalRegistrationTime+"---"+totalWiFiCallMinutesMO+"---"+totalWiFiCallsMO+"---"+totalWiFiSMSMO+"---"+totalWiFiMMSMO
				+"---"+connectedAPS+"---"+registeredAPS);

		Map<String, String> parametersWiFiUsage = new HashMap<String, String>();
		Map<String, String> parametersCallsUsage = new HashMap<String, String>();
		Map<String, String> parametersMessageUsage = new HashMap<String, String>();

		String convertedTotalWiFiUsageTime = getDurationBreakdown(totalWifiUsageTime);
		String convertedTotalRegistrationTime = getDurationBreakdown(totalRegistrationTime);
		String convertedTotalWiFiCallMinutesMO = getDurationBreakdown(totalWiFiCallMinutesMO);
		String convertedTotalWiFiCallMinutesMT = getDurationBreakdown(totalWiFiCallMinutesMT);
		String convertedTotalCellularCallMinutesMO = getDurationBreakdown(totalCellCallMinutesMOFinal);
		String convertedTotalCellularCallMinutesMT = getDurationBreakdown(totalCellCallMinutesMTFinal);
		// Operator Code
		String operatorCode  = Engine.getInstance().getConfigurationService().getString("OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "Kineto");

		// wifi usage table
		parametersWiFiUsage.put("WiFiUsage wifiConnectedTimeTot", convertedTotalWiFiUsageTime);
		parametersWiFiUsage.put("WiFiUsage registrationTimeTot", convertedTotalRegistrationTime);
		parametersWiFiUsage.put("WiFiUsage connectedAPsNum", String.valueOf(uniqueConnectedList.size()));
		parametersWiFiUsage.put("WiFiUsage registeredAPsNum", String.valueOf(uniqueRegisteredList.size()));
		parametersWiFiUsage.put("wifiUsageDate", savedDate);
		// Only the network map carries operatorCode.
		parametersWiFiUsage.put("operatorCode", operatorCode);

		// wifi Calls Usage table
		parametersCallsUsage.put("CallsUsage wifiCallMinutesTot_MO", convertedTotalWiFiCallMinutesMO);
		parametersCallsUsage.put("CallsUsage wifiCallMinutesTot_MT", convertedTotalWiFiCallMinutesMT);
		parametersCallsUsage.put("CallsUsage numWifiCalls_MO", String.valueOf(totalWiFiCallsMO));
		parametersCallsUsage.put("CallsUsage numWifiCalls_MT", String.valueOf(totalWiFiCallsMT));
		parametersWiFiUsage.put("operatorCode", operatorCode);

		// cell calls usage table
		parametersCallsUsage.put("CallsUsage cellCallMinutesTotOutgoing", String.valueOf(convertedTotalCellularCallMinutesMO));
		parametersCallsUsage.put("CallsUsage numCellCallsOutgoing", String.valueOf(totalCellCallsMOFinal));
		parametersCallsUsage.put("CallsUsage cellCallMinutesTotIncoming", String.valueOf(convertedTotalCellularCallMinutesMT));
		parametersCallsUsage.put("CallsUsage numCellCallsIncoming", String.valueOf(totalCellCallsMTFinal));
		parametersCallsUsage.put("CallsUsageDate", savedDate);
		parametersWiFiUsage.put("operatorCode", operatorCode);

		// message usage table
		parametersMessageUsage.put("MessageUsage wifiSmsNum_MO", String.valueOf(totalWiFiSMSMO));
		parametersMessageUsage.put("MessageUsage wifiSmsNum_MT", String.valueOf(totalWiFiSMSMT));
		parametersMessageUsage.put("MessageUsage wifiMmsNum_MO", String.valueOf(totalWiFiMMSMO));
		parametersMessageUsage.put("MessageUsage wifiMmsNum_MT", String.valueOf(totalWiFiMMSMT));
		parametersMessageUsage.put("MessageUsage cellularMmsNum_MO", String.valueOf(totalCellularMMSMO));
		parametersMessageUsage.put("MessageUsage cellularMmsNum_MT", String.valueOf(totalCellularMMSMT));
		parametersMessageUsage.put("MessageUsageDate", savedDate);
		parametersWiFiUsage.put("operatorCode", operatorCode);
		// ****************************** starts the preferred logging mechanism ***********************
		INgnConfigurationService mConfigurationService = NgnEngine.getInstance().getConfigurationService();
		String appKey = mConfigurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY, null);
		// The default names use only the operator; a configured non-empty key adds "_" and the
		// key, which is re-read with DEFAULT_ANALYTICS_KEY as the fallback.
		String FLURRY_EVENT_NAME_WIFI = "WiFi_Network_Usage_" + operatorCode;
		String FLURRY_EVENT_NAME_CALLS = "WiFiNCell_Calls_Usage_" + operatorCode;
		String FLURRY_EVENT_MESSAGES_NAME = "WiFi_Message_Usage_" + operatorCode;

		if (appKey != null && !appKey.equals("")) {
			FLURRY_EVENT_NAME_WIFI = "WiFi_Network_Usage_" + operatorCode + "_" + mConfigurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY, NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY);
			FLURRY_EVENT_NAME_CALLS = "WiFiNCell_Calls_Usage_" + operatorCode + "_" + mConfigurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY, NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY);
			FLURRY_EVENT_MESSAGES_NAME = "WiFi_Message_Usage_" + operatorCode + "_" + mConfigurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY, NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY);
		}

		// *************************		Flurry		************************************

		// Logs all Flurry messages.
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogLevel(KinLog.VERBOSE);

		printMap(parametersWiFiUsage, "WiFiUsage");
		FlurryAgent.logEvent(FLURRY_EVENT_NAME_WIFI, parametersWiFiUsage);

		printMap(parametersCallsUsage, "CallsUsage");
		FlurryAgent.logEvent(FLURRY_EVENT_NAME_CALLS, parametersCallsUsage);

		printMap(parametersMessageUsage, "MessageUsage");
		FlurryAgent.logEvent(FLURRY_EVENT_MESSAGES_NAME, parametersMessageUsage);

		// The same events are logged a second time
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogLevel(KinLog.VERBOSE);

		printMap(parametersWiFiUsage, "WiFiUsage");
		FlurryAgent.logEvent(FLURRY_EVENT_NAME_WIFI, parametersWiFiUsage);

		printMap(parametersCallsUsage, "CallsUsage");
		FlurryAgent.logEvent(FLURRY_EVENT_NAME_CALLS, parametersCallsUsage);

		printMap(parametersMessageUsage, "MessageUsage");
		FlurryAgent.logEvent(FLURRY_EVENT_MESSAGES_NAME, parametersMessageUsage);

		KinLog.i("SmartChat:AnalyticsUtil","WiFiUsage Upload Complete "+FLURRY_EVENT_NAME_WIFI);

	}



	// Deletes the Event based on Date from WiFiUsageAnalyticsTracker
	private static  void deleteWiFiUsageAnalyticsTracker(String sentDate){

		// Only rows whose wifiUsageDate equals the date sent are removed.
		//SEARCH QUERY on Column 
		Cursor cWifiUsage  = NgnApplication.mContext.getContentResolver()
				.query(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null,"wifiUsageDate = ?",
						new String[]{sentDate+""},null );

		// The preceding query only decides whether the delete runs; its rows are never read.
		try {

			// Delete only when the query returned a cursor
			if(cWifiUsage!=null){

				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage Enter deleteWiFiUsageEvent--->"+sentDate);
				// Deleting by date label removes every row that carries that label.
				int row = NgnApplication.getContext().getContentResolver().delete(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, "wifiUsageDate = ?",
						new String[]{sentDate+""});
				KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage Exit deleteWiFiUsageEvent number of rows Deleted "+row);


			}

		}catch(Exception castException) {

			KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onDeleteWiFiUsageAnalyticsTracker CursorClose Catch "+castException.getMessage());
		}finally {
			// Cursor must be closed to avoid leaks
			if (cWifiUsage != null) 
				cWifiUsage.close();
		}
	}





	/***************************************************** Mobile Data Usage *******************************************************************/



	//	Inserts a new row in MobileDataUsageTracker on a new Day
	private static long  insertMobileDataUsageTracker(){

		// Stays 0 when today's row already exists or the insert fails; otherwise it holds the new
		// row id.
		long tackerID=0;

		KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage Insert Row ");

		// Same one-row-per-day rule as insertWiFiUsageTracker, keyed on mobileUsageDate.
		String todaysDate = AnalyticsUtil.returnCurrentDate();
		//SEARCH QUERY on Column 
		Cursor cMobileUsage  = NgnApplication.mContext.getContentResolver().query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null,"mobileUsageDate = ?",
				new String[]{todaysDate+""},null );

		try {

			//Check if the date for insertion is already there in MobileDataUsage Tracker
			if(!(cMobileUsage!=null && cMobileUsage.getCount() >0)){

				ContentValues tackerValues = new ContentValues();
				tackerValues.put("mobileUsageDate", todaysDate);
				tackerValues.put("mobileConnectedTimeTotal", default_TotalMobileConnectedTime);
				tackerValues.put("registration3GTimeTotal", default_Total3GRegistrationTime);
				tackerValues.put("registrationHSPATimeTotal", default_TotalHSPARegistrationTime);
				tackerValues.put("registrationLTETimeTotal", default_TotalLTERegistrationTime);
				tackerValues.put("mobileCallMinsTotalMO", default_TotalMobileCallMintuesMO);
				tackerValues.put("mobileCallMinsTotalMT", default_TotalMobileCallMintuesMT);
				tackerValues.put("mobile_calls_num_MO", default_TotalMobileCallsMO);
				tackerValues.put("mobile_calls_num_MT", default_TotalMobileCallsMT);
				tackerValues.put("mobile_sms_num_MO", default_TotalMobileSMSMO);
				tackerValues.put("mobile_sms_num_MT", default_TotalMobileSMSMT);
				tackerValues.put("mobile_mms_num_MO", default_TotalMobileMMSMO);
				tackerValues.put("mobile_mms_num_MT", default_TotalMobileMMSMT);
				Uri newEvent = NgnApplication.getContext().getContentResolver().insert(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, tackerValues);
				// Row id from the returned Uri. A null Uri ends in the catch, and the method
				// returns 0.
				tackerID = Long.parseLong(newEvent.getLastPathSegment());

				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage Inserted row created with today's date "+todaysDate);

			}else
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage with current Date Already Exists");

		}catch(Exception castException) {

			KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage insertMobileUsage CursorClose Catch "+castException.getMessage());
		}finally {

			// Cursor must be closed to avoid leaks
			if (cMobileUsage != null) 
				cMobileUsage.close();
		}

		return tackerID;

	}


	//Updates the MobileDataUsageTracker with the latest Value
	private static void updateMobileDataUsageTracker(String columnName, int columnValueInt, String columnValueString, long columnValueLong){

		// Works like updateWiFiUsageTracker, for today's mobile-data row. Callers pass the new
		// absolute value, and the column name picks which argument is written. Names not in the
		// switch write nothing.
		String todaysDate = AnalyticsUtil.returnCurrentDate();
		//SEARCH QUERY on Column 
		Cursor cMobileUsage  = NgnApplication.mContext.getContentResolver().query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null,"mobileUsageDate = ?",
				new String[]{todaysDate+""},null );

		try {

			//Check if a row with today's date is already there in MobileDataUsage Tracker
			if(cMobileUsage!=null && cMobileUsage.getCount() >0){

				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage update row with todays Date for Column "+columnName);
				ContentValues vals = new ContentValues();

				switch (columnName) {
				case "mobileConnectedTimeTotal":
					vals.put("mobileConnectedTimeTotal", columnValueLong);
					break;
				case "registration3GTimeTotal":
					vals.put("registration3GTimeTotal", columnValueLong);
					break;
				case "registrationHSPATimeTotal":
					vals.put("registrationHSPATimeTotal", columnValueLong);
					break;
				case "registrationLTETimeTotal":
					vals.put("registrationLTETimeTotal", columnValueLong);
					break;
				case "mobile_calls_num_MO":
					vals.put("mobile_calls_num_MO", columnValueInt);
					break;
				case "mobile_calls_num_MT":
					vals.put("mobile_calls_num_MT", columnValueInt);
					break;
				case "mobileCallMinsTotalMO":
					vals.put("mobileCallMinsTotalMO", columnValueLong);
					break;
				case "mobileCallMinsTotalMT":
					vals.put("mobileCallMinsTotalMT", columnValueLong);
					break;
				case "mobile_sms_num_MO":
					vals.put("mobile_sms_num_MO", columnValueInt);
					break;
				case "mobile_sms_num_MT":
					vals.put("mobile_sms_num_MT", columnValueInt);
					break;
				case "mobile_mms_num_MO":
					vals.put("mobile_mms_num_MO", columnValueInt);
					break;
				case "mobile_mms_num_MT":
					vals.put("mobile_mms_num_MT", columnValueInt);
					break;
				default:
					KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage Updated MobileDataUsageTracker Default Case");
				}

				// Updates by date label, so the value goes to every row that carries today's
				// label.
				NgnApplication.getContext().getContentResolver().update(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, vals, "mobileUsageDate = ?",
						new String[]{todaysDate+""});
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage Updated MobileDataUsageTracker");
			}else
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage Row to Update Not Found ");

		}catch(Exception castException) {

			KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onUpdateMobileDataUsage CursorClose Catch "+castException.getMessage());
		}finally {
			// Cursor must be closed to avoid leaks
			if (cMobileUsage != null) 
				cMobileUsage.close();
		}
	}

	/**
	 * Sends every stored mobile-data day except today as three Flurry events, for network, calls
	 * and messages, then deletes that day. No call-log figures are used here. Without an analytics
	 * key the names are MobileDataNetwork_, MobileDataCalls_ and MobileDataMessage_ plus the
	 * operator. With a key, the network event is named MobileDataUsage_ instead, and "_" plus the
	 * key is appended to all three.
	 */
	public static void uploadMobileDataUsageLog() {
		KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage Enter uploadMobileDataUsage 1");

		String todaysDate = null;
		todaysDate = returnCurrentDate();
		String operatorCode = null;
		Cursor cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI,
				null, null, null, null);
		try {
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String savedDate = cursor.getString(cursor.getColumnIndex("mobileUsageDate"));
					// Today's row is left alone so it can keep accumulating.
					if (savedDate.equals(todaysDate)) {
						KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage uploadMobileDataUsage today's date = " + todaysDate);
					}
					else {
						KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage uploadMobileDataUsage for Not today's date ");
						long totalMobileDataConnectedTime = 0L;
						long total3GRegistrationTime = 0L;
						long totalLTERegistrationTime = 0L;
						long totalHSPARegistrationTime = 0L;

						long totalMobileCallMinutesMO = 0L;
						long totalMobileCallMinutesMT = 0L;
						int totalMobileCallsMO = 0;
						int totalMobileCallsMT = 0;
						int totalMobileSMSMO = 0;
						int totalMobileSMSMT = 0;
						int totalMobileMMSMO = 0;
						int totalMobileMMSMT = 0;

						Map<String, String> parametersWiFiUsage = new HashMap<String, String> ();
						Map<String, String> parametersCallsUsage = new HashMap<String, String> ();
						Map<String, String> parametersMessageUsage = new HashMap<String, String> ();

						// Stored times are milliseconds; the SMS, MMS and call counts are plain
						// numbers.
						totalMobileDataConnectedTime = cursor.getLong(cursor.getColumnIndex("mobileConnectedTimeTotal"));
						total3GRegistrationTime = cursor.getLong(cursor.getColumnIndex("registration3GTimeTotal"));
						totalLTERegistrationTime = cursor.getLong(cursor.getColumnIndex("registrationLTETimeTotal"));
						totalHSPARegistrationTime = cursor.getLong(cursor.getColumnIndex("registrationHSPATimeTotal"));


						totalMobileCallMinutesMO = cursor.getLong(cursor.getColumnIndex("mobileCallMinsTotalMO"));
						totalMobileCallMinutesMT = cursor.getLong(cursor.getColumnIndex("mobileCallMinsTotalMT"));
						totalMobileCallsMO = cursor.getInt(cursor.getColumnIndex("mobile_calls_num_MO"));
						totalMobileCallsMT = cursor.getInt(cursor.getColumnIndex("mobile_calls_num_MT"));

						totalMobileSMSMO = cursor.getInt(cursor.getColumnIndex("mobile_sms_num_MO"));
						totalMobileSMSMT = cursor.getInt(cursor.getColumnIndex("mobile_sms_num_MT"));

						totalMobileMMSMO = cursor.getInt(cursor.getColumnIndex("mobile_mms_num_MO"));
						totalMobileMMSMT = cursor.getInt(cursor.getColumnIndex("mobile_mms_num_MT"));


						String convertedTotalMobileConnectedTime = getDurationBreakdown(totalMobileDataConnectedTime);
						String convertedTotal3GRegistrationTime = getDurationBreakdown(total3GRegistrationTime);
						String convertedTotalLTERegistrationTime = getDurationBreakdown(totalLTERegistrationTime);
						String convertedTotalHSPARegistrationTime = getDurationBreakdown(totalHSPARegistrationTime);

						String convertedTotalMobileCallMinutesMO = getDurationBreakdown(totalMobileCallMinutesMO);
						String convertedTotalMobileCallMinutesMT = getDurationBreakdown(totalMobileCallMinutesMT);

						operatorCode = Engine.getInstance().getConfigurationService().getString(
								"OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "Kineto");
						
						parametersWiFiUsage.put("MobileDataNetwork mobileConnectedTimeTot", convertedTotalMobileConnectedTime);
						parametersWiFiUsage.put("MobileDataNetwork 3GregistrationTimeTot", convertedTotal3GRegistrationTime);
						parametersWiFiUsage.put("MobileDataNetwork LTEregistrationTimeTot", convertedTotalLTERegistrationTime);
						parametersWiFiUsage.put("MobileDataNetwork HSPAregistrationTimeTot", convertedTotalHSPARegistrationTime);
						parametersWiFiUsage.put("MobileDataUsageDate", savedDate);

						parametersCallsUsage.put("MobileDataCalls mobileCallMinutesTot_MO", convertedTotalMobileCallMinutesMO);
						parametersCallsUsage.put("MobileDataCalls mobileCallMinutesTot_MT", convertedTotalMobileCallMinutesMT);
						parametersCallsUsage.put("MobileDataCalls numMobileCalls_MO", String.valueOf(totalMobileCallsMO));
						parametersCallsUsage.put("MobileDataCalls numMobileCalls_MT", String.valueOf(totalMobileCallsMT));
						parametersCallsUsage.put("MobileDataCallsDate", savedDate);



						parametersMessageUsage.put("MobileDataMessage mobileSmsNum_MO", String.valueOf(totalMobileSMSMO));
						parametersMessageUsage.put("MobileDataMessage mobileSmsNum_MT", String.valueOf(totalMobileSMSMT));
						parametersMessageUsage.put("MobileDataMessage mobileMmsNum_MO", String.valueOf(totalMobileMMSMO));
						parametersMessageUsage.put("MobileDataMessage mobileMmsNum_MT", String.valueOf(totalMobileMMSMT));
						parametersMessageUsage.put("MobileDataMessageDate", savedDate);

						INgnConfigurationService mConfigurationService = NgnEngine.getInstance().getConfigurationService();
						String analyticsFlurryAgentKey = mConfigurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY , null);

						String mobileDataNetwork = null;
						String mobileDataCallsNetwork = null;
						String mobileDataMessageNetwork = null;
						if (analyticsFlurryAgentKey == null || analyticsFlurryAgentKey.equals("")) {
							mobileDataNetwork = "MobileDataNetwork_" + operatorCode;
							mobileDataCallsNetwork = "MobileDataCalls_" + operatorCode;
							mobileDataMessageNetwork = "MobileDataMessage_" + operatorCode;
						}
						else {
							mobileDataNetwork = "MobileDataUsage_" + operatorCode + "_" + mConfigurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY , NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY);
							mobileDataCallsNetwork = "MobileDataCalls_" + operatorCode + "_" + mConfigurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY
									, NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY);
							mobileDataMessageNetwork = "MobileDataMessage_" + operatorCode + "_"
									+ mConfigurationService.getString(NgnConfigurationEntry.ANALYTICS_KEY
											, NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY);
						}

						FlurryAgent.setLogEnabled(true);
						// set the logging level
						FlurryAgent.setLogLevel(KinLog.VERBOSE);
						printMap(parametersWiFiUsage, "MobileDataNetworkUsage");
						FlurryAgent.logEvent(mobileDataNetwork, parametersWiFiUsage);

						printMap(parametersCallsUsage, "MobileDataCallsUsage");
						FlurryAgent.logEvent(mobileDataCallsNetwork, parametersCallsUsage);

						printMap(parametersMessageUsage, "MobileDataMessageUsage");

						FlurryAgent.logEvent(mobileDataMessageNetwork, parametersMessageUsage);

						KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage Upload Complete " +mobileDataNetwork);
						// This runs after each uploaded row and removes the rows of the date sent.
						deleteMobileDataUsageAnalyticsTracker(savedDate);
					}
				}
			} else {
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage Uploaded cursor is Null count  ");
			}
		} catch(Exception e) {
			KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage Uploaded cursor close Catch " + e.getMessage());
		} finally {
			KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage Uploaded cursor close Finally");
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Deletes the tracker rows of the date sent. The delete runs only when the preceding
	 * query returned a cursor. A failed delete is logged and otherwise ignored.
	 */
	private static void deleteMobileDataUsageAnalyticsTracker(String sentDate) {
				Cursor cursor = NgnApplication.mContext
						.getContentResolver()
						.query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null,
								"mobileUsageDate = ?",
								new String[] { sentDate+"" }, null);
		try {
			if (cursor != null) {
				try {
					KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage Enter deleteMobileUsageEventFor--->" + sentDate);
					int requestsDeleted = NgnApplication.getContext()
							.getContentResolver()
							.delete(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI,
									"mobileUsageDate = ?",
									new String[] { sentDate+"" });
					KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage Exit deleteWiFiUsageEvent number of rows Deleted " + requestsDeleted);
				} catch (Exception e) {
					KinLog
					.i("SmartChat:AnalyticsUtil", "MobileDataUsage onDeleteMobileDataUsageAnalyticsTracker CursorClose Catch " + e.getMessage());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Marks the start of a connection. Type 1 starts the Wi-Fi timer and appends the current SSID
	 * to today's connected-AP list. Types 2, 3 and 4 share one mobile-data timer. Any other type
	 * changes nothing.
	 */
	private static void onConnectedCalculateTime(int connNetType) {
		if (connNetType == 1) {
			wifiConnectedTime = NgnMsrpUtil.getCurrentTimeMillis();
			KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiConnectedCalculateTime " + wifiConnectedTime);
			onConnectedAP();
		}
		else if ((connNetType == 2)
				|| (connNetType == 4) || (connNetType == 3))  {
			mobileConnectedTime = NgnMsrpUtil.getCurrentTimeMillis();
			KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileConnectedCalculateTime " + mobileConnectedTime);
		}
	}

	/**
	 * Closes the connection segment for the type: the time since the start timestamp is added to
	 * today's total. For example, connected at 1,000,000 ms and disconnected at 1,600,000 ms with
	 * 300,000 ms stored gives 900,000 ms. A -1 timestamp means no open segment, and the method
	 * only logs.
	 */
	public static void onDisconnectedCalculateTime(int connNetType) {
		if (connNetType == 1) {
			if (wifiConnectedTime != -1) {
				long currentTime = NgnMsrpUtil.getCurrentTimeMillis();
				long duration = currentTime - wifiConnectedTime;
				String todaysDate = null;
				todaysDate = returnCurrentDate();
				KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiDisconnectedCalculateTime Called currentTime = "
						+ " duration =" + duration + " todaysDate " + todaysDate);
				Cursor cursor = NgnApplication.mContext
						.getContentResolver()
						.query(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null,
								"wifiUsageDate = ?",
								new String[] { todaysDate+"" }, null);
				try {
					cursor.moveToFirst();
					if (cursor != null && cursor.getCount() > 0) {

						totalWifiConnectedTime = cursor
								.getLong(cursor
										.getColumnIndex("wifiConnectedTimeTotal"));
						KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage totalWiFiConnectedTime From DB " + totalWifiConnectedTime);
						totalWifiConnectedTime = totalWifiConnectedTime + duration;
						KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalWiFiConnectedTime " + totalWifiConnectedTime);
						// Writes the new absolute total for today; the delta is not stored on its
						// own.
						updateWiFiUsageTracker(
								"wifiConnectedTimeTotal",
								0, null, totalWifiConnectedTime);
						totalWifiConnectedTime = 0;
					} else {
						KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiDisconnected cursor close");
					}
				} catch (Exception e) {
					KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiDisconnected cursor close Catch " + e.getMessage());
				} finally {
					KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiDisconnected cursor close Finally");
					if (cursor != null) {
						cursor.close();
					}
				}

				// The reset sits after the try, so the segment is closed even when today's row was
				// missing or the write failed.
				wifiConnectedTime = -1;
			}
			else {
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiDisconnected = " + -1);
			}
		}
		else if ((connNetType == 2)
				|| (connNetType == 3) || (connNetType == 4))  {
			// Types 2, 3 and 4 share mobileConnectedTime, so moving between them without a
			// disconnect counts as one continuous segment.
			if (mobileConnectedTime != -1) {
				long currentTime = NgnMsrpUtil.getCurrentTimeMillis();
				long duration = currentTime - mobileConnectedTime;
				String todaysDate = null;
				todaysDate = returnCurrentDate();
				KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileDataDisconnectedCalculateTime Called currentTime = "
						+ " duration =" + duration + " todaysDate " + todaysDate);
				Cursor cursor = NgnApplication.mContext
						.getContentResolver()
						.query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null,
								"mobileUsageDate = ?",
								new String[] { todaysDate+"" }, null);
				try {
					cursor.moveToFirst();
					if (cursor != null && cursor.getCount() > 0) {

						totalMobileConnectedTime = cursor
								.getLong(cursor
										.getColumnIndex("mobileConnectedTimeTotal"));
						KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage totalMobileDataConnectedTime From DB " + totalMobileConnectedTime);
						totalMobileConnectedTime = totalMobileConnectedTime + duration;
						KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage before Update totalMobileConnectedTime " + totalMobileConnectedTime);
						updateMobileDataUsageTracker(
								"mobileConnectedTimeTotal",
								0, null, totalMobileConnectedTime);
						totalMobileConnectedTime = 0;
					} else {
						KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileDataDisconnected cursor close");
					}
				} catch (Exception e) {
					KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileDataDisconnected cursor close Catch " + e.getMessage());
				} finally {
					KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileDataDisconnected cursor close Finally");
					if (cursor != null) {
						cursor.close();
					}
				}

				mobileConnectedTime = -1;
			}
			else {
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileDataDisconnected = " + -1);
			}
		}
	}

	/**
	 * Stores now as the start of the registration segment for the network type: 1 is Wi-Fi, which
	 * also adds the current SSID to today's registered-AP list, 2 is 3G, 3 is LTE and 4 is HSPA.
	 * Other types leave every timestamp alone.
	 */
	private static void onRegistrationCalculateTime(int connNetType) {
		if (connNetType == 1) {
			wifiRegistrationTime = NgnMsrpUtil.getCurrentTimeMillis();
			KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage: onRegistrationCalculateTime " + wifiRegistrationTime);
			onRegisteredAP();
		}
		else if (connNetType == 2) {
			mobile3GRegistrationTime = NgnMsrpUtil.getCurrentTimeMillis();
			KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage: on3GRegistrationCalculateTime " + mobile3GRegistrationTime);
		}
		else if (connNetType == 3){
			mobileLTERegistrationTime = NgnMsrpUtil.getCurrentTimeMillis();
			KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage: onLTERegistrationCalculateTime " + mobileLTERegistrationTime);
		}
		else if (connNetType == 4) {
			mobileHSPARegistrationTime = NgnMsrpUtil.getCurrentTimeMillis();
			KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage: onHSPARegistrationCalculateTime " + mobileHSPARegistrationTime);
		}
	}

	// connNetType: 1 = WiFi, 2 = 3G, 3 = LTE, 4 = HSPA
	private static void onDeregistrationCalculateTime(int connNetType){
		// Adds the time since the matching registration start to the registration column of
		// today's row in the right table; for example, a start of 5,000 ms and a current time of
		// 65,000 ms add 60,000 ms. The start timestamp is not reset here, which is why
		// onNewDayEvent calls resetConnectedAndRegistrationTime afterwards.
		long currentTime;
		currentTime = NgnMsrpUtil.getCurrentTimeMillis();
		long 	duration = 0;
		Cursor cursor;
		String currentDate = null;
		StringBuilder where = null;

		currentDate = returnCurrentDate();

		if(connNetType == 1) {
			duration =  (currentTime-wifiRegistrationTime );
			where = new StringBuilder(
					"wifiUsageDate").append(" = ?");

			cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null,where.toString(), new String[] {new StringBuilder().append(currentDate).toString()}, null);
			KinLog.i("SmartChat:AnalyticsUtil", "1 WiFiUsage: onDeregistrationCalculateTime Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
			try{
				cursor.moveToFirst();
				if(cursor != null && cursor.getCount()>0){
					totalWiFiRegistrationTime = cursor.getLong(cursor.getColumnIndex("registrationTimeTotal"));
					KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage: totalWiFiRegistrationTime from db "+totalWiFiRegistrationTime);
					totalWiFiRegistrationTime += duration;
					KinLog.d("SmartChat:AnalyticsUtil", "2 WiFiUsage: before Update totalWiFiRegistrationTime "+totalWiFiRegistrationTime);
					// Writes the absolute sum. The read above and this write are separate provider
					// calls, each matching on today's label.
					updateWiFiUsageTracker("registrationTimeTotal", 0,null,totalWiFiRegistrationTime);
					totalWiFiRegistrationTime = 0;                                       
				} else{
					KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage: onDeregistration cursor close");
				}

			} catch(Exception e){
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage: onDeregistration cursor close Catch "+e.getMessage());
			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage: onDeregistration cursor close Finally");
				cursor.close();
			}  
		} else if(connNetType == 2) {
			// 3G, LTE and HSPA each have their own start time and column, unlike the shared mobile
			// connection timer.
			duration =  (currentTime-mobile3GRegistrationTime );
			where = new StringBuilder(
					"mobileUsageDate").append(" = ?");

			cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null,where.toString(), new String[] {new StringBuilder().append(currentDate).toString()}, null);
			KinLog.i("SmartChat:AnalyticsUtil", "1 MobileDataUsage: on3GDeregistrationCalculateTime Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
			try{
				cursor.moveToFirst();
				if(cursor != null && cursor.getCount()>0){
					total3GRegistrationTime = cursor.getLong(cursor.getColumnIndex("registration3GTimeTotal"));
					KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage: total3GRegistrationTime from db "+total3GRegistrationTime);
					total3GRegistrationTime += duration;
					KinLog.d("SmartChat:AnalyticsUtil", "2 MobileDataUsage: before Update total3GRegistrationTime "+total3GRegistrationTime);
					updateMobileDataUsageTracker("registration3GTimeTotal",0,null,total3GRegistrationTime);
					total3GRegistrationTime = 0;                                       
				} else{
					KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: on3GDeregistration cursor close");
				}

			} catch(Exception e){
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: on3GDeregistration cursor close Catch "+e.getMessage());
			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: on3GDeregistration cursor close Finally");
				cursor.close();
			}   
		} else if(connNetType == 3) {
			duration =  (currentTime-mobileLTERegistrationTime );
			where = new StringBuilder(
					"mobileUsageDate").append(" = ?");

			cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null,where.toString(), new String[] {new StringBuilder().append(currentDate).toString()}, null);
			KinLog.i("SmartChat:AnalyticsUtil", "1 MobileDataUsage: on3GDeregistrationCalculateTime Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
			try{
				cursor.moveToFirst();
				if(cursor != null && cursor.getCount()>0){
					totalLTERegistrationTime = cursor.getLong(cursor.getColumnIndex("registrationLTETimeTotal"));
					KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage: totalLTERegistrationTime from db "+totalLTERegistrationTime);
					totalLTERegistrationTime += duration;
					KinLog.d("SmartChat:AnalyticsUtil", "2 MobileDataUsage: before Update totalLTERegistrationTime "+totalLTERegistrationTime);
					updateMobileDataUsageTracker("registrationLTETimeTotal",0,null,totalLTERegistrationTime);
					totalLTERegistrationTime = 0;                                       
				} else{
					KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: onLTEDeregistration cursor close");
				}

			} catch(Exception e){
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: onLTEDeregistration cursor close Catch "+e.getMessage());
			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: onLTEDeregistration cursor close Finally");
				cursor.close();
			}   
		} else if(connNetType == 4) {
			duration =  (currentTime-mobileHSPARegistrationTime );
			where = new StringBuilder(
					"mobileUsageDate").append(" = ?");

			cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null,where.toString(), new String[] {new StringBuilder().append(currentDate).toString()}, null);
			KinLog.i("SmartChat:AnalyticsUtil", "1 MobileDataUsage: onHSPADeregistrationCalculateTime Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
			try{
				cursor.moveToFirst();
				if(cursor != null && cursor.getCount()>0){
					totalHSPARegistrationTime = cursor.getLong(cursor.getColumnIndex("registrationHSPATimeTotal"));
					KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage: totalHSPARegistrationTime from db "+totalHSPARegistrationTime);
					totalHSPARegistrationTime += duration;
					KinLog.d("SmartChat:AnalyticsUtil", "2 MobileDataUsage: before Update totalHSPARegistrationTime "+totalHSPARegistrationTime);
					updateMobileDataUsageTracker("registrationHSPATimeTotal",0,null,totalHSPARegistrationTime);
					totalHSPARegistrationTime = 0;                                       
				} else{
					KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: onHSPADeregistration cursor close");
				}

			} catch(Exception e){
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: onHSPADeregistration cursor close Catch "+e.getMessage());
			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: onHSPADeregistration cursor close Finally");
				cursor.close();
			}  
		} 

	}
	/**
	 * Stores now as the start of a call, per direction, for Wi-Fi (type 1) or mobile data (types
	 * 2, 3 and 4). Other types change nothing.
	 */
	private static void onCallConnected(EventType type,int connNetType)
	{
		if(connNetType == 1){
			if(type.toString().equals(EventType.MO.toString())){
				wifiCallConnectedTimeMO = NgnMsrpUtil.getCurrentTimeMillis();
				KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiCallConnectedTimeMO "+wifiCallConnectedTimeMO);
			} else{
				wifiCallConnectedTimeMT = NgnMsrpUtil.getCurrentTimeMillis();
				KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiCallConnected "+wifiCallConnectedTimeMT);
			}		
		} else if(connNetType == 2
				  ||connNetType == 3
				  ||connNetType == 4){
			if(type.toString().equals(EventType.MO.toString())){
				mobileCallConnectedTimeMO = NgnMsrpUtil.getCurrentTimeMillis();
				KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileCallConnectedTimeMO "+mobileCallConnectedTimeMO);
			} else{
				mobileCallConnectedTimeMT = NgnMsrpUtil.getCurrentTimeMillis();
				KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileCallConnected "+mobileCallConnectedTimeMT);
			}	
		}
	}
    /**
     * Closes a call in the daily totals. The time since its start, per direction and network, is
     * added to the stored minutes column, and the call count goes up by one. For example, a Wi-Fi
     * MO call started at 10,000 ms and ending at 70,000 ms, with 30,000 ms stored, gives 90,000
     * ms, and a count of 4 becomes 5. Nothing is written if today's row is missing.
     */
    private static void onCallDisconnected (EventType type,int connNetType)
    {
	   KinLog.i("SmartChat:AnalyticsUtil", "onCallDisconnected  Called " + connNetType);
	   long currentTime = NgnMsrpUtil.getCurrentTimeMillis();
	   long    duration = 0;
	   Cursor cursor;
	   StringBuilder where = null;
	   String currentDate = returnCurrentDate();
	   if(connNetType == 1){
		   where = new StringBuilder(
				   "wifiUsageDate").append(" = ?");

		   cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null,where.toString(), new String[] {new StringBuilder().append(currentDate).toString()}, null);

		   try{
			   cursor.moveToFirst();
			   if(cursor != null && cursor.getCount()>0){    
				   if(type.toString().equals(EventType.MO.toString())){
					   // Uses the MO start time as stored; onCallConnected must have set it for
					   // this call.
					   duration = currentTime - wifiCallConnectedTimeMO;
					   KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiCallDisconnected Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
					   // This "minutes" column holds milliseconds, like the duration added to it.
					   totalWiFiCallMintuesMO = cursor.getInt(cursor.getColumnIndex("wiFiCallMinsTotalMO"));
					   totalWiFiCallMintuesMO +=duration;
					   KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage WiFiCall before Update totalWiFiCallTime_MO "+totalWiFiCallMintuesMO);
					   updateWiFiUsageTracker("wiFiCallMinsTotalMO", 0,null ,totalWiFiCallMintuesMO);

					   // The count comes from the same cursor, read before the minutes update; the
					   // two columns are independent, so the order of the writes does not matter.
					   totalWiFiCallsMO = cursor.getInt(cursor.getColumnIndex("wifi_calls_num_MO"));
					   totalWiFiCallsMO = ++totalWiFiCallsMO;
					   updateWiFiUsageTracker("wifi_calls_num_MO", totalWiFiCallsMO,null ,0);
					   totalWiFiCallMintuesMO = 0;
				   }else{
					   duration = currentTime - wifiCallConnectedTimeMT;
					   KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiCallDisconnected Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
					   totalWiFiCallMintuesMT = cursor.getInt(cursor.getColumnIndex("wiFiCallMinsTotalMT"));
					   totalWiFiCallMintuesMT += duration;
					   KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage WiFiCall before Update totalWiFiCallTime "+totalWiFiCallMintuesMT);
					   updateWiFiUsageTracker("wiFiCallMinsTotalMT", 0,null ,totalWiFiCallMintuesMT);
					   totalWiFiCallsMT = cursor.getInt(cursor.getColumnIndex("wifi_calls_num_MT"));
					   totalWiFiCallsMT = ++totalWiFiCallsMT;
					   updateWiFiUsageTracker("wifi_calls_num_MT", totalWiFiCallsMT,null ,0);
					   
					   totalWiFiCallMintuesMT = 0;
				   }  
			   } else{
				   KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiCallDisconnected cursor close");
			   }

		   } catch(Exception e){
			   KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiCallDisconnected cursor close Catch "+e.getMessage());
		   } finally {
			   KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiCallDisconnected cursor close Finally");
			   cursor.close();
		   } 
	   }else if(connNetType == 2
			   ||connNetType == 4
			   ||connNetType == 3){
		   where = new StringBuilder(
				   "mobileUsageDate").append(" = ?");

		   cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null,where.toString(), new String[] {new StringBuilder().append(currentDate).toString()}, null);

		   try{
			   cursor.moveToFirst();
			   if(cursor != null && cursor.getCount()>0){
				   if(type.toString().equals(EventType.MO.toString())){
					   
					   duration = currentTime - mobileCallConnectedTimeMO;
					   KinLog.i("SmartChat:AnalyticsUtil", "MobileUsage onMobileCallDisconnected Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
					   totalMobileCallMinutesMO = cursor.getInt(cursor.getColumnIndex("mobileCallMinsTotalMO"));
					   totalMobileCallMinutesMO += duration;
					   KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage MobileCall before Update totalMobileCallTime_MO "+totalMobileCallMinutesMO);
					   updateMobileDataUsageTracker("mobileCallMinsTotalMO", 0,null ,totalMobileCallMinutesMO);

					   totalMobileCallsMO = cursor.getInt(cursor.getColumnIndex("mobile_calls_num_MO"));
					   totalMobileCallsMO = ++totalMobileCallsMO;
					   updateMobileDataUsageTracker("mobile_calls_num_MO", totalMobileCallsMO,null ,0);
					   totalMobileCallMinutesMO = 0;
				   } else{
					   duration = currentTime - mobileCallConnectedTimeMT;
					   KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileCallDisconnected Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
					   totalMobileCallMinutesMT = cursor.getInt(cursor.getColumnIndex("mobileCallMinsTotalMT"));
					   totalMobileCallMinutesMT += duration;
					   KinLog.d("SmartChat:AnalyticsUtil", "MobileUsage MobileCall before Update totalMobileCallTime "+totalMobileCallMinutesMT);
					   updateMobileDataUsageTracker("mobileCallMinsTotalMT", 0,null ,totalMobileCallMinutesMT);
					   totalMobileCallsMT = cursor.getInt(cursor.getColumnIndex("mobile_calls_num_MT"));
					   totalMobileCallsMT = ++totalMobileCallsMT;
					   updateMobileDataUsageTracker("mobile_calls_num_MT", totalMobileCallsMT,null ,0);
					   totalMobileCallMinutesMT = 0;
				   }  
			   } else{
				   KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileCallDisconnected cursor close");
			   }

		   } catch(Exception e){
			   KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileCallDisconnected cursor close Catch "+e.getMessage());
		   } finally {
			   KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileCallDisconnected cursor close Finally");
			   cursor.close();
		   } 
       }
	}
	/**
	 * Adds one to today's SMS count for the given direction: in the Wi-Fi row for type 1, or in
	 * the mobile-data row for types 2, 3 and 4. Other types do nothing. The stored value is read
	 * here, and the update helper writes the new absolute value.
	 */
	public static void onSMSEvent(EventType type,int connNetType){
		StringBuilder where = null;
		Cursor cursor;
		KinLog.i("SmartChat:AnalyticsUtil", "Usage onSMSEvent before Update totalWiFiSMS_MO = "+totalWiFiSMSMO+" SMS_MT = "+totalWiFiSMSMT);

		String currentDate = null;
		currentDate = returnCurrentDate();
		if(connNetType == 1) {
			KinLog.i("SmartChat:AnalyticsUtil", "Usage onSMSEvent "+connNetType);

			where = new StringBuilder("wifiUsageDate").append(" = ?");

			cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null,where.toString(),  new String[] {new StringBuilder().append(currentDate).toString()}, null);

			try{
				cursor.moveToFirst();
				if(cursor != null && cursor.getCount()>0){

					if(type.toString().equals(EventType.MO.toString())){
						// The stored count plus one becomes the new value; for example, 7 becomes
						// 8.
						totalWiFiSMSMO = cursor.getInt(cursor.getColumnIndex("wifi_sms_num_MO"));
						totalWiFiSMSMO = ++totalWiFiSMSMO;
						KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalWiFiSMSMO "+totalWiFiSMSMO);
						updateWiFiUsageTracker("wifi_sms_num_MO",totalWiFiSMSMO,null,0);
						totalWiFiSMSMO = 0;
					} else{
						totalWiFiSMSMT = cursor.getInt(cursor.getColumnIndex("wifi_sms_num_MT"));
						totalWiFiSMSMT = ++totalWiFiSMSMT;
						KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalWiFiSMSMT "+totalWiFiSMSMT);
						updateWiFiUsageTracker("wifi_sms_num_MT",totalWiFiSMSMT,null,0);
						totalWiFiSMSMT = 0;
					}

				} else{
					KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFISMSSent cursor close");
				}
			} 
			catch(Exception e){
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiSMSSent cursor close Catch"+e.getMessage());

			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiSMSSent cursor close Finally");
				cursor.close();
			} 
		} else if(connNetType == 2 
				||connNetType == 3 
				||connNetType == 4) {
			KinLog.i("SmartChat:AnalyticsUtil", "Usage onSMSEvent "+connNetType);

			where = new StringBuilder( "mobileUsageDate").append(" = ?");

			cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null, where.toString(),  new String[] {new StringBuilder().append(currentDate).toString()}, null);

			try{
				cursor.moveToFirst();                               
				if(cursor != null && cursor.getCount()>0){
					KinLog.i("SmartChat:AnalyticsUtil", "Usage onSMSEvent "+connNetType);
					if(type.toString().equals(EventType.MO.toString())){

						totalMobileSMSMO = cursor.getInt(cursor.getColumnIndex("mobile_sms_num_MO"));
						totalMobileSMSMO = ++totalMobileSMSMO;
						KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage before Update totalMobileDataSMSMO "+totalMobileSMSMO);
						updateMobileDataUsageTracker("mobile_sms_num_MO",totalMobileSMSMO,null, 0);
						totalMobileSMSMO = 0;
					} else
					{
						totalMobileSMSMT = cursor.getInt(cursor.getColumnIndex("mobile_sms_num_MT"));
						totalMobileSMSMT = ++totalMobileSMSMT;
						KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage before Update totalMobileSMSMT "+totalMobileSMSMT);
						updateMobileDataUsageTracker("mobile_sms_num_MT",totalMobileSMSMT,null,0);
						totalMobileSMSMT = 0;
					}
					KinLog.i("SmartChat:AnalyticsUtil", "Usage onSMSEvent "+connNetType);
				} else{
					KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileSMSSent cursor close");
				}
			} 
			catch(Exception e){
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileSMSSent cursor close Catch"+e.getMessage());

			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileSMSSent cursor close Finally");
				cursor.close();
			} 
		}
	}

	/**
	 * Adds one to today's MMS count for the direction. Type 0 counts into the cellular MMS columns
	 * of the Wi-Fi usage row, type 1 into the Wi-Fi MMS columns, and types 2, 3 and 4 into the
	 * mobile-data row. Other types do nothing.
	 */
	public static void onMMSEvent(EventType type, int connNetType) {
		KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalWiFiMMS ");

		String todaysDate = returnCurrentDate();
		if (connNetType == 0) {
			final Cursor cursor = NgnApplication.mContext.getContentResolver().query(
					ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null, "wifiUsageDate = ?",
					new String[] { todaysDate + "" }, null);

			try {
				cursor.moveToFirst();

				if (cursor != null && cursor.getCount() > 0) {
					if (type.toString().equals(EventType.MO.toString())) {
						totalCellularMMSMO = cursor.getInt(cursor.getColumnIndex("cellular_mms_num_MO"));
						totalCellularMMSMO++;
						KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalCellularMMS_MO "
								+ totalCellularMMSMO);
						updateWiFiUsageTracker("cellular_mms_num_MO", totalCellularMMSMO, null, 0);
						totalCellularMMSMO = 0;
					} else {
						totalCellularMMSMT = cursor.getInt(cursor.getColumnIndex("cellular_mms_num_MT"));
						totalCellularMMSMT++;
						KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalCellularMMS_MT "
								+ totalCellularMMSMT);
						updateWiFiUsageTracker("cellular_mms_num_MT", totalCellularMMSMT, null, 0);
						totalCellularMMSMT = 0;
					}
				} else {
					KinLog.i("SmartChat:AnalyticsUtil",
							"WiFiUsage onSMSForMMSReceived or onSMSForMMSReceived cursor close");
				}
			} catch (Exception e) {
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onSMSForMMSReceived cursor close Catch " + e.getMessage());
			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onSMSForMMSReceived cursor close Finally");
				cursor.close();
			}
		} else if (connNetType == 1) {
			final Cursor cursor = NgnApplication.mContext.getContentResolver().query(
					ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null, "wifiUsageDate = ?",
					new String[] { todaysDate + "" }, null);

			try {
				cursor.moveToFirst();

				if (cursor != null && cursor.getCount() > 0) {
					if (type.toString().equals(EventType.MO.toString())) {
						totalWiFiMMSMO = cursor.getInt(cursor.getColumnIndex("wifi_mms_num_MO"));
						totalWiFiMMSMO++;
						KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalWiFiMMS_MO " + totalWiFiMMSMO);
						updateWiFiUsageTracker("wifi_mms_num_MO", totalWiFiMMSMO, null, 0);
						totalWiFiMMSMO = 0;
					} else {
						totalWiFiMMSMT = cursor.getInt(cursor.getColumnIndex("wifi_mms_num_MT"));
						totalWiFiMMSMT++;
						KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalWiFiMMS_MT " + totalWiFiMMSMT);
						updateWiFiUsageTracker("wifi_mms_num_MT", totalWiFiMMSMT, null, 0);
						totalWiFiMMSMT = 0;
					}
				} else {
					KinLog.i("SmartChat:AnalyticsUtil",
							"WiFiUsage onSMSForMMSReceived or onSMSForMMSReceived cursor close");
				}
			} catch (Exception e) {
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onSMSForMMSReceived cursor close Catch " + e.getMessage());
			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onSMSForMMSReceived cursor close Finally");
				cursor.close();
			}

		} else if (connNetType == 2 || connNetType == 4 || connNetType == 3) {
			final Cursor cursor = NgnApplication.mContext.getContentResolver().query(
					ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null, "mobileUsageDate = ?",
					new String[] { todaysDate + "" }, null);

			try {
				cursor.moveToFirst();

				if (cursor != null && cursor.getCount() > 0) {
					if (type.toString().equals(EventType.MO.toString())) {
						totalMobileMMSMO = cursor.getInt(cursor.getColumnIndex("mobile_mms_num_MO"));
						totalMobileMMSMO++;
						KinLog.d("SmartChat:AnalyticsUtil", "MobileUsage before Update totalMobileMMS_MO "
								+ totalMobileMMSMO);
						updateMobileDataUsageTracker("mobile_mms_num_MO", totalMobileMMSMO, null, 0);
						totalMobileMMSMO = 0;
					} else {
						totalMobileMMSMT = cursor.getInt(cursor.getColumnIndex("mobile_mms_num_MT"));
						totalMobileMMSMT++;
						KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage before Update totalMobileMMS_MT "
								+ totalMobileMMSMT);
						updateMobileDataUsageTracker("mobile_mms_num_MT", totalMobileMMSMT, null, 0);
						totalMobileMMSMT = 0;
					}
				} else {
					KinLog.i("SmartChat:AnalyticsUtil",
							"MobileDataUsage onSMSForMMSReceived or onSMSForMMSReceived cursor close");
				}
			} catch (Exception e) {
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onSMSForMMSReceived cursor close Catch "
						+ e.getMessage());
			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onSMSForMMSReceived cursor close Finally");
				cursor.close();
			}
		}
	}
	/**
	 * Does the same as onMMSEvent with type 0: counts into the cellular MMS columns of today's
	 * Wi-Fi usage row, whatever network is active.
	 */
	public static void onCellularMMSEvent(EventType type) {
		KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalCellularMMS ");

		String todaysDate = returnCurrentDate();
		final Cursor cursor = NgnApplication.mContext.getContentResolver().query(
				ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null, "wifiUsageDate = ?",
				new String[] { todaysDate + "" }, null);

		try {
			cursor.moveToFirst();

			if (cursor != null && cursor.getCount() > 0) {
				if (type.toString().equals(EventType.MO.toString())) {
					totalCellularMMSMO = cursor.getInt(cursor.getColumnIndex("cellular_mms_num_MO"));
					totalCellularMMSMO++;
					KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalCellularMMS_MO "
							+ totalCellularMMSMO);
					updateWiFiUsageTracker("cellular_mms_num_MO", totalCellularMMSMO, null, 0);
					totalCellularMMSMO = 0;
				} else {
					totalCellularMMSMT = cursor.getInt(cursor.getColumnIndex("cellular_mms_num_MT"));
					totalCellularMMSMT++;
					KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalCellularMMS_MT "
							+ totalCellularMMSMT);
					updateWiFiUsageTracker("cellular_mms_num_MT", totalCellularMMSMT, null, 0);
					totalCellularMMSMT = 0;
				}
			} else {
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onSMSForMMSReceived or onSMSForMMSReceived cursor close");
			}
		} catch (Exception e) {
			KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onSMSForMMSReceived cursor close Catch " + e.getMessage());
		} finally {
			KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onSMSForMMSReceived cursor close Finally");
			cursor.close();
		}

	}

	/**
	 * Summarises the phone's call log for calls dated between beg and end inclusive, or after beg
	 * when end is negative. Rows are counted only when the log has no "logtype" column. Incoming
	 * rows add to the MT count and duration, outgoing rows to MO, and missed rows are skipped.
	 * Durations are summed as stored, in seconds. The map holds TOTAL_CELL_CALLS_MO/MT and
	 * TOTAL_CELL_CALLS_MINUTES_MO/MT.
	 */
	public static Map<String, String> getCallDetails(Context ctx, long beg, long end) {

		Map<String, String> cellularCallDetailsMap = new HashMap<String, String>();

		Cursor c = null;
		// Counts every included call, of any type, and is only logged.
		int numcalls = 0;
		try {
			String phNumber;
			String callDate;
			java.sql.Date callDayTime;
			String sDuration;
			long duration = 0;
			int numCallsIncoming = 0;
			int numCallsOutgoing = 0;
			long durationIncoming = 0;
			long durationOutgoing = 0;
			// end > 0
			String selection = android.provider.CallLog.Calls.DATE + " between ? and ?";
			// end < 0
			String selection1 = android.provider.CallLog.Calls.DATE + " > ?";

			String[] projection = null;
			String selectionArgs[];
			// A negative end switches to an open-ended "after beg" query with one argument.
			if (end < 0) {
				selection = selection1;
				selectionArgs = new String[] { beg + "" };
				KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage getCallDetails end < 0");
			} else {
				selectionArgs = new String[] { beg + "", end + "" };
				KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage getCallDetails end > 0 " + selectionArgs[0] + "---"
						+ selectionArgs[1]);
			}
			String sortOrder = null;
			// The null projection returns every column, which getLogTypeIndex then scans.
			c = ctx.getContentResolver().query(
					android.provider.CallLog.Calls.CONTENT_URI,
					projection,
					selection,
					selectionArgs,
					sortOrder
					);
					KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage CallCursor Count " + c.getCount());

					if (c.getCount() > 0) {
						int number = c.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
						int type = c.getColumnIndex(android.provider.CallLog.Calls.TYPE);
						int date = c.getColumnIndex(android.provider.CallLog.Calls.DATE);
						int duraion = c.getColumnIndex(android.provider.CallLog.Calls.DURATION);
						int logtype = getLogTypeIndex(c);
						KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage Cell Call Get LogType ");
						cellularCallConnectedTime = 0;
						while (c.moveToNext()) {
							// let's print the call log
							phNumber = c.getString(number);
							String callDir = c.getString(type);
							callDate = c.getString(date);
							callDayTime = new java.sql.Date(Long.valueOf(callDate));
							sDuration = c.getString(duraion);

							int dirCode = Integer.parseInt(callDir);

							// Reading the logtype value does not affect the counts; counting below
							// only runs when the column is absent (-1).
							if (logtype > 0) {
								c.getInt(logtype);
							}

							if (logtype < 0 && dirCode != CallLog.Calls.MISSED_TYPE) {
								if (dirCode == CallLog.Calls.INCOMING_TYPE) {
									KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage: CallLogType = Voice-Incoming");

									numcalls = numcalls + 1;
									numCallsIncoming = numCallsIncoming + 1;
									long lDuration = 0;
									// A non-numeric duration is logged and counted as 0 seconds,
									// while the call itself is still counted.
									try {
										lDuration = new Long(sDuration);
									} catch (Exception e) {
										KinLog.e("SmartChat:AnalyticsUtil", "Failed to convert to long " + sDuration);
									}
									duration = duration + lDuration;
									durationIncoming = durationIncoming + lDuration;
									KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage: Incoming Duration= "
											+ durationIncoming);

								} else {
									if (dirCode == CallLog.Calls.OUTGOING_TYPE) {
										KinLog.d("SmartChat:AnalyticsUtil",
												"WiFiUsage: CallLogType < 0 Outgoing");

										numcalls = numcalls + 1;
										numCallsOutgoing = numCallsOutgoing + 1;
										long lDuration = 0;
										try {
											lDuration = new Long(sDuration);
										} catch (Exception e) {
											KinLog.e("SmartChat:AnalyticsUtil", "Failed to convert to long "
													+ sDuration);
										}
										duration = duration + lDuration;
										durationOutgoing = durationOutgoing + lDuration;
										KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage:Outgoing Duration= "
												+ durationOutgoing);
									}
								}
							}

							// Types other than missed, incoming and outgoing add only to numcalls
							// and duration, which appear in the logs but not in the returned map.
							if (logtype < 0 && dirCode != CallLog.Calls.MISSED_TYPE
									&& dirCode != CallLog.Calls.INCOMING_TYPE
									&& dirCode != CallLog.Calls.OUTGOING_TYPE) {
								KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage: CallLogType < 0");

								numcalls = numcalls + 1;
								long lDuration = 0;
								try {
									lDuration = new Long(sDuration);
								} catch (Exception e) {
									KinLog.e("SmartChat:AnalyticsUtil", "Failed to convert to long " + sDuration);
								}
								duration = duration + lDuration;
								KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage: Duration= " + duration);

							}

							// Rewritten on every row, so the map always holds the running totals.
							// An empty cursor takes the else branch, which puts zeros instead.
							cellularCallDetailsMap.put("TOTAL_CELL_CALLS_MO", Integer.toString(numCallsOutgoing));
							cellularCallDetailsMap.put("TOTAL_CELL_CALLS_MINUTES_MO",
									Long.toString(durationOutgoing));
							cellularCallDetailsMap.put("TOTAL_CELL_CALLS_MT", Integer.toString(numCallsIncoming));
							cellularCallDetailsMap.put("TOTAL_CELL_CALLS_MINUTES_MT",
									Long.toString(durationIncoming));

							KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage: phNumber = " + phNumber + " beg = "
									+ beg + " end = " + end + " callDate = " + callDayTime + " call sduaration = "
									+ sDuration + " call duaration = " + duration + " numCalls = " + numcalls
									+ " numCallsIncoming = " + numCallsIncoming + " numCallsOutgoing = "
									+ numCallsOutgoing + " IncomingDuration = " + durationIncoming
									+ " durationOutgoing = " + durationOutgoing);
						}

						KinLog.e("SmartChat:AnalyticsUtil", "WiFiUsageLog totalCellularCallsMins before getTotal "
								+ cellularCallConnectedTime);
					} else {
						KinLog.e("SmartChat:AnalyticsUtil", "WiFiUsageLog CallLogCursor is 0");
						cellularCallDetailsMap.put("TOTAL_CELL_CALLS_MO", Integer.toString(0));
						cellularCallDetailsMap.put("TOTAL_CELL_CALLS_MINUTES_MO", Long.toString(0));
						cellularCallDetailsMap.put("TOTAL_CELL_CALLS_MT", Integer.toString(0));
						cellularCallDetailsMap.put("TOTAL_CELL_CALLS_MINUTES_MT", Long.toString(0));
					}
		} catch (Exception ex) {
			KinLog.e("SmartChat:AnalyticsUtil", "WiFiUsageLog Catch : " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage getCallDetails return numcalls =" + numcalls);
		return cellularCallDetailsMap;
	}

	/**
	 * Appends the current SSID and a ":" to today's connected-AP column, so "Home:" becomes
	 * "Home:Office:" after connecting to Office. Every connection appends, repeats included;
	 * distinct names are counted only at upload time. Without a row for today nothing is written.
	 */
	public static void onConnectedAP() {
		KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage before Update ConnectedAPS " + connectedAPS);
		// SSID of the current connection from WifiManager.getConnectionInfo, passed through
		// removeDoubleQuotes before it is stored.
		WifiManager mWifiManager = (WifiManager) NgnApplication.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = mWifiManager.getConnectionInfo();
		String ap = info.getSSID();
		ap = FeaturesUtil.removeDoubleQuotes(ap);
		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage On Connected Current ssid : " + ap);
		String todaysDate = returnCurrentDate();
		final Cursor cursor = NgnApplication.mContext.getContentResolver().query(
				ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null, "wifiUsageDate = ?",
				new String[] { todaysDate + "" }, null);

		try {
			cursor.moveToFirst();

			if (cursor != null && cursor.getCount() > 0) {
				// The whole grown string is written back, so the list only lengthens during a day.
				connectedAPS = cursor.getString(cursor.getColumnIndex("connectedAPS")) + ap + ":";
				KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update ConnectedAPS " + connectedAPS);
				updateWiFiUsageTracker("connectedAPS", 0, connectedAPS, 0);
			} else {
				KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onConnectedAP cursor close");
			}
		} catch (Exception e) {
			KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onConnectedAP cursor close Catch " + e.getMessage());
		} finally {
			KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onConnectedAP cursor close finally");
			cursor.close();
		}
	}

	/**
	 * Appends the current SSID and a ":" to today's registered-AP column, the same way
	 * onConnectedAP does. onRegistrationCalculateTime calls it for Wi-Fi registrations. Without a
	 * row for today nothing is written.
	 */
	public static void onRegisteredAP() {
		KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage before Update RegisteredAPS " + registeredAPS);
		WifiManager mWifiManager = (WifiManager) NgnApplication.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = mWifiManager.getConnectionInfo();
		String ap = info.getSSID();
		ap = FeaturesUtil.removeDoubleQuotes(ap);
		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage On Registration Current ssid : " + ap);
		String todaysDate = returnCurrentDate();
		final Cursor cursor = NgnApplication.mContext.getContentResolver().query(
				ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null, "wifiUsageDate = ?",
				new String[] { todaysDate + "" }, null);

		try {
			cursor.moveToFirst();

			if (cursor != null && cursor.getCount() > 0) {
				// The stored list plus the new SSID and terminator replaces the whole column.
				registeredAPS = cursor.getString(cursor.getColumnIndex("registeredAPS")) + ap + ":";
				KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update RegisteredAPS  " + registeredAPS);
				KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update RegisteredAPS " + registeredAPS);
				updateWiFiUsageTracker("registeredAPS", 0, registeredAPS, 0);
			} else {
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onRegisteredAP cursor close");
			}
		} catch (Exception e) {
			KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onRegisteredAP cursor close Catch " + e.getMessage());
		} finally {
			KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onRegisteredAP cursor close finally");
			cursor.close();
		}
	}

	/**
	 * Start-up recovery, in this order: RUNNING registrations become CRASH, unfinished calls
	 * become ABNORMAL, then today's usage rows are created if missing, and the registration and
	 * connection timers start for connNetType.
	 */
	public static synchronized void onStartUp(int connNetType) {
		KinLog.i("SmartChat:AnalyticsUtil", "Enter onStartUp");
		handleRegistrationEventsOnStartUp();
		handleCallingOnStartUp();
		handleUsageOnStartUp(connNetType);
	}

    /**
     * Uploads one call row off the UI thread. doInBackground opens a Flurry session, logs the row
     * with the given id and returns that id. It returns null when the row is missing or reading
     * fails. onPostExecute ends the session and, for a non-null id, deletes the row.
     */
    private static class UploadCallEventTask extends AsyncTask<Long, Void, Long> {

        protected Long doInBackground(Long... par) {
            KinLog.i("SmartChat:AnalyticsUtil", "Call: Enter UploadWiFiCallEventTask doInBackground");
            AnalyticsUtil.startFlurrySession();
            // execute is always called with a single id, so only par[0] is read.
            long callEventId = par[0];
            KinLog.i("SmartChat:AnalyticsUtil", new StringBuilder("Call: UploadCallEventTask doInBackground id = ").append(callEventId).toString());
            // The row is fetched again by id, so the upload sends whatever onCallEnd or
            // onCallFailed stored.
            Cursor callCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, null, "_id = ?", new String[]{new StringBuilder(String.valueOf(callEventId)).toString()}, null);
            if (callCursor != null) {
                try {
                    // Only the first matching row is uploaded
                    if (callCursor.getCount() > 0 && callCursor.moveToNext()) {
                        KinLog.i("SmartChat:AnalyticsUtil", "Call: UploadCallEventTask doInBackground Enter While ");
                        long startTime = callCursor.getLong(callCursor.getColumnIndex("start_tm"));
                        long endTime = callCursor.getLong(callCursor.getColumnIndex("end_tm"));
                        int avgJitter = callCursor.getInt(callCursor.getColumnIndex("avgJitter"));
                        int packetLossPercentage = callCursor.getInt(callCursor.getColumnIndex("packetLossPercentage"));
                        int serviceContinuityAttempts = callCursor.getInt(callCursor.getColumnIndex("handlOverAttempts"));
                        String endCause = callCursor.getString(callCursor.getColumnIndex("endCause"));
                        String connectionType = callCursor.getString(callCursor.getColumnIndex("connection_type"));
                        long id = callCursor.getLong(callCursor.getColumnIndex("_id"));
                        // The id becomes the task result, which onPostExecute uses to delete this
                        // exact row.
                        AnalyticsUtil.logCallEvent(new CallingEventModel(startTime, endTime, packetLossPercentage, avgJitter, serviceContinuityAttempts, endCause, id, connectionType));
                        return id;
                    }
                } catch (Exception e) {
                    KinLog.i("SmartChat:AnalyticsUtil", new StringBuilder("Call: onCallUpload CursorClose Catch ").append(e.getMessage()).toString());
                } finally {
                    callCursor.close();
                }
            }
            KinLog.i("SmartChat:AnalyticsUtil", "Call: Return Upload Asynch ");
            return null;
        }

        protected void onPostExecute(Long callEventId) {
            KinLog.i("SmartChat:AnalyticsUtil", "Call: Enter UploadCallingEventTask PostExecute----->" + callEventId);
            AnalyticsUtil.stopFlurrySession();
            // A non-null id means the event was logged, so the row can be removed.
            if (callEventId != null && !callEventId.equals("")) {
                AnalyticsUtil.deleteWiFiCallEvent(callEventId);
            }
        }
    }

    /**
     * Uploads one registration row the same way: doInBackground opens a Flurry session, logs the
     * row and returns its id, or null when it cannot. onPostExecute ends the session and deletes
     * the row for a non-null id.
     */
    private static class UploadRegEventTask extends AsyncTask<Long, Void, Long> {

        protected Long doInBackground(Long... par) {
            KinLog.i("SmartChat:AnalyticsUtil", "Registration: Enter UploadRegEventTask doInBackground");
            AnalyticsUtil.startFlurrySession();
            long regdEventId = par[0];
            KinLog.i("SmartChat:AnalyticsUtil", new StringBuilder("Registration: UploadRegEventTask doInBackground id = ").append(regdEventId).toString());
            Cursor regCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, null, "_id = ?", new String[]{new StringBuilder(String.valueOf(regdEventId)).toString()}, null);
            if (regCursor != null) {
                try {
                    // Only the first matching row is uploaded
                    if (regCursor.getCount() > 0 && regCursor.moveToNext()) {
                        KinLog.i("SmartChat:AnalyticsUtil", "Registration: UploadRegEventTask doInBackground Enter While ");
                        long startTime = regCursor.getLong(regCursor.getColumnIndex("start_tm"));
                        long endTime = regCursor.getLong(regCursor.getColumnIndex("end_tm"));
                        int macroStrength = regCursor.getInt(regCursor.getColumnIndex("macro_strength"));
                        // roaming_status is read as text and handed to RegistrationModel as it is.
                        String isRoaming = regCursor.getString(regCursor.getColumnIndex("roaming_status"));
                        String status = regCursor.getString(regCursor.getColumnIndex("status"));
                        String connectionType = regCursor.getString(regCursor.getColumnIndex("connection_type"));
                        long regId = regCursor.getLong(regCursor.getColumnIndex("_id"));
                        KinLog.i("SmartChat:AnalyticsUtil", new StringBuilder("Registration: Before Creating Model: ").append(status).toString());
                        AnalyticsUtil.logRegEvent(new RegistrationModel(startTime, endTime, macroStrength, isRoaming, status, connectionType, regId));
                        return regId;
                    }
                } catch (Exception e) {
                    KinLog.i("SmartChat:AnalyticsUtil", "Registration: onDeRegistration Upload CursorClose Catch " + e.getMessage());
                } finally {
                    regCursor.close();
                }
            }
            KinLog.i("SmartChat:AnalyticsUtil", "Registration: Return Upload Asynch ");
            return null;
        }

        protected void onPostExecute(Long regdEventId) {
            KinLog.i("SmartChat:AnalyticsUtil", "Registration: Enter UploadRegEventTask PostExecute----->" + regdEventId);
            AnalyticsUtil.stopFlurrySession();
            // Deletes only after a successful log, which is signalled by the non-null id.
            if (regdEventId != null && !regdEventId.equals("")) {
                AnalyticsUtil.deleteRegistrationEvent(regdEventId);
            }
        }
    }

    // Registrations still running at start-up are marked as crashed
    private static void handleRegistrationEventsOnStartUp() {
        Cursor retryCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, null, "status = ?", new String[]{new StringBuilder(String.valueOf(RegistrationModel.Status.RUNNING.toString())).toString()}, null);
        KinLog.i("SmartChat:AnalyticsUtil", "Enter onStartUp For Registration cursor count " + retryCursor.getCount());
        try {
            if (retryCursor != null && retryCursor.getCount() > 0) {
                while (retryCursor.moveToNext()) {
                    ContentValues valueEnd = new ContentValues();
                    valueEnd.put("end_tm", "-1");
                    valueEnd.put("status", "CRASH");
                    // A single update matches every RUNNING row at once, setting end_tm to -1 and
                    // status to CRASH. These rows are later uploaded by
                    // handleRegistrationOnConnectionEstablished.
                    NgnApplication.getContext().getContentResolver().update(ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, valueEnd, "status = ?", new String[]{new StringBuilder(String.valueOf(RegistrationModel.Status.RUNNING.toString())).toString()});
                    KinLog.i("SmartChat:AnalyticsUtil", "onStartUp For Registration cursor count Updated ");
                }
            } else {
                KinLog.v("SmartChat:AnalyticsUtil", "onStartUp Registration Cursor is null");
            }
        } catch (Exception e) {
            KinLog.i("SmartChat:AnalyticsUtil", "onhandleRegistrationEvent StartUp CursorClose Catch " + e.getMessage());
        } finally {
            if (retryCursor != null) {
                KinLog.i("SmartChat:AnalyticsUtil", "Enter onStartUp Registration CursorClose");
                retryCursor.close();
            }
        }
    }

    // Calls left without an end cause at start-up are marked as abnormal
    private static void handleCallingOnStartUp() {
        Cursor cursorWiFiCalling = NgnApplication.getContext().getContentResolver().query(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, null, "endCause = ?", new String[]{""}, null);
        if (cursorWiFiCalling != null) {
            try {
                if (cursorWiFiCalling.getCount() > 0) {
                    // end_tm becomes -1 and endCause becomes ABNORMAL.
                    // handleCallingOnConnectionEstablished uploads only NORMAL rows, so these rows
                    // stay in the table.
                    ContentValues values = new ContentValues();
                    values.put("end_tm", "-1");
                    values.put("endCause", "ABNORMAL");
                    KinLog.i("SmartChat:AnalyticsUtil", "Enter onStartUp WiFiCall Update");
                    NgnApplication.getContext().getContentResolver().update(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, values, "endCause = ?", new String[]{""});
                }
            } catch (Exception e) {
                KinLog.i("SmartChat:AnalyticsUtil", "onHandleWiFiCallingOnStartUp CursorClose Catch" + e.getMessage());
            } finally {
                KinLog.i("SmartChat:AnalyticsUtil", "Enter onStartUp WiFiCalling CursorClose");
                cursorWiFiCalling.close();
            }
        } else {
            KinLog.i("SmartChat:AnalyticsUtil", "onStartUp WiFiCalling Cursor is null");
        }
    }

    /**
     * Both daily rows are inserted before the timers start, because the AP helpers and every later
     * update only touch an existing row for today.
     */
    private static void handleUsageOnStartUp(int connNetType) {
        insertWiFiUsageTracker();
        insertMobileDataUsageTracker();
        onRegistrationCalculateTime(connNetType);
        onConnectedCalculateTime(connNetType);
    }

    /**
     * Runs when a connection comes up. It queues uploads for closed registrations and NORMAL
     * calls, starts the connection timer if Wi-Fi was idle, then uploads finished days. The
     * registration and call uploads still need Wi-Fi enabled at that moment; the daily usage
     * uploads do not check Wi-Fi.
     */
    public static synchronized void onConnectionEstablished(int connNetType) {
        KinLog.i("SmartChat:AnalyticsUtil", "Enter onWiFiEstablished WifiConnected time is " + wifiConnectedTime);
        handleRegistrationOnConnectionEstablished();
        handleCallingOnConnectionEstablished();
        handleUsageOnConnectionEstablished(connNetType);
    }

    private static void handleRegistrationOnConnectionEstablished() {
        Cursor regCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, null, "status = ? OR status = ? OR status = ?", new String[]{new StringBuilder(String.valueOf(RegistrationModel.Status.SUCCESS.toString())).toString(), new StringBuilder(String.valueOf(RegistrationModel.Status.FAILURE.toString())).toString(), new StringBuilder(String.valueOf(RegistrationModel.Status.CRASH.toString())).toString()}, null);
        KinLog.i("SmartChat:AnalyticsUtil", "Enter onWifiEstablished registration--->" + regCursor.getCount());
        if (regCursor != null) {
            try {
                if (regCursor.getCount() > 0) {
                    // Every closed registration row is queued, one task for each row.
                    while (regCursor.moveToNext()) {
                        long regdEventId = regCursor.getLong(regCursor.getColumnIndex("_id"));
                        String status = regCursor.getString(regCursor.getColumnIndex("status"));
                        KinLog.v("SmartChat:AnalyticsUtil", "onWifiEstablished registration Before Upload id =--->" + regdEventId + "----" + status);
                        uploadRegEvent(regdEventId);
                    }
                }
            } catch (Exception e) {
                KinLog.i("SmartChat:AnalyticsUtil", "handleRegistrationOnWiFiEstablished CursorClose Catch " + e.getMessage());
            } finally {
                KinLog.i("SmartChat:AnalyticsUtil", "Enter onWiFiEstablished registration CursorClose");
                regCursor.close();
            }
        }
    }

    private static void handleCallingOnConnectionEstablished() {
        // Only rows whose endCause is NORMAL are uploaded here.
        Cursor wiFiCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, null, "endCause = ?", new String[]{new StringBuilder(String.valueOf(CallingEventModel.EndCause.NORMAL.toString())).toString()}, null);
        KinLog.i("SmartChat:AnalyticsUtil", "Enter onWifiEstablished WiFiCall--->" + wiFiCursor.getCount());
        if (wiFiCursor != null) {
            try {
                if (wiFiCursor.getCount() > 0) {
                    // Rows with other end causes, such as failed or ABNORMAL calls, stay in the
                    // table.
                    while (wiFiCursor.moveToNext()) {
                        long callId = wiFiCursor.getLong(wiFiCursor.getColumnIndex("_id"));
                        String status = wiFiCursor.getString(wiFiCursor.getColumnIndex("endCause"));
                        KinLog.v("SmartChat:AnalyticsUtil", "onWifiEstablished WiFiCall Before Upload id =--->" + callId + "----" + status);
                        uploadCallEvent(callId);
                    }
                }
            } catch (Exception e) {
                KinLog.i("SmartChat:AnalyticsUtil", "handleWiFiCallingOnWiFiEstablished CursorClose Catch " + e.getMessage());
            } finally {
                KinLog.i("SmartChat:AnalyticsUtil", "Enter onWiFiEstablished WiFiCall CursorClose");
                wiFiCursor.close();
            }
        }
    }

    private static void handleUsageOnConnectionEstablished(int connNetType) {
        // The idle check looks at the Wi-Fi timestamp whatever connNetType is, so a mobile timer
        // starts here only while the Wi-Fi timer is idle.
        if (wifiConnectedTime == -1) {
            onConnectedCalculateTime(connNetType);
        } else {
            KinLog.i("SmartChat:AnalyticsUtil", "Enter onWiFiEstablished Already Connected");
        }
        // Both usage uploads run whether or not the timer started, sending every finished day.
        uploadWiFiUsageLog();
        uploadMobileDataUsageLog();
    }

    /**
     * Registers an AnalyticsFlurry provider, built with the app's Flurry key, with a new
     * AnalyticsService. It then sets the Flurry user id and starts a session on the application
     * context. The upload tasks call this at the start of doInBackground and end the session in
     * onPostExecute.
     */
    private static void startFlurrySession() {
        String API_KEY_FLURRY = NgnApplication.getFlurryKey();
        AnalyticsService analyticsService = new AnalyticsService();
        AnalyticsProvider flurry = new AnalyticsFlurry(API_KEY_FLURRY);
        analyticsService.addAnalyticsProvider(flurry);
        Context context = NgnApplication.getContext();
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService("phone");
        // The configured MSISDN value, with DEFAULT_DISCOVER_MSISDN as the fallback.
        String clientId = Engine.getInstance().getConfigurationService().getString("DISCOVER_MSISDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_DISCOVER_MSISDN);
        // Fall back to the subscriber id when no MSISDN is configured
        if (clientId == null) {
            clientId = mTelephonyMgr.getSubscriberId();
        }
        // The user id is set before the session starts; it is the subscriber id when the
        // configured value was null.
        FlurryAgent.setUserId(clientId);
        FlurryAgent.onStartSession(context, API_KEY_FLURRY);
        KinLog.i("SmartChat:AnalyticsUtil", "Started Flurry Session with id " + clientId);
    }

    /**
     * Ends the session begun in startFlurrySession, using the same application context.
     */
    private static void stopFlurrySession() {
        FlurryAgent.onEndSession(NgnApplication.getContext());
        KinLog.i("SmartChat:AnalyticsUtil", "Stoped Flurry Session");
    }

    /**
     * Formats a millisecond count as hours, minutes and seconds. Whole days are subtracted first,
     * so for non-negative input hours stays between 0 and 23.
     */
    public static String getDurationBreakdown(long millis) {
        // For example, 3,723,000 ms has 0 whole days, then 1 hour leaves 123,000 ms, 2 minutes
        // leave 3,000 ms, and 3 seconds remain, giving "1 Hours 2 Minutes 3 Seconds".
        long d = TimeUnit.MILLISECONDS.toDays(millis);
        long rest = millis - TimeUnit.DAYS.toMillis(d);
        long h = TimeUnit.MILLISECONDS.toHours(rest);
        rest = rest - TimeUnit.HOURS.toMillis(h);
        long m = TimeUnit.MILLISECONDS.toMinutes(rest);
        rest = rest - TimeUnit.MINUTES.toMillis(m);
        return new StringBuilder(64).append(h).append(" Hours ").append(m).append(" Minutes ").append(TimeUnit.MILLISECONDS.toSeconds(rest)).append(" Seconds").toString();
    }

    /**
     * Logs each key and value of a parameter map under the given heading, in HashMap iteration
     * order. A null map logs a single line instead.
     */
    private static void printMap(Map<String, String> hm, String msg) {
        if (hm != null) {
            Set<String> s = hm.keySet();
            KinLog.i("SmartChat:AnalyticsUtil", "Final uploads for : " + msg + " = ");
            KinLog.i("SmartChat:AnalyticsUtil", "***************************************************************************** ");
            for (String str : s) {
                KinLog.i("SmartChat:AnalyticsUtil", new StringBuilder(String.valueOf(str)).append(" = ").append(hm.get(str)).toString());
            }
            KinLog.i("SmartChat:AnalyticsUtil", "*****************************************************************************");
            return;
        }
        KinLog.i("SmartChat:AnalyticsUtil", "Hasmaap is null");
    }

    /**
     * Maps the app's connection type code to the label stored in connection_type and used in call
     * event names: 0 Cellular, 1 Wi-Fi, 2 3G, 3 LTE, 4 HSPA, 5 ETHERNET. Any other code skips
     * every branch and returns the initial label.
     */
    private static String getConnectionTypeString(int connectionType) {
        String presentConnectionType = "";
        if (connectionType == 0) {
            presentConnectionType = "Cellular";
        } else if (connectionType == 1) {
            presentConnectionType = "Wi-Fi";
        } else if (connectionType == 2) {
            presentConnectionType = "3G";
        } else if (connectionType == 3) {
            presentConnectionType = "LTE";
        } else if (connectionType == 4) {
            presentConnectionType = "HSPA";
        } else if (connectionType == 5) {
            presentConnectionType = "ETHERNET";
        }
        return presentConnectionType;
    }
}
