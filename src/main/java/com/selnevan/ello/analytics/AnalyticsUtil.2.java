package com.selnevan.ello.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.flurry.android.FlurryAgent;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.provider.ProviderConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsUtil {

    private static long wifiRegistrationTime;
    private static long default_TotalWifiConnectedTime = 0;
    private static long default_TotalWiFiRegistrationTime = 0;
    private static long default_TotalWiFiCallMintuesMO = 0;
    private static long default_TotalWiFiCallMintuesMT = 0;
    private static int default_TotalWiFiCallsMO = 0;
    private static int default_TotalWiFiCallsMT = 0;
    private static long default_TotalCellularCallMinutesMO = 0;
    private static int default_TotalCellularCallsMO = 0;
    private static long default_TotalCellularCallMinutesMT = 0;
    private static int default_TotalCellularCallsMT = 0;
    private static int default_TotalWiFiSMSMO = 0;
    private static int default_TotalWiFiSMSMT = 0;
    private static int default_TotalWiFiMMSMO = 0;
    private static int default_TotalWiFiMMSMT = 0;
    private static int default_TotalCellularMMSMO = 0;
    private static int default_TotalCellularMMSMT = 0;
    private static String default_ConnectedAPS = "";
    private static String default_RegisteredAPS = "";
    private static long wifiConnectedTime = -1;
    private static long mobileConnectedTime = -1;
    private static long mobile3GRegistrationTime = -1;
    private static long mobileLTERegistrationTime = -1;
    private static long mobileHSPARegistrationTime = -1;
    /**
     * Built when the class is first loaded, so the application context must already be available
     * by then. Request code 0 and flags 0 mean every call to setNewDayEventAlarm cancels and
     * re-arms this same PendingIntent.
     */
    private static final PendingIntent newDayEventAlarm = PendingIntent.getBroadcast(NgnApplication.getContext(), 0,
            AnalyticsUtil.wifiUsageNewDayAnalyticsIntent, 0);

    public enum EventType {
        MO,
        MT
    }

    /**
     * Closes the analytics row for callEventId, uploads it, then updates the per-direction
     * counters. If there is no row, or the row already has an endCause, the row is left as it is.
     * A null cursor returns before onCallDisconnected runs.
     */
    public static void onCallEnd(long callEventId, String endCause,
                                 int packetLossPercentage, int avgJitter, EventType type,
                                 int connNetType) throws UnknownWifiCallIDException {

        KinLog.i("SmartChat:AnalyticsUtil", "Call: Enter onCallEnd()--->" + callEventId);

        long timestamp = NgnMsrpUtil.getCurrentTimeMillis();
        ContentResolver mContentResolver = NgnApplication.getContext()
                .getContentResolver();

        Cursor cursor = mContentResolver.query(
                ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, null,
                "_id = ?", new String[] { ""
                + callEventId }, null);

        if (cursor == null) {
            return;
        }

        try {
            if (cursor.getCount() <= 0) {
                KinLog.i("SmartChat:AnalyticsUtil", "Call: CallEnd cursor is 0");
                throw new UnknownWifiCallIDException(
                        "Can't find row with given id");
            }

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
            values.put("packetLossPercentage",
                    String.valueOf(packetLossPercentage));
            values.put("avgJitter", String
                    .valueOf(avgJitter));
            values.put("endCause", endCause.toString());

            /* connection type of the network the call ended on */
            String connectionType = getConnectionTypeString(connNetType);

            values.put("connection_type", connectionType);

            // On a HANDOVER end, the stored count goes up by one, and a null stored value counts
            // as 0 (stored "2" becomes "3", null becomes "1"). For any other end cause, the column
            // is written as "0".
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
            // The column names must match the provider's spelling exactly, including
            // "handlOverAttempts".
            values.put("handlOverAttempts",
                    String.valueOf(handoverAttempts_count));

            KinLog.i("SmartChat:AnalyticsUtil", "Call: Before Updated onCallEnd");

            int numberOfRowsUpdated = mContentResolver.update(
                    ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, values,
                    "_id = ?",
                    new String[] { "" + callEventId });

            KinLog.i("SmartChat:AnalyticsUtil", "Call: Updated onCallEnd");

            // Only a single-row update triggers an upload. onCallDisconnected below still runs
            // whatever the update count is.
            if (numberOfRowsUpdated == 1) {

                uploadCallEvent(callEventId);
            }

            onCallDisconnected(type, connNetType);

        } catch (Exception e) {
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
     * Adds one to the stored handover attempts of the call row. A null stored value is treated as
     * 0, so the first failure writes "1" and a stored "4" becomes "5". If no row matches, nothing
     * is written.
     */
    public static void onWiFiCallHandOverFailed(long wifiCallEventId)
            throws UnknownWifiCallIDException {

        ContentResolver mContentResolver = NgnApplication.getContext()
                .getContentResolver();

        int handoverAttemptsCount = 0;

        Cursor cursor = mContentResolver.query(
                ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, null,
                "_id = ?", new String[] { ""
                + wifiCallEventId }, null);

        if (cursor == null) {
            return;
        }

        try {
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
     * Upload is started from here only after onCallEnd has updated exactly one row.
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

    private static void deleteWiFiCallEvent(long callEventId) {

        KinLog.i("SmartChat:AnalyticsUtil", "Call: Enter deleteCallEvent--->" + callEventId);

        ContentResolver mContentResolver = NgnApplication.getContext()
                .getContentResolver();

        int deletedRows = mContentResolver.delete(
                ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, "_id = ?",
                new String[] { "" + callEventId });
        KinLog.i("SmartChat:AnalyticsUtil", "Exit deleteCallEvent number of rows Deleted "
                + deletedRows);
    }

    /**
     * Sends one call event to Flurry. If the configured analytics key is non-empty, the event name
     * is connectionType + "Call_" + operator + "_" + key. For example, "WiFi", an operator "Op"
     * and key "K" give "WiFiCall_Op_K". With an empty key the name ends at the operator.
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

        // If no operator id is configured, a fixed default name is used, so the event name always
        // has an operator part.
        String operatorEventName = Engine.getInstance().getConfigurationService().getString(
                "OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "Acmetel");

        parameters.put("startTime", startTime);
        parameters.put("endTime", endTime);
        parameters.put("avgJitter", String.valueOf(model.avgJitter));
        parameters.put("packetLossPercentage", String.valueOf(model
                .packetLossPercentage));

        parameters.put("handOverAttemptsCount", String.valueOf(model
                .handOverAttempts));
        // String.valueOf turns a null endCause into the text "null" rather than omitting the
        // parameter.
        parameters.put("endCause", String.valueOf(model.endCause));

        // connectionType goes in as it is and can be null.
        parameters.put("connectionType", model.connectionType);

        INgnConfigurationService configurationService = NgnEngine.getInstance()
                .getConfigurationService();
        String analyticKey = configurationService.getString(
                NgnConfigurationEntry.ANALYTICS_KEY,
                NgnConfigurationEntry.DEFAULT_ANALYTICS_KEY);

        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogLevel(KinLog.VERBOSE);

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

    public static void setNewDayEventAlarm() {

        KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage Set New Day Event Analytics Alarm");

        Context context = NgnApplication.getContext();
        Calendar cal = getDesiredTimeToday();

        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancelling first leaves at most one schedule for this PendingIntent, however often this
        // is called.
        mAlarmManager.cancel(newDayEventAlarm);
        // The trigger time is today's midnight, which has already passed, so AlarmManager fires at
        // once and then repeats about every INTERVAL_DAY. On newer platforms repeating alarms are
        // inexact.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, newDayEventAlarm);
        KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage New Day Alarm Set");
    }

    /**
     * Returns midnight at the start of the current day in the default time zone. HOUR is the
     * 12-hour field, so AM_PM must also be set to AM; without it, a call made in the afternoon
     * gives noon (15:42 becomes 12:00, not 00:00).
     */
    public static Calendar getDesiredTimeToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.AM_PM, Calendar.AM);

        KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage getDesiredTimeToday " + cal);
        return cal;
    }

    /**
     * The order matters. Open connected and registration periods are totalled first, then the
     * day's rows are written, and only then are the start times moved to now. Resetting earlier
     * would drop the time since the last reset.
     */
    public static void onNewDayEvent() {

        KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onNewDayEvent Called Upload");

        int connNetType = NgnNetworkService.getNetworkTypeConnect();
        onDeregistrationCalculateTime(connNetType);
        onDisconnectedCalculateTime(connNetType);
        insertWiFiUsageTracker();
        insertMobileDataUsageTracker();
        resetConnectedAndRegistrationTime(connNetType);
    }

    /**
     * Every start time is set to now, whatever the value of connNetType. Each field reads the
     * clock separately, so the values can differ by a few milliseconds.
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
     * Parses the same "dd MMM yyyy" form that returnCurrentDate produces, using the default
     * locale's month names. Text that does not parse gives 0 rather than an exception.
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
     * Matches "logtype" in any letter case and returns its index. It returns -1 when no column
     * matches, so callers must check before reading.
     */
    private static int getLogTypeIndex(Cursor cursor) {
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
     * This string is the key for wifiUsageDate rows. Changing the pattern or locale would stop
     * existing rows from matching today's date.
     */
    public static String returnCurrentDate() {

        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy");
        Calendar todayCal = get1200AMTodayCal();
        String todayDate = df.format(todayCal.getTime());
        KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage Todays Date " + todayDate);
        return todayDate;
    }

    /**
     * Keeps at most one usage row per date. It returns 0 if today's row already exists or the
     * insert fails, and otherwise returns the new row id taken from the last segment of the
     * inserted Uri.
     */
    private static long insertWiFiUsageTracker() {

        KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage Insert Row ");

        String todaysDate = returnCurrentDate();

        long id = 0;

        ContentResolver mContentResolver = NgnApplication.mContext.getContentResolver();

        Cursor cursor = mContentResolver.query(
                ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null,
                "wifiUsageDate = ?",
                new String[] { "" + todaysDate }, null);

        try {

            // A null cursor is not treated as an existing row, so the insert is still attempted.
            if (cursor != null && cursor.getCount() > 0) {
                KinLog
                        .i("SmartChat:AnalyticsUtil",
                                "WiFiUsage with current Date Already Exists");
                return id;
            }

            ContentValues values = new ContentValues();

            // A new day's row starts with every counter at zero and empty access point lists. The
            // totals are filled in later by updates keyed on this date.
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

            Uri insertUri = NgnApplication.getContext().getContentResolver().insert(
                    ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, values);
            // Any failure here, including a null Uri or a non-numeric segment, is caught below and
            // leaves the returned id at 0.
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

}
