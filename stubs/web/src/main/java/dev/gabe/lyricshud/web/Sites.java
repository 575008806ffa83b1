/*
 * Stand-in for the sites the lyric providers and the cover-art fallback call: lrclib.net,
 * api.lyrics.ovh, QQ Music's c.y.qq.com, NetEase's music.163.com, Kugou's lyrics.kugou.com,
 * itunes.apple.com and the artwork host. One HTTPS server takes them all, tells them apart by the
 * Host header, searches the catalogue with what each request asked for and answers in that site's
 * JSON shape, as far as the mod reads it.
 */
package dev.gabe.lyricshud.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import dev.gabe.lyricshud.web.Catalogue.Song;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

/** The lyric sites, iTunes and its artwork host over HTTPS. */
public final class Sites {
    /** The artwork host named in iTunes answers. */
    static final String ARTWORK_HOST = "is1-ssl.mzstatic.com";
    /** Every host name served; the hosts file and the certificate list them. */
    static final List<String> HOSTS = List.of("lrclib.net", "api.lyrics.ovh", "c.y.qq.com", "music.163.com",
            "lyrics.kugou.com", "itunes.apple.com", ARTWORK_HOST);
    /**
     * Cover paths the artwork host accepts: group 1 is a song's text id, and groups 2 and 3 are
     * the width and height, up to four digits each. For example, /image/thumb/abc/100x100bb.png
     * asks for song abc at 100 by 100.
     */
    private static final Pattern ARTWORK = Pattern.compile("/image/thumb/([a-z0-9-]+)/(\\d{1,4})x(\\d{1,4})bb\\.png");

    /** A reply: status, content type and body. */
    private record Reply(int status, String type, byte[] body) {
        /**
         * Serializes the element with Gson's toString and sends it as UTF-8 bytes. Every error and
         * lookup answer goes through this.
         */
        static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Catalogue catalogue;

