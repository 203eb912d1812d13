/*
 * Stand-in for the two transliteration web services that the keyboard calls, which can't be
 * reached from here. It answers the Yamli call (a GET carrying word=<term>) and the Google call
 * (GET /request carrying text=<term> and num) in the shapes YamliService and GoogleService read,
 * with candidates computed from the term: Latin letters, common digraphs and the usual chat
 * digits are turned into Arabic letters, with the vowels left out, written long, and with a
 * final "a" as ta marbuta.
 *
 * Run: java stubs/TransliterationServer.java PORT   (listens on 127.0.0.1)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class TransliterationServer {

    private static final Map<String, String> DIGRAPHS = Map.of(
            "sh", "ش", "kh", "خ", "gh", "غ", "th", "ث", "dh", "ذ", "ch", "تش");
    private static final Map<Character, String> LETTERS = new HashMap<>();
    private static final Map<Character, String> LONG_VOWELS = Map.of(
            'a', "ا", 'e', "ي", 'i', "ي", 'o', "و", 'u', "و");

    static {
        String latin = "bcdfghjklmnpqrstvwxyz2356789";
        String[] arabic = {"ب", "ك", "د", "ف", "ج", "ه", "ج", "ك", "ل", "م", "ن", "ب", "ق", "ر",
                "س", "ت", "ف", "و", "كس", "ي", "ز", "ء", "ع", "خ", "ط", "ح", "ق", "ص"};
        for (int i = 0; i < latin.length(); i++) {
            LETTERS.put(latin.charAt(i), arabic[i]);
        }
    }

    /**
     * @param writeVowels whether vowels inside the word are written as long vowels; a vowel that
     *                    starts the word is written as alef, one that ends it as a long vowel
     */
    static String transliterate(String term, boolean writeVowels) {
        String word = term.toLowerCase();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (i + 1 < word.length() && DIGRAPHS.containsKey(word.substring(i, i + 2))) {
                out.append(DIGRAPHS.get(word.substring(i, i + 2)));
                i++;
            } else if (LONG_VOWELS.containsKey(c)) {
                if (i == 0) {
                    out.append("ا");
                } else if (writeVowels || i == word.length() - 1) {
                    out.append(LONG_VOWELS.get(c));
                }
            } else {
                out.append(LETTERS.getOrDefault(c, String.valueOf(c)));
            }
        }
        return out.toString();
    }

    static List<String> candidates(String term) {
        LinkedHashSet<String> found = new LinkedHashSet<>();
        String plain = transliterate(term, false);
        found.add(plain);
        found.add(transliterate(term, true));
        if (term.length() > 1 && term.toLowerCase().endsWith("a")) {
            found.add(plain.substring(0, plain.length() - 1) + "ة");
        }
        return new ArrayList<>(found);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String json(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String body;
        int status = 200;
        if (exchange.getRequestURI().getPath().endsWith("/request") && params.containsKey("text")) {
            String term = params.get("text");
            List<String> found = candidates(term);
            int num = Integer.parseInt(params.getOrDefault("num", "8"));
            List<String> quoted = new ArrayList<>();
            for (String candidate : found.subList(0, Math.min(num, found.size()))) {
                quoted.add(json(candidate));
            }
            body = "[\"SUCCESS\",[[" + json(term) + ",[" + String.join(",", quoted) + "],[],{}]]]";
        } else if (params.containsKey("word")) {
            String term = params.get("word");
            List<String> found = candidates(term);
            List<String> suffixed = new ArrayList<>();
            for (int i = 0; i < found.size(); i++) {
                // Each candidate carries a two-character suffix, which YamliService strips.
                suffixed.add(found.get(i) + "/" + i);
            }
            body = "{\"r\":" + json(String.join("|", suffixed)) + ",\"w\":" + json(term)
                    + ",\"serverBuild\":\"stub\",\"staleClient\":false}";
        } else {
            status = 400;
            body = "{\"error\":\"missing word or text\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TransliterationServer::handle);
        server.start();
        System.out.println("Transliteration server on http://127.0.0.1:" + port + "/");
    }
}
