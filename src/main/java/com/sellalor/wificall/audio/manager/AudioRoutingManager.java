/*
 * Keeps the in-call audio route (earpiece, speaker, wired headset or Bluetooth) and a bitmask of
 * the routes now available, and reports both to the call model's listeners. Requests come from the
 * UI through setAudioMode and from device events through the Bluetooth, wired-headset and
 * call-model callbacks; most of these paths end in updateAudioModeTo, which recomputes the mask,
 * records the previous mode and notifies. Speaker is switched per call session through AVChat, and
 * Bluetooth through the AudioManager SCO calls. A SCO broadcast receiver retries a connection that
 * fails while still connecting. Listeners are added at construction and removed in cleanUp once
 * the last call disconnects, after which the helper references are null.
 */
package com.sellalor.wificall.audio.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.sellalor.wificall.incallui.CallModeler;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ui.util.AVChat;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements three listener interfaces; init registers this instance with each source and cleanUp
 * removes it from all three.
 */
public class AudioRoutingManager implements BluetoothHeadsetProfileManager.BluetoothIndicatorListener,
                                            WiredHeadsetManager.WiredHeadsetListener, CallModeler.Listener {
    private static String TAG = "SmartChat:AudioRoutingManager";
    /**
     * Current route as an AudioMode value; 0 means no route has been chosen yet, which
     * onBluetoothIndicationChange tests to catch events that arrive before the call is up.
     */
    private int mAudioMode = 0;
    /**
     * Changed only when updateAudioModeTo moves to a different mode; setAudioMode reads it to
     * return from speaker to Bluetooth.
     */
    private int mPreviousMode = 0;
    /**
     * Bitmask of AudioMode flags, earpiece only until the first updateAudioModeTo; compared with a
     * fresh calculateSupportedModes to decide whether listeners need a notification.
     */
    private int mSupportedModes = AudioMode.EARPIECE;

    private BluetoothHeadsetProfileManager mBluetoothManager;
    private WiredHeadsetManager mWiredHeadsetManager;
    private AudioManager mAudioManager;
    private CallModeler mCallModeler;
    private Context mContext;

    /**
     * Status codes passed to notifyOnBluetoothConnnectedStatus so the UI can react when Bluetooth
     * cannot be used or its connection changes.
     */
    private static final int BLUETOOTH_OFF = 1001;
    private static final int BLUETOOTH_ON_BUT_NOT_PAIRED = 1002;
    private static final int BLUETOOTH_DEVICE_CONNECTION_STATE_CHANGED = 1003;
    /**
     * When true, setAudioMode does not restore Bluetooth after leaving speaker, and
     * notifyUIToDismissSettingsScreen sends nothing.
     */
    private boolean mIsDefaultUIMode = false;

    /**
     * mCallModeler must be assigned before init runs, because init calls addListener on it; the
     * SCO receiver registered here is unregistered in cleanUp.
     */
    public AudioRoutingManager(Context ctx, CallModeler callModeler) {
        mContext = ctx;
        mBluetoothManager = new BluetoothHeadsetProfileManager(ctx, callModeler);
        IntentFilter filter = new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        ctx.registerReceiver(mScoAudioStateReceiver, filter);

        mWiredHeadsetManager = new WiredHeadsetManager(ctx);
        mAudioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        mCallModeler = callModeler;
        init();
    }

    public void setUIMode(boolean mode) {
        mIsDefaultUIMode = mode;
    }
    /**
     * API called from in call UI when a different mode is desired.
     * @param newMode
     */
    public void setAudioMode(int newMode) {
        KinLog.d(TAG, "setAudioMode, AudioMode: " + AudioMode.toString(newMode)
                    + " mAudioMode: " + AudioMode.toString(mAudioMode));

        // Stays -1 when there is no current call, and is passed on to the speaker calls as it is.
        long sessionId = getSessionId();
        KinLog.d(TAG, "sessionId: " + sessionId);

        // Same mode requested: listeners are told only if the available routes changed, for
        // example after a headset was unplugged, since updateAudioModeTo then sees a different
        // mask.
        if (newMode == mAudioMode) {
            KinLog.d(TAG, "setAudioMode, no change in audiomode");

            int suppportedMode = calculateSupportedModes();
            if (suppportedMode != mSupportedModes) {
                KinLog.d(TAG, "setAudioMode, change in supported modes");
                updateAudioModeTo(mAudioMode, false);
            }
          return;
        }

        int path = newMode;
        // Resolves WIRED_OR_EARPIECE into a concrete route; other requests pass through unchanged.
        path = selectWiredOrEarpiece(path);

        // Bluetooth goes on to its own checks below, which ask the user to turn it on or pair.
        if (AudioMode.BLUETOOTH != path && 0 == (path & calculateSupportedModes())) {
            // Reached, for example, when WIRED_HEADSET is requested with nothing plugged in: the
            // supported mask holds SPEAKER and EARPIECE (plus BLUETOOTH if connected), the AND
            // gives 0, and nothing changes or is notified.
            KinLog.d(TAG, "setAudioMode, Asking to set to a mode that is unsupported: "
                    + path);
            return;
        }

        if (AudioMode.SPEAKER == path) {
            // SCO is stopped before speaker is turned on, so audio does not stay on the headset.
            turnOnOffBluetooth(false);
            turnOnOffSpeaker(true, sessionId);
        } else if (AudioMode.BLUETOOTH == path) {
            KinLog.d(TAG, "setAudioMode, isBluetoothTurnedOn: " + mBluetoothManager.isBluetoothTurnedOn());
            if (!mBluetoothManager.isBluetoothTurnedOn()) {
                KinLog.d(TAG, "setAudioMode, bluetooth is not turned on. supportedModes: "
                        + AudioMode.toString(calculateSupportedModes()));
                // Returns without changing the mode; the UI gets the BLUETOOTH_OFF code instead.
                mCallModeler.notifyOnBluetoothConnnectedStatus(BLUETOOTH_OFF);
                return;
            }

            KinLog.d(TAG, "setAudioMode, isBluetoothHeadSetConnected: "
                    + mBluetoothManager.isBluetoothHeadSetConnected());
            if (!mBluetoothManager.isBluetoothHeadSetConnected()) {
                KinLog.d(TAG, "setAudioMode, bluetooth headset is not connected."
                            + "supportedModes: " + AudioMode.toString(calculateSupportedModes()));
                // Let the UI handle a bluetooth adapter that is on without a connected headset.
                mCallModeler.notifyOnBluetoothConnnectedStatus(BLUETOOTH_ON_BUT_NOT_PAIRED);
                return;
            }
            // Speaker goes off before SCO starts; if turning Bluetooth on fails, the mode is still
            // recorded as BLUETOOTH below.
            turnOnOffSpeaker(false, sessionId);
            if (!turnOnOffBluetooth(true))
                KinLog.d(TAG, "setAudioMode, could not turnon Bluetooth.");
        } else if ((AudioMode.EARPIECE == path)
                || (AudioMode.WIRED_HEADSET == path)) {
            turnOnOffSpeaker(false, sessionId);
            KinLog.d(TAG, "setAudioMode, mOverridePreviousMode: " + mIsDefaultUIMode
                    + " mPreviousMode: " + mPreviousMode
                    + " mAudioMode: " + mAudioMode);
            // Example: Bluetooth then speaker leaves mPreviousMode BLUETOOTH and mAudioMode
            // SPEAKER; a later earpiece request restarts SCO and reports BLUETOOTH if the headset
            // is still connected, otherwise it reports earpiece.
            if (mPreviousMode == AudioMode.BLUETOOTH
                    && mAudioMode == AudioMode.SPEAKER
                    && !mIsDefaultUIMode) {
                /*
                 * Leaving speaker after it was entered from bluetooth: go back to bluetooth
                 * if the headset is still connected.
                 */
                KinLog.d(TAG, "setAudioMode, isBluetoothHeadSetConnected: " + mBluetoothManager.isBluetoothHeadSetConnected()  );
                 if (mBluetoothManager.isBluetoothHeadSetConnected()) {
                     turnOnOffBluetooth(true);
                     path = AudioMode.BLUETOOTH; //Make sure the UI button gets updated.
                 }
            } else {
                KinLog.d(TAG, "setAudioMode, turnoff bluetooth");
                // Any other earpiece or wired request stops SCO so audio leaves the Bluetooth
                // headset.
                turnOnOffBluetooth(false);
            }
        } else {
            KinLog.d(TAG, "setAudioMode, Error mode is unsupported: " + path);
        }
        // Records the chosen path and notifies listeners if the mode or the supported set changed.
        updateAudioModeTo(path, false);
    }

    /**
     * Mutes through AVChat for the given session; on success, updateAudioModeTo is called with the
     * current mode and isMute true, which forces a notification carrying the mute state read from
     * the call model.
     */
    public void mute(long sessionId, boolean value) {
        KinLog.d(TAG, "mute: " + value + " sessionId: " + sessionId);
        boolean ret = AVChat.setMicrophoneMute(sessionId, value);
        KinLog.d(TAG, "mute/unmute isSuccess: " + ret);
        if (ret){
            updateAudioModeTo(mAudioMode, true);
        }
    }
    @Override
    public void onBluetoothIndicationChange(boolean bluetooth) {
        KinLog.d(TAG, "onBluetoothIndicationChange "
                    + " hasActiveCall: " + hasActiveCall() 
                    + " forceUpdateBluetoothStatus: " + bluetooth
                    + " mAudioMode: " + mAudioMode);
        // Keeps the current mode unless no active call exists and no mode was set yet, or the
        // indication is true; then the route comes from device state. setAudioMode with an
        // unchanged mode only refreshes the supported set.
        int newMode = mAudioMode;

        if ((!hasActiveCall() && mAudioMode == 0) //Case where we get Bluetooth state change before the call is up.
                 || bluetooth) { //Trying to turn on Bluetooth
            newMode = calculateModeFromCurrentState();
        }
        setAudioMode(newMode);
    }

    @Override
    public void onWiredHeadsetConnection(boolean pluggedIn) {
        KinLog.d(TAG, "onWireHeadsetConnection " + pluggedIn);
        Call c = mCallModeler.getCurrentCall(1);
        // Off-hook only when the current call's state equals 2, the same test hasActiveCall uses.
        boolean isOffhook = (c != null 
                && c.getState() == 2 ? true
                : false);
        int newMode= mAudioMode;
        KinLog.d(TAG, "onWiredHeadsetConnection newMode: " + newMode);
        long sessionId = getSessionId();
        // With Bluetooth audio in use the route is kept, but the supported mask is still
        // refreshed, since plugging swaps earpiece and wired headset in it.
        if (mBluetoothManager.getBluetoothIndication() && mBluetoothManager.isBluetoothHeadsetAudioOn()) {
            /*
             * If bluetooth is on, plugging in or out headset should not affect
             * the audio routing.
             */
            updateAudioModeTo(newMode, false);
            return;
        }

        KinLog.d(TAG, "onWiredHeadsetConnection sessionId: " + sessionId);
        KinLog.d(TAG, "onWiredHeadsetConnection isOffhook: " + isOffhook);
        if (isOffhook) {
            KinLog.d(TAG, "onWiredHeadsetConnection pluggedIn: " + pluggedIn);
            if (!pluggedIn) {
                if (sessionId != -1) {
                    // Unplugged: the speaker state the session already has is applied again and
                    // decides between SPEAKER and EARPIECE.
                    boolean speakerOn = AVChat.isSpeakerOn(sessionId);
                    KinLog.d(TAG, "onWiredHeadsetConnection isSpeakerOn: " + speakerOn);
                    turnOnOffSpeaker(speakerOn, sessionId);
                    newMode = speakerOn ? AudioMode.SPEAKER
                            : AudioMode.EARPIECE;
                } else {
                    // Without a session newMode stays mAudioMode, so only the supported set can
                    // change.
                    KinLog.d(TAG, "onWiredHeadsetConnection invalid sessionId while setting mode to earpiece/speaker. Something is wrong here. " + sessionId);
                }
            } else {
                if (sessionId != -1) {
                    // Plugged in: speaker goes off so audio goes to the headset.
                    turnOnOffSpeaker(false, sessionId);
                    newMode = AudioMode.WIRED_HEADSET;
                } else {
                    KinLog.d(TAG, "onWiredHeadsetConnection invalid sessionId while setting mode to wiredheadset. Something is wrong here. " + sessionId);
                }
            }
        } else {
            // No off-hook call: with no Bluetooth indication, speaker off and a headset plugged,
            // this yields WIRED_HEADSET.
            newMode = calculateModeFromCurrentState();
            KinLog.d(TAG, "onWiredHeadsetConnection not of the hook newMode: " + newMode);
        }
        updateAudioModeTo(newMode, false);
    }

    /**
     * Masks the request with the cached mSupportedModes from the last updateAudioModeTo, not with
     * a fresh calculation; a zero result falls back to EARPIECE.
     */
    private int selectWiredOrEarpiece(int path) {
        KinLog.d(TAG, "selectWiredOrEarpiece: " + path);
        if (path == AudioMode.WIRED_OR_EARPIECE) {
            path = AudioMode.WIRED_OR_EARPIECE & mSupportedModes;
            if (path == 0) {
                KinLog.d(TAG, "One of wired headset or earpiece should always be valid.");
                // Fall back to default earpiece.
                path = AudioMode.EARPIECE;
            }
        }
        KinLog.d(TAG, "WiredOrEarpiece: " + path);
        return path;
    }

    /**
     * Returns false only when turn-on is asked with no headset connected; turn-off without a
     * headset does nothing and returns true. Turn-on does nothing more when SCO audio is already
     * connected.
     */
    private boolean turnOnOffBluetooth(boolean turnOn){
        KinLog.d(TAG, "turnOnOffBluetooth: " + turnOn);
        if (!mBluetoothManager.isBluetoothHeadSetConnected()) {
            if (turnOn) {
                KinLog.d(TAG, "Asking to turn on bluetooth, but there is no bluetooth available.");
                return false;
            }
            return true;
        }

        boolean isBluetoothAudioConnected = mBluetoothManager.isBluetoothAudioConnected();
        KinLog.d(TAG, "isBluetoothAudioConnected: " + isBluetoothAudioConnected);

        if (turnOn) {
            KinLog.d(TAG, "turningBluetooth " + turnOn);
            if(!isBluetoothAudioConnected){
                // The audio mode is set to normal before SCO starts, then to MODE_IN_CALL on API
                // levels above 15, or left normal on older ones.
                mAudioManager.setMode(AudioManager.MODE_NORMAL);
                mAudioManager.startBluetoothSco();
                mAudioManager.setBluetoothScoOn(true);
                if (Build.VERSION.SDK_INT > 14 && Build.VERSION.SDK_INT > 15) {
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                } else {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                }
            }
        } else {
            KinLog.d(TAG, "turningBluetooth " + turnOn);
            // Only stop SCO if bluetooth audio was actually connected.
            if (isBluetoothAudioConnected) {
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.stopBluetoothSco();
            }
        }
        return true;
    }

    private void turnOnOffSpeaker(boolean turnOn, long sessionId){
        KinLog.d(TAG, "turnOnOffSpeaker " + turnOn
                        + " sessionId: " + sessionId);

        // Receives -1 from getSessionId when there is no current call.
        AVChat.setSpeakerPhoneOn(turnOn, sessionId);
    }

    /**
     * Called once from the constructor; cleanUp removes the same three listeners.
     */
    private void init(){
        KinLog.d(TAG, "AudioroutingManager initcalled.");
        mBluetoothManager.addBluetoothIndicatorListener(this);
        mWiredHeadsetManager.addWiredHeadsetListener(this);
        mCallModeler.addListener(this);
    }

    private int calculateModeFromCurrentState(){
        KinLog.d(TAG, "calculateModeFromCurrentState called..");
        // Bluetooth first, then speaker of the foreground call, then wired headset, else earpiece.
        int path = AudioMode.EARPIECE;
        Call c = mCallModeler.getCurrentCall(1);
        // Bluetooth indication wins even when the foreground call has speaker on.
        if (mBluetoothManager.getBluetoothIndication()) {
            path = AudioMode.BLUETOOTH;
        } else if (c != null && AVChat.isSpeakerOn(c.getSessionId())) {
            path = AudioMode.SPEAKER;
        } else if (mWiredHeadsetManager.isHeadsetPlugged()){
            path = AudioMode.WIRED_HEADSET;
        }
        KinLog.d(TAG, "mode from current state: " + AudioMode.toString(path));
        return path;
    }

    /**
     * Listeners are told when the supported set changes, the mode changes, or isMute is true.
     * Example: SPEAKER and EARPIECE becoming SPEAKER and WIRED_HEADSET after a plug-in notifies
     * even if the mode stays the same. A mode outside the mask is only logged and still stored.
     */
    private void updateAudioModeTo(int mode, boolean isMute) {
        KinLog.d(TAG, "updateAudioModeTo called.. ");

        int old = mSupportedModes;
        mSupportedModes = calculateSupportedModes();
        KinLog.d(TAG, "oldSupportedModes: " + old + " mSupportedModes: " + mSupportedModes);
        if ((mSupportedModes & mode) == 0) {
            KinLog.d(TAG, "Setting audio mode to an unsupported mode: "+ AudioMode.toString(mode)
                    + ", supported (" + AudioMode.toString(mSupportedModes) + ")");
        }

        boolean doNotify =  old != mSupportedModes;
        KinLog.d(TAG, "SupportedModes, doNotify: " + doNotify);

        KinLog.d(TAG, "mAudioMode: " + mAudioMode + " mode: " + mode + " muteStateChanged: " + isMute);
        if (mAudioMode != mode || isMute) {
            KinLog.d(TAG, "change in audio mode or mute state.");
            doNotify = true;
        }

        // Updated only when the mode changes, so mute and refresh calls with the same mode keep
        // the earlier previous mode.
        if (mAudioMode != mode) mPreviousMode = mAudioMode;
        mAudioMode = mode;

        if (doNotify) {
            KinLog.d(TAG, "Audio mode changing to " + AudioMode.toString(mode));
            KinLog.d(TAG, "notifying Listeners for mode change");
            notifyListeners();
        }
    }
    private int calculateSupportedModes() {
        KinLog.d(TAG, "calculateSupportedModes called.. ");
        // The result always holds SPEAKER, exactly one of WIRED_HEADSET or EARPIECE, and BLUETOOTH
        // only while a headset is connected.
        int supported = AudioMode.SPEAKER; //Speaker is always supported

        //Headsets are mutually exclusive /supported. Pick one that is supported.
        if (mWiredHeadsetManager.isHeadsetPlugged()) {
            supported |= AudioMode.WIRED_HEADSET;
        }else {
            supported |= AudioMode.EARPIECE; //earpiece is always supported unless headset is used
        }

        if (mBluetoothManager.isBluetoothHeadSetConnected()) {
            supported |= AudioMode.BLUETOOTH;
        }
        KinLog.d(TAG, "Supported Modes: " + supported);
        return supported;
    }

    private void notifyListeners() {
        KinLog.d(TAG, "notifyListeners AudioMode: " + AudioMode.toString(mAudioMode));
        KinLog.d(TAG, "notifyListeners Supported AudioMode: " + AudioMode.toString(mSupportedModes));

        // The mute state comes from the call model, not from the isMute flag given to
        // updateAudioModeTo.
        boolean muted = mCallModeler.getMuteStateForSession();
        KinLog.d(TAG, "notifyListeners mute state: " + muted);

        // Supported modes are sent before the audio mode.
        mCallModeler.notifyOnSupportedModesListeners(mSupportedModes);
        mCallModeler.notifyAudioModeListeners(mAudioMode, muted);
    }

    @Override
    public void onDisconnect(Call call) {
        KinLog.d(TAG, "onDisconnect called.");
        // Cleans up only when the full list holds at most one call; the null check skips a second
        // cleanup once cleanUp has cleared the Bluetooth manager.
        if (mBluetoothManager != null && !isInMultiCallSession()) {
            cleanUp();
        }
    }

    /**
     * SCO is stopped while the Bluetooth manager still exists, then each helper is torn down and
     * its listener and receiver removed before the fields are nulled. getSessionId, hasActiveCall
     * and isInMultiCallSession check mCallModeler for null; the other methods use the helpers
     * directly.
     */
    private void cleanUp() {
        KinLog.d(TAG, "AudioRoutingManager cleanup called.");
        mCallModeler.removeListener(this);
        turnOnOffBluetooth(false);

        mBluetoothManager.tearDown();
        mBluetoothManager.removeBluetoothIndicatorListener(this);
        mBluetoothManager.unregisterReceiver();

        mWiredHeadsetManager.removeWiredHeadsetListener(this);
        mWiredHeadsetManager.unregisterReciever();

        mContext.unregisterReceiver(mScoAudioStateReceiver);

        mWiredHeadsetManager = null;
        mBluetoothManager = null;
        mCallModeler = null;
    }

    @Override
    public void onIncoming(Call call) {
        KinLog.d(TAG, "onIncoming called.");
        // Resets the Bluetooth indication to false when a call comes in.
        mBluetoothManager.updateBluetoothIndication(false);
    }

    @Override
    public void onUpdate(List<Call> fullList) {
        KinLog.d(TAG, "onUpdate called. mAudioMode: " + mAudioMode);
        /**
         * Nothing to do here; modes are updated by the other events.
         */
    }

    /**
     * Left empty: mode and supported-mode changes reaching this listener need no action here.
     */
    @Override
    public void onAudioModeChange(int mode, boolean muted) {
    }

    @Override
    public void onSupportedAudioModeChange(int modeMask) {
    }

    @Override
    public void updateBluetoothConnectionStatus(int connectionStatus) {
    }

    private long getSessionId() {
        // Stays -1 when there is no call model or no current call.
        long sessionId = -1;
        if (mCallModeler != null) {
            Call c = mCallModeler.getCurrentCall(1);
            if (c != null) {
                sessionId = c.getSessionId();
            }
        }
        return sessionId;
    }

    /**
     * Checks the callmodeler to see if the foreground call is active.
     * @return true if an active foreground call is present
     */
    private boolean hasActiveCall() {
        KinLog.d(TAG, "hasActiveCall called");
        boolean callPresent = false;
        if (mCallModeler != null) {
            Call call = mCallModeler.getCurrentCall(1);
            if (call != null && call.getState() == 2) {
                KinLog.d(TAG, "has active call.");
                callPresent = true;
            }
        }
        return callPresent;
    }

    /**
     * Checks the callmodeler to see if is in multicall session.
     * @return true if more than one call is present
     */
    private boolean isInMultiCallSession() {
        boolean isInMultiCall = false;
        if (mCallModeler != null) {
            ArrayList<Call> calls = mCallModeler.getFullList();
            if (calls != null && calls.size() > 1) {
                KinLog.d(TAG, "is in multiCall Session.");
                isInMultiCall = true;
            }
        }
        return isInMultiCall;
    }

    /**
     * Field initializers run before the constructor body, so the receiver exists when the
     * constructor registers it.
     */
    private final BroadcastReceiver mScoAudioStateReceiver = new ScoAudioStateReceiver();
    private class ScoAudioStateReceiver extends BroadcastReceiver {
        private static final String TAG = "SmartChat:ScoAudioStateReceiver";
        /**
         * Remembers the previous state so a move from connecting to disconnected or error can be
         * detected.
         */
        private int mScoAudioState = 0;
        private int mPreviousScoAudioState = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            KinLog.d(TAG, "mReceiver, action: " + action);
            if(action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                KinLog.d(TAG, "ACTION_SCO_AUDIO_STATE_UPDATED");
                // Falls back to 0 when the extra is missing.
                mScoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
                KinLog.d(TAG, "new sco audio state: " + mScoAudioState
                        + " previous sco audio state: " + mPreviousScoAudioState);
                // A pending SCO connection dropped or failed: reset SCO and try again.
                if(mPreviousScoAudioState == AudioManager.SCO_AUDIO_STATE_CONNECTING
                        && (mScoAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                            || mScoAudioState == AudioManager.SCO_AUDIO_STATE_ERROR)) {
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.stopBluetoothSco();
                    // Restarts SCO; turnOnOffBluetooth does nothing if no headset is connected or
                    // SCO audio is already connected.
                    turnOnOffBluetooth(true);
                }
                // Saved on each broadcast, so each transition is checked against the state just
                // before it.
                mPreviousScoAudioState = mScoAudioState;
                KinLog.d(TAG, "previous sco audio state after update: "
                        + mPreviousScoAudioState);
            }
        }
    }

    @Override
    public void notifyUIToDismissSettingsScreen() {
        // Outside the default UI mode, tell the UI that the bluetooth device connection state changed
        // so it can dismiss the bluetooth selection dialog.
        if(!mIsDefaultUIMode)
            mCallModeler.notifyOnBluetoothConnnectedStatus(BLUETOOTH_DEVICE_CONNECTION_STATE_CHANGED);
    }
}
