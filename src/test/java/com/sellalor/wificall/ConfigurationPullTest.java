package com.sellalor.wificall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.Intent;

import com.sellalor.wificall.server.ActivationServer;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The configuration pulled again when its version validity runs out and when the app is upgraded. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationPullTest {
    private static final String CFG = ".com.ixvolia.ello.ngn.utils.NgnConfigurationEntry";

    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void theValidityTimerAndAnUpgradePullTheConfigurationAgain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activation.activateAndRegister(app);
        ActivationServer server = Activation.server();
        final INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        assertEquals("1", config.getString("ACTIVATION_VERSION" + CFG, ""));

        // A new configuration version is saved.
        server.setVersion(2);
        Activation.fireAlarm(app, "com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER");
        Activation.await("the pull's end", new Activation.Condition() {
            @Override
            public boolean met() {
                return !config.getBoolean("FLAG_VERSION_VALIDITY" + CFG, true);
            }
        });
        assertEquals("2", config.getString("ACTIVATION_VERSION" + CFG, ""));

        // After an upgrade the same version only renews the expiry, and the new app version is recorded.
        final String expiry = config.getString("ACTIVATION_EXPIRY" + CFG, "");
        server.setExpiry(new Date(System.currentTimeMillis() + 400L * 86400000L));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Activation.await("the app version recorded", new Activation.Condition() {
            @Override
            public boolean met() {
                return config.getInt("VERSION_CODE" + CFG, -1) == 1;
            }
        });
        assertEquals("2", config.getString("ACTIVATION_VERSION" + CFG, ""));
        assertNotEquals(expiry, config.getString("ACTIVATION_EXPIRY" + CFG, ""));
    }
}
