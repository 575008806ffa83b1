/*
 * Resolves a track query to a lyric sheet: lookup first checks a per-track JSON cache file;
 * otherwise gather fans the query out to every enabled provider on a shared daemon pool, select
 * ranks the candidates, and the result or a miss is written back. lastOutcome records each
 * provider's result for status display and is cleared at the start of every gather. Cache files
 * are named by a hash of the query key and bounded by pruneCache, which runs once at construction
 * when a cache directory is given and after every hundredth write.
 */
package dev.gabe.lyricshud.lyrics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.gabe.lyricshud.lyrics.providers.KugouProvider;
import dev.gabe.lyricshud.lyrics.providers.LrclibProvider;
import dev.gabe.lyricshud.lyrics.providers.LyricsOvhProvider;
import dev.gabe.lyricshud.lyrics.providers.NetEaseProvider;
import dev.gabe.lyricshud.lyrics.providers.QQMusicProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates the lyric providers: query them all in parallel, score their
 * candidates against the "now playing" metadata, and return the best valid sheet.
 * Results, including "not found", are cached on disk.
 */
public final class LyricsService {

    private static final Logger LOG = LoggerFactory.getLogger("lyricshud");
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Misses expire after 12 hours and hits after 30 days; expired entries are treated as absent
     * and refetched.
     */
    private static final long MISS_TTL_MS = 12L * 60 * 60 * 1000;   // re-check "none found" after 12h
    private static final long HIT_TTL_MS = 30L * 24 * 60 * 60 * 1000;

    /**
     * Order matters: gather joins results in this order and select keeps the first of equally
     * scored candidates, so earlier providers win ties.
     */
    public static final List<LyricsProvider> ALL = List.of(
            new LrclibProvider(),
            new NetEaseProvider(),
            new KugouProvider(),
            new QQMusicProvider(),
            new LyricsOvhProvider()
    );

    /**
     * Six threads fit one async lookup plus its five provider queries; daemon threads do not keep
     * the JVM alive at exit.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(6, r -> {
        Thread t = new Thread(r, "LyricsHUD-lookup");
        t.setDaemon(true);
        return t;
    });

    private final Path cacheDir;
    private final Predicate<String> enabled;   // provider id -> enabled
    /** Per-provider outcome from the most recent lookup (provider id -> short description). */
    public final Map<String, String> lastOutcome = new LinkedHashMap<>();

    public LyricsService(Path cacheDir, Predicate<String> enabled) {
        this.cacheDir = cacheDir;
        this.enabled = enabled;
        // Pruning runs on the pool so construction does not wait on directory I/O.
        if (cacheDir != null) pool.execute(this::pruneCache);   // keep the cache dir from growing forever
    }

    // ---- cache pruning --------------------------------------------------------------------

    /** Caps: entries (one file per track) and total bytes, so the cache never grows forever. */
    public static final int CACHE_MAX_FILES = 2000;
    public static final long CACHE_MAX_BYTES = 20L * 1024 * 1024;

    /**
     * Counts writes since the last prune; writeCache resets it at 100.
     */
    private int writesSincePrune;

    /** Drop the oldest cache files until the directory is back under the caps. */
    public void pruneCache() {
        if (cacheDir == null || !Files.isDirectory(cacheDir)) return;
        try (Stream<Path> stream = Files.list(cacheDir)) {
            List<Path> files = new ArrayList<>(stream.filter(p -> p.toString().endsWith(".json")).toList());
            long total = 0;
            Map<Path, Long> times = new LinkedHashMap<>();
            Map<Path, Long> sizes = new LinkedHashMap<>();
            for (Path p : files) {      // another thread may delete files concurrently
                try {
                    times.put(p, Files.getLastModifiedTime(p).toMillis());
                    long sz = Files.size(p);
                    sizes.put(p, sz);
                    total += sz;
                } catch (Exception ignored) {
                }
            }
            files.removeIf(p -> !times.containsKey(p));         // drop any that vanished
            // Oldest modification time first, so the least recently written entries are removed
            // first.
            files.sort(Comparator.comparingLong(times::get));
            int count = files.size();
            int i = 0;
            // Deletes until both caps hold; e.g. 2003 files within the byte cap lose their three
            // oldest.
            while ((count > CACHE_MAX_FILES || total > CACHE_MAX_BYTES) && i < files.size()) {
                Path p = files.get(i++);
                try {
                    Files.deleteIfExists(p);
                    count--;
                    // Sizes read earlier are subtracted so the byte cap is checked without
                    // re-reading the directory.
                    total -= sizes.getOrDefault(p, 0L);
                } catch (Exception ignored) {
                }
            }
            if (i > 0) LOG.info("[LyricsHUD] pruned {} old cache entries", i);
        } catch (Exception e) {
            LOG.debug("[LyricsHUD] cache prune failed: {}", e.toString());
        }
    }

    /** Non-blocking lookup; completes on the internal pool. */
    public CompletableFuture<Lyrics> lookupAsync(TrackQuery q) {
        // Runs the whole lookup, including provider queries and cache I/O, on the pool.
        return CompletableFuture.supplyAsync(() -> lookup(q), pool);
    }

