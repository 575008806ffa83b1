/*
 * Drives ListenAlongLogic through whole follow sessions with explicit millisecond times, checking
 * the action each step returns and the phase it leaves. Times are passed in rather than read from
 * a clock, so grace periods, cooldowns and timeouts are hit exactly.
 */
package dev.gabe.lyricshud.friends;

import static org.junit.jupiter.api.Assertions.*;

import dev.gabe.lyricshud.friends.ListenAlongLogic.Ours;
import dev.gabe.lyricshud.friends.ListenAlongLogic.Phase;

import org.junit.jupiter.api.Test;

class ListenAlongLogicTest {
    static final Protocol.Track SONG = new Protocol.Track("Song (Remastered 2011)", "Band", "", 200_000, null);
    static final Protocol.Track OTHER = new Protocol.Track("Other", "Band", "", 200_000, null);

    /**
     * Builds Ann's card as user U1, at position pos as of time at, with both trailing fields null.
     */
    static Protocol.Player friend(Protocol.Track t, long pos, boolean playing, long at) {
        return new Protocol.Player("U1", "Ann", t, pos, playing, at, null, null);
    }

    @Test
    void aRunOpensSyncsFollowsAndStops() {
        ListenAlongLogic l = new ListenAlongLogic();
        assertEquals(ListenAlongLogic.NONE, l.step(0, friend(SONG, 0, true, 0), null), "idle ignores everything");
        l.start("U1", "Ann", 1_000);
        // The first step after start asks to open the friend's track and then waits for us to play
        // it.
        assertEquals(new ListenAlongLogic.Open(SONG), l.step(1_000, friend(SONG, 10_000, true, 1_000), null));
        assertEquals(Phase.WAITING_PLAY, l.phase());
        assertEquals(ListenAlongLogic.NONE, l.step(2_000, friend(SONG, 10_000, true, 1_000), new Ours("Song", "Band", false, 0)));
        // We press play on the same song, far from their position: one seek, then following.
        assertEquals(new ListenAlongLogic.Seek(14_000), l.step(5_000, friend(SONG, 10_000, true, 1_000), new Ours("song", "band", true, 500)));
        assertEquals(Phase.FOLLOWING, l.phase());
        assertEquals("U1", l.followedUuid());
        // Grace period, then drift correction at most once per cooldown.
        assertEquals(ListenAlongLogic.NONE, l.step(7_000, friend(SONG, 10_000, true, 1_000), new Ours("Song", "Band", true, 0)));
        assertEquals(new ListenAlongLogic.Seek(30_000), l.step(21_000, friend(SONG, 10_000, true, 1_000), new Ours("Song", "Band", true, 20_000)));
        // At 25000 we lag by 14 s, but the last seek was only 4 s earlier at 21000, so nothing is
        // sent.
        assertEquals(ListenAlongLogic.NONE, l.step(25_000, friend(SONG, 10_000, true, 1_000), new Ours("Song", "Band", true, 20_000)));
        // Both paused keeps following; us pausing alone ends it.
        assertEquals(ListenAlongLogic.NONE, l.step(26_000, friend(SONG, 10_000, false, 1_000), new Ours("Song", "Band", false, 10_000)));
        assertEquals(new ListenAlongLogic.Stop("you paused"), l.step(27_000, friend(SONG, 10_000, true, 1_000), new Ours("Song", "Band", false, 10_000)));
        assertEquals(Phase.IDLE, l.phase());
        assertNull(l.followedUuid());
        assertEquals("Ann", l.followedName());
    }

    @Test
    void endings() {
        ListenAlongLogic l = new ListenAlongLogic();
        l.start("U1", "Ann", 0);
        // A missing card means Ann left, and a card without a track means she stopped sharing.
        assertEquals(new ListenAlongLogic.Stop("Ann left"), l.step(1, null, null));
        l.start("U1", "Ann", 0);
        assertEquals(new ListenAlongLogic.Stop("Ann stopped sharing"), l.step(1, friend(null, 0, false, 0), null));
        l.start("U1", "Ann", 1_000);
        l.step(1_000, friend(SONG, 0, true, 0), null);
        assertEquals(ListenAlongLogic.NONE, l.step(61_000, friend(SONG, 0, true, 0), null));
        // Waiting for play, entered at 1000, lasts 60 s: 61000 still returns NONE, and 61001
        // stops.
        assertInstanceOf(ListenAlongLogic.Stop.class, l.step(61_001, friend(SONG, 0, true, 0), null));
        // In sync already: following without a seek; they change songs: open the new one.
        l.start("U1", "Ann", 0);
        // Ann at 5000 and us at 6000 count as in sync, so following begins with no seek.
        assertEquals(ListenAlongLogic.NONE, l.step(0, friend(SONG, 5_000, true, 0), new Ours("Song", "Band", true, 6_000)));
        // A new song from Ann opens it rather than stopping, and the phase drops back to waiting.
        assertEquals(new ListenAlongLogic.Open(OTHER), l.step(10_000, friend(OTHER, 0, true, 10_000), new Ours("Song", "Band", true, 16_000)));
        assertEquals(Phase.WAITING_PLAY, l.phase());
        l.start("U1", "Ann", 0);
        l.step(0, friend(SONG, 0, true, 0), new Ours("Song", "Band", true, 0));
        assertEquals(new ListenAlongLogic.Stop("you changed the song"), l.step(5_000, friend(SONG, 0, true, 0), new Ours("Other", "Band", true, 0)));
    }

    @Test
    void sameSongIsFuzzy() {
        assertTrue(ListenAlongLogic.sameSong(SONG, new Ours("Song", "", true, 0)));
        // sameSong tolerates an empty artist, a " - Live" suffix and a "feat." guest, but not
        // another artist or a longer title that merely contains "Song".
        assertTrue(ListenAlongLogic.sameSong(SONG, new Ours("Song - Live", "Band feat. Guest", true, 0)));
        assertFalse(ListenAlongLogic.sameSong(SONG, new Ours("Song", "Somebody Else", true, 0)));
        assertFalse(ListenAlongLogic.sameSong(SONG, new Ours("Long Song Name", "Band", true, 0)));
        assertFalse(ListenAlongLogic.sameSong(null, new Ours("Song", "Band", true, 0)));
    }
}
