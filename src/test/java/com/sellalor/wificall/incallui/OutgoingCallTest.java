/*
 * Places one call from the app's dialer to a number saved under the contact Ann, and follows it to
 * the call log. A long press on zero, followed by eleven digit clicks, builds a number the dialer
 * formats. The call button closes the dialer, and the in-call screen shows dialing, then in call,
 * and then the contact's name. Going home posts the ongoing-call notification, and its first
 * action ends the call with a BYE. Exactly one outgoing entry is then logged, and the screen is
 * finishing after 5000 ms more.
 */
package com.sellalor.wificall.incallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;

import com.ixvolia.android.incallui.InCallActivity;
import com.sellalor.wificall.Activation;
import com.sellalor.wificall.PhoneCallLog;
import com.sellalor.wificall.PhoneContacts;
import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.SmartChatDialer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A Wi-Fi call as the user places it from the app's dialer, through the in-call screen and its notification to the call log. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    /**
     * The id the in-call notification is posted under; the notification manager shadow is looked
     * up with it.
     */
    private static final int IN_CALL_NOTIFICATION = 1001;

    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void aNumberDialledIsCalledOverWifiShownWithItsContactAndLogged() throws Exception {
        // The contact is added before the call, so the in-call screen can show Ann instead of the
        // number.
        PhoneContacts.install(InCall.app());
        PhoneContacts.add("Ann", InCall.CALLER);
        PhoneCallLog.install();
        InCall.register();

        final Activity dialer = Activation.show(new Intent(InCall.app(), SmartChatDialer.class));
        // The long press enters the plus sign. With the digits 1 5555550123 after it, the field
        // reads +1 555-555-0123.
        dialer.findViewById(R.id.digit_zero).performLongClick();
        for (int digit : new int[]{R.id.digit_one, R.id.digit_five, R.id.digit_five, R.id.digit_five, R.id.digit_five,
                R.id.digit_five, R.id.digit_five, R.id.digit_zero, R.id.digit_one, R.id.digit_two, R.id.digit_three}) {
            Activation.click(dialer, digit);
        }
        assertEquals("+1 555-555-0123", InCall.text(dialer, R.id.dialed_digit_number));
        Activation.click(dialer, R.id.action_call);
        // Calling closes the dialer, and the in-call screen takes over.
        InCall.awaitFinishing(dialer);

        final InCallActivity screen = InCall.inCallScreen();
        assertEquals(screen.getString(R.string.card_title_dialing), InCall.text(screen, R.id.callStateLabel));
        InCall.awaitState(screen, R.string.card_title_in_call);
        // The name is polled until it matches, since it can appear after the in-call state is
        // shown.
        Activation.await("the contact's name", new Activation.Condition() {
            @Override
            public boolean met() {
                return "Ann".equals(InCall.text(screen, R.id.name));
            }
        });
        assertTrue(InCall.sent().contains("INVITE sip:" + InCall.CALLER + "@polk.ims.test"));

        // Left for the home screen, the call shows as an ongoing notification; its hang-up action ends the call.
        InCall.home();
        Notification ongoing = Shadows.shadowOf((NotificationManager) InCall.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(IN_CALL_NOTIFICATION);
        assertEquals("Ann", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(screen.getString(R.string.notification_ongoing_call), ongoing.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(screen.getString(R.string.notification_action_end_call), ongoing.actions[0].title.toString());
        // Sends the action's PendingIntent, as a tap on hang-up would.
        ongoing.actions[0].actionIntent.send();
        // The test waits until exactly one row is logged, rather than passing a fixed time, before
        // checking the BYE and the row.
        Activation.await("the call logged", new Activation.Condition() {
            @Override
            public boolean met() {
                return loggedCalls() == 1;
            }
        });
        assertTrue(InCall.sent().contains("BYE sip:" + InCall.CALLER + "@polk.ims.test"));
        // With one call logged, the first row is this call, with its number and the outgoing type.
        Cursor log = InCall.app().getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE}, null, null, null);
        log.moveToFirst();
        assertEquals(InCall.CALLER, log.getString(0));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, log.getInt(1));
        // The ended call's screen stays up until 5000 ms have passed, and then it is finishing.
        InCall.passTime(5000);
        assertTrue(screen.isFinishing());
    }

    /**
     * Counts every call-log row; the finally block closes the cursor even if getCount throws.
     */
    private static int loggedCalls() {
        Cursor c = InCall.app().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
