/*
 * Answers each /audio/ request with a status reached in steps: a path not of four parts gives 404;
 * check gives 404 for an article no issue lists, 403 for a stale or unmatched signature, and 200
 * otherwise; a JSON, crypto or argument exception turns into 500; a 200 whose .wav file is missing
 * becomes 404. Only a 200 sends a body, as audio/wav, and the other statuses send text/plain
 * headers with no body.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The audio of an issue's articles: GET /audio/&lt;contentId&gt;/&lt;articleId&gt;, signed as the app signs it.
 * X-MOZZO-TOKEN = SHA-1("appId|contentId|articleId|ts"), X-MOZZO-SIGN = HMAC-SHA256(token, the issue's
 * pdfKey), X-MOZZO-TS = unix seconds, at most ten minutes away. The article must be one of the issue's
 * "articles" in the application data; its audio is audio/&lt;contentId&gt;/&lt;articleId&gt;.wav, and an article
 * without such a file has none (404).
 */
final class AudioServices {
    /** The publisher's record of the app that signs the requests. */
    private static final String APP_ID = "com.tordarex.grimper";

    private AudioServices() {
    }

    static void register(PublisherServer server) {
        server.addContext("/audio/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            int status;
            try {
                status = parts.length == 4 ? check(server, exchange, parts[2], parts[3]) : 404;
            } catch (JSONException | GeneralSecurityException | IllegalArgumentException e) {
                status = 500;
            }
            Path audio = parts.length == 4 ? server.dataDir().resolve("audio/" + parts[2] + "/" + parts[3] + ".wav") : null;
            if (status == 200 && !Files.isRegularFile(audio)) {
                status = 404;
            }
            byte[] body = status == 200 ? Files.readAllBytes(audio) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", status == 200 ? "audio/wav" : "text/plain");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
    }

    private static int check(PublisherServer server, HttpExchange exchange, String contentId, String articleId)
            throws IOException, JSONException, GeneralSecurityException {
        JSONObject issue = findArticleIssue(server.applicationData().optJSONArray("issues"), contentId, articleId);
        if (issue == null) {
            return 404;
        }
        String ts = String.valueOf(exchange.getRequestHeaders().getFirst("X-MOZZO-TS"));
        String token = sha1(APP_ID + "|" + contentId + "|" + articleId + "|" + ts);
        String sign = hmacSha256(token, issue.optString("pdfKey"));
        boolean fresh = ts.matches("\\d{1,12}") && Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(ts)) <= 600;
        return fresh && token.equals(exchange.getRequestHeaders().getFirst("X-MOZZO-TOKEN"))
                && sign.equals(exchange.getRequestHeaders().getFirst("X-MOZZO-SIGN")) ? 200 : 403;
    }

    /** The issue (or supplement) of that content id when it has that article, else null. */
    private static JSONObject findArticleIssue(JSONArray issues, String contentId, String articleId) throws JSONException {
        for (int i = 0; issues != null && i < issues.length(); i++) {
            JSONObject issue = issues.getJSONObject(i);
            JSONObject found = contentId.equals(issue.optString("contentId")) ? issue
                    : findArticleIssue(issue.optJSONArray("supplements"), contentId, articleId);
            JSONArray articles = found == null ? null : found.optJSONArray("articles");
            for (int j = 0; articles != null && j < articles.length(); j++) {
                if (articleId.equals(articles.getJSONObject(j).optString("articleId"))) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String sha1(String text) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hmacSha256(String data, String key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return builder.toString();
    }
}
