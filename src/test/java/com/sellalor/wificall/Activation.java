package com.sellalor.wificall;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellalor.wificall.activation.ui.ServiceActivationActivate;
import com.sellalor.wificall.activation.ui.ServiceActivationNumberVerification;
import com.sellalor.wificall.activation.ui.ServiceActivationWelcomeMessagingScreen;
import com.sellalor.wificall.activation.ui.ServiceActivationWelcomeScreen;
import com.sellalor.wificall.server.ActivationServer;
import com.sellalor.wificall.server.ProbeSites;
import com.sellalor.wificall.ui.ConversationLists;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ngn.sip.NgnSipSession;
import com.selnevan.ello.ngn.sip.NgnSipStack;

import org.doubango.tinyWRAP.ImsNetwork;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Brings a test to "activated and registered over Wi-Fi" the way the app gets there, and plays the platform around
 * the app while it does.
 * <ul>
 * <li>{@link #activateAndRegister(Context)}: the phone ({@link #phone}), the stand-in servers ({@link #startServers}),
 * the app's activation settings pointed at them, then the user's path: launcher, terms and Continue, the number, the
 * OTP SMS, the welcome screens (discovery as {@link #server()} grants it, off by default), until the conversation
 * list shows and the engine's REGISTER got 200. Call {@link #stopServers()} in {@code @After}.</li>
 * <li>{@link #show(Intent)}, {@link #startNext(Class)}, {@link #pump()}: the platform's part: starting the activities
 * and services the app asks for (Robolectric only records them) and running the main looper.</li>
 * <li>{@link #await}, {@link #awaitAsTimePasses}, {@link #awaitRegistered()}: wait for a state while doing that work; {@link #fireAlarm}: an alarm
 * whose time has come.</li>
 * <li>{@link #receiveSms}: an incoming SMS as the radio broadcasts it; {@link #dialogText()} and
 * {@link #awaitDialog(String)}: the texts of the dialog showing.</li>
 * </ul>
 */
public final class Activation {
    private static ActivationServer server;
    private static ProbeSites probeSites;
    private static Activity top;
    private static final Map<String, ActivityController<? extends Activity>> activities = new HashMap<String, ActivityController<? extends Activity>>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Services whose starts {@link #pump()} keeps back, in order, for the test to run ({@link Messaging#runService}),
     * until {@link #stopServers()}: on a loaded machine the pump could run them before the test looks for them.
     */
    public static final Set<String> held = new HashSet<String>();
    public static final List<Intent> heldStarts = new ArrayList<Intent>();

    private Activation() {}

    /** The activation and discovery server stand-in of the running test. */
    public static ActivationServer server() {
        return server;
    }

    /** Activates the phone's number through the app and waits until it is registered; returns the conversation list. */
    public static Activity activateAndRegister(Context context) throws Exception {
        phone(context);
        if (server == null) {
            startServers();
        }
        Activity verify = startActivation(context);
        click(verify, R.id.btn_number_verify_continue);
        startNext(ServiceActivationActivate.class);
        List<String> sms = server.smsTo(Device.NUMBER);
        receiveSms(context, ActivationServer.SMS_ORIGINATOR, sms.get(sms.size() - 1));
        Activity welcome = startNext(ServiceActivationWelcomeScreen.class);
        click(welcome, R.id.btn_start_ello);
        Activity messaging = startNext(ServiceActivationWelcomeMessagingScreen.class);
        click(messaging, R.id.btn_launch_ello);
        if (dialogText() != null) {
            answerDialog(R.id.approve_button); // the address book consent that discovery asks for
        }
        Activity conversations = startNext(ConversationLists.class);
        awaitRegistered();
        return conversations;
    }

    /** Launches the app on a fresh install and goes past the terms; returns the number verification screen. */
    public static Activity startActivation(Context context) throws Exception {
        useServer(server.url());
        Activity start = launch(context);
        click(start, R.id.btn_accept);
        click(start, R.id.btn_continue);
        return startNext(ServiceActivationNumberVerification.class);
    }

    /** A phone with a ready SIM, airplane mode off, the app as default SMS app and Wi-Fi connected with a strong signal. */
    public static void phone(Context context) {
        Device.insertSim(context);
        ShadowTelephonyManager tm = Shadows.shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setDeviceId("356938035643809");
        tm.setDeviceSoftwareVersion("01");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        wifi(context, true);
    }

    /** Wi-Fi up (on the access point the phone had when the app started) or down, with no other network. */
    public static void wifi(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        Shadows.shadowOf(cm).setActiveNetworkInfo(info);
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(connected);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        Shadows.shadowOf(wifiInfo).setBSSID("02:00:00:00:01:00");
        Shadows.shadowOf(wifiInfo).setMacAddress("02:00:00:00:02:00");
        Shadows.shadowOf(wifiInfo).setRssi(-50);
        Shadows.shadowOf(wm).setConnectionInfo(wifiInfo);
    }

    public static void startServers() throws Exception {
        probeSites = ProbeSites.start();
        server = ActivationServer.start();
    }

    public static void stopServers() {
        if (server != null) {
            server.stop();
            server = null;
        }
        if (probeSites != null) {
            probeSites.stop();
            probeSites = null;
        }
        activities.clear();
        services.clear();
        held.clear();
        heldStarts.clear();
        top = null;
    }

    /** Points the app's activation settings (stage 1 and 2) at a server. */
    public static void useServer(String url) {
        Engine.getInstance().getConfigurationService().putString("ACTIVATION_URL_STAGE1.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", url);
        Engine.getInstance().getConfigurationService().putString("ACTIVATION_URL_STAGE2.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", url, true);
    }

    /** Starts the launcher activity and follows the screens it routes to; returns the one that stays. */
    public static Activity launch(Context context) throws Exception {
        Activity a = show(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        Intent next;
        while (a.isFinishing() && (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            a = show(next);
        }
        return a;
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the dialog shown last, one a line, or null when none is showing. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        texts(d.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Taps a button (by id) of the dialog shown last. */
    public static void answerDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits, doing the platform's work, until a dialog holding this text shows. */
    public static void awaitDialog(String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (dialogText() == null || !dialogText().contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no dialog \"" + text + "\", last: " + dialogText());
            }
            pump();
        }
    }

    /** Waits, doing the platform's work, until the app starts an activity of this class, and shows it. */
    public static Activity startNext(Class<? extends Activity> cls) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                pump();
            } else if (next.getComponent() != null) {
                Activity a = show(next);
                if (cls.isInstance(a)) {
                    return a;
                }
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }

    /** Shows an activity as the platform does: a singleTop activity on top gets the intent as a new one. */
    @SuppressWarnings("unchecked")
    public static Activity show(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ActivityController<? extends Activity> c = activities.get(name);
        int launchMode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        if (c != null && c.get() == top && !top.isFinishing() && launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            c.newIntent(intent);
        } else {
            c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
            activities.put(name, c);
        }
        top = c.get();
        ShadowLooper.idleMainLooper();
        return top;
    }

    /** Does the platform's work once: runs the main looper and the services the app started, then lets time pass. */
    @SuppressWarnings("unchecked")
    public static void pump() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent s;
        while ((s = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (s.getComponent() == null) {
                continue;
            }
            String name = s.getComponent().getClassName();
            if (held.contains(name)) {
                heldStarts.add(s);
                continue;
            }
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                // the platform runs onStartCommand right after onCreate, before what onCreate posted (create() runs that first)
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), s);
                c.get().onCreate();
                services.put(name, c);
            }
            if (c.get() instanceof android.app.IntentService) {
                // Robolectric hands a ResultReceiver's result to the sending thread, where the platform posts it to the
                // receiver's handler (the main thread): the work runs on the main thread instead.
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.IntentService.class, c.get(), "onHandleIntent",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, s));
            } else {
                c.withIntent(s).startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(20);
    }

    /** An SMS from the network: SMS_DELIVER to the default SMS app and SMS_RECEIVED to all, as the radio sends them. */
    public static void receiveSms(Context context, String from, String text) throws Exception {
        byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, from, text, System.currentTimeMillis()).encodedMessage;
        byte[] pdu = new byte[tpdu.length + 1];
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        String defaultApp = Telephony.Sms.getDefaultSmsPackage(context);
        for (String action : new String[]{Telephony.Sms.Intents.SMS_DELIVER_ACTION, Telephony.Sms.Intents.SMS_RECEIVED_ACTION}) {
            Intent sms = new Intent(action);
            sms.putExtra("pdus", new Object[]{pdu});
            sms.putExtra("format", "3gpp");
            if (action.equals(Telephony.Sms.Intents.SMS_DELIVER_ACTION)) {
                if (defaultApp == null) {
                    continue;
                }
                sms.setPackage(defaultApp);
            }
            context.sendBroadcast(sms);
        }
        pump();
    }

    /** Fires the scheduled alarm whose intent has this action, as its time had come. */
    public static void fireAlarm(Context context, String action) throws Exception {
        ShadowAlarmManager am = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) {
                am.fireAlarm(alarm);
                pump();
                return;
            }
        }
        throw new AssertionError("no alarm " + action);
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Waits, doing the platform's work, until the condition is met. */
    public static void await(String what, Condition condition) throws Exception {
        await(what, condition, false);
    }

    /** Waits as {@link #await} does while the phone's clock runs a second ahead each round (for the app's timers). */
    public static void awaitAsTimePasses(String what, Condition condition) throws Exception {
        await(what, condition, true);
    }

    private static void await(String what, Condition condition, boolean passTime) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            if (passTime) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            pump();
        }
    }

    /**
     * Before the test fires the registration retry: on a phone it comes seconds after the app handed a stop of the
     * stack to its own thread (a started stack with its registration dropped), so a loaded machine waits for that stop.
     */
    public static void awaitRetryDue() throws Exception {
        await("the stack to stop", new Condition() {
            @Override
            public boolean met() {
                return NgnSipService.mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED
                        || Engine.getInstance().getSipService().getRegistrationState() != NgnSipSession.ConnectionState.NONE;
            }
        });
    }

    /** Waits, doing the platform's work, until the engine is registered. */
    public static void awaitRegistered() throws Exception {
        await("registration", new Condition() {
            @Override
            public boolean met() {
                if (!Engine.getInstance().getSipService().isRegistered()) {
                    return false;
                }
                ImsNetwork.settle(NgnSipService.mSipStack); // the app finishes handling the 200 OK after the session shows it
                return Engine.getInstance().getSipService().isRegistered();
            }
        });
    }
}
