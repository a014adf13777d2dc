/*
 * Holds the single in-call state for the process and drives the UI from call list events. setUp
 * must run first: it stores the application context and call list and registers for their events.
 * Each event is turned into one InCallState, either by getPotentialStateFromCallList or directly
 * as INCOMING. changeState then launches the screen or notification, tells every
 * InCallStateListener, and when the last call ends it finishes the activity and clears the contact
 * cache. InCallActivity reports its life cycle through setActivity and onUiShowing, which update
 * the flags and the status bar notification.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Preconditions;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.HandoverCallerIdPresenter;

import java.util.ArrayList;

/**
 * Turns the call list into the in-call state, tells its listeners, starts InCallActivity for an
 * incoming or outgoing call and finishes it once no call is left.
 */
public class InCallPresenter implements CallList.Listener {

    /** Boolean extra of getInCallIntent: open with the dialpad shown. */
    public static final String EXTRA_SHOW_DIALPAD = "com.ixvolia.android.incallui.SHOW_DIALPAD";

    private static InCallPresenter sInCallPresenter;

    /**
     * Listeners are kept without duplicates and walked over a copy, so one may add or remove
     * listeners from inside its callback.
     */
    private final ArrayList<InCallStateListener> mListeners = new ArrayList<InCallStateListener>();
    private final ArrayList<NotificationListener> mNotificationListeners =
            new ArrayList<NotificationListener>();
    private Context mContext;
    private CallList mCallList;
    private StatusBarNotifier mStatusBarNotifier;
    private InCallActivity mInCallActivity;
    private InCallState mInCallState = InCallState.NO_CALLS;
    /**
     * Set when an activity registers and reset only when all calls end, so it spans the whole run
     * of calls rather than one activity instance.
     */
    private boolean mIsActivityPreviouslyStarted = false;
    /**
     * Follows onResume and onPause, and is also forced false when the activity unregisters.
     */
    private boolean mIsShowingInCallUi = false;

    public enum InCallState {
        NO_CALLS,
        INCOMING,
        OUTGOING,
        INCALL;

        public boolean isIncoming() {
            return this == INCOMING;
        }

        /**
         * True for every state except NO_CALLS.
         */
        public boolean isConnectingOrConnected() {
            return this == INCOMING || this == OUTGOING || this == INCALL;
        }
    }

    public interface InCallStateListener {
        void onStateChange(InCallState state, CallList callList);
    }

    public interface NotificationListener {
        /**
         * Removes every in-call notification, e.g. when a hang-up finds no call.
         */
        void clearInCallNotification(Context backupContext);

        void notifyCallDisconnected(Call call);
    }

    public static synchronized InCallPresenter getInstance() {
        if (sInCallPresenter == null) {
            sInCallPresenter = new InCallPresenter();
        }
        return sInCallPresenter;
    }

    private InCallPresenter() {
    }

    /**
     * Called once by the telephony side before the first call reaches the call list.
     */
    public void setUp(Context context, CallList callList) {
        // Only the application context is stored, so the singleton holds no activity.
        Preconditions.checkNotNull(context);
        mContext = context.getApplicationContext();
        mCallList = callList;
        mCallList.addListener(this);
        // The handover caller-id presenter receives the same call list events as this presenter.
        mCallList.addListener(HandoverCallerIdPresenter.getInstance(mContext));
        // Attached here so a notifier exists before the first changeState, which repeats the check
        // on every transition.
        attachStatusBarNotifier();
    }

    public Context getContext() {
        return mContext;
    }

    public CallList getCallList() {
        return mCallList;
    }

    public InCallState getInCallState() {
        return mInCallState;
    }

    /**
     * InCallActivity registers itself when created and passes null when destroyed.
     */
    public void setActivity(InCallActivity inCallActivity) {
        mInCallActivity = inCallActivity;
        if (inCallActivity != null) {
            mIsActivityPreviouslyStarted = true;
        } else {
            mIsShowingInCallUi = false;
        }
    }

    /**
     * InCallActivity reports here whether it is in the foreground (onResume / onPause).
     */
    public void onUiShowing(boolean showing) {
        mIsShowingInCallUi = showing;
        if (mStatusBarNotifier != null && mCallList != null) {
            // Refreshed on each foreground change with the current state and call list; skipped
            // before setUp has run.
            mStatusBarNotifier.updateNotification(mInCallState, mCallList);
        }
    }

    public boolean isShowingInCallUi() {
        return mIsShowingInCallUi;
    }

    /**
     * Whether InCallActivity was started during the current calls.
     */
    public boolean isActivityPreviouslyStarted() {
        return mIsActivityPreviouslyStarted;
    }

