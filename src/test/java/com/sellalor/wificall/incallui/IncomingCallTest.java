/*
 * Walks four calls from the same number through the in-call screen of one registered line. The
 * first is answered with a rightward swipe and ended by a BYE from the network, and the call log
 * then holds it as incoming. The second is declined with a leftward swipe, and 603 must be the
 * last message sent. The third is declined with the first canned reply, sent as an SMS. The fourth
 * is declined with the last item in the list, which leads to the conversation screen. ringAgain
 * spaces the calls out, and offeredReplies opens the reply list with an upward swipe.
 */
package com.sellalor.wificall.incallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.View;

import com.ixvolia.android.incallui.InCallActivity;
import com.sellalor.wificall.Activation;
import com.sellalor.wificall.PhoneCallLog;
import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.ConversationDetailFragment;
import com.selnevan.ello.ngn.services.impl.NgnSipService;

import org.doubango.tinyWRAP.ImsNetwork;
import org.doubango.tinyWRAP.SipMessage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A Wi-Fi call coming in: the answer widget, answering, declining, and declining with a reply by text. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * The address the reply SMS goes to; lastSent finds the latest message sent to it.
     */
    private static final String SMSC = "MESSAGE sip:+15555550999@polk.ims.test";

    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void aRingingCallIsAnsweredDeclinedOrDeclinedWithAReply() throws Exception {
        // The call log is installed before any call, so the answered call can be queried from it
        // later.
        PhoneCallLog.install();
        InCall.register();

        // The id that ring returns is what later lets the network's BYE be delivered inside this
        // call's dialog.
        long call = InCall.ring(InCall.CALLER);
        InCallActivity screen = InCall.inCallScreen();
        assertEquals(screen.getString(R.string.card_title_incoming_call), InCall.text(screen, R.id.callStateLabel));
        assertEquals(InCall.CALLER, InCall.text(screen, R.id.name));
        View answer = screen.findViewById(R.id.glow_pad_view);
        assertTrue(answer.isShown());
        InCall.swipe(answer, 400, 0);
        InCall.awaitState(screen, R.string.card_title_in_call);
        assertFalse(answer.isShown());
        // The 200 response accepts the caller's INVITE.
        assertTrue(InCall.sent().contains("SIP/2.0 200"));
        ImsNetwork.deliverInDialog(NgnSipService.mSipStack, call, "BYE", null, null);
        InCall.awaitFinishing(screen);
        Cursor log = InCall.app().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE}, null, null, null);
        assertTrue(log.moveToFirst());
        assertEquals(InCall.CALLER, log.getString(0));
        assertEquals(CallLog.Calls.INCOMING_TYPE, log.getInt(1));

        screen = ringAgain();
        InCall.swipe(screen.findViewById(R.id.glow_pad_view), -400, 0);
        InCall.awaitFinishing(screen);
        // Declining answers the INVITE with 603, and nothing may be sent after it.
        assertEquals("SIP/2.0 603", last(InCall.sent()));

        // Declined with the first of the replies offered: it goes to the caller as an SMS over IP.
        screen = ringAgain();
        AlertDialog replies = offeredReplies(screen);
        // The dialog lists every canned response plus one extra item at the end, which the fourth
        // call picks to write its own reply.
        assertEquals(screen.getResources().getStringArray(R.array.respond_via_sms_canned_responses).length + 1,
                replies.getListView().getAdapter().getCount());
        Shadows.shadowOf(replies).clickOnItem(0);
        InCall.awaitFinishing(screen);
        SipMessage sms = InCall.lastSent(SMSC);
        assertEquals("application/vnd.3gpp.sms", sms.getSipHeaderValue("Content-Type"));
        // Checked with contains rather than last, since the SMS is also in the sent list.
        assertTrue(InCall.sent().contains("SIP/2.0 603"));

        // Declined to write a reply: the conversation with the caller is asked for once the call is gone.
        screen = ringAgain();
        replies = offeredReplies(screen);
        Shadows.shadowOf(replies).clickOnItem(replies.getListView().getAdapter().getCount() - 1);
        // After 3000 ms the app has started the conversation, with the caller's number as
        // contact_number.
        InCall.passTime(3000);
        Intent conversation = InCall.started(ConversationDetailFragment.class);
        assertEquals(InCall.CALLER, conversation.getStringExtra("contact_number"));
    }

    /**
     * Called before each of the last three calls, so every call after the first starts after a
     * 5000 ms gap.
     */
    private static InCallActivity ringAgain() throws Exception {
        InCall.passTime(5000); // the last call leaves the in-call screen's list
        InCall.started(InCallActivity.class); // the ended call's card, shown meanwhile
        InCall.ring(InCall.CALLER);
        return InCall.inCallScreen();
    }

    /** The replies the answer widget offers when swiped up. */
    private static AlertDialog offeredReplies(InCallActivity screen) {
        // A swipe of 400 upward with no sideways move; the horizontal swipes answer or decline
        // instead.
        InCall.swipe(screen.findViewById(R.id.glow_pad_view), 0, -400);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String last(List<String> list) {
        // Throws on an empty list, and is only called once calls have sent messages.
        return list.get(list.size() - 1);
    }
}
