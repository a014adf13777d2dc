/*
 * Receives a text over IMS on a phone registered over Wi-Fi, then replies to it and places a call
 * from the same conversation. The test network delivers an SMS from the SMSC URI. The test waits
 * until the text is in the store, then checks the notification, the list row and the conversation
 * bubble. A reply typed in the conversation must leave as a SIP MESSAGE to the SMSC, and
 * SmsManager must record no text. Finally the conversation's call bar places a call to the sender.
 * The SIP stack's list of sent messages is the record for these checks: lastMessageTo searches it
 * from the newest message, and a count taken before sending shows that the reply is new.
 */
package com.sellalor.wificall.ui;

import static com.sellalor.wificall.Messaging.*;
import static com.sellalor.wificall.SettingsUi.click;
import static com.sellalor.wificall.SettingsUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixvolia.android.incallui.InCallActivity;
import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;
import com.sellalor.wificall.incallui.InCall;
import com.selnevan.ello.ngn.NgnWorkerService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;

import java.util.ArrayList;
import java.util.List;

import org.doubango.tinyWRAP.ImsNetwork;
import org.doubango.tinyWRAP.SipMessage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Texts while registered over Wi-Fi: SMS over IP received from the operator's SMSC and sent to it. */
@RunWith(RobolectricTestRunner.class)
public class ImsMessagingTest {
    /**
     * lastMessageTo matches this URI as a substring of the To header.
     */
    private static final String SMSC = "sip:+15555550999@polk.ims.test";

    @After public void tearDown() {
        // Closes the screens before stopping the servers they may still use.
        closeScreens();
        Activation.stopServers();
    }

    @Test public void aTextOverImsIsStoredListedAndNotifiedAndTheReplyGoesOverImsAndIsShownSent() throws Exception {
        phone(true);
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH); // granted at install, asked for by a call
        Activity conversations = Activation.activateAndRegister(app());
        registerWifiSms();

        Activation.held.add(NgnWorkerService.class.getName());
        ImsNetwork.deliverSms(NgnSipService.mSipStack, SMSC, "+15555550123", "Over Wi-Fi");
        // The store's row is matched as a "|"-joined string; the leading field is 1 for this
        // incoming text and 2 for the reply at 587.
        awaitSms("1|+15555550123|Over Wi-Fi");
        // Once the text arrives, the phone has sent a MESSAGE to the SMSC with the 3GPP SMS
        // content type.
        assertEquals("application/vnd.3gpp.sms", lastMessageTo(SMSC).getSipHeaderValue("Content-Type"));
        // Runs the worker service before the notifications are read.
        runService(NgnWorkerService.class);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<String>();
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            shown.add(Shadows.shadowOf(n).getContentTitle() + ": " + Shadows.shadowOf(n).getContentText());
        }
        // The failure message lists every notification shown, and the expected summary counts two
        // unread messages.
        assertTrue(shown.toString(), shown.contains("2 unread messages: 7726, 5555550123"));
        assertEquals("5555550123 Over Wi-Fi unread", rows(conversations).get(0));

        ListView list = (ListView) conversations.findViewById(R.id.conversation_list);
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.contact_info));
        ConversationDetailFragment conversation = openStarted(conversations, ConversationDetailFragment.class);
        // Bubble 1 holds the received text, which is the first "|" field of that bubble's texts.
        assertEquals("Over Wi-Fi", bubbles(conversation).get(1).split("\\|")[0]);
        assertEquals(View.VISIBLE, bubble(conversation, 1).findViewById(R.id.wifi_sms_indicator).getVisibility());

        // Sent messages are counted before the reply, so that 591 can prove the MESSAGE to the
        // SMSC is new.
        int before = ImsNetwork.sent(NgnSipService.mSipStack).size();
        EditText composer = (EditText) conversation.findViewById(R.id.editText);
        touch(composer);
        composer.setText("Reply over Wi-Fi");
        // Lets the composer's pending work run before Send is tapped.
        settle();
        click(conversation.findViewById(R.id.send_message));
        awaitSms("2|+15555550123|Reply over Wi-Fi");
        settle();

        SipMessage rpData = lastMessageTo(SMSC);
        assertTrue(ImsNetwork.sent(NgnSipService.mSipStack).indexOf(rpData) >= before);
        // No multipart text was recorded by SmsManager, so the reply did not go over the cellular
        // path.
        assertNull(Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertEquals("Reply over Wi-Fi", bubbles(conversation).get(2).split("\\|")[0]);
        // bubbleState gives the resource name of the bubble's background, here the one for a sent
        // message.
        assertEquals("bubble_mo_smsmms", bubbleState(conversation, 2));
        assertEquals(View.VISIBLE, bubble(conversation, 2).findViewById(R.id.wifi_sms_indicator).getVisibility());

        // The call button of the conversation's call bar, tapped, places a Wi-Fi call to the other party.
        InCall.tap(conversation.findViewById(R.id.cellular_call_layout));
        InCallActivity screen = InCall.inCallScreen();
        InCall.awaitConnected(screen);
        assertEquals("+15555550123", InCall.text(screen, R.id.name));
        // The call must go out as a SIP INVITE to the sender's number at the IMS domain.
        assertTrue(InCall.sent().contains("INVITE sip:+15555550123@polk.ims.test"));
    }

    /**
     * Waits until the store holds the row, then lets timers and background work settle before
     * checks read the screen.
     */
    private static void awaitSms(final String row) throws Exception {
        Activation.await(row, new Activation.Condition() {
            @Override
            public boolean met() {
                return sms().contains(row);
            }
        });
        settle();
    }

    /**
     * Scans from the newest entry and returns the first message whose To header contains the URI
     * and whose CSeq ends in MESSAGE. String.valueOf turns a missing header into "null", so such
     * an entry never matches.
     */
    private static SipMessage lastMessageTo(String uri) {
        List<SipMessage> sent = ImsNetwork.sent(NgnSipService.mSipStack);
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (String.valueOf(sent.get(i).getSipHeaderValue("To")).contains(uri)
                    && String.valueOf(sent.get(i).getSipHeaderValue("CSeq")).endsWith("MESSAGE")) {
                return sent.get(i);
            }
        }
        // Fails when nothing to that URI was sent, rather than returning null.
        throw new AssertionError("no MESSAGE to " + uri);
    }

    private static View bubble(Activity conversation, int position) {
        ListView list = (ListView) conversation.findViewById(R.id.conversation_list);
        // Builds the row fresh from the adapter with no recycled view, so it reflects the current
        // data.
        return list.getAdapter().getView(position, null, list);
    }
}
