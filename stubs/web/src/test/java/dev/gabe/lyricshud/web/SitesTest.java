/*
 * The lyric providers, the lyrics lookup and the iTunes cover requests, each through the mod's own
 * HTTP client against the web stand-in's sites.
 */
package dev.gabe.lyricshud.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dev.gabe.lyricshud.lyrics.Candidate;
import dev.gabe.lyricshud.lyrics.Http;
import dev.gabe.lyricshud.lyrics.Lyrics;
import dev.gabe.lyricshud.lyrics.LyricsProvider;
import dev.gabe.lyricshud.lyrics.LyricsService;
import dev.gabe.lyricshud.lyrics.TrackQuery;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class SitesTest {
    private static final TrackQuery LANTERNS = new TrackQuery("Paper Lanterns", "The Glass Orchard", "Night Market", 192_400);
    /** Same artist, a title the catalogue lacks. */
    private static final TrackQuery MISSING = new TrackQuery("Paper Boats", "The Glass Orchard", null, 192_400);

    @BeforeAll
    static void start() throws Exception {
        TestWeb.get();
    }

    static List<LyricsProvider> providers() {
        return LyricsService.ALL;
    }

    @ParameterizedTest
    @MethodSource("providers")
    void eachProviderFindsACatalogueSongAndNotAMissingOne(LyricsProvider p) throws Exception {
        List<Candidate> found = p.find(LANTERNS);
        assertFalse(found.isEmpty(), p.id());
        Candidate c = found.getFirst();
        assertTrue((c.hasSynced() ? c.syncedLrc() : c.plain()).contains("We hung our wishes on a crooked string"), p.id());
        assertEquals(List.of(), p.find(MISSING), p.id());
    }

    @Test
    void lookupGivesSyncedPlainOrInstrumentalAsTheCatalogueHoldsThem() {
        LyricsService service = new LyricsService(null, id -> true);
        Lyrics synced = service.lookup(new TrackQuery("Copper Skyline (Remastered)", "Mira Vale feat. Somebody", "", 178_000));
        assertTrue(synced.synced);
        assertEquals(9_500, synced.lines.getFirst().timeMs());
        Lyrics plain = service.lookup(new TrackQuery("Letters I Never Sent", "Juniper Hale", "Postmarks", 221_000));
        assertFalse(plain.synced);
        assertEquals("I kept them in a shoebox by the door", plain.lines.getFirst().text());
        assertTrue(service.lookup(new TrackQuery("Northern Drift", "Aurora Fieldwork", null, 246_000)).instrumental);
    }

    @Test
    void itunesFallbackFetchesAndDecodesTheLargeCover() throws Exception {
        JsonObject hit = Http.json("https://itunes.apple.com/search?entity=song&limit=5&term=" + Http.enc("Harbour Lights Slow Tide Radio"),
                null, null).getAsJsonObject().getAsJsonArray("results").get(0).getAsJsonObject();
        byte[] bytes = Http.bytes(hit.get("artworkUrl100").getAsString().replace("100x100bb", "600x600bb"));
        BufferedImage cover = ImageIO.read(new ByteArrayInputStream(bytes));
        assertEquals(600, cover.getWidth());
        assertEquals(600, cover.getHeight());
    }
}
