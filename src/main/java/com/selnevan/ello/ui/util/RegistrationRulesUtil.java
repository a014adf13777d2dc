/*
 * Decides when the app registers or deregisters its SIP services and which feature sets it asks
 * for, reacting to Wi-Fi, cellular, messaging and timer events that arrive as static callbacks.
 * Most event handlers lead into startRoveIn, onAvgRSSIRoveIn or roveOut. startRoveIn and several
 * others first ask applyRegistrationRules for a status, go ahead only on STATUS_READY_TO_REGISTER,
 * and otherwise publish that status through setCurrentRegStatus. Class-wide static state ties
 * these paths together: the nested feature-tag flags, the flags for the RSSI polling, hysteresis
 * and SOC alarms, a five-slot circular RSSI buffer read by getAvgRssi, and the current
 * RegistrationStatus. The lower part builds the PANI header from coverage data, a capped cache, a
 * location encoded as a bit string, or a configured default.
 */
package com.selnevan.ello.ui.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ICarrierRules;
import com.selnevan.ello.activation.ConfigurationPullOnVersion;
import com.selnevan.ello.activation.KinetoPhoneStateListener;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.RegistrationModel;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnLocationService;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.services.impl.NgnNetworkService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * NewApi lint warnings are suppressed for the whole class, so calls to platform APIs newer than
 * the minimum level are not flagged anywhere in it.
 */
@SuppressLint("NewApi")
public class RegistrationRulesUtil {
    /**
     * Supported REg status reasons/Cases to be handled
     */
    public static enum RegistrationStatus {
        /**
         * Values reach registrationStatus only through setCurrentRegStatus. While IP calling is
         * enabled, that method maps REGISTERED, DEREGISTERED_WIFI_NOT_CONNECTED,
         * NOT_REGISTERED_FORBIDDEN, NOT_REGISTERED_CS_CALL_ACTIVE and CONNECTING to the
         * *_WIFI_OR_LTE values at the end of this list. applyRegistrationRules returns
         * STATUS_READY_TO_REGISTER as a go-ahead, and several callers publish its result only when
         * it is something else.
         */
        STATUS_WIFI_CALLING_NOT_ENABLED,
        STATUS_APP_NOT_DEFAULT,
        STATUS_NOT_REGISTERED_CS_CALL_ACTIVE, // Cellular Call is active, Not registered...
        STATUS_NOT_REGISTERED, // App Not Registered with phys caps
        STATUS_REGISTERED, // App is Registered
        STATUS_NOT_REGISTERED_FORBIDDEN, // App Registered on Phy Caps but forbidden
        STATUS_NOT_REGISTERED_MSG_PROCESSING, //SOC Timer running
        STATUS_CONNECTING, // Hysterisis timer is running
        STATUS_NOT_REGISTERED_WEAK_RSSI, // RSSI below rove out threshold
        STATUS_NOT_REGISTERED_AP_NOT_ENABLED,
        STATUS_DEREGISTERED_WIFI_NOT_CONNECTED,
        STATUS_DEREGISTERED_WIFI_NOT_ENABLED,
        STATUS_CELLULAR_FIRST_NEEDED, // Cellular First rule in Engg menu
        STATUS_NOT_ACTIVATED, // Service Activation not done
        STATUS_READY_TO_REGISTER, //Ready to Register
        STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE, // App Not Registered and there is no valid transport
        STATUS_CONNECTING_WIFI_OR_LTE, // Hysterisis timer is running (IP calling)
        STATUS_REGISTERED_WIFI_OR_LTE, //App Registered (IP calling)
        STATUS_NOT_REGISTERED_FORBIDDEN_WIFI_OR_LTE, // Forbidden (IP calling)
        STATUS_NOT_REGISTERED_CS_CALL_ACTIVE_WIFI_OR_LTE, // Cellular CS call Active (IP calling)
        STATUS_NOT_REGISTERED_WIFI_OR_LTE, // App Not Registered (IP calling)
    }

    /**
     * Holds the most recent task started by RegistrationTask. Each call replaces it with a new
     * instance, because an AsyncTask instance can be executed only once.
     */
    protected static RoveinTask roveinTask; /* Async task for rove in*/

    /**
     * RoveInTask checks internet connectivity in a background thread and returns an error code, if any.
     * On success the app roves out and then roves in again.
     **/

