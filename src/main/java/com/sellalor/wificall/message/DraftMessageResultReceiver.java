/*
 * A ResultReceiver that passes each result code and bundle on to one listener set through
 * setReceiver. The constants name the codes the draft helper sends, and callbacks run on the
 * Handler given to the constructor.
 */
package com.sellalor.wificall.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.selnevan.ello.activation.dto.KinLog;

public class DraftMessageResultReceiver extends ResultReceiver {
    public static final String TAG = "SmartChat:DraftMessageResultReceiver";
    public static final int DRAFT_CREATED = 1;
    public static final int SHOW_DRAFT_MESSAGE = 2;
    public static final int SHOW_DRAFT_RECENTS = 3;

    private DraftResultReceiver mReceiver;

    public DraftMessageResultReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        KinLog.d(TAG,"onReceiveResult called..");
        super.onReceiveResult(resultCode,resultData);
        // If no listener has been set, the result is dropped after the base call.
        if(mReceiver != null ) {
            KinLog.d(TAG,"mReceiver not null result sent...");
            mReceiver.onReceiveResult(resultCode,resultData);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setReceiver(DraftResultReceiver receiver) {
        mReceiver = receiver;
    }

    public interface DraftResultReceiver {
        public void onReceiveResult(int resultCode,Bundle resultData);
    }
}
