/*
 * Reports call, SMS, MMS, handout and SIP registration events to a remote tester as broadcasts.
 * Each static method first asks SCRemoteTestUtil.getRemoteTestInProgress(); when that is false it
 * only writes a debug line and returns. Otherwise it builds an Intent with a fixed action and
 * string extras, usually the number under "E164" plus a status, reason or text. It then sends the
 * Intent through the application context from NgnApplication.getContext(), with
 * REMOTE_TEST_PERMISSION as the receiver permission. The SMS and MMS status methods take their
 * numbers from state stored in SCRemoteTestUtil rather than from parameters, so that state must be
 * set before they are called.
 */
package com.selnevan.ello.remotetester;

import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;

import java.util.ArrayList;

/**
 * Holds no state: every member is static and each method reads the test flag afresh, so no
 * instance is ever needed.
 */
public class SCTestResponseSender {
    private static final String TAG = "SmartChat:SCTestResponseSender";
    /** The signature permission the remote tester holds; only it receives the results. */
    private static final String REMOTE_TEST_PERMISSION = "com.ixvolia.ello.permission.REMOTE_TEST";

    /**
     * To notify the state of a call for the given number.
     * 
     */
    public static void notifyCallState(String number, String state) {

        // Every method opens with this same guard, so callers need not check the flag themselves,
        // and outside a remote test nothing is broadcast.
        if (!SCRemoteTestUtil.getRemoteTestInProgress()) {
            KinLog.d(TAG,
                    "notifyCallState is called when remote test is not set. not processing");
            return;
        }

        KinLog.i(TAG, "Inside notifyCallState number = " + number + " state = "
                + state);
        // A receiver must match this exact action string and read the "E164" and "CallState" keys;
        // these strings are the whole contract with it.
        Intent i = new Intent("com.ixvolia.ello.NOTIFY_CALL_STATE");
        i.putExtra("E164", number);
        i.putExtra("CallState", state);
        Context appCtx = NgnApplication.getContext();
        // The second argument limits delivery to receivers that hold REMOTE_TEST_PERMISSION. Using
        // the application context means callers need not pass a Context in.
        appCtx.sendBroadcast(i, REMOTE_TEST_PERMISSION);
        KinLog.i(TAG, "sent intent = " + i.getAction());
    }

    /**
     * To notify a call failure with its reason.
     * 
     */
    public static void notifyCallFailed(String number, String status) {

        if (!SCRemoteTestUtil.getRemoteTestInProgress()) {
            KinLog.d(TAG,
                    "notifyCallFailed is called when remote test is not set. not processing");
            return;
        }

        KinLog.i(TAG, "Inside notifyCallFailed number = " + number
                + " reason = " + status);
        Intent i = new Intent("com.ixvolia.ello.NOTIFY_CALL_FAILED");
        i.putExtra("E164", number);
        // A failure carries its cause under "Reason" rather than "CallState", so the key as well
        // as the action differs from the call-state notice.
        i.putExtra("Reason", status);
        Context appCtx = NgnApplication.getContext();
        appCtx.sendBroadcast(i, REMOTE_TEST_PERMISSION);
        KinLog.i(TAG, "sent intent = " + i.getAction());
    }

    /**
     * To notify that a call was terminated, with its reason.
     * 
     */
    public static void notifyCallTerminated(String phNumber, String status) {

        if (!SCRemoteTestUtil.getRemoteTestInProgress()) {
            KinLog.d(TAG,
                    "notifyCallTerminated is called when remote test is not set. not processing");
            return;
        }

        KinLog.i(TAG, "Inside notifyCallTerminated number = " + phNumber
                + " reason = " + status);
        Intent i = new Intent("com.ixvolia.ello.NOTIFY_CALL_TERMINATED");
        i.putExtra("E164", phNumber);
        i.putExtra("Reason", status);
        Context appCtx = NgnApplication.getContext();
        appCtx.sendBroadcast(i, REMOTE_TEST_PERMISSION);
        KinLog.i(TAG, "sent intent = " + i.getAction());
    }

    /**
     * To notify that a call termination request failed.
     * 
     */
    public static void notifyTerminateCallFailed(String phNumber, String status) {

        if (!SCRemoteTestUtil.getRemoteTestInProgress()) {
            KinLog.d(TAG,
                    "notifyTerminateCallfailed is called when remote test is not set. not processing");
            return;
        }
        KinLog.i(TAG, "Inside notifyTerminateCallFailed number = " + phNumber
                + " reason = " + status);
        // This notice differs from the terminated notice only in its action, because both use the
        // "E164" and "Reason" keys, so a receiver can tell them apart by action alone.
        Intent i = new Intent("com.ixvolia.ello.NOTIFY_TERMINATE_CALL_FAILED");
        i.putExtra("E164", phNumber);
        i.putExtra("Reason", status);
        Context appCtx = NgnApplication.getContext();
        appCtx.sendBroadcast(i, REMOTE_TEST_PERMISSION);
        KinLog.i(TAG, "sent intent = " + i.getAction());
    }

