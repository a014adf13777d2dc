// Stand-in for Google Analytics v2/v3 for Android (GoogleAnalytics): hands out trackers and keeps the client id;
// hits stay in-process (see GAServiceManager).
package com.google.analytics.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Hands out one shared instance, built from the first context given, and reuses one tracker per
 * tracking id until closeTracker drops it.
 */
public class GoogleAnalytics {
    private static final String PREFERENCES = "com.google.analytics.tracking.android";
    private static final String PROPERTY_CLIENT_ID = "clientId";
    private static GoogleAnalytics instance;

    private final Context context;
    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
    private boolean debug;

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context);
        }
        return instance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(this, trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public synchronized void setDebug(boolean debug) {
        this.debug = debug;
    }

    synchronized boolean isDebug() {
        return debug;
    }

    synchronized void closeTracker(Tracker tracker) {
        if (trackers.get(tracker.getTrackingId()) == tracker) {
            trackers.remove(tracker.getTrackingId());
        }
    }

    /** The id of this installation, made on first use and kept in preferences. */
    synchronized String getClientIdForAds() {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String clientId = prefs.getString(PROPERTY_CLIENT_ID, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            prefs.edit().putString(PROPERTY_CLIENT_ID, clientId).commit();
        }
        return clientId;
    }
}
