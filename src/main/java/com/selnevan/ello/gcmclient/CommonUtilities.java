/*
 * Holds shared constants and process-wide mutable registration state for the push-messaging
 * client, and sends the broadcast that asks the UI to show a message.
 */
package com.selnevan.ello.gcmclient;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

    static final String DISPLAY_MESSAGE_ACTION = "com.selnevan.ello.gcmclient.DISPLAY_MESSAGE";
    /**
     * GcmService listens for this action and reads a "token" extra from it to choose which retry
     * to run.
     */
    public static final String INTENT_FOR_DISC_RETRY = "com.ixvolia.discover.intent.RETRY";
    static final String TAG = "SmartChat:GCM";
    /**
     * Static and mutable, shared across the whole process; they start as null and false.
     */
    public static String SENDER_ID = null;
    public static String REGN_ID = null;
    public static Boolean RegnStatus = false;
    /**
     * The displayed message travels under this extra key, so a receiver of DISPLAY_MESSAGE_ACTION
     * must read it back with the same key.
     */
    public static final String EXTRA_MESSAGE = "MSISDN";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
