/*
 * Keeps the in-memory list of Wi-Fi calls and moves each call through its states, capabilities and
 * foreground or background focus as telephony events and user actions arrive. Public entry points
 * such as createOutgoingCall, createIncomingCall, createConnectedCall, createConferenceCall and
 * disconnectCall record or look up a Call and then post a message. handleMessage applies the
 * change on the Handler's thread, drives the AVChat session calls (hold, accept, reject, hang up)
 * and reports the new list to registered listeners. Calls leave the list through a chain of
 * delayed messages (disconnect, then idle), so a call that has ended stays visible for a few
 * seconds before it is deleted.
 */
package com.sellalor.wificall.incallui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.sellalor.wificall.R;
import com.sellalor.wificall.audio.manager.AudioRoutingManager;
import com.sellalor.wificall.ui.SmartChatApplication;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigurationPullOnVersion;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.media.NgnMediaType;
import com.selnevan.ello.ngn.sip.NgnAVSession;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ui.util.AVChat;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.HandOverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extends Handler so that state changes queued through sendMessage run one at a time, in queue
 * order, on the looper this object was created on; the create and disconnect entry points only
 * append or mark a call and leave the rest to handleMessage.
 */
public class CallModeler extends Handler {

    private static final String TAG = "SmartChat:CallModeler";
    /**
     * MAX_CALLS is both the child count that marks a conference as full and the initial capacity
     * of mConfCallMap; MAX_SINGLE_CALLS sizes mCallMap, leaving room for two calls plus the
     * conference call that mergeCalls adds.
     */
    public final static int MAX_CALLS = 2;
    public final static int MAX_SINGLE_CALLS = 3;
    private static final int CALL_ID_START_VALUE = 1;
    /**
     * Message codes for Message.what; most cases read the call id from arg1, while
     * MSG_SET_AUDIO_MODE reads the mode from arg2.
     */
    public final static int MSG_NEW_OUTGOING_CALL = 1;
    public final static int MSG_MO_CALL_CONNECTED = 2;
    public final static int MSG_NEW_INCOMING_CALL = 3;
    public final static int MSG_DISCONNECT_CALL = 4;
    public final static int MSG_ANSWER_CALL = 10;
    public final static int MSG_REJECT_CALL = 11;
    public final static int MSG_HOLD_CALL = 12;
    public final static int MSG_UNHOLD_CALL = 13;
    public final static int MSG_MUTE = 14;
    public final static int MSG_UNMUTE = 15;
    public final static int MSG_HANGUP = 16;
    public final static int MSG_DISCONNECT = 17;
    public final static int MSG_IDLE = 18;
    public final static int MSG_SET_AUDIO_MODE = 19;
    public final static int MSG_SET_SPEAKER_ON = 20;
    public final static int MSG_SET_SPEAKER_OFF = 21;
    public final static int MSG_PLAY_DTMF = 22;
    public final static int MSG_STOP_DTMF = 23;
    public final static int MSG_SWAP_CALLS = 24;
    public final static int MSG_MERG_CALLS = 25;
    public final static int MSG_HANDOVE_CALL = 26;
    public final static int MSG_3WC_CALL_CONNECTED = 27;
    public final static int MSG_DISCONNECT_CHILD_CALL = 28;

    /**
     * Source of call ids, starting at CALL_ID_START_VALUE; createNewCall advances it with
     * compare-and-set and wraps it back to 1 after Integer.MAX_VALUE.
     */
    private final AtomicInteger mNextCallId = new AtomicInteger(CALL_ID_START_VALUE);
    /**
     * Keyed by call id; SparseArray keeps its keys sorted, so every scan below visits calls in
     * ascending id order and "first" means the lowest matching id. Entries are removed only by
     * MSG_IDLE, MSG_DISCONNECT_CHILD_CALL and removeDisconnectedCall.
     */
    private SparseArray<Call> mCallMap; // Save incall sessions
    /**
     * Read only by hasLiveCall, which checks it alongside mCallMap.
     */
    private SparseArray<Call> mConfCallMap;
    /**
     * Last audio route chosen; MSG_SET_AUDIO_MODE overwrites it, and it falls back to
     * WIRED_OR_EARPIECE when the last call disconnects.
     */
    private int mAudioMode;
    private final ArrayList<Listener> mListeners = new ArrayList<Listener>();
    /**
     * Set by MSG_HANGUP and cleared by MSG_IDLE and MSG_DISCONNECT_CHILD_CALL; MSG_IDLE uses it to
     * decide whether a remaining call in state 7 is shown as state 2.
     */
    private boolean userHangUp = false;
    private ToneGenerator mToneGenerator;
    /**
     * Created by initAudioRoutingManager on the first new incoming or outgoing call and set back
     * to null once no call is left; MSG_MUTE, MSG_UNMUTE and MSG_SET_AUDIO_MODE dereference it.
     */
    private AudioRoutingManager mAudioRoutingManager;
    /**
     * Zero means no handover is pending; MyPhoneStateListener reads it and resets it to zero.
     */
    private int handoverCallId = 0;
    private MyPhoneStateListener mPhoneStateListener = new MyPhoneStateListener();

    /**
     * Listener interface for all the callbacks
     */
    public interface Listener {

        /**
         * Called when the call list has changed.
         *
         * params callList
         */
        void onUpdate(List<Call> callList);

        /**
         * Called when a new Audio mode has been selected, use in icon
         * enablements
         */
        void onAudioModeChange(int audioMode, boolean muted);

        /**
         * Receives the mode mask passed to notifyOnSupportedModesListeners.
         */
        void onSupportedAudioModeChange(int mode);

        void updateBluetoothConnectionStatus(int connectionStatus);

        /**
         * Called when an incoming call starts.
         */
        void onIncoming(Call call);

        /**
         * Called when the disconnecting call state is reached
         *
         * params call
         */
        void onDisconnect(Call call);
    }

    /**
     * Constructor
     */
    public CallModeler() {
        KinLog.i(TAG, "CallModeler");
        mCallMap = new SparseArray<Call>(MAX_SINGLE_CALLS);
        mConfCallMap = new SparseArray<Call>(MAX_CALLS);
        // Calls start on the earpiece until MSG_SET_AUDIO_MODE or the last disconnect changes the
        // mode.
        mAudioMode = AudioMode.EARPIECE;
    }

