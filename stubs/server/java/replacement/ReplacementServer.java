// Replacement for the traffic API and media server that the app's URLs name, which can't be
// reached here. It answers for all of their hosts over HTTPS on this machine, from a data folder:
//   GET /api/node?parameters[title]=T    the stored nodes whose title is T, each with its uuid
//   GET /api/node/<uuid>/, /fr/api/node/<uuid>/    that node's JSON (404 for an unknown uuid)
//   GET any other path    the file at that path in the data folder (404 if there is none)
// Nodes are the files nodes/<uuid>.json of the data folder. Run: ReplacementServer <data folder>
// [port], from the project's folder; the JVM that runs the app maps the hosts to this machine
// (file hosts) and trusts truststore.jks.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {
    private static final Pattern NODE = Pattern.compile("^(?:/fr)?/api/node/([^/]+)/?$");
    private static final char[] PASSWORD = "changeit".toCharArray();

    private ReplacementServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        start(Paths.get(args[0]), port);
        System.out.println("Serving " + args[0] + " on port " + port);
    }

    /** Serves the data folder on the port until the returned server is stopped. */
    public static HttpsServer start(Path data, int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        Path root = data.toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            try {
                answer(exchange, root);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/server/server.jks"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        // Inside Robolectric's JVM the JDK's own TLS fails the handshake: take Conscrypt's there.
        SSLContext context = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/node") || path.equals("/api/node/")) {
            send(exchange, 200, "application/json", nodesTitled(data, title(exchange)));
            return;
        }
        Matcher node = NODE.matcher(path);
        Path file = node.matches()
                ? data.resolve("nodes").resolve(node.group(1) + ".json")
                : data.resolve(path.substring(1)).normalize();
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file), Files.readAllBytes(file));
    }

    private static String title(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals("parameters[title]")) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static byte[] nodesTitled(Path data, String title) throws IOException {
        JsonArray found = new JsonArray();
        Path nodes = data.resolve("nodes");
        if (Files.isDirectory(nodes)) {
            try (Stream<Path> files = Files.list(nodes)) {
                for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                    JsonObject node = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                    if (node.has("title") && node.get("title").getAsString().equals(title)) {
                        JsonObject entry = new JsonObject();
                        entry.add("uuid", node.get("uuid"));
                        entry.add("title", node.get("title"));
                        found.add(entry);
                    }
                }
            }
        }
        return found.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".html") || name.endsWith(".php")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
