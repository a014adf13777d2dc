package com.selnevan.ello.analytics;
import android.content.ContentValues;
import android.database.Cursor;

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
 * Static helpers that keep per-day usage counters in the WiFiUsageAnalyticsTracker provider table,
 * keyed by the wifiUsageDate column, and send finished days to Flurry.
 */
public class AnalyticsUtil {

	private static String connectedAPS = "";
	private static String registeredAPS = "";

	/*********************************************************************
	 * START OF WIFIUSAGEANALYTICS METHODS
	 ********************************************************************/

	private static int totalWiFiCallsMO = 0;
	private static int totalWiFiCallsMT = 0;
	private static int totalWiFiSMSMO = 0;
	private static int totalWiFiSMSMT = 0;
	private static int totalWiFiMMSMO = 0;
	private static int totalWiFiMMSMT = 0;
	private static int totalCellularMMSMO = 0;
	private static int totalCellularMMSMT = 0;

	/**
	 * Writes one counter into today's row. Only the argument matching the column's type is used:
	 * integerValue for counts, longValue for the time totals, stringValue for the AP lists. The
	 * other two are ignored.
	 */
	private static void updateWiFiUsageTracker(String column,
			int integerValue, String stringValue, long longValue) {

		String todaysDate = returnCurrentDate();

		// This looks up today's row only to check that it exists. If it is missing, nothing is
		// inserted and the value is dropped after a log line.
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

				// The value is stored as given, so callers pass the new total rather than an
				// increment.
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

				// An unknown column leaves cv empty. The update below still runs with it.
				default:
					KinLog.i("SmartChat:AnalyticsUtil",
							"WiFiUsage Updated WiFiUsageTracker Default Case");

				}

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

		KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage Enter uploadWiFiUsage 1");
		String todaysDate = returnCurrentDate();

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

				// Any exception in one row, such as a parse failure, ends the whole loop. Later
				// rows are then not sent in this call.
				while (cursor.moveToNext()) {

					long beginTime, endTime;
					String savedWiFiUsageDate = cursor.getString(cursor
							.getColumnIndex("wifiUsageDate"));

					// Today's row is skipped because updateWiFiUsageTracker keeps writing into it
					// until the date changes.
					if (savedWiFiUsageDate.equals(todaysDate)) {

						KinLog.i("SmartChat:AnalyticsUtil",
								"WiFiUsage uploadWiFiUsage today's date = "
										+ todaysDate);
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

					beginTime = lRegTime;
					// The call-log window covers the full day from the stored date onward. For
					// example, beginTime 0 gives endTime 86,400,000.
					endTime = beginTime + TimeUnit.HOURS.toMillis(24);

					KinLog.d("SmartChat:AnalyticsUtil",
							"WiFiUsage uploadWiFiUsage  beginTIme " + beginTime
									+ "--EndTime-- " + endTime);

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

					// Split on ':' and put into a set so a repeated AP counts once. For example,
					// "a:b:a" gives a size of 2.
					List<String> connectedAPList = Arrays.asList(connectedAPString
							.split(":"));
					List<String> registeredAPList = Arrays.asList(registeredAPString
							.split(":"));

					Set<String> registeredAP = new HashSet<String>(
							registeredAPList);
					Set<String> connectedAP = new HashSet<String>(connectedAPList);

					// Cellular figures are the call-log totals minus the Wi-Fi ones. For example,
					// 5 outgoing calls with 2 over Wi-Fi report 3. Integer.parseInt throws on a
					// null or non-numeric value, and the outer catch ends the loop.
					int netCallMO = Integer.parseInt(cellCallMO) - wifiCallsMO;
					// The call-log figure is multiplied by 1000 before the stored Wi-Fi time is
					// subtracted. For example, "120" with wifiCallTimeMO 30000 gives 90000.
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

					// If no operator is configured, the literal default is used as the event-name
					// suffix.
					String operator = Engine.getInstance()
							.getConfigurationService()
							.getString("OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
									"Kineto");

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
					String AnalyticsKey = configService.getString(NgnConfigurationEntry.ANALYTICS_KEY, null);

					String eventName;
					String eventNameCallsUsage;
					String eventNameMessageUsage;

					// The analytics key is appended to event names only when one is set. Otherwise
					// the names end with the operator alone.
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

					// Flurry logging is switched on again for every row before the three events
					// are sent.
					FlurryAgent.setLogEnabled(true);
					FlurryAgent.setLogLevel(KinLog.VERBOSE);

					printMap(wifi_params, "WiFiUsage");
					// Each day produces three separate events: network, calls and messages. Each
					// one carries its own date parameter.
					FlurryAgent.logEvent(eventName, wifi_params);

					printMap(call_params, "CallsUsage");
					FlurryAgent.logEvent(eventNameCallsUsage, call_params);

					printMap(message_params, "MessageUsage");
					FlurryAgent.logEvent(eventNameMessageUsage, message_params);

					KinLog.i("SmartChat:AnalyticsUtil",
							"WiFiUsage Upload Complete " + eventName);

					// This runs only after all three events for this row have been logged. An
					// exception earlier in the iteration skips it.
					deleteWiFiUsageAnalyticsTracker();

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

			// The cursor is closed on every path, including when the loop stops because of an
			// exception.
			if (cursor != null)
				cursor.close();
		}

	}

}
