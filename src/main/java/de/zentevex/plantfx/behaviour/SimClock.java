/*
 * Maps wall time to simulated time. The constructor records the tick count once, and simNow scales
 * the ticks elapsed since then by speed and adds them to the start instant. When no ticker is
 * passed, nanoseconds are taken from the wall clock's instant. simToWall applies the inverse
 * factor to a duration.
 */
package de.zentevex.plantfx.behaviour;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.function.LongSupplier;

/**
 * Maps wall time to simulated plant time by a fixed factor: one wall second equals {@code
 * speed} simulated seconds. It is passive — callers ask for the current time. The clock and the
 * tick source are passed in, so fake ones can be used.
 */
public final class SimClock {

    private final Clock wall;
    private final double speed;
    private final Instant start;
    private final LongSupplier ticker;
    private final long startTicks;

    public SimClock(Clock wall, double speed, Instant start) {
        // Default ticker: epoch nanoseconds taken from the wall clock's instant.
        this(wall, () -> {
            Instant now = wall.instant();
            return now.getEpochSecond() * 1_000_000_000L + now.getNano();
        }, speed, start);
    }

    /** @param ticker a tick source with nanosecond resolution */
    public SimClock(Clock wall, LongSupplier ticker, double speed, Instant start) {
        // The negated comparison also rejects NaN, along with zero, negative and infinite speeds.
        if (!(speed > 0) || Double.isInfinite(speed)) {
            throw new IllegalArgumentException("speed must be above 0, was " + speed);
        }
        this.wall = wall;
        this.speed = speed;
        this.start = start;
        this.ticker = ticker;
        // Sampled once; simNow measures from here.
        this.startTicks = ticker.getAsLong();
    }

    public double speed() {
        return speed;
    }

    /** Current simulated time: the start plus the elapsed ticks scaled by the speed. */
    public Instant simNow() {
        // E.g. speed 60 and 2 s of elapsed ticks give start plus 120 s.
        return start.plusNanos(Math.round((ticker.getAsLong() - startTicks) * speed));
    }

    /** Nanosecond ticks; only differences are meaningful. */
    public long ticks() {
        return ticker.getAsLong();
    }

    /** The current wall time. */
    public Instant wallNow() {
        return wall.instant();
    }

    /** Wall duration corresponding to a simulated duration. */
    public Duration simToWall(Duration sim) {
        // E.g. at speed 60, one simulated hour is 60 wall seconds.
        return Duration.ofNanos(Math.round(sim.toNanos() / speed));
    }
}
