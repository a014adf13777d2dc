/*
 * Keeps the conference manager panel in step with the call list while the panel is shown.
 * onUiReady registers the presenter as an in-call state listener, and onUiUnready removes it. Each
 * state change that arrives with the panel visible either refreshes the rows through update or
 * hides the panel. update saves the conference's child call ids in mCallerIds, fills up to five
 * rows from the contact cache and starts the conference timer. The end and separate buttons of row
 * n later act on mCallerIds[n], so rows and ids stay matched by index.
 */
package com.ixvolia.android.incallui;

import android.os.SystemClock;

import com.ixvolia.android.services.telephony.common.Call;

/**
 * Logic of the conference manager panel: one row per party of the conference call, with end and
 * separate buttons, and the conference time.
 */
public class ConferenceManagerPresenter extends Presenter<ConferenceManagerPresenter.ConferenceManagerUi>
        implements InCallPresenter.InCallStateListener {

    /** Rows caller0 .. caller4 of the panel. */
    private static final int MAX_CALLERS_IN_CONFERENCE = 5;

    /**
     * Child call ids of the conference in row order, or null when no conference call was found.
     * More ids than rows may be kept, but only the first five get a row.
     */
    private Integer[] mCallerIds;

    public interface ConferenceManagerUi extends Ui {
        void setVisible(boolean on);

        boolean isFragmentVisible();

        void setRowVisible(int rowId, boolean on);

        void displayCallerInfoForConferenceRow(int rowId, String callerName, String callerNumber,
                String callerNumberType);

        void setupEndButtonForRow(int rowId);

        void setupSeparateButtonForRow(int rowId);

        /**
         * base is in SystemClock.elapsedRealtime() time, as a Chronometer takes it.
         */
        void startConferenceTime(long base);

        void stopConferenceTime();
    }

    public ConferenceManagerPresenter() {
    }

    @Override
    public void onUiReady(ConferenceManagerUi ui) {
        super.onUiReady(ui);
        InCallPresenter.getInstance().addListener(this);
    }

    @Override
    public void onUiUnready(ConferenceManagerUi ui) {
        InCallPresenter.getInstance().removeListener(this);
        super.onUiUnready(ui);
    }

    @Override
    public void onStateChange(InCallPresenter.InCallState state, CallList callList) {
        // While the panel is hidden or the UI is detached, state changes are ignored and the rows
        // keep their last contents.
        if (getUi() != null && getUi().isFragmentVisible()) {
            if (state == InCallPresenter.InCallState.INCALL) {
                update(callList);
            } else {
                // Any state other than INCALL (ringing, dialing or no calls) closes the panel.
                getUi().setVisible(false);
            }
        }
    }

    /**
     * Fills the rows from the conference call; hides the panel when there is none.
     */
    public void update(CallList callList) {
        final ConferenceManagerUi ui = getUi();
        if (ui == null) {
            return;
        }
        final Call conferenceCall = callList.getActiveOrBackgroundCall();
        // A plain single call is treated like no call: the ids are dropped, so the end and
        // separate buttons do nothing.
        if (conferenceCall == null || !conferenceCall.isConferenceCall()) {
            Log.d(this, "update: no conference call");
            mCallerIds = null;
            ui.stopConferenceTime();
            ui.setVisible(false);
            return;
        }
        mCallerIds = conferenceCall.getChildCallIds().toArray(new Integer[0]);
        final ContactInfoCache cache = ContactInfoCache.getInstance(InCallPresenter.getInstance().getContext());
        // All five rows are set on each pass, so rows left over from a larger conference get
        // hidden.
        for (int i = 0; i < MAX_CALLERS_IN_CONFERENCE; i++) {
            if (i < mCallerIds.length) {
                // The parties' own calls end once the conference stands; their looked-up
                // contacts stay in the cache.
                final ContactInfoCache.ContactCacheEntry entry = cache.getInfo(mCallerIds[i]);
                final Call call = callList.getCall(mCallerIds[i]);
                String name = entry != null ? entry.name : null;
                // Without a cached contact the name stays null, and the number falls back to the
                // party's own call when the call list still has it.
                String number = entry != null ? entry.number : (call != null ? call.getNumber() : null);
                ui.displayCallerInfoForConferenceRow(i, name, number, entry != null ? entry.label : null);
                ui.setupEndButtonForRow(i);
                ui.setupSeparateButtonForRow(i);
                ui.setRowVisible(i, true);
            } else {
                ui.setRowVisible(i, false);
            }
        }
        final long connectTime = conferenceCall.getConnectTime();
        if (connectTime > 0) {
            // Turns the wall-clock connect time into the elapsed-realtime base a Chronometer
            // counts from. With elapsedRealtime 500000 and the call connected 90000 ms ago, the
            // base is 410000 and the timer shows 1:30.
            ui.startConferenceTime(SystemClock.elapsedRealtime() - (System.currentTimeMillis() - connectTime));
        } else {
            // A connect time of zero or less is taken as unknown, so the timer is stopped.
            ui.stopConferenceTime();
        }
    }

    public int getMaxCallersInConference() {
        return MAX_CALLERS_IN_CONFERENCE;
    }

    public void endConferenceConnection(int rowId) {
        // With no conference, or a row past the end of mCallerIds, the button does nothing.
        if (mCallerIds != null && rowId < mCallerIds.length) {
            CallCommandClient.getInstance().disconnectCall(mCallerIds[rowId]);
        }
    }

    public void separateConferenceConnection(int rowId) {
        if (mCallerIds != null && rowId < mCallerIds.length) {
            CallCommandClient.getInstance().separateCall(mCallerIds[rowId]);
        }
    }
}
