package com.ixvolia.custom;

import android.os.Build;

import com.ixvolia.android.incallui.R;

/**
 * Facts about the device that choose between the Samsung-styled (samui) and the generic in-call
 * screens.
 */
public class DeviceInfo {

    private DeviceInfo() {
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The picture shown for a conference call.
     */
    public static int getDefaultConferencePictureResource() {
        return isSamsung() ? R.drawable.ss_picture_conference : R.drawable.picture_conference;
    }
}
