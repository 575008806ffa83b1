/*
 * Finds lyrics for a track by first checking a JSON file cache named from a hash of the query key.
 * On a cache miss it runs every enabled provider in parallel, merges their candidates in provider
 * order and picks one result by kind and adjusted score. Provider calls run on one daemon pool and
 * whole lookups on another, so blocking lookups can't take the threads providers need. Results are
 * written back to the cache, and so are misses when every provider answered. The cache folder is
 * trimmed oldest-first in the background at construction and again after every 100 writes.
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
import java.util.Collections;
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

/** Provider chain -> {@link Candidate}s -> ranked {@link Lyrics}, with a disk cache. */
public final class LyricsService {
    private static final Logger LOG = LoggerFactory.getLogger("lyricshud");
    private static final Gson GSON = new GsonBuilder().create();
    private static final long MISS_TTL_MS = 12L * 60 * 60 * 1000;       // re-check not-found within 12h
    /** Found lyrics are kept for 30 days; the size cap (CACHE_MAX_*) bounds total usage. */
    private static final long HIT_TTL_MS = 30L * 24 * 60 * 60 * 1000;

    /** Default provider chain, in priority order: LRCLIB, NetEase, Kugou, QQ Music, LyricsOvh. */
    public static final List<LyricsProvider> ALL =
            List.of(new LrclibProvider(), new NetEaseProvider(), new KugouProvider(), new QQMusicProvider(), new LyricsOvhProvider());

    /**
     * A thread for each provider call that finds none idle, so calls still running past their
     * 12-second deadline never keep another lookup's providers waiting.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "LyricsHUD-provider"); t.setDaemon(true); return t;
    });
    // Separate from the provider pool: this one only runs lookup tasks (which block
    // on provider futures), so a full burst of lookups can't starve providers of threads.
    private final ExecutorService lookups = daemonPool(2, "LyricsHUD-lookup");
    private final Path cacheDir;
    private final Predicate<String> enabled;
    private final List<LyricsProvider> providers;

    private static ExecutorService daemonPool(int n, String name) {
        return Executors.newFixedThreadPool(n, r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; });
    }

    public LyricsService(Path cacheDir, Predicate<String> enabled) {
        this(cacheDir, enabled, ALL);
    }

    /** Lets callers (e.g. tests) supply their own providers. */
    public LyricsService(Path cacheDir, Predicate<String> enabled, List<LyricsProvider> providers) {
        this.cacheDir = cacheDir;
        this.enabled = enabled;
        this.providers = providers;
        // Prune on a background thread — the cache scan is disk I/O and only a housekeeping pass.
        if (cacheDir != null) lookups.execute(this::pruneCache);
    }

    /** Delete the oldest cached lyrics until the folder is within {@link #CACHE_MAX_FILES}
     *  and {@link #CACHE_MAX_BYTES} (oldest = earliest file mtime). */
    public void pruneCache() {
        // A null or absent folder means caching is off or nothing has been written yet, so there
        // is nothing to trim.
        if (cacheDir == null || !Files.isDirectory(cacheDir)) return;
        try (Stream<Path> stream = Files.list(cacheDir)) {
            // Only .json files count toward the caps, and nothing else in the folder is ever
            // deleted here.
            List<Path> files = new ArrayList<>(stream.filter(f -> f.toString().endsWith(".json")).toList());
            long total = 0;
            Map<Path, Long> mtimes = new LinkedHashMap<>();
            Map<Path, Long> sizes = new LinkedHashMap<>();
            for (Path p : files) {
                try {
                    mtimes.put(p, Files.getLastModifiedTime(p).toMillis());
                    long sz = Files.size(p);
                    sizes.put(p, sz);
                    total += sz;
                } catch (Exception ignored) {}
            }
            // Files whose modified time couldn't be read are dropped from the list and so never
            // deleted here. The sort needs a time for every remaining entry.
            files.removeIf(f -> !mtimes.containsKey(f));
            files.sort(Comparator.comparingLong(mtimes::get));
            int count = files.size();
            int i = 0;
            // Deletes oldest first until both caps hold. For example, 2,005 files totalling 12 MiB
            // loses its five oldest, while 1,500 files totalling 21 MiB loses files until at least
            // 1 MiB is freed. A failed delete leaves count and total unchanged, and the loop moves
            // on.
            while ((count > CACHE_MAX_FILES || total > CACHE_MAX_BYTES) && i < files.size()) {
                Path p = files.get(i++);
                try {
                    Files.deleteIfExists(p);
                    count--;
                    total -= sizes.getOrDefault(p, 0L);
                } catch (Exception ignored) {}
            }
            // i counts attempted deletions, including any that failed.
            if (i > 0) LOG.info("[LyricsHUD] pruned {} old cache entries", i);
        } catch (Exception e) {
            LOG.debug("[LyricsHUD] cache prune failed: {}", e.toString());
        }
    }

