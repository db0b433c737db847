/*
 * Stand-in for the game's news server, which can't be had here. It serves from a folder:
 * GET game/ (game.json), POST session/ (session.json) and any other file by name; it records the
 * bodies POSTed to session/, campaign_view/ and ack_content/, and answers the last two with {}.
 */
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewsServerStub {
    private final Path folder;
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, List<String>> posted = new ConcurrentHashMap<>();

    public NewsServerStub(Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port of the loopback address it listens on */
    public String authority() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** the path and query of every request, in order */
    public List<String> requests() {
        return requests;
    }

    /** the bodies POSTed to a path such as "session/", in order */
    public List<String> posted(String path) {
        return posted.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String path = exchange.getRequestURI().getPath().substring(1);
        if (exchange.getRequestMethod().equals("POST")) {
            posted(path).add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }

        Path file = folder.resolve(path.equals("game/") ? "game.json" : path.equals("session/") ? "session.json" : path);
        byte[] body;
        if (path.equals("campaign_view/") || path.equals("ack_content/")) {
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } else if (Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        boolean json = path.endsWith("/") || path.endsWith(".json");
        exchange.getResponseHeaders().set("Content-Type", json ? "application/json; charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
