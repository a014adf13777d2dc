// Stand-in for the Flurry analytics agent: keeps the sessions, user id and the last events logged in-process
// (getLoggedEvents) and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final int AGENT_VERSION = 1;
    private static final int MAX_EVENTS = 200;

    /** One logged event: its name, a copy of its parameters, and the user id and session key in force then. */
    public static final class Event {
        public final String name;
        public final Map<String, String> parameters;
        public final String userId;
        public final String sessionKey;

        Event(String name, Map<String, String> parameters, String userId, String sessionKey) {
            this.name = name;
            this.parameters = Collections.unmodifiableMap(parameters);
            this.userId = userId;
            this.sessionKey = sessionKey;
        }
    }

    private static final List<Event> events = new ArrayList<Event>();
    private static boolean logEnabled;
    private static int logLevel = Log.WARN;
    private static String userId;
    private static String sessionKey;
    private static int openSessions;

    private FlurryAgent() {
    }

    /**
     * This stub always returns a fixed 1. The real agent returns the version number of the SDK in
     * use.
     */
    public static int getAgentVersion() {
        return AGENT_VERSION;
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static synchronized void setLogLevel(int level) {
        logLevel = level;
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessionKey = apiKey;
        openSessions++;
        log("session started: " + apiKey + " (" + openSessions + " open)");
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
        log("session ended (" + openSessions + " open)");
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
        Map<String, String> copy = parameters == null ? new HashMap<String, String>()
                : new HashMap<String, String>(parameters);
        if (events.size() == MAX_EVENTS) {
            events.remove(0);
        }
        events.add(new Event(eventId, copy, userId, sessionKey));
        log("event " + eventId + " " + copy);
    }

    /** The last events logged, oldest first (at most 200). */
    public static synchronized List<Event> getLoggedEvents() {
        return new ArrayList<Event>(events);
    }

    private static void log(String msg) {
        if (logEnabled && Log.DEBUG >= logLevel) {
            Log.d(TAG, msg);
        }
    }
}
