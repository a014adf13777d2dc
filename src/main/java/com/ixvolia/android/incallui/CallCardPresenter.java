/*
 * Decides which calls the call card shows and keeps its UI in step with them. On each in-call
 * state change, onStateChange picks a primary call (the incoming or outgoing call, or one from
 * getCallToDisplay) and a secondary call, starts an asynchronous contact lookup for each slot
 * whose call id changed, and pushes display info, call state and elapsed time to the UI. A lookup
 * result is applied only if the same call still holds that slot. A main-thread Handler runs a
 * one-second timer for the duration of an active primary call. Listeners are added in onUiReady
 * and removed in onUiUnready, where the timer is stopped and all call state cleared.
 */
package com.ixvolia.android.incallui;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.ixvolia.android.services.telephony.common.AudioMode;
import com.ixvolia.android.services.telephony.common.Call;

/**
 * Logic of the call card: the primary call (name, number, photo, state, elapsed time) and the
 * secondary (held) call.
 */
public class CallCardPresenter extends Presenter<CallCardPresenter.CallCardUi>
        implements InCallPresenter.InCallStateListener, AudioModeProvider.AudioModeListener {

    /**
     * Period of the elapsed-time update; the shown duration has whole-second resolution, so one
     * update per second keeps it current.
     */
    private static final long CALL_TIME_UPDATE_INTERVAL_MS = 1000;

    /**
     * The calls last pushed to the UI; onStateChange compares new picks against them by call id to
     * tell whether a new contact lookup is needed.
     */
    private Call mPrimary;
    private Call mSecondary;
    /**
     * Lookup results for mPrimary and mSecondary; null until a lookup answers, and reset to null
     * whenever the call in that slot changes, so info of an earlier call is never shown for a new
     * one.
     */
    private ContactInfoCache.ContactCacheEntry mPrimaryContactInfo;
    private ContactInfoCache.ContactCacheEntry mSecondaryContactInfo;
    /**
     * Bound to the main looper, so the timer runs on the UI thread whatever thread builds the
     * presenter.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps startCallTimer from posting the updater twice; stopCallTimer clears it so a run
     * already in progress does not repost itself.
     */
    private boolean mCallTimerRunning = false;
    private final Runnable mCallTimeUpdater = new Runnable() {
        @Override
        public void run() {
            updateCallTime();
            // Reposting after the update lets updateCallTime end the chain itself: when it calls
            // stopCallTimer the flag is false and nothing is posted.
            if (mCallTimerRunning) {
                mHandler.postDelayed(this, CALL_TIME_UPDATE_INTERVAL_MS);
            }
        }
    };

    /**
     * The view side of the card: the presenter passes raw call and contact fields, and the view
     * chooses the text and pictures, such as the conference title and the default photo.
     */
    public interface CallCardUi extends Ui {
        /**
         * nameIsNumber: no name is known and name holds the number.
         */
        void setPrimary(String number, String name, boolean nameIsNumber, String label, Drawable photo,
                boolean isConference, boolean isGeneric, boolean isSipCall);

        void setSecondary(boolean show, String name, boolean nameIsNumber, String label, Drawable photo,
                boolean isConference, boolean isGeneric);

        void setCallState(int state, Call.DisconnectCause cause, boolean bluetoothOn, String gatewayLabel,
                String gatewayNumber, int callId);

        void setPrimaryCallElapsedTime(boolean show, String duration);

        void setPrimaryImage(Drawable image);

        void setSecondaryImage(Drawable image);
    }

    public CallCardPresenter() {
    }

    @Override
    public void onUiReady(CallCardUi ui) {
        super.onUiReady(ui);
        // Cleared before the first onStateChange so both slots count as changed against any
        // non-null pick, which forces fresh contact lookups when the UI comes back.
        mPrimary = null;
        mSecondary = null;
        AudioModeProvider.getInstance().addListener(this);
        InCallPresenter.getInstance().addListener(this);
        // Pulls the current state at once instead of waiting for the next change event.
        onStateChange(InCallPresenter.getInstance().getInCallState(), CallList.getInstance());
    }

    @Override
    public void onUiUnready(CallCardUi ui) {
        // Listeners are removed first so no state change arrives while fields are being cleared,
        // and the timer is stopped so no queued update runs after the UI is gone.
        InCallPresenter.getInstance().removeListener(this);
        AudioModeProvider.getInstance().removeListener(this);
        stopCallTimer();
        mPrimary = null;
        mSecondary = null;
        mPrimaryContactInfo = null;
        mSecondaryContactInfo = null;
        super.onUiUnready(ui);
    }

    @Override
    public void onStateChange(InCallPresenter.InCallState state, CallList callList) {
        final CallCardUi ui = getUi();
        if (ui == null) {
            return;
        }
        Call primary = null;
        Call secondary = null;
        // INCOMING and OUTGOING make the ringing or dialing call primary; getIncomingCall prefers
        // an INCOMING call over a CALL_WAITING one.
        if (state == InCallPresenter.InCallState.INCOMING) {
            primary = callList.getIncomingCall();
        } else if (state == InCallPresenter.InCallState.OUTGOING) {
            primary = callList.getOutgoingCall();
        }
        // In any state other than INCALL with no incoming or outgoing call found, primary and
        // secondary both stay null and the card is cleared.
        if (primary != null) {
            // The call that was active before is now the secondary one.
            secondary = getCallToDisplay(callList, null, true);
        } else if (state == InCallPresenter.InCallState.INCALL) {
            primary = getCallToDisplay(callList, null, false);
            secondary = getCallToDisplay(callList, primary, true);
        }

        // Compared before the fields are overwritten; isSameCall matches by call id, so a newer
        // Call object for the same call keeps its contact info and starts no new lookup.
        final boolean primaryChanged = !isSameCall(mPrimary, primary);
        final boolean secondaryChanged = !isSameCall(mSecondary, secondary);
        mPrimary = primary;
        mSecondary = secondary;

        if (primaryChanged) {
            mPrimaryContactInfo = null;
            if (primary != null) {
                // The incoming flag is true just for the primary call while the state is INCOMING.
                startContactInfoSearch(primary, true, state == InCallPresenter.InCallState.INCOMING);
            }
        }
        if (secondaryChanged) {
            mSecondaryContactInfo = null;
            if (secondary != null) {
                startContactInfoSearch(secondary, false, false);
            }
        }
        // Called even when no slot changed, so new call data such as a conference flag reaches the
        // UI; without lookup info the raw number is shown.
        updatePrimaryDisplayInfo();
        updateSecondaryDisplayInfo();

        if (mPrimary != null) {
            updateCallState();
        }
        // The timer needs an ACTIVE primary with a connect time above 0; for example a call that
        // turns ACTIVE with connect time 0 shows no duration until a later state change brings a
        // time.
        if (mPrimary != null && mPrimary.getState() == Call.State.ACTIVE && mPrimary.getConnectTime() > 0) {
            startCallTimer();
        } else {
            stopCallTimer();
            ui.setPrimaryCallElapsedTime(false, null);
        }
    }

    @Override
    public void onAudioMode(int mode) {
        // The audio mode only affects the Bluetooth icon on the state label, so the state is sent
        // again with the new mode.
        if (mPrimary != null && getUi() != null) {
            updateCallState();
        }
    }

    /**
     * Mute, supported modes and Bluetooth connection status do not change what the card shows.
     */
    @Override
    public void onMute(boolean muted) {
    }

    @Override
    public void onSupportedAudioMode(int mask) {
    }

    @Override
    public void updateBluetoothConnectionStatus(int connectionStatus) {
    }

    private void updateCallState() {
        final boolean bluetoothOn = AudioModeProvider.getInstance().getAudioMode() == AudioMode.BLUETOOTH;
        // The gateway label and number are passed as null.
        getUi().setCallState(mPrimary.getState(), mPrimary.getDisconnectCause(), bluetoothOn, null, null,
                mPrimary.getCallId());
    }

    private void updateCallTime() {
        final CallCardUi ui = getUi();
        // Stops itself when the UI is gone or the primary is no longer ACTIVE, and hides the
        // duration if a UI still exists.
        if (ui == null || mPrimary == null || mPrimary.getState() != Call.State.ACTIVE) {
            stopCallTimer();
            if (ui != null) {
                ui.setPrimaryCallElapsedTime(false, null);
            }
            return;
        }
        // Example: connected at T and now at T + 65,400 ms gives 65 whole seconds, which DateUtils
        // formats as 01:05; a negative difference is clamped to 0 and shows 00:00.
        final long duration = System.currentTimeMillis() - mPrimary.getConnectTime();
        ui.setPrimaryCallElapsedTime(true, DateUtils.formatElapsedTime(Math.max(0, duration) / 1000));
    }

    private void startCallTimer() {
        if (!mCallTimerRunning) {
            mCallTimerRunning = true;
            // post rather than postDelayed, so the first value appears at once instead of after a
            // second.
            mHandler.post(mCallTimeUpdater);
        }
    }

    private void stopCallTimer() {
        mCallTimerRunning = false;
        // Removes any queued run as well as clearing the flag, so stopping between ticks leaves
        // nothing pending.
        mHandler.removeCallbacks(mCallTimeUpdater);
    }

    private void startContactInfoSearch(final Call call, final boolean isPrimary, boolean isIncoming) {
        final ContactInfoCache cache = ContactInfoCache.getInstance(InCallPresenter.getInstance().getContext());
        cache.findInfo(call.getIdentification(), isIncoming, new ContactInfoCache.ContactInfoCacheCallback() {
            @Override
            public void onContactInfoComplete(int callId, ContactInfoCache.ContactCacheEntry entry) {
                // The callback may arrive after the slots have changed; matching both the slot and
                // the call id drops results for a call no longer shown there, for example a lookup
                // started for call 3 as primary is ignored once call 5 is primary.
                if (isPrimary && isSameCall(mPrimary, call)) {
                    mPrimaryContactInfo = entry;
                    updatePrimaryDisplayInfo();
                } else if (!isPrimary && isSameCall(mSecondary, call)) {
                    mSecondaryContactInfo = entry;
                    updateSecondaryDisplayInfo();
                }
            }

            @Override
            public void onImageLoadComplete(int callId, ContactInfoCache.ContactCacheEntry entry) {
                // The image can arrive after onUiUnready, when there is no UI to update.
                if (getUi() == null) {
                    return;
                }
                if (isPrimary && isSameCall(mPrimary, call)) {
                    getUi().setPrimaryImage(entry.photo);
                } else if (!isPrimary && isSameCall(mSecondary, call)) {
                    getUi().setSecondaryImage(entry.photo);
                }
            }
        });
    }

    private void updatePrimaryDisplayInfo() {
        final CallCardUi ui = getUi();
        if (ui == null) {
            return;
        }
        if (mPrimary == null) {
            ui.setPrimary(null, null, false, null, null, false, false, false);
            return;
        }
        // The SIP tag on the card comes from the primary call's getCallIPStatus being 1.
        final boolean isSipCall = mPrimary.getCallIPStatus() == 1;
        final boolean isGeneric = mPrimary.can(Call.Capabilities.GENERIC_CONFERENCE);
        // A conference ignores any contact info; the view supplies its title and picture.
        if (mPrimary.isConferenceCall()) {
            ui.setPrimary(null, null, false, null, null, true, isGeneric, isSipCall);
        } else if (mPrimaryContactInfo != null) {
            final ContactInfoCache.ContactCacheEntry info = mPrimaryContactInfo;
            // An entry with an empty name shows its number on the name line and sets nameIsNumber,
            // so the view hides the separate number line.
            final boolean nameIsNumber = TextUtils.isEmpty(info.name);
            ui.setPrimary(info.number, nameIsNumber ? info.number : info.name, nameIsNumber, info.label,
                    info.photo, false, isGeneric, isSipCall);
        } else {
            // Until the lookup is done, the number stands for the name.
            ui.setPrimary(mPrimary.getNumber(), mPrimary.getNumber(), true, null, null, false, isGeneric,
                    isSipCall);
        }
    }

    private void updateSecondaryDisplayInfo() {
        final CallCardUi ui = getUi();
        if (ui == null) {
            return;
        }
        if (mSecondary == null) {
            ui.setSecondary(false, null, false, null, null, false, false);
            return;
        }
        final boolean isGeneric = mSecondary.can(Call.Capabilities.GENERIC_CONFERENCE);
        // The secondary row follows the same order as the primary one: conference first, then
        // lookup info, then the raw number.
        if (mSecondary.isConferenceCall()) {
            ui.setSecondary(true, null, false, null, null, true, isGeneric);
        } else if (mSecondaryContactInfo != null) {
            final ContactInfoCache.ContactCacheEntry info = mSecondaryContactInfo;
            final boolean nameIsNumber = TextUtils.isEmpty(info.name);
            ui.setSecondary(true, nameIsNumber ? info.number : info.name, nameIsNumber, info.label, info.photo,
                    false, isGeneric);
        } else {
            ui.setSecondary(true, mSecondary.getNumber(), true, null, null, false, isGeneric);
        }
    }

    /**
     * Two nulls count as the same and a null never matches a call; two calls match by id alone,
     * not by state or object identity.
     */
    private static boolean isSameCall(Call a, Call b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getCallId() == b.getCallId();
    }
}
