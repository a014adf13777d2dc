/*
 * Exercises SMS handling through the Messaging helpers: deliverSms hands a text to the app,
 * runService runs a started service, settle lets pending work finish, and sms() lists stored
 * messages as three fields joined by '|', a numeric field, the address and the body. Incoming
 * tests hold NgnWorkerService in Activation.held before delivery and run it afterwards, then check
 * notifications through the notification manager's shadow and the conversation list rows. Outgoing
 * tests store queued texts, announce SIM_STATE_CHANGED with ss=READY and read what SmsManager's
 * shadow sent. Each test ends by closing screens and stopping servers.
 */
package com.selnevan.ello;

import static com.sellalor.wificall.Messaging.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.ConversationDetailFragment;
import com.sellalor.wificall.ui.ConversationLists;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.service.RespondService;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** SMS as the platform hands it to the app: delivered to the default SMS app, queued texts sent when the SIM is ready. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    /**
     * Screens are closed before the servers are stopped.
     */
    @After public void leave() {
        closeScreens();
        Activation.stopServers();
    }

    @Test public void anSmsDeliveredToTheDefaultAppIsStoredNotifiedAndListed() throws Exception {
        phone(true);
        // The worker's class goes into Activation.held before delivery, and runService runs it
        // afterwards.
        Activation.held.add(NgnWorkerService.class.getName());
        deliverSms("+15555550123", "Hello there");
        runService(NgnWorkerService.class);

        // The stored row keeps the full international number and the body.
        assertEquals(Arrays.asList("1|+15555550123|Hello there"), sms());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = Shadows.shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification title shows the number without the +1 prefix, 5555550123.
        assertEquals("5555550123", Shadows.shadowOf(shown.get(0)).getContentTitle());
        assertEquals("Hello there", Shadows.shadowOf(shown.get(0)).getContentText());
        ConversationLists lists = open(ConversationLists.class);
        assertEquals(Arrays.asList("5555550123 Hello there unread"), rows(lists));
        // Opening the conversation list cleared the notification.
        assertTrue(Shadows.shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test public void aTextAfterTheNotifiedOnesWereReadIsNotified() throws Exception {
        phone(true);
        Activation.held.add(NgnWorkerService.class.getName());
        deliverSms("+15555550123", "First");
        deliverSms("+15555550123", "Second");
        runService(NgnWorkerService.class);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Two texts from one number give one notification, not two.
        assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
        ConversationLists lists = open(ConversationLists.class);
        ListView list = (ListView) lists.findViewById(R.id.conversation_list);
        // Clicking the first row's contact info opens the conversation detail, so the conversation
        // is read before the screens close.
        list.getAdapter().getView(0, null, list).findViewById(R.id.contact_info).performClick();
        openStarted(lists, ConversationDetailFragment.class);
        closeScreens();

        deliverSms("+15555550177", "Third");
        runService(NgnWorkerService.class);
        List<Notification> shown = Shadows.shadowOf(nm).getAllNotifications();
        // Only one notification remains and it shows the new text, so the texts already read are
        // not notified again.
        assertEquals(1, shown.size());
        assertEquals("Third", Shadows.shadowOf(shown.get(0)).getContentText());
    }

    @Test public void aTextLeftQueuedIsSentWhenTheSimIsReady() throws Exception {
        phone(true);
        // The text is stored with 6 as its first field and must be sent once the SIM reports
        // READY.
        storeSms("+15555550123", "Waiting", 6);

        app().sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "READY"));
        settle();

        // The first field changes from 6 to 4 once the send is handed to SmsManager, and to 2
        // after the sent intent reports RESULT_OK.
        assertEquals(Arrays.asList("4|+15555550123|Waiting"), sms());
        ShadowSmsManager.TextMultipartParams sent = Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+15555550123", sent.getDestinationAddress());
        assertEquals(Arrays.asList("Waiting"), sent.getParts());
        // Fires the sent PendingIntent with RESULT_OK, as the platform does after sending.
        sent.getSentIntents().get(0).send(app(), Activity.RESULT_OK, null);
        settle();
        assertEquals(Arrays.asList("2|+15555550123|Waiting"), sms());
    }

    @Test public void aQueuedTextWithNoBodyLeavesTheOtherQueuedTextsToBeSent() throws Exception {
        phone(true);
        // The empty-bodied text is queued first, ahead of a normal one.
        storeSms("+15555550123", "", 6);
        storeSms("+15555550177", "After the empty one", 6);

        app().sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "READY"));
        settle();
        // Both rows move to 4 and the last multipart send is the non-empty text, so the empty one
        // did not stop the pass.
        assertEquals(Arrays.asList("4|+15555550123|", "4|+15555550177|After the empty one"), sms());
        assertEquals(Arrays.asList("After the empty one"),
                Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());

        // a later pass still runs
        storeSms("+15555550144", "Queued later", 6);
        // A second READY must send a text queued after the first pass; it is the third row sms()
        // lists.
        app().sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "READY"));
        settle();
        assertEquals("4|+15555550144|Queued later", sms().get(2));
    }

    @Test public void respondViaMessageIsTakenByTheRespondService() throws Exception {
        phone(true);
        // The smsto Uri gives the recipient and EXTRA_TEXT the reply; the intent names
        // RespondService explicitly.
        app().startService(new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+15555550123"))
                .setClass(app(), RespondService.class).putExtra(Intent.EXTRA_TEXT, "Can't talk now"));
        runService(RespondService.class);
        // The toast quoting the intent action shows RespondService received the start.
        assertEquals("intent action: " + TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, ShadowToast.getTextOfLatestToast());
    }
}
