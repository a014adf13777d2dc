/*
 * Keeps per-day usage counters as NgnTracker rows, each keyed by category "totals", action
 * "session" and a label. Every counting method looks up today's row for its label with
 * ProviderUtil.getTodaysTracker. If there is no row, it inserts one with startTm set to now;
 * otherwise it changes the loaded row in memory and writes it back with updateTrackerById. value1
 * counts events the app itself reports. For the sms, mms and cs labels, value2 adds up totals that
 * callers pass in, together with an end timestamp that the getLatest methods read back. The class
 * holds no state of its own: every count lives only in the stored rows.
 */
package com.selnevan.ello.analytics;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.model.NgnTracker;
import com.selnevan.ello.provider.ProviderUtil;

/**
 * All members are static, so callers never build an instance; each public method is a single entry
 * point that maps an event to one or two fixed labels.
 */
public class AnalyticsLogger {
    private static final String TAG = "SmartChat:AnalyticsLogger";

    /**
     * CAT_TOTALS and ACT_SESSION are the same for every row written here, so rows for one day
     * differ only by label; a new label string always starts a new row.
     */
    private static final String CAT_TOTALS = "totals";
    private static final String ACT_SESSION = "session";

    /**
     * SMS, MMS and CS label rows that carry both value1 (app-sent) and value2 (all-sent) counts;
     * the remaining message labels below carry value1 only.
     */
    private static final String SMS = "sms";
    private static final String MMS = "mms";
    private static final String CS = "cs";
    private static final String RCS = "rcs";
    /**
     * RCSGROUP is bumped together with RCSGROUPMO or RCSGROUPMT, so one group event raises two
     * rows: the shared total and one direction.
     */
    private static final String RCSGROUP = "grouprcs";
    private static final String RCSGROUPMO = "grouprcsmo";
    private static final String RCSGROUPMT = "grouprcsmt";
    /**
     * VOIP works like RCSGROUP: the shared label is raised alongside VOIPMO or VOIPMT on every
     * call event.
     */
    private static final String VOIP = "voip";
    private static final String VOIPMO = "voipmo";
    private static final String VOIPMT = "voipmt";
    private static final String VISITS = "visits";
    private static final String DURATION = "duration";
    private static final String REGRCS = "regrcs";
    /**
     * SOCIAL is a prefix joined to the provider name in logSocialUse, e.g. "social-" + "abc" gives
     * the label "social-abc".
     */
    private static final String SOCIAL = "social-";
    private static final String SOCIALALL = "socialall";

    /**
     * Unit strings are written only when a row is first inserted; later updates never touch
     * value1Units or value2Units, so a row keeps the units of whichever method created it.
     */
    private static final String DURATION_UNITS = "milliseconds";
    private static final String VISITS_UNITS = "visits";
    private static final String APP_UNITS = "appmessages";
    private static final String ALL_UNITS = "allmessages";

    /**
     * For each Ello, Wifi and Home event, the label is the lookup key and the matching _UNITS
     * string only describes value1; for enabled and active the two strings happen to be equal, but
     * for AP and MO call they differ.
     */
    private static final String ELLO_ENABLED = "elloenabled";
    private static final String ELLO_ACTIVE = "elloactive";
    private static final String ELLO_AP_CONNECTED = "elloap";
    private static final String ELLO_MO_CALL = "ellomo";
    private static final String ELLO_ENABLED_UNITS = "elloenabled";
    private static final String ELLO_ACTIVE_UNITS = "elloactive";
    private static final String ELLO_AP_CONNECTED_UNITS = "elloapconnected";
    private static final String ELLO_MO_CALL_UNITS = "ellomocall";

