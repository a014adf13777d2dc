/*
 * Plays a group chat through the test IMS network. A conference INVITE arrives whose multipart
 * body holds an MSRP offer and a recipient list of two members, then an MSRP chunk with a CPIM
 * chat from one member on the same session. The test checks the delivery reports the phone sends
 * back, the group row and bubbles, and that the reply goes out as MMS to both members. It also
 * runs the group menu's profile, shortcut and erase actions. The servers are stopped after each
 * test.
 */
package com.sellalor.wificall.ui;

import static com.sellalor.wificall.ui.GroupMessaging.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;
import com.selnevan.ello.ngn.services.impl.NgnSipService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.doubango.tinyWRAP.ImsNetwork;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.twrap_media_type_t;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A group conversation: a member invites the phone to a chat conference of the group and writes in it; the phone
 * answers from the group conversation; its menu shows the members, makes a shortcut and erases the history.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    /**
     * The conference URI is both the INVITE target and the chat's To, which ties the chat to the
     * invited group.
     */
    private static final String CONFERENCE = "sip:conf-7@conference.polk.ims.test";

    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void aMembersChatIsShownWithItsSenderAndTheReplyGoesToTheGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        activated(true);
        // Each part begins with the "--b" boundary named in the content type passed alongside; the
        // SDP part offers an MSRP stream of message/cpim, and the recipient-list part names the
        // members by SIP URI.
        String members = "--b\r\nContent-Type: application/sdp\r\n\r\nv=0\r\nm=message 9 TCP/MSRP *\r\na=accept-types:message/cpim\r\n"
                + "--b\r\nContent-Type: application/resource-lists+xml\r\nContent-Disposition: recipient-list\r\n\r\n"
                + "<resource-lists><list><entry uri=\"sip:" + ANN + "@polk.ims.test\"/><entry uri=\"sip:" + BOB
                + "@polk.ims.test\"/></list></resource-lists>\r\n--b--\r\n";
        // Referred-By names the member who invited the phone; the returned session id is reused
        // below to deliver chats on this session.
        long session = ImsNetwork.deliverInvite(NgnSipService.mSipStack, CONFERENCE, twrap_media_type_t.twrap_media_msrp,
                "multipart/mixed;boundary=b", members.getBytes(StandardCharsets.UTF_8), "Referred-By: <sip:" + ANN + "@polk.ims.test>");
        settle();
        // The CPIM headers ask for a positive delivery report for id g1; Content-Length 12 matches
        // the twelve characters of "Picnic at 3?".
        String chat = "From: <sip:" + ANN + "@polk.ims.test>\r\nTo: <" + CONFERENCE + ">\r\nNS: imdn <urn:ietf:params:imdn>\r\n"
                + "imdn.Message-ID: g1\r\nimdn.Disposition-Notification: positive-delivery\r\n\r\n"
                + "Content-Type: text/plain;charset=UTF-8\r\nContent-Length: 12\r\n\r\nPicnic at 3?";
        assertTrue(ImsNetwork.deliverMsrp(NgnSipService.mSipStack, session, chat.getBytes(StandardCharsets.UTF_8)));
        settle();
        assertEquals(Arrays.asList("g1"), deliveryReportsToAnn());

        ListView groups = groupsList();
        // The group row is named after the first member plus a count of the rest.
        assertTrue(texts(row(groups, 0)).endsWith("Ann Lee and 1 more|Picnic at 3?"));
        row(groups, 0).findViewById(R.id.contact_info).performClick();
        Activity group = Activation.show(shadowOf(app).getNextStartedActivity());
        ListView bubbles = (ListView) group.findViewById(R.id.group_conversation_list);
        assertTrue(texts(row(bubbles, 1)).startsWith("Ann Lee|Picnic at 3?|"));

        ((TextView) group.findViewById(R.id.group_editText)).setText("Yes, at the lake");
        Activation.click(group, R.id.group_send_message);
        settle();
        assertEquals("Yes, at the lake", texts(row(bubbles, 2).findViewById(R.id.attachment_text)));
        assertEquals("bubble_mo_smsmms", bubbleState(row(bubbles, 2)));
        // The reply goes to both listed members as MMS recipients, not to the conference URI.
        assertEquals(Arrays.asList(ANN, BOB), sentMmsRecipients());

        Activation.click(group, R.id.group_conversation_detail_menu);
        assertEquals(Arrays.asList("View group profile", "Create shortcut", "Erase group history"), menu());
        choose("View group profile");
        Activity profile = Activation.show(shadowOf(group).getNextStartedActivity());
        assertTrue(profile instanceof RecipientFragment);
        assertTrue(texts(profile.findViewById(android.R.id.list)).startsWith("Ann Lee|(555) 555-0123|Bob Stone|(555) 555-0199"));

        Activation.click(group, R.id.group_conversation_detail_menu);
        choose("Create shortcut");
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Ann Lee and 1 more", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        Activation.click(group, R.id.group_conversation_detail_menu);
        choose("Erase group history");
        assertTrue(group.isFinishing());
        Cursor mms = app.getContentResolver().query(Uri.parse("content://mms"), null, null, null, null);
        assertEquals(0, mms.getCount());
        mms.close();

        // a second chat in the same session gets its own report
        assertTrue(ImsNetwork.deliverMsrp(NgnSipService.mSipStack, session, chat.replace("g1", "g2").getBytes(StandardCharsets.UTF_8)));
        settle();
        assertEquals(Arrays.asList("g1", "g2"), deliveryReportsToAnn());
    }

    /** The message ids of the delivery reports the phone sent to Ann, in order. */
    private static List<String> deliveryReportsToAnn() {
        List<String> ids = new ArrayList<String>();
        for (SipMessage m : ImsNetwork.sent(NgnSipService.mSipStack)) {
            // A message with no body reads as empty, so only its headers can match.
            String body = m.getSipContent() == null ? "" : new String(m.getSipContent(), StandardCharsets.UTF_8);
            if (m.getSipHeaderValue("CSeq").endsWith("MESSAGE") && ("sip:" + ANN + "@polk.ims.test").equals(m.getSipHeaderValue("To"))
                    && body.contains("<delivered/>")) {
                // A report is a MESSAGE to the member's URI whose body holds <delivered/>; (?s)
                // lets the pattern cross line breaks and keep just the text between the message-id
                // tags.
                ids.add(body.replaceAll("(?s).*<message-id>(.*)</message-id>.*", "$1"));
            }
        }
        return ids;
    }
}
