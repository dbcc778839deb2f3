package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's server: a small HTTP server on 127.0.0.1 that answers the app's web
 * services (POST form, answer {"status":0,"data":{...}}) and serves the files of stubs/server/data
 * under /files/ (with Range). Started by the start command and by the tests.
 */
public class PublisherServer {
    public static final int PORT = 8765;
    public static final String API_PATH = "/api59/";

    private final HttpServer httpServer;
    private final Path dataDir;
    private final Map<String, Service> services = new HashMap<>();

    public PublisherServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        httpServer.createContext(API_PATH, this::handleService);
        httpServer.createContext("/files/", this::handleFile);
    }

    public static PublisherServer start() throws IOException {
        PublisherServer server = new PublisherServer(Paths.get(System.getProperty("server.data", "stubs/server/data")).toAbsolutePath());
        server.httpServer.start();
        return server;
    }

    public void stop() {
        httpServer.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + PORT;
    }

    /** Registers the answer of one web service: its "data" object, computed from the request's form parameters. */
    public void addService(String name, Service answer) {
        services.put(name, answer);
    }

    private void handleService(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(API_PATH.length());
        Service answer = services.get(name);
        if (answer == null) {
            send(exchange, 404, "text/plain", "unknown service".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> params = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        JSONObject envelope = new JSONObject();
        try {
            try {
                envelope.put("status", 0).put("data", answer.answer(params));
            } catch (JSONException | RuntimeException e) {
                envelope = new JSONObject().put("status", 1).put("message", String.valueOf(e.getMessage()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json; charset=utf-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        Path file = dataDir.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        long length = Files.size(file);
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
        }
        if (start >= length && length > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        byte[] body = new byte[(int) (length - start)];
        try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r")) {
            input.seek(start);
            input.readFully(body);
        }
        String type = Files.probeContentType(file);
        if (start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        send(exchange, start > 0 ? 206 : 200, type == null ? "application/octet-stream" : type, body);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        return input.readAllBytes();
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int equal = pair.indexOf('=');
            if (equal > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equal), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equal + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** One web service: its "data" object, computed from the request's form parameters. */
    public interface Service {
        JSONObject answer(Map<String, String> params) throws JSONException;
    }
}
