/*
 * Posts a device's daily analytics to two providers from a background thread, using tracker rows
 * stored for the day before the run. doInBackground sets the client id, opens a session and checks
 * whether the user was active. Only for active users does it forward raw trackers and derive and
 * post summary trackers for groups, VoIP, RCS share, average duration and social use, then upload
 * Wi-Fi and mobile data logs. Derived values follow one pattern: find or insert the day's row by
 * category, action and label, set value1, and post it through postAndUpdate unless postedTm is
 * already set. Every run ends by closing the session and deleting old tracker rows.
 */
package com.selnevan.ello.analytics.impl;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.AnalyticsService;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.model.NgnTracker;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.provider.ProviderUtil;

import java.util.Calendar;
import java.util.List;

/**
 * Takes String parameters and declares an Integer result, but doInBackground reads neither its
 * arguments nor hands back a count.
 */
public class AnalyticsDispatchTask extends AsyncTask<String, Void, Integer> {

    private static final String TRACKING_ID_GOOGLE = "UA-00000000-0";

    /**
     * Read once, when the class is initialised, from NgnApplication.getFlurryKey().
     */
    private static final String API_KEY_FLURRY = NgnApplication.getFlurryKey();

    private static final String TAG = "SmartChat:AnalyticsDispatchTask";
    /**
     * Negative so that Calendar.add moves the cleanup cutoff back in time.
     */
    private static final int CLEANUP_HORIZON_IN_DAYS = -14;
    /**
     * Appended to a tracker label in doAutoLog to name its derived events, e.g. "sms" becomes
     * "smspct" for the percentage and "smsall" for the denominator.
     */
    private static final String PERCENT_SUFFIX = "pct";
    private static final String DENOMINATOR_LABEL_SUFFIX = "all";

    /**
     * Caches the answer of isActiveUser(Context) for this task instance; null means not yet
     * computed. An AsyncTask instance can only be executed once, so each run computes it afresh.
     */
    private Boolean isActiveUser = null;

    /**
     * Static, so one AnalyticsService and its two providers are shared by every task instance. The
     * static block registers google first and then flurry with the service.
     */
    static AnalyticsService analyticsService;
    static AnalyticsProvider google;
    static AnalyticsProvider flurry;
    static {
        analyticsService = new AnalyticsService();
        google = new AnalyticsGoogle(TRACKING_ID_GOOGLE);
        analyticsService.addAnalyticsProvider(google);
        flurry = new AnalyticsFlurry(API_KEY_FLURRY);
        analyticsService.addAnalyticsProvider(flurry);
    }

