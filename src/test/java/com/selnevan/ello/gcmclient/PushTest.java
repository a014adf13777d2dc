/*
 * Checks the push path from registration to contact lookup, with a loopback HTTP listener that
 * records each request as "METHOD URI body" and answers "{}". Setup points the app's activation
 * and discovery URLs at that listener and sets a sender id before any service runs. The test
 * pushes once before registration, then registers, waits for the subscriber and contact POSTs and
 * for discovery to finish, and only then expects each push to produce a contact GET. The recorded
 * requests are shared between the listener's threads and the test thread, so every access locks
 * the list.
 */
package com.selnevan.ello.gcmclient;

import static org.junit.Assert.assertEquals;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.sellalor.wificall.Device;
import com.selnevan.ello.Engine;
import com.selnevan.ello.GCMIntentService;
import com.selnevan.ello.JobSupport;
import com.selnevan.ello.activation.ServiceDiscovery;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Push through the GCM stand-in: GcmService registers, GCMIntentService hands the registration id to discovery's
 * sender, a push with an MSISDN asks for that contact once discovery is done. The requests are seen on a local
 * listener in place of the discovery server (the app's URL settings point there), which answers each with "{}".
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Written by the listener's handler threads and read by the polling test thread; all reads and
     * writes lock this list.
     */
    private final List<String> requests = new ArrayList<String>();
    private HttpServer listener;

    @Before
    public void discoveredSenderId() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        listener = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" matches every path, so subscriber, contact and activation requests all
        // reach this handler.
        listener.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                // Reads the body byte by byte until end of stream; a GET has an empty body, so its
                // entry ends with a trailing space.
                for (int b; (b = in.read()) >= 0; ) {
                    body.write(b);
                }
                synchronized (requests) {
                    // An entry looks like "GET
                    // /discovery-server/1.0/contact?&contactnumber=%2B15555550199 ", which count
                    // and awaitRequest match by prefix.
                    requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
                }
                byte[] answer = "{}".getBytes("UTF-8");
                // The length must equal the bytes written: 2 for "{}".
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                // Closing the response body completes the exchange.
                out.close();
            }
        });
        listener.start();
        String server = "127.0.0.1:" + listener.getAddress().getPort();
        INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        // The activation URL is a full URL with scheme and path, while the discovery entry takes
        // only host and port.
        config.putString("ACTIVATION_URL_STAGE1.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
                "http://" + server + "/activation-server/2.0/activate");
        config.putString("DISCOVERY_URL.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", server);
        config.putString("GCM_SENDER_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "467321118059");
        // Committed here so the values are in place before the test starts any service.
        config.commit();
    }

    @After
    public void stopListener() {
        // Stops at once without waiting for open exchanges.
        listener.stop(0);
    }

    @Test
    public void theRegistrationIdIsHandedToDiscoveryAndEachPushAsksForItsContact() throws Exception {
        // Sent before registration and discovery; the count at the later assertion shows it asked
        // for no contact.
        push("+15555550199");
        startPush();
        String regId = GCMRegistrar.getRegistrationId(app);
        // The id kept by the registrar and the one the app stores must match; the same id must
        // then appear in the subscriber body.
        assertEquals(regId, CommonUtilities.REGN_ID);
        // The URI ends in "?" with an empty query, and the body carries the registration id as
        // JSON.
        awaitRequest("POST /discovery-server/1.0/subscriber? {\"registrationParameters\":{\"registrationId\":\"" + regId + "\"}}");
        // Only the prefix is matched; the body of the contact POST is not checked.
        awaitRequest("POST /discovery-server/1.0/contact?");
        JobSupport.await("discovery completed", new Callable<Boolean>() {
            public Boolean call() {
                return ServiceDiscovery.getDiscoveryServiceInst().discoverCompleted;
            }
        });

        push("+15555550199");
        // The "+" of the number appears URL-encoded as %2B.
        awaitRequest("GET /discovery-server/1.0/contact?&contactnumber=%2B15555550199");
        // Exactly one GET so far, from the push after discovery.
        assertEquals("the push before discovery asked for nothing", 1, count("GET "));

        // Both numbers must still get their own GET even though the service receives them before
        // its handler runs.
        pushBackToBack("+15555550177", "+15555550188");
        awaitRequest("GET /discovery-server/1.0/contact?&contactnumber=%2B15555550177");
        awaitRequest("GET /discovery-server/1.0/contact?&contactnumber=%2B15555550188");
    }

    /** What the welcome screen does once discovery has the sender id; then the platform runs the services. */
    private void startPush() throws Exception {
        ServiceDiscovery.getDiscoveryServiceInst().setParams(app, Device.NUMBER);
        ServiceDiscovery.getDiscoveryServiceInst().startGCMService();
        // The two services are run in this order, the one that requests registration before the
        // one that receives its result.
        JobSupport.runStartedService(GcmService.class);
        JobSupport.runStartedService(GCMIntentService.class);
        // Waits for both the status flag and a non-empty stored id, since either alone may be set
        // first.
        JobSupport.await("the registration id", new Callable<Boolean>() {
            public Boolean call() {
                return CommonUtilities.RegnStatus && GCMRegistrar.getRegistrationId(app).length() > 0;
            }
        });
    }

    /** A push from the GCM service, as it reaches the app's receiver. */
    private void push(String msisdn) throws Exception {
        // The broadcast alone does not run the service; runStartedService runs the
        // GCMIntentService start it leads to.
        app.sendBroadcast(received(msisdn));
        JobSupport.runStartedService(GCMIntentService.class);
    }

    private Intent received(String msisdn) {
        // Category and package are both the app's, so only the app's own receiver matches the
        // broadcast.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.addCategory(app.getPackageName());
        message.setPackage(app.getPackageName());
        message.putExtra("MSISDN", msisdn);
        return message;
    }

    /** Two pushes back to back: the running service takes both before its handler thread gets to the first. */
    private void pushBackToBack(String first, String second) {
        GCMIntentService running = Robolectric.buildService(GCMIntentService.class).create().get();
        // Pausing this looper queues what onHandleIntent posts, so both intents are taken before
        // the handler processes either.
        ShadowLooper handler = Shadows.shadowOf(GCMIntentService.getGCMhandler().getLooper());
        handler.pause();
        for (String msisdn : new String[] {first, second}) {
            // Invoked by reflection on IntentService because onHandleIntent is protected.
            ReflectionHelpers.callInstanceMethod(IntentService.class, running, "onHandleIntent",
                    ClassParameter.from(Intent.class, received(msisdn)));
        }
        // Lets the queued work run in the order it was posted.
        handler.unPause();
    }

    private void awaitRequest(final String prefix) throws Exception {
        JobSupport.await(prefix, new Callable<Boolean>() {
            public Boolean call() {
                // True as soon as any recorded request starts with the prefix.
                return count(prefix) > 0;
            }
        });
    }

    private int count(String prefix) {
        synchronized (requests) {
            int n = 0;
            for (String r : requests) {
                n += r.startsWith(prefix) ? 1 : 0;
            }
            return n;
        }
    }
}