    /**
     * Wifi labels and units follow the same layout as the Ello group above.
     */
    private static final String WIFI_ENABLED = "wifienabled";
    private static final String WIFI_ACTIVE = "wifiactive";
    private static final String WIFI_AP_CONNECTED = "wifiap";
    private static final String WIFI_MO_CALL = "wifimo";
    private static final String WIFI_ENABLED_UNITS = "wifienabled";
    private static final String WIFI_ACTIVE_UNITS = "wifiactive";
    private static final String WIFI_AP_CONNECTED_UNITS = "wifiapconnected";
    private static final String WIFI_MO_CALL_UNITS = "wifimocall";

    /**
     * Home labels and units follow the same layout as the Ello group above.
     */
    private static final String HOME_ENABLED = "homeenabled";
    private static final String HOME_ACTIVE = "homeactive";
    private static final String HOME_AP_CONNECTED = "homeap";
    private static final String HOME_MO_CALL = "homemo";
    private static final String HOME_ENABLED_UNITS = "homeenabled";
    private static final String HOME_ACTIVE_UNITS = "homeactive";
    private static final String HOME_AP_CONNECTED_UNITS = "homeapconnected";
    private static final String HOME_MO_CALL_UNITS = "homemocall";

    /**
     * Counts one app-sent SMS in value1 of today's sms row. If this is the first sms event of the
     * day, the row is created with value2 at zero.
     */
    public static void logAppMoSms() {
        KinLog.i(TAG, "Enter logAppMoSms()");
        logAppMo(SMS);
    }

    /**
     * Returns whichever is later: the endTm saved by the last logAllMoSms today, or the start of
     * today.
     */
    public static long getLatestSmsDatetime() {
        KinLog.i(TAG, "Enter getLatestSmsDatetime()");
        return getLatestMoDatetime(SMS);
    }

    /**
     * Adds smsCount to value2 of today's sms row and replaces its endTm with newEndTime, which
     * getLatestSmsDatetime then reports.
     */
    public static void logAllMoSms(int smsCount, long newEndTime) {
        KinLog.i(TAG, "Enter logAllMoSms(). Add to total sms: " + smsCount);
        logAllMo(SMS, smsCount, newEndTime);
    }

    /**
     * Same as logAppMoSms, but for the mms row.
     */
    public static void logAppMoMms() {
        KinLog.i(TAG, "Enter logAppMoMms()");
        logAppMo(MMS);
    }

    public static long getLatestMmsDatetime() {
        KinLog.i(TAG, "Enter getLatestMmsDatetime()");
        return getLatestMoDatetime(MMS);
    }

    /**
     * Same as logAllMoSms, but for the mms row; value1 is left alone.
     */
    public static void logAllMoMms(int mmsCount, long newEndTime) {
        KinLog.i(TAG, "Enter logAllMoMms(). Add to total mms: " + mmsCount);
        logAllMo(MMS, mmsCount, newEndTime);
    }

    /**
     * Same as logAppMoSms, but for the cs row.
     */
    public static void logAppMoCs() {
        KinLog.i(TAG, "Enter logAppMoCs()");
        logAppMo(CS);
    }

    public static long getLatestCsDatetime() {
        KinLog.i(TAG, "Enter getLatestCsDatetime()");
        return getLatestMoDatetime(CS);
    }

    /**
     * Same as logAllMoSms, but for the cs row.
     */
    public static void logAllMoCs(int csCount, long newEndTime) {
        KinLog.i(TAG, "Enter logAllMoCs(). Add to total cs: " + csCount);
        logAllMo(CS, csCount, newEndTime);
    }

    /**
     * Goes through logAppOnly, so a new rcs row gets app units but no value2 units.
     */
    public static void logAppMoRcs() {
        KinLog.i(TAG, "Enter logAppMoRcs()");
        logAppOnly(RCS);
    }

    /**
     * Raises both the shared grouprcs row and the outgoing grouprcsmo row; the two lookups and
     * writes are separate, one after the other.
     */
    public static void logAppMoRcsGroup() {
        KinLog.i(TAG, "Enter logAppMoRcs()");
        logAppOnly(RCSGROUP);
        logAppOnly(RCSGROUPMO);
    }

