/*
 * Shows the in-call buttons and forwards each tap to CallButtonPresenter, which in turn decides
 * through the CallButtonUi methods which buttons show, are enabled and are checked. The toggles'
 * check states come from the presenter and the audio state. The audio button acts on the
 * supported-route mask: with Bluetooth among the routes it opens a popup of routes, and without it
 * a tap switches between speaker and earpiece or wired headset. Mute state is recorded per call id
 * and pruned when calls leave CallList. Dialpad, conference panel and Bluetooth settings are
 * passed on to the host only when it is an InCallActivity.
 */
package com.ixvolia.android.incallui;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupMenu;

import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The in-call buttons: end, mute, audio route, dialpad, hold, add, merge, swap, hand-out and the
 * extra row with manage-conference or merge. With a Bluetooth route available the audio button
 * opens a popup of the routes, otherwise it toggles the speaker.
 */
public class CallButtonFragment extends BaseFragment<CallButtonPresenter, CallButtonPresenter.CallButtonUi>
        implements CallButtonPresenter.CallButtonUi, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {

    /** Mute state per call id, so that each call shows its own. */
    protected HashMap<Integer, Boolean> mCallMuteStateList;

    private View mEndCallButton;
    private CompoundButton mMuteButton;
    private CompoundButton mAudioButton;
    private CompoundButton mShowDialpadButton;
    private CompoundButton mHoldButton;
    private View mAddCallButton;
    private View mMergeButton;
    private View mSwapButton;
    private View mExtraRowButton;
    private View mManageConferenceButton;
    private View mGenericMergeButton;
    private View mHandoutContainer;

    /**
     * Rebuilt on each showing; kept so it can be refreshed while open.
     */
    private PopupMenu mAudioModePopup;
    /**
     * True between showAudioModePopup and its dismissal; refreshAudioModePopup redraws the popup
     * only while it is set.
     */
    private boolean mAudioModePopupVisible;

    @Override
    public CallButtonPresenter createPresenter() {
        return new CallButtonPresenter();
    }

    @Override
    public CallButtonPresenter.CallButtonUi getUi() {
        return this;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.call_button_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, not with the view, so the recorded states survive view recreation.
        mCallMuteStateList = new HashMap<Integer, Boolean>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View parent = super.onCreateView(inflater, container, savedInstanceState);

        mEndCallButton = parent.findViewById(R.id.endButton);
        mMuteButton = (CompoundButton) parent.findViewById(R.id.muteButton);
        mAudioButton = (CompoundButton) parent.findViewById(R.id.audioButton);
        mShowDialpadButton = (CompoundButton) parent.findViewById(R.id.dialpadButton);
        mHoldButton = (CompoundButton) parent.findViewById(R.id.holdButton);
        mAddCallButton = parent.findViewById(R.id.addButton);
        mMergeButton = parent.findViewById(R.id.mergeButton);
        mSwapButton = parent.findViewById(R.id.swapButton);
        mExtraRowButton = parent.findViewById(R.id.extraButtonRow);
        mManageConferenceButton = parent.findViewById(R.id.manageConferenceButton);
        mGenericMergeButton = parent.findViewById(R.id.cdmaMergeButton);
        mHandoutContainer = parent.findViewById(R.id.handoutBtnContainer);

        // Sends every button's click to this fragment, so each one found here must exist in the
        // inflated layout.
        for (View button : new View[] { mEndCallButton, mMuteButton, mAudioButton, mShowDialpadButton,
                mHoldButton, mAddCallButton, mMergeButton, mSwapButton, mManageConferenceButton,
                mGenericMergeButton, parent.findViewById(R.id.handout) }) {
            button.setOnClickListener(this);
        }

        // Tells the audio routing that this default layout is the one in use.
        getPresenter().updateUIState(true);
        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mute may have changed while the screen was paused, so it is reread on each resume.
        refreshMuteState();
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        Log.d(this, "onClick(View " + view + ", id " + id + ")...");
        if (id == R.id.endButton) {
            getPresenter().endCallClicked();
        } else if (id == R.id.muteButton) {
            // A toggle has already flipped when onClick runs, so isChecked() is the state the user
            // asked for.
            getPresenter().muteClicked(mMuteButton.isChecked());
        } else if (id == R.id.audioButton) {
            onAudioButtonClicked();
        } else if (id == R.id.dialpadButton) {
            getPresenter().showDialpadClicked(mShowDialpadButton.isChecked());
        } else if (id == R.id.holdButton) {
            getPresenter().holdClicked(mHoldButton.isChecked());
        } else if (id == R.id.addButton) {
            getPresenter().addCallClicked();
        } else if (id == R.id.mergeButton || id == R.id.cdmaMergeButton) {
            getPresenter().mergeClicked();
        } else if (id == R.id.swapButton) {
            getPresenter().swapClicked();
        } else if (id == R.id.manageConferenceButton) {
            getPresenter().manageConferenceButtonClicked();
        } else if (id == R.id.handout) {
            getPresenter().handoutClicked();
        } else {
            Log.wtf(this, "onClick: unexpected");
        }
    }

    /**
     * The toggles report the user's taps through onClick; a check change alone (also the ones
     * the presenter makes) sends nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * Restores the mute state of the current call's session.
     */
    protected void refreshMuteState() {
        getPresenter().refreshMuteState();
    }

    /**
     * Whether the current audio route is mode.
     */
    protected boolean isAudio(int mode) {
        return getPresenter().getAudioMode() == mode;
    }

    /**
     * Remembers the mute state for the call in the foreground.
     */
    protected void updateMuteStateForCall(boolean isMuted) {
        // Keys the state by the call in focus; with no such call, or before onCreate has created
        // the map, nothing is stored.
        final Call call = CallList.getInstance().getCurrentCallInFocus(1);
        if (call != null && mCallMuteStateList != null) {
            mCallMuteStateList.put(call.getCallId(), isMuted);
        }
    }

    /**
     * Checks the audio button while the audio leaves the earpiece or wired headset (with
     * Bluetooth among the routes) or while the speaker is on.
     */
    protected void updateAudioButtons(int supportedModes) {
        // Example: a mask with Bluetooth and the route on Bluetooth checks the button; without
        // Bluetooth in the mask, only the speaker route checks it.
        final boolean bluetoothSupported = (supportedModes & AudioMode.BLUETOOTH) != 0;
        mAudioButton.setChecked(bluetoothSupported
                ? isAudio(AudioMode.SPEAKER) || isAudio(AudioMode.BLUETOOTH)
                : isAudio(AudioMode.SPEAKER));
    }

    private void onAudioButtonClicked() {
        final int supportedModes = getPresenter().getSupportedAudio();
        Log.d(this, "onAudioButtonClicked: " + AudioMode.toString(supportedModes));
        // With Bluetooth, a choice among three routes needs the popup; otherwise a tap flips
        // speaker off to WIRED_OR_EARPIECE or turns it on.
        if ((supportedModes & AudioMode.BLUETOOTH) != 0) {
            showAudioModePopup();
        } else {
            getPresenter().setAudioMode(isAudio(AudioMode.SPEAKER) ? AudioMode.WIRED_OR_EARPIECE : AudioMode.SPEAKER);
        }
        // The toggle flipped on the tap; it shows the route once the route has changed.
        updateAudioButtons(supportedModes);
    }

    private void showAudioModePopup() {
        final int supportedModes = getPresenter().getSupportedAudio();
        // A new popup each time, so the menu reflects the mask read just above.
        mAudioModePopup = new PopupMenu(getView().getContext(), mAudioButton);
        mAudioModePopup.getMenuInflater().inflate(R.menu.incall_audio_mode_menu, mAudioModePopup.getMenu());
        mAudioModePopup.setOnMenuItemClickListener(this);
        mAudioModePopup.setOnDismissListener(this);

        final Menu menu = mAudioModePopup.getMenu();
        // With a wired headset in the mask, the headset item replaces the earpiece item.
        final boolean usingHeadset = (supportedModes & AudioMode.WIRED_HEADSET) != 0;
        menu.findItem(R.id.audio_mode_speaker).setEnabled((supportedModes & AudioMode.SPEAKER) != 0);
        menu.findItem(R.id.audio_mode_earpiece).setVisible(!usingHeadset);
        menu.findItem(R.id.audio_mode_wired_headset).setVisible(usingHeadset);
        menu.findItem(R.id.audio_mode_bluetooth).setEnabled((supportedModes & AudioMode.BLUETOOTH) != 0);

        mAudioModePopup.show();
        mAudioModePopupVisible = true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int itemId = item.getItemId();
        // The earpiece and wired-headset items both fall through to WIRED_OR_EARPIECE.
        int mode = AudioMode.WIRED_OR_EARPIECE;
        if (itemId == R.id.audio_mode_speaker) {
            mode = AudioMode.SPEAKER;
        } else if (itemId == R.id.audio_mode_bluetooth) {
            mode = AudioMode.BLUETOOTH;
        }
        getPresenter().setAudioMode(mode);
        // Returns true to mark the click as handled.
        return true;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        mAudioModePopupVisible = false;
    }

    @Override
    public void refreshAudioModePopup() {
        // Only an open popup is redrawn; a closed one stays closed when the routes change.
        if (mAudioModePopup != null && mAudioModePopupVisible) {
            mAudioModePopup.dismiss();
            // showAudioModePopup builds a new popup from the current mask and marks it visible
            // again.
            showAudioModePopup();
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        final View view = getView();
        // Makes the button panel visible whenever it is enabled or disabled.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        mEndCallButton.setEnabled(isEnabled);
        mMuteButton.setEnabled(isEnabled);
        mAudioButton.setEnabled(isEnabled);
        mShowDialpadButton.setEnabled(isEnabled);
        mHoldButton.setEnabled(isEnabled);
        mAddCallButton.setEnabled(isEnabled);
        mMergeButton.setEnabled(isEnabled);
        mSwapButton.setEnabled(isEnabled);
    }

    @Override
    public void setMute(boolean value) {
        // setChecked does not call onClick, so showing the state sends no mute command back.
        mMuteButton.setChecked(value);
        // Records the state per call so each call shows its own.
        updateMuteStateForCall(value);
    }

    @Override
    public void enableMute(boolean enabled) {
        mMuteButton.setEnabled(enabled);
    }

    @Override
    public void setHold(boolean value) {
        mHoldButton.setChecked(value);
    }

    @Override
    public void showHold(boolean show) {
        mHoldButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void enableHold(boolean enabled) {
        mHoldButton.setEnabled(enabled);
    }

    @Override
    public void showMerge(boolean show) {
        mMergeButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showSwap(boolean show) {
        mSwapButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void enableMergeCall(boolean enabled) {
        mMergeButton.setEnabled(enabled);
    }

    @Override
    public void showAddCall(boolean show) {
        mAddCallButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void enableAddCall(boolean enabled) {
        mAddCallButton.setEnabled(enabled);
    }

    @Override
    public void showHandout(boolean show) {
        // The SS_ screen inflates its own layout, which has no hand-out row.
        if (mHandoutContainer != null) {
            mHandoutContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setAudio() {
        updateAudioButtons(getPresenter().getSupportedAudio());
    }

    @Override
    public void setSupportedAudio(int mask) {
        updateAudioButtons(mask);
    }

    @Override
    public void displayDialpad(boolean on) {
        mShowDialpadButton.setChecked(on);
        // The dialpad is shown only when the host is an InCallActivity; the toggle's check state
        // is set in either case.
        if (getActivity() instanceof InCallActivity) {
            ((InCallActivity) getActivity()).displayDialpad(on);
        }
    }

    @Override
    public boolean isDialpadVisible() {
        // Any other host reports the dialpad as hidden.
        return getActivity() instanceof InCallActivity && ((InCallActivity) getActivity()).isDialpadVisible();
    }

    @Override
    public void displayManageConferencePanel(boolean on) {
        if (getActivity() instanceof InCallActivity) {
            ((InCallActivity) getActivity()).displayManageConferencePanel(on);
        }
    }

    @Override
    public void showManageConferenceCallButton() {
        // The extra row shows either the manage-conference button or the generic merge button,
        // never both.
        mExtraRowButton.setVisibility(View.VISIBLE);
        mManageConferenceButton.setVisibility(View.VISIBLE);
        mGenericMergeButton.setVisibility(View.GONE);
    }

    @Override
    public void showGenericMergeButton() {
        mExtraRowButton.setVisibility(View.VISIBLE);
        mManageConferenceButton.setVisibility(View.GONE);
        mGenericMergeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideExtraRow() {
        mExtraRowButton.setVisibility(View.GONE);
    }

    /**
     * Forgets the mute state of calls that have left the list and shows the one of the call now
     * in the foreground.
     */
    @Override
    public void setCallState(InCallPresenter.InCallState state, CallList callList) {
        // Removes through the iterator, as removing from the map while looping over its keys would
        // throw ConcurrentModificationException.
        final Iterator<Integer> callIds = mCallMuteStateList.keySet().iterator();
        while (callIds.hasNext()) {
            if (callList.getCall(callIds.next()) == null) {
                callIds.remove();
            }
        }
        // The stored mute state is reapplied only while in a call.
        if (state == InCallPresenter.InCallState.INCALL) {
            refreshMuteState();
        }
    }

    @Override
    public void updateBluetoothConnectionStatus(int state) {
        if (getActivity() instanceof InCallActivity) {
            ((InCallActivity) getActivity()).displayBluetoothSettings(state);
        }
    }

    @Override
    public TelephonyManager getTelePhonyManager() {
        // Needs an attached activity; before attach or after detach getActivity() is null.
        return (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    }
}
