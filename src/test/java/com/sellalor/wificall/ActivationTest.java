/*
 * Runs a full activation and registration, then checks that the server and the configuration both
 * record it. It also checks that a REGISTER carrying the stored public identity was sent on the
 * SIP stack. It ends by saving a TLS configuration and checking the security agreement flag that
 * saving sets.
 */
package com.sellalor.wificall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.services.impl.NgnSipService;

import org.doubango.tinyWRAP.ImsNetwork;
import org.doubango.tinyWRAP.SipMessage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Service activation as a user runs it, from the launcher to the engine's registration. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private static final String CFG = ".com.ixvolia.ello.ngn.utils.NgnConfigurationEntry";

    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void activatesThroughTheOtpSmsAndRegistersOverWifi() throws Exception {
        Activation.activateAndRegister(RuntimeEnvironment.getApplication());
        INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        assertTrue(Activation.server().isActivated(Device.NUMBER));
        assertTrue(config.getBoolean("ACTIVATION_STATUS" + CFG, false));
        assertEquals(Device.IMSI, config.getString("ACTIVATION_IMSI" + CFG, ""));
        assertFalse(config.getString("ACTIVATION_EXPIRY" + CFG, "").isEmpty());
        String impu = config.getString("IDENTITY_IMPU" + CFG, "");
        // The identity must be a SIP URI of the device number; the actual value is the failure
        // message.
        assertTrue(impu, impu.startsWith("sip:" + Device.NUMBER + "@"));
        boolean registered = false;
        for (SipMessage m : ImsNetwork.sent(NgnSipService.mSipStack)) {
            // OR-ing keeps the flag true once any sent message is a REGISTER that names the
            // identity.
            registered |= m.toString().startsWith("REGISTER ") && m.toString().contains(impu);
        }
        assertTrue(registered);

        // A configuration that signals over TLS on a TLS port turns the TLS security agreement on.
        ConfigurationDetails tls = new ConfigurationDetails();
        tls.tlsPort = "5061";
        tls.wifiSignalling = "TLS"; // as the parser keeps "SIPoTLS"
        // The details object saves its own fields into the configuration service.
        tls.saveConfigurationInEngMenu(config, tls);
        assertTrue(config.getBoolean("NETWORK_USE_SECAGREE_TLS" + CFG, false));
    }
}
