package com.ixvolia.android.incallui;

import com.ixvolia.android.services.telephony.common.Call;

/**
 * Base of the presenters: holds the Ui while it is ready.
 */
public abstract class Presenter<U extends Ui> {

    private U mUi;

    /**
     * Picks the call to show: an active call, then (unless skipDisconnected) one being or
     * already disconnected, then a held one; excludeCall is never chosen.
     */
    public static Call getCallToDisplay(CallList callList, Call excludeCall, boolean skipDisconnected) {
        final int[] states = skipDisconnected
                ? new int[] { Call.State.ACTIVE, Call.State.ONHOLD }
                : new int[] { Call.State.ACTIVE, Call.State.DISCONNECTING, Call.State.DISCONNECTED,
                        Call.State.ONHOLD };
        for (int state : states) {
            for (int position = 0; ; position++) {
                Call call = callList.getCallWithState(state, position);
                if (call == null) {
                    break;
                }
                if (excludeCall == null || call.getCallId() != excludeCall.getCallId()) {
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * Called once the Ui is created and ready to show data.
     */
    public void onUiReady(U ui) {
        mUi = ui;
    }

    /**
     * Called when the Ui is about to go away; subclasses drop their listeners here.
     */
    public void onUiUnready(U ui) {
        mUi = null;
    }

    public U getUi() {
        return mUi;
    }
}
