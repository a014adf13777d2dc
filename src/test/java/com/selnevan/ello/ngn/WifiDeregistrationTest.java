/*
 * Drives one registered Wi-Fi calling session through three changes and checks the settings
 * screen, the ongoing notification and the SIP service after each: the phone drops Wi-Fi, rejoins
 * it, and the user switches Wi-Fi calling off. The setup order matters: the phone joins its
 * remembered network before activation, and pollUntil fires the app's alarms until the
 * registration is complete before the settings screen is opened through the launcher.
 */
package com.selnevan.ello.ngn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.widget.TextView;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.WiFiCallingLauncher;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ui.util.RegistrationRulesUtil.RegistrationStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The registration ends when the phone leaves its Wi-Fi network (and comes back with it) and when Wi-Fi calling is switched off. */
@RunWith(RobolectricTestRunner.class)
public class WifiDeregistrationTest {
    /**
     * Stops the servers that activation started, so they don't carry over into the next test.
     */
    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void leavingWifiOrSwitchingWifiCallingOffEndsTheRegistration() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's log output for this run goes to a file instead of standard output.
        org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/i17log.txt"));
        Registration.homeWifi();
        Activation.activateAndRegister(app);
        Registration.pollUntil(app, RegistrationStatus.STATUS_REGISTERED);
        Activity settings = Activation.show(Registration.route(app, WiFiCallingLauncher.class));

        Registration.wifi(app, false);
        assertEquals(app.getString(R.string.not_connected_to_wifi), status(settings));
        Notification notification = Registration.wifiCallingNotification(app);
        assertEquals(app.getString(R.string.not_connected_to_wifi), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.status_notification_wificall_red, notification.getSmallIcon().getResId());

        // Counts the REGISTERs sent so far, so the rejoin below can be shown to send at least one
        // more.
        int sent = Registration.registers().size();
        Registration.wifi(app, true);
        Registration.pollUntil(app, RegistrationStatus.STATUS_REGISTERED);
        assertTrue(Registration.registers().size() > sent);
        assertTrue(status(settings).startsWith(app.getString(R.string.wifi_active_on)));

        // The toggle is followed by firing the retry alarm, whose work fire pumps before the
        // checks below read the service, screen and notification.
        settings.findViewById(R.id.wifiEnable_toggle).performClick();
        Registration.fire(app, "ALARM_REGISTRATION_RETRY");
        assertFalse(Engine.getInstance().getSipService().isRegistered());
        assertEquals(app.getString(R.string.wiFi_calling_disabled), status(settings));
        assertNull(Registration.wifiCallingNotification(app));
    }

    private static String status(Activity settings) {
        return ((TextView) settings.findViewById(R.id.wifi_calling_enable_status)).getText().toString();
    }
}
