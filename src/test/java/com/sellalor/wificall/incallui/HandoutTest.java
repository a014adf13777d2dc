package com.sellalor.wificall.incallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.ixvolia.android.incallui.InCallActivity;
import com.sellalor.wificall.Activation;
import com.sellalor.wificall.PhoneCallLog;
import com.sellalor.wificall.R;
import com.sellalor.wificall.Screens.ScreenHandover;
import com.selnevan.ello.ngn.services.impl.NgnSipService;

import org.doubango.tinyWRAP.ImsNetwork;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A Wi-Fi call handed out to cellular by the user, and the phone's call log after it. */
@RunWith(RobolectricTestRunner.class)
public class HandoutTest {
    private static final String STN = "+15555550777";

    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void aWeakSignalIsToldTheUserHandsTheCallOutAndTheCallLogShowsTheWholeCall() throws Exception {
        PhoneCallLog.install();
        InCall.register();
        long call = InCall.ring(InCall.CALLER);
        InCallActivity screen = InCall.inCallScreen();
        InCall.swipe(screen.findViewById(R.id.glow_pad_view), 400, 0);
        InCall.awaitConnected(screen);
        Activation.click(screen, R.id.handout); // with no STN number nothing is handed out
        InCall.passTime(500);

        // The engineering menu's hand-out screen: the STN number and the signal under which a call is handed out.
        ActivityController<ScreenHandover> menu = Robolectric.buildActivity(ScreenHandover.class).setup();
        ((EditText) menu.get().findViewById(R.id.screen_handover_editText_stn)).setText(STN);
        ((EditText) menu.get().findViewById(R.id.screen_handover_editText_HandoverRSSI)).setText("-70");
        menu.pause().stop().destroy();
        InCall.wifiSignal(-80);
        assertEquals(screen.getString(R.string.str_call_drop), ShadowToast.getTextOfLatestToast());

        Activation.click(screen, R.id.handout);
        InCall.passTime(500);
        assertEquals(screen.getString(R.string.toast_ho_active), ShadowToast.getTextOfLatestToast());
        Intent cellular = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, cellular.getAction());
        assertEquals("tel:" + InCall.CALLER, cellular.getDataString());
        assertEquals("tel:" + STN, cellular.getStringExtra("com.android.phone.extra.GATEWAY_URI"));

        // The phone calls the STN number; the network moves the call there and releases its Wi-Fi leg.
        InCall.cellularCall(TelephonyManager.EXTRA_STATE_OFFHOOK);
        ImsNetwork.deliverInDialog(NgnSipService.mSipStack, call, "BYE", null, null);
        InCall.awaitFinishing(screen);
        // The cellular leg ends after 30 s; the phone logs it as the outgoing call it placed. Fixed up, the row shows
        // the incoming call with its Wi-Fi seconds (under a minute here) added.
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, InCall.CALLER);
        row.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        row.put(CallLog.Calls.DURATION, 30);
        row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        InCall.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
        InCall.cellularCall(TelephonyManager.EXTRA_STATE_IDLE);

        Activation.await("the cellular leg's row fixed up", new Activation.Condition() {
            @Override
            public boolean met() {
                Cursor c = InCall.app().getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.TYPE}, CallLog.Calls.DURATION + " BETWEEN 30 AND 90", null, null);
                try {
                    return c.moveToFirst() && c.getInt(0) == CallLog.Calls.INCOMING_TYPE;
                } finally {
                    c.close();
                }
            }
        });
    }
}
