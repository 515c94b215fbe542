package provider;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the vendor's licence server, on 127.0.0.1: it refuses every licence check
 * (HTTP 403, "licence refused") and keeps the queries it was asked. The setting
 * `licenseserver` points the engine at it.
 */
public final class LicenceServer implements AutoCloseable {
    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            queries.add(ex.getRequestURI().getQuery());
            byte[] b = "licence refused".getBytes();
            ex.sendResponseHeaders(403, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/check";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
