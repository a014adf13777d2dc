// Stand-in for the public web sites the app's connectivity probe fetches (http://google.com,
// http://yahoo.com) and for a Wi-Fi hotspot's captive portal. The JVM's host file
// (-Djdk.net.hosts.file) points those names at 127.0.0.1, where this server listens on port 80,
// the port the probe's URLs imply. As the sites: each bare name answers 301 to its www. name,
// which serves its page. As a portal: every request for another host is answered 302 to the
// portal's login page, which the portal host serves.
package internet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ProbeSites implements HttpHandler {
    public static final String PORTAL_HOST = "login.hotspot.test";

    private final HttpServer mServer;
    private final boolean mPortal;

    private ProbeSites(boolean portal) throws IOException {
        mPortal = portal;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    /** The open internet: the sites answer as themselves. */
    public static ProbeSites internet() throws IOException {
        return new ProbeSites(false);
    }

    /** A hotspot that has not let the phone through yet: its portal answers for every site. */
    public static ProbeSites captivePortal() throws IOException {
        return new ProbeSites(true);
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        if (mPortal && !host.equals(PORTAL_HOST)) {
            exchange.getResponseHeaders().set("Location", "http://" + PORTAL_HOST + "/login?url=http://" + host + exchange.getRequestURI());
            send(exchange, 302, "");
        } else if (mPortal) {
            send(exchange, 200, "<html><body><form action=\"/login\">Sign in to use the Wi-Fi</form></body></html>");
        } else if (host.startsWith("www.")) {
            send(exchange, 200, "<html><head><title>" + host + "</title></head><body></body></html>");
        } else {
            exchange.getResponseHeaders().set("Location", "http://www." + host + "/");
            send(exchange, 301, "");
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
