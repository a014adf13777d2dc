package com.selnevan.ello.analytics;
import android.database.Cursor;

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
 * Tracks per-network connection time in static fields, folds each finished interval into a per-day
 * row in the content provider, and uploads completed days as Flurry events.
 */
public class AnalyticsUtil {
	/**
	 * This field has no initializer, so it starts at 0 rather than the -1 used by the fields
	 * below.
	 */
	private static long wifiRegistrationTime;
	private static long totalWifiConnectedTime = 0;
	private static long totalMobileConnectedTime = 0;
	private static long total3GRegistrationTime = 0;
	private static long totalHSPARegistrationTime = 0;
	private static long totalLTERegistrationTime = 0;

	private static int totalMobileCallsMO = 0;
	private static int totalMobileCallsMT = 0;
	private static long totalMobileCallMinutesMO = 0;
	private static long totalMobileCallMinutesMT = 0;

	private static int totalMobileSMSMO = 0;
	private static int totalMobileSMSMT = 0;

	private static int totalMobileMMSMO = 0;
	private static int totalMobileMMSMT = 0;

	// network types: 1 = Wi-Fi, 2 = 3G, 3 = LTE, 4 = HSPA
	private static long wifiConnectedTime = -1;
	/**
	 * A value of -1 means no connection interval is open for that network type. Disconnect
	 * handling skips its update while the value is still -1.
	 */
	private static long mobileConnectedTime = -1;
	private static long mobile3GRegistrationTime = -1;
	private static long mobileLTERegistrationTime = -1;
	private static long mobileHSPARegistrationTime = -1;

	/**
	 * Reports every stored day except today, because today's row is still being accumulated. Each
	 * past row produces three events: network time, calls and messages. Any exception stops the
	 * walk over the remaining rows, is logged, and the cursor is still closed.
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
					// A row with a null date would throw here, and the outer catch would end the
					// whole upload.
					if (savedDate.equals(todaysDate)) {
						KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage uploadMobileDataUsage today's date = " + todaysDate);
					}
					else {
						KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage uploadMobileDataUsage for Not today's date ");
						long totalMobileDataConnectedTime = 0L;
						// These locals shadow the static fields of the same names, so reading a
						// row here never changes the static totals.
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


						// Durations are sent as text from getDurationBreakdown. Counts are sent as
						// plain decimal strings.
						String convertedTotalMobileConnectedTime = getDurationBreakdown(totalMobileDataConnectedTime);
						String convertedTotal3GRegistrationTime = getDurationBreakdown(total3GRegistrationTime);
						String convertedTotalLTERegistrationTime = getDurationBreakdown(totalLTERegistrationTime);
						String convertedTotalHSPARegistrationTime = getDurationBreakdown(totalHSPARegistrationTime);

						String convertedTotalMobileCallMinutesMO = getDurationBreakdown(totalMobileCallMinutesMO);
						String convertedTotalMobileCallMinutesMT = getDurationBreakdown(totalMobileCallMinutesMT);

						// When no operator id is configured, the default literal is used, so event
						// names are never built from null.
						operatorCode = Engine.getInstance().getConfigurationService().getString(
								"OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "Kineto");
						
						parametersWiFiUsage.put("MobileDataNetwork mobileConnectedTimeTot", convertedTotalMobileConnectedTime);
						parametersWiFiUsage.put("MobileDataNetwork 3GregistrationTimeTot", convertedTotal3GRegistrationTime);
						parametersWiFiUsage.put("MobileDataNetwork LTEregistrationTimeTot", convertedTotalLTERegistrationTime);
						parametersWiFiUsage.put("MobileDataNetwork HSPAregistrationTimeTot", convertedTotalHSPARegistrationTime);
						// Each event carries the row's own date, not today's date, so past days
						// stay distinguishable.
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
						// Event names depend on whether an analytics key is set. With no key, the
						// name is prefix_operator, for example "MobileDataCalls_X". With key K it
						// is prefix_operator_K. The network event changes its prefix from
						// MobileDataNetwork to MobileDataUsage in the keyed form.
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
						// This runs after each uploaded row. It removes only rows whose date
						// equals today's date.
						deleteMobileDataUsageAnalyticsTracker();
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
	 * Deletes the tracker rows stamped with today's date. The delete runs only when the preceding
	 * query returned a cursor. A failed delete is logged and otherwise ignored.
	 */
	private static void deleteMobileDataUsageAnalyticsTracker() {
		String todaysDate = null;
		todaysDate = returnCurrentDate();
				Cursor cursor = NgnApplication.mContext
						.getContentResolver()
						.query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null,
								"mobileUsageDate = ?",
								new String[] { todaysDate+"" }, null);
		try {
			if (cursor != null) {
				try {
					KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage Enter deleteMobileUsageEventFor--->" + todaysDate);
					int requestsDeleted = NgnApplication.getContext()
							.getContentResolver()
							.delete(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI,
									"mobileUsageDate = ?",
									new String[] { todaysDate+"" });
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
	 * Records the start of a connection interval. Type 1 also calls onConnectedAP. Types 2, 3 and
	 * 4 overwrite the same mobile stamp, and any other value is ignored.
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
	 * Adds the time since the matching connect to today's row: Wi-Fi (type 1) or mobile (types 2,
	 * 3, 4). Other types are ignored. Exceptions are logged and swallowed, and the cursor is
	 * always closed.
	 */
	public static void onDisconnectedCalculateTime(int connNetType) {
		if (connNetType == 1) {
			if (wifiConnectedTime != -1) {
				long currentTime = NgnMsrpUtil.getCurrentTimeMillis();
				// The duration is the raw difference of two getCurrentTimeMillis readings. For
				// example, a connection at 1,000,000 and a disconnect at 1,600,000 add 600,000 to
				// today's stored total.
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
					// When no row exists for today, the interval is logged and then dropped. This
					// method does not create the row.
					if (cursor != null && cursor.getCount() > 0) {

						// The new total is the stored total for today plus this interval. The
						// static field only carries the value into the update and is reset to 0
						// afterwards, so nothing carries over between calls.
						totalWifiConnectedTime = cursor
								.getLong(cursor
										.getColumnIndex("wifiConnectedTimeTotal"));
						KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage totalWiFiConnectedTime From DB " + totalWifiConnectedTime);
						totalWifiConnectedTime = totalWifiConnectedTime + duration;
						KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalWiFiConnectedTime " + totalWifiConnectedTime);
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

				// The interval is closed even if the update threw, so a repeated disconnect cannot
				// add the same time twice.
				wifiConnectedTime = -1;
			}
			else {
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiDisconnected = " + -1);
			}
		}
		else if ((connNetType == 2)
				|| (connNetType == 3) || (connNetType == 4))  {
			// Types 2, 3 and 4 share the single mobileConnectedTime stamp. A disconnect on any
			// mobile type closes the interval opened by any mobile type, and the elapsed time goes
			// into one mobile total.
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
	 * Stamps the registration time separately for each type: 1 Wi-Fi, 2 3G, 3 LTE and 4 HSPA.
	 * Unlike connect handling, the mobile types do not share a stamp.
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
}