    /**
     * To notify the status of SMS
     * 
     */
    public static void notifySMSStatus(String status) {

        if (!SCRemoteTestUtil.getRemoteTestInProgress()) {
            KinLog.d(TAG,
                    "notifySMSStatus is called when remote test is not set. not processing");
            return;
        }

        // The number is read from SCRemoteTestUtil rather than passed in, so it must have been
        // stored there before the status arrives.
        String sendNumber = SCRemoteTestUtil.getSMSNumber();
        KinLog.i(TAG, "Inside notifySMSStatus number = " + sendNumber
                + " status = " + status);
        Intent i = new Intent("com.ixvolia.ello.NOTIFY_SEND_SMS_STATUS");
        i.putExtra("E164", sendNumber);
        i.putExtra("Status", status);
        Context appCtx = NgnApplication.getContext();
        appCtx.sendBroadcast(i, REMOTE_TEST_PERMISSION);
        KinLog.i(TAG, "sent intent = " + i.getAction());
    }

    /**
     * To notify the status of MMS
     * 
     */
    public static void notifyMMSStatus(String status) {

        if (!SCRemoteTestUtil.getRemoteTestInProgress()) {
            KinLog.d(TAG,
                    "notifyMMSStatus is called when remote test is not set. not processing");
            return;
        }

        ArrayList<String> numArr = SCRemoteTestUtil.getMMSNumbers();
        KinLog.i(TAG, "Inside notifyMMSStatus "
                + " status = " + status);

        // The null check comes after the log line, so a missing list is still logged and then
        // dropped without a broadcast; an empty list is still sent.
        if (null == numArr) {
            KinLog.i(TAG, " notifyMMSStatus returning as numbers are null");
            return;
        }

        Intent i = new Intent("com.ixvolia.ello.NOTIFY_SEND_MMS_STATUS");
        // An ArrayList<String> is neither CharSequence nor Parcelable, so it goes in through the
        // Serializable overload of putExtra.
        i.putExtra("E164Arr", numArr);
        i.putExtra("Status", status);
        Context appCtx = NgnApplication.getContext();
        appCtx.sendBroadcast(i, REMOTE_TEST_PERMISSION);
        KinLog.i(TAG, "sent intent = " + i.getAction());
    }

    /**
     * To notify received SMS info
     * 
     */
    public static void notifyRecvSMS(String dest, String msg) {
        if (!SCRemoteTestUtil.getRemoteTestInProgress()) {
            KinLog.d(TAG,
                    "notifyTerminateCallfailed is called when remote test is not set. not processing");
            return;
        }

        KinLog.i(TAG, "Inside notifySMSStatus number = " + dest + " status = "
                + msg);
        // Here "E164" holds the dest argument and "Text" holds the message body.
        Intent i = new Intent("com.ixvolia.ello.NOTIFY_RECV_SMS");
        i.putExtra("E164", dest);
        i.putExtra("Text", msg);
        Context appCtx = NgnApplication.getContext();
        appCtx.sendBroadcast(i, REMOTE_TEST_PERMISSION);
        KinLog.i(TAG, "sent intent = " + i.getAction());
    }

    /**
     * To notify received MMS info
     * 
     */
    public static void notifyRecvMMS(String dest, String msg) {
        if (!SCRemoteTestUtil.getRemoteTestInProgress()) {
            KinLog.d(TAG,
                    "notifyRecvMMS is called when remote test is not set. not processing");
            return;
        }

        KinLog.i(TAG, "Inside notifyMMSStatus number = " + dest + " status = "
                + msg);
        Intent i = new Intent("com.ixvolia.ello.NOTIFY_RECV_MMS");
        i.putExtra("E164", dest);
        i.putExtra("Text", msg);
        Context appCtx = NgnApplication.getContext();
        appCtx.sendBroadcast(i, REMOTE_TEST_PERMISSION);
        KinLog.i(TAG, "sent intent = " + i.getAction());
    }

    /**
     * To notify Handout status
     * 
     */
    public static void notifyHandoutStatus(String status) {

        if (!SCRemoteTestUtil.getRemoteTestInProgress()) {
            KinLog.d(TAG,
                    "notifyHandoutStatus is called when remote test is not set. not processing");
            return;
        }

        KinLog.i(TAG, "Inside notifyHandoutStatus "
                + " status = " + status);

        Intent i = new Intent("com.ixvolia.ello.NOTIFY_HO_STATUS");
        // The "Handout" extra is always the literal "Handout", not a number; the outcome travels
        // only in "Status".
        i.putExtra("Handout", "Handout");
        i.putExtra("Status", status);
        Context appCtx = NgnApplication.getContext();
        appCtx.sendBroadcast(i, REMOTE_TEST_PERMISSION);
        KinLog.i(TAG, "sent intent = " + i.getAction());
    }

    /**
     * To notify SIP registration status
     * 
     */
    public static void notifyRegnStatus(String status) {
        if (!SCRemoteTestUtil.getRemoteTestInProgress()) {
            KinLog.d(TAG,
                    "notifyRegnStatus is called when remote test is not set. not processing");
            return;
        }

        KinLog.i(TAG, "Inside notifyRegnStatus "
                + "  status = " + status);

        Intent i = new Intent("com.ixvolia.ello.NOTIFY_SIP_REG_STATUS");
        // Only a status is sent, with no number, because registration is not tied to one.
        i.putExtra("Status", status);
        Context appCtx = NgnApplication.getContext();
        appCtx.sendBroadcast(i, REMOTE_TEST_PERMISSION);
        KinLog.i(TAG, "sent intent = " + i.getAction());
    }

}
