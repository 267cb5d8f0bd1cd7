/*
 * Serves fixed responses over real HTTP for tests. A test registers pages by path with the
 * chainable page(), and url() builds the address on the port chosen at startup. handle runs on the
 * server's own thread for each request. close stops the server without waiting.
 */
package com.renrilin.guitarcoveralbummusic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * An HTTP server on 127.0.0.1 serving the pages a test gives it; 404 for any other path. With
 * hold set, it sends half of a page and waits for the latch before the rest.
 */
final class TestServer implements AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url() reads back; backlog 0 means the system
     * default.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    /**
     * Concurrent because requests are handled on the server thread while the test may still add
     * pages.
     */
    private final Map<String, String[]> pages = new ConcurrentHashMap<>();
    /**
     * Volatile so the server thread sees a latch the test sets after startup.
     */
    volatile CountDownLatch hold;

    TestServer() throws IOException {
        // The root context catches every path.
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    TestServer page(String path, String contentType, String body) {
        pages.put(path, new String[] {contentType, body});
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Only the path is matched; any query string is ignored.
        final String[] page = pages.get(exchange.getRequestURI().getPath());
        if (page == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", page[0]);
        // The full length is declared up front, so the client keeps waiting while the second half
        // is held back.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // An 11-byte body goes out as 5 bytes, then 6.
            out.write(body, 0, body.length / 2);
            out.flush();
            if (hold != null) {
                hold.await();
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
