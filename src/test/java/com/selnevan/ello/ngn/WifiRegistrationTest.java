/*
 * Follows one activated session registered over Wi-Fi from start to finish. The first REGISTER,
 * sent when the stack starts, lacks the MMTEL feature tag, and firing the app's alarms through
 * pollUntil produces a later REGISTER that carries it. The test then waits for the notification to
 * name the SSID. It opens the status screen from the notification's content intent and the
 * settings screen through the launcher, and compares their texts. Last, it fires the refresh alarm
 * and expects exactly one more REGISTER with MMTEL. It fires the keep-alive alarm and expects a
 * later one while the registration holds.
 */
package com.selnevan.ello.ngn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.widget.TextView;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;
import com.sellalor.wificall.Screens.ServiceStatusView;
import com.sellalor.wificall.ui.WiFiCallingLauncher;
import com.sellalor.wificall.ui.WiFiCallingSettingsScreen;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** Registration over Wi-Fi after activation, as the user sees it, kept up by the app's alarms. */
@RunWith(RobolectricTestRunner.class)
public class WifiRegistrationTest {
    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void activatedAppRegistersForWifiCallingShowsItAndKeepsItUp() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        Registration.homeWifi();
        Activation.activateAndRegister(app);
        List<String> registers = Registration.registers();
        assertEquals("the stack's start sends the one REGISTER", 1, registers.size());
        assertFalse("for messaging and IP calls, not yet Wi-Fi calling", registers.get(0).contains(Registration.MMTEL));

        Registration.pollUntil(app, RegistrationRulesUtil.RegistrationStatus.STATUS_REGISTERED);
        registers = Registration.registers();
        // Only the newest REGISTER is checked, because the earlier ones, including the first, may
        // lack the tag.
        assertTrue(registers.get(registers.size() - 1).contains(Registration.MMTEL));

        // What the user sees: the notification, the status page it opens, the Wi-Fi calling settings.
        final String active = app.getString(R.string.wifi_active_on) + Registration.SSID;
        // Waits until the notification exists and shows the active text, so the icon and
        // content-intent checks below read that notification and not an earlier one.
        Activation.await("the notification", new Activation.Condition() {
            @Override
            public boolean met() {
                Notification n = Registration.wifiCallingNotification(app);
                return n != null && active.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        });
        Notification notification = Registration.wifiCallingNotification(app);
        assertEquals(R.drawable.status_notification_wificall_green, notification.getSmallIcon().getResId());
        // Opens the screen that tapping the notification would open, by starting the intent its
        // PendingIntent saved.
        Activity status = Activation.show(Shadows.shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(status instanceof ServiceStatusView);
        assertEquals(app.getString(R.string.app_connected), text(status, R.id.network_status));
        assertEquals(active, text(status, R.id.wifi_calling_status));

        Activity settings = Activation.show(Registration.route(app, WiFiCallingLauncher.class));
        assertTrue(settings instanceof WiFiCallingSettingsScreen);
        // The settings screen puts a space between the prefix and the SSID, unlike the
        // notification and the status screen, which join them directly.
        assertEquals(app.getString(R.string.wifi_active_on) + " " + Registration.SSID, text(settings, R.id.wifi_calling_enable_status));

        // The refresh alarm registers again; the keep-alive alarm keeps the connection and comes again.
        int sent = registers.size();
        Registration.fire(app, "ALARM_RECEIVED_REFRESH");
        registers = Registration.registers();
        // The list is oldest first, so index sent is the REGISTER the refresh produced.
        assertEquals(sent + 1, registers.size());
        assertTrue(registers.get(sent).contains(Registration.MMTEL));
        // The keep-alive alarm is captured before it is fired, so its trigger time can be compared
        // with the one scheduled afterwards.
        ShadowAlarmManager.ScheduledAlarm keepAlive = Registration.alarm(app, "ALARM_KEEP_ALIVE");
        Registration.fire(app, "ALARM_KEEP_ALIVE");
        ShadowAlarmManager.ScheduledAlarm next = Registration.alarm(app, "ALARM_KEEP_ALIVE");
        assertNotNull(next);
        // A strictly later trigger time shows that a new alarm was scheduled after the old one
        // fired.
        assertTrue(next.triggerAtTime > keepAlive.triggerAtTime);
        assertTrue(Engine.getInstance().getSipService().isRegistered());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
