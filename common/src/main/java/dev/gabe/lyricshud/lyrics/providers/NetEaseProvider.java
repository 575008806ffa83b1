/*
 * Finds synced lyrics on NetEase Cloud Music: a song search with the main artist and cleaned title,
 * Match.acceptable on each hit, then the lyric request for at most two accepted hits. A song the
 * site marks as having no lyrics ("nolyric") is a pure-music track and comes back as an
 * instrumental candidate. The first candidate with synced lyrics is returned alone.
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

/** NetEase Cloud Music lyrics provider. */
public final class NetEaseProvider implements LyricsProvider {
    private static final String BASE = "https://music.163.com/api";
    private static final String REF = "https://music.163.com/";
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Safari/537.36";

    @Override public String id() { return "netease"; }
    @Override public String label() { return "NetEase"; }

    @Override
    public List<Candidate> find(TrackQuery q) throws Exception {
        String key = Match.mainArtist(q.artist()) + " " + Match.cleanTitle(q.title());
        JsonElement search = Http.json(BASE + "/search/get?type=1&offset=0&limit=8&s=" + Http.enc(key), UA, REF);
        if (search == null || !search.isJsonObject()) return List.of();
        JsonObject result = search.getAsJsonObject().getAsJsonObject("result");
        if (result == null || !result.has("songs")) return List.of();
        List<Candidate> out = new ArrayList<>();
        // Only accepted hits count toward the two lyric requests.
        int tried = 0;
        for (JsonElement el : result.getAsJsonArray("songs")) {
            if (tried >= 2) break;
            JsonObject s = el.getAsJsonObject();
            if (!s.has("id") || !s.has("name")) continue;
            String name = s.get("name").getAsString();
            StringBuilder art = new StringBuilder();
            JsonArray artists = s.has("artists") ? s.getAsJsonArray("artists") : null;
            if (artists != null) for (JsonElement a : artists) {
                if (art.length() > 0) art.append(", ");
                art.append(a.getAsJsonObject().get("name").getAsString());
            }
            // The search gives the duration in milliseconds.
            long dur = s.has("duration") ? s.get("duration").getAsLong() : 0;
            if (!Match.acceptable(q, name, art.toString(), dur)) continue;
            tried++;
            JsonElement lyr = Http.json(BASE + "/song/lyric?lv=1&kv=1&tv=-1&id=" + s.get("id").getAsLong(), UA, REF);
            if (lyr == null || !lyr.isJsonObject()) continue;
            JsonObject l = lyr.getAsJsonObject();
            double score = Match.score(q, name, art.toString(), dur);
            if (l.has("nolyric") && l.get("nolyric").getAsBoolean()) {
                out.add(new Candidate(label(), name, art.toString(), dur, null, null, true, score));
                break;
            }
            JsonObject lrc = l.getAsJsonObject("lrc");
            if (lrc == null || !lrc.has("lyric") || lrc.get("lyric").isJsonNull()) continue;
            Candidate c = new Candidate(label(), name, art.toString(), dur, lrc.get("lyric").getAsString(), null, false, score);
            if (c.hasSynced()) { out.add(c); break; }
        }
        return out;
    }
}
