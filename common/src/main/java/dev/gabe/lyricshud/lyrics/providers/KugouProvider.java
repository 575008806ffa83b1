/*
 * Finds synced lyrics on Kugou: the lyric search takes "artist - title" and the track length and
 * lists candidates, each checked with Match.acceptable; at most two accepted ones are downloaded
 * as LRC, which the site sends base64-encoded in "content". The first candidate with synced lyrics
 * is returned alone.
 */
package dev.gabe.lyricshud.lyrics.providers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.gabe.lyricshud.lyrics.Candidate;
import dev.gabe.lyricshud.lyrics.Http;
import dev.gabe.lyricshud.lyrics.LyricsProvider;
import dev.gabe.lyricshud.lyrics.Match;
import dev.gabe.lyricshud.lyrics.TrackQuery;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Kugou lyrics provider. */
public final class KugouProvider implements LyricsProvider {
    private static final String BASE = "https://lyrics.kugou.com";
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Safari/537.36";

    @Override public String id() { return "kugou"; }
    @Override public String label() { return "Kugou"; }

    @Override
    public List<Candidate> find(TrackQuery q) throws Exception {
        // For example, artist "A feat. B" and title "Song (Remastered)" give the keyword "A -
        // Song".
        String key = Match.mainArtist(q.artist()) + " - " + Match.cleanTitle(q.title());
        // The duration parameter is sent only when the track length is known, and it is passed in
        // milliseconds as is.
        JsonElement search = Http.json(BASE + "/search?ver=1&man=yes&client=pc&hash=&keyword=" + Http.enc(key)
                + (q.durationMs() > 0 ? "&duration=" + q.durationMs() : ""), UA, null);
        // A reply without a candidates array returns an empty list, which gather records as a miss
        // rather than a failure.
        if (search == null || !search.isJsonObject() || !search.getAsJsonObject().has("candidates")) return List.of();
        List<Candidate> out = new ArrayList<>();
        int tried = 0;
        for (JsonElement el : search.getAsJsonObject().getAsJsonArray("candidates")) {
            // tried counts only accepted candidates that reach a download, so rejected ones never
            // use up the two attempts.
            if (tried >= 2) break;
            JsonObject s = el.getAsJsonObject();
            if (!s.has("id") || !s.has("accesskey") || !s.has("song")) continue;
            String name = s.get("song").getAsString();
            String art = s.has("singer") ? s.get("singer").getAsString() : "";
            // Candidate durations are in milliseconds.
            long dur = s.has("duration") ? s.get("duration").getAsLong() : 0;
            // Rejected candidates are skipped before any download, so they cost no request.
            if (!Match.acceptable(q, name, art, dur)) continue;
            tried++;
            JsonElement dl = Http.json(BASE + "/download?ver=1&client=pc&fmt=lrc&charset=utf8&id="
                    + Http.enc(s.get("id").getAsString()) + "&accesskey=" + Http.enc(s.get("accesskey").getAsString()), UA, null);
            if (dl == null || !dl.isJsonObject() || !dl.getAsJsonObject().has("content")) continue;
            // An invalid base64 payload throws out of find, so gather logs an error and marks the
            // lookup incomplete.
            String lrc = new String(Base64.getMimeDecoder().decode(dl.getAsJsonObject().get("content").getAsString()),
                    StandardCharsets.UTF_8);
            Candidate c = new Candidate(label(), name, art, dur, lrc, null, false, Match.score(q, name, art, dur));
            // When hasSynced is false, the download is dropped but still counts toward the two
            // attempts, and the next accepted candidate is tried.
            if (c.hasSynced()) { out.add(c); break; }
        }
        return out;
    }
}
