// Stand-in for Google Analytics v2/v3 for Android (EasyTracker): reads the app's ga_* resources and tracks each
// started activity as a view through Tracker; hits stay in-process (see GAServiceManager).
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class EasyTracker {
    private static final String TAG = "GAV2";
    private static EasyTracker instance;

    private Context context;
    private Tracker tracker;
    private boolean autoActivityTracking;
    private int activeActivities;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public synchronized void setContext(Context ctx) {
        if (context != null) {
            return;
        }
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        // This stub reads only ga_trackingId, ga_debug, ga_dispatchPeriod and
        // ga_autoActivityTracking. The library's EasyTracker also reads settings such as
        // ga_sessionTimeout, ga_anonymizeIp and ga_reportUncaughtExceptions from resources.
        int trackingIdRes = res.getIdentifier("ga_trackingId", "string", pkg);
        if (trackingIdRes == 0) {
            Log.w(TAG, "no ga_trackingId resource: EasyTracker tracks nothing");
            return;
        }
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        int debugRes = res.getIdentifier("ga_debug", "bool", pkg);
        if (debugRes != 0) {
            analytics.setDebug(res.getBoolean(debugRes));
        }
        int periodRes = res.getIdentifier("ga_dispatchPeriod", "integer", pkg);
        if (periodRes != 0) {
            GAServiceManager.getInstance().setDispatchPeriod(res.getInteger(periodRes));
        }
        int autoRes = res.getIdentifier("ga_autoActivityTracking", "bool", pkg);
        autoActivityTracking = autoRes != 0 && res.getBoolean(autoRes);
        tracker = analytics.getTracker(res.getString(trackingIdRes));
    }

    public synchronized void activityStart(Activity activity) {
        setContext(activity);
        activeActivities++;
        if (tracker != null && autoActivityTracking) {
            tracker.sendView(activity.getClass().getCanonicalName());
        }
    }

    public synchronized void activityStop(Activity activity) {
        setContext(activity);
        if (activeActivities > 0) {
            activeActivities--;
        }
        if (activeActivities == 0) {
            GAServiceManager.getInstance().dispatch();
        }
    }
}
