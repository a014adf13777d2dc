/*
 * Activates and registers, then pulls the configuration three times through the version validity
 * alarm or an upgrade broadcast. Each time it waits for a configuration value that shows the pull
 * has finished. A new version number replaces the stored one, and after an upgrade the same
 * version only renews the expiry. A version whose TLS port is blank is still saved. The last pull
 * goes through a loopback proxy that fetches each response from the test server and blanks its
 * TLSPort.
 */
package com.sellalor.wificall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.Intent;

import com.sellalor.wificall.server.ActivationServer;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
                // The flag defaults to true, so a missing key does not end the wait; only a stored
                // false does.
                return !config.getBoolean("FLAG_VERSION_VALIDITY" + CFG, true);
            }
        });
        assertEquals("2", config.getString("ACTIVATION_VERSION" + CFG, ""));

        // After an upgrade the same version only renews the expiry, and the new app version is recorded.
        final String expiry = config.getString("ACTIVATION_EXPIRY" + CFG, "");
        // 400 days is 34,560,000,000 ms, beyond the int range, hence the long literal.
        server.setExpiry(new Date(System.currentTimeMillis() + 400L * 86400000L));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Activation.await("the app version recorded", new Activation.Condition() {
            @Override
            public boolean met() {
                return config.getInt("VERSION_CODE" + CFG, -1) == 1;
            }
        });
        assertEquals("2", config.getString("ACTIVATION_VERSION" + CFG, ""));
        // The same version must still bring a different expiry string, the renewal from the later
        // date set above.
        assertNotEquals(expiry, config.getString("ACTIVATION_EXPIRY" + CFG, ""));

        // A new version that leaves the TLS port empty (the operator signals over UDP alone) is saved as well.
        HttpServer operator = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        operator.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The request path and query are resolved against the test server's URL and
                // fetched from it as the XML to pass on.
                String xml = new String(new URL(new URL(server.url()), ex.getRequestURI().toString()).openStream().readAllBytes(),
                        StandardCharsets.UTF_8);
                // Empties only the TLSPort value, so value="5061" becomes value="", and the rest
                // of the XML goes out as served.
                byte[] body = xml.replaceAll("name=\"TLSPort\" value=\"[0-9]*\"", "name=\"TLSPort\" value=\"\"").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/xml");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        operator.start();
        server.setVersion(3);
        // The app now asks the proxy, which passes on version 3 from the test server.
        Activation.useServer("http://127.0.0.1:" + operator.getAddress().getPort() + ActivationServer.ACTIVATION_PATH);
        Activation.fireAlarm(app, "com.selnevan.ello.ALARM_VERSION_VALIDITY_TIMER");
        Activation.await("the version with no TLS port saved", new Activation.Condition() {
            @Override
            public boolean met() {
                return config.getString("ACTIVATION_VERSION" + CFG, "").equals("3");
            }
        });
        // Stopped with no delay once the saved version is seen.
        operator.stop(0);
    }
}
