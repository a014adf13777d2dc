package com.selnevan.ello.analytics;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.CallLog;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.provider.ProviderConstants;
import com.selnevan.ello.ui.util.FeaturesUtil;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that keep per-day usage counters in the app's WiFi and mobile data usage tables,
 * one row per date from returnCurrentDate. Every update here targets an existing row for today,
 * and none creates one.
 */
public class AnalyticsUtil {

	private static String connectedAPS = "";
	private static String registeredAPS = "";

	private static int totalWiFiMMSMO = 0;
	private static int totalWiFiMMSMT = 0;
	private static int totalMobileMMSMO = 0;
	private static int totalMobileMMSMT = 0;
	private static int totalCellularMMSMO = 0;
	private static int totalCellularMMSMT = 0;

	private static long cellularCallConnectedTime = -1;

	/**
	 * MO selects the _MO column and any other value selects the _MT column. Values are compared by
	 * name.
	 */
	public static enum EventType {
		MO, MT;
	}

	/**
	 * Counts one MMS of the given direction for today. Failures after the query are logged and
	 * swallowed, so the caller is not told whether the count was stored.
	 */
	public static void onMMSEvent(EventType type, int connNetType) {
		KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalWiFiMMS ");

		String todaysDate = returnCurrentDate();
		// connNetType picks the table and columns. 0 bumps the cellular_mms columns of today's
		// WiFi usage row, 1 bumps the wifi_mms columns of that row, and 2, 3 or 4 bump the
		// mobile_mms columns of today's mobile data row. Any other value records nothing.
		if (connNetType == 0) {
			final Cursor cursor = NgnApplication.mContext.getContentResolver().query(
					ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null, "wifiUsageDate = ?",
					new String[] { todaysDate + "" }, null);

			try {
				cursor.moveToFirst();

				if (cursor != null && cursor.getCount() > 0) {
					// This is a read-increment-write on today's row: the stored count is read,
					// raised by one and written back. If no row exists for today, the event is
					// dropped rather than inserted.
					if (type.toString().equals(EventType.MO.toString())) {
						totalCellularMMSMO = cursor.getInt(cursor.getColumnIndex("cellular_mms_num_MO"));
						totalCellularMMSMO++;
						KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalCellularMMS_MO "
								+ totalCellularMMSMO);
						// Numeric columns pass the new count and a null string. Text columns, as
						// in onConnectedAP, pass 0 and the new string.
						updateWiFiUsageTracker("cellular_mms_num_MO", totalCellularMMSMO, null, 0);
						// The static counter only carries the value into the update. It is reset
						// so it holds no total between events.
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
	 * Same update as onMMSEvent with connNetType 0, always against the cellular_mms columns.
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
	 * Sums call log entries in a time window into four string entries: MO from outgoing calls and
	 * MT from incoming calls, each with a count and a summed DURATION. A new map is always
	 * returned, never null.
	 */
	public static Map<String, String> getCallDetails(Context ctx, long beg, long end) {

		Map<String, String> cellularCallDetailsMap = new HashMap<String, String>();

		Cursor c = null;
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
			// A negative end selects every call after beg. Otherwise BETWEEN includes both beg and
			// end. Both bounds are compared with the call log DATE column, which holds
			// milliseconds since the epoch.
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
						// cellularCallConnectedTime is reset here and is afterwards only logged in
						// this method.
						cellularCallConnectedTime = 0;
						while (c.moveToNext()) {
							// let's print the call log
							phNumber = c.getString(number);
							String callDir = c.getString(type);
							callDate = c.getString(date);
							callDayTime = new java.sql.Date(Long.valueOf(callDate));
							sDuration = c.getString(duraion);

							int dirCode = Integer.parseInt(callDir);

							if (logtype > 0) {
								c.getInt(logtype);
							}

							// Rows are counted only when getLogTypeIndex returned a negative
							// index. With any other index the loop still runs, but every total
							// stays 0. Missed calls are never counted.
							if (logtype < 0 && dirCode != CallLog.Calls.MISSED_TYPE) {
								if (dirCode == CallLog.Calls.INCOMING_TYPE) {
									KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage: CallLogType = Voice-Incoming");

									numcalls = numcalls + 1;
									numCallsIncoming = numCallsIncoming + 1;
									long lDuration = 0;
									// A duration that does not parse adds 0, but the call itself
									// is still counted.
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

							// Call types other than missed, incoming and outgoing add only to
							// numcalls and the overall duration, so they never reach the returned
							// map.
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

							// The map is rewritten after every row, so when the loop ends it holds
							// the running totals. Example: outgoing durations "30" and "45" plus
							// one incoming "12" give MO "2", MINUTES_MO "75", MT "1" and
							// MINUTES_MT "12".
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
			// If the query or a row fails, the map keeps whatever the last completed row wrote, or
			// stays empty if no row was reached. The error is only logged.
			KinLog.e("SmartChat:AnalyticsUtil", "WiFiUsageLog Catch : " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}

		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage getCallDetails return numcalls =" + numcalls);
		return cellularCallDetailsMap;
	}

	public static void onConnectedAP() {
		KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage before Update ConnectedAPS " + connectedAPS);
		WifiManager mWifiManager = (WifiManager) NgnApplication.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = mWifiManager.getConnectionInfo();
		String ap = info.getSSID();
		// getSSID wraps names that decode as UTF-8 in double quotes, so the quotes are stripped
		// before the name is stored.
		ap = FeaturesUtil.removeDoubleQuotes(ap);
		KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage On Connected Current ssid : " + ap);
		String todaysDate = returnCurrentDate();
		final Cursor cursor = NgnApplication.mContext.getContentResolver().query(
				ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null, "wifiUsageDate = ?",
				new String[] { todaysDate + "" }, null);

		try {
			cursor.moveToFirst();

			if (cursor != null && cursor.getCount() > 0) {
				// The SSID is appended with a trailing ":" each time, with no check for
				// duplicates. Example: stored "home:" plus a connection to "cafe" stores
				// "home:cafe:", and reconnecting to "home" gives "home:cafe:home:".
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
				// Same append rule as connectedAPS, kept in the registeredAPS column.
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
	 * The class lock serialises concurrent onStartUp calls only. The other static methods here are
	 * not synchronized and can still run alongside it.
	 */
	public static synchronized void onStartUp(int connNetType) {
		KinLog.i("SmartChat:AnalyticsUtil", "Enter onStartUp");
		handleRegistrationEventsOnStartUp();
		handleCallingOnStartUp();
		handleUsageOnStartUp(connNetType);
	}
}