    /**
     * Raises both the shared grouprcs row and the incoming grouprcsmt row.
     */
    public static void logAppMtRcsGroup() {
        KinLog.i(TAG, "Enter logAppMoRcs()");
        logAppOnly(RCSGROUP);
        logAppOnly(RCSGROUPMT);
    }

    /**
     * Raises the shared voip row and the outgoing voipmo row.
     */
    public static void logAppMoVoip() {
        KinLog.i(TAG, "Enter logAppMoVoip()");
        logAppOnly(VOIP);
        logAppOnly(VOIPMO);
    }

    /**
     * Raises the shared voip row and the incoming voipmt row.
     */
    public static void logAppMtVoip() {
        KinLog.i(TAG, "Enter logAppMtVoip()");
        logAppOnly(VOIP);
        logAppOnly(VOIPMT);
    }

    /**
     * Adds one to today's visits row through the generic counter.
     */
    public static void logAppVisit() {
        KinLog.i(TAG, "Enter logAppVisit()");
        logAppPlus1(VISITS);
    }

    /**
     * Adds durationIncrement milliseconds to today's duration row. The seconds value is only used
     * for the log line; e.g. 1500 ms logs "1.500".
     */
    public static void logAppDuration(long durationIncrement) {
        double seconds = (double) durationIncrement / 1000;
        KinLog.i(TAG, "Enter logAppDuration()"
                + "; duration in ms: " + durationIncrement
                + "; seconds: " + String.format("%.3f", seconds)
                );
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, DURATION);
        // On the day's first call, value1 starts at the increment itself rather than at 1, so the
        // row holds total milliseconds from the first write.
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker();
            newTracker.category = CAT_TOTALS;
            newTracker.action = ACT_SESSION;
            newTracker.label = DURATION;
            newTracker.value1 = durationIncrement;
            newTracker.value1Units = DURATION_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            existingTracker.value1 += durationIncrement;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
    }

    /**
     * Counts RCS registrations under the regrcs label; the row's units come out as "visits"
     * because logAppPlus1 always uses VISITS_UNITS.
     */
    public static void logRcsRegister() {
        KinLog.i(TAG, "Enter logAppRegister()");
        logAppPlus1(REGRCS);
    }

    /**
     * Writes two rows per call: one for this provider's label and one for socialall. Each
     * provider's own row counts only its uses, while socialall counts the calls made through this
     * method for any provider.
     */
    public static void logSocialUse(String providerName) {
        KinLog.i(TAG, "Enter logSocialUse() : " + providerName);
        logAppPlus1(SOCIAL + providerName);
        logAppPlus1(SOCIALALL);
    }

    /**
     * Generic plus-one counter for any label, with "visits" as the unit no matter what the label
     * means. It is shared by logAppVisit, logRcsRegister and logSocialUse.
     */
    private static void logAppPlus1(String labelString) {
        KinLog.i(TAG, "Enter logAppPlus1()");
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker(CAT_TOTALS, ACT_SESSION, labelString);
            newTracker.value1 = 1;
            newTracker.value1Units = VISITS_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
    }

    /**
     * Counts one app event for a label that also takes all-message totals. value2 and its units
     * are set on insert, so a later logAllMo finds a row with both units already in place.
     */
    private static void logAppMo(String labelString) {
        KinLog.i(TAG, "Enter logAppMo()");
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker();
            newTracker.category = CAT_TOTALS;
            newTracker.action = ACT_SESSION;
            newTracker.label = labelString;
            newTracker.value1 = 1;
            newTracker.value1Units = APP_UNITS;
            newTracker.value2 = 0;
            newTracker.value2Units = ALL_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
    }

    /**
     * Same as logAppMo except that the value2 fields are never set on insert, so rows made here
     * have app units only.
     */
    private static void logAppOnly(String labelString) {
        KinLog.i(TAG, "Enter logAppOnlyMo()");
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker();
            newTracker.category = CAT_TOTALS;
            newTracker.action = ACT_SESSION;
            newTracker.label = labelString;
            newTracker.value1 = 1;
            newTracker.value1Units = APP_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
    }

    /**
     * Adds caller-counted totals to value2 and records endTm. If no row exists yet, value1 starts
     * at 0, because this call reports no app event of its own.
     */
    private static void logAllMo(String labelString, int totalMessages, long endTm) {
        KinLog.i(TAG, "Enter logAllMo()");
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker();
            newTracker.category = CAT_TOTALS;
            newTracker.action = ACT_SESSION;
            newTracker.label = labelString;
            newTracker.value1 = 0;
            newTracker.value1Units = APP_UNITS;
            newTracker.value2 = totalMessages;
            newTracker.value2Units = ALL_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            // endTm is also set on insert, so getLatestMoDatetime can read it even when logAllMo
            // was the first call of the day.
            newTracker.endTm = endTm;
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            existingTracker.value2 += totalMessages;
            existingTracker.endTm = endTm;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
    }

    /**
     * Starts from the start of today and raises it to the row's endTm when that is later. E.g.
     * with today's start at M and endTm at M + 3600000, the result is M + 3600000; with no row, it
     * is M. A row created only by logAppMo never has endTm set, so its value is NgnTracker's
     * default, which the max lifts to M if it is earlier.
     */
    private static long getLatestMoDatetime(String labelString) {
        KinLog.i(TAG, "Enter getLatestMoDatetime()");
        // get1200AMToday returns a Calendar for the start of today, and getTimeInMillis turns it
        // into epoch milliseconds to compare with endTm.
        long result = AnalyticsService.get1200AMToday().getTimeInMillis();
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker != null) {
            result = Math.max(result, existingTracker.endTm);
        }
        return result;
    }

    /**
     * Each public no-argument Ello method passes its fixed label to a private overload of the same
     * name; Java picks the overload by argument list.
     */
    public static void logElloEnabled() {
        KinLog.d(TAG, "Enter logElloEnabled()");
        logElloEnabled(ELLO_ENABLED);
    }

    public static void logElloActive() {
        KinLog.d(TAG, "Enter logElloActive()");
        logElloActive(ELLO_ACTIVE);
    }

    public static void logElloAPConnected() {
        KinLog.d(TAG, "Enter logElloAPConnected()");
        logElloAPConnected(ELLO_AP_CONNECTED);
    }

    public static void logElloMoCall() {
        KinLog.d(TAG, "Enter logElloMoCall()");
        logElloMoCall(ELLO_MO_CALL);
    }

    /**
     * Same increment-or-insert pattern as logAppPlus1, but it stores ELLO_ENABLED_UNITS and logs
     * the label at debug level.
     */
    private static void logElloEnabled(String labelString) {
        KinLog.d(TAG, "Enter logElloEnabled()");
        KinLog.d(TAG, "logElloEnabled() > labelString : " + labelString);
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker(CAT_TOTALS, ACT_SESSION, labelString);
            newTracker.value1 = 1;
            newTracker.value1Units = ELLO_ENABLED_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
        // The exit log is reached only if the provider calls return normally, so a missing exit
        // line marks where a failure stopped the method.
        KinLog.d(TAG, "Exit logElloEnabled()");
    }

    /**
     * Same pattern with ELLO_ACTIVE_UNITS; a new row starts at 1 and each later call adds 1.
     */
    private static void logElloActive(String labelString) {
        KinLog.d(TAG, "Enter logElloActive()");
        KinLog.d(TAG, "logElloActive() > labelString : " + labelString);
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker(CAT_TOTALS, ACT_SESSION, labelString);
            newTracker.value1 = 1;
            newTracker.value1Units = ELLO_ACTIVE_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
        KinLog.d(TAG, "Exit logElloActive()");
    }

    /**
     * Same pattern; a new row's units are "elloapconnected", while the lookup key is "elloap".
     */
    private static void logElloAPConnected(String labelString) {
        KinLog.d(TAG, "Enter logElloAPConnected()");
        KinLog.d(TAG, "logElloAPConnected() > labelString : " + labelString);
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker(CAT_TOTALS, ACT_SESSION, labelString);
            newTracker.value1 = 1;
            newTracker.value1Units = ELLO_AP_CONNECTED_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
        KinLog.d(TAG, "Exit logElloAPConnected()");
    }

    /**
     * Same pattern; a new row's units are "ellomocall", while the lookup key is "ellomo".
     */
    private static void logElloMoCall(String labelString) {
        KinLog.d(TAG, "Enter logElloMoCall()");
        KinLog.d(TAG, "logElloMoCall() > labelString : " + labelString);
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker(CAT_TOTALS, ACT_SESSION, labelString);
            newTracker.value1 = 1;
            newTracker.value1Units = ELLO_MO_CALL_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
        KinLog.d(TAG, "Exit logElloMoCall()");
    }

    /**
     * The Wifi wrappers mirror the Ello ones; only the labels and unit strings differ.
     */
    public static void logWifiEnabled() {
        KinLog.d(TAG, "Enter logWifiEnabled()");
        logWifiEnabled(WIFI_ENABLED);
    }

    public static void logWifiActive() {
        KinLog.d(TAG, "Enter logWifiActive()");
        logWifiActive(WIFI_ACTIVE);
    }

    public static void logWifiAPConnected() {
        KinLog.d(TAG, "Enter logWifiAPConnected()");
        logWifiAPConnected(WIFI_AP_CONNECTED);
    }

    public static void logWifiMoCall() {
        KinLog.d(TAG, "Enter logWifiMoCall()");
        logWifiMoCall(WIFI_MO_CALL);
    }

    /**
     * Increment-or-insert for the wifienabled label, storing WIFI_ENABLED_UNITS on first insert.
     */
    private static void logWifiEnabled(String labelString) {
        KinLog.d(TAG, "Enter logWifiEnabled()");
        KinLog.d(TAG, "logWifiEnabled() > labelString : " + labelString);
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker(CAT_TOTALS, ACT_SESSION, labelString);
            newTracker.value1 = 1;
            newTracker.value1Units = WIFI_ENABLED_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
        KinLog.d(TAG, "Exit logWifiEnabled()");
    }

    /**
     * Increment-or-insert for the wifiactive label.
     */
    private static void logWifiActive(String labelString) {
        KinLog.d(TAG, "Enter logWifiActive()");
        KinLog.d(TAG, "logWifiActive() > labelString : " + labelString);
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker(CAT_TOTALS, ACT_SESSION, labelString);
            newTracker.value1 = 1;
            newTracker.value1Units = WIFI_ACTIVE_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
        KinLog.d(TAG, "Exit logWifiActive()");
    }

    /**
     * Increment-or-insert whose lookup key "wifiap" differs from the stored unit
     * "wifiapconnected".
     */
    private static void logWifiAPConnected(String labelString) {
        KinLog.d(TAG, "Enter logWifiAPConnected()");
        KinLog.d(TAG, "logWifiAPConnected() > labelString : " + labelString);
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker(CAT_TOTALS, ACT_SESSION, labelString);
            newTracker.value1 = 1;
            newTracker.value1Units = WIFI_AP_CONNECTED_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
        KinLog.d(TAG, "Exit logWifiAPConnected()");
    }

    /**
     * Increment-or-insert whose lookup key "wifimo" differs from the stored unit "wifimocall".
     */
    private static void logWifiMoCall(String labelString) {
        KinLog.d(TAG, "Enter logWifiMoCall()");
        KinLog.d(TAG, "logWifiMoCall() > labelString : " + labelString);
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker(CAT_TOTALS, ACT_SESSION, labelString);
            newTracker.value1 = 1;
            newTracker.value1Units = WIFI_MO_CALL_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
        KinLog.d(TAG, "Exit logWifiMoCall()");
    }

    /**
     * The Home wrappers mirror the Ello and Wifi ones, with their own labels.
     */
    public static void logHomeEnabled() {
        KinLog.d(TAG, "Enter logHomeEnabled()");
        logHomeEnabled(HOME_ENABLED);
    }

    public static void logHomeActive() {
        KinLog.d(TAG, "Enter logHomeActive()");
        logHomeActive(HOME_ACTIVE);
    }

    public static void logHomeAPConnected() {
        KinLog.d(TAG, "Enter logHomeAPConnected()");
        logHomeAPConnected(HOME_AP_CONNECTED);
    }

    public static void logHomeMoCall() {
        KinLog.d(TAG, "Enter logHomeMoCall()");
        logHomeMoCall(HOME_MO_CALL);
    }

    /**
     * Increment-or-insert for the homeenabled label, storing HOME_ENABLED_UNITS on first insert.
     */
    private static void logHomeEnabled(String labelString) {
        KinLog.d(TAG, "Enter logHomeEnabled()");
        KinLog.d(TAG, "logHomeEnabled() > labelString : " + labelString);
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker(CAT_TOTALS, ACT_SESSION, labelString);
            newTracker.value1 = 1;
            newTracker.value1Units = HOME_ENABLED_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
        KinLog.d(TAG, "Exit logHomeEnabled()");
    }

    /**
     * Increment-or-insert for the homeactive label.
     */
    private static void logHomeActive(String labelString) {
        KinLog.d(TAG, "Enter logHomeActive()");
        KinLog.d(TAG, "logHomeActive() > labelString : " + labelString);
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker(CAT_TOTALS, ACT_SESSION, labelString);
            newTracker.value1 = 1;
            newTracker.value1Units = HOME_ACTIVE_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
        KinLog.d(TAG, "Exit logHomeActive()");
    }

    /**
     * Increment-or-insert whose lookup key "homeap" differs from the stored unit
     * "homeapconnected".
     */
    private static void logHomeAPConnected(String labelString) {
        KinLog.d(TAG, "Enter logHomeAPConnected()");
        KinLog.d(TAG, "logHomeAPConnected() > labelString : " + labelString);
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker(CAT_TOTALS, ACT_SESSION, labelString);
            newTracker.value1 = 1;
            newTracker.value1Units = HOME_AP_CONNECTED_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
        KinLog.d(TAG, "Exit logHomeAPConnected()");
    }

    /**
     * Increment-or-insert whose lookup key "homemo" differs from the stored unit "homemocall".
     * Like the other counters, today's row is found by label alone, so changing HOME_MO_CALL
     * starts a new row rather than continuing the existing count.
     */
    private static void logHomeMoCall(String labelString) {
        KinLog.d(TAG, "Enter logHomeMoCall()");
        KinLog.d(TAG, "logHomeMoCall() > labelString : " + labelString);
        NgnTracker existingTracker = ProviderUtil.getTodaysTracker(
                NgnApplication.getContext(), CAT_TOTALS, ACT_SESSION, labelString);
        if (existingTracker == null) {
            // Insert new row
            NgnTracker newTracker = new NgnTracker(CAT_TOTALS, ACT_SESSION, labelString);
            newTracker.value1 = 1;
            newTracker.value1Units = HOME_MO_CALL_UNITS;
            newTracker.startTm = System.currentTimeMillis();
            ProviderUtil.insertTracker(NgnApplication.getContext(), newTracker);
        } else {
            // Update the existing tracker
            ++existingTracker.value1;
            ProviderUtil.updateTrackerById(NgnApplication.getContext(), existingTracker);
        }
        KinLog.d(TAG, "Exit logHomeMoCall()");
    }

}
