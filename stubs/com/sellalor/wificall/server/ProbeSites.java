// Stand-in for the web sites the app probes for internet access (http://google.com and http://yahoo.com) and for a
// Wi-Fi hotspot's captive portal: the test run's host file points those names at 127.0.0.1, where this server
// listens on port 80 (the probe's URLs carry no port). As the sites it answers each one's front page; as a portal
// it sends every request for another host to its login page (302), which it serves under its own name.
package com.sellalor.wificall.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ProbeSites implements HttpHandler {
    public static final String PORTAL_HOST = "login.hotspot.test";

    private final HttpServer http;
    private final boolean portal;

    private ProbeSites(boolean portal) throws IOException, InterruptedException {
        this.portal = portal;
        this.http = bind();
        http.createContext("/", this);
        http.start();
    }

    /** The open internet: the sites answer as themselves. */
    public static ProbeSites start() throws IOException, InterruptedException {
        return new ProbeSites(false);
    }

    /** A hotspot that has not let the phone through yet: its portal answers for every site. */
    public static ProbeSites startPortal() throws IOException, InterruptedException {
        return new ProbeSites(true);
    }

    /** While another run on this machine holds port 80, waits up to two minutes for it. */
    private static HttpServer bind() throws IOException, InterruptedException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80);
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(address, 0);
            } catch (BindException e) {
                if (attempt == 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        if (portal && !PORTAL_HOST.equalsIgnoreCase(host)) {
            ex.getResponseHeaders().set("Location", "http://" + PORTAL_HOST + "/login?url=http://" + host + ex.getRequestURI());
            send(ex, 302, "");
        } else if (portal) {
            send(ex, 200, "<html><body><form action=\"/login\">Sign in to use the Wi-Fi</form></body></html>");
        } else {
            send(ex, 200, "<html><head><title>" + host + "</title></head><body></body></html>");
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] page = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html");
        ex.sendResponseHeaders(code, page.length == 0 ? -1 : page.length);
        OutputStream out = ex.getResponseBody();
        out.write(page);
        out.close();
    }
}
