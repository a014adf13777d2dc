package com.selnevan.ello.ngn;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;
import com.sellalor.wificall.SettingsUi;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil.RegistrationStatus;

import org.doubango.tinyWRAP.ImsNetwork;
import org.doubango.tinyWRAP.SipMessage;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** The registration tests' share: what the stack sent, the app's alarms, the phone's Wi-Fi and the status the user sees. */
final class Registration {
    static final String MMTEL = "3gpp-service.ims.icsi.mmtel";
    static final String PREFIX = "com.selnevan.ello.";
    static final String SSID = "Home";

    private Registration() {}

    /** The Contact of each REGISTER the stack sent, oldest first (de-registrations included). */
    static List<String> registers() {
        List<String> contacts = new ArrayList<String>();
        for (SipMessage m : ImsNetwork.sent(NgnSipService.mSipStack)) {
            if (m.toString().startsWith("REGISTER ")) {
                contacts.add(m.getSipHeaderValue("Contact"));
            }
        }
        return contacts;
    }

    static ShadowAlarmManager.ScheduledAlarm alarm(Context context, String action) {
        ShadowAlarmManager am = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms()) {
            if (alarm.operation != null && (PREFIX + action).equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the app's alarm of this action (without its prefix) and waits for the work it starts. */
    static void fire(Context context, String action) throws Exception {
        Activation.fireAlarm(context, PREFIX + action);
        for (int i = 0; i < 10; i++) {
            Activation.pump();
        }
    }

    /**
     * The app's registration alarms (signal polling first, then retry, then hysteresis) fired one at a time until the
     * app reaches this status: the way the MMTEL feature tags join the registration after activation or a new connection.
     */
    static void pollUntil(final Context context, final RegistrationStatus status) throws Exception {
        Activation.await(status.name(), new Activation.Condition() {
            @Override
            public boolean met() throws Exception {
                if (RegistrationRulesUtil.getCurrentRegStatus() == status) {
                    return true;
                }
                if (alarm(context, "ALARM_RSSI_POLLING") != null) {
                    fire(context, "ALARM_RSSI_POLLING");
                } else if (alarm(context, "ALARM_REGISTRATION_RETRY") != null) {
                    fire(context, "ALARM_REGISTRATION_RETRY");
                } else if (alarm(context, "ALARM_HYSTERESIS_TIMER") != null) {
                    fire(context, "ALARM_HYSTERESIS_TIMER");
                }
                return false;
            }
        });
    }

    /** The phone joins its remembered Wi-Fi network, as before it gets the app; the app's offer to use it for Wi-Fi calling stays unanswered. */
    static void homeWifi() {
        SettingsUi.rememberNetwork(SSID);
        SettingsUi.joinWifi(SSID);
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the offer
        }
    }

    /** The phone leaves its Wi-Fi network (Wi-Fi stays on) or joins it again, as the platform tells; leaving, the network loses the phone. */
    static void wifi(Context context, boolean connected) throws Exception {
        if (connected) {
            Activation.wifi(context, true);
        } else {
            Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Activation.pump();
        if (!connected) {
            ImsNetwork.loseConnection(NgnSipService.mSipStack);
            Activation.await("the registration gone", new Activation.Condition() {
                @Override
                public boolean met() {
                    return !Engine.getInstance().getSipService().isRegistered();
                }
            });
        }
    }

    /** Starts a launcher from the home screen; returns the screen it routes to, as the launcher asks for it. */
    static Intent route(Context context, Class<? extends Activity> launcher) throws Exception {
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens asked for before the user's tap
        }
        final Activity a = Activation.show(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activation.await("the launcher's route", new Activation.Condition() {
            @Override
            public boolean met() {
                return a.isFinishing();
            }
        });
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The ongoing Wi-Fi calling notification, or null when none shows. */
    static Notification wifiCallingNotification(Context context) {
        String title = context.getString(R.string.wifi_calling_app_name);
        for (Notification n : Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }
}
