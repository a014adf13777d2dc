/*
 * Hosts the in-call control buttons. It inflates one of two layouts depending on screen width,
 * wires each button to a CallButtonPresenter action, and reshapes the buttons as the presenter
 * pushes call and audio state back through the UI methods this fragment implements. Clicks flow
 * out to the presenter: mute, audio route, merge, swap, add call, dialpad and end call.
 * setCallState, setMute, setAudio and the show/enable methods flow in and change visibility and
 * enabled flags. The view fields are filled in onCreateView and most later callbacks dereference
 * them, so those callbacks expect the view to exist. When a single call ends, the button table is
 * replaced by contact and message shortcuts that launch other apps with the call's number.
 */
package com.ixvolia.custom.samui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixvolia.android.incallui.CallButtonFragment;
import com.ixvolia.android.incallui.CallButtonPresenter;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.ContactInfoCache;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.InCallPresenter;
import com.ixvolia.android.incallui.Log;
import com.ixvolia.android.incallui.Presenter;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;

/**
 * Container fragment for the call control buttons. The layout used depends on
 * the screen width.
 */
public class SS_CallButtonFragment extends CallButtonFragment{

    /**
     * Popup for choosing an audio route. showAudioModePopup builds it, and refreshAudioModePopup
     * dismisses and rebuilds it.
     */
    private PopupMenu mAudioModePopup;
    /**
     * True from the show() call in showAudioModePopup until onDismiss runs. refreshAudioModePopup
     * rebuilds the popup only while this is set.
     */
    private boolean mAudioModePopupVisible;
    private View mExtraRowButton;
    private ImageButton mEndCallButton;
    private View mManageConferenceButton;
    private View mGenericMergeButton;
    private ToggleButton mMuteButton;
    private ToggleButton mAudioButton;
    private ToggleButton mHeadsetButton;
    private ToggleButton mShowDialpadButton;
    private TextView mMergeButtonText;
    private TextView mSwapButtonText;
    private TextView mAddCallButtonText;
    private ImageButton mMergeButton;
    private ImageButton mAddCallButton;
    private ImageButton mSwapButton;

    private View mCallButtonContainer;
    private View mViewContactBtn;
    private View mNocontactCallDisconnectedButtons;
    private View mBottomRowCallDisconnectedButtons;

    /**
     * Set by setCallState whenever it sees more than one call. The next state-9 update for a
     * non-conference call clears it and skips the after-call layout.
     */
    private boolean isMultipleCall;
    /**
     * Screen width in pixels, cached by getScreenWidth. A value of 0 means the width has not been
     * measured yet.
     */
    private int width = 0;

    @Override
    public CallButtonPresenter createPresenter(){
        return new CallButtonPresenter();
    }
    
    @Override
    public CallButtonPresenter.CallButtonUi getUi() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View parent;

        // Picks the layout by width: 480 px or less (for example 480) gets the compact s2 layout,
        // and 720 gets the standard one. getLayoutResource uses the same 480 threshold, so the two
        // must change together.
        width = getScreenWidth();
        if (width<=480) {
            Log.d(this, "width is 480 or less");
            parent = inflater.inflate(R.layout.ss_call_button_fragment_s2, container, false);
        } else {
            Log.d(this, "width is 480 +");
            parent = inflater.inflate(R.layout.ss_call_button_fragment, container, false);
	}
        Log.d(this, "Final width is "+width);

        mExtraRowButton = parent.findViewById(R.id.extraButtonRow);