    /** Runs {@link #lookup} on a background thread. */
    public CompletableFuture<Lyrics> lookupAsync(TrackQuery q) {
        // The lookup pool has two threads, so at most two lookups run at once and further calls
        // wait in its queue. The constructor's prune also occupies one slot while it runs.
        return CompletableFuture.supplyAsync(() -> lookup(q), lookups);
    }

    /** Blocking lookup (cache → all providers → selection). */
    public Lyrics lookup(TrackQuery q) {
        CacheEntry cached = readCache(q);
        // A cached miss younger than 12 hours returns null without contacting any provider.
        if (cached != null) return cached.miss ? null : cached.toLyrics();

        // incomplete = a provider failed or timed out -> don't cache a pessimistic miss.
        boolean[] incomplete = {false};
        Lyrics best = null;
        try {
            best = select(q, gather(q, incomplete));
        } catch (Exception e) {
            // An exception from gathering or selection counts as incomplete, so a failure is never
            // cached as a miss.
            incomplete[0] = true;
            LOG.warn("[LyricsHUD] lookup failed for {} - {}: {}", q.artist(), q.title(), e.toString());
        }
        // A miss is cached only when every enabled provider answered. A found result is cached
        // even if some providers failed.
        if (best != null || !incomplete[0]) writeCache(q, best);

        // Each provider's recorded outcome goes into this log. An entry can read synced or plain
        // when candidates came back but select rejected all of them.
        // The map is read under its lock, as a timed-out provider may still write to it.
        if (best == null) synchronized (lastOutcome) {
            LOG.info("[LyricsHUD] no lyrics for {} - {} ({})", q.artist(), q.title(), lastOutcome);
        } else LOG.info("[LyricsHUD] lyrics for {} - {} from {} ({}, score {})",
                q.artist(), q.title(), best.source,
                best.instrumental ? "instrumental" : best.synced ? "synced" : "unsynced",
                String.format("%.2f", best.score));
        return best;
    }

    /** Query all enabled providers in parallel and collect their candidates. */
    public List<Candidate> gather(TrackQuery q) {
        // This public form discards the incomplete flag but still clears and refills lastOutcome.
        return gather(q, new boolean[1]);
    }

    /** Last gather()'s per-provider outcome (id -> result), shown in the not-found log. */
    public final Map<String, String> lastOutcome = new LinkedHashMap<>();

    /**
     * Query all enabled providers in parallel and collect their candidates, in
     * priority (list) order — callers like {@link #select} break score ties by
     * that order, so output order is deterministic.
     *
     * Providers run concurrently and we let them ALL finish, then read in
     * priority order. Every future is bounded by a 12s per-provider deadline,
     * so nothing stalls.
     *
     * @param incomplete set to true if any provider failed or timed out.
     */
    private List<Candidate> gather(TrackQuery q, boolean[] incomplete) {
        Map<String, CompletableFuture<List<Candidate>>> futures = new LinkedHashMap<>();

        // The map is cleared before providers are queued. Every access locks the map, because
        // provider threads write to it.
        synchronized (lastOutcome) { lastOutcome.clear(); }
        for (LyricsProvider p : providers) {
            // A disabled provider gets no future and no lastOutcome entry.
            if (!enabled.test(p.id())) continue;
            // completeOnTimeout finishes the future with the sentinel 12 seconds after this call
            // without stopping the provider, which keeps running on the pool.
            futures.put(p.id(), CompletableFuture
                    .supplyAsync(() -> {
                        try { return p.find(q); }
                        catch (Exception e) {
                            LOG.debug("[LyricsHUD] {} failed: {}", p.id(), e.toString());
                            synchronized (lastOutcome) { lastOutcome.put(p.id(), "error: " + e.getClass().getSimpleName()); }
                            // An exception becomes the sentinel rather than an empty list, so the
                            // read loop treats it like a timeout and marks the lookup incomplete.
                            return TIMED_OUT;
                        }
                    }, pool)
                    .completeOnTimeout(TIMED_OUT, 12, TimeUnit.SECONDS));
        }
        List<Candidate> all = new ArrayList<>();
        for (var e : futures.entrySet()) {
            // Results are joined in provider order. Every future is completed at most about 12
            // seconds after it was created above, so the whole loop waits roughly that long at
            // worst.
            List<Candidate> got = e.getValue().join();
            // This is an identity check against the sentinel. putIfAbsent keeps an error label
            // recorded earlier instead of replacing it with timeout.
            if (got == TIMED_OUT) { incomplete[0] = true; synchronized (lastOutcome) { lastOutcome.putIfAbsent(e.getKey(), "timeout"); } continue; }
            // A provider returning null is treated as having no candidates, not as a failure.
            if (got == null) got = List.of();
            all.addAll(got);
            synchronized (lastOutcome) {
                // The label reflects the best kind found: synced if any candidate has synced
                // lyrics, otherwise instrumental, otherwise plain; an empty list is a miss.
                lastOutcome.putIfAbsent(e.getKey(), got.isEmpty() ? "miss" : got.stream().anyMatch(c -> c.hasSynced()) ? "synced" : got.stream().anyMatch(c -> c.instrumental()) ? "instrumental" : "plain");
            }
        }
        return all;
    }

