// Stand-in for the web sites the app probes for internet access (http://google.com and http://yahoo.com): the test
// run's host file points both names at 127.0.0.1, where this server answers their front pages on port 80.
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

public final class ProbeSites {
    private final HttpServer http;

    private ProbeSites(HttpServer http) {
        this.http = http;
    }

    /** Serves the sites; while another run on this machine holds port 80, waits up to two minutes for it. */
    public static ProbeSites start() throws IOException, InterruptedException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80);
        for (int attempt = 0; ; attempt++) {
            try {
                HttpServer http = HttpServer.create(address, 0);
                http.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange ex) throws IOException {
                        String host = ex.getRequestHeaders().getFirst("Host");
                        byte[] page = ("<html><head><title>" + host + "</title></head><body></body></html>")
                                .getBytes(StandardCharsets.UTF_8);
                        ex.getResponseHeaders().set("Content-Type", "text/html");
                        ex.sendResponseHeaders(200, page.length);
                        OutputStream out = ex.getResponseBody();
                        out.write(page);
                        out.close();
                    }
                });
                http.start();
                return new ProbeSites(http);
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
}
