package com.sellalor.wificall;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;
import com.android.providers.telephony.TelephonyProvider;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnBaseService;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What the messaging tests share: the phone's SMS store, the app as default SMS app, incoming SMS, waiting for the app. */
public final class Messaging {
    private Messaging() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with a SIM and the platform's SMS/MMS store; the app is the default SMS app when asked. */
    public static void phone(boolean defaultSmsApp) {
        Device.insertSim(app());
        // the radio's SMS service, asked by SmsManager for the subscription it sends on
        ShadowServiceManager.addBinderService("isms", ISms.class,
                new ISmsImplBase() {
                    @Override
                    public int getPreferredSmsSubscription() {
                        return 1;
                    }

                    @Override
                    public boolean isImsSmsSupportedForSubscriber(int subId) {
                        return false;
                    }
                });
        ShadowServiceManager.setServiceAvailability("isms", true);
        Robolectric.buildContentProvider(TelephonyProvider.class).create(TelephonyProvider.AUTHORITIES);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(defaultSmsApp ? app().getPackageName() : "com.android.messaging");
        // Each test gets a fresh platform (content observers included) while the app's engine lives on in the JVM:
        // its contact and messaging services start again to observe this test's providers, as in a fresh process.
        for (INgnBaseService service : new INgnBaseService[] {
                NgnEngine.getInstance().getContactService(), NgnEngine.getInstance().getIxvoliaMessagingService()}) {
            settle();
            service.stop();
            service.start();
        }
        NgnEngine.getInstance().getContactService().load();
        NgnEngine.getInstance().getIxvoliaMessagingService().load();
        settle();
    }