    /**
     * Returns true if a conference call already holds the maximum number of
     * child calls.
     */
    private boolean isConfCallMaxedout() {
        boolean maxedOut = false;
        // Stops at the first conference call holding at least MAX_CALLS (2) child ids; a
        // conference that mergeCalls built from calls 1 and 2 has children {1, 2}, so the method
        // returns true and the callers turn merge off for the other calls.
        for (int i = 0; i < mCallMap.size(); ++i) {
            Call tempCall = mCallMap.get(mCallMap.keyAt(i));
            if (tempCall.isConferenceCall()) {
                SortedSet<Integer> childIds = tempCall.getChildCallIds();
                // A conference call whose child set is null is treated as not full.
                if (childIds != null && childIds.size() >= MAX_CALLS) {
                    maxedOut = true;
                    KinLog.d(TAG, "Call caps Conference Call maxed out! Conf Call Id = " + tempCall.getCallId());
                    return maxedOut;
                }
            }
        }
        return maxedOut;
    }

    /**
     * handles the callback all the layers
     */
    @Override
    public void handleMessage(Message msg) {
        KinLog.i(TAG, "handleMessage  msg : " + msg.what);
        Call call = null, newCall, existingCall;
        ArrayList<Call> callList = null;
        boolean isSMSOverIPEnabled = false;
        int state = 0;
        int callId = 0;
        long sessionId = 0;

        // Read again on every message, so a change to the handout setting applies from the next
        // event; when it equals AVChat.HANDOUT_MANUAL, the single-call branches pick the other of
        // their two capability values.
        final int hoStatus = NgnEngine.getInstance().getConfigurationService()
                .getInt("HANDOUT_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_HANDOUT_STATUS);

        KinLog.i(TAG, "hoStatus : " + hoStatus);
        switch (msg.what) {
            // Posted by createOutgoingCall only after the call has been appended to mCallMap,
            // which is why the lookup by arg1 finds it.
            case MSG_NEW_OUTGOING_CALL:
                callId = msg.arg1;
                newCall = getCallByCallId(callId);
                newCall.setState(5);
                // Any other tracked call is put on hold through AVChat before the new call takes
                // the foreground; with two calls this is simply the other one.
                existingCall = getOtherCall(callId);
                if (existingCall != null) {
                    KinLog.i(TAG, "MSG_NEW_OUTGOING_CALL  multiple calls");
                    KinLog.i(TAG, "newCall.getCallId() : " + newCall.getCallId() + " existingCall.getCallId() : "
                            + existingCall.getCallId());
                    KinLog.i(TAG, "newCall.getSessionId() : " + newCall.getSessionId() + " existingCall.getSessionId() : "
                            + existingCall.getSessionId());
                    AVChat.holdCall(existingCall.getSessionId(), true);
                    existingCall.setState(7);
                    existingCall.setCapabilities(76);

                    // Merge is switched off when no conference factory URI is configured (null or
                    // empty) or when a conference already holds its maximum number of children.
                    String confUri = getConfFactURI();
                    if (confUri == null || confUri.isEmpty() || isConfCallMaxedout())
                        existingCall.enableMergeCapability(false);

                    newCall.setCapabilities(65);
                    newCall.setCallFocusState(1); // Call focus state 1 = foreground
                    existingCall.setCallFocusState(2); // Call focus state 2 = background
                    // addAndUpdateCallList only rewrites entries already in mCallMap; both calls
                    // are there by now.
                    addAndUpdateCallList(existingCall);
                    addAndUpdateCallList(newCall);
                } else {
                    KinLog.i(TAG, "MSG_NEW_OUTGOING_CALL  single call");
                    if (hoStatus == AVChat.HANDOUT_MANUAL) {
                        newCall.setCapabilities(257);
                    } else {
                        newCall.setCapabilities(1);
                    }
                    newCall.setCallFocusState(1);
                    addAndUpdateCallList(newCall);
                }
                // Creates the routing manager only if none exists, so a second call reuses the
                // first call's manager.
                initAudioRoutingManager();
                notifyUpdateListeners(getCallList());
                break;

            // Posted by createConnectedCall once the AV session exists; with two calls both get
            // the same capability value and lose merge under the same condition, whereas on the
            // outgoing path the new call received a different value.
            case MSG_MO_CALL_CONNECTED:
                callId = msg.arg1;
                newCall = getCallByCallId(callId);
                existingCall = getOtherCall(callId);
                if (existingCall != null) {
                    KinLog.i(TAG, "MSG_MO_CALL_CONNECTED  multiple calls");
                    KinLog.i(TAG, "newCall.getCallId() : " + newCall.getCallId() + " existingCall.getCallId() : "
                            + existingCall.getCallId());
                    KinLog.i(TAG, "newCall.getSessionId() : " + newCall.getSessionId() + " existingCall.getSessionId() : "
                            + existingCall.getSessionId());

                    existingCall.setState(7);
                    existingCall.setCapabilities(76);
                    newCall.setCapabilities(76);
                    String confUri = getConfFactURI();

                    if (confUri == null || confUri.isEmpty() || isConfCallMaxedout()) {
                        existingCall.enableMergeCapability(false);
                        newCall.enableMergeCapability(false);
                    }

                    newCall.setCallFocusState(1); // Call focus state 1 = foreground
                    existingCall.setCallFocusState(2); // Call focus state 2 = background
                    addAndUpdateCallList(existingCall);
                    addAndUpdateCallList(newCall);
                } else {
                    KinLog.d(TAG, "MSG_MO_CALL_CONNECTED  single call");
                    if (hoStatus == AVChat.HANDOUT_MANUAL) {
                        newCall.setCapabilities(337);
                    } else {
                        newCall.setCapabilities(81);
                    }
                    newCall.setCallFocusState(1);
                }
                // Both branches set the connected call to state 2 after its capabilities and focus
                // are chosen.
                newCall.setState(2);
                addAndUpdateCallList(newCall);
                notifyUpdateListeners(getCallList());
                break;

            case MSG_NEW_INCOMING_CALL:
                callId = msg.arg1;
                call = getCallByCallId(callId);

                // Respond-via-text is offered only when the SMS-over-IP setting is on and
                // RejectWithTextMessageManager allows it for this call.
                isSMSOverIPEnabled = Engine.getInstance().getConfigurationService()
                        .getBoolean("WIFI_SMS_CONFIG_PREFS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                int respondViaText = 0;

                if (isSMSOverIPEnabled && RejectWithTextMessageManager.allowRespondViaSmsForCall(call)) {
                    respondViaText = 32;
                }
                // With respond-via-text allowed, the capability is 32 | 0x200 = 0x220 (544);
                // otherwise it is 0x200 (512).
                call.setCapabilities(respondViaText | 0x200);
                call.setState(3);
                call.setCallType(1);
                // The ringing call takes focus 1 even while another call exists; the other call
                // keeps its focus until MSG_ANSWER_CALL moves it to the background.
                call.setCallFocusState(1);

                addAndUpdateCallList(call);
                initAudioRoutingManager();
                notifyIncomingCallListeners(call);
                break;

            case MSG_ANSWER_CALL:
                callId = msg.arg1;
                newCall = getCallByCallId(callId);
                existingCall = getOtherCall(callId);
                // A call already in state 9 (set by disconnectCall) counts as absent, so a call
                // that is ending is not put on hold and the answer takes the single-call path.
                if (existingCall != null && existingCall.getState() == 9) {
                    existingCall = null;
                }
                if (existingCall != null) {
                    KinLog.i(TAG, "MSG_ANSWER_CALL  multiple calls");
                    KinLog.i(TAG, "newCall.getCallId() : " + newCall.getCallId() + " existingCall.getCallId() : "
                            + existingCall.getCallId());
                    KinLog.i(TAG, "newCall.getSessionId() : " + newCall.getSessionId() + " existingCall.getSessionId() : "
                            + existingCall.getSessionId());
                    AVChat.holdCall(existingCall.getSessionId(), true);
                    existingCall.setState(7);
                    existingCall.setCapabilities(76);

                    String confUri = getConfFactURI();
                    if (confUri == null || confUri.isEmpty() || isConfCallMaxedout())
                        existingCall.enableMergeCapability(false);

                    existingCall.setCallFocusState(2); // Call focus state 2 = background
                    addAndUpdateCallList(existingCall);
                    newCall.setCapabilities(76);

                    // The same URI and conference-full test is applied again to the answered call
                    // so that both calls agree on merge.
                    if (confUri == null || confUri.isEmpty() || isConfCallMaxedout())
                        newCall.enableMergeCapability(false);

                    newCall.setCallFocusState(1); // Call focus state 1 = foreground
                } else {
                    KinLog.i(TAG, "MSG_ANSWER_CALL  single call");
                    // Only the single-call branch accepts the session through AVChat.
                    AVChat.acceptCall(newCall.getSessionId());
                    if (hoStatus == AVChat.HANDOUT_MANUAL) {
                        newCall.setCapabilities(337);
                    } else {
                        newCall.setCapabilities(81);
                    }
                    newCall.setCallFocusState(1);
                }
                // The map entry is rewritten before the state changes, but both refer to the same
                // Call object, so listeners still see state 2.
                addAndUpdateCallList(newCall);
                newCall.setState(2);
                notifyUpdateListeners(getCallList());
                break;

            case MSG_REJECT_CALL:
                callId = msg.arg1;
                // The call is marked state 1 before the SIP decline, so the list handed to
                // listeners already shows it as ended.
                callList = updateCallState(callId, 1);

                call = getCallByCallId(callId);
                if (call != null) {
                    call.setCallFocusState(0);
                    sessionId = call.getSessionId();
                    // Rejects the session with SIP status 603 and reason "Decline".
                    AVChat.rejectCall(603, "Decline", sessionId);
                }
                existingCall = getOtherCall(callId);
                // Any remaining call is brought back to the foreground, with its capability value
                // chosen by the handout setting.
                if (existingCall != null) {
                    KinLog.i(TAG, "MSG_IDLE  single call");
                    existingCall.setState(existingCall.getState());

                    if (hoStatus == AVChat.HANDOUT_MANUAL) {
                        existingCall.setCapabilities(337);

                    } else {
                        existingCall.setCapabilities(81);
                    }

                    existingCall.setCallFocusState(1); // Call focus state 1 = foreground
                }
                // Ignores null, so a reject with no other call only notifies listeners.
                addAndUpdateCallList(existingCall);
                notifyUpdateListeners(callList);
                break;

            case MSG_HOLD_CALL:
                callId = msg.arg1;

                // State 7 is stored before the session is held, and listeners receive the list
                // returned by updateCallState.
                callList = updateCallState(callId, 7);

                call = getCallByCallId(callId);

                AVChat.holdCall(call.getSessionId(), true);

                notifyUpdateListeners(callList);
                break;

            case MSG_UNHOLD_CALL:
                callId = msg.arg1;
                callList = updateCallState(callId, 2);

                call = getCallByCallId(callId);

                AVChat.holdCall(call.getSessionId(), false);
                notifyUpdateListeners(callList);
                break;

            case MSG_MUTE:
                // Mute and unmute act on the session of the foreground call (focus 1) through the
                // audio routing manager.
                Call activeCall = getCurrentCall(1);
                sessionId = activeCall.getSessionId();
                mAudioRoutingManager.mute(sessionId, true);
                break;

            case MSG_UNMUTE:
                activeCall = getCurrentCall(1);
                sessionId = activeCall.getSessionId();
                mAudioRoutingManager.mute(sessionId, false);
                break;

            case MSG_HANGUP:
                callId = msg.arg1;
                call = getCallByCallId(callId);
                if (call != null) {
                    KinLog.d(TAG, "MSG_HANGUP remote party number:  " + call.isConferenceCall());
                    final long hangUpCallId = call.getSessionId();
                    // A session id of 0 means no session is attached, and the hangup is skipped
                    // entirely.
                    if (hangUpCallId != 0) {

                        Runnable hangupRunnable = new Runnable() {
                            @Override
                            public void run() {
                                AVChat.hangUpCall(hangUpCallId);
                            }
                        };
                        // AVChat.hangUpCall runs on a new thread so the Handler thread is not
                        // blocked while the session ends.
                        new Thread(hangupRunnable).start();
                        userHangUp = true;

                        if (call != null) {
                            // Marking the call state 8 before searching for a held call means
                            // that, if this call was itself in state 7, it is not the one resumed.
                            call.setState(8);
                            call.setDisconnectCause(Call.DisconnectCause.NORMAL);
                        }
                        // The first call in state 7 is resumed at once and AVChat.isMCSUnhold is
                        // set; MSG_IDLE later shows it as state 2 because userHangUp is true.
                        Call currentCall = getFirstHeldCall();
                        if (currentCall != null) {
                            sessionId = currentCall.getSessionId();
                            if (sessionId != 0) {
                                AVChat.holdCall(sessionId, false);
                                AVChat.isMCSUnhold = true;
                            }
                        }
                        notifyUpdateListeners(getCallList());
                        RegistrationRulesUtil.onWiFiCallEnd();
                    }
                }
                break;

            // Reached about 2000 ms after disconnectCall marked the call state 9.
            case MSG_DISCONNECT:
                callId = msg.arg1;
                call = getCallByCallId(callId);
                Call anotherCall = getOtherCall(callId);
                if (call != null) {
                    // When this was the last call, the routing manager is dropped, the mode
                    // returns to WIRED_OR_EARPIECE and listeners are told the audio is not muted;
                    // otherwise the other call takes the foreground.
                    if (anotherCall == null) {
                        mAudioRoutingManager = null;
                        mAudioMode = AudioMode.WIRED_OR_EARPIECE;
                        notifyAudioModeListeners(mAudioMode, false);
                    } else {
                        anotherCall.setCallFocusState(1); // Call focus state 1 = foreground
                        addAndUpdateCallList(anotherCall);
                    }
                    call.setCallFocusState(0);
                    call.setState(9);
                    // A call that ends while it is handed out to cellular was handed over.
                    call.setDisconnectCause(HandOverUtil.isHOTrigger() ? Call.DisconnectCause.HANDOVER
                            : Call.DisconnectCause.NORMAL);
                    addAndUpdateCallList(call);
                    notifyDisconnectCallListeners(call);
                } else if (mCallMap.size() == 0) {
                    mAudioRoutingManager = null;
                }
                // Runs whether or not the call was found, so MSG_IDLE is always scheduled for this
                // id.
                RegistrationRulesUtil.onWiFiCallEnd();
                // A second 2000 ms delay: disconnectCall at t = 0 leads to MSG_DISCONNECT at about
                // 2 s and MSG_IDLE at about 4 s, when the call is finally deleted from mCallMap.
                sendMessageDelayed(obtainMessage(MSG_IDLE, callId, 0), 2000);
                break;

            // Posted by disconnectHeldCalls for each child of a connected conference; listeners
            // were already told about the disconnect there, so this case only sets state 1 and
            // deletes the entry.
            case MSG_DISCONNECT_CHILD_CALL:
                callId = msg.arg1;
                KinLog.d(TAG, "Child call ended for a conference: " + callId);
                state = 1;
                callList = updateCallState(callId, state);
                mCallMap.delete(callId);
                userHangUp = false;
                break;

            case MSG_IDLE:
                callId = msg.arg1;
                state = 1;
                callList = updateCallState(callId, state);
                // The ended call is deleted before getOtherCall runs, so it cannot be picked as
                // the remaining call.
                mCallMap.delete(callId);
                existingCall = getOtherCall(callId);
                if (existingCall != null) {
                    KinLog.i(TAG, "MSG_IDLE  single call sessionId: " + existingCall.getSessionId() + " user hangup status: " + userHangUp);

                    // After a user hangup, MSG_HANGUP has already resumed the held call's session,
                    // so a remaining call still in state 7 is shown as state 2 to match.
                    if (userHangUp
                            && existingCall.getState() == 7) {
                        existingCall.setState(2);
                    } else {
                        existingCall.setState(existingCall.getState());
                    }

                    if (hoStatus == AVChat.HANDOUT_MANUAL) {
                        existingCall.setCapabilities(337);

                    } else {
                        existingCall.setCapabilities(81);
                    }
                    existingCall.setCallFocusState(1); // Call focus state 1 = foreground
                }

                // Starts a configuration pull once no call is tracked.
                if (mCallMap.size() == 0) {
                    KinLog.i(TAG, "No Calls active..");
                    ConfigurationPullOnVersion.getConfigurationPullOnVersionInst().startConfigPull();
                }

                userHangUp = false;
                addAndUpdateCallList(existingCall);
                // With no calls left the list is empty, and notifyUpdateListeners sends nothing,
                // so listeners get no onUpdate for the last idle.
                notifyUpdateListeners(getCallList());
                break;

            case MSG_SET_AUDIO_MODE:
                // The mode comes from arg2, not arg1, so senders must put it there.
                mAudioMode = msg.arg2;
                mAudioRoutingManager.setAudioMode(mAudioMode);
                break;

            case MSG_PLAY_DTMF:
                int dtmfTone = msg.arg1;
                KinLog.i(TAG, "dtmfTone : " + dtmfTone);
                // Plays a local tone file through AudioPlayer; playback begins in
                // mMediaStatusListener.onMediaReady once the media is prepared.
                AudioPlayer.getInstance().prepareMedia(null, mMediaStatusListener, "hz_tone.wav");
                // The DTMF digit goes to the session from AVChat.getSessionId(), not to a call
                // looked up in mCallMap, and is skipped when no NgnAVSession exists for it.
                NgnAVSession mAVSession = NgnAVSession.getSession(AVChat.getSessionId());
                if (mAVSession != null) {
                    KinLog.i(TAG, "sending DTMF");
                    mAVSession.sendDTMF(dtmfTone);
                }
                break;

            case MSG_SWAP_CALLS:
                Call fgCall = getCurrentCall(1);
                Call bgCall = getCurrentCall(2);

                // A swap needs both a foreground (focus 1) and a background (focus 2) call; the
                // states, the AVChat hold flags and the focus of the two calls are exchanged, and
                // listeners are notified even when the swap is skipped.
                if (fgCall != null && bgCall != null) {
                    long fg_sessionid = fgCall.getSessionId();
                    long bg_sessionid = bgCall.getSessionId();

                    fgCall.setState(7);
                    bgCall.setState(2);

                    AVChat.holdCall(fg_sessionid, true);
                    AVChat.holdCall(bg_sessionid, false);

                    fgCall.setCallFocusState(2); // Call focus state 2 = background
                    bgCall.setCallFocusState(1); // Call focus state 1 = foreground
                    addAndUpdateCallList(fgCall);
                    addAndUpdateCallList(bgCall);

                }
                notifyUpdateListeners(getCallList());

                break;

            case MSG_MERG_CALLS:
                // Merging needs exactly two tracked calls; mergeCalls checks the same condition
                // again.
                if (mCallMap.size() == 2) {

                    mergeCalls();
                } else
                    KinLog.d(TAG, "Call count is less than 2");

                break;

            case MSG_HANDOVE_CALL:
                // Starts a handout only when no handover timer is running; otherwise the user is
                // told to wait and nothing else happens.
                if (!HandOverUtil.isHOTimerRunning()) {
                    Toast.makeText(SmartChatApplication.getContext(),
                            SmartChatApplication.getContext().getString(R.string.toast_ho_active), Toast.LENGTH_LONG)
                            .show();
                    handoverCall(msg.arg1);
                } else {
                    Toast.makeText(SmartChatApplication.getContext(),
                            SmartChatApplication.getContext().getString(R.string.toast_ho_waiting), Toast.LENGTH_LONG)
                            .show();
                }
                break;

            // Posted by createConferenceCall once the conference session connects.
            case MSG_3WC_CALL_CONNECTED:
                callId = msg.arg1;

                Call confcall = getCallByCallId(callId);
                if (confcall != null) {
                    confcall.setCapabilities(81);
                    confcall.setState(2);
                    confcall.setCallFocusState(1); // Call focus state 1 = foreground
                    addAndUpdateCallList(confcall);

                    // The child ids are copied into an array first, because disconnectHeldCalls
                    // posts messages that later delete those children from mCallMap.
                    Integer[] mCallerIds = confcall.getChildCallIds().toArray(new Integer[0]);
                    disconnectHeldCalls(mCallerIds); //disconnecting held calls
                }


                notifyUpdateListeners(getCallList());
                break;
            default:
                break;
        }
    }

    /**
     * Passed to AudioPlayer.prepareMedia for the DTMF tone; it starts playback when the media is
     * ready and only logs errors and completion.
     */
    private IMediaStatusListener mMediaStatusListener = new IMediaStatusListener() {

        @Override
        public void onMediaReady() {
            KinLog.d(TAG, "onMediaReady called");
            AudioPlayer.getInstance().startAudio();
        }

        @Override
        public void onMediaError() {
            KinLog.d(TAG, "onMediaError called");
        }

        @Override
        public void onMediaCompleted() {
            KinLog.d(TAG, "onMediaCompleted called");
        }
    };

    /**
     * An unknown id leaves the map unchanged, but the full current list is still returned.
     */
    private ArrayList<Call> updateCallState(int callId, int newState) {
        KinLog.i(TAG, "updateCallState");
        final Call call = getCallByCallId(callId);
        if (call != null) {
            call.setState(newState);
        }
        return getCallList();
    }

    /**
     * Builds a new list on each call, in ascending call-id order; it is empty when no call is
     * tracked.
     */
    private ArrayList<Call> getCallList() {
        KinLog.i(TAG, "getCallList");
        final ArrayList<Call> callList = new ArrayList<Call>(mCallMap.size());
        for (int i = 0; i < mCallMap.size(); ++i) {
            callList.add(mCallMap.get(mCallMap.keyAt(i)));
        }
        KinLog.i(TAG, "callList.size() : " + callList.size());
        return callList;
    }

    public ArrayList<Call> getFullList() {

        return getCallList();
    }

    /**
     * Returns null when the id is not tracked, for example after MSG_IDLE has deleted the call.
     */
    public Call getCallByCallId(final int callId) {
        KinLog.i(TAG, "getCallByCallId : " + "callId : " + callId);
        final Call call = mCallMap.get(callId);
        return call;
    }

    /**
     * Linear scan that returns the first call whose AVChat session id matches, or null if none
     * does.
     */
    public Call getCallBySessionId(long sessionId) {
        KinLog.i(TAG, "getCallBySessionId : " + "sessionId : " + sessionId);
        Call call = null;
        Call tempCall = null;
        for (int i = 0; i < mCallMap.size(); ++i) {
            tempCall = mCallMap.get(mCallMap.keyAt(i));
            if (tempCall.getSessionId() == sessionId) {
                call = tempCall;
                break;
            }
        }
        return call;
    }

    /**
     * Returns the first call whose id differs from the given one, or null if
     * there is none.
     *
     * @param callId
     * @return {@link Call}.
     */
    public Call getOtherCall(int callId) {
        // Visits calls in ascending id order, so after a merge (three entries) it returns the
        // lowest id other than the given one, which may be a child of the conference rather than
        // the conference itself.
        KinLog.i(TAG, "getOtherCall");
        Call call = null;
        Call tempCall = null;
        for (int i = 0; i < mCallMap.size(); ++i) {
            tempCall = mCallMap.get(mCallMap.keyAt(i));
            if (tempCall.getCallId() != callId) {
                call = tempCall;
                break;
            }
        }
        return call;
    }

    /**
     * Null or empty lists are dropped, so listeners never receive an empty update.
     */
    private void notifyUpdateListeners(List<Call> callList) {
        KinLog.i(TAG, "notifyUpdateListeners");
        if (callList != null && callList.size() > 0) {
            for (int i = 0; i < mListeners.size(); ++i) {
                mListeners.get(i).onUpdate(callList);
            }
        }
    }

    /**
     * Fans out to every registered listener on the calling thread, in registration order.
     */
    public void notifyAudioModeListeners(int audioMode, boolean muted) {
        KinLog.i(TAG, "notifyAudioModeListeners");
        for (int i = 0; i < mListeners.size(); ++i) {
            mListeners.get(i).onAudioModeChange(audioMode, muted);
        }
    }

    public void notifyOnSupportedModesListeners(int modeMask) {
        KinLog.i(TAG, "notifyOnSupportedModesListeners");
        for (int i = 0; i < mListeners.size(); ++i) {
            mListeners.get(i).onSupportedAudioModeChange(modeMask);
        }
    }

    private void notifyIncomingCallListeners(final Call call) {
        KinLog.i(TAG, "notifyIncomingCallListeners");
        for (int i = 0; i < mListeners.size(); ++i) {
            mListeners.get(i).onIncoming(call);
        }
    }

    private void notifyDisconnectCallListeners(final Call call) {
        KinLog.i(TAG, "notifyDisconnectCallListeners");
        for (int i = 0; i < mListeners.size(); ++i) {
            mListeners.get(i).onDisconnect(call);
        }
    }

    public void notifyOnBluetoothConnnectedStatus(int connectionStatus) {
        KinLog.i(TAG, "notifyOnBluetoothConnnectedStatus");
        for (int i = 0; i < mListeners.size(); ++i) {
            mListeners.get(i).updateBluetoothConnectionStatus(connectionStatus);
        }
    }

    /**
     * Lazily creates a single ToneGenerator on the DTMF stream at volume 100 and reuses it
     * afterwards.
     */
    private ToneGenerator getToneGenerator() {
        if (mToneGenerator == null) {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
        }
        return mToneGenerator;
    }

    public void addListener(final Listener listener) {
        KinLog.i(TAG, "addListener");
        // Guava's checkNotNull throws NullPointerException for a null listener, and the contains
        // check keeps duplicates out, so each listener is called once per event.
        Preconditions.checkNotNull(listener);
        Preconditions.checkNotNull(mListeners);
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(final Listener listener) {
        KinLog.i(TAG, "removeListener");
        Preconditions.checkNotNull(listener);
        Preconditions.checkNotNull(mListeners);
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    public void createOutgoingCall(String number, long sessionId) {
        KinLog.i(TAG, "createOutgoingCall : number : " + number + " sessionId : " + sessionId);
        // The id is reserved before removeDisconnectedCall runs; the new call is not yet in the
        // map, so only calls that already existed are considered for removal.
        final Call call = createNewCall();
        removeDisconnectedCall();
        call.setNumber(number);
        call.setSessionId(sessionId);
        call.setNumberPresentation(Call.PRESENTATION_ALLOWED);
        call.setState(5);

        if (FeaturesUtil.isIPCallingEnabled()) {
            KinLog.d(TAG, "FeaturesUtil is " + FeaturesUtil.isIPCallingEnabled());
            call.setCallIPStatus(1);
        } else {
            KinLog.d(TAG, "FeaturesUtil is " + FeaturesUtil.isIPCallingEnabled());
            call.setCallIPStatus(0);
        }

        // The call is added to the map before the message is posted, so the MSG_NEW_OUTGOING_CALL
        // handler can find it by id.
        mCallMap.append(call.getCallId(), call);
        KinLog.i(TAG, "call.getCallId() : " + call.getCallId());
        sendMessage(obtainMessage(MSG_NEW_OUTGOING_CALL, call.getCallId(), 0));
    }

    public void createIncomingCall(String number, long sessionId, boolean isCallWaiting) {
        KinLog.i(TAG, "createIncomingCall");
        final Call call = createNewCall();
        removeDisconnectedCall();
        call.setNumber(number);
        call.setSessionId(sessionId);
        call.setNumberPresentation(Call.PRESENTATION_ALLOWED);
        call.setState(3);

        if (FeaturesUtil.isIPCallingEnabled()) {
            KinLog.d(TAG, "FeaturesUtil is " + FeaturesUtil.isIPCallingEnabled());
            call.setCallIPStatus(1);
        } else {
            KinLog.d(TAG, "FeaturesUtil is " + FeaturesUtil.isIPCallingEnabled());
            call.setCallIPStatus(0);
        }

        // The call is added in state 3 before MSG_NEW_INCOMING_CALL sets its capabilities, focus
        // and call type.
        mCallMap.append(call.getCallId(), call);
        sendMessage(obtainMessage(MSG_NEW_INCOMING_CALL, call.getCallId(), 0));
    }

    public void createConnectedCall(String number, long sessionId) {
        KinLog.i(TAG, "createConnectedCall");
        // An unknown session id leaves nothing to update, and when NgnAVSession has no session for
        // the id the method returns before touching any call.
        Call call = getCallBySessionId(sessionId);

        NgnAVSession av = NgnAVSession.getSession(sessionId);
        if (av == null) {
            KinLog.i(TAG, "createConnectedCall failed as av session is null for sessionId = " + sessionId);
            return;
        }

        if (call != null) {
            int callId = call.getCallId();
            call.setConnectTime(System.currentTimeMillis());
            // With a delay of 0 the message still queues behind earlier messages, so
            // MSG_NEW_OUTGOING_CALL for the same call is handled first.
            sendMessageDelayed(obtainMessage(MSG_MO_CALL_CONNECTED, callId, 0), 0);
        }
    }

    public void createConferenceCall(long sessionId) {
        KinLog.i(TAG, " createConferenceCall");

        // The conference call is found by the session id that mergeCalls stored on it.
        Call confcall = getCallBySessionId(sessionId);

        if (confcall != null) {
            int id = confcall.getCallId();
            confcall.setConnectTime(System.currentTimeMillis());
            sendMessageDelayed(obtainMessage(MSG_3WC_CALL_CONNECTED, id, 0), 0);
        } else {
            KinLog.i(TAG, "Didnt find the conference call");
        }
    }

    public void disconnectCall(String number, long sessionId) {
        KinLog.i(TAG, "disconnectCall : number : " + number + " sessionId : " + sessionId);
        boolean showIncallUI = false;

        TelephonyManager mTeleManager =
                (TelephonyManager) SmartChatApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Any telephony state other than CALL_STATE_IDLE counts as an ongoing cellular call.
        boolean iscellularcall = mTeleManager.getCallState() == TelephonyManager.CALL_STATE_IDLE ? false : true;
        final Call call = getCallBySessionId(sessionId);
        if (call != null) {
            KinLog.d(TAG, "disconnectCall : call.getState() : " + call.getState());
            // The in-call screen is brought back only for a call in state 2, 7, 10 or 3; a call
            // that is not found leaves showIncallUI false.
            if (call.getState() == 2 || call.getState() == 7
                    || call.getState() == 10
                    || call.getState() == 3) {
                showIncallUI = true;
            }
            // State 9 is set at once so that MSG_ANSWER_CALL and removeDisconnectedCall treat the
            // call as ending, while the actual cleanup waits for the delayed MSG_DISCONNECT.
            call.setState(9);
            addAndUpdateCallList(call);
            int callId = call.getCallId();
            sendMessageDelayed(obtainMessage(MSG_DISCONNECT, callId, 0), 2000);
        }
        KinLog.i(
                TAG,
                "isCellularcall : "
                        + iscellularcall
                        + "   RejectWithTextMessageManager.rejectWithCustomMessage :"
                        + RejectWithTextMessageManager.rejectWithCustomMessage + " showIncallUI: " + showIncallUI);
        // The activity is started only when no cellular call is active and no
        // reject-with-custom-message is in progress; system dialogs are closed first so the screen
        // is not hidden behind them.
        if (showIncallUI && !iscellularcall && !RejectWithTextMessageManager.rejectWithCustomMessage) {
            Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            SmartChatApplication.getContext().sendBroadcast(intent);
            Intent inCallActivityIntent = new Intent(Intent.ACTION_MAIN, null);
            inCallActivityIntent.putExtra("number", number);
            inCallActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            inCallActivityIntent.setClass(SmartChatApplication.getContext(), InCallActivity.class);
            SmartChatApplication.getContext().startActivity(inCallActivityIntent);

        }
    }

    /*
     * Disconnecting childcalls of conference call when conference call is
     * disconnected.
     */
    private void disconnectHeldCalls(Integer[] mCallerIds) {

        // Each child is marked state 9 with focus 0 and reported to listeners right away; the
        // posted MSG_DISCONNECT_CHILD_CALL then sets it to state 1 and deletes it from mCallMap.
        for (int i = 0; i < mCallerIds.length; i++) {
            KinLog.i(TAG, "disconnectCall : " + "+ callId : " + mCallerIds[i]);

            Call call = getCallByCallId(mCallerIds[i]);
            call.setCallFocusState(0);
            call.setState(9);
            call.setDisconnectCause(Call.DisconnectCause.NORMAL);
            addAndUpdateCallList(call);
            notifyDisconnectCallListeners(call);

            sendMessage(obtainMessage(MSG_DISCONNECT_CHILD_CALL, mCallerIds[i], 0));
        }
    }


    /**
     * @return {@code true} if an active call exists, else {@code false}.
     */
    public boolean hasActiveFgCall() {
        KinLog.i(TAG, "hasActiveFgCall");
        // True when any tracked call is in state 2.
        return getFirstActiveCall() != null;
    }

    /**
     * @return Call. The call or null if no dialling call exists.
     */
    private Call getDiallingCall() {
        KinLog.i(TAG, "getDiallingCall");
        // Returns the lowest-id call in state 5, the state that createOutgoingCall assigns.
        Call call = null;
        Call tempCall = null;
        for (int i = 0; i < mCallMap.size(); ++i) {
            tempCall = mCallMap.get(mCallMap.keyAt(i));
            if (tempCall.getState() == 5) {
                call = tempCall;
                break;
            }
        }
        return call;
    }

    /**
     * @return Call. The call or null if no ringing call exists.
     */
    private Call getIncomingCall() {
        KinLog.i(TAG, "getIncomingCall");
        // Returns the lowest-id call in state 3, the state that createIncomingCall and
        // MSG_NEW_INCOMING_CALL assign.
        Call call = null;
        Call tempCall = null;
        for (int i = 0; i < mCallMap.size(); ++i) {
            tempCall = mCallMap.get(mCallMap.keyAt(i));
            if (tempCall.getState() == 3) {
                call = tempCall;
                break;
            }
        }
        return call;
    }

    /**
     * @return Call. The first active call or null if none exists.
     */
    private Call getFirstActiveCall() {
        KinLog.i(TAG, "getFirstActiveCall");
        // Returns the lowest-id call in state 2, the state that the connect, answer and unhold
        // paths assign.
        Call call = null;
        Call tempCall = null;
        for (int i = 0; i < mCallMap.size(); ++i) {
            tempCall = mCallMap.get(mCallMap.keyAt(i));
            if (tempCall.getState() == 2) {
                call = tempCall;
                break;
            }
        }
        return call;
    }

    /**
     * Returns {code true} if there is a background call else {@code false}.
     *
     * @return {code true} if there is a background call else {@code false}.
     */
    public boolean hasActiveBgCall() {
        KinLog.i(TAG, "hasActiveBgCall");
        // True when any tracked call is in state 7, the state that the hold paths assign.
        return getFirstHeldCall() != null;
    }

    /**
     * @return Call. The first held call or null if none exists.
     */
    private Call getFirstHeldCall() {
        KinLog.i(TAG, "getFirstHeldCall");
        Call call = null;
        Call tempCall = null;
        for (int i = 0; i < mCallMap.size(); ++i) {
            tempCall = mCallMap.get(mCallMap.keyAt(i));
            if (tempCall.getState() == 7) {
                call = tempCall;
                break;
            }
        }
        return call;
    }

    /**
     * Returns whichever call in state 7 or state 2 has the lowest id; handoverCall uses it to
     * choose the remote party.
     */
    private Call getFirstCall() {
        KinLog.i(TAG, "getFirstCall");
        Call call = null;
        Call tempCall = null;
        for (int i = 0; i < mCallMap.size(); ++i) {
            tempCall = mCallMap.get(mCallMap.keyAt(i));
            if (tempCall.getState() == 7 || tempCall.getState() == 2) {
                call = tempCall;
                break;
            }
        }
        return call;
    }

    /**
     * Falls back to an empty string when the setting is absent; callers treat null or empty as
     * meaning no conference is possible and disable merge.
     */
    private String getConfFactURI() {
        return NgnEngine.getInstance().getConfigurationService().getString(
                "WIFI_CALLING_CONFERENCE_FACT_URI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "");
    }


    private void mergeCalls() {
        KinLog.i(TAG, "mergeCalls");
        if (mCallMap.size() == 2) {
            // The conference call gets a new id before the children are collected; e.g. calls 1
            // and 2 produce conference call 3.
            Call confcall = createNewCall();

            String conf_fact_uri = getConfFactURI();
            KinLog.i(TAG, "NgnConfigurationEntry.DEFAULT_WIFI_CALLING_CONFERENCE_FACT_URI" +
                    NgnConfigurationEntry.DEFAULT_WIFI_CALLING_CONFERENCE_FACT_URI);

            Call tmpCall = null;
            // Dials the conference factory URI through AVChat; the returned session id is what
            // createConferenceCall later uses to find this call.
            long sessionId = AVChat.makeCall(conf_fact_uri, NgnMediaType.Audio, 2, false);
            confcall.setState(2);
            confcall.setCallFocusState(1);

            // The loop runs before the conference call is appended, so the conference is never
            // listed as its own child; each existing call moves to state 10.
            for (int i = 0; i < mCallMap.size(); ++i) {
                tmpCall = mCallMap.get(mCallMap.keyAt(i));
                tmpCall.setState(10);
                confcall.addChildId(tmpCall.getCallId());
            }
            confcall.setSessionId(sessionId);

            // The map now holds three entries, the capacity set through MAX_SINGLE_CALLS.
            mCallMap.append(confcall.getCallId(), confcall);
            notifyUpdateListeners(getCallList());
        }
    }


    public boolean hasLiveCall() {
        // Checks both maps; a call counts as live in states 2, 4, 10, 5, 6, 3, 7 or 8, but not in
        // state 1 (reject, idle) or 9 (disconnecting).
        return hasLiveCallInternal(mCallMap) || hasLiveCallInternal(mConfCallMap);
    }

    private boolean hasLiveCallInternal(SparseArray<Call> map) {
        for (int i = 0; i < map.size(); ++i) {
            Call call = map.get(map.keyAt(i));
            int state = call.getState();
            if (state == 2
                    || state == 4
                    || state == 10
                    || state == 5
                    || state == 6
                    || state == 3
                    || state == 7
                    || state == 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new call for which a sessionId does not exist yet
     *
     * @return {@link Call}.
     */
    private Call createNewCall() {
        // Retries until compare-and-set succeeds: with the counter at 1 the new call gets id 1 and
        // the counter becomes 2; at Integer.MAX_VALUE the call gets that id and the counter wraps
        // to 1.
        KinLog.i(TAG, "createNewCall");
        int callId;
        int callIdVal;
        do {
            callId = mNextCallId.get();
            callIdVal = (callId == Integer.MAX_VALUE) ? CALL_ID_START_VALUE : callId + 1;
        } while (!mNextCallId.compareAndSet(callId, callIdVal));

        return new Call(callId);
    }

    public void handoverCall(int callId) {
        KinLog.i(TAG, "handoverCall");
        // The call to hand out is chosen by getFirstCall rather than by the given id; without a
        // call in state 7 or 2 the method only logs.
        final Call fgCall = getFirstCall();
        if (fgCall == null) {
            KinLog.i(TAG, "Call is not in connected state");
        } else {
            final String remoteParty = fgCall.getNumber();
            KinLog.i(TAG, "handoverCall remoteParty: " + remoteParty);
            final String stn = HandOverUtil.prepHandoverCall();
            // The handout starts only when HandOverUtil.prepHandoverCall returns a non-null
            // string, which is passed on together with the remote number.
            if (stn != null) {
                HandOverUtil.startHandout(remoteParty, stn);
            }
        }
    }

    /**
     * Audio routing related
     */
    public boolean getMuteStateForSession() {
        NgnAVSession avsession = getNgnAvSession();
        // Reports false when there is no foreground call or no AV session for its id.
        boolean ismute = false;
        if (avsession != null) {
            ismute = avsession.isMicrophoneMute();
            KinLog.d(TAG, "getMuteStateForSession ismute: " + ismute + " avsession : " + avsession + " activeCallId: " + getCurrentCall(1).getSessionId());
        }
        return ismute;
    }


    private NgnAVSession getNgnAvSession() {
        // The session id stays -1 when no call has focus 1, and then no session lookup is done and
        // null is returned.
        Call activeCall = getCurrentCall(1);
        long activeCallId = -1;
        NgnAVSession avsession = null;
        if (activeCall != null) {
            activeCallId = activeCall.getSessionId();
            avsession = NgnAVSession.getSession(activeCallId);
            KinLog.d(TAG, "getNgnAvSession sessionId: " + activeCallId + " avsession : " + avsession);
        }
        return avsession;
    }


    /**
     * Returns the lowest-id call with the given focus; the existing comments give 1 as foreground
     * and 2 as background, and ended calls are set to 0.
     */
    public Call getCurrentCall(int callFocusState) {
        KinLog.i(TAG, "getCurrentForeGroundCall");
        Call call = null;
        Call tempCall = null;
        for (int i = 0; i < mCallMap.size(); ++i) {
            tempCall = mCallMap.get(mCallMap.keyAt(i));
            if (tempCall.getCallFocusState() == callFocusState) {
                call = tempCall;
                KinLog.d(TAG, "getCurrentCall callId: " + call.getCallId() + " callFocusstate: " + callFocusState);
                break;
            }
        }
        return call;
    }

    /**
     * Only rewrites an entry that already exists, putting the same object back under the same key;
     * null calls and calls not in the map are ignored, so new calls enter mCallMap only through
     * append in the create methods and mergeCalls.
     */
    private void addAndUpdateCallList(Call call) {
        if (call != null) {
            // Updating the calllist
            Call tmpCall = mCallMap.get(call.getCallId());
            if (tmpCall != null) {
                mCallMap.remove(call.getCallId());
                mCallMap.append(call.getCallId(), call);
            }
        }
    }

    /**
     * The manager receives this CallModeler and is kept until the last call disconnects.
     */
    private void initAudioRoutingManager() {
        KinLog.d(TAG, "initAudioRoutingManager called...");
        if (mAudioRoutingManager == null)
            mAudioRoutingManager = new AudioRoutingManager(NgnApplication.getContext(), CallModeler.this);
    }

    /**
     * Does nothing but log an error when no routing manager exists, for example before the first
     * call or after the last one.
     */
    public void setUIMode(boolean isDefaultMode) {

        if (mAudioRoutingManager != null)
            mAudioRoutingManager.setUIMode(isDefaultMode);
        else
            KinLog.e(TAG, "mAudioRoutingManager is null");
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only reacts when the incoming number is empty; on OFFHOOK with a pending handover
            // id, MSG_IDLE is posted at the front of the queue so the handed-out call is removed
            // before other queued messages, and the id is reset to 0 in either case.
            if (TextUtils.isEmpty(incomingNumber)) {
                KinLog.i(TAG, "onCallStateChanged");
                if (state == TelephonyManager.CALL_STATE_OFFHOOK && handoverCallId > 0) {
                    Call call = getCallByCallId(handoverCallId);
                    if (call == null) {
                        handoverCallId = 0;
                    } else {
                        KinLog.i(TAG, "Trigger Idle");
                        sendMessageAtFrontOfQueue(obtainMessage(MSG_IDLE, handoverCallId, 0));
                        handoverCallId = 0;
                    }
                }
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            serviceState.getState();
        }
    }


    /**
     * Acts only when exactly one call is tracked and it is in state 9; deleting it early keeps a
     * new call from treating a call whose delayed MSG_IDLE is still pending as the other call,
     * which would otherwise be held or shown. With two calls nothing is removed.
     */
    private void removeDisconnectedCall() {
        ArrayList<Call> callList = getCallList();
        if (callList.size() == 1) {
            Call call = callList.get(0);
            if (call.getState() == 9) {
                KinLog.i(TAG, "remove disconnected call: " + call.getCallId());
                mCallMap.delete(call.getCallId());
            }
        }
    }
}
