package cloud.lornevia.quransudaisalshuraim.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;

/**
 * Stand-in for the podcast's web server: serves the files of stubs/podcast (the RSS feed and its
 * audio enclosures) over HTTP on this machine, at the address the app's track arrays name.
 */
public final class PodcastServer {
    public static final int PORT = 8724;

    static final Path ROOT = Paths.get("stubs", "podcast").toAbsolutePath();

    /** Kept in the JVM's properties, which every Robolectric sandbox of the run shares. */
    private static final String KEY = PodcastServer.class.getName();

    /** Set from hold() to release(): responses send their headers and wait there. */
    private static final String HOLD = KEY + ".hold";

    private PodcastServer() {
    }

    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(KEY) == null) {
                System.getProperties().put(KEY, serve());
            }
        }
    }

    public static void stop() {
        synchronized (System.getProperties()) {
            HttpServer server = (HttpServer) System.getProperties().remove(KEY);
            if (server != null) {
                server.stop(0);
            }
        }
    }

    /** Holds back the body of each response until release(). */
    public static void hold() {
        System.getProperties().put(HOLD, new CompletableFuture<Void>());
    }

    public static void release() {
        ((CompletableFuture<?>) System.getProperties().remove(HOLD)).complete(null);
    }

    private static HttpServer serve() {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type",
                    name.endsWith(".xml") ? "application/rss+xml" : "audio/wav");
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            CompletableFuture<?> hold = (CompletableFuture<?>) System.getProperties().get(HOLD);
            if (hold != null) {
                hold.join();
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
