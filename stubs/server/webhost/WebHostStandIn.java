package webhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's web hosts, which can't be reached here: a small HTTP server on 127.0.0.1
 * that the app reaches as its HTTP proxy (the JVM's http.proxyHost and http.proxyPort), so the
 * app's URLs stay as written. GET http://HOST/PATH answers with the file HOST/PATH under the
 * content folder, or 404 where there is no such file.
 */
public final class WebHostStandIn {
    private final HttpServer server;
    private final File content;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private WebHostStandIn(File content) throws IOException {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the stand-in on a free port and points the JVM's HTTP proxy at it. */
    public static WebHostStandIn start(File content) throws IOException {
        WebHostStandIn standIn = new WebHostStandIn(content);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.server.getAddress().getPort()));
        return standIn;
    }

    /** The whole URLs asked for so far, in order. */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        requests.add("http://" + host + uri.getRawPath());
        File file = new File(content, host + uri.getPath());
        if (!exchange.getRequestMethod().equals("GET") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".php")) return "application/json";
        return "application/octet-stream";
    }
}