    /** Blocking lookup: cache, then all enabled providers. Null when nothing is found. */
    public Lyrics lookup(TrackQuery q) {
        CacheEntry cached = readCache(q);
        // A fresh cached miss returns null without contacting any provider.
        if (cached != null) return cached.miss ? null : cached.toLyrics();

        Lyrics best = null;
        try {
            // A failure in gathering or selecting leaves best null, which is then cached as a miss
            // for the 12-hour window.
            best = select(q, gather(q));
        } catch (Exception e) {
            LOG.warn("[LyricsHUD] lookup failed for {} - {}: {}", q.artist(), q.title(), e.toString());
        }

        // Written even when best is null, so a track with no lyrics is not re-queried until the
        // miss expires.
        writeCache(q, best);
        if (best == null) LOG.info("[LyricsHUD] no lyrics for {} - {} ({})", q.artist(), q.title(), lastOutcome);
        else LOG.info("[LyricsHUD] lyrics for {} - {} from {} ({}, score {})",
                q.artist(), q.title(), best.source,
                best.instrumental ? "instrumental" : best.synced ? "synced" : "unsynced",
                String.format("%.2f", best.score));
        return best;
    }

    /** Query all enabled providers in parallel and collect their candidates. */
    public List<Candidate> gather(TrackQuery q) {
        Map<String, CompletableFuture<List<Candidate>>> futures = new LinkedHashMap<>();
        // Cleared under its lock because provider tasks write to it from pool threads.
        synchronized (lastOutcome) { lastOutcome.clear(); }
        for (LyricsProvider p : ALL) {
            // Disabled providers are skipped and get no lastOutcome entry.
            if (!enabled.test(p.id())) continue;
            futures.put(p.id(), CompletableFuture.supplyAsync(() -> {
                try { return p.find(q); }
                catch (Exception e) {
                    LOG.debug("[LyricsHUD] {} failed: {}", p.id(), e.toString());
                    synchronized (lastOutcome) { lastOutcome.put(p.id(), "error: " + e.getClass().getSimpleName()); }
                    return List.<Candidate>of();
                }
            }, pool).completeOnTimeout(List.of(), 12, TimeUnit.SECONDS));
        }
        List<Candidate> all = new ArrayList<>();
        for (var e : futures.entrySet()) {
            List<Candidate> got = e.getValue().join();
            all.addAll(got);
            synchronized (lastOutcome) {
                // putIfAbsent keeps an error recorded by the task; otherwise the label is miss,
                // synced if any candidate has synced lines, then instrumental, else plain. A
                // timed-out provider shows as miss.
                lastOutcome.putIfAbsent(e.getKey(), got.isEmpty() ? "miss"
                        : got.stream().anyMatch(Candidate::hasSynced) ? "synced"
                        : got.stream().anyMatch(Candidate::instrumental) ? "instrumental" : "plain");
            }
        }
        return all;
    }

    /** Pick the best usable candidate for the query. */
    public static Lyrics select(TrackQuery q, List<Candidate> cands) {
        // Three running bests: synced, instrumental, and a plain fallback that also accepts
        // synced-only candidates. Scores start at -1 and comparisons are strict, so the earliest
        // of equal scores wins.
        Candidate bestSynced = null, bestPlain = null, bestInstr = null;
        double bs = -1, bp = -1, bi = -1;
        for (Candidate c : cands) {
            double s = adjusted(q, c);
            if (c.instrumental()) {
                if (s > bi) { bi = s; bestInstr = c; }
            } else {
                if (c.hasSynced() && s > bs) { bs = s; bestSynced = c; }
            }
            if (!c.instrumental() && (c.hasPlain() || c.hasSynced()) && s > bp) { bp = s; bestPlain = c; }
        }

        // An authoritative instrumental flag (LRCLIB) beats any lyrics.
        if (bestInstr != null && "lrclib".equals(bestInstr.source()) && bi >= 0.85) {
            // bi already includes the 0.05 source bonus, so a raw 0.80 instrumental flag reaches
            // 0.85 and wins over any synced match.
            return Lyrics.instrumental(bestInstr.source());
        }

        if (bestSynced != null) {
            List<LyricLine> lines = LrcParser.parse(bestSynced.syncedLrc(), q.durationMs());
            // if the candidate's duration differs from the playing track by more than 5s,
            // rescale the timeline to fit
            long cd = bestSynced.durationMs(), qd = q.durationMs();
            if (cd > 0 && qd > 0 && Math.abs(cd - qd) > 5000) {
                // Example: candidate 200000 ms, track 210000 ms gives k = 1.05, moving a line at
                // 100000 to 105000; withEnds then recomputes end times.
                double k = (double) qd / cd;
                List<LyricLine> scaled = new ArrayList<>();
                for (LyricLine l : lines) scaled.add(new LyricLine(Math.round(l.timeMs() * k), 0, l.text()));
                lines = Lyrics.withEnds(scaled, qd);
            }
            // A synced payload that parses to nothing (e.g. only credit lines) falls through to
            // the instrumental and plain options.
            if (!lines.isEmpty()) return new Lyrics(lines, true, false,
                    bestSynced.source(), bestSynced.title(), bestSynced.artist(), bs);
        }
        // Any source's instrumental flag needs 0.8 and ranks below a usable synced sheet.
        if (bestInstr != null && bi >= 0.8) {
            return Lyrics.instrumental(bestInstr.source());
        }
        if (bestPlain != null) {
            // A synced-only candidate is flattened to text and then re-timed by estimate.
            String plain = bestPlain.hasPlain() ? bestPlain.plain() : LrcParser.toPlain(bestPlain.syncedLrc());
            List<LyricLine> lines = Lyrics.estimate(plain, q.durationMs());
            if (!lines.isEmpty()) return new Lyrics(lines, false, false,
                    bestPlain.source(), bestPlain.title(), bestPlain.artist(), bp);
        }
        return null;
    }

