package com.selnevan.ello.remotetester;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.sellalor.wificall.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The remote tester on a debug build: dialling its code switches it on, its commands run through the app and the
 * results come back as NOTIFY_* broadcasts. Without an activated (registered) service only the refusals can run.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTesterTest {

    @Test
    public void aDialledCodeSwitchesTheTesterOnAndACommandsResultIsBroadcast() {
        switchOn();
        command(SCRemoteTestUtil.CMD_TERMINATE_CALL, "+15555550123");
        assertEquals("[NOTIFY_TERMINATE_CALL_FAILED +15555550123 not in call]", results().toString());
    }

    @Test
    public void commandsAreRefusedWhenNotRegisteredOrWithoutACallAndIgnoredWhenSwitchedOff() {
        switchOn();
        command(SCRemoteTestUtil.CMD_MAKE_CALL, "+15555550123");
        command(SCRemoteTestUtil.CMD_SEND_SMS, "+15555550124");
        Intent answer = new Intent(SCRemoteTestUtil.CMD_ANSWER_CALL);
        answer.putExtra(SCRemoteTestUtil.E164, "+15555550125");
        answer.putExtra(SCRemoteTestUtil.COMMAND, SCRemoteTestUtil.COMMAND_ACCEPT);
        app().sendBroadcast(answer);
        dial(SCRemoteTestUtil.remoteTestingCode);
        command(SCRemoteTestUtil.CMD_MAKE_CALL, "+15555550126");
        assertEquals("[NOTIFY_CALL_FAILED +15555550123 not registered, NOTIFY_SEND_SMS_STATUS +15555550124 not registered,"
                + " NOTIFY_CALL_FAILED +15555550125 generic failure]", results().toString());
    }

    /** On a debug build the tester's code, dialled, toggles it; it is dialled when the tester is off. */
    static void switchOn() {
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Device.insertSim(app());
        if (!SCRemoteTestUtil.getRemoteTestInProgress()) {
            dial(SCRemoteTestUtil.remoteTestingCode);
        }
        assertEquals(true, SCRemoteTestUtil.getRemoteTestInProgress());
    }

    /** The dialler's outgoing-call broadcast, as the platform sends it to ProcessOutgoingCall. */
    private static void dial(String number) {
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        call.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        app().sendOrderedBroadcast(call, null);
        ShadowLooper.idleMainLooper();
    }

    static void command(String action, String number) {
        Intent command = new Intent(action);
        command.putExtra(SCRemoteTestUtil.E164, number);
        app().sendBroadcast(command);
        ShadowLooper.idleMainLooper();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The NOTIFY_* broadcasts the app sent: action, number and status or reason. */
    static List<String> results() {
        ShadowLooper.idleMainLooper();
        List<String> results = new ArrayList<String>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getAction().startsWith("com.ixvolia.ello.NOTIFY_")) {
                String outcome = i.hasExtra(SCRemoteTestUtil.STATUS) ? i.getStringExtra(SCRemoteTestUtil.STATUS)
                        : i.getStringExtra(SCRemoteTestUtil.REASON);
                results.add(i.getAction().substring("com.ixvolia.ello.".length()) + " "
                        + i.getStringExtra(SCRemoteTestUtil.E164) + " " + outcome);
            }
        }
        return results;
    }
}