    private Sites(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    /** Serves on {@code bind}:{@code port} with the key in {@code tls}. */
    public static void start(Catalogue catalogue, String bind, int port, SSLContext tls) throws IOException {
        // A backlog of 0 leaves the connection queue length to the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Each exchange runs on its own virtual thread, so handle can run for several requests at
        // once. It only reads the catalogue and keeps no state of its own.
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        // One context at the root takes every path. The site is picked from the Host header, then
        // each site method checks the path.
        server.createContext("/", new Sites(catalogue)::handle);
        server.start();
    }

    /**
     * Builds one Reply per exchange, then writes it. Any path below that returns null ends as a
     * 404.
     */
    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            // Drops the port and lower-cases the host so it matches the constants, e.g.
            // "LRCLIB.net:8443" becomes "lrclib.net". A missing header becomes "", which matches
            // no case.
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            // The raw query is used so that query() percent-decodes each key and value once, after
            // splitting on '&' and '='.
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            r = switch (host) {
                case "lrclib.net" -> lrclib(path, q);
                case "api.lyrics.ovh" -> lyricsOvh(path);
                case "c.y.qq.com" -> qq(path, q);
                case "music.163.com" -> netEase(path, q);
                case "lyrics.kugou.com" -> kugou(path, q);
                case "itunes.apple.com" -> itunes(path, q);
                case ARTWORK_HOST -> artwork(path);
                default -> null;
            };
        } catch (RuntimeException e) {
            // Any runtime failure in a site method gives a 400 carrying the exception text.
            // Examples are a non-numeric duration or limit, a bad percent escape, or a zero image
            // size.
            r = Reply.json(400, error(e.toString()));
        }
        // Null means no route matched: an unknown host, or a known host with a path it doesn't
        // serve.
        if (r == null) r = Reply.json(404, error("not found"));
        ex.getResponseHeaders().set("Content-Type", r.type());
        // The length is sent up front from the finished body, so the reply has a fixed length.
        ex.sendResponseHeaders(r.status(), r.body().length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    // ---- lrclib: exact get by artist, title, album and duration; word search ----

    private Reply lrclib(String path, Map<String, String> q) {
        if (path.equals("/api/get")) {
            // Matches artist and title after Catalogue.norm, so case, accents and punctuation
            // don't count.
            Song s = catalogue.find(q.get("artist_name"), q.get("track_name"));
            // The album is checked only when the request names one, and it is compared normalized.
            boolean albumOk = s != null && (!q.containsKey("album_name") || Catalogue.norm(q.get("album_name")).equals(Catalogue.norm(s.album())));
            // The duration is in seconds and may differ by at most 2. For a 215000 ms song, 213.5
            // passes and 212.9 fails.
            boolean durOk = s != null && (!q.containsKey("duration") || Math.abs(Double.parseDouble(q.get("duration")) - s.durationMs() / 1000.0) <= 2);
            // An unknown song and a mismatched album or duration give the same 404.
            if (!albumOk || !durOk) return Reply.json(404, error("Failed to find specified track"));
            return Reply.json(200, lrclibTrack(s));
        }
        if (path.equals("/api/search")) {
            // q wins when present. Otherwise track, artist and album are joined with spaces, and
            // missing ones add only blanks, which search drops. Word order doesn't matter, since
            // search tests set containment.
            String text = q.containsKey("q") ? q.get("q")
                    : q.getOrDefault("track_name", "") + " " + q.getOrDefault("artist_name", "") + " " + q.getOrDefault("album_name", "");
            JsonArray a = new JsonArray();
            for (Song s : catalogue.search(text)) a.add(lrclibTrack(s));
            return Reply.json(200, a);
        }
        return null;
    }

    private static JsonObject lrclibTrack(Song s) {
        JsonObject o = new JsonObject();
        o.addProperty("trackName", s.title());
        o.addProperty("artistName", s.artist());
        // Seconds as a decimal, e.g. 215600 ms gives 215.6.
        o.addProperty("duration", s.durationMs() / 1000.0);
        o.addProperty("instrumental", s.instrumental());
        // A song without plain or synced text sends that field as JSON null.
        o.addProperty("plainLyrics", s.plain());
        o.addProperty("syncedLyrics", s.synced());
        return o;
    }

    // ---- lyrics.ovh: /v1/<artist>/<title>, plain text with the site's header line ----

    private Reply lyricsOvh(String path) {
        // "/v1/Artist/Title" splits into "", "v1", "Artist" and "Title", hence the length of 4.
        // Extra segments give more parts and fall through to a 404.
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("v1")) return null;
        // Each segment is decoded on its own, so an encoded slash stays inside the artist or
        // title. URLDecoder also turns '+' into a space.
        Song s = catalogue.find(decode(parts[2]), decode(parts[3]));
        // Songs with no plain text get a 404.
        if (s == null || s.plain() == null) return Reply.json(404, error("No lyrics found"));
        JsonObject o = new JsonObject();
        // The site's French header line and a CRLF come before the lyric text.
        o.addProperty("lyrics", "Paroles de la chanson " + s.title() + " par " + s.artist() + "\r\n" + s.plain());
        return Reply.json(200, o);
    }

    // ---- QQ Music: song search, then the lyric by songmid with XML entities ----

