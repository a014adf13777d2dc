package com.sellalor.wificall.incallui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;

import com.sellalor.wificall.ui.SmartChatApplication;
import com.selnevan.ello.activation.dto.KinLog;

import java.util.ArrayList;
import java.util.List;

public class PhoneUtils {

    private static final String TAG = "SmartChat:PhoneUtils";
    // Gateway extras added to the ACTION_CALL intent
    static final String EXTRA_GATEWAY_PROVIDER_PACKAGE =
            "com.android.phone.extra.GATEWAY_PROVIDER_PACKAGE";
    static final String EXTRA_GATEWAY_URI =
            "com.android.phone.extra.GATEWAY_URI";
    // Extra marking a dial intent as an add-call operation.
    static final String ADD_CALL_MODE_KEY = "add_call_mode";
    // Stored speaker state, restored by restoreSpeakerMode.
    private static boolean sIsSpeakerEnabled = false;


    /**
     * Returns the microphone mute state.
     */
    static boolean getMute() {
        // Reads the application's AudioManager, so no caller context is needed.
        final AudioManager audioManager = (AudioManager) SmartChatApplication.getInstance()
                .getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isMicrophoneMute();
    }

    /**
     * Restore the speaker mode to the stored state.
     * @param context to get the audio manager from.
     */
    static void restoreSpeakerMode(Context context) {
        KinLog.i(TAG, "restoreSpeakerMode, restoring to: " + sIsSpeakerEnabled);

        // Only change the speaker state if it differs from the stored one.
        if (isSpeakerOn(context) != sIsSpeakerEnabled) {
            // store is false so that restoring never changes the stored state it restores to.
            turnOnSpeaker(context, sIsSpeakerEnabled, false);
        }
    }

    /**
     * Returns whether the speaker is on.
     *
     * @param context to get the audio manager from.
     * @return The status of the speakerphone.
     */
    static boolean isSpeakerOn(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Turns the speaker phone on or off.
     *
     * @param context to get the audio manager from.
     * @param on true if we should turn on the speaker.  false if we should turn it off.
     * @param store whether we should remember this preference.
     */
    static void turnOnSpeaker(Context context, boolean on, boolean store) {

        KinLog.i(TAG, "turnOnSpeaker(flag=" + on + ", store=" + store + ")...");

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(on);

        // Without store, the change is temporary: the next restoreSpeakerMode call reverts it to
        // the last stored value.
        if (store) {
            sIsSpeakerEnabled = on;
        }

    }

    /**
     * Opens the dialer in add-call mode.
     * @param callModeler not used
     * @return false if no activity could handle the dial intent
     */
    static boolean startNewCall(CallModeler callModeler) {

        KinLog.i(TAG, "startNewCall");

        final Intent intent = new Intent(Intent.ACTION_DIAL);
        // The application context has no activity task, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ADD_CALL_MODE_KEY, true);
        boolean success = true;
        try {
            // Only ActivityNotFoundException is mapped to false; any other failure propagates.
            SmartChatApplication.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            success = false;
            KinLog.e(TAG, "Activity for adding calls isn't found.");
        }
        return success;
    }

    /**
     * Places a call to the given number through the native phone app, passing stn as gateway URI.
     * VoIP apps are excluded when picking the responder.
     * @return false if no activity could handle the call intent
     */
    public static boolean handoutCall(String accessNumber, String stn) {

        KinLog.e(TAG, "handoutCall : number : " + accessNumber + " stn : " + stn);

        final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + accessNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Both gateway extras are added before the query, so the responder list is computed for
        // the intent as it is finally sent.
        intent.putExtra(EXTRA_GATEWAY_PROVIDER_PACKAGE, SmartChatApplication.getContext().getPackageName());
        intent.putExtra(EXTRA_GATEWAY_URI, "tel:" + stn);

        List<ResolveInfo> listToCompare = new ArrayList<ResolveInfo>();
        List<ResolveInfo> list = SmartChatApplication.getContext().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo res : list) {
            KinLog.d(TAG, "Action call responder package name = " +
                    res.activityInfo.packageName);
            // Package names are lower-cased first, so the exclusion matches any case. A responder
            // is dropped when its package name contains one of these substrings anywhere.
            if (!res.activityInfo.packageName.toLowerCase().contains("skype")
                    && !res.activityInfo.packageName.toLowerCase().contains("whatsapp")
                    && !res.activityInfo.packageName.toLowerCase().contains("talkatone")
                    && !res.activityInfo.packageName.toLowerCase().contains("dingtone")) {
                listToCompare.add(res);
            }
        }

        // A single remaining responder is targeted directly.
        if(listToCompare.size() == 1) {
            // With zero or several remaining responders, no component is set. The system then
            // resolves the intent against every responder, excluded packages included.
            ActivityInfo activityInfo = listToCompare.get(0).activityInfo;
            String native_phone_app_default_package = activityInfo.packageName;
            String native_phone_app_default_class = activityInfo.name;
            intent.setComponent(new ComponentName(
                    native_phone_app_default_package, native_phone_app_default_class));
            KinLog.d(TAG, "launching ACTION_CALL with package = " +
                    native_phone_app_default_package + " " + native_phone_app_default_class);
        }

        boolean success = true;
        try {
            // When nothing at all handles ACTION_CALL, this throws ActivityNotFoundException and
            // the method returns false. Other exceptions are not caught and reach the caller.
            SmartChatApplication.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            success = false;
            KinLog.e(TAG, "Activity for placing calls isn't found.");
        }
        return success;
    }

}
