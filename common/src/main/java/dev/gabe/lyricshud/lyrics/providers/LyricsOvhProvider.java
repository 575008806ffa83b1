/*
 * Fetches plain lyrics with one request keyed on the main artist and the cleaned title. It returns
 * at most one Candidate, with no synced lyrics, zero duration and a fixed score of 0.8. Any other
 * response shape yields an empty list.
 */
package dev.gabe.lyricshud.lyrics.providers;

import com.google.gson.JsonElement;

import dev.gabe.lyricshud.lyrics.Candidate;
import dev.gabe.lyricshud.lyrics.Http;
import dev.gabe.lyricshud.lyrics.LyricsProvider;
import dev.gabe.lyricshud.lyrics.Match;
import dev.gabe.lyricshud.lyrics.TrackQuery;

import java.util.List;

/** Plain-lyrics source backed by the lyrics.ovh API; needs no key. */
public final class LyricsOvhProvider implements LyricsProvider {
    @Override public String id() { return "lyricsovh"; }
    @Override public String label() { return "lyrics.ovh"; }

    @Override
    public List<Candidate> find(TrackQuery q) throws Exception {
        String artist = Match.mainArtist(q.artist());
        String title = Match.cleanTitle(q.title());
        // artist and title are path segments, so spaces are encoded as %20
        JsonElement e = Http.json("https://api.lyrics.ovh/v1/"
                + Http.enc(artist).replace("+", "%20") + "/"
                + Http.enc(title).replace("+", "%20"),
                "LyricsHUD/1.1.0 (Minecraft Fabric client mod by jdoe)", null);
        if (e == null || !e.isJsonObject() || !e.getAsJsonObject().has("lyrics")) return List.of();
        String text = e.getAsJsonObject().get("lyrics").getAsString();
        // drop a leading "Paroles de la chanson …" header line
        if (text.startsWith("Paroles de la chanson")) {
            int nl = text.indexOf('\n');
            // With no newline (nl is -1) the header line is kept as it is, because nothing follows
            // it.
            text = nl > 0 ? text.substring(nl + 1) : text;
        }
        if (text.isBlank()) return List.of();
        // Title and artist come from the query, not from the response, which carries only the
        // text.
        return List.of(new Candidate(label(), title, artist, 0, null, text, false, 0.8));
    }
}
