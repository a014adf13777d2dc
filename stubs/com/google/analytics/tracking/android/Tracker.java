// Stand-in for Google Analytics v2/v3 for Android (Tracker): builds event and view hits and queues them with
// GAServiceManager, which keeps them in-process and sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Each hit is a string map carrying its type and tracking id, with null kept for a missing label
 * or value; in debug mode it is logged before queueing.
 */
public class Tracker {
    private static final String TAG = "GAV2";
    private final GoogleAnalytics analytics;
    private final String trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Map<String, String> hit = hit("event");
        hit.put("category", category);
        hit.put("action", action);
        hit.put("label", label);
        hit.put("value", value == null ? null : value.toString());
        queue(hit);
    }

    public void sendView(String screenName) {
        Map<String, String> hit = hit("appview");
        hit.put("screenName", screenName);
        queue(hit);
    }

    public void close() {
        analytics.closeTracker(this);
    }

    private Map<String, String> hit(String type) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("hitType", type);
        hit.put("trackingId", trackingId);
        return hit;
    }

    private void queue(Map<String, String> hit) {
        if (analytics.isDebug()) {
            Log.d(TAG, "hit " + hit);
        }
        GAServiceManager.getInstance().queue(hit);
    }
}
