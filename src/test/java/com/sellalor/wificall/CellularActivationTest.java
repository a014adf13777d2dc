package com.sellalor.wificall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.sellalor.wificall.activation.ui.ServiceActivationURLChangeScreen;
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
        tm.setLine1Number("15555550100");
        Activation.wifi(app, false);
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.CONNECTED));
        Activation.startServers();
        ActivationServer server = Activation.server();
        server.setExpiry(new Date(System.currentTimeMillis() + 86400000L));
        server.setMobileNumber("+15555550100"); // a GSM phone: the operator's network adds its number to the request

        Activity start = Activation.launch(app);
        for (int i = 0; i < 5; i++) {
            Activation.click(start, R.id.service_activation_start_wifi_icon);
        }
        Activity urls = Activation.startNext(ServiceActivationURLChangeScreen.class);
        ((EditText) urls.findViewById(R.id.ser_act_edit_access_url_stage1)).setText(server.url());
        ((EditText) urls.findViewById(R.id.ser_act_edit_access_url_stage2)).setText("");
        Activation.click(urls, R.id.cellular_radio_button);
        urls.onBackPressed();
        INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        assertEquals(server.url(), config.getString("ACTIVATION_URL_STAGE1" + CFG, ""));
        assertEquals(server.url(), config.getString("ACTIVATION_URL_STAGE2" + CFG, ""));
        assertEquals("CELL", config.getString("OPERATOR_MODE" + CFG, ""));

        Activation.click(start, R.id.btn_accept);
        Activation.click(start, R.id.btn_continue);
        Activation.startNext(ServiceActivationWelcomeScreen.class);
        assertTrue(server.isActivated("+15555550100"));
        assertTrue(config.getBoolean("ACTIVATION_STATUS" + CFG, false));
        assertEquals("+15555550100", config.getString("ACTIVATION_MSISDN" + CFG, ""));
    }
}