    private Reply qq(String path, Map<String, String> q) {
        if (path.equals("/soso/fcgi-bin/client_search_cp")) {
            List<Song> found = catalogue.search(q.get("w"));
            JsonArray list = new JsonArray();
            // Caps the list at n, default 20. A negative n gives an empty list and a non-numeric
            // one a 400.
            for (Song s : found.subList(0, Math.min(found.size(), limit(q.get("n"), 20)))) {
                JsonObject o = new JsonObject();
                // The text id is sent as songmid, which the lyric call later looks up with byId.
                o.addProperty("songmid", s.id());
                o.addProperty("songname", s.title());
                o.add("singer", names(s.artist()));
                // Whole seconds, rounded, e.g. 215600 ms gives 216.
                o.addProperty("interval", Math.round(s.durationMs() / 1000.0));
                list.add(o);
            }
            JsonObject song = new JsonObject();
            song.add("list", list);
            JsonObject data = new JsonObject();
            data.add("song", song);
            JsonObject o = new JsonObject();
            o.add("data", data);
            return Reply.json(200, o);
        }
        if (path.equals("/lyric/fcgi-bin/fcg_query_lyric_new.fcg")) {
            Song s = catalogue.byId(q.getOrDefault("songmid", ""));
            // Synced text is preferred over plain. With neither, or an unknown songmid, the reply
            // is an empty object with status 200.
            String text = s == null ? null : s.synced() != null ? s.synced() : s.plain();
            JsonObject o = new JsonObject();
            if (text != null) o.addProperty("lyric", entities(text));
            return Reply.json(200, o);
        }
        return null;
    }

    /** The site sends punctuation as numeric character references. */
    private static String entities(String text) {
        StringBuilder sb = new StringBuilder();
        text.codePoints().forEach(c -> {
            // Each listed character becomes a decimal reference, so "[00:12.50]" goes out as
            // "&#91;00&#58;12&#46;50&#93;".
            if ("[]:.'\"&<>".indexOf(c) >= 0) sb.append("&#").append(c).append(';');
            else sb.appendCodePoint(c);
        });
        return sb.toString();
    }

    // ---- NetEase: song search, then the lyric by id; pure music says "nolyric" ----

    private Reply netEase(String path, Map<String, String> q) {
        if (path.equals("/api/search/get")) {
            List<Song> found = catalogue.search(q.get("s"));
            JsonArray songs = new JsonArray();
            for (Song s : found.subList(0, Math.min(found.size(), limit(q.get("limit"), 30)))) {
                JsonObject o = new JsonObject();
                // NetEase ids are the catalogue's numeric ids, which byId also accepts as strings.
                o.addProperty("id", s.number());
                o.addProperty("name", s.title());
                o.add("artists", names(s.artist()));
                // Milliseconds here, unlike the seconds QQ gets.
                o.addProperty("duration", s.durationMs());
                songs.add(o);
            }
            JsonObject result = new JsonObject();
            // With no match at all, "songs" is left out rather than sent empty. With matches and a
            // limit of 0, it is an empty array.
            if (!found.isEmpty()) result.add("songs", songs);
            JsonObject o = new JsonObject();
            o.add("result", result);
            return Reply.json(200, o);
        }
        if (path.equals("/api/song/lyric")) {
            Song s = catalogue.byId(q.getOrDefault("id", ""));
            JsonObject o = new JsonObject();
            // Instrumental songs answer only "nolyric". An unknown id gives an empty object.
            if (s != null && s.instrumental()) o.addProperty("nolyric", true);
            else if (s != null) {
                JsonObject lrc = new JsonObject();
                // Synced text is preferred. With neither text, the lyric is JSON null.
                lrc.addProperty("lyric", s.synced() != null ? s.synced() : s.plain());
                o.add("lrc", lrc);
            }
            return Reply.json(200, o);
        }
        return null;
    }

    // ---- Kugou: lyric search by keyword, then the LRC download, base64 in "content" ----

