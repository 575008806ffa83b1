/*
 * Runs LyricsService against Fake providers whose call counters show whether a lookup reached a
 * provider or was answered from the cache folder. Lookup tests build the service from a cache
 * folder, a predicate on provider ids that decides which ones are asked, and an ordered provider
 * list. select is also called statically on a query and a candidate list. Each test gets its own
 * JUnit temporary folder, so caches never carry over between tests, but services built on one
 * folder share its files.
 */
package dev.gabe.lyricshud.lyrics;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LyricsServiceTest {
    /**
     * Three synced lines at 1, 5 and 9 seconds; the rescale test relies on these times.
     */
    static final String LRC = "[00:01.00]one\n[00:05.00]two\n[00:09.00]three\n";
    static final TrackQuery Q = new TrackQuery("Song", "Band", "Album", 200_000);

    /** A provider answering from a function and counting its calls. */
    static final class Fake implements LyricsProvider {
        final String id;
        final Function<TrackQuery, List<Candidate>> answer;
        /**
         * Atomic because lookupAsync may run providers off the test thread while the test reads
         * the count.
         */
        final AtomicInteger calls = new AtomicInteger();
        Fake(String id, Function<TrackQuery, List<Candidate>> answer) { this.id = id; this.answer = answer; }
        @Override public String id() { return id; }
        @Override public String label() { return id; }
        @Override public List<Candidate> find(TrackQuery q) {
            calls.incrementAndGet();
            return answer.apply(q);
        }
    }

    /**
     * Builds a synced, non-instrumental candidate matching Q's title, artist and length, with only
     * the source and score varying.
     */
    static Candidate synced(String source, double score) {
        return new Candidate(source, "Song", "Band", 200_000, LRC, null, false, score);
    }

    @Test
    void lookupFindsCachesAndInvalidates(@TempDir Path dir) {
        Fake p = new Fake("a", q -> List.of(synced("a", 0.9)));
        LyricsService s = new LyricsService(dir, id -> true, List.of(p));
        Lyrics l = s.lookup(Q);
        assertEquals(List.of("one", "two", "three"), l.lines.stream().map(LyricLine::text).toList());
        assertTrue(l.synced);
        // A second service on the same folder reads the cache file and asks nobody.
        Fake p2 = new Fake("a", q -> List.of());
        Lyrics cached = new LyricsService(dir, id -> true, List.of(p2)).lookup(Q);
        assertEquals(0, p2.calls.get());
        assertEquals(l.lines, cached.lines);
        assertEquals("a", cached.source);
        // Dropping the entry makes the next lookup ask p again, so p has been called twice: once
        // before caching and once after invalidate.
        s.invalidate(Q);
        s.lookup(Q);
        assertEquals(2, p.calls.get());
    }

    @Test
    void missIsCachedOnlyWhenEveryProviderAnswered(@TempDir Path dir) {
        Fake empty = new Fake("a", q -> List.of());
        Fake broken = new Fake("b", q -> { throw new IllegalStateException("down"); });
        LyricsService s = new LyricsService(dir, id -> true, List.of(empty, broken));
        // Provider a answers with nothing and b throws, so the lookup misses without every
        // provider having answered.
        assertNull(s.lookup(Q));
        assertNull(s.lookup(Q));
        assertEquals(2, broken.calls.get(), "an incomplete miss is not cached");
        // A throwing provider's outcome is recorded as error: followed by the exception's simple
        // class name.
        assertEquals("error: IllegalStateException", s.lastOutcome.get("b"));

        // Same folder, but only the empty provider: the first lookup asks it a third time, and the
        // second is served by the cached miss.
        LyricsService complete = new LyricsService(dir, id -> true, List.of(empty));
        assertNull(complete.lookup(Q));
        assertNull(complete.lookup(Q));
        assertEquals(3, empty.calls.get(), "a complete miss is cached");
    }

    @Test
    void providersHangingPastTheirDeadlineDoNotHoldUpTheNextLookup(@TempDir Path dir) throws Exception {
        // Never counted down, so each hanging provider blocks until its thread is interrupted.
        CountDownLatch never = new CountDownLatch(1);
        List<Fake> hanging = new ArrayList<>();
        for (int i = 0; i < 4; i++) hanging.add(new Fake("hang" + i, q -> {
            try { never.await(); } catch (InterruptedException ignored) {}
            return List.of();
        }));
        Fake found = new Fake("found", q -> List.of(synced("found", 0.9)));
        List<LyricsProvider> all = new ArrayList<>(hanging);
        all.add(found);
        LyricsService s = new LyricsService(dir, id -> true, all);
        // The loop below waits until every provider, hanging ones included, has been called for
        // the first lookup.
        CompletableFuture<Lyrics> first = s.lookupAsync(Q);
        while (found.calls.get() < 1 || hanging.stream().anyMatch(h -> h.calls.get() < 1)) Thread.sleep(10);
        // The first lookup's providers still hang while the next track's lookup asks them all.
        CompletableFuture<Lyrics> next = s.lookupAsync(new TrackQuery("Song", "Band", "Live", 200_000));
        // The album Live changes TrackQuery.key, so this lookup cannot reuse the first one's
        // result; the 30-second limit turns a stall behind the hanging providers into a failure.
        assertEquals("found", next.get(30, TimeUnit.SECONDS).source);
        // The first lookup also finishes with found's lyrics, though four of its providers never
        // return.
        assertEquals("found", first.get().source);
    }

    @Test
    void disabledProvidersAreNotAsked(@TempDir Path dir) {
        Fake off = new Fake("off", q -> List.of(synced("off", 1)));
        Fake on = new Fake("on", q -> List.of(synced("on", 0.7)));
        LyricsService s = new LyricsService(dir, id -> !id.equals("off"), List.of(off, on));
        // off would win with score 1 against 0.7, so this source shows it was never asked.
        assertEquals("on", s.lookup(Q).source);
        assertEquals(0, off.calls.get());
        assertFalse(s.lastOutcome.containsKey("off"));
    }

    @Test
    void selectionOrder() {
        Candidate instrLrclib = new Candidate("lrclib", "Song", "Band", 200_000, null, null, true, 0.8);
        Candidate instrOther = new Candidate("netease", "Song", "Band", 200_000, null, null, true, 0.9);
        Candidate plain = new Candidate("lyrics.ovh", "Song", "Band", 0, null, "a\nb", false, 0.8);
        // An lrclib instrumental at 0.85 (0.8 + its bonus) beats synced lyrics.
        assertTrue(LyricsService.select(Q, List.of(synced("x", 1), instrLrclib)).instrumental);
        // Any other instrumental loses to synced lyrics, but beats plain text.
        assertTrue(LyricsService.select(Q, List.of(synced("x", 0.5), instrOther)).synced);
        assertTrue(LyricsService.select(Q, List.of(plain, instrOther)).instrumental);
        // Plain text alone is spread over the track, unsynced.
        Lyrics p = LyricsService.select(Q, List.of(plain));
        assertFalse(p.synced);
        assertEquals(2, p.lines.size());
        // Equal scores keep the earlier (higher-priority) provider.
        assertEquals("first", LyricsService.select(Q, List.of(synced("first", 0.8), synced("second", 0.8))).source);
        assertNull(LyricsService.select(Q, List.of()));
    }

    @Test
    void syncedLinesAreRescaledToTheTrackLength() {
        Candidate shorter = new Candidate("x", "Song", "Band", 100_000, LRC, null, false, 1);
        Lyrics l = LyricsService.select(Q, List.of(shorter));
        // The candidate is 100 s long and the track 200 s, so times double: 1000, 5000 and 9000 ms
        // become 2000, 10000 and 18000.
        assertEquals(List.of(2_000L, 10_000L, 18_000L), l.lines.stream().map(LyricLine::timeMs).toList());
    }

    @Test
    void corruptCacheFileMeansANewLookup(@TempDir Path dir) throws Exception {
        Fake p = new Fake("a", q -> List.of(synced("a", 0.9)));
        LyricsService s = new LyricsService(dir, id -> true, List.of(p));
        s.lookup(Q);
        try (var files = Files.list(dir)) {
            // The entry keeps only a current time and loses its lyrics, so the next lookup must go
            // back to the provider.
            Files.writeString(files.findFirst().orElseThrow(), "{\"time\":" + System.currentTimeMillis() + "}");
        }
        assertNotNull(s.lookup(Q));
        assertEquals(2, p.calls.get());
    }

    @Test
    void pruneDeletesOldestOverTheCap(@TempDir Path dir) throws Exception {
        // Writes three .json files past the cap, each modified one millisecond after the previous
        // one, so 0.json is the oldest.
        for (int i = 0; i < LyricsService.CACHE_MAX_FILES + 3; i++) {
            Path f = Files.writeString(dir.resolve(i + ".json"), "{}");
            Files.setLastModifiedTime(f, java.nio.file.attribute.FileTime.fromMillis(1_000_000L + i));
        }
        Files.writeString(dir.resolve("keep.txt"), "x");
        LyricsService s = new LyricsService(dir, id -> true, List.of());
        s.pruneCache();
        // The three oldest, 0 to 2, go and 3.json stays, leaving exactly the cap of .json files;
        // keep.txt is not .json and survives.
        assertFalse(Files.exists(dir.resolve("0.json")));
        assertFalse(Files.exists(dir.resolve("2.json")));
        assertTrue(Files.exists(dir.resolve("3.json")));
        assertTrue(Files.exists(dir.resolve("keep.txt")));
    }
}
