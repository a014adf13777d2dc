// Stand-in for Google Analytics v2/v3 for Android (GAServiceManager): holds queued hits and, on dispatch or every
// dispatch period, moves them to an in-process list of the last hits dispatched (getDispatchedHits); sends nothing.
package com.google.analytics.tracking.android;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GAServiceManager {
    private static final int MAX_HITS = 200;
    private static GAServiceManager instance;

    private final List<Map<String, String>> pending = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> dispatched = new ArrayList<Map<String, String>>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable periodicDispatch = new Runnable() {
        @Override
        public void run() {
            dispatch();
            schedule();
        }
    };
    private int dispatchPeriod;

    private GAServiceManager() {
    }

    public static synchronized GAServiceManager getInstance() {
        if (instance == null) {
            instance = new GAServiceManager();
        }
        return instance;
    }

    /** Seconds between automatic dispatches; 0 or less leaves dispatching to dispatch(). */
    public synchronized void setDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
        handler.removeCallbacks(periodicDispatch);
        schedule();
    }

    public synchronized void dispatch() {
        for (Map<String, String> hit : pending) {
            if (dispatched.size() == MAX_HITS) {
                dispatched.remove(0);
            }
            dispatched.add(Collections.unmodifiableMap(hit));
        }
        pending.clear();
    }

    /** The last hits dispatched, oldest first (at most 200); keys hitType, trackingId and the hit's fields. */
    public synchronized List<Map<String, String>> getDispatchedHits() {
        return new ArrayList<Map<String, String>>(dispatched);
    }

    synchronized void queue(Map<String, String> hit) {
        pending.add(hit);
    }

    private void schedule() {
        if (dispatchPeriod > 0) {
            handler.postDelayed(periodicDispatch, dispatchPeriod * 1000L);
        }
    }
}
