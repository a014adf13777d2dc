package com.sellalor.wificall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.mms.transaction.TransactionService;
import com.klinker.android.send_message.Message;
import com.sellalor.wificall.Activation;
import com.sellalor.wificall.PhoneContacts;
import com.sellalor.wificall.Messaging;
import com.sellalor.wificall.R;
import com.sellalor.wificall.mms.PushReceiver;
import com.selnevan.ello.Engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests of groups, messages to several and MMS share: an activated phone with two contacts, the groups list,
 * the people picker, an MMS from the network, menus in dialogs, the texts on screen.
 */
final class GroupMessaging {
    static final String ANN = "+15555550123";
    static final String BOB = "+15555550199";

    private GroupMessaging() {}

    /**
     * The phone with the platform's SMS/MMS store and Ann and Bob in the address book, activated and registered over
     * Wi-Fi; returns the conversation list. Discovery reports both as users when asked.
     */
    static Activity activated(boolean discovery) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Messaging.phone(true);
        PhoneContacts.installLoaded(app, "Ann Lee", ANN, "Bob Stone", BOB);
        Activation.phone(app);
        Activation.startServers();
        Activation.server().setDiscovery(discovery);
        Activation.server().addSubscriber(ANN);
        Activation.server().addSubscriber(BOB);
        Activity lists = Activation.activateAndRegister(app);
        if (discovery) {
            Activation.await("discovery's end", new Activation.Condition() {
                @Override
                public boolean met() {
                    return Engine.getInstance().getConfigurationService()
                            .getBoolean("DISCOVERY_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
                }
            });
        }
        return lists;
    }

    /**
     * Lets the app's timers and background work run for a while (the messaging service gathers changes first): the
     * clock moves on and the loopers of the app's worker threads run dry.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (Looper looper : new ArrayList<Looper>(ShadowLooper.getAllLoopers())) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (RuntimeException quitting) {
                        // a looper that quit meanwhile has nothing left to run
                    }
                }
            }
            Activation.pump();
        }
    }

    /**
     * An MMS from the network: the carrier's MMSC keeps it at a content location and the phone gets the WAP push of
     * its notification (m-notification-ind), which the platform hands to the default SMS app.
     */
    static void mmsFrom(String from, String location, String text, Bitmap picture, String... to) throws Exception {
        Message message = new Message();
        message.setAddresses(to);
        message.setText(text);
        message.setImage(picture);
        TransactionService.putRetrievable(location, message);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x8C); // X-Mms-Message-Type: m-notification-ind
        pdu.write(0x82);
        pdu.write(0x98); // X-Mms-Transaction-ID
        text(pdu, location.substring(location.lastIndexOf('/') + 1));
        pdu.write(0x8D); // X-Mms-MMS-Version 1.2
        pdu.write(0x92);
        byte[] sender = (from + "/TYPE=PLMN").getBytes(StandardCharsets.US_ASCII);
        pdu.write(0x89); // From: value length, address present, the address
        pdu.write(sender.length + 2);
        pdu.write(0x80);
        text(pdu, from + "/TYPE=PLMN");
        pdu.write(0x8A); // X-Mms-Message-Class: personal
        pdu.write(0x80);
        pdu.write(0x8E); // X-Mms-Message-Size: 1 KB
        pdu.write(new byte[] {2, 0x04, 0x00}, 0, 3);
        pdu.write(0x88); // X-Mms-Expiry: a day from now
        pdu.write(new byte[] {5, (byte) 0x81, 3, 0x01, 0x51, (byte) 0x80}, 0, 6);
        pdu.write(0x83); // X-Mms-Content-Location
        text(pdu, location);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BROADCAST_WAP_PUSH");
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")
                .putExtra("data", pdu.toByteArray()).setClass(app, PushReceiver.class));
        settle();
    }

    private static void text(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }

    static Bitmap picture(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** A picture in a file another app (the gallery) hands over. */
    static Uri pictureFile(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        picture(width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /** The recipients of the one MMS in the phone's store (sent). */
    static List<String> sentMmsRecipients() {
        Application app = RuntimeEnvironment.getApplication();
        Cursor mms = app.getContentResolver().query(Uri.parse("content://mms"), null, "msg_box = 2", null, null);
        assertEquals(1, mms.getCount());
        mms.moveToFirst();
        Cursor addr = app.getContentResolver().query(Uri.parse("content://mms/" + mms.getLong(mms.getColumnIndex("_id")) + "/addr"),
                null, "type = 151", null, null);
        List<String> to = new ArrayList<String>();
        while (addr.moveToNext()) {
            to.add(addr.getString(addr.getColumnIndex("address")));
        }
        addr.close();
        mms.close();
        return to;
    }

    /** The bubble's background, by its drawable's name (the sending, sent and failed states of a message). */
    static String bubbleState(View bubble) {
        int id = shadowOf(bubble.findViewById(R.id.message_block).getBackground()).getCreatedFromResId();
        return id == -1 ? null : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }

    /** The list of groups: the Groups tab of the conversation lists, opened as the user comes back to them. */
    static ListView groupsList() throws Exception {
        return tab(Activation.show(new Intent(RuntimeEnvironment.getApplication(), ConversationLists.class)), 3);
    }

    /** Taps a tab of the conversation lists (0 Recents, 1 People, 2 Favorites, 3 Groups); returns the list it shows. */
    static ListView tab(Activity lists, int tab) {
        ViewGroup tabs = (ViewGroup) lists.findViewById(R.id.conversation_list_tabs);
        tabs.getChildAt(tab).performClick();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) lists.findViewById(R.id.conversation_lists_pager);
        assertEquals(tab, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(tab).isSelected());
        Fragment list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        return (ListView) (list == null ? lists.findViewById(R.id.conversation_list) : list.getView().findViewById(android.R.id.list));
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps + on a group's member list, picks the person of that name in the people picker and returns to the group. */
    static Activity pick(Activity group, String name) throws Exception {
        group.findViewById(R.id.add_member).performClick();
        ShadowActivity.IntentForResult request = shadowOf(group).getNextStartedActivityForResult();
        Activity picker = Activation.show(request.intent);
        ListView people = (ListView) picker.findViewById(android.R.id.list);
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            View row = row(people, i);
            if (texts(row).startsWith(name)) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                shadowOf(group).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
                ShadowLooper.idleMainLooper();
                return picker;
            }
        }
        throw new AssertionError("no " + name + " in the people picker");
    }

    /** The person the people picker hands back, as it does when that person is tapped. */
    static void picked(Activity group, String number) {
        group.findViewById(R.id.add_member).performClick();
        ShadowActivity.IntentForResult request = shadowOf(group).getNextStartedActivityForResult();
        shadowOf(group).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("number", number));
        ShadowLooper.idleMainLooper();
    }

    /** The entries of the list in the dialog showing (the app's menus). */
    static List<String> menu() {
        ListView list = menuList();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(texts(row(list, i)));
        }
        return items;
    }

    static void choose(String item) {
        ListView list = menuList();
        int i = menu().indexOf(item);
        if (i < 0) {
            throw new AssertionError("no " + item + " in " + menu());
        }
        list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
        ShadowLooper.idleMainLooper();
    }

    private static ListView menuList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
            return ((AlertDialog) dialog).getListView();
        }
        View list = dialog.findViewById(R.id.alert_dialog_list);
        return (ListView) (list != null ? list : dialog.findViewById(R.id.number_list));
    }

    /** The texts of the dialog showing, joined by "|". */
    static String dialogTexts() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The texts shown in the view and its children, joined by "|". */
    static String texts(View v) {
        return Messaging.texts(v);
    }
}
