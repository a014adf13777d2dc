/*
 * Application subclass whose startup does nothing and whose configuration-change handling only
 * defers to the platform; it also declares the notification-action callback interface.
 */
package com.ixvolia.android.incallui;

import android.app.Application;
import android.content.res.Configuration;

public class InCallApp extends Application {
    /**
     * Callbacks the notification receiver invokes for mute, speaker and unhold; it always passes
     * true as the unhold flag.
     */
    public interface IActionListener {
        void handleMuteForNotification();
        void handleSpeakerForNotification();
        void handleUnholdFromNotification(boolean isFromNotification);
    }

   @Override
    public void onCreate() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