    private static double adjusted(TrackQuery q, Candidate c) {
        // Example: a 0.90 score from another source with an 8-second duration gap becomes 0.80;
        // the same from lrclib would be 0.85.
        double s = c.score();
        // slight preference for LRCLIB
        if ("lrclib".equals(c.source())) s += 0.05;
        // more than five seconds of duration disagreement is penalized
        if (c.durationMs() > 0 && q.durationMs() > 0 && Math.abs(c.durationMs() - q.durationMs()) > 5000) s -= 0.10;
        return s;
    }

    // ---- cache ----

    private static final class CacheEntry {
        long time;
        boolean miss;
        boolean synced;
        boolean instrumental;
        String source;
        String title;
        String artist;
        double score;
        /**
         * Parallel to texts by index; both stay null for misses.
         */
        List<long[]> times;      // [start, end]
        List<String> texts;

        Lyrics toLyrics() {
            // Instrumental entries rebuild from the flag alone, ignoring stored lines.
            if (instrumental) return Lyrics.instrumental(source);
            List<LyricLine> l = new ArrayList<>();
            for (int i = 0; i < texts.size(); i++) l.add(new LyricLine(times.get(i)[0], times.get(i)[1], texts.get(i)));
            return new Lyrics(l, synced, false, source, title, artist, score);
        }
    }

    private Path cacheFile(TrackQuery q) {
        try {
            // SHA-1 hex of the query key gives a 40-character file name.
            byte[] h = MessageDigest.getInstance("SHA-1").digest(q.key().getBytes(StandardCharsets.UTF_8));
            return cacheDir.resolve(HexFormat.of().formatHex(h) + ".json");
        } catch (Exception e) {
            // Null makes callers skip the cache for this query.
            return null;
        }
    }

    private CacheEntry readCache(TrackQuery q) {
        if (cacheDir == null) return null;
        try {
            Path f = cacheFile(q);
            if (f == null || !Files.exists(f)) return null;
            CacheEntry e = GSON.fromJson(Files.readString(f), CacheEntry.class);
            long age = System.currentTimeMillis() - e.time;
            if (age > (e.miss ? MISS_TTL_MS : HIT_TTL_MS)) return null;
            // A hit without its line arrays counts as absent, so toLyrics cannot fail on it.
            if (!e.miss && !e.instrumental && (e.texts == null || e.times == null)) return null;
            return e;
        } catch (Exception ex) {
            // Unreadable or malformed files are treated as absent, causing a fresh lookup.
            return null;
        }
    }

    private void writeCache(TrackQuery q, Lyrics l) {
        if (cacheDir == null) return;
        try {
            Files.createDirectories(cacheDir);
            CacheEntry e = new CacheEntry();
            e.time = System.currentTimeMillis();
            // A miss entry stores only the time and the miss flag.
            e.miss = l == null;
            if (l != null) {
                e.synced = l.synced;
                e.instrumental = l.instrumental;
                e.source = l.source;
                e.title = l.matchedTitle;
                e.artist = l.matchedArtist;
                e.score = l.score;
                e.times = new ArrayList<>();
                e.texts = new ArrayList<>();
                for (LyricLine line : l.lines) {
                    e.times.add(new long[]{line.timeMs(), line.endMs()});
                    e.texts.add(line.text());
                }
            }
            Path f = cacheFile(q);
            if (f != null) Files.writeString(f, GSON.toJson(e));

            // periodic size bound — prune every 100 writes, not on every lookup
            if (++writesSincePrune >= 100) {
                writesSincePrune = 0;
                // Pruning runs synchronously on the writing thread.
                pruneCache();
            }
        } catch (Exception ex) {
            LOG.debug("[LyricsHUD] cache write failed: {}", ex.toString());
        }
    }

    /** Forget a cached result. */
    public void invalidate(TrackQuery q) {
        if (cacheDir == null) return;
        try {
            Path f = cacheFile(q);
            // Deleting the file makes the next lookup query providers again.
            if (f != null) Files.deleteIfExists(f);
        } catch (Exception ignored) {
        }
    }
}
