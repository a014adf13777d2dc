/*
 * Dispatches call-control broadcasts sent from a notification by comparing the intent action with
 * four fixed strings. Hang-up goes straight to the InCallPresenter singleton, while mute, speaker
 * and unhold are forwarded to a listener that must be set through setActionListener before such a
 * broadcast arrives. Any other action is only logged.
 */
package com.ixvolia.android.incallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that handles ongoing-call actions (hang up, mute, speaker, unhold)
 * sent from a notification.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Stays null until setActionListener is called; only the mute, speaker and unhold branches
     * read it.
     */
    private InCallApp.IActionListener mListener;

    public NotificationBroadcastReceiver() {
    }

    public void setActionListener(InCallApp.IActionListener listerner) {
        mListener = listerner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(this, "Broadcast from Notification: " + action);

        if (action.equals("com.android.incallui.ACTION_HANG_UP_ONGOING_CALL")) {
            InCallPresenter.getInstance().hangUpOngoingCall(context);
        }else if(action.equals("com.android.incallui.ACTION_MUTE_ONGOING_CALL")){
            Log.i(this,"ACTION_MUTE_ONGOING_CALL");
            mListener.handleMuteForNotification();
        }else if(action.equals("com.android.incallui.ACTION_SPEAKER_ONGOING_CALL")){
            Log.i(this,"ACTION_SPEAKER_ONGOING_CALL");
            mListener.handleSpeakerForNotification();
        }else if(action.equalsIgnoreCase("com.android.incallui.ACTION_UNHOLD_ONGOING_CALL")){
            Log.i(this,"ACTION_UNHOLD_ONGOING_CALL");
            mListener.handleUnholdFromNotification(true);
        }
    }
}