    private Reply kugou(String path, Map<String, String> q) {
        if (path.equals("/search")) {
            JsonArray candidates = new JsonArray();
            for (Song s : catalogue.search(q.get("keyword"))) {
                if (s.synced() == null) continue; // the site holds timed lyrics only
                JsonObject o = new JsonObject();
                // The numeric id is sent as a string, and the download passes it back.
                o.addProperty("id", String.valueOf(s.number()));
                o.addProperty("accesskey", accessKey(s));
                o.addProperty("song", s.title());
                o.addProperty("singer", s.artist());
                o.addProperty("duration", s.durationMs());
                candidates.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("candidates", candidates);
            return Reply.json(200, o);
        }
        if (path.equals("/download")) {
            Song s = catalogue.byId(q.getOrDefault("id", ""));
            // The download needs both the id and the access key computed for that same song.
            // Otherwise it gets a 404, as do songs without synced text.
            if (s == null || s.synced() == null || !accessKey(s).equals(q.get("accesskey"))) return Reply.json(404, error("no such lyric"));
            JsonObject o = new JsonObject();
            // The UTF-8 bytes of the LRC text, Base64 encoded.
            o.addProperty("content", Base64.getEncoder().encodeToString(s.synced().getBytes(StandardCharsets.UTF_8)));
            return Reply.json(200, o);
        }
        return null;
    }

    /** The key a download must quote: derived from the song, so only a search result knows it. */
    private static String accessKey(Song s) {
        try {
            // The first 16 bytes of the SHA-256 of the text id, in upper-case hex, always give 32
            // characters. The same song always gets the same key.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.id().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(d, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    // ---- iTunes: song search with artwork links; the artwork host scales the cover ----

    private Reply itunes(String path, Map<String, String> q) {
        // Only /search is served. Other paths return null and end as a 404.
        if (!path.equals("/search")) return null;
        List<Song> found = catalogue.search(q.get("term"));
        JsonArray results = new JsonArray();
        // Caps the results at limit, default 50.
        for (Song s : found.subList(0, Math.min(found.size(), limit(q.get("limit"), 50)))) {
            JsonObject o = new JsonObject();
            o.addProperty("artistName", s.artist());
            o.addProperty("collectionName", s.album());
            o.addProperty("trackName", s.title());
            // Links only songs with a cover. The link is always the 100 by 100 path, but artwork()
            // accepts any size that ARTWORK matches.
            if (s.cover() != null) o.addProperty("artworkUrl100", "https://" + ARTWORK_HOST + "/image/thumb/" + s.id() + "/100x100bb.png");
            results.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        return Reply.json(200, o);
    }

    private Reply artwork(String path) {
        Matcher m = ARTWORK.matcher(path);
        // Group access needs a successful matches(). Non-matching paths and unknown ids fall to a
        // 404.
        Song s = m.matches() ? catalogue.byId(m.group(1)) : null;
        if (s == null || s.cover() == null) return null;
        try {
            BufferedImage src = ImageIO.read(s.cover().toFile());
            int w = Integer.parseInt(m.group(2)), h = Integer.parseInt(m.group(3));
            // An RGB target has no alpha channel. A width or height of 0 makes this constructor
            // throw, which handle turns into a 400.
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            dst.getGraphics().drawImage(src.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Always re-encoded as PNG, whatever format the cover file has.
            ImageIO.write(dst, "png", out);
            return new Reply(200, "image/png", out.toByteArray());
        } catch (IOException e) {
            return Reply.json(500, error(e.toString()));
        }
    }

    // ---- helpers ----

    /** An artist list as the sites send it: [{"name": ...}]. */
    private static JsonArray names(String artist) {
        // A single-entry list holding the one artist name.
        JsonArray a = new JsonArray();
        JsonObject o = new JsonObject();
        o.addProperty("name", artist);
        a.add(o);
        return a;
    }

    private static int limit(String v, int dflt) {
        // A negative value clamps to 0, e.g. "-5" gives 0. A non-numeric one throws, which handle
        // turns into a 400.
        return v == null ? dflt : Math.max(0, Integer.parseInt(v));
    }

    private static JsonObject error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", msg);
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            // Pairs with no '=' or an empty key are skipped, and a repeated key keeps its last
            // value. For example, "q=foo+bar&x&q=" ends as q mapped to "".
            if (eq > 0) q.put(decode(kv.substring(0, eq)), decode(kv.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        // Decodes '+' to a space. A malformed percent escape throws IllegalArgumentException,
        // which handle turns into a 400.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
