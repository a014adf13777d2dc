/*
 * Implements ICallCommandService by turning in-call UI commands into messages on CallModeler
 * through obtainMessage and sendMessage, with the call id, tone or mode in the first argument and
 * a second value where one is needed. A few commands take other routes: a text reply is handed to
 * RejectWithTextMessageManager before the reject message, addCall goes to PhoneUtils, the separate
 * and post-dial commands only show a toast, and the mute-state query and UI mode call CallModeler
 * directly. setSystemBarNavigationEnabled only logs.
 */
package com.sellalor.wificall.incallui;

import android.content.Context;
import android.os.RemoteException;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.SmartChatApplication;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.android.services.telephony.common.ICallCommandService;
import com.selnevan.ello.activation.dto.KinLog;

/**
 * Call-related commands; most of them are forwarded to CallModeler as messages.
 */
class CallCommandService implements ICallCommandService {

    private static final String TAG = "SmartChat:CallCommandService";

    private final CallModeler mCallModeler;
    /**
     * Used only as the context for toasts.
     */
    private final Context mContext;

    public CallCommandService(Context context, CallModeler callModeler) {
        super();
        mContext = context;
        mCallModeler = callModeler;
    }

    @Override
    public void answerCall(int callId) {
        KinLog.i(TAG, "answerCall");
        // The call id travels in arg1; arg2 is unused and set to 0.
        mCallModeler.sendMessage(mCallModeler.obtainMessage(CallModeler.MSG_ANSWER_CALL, callId, 0));
    }

    @Override
    public void rejectCall(Call call, boolean rejectWithMsg, String message) {
        KinLog.i(TAG, "rejectCall");
        if (call != null) {
            KinLog.d(TAG, "rejectCall()  callId=" + call.getCallId() + "  rejectWithMessage=" + rejectWithMsg
                    + "  message=" + message);
        }
        // The text reply is handed off before the reject command (CallModeler.MSG_REJECT_CALL) is queued.
        if (rejectWithMsg && !call.getNumber().isEmpty()) {
            RejectWithTextMessageManager.rejectCallWithMessage(call.getNumber(), message);
        }
        // The reject message is queued whether or not a text reply was sent, so an empty number
        // still rejects the call.
        mCallModeler.sendMessage(mCallModeler.obtainMessage(CallModeler.MSG_REJECT_CALL, call.getCallId(), 0));
    }

    @Override
    public void disconnectCall(int callId) {
        KinLog.i(TAG, "disconnectCall");
        mCallModeler.sendMessage(mCallModeler.obtainMessage(CallModeler.MSG_HANGUP, callId, 0));
    }

