package com.selnevan.ello.analytics;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.impl.AnalyticsFlurry;
import com.selnevan.ello.analytics.impl.AnalyticsProvider;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.provider.ProviderConstants;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Reads call and registration analytics rows from the content provider, uploads them to Flurry in
 * background tasks, and deletes each row once it is uploaded. It also marks rows that were still
 * open at start-up.
 */
public class AnalyticsUtil {
    /**
     * -1 means no connected time has been taken yet; handleUsageOnConnectionEstablished tests for
     * this value.
     */
    private static long wifiConnectedTime = -1;


    public static enum EventType {
        MO,
        MT
    }

    /**
     * Loads one call row by id, sends it to Flurry and returns that id. It returns null when no
     * row is read or reading throws, so onPostExecute deletes nothing and the row stays for the
     * next upload pass.
     */
    private static class UploadCallEventTask extends AsyncTask<Long, Void, Long> {

        protected Long doInBackground(Long... par) {
            KinLog.i("SmartChat:AnalyticsUtil", "Call: Enter UploadWiFiCallEventTask doInBackground");
            AnalyticsUtil.startFlurrySession();
            // Only the first id is used, so each task uploads a single row.
            long callEventId = par[0];
            KinLog.i("SmartChat:AnalyticsUtil", new StringBuilder("Call: UploadCallEventTask doInBackground id = ").append(callEventId).toString());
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
                        // Returning inside the try still runs the finally, so the cursor is closed
                        // on success as well.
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

        /**
         * Runs on the UI thread after doInBackground. The Flurry session started there is always
         * ended here, even when nothing was uploaded. The row is deleted only after a successful
         * read and log.
         */
        protected void onPostExecute(Long callEventId) {
            KinLog.i("SmartChat:AnalyticsUtil", "Call: Enter UploadCallingEventTask PostExecute----->" + callEventId);
            AnalyticsUtil.stopFlurrySession();
            if (callEventId != null && !callEventId.equals("")) {
                AnalyticsUtil.deleteWiFiCallEvent(callEventId);
            }
        }
    }

    /**
     * Same flow as UploadCallEventTask, for registration rows. A non-null result means the row was
     * logged and can be deleted.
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

        /**
         * Always ends the Flurry session; deletes only when a registration id came back.
         */
        protected void onPostExecute(Long regdEventId) {
            KinLog.i("SmartChat:AnalyticsUtil", "Registration: Enter UploadRegEventTask PostExecute----->" + regdEventId);
            AnalyticsUtil.stopFlurrySession();
            if (regdEventId != null && !regdEventId.equals("")) {
                AnalyticsUtil.deleteRegistrationEvent(regdEventId);
            }
        }
    }

