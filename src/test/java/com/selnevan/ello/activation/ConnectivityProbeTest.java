/*
 * Runs ServiceActivationUtil.isInternetConnectivity over Wi-Fi against three states in turn:
 * ProbeSites answering as the probe sites, a portal answering in their place, and no server at
 * all, expecting ICT_CONNECTED, ICT_CAPTIVE_PORTAL and ICT_FAILED.
 */
package com.selnevan.ello.activation;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.sellalor.wificall.AppRun;
import com.selnevan.ello.activation.ServiceActivationUtil.ICTState;
import com.sellalor.wificall.server.ProbeSites;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The connectivity probe over Wi-Fi: the sites answer, a hotspot's portal answers for them, nothing answers. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityProbeTest {
    @Test public void probeTellsInternetFromPortalFromNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppRun.wifiUp(app);

        ProbeSites sites = ProbeSites.start();
        // Each server is stopped in finally, so a failed assertion does not leave it answering the
        // next probe.
        try {
            assertEquals(ICTState.ICT_CONNECTED, ServiceActivationUtil.isInternetConnectivity(app));
        } finally {
            sites.stop();
        }

        ProbeSites portal = ProbeSites.startPortal();
        try {
            assertEquals(ICTState.ICT_CAPTIVE_PORTAL, ServiceActivationUtil.isInternetConnectivity(app));
        } finally {
            portal.stop();
        }

        // With both servers stopped, nothing answers the probe.
        assertEquals(ICTState.ICT_FAILED, ServiceActivationUtil.isInternetConnectivity(app));
    }
}
