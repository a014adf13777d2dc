/*
 * Forwards the in-call UI's commands (answer, reject, hang up, separate, hold, merge, swap, add
 * call, mute, audio mode, DTMF, handout and UI mode) to the telephony side's ICallCommandService,
 * through one process-wide instance. Each command first checks through isServiceMissing that
 * setService has supplied a service; without one the command is logged as an error and dropped,
 * and the mute query returns false. The service can be replaced or set to null at any time through
 * setService.
 */
package com.ixvolia.android.incallui;

import android.os.RemoteException;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.services.telephony.common.ICallCommandService;

/**
 * Hands the UI's commands to the command service of the telephony side.
 */
public class CallCommandClient {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CallCommandClient sInstance;

    /**
     * Null until setService is called; every command checks it before use.
     */
    private ICallCommandService mCommandService;

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized CallCommandClient getInstance() {
        if (sInstance == null) {
            sInstance = new CallCommandClient();
        }
        return sInstance;
    }

    private CallCommandClient() {
    }

    /**
     * Passing null turns later commands into no-ops that log an error.
     */
    public void setService(ICallCommandService service) {
        mCommandService = service;
    }

    public void answerCall(int callId) {
        Log.i(this, "answerCall: " + callId);
        if (isServiceMissing("answerCall")) {
            return;
        }
        mCommandService.answerCall(callId);
    }

    /**
     * Passes the whole Call rather than its id, together with the reject-with-message flag and the
     * message text.
     */
    public void rejectCall(Call call, boolean rejectWithMessage, String message) {
        Log.i(this, "rejectCall: " + call + " withMessage: " + rejectWithMessage);
        if (isServiceMissing("rejectCall")) {
            return;
        }
        mCommandService.rejectCall(call, rejectWithMessage, message);
    }

    public void disconnectCall(int callId) {
        Log.i(this, "disconnectCall: " + callId);
        if (isServiceMissing("disconnectCall")) {
            return;
        }
        mCommandService.disconnectCall(callId);
    }

    public void separateCall(int callId) {
        Log.i(this, "separateCall: " + callId);
        if (isServiceMissing("separateCall")) {
            return;
        }
        mCommandService.separateCall(callId);
    }

    public void hold(int callId, boolean onHold) {
        Log.i(this, "hold call(" + onHold + "): " + callId);
        if (isServiceMissing("hold")) {
            return;
        }
        mCommandService.hold(callId, onHold);
    }

    public void merge() {
        Log.i(this, "merge");
        if (isServiceMissing("merge")) {
            return;
        }
        mCommandService.merge();
    }

    public void swap() {
        Log.i(this, "swap");
        if (isServiceMissing("swap")) {
            return;
        }
        mCommandService.swap();
    }

    public void addCall() {
        Log.i(this, "addCall");
        if (isServiceMissing("addCall")) {
            return;
        }
        mCommandService.addCall();
    }

    public void mute(boolean onOff) {
        Log.i(this, "mute: " + onOff);
        if (isServiceMissing("mute")) {
            return;
        }
        mCommandService.mute(onOff);
    }

    public void setAudioMode(int mode) {
        Log.i(this, "setAudioMode: " + mode);
        if (isServiceMissing("setAudioMode")) {
            return;
        }
        mCommandService.setAudioMode(mode);
    }

    public void playDtmfTone(char digit, boolean timedShortTone) {
        Log.v(this, "playDtmfTone: " + digit);
        if (isServiceMissing("playDtmfTone")) {
            return;
        }
        mCommandService.playDtmfTone(digit, timedShortTone);
    }

    public void stopDtmfTone() {
        Log.v(this, "stopDtmfTone");
        if (isServiceMissing("stopDtmfTone")) {
            return;
        }
        mCommandService.stopDtmfTone();
    }

    public void handoutCall(int callId) {
        Log.i(this, "handoutCall: " + callId);
        if (isServiceMissing("handoutCall")) {
            return;
        }
        // A RemoteException is logged and swallowed, so the caller gets no sign that the handout
        // failed.
        try {
            mCommandService.handoutCall(callId);
        } catch (RemoteException e) {
            Log.e(this, "Error on handoutCall.", e);
        }
    }

    /**
     * The mute state of the foreground call's session; false without a service.
     */
    public boolean getMuteStateForCurrentCallSession() {
        // A missing service and a remote failure both read as not muted.
        if (isServiceMissing("getMuteStateForCurrentCallSession")) {
            return false;
        }
        try {
            return mCommandService.getMuteStateForCurrentCallSession();
        } catch (RemoteException e) {
            Log.e(this, "Error on getMuteStateForCurrentCallSession.", e);
            return false;
        }
    }

    public void updateUIMode(boolean isDefaultMode) {
        Log.i(this, "updateUIMode: " + isDefaultMode);
        if (isServiceMissing("updateUIMode")) {
            return;
        }
        try {
            // As with handoutCall, a remote failure is only logged.
            mCommandService.updateUIMode(isDefaultMode);
        } catch (RemoteException e) {
            Log.e(this, "Error on updateUIMode.", e);
        }
    }

    /**
     * Logs the name of the dropped command so each dropped command can be traced.
     */
    private boolean isServiceMissing(String command) {
        if (mCommandService == null) {
            Log.e(this, "Cannot " + command + "; CallCommandService == null");
            return true;
        }
        return false;
    }
}