    @Override
    public void separateCall(int callId) {
        KinLog.i(TAG, "separateCall");
        // Sends nothing to CallModeler; it only shows the resource string followed by the id, so
        // callId 3 shows that text with "3" appended.
        String str = SmartChatApplication.getInstance().getResources()
                .getString(R.string.toast_seperate_call_callId);
        Toast.makeText(mContext, str + callId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void hold(int callId, boolean hold) {
        KinLog.i(TAG, "hold() callId : " + callId + "  hold : " + hold);
        // MSG_HOLD_CALL puts the call on hold, MSG_UNHOLD_CALL takes it off hold.
        int command = hold == true ? CallModeler.MSG_HOLD_CALL : CallModeler.MSG_UNHOLD_CALL;
        mCallModeler.sendMessage(mCallModeler.obtainMessage(command, callId, 0));
    }

    @Override
    public void merge() {
        KinLog.i(TAG, "merge()");
        // Merge and swap act on no particular call, so both arguments are 0.
        mCallModeler.sendMessage(mCallModeler.obtainMessage(CallModeler.MSG_MERG_CALLS, 0, 0));
    }

    @Override
    public void addCall() {
        KinLog.i(TAG, "addCall()");
        // Bypasses the message queue and lets PhoneUtils start the new call with the modeler.
        PhoneUtils.startNewCall(mCallModeler);
    }

    @Override
    public void swap() {
        KinLog.i(TAG, "swap()");
        mCallModeler.sendMessage(mCallModeler.obtainMessage(CallModeler.MSG_SWAP_CALLS, 0, 0));
    }

    @Override
    public void mute(boolean onOff) {
        KinLog.i(TAG, "mute()");
        // MSG_MUTE mutes, MSG_UNMUTE unmutes.
        int command = onOff == true ? CallModeler.MSG_MUTE : CallModeler.MSG_UNMUTE;
        mCallModeler.sendMessage(mCallModeler.obtainMessage(command, 0, 0));
    }

    @Override
    public void speaker(boolean onOff) {
        KinLog.i(TAG, "speaker()");
        // MSG_SET_SPEAKER_ON turns the speaker on, MSG_SET_SPEAKER_OFF turns it off.
        int command = onOff == true ? CallModeler.MSG_SET_SPEAKER_ON : CallModeler.MSG_SET_SPEAKER_OFF;
        mCallModeler.sendMessage(mCallModeler.obtainMessage(command, 0, 0));
    }

    @Override
    public void playDtmfTone(char digit, boolean timedShortTone) {
		KinLog.i(TAG, "playDtmfTone() : " + digit);
		// Digits '0' to '9' become 0 to 9 by subtracting '0', '*' is 10, '#' is 11, and letters A
		// to E in either case are 12 to 16; for example '7' gives 55 − 48 = 7 and 'c' gives 14.
		int tone = 0;
        switch (digit) {
            case 'E':
            case 'e':
                tone = 16;
                break;
            case 'D':
            case 'd':
                tone = 15;
                break;
            case 'C':
            case 'c':
                tone = 14;
                break;
            case 'B':
            case 'b':
                tone = 13;
                break;
            case 'A':
            case 'a':
                tone = 12;
                break;
            case '#':
                tone = 11;
                break;
            case '*':
                tone = 10;
                break;
            default:
                tone = digit - '0';
                break;
        }
        int timeMs = -1; // no fixed duration
        if (timedShortTone) {
            timeMs = 300; // short tone of 300 ms
        }

        // The tone goes in arg1 and the duration in arg2, so '5' sends (5, 300) with
        // timedShortTone and (5, -1) without it.
        mCallModeler.sendMessage(mCallModeler.obtainMessage(CallModeler.MSG_PLAY_DTMF, tone, timeMs));
    }

    @Override
    public void stopDtmfTone() {
        KinLog.i(TAG, "stopDtmfTone() : ");
        // Carries no tone, since it stops whatever tone is playing.
        mCallModeler.sendMessage(mCallModeler.obtainMessage(CallModeler.MSG_STOP_DTMF, 0, 0));
    }

    @Override
    public void setAudioMode(int mode) {
        // The mode is placed in both message arguments.
        mCallModeler.sendMessage(mCallModeler.obtainMessage(CallModeler.MSG_SET_AUDIO_MODE, mode, mode));
    }

    @Override
    public void postDialCancel(int callId) throws RemoteException {
        String str = SmartChatApplication.getInstance().getResources()
                .getString(R.string.toast_post_dial_cancel_callId);
        // Like separateCall, this only shows a toast with the id appended and sends no command.
        Toast.makeText(mContext, str + callId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void postDialWaitContinue(int callId) throws RemoteException {
        String str = SmartChatApplication.getInstance().getResources()
                .getString(R.string.toast_post_dial_wait_continue);
        Toast.makeText(mContext, str + callId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setSystemBarNavigationEnabled(boolean enable) {
        // Only logged; navigation state is left unchanged.
        KinLog.i(TAG, "setSystemBarNavigationEnabled() enable=" + enable);
    }

    @Override
    public void handoutCall(int callId) throws RemoteException {
        KinLog.i(TAG, "handoutCall() : callId : " + callId);
        // The call id goes in arg1 for the handover command.
        mCallModeler.sendMessage(mCallModeler.obtainMessage(CallModeler.MSG_HANDOVE_CALL, callId, 0));
    }

    @Override
    public boolean getMuteStateForCurrentCallSession() throws RemoteException {
        // A direct call rather than a message, so the caller gets CallModeler's current mute state
        // at once.
        return mCallModeler.getMuteStateForSession();
    }

    @Override
    public void updateUIMode(boolean isDefaultMode) throws RemoteException {
        // Also applied directly on CallModeler instead of being queued.
        mCallModeler.setUIMode(isDefaultMode);
    }

}