    /**
     * Runs the whole daily job. The first isActiveUser call both decides whether any tracker is
     * posted and, for an active user, posts the "active" tracker; each later check in the do*
     * methods reads the cached result. doAutoLog runs first and marks the auto-log rows posted in
     * the shared list. The later steps read the same in-memory list, but they either match other
     * labels or only sum values, so the order among them does not change what they compute.
     * Cleanup runs whether or not the user was active.
     */
    @Override
    protected Integer doInBackground(String... params) {
        KinLog.i(TAG, "enter doInBackground()");

        Context context = NgnApplication.getContext();
        // Fetched up front because it is the fallback source of the client id below.
        TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
        // use the phone number assigned by the discover server
        String clientId = Engine.getInstance().getConfigurationService().getString("DISCOVER_MSISDN.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_DISCOVER_MSISDN);
        // When the configuration holds no value for the key, the subscriber id from the telephony
        // service is used instead.
        if (clientId == null) {
            clientId = mTelephonyMgr.getSubscriberId();
        }
        // Only the flurry provider is given the client id.
        flurry.setClientId(clientId);
        analyticsService.startSession(context, true);

        // False means no tracker is posted at all this run; the session is still opened and closed
        // and cleanup still runs.
        if (isActiveUser(context)) {
            Calendar tempStart = AnalyticsService.get1200AMYesterday();
            Calendar tempEnd = AnalyticsService.get2359Yesterday();
            // All tracker rows in the window bounded by AnalyticsService.get1200AMYesterday and
            // get2359Yesterday, of every category, action and label. Several steps below read this
            // one list.
            List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(context, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());
            KinLog.i(TAG, "Tracker list size: " + trackerList.size());
            // Forwards the raw auto-log rows. The steps after it each build one summary tracker
            // from this list or from direct queries.
            doAutoLog(context, trackerList);
            doGroupAnalytics(context);
            doVoIPActiveUsersAnalytics(context, trackerList);
            doPctMsgsRCSAnalytics(context, trackerList);
            doAvgDuration(context);
            doSocialUserCount(context, trackerList);
            doWifiLog(context, trackerList);
            doHomeLineLog(context, trackerList);
            AnalyticsUtil.uploadWiFiUsageLog();
            AnalyticsUtil.uploadMobileDataUsageLog();
        }

        analyticsService.stopSession(context);
        // time to do some temp table cleanups
        Calendar tempEnd = AnalyticsService.get1200AMYesterday();
        // Moves the cutoff 14 days before the start of yesterday. For example, if yesterday began
        // at 00:00 on the 19th, the cutoff is 00:00 on the 5th, and every row stored before it is
        // deleted.
        tempEnd.add(Calendar.DAY_OF_MONTH, CLEANUP_HORIZON_IN_DAYS);
        int rows = ProviderUtil.deleteTrackerBeforeTime(context, tempEnd.getTimeInMillis());
        KinLog.i(TAG, "Number of tracker rows deleted: " + rows);
        KinLog.i(TAG, "Exit doInBackground()");
        return null;
    }

    /**
     * Logs each tracker whose label isAutoLog accepts and stamps postedTm on it. Rows already
     * posted are logged again, because postedTm is not checked here. A row with a non-empty
     * value2Units yields three events: value1 under its label, value2 under label plus "all", and
     * the truncated percentage under label plus "pct". A row with a null or empty value2Units
     * yields one event with value1.
     */
    private void doAutoLog(Context context,
                           List<NgnTracker> inpTrackerList) {
        KinLog.i(TAG, "enter doAutoLog()");

        KinLog.i(TAG, "Number of analytics to post: " + inpTrackerList.size());
        for (NgnTracker aTracker : inpTrackerList) {
            if (isAutoLog(aTracker)) {
                // A non-empty value2Units marks a tracker that carries a denominator in value2.
                if (aTracker.value2Units != null && aTracker.value2Units.length() > 0) {

                    // If value2 is zero or negative, none of the three events is logged, yet the
                    // row is still stamped as posted below.
                    if (aTracker.value2 > 0) {

                        // The double value1 is cut toward zero by the long cast, so 2.9 is sent as
                        // 2.
                        analyticsService.logEvent((Long) ((long) aTracker.value1),
                                aTracker.category, aTracker.action, aTracker.label);

                        // Also set denominator tracker
                        analyticsService.logEvent((Long) ((long) aTracker.value2),
                                aTracker.category, aTracker.action, 
                                aTracker.label + DENOMINATOR_LABEL_SUFFIX);

                        // Also set percentage tracker
                        double val2calc = 0;
                        if(aTracker.value2 > 0) {
                            // requires double operands to retain fractions
                            val2calc = (aTracker.value1 / aTracker.value2) * 100;
                        } else {
                            KinLog.i(TAG, "Val2 !> zero!");
                        }
                        // With value1 = 1 and value2 = 3, the share is 33.33…, which the cast
                        // sends as 33.
                        analyticsService.logEvent((Long) ((long) val2calc),
                                aTracker.category, aTracker.action, 
                                aTracker.label + PERCENT_SUFFIX);

                        writeTrackerToLog(aTracker);
                    }
                } else {
                    analyticsService.logEvent((Long) ((long) aTracker.value1),
                            aTracker.category, aTracker.action, aTracker.label);
                    writeTrackerToLog(aTracker);
                }

                // Stamped whether or not an event went out above, and written back by row id.
                aTracker.postedTm = System.currentTimeMillis();
                int rows = ProviderUtil.updateTrackerById(context, aTracker);
                KinLog.i(TAG, "Tracker row marked as posted. id: " + aTracker.id + ", affected rows: " + rows);
            }
        }
    }

    /**
     * Matches exact labels plus any label starting with "social-". A null label gives false.
     */
    private static boolean isAutoLog(NgnTracker inpTracker) {
        return inpTracker.label != null &&
            ("cs".equals(inpTracker.label) ||
             "duration".equals(inpTracker.label) ||
             "mms".equals(inpTracker.label) ||
             "rcs".equals(inpTracker.label) ||
             "sms".equals(inpTracker.label) ||
             "visits".equals(inpTracker.label) ||
             "voip".equals(inpTracker.label) ||
             "socialall".equals(inpTracker.label) ||
             inpTracker.label.startsWith("social-"));
    }

    /**
     * Posts "grouppct" on every run, and posts "groupcount" and the RCS group share only when
     * getGroupCount is above zero. All of these use the category "totals" and the action
     * "session".
     */
    private void doGroupAnalytics(Context inpContext) {
        KinLog.i(TAG, "enter doGroupAnalytics()");

        if (isActiveUser(inpContext) == false) {
            return;
        }

        // all constants start
        final String CAT = "totals";
        final String ACT = "session";
        // all constants end

        int groupCount = 0;

        groupCount = ProviderUtil.getGroupCount(inpContext);
        if (groupCount > 0) {
            // group count and RCS group share are only reported when groups exist
            doGroupCount(inpContext, CAT, ACT, groupCount);
            doGroupRCSPCT(inpContext, CAT, ACT);
        }
        // Runs even with no groups, so "grouppct" is posted as 0 in that case.
        doGroupPCT(inpContext, CAT, ACT, groupCount);
    }

    /**
     * Finds or inserts yesterday's "groupcount" row and sets its value1 to the current group
     * count. A new row is inserted with value2 = 0 and an empty value2Units, so it takes the
     * single-event path if doAutoLog ever sees it.
     */
    private void doGroupCount(Context inpContext, String inpCat, String inpAct, int inpGroupCount) {
        KinLog.i(TAG, "enter doGroupCount()");

        // all constants start
        final String LBL = "groupcount";
        // all constants end

        NgnTracker tracker;
        {
            Calendar tempStart = AnalyticsService.get1200AMYesterday();
            Calendar tempEnd = AnalyticsService.get2359Yesterday();
            List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, inpCat, inpAct, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());
   
            // When a row already exists, only the in-memory value1 changes. It is written back
            // only if postAndUpdate posts it below.
            if (trackerList.size() < 1) {
                tracker = new NgnTracker(inpCat, inpAct, LBL);
                tracker.value1 = inpGroupCount;
                tracker.value1Units = "count";
                tracker.value2 = 0;
                tracker.value2Units = "";
                tracker.startTm = AnalyticsService.get1200AMYesterday().getTimeInMillis();
                tracker.id = ProviderUtil.insertTracker(inpContext, tracker);
            } else {
                tracker = trackerList.get(0);
                tracker.value1 = inpGroupCount;
            }
        }

        // Rows already posted are skipped, so a recomputed count for a posted day is neither
        // logged nor stored.
        if(tracker.postedTm < 1) {
            postAndUpdate(inpContext, tracker);
        }
    }