    /**
     * Sentinel a failed/timed-out provider contributes instead of a result list —
     * lets {@link #gather} mark the lookup incomplete (and skip caching a
     * pessimistic miss) while staying on a plain {@code List<Candidate>}. The
     * empty-list instance is stable; identity is all callers compare.
     */
    private static final List<Candidate> TIMED_OUT = Collections.unmodifiableList(new ArrayList<>());

    /**
     * Pick the best Lyrics from candidates. An lrclib instrumental at 0.85 or
     * above wins outright; otherwise synced beats instrumental (0.8 or above),
     * which beats unsynced. Ties break by priority order because candidates
     * arrive in provider order and ">" (not ">=") keeps an earlier candidate on
     * equal effective scores.
     */
    public static Lyrics select(TrackQuery q, List<Candidate> cands) {
        Candidate bestSynced = null, bestPlain = null, bestInstr = null;
        // Starting at -1 lets the first candidate of each kind that scores above -1 fill its slot.
        double bs = -1, bp = -1, bi = -1;
        for (Candidate c : cands) {
            double s = adjusted(q, c);
            // Instrumental candidates compete only with each other. A synced candidate fills the
            // synced slot and may also become the best plain below.
            if (c.instrumental()) { if (s > bi) { bi = s; bestInstr = c; } }
            else if (c.hasSynced()) { if (s > bs) { bs = s; bestSynced = c; } }
            // Instrumental-flagged entries typically have no text, so they can't be
            // "the best plain" either — check this whenever the entry has real lyrics.
            if (!c.instrumental() && (c.hasPlain() || c.hasSynced())) if (s > bp) { bp = s; bestPlain = c; }
        }
        // For example, an lrclib instrumental with a raw score of 0.82 adjusts to 0.87 and beats
        // every synced candidate. From any other source an instrumental needs 0.8 and only applies
        // when no synced lyrics parse.
        if (bestInstr != null && "lrclib".equals(bestInstr.source()) && bi >= 0.85) return Lyrics.instrumental(bestInstr.source());
        if (bestSynced != null) {
            List<LyricLine> lines = LrcParser.parse(bestSynced.syncedLrc(), q.durationMs());
            long cd = bestSynced.durationMs(), qd = q.durationMs();
            // A duration mismatch over 5s: rescale the timestamps onto the playing track's length.
            if (cd > 0 && qd > 0 && Math.abs(cd - qd) > 5000) {
                // For example, a 200,000ms candidate against a 210,000ms track gives k = 1.05, so
                // a line at 60,000ms moves to 63,000ms. End times are set to 0 and rebuilt by
                // Lyrics.withEnds against the track length.
                double k = (double) qd / cd;
                List<LyricLine> scaled = new ArrayList<>();
                for (LyricLine l : lines) scaled.add(new LyricLine(Math.round(l.timeMs() * k), 0, l.text()));
                lines = Lyrics.withEnds(scaled, qd);
            }
            // If parsing yields no lines, the synced candidate is abandoned and the instrumental
            // and plain branches still get their turn.
            if (!lines.isEmpty()) return new Lyrics(lines, true, false, bestSynced.source(), bestSynced.title(), bestSynced.artist(), bs);
        }
        if (bestInstr != null && bi >= 0.8) return Lyrics.instrumental(bestInstr.source());
        if (bestPlain != null) {
            // The best plain may be a candidate that only has synced lyrics. Its LRC is stripped
            // to text and re-timed by Lyrics.estimate, so the result is marked unsynced.
            String plain = bestPlain.hasPlain() ? bestPlain.plain() : LrcParser.toPlain(bestPlain.syncedLrc());
            List<LyricLine> lines = Lyrics.estimate(plain, q.durationMs());
            if (!lines.isEmpty()) return new Lyrics(lines, false, false, bestPlain.source(), bestPlain.title(), bestPlain.artist(), bp);
        }
        // null means nothing usable was found. lookup caches it as a miss only if the gather was
        // complete.
        return null;
    }

