/*
 * Sets automatic hand-out on ScreenHandover, with an STN number and a threshold of -70, then
 * answers an incoming call. With the call muted and Wi-Fi at -80, five polls give only a toast and
 * no cellular call. After unmuting, one more poll makes the app start an ACTION_CALL to the caller
 * with the STN number as its gateway URI.
 */
package com.sellalor.wificall.incallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvolia.android.incallui.InCallActivity;
import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;
import com.sellalor.wificall.Screens.ScreenHandover;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Automatic hand-out: a call whose Wi-Fi signal stays under the hand-out screen's threshold goes to cellular. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticHandoutTest {
    private static final String STN = "+15555550777";
    /**
     * Action of the alarm the app polls the signal with; the test fires it by action instead of
     * waiting for it.
     */
    private static final String POLLING = "com.selnevan.ello.ALARM_RSSI_POLLING";

    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void aCallUnderTheThresholdIsHandedOutUnlessItIsMuted() throws Exception {
        InCall.register();
        ActivityController<ScreenHandover> menu = Robolectric.buildActivity(ScreenHandover.class).setup();
        ((EditText) menu.get().findViewById(R.id.screen_handover_editText_stn)).setText(STN);
        ((EditText) menu.get().findViewById(R.id.screen_handover_editText_HandoverRSSI)).setText("-70");
        ((Spinner) menu.get().findViewById(R.id.screen_handover_spinner_status)).setSelection(1); // Automatic
        // The menu goes through pause, stop and destroy, as when a user leaves it, before the call
        // starts.
        menu.pause().stop().destroy();

        InCall.ring(InCall.CALLER);
        InCallActivity screen = InCall.inCallScreen();
        // A 400-pixel horizontal swipe across the answer control answers the call.
        InCall.swipe(screen.findViewById(R.id.glow_pad_view), 400, 0);
        InCall.awaitConnected(screen);
        Activation.click(screen, R.id.muteButton);
        InCall.wifiSignal(-80);
        // The Wi-Fi signal is polled during the call; its average falls under -70 after a few samples.
        for (int i = 0; i < 5; i++) {
            Activation.fireAlarm(InCall.app(), POLLING);
            InCall.passTime(500);
        }
        // While the call is muted, the user sees the hand-out-while-muted toast and no cellular
        // call is started.
        assertEquals(screen.getString(R.string.str_ho_call_mute), ShadowToast.getTextOfLatestToast());
        assertNull(cellularCall());

        // Unmuting and a single poll are enough here, since the signal is still -80.
        Activation.click(screen, R.id.muteButton);
        Activation.fireAlarm(InCall.app(), POLLING);
        InCall.passTime(500);
        Intent cellular = cellularCall();
        assertEquals("tel:" + InCall.CALLER, cellular.getDataString());
        // The gateway extra routes the cellular call through the STN number, while the call itself
        // goes to the caller.
        assertEquals("tel:" + STN, cellular.getStringExtra("com.android.phone.extra.GATEWAY_URI"));
    }

    /** The cellular call the app asked the phone to place, or null. */
    private static Intent cellularCall() {
        Intent started;
        while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CALL.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }
}
