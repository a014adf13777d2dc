/*
 * Sends the remote tester's SMS command on a phone that is activated and registered for SMS over
 * Wi-Fi, then checks the single NOTIFY result and the stored message. The order matters: the
 * phone, activation and SMS registration come before switchOn, so the command finds a registered
 * service instead of the "not registered" refusal that RemoteTesterTest expects.
 */
package com.selnevan.ello.remotetester;

import static com.sellalor.wificall.Messaging.app;
import static com.sellalor.wificall.Messaging.phone;
import static com.sellalor.wificall.Messaging.registerWifiSms;
import static com.sellalor.wificall.Messaging.settle;
import static com.sellalor.wificall.Messaging.sms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sellalor.wificall.Activation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The remote tester on an activated phone registered over Wi-Fi: its SMS goes over IMS, whose RP-ACK is its success. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTesterRegisteredTest {
    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void anSmsCommandIsSentOverImsAndItsSuccessBroadcast() throws Exception {
        phone(true);
        Activation.activateAndRegister(app());
        registerWifiSms();
        RemoteTesterTest.switchOn();

        Intent command = new Intent(SCRemoteTestUtil.CMD_SEND_SMS);
        command.putExtra(SCRemoteTestUtil.E164, "+15555550123");
        command.putExtra(SCRemoteTestUtil.TEXT, "Remote test");
        app().sendBroadcast(command);
        Activation.await("the SMS status", new Activation.Condition() {
            @Override
            public boolean met() {
                // settle runs inside the condition, so each poll lets pending work finish before
                // the broadcasts are read.
                settle();
                return RemoteTesterTest.results().toString().contains("NOTIFY_SEND_SMS_STATUS");
            }
        });

        assertEquals("[NOTIFY_SEND_SMS_STATUS +15555550123 success]", RemoteTesterTest.results().toString());
        // The sent message must appear in the SMS list with its number and text; the list is the
        // assertion message, so a failure shows all of it.
        assertTrue(sms().toString(), sms().contains("2|+15555550123|Remote test"));
    }
}
