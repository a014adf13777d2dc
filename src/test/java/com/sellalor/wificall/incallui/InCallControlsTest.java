/*
 * Drives one Robolectric test through the controls of a Wi-Fi call in progress, checking each step
 * both on the AudioManager or screen and on the SIP messages the stack records. An incoming call
 * is answered with a rightward swipe, and every control is then clicked through the click helper,
 * which adds 500 ms of simulated time after each click. The steps build on each other in order.
 * First come mute, speaker, a headset plug that turns the speaker off, hold and resume, and DTMF
 * on the dialpad. Then the add-call intent is checked, and a second call is answered, swapped,
 * merged into a conference and ended.
 */
package com.sellalor.wificall.incallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.CompoundButton;

import com.ixvolia.android.incallui.InCallActivity;
import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;
import com.selnevan.ello.ngn.services.impl.NgnSipService;

import org.doubango.tinyWRAP.ImsNetwork;
import org.doubango.tinyWRAP.SipMessage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The controls of a Wi-Fi call in progress, up to a second call waiting, swapped and merged into a conference. */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {
    private static final String SECOND = "+15555550124";
    /**
     * The merge checks look for an INVITE, REFER and BYE to exactly this URI, and the test gives
     * the same URI to the stack as its conference factory.
     */
    private static final String FACTORY = "sip:conference@polk.ims.test"; // the configuration's conference factory

    /**
     * JUnit runs this even when the test fails, so the servers never carry over into the next
     * test.
     */
    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void muteSpeakerHeadsetHoldDtmfAddCallWaitingSwapAndMerge() throws Exception {
        InCall.register();
        // This is set before any call rings, so the later merge has a factory to invite.
        ImsNetwork.conferenceFactory(NgnSipService.mSipStack, FACTORY);
        AudioManager audio = (AudioManager) InCall.app().getSystemService(Context.AUDIO_SERVICE);
        InCall.ring(InCall.CALLER);
        InCallActivity screen = InCall.inCallScreen();
        // A swipe of 400 to the right, with no vertical move, answers the ringing call on the
        // answer widget.
        InCall.swipe(screen.findViewById(R.id.glow_pad_view), 400, 0);
        InCall.awaitConnected(screen);

        click(screen, R.id.muteButton);
        assertTrue(audio.isMicrophoneMute() && checked(screen, R.id.muteButton));
        click(screen, R.id.muteButton);
        assertFalse(audio.isMicrophoneMute() || checked(screen, R.id.muteButton));
        click(screen, R.id.audioButton);
        assertTrue(audio.isSpeakerphoneOn() && checked(screen, R.id.audioButton));
        // A wired-headset plug broadcast with state 1. After 500 ms the speaker must be off and
        // the audio button unchecked.
        InCall.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        InCall.passTime(500);
        assertFalse(audio.isSpeakerphoneOn() || checked(screen, R.id.audioButton));

        // Counts the INVITEs to the caller sent so far, so that hold and resume can be checked as
        // exactly two more, one for each.
        int invites = Collections.frequency(InCall.sent(), "INVITE sip:" + InCall.CALLER + "@ims.test");
        click(screen, R.id.holdButton);
        assertEquals(screen.getString(R.string.card_title_on_hold), InCall.text(screen, R.id.callStateLabel));
        click(screen, R.id.holdButton);
        assertEquals(screen.getString(R.string.card_title_in_call), InCall.text(screen, R.id.callStateLabel));
        assertEquals(invites + 2, Collections.frequency(InCall.sent(), "INVITE sip:" + InCall.CALLER + "@ims.test"));

        click(screen, R.id.dialpadButton);
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records every MediaPlayer created from here on, so the tone of the first key tapped is
        // the one at index 0.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // Every data source is given a 150 ms duration and a zero preparation delay, so the shadow
        // player can reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(150, 0); // the platform decodes a short clip
            }
        });
        InCall.tap(screen.findViewById(R.id.two));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState()); // the key's tone plays
        InCall.tap(screen.findViewById(R.id.star));
        assertEquals("2*", InCall.text(screen, R.id.dtmfDialerField));
        // Both keys are sent in the order tapped, each as its own DTMF message whose body is the
        // digit.
        assertEquals(Arrays.asList("2", "*"), dtmf());
        // A second click on the dialpad button closes the dialpad before the add-call step.
        click(screen, R.id.dialpadButton);

        click(screen, R.id.addButton);
        // The add button starts the dialer with add_call_mode set to true instead of placing a
        // call itself.
        Intent dial = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getBooleanExtra("add_call_mode", false));

        // A second call waits; answering it holds the first.
        InCall.ring(SECOND);
        InCall.awaitState(screen, R.string.card_title_incoming_call);
        assertEquals(SECOND, InCall.text(screen, R.id.name));
        InCall.swipe(screen.findViewById(R.id.glow_pad_view), 400, 0);
        InCall.awaitConnected(screen);
        assertEquals(SECOND, InCall.text(screen, R.id.name));
        assertEquals(InCall.CALLER, InCall.text(screen, R.id.secondaryCallName));
        // After the swap, the held first call becomes the main card and the second call moves to
        // the secondary slot.
        click(screen, R.id.swapButton);
        assertEquals(InCall.CALLER, InCall.text(screen, R.id.name));
        assertEquals(SECOND, InCall.text(screen, R.id.secondaryCallName));

        // Merged: the conference factory's focus takes both parties over and their own calls end.
        click(screen, R.id.mergeButton);
        // The merge gets 1000 ms, on top of the click's 500 ms, before the conference title and
        // the factory messages are checked.
        InCall.passTime(1000);
        assertEquals(screen.getString(R.string.card_title_conf_call), InCall.text(screen, R.id.name));
        assertEquals(null, InCall.text(screen, R.id.secondaryCallName));
        assertTrue(InCall.sent().contains("INVITE " + FACTORY));
        // The factory is sent one REFER for each of the two parties.
        assertEquals(2, Collections.frequency(InCall.sent(), "REFER " + FACTORY));
        click(screen, R.id.endButton);
        InCall.awaitFinishing(screen);
        assertTrue(InCall.sent().contains("BYE " + FACTORY));
    }

    /**
     * Clicking through Activation and then passing 500 ms lets the app's reaction run before the
     * next assertion reads its state.
     */
    private static void click(InCallActivity screen, int id) throws Exception {
        Activation.click(screen, id);
        InCall.passTime(500);
    }

    /** The DTMF digits the stack sent in calls, oldest first. */
    private static List<String> dtmf() {
        List<String> digits = new ArrayList<String>();
        for (SipMessage m : ImsNetwork.sent(NgnSipService.mSipStack)) {
            // Only messages whose text starts with "DTMF " are counted. For the keys tapped here,
            // their bodies give "2" and then "*".
            if (m.toString().startsWith("DTMF ")) {
                digits.add(new String(m.getSipContent()));
            }
        }
        return digits;
    }

    /**
     * Only used with the mute and audio buttons, whose checked state is compared against the
     * AudioManager.
     */
    private static boolean checked(InCallActivity screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }
}