    /**
     * Posts the "grouprcs" row, creating it with value1 = 0 if absent. It then reads yesterday's
     * "grouprcsmo" and "rcs" value1 and posts their ratio as "grouprcspct". The local tracker
     * variable is reused across these lookups, and only the last assignment before each
     * postAndUpdate is posted.
     */
    private void doGroupRCSPCT(Context inpContext, String inpCat, String inpAct) {
        KinLog.i(TAG, "enter doGroupRCSPCT()");

        // all constants start
        String LBL = "grouprcs";
        // all constants end

        NgnTracker tracker;
        double countRCSGrpMsg = 0;
        double countRCSTTLMsg = 0;
        {
            Calendar tempStart = AnalyticsService.get1200AMYesterday();
            Calendar tempEnd = AnalyticsService.get2359Yesterday();
            List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, inpCat, inpAct, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());

            if (trackerList.size() > 0) {
                tracker = trackerList.get(0);
            } else {
                tracker = new NgnTracker(inpCat, inpAct, LBL);
                tracker.value1 = 0;
                tracker.value1Units = "appmessages";
                tracker.startTm = AnalyticsService.get1200AMYesterday().getTimeInMillis();
                tracker.id = ProviderUtil.insertTracker(inpContext, tracker);
            }
        }

        // Whatever value1 the existing or newly inserted "grouprcs" row holds is what gets logged
        // here.
        if(tracker.postedTm < 1) {
            postAndUpdate(inpContext, tracker);
        }

