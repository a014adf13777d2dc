package com.sellalor.wificall.incallui;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixvolia.android.incallui.InCallActivity;
import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import org.doubango.tinyWRAP.ImsNetwork;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.twrap_media_type_t;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * InCall in the job tests: the phone registered over Wi-Fi ({@link #register()}), the far end's INVITE
 * ({@link #ring(String)}), the in-call screen's texts and the user's swipes, the SIP requests the stack sent.
 */
public final class InCall {
    /** A far end with a number in the phone's own country. */
    public static final String CALLER = "+15555550123";

    private static final String POLLING = "com.selnevan.ello.ALARM_RSSI_POLLING";
    private static final String RETRY = "com.selnevan.ello.ALARM_REGISTRATION_RETRY";

    private static ActivityController<InCallActivity> sScreen;

    private InCall() {}

    /**
     * Activated and registered for Wi-Fi calling (the MMTEL feature tags join the registration once the polled Wi-Fi
     * signal lets the app rove in), with the permissions the platform grants at install.
     */
    public static void register() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        Activation.activateAndRegister(app);
        while (!awaitAlarm(app, RETRY, POLLING)) {
            Activation.fireAlarm(app, POLLING);
        }
        do {
            Activation.awaitRetryDue();
            if (alarmSet(app, RETRY)) { // the app may have registered meanwhile
                Activation.fireAlarm(app, RETRY); // again when it came while the stack was still stopping
            }
            Activation.await("registration for Wi-Fi calling or a retry", new Activation.Condition() {
                @Override
                public boolean met() {
                    return registeredForCalls() || alarmSet(app, RETRY);
                }
            });
        } while (!registeredForCalls());
        Activation.awaitRegistered();
    }

    private static boolean registeredForCalls() {
        return RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithMmtell && Engine.getInstance().getSipService().isRegistered();
    }

    /** Waits until the app sets one of the two alarms; true when it is the first. */
    private static boolean awaitAlarm(final Context context, final String first, final String second) throws Exception {
        Activation.await(first + " or " + second, new Activation.Condition() {
            @Override
            public boolean met() {
                return alarmSet(context, first) || alarmSet(context, second);
            }
        });
        return alarmSet(context, first);
    }

    private static boolean alarmSet(Context context, String action) {
        ShadowAlarmManager am = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An INVITE for an audio call from the number, as the network delivers it; returns the stack's session id. */
    public static long ring(String from) {
        return ImsNetwork.deliverInvite(NgnSipService.mSipStack, "sip:" + from + "@ims.test", twrap_media_type_t.twrap_media_audio,
                "application/sdp", "v=0\r\nm=audio 4000 RTP/AVP 8\r\n".getBytes());
    }

    /** Lets the phone's clock run on while the platform does its work (the app's delayed steps come due). */
    public static void passTime(long millis) throws Exception {
        for (long t = 0; t < millis; t += 500) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Activation.pump();
        }
    }

    /**
     * Waits until the app asks for the in-call screen and shows it as the platform does (the screen is a single
     * instance: a showing one gets the intent as a new one).
     */
    public static InCallActivity inCallScreen() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Intent intent;
        while ((intent = started(InCallActivity.class)) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no in-call screen");
            }
            Activation.pump();
        }
        if (sScreen != null && !sScreen.get().isFinishing()) {
            sScreen.newIntent(intent);
        } else {
            sScreen = Robolectric.buildActivity(InCallActivity.class, intent).setup();
        }
        ShadowLooper.idleMainLooper();
        return sScreen.get();
    }

    /** The phone's Wi-Fi signal changes, as the platform reports it. */
    public static void wifiSignal(int rssi) {
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        Shadows.shadowOf(info).setRssi(rssi);
        Shadows.shadowOf(wm).setConnectionInfo(info);
        app().sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, rssi));
        ShadowLooper.idleMainLooper();
    }

    /** The phone's cellular call goes to this state (a TelephonyManager EXTRA_STATE), as the platform reports it. */
    public static void cellularCall(String state) throws Exception {
        Shadows.shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(
                TelephonyManager.EXTRA_STATE_IDLE.equals(state) ? TelephonyManager.CALL_STATE_IDLE : TelephonyManager.CALL_STATE_OFFHOOK);
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        passTime(500);
    }

    /** The user leaves the in-call screen for the home screen. */
    public static void home() {
        sScreen.pause().stop();
        ShadowLooper.idleMainLooper();
    }

    public static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown() ? ((TextView) v).getText().toString() : null;
    }

    /** Waits until the call card shows the state. */
    public static void awaitState(final Activity screen, final int stateText) throws Exception {
        Activation.awaitAsTimePasses("call state " + screen.getString(stateText), new Activation.Condition() {
            @Override
            public boolean met() {
                return screen.getString(stateText).equals(text(screen, R.id.callStateLabel));
            }
        });
    }

    /** Waits until the call card shows the time of its call, which it does once the network has connected it. */
    public static void awaitConnected(final Activity screen) throws Exception {
        Activation.awaitAsTimePasses("the call connected", new Activation.Condition() {
            @Override
            public boolean met() {
                return text(screen, R.id.elapsedTime) != null;
            }
        });
    }

    /** A tap on the view, as a finger does it. */
    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A swipe across the view by (dx, dy) pixels, as a finger does it. */
    public static void swipe(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + dx / 2, 10 + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The last start of an activity of that class that the app asked for, or null; the earlier ones are dropped. */
    public static Intent started(Class<? extends Activity> type) {
        Intent last = null;
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                last = next;
            }
        }
        return last;
    }

    /** Waits until the screen closes. */
    public static void awaitFinishing(final Activity screen) throws Exception {
        Activation.awaitAsTimePasses(screen.getClass().getSimpleName() + " closing", new Activation.Condition() {
            @Override
            public boolean met() {
                return screen.isFinishing();
            }
        });
    }

    /** The last request the stack sent with this request line, or null. */
    public static SipMessage lastSent(String requestLine) {
        SipMessage last = null;
        for (SipMessage m : ImsNetwork.sent(NgnSipService.mSipStack)) {
            if (m.toString().startsWith(requestLine + "\r\n")) {
                last = m;
            }
        }
        return last;
    }

    /** The first lines of the SIP requests and responses the stack sent, oldest first. */
    public static List<String> sent() {
        List<String> lines = new ArrayList<String>();
        for (SipMessage m : ImsNetwork.sent(NgnSipService.mSipStack)) {
            lines.add(m.toString().split("\r?\n")[0]);
        }
        return lines;
    }
}
