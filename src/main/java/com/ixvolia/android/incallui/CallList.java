/*
 * Keeps the process-wide set of current calls, keyed by call id, and tells listeners about
 * changes. onUpdate takes a full list and drops ids that are not in it; onIncoming and
 * onDisconnect apply one call and call the matching listener method; each change passes through
 * updateCallInMap. A disconnected call already in the map stays for DISCONNECTED_CALL_TIMEOUT_MS
 * before a main-thread Handler removes it and notifies listeners again. The getters scan the map
 * in ascending id order and return the first call in a given state, preferring INCOMING over
 * CALL_WAITING and DIALING over REDIALING.
 */
package com.ixvolia.android.incallui;

import android.os.Handler;
import android.os.Looper;

import com.ixvolia.android.services.telephony.common.Call;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * The calls the in-call UI knows, by call id, as the call modeler last reported them. A
 * disconnected call stays for a short while so that the UI can show it ended.
 */
public class CallList {

    /**
     * How long a disconnected call stays in the map so it can still be shown as ended.
     */
    private static final int DISCONNECTED_CALL_TIMEOUT_MS = 2000;

    private static CallList sInstance;

    /** Sorted by id, which is the modeler's order too. */
    private final TreeMap<Integer, Call> mCallMap = new TreeMap<Integer, Call>();
    /**
     * Ids with a removal already posted, so repeated DISCONNECTED updates for one call post a
     * single removal.
     */
    private final Set<Integer> mPendingRemovals = new HashSet<Integer>();
    private final ArrayList<Listener> mListeners = new ArrayList<Listener>();
    /**
     * Main looper, so delayed removals and the notifications they send run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface Listener {
        void onIncomingCall(Call call);

        void onCallListChange(CallList callList);

        void onDisconnect(Call call);
    }

    public static synchronized CallList getInstance() {
        if (sInstance == null) {
            sInstance = new CallList();
        }
        return sInstance;
    }

    private CallList() {
    }

    /**
     * The modeler's full list: calls missing from it are gone.
     */
    public void onUpdate(List<Call> callList) {
        Log.d(this, "onUpdate " + callList);
        final Set<Integer> ids = new HashSet<Integer>();
        for (Call call : callList) {
            ids.add(call.getCallId());
            // Example: with map {1, 2}, an update of [2 ACTIVE, 3 DIALING] leaves map {2, 3}.
            updateCallInMap(call);
        }
        // retainAll on the key view removes entries from the map itself, including disconnected
        // calls still waiting for removal; their pending runnable later finds nothing and sends no
        // notification.
        mCallMap.keySet().retainAll(ids);
        notifyListenersOfChange();
    }

    public void onIncoming(Call call) {
        Log.d(this, "onIncoming " + call);
        updateCallInMap(call);
        // Iterates a copy so a listener can add or remove listeners inside the callback.
        for (Listener listener : new ArrayList<Listener>(mListeners)) {
            listener.onIncomingCall(call);
        }
    }

    public void onDisconnect(Call call) {
        Log.d(this, "onDisconnect " + call);
        // The map is updated before listeners run, so a known DISCONNECTED call is still in the
        // map and its removal is already scheduled.
        updateCallInMap(call);
        for (Listener listener : new ArrayList<Listener>(mListeners)) {
            listener.onDisconnect(call);
        }
    }

    public void addListener(Listener listener) {
        // A listener added twice is stored once, so it is also called once per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public Call getIncomingCall() {
        Call call = getFirstCallWithState(Call.State.INCOMING);
        if (call == null) {
            call = getFirstCallWithState(Call.State.CALL_WAITING);
        }
        return call;
    }

    public Call getOutgoingCall() {
        Call call = getFirstCallWithState(Call.State.DIALING);
        if (call == null) {
            call = getFirstCallWithState(Call.State.REDIALING);
        }
        return call;
    }

    public Call getActiveCall() {
        return getFirstCallWithState(Call.State.ACTIVE);
    }

    public Call getBackgroundCall() {
        return getFirstCallWithState(Call.State.ONHOLD);
    }

    public Call getDisconnectingCall() {
        return getFirstCallWithState(Call.State.DISCONNECTING);
    }

    public Call getDisconnectedCall() {
        return getFirstCallWithState(Call.State.DISCONNECTED);
    }

    public Call getActiveOrBackgroundCall() {
        Call call = getActiveCall();
        if (call == null) {
            call = getBackgroundCall();
        }
        return call;
    }

    public Call getCall(int callId) {
        return mCallMap.get(callId);
    }

    public Call getFirstCallWithState(int state) {
        return getCallWithState(state, 0);
    }

    /**
     * The call at positionToFind (0 = first) among the calls in the given state, or null.
     */
    public Call getCallWithState(int state, int positionToFind) {
        int position = 0;
        // Counts only calls in the given state, in id order; for example with calls 1 ACTIVE, 4
        // ONHOLD and 7 ONHOLD, state ONHOLD with position 1 returns call 7.
        for (Call call : mCallMap.values()) {
            if (call.getState() == state) {
                if (position == positionToFind) {
                    return call;
                }
                position++;
            }
        }
        return null;
    }

    public Call getFirstCallInList() {
        // The lowest id, because the TreeMap is sorted by key.
        return mCallMap.isEmpty() ? null : mCallMap.firstEntry().getValue();
    }

    /**
     * The first call with the given focus (1 = foreground, 2 = background).
     */
    public Call getCurrentCallInFocus(int focusState) {
        // Returns the lowest-id call with that focus, or null when none has it.
        for (Call call : mCallMap.values()) {
            if (call.getCallFocusState() == focusState) {
                return call;
            }
        }
        return null;
    }

    public int getNumberOfCalls() {
        return mCallMap.size();
    }

    /**
     * An idle or invalid call leaves the list; a disconnected one already in the list is removed
     * after a delay.
     */
    private void updateCallInMap(Call call) {
        final int callId = call.getCallId();
        final int state = call.getState();
        // IDLE or INVALID removes the call at once, with no delay.
        if (state == Call.State.IDLE || state == Call.State.INVALID) {
            mCallMap.remove(callId);
        } else if (state == Call.State.DISCONNECTED) {
            // A DISCONNECTED call the list never held is not added, so it never shows as an ended
            // call.
            if (mCallMap.containsKey(callId)) {
                mCallMap.put(callId, call);
                scheduleRemoval(callId);
            }
        } else {
            mCallMap.put(callId, call);
        }
    }

    private void scheduleRemoval(final int callId) {
        // Set.add returns false for an id already pending, which ends here without posting a
        // second removal.
        if (!mPendingRemovals.add(callId)) {
            return;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPendingRemovals.remove(callId);
                Call call = mCallMap.get(callId);
                // Removes the call only if it is still DISCONNECTED when the timer fires; a call
                // with the same id that came back in another state stays, and a call already gone
                // causes no notification.
                if (call != null && call.getState() == Call.State.DISCONNECTED) {
                    mCallMap.remove(callId);
                    notifyListenersOfChange();
                }
            }
        }, DISCONNECTED_CALL_TIMEOUT_MS);
    }

    private void notifyListenersOfChange() {
        for (Listener listener : new ArrayList<Listener>(mListeners)) {
            listener.onCallListChange(this);
        }
    }
}
