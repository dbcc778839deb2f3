/*
 * The search service splits the phrase into keywords and reads the text of each searchable issue's
 * local PDF page by page, caching it per path in PAGE_TEXTS. It scores the matching pages by
 * occurrences and returns up to PAGE_SIZE ranked results from the offset. The MC page runs the
 * same search in the default AND mode and renders it as HTML. Paid articles are AES-encrypted,
 * prefixed with a fresh random IV, and sent Base64-encoded.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RSS services: the content search over the text of the issues' PDFs (web service "search", and the
 * MC search page under /rss/mc/search), and the paid RSS articles under /rss/paid/, served encrypted
 * the way GenericFileUtils.decodeAndDecryptText reads them. The feeds and the free articles are plain
 * files under data/rss/.
 */
final class RssServices {
    /** Results per answer: enough to fill a phone's screen. */
    private static final int PAGE_SIZE = 20;
    private static final Map<Path, List<String>> PAGE_TEXTS = new ConcurrentHashMap<>();

    private RssServices() {
    }

    static void register(PublisherServer server) {
        server.addService("search", params -> search(server, params));
        server.addContext("/rss/paid/", exchange -> servePaidArticle(server, exchange));
        server.addContext("/rss/mc/search", exchange -> serveMCSearchPage(server, exchange));
    }

    /**
     * keywords: a JSON array whose strings make the phrase; searchMode AND (every word on the page), OR
     * (one of them) or EQUAL (the phrase as written); sortBy pertinence (occurrences) or date; offset.
     */
    private static JSONObject search(PublisherServer server, Map<String, String> params) throws JSONException, IOException {
        JSONArray keywordArray = new JSONArray(params.getOrDefault("keywords", "[]"));
        List<String> phraseParts = new ArrayList<>();
        for (int i = 0; i < keywordArray.length(); i++) {
            phraseParts.add(keywordArray.getString(i).trim());
        }
        String phrase = String.join(" ", phraseParts).trim();
        String mode = params.getOrDefault("searchMode", "AND");
        String sortBy = params.getOrDefault("sortBy", "pertinence");
        List<String> keywords = filterKeywords(phrase, mode);

        List<JSONObject> results = findIssues(server, keywords, mode);
        Comparator<JSONObject> byDate = Comparator.comparingLong(result -> -result.optLong("date"));
        results.sort("date".equals(sortBy) ? byDate : Comparator.<JSONObject>comparingInt(result -> -result.optInt("score")).thenComparing(byDate));

        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        JSONArray contents = new JSONArray();
        for (int rank = offset; rank < Math.min(results.size(), offset + PAGE_SIZE); rank++) {
            JSONObject result = results.get(rank);
            contents.put(new JSONObject().put("contentId", result.get("contentId")).put("pages", result.get("pages")).put("rank", rank));
        }
        return new JSONObject()
                .put("searchId", Integer.toHexString((phrase + "|" + mode + "|" + sortBy).hashCode()))
                .put("total", results.size())
                .put("filteredKeywords", new JSONArray(keywords))
                .put("contents", contents);
    }

    /** The words of three letters or more, or the whole phrase in EQUAL mode. */
    private static List<String> filterKeywords(String phrase, String mode) {
        List<String> keywords = new ArrayList<>();
        if ("EQUAL".equals(mode)) {
            if (!phrase.isEmpty()) {
                keywords.add(phrase);
            }
            return keywords;
        }
        for (String word : phrase.split("[\\s,;.:!?'’]+")) {
            if (word.length() >= 3 && !keywords.contains(word)) {
                keywords.add(word);
            }
        }
        return keywords;
    }

    /** Each issue with at least one matching page: contentId, pages (1-based), score, date. */
    private static List<JSONObject> findIssues(PublisherServer server, List<String> keywords, String mode) throws JSONException, IOException {
        List<JSONObject> results = new ArrayList<>();
        if (keywords.isEmpty()) {
            return results;
        }
        for (JSONObject issue : CoreServices.allIssues(server)) {
            if (!issue.optBoolean("searchEnabled", true) || !issue.optString("pdfURL").startsWith(server.baseUrl() + "/files/")) {
                continue;
            }
            Path pdf = server.dataDir().resolve(issue.getString("pdfURL").substring((server.baseUrl() + "/files/").length()));
            List<String> pages = pageTexts(pdf, issue.optString("pdfDecryptionKey"));
            JSONArray matchingPages = new JSONArray();
            int score = 0;
            for (int page = 0; page < pages.size(); page++) {
                int found = 0;
                int occurrences = 0;
                for (String keyword : keywords) {
                    int count = countOccurrences(pages.get(page), normalize(keyword));
                    found += count > 0 ? 1 : 0;
                    occurrences += count;
                }
                if ("OR".equals(mode) ? found > 0 : found == keywords.size()) {
                    matchingPages.put(page + 1);
                    score += occurrences;
                }
            }
            if (matchingPages.length() > 0) {
                results.add(new JSONObject().put("contentId", issue.getString("contentId")).put("pages", matchingPages)
                        .put("score", score).put("date", issue.optLong("publicationTimestamp")));
            }
        }
        return results;
    }

