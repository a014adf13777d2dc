package com.sellalor.wificall.ui;

import static com.sellalor.wificall.ui.GroupMessaging.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.Messaging;
import com.sellalor.wificall.R;
import com.selnevan.ello.activation.KinetoPhoneStateListener;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new message goes to one person as a text in their conversation, or to several as one group message. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageSendTest {
    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void aNewMessageGoesToOneOrToSeveral() throws Exception {
        Activity lists = activated(false);
        Activity one = send(lists, "5555550123,", "Lunch?");
        Activity conversation = Activation.show(shadowOf(one).getNextStartedActivity());
        assertTrue(conversation instanceof ConversationDetailFragment);
        List<String> sms = Messaging.sms();
        assertEquals("2|+15555550123|Lunch?", sms.get(sms.size() - 1));
        assertTrue(Messaging.bubbles(conversation).get(1).startsWith("Lunch?|"));
        assertEquals("bubble_mo_smsmms", Messaging.bubbleState(conversation, 1));
        // Of two recipients the first is removed again: the text goes to the one left.
        send(lists, "-5555550199,5555550123,", "Still on?");
        sms = Messaging.sms();
        assertEquals("2|+15555550123|Still on?", sms.get(sms.size() - 1));

        // A group send skipped for want of cellular service, then tapped again, goes once to each.
        KinetoPhoneStateListener.isCellularServiceAvailable = false;
        Activity several = send(lists, "5555550123,5555550199,", "Hike on Sunday");
        KinetoPhoneStateListener.isCellularServiceAvailable = true;
        Activation.click(several, R.id.send_message);
        settle();
        Activity group = Activation.show(shadowOf(several).getNextStartedActivity());
        assertTrue(group instanceof GroupConversationDetailFragment);
        assertEquals("Ann Lee and 1 more", texts(group.findViewById(R.id.group_members)));
        ListView bubbles = (ListView) group.findViewById(R.id.group_conversation_list);
        assertTrue(texts(row(bubbles, 1)).startsWith("Hike on Sunday|"));
        assertEquals("bubble_mo_smsmms", bubbleState(row(bubbles, 1)));
        assertEquals(Arrays.asList(ANN, BOB), sentMmsRecipients());
    }

    /** A leading '-' on the recipients removes the first bubble again before the text is sent. */
    private static Activity send(Activity lists, String recipients, String text) throws Exception {
        Activation.click(lists, R.id.conversation_list_adhoc_message);
        Activity screen = Activation.startNext(AdHocMessageFragment.class);
        ContactsBubbleEditText to = (ContactsBubbleEditText) screen.findViewById(R.id.search_contact);
        to.append(recipients.substring(recipients.startsWith("-") ? 1 : 0));
        if (recipients.startsWith("-")) {
            to.removeObject(to.getObjects().get(0));
        }
        ((TextView) screen.findViewById(R.id.editText)).setText(text);
        settle();
        Activation.click(screen, R.id.send_message);
        settle();
        return screen;
    }
}
