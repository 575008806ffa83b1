/*
 * Looks up lyrics for a track through the lrclib API by trying looser and looser queries in turn:
 * exact gets with and without the album, an exact get with a cleaned title and main artist, then a
 * structured search and finally a free-text search. Every response, whether a single object or an
 * element of an array, goes through addIfOk, which filters it with Match and adds scored
 * Candidates to one shared list. After each step done() checks that list. The first candidate with
 * synced lyrics or an instrumental flag ends the lookup early; otherwise the plain-only candidates
 * from every step are returned together.
 */
package dev.gabe.lyricshud.lyrics.providers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.gabe.lyricshud.lyrics.Candidate;
import dev.gabe.lyricshud.lyrics.Http;
import dev.gabe.lyricshud.lyrics.LyricsProvider;
import dev.gabe.lyricshud.lyrics.Match;
import dev.gabe.lyricshud.lyrics.TrackQuery;

import java.util.ArrayList;
import java.util.List;

/** Lyrics source backed by the lrclib.net API; needs no key. */
public final class LrclibProvider implements LyricsProvider {
    private static final String BASE = "https://lrclib.net/api";

    @Override public String id() { return "lrclib"; }
    @Override public String label() { return "lrclib"; }

    @Override
    public List<Candidate> find(TrackQuery q) throws Exception {
        List<Candidate> all = new ArrayList<>();
        // Duration is sent in whole seconds, rounded: 215400 ms becomes 215.4 and then 215. A zero
        // or unknown duration leaves the parameter out, and the two search steps never send it.
        long durS = Math.round(q.durationMs() / 1000.0);
        String dur = durS > 0 ? ("&duration=" + durS) : "";

        // 1) exact get, with album when known
        if (q.album() != null && !q.album().isBlank()) {
            addIfOk(all, q, Http.json(BASE + "/get?artist_name=" + Http.enc(q.artist())
                    + "&track_name=" + Http.enc(q.title()) + "&album_name=" + Http.enc(q.album()) + dur,
                    "LyricsHUD/1.1.0 (Minecraft Fabric client mod by jdoe)", null));
            if (done(all)) return all;
        }

        // 2) exact get without album
        addIfOk(all, q, Http.json(BASE + "/get?artist_name=" + Http.enc(q.artist())
                + "&track_name=" + Http.enc(q.title()) + dur,
                "LyricsHUD/1.1.0 (Minecraft Fabric client mod by jdoe)", null));
        if (done(all)) return all;

        // retry the exact get with a cleaned title and the main artist
        String ct = Match.cleanTitle(q.title());
        String ma = Match.mainArtist(q.artist());
        // Skipped when cleaning changed neither the title nor the artist, since the request would
        // repeat the one above; ct and ma are still used by both searches.
        if (!ct.equals(q.title()) || !ma.equals(q.artist())) {
            addIfOk(all, q, Http.json(BASE + "/get?artist_name=" + Http.enc(ma)
                    + "&track_name=" + Http.enc(ct) + dur,
                    "LyricsHUD/1.1.0 (Minecraft Fabric client mod by jdoe)", null));
            if (done(all)) return all;
        }

        // 3) structured search (track+artist)
        addSearch(all, q, Http.json(BASE + "/search?track_name=" + Http.enc(ct)
                + "&artist_name=" + Http.enc(ma),
                "LyricsHUD/1.1.0 (Minecraft Fabric client mod by jdoe)", null));
        if (done(all)) return all;

        // 4) loose q= search
        addSearch(all, q, Http.json(BASE + "/search?q=" + Http.enc(ma + " " + ct),
                "LyricsHUD/1.1.0 (Minecraft Fabric client mod by jdoe)", null));
        return all;
    }

    /**
     * Candidates with only plain lyrics don't count here, so they are kept while later steps keep
     * looking for synced lyrics.
     */
    private static boolean done(List<Candidate> c) {
        for (Candidate x : c) if (x.hasSynced() || x.instrumental()) return true;
        return false;
    }

    private void addSearch(List<Candidate> out, TrackQuery q, JsonElement e) {
        if (e == null || !e.isJsonArray()) return;
        JsonArray arr = e.getAsJsonArray();
        int n = 0;
        for (JsonElement el : arr) {
            // n is tested before it is incremented, so elements 0 through 25 are taken, at most 26
            // results per search.
            if (n++ > 25) break;
            addIfOk(out, q, el);
        }
    }

    private void addIfOk(List<Candidate> out, TrackQuery q, JsonElement e) {
        if (e == null || !e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        String title = str(o, "trackName");
        String artist = str(o, "artistName");
        if (title == null || artist == null) return;
        // The API gives the duration in seconds, possibly fractional: 215.4 becomes 215400 ms, and
        // a missing or null duration becomes 0.
        long dur = o.has("duration") && !o.get("duration").isJsonNull()
                ? Math.round(o.get("duration").getAsDouble() * 1000) : 0;
        if (!Match.acceptable(q, title, artist, dur)) return;
        boolean instr = o.has("instrumental") && !o.get("instrumental").isJsonNull() && o.get("instrumental").getAsBoolean();
        Candidate c = new Candidate(label(), title, artist, dur,
                str(o, "syncedLyrics"), str(o, "plainLyrics"),
                instr, Match.score(q, title, artist, dur));
        // Only candidates that pass both Match.acceptable and Candidate.usable reach the list;
        // anything else is dropped silently.
        if (c.usable()) out.add(c);
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }
}