    /** The normalized text of each page of a PDF (opened with the issue's key), read once. */
    private static List<String> pageTexts(Path pdf, String password) throws IOException {
        List<String> cached = PAGE_TEXTS.get(pdf);
        if (cached != null) {
            return cached;
        }
        List<String> pages = new ArrayList<>();
        if (Files.isRegularFile(pdf)) {
            try (PDDocument document = Loader.loadPDF(pdf.toFile(), password)) {
                PDFTextStripper stripper = new PDFTextStripper();
                for (int page = 1; page <= document.getNumberOfPages(); page++) {
                    stripper.setStartPage(page);
                    stripper.setEndPage(page);
                    pages.add(normalize(stripper.getText(document)));
                }
            }
        }
        PAGE_TEXTS.put(pdf, pages);
        return pages;
    }

    /** Lower case, without accents, single spaces. */
    private static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.FRENCH).replaceAll("\\s+", " ");
    }

    private static int countOccurrences(String text, String keyword) {
        int count = 0;
        for (int index = text.indexOf(keyword); index >= 0; index = text.indexOf(keyword, index + keyword.length())) {
            count++;
        }
        return count;
    }

    /** The article of data/rss/paid/ as Base64 of IV + AES/CBC/PKCS5Padding with the app's file key. */
    private static void servePaidArticle(PublisherServer server, HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/rss/paid/".length());
        Path file = server.dataDir().resolve("rss/paid").resolve(name).normalize();
        if (!file.startsWith(server.dataDir().resolve("rss/paid")) || !Files.isRegularFile(file)) {
            PublisherServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("com.tordarex.grimper".getBytes(StandardCharsets.UTF_8)), 16);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(server.readText(server.dataDir().relativize(file).toString()).getBytes(StandardCharsets.UTF_8));
            byte[] ivAndCipherText = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, ivAndCipherText, iv.length, encrypted.length);
            PublisherServer.send(exchange, 200, "text/plain; charset=utf-8", Base64.getEncoder().encode(ivAndCipherText));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** A search form; with ?q=, the issues whose pages hold every word, best first. */
    private static void serveMCSearchPage(PublisherServer server, HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String phrase = query != null && query.startsWith("q=") ? URLDecoder.decode(query.substring(2), StandardCharsets.UTF_8).trim() : "";
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html lang=\"fr\"><head><meta charset=\"utf-8\"><title>Recherche</title></head><body>\n"
                + "<h1>Recherche dans les numéros</h1>\n<form method=\"get\"><input type=\"search\" name=\"q\" value=\"" + escape(phrase)
                + "\"><button type=\"submit\">Rechercher</button></form>\n");
        try {
            if (!phrase.isEmpty()) {
                JSONObject answer = search(server, Map.of("keywords", new JSONArray().put(phrase).toString(), "offset", "0"));
                JSONArray contents = answer.getJSONArray("contents");
                html.append("<p>").append(answer.getInt("total")).append(" résultat(s)</p>\n<ul>\n");
                for (int i = 0; i < contents.length(); i++) {
                    html.append("<li>").append(escape(issueName(server, contents.getJSONObject(i).getString("contentId"))))
                            .append(" : pages ").append(contents.getJSONObject(i).getJSONArray("pages").join(", ")).append("</li>\n");
                }
                html.append("</ul>\n");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        PublisherServer.send(exchange, 200, "text/html; charset=utf-8", html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String issueName(PublisherServer server, String contentId) throws JSONException, IOException {
        for (JSONObject issue : CoreServices.allIssues(server)) {
            if (issue.getString("contentId").equals(contentId)) {
                return issue.optString("issueName");
            }
        }
        return contentId;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
