/*
 * Loads three contacts, marks Ann and Dan as subscribers at the server, activates, and waits for
 * discovery to finish. It then checks the uploaded contacts, the GCM registration id held on both
 * sides, the sender id and who is known as a user. Next it adds one contact and removes another,
 * and waits for the server's list to follow. Last it makes Cid a subscriber, takes the single push
 * the server queued, and delivers it to the app's GCM receiver until Cid shows as a user.
 */
package com.sellalor.wificall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.sellalor.wificall.server.ActivationServer;
import com.selnevan.ello.Engine;
import com.selnevan.ello.provider.ProviderUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Contact discovery: the sender id, GCM registration and its id at the server, the address book kept in step, a push. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private static final String ANN = "+15555550123";
    private static final String BOB = "+15555550199";
    private static final String CID = "+15555550177";
    private static final String DAN = "+12025550178";

    @After public void tearDown() {
        Activation.stopServers();
    }

    @Test public void discoveryRegistersWithGcmAndKeepsTheServerInStepWithTheAddressBook() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // Dan is stored in local format "(202) 555-0178", yet the server is expected to hold
        // "+12025550178".
        PhoneContacts.installLoaded(app, "Ann", ANN, "Bob", BOB, "Dan", "(202) 555-0178");
        Activation.phone(app);
        Activation.startServers();
        final ActivationServer server = Activation.server();
        server.setDiscovery(true);
        // Bob is never added as a subscriber, and the checks below expect him not to be a user.
        server.addSubscriber(ANN);
        server.addSubscriber(DAN);
        Activation.activateAndRegister(app);

        Activation.await("discovery's end", new Activation.Condition() {
            @Override
            public boolean met() {
                return Engine.getInstance().getConfigurationService()
                        .getBoolean("DISCOVERY_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", false);
            }
        });
        assertEquals(new HashSet<String>(Arrays.asList(ANN, BOB, DAN)), server.contactsOf(Device.NUMBER));
        String registrationId = GCMRegistrar.getRegistrationId(app);
        assertFalse(registrationId.isEmpty());
        assertEquals(registrationId, server.registrationId(Device.NUMBER));
        assertEquals(server.senderId(), Engine.getInstance().getConfigurationService()
                .getString("GCM_SENDER_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", null));
        assertTrue(isUser(ANN));
        assertTrue(isUser(DAN));
        assertFalse(isUser(BOB));

        // A contact added and one removed reach the server as updates.
        PhoneContacts.add("Cid", "(555) 555-0177");
        PhoneContacts.remove(BOB);
        Activation.awaitAsTimePasses("the updated address book at the server", new Activation.Condition() {
            @Override
            public boolean met() {
                return server.contactsOf(Device.NUMBER).equals(new HashSet<String>(Arrays.asList(ANN, CID, DAN)));
            }
        });

        // Cid activates; the server's push with Cid's number makes the app ask for that contact.
        server.addSubscriber(CID);
        // Adding Cid must queue exactly one push to the app's registration id; its text is sent on
        // as the MSISDN extra.
        List<String> pushes = server.pushesTo(registrationId);
        assertEquals(1, pushes.size());
        // The broadcast is addressed to the GCM receiver class, with the app's package as its
        // category.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setClassName(app, "com.selnevan.ello.gcmclient.GCMReceiver").putExtra("MSISDN", pushes.get(0)));
        Activation.await("Cid known as a user", new Activation.Condition() {
            @Override
            public boolean met() {
                return isUser(CID);
            }
        });
    }

    private static boolean isUser(String number) {
        // The number is normalized before the lookup, so different formats of one number match the
        // same database entry.
        return Engine.getInstance().getDatabaseService().isSmartChatUser(ProviderUtil.getNormalizedNumber(number));
    }
}
