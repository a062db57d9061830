// Stand-in for the museum's content backend, which can't be had here: a small working replacement
// of the API the app calls (network/UrlBuilder). Run: java stubs/ContentServer.java [port]
//   GET /api/json?language=L&appId=N  the structure read from stubs/content/L.json when its root id
//                                     is N, its "{base}" media addresses pointing at this server
//   GET /media/NAME                   the file stubs/media/NAME
// Anything else, a language it doesn't hold or another appId gets a 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    private static final Pattern ROOT_ID = Pattern.compile("^\\s*\\{\\s*\"id\"\\s*:\\s*(\\d+)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path dir = Path.of(System.getProperty("stubs.dir", "stubs"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/json", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String language = query.getOrDefault("language", "");
            Path file = dir.resolve("content").resolve(language + ".json");
            String json = language.matches("[a-z]{2}") && Files.isRegularFile(file) ? Files.readString(file) : null;
            Matcher root = json == null ? null : ROOT_ID.matcher(json);
            if (root == null || !root.find() || !root.group(1).equals(query.get("appId"))) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            send(exchange, 200, "application/json; charset=utf-8", json.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/media/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/media/".length());
            Path file = dir.resolve("media").resolve(name);
            if (!name.matches("[\\w-]+\\.\\w+") || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, name.endsWith(".png") ? "image/png" : "audio/wav", Files.readAllBytes(file));
        });
        server.start();
        System.out.println("ContentServer on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
