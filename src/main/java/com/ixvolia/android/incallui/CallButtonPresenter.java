/*
 * Decides which in-call buttons show and are enabled for the current call and turns taps into
 * CallCommandClient commands. It listens to InCallPresenter for call state and to
 * AudioModeProvider for audio route and mute changes, and forwards both to the attached
 * CallButtonUi. onUiReady registers with both and pushes the current state at once; onUiUnready
 * unregisters them. mCall, chosen on each state change, is the call that end, hold and hand-out
 * act on.
 */
package com.ixvolia.android.incallui;

import android.telephony.TelephonyManager;

import com.ixvolia.android.services.telephony.common.Call;

/**
 * Logic of the in-call buttons: which are shown and enabled for the call, and the commands they
 * send.
 */
public class CallButtonPresenter extends Presenter<CallButtonPresenter.CallButtonUi>
        implements InCallPresenter.InCallStateListener, AudioModeProvider.AudioModeListener {

    /**
     * The call the buttons act on; null outside the outgoing, in-call and incoming states.
     */
    private Call mCall;

    public interface CallButtonUi extends Ui {
        void setEnabled(boolean on);

        void setMute(boolean on);

        void enableMute(boolean enabled);

        void setHold(boolean on);

        void showHold(boolean show);

        void enableHold(boolean enabled);

        void showMerge(boolean show);

        void showSwap(boolean show);

        void enableMergeCall(boolean enabled);

        void showAddCall(boolean show);

        void enableAddCall(boolean enabled);

        /**
         * Shows the hand-out (to cellular) button.
         */
        void showHandout(boolean show);

        /**
         * The audio route changed; the UI reads it back through the presenter's getAudioMode().
         */
        void setAudio();

        void setSupportedAudio(int mask);

        void refreshAudioModePopup();

        void displayDialpad(boolean on);

        boolean isDialpadVisible();

        void displayManageConferencePanel(boolean on);

        void showManageConferenceCallButton();

        void showGenericMergeButton();

        void hideExtraRow();

        void setCallState(InCallPresenter.InCallState state, CallList callList);

        /**
         * One of the Bluetooth codes of AudioModeProvider.AudioModeListener.
         */
        void updateBluetoothConnectionStatus(int state);

        TelephonyManager getTelePhonyManager();
    }

    public CallButtonPresenter() {
    }

    @Override
    public void onUiReady(CallButtonUi ui) {
        super.onUiReady(ui);
        final AudioModeProvider audioModeProvider = AudioModeProvider.getInstance();
        audioModeProvider.addListener(this);
        InCallPresenter.getInstance().addListener(this);
        // Pushes the supported routes before the current route, so the audio button is evaluated
        // against a known mask.
        onSupportedAudioMode(audioModeProvider.getSupportedModes());
        onAudioMode(audioModeProvider.getAudioMode());
        onMute(audioModeProvider.getMute());
        // Syncs the call state last, so the buttons start out matching the current call.
        onStateChange(InCallPresenter.getInstance().getInCallState(), CallList.getInstance());
    }

    @Override
    public void onUiUnready(CallButtonUi ui) {
        InCallPresenter.getInstance().removeListener(this);
        AudioModeProvider.getInstance().removeListener(this);
        super.onUiUnready(ui);
    }

    @Override
    public void onStateChange(InCallPresenter.InCallState state, CallList callList) {
        if (state == InCallPresenter.InCallState.OUTGOING) {
            mCall = callList.getOutgoingCall();
        } else if (state == InCallPresenter.InCallState.INCALL) {
            // Falls back from an active or held call to a disconnecting one, then to a
            // disconnected one, so the buttons still refer to a call while it ends.
            mCall = callList.getActiveOrBackgroundCall();
            if (mCall == null) {
                mCall = callList.getDisconnectingCall();
            }
            if (mCall == null) {
                mCall = callList.getDisconnectedCall();
            }
        } else if (state == InCallPresenter.InCallState.INCOMING) {
            mCall = callList.getIncomingCall();
        } else {
            mCall = null;
        }
        updateUi(state, callList);
    }

    @Override
    public void onAudioMode(int mode) {
        // Audio events arriving with no UI attached are dropped; onUiReady replays the current
        // state when one attaches.
        if (getUi() != null) {
            getUi().setAudio();
            // An open route popup is rebuilt so its items match the new state.
            getUi().refreshAudioModePopup();
        }
    }

    @Override
    public void onSupportedAudioMode(int mask) {
        if (getUi() != null) {
            getUi().setSupportedAudio(mask);
            getUi().refreshAudioModePopup();
        }
    }

    @Override
    public void onMute(boolean muted) {
        if (getUi() != null) {
            getUi().setMute(muted);
        }
    }

    @Override
    public void updateBluetoothConnectionStatus(int connectionStatus) {
        if (getUi() != null) {
            getUi().updateBluetoothConnectionStatus(connectionStatus);
        }
    }

    public int getAudioMode() {
        return AudioModeProvider.getInstance().getAudioMode();
    }

    public int getSupportedAudio() {
        return AudioModeProvider.getInstance().getSupportedModes();
    }

    public void setAudioMode(int mode) {
        CallCommandClient.getInstance().setAudioMode(mode);
    }

    public void endCallClicked() {
        // With no current call the tap sends nothing.
        if (mCall == null) {
            return;
        }
        CallCommandClient.getInstance().disconnectCall(mCall.getCallId());
    }

    public void muteClicked(boolean checked) {
        Log.d(this, "turning on mute: " + checked);
        // The mute command carries no call id.
        CallCommandClient.getInstance().mute(checked);
    }

    public void holdClicked(boolean checked) {
        if (mCall == null) {
            return;
        }
        Log.d(this, "holding: " + mCall.getCallId());
        // A checked hold button asks for the call to be held, an unchecked one for it to resume.
        CallCommandClient.getInstance().hold(mCall.getCallId(), checked);
    }

    public void mergeClicked() {
        CallCommandClient.getInstance().merge();
    }

    public void addCallClicked() {
        CallCommandClient.getInstance().addCall();
    }

    public void swapClicked() {
        CallCommandClient.getInstance().swap();
    }

    public void handoutClicked() {
        if (mCall == null) {
            return;
        }
        CallCommandClient.getInstance().handoutCall(mCall.getCallId());
    }

    public void showDialpadClicked(boolean checked) {
        Log.v(this, "Show dialpad " + checked);
        if (getUi() != null) {
            getUi().displayDialpad(checked);
        }
    }

    public void manageConferenceButtonClicked() {
        if (getUi() != null) {
            getUi().displayManageConferencePanel(true);
        }
    }

    /**
     * Shows the mute state of the foreground call's session.
     */
    public void refreshMuteState() {
        // Reads the state even when no UI is attached; it is shown only if one is.
        final boolean muted = CallCommandClient.getInstance().getMuteStateForCurrentCallSession();
        if (getUi() != null) {
            getUi().setMute(muted);
        }
    }

    /**
     * Tells the audio routing whether the default (true) or a device-specific UI is shown.
     */
    public void updateUIState(boolean isDefaultMode) {
        CallCommandClient.getInstance().updateUIMode(isDefaultMode);
    }

    private void updateUi(InCallPresenter.InCallState state, CallList callList) {
        final CallButtonUi ui = getUi();
        if (ui == null) {
            return;
        }
        final Call call = mCall;
        // The buttons are enabled only for a connecting or connected, non-incoming call that is
        // neither disconnecting nor disconnected; a DISCONNECTING call in the INCALL state leaves
        // them all disabled.
        final boolean isEnabled = state.isConnectingOrConnected() && !state.isIncoming() && call != null
                && call.getState() != Call.State.DISCONNECTING
                && call.getState() != Call.State.DISCONNECTED;
        ui.setEnabled(isEnabled);

        // When the buttons are disabled, their visibility is left as it was; only enabled buttons
        // are refreshed from the call's capabilities.
        if (isEnabled) {
            final boolean canHold = call.can(Call.Capabilities.HOLD);
            final boolean canMerge = call.can(Call.Capabilities.MERGE_CALLS);
            final boolean canAdd = call.can(Call.Capabilities.ADD_CALL);
            ui.enableMute(call.can(Call.Capabilities.MUTE));
            ui.showHold(canHold);
            ui.enableHold(canHold);
            ui.setHold(call.getState() == Call.State.ONHOLD);
            ui.showMerge(canMerge);
            ui.showSwap(call.can(Call.Capabilities.SWAP_CALLS));
            ui.enableMergeCall(canMerge);
            ui.showAddCall(canAdd);
            ui.enableAddCall(canAdd);
            ui.showHandout(call.can(Call.Capabilities.HANDOUT));
            // A conference call gets the manage button only while the dialpad is hidden; otherwise
            // a call with GENERIC_CONFERENCE gets the generic merge button, and any other call
            // hides the row.
            if (call.isConferenceCall() && !ui.isDialpadVisible()) {
                ui.showManageConferenceCallButton();
            } else if (call.can(Call.Capabilities.GENERIC_CONFERENCE)) {
                ui.showGenericMergeButton();
            } else {
                ui.hideExtraRow();
            }
        }
        // Last, so that the UI's own per-state adjustments win.
        if (state != InCallPresenter.InCallState.NO_CALLS) {
            // With no calls the UI's own state handling is skipped.
            ui.setCallState(state, callList);
        }
    }
}
