/*
 * Checks that a network refusing the MMTEL registration with 403 leaves the app unregistered, with
 * an error on the status screen. The app first activates and registers on home Wi-Fi; the refusal
 * is set only afterwards, so it applies to the registrations that follow. After the user asks to
 * connect again and the retry alarm fires, the app must register without MMTEL and the settings
 * screen must show Wi-Fi calling as forbidden.
 */
package com.selnevan.ello.ngn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.sellalor.wificall.Activation;
import com.sellalor.wificall.R;
import com.sellalor.wificall.Screens.ServiceStatusView;
import com.sellalor.wificall.ui.WiFiCallingLauncher;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.services.impl.NgnSipService;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil.RegistrationStatus;

import org.doubango.tinyWRAP.ImsNetwork;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A network that forbids Wi-Fi calling (403 to the MMTEL registration) leaves the app in the forbidden state. */
@RunWith(RobolectricTestRunner.class)
public class ForbiddenRegistrationTest {
    @After public void tearDown() {
        // Stops the servers that activation started.
        Activation.stopServers();
    }

    @Test public void wifiCallingForbiddenByTheNetworkIsShownOnceTheAppRegistersWithoutIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Registration.homeWifi();
        Activation.activateAndRegister(app);
        ImsNetwork.refuseRegistration(NgnSipService.mSipStack, 403, Registration.MMTEL);

        // Polls until the refused registration leaves the app not registered.
        Registration.pollUntil(app, RegistrationStatus.STATUS_NOT_REGISTERED);
        List<String> registers = Registration.registers();
        // The last REGISTER sent is the refused one and still carried MMTEL.
        assertTrue(registers.get(registers.size() - 1).contains(Registration.MMTEL));
        assertFalse(Engine.getInstance().getSipService().isRegistered());
        Activity status = Activation.show(new Intent(app, ServiceStatusView.class));
        assertEquals(app.getString(R.string.error_unable_to_register_for_service), text(status, R.id.wifi_calling_status));

        // The user asks to connect again: the app registers for what the network allows.
        Activation.click(status, R.id.button_enable);
        // Clicking enable alone is not enough here; the retry alarm is fired for the new
        // registration to be sent.
        Registration.fire(app, "ALARM_REGISTRATION_RETRY");
        Activation.await("the registration without Wi-Fi calling", new Activation.Condition() {
            @Override
            public boolean met() {
                // The forbidden status is what marks a registration made without MMTEL.
                return RegistrationRulesUtil.getCurrentRegStatus() == RegistrationStatus.STATUS_NOT_REGISTERED_FORBIDDEN;
            }
        });
        assertTrue(Engine.getInstance().getSipService().isRegistered());
        registers = Registration.registers();
        // The registration that succeeded left MMTEL out.
        assertFalse(registers.get(registers.size() - 1).contains(Registration.MMTEL));
        Activity settings = Activation.show(Registration.route(app, WiFiCallingLauncher.class));
        assertEquals(app.getString(R.string.wifi_calling_forbidden), text(settings, R.id.wifi_calling_enable_status));
    }

    /**
     * Casts the found view to TextView, so the id must name a text view on that screen.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
