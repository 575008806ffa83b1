/*
 * Finds synced lyrics for a track query by searching QQ Music with the main artist and cleaned
 * title, checking each search hit with Match.acceptable, and fetching lyrics for at most two
 * accepted hits. Fetched lyric text is entity-decoded by unescape and wrapped in a Candidate
 * scored by Match.score. The first candidate that reports synced lyrics is returned alone. A
 * response that is not a JSON object, or that has no data/song section, gives an empty list.
 */
package dev.gabe.lyricshud.lyrics.providers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.gabe.lyricshud.lyrics.Candidate;
import dev.gabe.lyricshud.lyrics.Http;
import dev.gabe.lyricshud.lyrics.LyricsProvider;
import dev.gabe.lyricshud.lyrics.Match;
import dev.gabe.lyricshud.lyrics.TrackQuery;

import java.util.ArrayList;
import java.util.List;

/** QQ Music lyrics provider. */
public final class QQMusicProvider implements LyricsProvider {
    /**
     * Passed as the third argument of both Http.json calls, for the search request and the lyric
     * request alike.
     */
    private static final String REF = "https://y.qq.com/";

    @Override public String id() { return "qqmusic"; }
    @Override public String label() { return "QQ Music"; }

    @Override
    public List<Candidate> find(TrackQuery q) throws Exception {
        // Match's reductions of artist and title are joined by one space, then Http.enc encodes
        // the result for the w parameter; n=8 asks for up to eight hits.
        String key = Match.mainArtist(q.artist()) + " " + Match.cleanTitle(q.title());
        JsonElement search = Http.json(
                "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?format=json&p=1&n=8&w="
                + Http.enc(key),
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Safari/537.36",
                REF);
        if (search == null || !search.isJsonObject()) return List.of();
        JsonObject data = search.getAsJsonObject().getAsJsonObject("data");
        if (data == null || !data.has("song")) return List.of();
        List<Candidate> out = new ArrayList<>();
        // Counts only hits that passed Match.acceptable, so incomplete or rejected entries never
        // use up one of the two lyric fetches.
        int tried = 0;
        for (JsonElement el : data.getAsJsonObject("song").getAsJsonArray("list")) {
            if (tried >= 2) break;
            JsonObject s = el.getAsJsonObject();
            // An entry lacking either songname or songmid is skipped before it is counted.
            String name = s.has("songname") ? s.get("songname").getAsString() : null;
            String mid = s.has("songmid") ? s.get("songmid").getAsString() : null;
            if (name == null || mid == null) continue;
            StringBuilder art = new StringBuilder();
            // All singer names are joined with ", "; two singers "X" and "Y" give "X, Y", and a
            // missing singer array gives "".
            if (s.has("singer")) for (JsonElement si : s.getAsJsonArray("singer")) {
                if (art.length() > 0) art.append(", ");
                art.append(si.getAsJsonObject().get("name").getAsString());
            }
            // The interval is multiplied by 1000 into the duration passed to Match and Candidate,
            // so 215 becomes 215000; a missing interval gives 0.
            long dur = s.has("interval") ? s.get("interval").getAsLong() * 1000L : 0;
            if (!Match.acceptable(q, name, art.toString(), dur)) continue;
            tried++;
            JsonElement lyr = Http.json(
                    "https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?format=json&nobase64=1&g_tk=5381&songmid="
                    + Http.enc(mid),
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Safari/537.36",
                    REF);
            // A reply without a lyric field is skipped, but it still counts as one of the two
            // tries.
            if (lyr == null || !lyr.isJsonObject() || !lyr.getAsJsonObject().has("lyric")) continue;
            String raw = unescape(lyr.getAsJsonObject().get("lyric").getAsString());
            Candidate c = new Candidate(label(), name, art.toString(), dur, raw, null, false,
                    Match.score(q, name, art.toString(), dur));
            // Candidates without synced lyrics are dropped, so the returned list never holds more
            // than one element.
            if (c.hasSynced()) { out.add(c); break; }
        }
        return out;
    }

    /** Decodes XML entities in a single pass, so "&amp;quot;" becomes "&quot;"
     *  rather than a raw quote character. */
    static String unescape(String s) {
        // With no '&' at all, the same string is returned without copying.
        if (s.indexOf('&') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // An entity is recognised only when a ';' follows within eight characters of the '&';
            // "&amp;" has semi - i = 4 and qualifies.
            int semi = ch == '&' ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 8) {
                String ent = s.substring(i + 1, semi);
                String rep = switch (ent) {
                    case "amp" -> "&"; case "lt" -> "<"; case "gt" -> ">";
                    case "quot" -> "\""; case "apos" -> "'"; case "nbsp" -> " ";
                    default -> {
                        try {
                            // Hex and decimal character references become their code point, which
                            // may take two chars; digits that fail to parse, or name no code point,
                            // fall through to null.
                            if (ent.startsWith("#x")) yield Character.toString(Integer.parseInt(ent.substring(2), 16));
                            if (ent.startsWith("#")) yield Character.toString(Integer.parseInt(ent.substring(1)));
                        } catch (IllegalArgumentException ignored) {}
                        yield null;
                    }
                };
                // On a match, i jumps to the ';' and the loop's i++ moves past it; an unknown name
                // such as "&foo;" leaves rep null, so the '&' is copied and scanning resumes right
                // after it.
                if (rep != null) { sb.append(rep); i = semi; continue; }
            }
            sb.append(ch);
        }
        return sb.toString();
    }
}
