// Stands in for the content server behind http://content.example/yoga (pose photos, muscle
// images, voices, videos, music tracks): serves stubs/content/media over HTTP on 127.0.0.1, and
// start() makes it the JVM's HTTP proxy, so the app's URLs stay as they are.
package content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ContentServer {
    private static final File MEDIA = new File("stubs/content/media");
    private static HttpServer server;

    private ContentServer() {
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/yoga/", ContentServer::serve);
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * As a proxy the server receives absolute URIs; the path after /yoga names the file under
     * MEDIA. A missing file gets a 404 with a short text body.
     */
    private static void serve(final HttpExchange exchange) throws IOException {
        final File file = new File(MEDIA, exchange.getRequestURI().getPath().substring("/yoga".length()));
        final boolean found = file.isFile();
        final String name = file.getName();
        final byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", !found ? "text/plain"
                : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp3") ? "audio/mpeg" : "video/mp4");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
