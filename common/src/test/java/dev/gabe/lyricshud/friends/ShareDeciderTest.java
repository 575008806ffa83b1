/*
 * Feeds ShareDecider a timeline of playback states and checks which of them are sent to the relay.
 */
package dev.gabe.lyricshud.friends;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ShareDeciderTest {
    static final Protocol.Track A = new Protocol.Track("A", "Band", "", 200_000, null);
    static final Protocol.Track B = new Protocol.Track("B", "Band", "", 200_000, null);

    @Test
    void sendsChangesSeeksAndHeartbeatsOnly() {
        ShareDecider d = new ShareDecider();
        assertTrue(d.shouldSend(10_000, A, 5_000, true, "x"), "the first update always goes out");
        // Only 300 ms after the first send, even a new track is held back.
        assertFalse(d.shouldSend(10_300, B, 5_300, true, "x"), "nothing inside the minimum gap");
        assertTrue(d.shouldSend(10_700, B, 0, true, "x"), "a new track");
        assertFalse(d.shouldSend(12_700, B, 2_000, true, "x"), "steady playback");
        // The last send was at 10700 from position 0, so at 13700 playback should be near 3000;
        // 9000 is 6 s off.
        assertTrue(d.shouldSend(13_700, B, 9_000, true, "x"), "a seek beyond 2 s of where it should be");
        assertTrue(d.shouldSend(14_700, B, 10_000, false, "x"), "a pause");
        assertFalse(d.shouldSend(60_000, B, 10_000, false, "x"), "no heartbeat while paused");
        assertTrue(d.shouldSend(61_000, B, 10_000, false, "y"), "a new jam or follow");
        assertTrue(d.shouldSend(62_000, B, 10_000, true, "y"));
        // 30 s after the last send at 62000, a steady position still goes out.
        assertTrue(d.shouldSend(92_000, B, 40_000, true, "y"), "the heartbeat");
        assertTrue(d.shouldSend(93_000, null, 0, false, "y"), "stopping sharing");
        assertFalse(d.shouldSend(200_000, null, 0, false, "y"), "no heartbeat without a track");
        d.reset();
        assertTrue(d.shouldSend(200_100, null, 0, false, "y"), "after a reset the next update goes out");
    }
}
