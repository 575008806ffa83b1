/*
 * Checks Match's static helpers: cleaning of titles and artist lists, title and artist similarity,
 * and the acceptance and score rules that judge a found recording against a TrackQuery.
 */
package dev.gabe.lyricshud.lyrics;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MatchTest {
    static final TrackQuery Q = new TrackQuery("Song", "Band", "", 200_000);

    @Test
    void cleaningDropsDecorationsOnly() {
        assertEquals("Song", Match.cleanTitle("Song (feat. Guest) [Official Video]"));
        assertEquals("Song", Match.cleanTitle("Song - Remastered 2011"));
        assertEquals("Song", Match.cleanTitle("Song feat. Guest"));
        assertEquals("Song (Remix)", Match.cleanTitle("Song (Remix)"));
        assertEquals("Rock - Paper", Match.cleanTitle("Rock - Paper"));
        assertEquals("Band", Match.mainArtist("Band feat. Guest"));
        assertEquals("Band", Match.mainArtist("Band, Other & Third"));
        assertEquals("周杰伦", Match.mainArtist("周杰伦、蔡依林"));
        assertEquals("", Match.mainArtist(null));
    }

    @Test
    void similarity() {
        assertEquals(1.0, Match.titleSim("Café (Live)", "cafe"));
        assertEquals(1.0, Match.artistSim("Band", "Guest, Band"));
        assertTrue(Match.titleSim("Song", "Songs") >= 0.8);
        assertTrue(Match.titleSim("Song", "Another Tune") < 0.5);
        assertEquals(0.0, Match.titleSim("", "Song"));
    }

    @Test
    void acceptanceAndScore() {
        // Against the 200 s query, a candidate 19 s longer still passes and one 21 s longer is
        // taken for another recording; a length of 0 passes too.
        assertTrue(Match.acceptable(Q, "Song", "Band", 0));
        assertTrue(Match.acceptable(Q, "Song", "Band", 219_000));
        assertFalse(Match.acceptable(Q, "Song", "Band", 221_000), "another recording");
        assertFalse(Match.acceptable(Q, "Another Tune", "Band", 200_000));
        assertFalse(Match.acceptable(Q, "Song", "Stranger", 200_000));
        // A query without an artist accepts any candidate artist.
        assertTrue(Match.acceptable(new TrackQuery("Song", "", "", 0), "Song", "Anyone", 0));
        assertEquals(1.0, Match.score(Q, "Song", "Band", 200_000), 1e-9);
        // Length 0 scores 0.9, below the 1.0 of an exact match, and the score falls as the length
        // gap grows.
        assertEquals(0.9, Match.score(Q, "Song", "Band", 0), 1e-9);
        assertTrue(Match.score(Q, "Song", "Band", 207_000) < Match.score(Q, "Song", "Band", 201_000));
    }
}
