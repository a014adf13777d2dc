/*
 * Registered by AnalyticsService.init, it uses activity resume and pause to log app visits and
 * time spent in the foreground. Only those two callbacks do any work.
 */
package com.selnevan.ello.analytics.impl;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.selnevan.ello.analytics.AnalyticsLogger;

public class AnalyticLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Static, so shared by every instance. Because both start at 0, the first resume sees a huge
     * gap and logs a visit.
     */
    static long lastStartTime = 0;
    static long lastPauseTime = 0;

    private static final long MAX_SECS = 10;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

        long lt = System.currentTimeMillis();

        // Integer division truncates: a gap of 10,999 ms gives 10 and no visit, while 11,000 ms
        // gives 11 and a visit.
        long secs = (lt - lastPauseTime)/1000;

        // Count a new visit only after being away longer than MAX_SECS
        if(secs > MAX_SECS) {
            AnalyticsLogger.logAppVisit();
        }

        lastStartTime = lt;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        long lt = System.currentTimeMillis();

        // Measured in milliseconds since the last resume.
        long duration = lt - lastStartTime;

        AnalyticsLogger.logAppDuration(duration);

        lastPauseTime = lt;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
