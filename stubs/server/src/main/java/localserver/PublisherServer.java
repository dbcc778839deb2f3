/*
 * Runs a local HTTP server on a fixed loopback port. Requests under API_PATH go to services
 * registered by name: each form-encoded body is parsed, recorded per service for the received
 * method, and answered in a status/data JSON envelope, or with status 1 and the exception message
 * when the service fails. Requests under /files/ get data-directory files, with ${BASE} replaced
 * in .html, .xml and .json files.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the publisher's server: a small HTTP server on 127.0.0.1 that answers the app's web
 * services (POST form, answer {"status":0,"data":{...}}) and serves the files of stubs/server/data
 * under /files/ (with Range). Started by the start command and by the tests. In the data, "${BASE}" stands
 * for the server's base URL, replaced in every JSON answer and in the text files it serves.
 */
public class PublisherServer {
    public static final int PORT = 8765;
    public static final String API_PATH = "/api59/";

    private final HttpServer httpServer;
    private final Path dataDir;
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();

    public PublisherServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        httpServer.createContext(API_PATH, this::handleService);
        httpServer.createContext("/files/", this::handleFile);
    }

    public static PublisherServer start() throws IOException {
        PublisherServer server = new PublisherServer(Paths.get(System.getProperty("server.data", "stubs/server/data")).toAbsolutePath());
        CoreServices.register(server);
        AdsServices.register(server);
        IssueServices.register(server);
        AccountServices.register(server);
        AudioServices.register(server);
        RssServices.register(server);
        server.httpServer.start();
        return server;
    }

    public void stop() {
        httpServer.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + PORT;
    }

    /** The data directory, stubs/server/data. */
    public Path dataDir() {
        return dataDir;
    }

    /** The text of a data file with ${BASE} replaced. */
    public String readText(String relativePath) throws IOException {
        return Files.readString(dataDir.resolve(relativePath), StandardCharsets.UTF_8).replace("${BASE}", baseUrl());
    }

    /**
     * The "data" of fetchApplicationData: app/core.json, then the other app/*.json by name, objects merged
     * key by key and arrays appended.
     */
    public JSONObject applicationData() throws IOException, JSONException {
        List<Path> files;
        try (Stream<Path> list = Files.list(dataDir.resolve("app"))) {
            files = new ArrayList<>(list.filter(path -> path.toString().endsWith(".json")).sorted().toList());
        }
        files.sort((a, b) -> Boolean.compare(!a.endsWith("core.json"), !b.endsWith("core.json")));
        JSONObject data = new JSONObject();
        for (Path file : files) {
            merge(data, new JSONObject(readText(dataDir.relativize(file).toString())));
        }
        return data;
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (String key : from.keySet()) {
            Object value = from.get(key);
            Object existing = into.opt(key);
            if (value instanceof JSONObject && existing instanceof JSONObject) {
                merge((JSONObject) existing, (JSONObject) value);
            } else if (value instanceof JSONArray && existing instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    ((JSONArray) existing).put(((JSONArray) value).get(i));
                }
            } else {
                into.put(key, value);
            }
        }
    }

    /** The form parameters of each call the service received, oldest first. */
    public synchronized List<Map<String, String>> received(String name) {
        return new ArrayList<>(received.getOrDefault(name, Collections.emptyList()));
    }

    /** Answers the requests under a path of its own (files the server transforms when serving them). */
    public void addContext(String path, com.sun.net.httpserver.HttpHandler handler) {
        httpServer.createContext(path, handler);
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
        synchronized (this) {
            received.computeIfAbsent(name, key -> new ArrayList<>()).add(params);
        }
        JSONObject envelope = new JSONObject();
        try {
            try {
                envelope.put("status", 0).put("data", answer.answer(params));
            } catch (JSONException | IOException | RuntimeException e) {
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
        String type = Files.probeContentType(file);
        byte[] content = isText(file.toString()) ? readText(dataDir.relativize(file).toString()).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file);
        long length = content.length;
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only the first offset of a Range header is read. A request for bytes=0-99 still gets
            // every byte from 0 to the end, whereas HTTP asks for just bytes 0 through 99.
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
        }
        if (start >= length && length > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        byte[] body = Arrays.copyOfRange(content, (int) start, (int) length);
        if (start > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        send(exchange, start > 0 ? 206 : 200, type == null ? "application/octet-stream" : type, body);
    }

    private static boolean isText(String name) {
        return name.endsWith(".html") || name.endsWith(".xml") || name.endsWith(".json");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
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
        JSONObject answer(Map<String, String> params) throws JSONException, IOException;
    }
}
