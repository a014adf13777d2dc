/*
 * Drives the activation screens through each refusal before a successful activation, using the
 * ActivationServer from Activation.server(), whose failure code, expiry and sent SMS the test
 * controls. setUp prepares the phone and starts the servers before each test, and tearDown stops
 * them, so each test starts from the same state. The number screen first rejects bad input, then a
 * missing connection, then an HTTP 500. The code screen then rejects a wrong code and a short one,
 * and the right code meets an expired configuration. After Retry the flow starts over, and with an
 * expiry in the future a fresh code activates and stores the status and IMSI.
 */
package com.sellalor.wificall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.sellalor.wificall.activation.ui.ServiceActivationActivate;
import com.sellalor.wificall.activation.ui.ServiceActivationNumberVerification;
import com.sellalor.wificall.activation.ui.ServiceActivationStart;
import com.sellalor.wificall.activation.ui.ServiceActivationWelcomeScreen;
import com.sellalor.wificall.server.ActivationServer;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/** What activation refuses on the way: the number, the connection, the server, the access code, an expired configuration. */
@RunWith(RobolectricTestRunner.class)
public class ActivationRefusalsTest {
    /**
     * Suffix added to each configuration key this test reads.
     */
    private static final String CFG = ".com.ixvolia.ello.ngn.utils.NgnConfigurationEntry";
    private Context app;
    private ActivationServer server;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Activation.phone(app);
        Activation.startServers();
        server = Activation.server();
    }

    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void refusesUntilTheRightCodeArrivesForAValidConfiguration() throws Exception {
        Activity verify = Activation.startActivation(app);
        EditText number = (EditText) verify.findViewById(R.id.phone_number_edit);
        String entered = number.getText().toString();
        // Both the empty string and text with no digits must bring the invalid number toast; only
        // the latest toast is checked after each click.
        for (String wrong : new String[]{"", "call me"}) {
            number.setText(wrong);
            Activation.click(verify, R.id.btn_number_verify_continue);
            assertEquals(app.getString(R.string.alert_phone_number_invalid), ShadowToast.getTextOfLatestToast());
        }
        // The number shown when the screen opened is put back, so the next two refusals come from
        // the connection and the server alone.
        number.setText(entered);
        Activation.wifi(app, false);
        Activation.click(verify, R.id.btn_number_verify_continue);
        Activation.awaitDialog(app.getString(R.string.alert_message_internet_connection));
        Activation.wifi(app, true);
        server.setFailure(500);
        Activation.click(verify, R.id.btn_number_verify_continue);
        Activation.awaitDialog(app.getString(R.string.alert_message_activation_error_http));
        // Neither refused request may have sent a code by SMS to the device number.
        assertTrue(server.smsTo(Device.NUMBER).isEmpty());

        // A wrong code and a code too short to send are refused; the right code typed in gets a configuration past its expiry.
        server.setFailure(0);
        // 86400000 ms is one day, so the configuration now served expired a day ago.
        server.setExpiry(new Date(System.currentTimeMillis() - 86400000L));
        Activity activate = requestCode(verify);
        EditText code = (EditText) activate.findViewById(R.id.ser_act_edit_access_code);
        // The first wrong code is the real one plus one, kept to four digits: "0427" gives "0428",
        // and "9999" wraps through 10000 % 10000 to "0000". The second, "123", is one digit short.
        for (String wrong : new String[]{String.format(Locale.US, "%04d", (Integer.parseInt(otp()) + 1) % 10000), "123"}) {
            code.setText(wrong);
            Activation.click(activate, R.id.btn_activate);
            Activation.awaitDialog(app.getString(R.string.alert_message_activation_error_invalid_access_code));
            Activation.answerDialog(R.id.ok_button);
        }
        assertFalse(server.isActivated(Device.NUMBER));
        code.setText(otp());
        Activation.click(activate, R.id.btn_activate);
        Activation.awaitDialog(app.getString(R.string.validation_error_config_error, 45));
        INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        // The expired configuration must have left no activation status or IMSI stored.
        assertFalse(config.getBoolean("ACTIVATION_STATUS" + CFG, false));
        assertEquals("", config.getString("ACTIVATION_IMSI" + CFG, ""));

        // Retry leads back to the start; with a valid configuration the typed code activates.
        Activation.answerDialog(R.id.cancel_button);
        Activity start = Activation.startNext(ServiceActivationStart.class);
        // An expiry one day ahead makes the next configuration valid.
        server.setExpiry(new Date(System.currentTimeMillis() + 86400000L));
        Activation.click(start, R.id.btn_accept);
        Activation.click(start, R.id.btn_continue);
        activate = requestCode(Activation.startNext(ServiceActivationNumberVerification.class));
        ((EditText) activate.findViewById(R.id.ser_act_edit_access_code)).setText(otp());
        Activation.click(activate, R.id.btn_activate);
        // Reaching the welcome screen is what shows the activation went through.
        Activation.startNext(ServiceActivationWelcomeScreen.class);
        assertTrue(config.getBoolean("ACTIVATION_STATUS" + CFG, false));
        assertEquals(Device.IMSI, config.getString("ACTIVATION_IMSI" + CFG, ""));
    }

    private static Activity requestCode(Activity verify) throws Exception {
        Activation.click(verify, R.id.btn_number_verify_continue);
        return Activation.startNext(ServiceActivationActivate.class);
    }

    private String otp() {
        List<String> sms = server.smsTo(Device.NUMBER);
        String text = sms.get(sms.size() - 1);
        // Takes the last four characters of the newest SMS to the device as the code. With no SMS,
        // get(-1) throws, and a message shorter than four characters makes substring throw.
        return text.substring(text.length() - 4);
    }
}