    public static class RoveinTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs on the AsyncTask background thread, so the connectivity probe in
            // isInternetConnectivity stays off the main thread. Only the ICT_FAILED and
            // ICT_CAPTIVE_PORTAL results map to error codes; onPostExecute branches on exactly
            // these two values.
            KinLog.i(TAG, "RoveinTask doInBackground for Registering: ");
            ServiceActivationUtil.ICTState mICTState;
            mICTState = ServiceActivationUtil.isInternetConnectivity(NgnApplication.getContext());
            if (mICTState == ServiceActivationUtil.ICTState.ICT_FAILED) {
                return ERROR_ICT_FAILED;
            } else if (mICTState == ServiceActivationUtil.ICTState.ICT_CAPTIVE_PORTAL) {
                return ERROR_ICT_CAPTIVE_PORTAL;
            }
            // Null means the probe reported neither error, and onPostExecute then takes the
            // rove-out and rove-in branch.
            return null;
        }

        /** Do Rove in because the service activation is now complete.
         * Before that, we need to rove out.
         **/

        @Override
        protected void onPostExecute(Integer result) {
            KinLog.i(TAG, "Enter RoveinTask onPostExecute");
            // The Integer values are compared by reference. This matches because doInBackground
            // returns the very ERROR_ICT_* constant objects, and a null result matches neither, so
            // it counts as success.
            if (result == ERROR_ICT_FAILED || result == ERROR_ICT_CAPTIVE_PORTAL) {
                NgnSipService.MySipCallback.setAlarmTimerForRegRetry();
            } else {
                // The order matters: any current MMTEL registration is taken down by roveOut
                // first, then the pending registration retry alarm is cancelled, and only then
                // does roveInSerActEnabled start the new registration.
                roveOut();
                NgnSipService.MySipCallback.stopAlarmTimerRegRetry();
                ConfigurationPullOnVersion.getConfigurationPullOnVersionInst().roveInSerActEnabled();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Each execution records one Wi-Fi RSSI sample in the circular buffer, recomputes the average
     * and then acts on it. During an AV session it checks the handout threshold. Otherwise it
     * handles default-SMS-app changes and compares the average with the rove-in and rove-out
     * thresholds. Everything after the sampling is skipped while
     * NgnSipService.bRegRetryAlarmRunning is true. All calls it makes, including roveOut and
     * setCurrentRegStatus, run on the background thread.
     */
    public static class UpdateRssiTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Used only when onDefaultMessagingDisabled is called. The rest of the task uses
         * NgnApplication.getContext().
         */
        Context taskContext;
        /**
         * The context is stored only for the default-messaging handler. The task does nothing
         * until execute() is called, as UpdateRssiTaskMethod does.
         */
        public UpdateRssiTask(Context context) {
            taskContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {

            /* Compute the rssi average and check if we need to rove in or not */
            // Get WifiManager
            int iRSSI;
            // With no WifiManager or no connection info, constRSSIValue (-199) is stored as the
            // sample. This is also the buffer's fill value, so a missing reading pulls the average
            // down in the same way an unwritten slot does.
            WifiManager wifiService = (WifiManager) NgnApplication.getContext().getSystemService(Context.WIFI_SERVICE);
            if(wifiService != null && wifiService.getConnectionInfo() !=null)
            {
                KinLog.d(TAG, "Wi-Fi available: " + wifiService.isWifiEnabled()+ " wifi state: " + wifiService.getWifiState());
                iRSSI = wifiService.getConnectionInfo().getRssi();
            }
            else
            {
                KinLog.d(TAG, "Wi-Fi not available");
                iRSSI = constRSSIValue;
            }
            KinLog.d(TAG, "iRSSI : " + iRSSI + " rssiIndex : " + rssiIndex);
            int avgRSSI;
            // The buffer write, the index wrap, the average and the sample count run under the
            // class lock. runRSSITimer, stopRSSIPollingTimer and the static synchronized
            // startRoveIn use the same monitor, so a resetIndices call cannot interleave with a
            // half-finished update.
            synchronized (RegistrationRulesUtil.class) {
            rssiReading[rssiIndex] = iRSSI;
            rssiIndex++;
            // The index wraps after slot 4 back to 0, so the buffer always holds the last five
            // samples, or -199 in any slot not written since the last reset.
            if (rssiIndex >= RSSI_SAMPLE_COUNT)
                rssiIndex = 0;

            // Example: readings -60, -62, -61, -199, -199 sum to -581, and getAvgRssi returns -116
            // because integer division truncates toward zero. The average reflects the real signal
            // only after five samples have been written.
            avgRSSI = getAvgRssi();
            avgRSSICnt++;

            // Outside an AV session, polling stops itself on the sixth sample: avgRSSICnt runs 1
            // to 6 and the test is greater than 5, unless the rove-in branch below cancelled
            // polling earlier. During a session the count keeps growing and polling continues.
            // Unlike stopRSSIPollingTimer, this stop keeps the old readings in the buffer.
            if (!AVChat.isActiveSession() && avgRSSICnt > RSSI_SAMPLE_COUNT)
            {
                //Stop RSSI Polling
                KinLog.d(TAG, "Stopping RSSI Polling as avgRSSIcnt > " + RSSI_SAMPLE_COUNT);
                Context context = NgnApplication.getContext();
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(mRSSIPollingAlarm);
                avgRSSICnt = 0;
                isRSSIPollingTimerRunning = false;
            }
            }

            // While the registration retry alarm is pending, the sample is stored but no rove or
            // handout decision is taken.
            if (!NgnSipService.bRegRetryAlarmRunning)
            {

                //Create status bar notification
                if(notification != null && mNotificationManager !=null)
                {
                    // The status-bar line changes only at VERBOSE log level and only on a
                    // connected Wi-Fi network. At any other level the RSSI notification is
                    // cancelled on every sample.
                    if (KinLog.get_loglevel() == KinLog.VERBOSE) {
                        ConnectivityManager conMan = (ConnectivityManager)
                                NgnApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo netInfo = conMan.getActiveNetworkInfo();

                        if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            NetworkInfo.DetailedState detailedState = netInfo.getDetailedState();
                            KinLog.d(TAG, "updateRssi : detailedState : " + detailedState);
                            if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
                                if (KinetoPhoneStateListener.getRoamingState()) {
                                    // The Wi-Fi figure is the five-sample average and the cellular
                                    // figure is the listener's current value. (R) is shown when
                                    // getRoamingState reports roaming and (H) otherwise.
                                    notification.setContentTitle("RSSI VAL W: " + Integer.toString(avgRSSI) + " C: " + KinetoPhoneStateListener.getCellularRSSI() + " (R)");
                                } else {
                                    notification.setContentTitle("RSSI VAL W: " + Integer.toString(avgRSSI) + " C: " + KinetoPhoneStateListener.getCellularRSSI() + " (H)");
                                }
                                mNotificationManager.notify(NOTIFY_RSSI_POLLING, notification.getNotification());
                            }
                        }
                    } else {
                        cancelNotification();
                    }
                }
                // During an active AV session the average is tested against the handout threshold
                // instead of the rove thresholds, so this task never roves in or out in the middle
                // of a session.
                if (AVChat.isActiveSession())
                {
                    // Below the handout threshold, isHandoutThresholdReach is latched. The
                    // automatic-handout broadcast goes out only when the configured HANDOUT_STATUS
                    // equals AVChat.HANDOUT_AUTOMATIC; for any other value the latch is the only
                    // change.
                    if(avgRSSI < Engine.getInstance().getConfigurationService().getInt("THRESHOLD_HANDOUT_WIFI_RSSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_THRESHOLD_HANDOUT_WIFI_RSSI))
                    {
                        //Check for HO Status
                        int hoStatus = Engine.getInstance().getConfigurationService().getInt("HANDOUT_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_HANDOUT_STATUS);
                        KinLog.d(TAG, "Handout status set as automatic hostatus: "+ hoStatus);
                        isHandoutThresholdReach = true;
                        if(hoStatus == AVChat.HANDOUT_AUTOMATIC) {
                            KinLog.d(TAG, "Handout status set as automatic");
                            //Send Handout trigger to AVChat receiver to trigger handout automatically
                            Intent intent = new Intent("com.selnevan.ello.TRIGGER_HANDOUT_AUTOMATIC");
                            NgnApplication.getContext().sendBroadcast(intent);
                        }
                    } else {
                        KinLog.d(TAG, "Wifi is above threshold level " + isHandoutThresholdReach);
                        // Enable Screen selectors
                        if(isHandoutThresholdReach) {
                            // After the signal recovers from a dip, the mute and hold display
                            // flags of the session are cleared. The active session id is tried
                            // first, then the held call's id. The latch is then reset, so this
                            // runs once per dip.
                            long sessionID = NgnAVSession.getActiveSessionId();
                            // A session id of 0 is treated here as no session. When both ids are
                            // 0, no session is touched, but the latch is still cleared.
                            if (sessionID == 0L) {
                                sessionID = AVChat.getHoldCallSessionId();
                            }
                            KinLog.d(TAG, "SessionID for session: "+sessionID);
                            if(sessionID != 0L)
                            {
                                NgnAVSession avSession = NgnAVSession.getSession(sessionID);
                                avSession.isMuteDisplay = false;
                                avSession.isHoldDisplay = false;
                            }
                            isHandoutThresholdReach = false;
                        }
                    }

                } else {
                    // Outside a session the handout latch is cleared, so the next session starts
                    // without a stale dip.
                    isHandoutThresholdReach = false;
                    KinLog.i(TAG, "update RSSI checking default app status");
                    // A default-SMS-app change is handled on every sample, before any rove
                    // decision, in addition to the same check in OnRssiChanged.
                    if (UIUtils.hasDefaultStatusSmsAppChanged()) {
                        if(UIUtils.isDefaultSmsApp()) {
                            onDefaultMessagingEnabled();
                        } else {
                            onDefaultMessagingDisabled(taskContext);
                        }
                    }
                    // At or above the rove-in threshold, polling is cancelled and its counters
                    // cleared under the class lock. onAvgRSSIRoveIn then decides whether and how
                    // to register.
                    if(avgRSSI >= getRoveInThreshold()) {
                        KinLog.d(TAG, "Stopping RSSI Polling as we are roving in");
                        Context context = NgnApplication.getContext();
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        synchronized (RegistrationRulesUtil.class) {
                        alarmManager.cancel(mRSSIPollingAlarm);
                        avgRSSICnt = 0;
                        isRSSIPollingTimerRunning = false;
                        }
                        onAvgRSSIRoveIn();
                    }  else if(wifiService != null && wifiService.isWifiEnabled() && wifiService.getWifiState() == WifiManager.WIFI_STATE_ENABLED) { //When we have valid wifi ie.. above check is failing
                        if(avgRSSI < getRoveOutThreshold()) {
                            // Weak RSSI: rove out
                            if (NgnSipService.isAppRegistered) {
                                // roveOut is called only while the app reports a registration.
                                // roveOut itself acts only when MMTEL is registered, but it still
                                // republishes the rule-based status.
                                roveOut();
                            }
                            // The weak-RSSI status is published only when Wi-Fi calling is enabled
                            // and getCurrentWifiAPStatus is true. Otherwise only a log line is
                            // written, and the status set by roveOut stays.
                            if(FeaturesUtil.isWiFiCallingEnabled(NgnApplication.getContext()) && FeaturesUtil.getCurrentWifiAPStatus(NgnApplication.getContext()))
                            {
                                setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_WEAK_RSSI);
                            } else {
                                KinLog.i(TAG, "Week RSSI signal, setting registration status as STATUS_NOT_REGISTERED_WEAK_RSSI");
                            }
                        }
                    } else { // When we do not have wifi
                        //Need to rove out if it actually roved in
                        if (NgnSipService.isAppRegistered) {
                            roveOut();
                        }
                        // Without usable Wi-Fi the rule engine picks the status.
                        // STATUS_READY_TO_REGISTER is not published, so in that case the previous
                        // status stays.
                        RegistrationStatus regstat = applyRegistrationRules();
                        if (regstat != RegistrationStatus.STATUS_READY_TO_REGISTER) {
                            setCurrentRegStatus(regstat);
                        }
                        KinLog.i(TAG, "Not connected to WiFi, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
                    }
                }
            }
            else
            {
                KinLog.d(TAG, "Returning because bRegRetryAlarmRunning is true");
            }

            return null;
        }
    }

    /**
     * Shared by the notify call in UpdateRssiTask and the cancel in cancelNotification, so the
     * status line is always posted and removed under the same id.
     */
    public static final int NOTIFY_RSSI_POLLING = 1111; /* Notification ID for W-RSSI Polling */
    /**
     * Toast ids are passed to showToastForRegFeat, which shows them only at VERBOSE log level,
     * through AppLibIntf.mAppInstance.displayToast.
     */
    public static final int TOAST_ROVE_IN = 101;
    public static final int TOAST_ROVE_OUT = 102;
    public static final int TOAST_HYSTERESIS_EXPIRY = 103;
    public static final int TOAST_CELLULAR_CALL_DISCONNECT = 104;
    public static final int TOAST_WIFI_CALL_DISCONNECT = 105;
    public static final int TOAST_WIFI_CALL_DISCONNECT_WITH_SMSRO = 106;
    public static final int TOAST_DEFAULT_APP_ENABLED = 107;
    public static final int TOAST_DEFAULT_APP_DISABLED = 108;
    public static final int TOAST_NOTIFY_SHORTEND = 109;
    public static final int TOAST_NOTIFY_DEACTIVATE = 110;
    public static final int TOAST_RP_ERROR = 111;
    public static final int TOAST_WIFI_ESTABLISHED = 112;
    public static final int TOAST_WIFI_LOST = 113;
    public static final int TOAST_SKIP_WIFI_REGISTRATION = 114;
    public static final int TOAST_NO_CELLULAR_SERVICE = 115;
    public static final int TOAST_CANNOT_ADD_CALL = 116;
    public static final int TOAST_CONFERNECE_FAILED = 117;
    /**
     * Set by startAlarmForHysteresisTimer and cleared by onHysteresisTimerExpiry and
     * stopAlarmForHysteresisTimer. While it is true, applyRegistrationRules yields
     * STATUS_CONNECTING (when no earlier rule matches) and OnRssiChanged starts no rove-in.
     */
    public static boolean isRSSIHysterisisTimerRunning = false;
    /**
     * Shared by the SOC, MMS-download and MMI rove-out timers, which all arm the one
     * mAlarmSocExpiry alarm. While it is true, the rove-in paths stop with
     * STATUS_NOT_REGISTERED_MSG_PROCESSING.
     */
    public static boolean isSocTimerRunning = false;
    /**
     * Read and cleared only in updateRegistrationStatus, where it selects the deregistration
     * analytics event for an unregistered app.
     */
    public static boolean isHandover = false;
    /**
     * Set by onWiFiLost right after it sends the deregistration analytics for the lost Wi-Fi.
     */
    public static boolean isAnalyticsSentAlready = false;
    /**
     * The buffer length used by every loop over rssiReading. The array initializer lists exactly
     * five entries, so changing this value also means changing that literal.
     */
    public static final int RSSI_SAMPLE_COUNT = 5; /* CONSTANT to store number of samples to be taken for computing average rssi*/
    /**
     * In milliseconds. runRSSITimer uses it both as the delay before the first sample and as the
     * repeat interval of a wall-clock wakeup alarm.
     */
    public static int ALARM_TIMER_RSSI_POLLING = 2000; /* Variable to save RSSI Polling timer */
    public static int ALARM_TIMER_MESSAGING = 30000; /* Variable to save Messaging timer */
    /**
     * Cap on paniCacheList. addPani2Cache drops the oldest entry whenever an add takes the list
     * past this size.
     */
    public static int MAX_PANI_CACHE = 20;
    /**
     * Written only inside blocks synchronized on the class. startRoveIn returns early when it is
     * true and the network type is 1.
     */
    public static boolean isRSSIPollingTimerRunning = false; /* Boolean variable to save whether the RSSI polling timer is running or not */
    /**
     * Wall-clock start of the first register or deregister triggered since the last status update;
     * 0 means none is pending. Most triggers set it only when it is 0. updateRegistrationStatus
     * logs the elapsed time and resets it to 0.
     */
    private static long startTimeForRegisterOrDeregister = 0;
    private static final String TAG = "SmartChat:RegistrationRulesUtil";
    static boolean needRSSIPolling;
    static boolean isNotifyExpiryTimerRunning;
    static boolean isRCSOnly;
    private static TelephonyManager mTelephonyManager;
    /**
     * Elapsed-realtime deadline of the shared SOC alarm. The three timer starters compare a new
     * duration with the time still left before it.
     */
    private static long socTriggerTime;

    /**
     * Returned by RoveinTask.doInBackground and compared by reference in onPostExecute, so these
     * constants must be the objects that are returned.
     */
    public static final Integer ERROR_ICT_FAILED = 1;
    public static final Integer ERROR_ICT_CAPTIVE_PORTAL = 2;

    /**
     * Intent to be used by
     * 1) Hysterisis timer, Send REGISTER in retry logic,
     * 2) Notify expiry timer.
     * 3) Soc expiry timer
     */
    static Intent hysteresisRegRetryIntent = new Intent("com.selnevan.ello.ALARM_HYSTERESIS_TIMER");
    /**
     * The three registration PendingIntents share request code 0 but have different actions. The
     * system therefore treats them as distinct, and cancelling one leaves the others armed.
     */
    private static final PendingIntent mAlarmHysteresisRegRetry = PendingIntent.getBroadcast(NgnApplication.getContext(),
            0, hysteresisRegRetryIntent, 0);

    static Intent notifyExpiryIntent = new Intent("com.selnevan.ello.ALARM_NOTIFY_EXPIRY_TIMER");
    private static final PendingIntent mAlarmNotifyExpiry = PendingIntent.getBroadcast(NgnApplication.getContext(),
            0, notifyExpiryIntent, 0);

    static Intent socExpiryIntent = new Intent("com.selnevan.ello.ALARM_SOC_TIMER");
    /**
     * The single alarm behind the SOC, MMS-download and MMI rove-out timers. Arming any of them
     * cancels and replaces whichever was pending, and socTimerExpiry is the shared handler path.
     */
    private static final PendingIntent mAlarmSocExpiry = PendingIntent.getBroadcast(NgnApplication.getContext(),
            0, socExpiryIntent, 0);

    /*RSSI Polling changes*/
    public static int[] rssiReading = {-199,-199,-199,-199,-199}; /* Data sturucture  to hold valid five rssi value*/

    /**
     * Next slot of rssiReading to write, always 0 to 4. The five readings start at -199, and
     * resetIndices puts them back to -199 together with this index and avgRSSICnt.
     */
    public static int rssiIndex = 0;  /* Index variable to maintain circular queue */

    /**
     * Counts samples since polling last started. UpdateRssiTask stops polling after the sixth
     * sample when no AV session is active, and every cancel path resets it to 0.
     */
    public static int avgRSSICnt = 0; /*Variable to store avg rssi count */

    private static Intent mRSSIPollingIntent = new Intent("com.selnevan.ello.ALARM_RSSI_POLLING");
    /**
     * Repeating polling alarm armed by runRSSITimer and cancelled by stopRSSIPollingTimer, by the
     * rove-in branch of UpdateRssiTask and by the sample-count stop.
     */
    private static final PendingIntent mRSSIPollingAlarm = PendingIntent.getBroadcast(NgnApplication.getContext(),
            0, mRSSIPollingIntent, 0);

    /**
     * The last task started by UpdateRssiTaskMethod. Older instances are not cancelled when it is
     * replaced.
     */
    public static UpdateRssiTask updateRssiTask;

    /**
     * Last Wi-Fi state seen by onWiFiEstablish and onWiFiLost. onActivationCompleted and
     * onAppReStart also set it true on a connected Wi-Fi network. It filters repeated events, so
     * each handler acts only when the state changes.
     */
    private static boolean mWiFiState = false;

    //Define a Status Notification
    private static NotificationManager mNotificationManager = null;
    /**
     * Builder for the RSSI status line. UpdateRssiTask updates the line only when both this and
     * mNotificationManager are non-null.
     */
    private static NotificationCompat.Builder notification = null;
    /**
     * Latched when the average falls below the handout threshold during a session. It is cleared
     * once the signal recovers during the session, or on any sample taken with no active session.
     */
    private static boolean isHandoutThresholdReach = false;
    public static boolean isterminateEllo = false;
    /**
     * Sample stored when no Wi-Fi connection info is available. It equals the buffer's fill value.
     */
    public static int constRSSIValue = -199; /*Value to be used when WIFI scans is not available*/

    /**
     * Passed unchanged as the network-type argument to the analytics calls in onWiFiLost.
     */
    public static int ratType = 1;

    /**
     * While true, reattemptRegistration, onAvgRSSIRoveIn and onMobileDataConnectionEstablished do
     * not register. onConfigPullStarted sets it and onConfiguPullEnded clears it.
     */
    public static boolean configPullRunning = false; // Variable to store whether configuration app pull is in progress or not
    /**
     * Returned by AnalyticsUtil.onRegistration when MMTEL registers, and passed back to
     * onDeRegistrationEvent when the registration ends.
     */
    public static long regAnalytics_timestamp = 0l;
    // Flag needed when we send deregister followed by terminate
    private static boolean waitOnRoveOutForTerminate = false;

    /* mmi Command changes */
    public static String mmiNumber = null;
    /**
     * Set together with mmiNumber by onMMICommandProcessingStarted and consumed once in
     * routeCallOverCellular.
     */
    private static boolean isRetryUssdOverCellular = false;
    /**
     * True when the last deactivated notify arrived while AV sessions existed, so no unregister
     * was done for it.
     */
    private static boolean notifyDeactivatedRecvdDuringCall = false;

    /*SMSRO Needed to notify any SMS ROVE OUT*/
    public static boolean isSmsRo = false;
    /**
     * isSmsRo and isMmsRo record an SMS or MMS rove-out that had to wait for a Wi-Fi or home-line
     * call. onWiFiCallEnd carries out the postponed work under pull-back.
     */
    public static boolean isMmsRo = false;

    public static boolean isTonePlayed = false;
    /**
     * Latches the result of SendSMSMessage.forceLocationUpdate, so startCSProcedure runs it at
     * most once until updateRegResFeatureTags clears the latch for a registration requested with
     * MMTEL.
     */
    public static boolean isCSProcedureDone = false;
    public static long CURRENT_REGISTRATION_EVENT_ID = 0;
    public static long CURRENT_WiFiCall_EVENT_ID = 0;

    /**
     * All feature-tag flags are static members of their classes, so these two instances carry no
     * state of their own.
     */
    FeatureTagTypeForRegReq featureTagTypeRegRequest;
    FeatureTagTypeForRegRes featureTagTypeRegRes;

    /**
     * Feature tags the network accepted. updateRegResFeatureTags fills them from the contact
     * header, or updateRegResWithRegReq copies them from the request. isRegResWithMmtell is the
     * flag most rove decisions test.
     */
    public static class FeatureTagTypeForRegRes {
        public static boolean isRegResWithMmtell = false;
        public static boolean isRegResWithChat = false;
        public static boolean isRegResWithIpCall = false;
        public static boolean isRegResWithWiFiSms = false;
        public static boolean isRegResWithGroupChat = false;
    }

    /**
     * Feature tags included in the outgoing REGISTER. resetRegReqFeatureTags clears them, and
     * roveOut, onWiFiLost and onNotifyDeactivated drop the MMTEL one under pull-back.
     */
    public static class FeatureTagTypeForRegReq {
        public static boolean isRegReqWithMmtell = false;
        public static boolean isRegReqWithChat = false;
        public static boolean isRegReqWithIpCall = false;
        public static boolean isRegReqWithWiFiSms = false;
        public static boolean isRegReqWithGroupChat = false;
    }

    /**
     * A snapshot of the services to request, built by getWifiCaps or
     * getRegReqCellularRCSFeatureTags and passed to INgnSipService.register. Unlike the tag
     * classes, its fields belong to each instance.
     */
    public static class FeatureCapsSupported {
        public boolean isHomeLineCallingFeatureEnabled = false;
        public boolean isChatFeatureEnabled = false;
        public boolean isWiFiCallingFeatureEnabled = false;
        public boolean isElloCallingFeatureEnabled = false;
        public boolean isWiFiSMSEnabled = false;
    }

    /**
     * Current registration status
     */
    public static RegistrationStatus registrationStatus = RegistrationStatus.STATUS_NOT_REGISTERED;

    /**
     * WIFI Establish event received over broadcast.
     */
    public static void onWiFiEstablish(final Context context) {
        // Only the first establish event after a loss, or after start-up, acts. The toast is
        // skipped while a register or deregister is in flight, and reattemptRegistration holds
        // back while a configuration pull runs.
        KinLog.i(TAG,"Enter onWiFiEstablish");
        if(!mWiFiState) { // If wiFiState True, it means we have received an WiFiEstablished before.
            if(KinLog.get_loglevel() == KinLog.VERBOSE && !NgnSipService.isRegistering && !NgnSipService.isDeRegistering) {
                showToastForRegFeat(TOAST_WIFI_ESTABLISHED, context);
            }
            // mWiFiState is set only after this call returns, so anything reached from
            // reattemptRegistration still sees the previous false value.
            reattemptRegistration();
        } else {
            KinLog.i(TAG, "Ignore, already received a WiFiEstablished notification");
        }
        /* Set the wifi state as established*/
        mWiFiState = true;
    }

    /**
     * Without an active network, check for cellular coverage, try to bring up mobile data
     * and arm the registration retry timer.
     */
    private static void startCellularData() {
        // Does nothing when an active network exists. Otherwise a CDMA or GSM cell location is
        // taken as a sign of coverage and the mobile HIPRI feature is requested. Every branch ends
        // by arming the registration retry alarm, so registration is retried whatever the outcome.
        Boolean startData = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) NgnApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo networkInfo = NgnApplication.getConnectivityManager()
                .getActiveNetworkInfo();
        if (networkInfo == null) {
            KinLog.e(TAG,"Failed to get Active Network information, Checking whether we have cellular coverage");

            final TelephonyManager telephonyManager = (TelephonyManager) NgnApplication.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);

            int phonetype = telephonyManager.getPhoneType();
            KinLog.d(TAG,"phonetype : " + phonetype);
            // Any phone type other than CDMA or GSM leaves startData false and goes to the
            // retry-only branch.
            if (phonetype == TelephonyManager.PHONE_TYPE_CDMA) {
                CdmaCellLocation cdmacellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
                if (cdmacellLocation != null) {
                    startData = true;
                    KinLog.i(TAG,"CDMA Regsitered");
                }
            } else if (phonetype == TelephonyManager.PHONE_TYPE_GSM) {
                GsmCellLocation gsmcellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
                if (gsmcellLocation != null) {
                    startData = true;
                    KinLog.i(TAG,"GSM Regsitered");
                }
            } else {
                KinLog.i(TAG,"Network Not Available or Unknown");
            }

            if (startData) {
                if (connectivityManager == null) {
                    KinLog.e(TAG,"ConnectivityManager is null, cannot try to force a data connection");
                    NgnSipService.MySipCallback.setAlarmTimerForRegRetry();
                } else {
                    int resultInt = connectivityManager.startUsingNetworkFeature(
                            ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                    // startUsingNetworkFeature reports failure as -1. Success and failure both arm
                    // the retry alarm; the result only changes the log line.
                    if (resultInt == -1) {
                        KinLog.e(TAG,"Wrong result of startUsingNetworkFeature, maybe problems");
                        NgnSipService.MySipCallback.setAlarmTimerForRegRetry();
                    } else {
                        KinLog.i(TAG,"startUsingNetworkFeature returned success");
                        NgnSipService.MySipCallback.setAlarmTimerForRegRetry();
                    }
                }
            } else {
                KinLog.e(TAG,"Failed to get Cell Info, Retry after next retry timer expiry");
                NgnSipService.MySipCallback.setAlarmTimerForRegRetry();
            }
        }
    }

    /**
     * WIFI LOST event received over broadcast.
     */
    public static void onWiFiLost() {
        // Acts only when mWiFiState changes from true to false. It records deregistration
        // analytics, stops RSSI polling, publishes the rule-based status and clears per-session
        // flags. It then either tries a mobile data connection when Wi-Fi calling over cellular is
        // on, or, when MMTEL is registered, runs the CS procedure under pull-back and starts the
        // hysteresis timer.
        KinLog.i(TAG,"Enter onWiFiLost");
        if(!mWiFiState) {
            KinLog.i(TAG,"Ignore, already received a WiFiLoss notification");
        } else {
            KinLog.d(TAG,"App is registered and going to unregister,so calling onDegistrationEvent");
            AnalyticsUtil.onDeRegistrationEvent(regAnalytics_timestamp, RegistrationModel.Status.SUCCESS, ratType);
            AnalyticsUtil.onDisconnectedCalculateTime(ratType);
            isAnalyticsSentAlready = true;
            // Set the WiFiState as Wi-Fi Lost (False)
            mWiFiState = false;
            KinLog.i(TAG,"Wi-Fi Disconnected so Stopping RSSI Polling");
            // Stopping polling also resets the buffer to -199 readings, so getAvgRssi returns -199
            // until new samples arrive.
            stopRSSIPollingTimer();
            // The status is published unconditionally here, including STATUS_READY_TO_REGISTER if
            // the rules return it.
            RegistrationStatus regStatus = applyRegistrationRules();
            setCurrentRegStatus(regStatus);
            if (!isAnalyticsSentAlready) {
                KinLog.d(TAG,"App is registered and going to unregister,so calling onDegistrationEvent");
                AnalyticsUtil.onDeRegistrationEvent(regAnalytics_timestamp, RegistrationModel.Status.SUCCESS, ratType);
                AnalyticsUtil.onDisconnectedCalculateTime(ratType);
                isAnalyticsSentAlready = true;
            }
            final Context context = NgnApplication.getContext();
            boolean wifiCallingSettingsMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean("WIFI_CALLING_SETTINGS_PREFScom.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
            boolean wifiCallingEngMenuPrefs = Engine.getInstance().getConfigurationService().getBoolean("WIFI_CALLING_ENGMENU_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
            KinLog.d(TAG,"onWiFiLost Is Registered over MMTEL : " + FeatureTagTypeForRegRes.isRegResWithMmtell + "wifiCallingSettingsMenuPrefs" + wifiCallingSettingsMenuPrefs + "wifiCallingEngMenuPrefs" + wifiCallingEngMenuPrefs);
            isSmsRo = false;
            isTonePlayed = false;
            // isDeRegistering is forced false, so the busy checks in onAvgRSSIRoveIn and the other
            // rove-in paths no longer see a deregistration in progress.
            NgnSipService.isDeRegistering = false;
            if (HandOverUtil.isHOTrigger()) {
                HandOverUtil.setHOTrigger(false);
                KinLog.d(TAG, "roveout: set handout trigger to false");
            }
            NgnNetworkService.isWiFiOrHomelineCallActive = false;
            // Wi-Fi calling over cellular takes precedence. In that case the MMTEL branch, with
            // its CS procedure and hysteresis timer, is skipped even if MMTEL was registered.
            if((FeaturesUtil.isWiFiCallingEnabledOverCellular()))
            {
                startCellularData();
            } else if (FeatureTagTypeForRegRes.isRegResWithMmtell) {
                KinLog.i(TAG,"onWiFiLost Wi-Fi Calling is Registered and Enabled");
                final String pullBackService = Engine.getInstance().getConfigurationService().getString("PULL_BACK_SERVICE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "false");
                if (pullBackService.equalsIgnoreCase("true")) {
                    KinLog.i(TAG,"onWiFiLost Pull Back Service enabled, trigger for CS Procedure");
                    // After the CS procedure the MMTEL request flag is cleared, so
                    // resetRegReqFeatureTags will not start the procedure again for this
                    // registration.
                    startCSProcedure();
                    FeatureTagTypeForRegReq.isRegReqWithMmtell = false;
                }
                // The running-timer guard stops an ongoing hysteresis countdown from being
                // restarted by a second loss event.
                if(!isRSSIHysterisisTimerRunning) {
                    KinLog.i(TAG,"onWiFiLost Starting the hysteresis timer");
                    startAlarmForHysteresisTimer();
                }
            }
            if (KinLog.get_loglevel() == KinLog.VERBOSE) {
                showToastForRegFeat(TOAST_WIFI_LOST, context);
                cancelNotification();
            }
        }
    }

    /**
     * WiFi Calling has been de-selected in settings
     */
    public static void onWifiCallingDeselected(final Context context) {
        // The outcome depends on the Wi-Fi connection and the MMTEL registration. With no Wi-Fi,
        // only a status is published. Registered under pull-back, the app roves out fully.
        // Registered without pull-back, it re-registers through onAvgRSSIRoveIn. Not registered,
        // the app may terminate. waitOnRoveOutForTerminate makes the next isOKToTerminateApp call
        // end the app.
        KinLog.i(TAG,"Enter onWifiCallingDeselected()");
        if(!NetworkUtils.isDeviceConnectedToWifi()) {
            KinLog.i(TAG,"WFC de-selected but no Wi-Fi. Display status in WFC settings screen");
            setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED);
        } else if(FeatureTagTypeForRegRes.isRegResWithMmtell == true){
            KinLog.i(TAG,"Roving out for Wi-Fi Wificalling");
            if(isPullbackEnabled()) {
                KinLog.i(TAG,"Pull back is enabled , so roving out with both wificalling and wifisms");
                boolean isSMSOverIPEnabled = Engine.getInstance().getConfigurationService().getBoolean("WIFI_SMS_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                // Both branches rove out. They differ only in whether termination follows: that
                // needs KitKat or later, a non-default SMS app and the SMS-over-IP preference on.
                if (UIUtils.hasKitKat() && !UIUtils.isDefaultSmsApp()  && isSMSOverIPEnabled) {
                    waitOnRoveOutForTerminate = true;
                    roveOut();
                } else {
                    waitOnRoveOutForTerminate = false;
                    roveOut();
                }
            } else {
                boolean isSMSOverIPEnabled = Engine.getInstance().getConfigurationService().getBoolean("WIFI_SMS_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                // On KitKat or later the terminate flag is only ever set here, never cleared.
                // Before KitKat it is cleared.
                if (UIUtils.hasKitKat()) {
                    //If default APP wait for a RO, else Terminate
                    if (!UIUtils.isDefaultSmsApp() && isSMSOverIPEnabled) {
                        KinLog.i(TAG, "Kit-Kat device and Non default APP");
                        waitOnRoveOutForTerminate = true;
                    }
                } else {
                    KinLog.i(TAG,"Wi-Fi Calling is disabled in  Non-kitkat device. Trigger for Terminate");
                    waitOnRoveOutForTerminate = false;
                }
                KinLog.i(TAG,"Pull back is disabled so roving out only for wificalling");
                setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
                // onAvgRSSIRoveIn re-registers when the computed capabilities no longer match the
                // registered MMTEL and Wi-Fi SMS flags, or roves out when none remain while
                // registered.
                onAvgRSSIRoveIn();
            }
        } else {
            // Set the status as WIFi calling not enabled and try to attempt registration
            setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
            KinLog.i(TAG,"Not Registered with WiFi Calling, No need to  take any action");

            boolean isSMSOverIPEnabled = Engine.getInstance().getConfigurationService().getBoolean("WIFI_SMS_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
            // With MMTEL not registered there is no rove-out to wait for, so the app terminates at
            // once when the SMS-over-IP conditions hold. Otherwise a registration in flight is
            // stopped with unRegister.
            if(UIUtils.hasKitKat() && !UIUtils.isDefaultSmsApp() && isSMSOverIPEnabled) {
                KinLog.i(TAG, "Non Default messaging app. Terminate App");
                // Terminate the app
                AppLibIntf.mAppInstance.terminateApp(context, false);
            } else { //for non-kitkat
                KinLog.i(TAG,"Not Registered with WiFi Calling, For Non-kitkat device No need to Terminate APP");
                if(NgnSipService.isRegistering == true) {
                    KinLog.i(TAG,"wificalling is disabled, when app is registering, so stack stop is called");
                    (Engine.getInstance().getSipService()).unRegister();
                }
            }
        }
    }

    /**
     * WiFi Calling is again selected in settings, try to get registered.
     */
    public static void onWifiCallingSelected() {
        // restartRegistration clears the RSSI, hysteresis and retry timers first, so the rove-in
        // starts at once instead of waiting for a pending hysteresis expiry.
        KinLog.i(TAG,"Enter onWifiCallingSelected()");
        if(!NetworkUtils.isDeviceConnectedToWifi()) {
            KinLog.i(TAG,"WFC selected but no Wi-Fi. Display status in WFC settings screen");
            setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED);
        } else {
            restartRegistration();
        }
    }

    /**
     * WiFi SMS has been de-selected in settings
     */
    public static void onWifiSMSDeselected(final Context context) {
        // When Wi-Fi SMS was accepted, onAvgRSSIRoveIn re-registers without it. Before KitKat,
        // with no MMTEL, the app is marked to terminate once the rove-out completes. When it was
        // not accepted, the app terminates at once only before KitKat and with Wi-Fi calling off.
        KinLog.i(TAG,"Enter onWifiSMSDeselected");
        if(FeatureTagTypeForRegRes.isRegResWithWiFiSms) {
            KinLog.i(TAG, "Roving out for Wi-Fi Sms");
            if (!UIUtils.hasKitKat() && !FeatureTagTypeForRegRes.isRegResWithMmtell) {
                KinLog.i(TAG,"Not Registered with mmtel wait for De-Register and Terminate");
                waitOnRoveOutForTerminate = true;
            }
            onAvgRSSIRoveIn();
        } else {
            KinLog.i(TAG, "Not Registered with WiFi Sms, No need to roveout for wifi sms");
            if(!UIUtils.hasKitKat() && !FeaturesUtil.isWiFiCallingEnabled(context) ) {
                KinLog.i(TAG, "Not Kit Kat and not registered for MMTEL. Terminate APP");
                AppLibIntf.mAppInstance.terminateApp(context, false);
            }
        }
    }

    /**
     * WiFi SMS has been selected in settings
     */
    public static void onWifiSMSSelected(final Context context) {
        // From KitKat on, Wi-Fi SMS depends on being the default SMS app (see getWifiCaps), so the
        // default-app handlers decide. Earlier releases go straight to onAvgRSSIRoveIn to register
        // with the new capabilities.
        KinLog.i(TAG,"Enter onWifiSMSSelected()");
        if (UIUtils.hasKitKat()) {
            if (UIUtils.isDefaultSmsApp()) {
                onDefaultMessagingEnabled();
            } else {
                onDefaultMessagingDisabled(context);
                KinLog.i(TAG," Not default app");
            }
        } else {
            onAvgRSSIRoveIn();
        }
    }

    /**
     * Reattempt registration unless a configuration pull is in progress.
     */
    public static void reattemptRegistration() {
        // Called from onWiFiEstablish and onConfiguPullEnded. onConfiguPullEnded clears
        // configPullRunning before calling, so the attempt made at the end of a pull always goes
        // through.
        KinLog.i(TAG,"Enter reattemptRegistration()");
        // If configPull is not running, then start RoveIn service
        if (!configPullRunning) {
            startRoveIn();
        } else {
            KinLog.d(TAG,"Do Not Reattempt Registration, ConfigPull is in process");
        }
    }

    /**
     * Cancelling first keeps a single schedule. The first sample comes ALARM_TIMER_RSSI_POLLING ms
     * (2000) after this call and then every 2000 ms, on the wall clock with wakeup. The buffer is
     * not reset here, so readings from an earlier run still count in the average.
     */
    public static void runRSSITimer() {
        KinLog.d(TAG,"Enter runRSSITimer");
        Context context = NgnApplication.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        synchronized (RegistrationRulesUtil.class) {
        alarmManager.cancel(mRSSIPollingAlarm);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_TIMER_RSSI_POLLING,
                ALARM_TIMER_RSSI_POLLING, mRSSIPollingAlarm);
        isRSSIPollingTimerRunning = true;
        }
        // Create Notification for RSSI Polling
        if (KinLog.get_loglevel() == KinLog.VERBOSE) {
            KinLog.i(TAG,"runRSSITimer: CreateNotification");
            createNotificationForRSSIPolling(context);
        }
    }

    /**
     * stopAllTimers leaves the SOC timer alone. So when a message timer is running, the check that
     * follows publishes MSG_PROCESSING instead of starting a rove-in.
     */
    public static void restartRegistration() {
        KinLog.i(TAG, "Enter restartRegistration(), stopping timers and starting again");
        stopAllTimers();
        if (isSocTimerRunning) {
            KinLog.i(TAG,"restartRegistration(), MWI timer is running, not starting rssi polling");
            showToastForRegFeat(TOAST_SKIP_WIFI_REGISTRATION, NgnApplication.getContext());
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
        } else {
            startRoveIn();
        }
    }

    /**
     * Stops RSSI polling, which also resets the RSSI buffer, then the hysteresis alarm and the
     * registration retry alarm. The SOC and notify-expiry alarms keep running.
     */
    private static void stopAllTimers() {
        KinLog.i(TAG,"Enter stopAllTimers()");
        stopRSSIPollingTimer();
        stopAlarmForHysteresisTimer();
        NgnSipService.MySipCallback.stopAlarmTimerRegRetry();
    }

    /**
     * Check for Carrier Rules (onPreRegistration) and return result.
     */
    private static int callCarrierRulesOnPreRegistration(final Context context) {
        // Without a carrier rules object the result is 0, meaning go ahead. A negative value shows
        // the skip toast and publishes STATUS_NOT_REGISTERED. Every caller in this file abandons
        // registration on any non-zero value, so a positive value also blocks registration, but
        // without the status change.
        int checkCarrierRules = 0;
        ICarrierRules icr = AppLibIntf.getCarrierRulesInstance();
        if (icr != null) {
            checkCarrierRules = icr.onPreRegistration();
        }
        if (checkCarrierRules < 0)
        {
            showToastForRegFeat(TOAST_SKIP_WIFI_REGISTRATION, context);
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
            KinLog.i(TAG,"onPreRegistration Skipping registration because Carrier rules returned " + checkCarrierRules);
        } else {
            KinLog.i(TAG,"Yippppeeee! onPreRegistration returned OK_TO_REGISTER");
        }
        return checkCarrierRules;
    }

    /**
     * Check for Carrier Rules (applyCarrierRegistrationRules) and return result.
     */
    private static int applyCarrierRules(final Context context) {
        // A null rules object gives 0 here as well, and this variant only logs.
        // applyRegistrationRules maps -1 to STATUS_DEREGISTERED_WIFI_NOT_ENABLED and any other
        // non-zero value to STATUS_NOT_REGISTERED.
        int checkCarrierRules = 0;
        ICarrierRules icr = AppLibIntf.getCarrierRulesInstance();
        if (icr != null) {
            checkCarrierRules = icr.applyCarrierRegistrationRules();
        }
        if (checkCarrierRules < 0) {
            KinLog.i(TAG, "applyCarrierRules Skipping registration because Carrier rules returned " + checkCarrierRules);
        } else {
            KinLog.i(TAG, "Yippppeeee! applyCarrierRegistrationRules returned OK_TO_REGISTER");
        }
        return checkCarrierRules;
    }

    /**
     * Method called on RssiIn event.
     */
    private static void onAvgRSSIRoveIn() {
        // Checks run in order: SIM, SOC timer, configuration pull, SIP service, and no register,
        // deregister or retry in flight. The method then compares what is registered with what
        // getFeatureCapsSupportedStatus says should be, and registers or roves out only when they
        // differ.
        KinLog.i(TAG,"Enter onAvgRSSIRoveIn");
        final Context context = NgnApplication.getContext();

        // Is sim present ? Check whether app has proper SIM.
        boolean simCheck = UIUtils.performSIMChecks(UIUtils.SIMCheckType.REGSITRATION_SIM_CHECK,
                null);
        // A failed SIM check while the status is STATUS_REGISTERED also roves out and shows a
        // toast through onSIMRemoved. Either way the status becomes STATUS_NOT_REGISTERED.
        if (!simCheck) {
            RegistrationStatus regStatus = getCurrentRegStatus();
            if (regStatus == RegistrationStatus.STATUS_REGISTERED) {
                onSIMRemoved();
            }
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
        } else if (isSocTimerRunning) {   // is SOC Timer running ?
            KinLog.i(TAG,"onAvgRSSIRoveIn Skipping registration becasue SOC timer is running.");
            showToastForRegFeat(TOAST_SKIP_WIFI_REGISTRATION, context);
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
        } else {
            // Get access to the Sip Service
            final INgnSipService sipService = Engine.getInstance().getSipService();
            if (configPullRunning == false) {
                KinLog.i(TAG,"onAvgRSSIRoveIn Attempt as ConfigPull Not Running.");
                if (sipService != null) {
                    // Computed before the busy checks, from the RSSI average, the network type and
                    // the feature settings at this moment.
                    FeatureCapsSupported featCapsSupp = getFeatureCapsSupportedStatus();

                    if (!NgnSipService.isRegistering && !NgnSipService.isDeRegistering && !NgnSipService.bRegRetryAlarmRunning) {
                        showToastForRegFeat(TOAST_ROVE_IN, context);
                    }

                    /* Avoid rover-in and register when RI/RO, registering in progress*/
                    if (!NgnSipService.isRegistering && !NgnSipService.isDeRegistering && !NgnSipService.bRegRetryAlarmRunning) {
                        // Consistency repair: a response flag that is true while the SIP service
                        // reports no registration is reset to false, and a false flag is never set
                        // to true here. Example: isRegistered false, MMTEL true and Wi-Fi SMS
                        // false give true != false, so MMTEL is cleared and Wi-Fi SMS stays false.
                        if ((FeatureTagTypeForRegRes.isRegResWithMmtell || FeatureTagTypeForRegRes.isRegResWithWiFiSms) != sipService.isRegistered()) {
                            KinLog.e(TAG, "This should not happen, need to see");
                            if (FeatureTagTypeForRegRes.isRegResWithMmtell != sipService.isRegistered())
                                FeatureTagTypeForRegRes.isRegResWithMmtell = false;
                            if (FeatureTagTypeForRegRes.isRegResWithWiFiSms != sipService.isRegistered())
                                FeatureTagTypeForRegRes.isRegResWithWiFiSms = false;
                        }
                        // With pull-back, the only case that registers is MMTEL not yet accepted,
                        // and only when capabilities exist. With MMTEL already accepted under
                        // pull-back, this method does nothing further.
                        if (!FeatureTagTypeForRegRes.isRegResWithMmtell && isPullbackEnabled()) {
                            if (featCapsSupp != null) {
                                int checkCarrierRules = callCarrierRulesOnPreRegistration(context);
                                if (checkCarrierRules != 0) {
                                    return;
                                }
                                // The benchmark start is set only if no earlier trigger is still
                                // being timed.
                                if (startTimeForRegisterOrDeregister == 0) {
                                    startTimeForRegisterOrDeregister = System.currentTimeMillis();
                                }
                                sipService.register(sipService.isRegistered(), context, featCapsSupp);
                            }
                        } else if (((!isPullbackEnabled()) && ((FeatureTagTypeForRegRes.isRegResWithMmtell != (featCapsSupp != null && featCapsSupp.isWiFiCallingFeatureEnabled)) || (FeatureTagTypeForRegRes.isRegResWithWiFiSms != (featCapsSupp != null && featCapsSupp.isWiFiSMSEnabled ? true : false))))) {
                            // Reached without pull-back when the MMTEL or Wi-Fi SMS registration
                            // differs from the wanted capabilities. The trailing ternary (a && b ?
                            // true : false) parses as plain a && b. When no capabilities are
                            // wanted (null) and the app is registered, it roves out instead.
                            if (featCapsSupp != null) {
                                int checkCarrierRules = callCarrierRulesOnPreRegistration(context);
                                if (checkCarrierRules != 0) {
                                    return;
                                }
                                KinLog.i(TAG,"onAvgRSSIRoveIn registering with either wificalling or wifisms or both");
                                if (startTimeForRegisterOrDeregister == 0) {
                                    startTimeForRegisterOrDeregister = System.currentTimeMillis();
                                }
                                sipService.register(sipService.isRegistered(), context, featCapsSupp);
                            } else if (NgnSipService.isAppRegistered == true) {
                                KinLog.e(TAG,"App is registered, and all feature tags are disabled so roving out");
                                roveOut();
                            }
                        }
                    } else {
                        KinLog.i(TAG,"In the process of RI/RO or RegRretry Alarm runnning so skipping new RI attempt");
                    }
                } else {
                    KinLog.i(TAG,"onAvgRSSIRoveIn Skipping registration becasue there is no SipService.");
                    showToastForRegFeat(TOAST_SKIP_WIFI_REGISTRATION, context);
                    setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
                }
            } else {
                KinLog.i(TAG,"onAvgRSSIRoveIn Skipping registration becasue configPull is On");
            }
        }
    }

    /**
     * roveOut runs before the toast is shown. This toast goes to displayToast directly, so unlike
     * showToastForRegFeat it appears at any log level.
     */
    public static void onSIMRemoved() {
        KinLog.i(TAG,"Enter onSIMRemoved");
        roveOut();
        // Display a toast to the user
        if (AppLibIntf.mAppInstance != null) {
            AppLibIntf.mAppInstance.displayToast(122, NgnApplication.getContext());
        } else {
            KinLog.i(TAG,"AppLibIntf.mAppInstance == null, cannot display toast");
        }
    }

    /**
     * Enabling the access point restarts registration from scratch: all polling, hysteresis and
     * retry timers are stopped before the rove-in.
     */
    public static void onAPEnabled() {
        KinLog.i(TAG,"Enter onApEnabled");
        restartRegistration();
    }

    /**
     * Function to be called if we get the AP Disabled event
     */
    public static void onAPDisabled() {
        // Polling stops first. A registered app roves out under pull-back, which may keep RCS
        // services, or fully deregisters otherwise. The AP status is published only while Wi-Fi
        // and Wi-Fi calling are both on, and in that case a registration in flight is stopped with
        // unRegister.
        KinLog.i(TAG,"Enter onApDisabled. stopping RSSI polling");
        stopRSSIPollingTimer();

        if (NgnSipService.isAppRegistered == true) {
            if(isPullbackEnabled()) {
                KinLog.i(TAG,"Pull back is enabled , so roving out with both wificalling and wifisms");
                roveOut();
            } else {
                KinLog.i(TAG,"Ap is disabled, so setting registration status as WSTATUS_NOT_REGISTERED_AP_NOT_ENABLED");
                if (startTimeForRegisterOrDeregister == 0) {
                    startTimeForRegisterOrDeregister = System.currentTimeMillis();
                }
                (Engine.getInstance().getSipService()).deRegister();
            }
        }

        if (NetworkUtils.isWifiEnabled() && FeaturesUtil.isWiFiCallingEnabled(NgnApplication.getContext())) {
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
            if (NgnSipService.isRegistering == true) {
                KinLog.i(TAG,"Ap is disabled,when app is registering,so stack stop is called ");
                (Engine.getInstance().getSipService()).unRegister();
            }
        }
    }

    /**
     * Function to be called when Trigger RegisterOnCellularSMS Request
     * Only with pull back enabled: if Wi-Fi SMS is not in use (disabled, default app or SMSoIP preference off)
     * and cellular first is not needed, re-register while registered over MMTEL.
     */
    public static void reRegisterOnCellularSMS() {
        // Re-registration happens only while MMTEL is accepted and the Wi-Fi calling feature is
        // on. getFeatureCapsSupportedStatus then picks the new capability set, which under the
        // conditions above leaves Wi-Fi SMS out on KitKat or later.
        KinLog.i(TAG,"Enter reRegisterOnCellularSMS");
        final Context context = NgnApplication.getContext();
        if(isPullbackEnabled()) {
            boolean isSMSOverIPEnabled = Engine.getInstance().getConfigurationService().getBoolean("WIFI_SMS_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
            if ((!FeaturesUtil.isWiFiSMSEnabled(context) || UIUtils.isDefaultSmsApp() || !isSMSOverIPEnabled) && !(isCellularFirstNeeded())) {
                KinLog.i(TAG,"reRegisterOnCellularSMS SMSoIP is enabled/disabled, it is default App and Hysteresis timer is not running");
                if (FeaturesUtil.isWiFiCallingFeatureEnabled(context) && FeatureTagTypeForRegRes.isRegResWithMmtell) {
                    KinLog.i(TAG,"reRegisterOnCellularSMS WiFi calling feature is enabled and registered. Trigger ReRegister for all enabled services");
                    final INgnSipService sipService = Engine.getInstance().getSipService();
                    if (sipService != null) {
                        final FeatureCapsSupported featCapsSupp = getFeatureCapsSupportedStatus();


                        if (KinLog.get_loglevel() == KinLog.VERBOSE && !NgnSipService.isRegistering && !NgnSipService.isDeRegistering && !NgnSipService.bRegRetryAlarmRunning) {
                            showToastForRegFeat(TOAST_ROVE_IN, context);
                        }
                        if (featCapsSupp != null) {
                            int checkCarrierRules = callCarrierRulesOnPreRegistration(context);
                            if (checkCarrierRules != 0) {
                                return;
                            }
                            if (startTimeForRegisterOrDeregister == 0) {
                                startTimeForRegisterOrDeregister = System.currentTimeMillis();
                            }

                            sipService.register(sipService.isRegistered(), context, featCapsSupp);
                        } else {
                            KinLog.i(TAG,"reRegisterOnCellularSMS() -  Unable to register, No feature Tags");
                        }
                    }
                } else {
                    KinLog.i(TAG,"Skipping Wi-Fi ReRegistration FeaturesUtil.isWiFiCallingFeatureEnabled " + FeaturesUtil.isWiFiCallingFeatureEnabled(context) + " FeatureTagTypeForRegRes.isRegResWithMmtell " + FeatureTagTypeForRegRes.isRegResWithMmtell);
                }
            }
        } else {
            KinLog.i(TAG,"Pull back is not enabled, no need to handle for freak cellular sms, ignoring it.");
        }
    }

    /**
     * Function to be called on an incoming cellular call.
     * If pull back service is enabled, rove out.
     */
    public static void deregisterMMTELOnIncomingCellularCall() {
        // Without pull-back, an incoming cellular call leaves the Wi-Fi registration alone. With
        // it, roveOut publishes the status through applyRegistrationRules, which gives
        // STATUS_NOT_REGISTERED_CS_CALL_ACTIVE once isCellularCallExists reports the call and no
        // earlier rule matches.
        if(isPullbackEnabled()) {
            KinLog.i(TAG,"deregister From Network Event happened during WiFi Registration so deregistering: ");
            roveOut();
            KinLog.i(TAG,"Received cellular call, Deregistering, so setting as registration status as STATUS_NOT_REGISTERED_CS_CALL_ACTIVE");
        }
    }

    /**
     * Function to be called while MMS processing continues. Nothing to do.
     */
    public static void onMMSProcessContinuing() {
        // Deliberately only logs, so a continuing MMS leaves the running MMS timer and the
        // registration as they are.
        KinLog.i(TAG,"Enter onMMSProcessContinuing");
    }

    /**
     * Function to be called on Start/reception of MMS
     * 1. Start Timer for the MMS Download
     * 2. De-Register from MMTEL
     */
    public static void onMMSProcessingStarted() {
        KinLog.i(TAG,"Start MMS Download Timer and De-Register");
        // Without cellular service nothing is deregistered and the unable-to-send toast is queued
        // (shown only at VERBOSE). Otherwise the shared SOC alarm is armed first, so rove-in
        // attempts during the download see isSocTimerRunning. Deregistration follows only when
        // data is also connected.
        if (!KinetoPhoneStateListener.isCellularServiceAvailable) {
            KinLog.d(TAG, "Unable to deregister due to cellular network unavailability..");
            showToastForRegFeat(AppLibIntf.TOAST_UNABLE_TO_SEND_MMS, NgnApplication.getContext());
        } else {
            startTimerForMMSDownload();
            if (KinetoPhoneStateListener.isCellularServiceAvailable && UIUtils.isDataConnected()) {
                KinLog.d(TAG, "De-register from mmtel as we have cellular connectivity");
                deregisterMmtell();
            }
        }
    }

    /**
     * Stop the MMS Download Timer and start RoveIn.
     */
    public static void onMMSProcessingEnded() {
        // The shared SOC alarm is cancelled and its flag cleared before startRoveIn. Otherwise
        // applyRegistrationRules would return MSG_PROCESSING and the rove-in would stop there.
        KinLog.i(TAG,"Enter onMMSProcessingEnded");
        stopTimerForMMSDownload();
        startRoveIn();
    }

    /**
     * During a Wi-Fi or home-line call the deregistration is postponed by setting isMmsRo, which
     * onWiFiCallEnd picks up. Otherwise, under pull-back, the CS procedure runs and the app
     * deregisters unless it already has. Without pull-back nothing is deregistered. stopAllTimers
     * runs on every path, including the postponed one.
     */
    public static void deregisterMmtell() {
        KinLog.i(TAG,"Enter deregisterMmtell");

        NgnApplication.getContext();
        if (NgnNetworkService.isWiFiOrHomelineCallActive) {
            isMmsRo = true;
            KinLog.i(TAG,"deregisterMmtell wificall is active");
        } else if (isPullbackEnabled()) {
            KinLog.i(TAG,"deregisterMmtell Pull Back Service enabled. Trigger for CS Procedure and Send deregister");
            startCSProcedure();
            if (!NgnSipService.isAppDeRegistered) {
                KinLog.i(TAG,"App is not De-Registered, trigger for De-Registration");
                if (startTimeForRegisterOrDeregister == 0) {
                    startTimeForRegisterOrDeregister = System.currentTimeMillis();
                }
                (Engine.getInstance().getSipService()).deRegister();
            } else {
                KinLog.i(TAG,"App is already De-Registered");
            }
        }
        stopAllTimers();
    }

    /**
     * Rove out from wificalling
     */
    public static void roveOut() {
        // Acts only when the network accepted MMTEL. With chat or ello calling enabled, it
        // re-registers with getRegReqCellularRCSFeatureTags, which never asks for Wi-Fi calling or
        // Wi-Fi SMS, so only those services remain; otherwise it deregisters. Then the hysteresis
        // timer delays the next rove-in, and under pull-back the CS procedure runs. Except on the
        // two early returns, the rule-based status is published at the end.
        KinLog.i(TAG,"Enter roveOut");
        final Context context = NgnApplication.getContext();
        KinLog.d(TAG,"roveOut Is Registered over MMTEL : " + FeatureTagTypeForRegRes.isRegResWithMmtell);
        KinLog.d(TAG,"roveOut Is Registered over wifiSMS : " + FeatureTagTypeForRegRes.isRegResWithWiFiSms);
        // A pending handout trigger is cleared before any registration change.
        if (HandOverUtil.isHOTrigger()) {
            HandOverUtil.setHOTrigger(false);
            KinLog.d(TAG, "roveout: set handout trigger to false");
        }
        if (FeatureTagTypeForRegRes.isRegResWithMmtell) {
            KinLog.i(TAG,"roveOut we were Registered with mmtel");
            FeatureCapsSupported featCapsSupp = getRegReqCellularRCSFeatureTags();
            if (featCapsSupp != null && (featCapsSupp.isChatFeatureEnabled || featCapsSupp.isElloCallingFeatureEnabled)) {
                KinLog.i(TAG,"roveOut RCS Services are enabled. Trigger Registration for RCS/IPCall Services");
                final INgnSipService sipService = Engine.getInstance().getSipService();
                if (sipService != null) {
                    if (KinLog.get_loglevel() == KinLog.VERBOSE && !NgnSipService.isRegistering && !NgnSipService.isDeRegistering && !NgnSipService.bRegRetryAlarmRunning) {
                        showToastForRegFeat(TOAST_ROVE_OUT, context);
                    }
                    KinLog.d(TAG,"Registration for RCS/IPCall Services only");
                    // A non-zero carrier-rule result returns at once. No hysteresis timer, CS
                    // procedure or status update happens on that path.
                    int checkCarrierRules = callCarrierRulesOnPreRegistration(context);
                    if (checkCarrierRules != 0) {
                        return;
                    }
                    if (startTimeForRegisterOrDeregister == 0) {
                        startTimeForRegisterOrDeregister = System.currentTimeMillis();
                    }
                    sipService.register(sipService.isRegistered(), context, featCapsSupp);
                }
            } else {
                KinLog.d(TAG,"roveOut  RCS/IPCall Services are not enabled.");
                if (!NgnSipService.isAppDeRegistered) {
                    KinLog.i(TAG,"roveOut Trigger for De-Registration");
                    if (KinLog.get_loglevel() == KinLog.VERBOSE && !NgnSipService.isRegistering && !NgnSipService.isDeRegistering && !NgnSipService.bRegRetryAlarmRunning) {
                        showToastForRegFeat(TOAST_ROVE_OUT, context);
                    }
                    KinLog.i(TAG,"roveOut  RCS/IPCall Services are not enabled. deregistering");
                    if (startTimeForRegisterOrDeregister == 0) {
                        startTimeForRegisterOrDeregister = System.currentTimeMillis();
                    }
                    // If deRegister returns false the method stops here, which also skips the
                    // hysteresis timer, the CS procedure and the status update.
                    boolean result = (Engine.getInstance().getSipService()).deRegister();
                    if (result == false) {
                        KinLog.i(TAG,"roveOut  deregister returned false");
                        return;
                    }
                } else {
                    KinLog.i(TAG,"roveOut  RCS/IPCall Services are not enabled. App is already deregistered");
                }
            }

            // Start the alarm for hysteresis timer
            KinLog.d(TAG,"roveOut : Starting the hysteresis timer");
            // Guarded so a running countdown is not restarted. startAlarmForHysteresisTimer checks
            // again and may decline, for example while Wi-Fi SMS blocks it, and then publishes
            // NOT_REGISTERED itself.
            if (!isRSSIHysterisisTimerRunning) {
                startAlarmForHysteresisTimer();
                KinLog.i(TAG,"roveOut: Starting the hysteresis timer");
            }

            final String pullBackService = Engine.getInstance().getConfigurationService().getString("PULL_BACK_SERVICE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "false");
            if (pullBackService.equalsIgnoreCase("true")) {
                KinLog.i(TAG,"roveOut Pull Back Service enabled, trigger for CS Procedure");
                startCSProcedure();

                // Clearing the request flag stops resetRegReqFeatureTags from triggering the CS
                // procedure again for this registration.
                FeatureTagTypeForRegReq.isRegReqWithMmtell = false;
            }
        } else {
            KinLog.i(TAG,"roveOut : Not registered for MMTEL or Not registered for wifisms Ignoring roveout");
        }
        // The rule-based status is published unless it is STATUS_READY_TO_REGISTER. When no
        // earlier rule matches, the hysteresis timer just started makes it STATUS_CONNECTING.
        RegistrationStatus regstat = applyRegistrationRules();
        if (regstat != RegistrationStatus.STATUS_READY_TO_REGISTER) {
            setCurrentRegStatus(regstat);
        }
    }

    /**
     * Function to be called on expiry of Hysteresis Timer
     */
    public static void onHysteresisTimerExpiry() {
        KinLog.i(TAG,"Enter onHysteresisTimerExpiry");
        // The flag must be cleared before startRoveIn. While it is true, applyRegistrationRules
        // returns STATUS_CONNECTING and the rove-in would stop at that status.
        isRSSIHysterisisTimerRunning = false;

        final Context context = NgnApplication.getContext();
        if (KinLog.get_loglevel() == KinLog.VERBOSE) {
            showToastForRegFeat(TOAST_HYSTERESIS_EXPIRY, context);
        }
        startRoveIn();
    }

    public static void socTimerExpiry() {
        KinLog.i(TAG,"Enter socTimerExpiry");
        // The flag is cleared before startRoveIn for the same reason: a set flag makes
        // applyRegistrationRules return MSG_PROCESSING.
        isSocTimerRunning = false;
        // Try to get wificalling registered.
        startRoveIn();
    }

    public static void stopSOCTimer() {
        KinLog.i(TAG,"Enter stopSOCTimer");
        // Clears the running flag, then tries a rove-in only when isServiceActive reports the
        // service as active.
        isSocTimerRunning = false;
        if(!(ServiceActivationUtil.isServiceActive(NgnApplication.getContext()))) {
            KinLog.i(TAG,"Service Activation not done. Do not continue with registration. Return from here");
        } else {
            // Try to get wificalling registered.
            startRoveIn();
        }
    }

    public static void onCellularCallEnd(final String newState) {
        // IDLE together with a handout trigger marks the end of a handed-over call. The stored
        // CALL_STN_NUMBER is cleared and committed, the stack is unregistered, and the hysteresis
        // timer delays the next rove-in. Any other state, including IDLE without a trigger, goes
        // straight to startRoveIn. The cellular-call flag is cleared first in both cases.
        KinLog.i(TAG,"onCellularCallEnd enter with newSate = " + newState);
        NgnNetworkService.isCellularCallActive = false;
        // equals is called on the constant, so a null state cannot throw and simply takes the else
        // branch.
        if (newState != null && (TelephonyManager.EXTRA_STATE_IDLE.equals(newState)) && HandOverUtil.isHOTrigger()) {
            /*Handover call end Scenario*/
            HandOverUtil.setHOTrigger(false);
            KinLog.d(TAG, "onCellularCallEnd: set handout trigger to false");
            NgnEngine.getInstance().getConfigurationService().putString("CALL_STN_NUMBER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                    null);
            NgnEngine.getInstance().getConfigurationService().commit();
            Engine.getInstance().getSipService().unRegister();
            if(!isRSSIHysterisisTimerRunning) {
                startAlarmForHysteresisTimer();
                KinLog.i(TAG,"onCellularCallEnd: Starting the hysteresis timer");
            }
        } else {
            startRoveIn();
        }
    }

    public static void onWiFiCallEnd() {
        // Acts only when a Wi-Fi or home-line call was marked active, and clears that mark at the
        // end. An SMS or MMS rove-out postponed during the call is carried out here under
        // pull-back. Otherwise the stored RSSI average decides: below the rove-out threshold the
        // app keeps RCS-only services if cellular first is needed, or deregisters, and then the
        // hysteresis timer starts.
        KinLog.i(TAG,"Enter regDregOnWiFiCallEnd");
        final Context context = NgnApplication.getContext();
        if(!NgnNetworkService.isWiFiOrHomelineCallActive) {
            KinLog.i(TAG,"onWiFiCallEnd Did not try for De-Register during Wi-Fi/Ello/Home Line Call");
        } else {
            isTonePlayed = false;
            /*If call is ended due to smsro/mmsro and Pull back is enabled, trigger CS procedure and leave Wi-Fi registration*/
            if (isSmsRo || isMmsRo) {
                // isSmsRo is reset here whether or not pull-back is on. isMmsRo is reset only
                // after the MMS deregistration below.
                isSmsRo = false;
                if (isPullbackEnabled()) {
                    KinLog.i(TAG, "onWiFiCallEnd Pull Back Service enabled, trigger for CS Procedure");
                    startCSProcedure();
                    if (isMmsRo) {
                        if (startTimeForRegisterOrDeregister == 0) {
                            startTimeForRegisterOrDeregister = System.currentTimeMillis();
                        }
                        (Engine.getInstance().getSipService()).deRegister();
                        startTimerForMMSDownload();
                        isMmsRo = false;
                    } else {
                        (Engine.getInstance().getSipService()).unRegister();
                        if (!isRSSIHysterisisTimerRunning) {
                            startAlarmForHysteresisTimer();
                            KinLog.i(TAG, "onWiFiCallEnd Starting the hysteresis timer");
                        }
                    }
                    if (KinLog.get_loglevel() == KinLog.VERBOSE && !NgnSipService.isRegistering && !NgnSipService.isDeRegistering && !NgnSipService.bRegRetryAlarmRunning) {
                        showToastForRegFeat(TOAST_WIFI_CALL_DISCONNECT_WITH_SMSRO, context);
                    }
                }
            } else {
                // Uses the stored buffer, not a fresh sample. After stopRSSIPollingTimer all five
                // slots hold -199, so the sum is -995 and the average is -199.
                int newAvgRssi = getAvgRssi();
                KinLog.i(TAG, "onWiFiCallEnd : newAvgRssi : " + newAvgRssi);
                // Reads the same rove-out setting that getRoveOutThreshold returns. At or above
                // it, the registration is kept and only the call flag is cleared.
                if (newAvgRssi < Engine.getInstance().getConfigurationService().getInt("THRESHOLD_ROVEOUT_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_THRESHOLD_ROVEOUT_CONFIG_SETTINGS)) {
                    FeatureCapsSupported featCapsSupp = getFeatureCapsSupportedStatus();
                    // When chat or ello calling is wanted, the app registers again only if
                    // isCellularFirstNeeded is true. Otherwise the app deregisters if it has not
                    // already.
                    if (featCapsSupp != null && (featCapsSupp.isChatFeatureEnabled || featCapsSupp.isElloCallingFeatureEnabled)) {
                        final INgnSipService sipService = Engine.getInstance().getSipService();
                        if (sipService != null) {
                            if (KinLog.get_loglevel() == KinLog.VERBOSE && !NgnSipService.isRegistering && !NgnSipService.isDeRegistering && !NgnSipService.bRegRetryAlarmRunning) {
                                showToastForRegFeat(TOAST_WIFI_CALL_DISCONNECT, context);
                            }
                            if (isCellularFirstNeeded()) {
                                int checkCarrierRules = callCarrierRulesOnPreRegistration(context);
                                if (checkCarrierRules != 0) {
                                    return;
                                }
                                if (startTimeForRegisterOrDeregister == 0) {
                                    startTimeForRegisterOrDeregister = System.currentTimeMillis();
                                }
                                sipService.register(sipService.isRegistered(), context, featCapsSupp);
                            }
                        }
                    } else {
                        if (!NgnSipService.isAppDeRegistered) {
                            KinLog.i(TAG, "onWiFiCallEnd : App is not De-Registered, trigger for De-Registration");
                            if (KinLog.get_loglevel() == KinLog.VERBOSE && !NgnSipService.isRegistering && !NgnSipService.isDeRegistering && !NgnSipService.bRegRetryAlarmRunning) {
                                showToastForRegFeat(TOAST_WIFI_CALL_DISCONNECT, context);
                            }
                            if (startTimeForRegisterOrDeregister == 0) {
                                startTimeForRegisterOrDeregister = System.currentTimeMillis();
                            }
                            (Engine.getInstance().getSipService()).deRegister();
                        } else {
                            KinLog.i(TAG, "onWiFiCallEnd : App is already De-Registered");
                        }
                    }
                    //Start Hysteresis Timer on De-Register Call
                    KinLog.i(TAG, "onWiFiCallEnd : Starting the hysteresis timer");
                    // Unlike the other call sites, this start is not guarded by
                    // isRSSIHysterisisTimerRunning. startAlarmForHysteresisTimer then finds the
                    // flag set and publishes STATUS_CONNECTING without rearming.
                    startAlarmForHysteresisTimer();
                    final String pullBackService = Engine.getInstance().getConfigurationService().getString("PULL_BACK_SERVICE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "false");
                    if (pullBackService.equalsIgnoreCase("true")) {
                        KinLog.i(TAG, "onWiFiCallEnd Pull Back Service enabled, trigger for CS Procedure");
                        startCSProcedure();
                    }
                }
            }
            NgnNetworkService.isWiFiOrHomelineCallActive = false;
        }
    }

    /**
     * Function to determine whether call cellular first is needed or not.
     */
    public static boolean isCellularFirstNeeded() {
        // Roaming always gives false. Otherwise the result is true when the cellular RSSI is at or
        // above the cellular rove-in setting. Example with a threshold of -90: a reading of -85
        // gives true and -95 gives false.
        boolean bret = false;
        if (KinetoPhoneStateListener.getRoamingState())
        {
            KinLog.i(TAG,"isCellularFirstNeeded: Advising not to go on cellular because phone is roaming");
        } else {
            int newCellularRssi = KinetoPhoneStateListener.getCellularRSSI();
            int cellularRoveInThreshold = Engine.getInstance().getConfigurationService().getInt("THRESHOLD_ROVEIN_CELLULAR_ENGMENU.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                                                                NgnConfigurationEntry.DEFAULT_THRESHOLD_ROVEIN_CELLULAR_ENGMENU);
            if (newCellularRssi >= cellularRoveInThreshold)
            {
                KinLog.i(TAG,"Advising to go cellular first because current Cellular RSSI = " + newCellularRssi +
                            " threshhold is = " + cellularRoveInThreshold);
                bret = true;
            }
        }
        return bret;
    }

    /**
     * Function to be called on user made the app as default messgaing app
     */
    public static void onDefaultMessagingEnabled() {
        // A terminate request left from an earlier loss of the default-app role is dropped, so
        // isOKToTerminateApp no longer ends the app. startRoveIn then re-evaluates the rules.
        KinLog.i(TAG,"Enter onDefaultMessagingEnabled");
        final Context context = NgnApplication.getContext();
        if (KinLog.get_loglevel() == KinLog.VERBOSE) {
            showToastForRegFeat(TOAST_DEFAULT_APP_ENABLED, context);
        }
        if (waitOnRoveOutForTerminate) {
            // Reset the flag
            waitOnRoveOutForTerminate = false;
        }
        startRoveIn();
    }

    /**
     * Below scenarios needs to be handled.
     * 1) If pull back service is enabled and App is not registered over MMTEL, terminate the app.
     * 2) If pull back service is enabled, App is registered over MMTEL and SMSoIP Preference is enabled,
     * rove out and terminate once de-registered.
     * 3) If pull back service is disabled and App is registered for Wi-Fi SMS, reregister on other
     * featurecaps supported (terminate after rove out when not registered over MMTEL).
     * 4) Otherwise terminate if Wi-Fi calling is not enabled.
     */
    public static void onDefaultMessagingDisabled(final Context context) {
        // Under pull-back with MMTEL accepted but SMS-over-IP off, nothing changes. The cases
        // without MMTEL terminate at once, while the cases that rove out set
        // waitOnRoveOutForTerminate and leave termination to isOKToTerminateApp. The context
        // argument is used only for terminateApp; toasts and feature checks use the application
        // context.
        KinLog.i(TAG,"Enter onDefaultMessagingDisabled");
        final Context appContext = NgnApplication.getContext();
        if (KinLog.get_loglevel() == KinLog.VERBOSE) {
            showToastForRegFeat(TOAST_DEFAULT_APP_DISABLED, appContext);
        }
        boolean isSMSOverIPEnabled = Engine.getInstance().getConfigurationService().getBoolean("WIFI_SMS_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
        if (isPullbackEnabled()) {
            if (FeatureTagTypeForRegRes.isRegResWithMmtell) {
                if(isSMSOverIPEnabled) {
                    setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
                    waitOnRoveOutForTerminate = true;
                    roveOut();
                }
            } else {
                KinLog.i(TAG,"App not registered for mmtel. Terminate App");
                // Terminate the app
                AppLibIntf.mAppInstance.terminateApp(context, false);
            }
        } else {
            if (FeatureTagTypeForRegRes.isRegResWithWiFiSms) {
                KinLog.i(TAG,"onDefaultMessagingDisabled ,reregister on other featurecaps supported");
                if (!FeatureTagTypeForRegRes.isRegResWithMmtell) {
                    KinLog.i(TAG,"Not Registered for MMTEL but registered for wifi messaging. Waiting for Rove Out before Terminate");
                    waitOnRoveOutForTerminate = true;
                }
                onAvgRSSIRoveIn();
            } else if (!FeaturesUtil.isWiFiCallingEnabled(appContext)) {
                KinLog.i(TAG,"Not Registered for MMTEL. Terminate");
                // Terminate the app
                AppLibIntf.mAppInstance.terminateApp(context, false);
            }
        }
    }

    /**
     * Function to be called on successfull service Activation completion
     */
    public static void onActivationCompleted() {
        // With no active network nothing happens. When setNetworkTypeConnect returns 1, rove-in
        // starts on releases before KitKat, and on later ones only if the app is the default SMS
        // app.
        android.net.NetworkInfo networkInfo = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
        if (networkInfo == null) {
            KinLog.i(TAG,"onActivationCompleted : No Active Network");
        } else {
            if (1 == NgnNetworkService.setNetworkTypeConnect()) {
                if (UIUtils.isLessThanKitkat())
                    startRoveIn();
                else if (UIUtils.isDefaultSmsApp())
                    startRoveIn();
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                    networkInfo.isConnected()) {
                // Marking a connected Wi-Fi network here makes the next onWiFiEstablish count as a
                // repeat and be ignored.
                mWiFiState = true;
            }
        }
    }

    /**
     * Function to be called when App gets restarted
     */
    public static void onAppReStart() {
        // Unlike onActivationCompleted, this proceeds only on a connected Wi-Fi network and does
        // not check the default SMS app. Other network types leave mWiFiState untouched.
        KinLog.i(TAG, "onAppReStart calling  startRoveIn()");
        android.net.NetworkInfo networkInfo = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
        if (networkInfo == null) {
            KinLog.i(TAG, "onAppRestart : No Active Network");
        } else {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                    networkInfo.isConnected()) {
                mWiFiState = true;
                if (1 == NgnNetworkService.setNetworkTypeConnect()) {
                    startRoveIn();
                }
            }
        }
    }

    /**
     * Function to be called on Reception of receive Intermediate Notify
     * With pull back enabled and registered over MMTEL, refresh the registration after a short delay.
     */
    public static void onNotifyShortened() {
        // With a handout trigger set, only a log line is written. The refresh runs 5000 ms later
        // on the main looper through regRefreshPullback, and only when pull-back is on, Wi-Fi
        // calling is among the current capabilities and MMTEL is accepted.
        KinLog.i(TAG,"Enter onNotifyShortened");
        final Context context = NgnApplication.getContext();
        if(HandOverUtil.isHOTrigger()) {
            KinLog.i(TAG, "Calling handover drop shortened handling");
        } else {
            final String pullBackService = Engine.getInstance().getConfigurationService().getString("PULL_BACK_SERVICE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "false");

            if (pullBackService.equalsIgnoreCase("true")) {
                KinLog.i(TAG, "onNotifyShortened Pull Back Service enabled and Is Registered over MMTEL : " + FeatureTagTypeForRegRes.isRegResWithMmtell);
                final FeatureCapsSupported featCapsSupp = getFeatureCapsSupportedStatus();
                if (featCapsSupp != null && featCapsSupp.isWiFiCallingFeatureEnabled && FeatureTagTypeForRegRes.isRegResWithMmtell) {
                    final INgnSipService sipService = Engine.getInstance().getSipService();
                    if (sipService != null) {
                        if (KinLog.get_loglevel() == KinLog.VERBOSE && !NgnSipService.isRegistering && !NgnSipService.isDeRegistering && !NgnSipService.bRegRetryAlarmRunning) {
                            showToastForRegFeat(TOAST_NOTIFY_SHORTEND, context);
                        }

                        // The delayed runnable does not check these conditions again, so the
                        // refresh runs even if the registration changed during the 5000 ms.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                NgnSipService.MySipCallback.regRefreshPullback();
                            }
                        }, 5000L);
                    }
                }
            }
        }
    }

    /**
     * Tells callers whether the last deactivated notify was received during a call.
     * onNotifyDeactivated sets the value on every call.
     */
    public static Boolean notifyDeactRecvdDuringCall() {
        return notifyDeactivatedRecvdDuringCall;
    }

    /**
     * Function to be called on Reception of receive Deactivated Notify
     * Perform Un-Register and start the Hysteresis timer
     * If pull back service is enabled, also initiate cell side registration
     */
    public static void onNotifyDeactivated() {
        // STATUS_NOT_REGISTERED is published first, whatever follows. With no AV sessions, the
        // stack is unregistered and the hysteresis timer starts unless the SOC timer runs. The CS
        // procedure runs under pull-back, and the rule-based status replaces the first one unless
        // it is READY.
        KinLog.i(TAG,"Enter onNotifyDeactivated");
        final Context context = NgnApplication.getContext();
        setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
        if (NgnAVSession.getSize() == 0) {
            notifyDeactivatedRecvdDuringCall = false;
            KinLog.i(TAG,"onNotifyDeactivated unregistering");
            Engine.getInstance().getSipService().unRegister();
            if(!isSocTimerRunning)
            {
                // Start Hysteresis Timer on De-Register Call
                startAlarmForHysteresisTimer();
                KinLog.i(TAG,"onNotifyDeactivated : Starting the hysteresis timer");
            }
            if (KinLog.get_loglevel() == KinLog.VERBOSE) {
                showToastForRegFeat(TOAST_NOTIFY_DEACTIVATE, context);
            }
            // Now check if pull back service is enabled. If enabled, then initiate cell side registration.
            final String pullBackService = Engine.getInstance().getConfigurationService().getString("PULL_BACK_SERVICE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "false");
            if (pullBackService.equalsIgnoreCase("true")) {
                KinLog.i(TAG,"onNotifyDeactivated Pull Back Service enabled, trigger for CS Procedure");
                startCSProcedure();

                FeatureTagTypeForRegReq.isRegReqWithMmtell = false;
            }
            /* Apply registration rules for proper determination of registration status (for use cases: SOC/MSG timer running ) */
            final RegistrationStatus regstat = applyRegistrationRules();
            if (regstat != RegistrationStatus.STATUS_READY_TO_REGISTER)
                setCurrentRegStatus(regstat);
        } else {
            // With sessions present, no unregister happens here. The calls are hung up on a new
            // plain thread, so hangupCalls does not run on the caller's thread.
            notifyDeactivatedRecvdDuringCall = true;
            KinLog.i(TAG,"onNotifyDeactivated not calling unRegister,hanging up calls");
            // Hang up active calls asynchronously
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NgnAVSession.hangupCalls();
                }
            }).start();
        }
    }

    /**
     * MSG_PROCESSING is published first. During a Wi-Fi or home-line call only isSmsRo is set, and
     * onWiFiCallEnd finishes the work. Otherwise, with pull-back and cellular service, the CS
     * procedure runs, the app deregisters unless it already has, and the SOC timer holds off
     * rove-in until it expires. Without pull-back or cellular service, only the status changes.
     */
    public static void onRPError() {
        KinLog.i(TAG, "Enter onRPError");
        final Context context = NgnApplication.getContext();
        setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
        KinLog.i(TAG, "Unsupported SMS,so setting registrationstatus as STATUS_NOT_REGISTERED_MSG_PROCESSING");
        if (NgnNetworkService.isWiFiOrHomelineCallActive) {
            isSmsRo = true;
            KinLog.i(TAG, "onRPError wificall is active");
        } else if (isPullbackEnabled() && KinetoPhoneStateListener.isCellularServiceAvailable) {
            KinLog.i(TAG, "onRPError Pull Back Service enabled. Trigger for CS Procedure and Clean up Stack");
            startCSProcedure();
            if (!NgnSipService.isAppDeRegistered) {
                KinLog.i(TAG, "onRPError : App is not De-Registered, trigger for De-Registration");
                if (startTimeForRegisterOrDeregister == 0) {
                    startTimeForRegisterOrDeregister = System.currentTimeMillis();
                }
                (Engine.getInstance().getSipService()).deRegister();
            } else {
                KinLog.i(TAG, "onRPError : App is already De-Registered");
            }
            //Start SOC Timer on De-Register Call
            KinLog.i(TAG, "onRPError onReceive : Starting the SOC timer");
            startSOCTimer();
            if (KinLog.get_loglevel() == KinLog.VERBOSE) {
                showToastForRegFeat(TOAST_RP_ERROR, context);
            }
        }
    }

    /**
     * Check Pull back service is enabled or not.
     * If enabled return true else will return false.
     */
    public static boolean isPullbackEnabled() {
        // A missing setting defaults to "false". Any letter case of "true" enables pull-back, and
        // any other value disables it. Several methods here read the same setting inline with the
        // same rule.
        return Engine.getInstance().getConfigurationService().getString("PULL_BACK_SERVICE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "false").equalsIgnoreCase("true");
    }

    /**
     * Function to start Hysteresis timer alarm
     */
    private static void startAlarmForHysteresisTimer() {

        // Arms only when not already running, when Wi-Fi SMS does not block it (default SMS app,
        // or the SMS-over-IP preference off), and when Wi-Fi calling is enabled or MMTEL is
        // accepted. The setting is in seconds, so 30 becomes 30000 ms. ELAPSED_REALTIME does not
        // wake the device, so the expiry can arrive late while it sleeps.
        KinLog.i(TAG,"Enter startAlarmForHysteresisTimer");
        final Context context = NgnApplication.getContext();
        boolean isSMSOverIPEnabled = Engine.getInstance().getConfigurationService().getBoolean("WIFI_SMS_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
        if (!isRSSIHysterisisTimerRunning && (UIUtils.isDefaultSmsApp() || !isSMSOverIPEnabled) && (FeaturesUtil.isWiFiCallingFeatureEnabled(context) || FeatureTagTypeForRegRes.isRegResWithMmtell)) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mAlarmHysteresisRegRetry);
            int hysteressisTimer = NgnEngine.getInstance().getConfigurationService().getInt("NETWORK_HYSTERESIS_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_HYSTERESIS_TIMER) * 1000;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + hysteressisTimer, mAlarmHysteresisRegRetry);
            KinLog.i(TAG,"Exit startAlarmForHysteresisTimer timer= " + hysteressisTimer);
            // The rove-in branch of UpdateRssiTask calls onAvgRSSIRoveIn, which does not check the
            // hysteresis flag, so polling is stopped for the length of the countdown.
            stopRSSIPollingTimer();
            isRSSIHysterisisTimerRunning = true;
        } else {
            KinLog.i(TAG,"not starting hysteresis timer as isRSSIHysterisisTimerRunning " + isRSSIHysterisisTimerRunning + "isWiFiCallingFeatureEnabled" + FeaturesUtil.isWiFiCallingFeatureEnabled(context)
                    + "isDefaultSmsApp " + UIUtils.isDefaultSmsApp());
            // When the timer is not armed, the published status follows the flag:
            // STATUS_CONNECTING if a countdown runs, STATUS_NOT_REGISTERED otherwise.
            if (isRSSIHysterisisTimerRunning == true) {
                setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
                KinLog.i(TAG,"HystersisTimer  is running, setting registration status as STATUS_CONNECTING");
            } else {
                setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
                KinLog.i(TAG,"Setting registration status as STATUS_NOT_REGISTERED");
            }
        }
    }

    /**
     * Function to stop Hysteresis timer alarm
     */
    private static void stopAlarmForHysteresisTimer() {
        // The flag is cleared only when a context exists to reach AlarmManager.
        KinLog.i(TAG,"Enter stopAlarmForHysteresisTimer");
        if (NgnApplication.getContext() != null) {
            AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mAlarmHysteresisRegRetry);
            isRSSIHysterisisTimerRunning = false;
        }
    }

    /**
     * Check whether the active connection is up, RCS features are enabled and RCS is not already registered
     */
    private static boolean canRegisterforRCS() {
        // True only when the active network is CONNECTED, chat or ello calling is enabled, and
        // neither IP call nor chat is accepted already. With no active network, detailedState
        // stays null and the result is false.
        NetworkInfo.DetailedState detailedState = null;
        NetworkInfo networkInfo = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
        if (networkInfo != null) {
            detailedState = networkInfo.getDetailedState();
        }

        FeatureCapsSupported featCapsSupp = getRegReqCellularRCSFeatureTags();
        return (featCapsSupp != null && detailedState == NetworkInfo.DetailedState.CONNECTED && ((featCapsSupp.isChatFeatureEnabled || featCapsSupp.isElloCallingFeatureEnabled)) && !registeredForRCS());
    }

    /**
     * This API create and start the Soc expiry timer.
     */
    private static void startSOCTimer() {
        // The setting is in seconds. A running timer is kept when the new duration is strictly
        // shorter than the time left: with 40000 ms left, a new 30000 ms keeps it, while 60000 ms
        // replaces it with a deadline 60000 ms from now. The deadline goes into socTriggerTime for
        // later comparisons.
        KinLog.i(TAG,"Enter startSOCTimer");
        final Context context = NgnApplication.getContext();
        // Get the Soc Timer value (in second and convert the same in millisecond)
        int mwiTimer = (NgnEngine.getInstance().getConfigurationService().getInt("NETWORK_SOC_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_SOC_TIMER)) * 1000;
        KinLog.i(TAG,"startSOCTimer mwiTimer = " + mwiTimer);

        if (isSocTimerRunning == true) {
            // If the remaining time is longer than the new timer, keep it
            KinLog.d(TAG, "SOC Timer Already started.");
            KinLog.d(TAG, "startSOCTimer socTriggerTime: " + socTriggerTime);
            // The difference is negative once the deadline has passed, so any new duration is then
            // longer and replaces the timer.
            long socTimeDiffInMillis = socTriggerTime - SystemClock.elapsedRealtime();
            KinLog.d(TAG, "startSOCTimer socTimeDiffInMillis: " + socTimeDiffInMillis);
            if (mwiTimer < socTimeDiffInMillis) {
                KinLog.d(TAG, "CONDITION: socTimer is smaller than remaining Soc time.Return");
                return;
            }
        }

        // Set Alarm for SOC

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancel previos alarm, if exists
        alarmManager.cancel(mAlarmSocExpiry);
        // Set the alarm
        KinLog.d(TAG, "startSOCTimer SystemClock.elapsedRealtime() = " + SystemClock.elapsedRealtime());
        socTriggerTime = SystemClock.elapsedRealtime() + mwiTimer;
        KinLog.d(TAG, "startSOCTimer socTriggerTime = " + socTriggerTime);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, socTriggerTime, mAlarmSocExpiry);

        // Set the soc running flag to be true
        isSocTimerRunning = true;
    }

    /**
     * Function to stop ongoing timer required for MMS Downloading.
     */
    public static void stopTimerForMMSDownload() {
        // Cancels the shared SOC alarm, so it also ends an SOC or MMI rove-out countdown. Without
        // a context the flag stays set.
        KinLog.i(TAG, "stopTimerForMMSDownload. Not registering now...");
        if (isSocTimerRunning == false) {
            KinLog.i(TAG,"Timer Already stopped. Return");
        } else {
            if (NgnApplication.getContext() != null) {
                AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(mAlarmSocExpiry);
                isSocTimerRunning = false;
            }
        }
    }

    /**
     * Function to start the timer required to track the MMS Download.
     */
    public static void startTimerForMMSDownload() {
        // Uses the same keep-the-longer rule as startSOCTimer and reads the same NETWORK_SOC_TIMER
        // setting. A renewal while the timer runs can only move the deadline later, never earlier.
        KinLog.i(TAG, "startMMSTimerForMMSDownload. This may mean renewal too. So, not deregistering...");
        // Get the MMS Timer
        int mmsTimer = (NgnEngine.getInstance().getConfigurationService().getInt("NETWORK_SOC_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_NETWORK_SOC_TIMER)) * 1000;

        if (isSocTimerRunning == true) {
            KinLog.d(TAG, "startTimerForMMSDownload SOC Timer Already started.");
            KinLog.d(TAG, "startTimerForMMSDownload socTriggerTime: " + socTriggerTime);
            long socTimeDiffInMillis = socTriggerTime - SystemClock.elapsedRealtime();
            KinLog.d(TAG, "startTimerForMMSDownload timeDiffInMillis: " + socTimeDiffInMillis);
            if (mmsTimer < socTimeDiffInMillis) {
                KinLog.d(TAG, "CONDITION: mmsTimer is smaller than remaining Soc time.Return");
                return;
            }
        }

        // Set Alarm for MMS Download
        AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext().getSystemService(Context.ALARM_SERVICE);
        // Cancel previos alarm, if exists
        alarmManager.cancel(mAlarmSocExpiry);
        // Set the alarm
        socTriggerTime = SystemClock.elapsedRealtime() + mmsTimer;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, socTriggerTime, mAlarmSocExpiry);

        // Set the soc running flag to be true
        isSocTimerRunning = true;
    }

    /**
     * Function to apply registration rules and find out the correct registration status
     */
    private static RegistrationStatus applyRegistrationRules() {
        // Checks rules in a fixed priority and returns the first match; STATUS_READY_TO_REGISTER
        // means nothing blocked. The order is: phase 2, carrier rules, subscriber id, activation,
        // default SMS app for SMS over IP, Wi-Fi calling over cellular, IP calling by network
        // type, Wi-Fi enabled, Wi-Fi connected, Wi-Fi calling setting, AP status, cellular first,
        // cellular call under pull-back, SOC timer, hysteresis timer. Reordering changes the
        // status users see.
        KinLog.i(TAG,"Enter applyRegistrationRules");
        // Default status
        RegistrationStatus reg_status = RegistrationStatus.STATUS_NOT_ACTIVATED;
        // Activation status
        if (!Engine.getInstance().isPhase2Started()) {
            KinLog.i(TAG, "Phase2 not done");
            reg_status = RegistrationStatus.STATUS_NOT_ACTIVATED;
        } else {
            final Context context = NgnApplication.getContext();
            // call carrier rules
            int checkCarrierRules = applyCarrierRules(context);
            if (checkCarrierRules != 0) {
                if (checkCarrierRules == -1) {
                    reg_status = RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
                } else
                    reg_status = RegistrationStatus.STATUS_NOT_REGISTERED;
            } else {
                // getSubscriberId returns null when the subscriber id is unavailable, and
                // registration is then reported as STATUS_NOT_REGISTERED.
                TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (mTelephonyManager.getSubscriberId() == null) {
                    KinLog.i(TAG,"imsi is null");
                    reg_status = RegistrationStatus.STATUS_NOT_REGISTERED;
                } else {
                    // Get Network type
                    int curNetType = NgnNetworkService.getNetworkTypeConnect();
                    boolean isSMSOverIPEnabled = Engine.getInstance().getConfigurationService().getBoolean("WIFI_SMS_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                    // App activated/default/Wi-Fi calling enabled &AP enabled?
                    if (!(ServiceActivationUtil.isServiceActivationComplete(context))) {
                        reg_status = RegistrationStatus.STATUS_NOT_ACTIVATED;
                        KinLog.i(TAG," App not activated, setting registration status as STATUS_NOT_ACTIVATED");
                    } else if (UIUtils.hasKitKat() && !UIUtils.isDefaultSmsApp() && isSMSOverIPEnabled) {
                        reg_status = RegistrationStatus.STATUS_APP_NOT_DEFAULT;
                        KinLog.i(TAG,"Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT ");
                    } else if (FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
                        KinLog.d(TAG, "isWiFiCallingEnabledOverCellular ret true");
                        reg_status = RegistrationStatus.STATUS_READY_TO_REGISTER;
                    } else if (FeaturesUtil.isIPCallingEnabled()) {
                        // In the IP-calling branch only network type 1 allows registration. Type 0
                        // gives the no-transport status, and any other type, including 5, gives
                        // STATUS_DEREGISTERED_WIFI_NOT_ENABLED.
                        if (curNetType == 0) {
                            reg_status = RegistrationStatus.STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE;
                            KinLog.i(TAG, " WiFi or LTE not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
                        } else if (curNetType == 1) {
                            reg_status = RegistrationStatus.STATUS_READY_TO_REGISTER;
                            KinLog.i(TAG, " WiFi is enabled, setting registration status as STATUS_READY_TO_REGISTER");
                        } else {
                            reg_status = RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
                            KinLog.i(TAG, " WiFi not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
                        }
                    } else if (!NetworkUtils.isWifiEnabled() && (curNetType != 5)) {
                        reg_status = RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED;
                        KinLog.i(TAG," WiFi not enabled, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
                    } else if (!NetworkUtils.isDeviceConnectedToWifi() && (curNetType != 5)) {
                        reg_status = RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED;
                        KinLog.i(TAG," Not connected to WiFi, setting registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
                    } else if (!FeaturesUtil.isWiFiCallingEnabled(context)) {
                        // Std WiFi calling is not enabled.
                        reg_status = RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED;
                        KinLog.i(TAG," isWiFiCallingFeatureEnabled  is not enabled, setting registration status as STATUS_WIFI_CALLING_NOT_ENABLED");
                    } else if (!FeaturesUtil.getCurrentWifiAPStatus(context) && (curNetType != 5)) {
                        reg_status = RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED;
                        KinLog.i(TAG," Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
                    } else if (isCellularFirstNeeded()) {
                        reg_status = RegistrationStatus.STATUS_CELLULAR_FIRST_NEEDED;
                        KinLog.i(TAG,"Cellular first rule applied, setting registration status as STATUS_CELLULAR_FIRST_NEEDED ");
                    } else if (NgnNetworkService.isCellularCallExists(NgnApplication.getContext()) && (isPullbackEnabled())) {
                        reg_status = RegistrationStatus.STATUS_NOT_REGISTERED_CS_CALL_ACTIVE;
                        KinLog.i(TAG,"Cellular Call Active, setting registration status as STATUS_NOT_REGISTERED_CS_CALL_ACTIVE ");
                    } else if (isSocTimerRunning) {
                        reg_status = RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING;
                        KinLog.i(TAG,"MessageTimer/MmsDownlaodingTimerRunning is running, setting registration status as STATUS_NOT_REGISTERED");
                    } else if (isRSSIHysterisisTimerRunning) {
                        reg_status = RegistrationStatus.STATUS_CONNECTING;
                        KinLog.i(TAG,"HystersisTimer  is running, setting registration status as STATUS_CONNECTING");
                    } else {
                        reg_status = RegistrationStatus.STATUS_READY_TO_REGISTER;
                    }
                }
            }
        }
        return reg_status;
    }

    /**
     * An external trigger for a full rove-in; all checks happen inside startRoveIn.
     */
    public static void OnSCTestEventtRoveIn() {
        startRoveIn();
    }

    /**
     *On Service activation when SMSoIP preference not enabled
     */
    public static void roveInWhenSMSoIPNotEnabled() {
        startRoveIn();
    }

    /**
     *  When CS Procedure completes
     */
    public static void OnACSProcedureComplete() {
        // The init-done flag is stored before startRoveIn runs. The rove-in itself goes through
        // applyRegistrationRules as usual.
        Engine.getInstance().getConfigurationService().putBoolean("GENERAL_APPLICATION_INIT_DONE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", true);
        startRoveIn();
    }

    /**
     * Common point where all roving happens.
     * Encompasses all call backs where rove need to be triggered.
     */
    private static synchronized void startRoveIn() {
        // Static synchronized, so it holds the class lock that also guards the RSSI buffer and
        // polling flag, and concurrent callers run one at a time. Not-activated arms the retry
        // alarm, and any other non-ready status is published. When ready, network type 1 starts
        // RSSI polling (plus an RCS-only registration while unregistered); other types call
        // onAvgRSSIRoveIn directly when Wi-Fi calling over cellular is on.
        KinLog.i(TAG, "Enter startRoveIn");
        final Context context = NgnApplication.getContext();
        RegistrationStatus regStatus = applyRegistrationRules();
        // Activation pending?
        if (regStatus == RegistrationStatus.STATUS_NOT_ACTIVATED) {
            NgnSipService.MySipCallback.setAlarmTimerForRegRetry();
        } else if (regStatus != RegistrationStatus.STATUS_READY_TO_REGISTER) {
            setCurrentRegStatus(regStatus);
            KinLog.i(TAG, "startRoveIn. regstatus is " + regStatus);
        } else {
            // Get Netaork type
            int curNetType = NgnNetworkService.getNetworkTypeConnect();
            // RSSI polling timer is already running, return from here
            if ((curNetType == 1) && isRSSIPollingTimerRunning) {
                KinLog.i(TAG, "RSSI Polling Timer is already running. returning.");
            } else if (!(ServiceActivationUtil.isServiceActive(context))) {
                KinLog.i(TAG, "Service Activation not done. Do not continue with registration. Return from here");
            } else if (isSocTimerRunning) {
                KinLog.i(TAG, "isSocTimerRunning true. Not Starting RSSI Polling");
                showToastForRegFeat(TOAST_SKIP_WIFI_REGISTRATION, context);
                setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
            } else {
                // When unregistered with the Wi-Fi calling feature off, the method publishes the
                // reason and returns, starting neither polling nor an RCS registration.
                if ((!NgnSipService.isAppRegistered)) {
                    if (!(FeaturesUtil.isWiFiCallingFeatureEnabled(context))) {
                        if (curNetType == 1) {
                            // Std WiFi calling is not enabled.
                            if (!FeaturesUtil.isWiFiCallingEnabled(context)) {
                                setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
                                KinLog.i(TAG," isWiFiCallingFeatureEnabled  is not enabled, setting registration status as STATUS_WIFI_CALLING_NOT_ENABLED");
                            } else if (!FeaturesUtil.getCurrentWifiAPStatus(context) && (curNetType != 5)) {
                                setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
                                KinLog.i(TAG," Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
                            }
                            return;
                        } else {
                            if (!NetworkUtils.isWifiEnabled()) {
                                setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED);
                                KinLog.i(TAG, "wifi is disabled, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
                            } else {
                                setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED);
                                KinLog.i(TAG, "wifi is disconnected, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
                            }
                            return;
                        }
                    } else {
                        KinLog.i(TAG, "Wificalling is enabled and we are registering on.");
                    }
                }
                // On type 1, polling starts even when already registered. While unregistered, the
                // status becomes CONNECTING, and if canRegisterforRCS is true an RCS-only
                // registration is sent immediately.
                if (curNetType == 1) {
                    runRSSITimer();
                    // Not registered yet: show connecting and try registering for RCS services
                    if (NgnSipService.isAppRegistered == false) {
                        setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
                        KinLog.i(TAG, "Setting registration status as STATUS_CONNECTING");
                        if (canRegisterforRCS()) {
                            final INgnSipService sipService = Engine.getInstance().getSipService();
                            if (sipService != null) {
                                FeatureCapsSupported featCapsSupp = getRegReqCellularRCSFeatureTags();
                                KinLog.d(TAG, "onHysteresisTimerExpiry cellular first registering from Cellular ");
                                if (featCapsSupp != null) {
                                    if (startTimeForRegisterOrDeregister == 0) {
                                        startTimeForRegisterOrDeregister = System.currentTimeMillis();
                                    }
                                    sipService.register(sipService.isRegistered(), context, featCapsSupp);
                                } else {
                                    KinLog.i(TAG, "Unable to register for RCS , no feature tags");
                                }

                            }
                        }
                    } else {
                        KinLog.i(TAG, "In else inside startRoveIn. Something wrong?");
                    }
                } else {
                    // For other network types nothing happens unless the app is unregistered and
                    // Wi-Fi calling over cellular is on.
                    if (!(NgnSipService.isAppRegistered) && FeaturesUtil.isWiFiCallingEnabledOverCellular()) {
                        onAvgRSSIRoveIn();
                    }
                }
            }
        }
    }

    public static void onMobileDataConnectionEstablished(final Context context) {
        // Works like onAvgRSSIRoveIn without the separate SIM check; a running SOC timer shows up
        // as a non-ready status. A running configuration pull skips everything except the
        // not-activated retry. When ready and nothing is in flight, it registers if the MMTEL or
        // Wi-Fi SMS registration differs from the computed capabilities, or roves out when none
        // remain while registered.
        RegistrationStatus regStatus = applyRegistrationRules();
        // Activation pending?
        if (regStatus == RegistrationStatus.STATUS_NOT_ACTIVATED) {
            NgnSipService.MySipCallback.setAlarmTimerForRegRetry();
        } else if (configPullRunning == false) {
            if (regStatus != RegistrationStatus.STATUS_READY_TO_REGISTER){
                setCurrentRegStatus(regStatus);
                KinLog.i(TAG,"onMobileDataConnectionEstablished. regstatus is " + regStatus);
            } else {
                FeatureCapsSupported featCapsSupp = getFeatureCapsSupportedStatus();
                /* Avoid rover-in and register when RI/RO, registering in progress*/
                if (!NgnSipService.isRegistering && !NgnSipService.isDeRegistering && !NgnSipService.bRegRetryAlarmRunning) {
                    // Get access to the Sip Service
                    final INgnSipService sipService = Engine.getInstance().getSipService();
                    if (sipService != null) {
                        if (FeatureTagTypeForRegRes.isRegResWithMmtell != (featCapsSupp != null && featCapsSupp.isWiFiCallingFeatureEnabled) || (FeatureTagTypeForRegRes.isRegResWithWiFiSms != (featCapsSupp != null && featCapsSupp.isWiFiSMSEnabled ? true : false))) {
                            if (featCapsSupp != null) {
                                int checkCarrierRules = callCarrierRulesOnPreRegistration(context);
                                if (checkCarrierRules != 0) {
                                    return;
                                }
                                KinLog.i(TAG,"onMobileDataConnectionEstablished registering with either wificalling or wifisms or both");
                                showToastForRegFeat(TOAST_ROVE_IN, context);
                                // Unlike the other triggers, the benchmark start is overwritten
                                // here even if an earlier one is still pending.
                                startTimeForRegisterOrDeregister = System.currentTimeMillis();
                                sipService.register(sipService.isRegistered(), context, featCapsSupp);
                            } else if (NgnSipService.isAppRegistered == true) {
                                KinLog.e(TAG,"onMobileDataConnectionEstablished App is registered, and all feature tags are disabled so roving out");
                                roveOut();
                            }
                        }
                    } else {
                        KinLog.i(TAG,"onMobileDataConnectionEstablished Skipping registration becasue there is no SipService.");
                        showToastForRegFeat(TOAST_SKIP_WIFI_REGISTRATION, context);
                        setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
                    }
                } else {
                    KinLog.i(TAG,"onMobileDataConnectionEstablished In the process of RI/RO or RegRretry Alarm runnning so skipping new RI attempt");
                }
            }
        }
    }

    /**
     * The cancel, the buffer reset and the flag clear run together under the class lock. After
     * this, getAvgRssi returns -199 until new samples replace the fill values.
     */
    public static void stopRSSIPollingTimer() {
        KinLog.i(TAG,"Enter stopRSSIPollingTimer");
        AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext().getSystemService(Context.ALARM_SERVICE);
        synchronized (RegistrationRulesUtil.class) {
        alarmManager.cancel(mRSSIPollingAlarm);
        resetIndices();
        isRSSIPollingTimerRunning = false;
        }
        // Cancel the notification
        if (KinLog.get_loglevel() == KinLog.VERBOSE) {
            cancelNotification();
        }
    }

    /**
     * Function to start timer for checking Notify Expiry
     */
    public static void startAlarmForNotifyExpiryTimer(int expiryTime) {
        // expiryTime is in seconds and is multiplied by 1000 in int arithmetic, so 3600 gives
        // 3600000 ms. Values above 2147483 would exceed the int range. The new alarm replaces any
        // pending one and does not wake the device.
        KinLog.i(TAG,"startAlarmForNotifyExpiryTimer : expiryTime : " + expiryTime);
        final Context context = NgnApplication.getContext();

        isNotifyExpiryTimerRunning = true;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mAlarmNotifyExpiry);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (expiryTime * 1000), mAlarmNotifyExpiry);
    }

    /**
     * Function to stop Notify Expiry alarm
     */
    public static void stopAlarmForNotifyExpiryTimer() {
        // The alarm is cancelled and the flag cleared without checking whether a timer was
        // running.
        KinLog.i(TAG,"Enter stopAlarmForNotifyExpiryTimer");
        AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mAlarmNotifyExpiry);
        isNotifyExpiryTimerRunning = false;
    }

    /**
     * Always averages all five slots, including -199 fill values. For example, -60, -61, -62, -63
     * and -64 sum to -310 and give -62. Callers outside UpdateRssiTask read without the class
     * lock, so a sample written at the same moment may or may not be included.
     */
    public static int getAvgRssi() {
        int avgRSSI = 0;
        for (int rssiIndexLoop = 0; rssiIndexLoop < RSSI_SAMPLE_COUNT; rssiIndexLoop++) {
            KinLog.d(TAG, "rssiIndexLoop : " + rssiIndexLoop + " rssiReading[rssiIndexLoop] : " + rssiReading[rssiIndexLoop]);
            avgRSSI = avgRSSI + rssiReading[rssiIndexLoop];
        }
        avgRSSI = avgRSSI / RSSI_SAMPLE_COUNT;
        KinLog.d(TAG, "avgRSSI : " + avgRSSI);
        return avgRSSI;
    }

    /**
     * Async task for Updating RSSI
     */
    public static void UpdateRssiTaskMethod(final Context context) {
        // A fresh task is created on each call because an AsyncTask instance executes only once.
        // Earlier tasks are not cancelled, and execute() queues on the default executor.
        KinLog.i(TAG, "Update Rssi Task Method ");
        updateRssiTask = null;
        updateRssiTask = new UpdateRssiTask(context);
        updateRssiTask.execute();
    }

    /**
     * Function to be called on RSSI change event received
     */
    public static void OnRssiChanged(final Context context) {
        // Works from the current reading, not the average. A rove-in check starts only when
        // neither the hysteresis nor the polling timer runs and the reading crosses a threshold in
        // the relevant direction: registered and below rove-out, or unregistered and at or above
        // rove-in. When the default SMS app has changed, that change is handled instead.
        KinLog.i(TAG, "OnRssiChanged ");
        if (!(ServiceActivationUtil.isServiceActive(context))) {
            KinLog.i(TAG, "Service Activation not done. Do not continue with registration. Return from here");
        } else {
            if (isSocTimerRunning) {
                KinLog.i(TAG, "MMS is uploading/downloading , avoid rovein, so don't start RSSI polling timer");
            } else {
                //Check for smsDefault action change
                if(UIUtils.hasDefaultStatusSmsAppChanged())
                {
                    if (UIUtils.isDefaultSmsApp()) {
                        onDefaultMessagingEnabled();
                    } else {
                        onDefaultMessagingDisabled(context);
                    }
                } else {
                    WifiManager wifiService = (WifiManager) NgnApplication.getContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiService != null) {
                        if (wifiService.getConnectionInfo() != null) {
                            int iRSSI = wifiService.getConnectionInfo().getRssi();
                            KinLog.i(TAG, "OnRssiChanged " + iRSSI);
                            KinLog.i(TAG, "OnRssi Changed, isRSSIHysterisisTimerRunning and isRSSIPollingTimerRunning" + isRSSIHysterisisTimerRunning + isRSSIPollingTimerRunning);
                            if (!isRSSIHysterisisTimerRunning && !isRSSIPollingTimerRunning && (((iRSSI < getRoveOutThreshold()) && NgnSipService.isAppRegistered) || ((iRSSI >= getRoveInThreshold()) && !(NgnSipService.isAppRegistered)))) {
                                startRoveIn();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Both thresholds are read from configuration on every call, so a changed setting applies from
     * the next sample.
     */
    public static int getRoveInThreshold() {
        return Engine.getInstance().getConfigurationService().getInt(
                                                "THRESHOLD_ROVEIN_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_THRESHOLD_ROVEIN_CONFIG_SETTINGS);
    }

    /**
     * Compared with the average in UpdateRssiTask and with the current reading in OnRssiChanged.
     */
    public static int getRoveOutThreshold() {
        return Engine.getInstance().getConfigurationService().getInt(
                "THRESHOLD_ROVEOUT_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_THRESHOLD_ROVEOUT_CONFIG_SETTINGS);
    }

    /**
     * Its only caller, stopRSSIPollingTimer, holds the class lock. -199 matches both the array
     * initializer and constRSSIValue.
     */
    private static void resetIndices() {
        /*Reset valid count and indeces when when polling is stopped */
        for (int rssiIndexLoop = 0; rssiIndexLoop < RSSI_SAMPLE_COUNT; rssiIndexLoop++)
            rssiReading[rssiIndexLoop] = -199;
        rssiIndex = 0;
        avgRSSICnt = 0;
    }

    /**
     * forceLocationUpdate runs only while isCSProcedureDone is false, and its boolean result is
     * stored. A failed attempt is therefore retried on the next call, while a successful one is
     * skipped until updateRegResFeatureTags clears the latch.
     */
    private static void startCSProcedure() {
        KinLog.i(TAG, "startCSProcedure()");
        if(!isCSProcedureDone){
            KinLog.i(TAG, "Trigger CS Procedure");
            isCSProcedureDone = SendSMSMessage.forceLocationUpdate();
        } else {
            KinLog.i(TAG, "CS Procedure already done");
        }
    }

    /**
     * Copies four of the request flags into the response flags; group chat is not copied. Used
     * when the contact header carries none of the known tags.
     */
    public static void updateRegResWithRegReq() {
        KinLog.i(TAG, "updateRegResWithRegReq");
        FeatureTagTypeForRegRes.isRegResWithMmtell = FeatureTagTypeForRegReq.isRegReqWithMmtell;
        FeatureTagTypeForRegRes.isRegResWithIpCall = FeatureTagTypeForRegReq.isRegReqWithIpCall;
        FeatureTagTypeForRegRes.isRegResWithChat = FeatureTagTypeForRegReq.isRegReqWithChat;
        FeatureTagTypeForRegRes.isRegResWithWiFiSms = FeatureTagTypeForRegReq.isRegReqWithWiFiSms;
    }

    /**
     * Update the registered feature tags from the contact header of the registration response.
     * Without any known feature tag, the requested tags are taken over.
     */
    public static void updateRegResFeatureTags(final String contactHeader) {
        // A null header leaves every flag unchanged. When the request included MMTEL, the CS latch
        // is cleared first, so a later rove-out runs the CS procedure again. If the header holds
        // any known tag, each flag is set from its own tag; otherwise the requested flags are
        // taken as accepted.
        KinLog.i(TAG, "updateRegResFeatureTags");
        if (contactHeader == null) {
            KinLog.w(TAG, "Contact Header is null. Returning from here");
        } else {
            if (FeatureTagTypeForRegReq.isRegReqWithMmtell) {
                KinLog.i(TAG, "Resetting CS procedure done flag");
                isCSProcedureDone = false;
            }
            if ((contactHeader.contains("urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel")) || (contactHeader.contains("+g.gsma.rcs.ipcall")) ||
                (contactHeader.contains("\"urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.session,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.deferred")) ||
                (contactHeader.contains("+g.3gpp.smsip"))) {
                // Example: a header carrying only the smsip tag sets Wi-Fi SMS true and MMTEL, IP
                // call and chat false.
                if (contactHeader.contains("urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel")) {
                    KinLog.i(TAG, "Registered with MMTEL Feature Tag");
                    FeatureTagTypeForRegRes.isRegResWithMmtell = true;
                } else {
                    KinLog.i(TAG, "Registered without MMTEL Feature Tag");
                    FeatureTagTypeForRegRes.isRegResWithMmtell = false;
                }
                if (contactHeader.contains("+g.gsma.rcs.ipcall")) {
                    KinLog.i(TAG, "Registered with IPCALL Feature Tag");
                    FeatureTagTypeForRegRes.isRegResWithIpCall = true;
                } else {
                    KinLog.i(TAG, "Registered without IPCALL Feature Tag");
                    FeatureTagTypeForRegRes.isRegResWithIpCall = false;
                }
                // Chat counts only when the session, msg and deferred strings appear together in
                // exactly this quoted, comma-joined order.
                if (contactHeader.contains("\"urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.session,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg,urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.deferred")) {
                    KinLog.i(TAG, "Registered with Chat Feature Tag");
                    FeatureTagTypeForRegRes.isRegResWithChat = true;
                } else {
                    KinLog.i(TAG, "Registered without Chat Feature Tag");
                    FeatureTagTypeForRegRes.isRegResWithChat = false;
                }
                if (contactHeader.contains("+g.3gpp.smsip")) {
                    KinLog.i(TAG, "Registered with WIFI SMS Feature Tag");
                    FeatureTagTypeForRegRes.isRegResWithWiFiSms = true;
                } else {
                    KinLog.i(TAG, "Registered without WIFI SMS Feature Tag");
                    FeatureTagTypeForRegRes.isRegResWithWiFiSms = false;
                }
            } else {
                updateRegResWithRegReq();
            }
        }
    }

    /**
     * Either IP call or chat accepted counts as an RCS registration; Wi-Fi SMS and MMTEL do not.
     */
    public static boolean registeredForRCS() {
        return ((FeatureTagTypeForRegRes.isRegResWithIpCall) || (FeatureTagTypeForRegRes.isRegResWithChat));
    }

    /**
     * Under pull-back, dropping a requested MMTEL tag starts the CS procedure first. The other
     * request flags are cleared with no side effects.
     */
    public static void resetRegReqFeatureTags() {
        KinLog.i(TAG, "resetRegReqFeatureTags");
        if (FeatureTagTypeForRegReq.isRegReqWithMmtell) {
            if(isPullbackEnabled()) {
                startCSProcedure();
            }
            FeatureTagTypeForRegReq.isRegReqWithMmtell = false;
        }
        FeatureTagTypeForRegReq.isRegReqWithIpCall = false;
        FeatureTagTypeForRegReq.isRegReqWithChat = false;
        FeatureTagTypeForRegReq.isRegReqWithWiFiSms = false;
    }

    /**
     * The same rule applied to the accepted tags: the CS procedure under pull-back runs only when
     * MMTEL was accepted.
     */
    public static void resetRegResFeatureTags() {
        KinLog.i(TAG, "resetRegResFeatureTags");
        if (FeatureTagTypeForRegRes.isRegResWithMmtell) {
            if(isPullbackEnabled()) {
                startCSProcedure();
            }
            FeatureTagTypeForRegRes.isRegResWithMmtell = false;
        }
        FeatureTagTypeForRegRes.isRegResWithIpCall = false;
        FeatureTagTypeForRegRes.isRegResWithChat = false;
        FeatureTagTypeForRegRes.isRegResWithWiFiSms = false;
    }

    /**
     * Function to get feature tag information
     * Return: featureCapsSupported value
     */

    public static FeatureCapsSupported getRegReqCellularRCSFeatureTags() {
        // Never asks for Wi-Fi calling, home line or Wi-Fi SMS. Returns null when neither ello
        // calling nor chat is enabled, and callers treat null as nothing to register.
        KinLog.i(TAG, "getRegReqCellularRCSFeatureTags");
        Context context = NgnApplication.getContext();
        FeatureCapsSupported mfeatCapsSupp = new FeatureCapsSupported();
        mfeatCapsSupp.isWiFiCallingFeatureEnabled = false;
        mfeatCapsSupp.isHomeLineCallingFeatureEnabled = false;
        mfeatCapsSupp.isWiFiCallingFeatureEnabled = false;
        mfeatCapsSupp.isWiFiSMSEnabled = false;
        if (FeaturesUtil.isElloCallingFeatureEnabled(context)) {
            mfeatCapsSupp.isElloCallingFeatureEnabled = true;
        } else {
            mfeatCapsSupp.isElloCallingFeatureEnabled = false;
        }
        if (FeaturesUtil.isChatFeatureEnabled(context)) {
            mfeatCapsSupp.isChatFeatureEnabled = true;
        } else {
            mfeatCapsSupp.isChatFeatureEnabled = false;
        }
        if (mfeatCapsSupp.isChatFeatureEnabled || mfeatCapsSupp.isElloCallingFeatureEnabled) {
            KinLog.d(TAG, "getRegReqCellularRCSFeatureTags()" +
                    "featCapsSupp.isWiFiCallingFeatureEnabled : " + mfeatCapsSupp.isWiFiCallingFeatureEnabled +
                    " featCapsSupp.isHomeLineCallingFeatureEnabled : " + mfeatCapsSupp.isHomeLineCallingFeatureEnabled +
                    " featCapsSupp.isElloCallingFeatureEnabled : " + mfeatCapsSupp.isElloCallingFeatureEnabled +
                    " featCapsSupp.isWiFiSMSEnabled : " + mfeatCapsSupp.isWiFiSMSEnabled +
                    " featCapsSupp.isChatFeatureEnabled : " + mfeatCapsSupp.isChatFeatureEnabled);
        } else {
            KinLog.d(TAG, "getRegReqCellularRCSFeatureTags()," +
                    "No feature tags, Skipped Registration");
            return null;
        }
        return mfeatCapsSupp;
    }

    /**
     * Function to get feature tag information
     * Return: featureCapsSupported value
     */
    public static FeatureCapsSupported getFeatureCapsSupportedStatus() {
        // Chooses between RCS-only capabilities and the full Wi-Fi set from the network type,
        // Wi-Fi calling over cellular, the RSSI average and the cellular-first rule. A null result
        // in either branch means no service to register.
        KinLog.i(TAG, "getFeatureCapsSupportedStatus");
        FeatureCapsSupported featCapsSupp = null;
        int newAvgRssi = getAvgRssi();
        KinLog.d(TAG, "newAvgRssi : " + newAvgRssi);
        int curNetType = NgnNetworkService.getNetworkTypeConnect();
        // RCS-only is chosen when the type is not 5, Wi-Fi calling over cellular is off, and
        // either the type is not 1, the average is below rove-in, or cellular first applies.
        // Example with type 1, a rove-in threshold of -75 and no cellular first: an average of -70
        // gives the Wi-Fi set, while -80 gives RCS-only.
        if ((curNetType != 5) && (!FeaturesUtil.isWiFiCallingEnabledOverCellular()) &&
                ((curNetType != 1) || (newAvgRssi < getRoveInThreshold()) || isCellularFirstNeeded())) {
            KinLog.d(TAG, "Not registering for wifi related caps either because isCellularFirstNeeded = " + isCellularFirstNeeded() + " or connection is = " + NgnNetworkService.getNetworkTypeConnect() + "avgRSSI= " + newAvgRssi);
            featCapsSupp = getRegReqCellularRCSFeatureTags();
        } else {
            featCapsSupp = new FeatureCapsSupported();
            // getWifiCaps fills and returns the same instance it is given, so the reassignment
            // keeps one object.
            featCapsSupp = getWifiCaps(featCapsSupp);
            if (featCapsSupp == null || (!featCapsSupp.isWiFiCallingFeatureEnabled && !featCapsSupp.isWiFiSMSEnabled && !featCapsSupp.isElloCallingFeatureEnabled && !featCapsSupp.isChatFeatureEnabled)) {
                KinLog.d(TAG, "After calling getwificaps(),No feature tags, Skipped Registration");
                return null;
            }
            KinLog.d(TAG, " After calling getwificaps()" +
                    "featCapsSupp.isWiFiCallingFeatureEnabled : " + featCapsSupp.isWiFiCallingFeatureEnabled +
                    " featCapsSupp.isHomeLineCallingFeatureEnabled : " + featCapsSupp.isHomeLineCallingFeatureEnabled +
                    " featCapsSupp.isElloCallingFeatureEnabled : " + featCapsSupp.isElloCallingFeatureEnabled +
                    " featCapsSupp.isWiFiSMSEnabled : " + featCapsSupp.isWiFiSMSEnabled +
                    " featCapsSupp.isChatFeatureEnabled : " + featCapsSupp.isChatFeatureEnabled);
        }
        return featCapsSupp;
    }

    /**
     * Function when configPull Started, Rove out from wifi
     * Perform RovenOut
     * Check app rules and the set registration Status accordingly
     */
    public static void onConfigPullStarted() {
        // The flag is set before roveOut, so onAvgRSSIRoveIn and reattemptRegistration refuse to
        // register until onConfiguPullEnded clears it.
        KinLog.i(TAG, "Enter onConfigPullStarted RoveOut");
        configPullRunning = true; // Config pull in progress
        roveOut();
    }

    /**
     * Function when configPull Ended, Rove In app to WifiCalling
     */
    public static void onConfiguPullEnded() {
        // The flag is cleared first, because reattemptRegistration does nothing while it is set.
        KinLog.i(TAG, "Enter onConfigPullEnded Rove-In");
        configPullRunning = false; // Config pull finished
        reattemptRegistration();
    }

    /**
     * Utility function to compute the Wi-Fi feature caps (for registration) based on
     * configuration and the default messaging app state.
     *
     * @param featCapsSupp - Instance for which feature caps to be set
     */
    public static FeatureCapsSupported getWifiCaps(FeatureCapsSupported featCapsSupp) {
        // Fills and returns the given instance, and returns null unchanged. Wi-Fi calling follows
        // its feature setting, except under pull-back on KitKat or later when the app is not
        // default and SMS over IP is on. Home line follows Wi-Fi calling. Ello calling and chat
        // copy their own settings.
        KinLog.i(TAG, "getWifiCaps");
        if (featCapsSupp == null) {
            KinLog.i(TAG, "null == mfeatCapsSupp. So returning from here");
        } else {
            final Context context = NgnApplication.getContext();

            boolean isSMSOverIPEnabled = Engine.getInstance().getConfigurationService().getBoolean("WIFI_SMS_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
            if (FeaturesUtil.isWiFiCallingFeatureEnabled(context)) {
                featCapsSupp.isWiFiCallingFeatureEnabled = true;
                if (isPullbackEnabled() && UIUtils.hasKitKat() && !UIUtils.isDefaultSmsApp() && isSMSOverIPEnabled) {
                    featCapsSupp.isWiFiCallingFeatureEnabled = false;
                }
                if (featCapsSupp.isWiFiCallingFeatureEnabled == true && FeaturesUtil.isHomeLineCallingFeatureEnabled(context)) {
                    featCapsSupp.isHomeLineCallingFeatureEnabled = true;
                } else {
                    featCapsSupp.isHomeLineCallingFeatureEnabled = false;
                }
            } else {
                featCapsSupp.isHomeLineCallingFeatureEnabled = false;
                featCapsSupp.isWiFiCallingFeatureEnabled = false;
            }
            if (FeaturesUtil.isWiFiSMSEnabled(context)) {
                featCapsSupp.isWiFiSMSEnabled = true;
                if (FeaturesUtil.isWiFiCallingFeatureEnabled(context)) {
                    // Wi-Fi SMS also needs the Wi-Fi calling feature. On KitKat or later it stays
                    // on only for the default SMS app with the SMS-over-IP preference on; a
                    // non-default app or the preference off turns it off. Before KitKat it stays
                    // on.
                    if (UIUtils.hasKitKat() && (!UIUtils.isDefaultSmsApp() || (UIUtils.isDefaultSmsApp() && !isSMSOverIPEnabled)))
                        featCapsSupp.isWiFiSMSEnabled = false;
                } else {
                    featCapsSupp.isWiFiSMSEnabled = false;
                }
            } else {
                featCapsSupp.isWiFiSMSEnabled = false;
            }
            if (FeaturesUtil.isElloCallingFeatureEnabled(context)) {
                featCapsSupp.isElloCallingFeatureEnabled = true;
            } else {
                featCapsSupp.isElloCallingFeatureEnabled = false;
            }
            if (FeaturesUtil.isChatFeatureEnabled(context)) {
                featCapsSupp.isChatFeatureEnabled = true;
            } else {
                featCapsSupp.isChatFeatureEnabled = false;
            }
        }
        return featCapsSupp;
    }

    /**
     * Function to create display notification for rssi polling
     */
    public static void createNotificationForRSSIPolling(final Context context)
    {
        // Shows the current average, which is -199 right after a buffer reset. Nothing is shown
        // when no app instance exists.
        if (AppLibIntf.mAppInstance != null)
        {
            AppLibIntf.mAppInstance.displayNotificationForRSSIPolling(context, getAvgRssi());
        }
    }

    /**
     * Function to cancel the RSSI polling notification, if any
     */
    public static void cancelNotification()
    {
        KinLog.i(TAG,"cancelNotification");
        // Skipped entirely while IP calling is enabled. Otherwise it also assigns
        // mNotificationManager, which UpdateRssiTask checks before updating the line.
        if (!FeaturesUtil.isIPCallingEnabled())
        {
            mNotificationManager = (NotificationManager) NgnApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null)
            {
                mNotificationManager.cancel(NOTIFY_RSSI_POLLING);
            }
        }
    }

    /**
     * Function to display toast.
     */
    public static void showToastForRegFeat(final int toastID, final Context context)
    {
        // Toasts must be shown on a looper thread, so the display is posted to the main looper,
        // which lets the background UpdateRssiTask call this. Below VERBOSE log level nothing is
        // shown.
        KinLog.i(TAG,"showToastForRegFeat regFeat Enter");
        if (KinLog.get_loglevel() == KinLog.VERBOSE) {
            final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AppLibIntf.mAppInstance != null) {
                            AppLibIntf.mAppInstance.displayToast(toastID, context);
                        } else {
                            KinLog.i(TAG,"AppLibIntf.mAppInstance == null, cannot display toast");
                        }
                    }
                });
        }
    }

    /**
     * Async task to Registration Task
     */

    public static void RegistrationTask() {
        // Starts the connectivity probe whose result decides between arming the retry alarm and a
        // rove-out followed by rove-in.
        KinLog.i(TAG, "RoveinTaskMethod for registering: ");
        roveinTask = null;
        roveinTask = new RoveinTask();
        roveinTask.execute();
    }

    /**
     * Function to update registartion status after registration and deregistration
     */
    public static void updateRegistrationStatus() {
        // Records analytics for the change, publishes one status chosen in priority order, then
        // logs the elapsed benchmark time and resets it.
        KinLog.i(TAG, "updateRegistrationStatus() enter");
        final Context context = NgnApplication.getContext();
        // Get Netaork type
        int curNetType = NgnNetworkService.getNetworkTypeConnect();
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null subscriber id publishes STATUS_NOT_REGISTERED but does not return, so a later
        // branch may overwrite it.
        if (mTelephonyManager.getSubscriberId() == null) {
            KinLog.i(TAG,"imsi is null");
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
        }
        if (NgnSipService.isAppRegistered == false) {
            if (isHandover){
                KinLog.d(TAG, "Unregister due to Handover and Notify deactivated, calling onDegistrationEvent");
                AnalyticsUtil.onDeRegistrationEvent(regAnalytics_timestamp, RegistrationModel.Status.SUCCESS, curNetType);
                isHandover = false;
            } else if (NgnSipService.transportErrForRegDlg) {
                // Failure analytics are sent only when a retry alarm is pending and the doubled
                // retry time exceeds 300000. A gRegRetryTime of 160000 doubles to 320000 and is
                // reported; 120000 doubles to 240000 and is not.
                if ((NgnSipService.bRegRetryAlarmRunning) && ((NgnSipService.gRegRetryTime << 1) > 300000L)) {
                    try {
                        KinLog.d(TAG, "Calling onRegistrationFailed as Registration is  failed, Tried upto maxtime)");
                        AnalyticsUtil.onRegistrationFailed(RegistrationModel.Status.FAILURE, KinetoPhoneStateListener.getRoamingState(), KinetoPhoneStateListener.getCellularRSSI(), curNetType);
                    } catch (Exception e){
                        KinLog.e(TAG, "Can't have multiple RegEvents with Status = RUNNING" + e);
                    }

                }
            } else {
                // App is Deregistered normally (running normally in wifi)
                if(!NgnSipService.isAppDeRegistered)
                {
                    KinLog.d(TAG, "DeRegistration is successfull, calling onDegistrationEvent");
                    AnalyticsUtil.onDeRegistrationEvent(regAnalytics_timestamp, RegistrationModel.Status.SUCCESS, curNetType);
                }
            }
        }
        boolean isSMSOverIPEnabled = Engine.getInstance().getConfigurationService().getBoolean("WIFI_SMS_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
        // STATUS_REGISTERED needs both a registration and accepted MMTEL. A registration without
        // MMTEL falls through to the later checks.
        if ((NgnSipService.isAppRegistered == true) && FeatureTagTypeForRegRes.isRegResWithMmtell) {
            try {
                regAnalytics_timestamp = AnalyticsUtil.onRegistration(RegistrationModel.Status.RUNNING,
                        KinetoPhoneStateListener.getRoamingState(),
                        KinetoPhoneStateListener.getCellularRSSI(), curNetType);
                KinLog.d(TAG, "Registration is successfull, calling onRegistrationEvent " + regAnalytics_timestamp);
                KinLog.d(TAG, "Registration is successfull, calling onRegistrationEvent " + regAnalytics_timestamp);
            } catch (Exception e){
                KinLog.e(TAG, "Can't have multiple RegEvents with Status = RUNNING" + e);
            }
            // App is Registered
            setCurrentRegStatus(RegistrationStatus.STATUS_REGISTERED);
            KinLog.i(TAG,"App is Registered, so settings registrationstatus as STATUS_REGISTERED");
        } else if (NgnNetworkService.isCellularCallExists(NgnApplication.getContext()) && (isPullbackEnabled())) {
            // Cellular call bit is set, Pull back service is enabled, But app is not registered
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_CS_CALL_ACTIVE);
            KinLog.i(TAG,"Cellular Call Active, setting registration status as STATUS_NOT_REGISTERED_CS_CALL_ACTIVE ");
        } else if (FeaturesUtil.isIPCallingEnabled()) {
            if(FeaturesUtil.isWiFiCallingEnabledOverCellular() || (curNetType == 1)){
                setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_WIFI_OR_LTE);
                KinLog.i(TAG,"wifi is disabled, so setting Registration status as STATUS_NOT_REGISTERED_WIFI_OR_LTE");
            }else{
                setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE);
                KinLog.i(TAG,"wifi is disconnected, so setting Registration status as STATUS_DEREGISTERED_NOT_CONNECTED_WIFI_OR_LTE");
            }
        } else if (curNetType != 1) {
            if (!NetworkUtils.isWifiEnabled()) {
                setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_ENABLED);
                KinLog.i(TAG,"wifi is disabled, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_ENABLED");
            } else {
                setCurrentRegStatus(RegistrationStatus.STATUS_DEREGISTERED_WIFI_NOT_CONNECTED);
                KinLog.i(TAG,"wifi is disconnected, so setting Registration status as STATUS_DEREGISTERED_WIFI_NOT_CONNECTED");
            }
        }
        else if (FeaturesUtil.isWiFiCallingEnabled(NgnApplication.getContext()) == false) {
            setCurrentRegStatus(RegistrationStatus.STATUS_WIFI_CALLING_NOT_ENABLED);
            KinLog.i(TAG," isWiFiCallingFeatureEnabled  is not enabled, setting registration status as STATUS_WIFI_CALLING_NOT_ENABLED");
        } else if (!FeaturesUtil.getCurrentWifiAPStatus(context)) {
            // Route Not Available
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_AP_NOT_ENABLED);
            KinLog.i(TAG," Ap is not enabled, setting registration status as STATUS_NOT_REGISTERED_AP_NOT_ENABLED");
        } else if (isSocTimerRunning) {
            // SOC Timer is running
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_MSG_PROCESSING);
            KinLog.i(TAG,"socTimerRunning is running, setting registration status as STATUS_NOT_REGISTERED_MSG_PROCESSING");
        } else if((!NgnSipService.isAppRegistered)) {
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED);
            KinLog.i(TAG,"App deregistered, setting registration status as STATUS_NOT_REGISTERED ");
        } else if (UIUtils.hasKitKat() && !UIUtils.isDefaultSmsApp() && isPullbackEnabled() && isSMSOverIPEnabled) {
                // Not default SMS app
                setCurrentRegStatus(RegistrationStatus.STATUS_APP_NOT_DEFAULT);
                KinLog.i(TAG,"Not Default APP, setting registration status as STATUS_APP_NOT_DEFAULT " + isSMSOverIPEnabled);
        } else if (isRSSIHysterisisTimerRunning) {
            // Hysterisis timer is running
            setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
            KinLog.i(TAG,"HystersisTimer  is running, updating the registration status");
        } else if ((NgnSipService.isforbiddenRegistration)) {
            //Forbidden in earlier attempt
            setCurrentRegStatus(RegistrationStatus.STATUS_NOT_REGISTERED_FORBIDDEN);
        }  else {
            KinLog.i(TAG, "Don't know why we are called, but it is not registered. so use the current");
            KinLog.i(TAG, "if Registered, it is registered on WifiSms");
        }
        // Only the first trigger since the last update is timed, because most triggers set the
        // start only when it is 0.
        if (startTimeForRegisterOrDeregister != 0) {
            KinLog.d(TAG,"BENCHMARKING: time taken for Registration/Deregistration in milliseconds : " + (System.currentTimeMillis() - startTimeForRegisterOrDeregister));
            startTimeForRegisterOrDeregister = 0;
        }
    }

    /**
     * Returns the stored value, which may be mapped: with IP calling on, a registered app reads as
     * STATUS_REGISTERED_WIFI_OR_LTE, not STATUS_REGISTERED.
     */
    public static RegistrationStatus getCurrentRegStatus() {
        KinLog.i(TAG,"getCurrentRegStatus enter");
        KinLog.i(TAG,"Current registration status retured " + registrationStatus);
        return registrationStatus;
    }

    /**
     * Skips when the argument equals the stored value; otherwise stores it, mapped to the
     * *_WIFI_OR_LTE value when IP calling is on, and calls wifiNotification. Because the skip
     * compares with the mapped value, passing STATUS_CONNECTING twice with IP calling on notifies
     * both times.
     */
    public static void setCurrentRegStatus(RegistrationStatus currentRegistrationStatus) {
        KinLog.i(TAG,"setCurrentRegStatus enter: " + currentRegistrationStatus);
        if(registrationStatus == currentRegistrationStatus) {
            KinLog.i(TAG,"current and previous RegStatus are same , so no need to set currentRegistrationStatus again");
        } else {
            KinLog.i(TAG,"IP Calling Status " + FeaturesUtil.isIPCallingEnabled());
            if (FeaturesUtil.isIPCallingEnabled()) {
                switch (currentRegistrationStatus) {
                    case STATUS_REGISTERED:
                        registrationStatus = RegistrationStatus.STATUS_REGISTERED_WIFI_OR_LTE;
                        break;
                    case STATUS_DEREGISTERED_WIFI_NOT_CONNECTED:
                        registrationStatus = RegistrationStatus.STATUS_NOT_REGISTERED_WIFI_OR_LTE;
                        break;
                    case STATUS_NOT_REGISTERED_FORBIDDEN:
                        registrationStatus = RegistrationStatus.STATUS_NOT_REGISTERED_FORBIDDEN_WIFI_OR_LTE;
                        break;
                    case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE:
                        registrationStatus = RegistrationStatus.STATUS_NOT_REGISTERED_CS_CALL_ACTIVE_WIFI_OR_LTE;
                        break;
                    case STATUS_CONNECTING:
                        registrationStatus = RegistrationStatus.STATUS_CONNECTING_WIFI_OR_LTE;
                        break;
                    // Every other status, including STATUS_READY_TO_REGISTER, is stored unchanged.
                    default: {
                        registrationStatus = currentRegistrationStatus;
                    }
                }
            } else {
                registrationStatus = currentRegistrationStatus;
            }
            KinLog.i(TAG,"Set registration status " + registrationStatus);
            if(AppLibIntf.mAppInstance != null) {
                AppLibIntf.mAppInstance.wifiNotification();
            }
        }
    }

    /////////////////////////////////
    //      PANI RFC  STARTS       //
    /////////////////////////////////
    private static List<PaniCache> paniCacheList;

    /**
     * Compute the PANI header: current coverage PANI, else a cached one, else one from
     * the location (if authorized), else the default from the config profile.
     */
    public static String getPANI() {
        // paniCacheList is fetched first, so it is non-null below. The coverage PANI wins when
        // present. Otherwise the cache is searched newest first for the current Wi-Fi MAC, and
        // without a match the newest entry is used if it is still valid. A location inside the
        // bounds returns at once, skipping the default.
        KinLog.i(TAG, "getPANI");
        final INgnLocationService locationService = NgnEngine.getInstance().getLocationService();
        boolean locationINFOAuth = Engine.getInstance().getConfigurationService().getBoolean("LOCATION_INFO_AUTH.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
        KinLog.i(TAG, "locationINFOAuth: " + locationINFOAuth);
        paniCacheList = getPaniCacheList();
        String mPaniHeader = locationService.getCoveragePani();
        if (mPaniHeader == null) {
            // Try using cached values
            KinLog.d(TAG, "Current PANI in Unavailable, Try using cached PANI ");
            if (paniCacheList.size() > 0) {
                // Get PANI from cache, if match for WiFi Mac Address exists. Otherwise get the last cached PANI, if
                // it is within the validity period
                String currentWifiMac = NgnNetworkService.getWifiMacAddress();
                PaniCache panicache;
                if (currentWifiMac != null) {
                    ListIterator<PaniCache> iteratorPani = paniCacheList.listIterator(paniCacheList.size());

                    while (iteratorPani.hasPrevious()) {
                        panicache = iteratorPani.previous();
                        if (panicache != null) {
                            if ((panicache.mWifiMac != null) && (panicache.mWifiMac.equals(currentWifiMac))) {
                                KinLog.d(TAG, "Inside Mac Address matched : panicache.mPani: " + panicache.mPani + " panicache.mWifiMac: " + panicache.mWifiMac);
                                mPaniHeader = panicache.mPani;
                                break;
                            }
                        }
                    }
                }
                // size() > 0 was checked above, so the newest entry at index size() - 1 exists.
                if (mPaniHeader == null) {
                    KinLog.d(TAG, "Current WiFi Mac Address does not match any in the cached list, Try using last cached PANI, if valid");
                    //Let us get the last and match for validity and if it is valid use it
                    panicache = paniCacheList.get(paniCacheList.size()-1);
                    long currentTime = UIUtils.getCurrentTimeStamp();
                    long delta = currentTime - panicache.mTimestamp;
                    KinLog.d(TAG,"getPANI currentTime : " + currentTime);
                    KinLog.d(TAG,"getPANI delta : " + delta);
                    // The validity setting is in seconds. With 300 the limit is 300000 ms: an
                    // entry 400000 ms old clears the whole cache, while one 200000 ms old is used.
                    long validityTime = (NgnEngine.getInstance().getConfigurationService().getInt(
                            "PANI_VALIDITY_TIMER.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                            NgnConfigurationEntry.DEFAULT_PANI_VALIDITY_TIMER)) * 1000L;
                    KinLog.d(TAG,"getPANI validity : " + validityTime);
                    if (delta > validityTime) {
                        KinLog.d(TAG, "Do not use this reading as delta > validityTime");  //Empty the list
                        paniCacheList.clear();
                    } else {
                        KinLog.d(TAG, "Using last cached PANI panicache.mPani: " + panicache.mPani
                                + " panicache.mWifiMac: " + panicache.mWifiMac + "saved " + delta + "ms ago");
                        mPaniHeader = panicache.mPani;
                    }
                }
            }
        }

        if (mPaniHeader == null) {
            if (locationINFOAuth) {
                KinLog.d(TAG, "No cached cell information, Try using Lat/Long");
                mPaniHeader = null;
                Location mLocation = locationService.getCurrentLocation();
                    // The bounds are strict, so a latitude of exactly 90 or a longitude of exactly
                    // 180 falls through to the default PANI.
                    if (mLocation != null && mLocation.getLatitude() < 90 && mLocation.getLatitude() > -90 && mLocation.getLongitude() < 180 && mLocation.getLongitude() > -180) {
                        KinLog.i(TAG," received lat: " + mLocation.getLatitude() + ",  longitude: " + mLocation.getLongitude());
                        mPaniHeader = computeRfc3825(mLocation.getLongitude(), mLocation.getLatitude(), mLocation.getAltitude());
                        return mPaniHeader;
                    }
            }
        }
        if (mPaniHeader == null) {
            // Default PANI
            KinLog.d(TAG, "Using default PANI (from the config profile)");
            mPaniHeader = computeDefaultPani();
        }
        return mPaniHeader;
    }

    /**
     * Compute Default PANI for use when other location info (lat,long, cell id etc) are not available.
     *
     * @return - cell id and associated values
     */
    public static String computeDefaultPani() {
        // The configured cell value gets a prefix chosen by ACCESS_TYPE: the GERAN or 1X form for
        // those two names, matched in any case, and the UTRAN-FDD form for anything else,
        // including an empty setting. The value itself is inserted unchanged.
        String value = NgnEngine.getInstance().getConfigurationService().getString("NETWORK_CELL_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "31012000102FFFFFFF");
        String accessType = NgnEngine.getInstance().getConfigurationService().getString("ACCESS_TYPE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
        KinLog.i(TAG, " Enter computeDefaultPani Value: " + value);
        if (accessType.equalsIgnoreCase("3GPP-GERAN")) {
            value = String.format("%s%s", "3GPP-GERAN;cgi-3gpp =", value);
        } else if (accessType.equalsIgnoreCase("3GPP2-1X")) {
            value = String.format("%s%s", "3GPP2-1X;ci-3gpp2 =", value);
        } else {
            value = String.format("%s%s", "3GPP-UTRAN-FDD;utran-cell-id-3gpp =", value);
        }
        return value;
    }

    /**
     * Compute RFC3825 PANI for use when lat, long are available, a wrapper function to convert from long, lat to pani
     *
     * @param longitude - longitude in degrees
     */
    public static String computeRfc3825(final double longitude, final double latitude, final double altitude) {
        // Builds a bit string from ten fixed-width fields and turns it into lowercase hex, one
        // digit per four bits. The widths 8+8+6+34+6+34+4+6+30+8 add up to 144 bits, giving 36 hex
        // digits after the prefix. Latitude and longitude take 34 bits each, 9 for the integer
        // part and 25 for the fraction.
        final ArrayList<String> al = new ArrayList<String>();
        int begIndex;
        int endIndex;
        String listString = "";
        String mPaniHeader = "";

        KinLog.i(TAG,"computeRfc3825 Place holder");

        // divide it to int and decimal part.
        String bin_latitude = seperateDecimalAndInteger(latitude);
        // Negative values are encoded from their magnitude and then negated. Example for -0.5: the
        // magnitude is nine zeros, then 1 and 24 zeros; inverted that is nine ones, 0 and 24 ones;
        // adding 1 gives nine ones, 1 and 24 zeros.
        if(latitude < 0) {
            bin_latitude = convertToTwosComplement(bin_latitude);
        }

        // divide it to int and decimal part.
        String bin_longitude = seperateDecimalAndInteger(longitude);
        if(longitude < 0) {
            bin_longitude = convertToTwosComplement(bin_longitude);
        }

        // Build List of String
        // payload_type
        al.add(leadingZeros(convertToBinary(123),8));
        // seq no
        al.add( leadingZeros(convertToBinary(16),8));
        // latitude_resolution
        al.add(leadingZeros(convertToBinary(14),6));
        // latitude
        al.add(bin_latitude);
        // longitude_resolution
        al.add(leadingZeros(convertToBinary(14),6));
        // longitude
        al.add(bin_longitude);
        // altitude type
        al.add(leadingZeros(convertToBinary(1),4));
        // altitude resolution
        al.add(leadingZeros(convertToBinary(0),6));
        // altitude
        al.add( leadingZeros(convertToBinary(0),30));
        // datum type
        al.add( leadingZeros(convertToBinary(1),8));

        // The fields are joined in list order. For instance, the resolution field is
        // convertToBinary(14) = 1110, padded to 001110.
        for (String s : al)
            listString += s;

        // Convert each group of 4 bits to a hex digit
        begIndex = 0;
        endIndex = 4;
        // Integer division by 4: the 144 bits give exactly 36 steps, and the substring bounds move
        // four characters at a time.
        for(int i = 1; i <= listString.length()/4; i++) {
            String localString = listString.substring(begIndex, endIndex);
            // Each nibble becomes one lowercase hex digit, and 0000 becomes 0, so the width is
            // kept. For example, 0111 gives 7 and 1011 gives b.
            mPaniHeader += Integer.toString(Integer.parseInt(localString,2), 16);
            begIndex =  i*4;
            endIndex = (i+1)*4;
        }
        mPaniHeader = "ADSL;dsl-location=" + mPaniHeader;
        KinLog.d(TAG, "Paniheader using computeRfc : " + mPaniHeader);

        return mPaniHeader;
    }

    /**
     * Inverts the string bit by bit and adds 1 as a binary string. The XOR of two chars is an int,
     * 0 for '1' and 1 for '0', which StringBuilder appends as a digit. Input must be at most 34
     * characters, the length of ones_str. Example: 0011 inverts to 1100, and adding 1 gives 1101.
     * The inverted string is also printed to standard output.
     */
    public static String  convertToTwosComplement(String toConvertTo2sComplement) {
        KinLog.d(TAG,"convertToComplement");
        String addVal = "1";
        StringBuilder sb = new StringBuilder();
        final String ones_str = "1111111111111111111111111111111111";

        for (int i=0; i<toConvertTo2sComplement.length(); ++i) {
            sb.append(toConvertTo2sComplement.charAt(i) ^ ones_str .charAt(i));
        }

        String result = sb.toString();
        System.out.println("result    :" + result);

        int x = result.length() - 1;
        int y = addVal.length() - 1;
        int sum;

        int carry = 0;
        sb = new StringBuilder();

        // Ripple-carry addition from the least significant end. Digits are appended lowest first
        // and reversed at the end. A final carry, which happens only for an all-zero input, adds
        // one extra leading 1.
        while (x >= 0 || y >= 0)
        {
            sum = carry;

            if(x >= 0)
            {
                sum += result.charAt(x) - '0';
                x--;
            }

            if(y >= 0)
            {
                sum += addVal.charAt(y) - '0';
                y--;
            }

            sb.append((sum & 1) == 0 ? '0' : '1');
            carry = sum >> 1;
        }

        if(carry > 0)
        {
            sb.append('1');
        }

        sb.reverse();
        return String.valueOf(sb);
    }


    /**
     * Splits the value at the decimal point by truncating toward zero, and encodes both parts as
     * magnitudes, so the sign is lost here and applied by the caller. Example: 37.25 gives
     * 000100101 (37 in 9 digits) followed by 01 and 23 zeros (0.25 in 25 bits), 34 characters in
     * all.
     */
    public static String  seperateDecimalAndInteger(double number_to_be_conv) {
        long integer = (long)number_to_be_conv;
        double fra = number_to_be_conv-integer;
        String result_intToBin = integerPartToBinaryForLatLong(Math.abs(integer));
        String result_decToBin = decimalPartToBinaryForLatLong(Math.abs(fra));
        return (result_intToBin+result_decToBin.toString());
    }

    /**
     * Builds a long whose decimal digits are the binary digits (37 becomes the number 100101) and
     * zero-pads it to at least 9 characters. A long holds 19 decimal digits, so inputs below 2^19
     * encode correctly. The magnitudes passed here are at most 180, which needs 8 bits, and zero
     * gives 000000000.
     */
    public static String integerPartToBinaryForLatLong(long Integer) {

        long int_number = Integer;
        long residue;
        long result_IntToBin = 0;
        long multiplier = 1;

        while (int_number > 0)
        {
            residue = int_number % 2;
            int_number /= 2;

            result_IntToBin += residue * multiplier;
            multiplier *= 10;
        }
        final String format = String.format("%%0%dd", 9);
        String result_intToBin = String.format(format, result_IntToBin);
        return (result_intToBin);
    }


    /**
     * Multiplies the fraction by 2^25 as a BigDecimal, truncates to an integer and prints it in
     * base 2, padded to 25 digits. Example: 0.75 gives 25165824, which is 11 followed by 23 zeros.
     * Any fraction below 1 fits in 25 bits.
     */
    public static String decimalPartToBinaryForLatLong(Double Fraction){

        int n = 25;
        BigDecimal bd = new BigDecimal(Fraction.doubleValue());
        BigDecimal mult = (new BigDecimal(2)).pow(n);
        BigInteger bi = bd.multiply(mult).toBigInteger();
        // Keep a fixed width of n fraction bits
        StringBuilder result_decToBin = new java.lang.StringBuilder(leadingZeros(bi.toString(2), n));
        return result_decToBin.toString();
    }


    /**
     * Pads on the left by formatting the value 0 with %0Nd. For ("1110", 6) the format is %02d%s,
     * which gives 001110. A string already at or beyond the length is returned as is, never cut.
     */
    public static String  leadingZeros(String s, int length) {
        return s.length() < length ? String.format("%0" + (length - s.length()) + "d%s", 0, s) : s;
    }

    /**
     * Uses the same decimal-digit method on an int, so 123 becomes 1111011. Only inputs below 1024
     * fit, because ten binary digits is the most an int can hold as a decimal number; every call
     * here passes 123 or less. Zero and negative inputs give "0".
     */
    public static String convertToBinary(int DecimaloBinary) {

        int int_number = DecimaloBinary;
        int residue;
        int result_IntToBin = 0;
        int multiplier = 1;

        while (int_number > 0) {
            residue = int_number % 2;
            int_number /= 2;

            result_IntToBin += residue * multiplier;
            multiplier *= 10;
        }

        return Integer.toString(result_IntToBin);
    }

    /**
     * Logs every cache entry from the iterator's current position to the end; addPani2Cache passes
     * a fresh iterator after each add.
     */
    private static void logPaniCacheList(final Iterator<PaniCache> iteratorPani) {
        PaniCache panicache;
        while (iteratorPani.hasNext()) {
            panicache = iteratorPani.next();
            KinLog.d(TAG,"logPaniCacheList panicache.mPani: " + panicache.mPani );
            KinLog.d(TAG,"logPaniCacheList panicache.mTimestamp: " + panicache.mTimestamp);
            KinLog.d(TAG,"logPaniCacheList panicache.mWifiMac: " + panicache.mWifiMac);
        }
    }

    /**
     * Creates the list lazily. Every reader and writer goes through here, so paniCacheList is
     * non-null from the first call on.
     */
    private static List<PaniCache> getPaniCacheList() {
        if (paniCacheList == null)
            paniCacheList = new ArrayList<PaniCache>();
        return paniCacheList;
    }

    /**
     * Appends the header with the current time and Wi-Fi MAC, then drops the oldest entry once the
     * list exceeds MAX_PANI_CACHE, so the 21st add removes index 0 and leaves 20. getPANI searches
     * from the end, so newer entries win. Exceptions are logged and not rethrown.
     */
    public static void addPani2Cache(final String paniHeader) {
        KinLog.d(TAG,"addPani2Cache Pani: " + paniHeader);
        try {
            //Get timestamp
            final long timeStamp = UIUtils.getCurrentTimeStamp();
            KinLog.d(TAG,"addPani2Cache timeStamp: " + timeStamp);
            PaniCache paniCache = new PaniCache();
            paniCache.mPani = paniHeader;
            paniCache.mTimestamp = timeStamp;
            paniCache.mWifiMac = NgnNetworkService.getWifiMacAddress();
            paniCacheList = getPaniCacheList();
            paniCacheList.add(paniCache);
            if (paniCacheList.size() > MAX_PANI_CACHE)
                paniCacheList.remove(0);   //FIFO
            logPaniCacheList(paniCacheList.iterator());
            KinLog.d(TAG,"addPani2Cache End: paniCacheList.size(): " + paniCacheList.size());
        } catch (Exception e) {
            KinLog.e(TAG, "Exception in addPani2Cache" , e);
        }
    }

    /**
     * Registers only when the rules say ready and capabilities exist; otherwise it publishes the
     * rule status, which is STATUS_READY_TO_REGISTER itself when only the capabilities were
     * missing. The IPSec state is reset to INIT before register(false, ...). With sendRegister
     * true, a refused register re-arms the retry alarm; with false, this method does not re-arm
     * it.
     */
    public static void onRegRetryExpiry(boolean sendRegister) {
        //check whether we should kepp on trying
        RegistrationStatus reg_status = applyRegistrationRules();
        FeatureCapsSupported featCapsSupp = getFeatureCapsSupportedStatus();
        if (reg_status == RegistrationStatus.STATUS_READY_TO_REGISTER && featCapsSupp!= null) {
            KinLog.i(TAG, "reg_status: " + reg_status);
            NgnSipStack sipStack = Engine.getInstance().getSipService().getSipStack();
            if (sipStack != null)
                sipStack.setIPSecState(NgnSipStack.IPSEC_STATE.INIT);
            final boolean register = Engine.getInstance().getSipService().register(false, NgnApplication.getContext(), featCapsSupp);
            KinLog.i(TAG, "register: " + register);
            if (sendRegister == true) {
                if (register == false) {
                    NgnSipService.MySipCallback.setAlarmTimerForRegRetry();
                }
            }
            if (register) {
                KinLog.i(TAG, "register so update the status in RegistrationRulesUtil");
                setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
            }
            KinLog.i(TAG, "onRegRetryExpiry Leave");
        } else {
            setCurrentRegStatus(reg_status);
            KinLog.i(TAG, "unable to register.  reg_status: " + reg_status);
        }
    }

    /**
     * A one-shot check: the flag is cleared before terminateApp, so a second call does nothing.
     * The flag is set by the default-app and deselection handlers that rove out first.
     */
    public static void isOKToTerminateApp(final Context context) {
        KinLog.e(TAG,"isOKToTerminateApp : waitOnRoveOutForTerminate : " + waitOnRoveOutForTerminate );
        if(waitOnRoveOutForTerminate) {
            KinLog.e(TAG,"UnRegistration OK received for waitOnRoveOutForTerminate . Terminate the app");
            waitOnRoveOutForTerminate = false;
            AppLibIntf.mAppInstance.terminateApp(context, false);
        }
    }

    /**
     * The DPD timer is set to 59000 before the rule check, so it is armed even when registration
     * does not go ahead. A refused register always re-arms the retry alarm, and a non-ready result
     * only logs, leaving the status alone.
     */
    public static void onIPSecTunnelEstablished() {
        RegistrationStatus reg_status = applyRegistrationRules();
        FeatureCapsSupported featCapsSupp = getFeatureCapsSupportedStatus();
        NgnSipService.MySipCallback.setIpsecDPDTimer(59000);
        if (reg_status == RegistrationStatus.STATUS_READY_TO_REGISTER && featCapsSupp!= null) {
            KinLog.i(TAG, "reg_status: " + reg_status);
            final boolean register = Engine.getInstance().getSipService().register(false, NgnApplication.getContext(), featCapsSupp);
            KinLog.i(TAG, "register: " + register);
            if (register == false) {
                NgnSipService.MySipCallback.setAlarmTimerForRegRetry();
            }
            if (register) {
                KinLog.i(TAG, "register so update the status in RegistrationRulesUtil");
                setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
            }
            KinLog.i(TAG, "onIPSecTunnelEstablished Leave");
        } else {
            KinLog.i(TAG, "unable to register.  reg_status: " + reg_status);
        }
    }

    /**
     * Same flow as onIPSecTunnelEstablished, but without the DPD timer or an IPSec state reset. A
     * non-ready result only logs.
     */
    public static void onSipStackStarted() {
        KinLog.i(TAG, "onSipStackStarted Enter");
        final RegistrationStatus reg_status = applyRegistrationRules();
        FeatureCapsSupported featCapsSupp = getFeatureCapsSupportedStatus();
        if (reg_status == RegistrationStatus.STATUS_READY_TO_REGISTER && featCapsSupp!= null) {
            KinLog.i(TAG, "reg_status: " + reg_status);
            final boolean register = Engine.getInstance().getSipService().register(false, NgnApplication.getContext(), featCapsSupp);
            KinLog.i(TAG, "register: " + register);
            if (register == false) {
                NgnSipService.MySipCallback.setAlarmTimerForRegRetry();
            }
            if (register) {
                KinLog.i(TAG, "register so update the status in RegistrationRulesUtil");
                setCurrentRegStatus(RegistrationStatus.STATUS_CONNECTING);
            }
            KinLog.i(TAG, "onSipStackStarted Leave");
        } else {
            KinLog.i(TAG, "unable to register.  reg_status: " + reg_status);
        }
    }

    /**
     * Called when MMI command processing starts: start the MMI rove out timer and deregister from MMTEL
     */
    public static void onMMICommandProcessingStarted(String mNumber,boolean retryUssdOverCellular) {
        // The timer is started before deregisterMmtell, and the stopAllTimers call inside it
        // leaves the SOC-based MMI timer running, so rove-in stays held off during the MMI
        // exchange.
        KinLog.d(TAG,"Enter onMMICommandProcessingStarted mNumber: " + mNumber);
        mmiNumber = mNumber;
        isRetryUssdOverCellular = retryUssdOverCellular;
        startMmiRoveOutTimer();
        deregisterMmtell();
    }

    /**
     * Called when MMI call processing starts: deregister from MMTEL
     */
    public static void onMMICallProcessingStarted(String mNumber) {
        // No timer is started on this path, and isRetryUssdOverCellular keeps whatever value it
        // had before.
        KinLog.d(TAG,"Enter onMMICallProcessingStarted mNumber: " + mNumber);
        mmiNumber = mNumber;
        deregisterMmtell();
    }

    /**
     * Start the MMI Roveout Timer (shares the SOC timer alarm).
     * When this timer expires, RoveIn
     * <p/>
     * Case 1: SOC Timer already running with more time remaining than the MMI timer - do nothing. Else, Replace the existing timer.
     * Case 2: SOC timer not running - Start a fresh MMI timer
     */
    public static void startMmiRoveOutTimer() {
        // The setting is in seconds. socTriggerTime is shared, so after this call startSOCTimer
        // and startTimerForMMSDownload compare against the MMI deadline, and socTimerExpiry ends
        // this timer just as it ends theirs.
        KinLog.i(TAG, "Enter startMmiRoveOutTimer");
        int mmiTimer = (NgnEngine.getInstance().getConfigurationService().getInt(
                "MMICOMMAND_ROVEOUT_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_MMICOMMAND_ROVEOUT_TIME)) * 1000;
        KinLog.d(TAG, "startMmiRoveOutTimer mmiTimer : " + mmiTimer);

        if (isSocTimerRunning == true) {
            KinLog.d(TAG, "SOC Timer Already started.");
            KinLog.d(TAG, "startMmiRoveOutTimer socTotalTime: " + socTriggerTime);
            long socTimeDiffInMillis = socTriggerTime - SystemClock.elapsedRealtime();
            KinLog.d(TAG, "startMmiRoveOutTimer timeDiffInMillis: " + socTimeDiffInMillis);
            if (mmiTimer < socTimeDiffInMillis) {
                KinLog.d(TAG, "CONDITION: mmiTimer is smaller than remaining Soc time.Return");
                return;
            }
        }

        AlarmManager alarmManager = (AlarmManager) NgnApplication.getContext().getSystemService(Context.ALARM_SERVICE);
        // Cancel previos alarm, if exists
        alarmManager.cancel(mAlarmSocExpiry);
        // Set the alarm

        socTriggerTime = SystemClock.elapsedRealtime() + mmiTimer;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, socTriggerTime, mAlarmSocExpiry);

        // Set the soc running flag to be true
        isSocTimerRunning = true;
    }

    /**
     * An accessor with the same name as the field; Java keeps method and field names in separate
     * namespaces.
     */
    public static boolean isSocTimerRunning() {
        return isSocTimerRunning;
    }

    /**
     * Consumes mmiNumber once: it is cleared after routing, so a second call only logs. The retry
     * flag is passed through and reset only when it was true.
     */
    public static void routeCallOverCellular() {
        KinLog.i(TAG, "Enter routeCallOverCellular");
        if (mmiNumber != null) {
            KinLog.i(TAG, "routeCallOverCellular call AppLibIntf.mAppInstance.routeCallOverCellular mmiNumber :" + mmiNumber);
            if (isRetryUssdOverCellular) {
                AppLibIntf.mAppInstance.routeCallOverCellular(mmiNumber, true);
                isRetryUssdOverCellular = false;
            } else {
                AppLibIntf.mAppInstance.routeCallOverCellular(mmiNumber, false);
            }
            mmiNumber = null;
        } else {
            KinLog.i(TAG, "Not able to route the call over cellular because mmiNumber is " + mmiNumber);
        }
    }
}
