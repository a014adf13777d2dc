package com.sellalor.wificall.incallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.ixvolia.android.incallui.InCallActivity;
import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.SCTransparentActivity;
import com.selnevan.ello.ngn.services.impl.NgnSipService;

import org.doubango.tinyWRAP.ImsNetwork;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Numbers dialled in the phone's own dialer, taken over by the app: a call over Wi-Fi, an MMI code as USSD over IMS, answered. */
@RunWith(RobolectricTestRunner.class)
public class NativeDialTest {
    private static final String USSD = "application/vnd.3gpp.ussd+xml";
    private static final String SECOND = "+15555550124";

    private static String sResult;

    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void aDialledNumberIsCalledOverWifiAndAnMmiCodeIsSentAsUssdAndAnswered() throws Exception {
        InCall.register();
        assertNull(dial(InCall.CALLER)); // the phone's own call is cancelled
        InCallActivity screen = InCall.inCallScreen();
        InCall.awaitConnected(screen);
        assertEquals(InCall.CALLER, InCall.text(screen, R.id.name));
        assertTrue(InCall.sent().contains("INVITE sip:" + InCall.CALLER + "@polk.ims.test"));
        Activation.click(screen, R.id.handout); // with no STN number nothing is handed out
        InCall.passTime(500);
        // A second number dialled while the call is left for the home screen: the in-call screen comes back with it.
        InCall.home();
        assertNull(dial(SECOND));
        assertSame(screen, InCall.inCallScreen());
        InCall.awaitConnected(screen);
        assertEquals(SECOND, InCall.text(screen, R.id.name));
        assertEquals(InCall.CALLER, InCall.text(screen, R.id.secondaryCallName));
        Activation.click(screen, R.id.endButton);
        InCall.passTime(5000);
        Activation.click(screen, R.id.endButton);
        InCall.awaitFinishing(screen);
        InCall.passTime(3000);

        assertNull(dial("*100#"));
        String body = new String(InCall.lastSent("INVITE sip:*100#@polk.ims.test").getSipContent());
        assertTrue(body, body.contains("<ussd-string>*100#</ussd-string>"));
        Intent progress = InCall.started(SCTransparentActivity.class);
        Activity shown = Robolectric.buildActivity(SCTransparentActivity.class, progress).setup().get();
        assertTrue(Activation.dialogText().contains(shown.getString(R.string.str_ussd_progress)));
        // The network asks for a choice, the user's goes back in the USSD dialog; the network answers and ends it.
        long session = progress.getLongExtra("com.selnevan.ello.ussd_sessionid", 0);
        ImsNetwork.deliverInDialog(NgnSipService.mSipStack, session, "INFO", USSD, ussd("1 Balance, 2 Bundles"));
        Activation.awaitDialog("1 Balance, 2 Bundles");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.body_text_ussd)).setText("1");
        Activation.answerDialog(R.id.default_send);
        body = new String(InCall.lastSent("INFO sip:*100#@polk.ims.test").getSipContent());
        assertTrue(body, body.contains("<ussd-string>1</ussd-string>"));
        ImsNetwork.deliverInDialog(NgnSipService.mSipStack, session, "BYE", USSD, ussd("Balance: 5.00"));
        Activation.awaitDialog("Balance: 5.00");
        Activation.answerDialog(R.id.ok_button);
        assertTrue(shown.isFinishing());
    }

    private static byte[] ussd(String text) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data>\r\n<language>en</language>\r\n<ussd-string>"
                + text + "</ussd-string>\r\n</ussd-data>\r\n").getBytes();
    }

    /** The number dialled in the phone's dialer, as the platform offers it to the app; returns the number the phone then calls. */
    private static String dial(String number) throws Exception {
        sResult = "not offered";
        InCall.app().sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        sResult = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        InCall.passTime(1000);
        return sResult;
    }
}