        // Missing "grouprcsmo" or "rcs" rows leave their counts at 0.
        LBL = "grouprcsmo";
        {
            Calendar tempStart = AnalyticsService.get1200AMYesterday();
            Calendar tempEnd = AnalyticsService.get2359Yesterday();
            List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, inpCat, inpAct, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());

            if (trackerList.size() > 0) {
                tracker = trackerList.get(0);
                countRCSGrpMsg = tracker.value1;
            }
        }
        LBL = "rcs";
        {
            Calendar tempStart = AnalyticsService.get1200AMYesterday();
            Calendar tempEnd = AnalyticsService.get2359Yesterday();
            List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, inpCat, inpAct, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());
   
            if (trackerList.size() > 0) {
                tracker = trackerList.get(0);
                countRCSTTLMsg = tracker.value1;
            }
        }
        // priority is validity of denominator
        if (countRCSTTLMsg != 0) {
            // Group messages divided by group plus total RCS messages. For example, grouprcsmo = 5
            // and rcs = 15 give 5 / 20 × 100 = 25. When rcs is 0, nothing is posted, even if group
            // messages exist.
            double pctOfRCSGrpMsg = ((countRCSGrpMsg / (countRCSTTLMsg + countRCSGrpMsg)) * 100);
            LBL = "grouprcspct";

            {
                Calendar tempStart = AnalyticsService.get1200AMYesterday();
                Calendar tempEnd = AnalyticsService.get2359Yesterday();
                List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, inpCat, inpAct, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());

                // A new row stores the unrounded percentage; it is cut to a whole number only when
                // logged.
                if (trackerList.size() < 1) {
                    tracker = new NgnTracker(inpCat, inpAct, LBL);
                    tracker.value1 = pctOfRCSGrpMsg;
                    tracker.value1Units = "percent";
                    tracker.value2 = 0;
                    tracker.value2Units = "";
                    tracker.startTm = AnalyticsService.get1200AMYesterday().getTimeInMillis();
                    tracker.id = ProviderUtil.insertTracker(inpContext, tracker);
                } else {
                    tracker = trackerList.get(0);
                    tracker.value1 = pctOfRCSGrpMsg;
                }
            }
            if(tracker.postedTm < 1) {
                postAndUpdate(inpContext, tracker);
            }
        }
    }

    /**
     * Posts a per-user flag: 100 if the user has at least one group, 0 otherwise. The value is
     * kept in a percent-unit tracker.
     */
    private void doGroupPCT(Context inpContext, String inpCat, String inpAct, int inpGroupCount) {
        KinLog.i(TAG, "enter doGroupPCT()");

        // all constants start
        final String LBL = "grouppct";
        // all constants end

        NgnTracker tracker;
        {
            Calendar tempStart = AnalyticsService.get1200AMYesterday();
            Calendar tempEnd = AnalyticsService.get2359Yesterday();
            List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, inpCat, inpAct, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());

            // if no tracker exists
            if (trackerList.size() < 1) {
                tracker = new NgnTracker(inpCat, inpAct, LBL);
                // Computed from the count passed in, not from any stored row.
                tracker.value1 = (inpGroupCount > 0) ? 100 : 0;
                tracker.value1Units = "percent";
                tracker.value2 = 0;
                tracker.value2Units = "";
                tracker.startTm = AnalyticsService.get1200AMYesterday().getTimeInMillis();
                tracker.id = ProviderUtil.insertTracker(inpContext, tracker);
            // grouppct tracker already exists
            } else {
                tracker = trackerList.get(0);
                tracker.value1 = (inpGroupCount > 0) ? 100 : 0;
            }
        }

        // An existing row that was already posted keeps its old value, because nothing writes the
        // new value1 back.
        if(tracker.postedTm < 1) {
            postAndUpdate(inpContext, tracker);
        }
    }

    /**
     * Posts "voippct" as 100 if any row in the list has label "voip" and value1 above zero,
     * otherwise as 0. The list holds the day-before window fetched in doInBackground.
     */
    private void doVoIPActiveUsersAnalytics(Context inpContext, List<NgnTracker> inpTrackerList) {
        KinLog.i(TAG, "enter doVoIPActiveUsersAnalytics()");

        if (isActiveUser(inpContext) == false) {
            return;
        }

        // all constants begin
        final String CAT = "totals";
        final String ACT = "session";
        final String LBL = "voippct";
        // all constants end

        boolean voipUsedToday = false;

        // The loop does not stop at the first match; any one qualifying row is enough to set the
        // flag.
        for (NgnTracker aTracker : inpTrackerList) {
            if ("voip".equals(aTracker.label) && 0 < aTracker.value1) {
                voipUsedToday = true;
            }
        }

        NgnTracker tracker;
        {
            Calendar tempStart = AnalyticsService.get1200AMYesterday();
            Calendar tempEnd = AnalyticsService.get2359Yesterday();
            List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, CAT, ACT, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());

            if (trackerList.size() < 1) {
                tracker = new NgnTracker(CAT, ACT, LBL);
                tracker.value1 = (voipUsedToday ? 100 : 0);
                tracker.value1Units = "percent";
                tracker.value2 = 0;
                tracker.value2Units = "";
                tracker.startTm = AnalyticsService.get1200AMYesterday().getTimeInMillis();
                tracker.id = ProviderUtil.insertTracker(inpContext, tracker);
            } else {
                tracker = trackerList.get(0);
                tracker.value1 = (voipUsedToday ? 100 : 0);
            }
        }
        // Rows are only posted once; later runs over the same day leave a posted "voippct"
        // untouched.
        if(tracker.postedTm < 1) {
            postAndUpdate(inpContext, tracker);
        }
    }

    /**
     * Computes the RCS share of all messages from the list and posts it as "rcsoftotalpct". The
     * sums take in rows of any category and action that carry a matching label.
     */
    private void doPctMsgsRCSAnalytics(Context inpContext, List<NgnTracker> inpTrackerList) {
        KinLog.i(TAG, "enter doPctMsgsRCSAnalytics()");

        if (isActiveUser(inpContext) == false) {
            return;
        }

        // all constants begin
        final String CAT = "totals";
        final String ACT = "session";
        final String LBL = "rcsoftotalpct";
        // all constants end

        double cntRCSMsgs = 0;
        double cntTTLMsgs = 0;
        double pctRCSMsgs = 0;

        // RCS rows count toward both sums. For example, sms 6, mms 1, rcs 2 and cs 1 give a total
        // of 10 and an RCS share of 20.
        for (NgnTracker aTracker : inpTrackerList) {
            if ("mms".equals(aTracker.label) ||
                "sms".equals(aTracker.label) ||
                "rcs".equals(aTracker.label) ||
                "cs".equals(aTracker.label)) {
                cntTTLMsgs += aTracker.value1;
            }
            if ("rcs".equals(aTracker.label)) {
                cntRCSMsgs += aTracker.value1;
            }
        }
        // With no messages the share stays 0 and is still posted.
        if (cntTTLMsgs != 0) {
            pctRCSMsgs = ((cntRCSMsgs / cntTTLMsgs) * 100);
        }
        NgnTracker tracker;
        {
            Calendar tempStart = AnalyticsService.get1200AMYesterday();
            Calendar tempEnd = AnalyticsService.get2359Yesterday();
            List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, CAT, ACT, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());

            if (trackerList.size() < 1) {
                tracker = new NgnTracker(CAT, ACT, LBL);
                tracker.value1 = pctRCSMsgs;
                tracker.value1Units = "percent";
                tracker.value2 = 0;
                tracker.value2Units = "";
                tracker.startTm = AnalyticsService.get1200AMYesterday().getTimeInMillis();
                tracker.id = ProviderUtil.insertTracker(inpContext, tracker);
            } else {
                tracker = trackerList.get(0);
                tracker.value1 = pctRCSMsgs;
            }
        }

        if(tracker.postedTm < 1) {
            postAndUpdate(inpContext, tracker);
        }
    }

    /**
     * Reads yesterday's "duration" and "visits" value1 from storage and posts their quotient as
     * "avgduration". Nothing is posted when visits is 0 or absent.
     */
    private void doAvgDuration(Context inpContext) {
        KinLog.i(TAG, "enter doAvgDuration()");

        // all constants begin
        final String CAT = "totals";
        final String ACT = "session";
        // all constants end

        double cntSessionTimes = 0;
        double cntSessionVisits = 0;
        double avgSessionTime = 0;

        String LBL = "duration";
        {
            Calendar tempStart = AnalyticsService.get1200AMYesterday();
            Calendar tempEnd = AnalyticsService.get2359Yesterday();
            List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, CAT, ACT, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());

            // Only the first matching row is used; further rows with the same keys are ignored.
            if (trackerList.size() > 0) {
                NgnTracker tracker = trackerList.get(0);
                cntSessionTimes = tracker.value1;
            }
        }

        LBL = "visits";
        {
            Calendar tempStart = AnalyticsService.get1200AMYesterday();
            Calendar tempEnd = AnalyticsService.get2359Yesterday();
            List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, CAT, ACT, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());

            if (trackerList.size() > 0) {
                NgnTracker tracker = trackerList.get(0);
                cntSessionVisits = tracker.value1;
            }
        }

        if (cntSessionVisits != 0) {
            // For example, 600000 of duration over 4 visits gives 150000, stored with units
            // "milliseconds"; any fraction is dropped when logged.
            avgSessionTime = (cntSessionTimes / cntSessionVisits);
            LBL = "avgduration";

            NgnTracker tracker;
            {
                Calendar tempStart = AnalyticsService.get1200AMYesterday();
                Calendar tempEnd = AnalyticsService.get2359Yesterday();
                List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, CAT, ACT, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());

                if (trackerList.size() < 1) {
                    tracker = new NgnTracker(CAT, ACT, LBL);
                    tracker.value1 = avgSessionTime;
                    tracker.value1Units = "milliseconds";
                    tracker.value2 = 0;
                    tracker.value2Units = "";
                    tracker.startTm = AnalyticsService.get1200AMYesterday().getTimeInMillis();
                    tracker.id = ProviderUtil.insertTracker(inpContext, tracker);
                } else {
                    tracker = trackerList.get(0);
                    tracker.value1 = avgSessionTime;
                }
            }

            if(tracker.postedTm < 1) {
                postAndUpdate(inpContext, tracker);
            }
        }

    }

    /**
     * Posts "socialcntuser" with value1 = 1 when any row in the list has a label starting with
     * "social-". When none does, no row is created or posted.
     */
    private void doSocialUserCount(Context inpContext,
                                   List<NgnTracker> inpTrackerList) {
        KinLog.i(TAG, "enter doSocialUserCount()");

        // all constants begin
        final String CAT = "totals";
        final String ACT = "session";
        final String LBL = "socialcntuser";
        // all constants end

        boolean usedSocialToday = false;

        for (NgnTracker aTracker : inpTrackerList) {
            if (aTracker.label != null && aTracker.label.startsWith("social-")) {
                usedSocialToday = true;
            }
        }

        // A day without social use produces no "socialcntuser" row, not a row with 0.
        if (usedSocialToday) {
            NgnTracker tracker;
            {
                Calendar tempStart = AnalyticsService.get1200AMYesterday();
                Calendar tempEnd = AnalyticsService.get2359Yesterday();
                List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, CAT, ACT, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());

                // if daily accumulator exists for this user
                if (trackerList.size() > 0) {
                    // An existing row is set to 1 rather than incremented, so it records whether
                    // social was used, not how often.
                    tracker = trackerList.get(0);
                    tracker.value1 = 1;
                // else create the daily accumulator for this user
                } else {
                    tracker = new NgnTracker(CAT, ACT, LBL);
                    tracker.value1 = 1;
                    tracker.value1Units = "count";
                    tracker.value2 = 0;
                    tracker.value2Units = "";
                    tracker.startTm = AnalyticsService.get1200AMYesterday().getTimeInMillis();
                    tracker.id = ProviderUtil.insertTracker(inpContext, tracker);
                }
            }

            if(tracker.postedTm < 1) {
                postAndUpdate(inpContext, tracker);
            }
        }
    }

    /**
     * Logs value1 for every Wi-Fi row in the list and stamps each as posted. postedTm is not
     * checked, so rows already posted are sent again.
     */
    private void doWifiLog(Context inpContext, List<NgnTracker> inpTrackerList) {
        KinLog.i(TAG, "enter doWifiLog()");

        KinLog.i(TAG, "Number of analytics to post: " + inpTrackerList.size());
        for (NgnTracker aTracker : inpTrackerList) {
            if (isWifiLog(aTracker)) {
                analyticsService.logEvent((Long) ((long) aTracker.value1), aTracker.category, aTracker.action, aTracker.label);
                writeTrackerToLog(aTracker);

                // The stamp is written back by row id, and the affected row count is only logged.
                aTracker.postedTm = System.currentTimeMillis();
                int rows = ProviderUtil.updateTrackerById(inpContext, aTracker);
                KinLog.i(TAG, "isWifiLog Tracker row marked as posted. id: " + aTracker.id + ", affected rows: " + rows);
            }
        }
    }

    /**
     * True for four exact Wi-Fi labels. A null label also yields false, because the equals calls
     * are made on the literals.
     */
    private static boolean isWifiLog(NgnTracker inpTracker)
    {
        boolean rcvar = false;

        if (inpTracker.label == null) {
            rcvar = false;
        }
        rcvar = ("wifienabled".equals(inpTracker.label) ||
                 "wifiactive".equals(inpTracker.label) ||
                 "wifiap".equals(inpTracker.label) ||
                 "wifimo".equals(inpTracker.label));

        return rcvar;
    }

    /**
     * Same flow as doWifiLog, applied to the home-line labels accepted by isHomeLineLog.
     */
    private void doHomeLineLog(Context inpContext, List<NgnTracker> inpTrackerList) {
        KinLog.i(TAG, "enter doHomeLineLog()");

        KinLog.i(TAG, "Number of analytics to post: " + inpTrackerList.size());
        for (NgnTracker aTracker : inpTrackerList) {
            if (isHomeLineLog(aTracker)) {
                analyticsService.logEvent((Long) ((long) aTracker.value1), aTracker.category, aTracker.action, aTracker.label);
                writeTrackerToLog(aTracker);

                aTracker.postedTm = System.currentTimeMillis();
                int rows = ProviderUtil.updateTrackerById(inpContext, aTracker);
                KinLog.i(TAG, "isHomeLineLog Tracker row marked as posted. id: " + aTracker.id + ", affected rows: " + rows);
            }
        }
    }

    /**
     * True for four exact home-line labels, and false for a null label since every comparison is
     * literal.equals(label).
     */
    private static boolean isHomeLineLog(NgnTracker inpTracker)
    {
        boolean rcvar = false;

        if (inpTracker.label == null) {
            rcvar = false;
        }
        rcvar = ("homeenabled".equals(inpTracker.label) ||
                 "homeactive".equals(inpTracker.label) ||
                 "homeap".equals(inpTracker.label) ||
                 "homemo".equals(inpTracker.label));

        return rcvar;
    }

    /**
     * Posts a single tracker: it logs the truncated value1, stamps postedTm with the current time,
     * writes the row back by id and then writes it to the local log. The guard repeats the
     * callers' postedTm < 1 check, so a row already stamped is neither logged nor written again.
     */
    private void postAndUpdate(Context inpContext, NgnTracker inpTracker) {

        if (inpTracker.postedTm <= 0) {
            analyticsService.logEvent((Long) ((long) inpTracker.value1),
                                      inpTracker.category, inpTracker.action, inpTracker.label);
            inpTracker.postedTm = System.currentTimeMillis();
            ProviderUtil.updateTrackerById(inpContext, inpTracker);
            writeTrackerToLog(inpTracker);
        }
    }

    /**
     * Writes one info line with the tracker's id, keys, both values and both units, for every
     * event sent.
     */
    private static void writeTrackerToLog(NgnTracker aTracker) {
        KinLog.i(TAG, "Logged event. " + ", Id: " + aTracker.id +
                 ", Cat: " + aTracker.category + ", Act: " + aTracker.action +
                 ", Lbl: " + aTracker.label + 
                 ", Val1: " + aTracker.value1 + ", Val1Units: " + aTracker.value1Units +
                 ", Val2: " + aTracker.value2 + ", Val2Units: " + aTracker.value2Units);
    }

    /**
     * The user counts as active when yesterday's "visits" or "regrcs" row under totals/session has
     * value1 above zero. On the first call for an active user, it also records and posts an
     * "active" row with value1 = 1. The result is cached in the isActiveUser field, so this work
     * and that side effect happen once per task.
     */
    private boolean isActiveUser(Context inpContext) {
        if(isActiveUser == null) {
            // Set before the queries, so the default answer is false when neither row exists or
            // both hold 0.
            isActiveUser = false;
            // all constants start
            final String CAT = "totals";
            final String ACT = "session";
            // all constants end

            {
                String LBL = "visits";
                Calendar tempStart = AnalyticsService.get1200AMYesterday();
                Calendar tempEnd = AnalyticsService.get2359Yesterday();
                List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, CAT, ACT, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());
                // A null list is treated as no row.
                if (trackerList != null && trackerList.size() > 0) {
                    NgnTracker tracker = trackerList.get(0);
                    if (tracker.value1 > 0) {
                        isActiveUser = true;
                    }
                }
            }

            {
                String LBL = "regrcs";
                Calendar tempStart = AnalyticsService.get1200AMYesterday();
                Calendar tempEnd = AnalyticsService.get2359Yesterday();
                List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, CAT, ACT, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());
                if (trackerList != null && trackerList.size() > 0) {
                    NgnTracker tracker = trackerList.get(0);
                    if (tracker.value1 > 0) {
                        isActiveUser = true;
                    }
                }
            }
            
            // The "active" row is inserted without setting value2 or value2Units.
            if(isActiveUser == true) {
            	String LBL = "active";
                NgnTracker tracker;
                {
                    Calendar tempStart = AnalyticsService.get1200AMYesterday();
                    Calendar tempEnd = AnalyticsService.get2359Yesterday();
                    List<NgnTracker> trackerList = ProviderUtil.getTrackerBetweenTimes(inpContext, CAT, ACT, LBL, tempStart.getTimeInMillis(), tempEnd.getTimeInMillis());

                    // Unlike the checks above, this lookup does not test for a null list.
                    if (trackerList.size() < 1) {
                        tracker = new NgnTracker(CAT, ACT, LBL);
                        tracker.value1 = 1;
                        tracker.value1Units = "count";
                        tracker.startTm = AnalyticsService.get1200AMYesterday().getTimeInMillis();
                        tracker.id = ProviderUtil.insertTracker(inpContext, tracker);
                    } else {
                        tracker = trackerList.get(0);
                        tracker.value1 = 1;
                    }
                }
                if(tracker.postedTm < 1) {
                	postAndUpdate(inpContext, tracker);
                }  
            }
        }
        // Auto-unboxing is safe here, because the field was given a value on the first call.
        return isActiveUser;
    }

}
