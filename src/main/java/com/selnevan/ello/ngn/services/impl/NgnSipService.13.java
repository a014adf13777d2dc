package com.selnevan.ello.ngn.services.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigurationPullOnVersion;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnSipService;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.sip.NgnRegistrationSession;
import com.selnevan.ello.ngn.sip.NgnSipStack;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import org.doubango.tinyWRAP.SipCallback;
import org.doubango.tinyWRAP.tinyWRAPConstants;

/**
 * Shared SIP state kept in statics: the registration session, the stack, the alarm-running flags,
 * the wake lock and the registration retry interval. The nested callback's static methods read and
 * write these fields directly.
 */
public class NgnSipService implements INgnSipService, tinyWRAPConstants
{
    public static NgnRegistrationSession mRegSession;
    public static NgnSipStack mSipStack;

    /**
     * Owns the AlarmManager timers used by the SIP layer. It also answers the remote-party
     * capability checks. Each timer is cancelled before it is set, so at most one alarm per
     * PendingIntent is ever pending.
     */
    public static class MySipCallback extends SipCallback
    {
        /**
         * All of these use request code 0 and no flags, so they stay distinct only while their
         * intents differ under Intent.filterEquals. Two equal intents would share one
         * PendingIntent, and cancelling one would cancel the other. They are built when this class
         * is first loaded, so the application context must already be available then.
         */
        private static final PendingIntent mAlarmDPD = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, dpdIntent, 0);
        private static final PendingIntent mAlarmSender = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, refreshintent, 0);
        private static final PendingIntent mAlarmSubscribe = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, Subscriberefreshintent, 0);
        private static final PendingIntent mAlarmRegRetry = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, regretryintent, 0);
        private static final PendingIntent mAlarmResendMessages = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, msgResendintent, 0);
        private static final PendingIntent mAlarmWIFIRPACKMessage = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, wIFiRpAckTimeoutintent, 0);
        private static final PendingIntent mkeepA = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, keepaliveintent, 0);
        private static final PendingIntent mkeepAmiss = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, keepalivemissintent, 0);
        private static final PendingIntent mQosUpdateMiss = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, qosUpdatemissintent, 0);
        private static final PendingIntent mAlarmResendWiFiMessages = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, wIFiMsgResendintent, 0);
        private static final PendingIntent mCWTimer = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, cwtimerIntent, 0);
        
        /**
         * The configured wait is in seconds, default 30, and is scaled to milliseconds here: 30
         * becomes 30000 ms. RTC alarms do not wake the device; they are delivered once it is
         * awake.
         */
        public static void startCWTimer()
        {
            KinLog.d("SmartChat:NgnSipService","startCWTimer");
            int interval = Engine.getInstance().getConfigurationService().getInt(
                    "CALL_WAITING_TIME.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 30);
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                KinLog.d("SmartChat:NgnSipService","startCWTimer context is not null interval: "+interval);
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                am.cancel(mCWTimer);
                am.set(AlarmManager.RTC,
                        System.currentTimeMillis()
                                + interval * 1000, mCWTimer);
            }
        }
        
        /**
         * Chat counts as supported when icsi has all three cpm tags, or when iari has "rcse.im".
         * Both arguments must be non-null, or the result is false even if the other one alone
         * would qualify. Matching is by substring, so any tag that merely contains the text also
         * counts.
         */
        public boolean getRemotePartyChatStatus(String iari, String icsi) {
            boolean chatCapability = false;
            if (iari == null || icsi == null) {
                KinLog.d("SmartChat:NgnSipService", "received data is null");
            } else {
                boolean cpm_session = false, cpm_def = false, cpm_msg = false, rcse_im = false;
                if (icsi != null) {
                    cpm_session = icsi.contains("cpm.session");
                    cpm_def = icsi.contains("cpm.deferred");
                    cpm_msg = icsi.contains("cpm.msg");
                }
                if (iari != null) {
                    rcse_im = iari.contains("rcse.im");
                }

                KinLog.d("SmartChat:NgnSipService", "Variable values " + "cpmSession: " + cpm_session + " cpmDef: "
                        + cpm_def + " cpmMsg: " + cpm_msg + " rcse: " + rcse_im);

                if ((cpm_session && cpm_def && cpm_msg) || (rcse_im)) {
                    chatCapability = true;
                }
            }

            return chatCapability;
        }

        /**
         * A null icsi means no call capability. Otherwise this is a plain substring test.
         */
        public boolean getRemotePartyCallStatus(String icsi) {
            boolean callCapability = false;
            if (icsi == null) {
                callCapability = false;
            } else {
                callCapability = icsi.contains("g.gsma.rcs.ipcall");
                KinLog.d("SmartChat:NgnSipService", "Variable values " + "g.gsma.rcs.ipcall: " + callCapability);
            }
            return callCapability;
        }

        /**
         * Any icsi that contains "video" anywhere counts as video-capable.
         */
        public boolean getRemotePartyVideoCallStatus(String icsi) {
            boolean videoCapability = false;
            if (icsi == null) {
                videoCapability = false;
            } else {
                videoCapability = icsi.contains("video");
                KinLog.d("SmartChat:NgnSipService", "Variable values " + "mmtel: " + videoCapability);
            }
            return videoCapability;
        }

        /**
         * Here the interval is used as milliseconds with no scaling, unlike startCWTimer, which
         * takes seconds.
         */
        public static void setKeepAliveTimeOutTimer(int interval)
        {
            KinLog.d("SmartChat:NgnSipService","setKeepAliveTimeOutTimer AlarmEvent for interval : "+interval);
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                KinLog.d("SmartChat:NgnSipService","setKeepAliveTimeOutTimer context is not null");
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                am.cancel(mkeepAmiss);
                am.set(AlarmManager.RTC,
                        System.currentTimeMillis()
                                + interval, mkeepAmiss);
            }
        }

        public static void stopKeepAlivetimeoutTimer()
        {
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService","stopKeepAlvietimeoutTimer AlarmEvent");
                am.cancel(mkeepAmiss);
            }
        }

        /**
         * The interval is in milliseconds, as in setKeepAliveTimeOutTimer.
         */
        public static void setQosUpdateTimeOutTimer(int interval)
        {
            KinLog.d("SmartChat:NgnSipService","setQosUpdateTimeOutTimer AlarmEvent for interval : "+interval);
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                KinLog.d("SmartChat:NgnSipService","setQosUpdateTimeOutTimer context is not null");
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                am.cancel(mQosUpdateMiss);
                am.set(AlarmManager.RTC,
                        System.currentTimeMillis()
                                + interval, mQosUpdateMiss);
            }
        }

        public static void stopQosUpdateTimeOutTimer()
        {
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService","stopQosUpdateTimeOutTimer AlarmEvent");
                am.cancel(mQosUpdateMiss);
            }
        }


        public static void stopKeepAliveAlarmTimer()
        {
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService","stopKeepAliveAlarmTimer AlarmEvent");
                am.cancel(mkeepA);
            }
        }

        /**
         * Starts the repeating IPSec DPD timer.
         *
         * @param interval
         *            DPD timer interval
         */
        public static void setIpsecDPDTimer(int interval) {
            KinLog.d("SmartChat:NgnSipService", "setIpsecDPDTimer AlarmEvent for interval : " + interval);
            Context context = NgnApplication.getContext();
            if (context != null)
            {
                KinLog.d("SmartChat:NgnSipService", "setIpsecDPDTimer context is not null");
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(mAlarmDPD);
                // The trigger time is now, so the first DPD alarm is due immediately and then
                // repeats every interval milliseconds.
                am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), interval, mAlarmDPD);
            }
        }

        /**
         * Stops the IPSec DPD timer.
         */
        public static void stopIpsecDPDTimer() {
            KinLog.d("SmartChat:NgnSipService", "stopIpsecDPDTimer");
            Context context = NgnApplication.getContext();
            if (context != null)
            {
                KinLog.d("SmartChat:NgnSipService", "stopIpsecDPDTimer context is not null");
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(mAlarmDPD);
            }
        }
        public static void setAlarmTimerForRegRetry() {
            KinLog.d("SmartChat:NgnSipService", "SetAlarmTimer RegRetry AlarmEvent for interval - before checking timer started: " + gRegRetryTime);
            // While a retry alarm is pending, further calls do nothing, so the interval is doubled
            // only once per scheduled retry. stopAlarmTimerRegRetry clears the flag.
            if(!(bRegRetryAlarmRunning)) {
                // Exponential back-off, capped at five minutes
                gRegRetryTime = Math.min(gRegRetryTime << 1, TimeUnit.MINUTES.toMillis(5));
                KinLog.d("SmartChat:NgnSipService", "setAlarmTimer RegRetry AlarmEvent for interval : " + gRegRetryTime);
                // Starting from 5000 ms, retries are scheduled after 10 s, 20 s, 40 s, 80 s and
                // 160 s. On the sixth call, 320 s is capped to 300 s, which meets this test. No
                // alarm is then set: the interval goes back to 5000 ms and a configuration pull
                // runs instead.
                if (gRegRetryTime >= TimeUnit.MINUTES.toMillis(5)) {
                    bRegRetryAlarmRunning = false;
                    gRegRetryTime = 5000L;
                    KinLog.i("SmartChat:NgnSipService", "Too many failures invoking Configuration Pull");
                    ConfigurationPullOnVersion.getConfigurationPullOnVersionInst()
                            .ActivationVersionValidityTimerExpiry();
                } else {
                    Context context = NgnApplication.getContext();
                    bRegRetryAlarmRunning = true;
                    AlarmManager am = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
                    am.cancel(mAlarmRegRetry);
                    // ELAPSED_REALTIME counts from boot, so changing the wall clock does not move
                    // this retry. It is not a wakeup type either.
                    am.set(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + gRegRetryTime, mAlarmRegRetry);
                } 
            } 
        }

        public static void startAlarmForResendMessages() { 
            // A pending resend alarm is never pushed back by a repeat call. Only
            // stopResendMessagesAlarm clears this flag.
            if (bMsgResendAlarmRunning == true) {
                KinLog.i("SmartChat:NgnSipService", "AlarmForResendMessages Already running");
                return;
            }
            boolean registered = Engine.getInstance().getSipService().isRegistered();
            if (!registered) {
                KinLog.i("SmartChat:NgnSipService", "AlarmForResendMessages Not starting as we are deregistered");
                return;
            } 
            Context context = NgnApplication.getContext();
            // nextInt(10000) returns 0 to 9999, so the delay falls between 3000 and 12999 ms.
            long ResendAlarmTime = random.nextInt(10000) +
                    3000;
            // The running flag is set only when an alarm was actually scheduled. With no context
            // it stays false, so a later call can try again.
            if(context != null)
            {
                
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                am.cancel(mAlarmResendMessages);
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                           + ResendAlarmTime, mAlarmResendMessages);
                 bMsgResendAlarmRunning = true;
            }
         }

        public static void startAlarmForWiFiRPACKMessage() {            
            if (bWiFiRPACKMsgAlarmRunning) {
                KinLog.i("SmartChat:NgnSipService", "startAlarmForWiFiRPACKMessage Already running");
                return;
            }
            boolean registered = Engine.getInstance().getSipService().isRegistered();
            if (!registered) {
                KinLog.i("SmartChat:NgnSipService", "startAlarmForWiFiRPACKMessage Not starting as we are deregistered");
                return;
            }
            Context context = NgnApplication.getContext();

            if (context != null) {
                // The configured value is in seconds. The default of 0 makes the alarm due at
                // once.
                long rpack_timeout = NgnEngine.getInstance().getConfigurationService().
                        getInt("RP_ACK_TIMER_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 0);
                KinLog.i("SmartChat:NgnSipService", "startAlarmForWiFiRPACKMessage rpack_timeout " + rpack_timeout);
                // rpack_timeout is a long, so the multiplication is done in long and cannot
                // overflow int.
                long ResendAlarmTime = 1000 * rpack_timeout;

                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                am.cancel(mAlarmWIFIRPACKMessage);
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                        + ResendAlarmTime, mAlarmWIFIRPACKMessage);
                bWiFiRPACKMsgAlarmRunning = true;
            }
        }

        public static void stopAlarmForWiFiRPACKMessage() {
            Context context = NgnApplication.getContext();
            if (context != null) {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService", "stopAlarmForWiFiRPACKMessage AlarmEvent");
                am.cancel(mAlarmWIFIRPACKMessage);
                bWiFiRPACKMsgAlarmRunning = false;
            }
        }

        public static void stopResendMessagesAlarm()
        {
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService","stopResendMessagesAlarm AlarmEvent");
                am.cancel(mAlarmResendMessages);
                bMsgResendAlarmRunning = false;
            }
        }

        public static void stopCWAlarmTimer()
        {
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService","stopCWAlarmTimer AlarmEvent");
                am.cancel(mCWTimer);
            }
        }

        public static void stopRegRefreshAlarmTimer()
        {
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService","stopRegRefreshAlarmTimer AlarmEvent");
                am.cancel(mAlarmSender);

            }
        }

        public static void stopSubscribeRefAlarmTimer()
        {
            Context context = NgnApplication.getContext();
            if(context != null)
            {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService","stopSubscribeRefAlarmTimer AlarmEvent");
                am.cancel(mAlarmSubscribe);
            }
        }
        public static void startResendWiFiMessagesAlarm() {
            long ResendWiFiAlarmTime = 0;
            KinLog.i("SmartChat:NgnSipService", "Enter startResendWiFiMessagesAlarm ");
            if (bWiFiMsgResendAlarmRunning == true) {
                KinLog.i("SmartChat:NgnSipService", "startResendWiFiMessagesAlarm Already running");
                return;
            }
            boolean registered = Engine.getInstance().getSipService().isRegistered();

            if (!registered) {
                KinLog.i("SmartChat:NgnSipService", "mAlarmResendWiFiMessages Not starting as we are deregistered");
                return;
            }
            Context context = NgnApplication.getContext();
            // The delay ranges over 3000 to 12999 ms, as for startAlarmForResendMessages.
            ResendWiFiAlarmTime = random.nextInt(10000) +
                    3000;
            if (context != null) {

                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                am.cancel(mAlarmResendWiFiMessages);
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                        + ResendWiFiAlarmTime, mAlarmResendWiFiMessages);
                bWiFiMsgResendAlarmRunning = true;
            }
        }

        public static void stopResendWiFiMessagesAlarm() {
            Context context = NgnApplication.getContext();
            if (context != null) {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService", "stopResendWiFiMessagesAlarm AlarmEvent");
                am.cancel(mAlarmResendWiFiMessages);
                bWiFiMsgResendAlarmRunning = false;
            }
        }

        public static void stopAlarmTimer() {
            KinLog.i("SmartChat:NgnSipService", "stopAlarmTimer AlarmEvent");
        }

        public static void stopAlarmTimerRegRetry() {
            Context context = NgnApplication.getContext();
            if (context != null) {
                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                KinLog.i("SmartChat:NgnSipService", "stopAlarmTimerRegRetry AlarmEvent");
                am.cancel(mAlarmRegRetry);
                bRegRetryAlarmRunning = false;
            }
        }

        /**
         * An expiry that arrives before phase 2 has started is dropped. After that, any call still
         * waiting is rejected.
         */
        public static void handleCWTimerExpiry()
        {
            KinLog.i("SmartChat:NgnSipService","handleCWTimerExpiry Enter");
            if (!Engine.getInstance().isPhase2Started())
            {
                KinLog.i("SmartChat:NgnSipService","Dont handle alarm, since engine is not started");
            }
            else
            {
                NgnAVSession CWSession = NgnAVSession.getCallWaitingSession();
                if(CWSession != null)
                {
                    // The waiting call is refused with SIP 480 when the call-waiting timer runs
                    // out.
                    CWSession.rejectCall(480, "Temporarily Unavailable");
                }
            }
        }

        public static void regRefreshPullback()
        {
            KinLog.i("SmartChat:NgnSipService","regRefreshPullback Enter");
            if (!Engine.getInstance().isPhase2Started())
            {
                KinLog.i("SmartChat:NgnSipService","Dont handle pullback register, since engine is not started");
            }
            else if (mSipStack == null || mSipStack.getState() != NgnSipStack.STACK_STATE.STOPPING) {
                TelephonyManager mTelephonyManager =
                        (TelephonyManager) NgnApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

                // These methods only ever set simReady to true and never clear it. Once one check
                // succeeds, later calls register even if the SIM state has changed.
                if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ||
                        (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM &&
                                (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY))) {
                    simReady = true;
                }

                // The default WakeLock is reference-counted. Acquiring only when it is not held
                // keeps repeated expiries from stacking acquisitions. No timeout is given.
                if (mRegistrationLock != null && !mRegistrationLock.isHeld()) {
                    KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock " +
                            " Acquired wake lock for registration");
                    mRegistrationLock.acquire();
                }
                // Registration needs both a session and a ready SIM. A missing wake lock does not
                // block it.
                if (mRegSession != null && simReady) {
                    mRegSession.register();
                }
            }
        }

        public static void handleRefreshAlarmExpiry()
        {
            KinLog.i("SmartChat:NgnSipService","handleRefreshAlarmExpiry Enter");
            if (!Engine.getInstance().isPhase2Started())
            {
                KinLog.i("SmartChat:NgnSipService","Dont handle alarm, since engine is not started");
            }
            else if (mSipStack == null || mSipStack.getState() == NgnSipStack.STACK_STATE.STARTED) {
                if(!calculateAppExpiryDate())
                {
                    KinLog.i("SmartChat:NgnSipService","Date crossed can't do periodic register");
                    return;
                } else {
                    TelephonyManager mTelephonyManager =
                            (TelephonyManager) NgnApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

                    // Unlike regRefreshPullback, network type 5 also counts as ready here,
                    // whatever the phone type or SIM state.
                    if (NgnNetworkService.getNetworkTypeConnect() == 5 ||
                            mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ||
                            (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM &&
                                    (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY))) {
                        simReady = true;
                    }

                    if (mRegistrationLock != null && !mRegistrationLock.isHeld()) {
                        KinLog.i("SmartChat:NgnSipService", "BENCHMARKING Wakelock mRegistrationLock " +
                                " Acquired wake lock for registration");
                        mRegistrationLock.acquire();
                    }
                    if (mRegSession != null && simReady) {
                        mRegSession.register();
                    }
                }
            }
        }

        /**
         * Returns null when the text does not match the format. Callers treat a null as "cannot
         * compare".
         */
        public static Date convertStringToDate(String indate, SimpleDateFormat format)
        {
            Date date = null;
            try
            {
                date = format.parse(indate);
            }
            catch (ParseException ex)
            {
                KinLog.i("SmartChat:NgnSipService", " Error: " + ex);
            }
            KinLog.d("SmartChat:NgnSipService", " Date is: " + indate);
            return date;
        }

        /**
         * Returns false only when the current time is strictly after the configured activation
         * expiry. An empty setting, an unparsable date or an exact match all return true and allow
         * registration.
         */
        public static boolean calculateAppExpiryDate() {
            String expiryDate = Engine.getInstance().getConfigurationService().
                    getString("ACTIVATION_EXPIRY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
            KinLog.d("SmartChat:NgnSipService", "expiry Date: " + expiryDate);
            if (!TextUtils.isEmpty(expiryDate)) {
                Calendar cal = Calendar.getInstance();
                KinLog.d("SmartChat:NgnSipService", "Current time => " + cal.getTime());
                // The trailing 'Z' is matched as a literal, so both the current time and the
                // expiry are read in the default time zone. Formatting now and parsing it back
                // truncates it to whole seconds, matching the expiry's precision.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                String currentDate = format.format(cal.getTime());
                KinLog.d("SmartChat:NgnSipService", "Formatted Date Time => " + currentDate);
                Date date1 = convertStringToDate(currentDate, format);
                Date date2 = convertStringToDate(expiryDate, format);
                // If either date failed to parse, the check passes rather than blocking
                // registration.
                if (date1 != null && date2 != null && date1.compareTo(date2) > 0) {
                    KinLog.i("SmartChat:NgnSipService", "AlarmExpiry: expiry date crossed, Can't register");
                    return false;
                }
            }
            return true;
        }

    }

    private static PowerManager.WakeLock mRegistrationLock;
    /**
     * Each flag records that its alarm is pending. The matching start method refuses to reschedule
     * while the flag is set, and its stop method clears it.
     */
    public static boolean bRegRetryAlarmRunning = false;
    public static boolean bMsgResendAlarmRunning = false;
    public static boolean bWiFiMsgResendAlarmRunning = false;
    public static boolean bWiFiRPACKMsgAlarmRunning = false;
    public static boolean simReady = false;
    /**
     * This is the base retry interval in milliseconds. It is doubled before each scheduled retry
     * and reset to this value once the five-minute cap is reached.
     */
    public static long gRegRetryTime = 5000L;
    private static final Random random = new Random();
}
