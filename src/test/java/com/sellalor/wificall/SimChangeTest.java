/*
 * Checks what a SIM change does to an activated, registered phone. When the SIM is loaded with a
 * new subscriber id, the SIP service must unregister, send a REGISTER with Expires 0, and lead to
 * ServiceActivationStart with the alert for an unactivated SIM. When the SIM is then absent,
 * accepting and continuing on that screen ends in the SIM card error alert. Finally, showing
 * SimDeactivated must clear the stored activation IMSI.
 */
package com.sellalor.wificall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.sellalor.wificall.activation.ui.ServiceActivationStart;
import com.sellalor.wificall.activation.ui.SimDeactivated;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.services.impl.NgnSipService;

import org.doubango.tinyWRAP.ImsNetwork;
import org.doubango.tinyWRAP.SipMessage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelephonyManager;

/** A changed SIM leaves the activated service for a new activation; an absent SIM cannot activate. */
@RunWith(RobolectricTestRunner.class)
public class SimChangeTest {
    /**
     * Stops the servers after every test, whether it passed or failed, so they do not carry into
     * the next test.
     */
    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void aNewSimUnregistersAndAsksForActivationWhichAnAbsentSimCannotDo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activation.activateAndRegister(app);
        ShadowTelephonyManager tm = Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The new subscriber id is set before the broadcast, so it is in place when the app
        // handles the SIM being loaded; the broadcast carries the state under the extra "ss".
        tm.setSubscriberId("310260000000002");
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
        Activity start = Activation.startNext(ServiceActivationStart.class);
        Activation.awaitDialog(app.getString(R.string.alert_message_sim_not_activated));
        // Waits at most 20 s of wall-clock time and pumps between checks; when time runs out, the
        // assert below reports the failure instead of the loop running forever.
        long end = System.currentTimeMillis() + 20000;
        while (Engine.getInstance().getSipService().isRegistered() && System.currentTimeMillis() < end) {
            Activation.pump();
        }
        assertFalse(Engine.getInstance().getSipService().isRegistered());
        // The stopped stack de-registered the phone (REGISTER with Expires 0): the network holds it no more.
        Activation.await("the de-registration", new Activation.Condition() {
            @Override
            public boolean met() {
                // Only the request line starts with "REGISTER " (responses start with the SIP
                // version), and an Expires value of "0" marks the de-registration.
                for (SipMessage m : ImsNetwork.sent(NgnSipService.mSipStack)) {
                    if (m.toString().startsWith("REGISTER ") && "0".equals(m.getSipHeaderValue("Expires"))) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertFalse(ImsNetwork.loseConnection(NgnSipService.mSipStack));

        // The alert is dismissed with its OK button before the SIM is taken out.
        Activation.answerDialog(R.id.ok_button);
        tm.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // A null subscriber id together with SIM_STATE_ABSENT leaves no SIM to activate with.
        tm.setSubscriberId(null);
        Activation.click(start, R.id.btn_accept);
        Activation.click(start, R.id.btn_continue);
        Activation.awaitDialog(app.getString(R.string.alert_message_simcard_error));

        // The deactivation alert forgets the activated SIM.
        Activation.show(new Intent(app, SimDeactivated.class));
        Activation.awaitDialog(app.getString(R.string.alert_message_service_deactivated));
        // The key is read exactly as written; with a default of "", an empty result means the
        // entry is cleared or absent.
        assertEquals("", Engine.getInstance().getConfigurationService()
                .getString("ACTIVATION_IMSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", ""));
    }
}
