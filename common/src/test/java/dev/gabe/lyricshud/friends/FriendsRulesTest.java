/*
 * Exercises the friends helpers as plain functions: clock skew estimation against a fake clock,
 * jam link normalizing, choosing a listen service and building its link, relay URL and backoff
 * math, and the questions a FriendsSnapshot answers. The skew test moves time through an
 * AtomicLong, so each sample lands at a chosen local instant.
 */
package dev.gabe.lyricshud.friends;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class FriendsRulesTest {
    @Test
    void skewFollowsTheEarliestDelta() {
        AtomicLong now = new AtomicLong(1_000);
        SkewEstimator s = new SkewEstimator(now::get);
        assertEquals(5, s.toLocal(5), "identity before any sample");
        // At local 1000 a remote stamp of 700 gives a delta, and so a skew, of 300.
        s.sample(700);
        assertEquals(300, s.skew());
        now.set(2_000);
        s.sample(1_750);
        assertEquals(250, s.skew(), "a smaller delta wins at once");
        now.set(3_000);
        // The delta 3000 - 2000 = 1000 is larger than the current 250 and comes only 1 s after the
        // last sample, so it is ignored.
        s.sample(2_000);
        assertEquals(250, s.skew(), "a larger one is ignored within a minute");
        now.set(70_000);
        s.sample(69_000);
        // The last sample was at 2000, 68 s earlier; the delta 1000 pulls the skew from 250 by
        // (1000 - 250) / 4, which truncates to 187, giving 437.
        assertEquals(437, s.skew(), "after a silent minute it moves a quarter of the way");
        s.reset();
        assertEquals(0, s.skew());
    }

    @Test
    void jamLinks() {
        assertEquals("https://open.spotify.com/socialsession/AbCdEf123456",
                JamLink.normalize("  https://OPEN.spotify.com/socialsession/AbCdEf123456/?si=x#y "));
        assertEquals("https://spotify.link/abc123", JamLink.normalize("https://spotify.link/abc123"));
        // Plain http, a host that only begins with the allowed name, and a percent-encoded id are
        // each rejected with null.
        assertNull(JamLink.normalize("http://spotify.link/abc123"));
        assertNull(JamLink.normalize("https://spotify.link.evil.com/abc123"));
        assertNull(JamLink.normalize("https://open.spotify.com/socialsession/Ab%43def12345"));
        assertFalse(JamLink.valid(null));
    }

    @Test
    void servicesAndLinks() {
        Protocol.Track withId = new Protocol.Track("Song (feat. X)", "Band", "", 0, "4uLU6hMCjMI75M1A2tKUQC");
        Protocol.Track noId = withId.withSpotifyId(null);
        assertEquals(ListenService.SPOTIFY, ListenService.resolve(ListenService.AUTO, "Spotify.exe"));
        // A null preference acts like AUTO and picks by app id; an explicit choice wins over the
        // app, and a blank app id gives null.
        assertEquals(ListenService.YOUTUBE_MUSIC, ListenService.resolve(null, "MSEdge"));
        assertEquals(ListenService.APPLE_MUSIC, ListenService.resolve(ListenService.APPLE_MUSIC, "Spotify.exe"));
        assertNull(ListenService.resolve(ListenService.AUTO, " "));
        assertEquals(URI.create("spotify:track:4uLU6hMCjMI75M1A2tKUQC"), ListenService.SPOTIFY.uri(withId));
        // Without an id, Spotify falls back to a search of artist then title with "(feat. X)"
        // dropped; YouTube Music searches even when an id is present.
        assertEquals(URI.create("spotify:search:Band%20Song"), ListenService.SPOTIFY.uri(noId));
        assertEquals(URI.create("https://music.youtube.com/search?q=Band+Song"), ListenService.YOUTUBE_MUSIC.uri(withId));
        assertTrue(ListenService.SPOTIFY.openedHint(withId).startsWith("Opened in Spotify"));
        assertTrue(ListenService.SPOTIFY.openedHint(noId).startsWith("Opened Spotify search"));
    }

    @Test
    void relayUrlsAndBackoff() {
        assertEquals("wss://relay.example", RelayClient.wsUrl("https://relay.example//"));
        assertEquals("ws://127.0.0.1:9", RelayClient.wsUrl("http://127.0.0.1:9"));
        assertEquals("wss://relay.example", RelayClient.wsUrl("relay.example"));
        assertEquals("ws://127.0.0.1:9", RelayClient.wsUrl("ws://127.0.0.1:9"));
        assertEquals("http://127.0.0.1:9", RelayClient.httpUrl("ws://127.0.0.1:9"));
        assertEquals(2_000, RelayClient.backoff(0));
        // Backoff doubles from 2000 ms per attempt, so attempt 3 gives 16000; attempt 5 would give
        // 64000 and is capped at 60000, and Integer.MAX_VALUE must reach the cap without
        // overflowing.
        assertEquals(16_000, RelayClient.backoff(3));
        assertEquals(60_000, RelayClient.backoff(5));
        assertEquals(60_000, RelayClient.backoff(Integer.MAX_VALUE));
        // With a zero random part, jitter returns half the delay, and the half of 100 is raised to
        // 500.
        assertEquals(1_000, RelayClient.jitter(2_000, 0));
        assertEquals(500, RelayClient.jitter(100, 0));
    }

    @Test
    void snapshotQuestions() {
        UUID me = UUID.randomUUID(), ann = UUID.randomUUID();
        Protocol.Player a = new Protocol.Player(ann.toString(), "Ann", null, 0, false, 0, null, me.toString().toUpperCase());
        FriendsSnapshot s = new FriendsSnapshot(FriendsSnapshot.Status.CONNECTED, "", "Server", new Protocol.By(me.toString(), "Me"),
                List.of(a), Map.of(ann.toString(), a), List.of(), 0, 1);
        assertSame(a, s.player(ann));
        assertTrue(s.isYou(me));
        // Ann's following field holds our UUID in upper case yet still counts, so the match
        // ignores case; an empty id counts no one.
        assertEquals(1, s.followersOf(me.toString()));
        assertEquals(0, s.followersOf(""));
        assertEquals("Connected \u00b7 Server \u00b7 1 other player with Lyrics HUD", s.statusLine(0));
        FriendsSnapshot retry = new FriendsSnapshot(FriendsSnapshot.Status.RETRYING, "down", "", s.you(), List.of(), Map.of(), List.of(), 1_500, 2);
        // 1500 ms left shows rounded up as 2 s; at 3500 the wait is over and shows 0 s, not a
        // negative count.
        assertEquals("Relay unreachable (down) \u00b7 retrying in 2 s", retry.statusLine(0));
        assertEquals("Relay unreachable (down) \u00b7 retrying in 0 s", retry.statusLine(3_500));
        assertFalse(retry.isYou(me), "only while connected");
    }
}
