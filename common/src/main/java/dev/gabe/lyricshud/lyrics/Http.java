/*
 * The mod's one HTTP client: JSON GETs for the lyric sites and iTunes, and plain byte downloads
 * for cover art. A 404 means "not there" and gives null; any other failure is an exception, so a
 * caller can tell a miss from an outage.
 */
package dev.gabe.lyricshud.lyrics;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Blocking HTTP GETs with short timeouts. */
public final class Http {
    private static final String USER_AGENT = "LyricsHUD/1.1.0";
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private Http() {}

    /** GETs {@code url} and parses the body as JSON; null on 404 or an empty body. */
    public static JsonElement json(String url, String userAgent, String referer) throws IOException, InterruptedException {
        HttpRequest.Builder b = request(url, userAgent).header("Accept", "application/json");
        if (referer != null) b.header("Referer", referer);
        HttpResponse<String> r = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (r.statusCode() == 404) return null;
        check(url, r.statusCode());
        String body = r.body();
        if (body == null || body.isBlank()) return null;
        return JsonParser.parseString(body);
    }

    /** GETs {@code url} as bytes; null on 404. */
    public static byte[] bytes(String url) throws IOException, InterruptedException {
        HttpResponse<byte[]> r = CLIENT.send(request(url, USER_AGENT).build(), HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() == 404) return null;
        check(url, r.statusCode());
        return r.body();
    }

    /** Form-encodes a query value in UTF-8 (spaces become '+'). */
    public static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static HttpRequest.Builder request(String url, String userAgent) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
                .header("User-Agent", userAgent == null ? USER_AGENT : userAgent).GET();
    }

    private static void check(String url, int status) throws IOException {
        if (status / 100 != 2) throw new IOException("HTTP " + status + " from " + URI.create(url).getHost());
    }
}
