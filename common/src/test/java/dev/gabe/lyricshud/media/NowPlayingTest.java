/*
 * Tests NowPlaying's position clock and which fields the track keys depend on.
 */
package dev.gabe.lyricshud.media;

import static org.junit.jupiter.api.Assertions.*;

import dev.gabe.lyricshud.lyrics.TrackQuery;

import org.junit.jupiter.api.Test;

class NowPlayingTest {
    @Test
    void positionMovesOnlyWhilePlayingAndStaysInTheTrack() {
        // Position 10 s was stamped two seconds ago, so a playing track reads about 12 s and a
        // paused one stays at 10 s.
        long twoSecondsAgo = System.nanoTime() - 2_000_000_000L;
        long p = new NowPlaying("t", "a", "", 60_000, 10_000, twoSecondsAgo, true, "").positionNow();
        assertTrue(p >= 12_000 && p < 13_000, String.valueOf(p));
        assertEquals(10_000, new NowPlaying("t", "a", "", 60_000, 10_000, twoSecondsAgo, false, "").positionNow());
        // An 11 s duration holds the 12 s estimate at the end; duration 0 leaves it uncapped.
        assertEquals(11_000, new NowPlaying("t", "a", "", 11_000, 10_000, twoSecondsAgo, true, "").positionNow());
        assertTrue(new NowPlaying("t", "a", "", 0, 10_000, twoSecondsAgo, true, "").positionNow() >= 12_000, "no known end");
    }

    @Test
    void keysNameTheTrackNotTheMoment() {
        NowPlaying a = new NowPlaying("Song", "Band", "Album", 200_000, 1_000, 1, true, "app");
        NowPlaying b = new NowPlaying("Song", "Band", "Album", 200_000, 90_000, 99, false, "other");
        assertEquals(a.trackKey(), b.trackKey());
        assertNotEquals(a.trackKey(), new NowPlaying("Song 2", "Band", "Album", 200_000, 0, 0, true, "").trackKey());
        // Lengths enter the key as rounded seconds, so 200_400 and 199_600 both give 200; text is
        // lower-cased, and a null album matches an empty one.
        assertEquals("band|song|album|200", new TrackQuery("Song", "Band", "Album", 200_400).key());
        assertEquals(new TrackQuery("Song", "Band", null, 199_600).key(), new TrackQuery("SONG", "band", "", 200_000).key());
    }
}
