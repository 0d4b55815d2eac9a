/*
 * Serves every path on a free port with one handler that records each request and echoes it back;
 * close stops the server immediately.
 */
package ru.cynevio.majordroid;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An HTTP server on 127.0.0.1 that records each request as "path?query Authorization" and answers "answer path?query". */
class TestServer implements AutoCloseable {

    /**
     * Written on the server's thread and read on the test thread, hence a copy-on-write list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            // A request without the header records the word null.
            requests.add(uri + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = ("answer " + uri).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The address without "http://", as a user may give it. */
    String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