    /**
     * Lets the app finish what it does in the background: runs the main looper, moves the clock on past the app's
     * short timers, and waits for the loopers of its worker threads to run dry.
     */
    public static void settle() {
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper();
            ShadowSystemClock.advanceBy(Duration.ofMillis(600));
            for (Looper looper : new ArrayList<Looper>(ShadowLooper.getAllLoopers())) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        Shadows.shadowOf(looper).idle();
                    } catch (RuntimeException quitting) {
                        // a looper that quit meanwhile has nothing left to run
                    }
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * After the first registration (chat tags only) the app polls the Wi-Fi signal and registers again with Wi-Fi
     * calling and SMS over IP: the polling and retry alarms fire as their time comes until it has.
     */
    public static void registerWifiSms() throws Exception {
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        long end = System.currentTimeMillis() + 60000; // rounds, not a count: a loaded machine answers late
        while (System.currentTimeMillis() < end && !(RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithWiFiSms
                && NgnEngine.getInstance().getSipService().isRegistered())) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                String action = Shadows.shadowOf(alarm.operation).getSavedIntent().getAction();
                if ("com.selnevan.ello.ALARM_RSSI_POLLING".equals(action) || "com.selnevan.ello.ALARM_REGISTRATION_RETRY".equals(action)) {
                    if (action.endsWith("RETRY")) {
                        Activation.awaitRetryDue();
                        if (!alarms.getScheduledAlarms().contains(alarm)) {
                            break; // the app registered meanwhile
                        }
                    }
                    alarms.fireAlarm(alarm);
                    break;
                }
            }
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Activation.pump();
        }
        Activation.awaitRegistered();
        if (!RegistrationRulesUtil.FeatureTagTypeForRegRes.isRegResWithWiFiSms) {
            throw new AssertionError("not registered for SMS over IP");
        }
    }

    /** The radio brings an SMS: the app's SmsReceiver and SmsReceiverService take it. */
    public static void deliverSms(String from, String text) throws Exception {
        Activation.receiveSms(app(), from, text);
        settle();
    }

    /** Runs, in order, every start of that service the app asked for (starts of other services are passed over). */
    public static <T extends Service> T runService(Class<T> service) throws Exception {
        List<Intent> starts = new ArrayList<Intent>();
        for (Iterator<Intent> kept = Activation.heldStarts.iterator(); kept.hasNext(); ) {
            Intent held = kept.next();
            if (service.getName().equals(held.getComponent().getClassName())) {
                starts.add(held);
                kept.remove();
            }
        }
        long end = System.currentTimeMillis() + 30000; // a loaded machine's background thread may not have asked yet
        while (true) {
            Intent start;
            while ((start = Shadows.shadowOf(app()).getNextStartedService()) != null) {
                if (start.getComponent() != null && service.getName().equals(start.getComponent().getClassName())) {
                    starts.add(start);
                }
            }
            if (!starts.isEmpty()) {
                break;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not started: " + service.getSimpleName());
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ServiceController<T> running = Robolectric.buildService(service, starts.get(0)).create();
        for (int i = 0; i < starts.size(); i++) {
            if (running.get() instanceof IntentService) {
                // Robolectric hands a ResultReceiver's result to the thread that sends it, where the platform posts it
                // to the receiver's handler (here the main thread): the work runs on the main thread instead.
                ReflectionHelpers.callInstanceMethod(IntentService.class, running.get(),
                        "onHandleIntent", ClassParameter.from(Intent.class, starts.get(i)));
            } else {
                running.withIntent(starts.get(i)).startCommand(0, i + 1);
            }
            settle();
        }
        return running.get();
    }

    /** The rows of the conversation list on screen, each as its name, snippet and unread mark. */
    public static List<String> rows(Activity lists) {
        ListView list = (ListView) lists.findViewById(R.id.conversation_list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int id : new int[] {R.id.contact_name, R.id.snipet,
                    R.id.unread_count}) {
                TextView view = (TextView) row.findViewById(id);
                if (view.getVisibility() == View.VISIBLE) {
                    text.append(text.length() > 0 ? " " : "").append(view.getText().length() > 0 ? view.getText() : "unread");
                }
            }
            if (row.findViewById(R.id.drafticon).getVisibility() == View.VISIBLE) {
                text.append(" draft");
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /** The texts of the conversation's bubbles on screen, each bubble's texts joined by "|". */
    public static List<String> bubbles(Activity conversation) {
        ListView list = (ListView) conversation.findViewById(R.id.conversation_list);
        List<String> bubbles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View bubble = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            texts(bubble, text);
            bubbles.add(text.toString());
        }
        return bubbles;
    }

    /** The texts shown in the view and its children, joined by "|". */
    public static String texts(View v) {
        StringBuilder text = new StringBuilder();
        texts(v, text);
        return text.toString();
    }

    private static void texts(View v, StringBuilder text) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            text.append(text.length() > 0 ? "|" : "").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    private static final List<ActivityController<?>> SCREENS =
            new ArrayList<ActivityController<?>>();

    /** Starts the screen with the intent as the platform would and lets it settle. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        SCREENS.add(controller);
        if (controller.get().isFinishing()) {
            // a screen that finishes while it is created is destroyed at once, never started
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
        }
        settle();
        return controller.get();
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app(), screen));
    }

    /** The user leaves every screen still open (back), newest first. */
    public static void closeScreens() {
        for (int i = SCREENS.size() - 1; i >= 0; i--) {
            if (!SCREENS.get(i).get().isDestroyed()) {
                SCREENS.get(i).pause().stop().destroy();
            }
        }
        SCREENS.clear();
        settle();
    }

    /** Opens the screen of that class that the given one started (other screens it started are passed over). */
    public static <T extends Activity> T openStarted(Activity from, Class<T> screen) {
        Intent next;
        while ((next = Shadows.shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                return open(screen, next);
            }
        }
        throw new AssertionError("not started: " + screen.getSimpleName());
    }

    /** The bubble's background, by its drawable's name (the sending, sent and failed states of a message). */
    public static String bubbleState(Activity conversation, int position) {
        ListView list = (ListView) conversation.findViewById(R.id.conversation_list);
        View block = list.getAdapter().getView(position, null, list).findViewById(R.id.message_block);
        int id = Shadows.shadowOf(block.getBackground()).getCreatedFromResId();
        return id == -1 ? null : app().getResources().getResourceEntryName(id);
    }

    /** The entries of the list in the dialog shown last (the app's menus). */
    public static List<String> menu() {
        ListView list = menuList();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder text = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), text);
            items.add(text.toString());
        }
        return items;
    }

    /** Taps the entry of the dialog's list that reads so. */
    public static void choose(String item) {
        ListView list = menuList();
        int i = menu().indexOf(item);
        if (i < 0) {
            throw new AssertionError("no menu entry " + item + " in " + menu());
        }
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        settle();
    }

    private static ListView menuList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
            return ((AlertDialog) dialog).getListView();
        }
        return (ListView) dialog.findViewById(R.id.number_list);
    }

    /** The rows of the platform's SMS store, each as "type|address|body", newest last. */
    public static List<String> sms() {
        List<String> rows = new ArrayList<String>();
        Cursor c = app().getContentResolver().query(Uri.parse("content://sms"), null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                rows.add(c.getInt(c.getColumnIndex("type")) + "|" + c.getString(c.getColumnIndex("address")) + "|"
                        + c.getString(c.getColumnIndex("body")));
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /** Stores a message in the platform's SMS store as another app (or an earlier run) left it. */
    public static Uri storeSms(String address, String body, int type) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", type);
        values.put("read", 1);
        Uri uri = app().getContentResolver().insert(Uri.parse("content://sms"), values);
        settle();
        return uri;
    }
}
