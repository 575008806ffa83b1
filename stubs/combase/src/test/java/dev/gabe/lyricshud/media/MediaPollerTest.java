/*
 * Runs the mod's MediaPoller, and through it WindowsMediaSession, against the Windows media
 * session stand-in, with what is playing described in the media file LYRICSHUD_MEDIA names.
 */
package dev.gabe.lyricshud.media;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class MediaPollerTest {
    private static final Path MEDIA = Path.of(System.getenv("LYRICSHUD_MEDIA"));
    private static final String SONG = "title=Première ♪\nartist=Ada\nalbum=Engines\ndurationMs=200000\n";

    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final MediaPoller poller = new MediaPoller((track, thumbnail) -> events.add(new Object[]{track, thumbnail}));

    @BeforeEach
    void clean() throws Exception {
        Files.createDirectories(MEDIA.getParent());
        Files.deleteIfExists(MEDIA);
    }

    @AfterEach
    void stop() { poller.stop(); }

    /** Writes the media file, last modified ageMs ago. */
    private static void describe(String lines, long ageMs) throws Exception {
        Files.writeString(MEDIA, lines);
        Files.setLastModifiedTime(MEDIA, FileTime.fromMillis(System.currentTimeMillis() - ageMs));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    @Test
    void trackChangeFiresTheTrackThenItsThumbnail() throws Exception {
        byte[] cover = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        Files.write(MEDIA.resolveSibling("cover.png"), cover);
        describe(SONG + "status=4\nthumbnail=cover.png\n", 0);
        poller.start();

        Object[] track = events.poll(5, TimeUnit.SECONDS);
        assertEquals("Première ♪", ((NowPlaying) track[0]).title());
        assertEquals("Ada", ((NowPlaying) track[0]).artist());
        assertNull(track[1]);
        Object[] thumbnail = events.poll(5, TimeUnit.SECONDS);
        assertEquals(((NowPlaying) track[0]).trackKey(), ((NowPlaying) thumbnail[0]).trackKey());
        assertArrayEquals(cover, (byte[]) thumbnail[1]);

        describe("title=Next\nartist=Ada\nstatus=4\n", 0);
        Object[] next = events.poll(5, TimeUnit.SECONDS);
        assertEquals("Next", ((NowPlaying) next[0]).title());
        assertNull(next[1]);
    }

    @Test
    void pausingStopsThePosition() throws Exception {
        describe(SONG + "positionMs=30000\nstatus=5\n", 10_000);
        poller.start();
        await(() -> poller.current() != null);
        assertFalse(poller.current().playing());
        assertEquals(30_000, poller.current().positionNow());

        describe(SONG + "positionMs=30000\nstatus=4\n", 10_000);
        await(() -> poller.current().playing());
        assertTrue(poller.current().positionNow() >= 40_000);
    }

    @Test
    void seekMovesThePositionAndWritesTheFile() throws Exception {
        describe(SONG + "positionMs=30000\nstatus=5\n", 10_000);
        poller.start();
        await(() -> poller.current() != null);

        CompletableFuture<Boolean> seek = new CompletableFuture<>();
        poller.submit(session -> seek.complete(session.tryChangePlaybackPosition(90_000)));
        assertTrue(seek.get(5, TimeUnit.SECONDS));
        await(() -> poller.current().positionNow() == 90_000);
        assertTrue(Files.readAllLines(MEDIA).contains("positionMs=90000"));
        assertTrue(Files.readAllLines(MEDIA).contains("title=Première ♪"));
    }

    @Test
    void noFileMeansNothingPlaying() throws Exception {
        describe(SONG + "status=4\n", 0);
        poller.start();
        await(() -> poller.current() != null);

        Files.delete(MEDIA);
        await(() -> poller.current() == null);
    }
}