    public void addListener(InCallStateListener listener) {
        Preconditions.checkNotNull(listener);
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(InCallStateListener listener) {
        mListeners.remove(listener);
    }

    public void addNotificationListener(NotificationListener listener) {
        Preconditions.checkNotNull(listener);
        if (!mNotificationListeners.contains(listener)) {
            mNotificationListeners.add(listener);
        }
    }

    public void removeNotificationListener(NotificationListener listener) {
        mNotificationListeners.remove(listener);
    }

    @Override
    public void onIncomingCall(Call call) {
        Log.i(this, "onIncomingCall: " + call);
        changeState(InCallState.INCOMING, true);
    }

    @Override
    public void onCallListChange(CallList callList) {
        // A general change is reduced to the highest-priority state. An INCOMING result here
        // launches the UI only if the previous state was not already INCOMING.
        changeState(getPotentialStateFromCallList(callList), false);
    }

    @Override
    public void onDisconnect(Call call) {
        Log.i(this, "onDisconnect: " + call);
        // Each notification listener hears of the dropped call before the state is recomputed,
        // which may end in NO_CALLS and finish the activity.
        for (NotificationListener listener : new ArrayList<NotificationListener>(mNotificationListeners)) {
            listener.notifyCallDisconnected(call);
        }
        changeState(getPotentialStateFromCallList(mCallList), false);
    }

    /**
     * Hangs up the call the ongoing-call notification stands for; without one, the stale
     * notification is removed.
     */
    public void hangUpOngoingCall(Context context) {
        Call call = null;
        if (mCallList != null) {
            // An outgoing call is chosen over the active or held one. A ringing call is not
            // considered, so it is never hung up here.
            call = mCallList.getOutgoingCall();
            if (call == null) {
                call = mCallList.getActiveOrBackgroundCall();
            }
        }
        if (call != null) {
            CallCommandClient.getInstance().disconnectCall(call.getCallId());
        } else {
            Log.w(this, "hangUpOngoingCall: no call to hang up");
            for (NotificationListener listener : new ArrayList<NotificationListener>(mNotificationListeners)) {
                listener.clearInCallNotification(context);
            }
        }
    }

    public Intent getInCallIntent(boolean showDialpad) {
        final Intent intent = new Intent(Intent.ACTION_MAIN, null);
        // NEW_TASK is required because the intent is started from the application context. The
        // other flags keep the screen out of recents and mark the launch as not user-initiated.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.setClass(mContext, InCallActivity.class);
        if (showDialpad) {
            intent.putExtra(EXTRA_SHOW_DIALPAD, true);
        }
        return intent;
    }

    private InCallState getPotentialStateFromCallList(CallList callList) {
        // Priority is ringing, then dialing, then any remaining call. A ringing call while another
        // is active gives INCOMING, and a single held call alone gives INCALL.
        if (callList.getIncomingCall() != null) {
            return InCallState.INCOMING;
        } else if (callList.getOutgoingCall() != null) {
            return InCallState.OUTGOING;
        } else if (callList.getNumberOfCalls() > 0) {
            return InCallState.INCALL;
        }
        return InCallState.NO_CALLS;
    }

    /**
     * newIncomingCall: a call has just started ringing, so its UI is brought up even over
     * another ringing one.
     */
    private void changeState(InCallState newState, boolean newIncomingCall) {
        final InCallState oldState = mInCallState;
        Log.i(this, "Phone switching state: " + oldState + " -> " + newState);
        // Re-attached before anything else, so mStatusBarNotifier is the current instance when the
        // launch step below uses it.
        attachStatusBarNotifier();
        mInCallState = newState;

        // Re-entering INCOMING from onCallListChange does not launch again; only a fresh ring
        // (newIncomingCall) or a change into INCOMING does.
        if (newState == InCallState.INCOMING && (newIncomingCall || oldState != InCallState.INCOMING)) {
            // Starts the activity and posts the full-screen incoming-call notification.
            mStatusBarNotifier.updateNotificationAndLaunchIncomingCallUi(newState, mCallList);
        } else if (newState == InCallState.OUTGOING && (mInCallActivity == null || oldState != InCallState.OUTGOING)) {
            // Dialing starts the activity when none is registered or when the state has just
            // become OUTGOING, so a dial with the screen closed still brings it up.
            mContext.startActivity(getInCallIntent(false));
        }

        // Listeners run after the launch step and see the new state; the copy lets them unregister
        // during the callback.
        for (InCallStateListener listener : new ArrayList<InCallStateListener>(mListeners)) {
            listener.onStateChange(newState, mCallList);
        }

        // Cleanup runs once, on the transition into NO_CALLS, and not on repeated NO_CALLS events.
        if (newState == InCallState.NO_CALLS && oldState != InCallState.NO_CALLS) {
            if (mInCallActivity != null) {
                mInCallActivity.finish();
            }
            mIsActivityPreviouslyStarted = false;
            // Cached contacts are dropped, so numbers are looked up afresh for the next calls.
            ContactInfoCache.getInstance(mContext).clearCache();
        }
    }

    /**
     * A Samsung notifier drops its singleton once its calls end, so the current instance is taken
     * and set up whenever it has changed.
     */
    private void attachStatusBarNotifier() {
        final StatusBarNotifier notifier = StatusBarNotifier.getInstance();
        // When the instance is unchanged there is nothing to do, so this check is cheap enough to
        // run on every state change.
        if (notifier == mStatusBarNotifier) {
            return;
        }
        if (mStatusBarNotifier != null) {
            // The old instance is removed from both listener lists before the new one is set up.
            removeListener(mStatusBarNotifier);
            removeNotificationListener(mStatusBarNotifier);
        }
        // The context and contact cache are handed over before init(), and the notifier is
        // registered only after it is set up.
        notifier.setContext(mContext);
        notifier.setcontactInfoCache(ContactInfoCache.getInstance(mContext));
        notifier.init();
        addListener(notifier);
        mStatusBarNotifier = notifier;
    }
}
