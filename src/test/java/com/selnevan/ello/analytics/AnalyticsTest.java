/*
 * Tests analytics end to end through the content provider tables, the new-day alarm, the summary
 * alarm and the events logged to Flurry and dispatched to Google Analytics. Before each test
 * freshInstall registers an empty call log, empties the five tracker tables and records how many
 * events and hits already exist, so flurry() and googleEvents() read only what the test itself
 * caused. newDay() fires the new-day alarm and runs NewDayEventService until today's usage rows
 * exist; dayPasses() ages stored rows by one day so a summary treats them as yesterday's. track()
 * inserts tracker rows at a chosen day offset, and JobSupport.await polls the main looper for
 * results that arrive later.
 */
package com.selnevan.ello.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.CallLog;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GAServiceManager;
import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.MessagesLauncher;
import com.selnevan.ello.JobSupport;
import com.selnevan.ello.NewDayEventService;
import com.selnevan.ello.ngn.model.NgnTracker;
import com.selnevan.ello.provider.ProviderConstants.CallsAnalyticsTracker;
import com.selnevan.ello.provider.ProviderConstants.MobileDataUsageAnalyticsTracker;
import com.selnevan.ello.provider.ProviderConstants.RegistrationAnalyticsTracker;
import com.selnevan.ello.provider.ProviderConstants.Tracker;
import com.selnevan.ello.provider.ProviderConstants.WiFiUsageAnalyticsTracker;
import com.selnevan.ello.provider.ProviderUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Usage counted into the analytics tables, the day rolled by the new-day alarm, the daily summary sent and cleared. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * One day in milliseconds, 86,400,000; the L keeps the product in long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Broadcast action of the summary alarm, fired through JobSupport.fireAlarm.
     */
    private static final String SUMMARY = "com.selnevan.ello.ACTION_ANALYTICS_SUMMARY_SUBMIT";
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Event and hit counts taken before each test; the lists are read only from these indexes on.
     */
    private int flurrySeen;
    private int googleSeen;

    /** A phone with a call log; analytics tables and the stand-ins' records as a fresh install has them. */
    @Before
    public void freshInstall() {
        // Registers EmptyCallLog under the call log authority so queries of it return no calls.
        Robolectric.setupContentProvider(EmptyCallLog.class, CallLog.AUTHORITY);
        for (android.net.Uri table : new android.net.Uri[] { Tracker.CONTENT_URI, WiFiUsageAnalyticsTracker.CONTENT_URI,
                MobileDataUsageAnalyticsTracker.CONTENT_URI, RegistrationAnalyticsTracker.CONTENT_URI,
                CallsAnalyticsTracker.CONTENT_URI }) {
            // A null selection deletes every row of the table.
            resolver.delete(table, null, null);
        }
        flurrySeen = FlurryAgent.getLoggedEvents().size();
        googleSeen = GAServiceManager.getInstance().getDispatchedHits().size();
    }

    @Test
    public void yesterdaysUsageIsSentByTheDailySummaryAndCleared() throws Exception {
        newDay();
        // An MMS sent on the first day, then an activity brought up and paused, which the summary
        // later reports as one visit.
        app.sendBroadcast(new Intent("com.ixvolia.mmslib.MMS_SENT"));
        Robolectric.buildActivity(android.app.Activity.class).setup().pause();
        ShadowLooper.idleMainLooper();

        // Ages that day's rows, then starts a new day on which one MMS is received.
        dayPasses();
        newDay();
        app.sendBroadcast(new Intent("com.ixvolia.mmslib.MMS_RECEIVED"));
        ShadowLooper.idleMainLooper();

        // The summary's events arrive later, so the test waits for the mobile data event before
        // reading the others.
        JobSupport.fireAlarm(SUMMARY);
        JobSupport.await("the mobile data usage sent", new Callable<Boolean>() {
            public Boolean call() {
                return flurry("MobileDataMessage_") != null;
            }
        });

        Map<String, String> messages = flurry("WiFi_Message_Usage_");
        // Yesterday's message usage: one MMS sent, none received.
        assertEquals(date(-1), messages.get("MessageUsageDate"));
        assertEquals("1", messages.get("MessageUsage cellularMmsNum_MO"));
        assertEquals("0", messages.get("MessageUsage cellularMmsNum_MT"));
        assertEquals("[totals/session/visits=1]", googleEvents("visits").toString());
        // Only today's Wi-Fi usage row remains, holding the MMS received today; yesterday's was
        // cleared once sent.
        assertEquals("[" + date(0) + " MT=1]", usageRows().toString());
        // One mobile data row is left after the summary.
        assertEquals(1, rows(MobileDataUsageAnalyticsTracker.CONTENT_URI));
        Cursor visits = resolver.query(Tracker.CONTENT_URI, new String[] { Tracker.POSTED_TM }, Tracker.LABEL + " = ?",
                new String[] { "visits" }, null);
        visits.moveToFirst();
        // A posted time above zero marks the visits tracker as sent.
        assertTrue(visits.getLong(0) > 0);
        visits.close();
    }

    @Test
    public void wifiUseIsCountedFromEachConnectionToItsLoss() throws Exception {
        newDay();
        WifiInfo cafe = ShadowWifiInfo.newInstance();
        shadowOf(cafe).setSSID("Cafe");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(cafe);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        // Connects, disconnects, then reconnects for at least 100 ms before losing Wi-Fi again.
        network(wifi);
        network(null);
        network(wifi);
        Thread.sleep(100);
        network(null);
        Cursor c = resolver.query(WiFiUsageAnalyticsTracker.CONTENT_URI, new String[] { "connectedAPS", "wifiConnectedTimeTotal" },
                null, null, null);
        c.moveToFirst();
        // The access point appears once, as "Cafe:", though it was joined twice.
        assertEquals("Cafe:", c.getString(0));
        // The total is at least the 100 ms slept during the second connection.
        assertTrue(c.getLong(1) >= 100);
        c.close();
    }

    /** The active network changes, as the platform announces it. */
    private void network(NetworkInfo active) {
        // A null active network announces that no network is up.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aDayWithoutVisitsIsNotSentAndTrackersPastTheHorizonAreDropped() throws Exception {
        // No visits tracker is stored, so the day has no visits; one tracker is yesterday's, the
        // other 20 days old.
        track("sms", 3, 4, -1);
        track("sms", 1, 0, -20);
        JobSupport.fireAlarm(SUMMARY);
        JobSupport.await("the old tracker dropped", new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends when the tracker rows fall from two to one.
                return rows(Tracker.CONTENT_URI) == 1;
            }
        });
        // Counts equal to the baseline show that no Flurry event or Google hit was sent.
        assertEquals(flurrySeen, FlurryAgent.getLoggedEvents().size());
        assertEquals(googleSeen, GAServiceManager.getInstance().getDispatchedHits().size());
    }

    @Test
    public void aShareIsSentAsCountTotalAndPercent() throws Exception {
        track("visits", 1, 0, -1);
        // Three of four messages: the summary must send sms=3, smsall=4 and smspct = 3 / 4 × 100 =
        // 75.
        track("sms", 3, 4, -1);
        JobSupport.fireAlarm(SUMMARY);
        JobSupport.await("the sms share sent", new Callable<Boolean>() {
            public Boolean call() {
                return !googleEvents("smspct").isEmpty();
            }
        });
        assertEquals("[totals/session/sms=3]", googleEvents("sms").toString());
        assertEquals("[totals/session/smsall=4]", googleEvents("smsall").toString());
        assertEquals("[totals/session/smspct=75]", googleEvents("smspct").toString());
    }

    @Test
    public void aFinishedRegistrationOrCallIsSentOnceAndDeletedAndASecondOpenRegistrationRefused() throws Exception {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        // The first open registration gets a row id; a second RUNNING one while it is open returns
        // 0 and adds no row.
        long registration = AnalyticsUtil.onRegistration(RegistrationModel.Status.RUNNING, false, -80, 1);
        assertEquals(0, AnalyticsUtil.onRegistration(RegistrationModel.Status.RUNNING, false, -80, 1));
        assertEquals(1, rows(RegistrationAnalyticsTracker.CONTENT_URI));
        long call = AnalyticsUtil.onCallStarted(AnalyticsUtil.EventType.MO, 1);
        AnalyticsUtil.onDeRegistrationEvent(registration, RegistrationModel.Status.SUCCESS, 1);
        // The call ends with cause NORMAL and 30 as its fourth argument, expected back as
        // avgJitter 30.
        AnalyticsUtil.onCallEnd(call, "NORMAL", 2, 30, AnalyticsUtil.EventType.MO, 1);
        // Sent rows are deleted, so both tables emptying means both were sent.
        JobSupport.await("both sent and deleted", new Callable<Boolean>() {
            public Boolean call() {
                return rows(RegistrationAnalyticsTracker.CONTENT_URI) + rows(CallsAnalyticsTracker.CONTENT_URI) == 0;
            }
        });
        // Ending the same call again must send nothing more; the sorted list below has exactly two
        // entries.
        AnalyticsUtil.onCallEnd(call, "NORMAL", 2, 30, AnalyticsUtil.EventType.MO, 1);
        ShadowLooper.idleMainLooper();
        List<String> sent = new ArrayList<String>();
        for (FlurryAgent.Event e : FlurryAgent.getLoggedEvents().subList(flurrySeen, FlurryAgent.getLoggedEvents().size())) {
            // Names are cut at the first underscore, so a RegistrationEvent_ name keeps
            // RegistrationEvent; registrations report status, calls endCause and avgJitter.
            sent.add(e.name.replaceAll("_.*", "") + " " + (e.name.startsWith("Reg") ? e.parameters.get("status")
                    : e.parameters.get("endCause") + " jitter=" + e.parameters.get("avgJitter")));
        }
        // Sorted because the order of the two sends is not fixed by the test.
        java.util.Collections.sort(sent);
        assertEquals("[RegistrationEvent SUCCESS, Wi-FiCall NORMAL jitter=30]", sent.toString());
    }

    @Test
    public void theLauncherIsTrackedAsAScreenView() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher is taken through setup, pause and stop with the package's launch intent.
        Robolectric.buildActivity(MessagesLauncher.class, launch).setup().pause().stop();
        JobSupport.await("the launcher's screen view dispatched", new Callable<Boolean>() {
            public Boolean call() {
                // Each poll advances the main looper by the dispatch period in seconds so a due
                // dispatch runs.
                ShadowLooper.idleMainLooper(app.getResources().getInteger(R.integer.ga_dispatchPeriod), TimeUnit.SECONDS);
                for (Map<String, String> hit : GAServiceManager.getInstance().getDispatchedHits()) {
                    if (MessagesLauncher.class.getName().equals(hit.get("screenName"))) {
                        // The launcher's screen view must carry the app's tracking id.
                        return app.getString(R.string.ga_trackingId).equals(hit.get("trackingId"));
                    }
                }
                return false;
            }
        });
    }

    /** A tracker row of the day that many days from today, as the app's AnalyticsLogger stores them. */
    private long track(String label, double value1, double value2, int days) {
        // Category totals, action session and the given label; value2Units is set only when value2
        // is positive.
        NgnTracker t = new NgnTracker("totals", "session", label);
        t.value1 = value1;
        t.value1Units = "appmessages";
        t.value2 = value2;
        t.value2Units = value2 > 0 ? "allmessages" : null;
        // days × DAY is computed in long; days = -1 puts the row 24 hours before now.
        t.startTm = System.currentTimeMillis() + days * DAY;
        return ProviderUtil.insertTracker(app, t);
    }

    private void newDay() throws Exception {
        // fireAlarm fails if the new-day alarm is not scheduled, and runStartedService fails if
        // NewDayEventService was not started.
        JobSupport.fireAlarm("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS");
        JobSupport.runStartedService(NewDayEventService.class);
        JobSupport.await("today's usage rows", new Callable<Boolean>() {
            public Boolean call() {
                // Waits until a Wi-Fi usage row carries today's date and a mobile data row exists.
                return usageRows().toString().contains(date(0)) && rows(MobileDataUsageAnalyticsTracker.CONTENT_URI) > 0;
            }
        });
    }

    /** What the stored rows look like a day later: their times and dates are yesterday's. */
    private void dayPasses() {
        // Both usage tables get yesterday's date string in every row.
        ContentValues wifi = new ContentValues();
        wifi.put("wifiUsageDate", date(-1));
        resolver.update(WiFiUsageAnalyticsTracker.CONTENT_URI, wifi, null, null);
        ContentValues mobile = new ContentValues();
        mobile.put("mobileUsageDate", date(-1));
        resolver.update(MobileDataUsageAnalyticsTracker.CONTENT_URI, mobile, null, null);
        Cursor c = resolver.query(Tracker.CONTENT_URI, new String[] { Tracker._ID, Tracker.START_TM }, null, null, null);
        while (c.moveToNext()) {
            ContentValues v = new ContentValues();
            // Each tracker's START_TM moves back one DAY, row by row.
            v.put(Tracker.START_TM, c.getLong(1) - DAY);
            resolver.update(Tracker.CONTENT_URI, v, Tracker._ID + " = ?", new String[] { c.getString(0) });
        }
        c.close();
    }

    private static String date(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        // Formats with the default locale, the form the usage rows are compared against.
        return new SimpleDateFormat("dd MMM yyyy").format(cal.getTime());
    }

    private List<String> usageRows() {
        List<String> rows = new ArrayList<String>();
        Cursor c = resolver.query(WiFiUsageAnalyticsTracker.CONTENT_URI,
                new String[] { "wifiUsageDate", "cellular_mms_num_MT" }, null, null, null);
        while (c.moveToNext()) {
            // Each row as "date MT=n", n taken from the cellular_mms_num_MT column.
            rows.add(c.getString(0) + " MT=" + c.getInt(1));
        }
        c.close();
        return rows;
    }

    private int rows(android.net.Uri uri) {
        // Null projection and selection count every row of the table.
        Cursor c = resolver.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The parameters of the first Flurry event of this test whose name starts so, or null. */
    private Map<String, String> flurry(String prefix) {
        List<FlurryAgent.Event> events = FlurryAgent.getLoggedEvents();
        // Only events after the baseline are searched; the first with the prefix is returned.
        for (FlurryAgent.Event e : events.subList(flurrySeen, events.size())) {
            if (e.name.startsWith(prefix)) {
                return e.parameters;
            }
        }
        return null;
    }

    /** The Google Analytics events of this test with that label. */
    private List<String> googleEvents(String label) {
        List<String> events = new ArrayList<String>();
        List<Map<String, String>> hits = GAServiceManager.getInstance().getDispatchedHits();
        // Hits after the baseline with this label, each as category/action/label=value, e.g.
        // totals/session/sms=3.
        for (Map<String, String> hit : hits.subList(googleSeen, hits.size())) {
            if (label.equals(hit.get("label"))) {
                events.add(hit.get("category") + "/" + hit.get("action") + "/" + label + "=" + hit.get("value"));
            }
        }
        return events;
    }

    /** The platform's call log, with no calls. */
    public static class EmptyCallLog extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
            return new android.database.MatrixCursor(new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                    CallLog.Calls.DATE, CallLog.Calls.DURATION });
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, ContentValues v) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
