/*
 * Broadcast receiver that hands incoming GCM intents to the intent service whose fully qualified
 * class name it returns.
 */
package com.selnevan.ello.gcmclient;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "com.selnevan.ello.GCMIntentService";
    }
}
