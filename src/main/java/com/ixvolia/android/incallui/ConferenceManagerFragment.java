/*
 * Shows the conference manager panel for its presenter: one row per conference party, which the
 * presenter fills through displayCallerInfoForConferenceRow, setRowVisible and the button setup
 * methods, plus a chronometer header for the conference time. Row index i is bound to layout id
 * ROW_IDS[i], and the number of rows is the presenter's getMaxCallersInConference. Showing the
 * panel asks the presenter to refresh from the current CallList; hiding it, also through the done
 * button, stops the chronometer.
 */
package com.ixvolia.android.incallui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

/**
 * The panel that lists the parties of a conference call (rows caller0..caller4) with end and
 * separate buttons, under a header that counts the conference time. Hidden until shown.
 */
public class ConferenceManagerFragment
        extends BaseFragment<ConferenceManagerPresenter, ConferenceManagerPresenter.ConferenceManagerUi>
        implements ConferenceManagerPresenter.ConferenceManagerUi {

    /**
     * The index is the row id the presenter uses, so this order decides which row of the layout
     * each party lands in.
     */
    private static final int[] ROW_IDS = { R.id.caller0, R.id.caller1, R.id.caller2, R.id.caller3, R.id.caller4 };

    private View[] mConferenceCallList;
    private Chronometer mConferenceTime;

    @Override
    public ConferenceManagerPresenter createPresenter() {
        return new ConferenceManagerPresenter();
    }

    @Override
    public ConferenceManagerPresenter.ConferenceManagerUi getUi() {
        return this;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.conference_manager_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The row count comes from the presenter, and each slot is bound by its index into
        // ROW_IDS.
        mConferenceCallList = new View[getPresenter().getMaxCallersInConference()];
        for (int i = 0; i < mConferenceCallList.length; i++) {
            mConferenceCallList[i] = view.findViewById(ROW_IDS[i]);
        }
        mConferenceTime = (Chronometer) view.findViewById(R.id.manageConferenceHeader);
        // Chronometer puts its elapsed time into this format string when it draws.
        mConferenceTime.setFormat(getString(R.string.caller_manage_header));
        view.findViewById(R.id.manage_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The done button goes through setVisible(false), so it also stops the conference
                // time.
                setVisible(false);
            }
        });
        view.setVisibility(View.GONE);
    }

    @Override
    public void setVisible(boolean on) {
        final View view = getView();
        // Before the view exists, or after it is gone, nothing happens.
        if (view == null) {
            return;
        }
        if (on) {
            view.setVisibility(View.VISIBLE);
            // The rows are refreshed each time the panel opens, from the current CallList.
            getPresenter().update(CallList.getInstance());
        } else {
            stopConferenceTime();
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isFragmentVisible() {
        return getView() != null && getView().getVisibility() == View.VISIBLE;
    }

    @Override
    public void setRowVisible(int rowId, boolean on) {
        // rowId is a direct index into the rows bound in onViewCreated.
        mConferenceCallList[rowId].setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * Without a name the number takes the name line.
     */
    @Override
    public void displayCallerInfoForConferenceRow(int rowId, String callerName, String callerNumber,
            String callerNumberType) {
        final View row = mConferenceCallList[rowId];
        final TextView nameView = (TextView) row.findViewById(R.id.conferenceCallerName);
        final TextView numberView = (TextView) row.findViewById(R.id.conferenceCallerNumber);
        final TextView numberTypeView = (TextView) row.findViewById(R.id.conferenceCallerNumberType);
        // The number and type lines are hidden in that case, so the number is not shown twice.
        if (TextUtils.isEmpty(callerName)) {
            nameView.setText(callerNumber);
            numberView.setVisibility(View.GONE);
            numberTypeView.setVisibility(View.GONE);
        } else {
            nameView.setText(callerName);
            numberView.setText(callerNumber);
            numberView.setVisibility(View.VISIBLE);
            numberTypeView.setText(callerNumberType);
            numberTypeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setupEndButtonForRow(final int rowId) {
        final View endButton = mConferenceCallList[rowId].findViewById(R.id.conferenceCallerDisconnect);
        // The listener keeps only rowId, so a click acts on whatever party the presenter maps to
        // that row at click time.
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().endConferenceConnection(rowId);
            }
        });
    }

    @Override
    public void setupSeparateButtonForRow(final int rowId) {
        final View separateButton = mConferenceCallList[rowId].findViewById(R.id.conferenceCallerSeparate);
        separateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().separateConferenceConnection(rowId);
            }
        });
    }

    @Override
    public void startConferenceTime(long base) {
        // base is on the Chronometer's clock, SystemClock.elapsedRealtime, not on wall-clock time.
        mConferenceTime.setBase(base);
        mConferenceTime.start();
    }

    @Override
    public void stopConferenceTime() {
        mConferenceTime.stop();
    }
}
