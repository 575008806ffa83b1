/*
 * The lyric providers, each through the mod's own HTTP client against the web stand-in's sites.
 */
package dev.gabe.lyricshud.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.lyrics.Candidate;
import dev.gabe.lyricshud.lyrics.LyricsProvider;
import dev.gabe.lyricshud.lyrics.LyricsService;
import dev.gabe.lyricshud.lyrics.TrackQuery;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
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
}
