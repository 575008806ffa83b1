/*
 * Stand-in for the song databases behind the lyric sites, iTunes and the relay's Spotify lookup: a
 * few made-up songs read from catalogue.json in the data folder, each with synced LRC, plain text
 * only, or marked instrumental, plus a cover image and a Spotify id. Every site answers from it by
 * searching with the words or the artist and title the request carried.
 */
package dev.gabe.lyricshud.web;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** The songs the stand-in knows. */
public final class Catalogue {
    private static final Pattern TIME_TAG = Pattern.compile("\\[\\d{1,3}:\\d{1,2}(?:[.:]\\d{1,3})?]");
    private static final Pattern META_TAG = Pattern.compile("^\\[[a-z]+:.*]$");

    /**
     * One song. {@code number} is its numeric id on the sites that use numbers; {@code synced} is
     * its LRC text or null, {@code plain} its text without timing or null when instrumental.
     */
    public record Song(String id, int number, String title, String artist, String album, long durationMs,
                       String spotifyId, String synced, String plain, boolean instrumental, Path cover) {
        private Set<String> words() {
            return Set.copyOf(Arrays.asList(norm(artist + " " + title + " " + album).split(" ")));
        }
    }

    private final List<Song> songs;

    private Catalogue(List<Song> songs) {
        this.songs = songs;
    }

    /** Reads {@code catalogue.json} and the lyric files it names from {@code dir}. */
    public static Catalogue load(Path dir) throws IOException {
        List<Song> out = new ArrayList<>();
        int n = 1;
        for (JsonElement e : JsonParser.parseString(Files.readString(dir.resolve("catalogue.json"))).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            String synced = o.has("synced") ? Files.readString(dir.resolve(o.get("synced").getAsString()), StandardCharsets.UTF_8) : null;
            String plain = o.has("plain") ? Files.readString(dir.resolve(o.get("plain").getAsString()), StandardCharsets.UTF_8)
                    : synced == null ? null : untimed(synced);
            boolean instrumental = o.has("instrumental") && o.get("instrumental").getAsBoolean();
            out.add(new Song(o.get("id").getAsString(), 1000 + n++, o.get("title").getAsString(), o.get("artist").getAsString(),
                    o.get("album").getAsString(), o.get("durationMs").getAsLong(), o.get("spotifyId").getAsString(),
                    synced, plain, instrumental, o.has("cover") ? dir.resolve(o.get("cover").getAsString()) : null));
        }
        return new Catalogue(List.copyOf(out));
    }

    /** Songs whose artist, title and album words hold every word of {@code text}; none for blank text. */
    public List<Song> search(String text) {
        List<String> want = Arrays.stream(norm(text).split(" ")).filter(w -> !w.isEmpty()).toList();
        if (want.isEmpty()) return List.of();
        return songs.stream().filter(s -> s.words().containsAll(want)).toList();
    }

    /** The song with this artist and title (case, accents and punctuation aside), or null. */
    public Song find(String artist, String title) {
        for (Song s : songs) {
            if (norm(s.artist()).equals(norm(artist)) && norm(s.title()).equals(norm(title))) return s;
        }
        return null;
    }

    /** The song with this text id or numeric id, or null. */
    public Song byId(String id) {
        for (Song s : songs) {
            if (s.id().equals(id) || String.valueOf(s.number()).equals(id)) return s;
        }
        return null;
    }

    /** Lower case, accents dropped, anything but letters and digits to single spaces. */
    static String norm(String s) {
        if (s == null) return "";
        String d = Normalizer.normalize(s, Normalizer.Form.NFKD).replaceAll("\\p{M}+", "");
        return d.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").strip();
    }

    /** LRC text without its tags: the lyric lines alone. */
    private static String untimed(String lrc) {
        StringBuilder sb = new StringBuilder();
        for (String line : lrc.split("\r?\n")) {
            if (META_TAG.matcher(line.strip()).matches()) continue;
            String text = TIME_TAG.matcher(line).replaceAll("").strip();
            if (!text.isEmpty()) sb.append(text).append('\n');
        }
        return sb.toString();
    }
}
