package com.selnevan.ello.ngn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;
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
    private final TimeZone zone = TimeZone.getDefault();

    @After public void tearDown() {
        Activation.stopServers();
        TimeZone.setDefault(zone);
    }

    @Test public void anExpiredActivationDoesNotRegister() throws Exception {
        // The server writes its expiry in UTC; on a phone nine hours east of it, three hours from now is not yet past:
        // the app activates, registers and warns of the end.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        final Context app = RuntimeEnvironment.getApplication();
        Activation.startServers();
        Activation.server().setExpiry(new Date(System.currentTimeMillis() + 3 * 3600000L));
        Activation.activateAndRegister(app);
        assertTrue(Activation.dialogText(), Activation.dialogText().contains(app.getString(R.string.version_update_message_38)));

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
