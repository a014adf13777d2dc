package com.ixvolia.android.incallui;

import android.telephony.PhoneNumberUtils;

/**
 * Logic of the in-call dialpad: each key shows its digit and sends its DTMF tone.
 */
public class DialpadPresenter extends Presenter<DialpadPresenter.DialpadUi> {

    public interface DialpadUi extends Ui {
        void appendDigitsToField(char digit);
    }

    public DialpadPresenter() {
    }

    /**
     * A key went down: 0-9, * and # play their tone until stopTone().
     */
    public void processDtmf(char c) {
        Log.d(this, "Processing dtmf key " + c);
        if (PhoneNumberUtils.is12Key(c)) {
            if (getUi() != null) {
                getUi().appendDigitsToField(c);
            }
            CallCommandClient.getInstance().playDtmfTone(c, false);
        } else {
            Log.d(this, "ignoring dtmf request for '" + c + "'");
        }
    }

    /**
     * The key went up.
     */
    public void stopTone() {
        CallCommandClient.getInstance().stopDtmfTone();
    }
}
