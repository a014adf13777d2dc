package com.selnevan.ello.ngn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.sellalor.wificall.Activation;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.TimeZone;

/** Once the activation's expiry has passed the app registers no more: not on refresh, nor on a new connection. */
@RunWith(RobolectricTestRunner.class)
public class ActivationExpiryTest {
    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void anExpiredActivationDoesNotRegister() throws Exception {
        // The phone keeps UTC time, the zone the server writes its expiry in.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        final Context app = RuntimeEnvironment.getApplication();
        Activation.activateAndRegister(app);

        // The operator's next configuration ends the service in a few seconds; the app takes it when its validity runs out.
        final INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        final String expiry = config.getString("ACTIVATION_EXPIRY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
        final long end = System.currentTimeMillis() + 5000;
        Activation.server().setExpiry(new Date(end));
        Activation.fireAlarm(app, "com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER");
        Activation.await("the new expiry", new Activation.Condition() {
            @Override
            public boolean met() {
                return !expiry.equals(config.getString("ACTIVATION_EXPIRY.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", ""));
            }
        });
        Thread.sleep(Math.max(0, end + 1500 - System.currentTimeMillis()));

        int sent = Registration.registers().size();
        Registration.fire(app, "ALARM_RECEIVED_REFRESH");
        Registration.wifi(app, false);
        Registration.wifi(app, true);
        for (int i = 0; i < 10; i++) {
            for (String alarm : new String[] {"ALARM_RSSI_POLLING", "ALARM_REGISTRATION_RETRY", "ALARM_HYSTERESIS_TIMER"}) {
                if (Registration.alarm(app, alarm) != null) {
                    Registration.fire(app, alarm);
                }
            }
        }
        assertEquals(sent, Registration.registers().size());
        assertFalse(Engine.getInstance().getSipService().isRegistered());
    }
}