        mManageConferenceButton = parent.findViewById(R.id.manageConferenceButton);
        mManageConferenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().manageConferenceButtonClicked();
            }
        });

        mGenericMergeButton = parent.findViewById(R.id.cdmaMergeButton);
        mGenericMergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().mergeClicked();
            }
        });

        // When Call.isIPCall equals 1, the end button gets a different drawable. Both branches
        // look up the same view, so the click listener below applies either way.
        if(Call.isIPCall == 1){
            mEndCallButton = (ImageButton) parent.findViewById(R.id.endButton);
            mEndCallButton.setImageResource(R.drawable.ic_lockscreen_decline_activated);
        }else {
            mEndCallButton = (ImageButton) parent.findViewById(R.id.endButton);
        }

        mEndCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().endCallClicked();
            }
        });

        mMuteButton = (ToggleButton) parent.findViewById(R.id.muteButton);
        mMuteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // The selected flag, not the checked flag, holds the current mute state, because
                // setMute sets both and a click only flips checked. A selected button therefore
                // asks the presenter to unmute, and an unselected one asks it to mute.
                boolean isChecked = ((ToggleButton) view).isSelected();
                getPresenter().muteClicked(!isChecked);

            }
        });

        mAudioButton = (ToggleButton) parent.findViewById(R.id.audioButton);
        mAudioButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ToggleButton audioButton = (ToggleButton) v;
                // Selected means the speaker is the current route, since setAudio sets it from
                // isAudio(SPEAKER). A click while selected returns to wired/earpiece; otherwise it
                // switches to the speaker.
                if (audioButton.isSelected()) {
                    onAudioButtonClicked(AudioMode.WIRED_OR_EARPIECE);
                } else {
                    onAudioButtonClicked(AudioMode.SPEAKER);
                }
            }
        });

        mShowDialpadButton = (ToggleButton) parent.findViewById(R.id.dialpadButton);
        // The dialpad, add, merge and swap buttons share this fragment's onClick, which dispatches
        // on the view id.
        mShowDialpadButton.setOnClickListener(this);

        mAddCallButton = (ImageButton) parent.findViewById(R.id.addButton);
        mAddCallButton.setOnClickListener(this);
        mAddCallButtonText=(TextView) parent.findViewById(R.id.addButtonText);

        mMergeButton = (ImageButton) parent.findViewById(R.id.mergeButton);
        mMergeButton.setOnClickListener(this);
        mMergeButtonText=(TextView) parent.findViewById(R.id.mergeButtonText);

        mSwapButton = (ImageButton) parent.findViewById(R.id.swapButton);
        mSwapButton.setOnClickListener(this);
        mSwapButtonText=(TextView) parent.findViewById(R.id.swapButtonText);

        mHeadsetButton = (ToggleButton) parent.findViewById(R.id.headsetButton);
        mHeadsetButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ToggleButton headsetButton = (ToggleButton) v;
                // Mirrors the audio button: when not selected, a click moves the route to
                // Bluetooth; when already selected, it moves back to wired/earpiece.
                if (!headsetButton.isSelected()) {
                    onAudioButtonClicked(AudioMode.BLUETOOTH);
                } else {
                    onAudioButtonClicked(AudioMode.WIRED_OR_EARPIECE);
                }
            }
        });

        // setCallState swaps these four views: the button table is shown for ongoing calls, and
        // the contact and message rows are shown after a call ends.
        mCallButtonContainer = parent.findViewById(R.id.callButtonTable);
        mViewContactBtn = parent.findViewById(R.id.viewContactBtn);
        mNocontactCallDisconnectedButtons = parent.findViewById(R.id.nocontact_callDisconnectedButtons);
        mBottomRowCallDisconnectedButtons = parent.findViewById(R.id.bottomRow_callDisconnectedButtons);

        return parent;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Finalize the initial state.
        getPresenter().updateUIState(false);
    }

    private int getScreenWidth() {
        // Measures the default display on the first call and caches the result in width, so later
        // calls (including getLayoutResource) reuse it. The first call needs an attached activity.
        if (width==0) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            width = displaymetrics.widthPixels;
        }
        return width;
     }

    @Override
    protected int getLayoutResource() {
    	int id;
        // Uses the same threshold as onCreateView, so both choose the same layout: a cached width
        // of 480 gives s2.
        if (getScreenWidth()<=480) {
                Log.d(this, "width is 480 or less");
                id = R.layout.ss_call_button_fragment_s2;
        } else {
                    Log.d(this, "width is 480 or More");
                    id = R.layout.ss_call_button_fragment;
        }
        return id;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Passes the presenter's supported-audio mask to updateAudioButtons once the hosting
        // activity has been created.
        updateAudioButtons(getPresenter().getSupportedAudio());
    }
      
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void refreshMuteState() {
        // Restore the previous mute state
        if (getPresenter() != null) {
            // Does nothing when there is no presenter; otherwise the presenter restores the mute
            // state.
            getPresenter().refreshMuteState();
        }
    }

    /**
     * Implemented to satisfy CompoundButton.OnCheckedChangeListener
     * Changes need to be handled as per individual requirements.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {}

    @Override
    public void onClick(View view) {
        int id = view.getId();
        Log.d(this, "onClick(View " + view + ", id " + id + ")...");

        // Each id maps to exactly one presenter call.
        if (id == R.id.addButton) {getPresenter().addCallClicked();}
        else if (id == R.id.mergeButton) {getPresenter().mergeClicked();}
        else if (id ==R.id.swapButton) {getPresenter().swapClicked();}
        else if (id == R.id.dialpadButton) {
            // Show or hide the dialpad and update the button label to match.
            getPresenter().showDialpadClicked(mShowDialpadButton.isChecked());
            // A ToggleButton flips its checked state before the click listener runs, so isChecked
            // is already the new state. Checked means the dialpad was just opened, so the label
            // switches to the hide text.
            if(mShowDialpadButton.isChecked()){
                mShowDialpadButton.setText(getView().getContext().getString(R.string.keypad_hide));
            }else{
                mShowDialpadButton.setText(getView().getContext().getString(R.string.keypad));
            }
        }else {
            // Any other id is only logged.
            Log.wtf(this, "onClick: unexpected");
        }
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        View view = getView();
        // Makes the fragment's view visible first if it was hidden or gone, then applies isEnabled
        // to the main buttons and their labels. The headset, conference and generic merge buttons
        // are not changed.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        mEndCallButton.setEnabled(isEnabled);
        mMuteButton.setEnabled(isEnabled);
        mAudioButton.setEnabled(isEnabled);
        mShowDialpadButton.setEnabled(isEnabled);
        mMergeButton.setEnabled(isEnabled);
        mAddCallButton.setEnabled(isEnabled);
        mSwapButton.setEnabled(isEnabled);
        mAddCallButtonText.setEnabled(isEnabled);
        mMergeButtonText.setEnabled(isEnabled);
        mSwapButtonText.setEnabled(isEnabled);
    }

    @Override
    public void setMute(boolean value) {
        Log.d(this, "SS_FCallButtonFragment setMute value: " + value);
        // Sets both flags because the click handler reads selected while the toggle's appearance
        // follows checked. updateMuteStateForCall then receives the same value.
        mMuteButton.setSelected(value);
        mMuteButton.setChecked(value);
        updateMuteStateForCall(value);
    }

    @Override
    public void enableMute(boolean enabled) {
        mMuteButton.setEnabled(enabled);
    }

    @Override
    public void setHold(boolean value){}

    @Override
    public void showHold(boolean show){}

    @Override
    public void enableHold(boolean enabled){}

    @Override
    public void showMerge(boolean show) {
        // Both showMerge(true) and showSwap(true) go through showSwapOrMerge, which shows Merge
        // and hides Swap once two calls are found. Passing false hides only this button and its
        // label.
        if (show) {
           showSwapOrMerge();
        } else {
           mMergeButton.setVisibility(View.GONE);
           mMergeButtonText.setVisibility(View.GONE);
        }
    }



    @Override
    public void showSwap(boolean show) {
        if (show) {
           showSwapOrMerge();
        } else {
           mSwapButton.setVisibility(View.GONE);
           mSwapButtonText.setVisibility(View.GONE);
        }
    }

    @Override
    public void enableMergeCall(boolean enabled) {
        Log.d(this, "enableMergeCall " + enabled);
        // Handles a call made before the view is inflated, when mMergeButton is still null; the
        // label is not null-checked separately.
        if(mMergeButton != null){
            mMergeButton.setEnabled(enabled);
            mMergeButtonText.setEnabled(enabled);
        }
        else{
            Log.d(this, "mMergeButton is null. Not acting on it");
        }
    }

     private void showSwapOrMerge() {
        // The primary call is the incoming call if there is one, otherwise the outgoing call.
        CallList callList = CallList.getInstance();
        Call call = callList.getIncomingCall();
        if (call == null) {
            call = callList.getOutgoingCall();
        }

        Call backgroundCall;
        // the incoming(waiting) call and the outgoing call are not active,
        // so we need to get the call to display
        if (call != null) {
            backgroundCall = Presenter.getCallToDisplay(
                callList, null, true /* skipDisconnected */);
        } else {
            // With no incoming or outgoing call, the primary is the call to display, even if it is
            // disconnected. The background call is the next one to display, excluding the primary
            // and any disconnected call.
            call = Presenter.getCallToDisplay(
                callList, null, false /* skipDisconnected */);
            backgroundCall = Presenter.getCallToDisplay(
                callList, call /* excludeCall */, true /* skipDisconnected */);
        }

        // If fewer than two usable calls are found, the buttons keep whatever visibility they
        // already had.
        if (call == null || backgroundCall == null) {
            Log.d(this, "showSwapOrMerge() unexpected state. " +
                    "primary Call=" + call + "   secondary Call=" + backgroundCall);
            return;
        }

        // With two calls, show Merge and hide Swap
        mMergeButton.setVisibility(View.VISIBLE);
        mMergeButtonText.setVisibility(View.VISIBLE);
        mSwapButton.setVisibility(View.GONE);
        mSwapButtonText.setVisibility(View.GONE);
    }

    @Override
    public void showAddCall(boolean show) {
        Log.d(this, "showAddCall(+" + show + ")");
        // true maps to VISIBLE and false to GONE, for both the button and its label.
        mAddCallButton.setVisibility(show ? View.VISIBLE : View.GONE);
        mAddCallButtonText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void enableAddCall(boolean enabled) {
        Log.d(this, "enableAddCall(+" + enabled + ")");
        mAddCallButton.setEnabled(enabled);
        mAddCallButtonText.setEnabled(enabled);
    }

    @Override
    public void setAudio() {
        Log.i(this, "setAudio called...");
        // Both toggles are set from the presenter's current route via isAudio. The click handlers
        // read the selected flag to choose the next mode, so it must match the route.
        mAudioButton.setSelected(isAudio(AudioMode.SPEAKER));
        mAudioButton.setChecked(isAudio(AudioMode.SPEAKER));
        mHeadsetButton.setSelected(isAudio(AudioMode.BLUETOOTH));
        mHeadsetButton.setChecked(isAudio(AudioMode.BLUETOOTH));

    }

    @Override
    public void setSupportedAudio(int mask) {
    }

    // PopupMenu.OnMenuItemClickListener implementation (used for the
    // audio mode popup menu)

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.d(this, "- onMenuItemClick: " + item);
        Log.d(this, "  id: " + item.getItemId());
        Log.d(this, "  title: '" + item.getTitle() + "'");
        // Starts from WIRED_OR_EARPIECE, so an unrecognised item id is logged and still switches
        // to wired/earpiece. The earpiece and wired-headset items both map to that same mode.
        int mode = AudioMode.WIRED_OR_EARPIECE;
        int itemId = item.getItemId();
        if (itemId == R.id.audio_mode_speaker){
            mode = AudioMode.SPEAKER;
        }
        else if ((itemId == R.id.audio_mode_earpiece) || (itemId == R.id.audio_mode_wired_headset)){
            mode = AudioMode.WIRED_OR_EARPIECE;
        }
        else if (itemId == R.id.audio_mode_bluetooth){
            mode = AudioMode.BLUETOOTH;
        }

        else {
            Log.e(this, "onMenuItemClick:  unexpected View ID " + item.getItemId()
                  + " (MenuItem = '" + item + "')");
        }

        getPresenter().setAudioMode(mode);
        // Returning true marks the click as handled.
        return true;
    }

    // PopupMenu.OnDismissListener implementation; see showAudioModePopup().
    // This gets called when the PopupMenu gets dismissed for *any* reason, like
    // because the user selected an item, or canceled it, or touched
    // outside the menu's bounds.

    @Override
    public void onDismiss(PopupMenu menu) {
        Log.d(this, "- onDismiss: " + menu);
        // Clears the flag on every dismissal, so refreshAudioModePopup will not rebuild a menu
        // that is already closed.
        mAudioModePopupVisible = false;
    }

    /**
     * Logs the supported audio modes and switches to the given mode.
     */
    private void onAudioButtonClicked(int mode) {
        // The supported mask is formatted only for the log. The requested mode is sent to the
        // presenter whether or not isSupported would accept it.
        Log.d(this, "onAudioButtonClicked: " + AudioMode.toString(getPresenter().getSupportedAudio()));
        getPresenter().setAudioMode(mode);
    }

    @Override
    public void refreshAudioModePopup() {
        // Acts only while the popup is open: it closes the old popup and builds a new one, so the
        // item states reflect the latest supported modes.
        if (mAudioModePopup != null && mAudioModePopupVisible) {
            // Dismiss the previous one
            mAudioModePopup.dismiss();  // safe to call even if already dismissed
            // And bring up a fresh PopupMenu
            showAudioModePopup();
        }
    }

    @Override
    protected void updateAudioButtons(int supportedModes){
    }

    /**
     * Shows the audio mode popup.
     */

    private void showAudioModePopup() {
        Log.d(this, "showAudioPopup()...");

        // Anchored to the speaker toggle, so the menu appears next to it.
        mAudioModePopup = new PopupMenu(getView().getContext(), mAudioButton);

        mAudioModePopup.getMenuInflater().inflate(
                R.menu.incall_audio_mode_menu, mAudioModePopup.getMenu());
        // The fragment handles both item clicks and dismissal, which keeps mAudioModePopupVisible
        // accurate.
        mAudioModePopup.setOnMenuItemClickListener(this);
        mAudioModePopup.setOnDismissListener(this);

        final Menu menu = mAudioModePopup.getMenu();

        // Update the enabled/disabled state of the menu items based
        // on the supported audio modes.
        final MenuItem speakerItem = menu.findItem(R.id.audio_mode_speaker);
        speakerItem.setEnabled(isSupported(AudioMode.SPEAKER));

        final MenuItem earpieceItem = menu.findItem(R.id.audio_mode_earpiece);
        final MenuItem wiredHeadsetItem = menu.findItem(R.id.audio_mode_wired_headset);

        // Depending on whether there's a wired headset or not, show either the
        // "Wired headset" item or the "Earpiece" item
        // (and make sure only one of them is visible.)
        final boolean usingHeadset = isSupported(AudioMode.WIRED_HEADSET);
        // Exactly one of the earpiece and wired-headset items is visible and enabled. If
        // WIRED_HEADSET is in the supported mask, the wired item shows and the earpiece item is
        // hidden; otherwise the reverse.
        earpieceItem.setVisible(!usingHeadset);
        earpieceItem.setEnabled(!usingHeadset);
        wiredHeadsetItem.setVisible(usingHeadset);
        wiredHeadsetItem.setEnabled(usingHeadset);

        // Bluetooth is only clickable if it is a supported mode.
        final MenuItem bluetoothItem = menu.findItem(R.id.audio_mode_bluetooth);
        bluetoothItem.setEnabled(isSupported(AudioMode.BLUETOOTH));

        mAudioModePopup.show();

        // Set after show() so that refreshAudioModePopup knows a popup is on screen.
        mAudioModePopupVisible = true;
    }

    private boolean isSupported(int mode) {
        // Bitmask test that is true only when every bit of mode is in the presenter's supported
        // mask. For a mode of 4 and a mask of 6, 4 & 6 is 4, so it is supported; with a mask of 3,
        // 4 & 3 is 0, so it is not.
        return (mode == (mode & getPresenter().getSupportedAudio()));
    }

    @Override
    public void displayDialpad(boolean value){

        // Keeps the toggle in step with the presenter's request, then lets the hosting
        // InCallActivity show or hide the dialpad. With any other host, or none, only the toggle
        // changes.
        mShowDialpadButton.setChecked(value);
        if (getActivity() != null
                && getActivity() instanceof InCallActivity) {
            ((InCallActivity) getActivity()).displayDialpad(value);
        }
    }

    @Override
    public boolean isDialpadVisible() {
        // Reports false when the fragment is not hosted by an InCallActivity.
        return (getActivity() != null
                    && getActivity() instanceof InCallActivity) ?
                ((InCallActivity) getActivity()).isDialpadVisible() : false;
    }

    @Override
    public void displayManageConferencePanel(boolean value) {
        // Forwarded only when hosted by an InCallActivity; otherwise this does nothing.
        if (getActivity() != null
                    && getActivity() instanceof InCallActivity) {
            ((InCallActivity) getActivity()).displayManageConferencePanel(value);
        }
    }

    @Override
    public void showManageConferenceCallButton() {
    }

    @Override
    public void showGenericMergeButton() {
    }

    @Override
    public void hideExtraRow() {
        // GONE removes the extra row from the layout instead of leaving blank space.
        mExtraRowButton.setVisibility(View.GONE);
    }
    @Override
    public void setCallState(InCallPresenter.InCallState inCallState, CallList callList) {
        Log.w(this, "setCallState(): inCallState=" + inCallState);

        // Get call for display
        int numberOfCalls = callList.getNumberOfCalls();
        Call call;
        if(numberOfCalls == 0){
            Log.w(this, "setCallState(): Illegal state, number of calls in CallList = 0");
            return;
        } else if (numberOfCalls == 1) {
            call = callList.getFirstCallInList();
        } else {
            isMultipleCall = true;
            if(inCallState == InCallPresenter.InCallState.INCOMING)
                call = callList.getIncomingCall();
            else if(inCallState == InCallPresenter.InCallState.OUTGOING)
                call = callList.getOutgoingCall();
            else
                call = Presenter.getCallToDisplay(callList, null, false);
        }
        // Covers a state that names no matching call, for example INCOMING with no incoming call
        // in the list.
        if (call == null) {
            Log.w(this, "setCallState(): can't find call to display");
            return;
        }
	int state = call.getState();
        Log.d(this, "SS_FCallButtonFragment setCallState call state: " + state);

        // State 2 restores this call's saved mute flag from the inherited mCallMuteStateList
        // (keyed by call id), defaults to unmuted when the id is absent, and enables the mute
        // button. State 5 forces unmute and disables it. If the map is null, state 2 only enables
        // mute.
        if (state == 2) {
                if(mCallMuteStateList != null) {
                    if (mCallMuteStateList.containsKey(call.getCallId())) {
                            Log.d(this, "SS_FCallButtonFragment mCallMuteStateList has callid: " + call.getCallId());
                            boolean isMuted = mCallMuteStateList.get(call.getCallId());
                            Log.d(this, "SS_FCallButtonFragment isMuted: " + isMuted);
                            setMute(isMuted);
                    } else {
                            Log.d(this, "SS_FCallButtonFragment mCallMuteStateList doesnot have callid: " + call.getCallId());
                            setMute(false);
                    }
                }
                enableMute(true);
        } else if (state == 5) {
                setMute(false);
                enableMute(false);
        }

        // States 1 and 0 stop here, after the mute handling above, so they leave the button and
        // after-call views unchanged.
        if (state == 1 || state == 0) {
                Log.w(this, "setCallState(): Call state is Idle or INVALID for callId="
                    + call.getCallId());
                return;
        }

        switch(state){
            // State 7 disables mute and the dialpad toggle but leaves the other buttons as they
            // are.
            case 7:
                mMuteButton.setEnabled(false);
                mShowDialpadButton.setEnabled(false);
                break;

            case 8:
                // State 8 makes the table INVISIBLE, which keeps its space in the layout, and
                // hides every after-call view.
                mCallButtonContainer.setVisibility(View.INVISIBLE);
                mViewContactBtn.setVisibility(View.GONE);
                mNocontactCallDisconnectedButtons.setVisibility(View.GONE);
                mBottomRowCallDisconnectedButtons.setVisibility(View.GONE);
                break;

            case 9:
                // State 9 has three outcomes. A conference call hides everything and drops its
                // mute entry. While isMultipleCall is set, the flag is cleared and the layout is
                // kept. Otherwise the after-call shortcuts replace the table.
                if (call.isConferenceCall()) {
                    mCallButtonContainer.setVisibility(View.INVISIBLE);
                    mViewContactBtn.setVisibility(View.GONE);
                    mNocontactCallDisconnectedButtons.setVisibility(View.GONE);
                    mBottomRowCallDisconnectedButtons.setVisibility(View.GONE);
                    /*
                     * Remove the entry from map as the call is disconnected.
                     */
                    if(mCallMuteStateList != null && mCallMuteStateList.containsKey(call.getCallId())) {
                        mCallMuteStateList.remove(Integer.valueOf(call.getCallId()));
                    }
                } else if (isMultipleCall) {
                    isMultipleCall = false;
                    break;

                } else {
                     mCallButtonContainer.setVisibility(View.INVISIBLE);
                     // Captured by the listeners below, so each shortcut uses the number of the
                     // call that just ended.
                     final String phoneNumber = call.getNumber();

                     mNocontactCallDisconnectedButtons.setVisibility(View.VISIBLE);
                     final ContactInfoCache infoCache = ContactInfoCache.getInstance(getActivity());
                     final ContactInfoCache.ContactCacheEntry entry = infoCache.getInfo(call.getCallId());
                     // No cache entry, or an entry without a personUri, is treated as an unknown
                     // number: View contact is hidden and the create and add-to-existing buttons
                     // are offered instead.
                     if(entry == null || entry.personUri == null) {
                            mViewContactBtn.setVisibility(View.GONE);

                            mNocontactCallDisconnectedButtons.setVisibility(View.VISIBLE);

                            View createContactBtn = mNocontactCallDisconnectedButtons.findViewById(R.id.createContactBtn);
                            // Listeners are set again on every qualifying state-9 update,
                            // replacing the previous ones so they use the current call's number.
                            createContactBtn.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View view) {
                                         createContactClicked(phoneNumber);
                                     }
                            });

                            View updateExistingBtn = mNocontactCallDisconnectedButtons.findViewById(R.id.updateExistingBtn);
                            updateExistingBtn.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View view) {
                                         updateContactClicked(phoneNumber);
                                     }
                            });
                     } else {
                             // A known contact gets a single View contact button that opens the
                             // cached personUri, and the create/update row is hidden.
                             mViewContactBtn.setVisibility(View.VISIBLE);
                             mViewContactBtn.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View view) {
                                         viewContactClicked(entry.personUri);
                                     }
                             });
                             mNocontactCallDisconnectedButtons.setVisibility(View.GONE);
                     }

                     // The message row is shown in this branch whether or not the number is a
                     // known contact.
                     mBottomRowCallDisconnectedButtons.setVisibility(View.VISIBLE);

                     View messageBtn = mBottomRowCallDisconnectedButtons.findViewById(R.id.messageBtn);
                     messageBtn.setOnClickListener(new View.OnClickListener() {
                             @Override
                             public void onClick(View view) {
                                 messageButtonClicked(phoneNumber);
                             }
                     });

                    }
                break;
             default:
                // Any other state restores the button table and hides all after-call views,
                // undoing cases 8 and 9.
                mCallButtonContainer.setVisibility(View.VISIBLE);
                mViewContactBtn.setVisibility(View.GONE);
                mNocontactCallDisconnectedButtons.setVisibility(View.GONE);
                mBottomRowCallDisconnectedButtons.setVisibility(View.GONE);
        }
   }

    private void viewContactClicked(final Uri personUri) {
        // Opens the contact in a viewer, launched in its own task because of
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(Intent.ACTION_VIEW, personUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    private void createContactClicked(final String phoneNumber) {
        // Opens a new raw contact form with the phone field pre-filled with the call's number.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    private void updateContactClicked(final String phoneNumber) {
        // ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing contact
        // or create one, with the number pre-filled. The boolean extra asks the editor to close
        // once the save completes.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    private void callButtonClicked(final String phoneNumber) {
        // Places a call by building a tel: URI, with the number appended as given.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    private void messageButtonClicked(final String phoneNumber) {
        // Opens an SMS composer addressed to the number through an smsto: URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

/**
 * Forwards the Bluetooth connection state to the host. Unlike the dialpad methods it casts without
 * checking the host type, so the host must be an InCallActivity.
 */
@Override
public void updateBluetoothConnectionStatus(int state) {
        ((InCallActivity) getActivity()).displayBluetoothSettings(state);
}

@Override
public TelephonyManager getTelePhonyManager() {
        // Looks up the telephony system service through the hosting activity, so it needs the
        // fragment to be attached.
        return (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
}
}
