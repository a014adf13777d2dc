/*
 * Tracks the incoming call from CallList and keeps the answer UI in step with it. onUiReady
 * registers with InCallPresenter and syncs at once, and each state change then shows or hides the
 * UI. The UI is reconfigured only when the incoming call's id differs from mCallId. The answer,
 * decline and reply commands act on that remembered call through CallCommandClient.
 */
package com.ixvolia.android.incallui;

import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Answer screen logic: shows the answer UI while a call rings and answers, declines or declines
 * it with a text reply.
 */
public class AnswerPresenter extends Presenter<AnswerPresenter.AnswerUi>
        implements InCallPresenter.InCallStateListener {

    private static final int NO_CALL = -1;

    /** The ringing call the UI shows, or NO_CALL. */
    private int mCallId = NO_CALL;

    public interface AnswerUi extends Ui {
        void showAnswerUi(boolean show);

        void showTextButton(boolean show);

        void showMessageDialog();

        void configureMessageDialog(ArrayList<String> textResponses);
    }

    public AnswerPresenter() {
    }

    @Override
    public void onUiReady(AnswerUi ui) {
        super.onUiReady(ui);
        // Forgets the previous call, so the sync below treats the current incoming call as new and
        // reconfigures the fresh UI.
        mCallId = NO_CALL;
        final InCallPresenter inCallPresenter = InCallPresenter.getInstance();
        inCallPresenter.addListener(this);
        // Syncs with the current state at once instead of waiting for the next change.
        onStateChange(inCallPresenter.getInCallState(), CallList.getInstance());
    }

    @Override
    public void onUiUnready(AnswerUi ui) {
        InCallPresenter.getInstance().removeListener(this);
        super.onUiUnready(ui);
    }

    @Override
    public void onStateChange(InCallPresenter.InCallState state, CallList callList) {
        final AnswerUi ui = getUi();
        // Updates that arrive while no UI is attached are dropped; onUiReady syncs again when one
        // attaches.
        if (ui == null) {
            return;
        }
        final Call call = callList.getIncomingCall();
        if (call == null) {
            mCallId = NO_CALL;
            ui.showAnswerUi(false);
            return;
        }
        // Repeated updates for the same ringing call leave the UI as it is, so its reply setup is
        // not redone.
        if (call.getCallId() == mCallId) {
            return;
        }
        Log.d(this, "Showing answer UI for call " + call.getCallId());
        mCallId = call.getCallId();
        ui.showAnswerUi(true);
        if (call.can(Call.Capabilities.RESPOND_VIA_TEXT)) {
            // The replies are configured before the text button is enabled, so an upward swipe
            // always finds them.
            ui.configureMessageDialog(getCannedResponses());
            ui.showTextButton(true);
        } else {
            ui.showTextButton(false);
        }
    }

    public void onAnswer() {
        // Answers by the remembered id alone, without checking that the call is still in CallList.
        if (mCallId == NO_CALL) {
            return;
        }
        Log.d(this, "onAnswer " + mCallId);
        CallCommandClient.getInstance().answerCall(mCallId);
    }

    public void onDecline() {
        // Null when no call is remembered or when the call has left CallList, in which case
        // nothing is sent.
        final Call call = getRingingCall();
        if (call == null) {
            return;
        }
        Log.d(this, "onDecline " + mCallId);
        // false with a null message declines without a text reply.
        CallCommandClient.getInstance().rejectCall(call, false, null);
    }

    /**
     * The text button of the answer UI was chosen: offer the replies.
     */
    public void onText() {
        if (getUi() != null) {
            getUi().showMessageDialog();
        }
    }

    /**
     * Declines with the given reply; null lets the user write one.
     */
    public void rejectCallWithMessage(String message) {
        final Call call = getRingingCall();
        if (call == null) {
            return;
        }
        Log.d(this, "rejectCallWithMessage " + mCallId);
        // true asks for a text reply; a null message leaves the text to the user.
        CallCommandClient.getInstance().rejectCall(call, true, message);
    }

    private Call getRingingCall() {
        return mCallId == NO_CALL ? null : CallList.getInstance().getCall(mCallId);
    }

    private ArrayList<String> getCannedResponses() {
        // Picks one of two string arrays, depending on DeviceInfo.
        final int arrayId = DeviceInfo.isSamsung() ? R.array.ss_respond_via_sms_canned_responses
                : R.array.respond_via_sms_canned_responses;
        // Copies into an ArrayList because the list from Arrays.asList has a fixed size.
        return new ArrayList<String>(Arrays.asList(
                InCallPresenter.getInstance().getContext().getResources().getStringArray(arrayId)));
    }
}
