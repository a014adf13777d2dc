/*
 * Opens the hidden URL change screen with five taps on the Wi-Fi icon, points both activation
 * stages at the test server, chooses cellular mode, and checks what was stored. With only a mobile
 * network up and no line number, activation is refused for the missing MSISDN. Once the SIM
 * reports its number, a retry activates. A package-replaced broadcast then pulls the configuration
 * again, and the test waits for the app version to be recorded and for discovery to finish.
 */
package com.sellalor.wificall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.sellalor.wificall.activation.ui.ServiceActivationURLChangeScreen;
import com.sellalor.wificall.activation.ui.ServiceActivationWelcomeMessagingScreen;
import com.sellalor.wificall.activation.ui.ServiceActivationWelcomeScreen;
import com.sellalor.wificall.server.ActivationServer;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Date;

/** The hidden URL change screen points activation at a server and picks cellular activation, which then runs there. */
@RunWith(RobolectricTestRunner.class)
public class CellularActivationTest {
    private static final String CFG = ".com.ixvolia.ello.ngn.utils.NgnConfigurationEntry";

    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void theUrlChangeScreenStoresTheServerThatCellularActivationThenUses() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activation.phone(app);
        ShadowTelephonyManager tm = Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setLine1Number(null); // the SIM does not give its number at first
        // Wi-Fi goes down and a connected mobile network takes its place, the path cellular
        // activation runs on.
        Activation.wifi(app, false);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED));
        Activation.startServers();
        ActivationServer server = Activation.server();
        server.setExpiry(new Date(System.currentTimeMillis() + 86400000L));
        server.setMobileNumber("+15555550100"); // a GSM phone: the operator's network adds its number to the request
        server.setDiscovery(true);

        Activity start = Activation.launch(app);
        // Five taps on the icon are what open the URL change screen awaited next.
        for (int i = 0; i < 5; i++) {
            Activation.click(start, R.id.service_activation_start_wifi_icon);
        }
        Activity urls = Activation.startNext(ServiceActivationURLChangeScreen.class);
        ((EditText) urls.findViewById(R.id.ser_act_edit_access_url_stage1)).setText(server.url());
        ((EditText) urls.findViewById(R.id.ser_act_edit_access_url_stage2)).setText("");
        ((EditText) urls.findViewById(R.id.ser_act_opcode)).setText("celtrial"); // an operator code of cellular activation
        Activation.click(urls, R.id.cellular_radio_button);
        // Leaving the screen with back is what stores the fields that are read back just below.
        urls.onBackPressed();
        final INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        assertEquals(server.url(), config.getString("ACTIVATION_URL_STAGE1" + CFG, ""));
        // Stage two was left empty yet holds the stage one address, so an empty stage two takes
        // stage one's value.
        assertEquals(server.url(), config.getString("ACTIVATION_URL_STAGE2" + CFG, ""));
        assertEquals("CELL", config.getString("OPERATOR_MODE" + CFG, ""));

        Activation.click(start, R.id.btn_accept);
        Activation.click(start, R.id.btn_continue);
        // With no line number the request carries no MSISDN and is refused with this dialog.
        Activation.awaitDialog(app.getString(R.string.alert_message_activation_error_MSISDN));
        Activation.answerDialog(R.id.ok_button);
        // Once the SIM gives its number, a second try activates.
        tm.setLine1Number("15555550100");
        Activation.click(start, R.id.btn_continue);
        Activity welcome = Activation.startNext(ServiceActivationWelcomeScreen.class);
        assertTrue(server.isActivated("+15555550100"));
        assertTrue(config.getBoolean("ACTIVATION_STATUS" + CFG, false));
        assertEquals("+15555550100", config.getString("ACTIVATION_MSISDN" + CFG, ""));

        // A pull (here on an upgrade) goes through cellular activation again; with the version unchanged the app keeps
        // its credentials, with which discovery then signs in.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Activation.await("the app version recorded", new Activation.Condition() {
            @Override
            public boolean met() {
                // -1 is only the default for a missing key, so the wait ends once a version code
                // of 1 is written.
                return config.getInt("VERSION_CODE" + CFG, -1) == 1;
            }
        });
        // From the welcome screen, the messaging screen's launch and the approve answer lead into
        // discovery.
        Activation.click(welcome, R.id.btn_start_ello);
        Activation.click(Activation.startNext(ServiceActivationWelcomeMessagingScreen.class), R.id.btn_launch_ello);
        Activation.answerDialog(R.id.approve_button);
        Activation.await("discovery's end", new Activation.Condition() {
            @Override
            public boolean met() {
                return config.getBoolean("DISCOVERY_STATUS" + CFG, false);
            }
        });
    }
}