    private static double adjusted(TrackQuery q, Candidate c) {
        // For example, a raw 0.80 from lrclib whose duration is 7s off the track becomes 0.80 +
        // 0.05 - 0.1 = 0.75. A duration of 0 or less on either side skips the penalty.
        double s = c.score();
        if ("lrclib".equals(c.source())) s += 0.05; // prefer lrclib
        if (c.durationMs() > 0 && q.durationMs() > 0 && Math.abs(c.durationMs() - q.durationMs()) > 5000) s -= 0.1;
        return s;
    }

    // ---------------- disk cache ----------------

    private static final class CacheEntry {
        /**
         * Epoch milliseconds at write time. readCache measures age from it against the miss or hit
         * TTL.
         */
        long time;
        boolean miss;
        boolean synced;
        boolean instrumental;
        String source, title, artist;
        double score;
        /**
         * Each pair holds start and end milliseconds and matches texts by index.
         */
        List<long[]> times;
        List<String> texts;

        Lyrics toLyrics() {
            // Instrumental entries are rebuilt from the source alone, so any stored lines are
            // never read back.
            if (instrumental) return Lyrics.instrumental(source);
            List<LyricLine> l = new ArrayList<>();
            for (int i = 0; i < texts.size(); i++) l.add(new LyricLine(times.get(i)[0], times.get(i)[1], texts.get(i)));
            return new Lyrics(l, synced, false, source, title, artist, score);
        }
    }

    private Path cacheFile(TrackQuery q) {
        try {
            // SHA-1 of the UTF-8 query key gives a 40-character hex name, so any key maps to a
            // fixed-length file name and the same key always finds the same file.
            byte[] h = MessageDigest.getInstance("SHA-1").digest(q.key().getBytes(StandardCharsets.UTF_8));
            return cacheDir.resolve(HexFormat.of().formatHex(h) + ".json");
        } catch (Exception e) { return null; }
    }

    private CacheEntry readCache(TrackQuery q) {
        if (cacheDir == null) return null;
        try {
            Path f = cacheFile(q);
            if (f == null || !Files.exists(f)) return null;
            // Any read or parse error falls through to the catch and counts as not cached, so a
            // bad file just leads to a fresh lookup.
            CacheEntry e = GSON.fromJson(Files.readString(f), CacheEntry.class);
            long age = System.currentTimeMillis() - e.time;
            // Misses expire after 12 hours and hits after 30 days. An expired file stays on disk
            // until it is rewritten or pruned.
            if (age > (e.miss ? MISS_TTL_MS : HIT_TTL_MS)) return null;
            // Guard against hand-edited/corrupt cache files: a hit with lyrics must carry real data.
            if (e.miss || e.instrumental) return e;
            // A found entry missing either list couldn't be rebuilt by toLyrics, so it is treated
            // as uncached.
            if (e.times == null || e.texts == null) return null;
            return e;
        } catch (Exception e) {
            return null;
        }
    }

    /** Cap the on-disk cache: past this many files (or this many bytes), the oldest
     *  entries are deleted by {@link #pruneCache} so the folder can't grow without bound. */
    public static final int CACHE_MAX_FILES = 2000;
    /**
     * 20 MiB, that is 20,971,520 bytes.
     */
    public static final long CACHE_MAX_BYTES = 20L * 1024 * 1024;

    /** Writes since the last prune — pruning is amortized every 100 writes rather
     *  than run per-write, so the cap is an approximation between prunes. */
    private int writesSincePrune;

    private void writeCache(TrackQuery q, Lyrics l) {
        if (cacheDir == null) return;
        try {
            Files.createDirectories(cacheDir);
            CacheEntry e = new CacheEntry();
            e.time = System.currentTimeMillis();
            // A null result is stored as a miss that carries only its time.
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
                for (LyricLine line : l.lines) { e.times.add(new long[]{line.timeMs(), line.endMs()}); e.texts.add(line.text()); }
            }
            Path f = cacheFile(q);
            if (f != null) Files.writeString(f, GSON.toJson(e));
            // The counter belongs to this instance, and pruning runs on the writing thread, so
            // every hundredth write pays for a full folder scan.
            if (++writesSincePrune >= 100) { writesSincePrune = 0; pruneCache(); }
        } catch (Exception e) {
            LOG.debug("[LyricsHUD] cache write failed: {}", e.toString());
        }
    }

    /** Forget a cached lookup for a track so the next lookup fetches fresh results. */
    public void invalidate(TrackQuery q) {
        if (cacheDir == null) return;
        try {
            Path f = cacheFile(q);
            // Deleting the file is enough, because readCache then finds nothing. A file that is
            // already gone is not an error.
            if (f != null) Files.deleteIfExists(f);
        } catch (Exception ignored) {}
    }
}
