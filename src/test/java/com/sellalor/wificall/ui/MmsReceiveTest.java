/*
 * Delivers one MMS from BOB through GroupMessaging.mmsFrom, with automatic retrieval as
 * activated(false) left it. It then checks the message in the conversation list and in the opened
 * conversation. The contact row must name the sender. Row 1 of the bubbles must hold the text, a
 * bitmap thumbnail and the incoming bubble state. tearDown stops the servers Activation started.
 */
package com.sellalor.wificall.ui;

import static com.sellalor.wificall.ui.GroupMessaging.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An MMS from the network: pushed, fetched from the MMSC, stored in the phone's MMS store and shown. */
@RunWith(RobolectricTestRunner.class)
public class MmsReceiveTest {
    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void aReceivedMmsIsStoredAndShownInItsConversation() throws Exception {
        Activity lists = activated(false);

        mmsFrom(BOB, "http://mmsc.polk.ims.test/m1", "From the hills", picture(64, 48), "+15555550100");

        ListView conversations = (ListView) lists.findViewById(R.id.conversation_list);
        assertTrue(texts(row(conversations, 0)).contains("Bob Stone"));
        // The tap starts the conversation activity, and Activation.startNext then brings it up so
        // its views can be read.
        row(conversations, 0).findViewById(R.id.contact_info).performClick();
        Activity conversation = Activation.startNext(ConversationDetailFragment.class);
        ListView bubbles = (ListView) conversation.findViewById(R.id.conversation_list);
        assertEquals("From the hills", texts(row(bubbles, 1).findViewById(R.id.attachment_text)));
        ImageView picture = (ImageView) row(bubbles, 1).findViewById(R.id.attached_thumbnail);
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        // "bubble_mt_smsmms" marks a received message; MmsSendTest expects "bubble_mo_smsmms" for
        // a sent one.
        assertEquals("bubble_mt_smsmms", bubbleState(row(bubbles, 1)));
    }
}
