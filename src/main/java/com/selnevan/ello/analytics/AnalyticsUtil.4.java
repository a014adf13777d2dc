package com.selnevan.ello.analytics;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.flurry.android.FlurryAgent;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.provider.ProviderConstants;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers that keep one usage row per day, keyed by the string from returnCurrentDate, and
 * report those rows to Flurry. Every lookup, insert, update and delete matches on that exact
 * string.
 */
public class AnalyticsUtil {

	// Default values for a freshly inserted MobileDataUsageTracker row
	private static long default_TotalMobileConnectedTime = 0L;
	private static long default_Total3GRegistrationTime = 0L;
	private static long default_TotalLTERegistrationTime = 0L;
	private static long default_TotalHSPARegistrationTime = 0L;
	private static long default_TotalMobileCallMintuesMO = 0L;
	private static long default_TotalMobileCallMintuesMT = 0L;
	private static int default_TotalMobileCallsMO = 0;
	private static int default_TotalMobileCallsMT = 0;
	private static int default_TotalMobileSMSMO = 0;
	private static int default_TotalMobileSMSMT = 0;
	private static int default_TotalMobileMMSMO = 0;
	private static int default_TotalMobileMMSMT = 0;
	private static int totalWiFiMMSMO = 0;
	private static int totalWiFiMMSMT = 0;
	private static int totalCellularMMSMO = 0;
	private static int totalCellularMMSMT = 0;


	/**
	 * Reports one day's Wi-Fi tracker row, together with cellular call figures for the same day,
	 * as three Flurry events. The wifi cursor must already be positioned on a row. savedDate must
	 * be in the format convertDateStringToMilliSeconds parses, because it sets the call window and
	 * is also sent as the date field.
	 */
	private static void uploadTodaysWiFiUsage(String savedDate, Cursor wifi){

		String todaysDate = AnalyticsUtil.returnCurrentDate();
		KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage uploadWiFiUsage today's date = "+todaysDate);
		long beginTime = AnalyticsUtil.convertDateStringToMilliSeconds(savedDate);
		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage uploadWiFiUsage  check today's date "+savedDate+"--InMilli-- "+beginTime);
		// The call window is a fixed 24 hours from the start of savedDate. For example, a begin
		// time of 1000 gives an end time of 86401000.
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

		// getColumnIndex returns -1 for a missing column, so every column named here must exist in
		// the tracker table.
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
		// String.split never returns an empty array, so an empty column still counts as one AP.
		// For example, "a:b:a" gives 2 unique APs and "" gives 1. A null column throws
		// NullPointerException here.
		List<String> connectedAPList = Arrays.asList(connectedAPS.split(":"));
		List<String> registeredAPList = Arrays.asList(registeredAPS.split(":"));
		Set<String> uniqueRegisteredList = new HashSet<String>(registeredAPList);
		Set<String> uniqueConnectedList = new HashSet<String>(connectedAPList);
		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage Unique registered AP count: "+uniqueRegisteredList.size());
		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage Unique connected AP count: "+uniqueConnectedList.size());


		// Cellular figures exclude the Wi-Fi calls
		int totalCellCallsMOFinal = Integer.parseInt(totalCellCallsMO) - totalWiFiCallsMO;
		// The cellular total is scaled by 1000 before the Wi-Fi total is subtracted, so after
		// scaling both must be in the same unit. For example, 120 from the map becomes 120000, and
		// taking away 30000 from the row leaves 90000. If the Wi-Fi figure is larger, the result
		// goes negative.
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
		String FLURRY_EVENT_NAME_WIFI = "WiFi_Network_Usage_" + operatorCode;
		String FLURRY_EVENT_NAME_CALLS = "WiFiNCell_Calls_Usage_" + operatorCode;
		String FLURRY_EVENT_MESSAGES_NAME = "WiFi_Message_Usage_" + operatorCode;

		// The analytics key is appended only when a non-empty key is configured. With operator "X"
		// and key "K", the Wi-Fi event becomes "WiFi_Network_Usage_X_K"; without a key it stays
		// "WiFi_Network_Usage_X".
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
	private static  void deleteWiFiUsageAnalyticsTracker(){

		// Only rows whose wifiUsageDate equals today's string are removed. Rows for other dates
		// stay.
		String todaysDate = AnalyticsUtil.returnCurrentDate();
		//SEARCH QUERY on Column 
		Cursor cWifiUsage  = NgnApplication.mContext.getContentResolver()
				.query(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null,"wifiUsageDate = ?",
						new String[]{todaysDate+""},null );

		try {

			// Delete only when the query returned a cursor
			if(cWifiUsage!=null){

				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage Enter deleteWiFiUsageEvent--->"+todaysDate);
				// Runs whenever the query returned a cursor, even an empty one. In that case
				// delete matches nothing and reports 0 rows.
				int row = NgnApplication.getContext().getContentResolver().delete(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, "wifiUsageDate = ?",
						new String[]{todaysDate+""});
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

		// Stays 0 when a row for today already exists or when the insert fails. A non-zero result
		// therefore means a new row was created.
		long tackerID=0;

		KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage Insert Row ");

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
				// If insert returns null or a URI whose last segment is not a number, the
				// exception is caught below and 0 is returned.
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

		// The date is read at call time. After midnight no row matches until
		// insertMobileDataUsageTracker has created the new day's row; until then updates only log
		// "Not Found".
		String todaysDate = AnalyticsUtil.returnCurrentDate();
		//SEARCH QUERY on Column 
		Cursor cMobileUsage  = NgnApplication.mContext.getContentResolver().query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null,"mobileUsageDate = ?",
				new String[]{todaysDate+""},null );

		try {

			//Check if a row with today's date is already there in MobileDataUsage Tracker
			if(cMobileUsage!=null && cMobileUsage.getCount() >0){

				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage update row with todays Date for Column "+columnName);
				ContentValues vals = new ContentValues();

				// Switching on a null columnName throws NullPointerException, which the catch
				// below logs. An unrecognised name adds nothing to vals.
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

				// Only rows dated today change; rows for earlier dates are left as they are.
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




}
