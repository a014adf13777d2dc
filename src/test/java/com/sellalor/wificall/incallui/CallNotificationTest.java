/*
 * Checks the ongoing-call notification on a phone whose manufacturer the test sets. It answers a
 * call, asks for the headset route and expects a request to turn Bluetooth on, holds the call and
 * goes to the home screen. Then it works the notification's buttons: unhold sends one more INVITE
 * and swaps unhold for mute, mute silences the microphone, speaker turns on the speakerphone, and
 * end sends BYE and removes the notification. The notification is inflated from its contentView,
 * so each click runs what the app bound to that button.
 */
package com.sellalor.wificall.incallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvolia.android.incallui.InCallActivity;
import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;
import com.sellalor.wificall.Screens.ScreenHandover;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

/**
 * The ongoing-call notification of a phone whose maker has its own (Samsung), and its buttons; that phone's
 * in-call screen asks for Bluetooth even while it is off (AudioRoutingManager lets the request through to ask the user).
 */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationTest {
    /**
     * Id the app posts its in-call notification under; the lookups below find nothing under any
     * other id.
     */
    private static final int IN_CALL_NOTIFICATION = 1001;

    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void aHeldCallLeftForTheHomeScreenIsResumedMutedPutOnSpeakerAndHungUpFromItsNotification() throws Exception {
        // The manufacturer is set before registration, so the app sees it from the start.
        ShadowBuild.setManufacturer("samsung");
        InCall.register();
        // Without hand-out the call card offers hold.
        ActivityController<ScreenHandover> menu = Robolectric.buildActivity(ScreenHandover.class).setup();
        ((Spinner) menu.get().findViewById(R.id.screen_handover_spinner_status)).setSelection(0); // Disabled
        menu.pause().stop().destroy();
        final AudioManager audio = (AudioManager) InCall.app().getSystemService(Context.AUDIO_SERVICE);

        InCall.ring(InCall.CALLER);
        InCallActivity screen = InCall.inCallScreen();
        InCall.swipe(screen.findViewById(R.id.answerBtn), 400, 0);
        InCall.awaitConnected(screen);
        // Bluetooth asked for while it is off: the user is asked to turn it on.
        Activation.click(screen, R.id.headsetButton);
        InCall.passTime(500);
        // Bluetooth is off, so the headset button leads to the platform's request to enable it
        // instead of a route change.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, Shadows.shadowOf(screen).getNextStartedActivity().getAction());
        Activation.click(screen, R.id.holdButton);
        InCall.passTime(500);
        InCall.home();

        View n = notification();
        assertEquals(InCall.CALLER, ((TextView) n.findViewById(R.id.notification_title)).getText().toString());
        assertEquals(View.VISIBLE, n.findViewById(R.id.unHold_button).getVisibility());
        assertEquals(View.INVISIBLE, n.findViewById(R.id.mute_button).getVisibility());
        // INVITEs are counted before the click, so the check after it proves that exactly one
        // re-INVITE was sent.
        int invites = Collections.frequency(InCall.sent(), "INVITE sip:" + InCall.CALLER + "@ims.test");
        click(n, R.id.unHold_button);
        assertEquals(invites + 1, Collections.frequency(InCall.sent(), "INVITE sip:" + InCall.CALLER + "@ims.test"));
        n = notification();
        // Once the call is unheld, unhold is GONE and mute becomes VISIBLE; while it was held,
        // mute was only INVISIBLE.
        assertEquals(View.GONE, n.findViewById(R.id.unHold_button).getVisibility());
        assertEquals(View.VISIBLE, n.findViewById(R.id.mute_button).getVisibility());

        click(n, R.id.mute_button);
        // Muting takes effect within the 500 ms the click lets pass, while the speaker below is
        // awaited.
        assertTrue(audio.isMicrophoneMute());
        click(n, R.id.speaker_button);
        Activation.await("the speaker on", new Activation.Condition() {
            @Override
            public boolean met() {
                return audio.isSpeakerphoneOn();
            }
        });
        click(n, R.id.end_button);
        assertTrue(InCall.sent().contains("BYE sip:" + InCall.CALLER + "@ims.test"));
        // After hang-up, no notification is left under the in-call id.
        assertNull(Shadows.shadowOf(manager()).getNotification(IN_CALL_NOTIFICATION));
    }

    private static NotificationManager manager() {
        return (NotificationManager) InCall.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification's own view as the status bar shows it. */
    private static View notification() {
        Notification n = Shadows.shadowOf(manager()).getNotification(IN_CALL_NOTIFICATION);
        // apply inflates the remote layout, using the FrameLayout only as its parent; the result
        // is not attached to any window.
        return n.contentView.apply(InCall.app(), new FrameLayout(InCall.app()));
    }

    /**
     * Each click is followed by 500 ms of phone time, so the work it posts and the intents it
     * sends have run before the checks.
     */
    private static void click(View notification, int id) throws Exception {
        notification.findViewById(id).performClick();
        InCall.passTime(500);
    }
}