    // Registrations still running at start-up are marked as crashed
    private static void handleRegistrationEventsOnStartUp() {
        // Registration rows still RUNNING at start-up are set to CRASH. That brings them into the
        // SUCCESS/FAILURE/CRASH query used when a connection is established.
        Cursor retryCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, null, "status = ?", new String[]{new StringBuilder(String.valueOf(RegistrationModel.Status.RUNNING.toString())).toString()}, null);
        KinLog.i("SmartChat:AnalyticsUtil", "Enter onStartUp For Registration cursor count " + retryCursor.getCount());
        try {
            if (retryCursor != null && retryCursor.getCount() > 0) {
                while (retryCursor.moveToNext()) {
                    ContentValues valueEnd = new ContentValues();
                    // An end time of -1 marks an end that was never recorded.
                    valueEnd.put("end_tm", "-1");
                    valueEnd.put("status", "CRASH");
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
        // An empty end cause marks a call that never finished.
        Cursor cursorWiFiCalling = NgnApplication.getContext().getContentResolver().query(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, null, "endCause = ?", new String[]{""}, null);
        if (cursorWiFiCalling != null) {
            try {
                // The cursor is only used to check for matches; one update then rewrites every
                // call row with an empty end cause.
                if (cursorWiFiCalling.getCount() > 0) {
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

    private static void handleUsageOnStartUp(int connNetType) {
        insertWiFiUsageTracker();
        insertMobileDataUsageTracker();
        onRegistrationCalculateTime(connNetType);
        onConnectedCalculateTime(connNetType);
    }

    /**
     * Synchronized on the class, so overlapping connection callbacks run these steps one at a
     * time. The order is registrations, then calls, then usage. Each row upload runs as its own
     * AsyncTask, so this method does not wait for the uploads.
     */
    public static synchronized void onConnectionEstablished(int connNetType) {
        KinLog.i("SmartChat:AnalyticsUtil", "Enter onWiFiEstablished WifiConnected time is " + wifiConnectedTime);
        handleRegistrationOnConnectionEstablished();
        handleCallingOnConnectionEstablished();
        handleUsageOnConnectionEstablished(connNetType);
    }

    private static void handleRegistrationOnConnectionEstablished() {
        // Only finished registrations are selected: SUCCESS, FAILURE, and CRASH rows set at
        // start-up. RUNNING rows are left until they end.
        Cursor regCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.RegistrationAnalyticsTracker.CONTENT_URI, null, "status = ? OR status = ? OR status = ?", new String[]{new StringBuilder(String.valueOf(RegistrationModel.Status.SUCCESS.toString())).toString(), new StringBuilder(String.valueOf(RegistrationModel.Status.FAILURE.toString())).toString(), new StringBuilder(String.valueOf(RegistrationModel.Status.CRASH.toString())).toString()}, null);
        KinLog.i("SmartChat:AnalyticsUtil", "Enter onWifiEstablished registration--->" + regCursor.getCount());
        if (regCursor != null) {
            try {
                if (regCursor.getCount() > 0) {
                    while (regCursor.moveToNext()) {
                        long regdEventId = regCursor.getLong(regCursor.getColumnIndex("_id"));
                        String status = regCursor.getString(regCursor.getColumnIndex("status"));
                        KinLog.v("SmartChat:AnalyticsUtil", "onWifiEstablished registration Before Upload id =--->" + regdEventId + "----" + status);
                        // This only queues the upload; the row is deleted later, in
                        // UploadRegEventTask.onPostExecute.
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
        // Only calls whose end cause is NORMAL are selected here, so rows marked ABNORMAL at
        // start-up are not sent by this method.
        Cursor wiFiCursor = NgnApplication.getContext().getContentResolver().query(ProviderConstants.CallsAnalyticsTracker.CONTENT_URI, null, "endCause = ?", new String[]{new StringBuilder(String.valueOf(CallingEventModel.EndCause.NORMAL.toString())).toString()}, null);
        KinLog.i("SmartChat:AnalyticsUtil", "Enter onWifiEstablished WiFiCall--->" + wiFiCursor.getCount());
        if (wiFiCursor != null) {
            try {
                if (wiFiCursor.getCount() > 0) {
                    while (wiFiCursor.moveToNext()) {
                        long callId = wiFiCursor.getLong(wiFiCursor.getColumnIndex("_id"));
                        String status = wiFiCursor.getString(wiFiCursor.getColumnIndex("endCause"));
                        KinLog.v("SmartChat:AnalyticsUtil", "onWifiEstablished WiFiCall Before Upload id =--->" + callId + "----" + status);
                        // This queues an upload per row; deletion happens after the upload in
                        // onPostExecute.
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
        // The connected time is calculated only while it is unset, so a repeated connection event
        // does not restart it.
        if (wifiConnectedTime == -1) {
            onConnectedCalculateTime(connNetType);
        } else {
            KinLog.i("SmartChat:AnalyticsUtil", "Enter onWiFiEstablished Already Connected");
        }
        // Usage logs are uploaded on every connection event, whether or not the time was just
        // calculated.
        uploadWiFiUsageLog();
        uploadMobileDataUsageLog();
    }

    /**
     * Builds a new AnalyticsService with a Flurry provider on each call. The Flurry user id is the
     * configured MSISDN, or the subscriber id when that is null.
     */
    private static void startFlurrySession() {
        String API_KEY_FLURRY = NgnApplication.getFlurryKey();
        AnalyticsService analyticsService = new AnalyticsService();
        AnalyticsProvider flurry = new AnalyticsFlurry(API_KEY_FLURRY);
        analyticsService.addAnalyticsProvider(flurry);
        Context context = NgnApplication.getContext();
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService("phone");
        String clientId = Engine.getInstance().getConfigurationService().getString("DISCOVER_MSISDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_DISCOVER_MSISDN);
        // Fall back to the subscriber id when no MSISDN is configured
        if (clientId == null) {
            clientId = mTelephonyMgr.getSubscriberId();
        }
        // The user id is set before the session starts, so the session carries it.
        FlurryAgent.setUserId(clientId);
        FlurryAgent.onStartSession(context, API_KEY_FLURRY);
        KinLog.i("SmartChat:AnalyticsUtil", "Started Flurry Session with id " + clientId);
    }

    private static void stopFlurrySession() {
        FlurryAgent.onEndSession(NgnApplication.getContext());
        KinLog.i("SmartChat:AnalyticsUtil", "Stoped Flurry Session");
    }

    /**
     * Formats a duration as hours, minutes and whole seconds. Days are subtracted first, so the
     * hours stay between 0 and 23. For example, 3,723,500 ms gives "1 Hours 2 Minutes 3 Seconds",
     * and the 500 ms remainder is truncated.
     */
    public static String getDurationBreakdown(long millis) {
        long d = TimeUnit.MILLISECONDS.toDays(millis);
        long rest = millis - TimeUnit.DAYS.toMillis(d);
        long h = TimeUnit.MILLISECONDS.toHours(rest);
        rest = rest - TimeUnit.HOURS.toMillis(h);
        long m = TimeUnit.MILLISECONDS.toMinutes(rest);
        rest = rest - TimeUnit.MINUTES.toMillis(m);
        return new StringBuilder(64).append(h).append(" Hours ").append(m).append(" Minutes ").append(TimeUnit.MILLISECONDS.toSeconds(rest)).append(" Seconds").toString();
    }

    /**
     * Logs each key and value between separator lines. A null map logs one message instead.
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
     * Maps the codes 0 to 5 to display names. Any other code returns an empty string.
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
