/*
 * Keeps one offset, local clock minus relay timestamp, under the instance lock, so samples and
 * conversions can come from different threads. now() reads the same clock without locking.
 */
package dev.gabe.lyricshud.friends;

import java.util.function.LongSupplier;

/**
 * Estimates the offset between this machine's clock and the relay's, so a
 * friend's playback can be placed on our local timeline.
 *
 * skew = receive_local_now - relayAt, and the estimate only adopts samples
 * with a smaller delta than the current one — network delay only ever shifts
 * the delta later, never earlier, so a min filter converges on the true skew.
 * When more than a minute has passed since the previous sample, a larger delta
 * moves the estimate a quarter of the way toward it, so it can adapt to
 * genuine clock changes.
 */
public final class SkewEstimator {
    private final LongSupplier clock;
    private long skew;
    private boolean hasSample;
    private long sampledAt;

    public SkewEstimator() {
        this(System::currentTimeMillis);
    }

    /** Injectable clock for tests. */
    public SkewEstimator(LongSupplier clock) {
        this.clock = clock;
    }

    /** Adopt a relay timestamp; call at receipt time. */
    public synchronized void sample(long relayAt) {
        long now = clock.getAsLong();
        long s = now - relayAt;
        // The first sample is taken as it is. After that, any smaller delta replaces the estimate
        // at once, so an estimate of 300 and a new delta of 250 gives 250.
        if (!hasSample || s < skew) {
            skew = s;
        } else if (now - sampledAt > 60_000) {
            // For example, an estimate of 100 and a delta of 500 after a silence of over a minute
            // gives 100 + 400/4 = 200. Integer division truncates, so a difference under 4ms
            // leaves the estimate unchanged.
            skew += (s - skew) / 4; // let a stale earliest sample adapt
        }
        hasSample = true;
        // sampledAt moves on every sample, whether adopted or not, so the minute rule only fires
        // after a full minute with no samples at all.
        sampledAt = now;
    }

    /** Fold a relay-clock timestamp into the local timescale; identity until first sample. */
    public synchronized long toLocal(long relayAt) {
        return hasSample ? relayAt + skew : relayAt;
    }

    public synchronized long skew() {
        return hasSample ? skew : 0;
    }

    /** The estimator's clock — the source of "local" time for playback math. */
    public long now() {
        return clock.getAsLong();
    }

    public synchronized void reset() {
        hasSample = false;
        skew = 0;
    }
}
