package net.obnetec.music.rap.Instrumental;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper: an HTTP server on the loopback address that serves the paths a test registers (404 for the rest).
 * It sets http.proxyHost/http.proxyPort, so the app's requests to its placeholder host (http://example.com/...)
 * reach it whatever host and port they name.
 */
final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Object[]> responses = new ConcurrentHashMap<>();

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // Every plain-HTTP request in the JVM now goes here as a proxy request, whose URI carries
        // the full URL. handle reads only its path, so the URL's host and port never matter.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Serves body at path (the URL's path, any host), with the status and content type given. */
    void serve(String path, int status, String contentType, byte[] body) {
        // Entries are {status, contentType, body} here and {status, contentType, body,
        // pauseMillis} from serveSlowly. handle casts them by these positions.
        responses.put(path, new Object[] {status, contentType, body});
    }

    /** Serves body at path with status 200, dribbled out in 1 KB pieces with a pause of pauseMillis before each. */
    void serveSlowly(String path, String contentType, byte[] body, long pauseMillis) {
        responses.put(path, new Object[] {200, contentType, body, pauseMillis});
    }

    void serve(String path, String contentType, String body) {
        serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object[] response = responses.get(exchange.getRequestURI().getPath());
        // Unregistered paths get 404 with a plain body and no Content-Type.
        int status = response == null ? 404 : (Integer) response[0];
        byte[] body = response == null ? "not found".getBytes(StandardCharsets.UTF_8) : (byte[]) response[2];
        if (response != null) {
            exchange.getResponseHeaders().set("Content-Type", (String) response[1]);
        }
        // The length is announced first, so the pieces written below must add up to exactly
        // body.length.
        exchange.sendResponseHeaders(status, body.length);
        // Only serveSlowly's four-element entries pause. For the rest, sleep(0) before each piece
        // adds no wait.
        long pause = response != null && response.length > 3 ? (Long) response[3] : 0;
        try (OutputStream out = exchange.getResponseBody()) {
            // A 2500-byte body goes out as 1024, 1024 and 452 bytes. Each piece is flushed so the
            // client sees it arrive piece by piece.
            for (int i = 0; i < body.length; i += 1024) {
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException e) {
                    // An interrupt during a pause ends the response with an IOException.
                    throw new IOException(e);
                }
                out.write(body, i, Math.min(1024, body.length - i));
                out.flush();
            }
        }
    }

    @Override
    public void close() {
        // The proxy properties are cleared so that later requests connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
