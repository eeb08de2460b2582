/*
 * Computes each site's load factor from its profile over simulated time and publishes it into a
 * shared `LoadFactors`. The static `factor` and `nextChange` are pure functions of settings, seed,
 * site name, time, ramp start and shifts, so the same inputs always give the same values. `tick`
 * walks every change between the last evaluated moment and the target time, logs factors that
 * moved by more than 5 % or crossed zero, then publishes. `start` runs `tick` on a
 * self-rescheduling thread whose wait comes from `nextChange`, while `update` swaps a site's
 * settings at once. Per-site arrays are indexed in the order of `env.siteLoads()`, which must
 * match `factors.sites()`.
 */
package de.zentevex.plantfx.run;

import de.zentevex.plantfx.Log;
import de.zentevex.plantfx.behaviour.SimClock;
import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.SiteLoad;
import de.zentevex.plantfx.plant.PlantGenerator;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/// Moves the per-site load factors along their profiles and publishes
/// them to [LoadFactors].
///
/// The tick thread wakes at the next moment any site's factor can change
/// (a ramp step, a shift start, a break, a jitter slot), converted to
/// wall time by `time.speed` and kept between 20 ms and 1 s. Every tick
/// steps through the changes passed since the last one, logs the
/// significant ones and publishes the factor at [SimClock#simNow].
public final class LoadControl implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(LoadControl.class.getName());
    /// Relative change from the last logged factor that gets a new log line.
    static final double LOG_SHARE = 0.05;
    /**
     * Used when fewer than two distinct shift starts are configured.
     */
    private static final List<LocalTime> DEFAULT_SHIFTS =
            List.of(LocalTime.of(6, 0), LocalTime.of(22, 0));
    /**
     * The local time that marks the night shift: whichever shift contains 03:00 uses the curve's
     * `night` level.
     */
    private static final LocalTime NIGHT = LocalTime.of(3, 0);

    /// Why a site's factor was last written, as logged.
    public enum Reason {
        PROFILE, USER, API;
        /**
         * The lower-case constant name, as written to the log, e.g. `PROFILE` gives "profile".
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /// Shift start times in zone-local time; fewer than two distinct
    /// starts fall back to 06:00 and 22:00. The shift containing
    /// [LoadControl#NIGHT] is the night shift.
    public record Shifts(List<LocalTime> starts, ZoneId zone) {
        public Shifts {
            // Sorted and deduplicated, so the order of the configuration does not matter: [22:00,
            // 06:00, 06:00] becomes [06:00, 22:00], while a single start such as [06:00] falls
            // back to the defaults.
            List<LocalTime> sorted = starts.stream().sorted().distinct().toList();
            starts = sorted.size() < 2 ? DEFAULT_SHIFTS : sorted;
        }
        static Shifts of(Environment env) {
            return new Shifts(env.time().shifts(), env.time().zone());
        }
    }

    private final LoadFactors factors;
    private final SimClock clock;
    private final long seed;
    private final Shifts shifts;
    /**
     * The settings each site runs, replaced by `update`.
     */
    private final SiteLoad[] settings;
    /**
     * Simulated moment each site's ramp counts from; reset only when `update` changes the profile
     * or the ramp.
     */
    private final java.time.Instant[] began;
    /**
     * Last factor logged per site; NaN means nothing has been logged yet, so the next factor is
     * always logged.
     */
    private final double[] logged;
    /// Simulated time each site is evaluated up to; a tick steps through
    /// the profile changes in between before the current factor is
    /// published.
    private final java.time.Instant[] evaluated;
    private ScheduledExecutorService thread;
    /**
     * Volatile so `onChange` can be set from any thread without taking the monitor.
     */
    private volatile Runnable onChange;
    /// Lower bound on the wait between ticks, so a high `time.speed`
    /// does not turn the tick thread into a busy loop.
    static final long MIN_TICK_NANOS = 20_000_000L;

    public LoadControl(Environment env, SimClock clock, LoadFactors factors) {
        this.factors = factors;
        this.clock = clock;
        this.seed = env.seed();
        this.shifts = Shifts.of(env);
        List<SiteLoad> loads = env.siteLoads();
        // Parallel arrays indexed by site position; `factors.sites().get(i)` must name the same
        // site as `settings[i]` and `env.sites().get(i)`.
        this.settings = loads.toArray(new SiteLoad[0]);
        this.began = new java.time.Instant[settings.length];
        this.logged = new double[settings.length];
        this.evaluated = new java.time.Instant[settings.length];
        java.time.Instant now = clock.simNow();
        Arrays.fill(began, now);
        Arrays.fill(evaluated, now);
        for (int i = 0; i < logged.length; i++) {
            // Sites without own load settings start at their base factor
            // unlogged; the others log their first factor.
            logged[i] = env.sites().get(i).load() == null ? settings[i].factor() : Double.NaN;
        }
        // Publishes the factors for the start time at once, so readers see profile values before
        // any tick thread runs.
        tick(now);
    }

    /// Starts the tick thread; without it factors only move on [#tick]
    /// or [#update].
    public synchronized void start() {
        // Idempotent; because `close` does not reset `thread`, `start` after `close` does nothing.
        if (thread != null) {
            return;
        }
        thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "plantfx-load");
            t.setDaemon(true);
            return t;
        });
        // The first tick comes after 20 ms; every later one is scheduled by `run` itself.
        thread.schedule(this::run, MIN_TICK_NANOS, TimeUnit.NANOSECONDS);
    }

    /// One tick at the live clock, then a wait until the next change
    /// across all sites; the 1 s ceiling is the fallback for profiles
    /// without upcoming changes.
    private void run() {
        // Kept at 1 s when the tick fails or no change lies ahead, so the thread keeps polling.
        long wait = 1_000_000_000L;
        try {
            java.time.Instant now = clock.simNow();
            tick(now);
            java.time.Instant next = nextChange(now);
            if (next != null) {
                // Simulated nanoseconds are divided by speed to get wall time: a change 30 s ahead
                // at speed 60 waits 0.5 s, which lies within the 20 ms to 1 s clamp.
                wait = Math.round(Duration.between(now, next).toNanos() / clock.speed());
            }
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.ERROR, "load control failed", e);
        }
        synchronized (this) {
            // Checked under the monitor that `close` also holds, so no new run is scheduled once
            // shutdown has begun.
            if (!thread.isShutdown()) {
                thread.schedule(this::run,
                        Math.max(MIN_TICK_NANOS, Math.min(1_000_000_000L, wait)),
                        TimeUnit.NANOSECONDS);
            }
        }
    }

    /// The earliest change across all sites after `sim`; `null` when no
    /// site's factor can change ahead.
    private synchronized java.time.Instant nextChange(java.time.Instant sim) {
        // Minimum over each site's next change; sites with nothing ahead contribute `null` and are
        // skipped.
        java.time.Instant next = null;
        for (int i = 0; i < settings.length; i++) {
            java.time.Instant n = nextChange(settings[i], seed, factors.sites().get(i),
                    sim, began[i], shifts);
            if (n != null && (next == null || n.isBefore(next))) {
                next = n;
            }
        }
        return next;
    }

    @Override
    public synchronized void close() {
        if (thread != null) {
            // Interrupts a running tick and drops the pending one; `thread` stays set.
            thread.shutdownNow();
        }
    }

    public LoadFactors factors() {
        return factors;
    }

    /// Sets the listener run after factors were published; it must be
    /// quick.
    public void onChange(Runnable listener) {
        this.onChange = listener;
    }

    private void changed() {
        // Read once from the volatile field. Callers hold this object's monitor, so the listener
        // must not block; its exceptions are logged and not passed on.
        Runnable l = onChange;
        if (l != null) {
            try {
                l.run();
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.ERROR, "load listener failed", e);
            }
        }
    }

    /// The settings a site runs.
    public synchronized SiteLoad settings(int site) {
        return settings[site];
    }

    /// Replaces a site's load settings and publishes the resulting factor
    /// immediately; the same profile with an equal ramp keeps its start,
    /// so the ramp does not restart.
    public synchronized double update(int site, SiteLoad load, Reason reason) {
        java.time.Instant now = clock.simNow();
        // The profile is compared by identity and the ramp with `equals`; any difference restarts
        // ramp timing at `now`.
        if (load.profile() != settings[site].profile() || !load.ramp().equals(settings[site].ramp())) {
            began[site] = now;
        }
        settings[site] = load;
        // Marks the site as evaluated up to now, so the next tick does not replay changes from the
        // old settings under the new ones.
        evaluated[site] = now;
        double f = factor(load, seed, factors.sites().get(site), now, began[site], shifts);
        factors.set(site, f);
        // Always logged with the given reason, whether or not the factor moved by 5 %.
        log(site, f, now, reason);
        changed();
        return f;
    }

    /// Steps to `sim`: every change a profile passed in between is
    /// evaluated (and logged if significant), then the current factor is
    /// published. The guard bounds the steps per site.
    synchronized void tick(java.time.Instant sim) {
        for (int i = 0; i < settings.length; i++) {
            String site = factors.sites().get(i);
            java.time.Instant t = evaluated[i];
            // The guard caps the walk at 100,000 changes per site per tick; past that, the
            // remaining intermediate changes go unlogged, but the factor at `sim` is still
            // published below.
            for (int guard = 0; guard < 100_000; guard++) {
                java.time.Instant n = nextChange(settings[i], seed, site, t, began[i], shifts);
                // A change exactly at `sim` is still walked, so it is logged at its own moment.
                if (n == null || n.isAfter(sim)) {
                    break;
                }
                // Intermediate factors are only logged, never published; only the final value at
                // `sim` reaches `factors`.
                maybeLog(i, factor(settings[i], seed, site, n, began[i], shifts), n);
                t = n;
            }
            // `evaluated` only moves forward: a `sim` earlier than it publishes a factor but
            // leaves the walk start unchanged.
            if (sim.isAfter(evaluated[i])) {
                evaluated[i] = sim;
            }
            // Published with `set`, which bumps the version only when the stored bits actually
            // change.
            double f = factor(settings[i], seed, site, sim, began[i], shifts);
            factors.set(i, f);
            maybeLog(i, f, sim);
        }
        changed();
    }

    private void maybeLog(int site, double f, java.time.Instant at) {
        double last = logged[site];
        // Logs on the first value, on a move to or from zero, or on a relative change above 5 %:
        // from a last logged 2.0, 2.09 (4.5 %) is quiet and 2.11 (5.5 %) logs.
        if (Double.isNaN(last) || (f == 0) != (last == 0)
                || (last > 0 && Math.abs(f / last - 1) > LOG_SHARE)) {
            log(site, f, at, Reason.PROFILE);
        }
    }

    /// The earliest simulated moment after `after` at which a site's
    /// factor can change, combining the profile's steps with `jitter`
    /// (which changes at every `jitter-every` slot). `null` when nothing
    /// changes ahead.
    static java.time.Instant nextChange(SiteLoad load, long seed, String site,
            java.time.Instant after, java.time.Instant began, Shifts shifts) {
        long a = after.toEpochMilli();
        long next = Long.MAX_VALUE;
        if (load.jitter() > 0) {
            // Next jitter slot boundary strictly after `a`: with slots of 5,000 ms, `a` = 12,345
            // gives 15,000 and `a` = 15,000 gives 20,000.
            long j = Math.max(1, load.jitterEvery().toMillis());
            next = Math.min(next, (Math.floorDiv(a, j) + 1) * j);
        }
        switch (load.profile()) {
            case CONSTANT -> { }
            case BURSTS -> {
                long every = load.bursts().every().toMillis();
                long length = load.bursts().length().toMillis();
                // The same seed key as in `bursts`, so the predicted edges line up with the
                // computed factor.
                long offset = Math.floorMod(PlantGenerator.seedFor(seed, site + "/load/bursts"), every);
                long phase = Math.floorMod(a - offset, every);
                // Inside a burst the next change is its end, otherwise the next burst start: with
                // `every` 600,000 ms and length 60,000 ms, phase 30,000 gives `a` + 30,000 and
                // phase 100,000 gives `a` + 500,000.
                next = Math.min(next, a + (phase < length ? length - phase : every - phase));
            }
            case RAMP -> {
                long b = began.toEpochMilli();
                long end = b + load.ramp().over().toMillis();
                if (a < end) {
                    // Before `began` the next change is `began`; during the ramp it is the next
                    // whole second after `began`, capped at the end. With `began` 0 and `over`
                    // 2,500 ms, `a` = 1,200 gives 2,000 and `a` = 2,100 gives 2,500.
                    long step = a < b ? b : b + ((a - b) / 1_000 + 1) * 1_000;
                    next = Math.min(next, Math.min(step, end));
                }
            }
            case SHIFT_CURVE -> next = Math.min(next, nextCurveChange(load.curve(), a, shifts));
        }
        // A constant profile without jitter, or a finished ramp without jitter, yields `null`.
        return next == Long.MAX_VALUE ? null : java.time.Instant.ofEpochMilli(next);
    }

    /// The earliest shift start, ramp-up step or end, break start or break
    /// end after `after`.
    private static long nextCurveChange(SiteLoad.Curve curve, long after, Shifts shifts) {
        ZoneId zone = shifts.zone();
        // Yesterday, today and tomorrow are scanned so that starts and breaks near local midnight
        // are found. Tomorrow's shift starts always lie ahead, so the result stays finite.
        LocalDate today = java.time.Instant.ofEpochMilli(after).atZone(zone).toLocalDate();
        long up = curve.rampUp().toMillis();
        long next = Long.MAX_VALUE;
        for (LocalDate d : List.of(today.minusDays(1), today, today.plusDays(1))) {
            for (LocalTime start : shifts.starts()) {
                long s = ZonedDateTime.of(d, start, zone).toInstant().toEpochMilli();
                if (s > after) {
                    next = Math.min(next, s);
                } else if (up > 0 && after < s + up) {
                    // While a shift's ramp-up is running, the next change is the next whole second
                    // since the start, capped at the end of the ramp-up.
                    next = Math.min(next, Math.min(s + up, s + ((after - s) / 1_000 + 1) * 1_000));
                }
            }
            // Break starts and ends ahead both count, because a break caps the multiplier and its
            // end releases it.
            for (SiteLoad.Break b : curve.breaks()) {
                long s = ZonedDateTime.of(d, b.at(), zone).toInstant().toEpochMilli();
                long e = s + b.length().toMillis();
                if (s > after) {
                    next = Math.min(next, s);
                }
                if (e > after) {
                    next = Math.min(next, e);
                }
            }
        }
        return next;
    }

    private void log(int site, double f, java.time.Instant sim, Reason reason) {
        // Every logged value becomes the new reference for `maybeLog`, including `update` calls.
        logged[site] = f;
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("simTime", sim.toString());
        fields.put("site", factors.sites().get(site));
        // Rounded to three decimals for the log only, e.g. 1.23456 is logged as 1.235.
        fields.put("factor", Math.round(f * 1000) / 1000.0);
        fields.put("base", settings[site].factor());
        fields.put("profile", settings[site].profile().id());
        fields.put("reason", reason.id());
        Log.event("load", fields);
    }

    /// The site factor at a simulated moment: the base factor times the
    /// profile's multiplier (`ramp` counts from `began`), with `jitter`
    /// re-rolled in every `jitter-every` slot, seeded per site. Clamped
    /// to [0, 1000].
    public static double factor(SiteLoad load, long seed, String site,
            java.time.Instant sim, java.time.Instant began, Shifts shifts) {
        // The profile multiplier; the base factor is applied only at the end.
        double m = switch (load.profile()) {
            case CONSTANT -> 1.0;
            case BURSTS -> bursts(load.bursts(), seed, site, sim);
            case RAMP -> ramp(load.ramp(), java.time.Duration.between(began, sim));
            case SHIFT_CURVE -> shiftCurve(load.curve(), sim, shifts);
        };
        if (load.jitter() > 0) {
            // Slots are aligned to the epoch, and their hash depends only on seed, site and slot,
            // so one slot always yields the same jitter.
            long slot = Math.floorDiv(sim.toEpochMilli(), Math.max(1, load.jitterEvery().toMillis()));
            long h = PlantGenerator.seedFor(seed, site + "/load/jitter/" + slot);
            // The top 53 bits times 2^-53 give a uniform `u` in [0, 1).
            double u = (h >>> 11) * 0x1.0p-53;
            // Scales by [1 - jitter, 1 + jitter): with jitter 0.1 and `u` 0.75 the multiplier
            // grows by 5 %.
            m *= 1.0 + load.jitter() * (2.0 * u - 1.0);
        }
        // Clamping also catches a jitter above 1, which could make the product negative.
        return Math.max(0.0, Math.min(1_000.0, load.factor() * m));
    }

    /// The shift curve multiplier: 1 in day shifts, `night` in the shift
    /// containing [LoadControl#NIGHT]; after each shift start it rises
    /// linearly in whole seconds from `night` over `rampUp`, and during
    /// breaks it is at most `night`.
    static double shiftCurve(SiteLoad.Curve curve, java.time.Instant sim, Shifts shifts) {
        ZoneId zone = shifts.zone();
        LocalDate today = sim.atZone(zone).toLocalDate();
        List<LocalTime> starts = shifts.starts();
        int n = starts.size();
        // Falls back to the last start if no interval contains 03:00.
        int night = n - 1;
        for (int i = 0; i < n; i++) {
            LocalTime from = starts.get(i);
            LocalTime to = starts.get((i + 1) % n);
            // A shift runs from its start up to the next start; the last shift wraps past
            // midnight. With starts [06:00, 14:00, 22:00], only 22:00 to 06:00 contains 03:00, so
            // the night index is 2.
            boolean in = from.isBefore(to)
                    ? !NIGHT.isBefore(from) && NIGHT.isBefore(to)
                    : !NIGHT.isBefore(from) || NIGHT.isBefore(to);
            if (in) {
                night = i;
            }
        }
        java.time.Instant start = null;
        int shift = -1;
        // Yesterday's starts are included, so a latest start at or before `sim` is always found,
        // and `start` is never null below.
        for (LocalDate d : List.of(today.minusDays(1), today)) {
            for (int i = 0; i < n; i++) {
                java.time.Instant s = ZonedDateTime.of(d, starts.get(i), zone).toInstant();
                if (!s.isAfter(sim) && (start == null || s.isAfter(start))) {
                    start = s;
                    shift = i;
                }
            }
        }
        // In the night shift the level equals `night`, so its ramp-up is flat.
        double level = shift == night ? curve.night() : 1.0;
        double m = level;
        long up = curve.rampUp().toNanos();
        // Truncated to whole seconds, matching the steps that `nextCurveChange` predicts.
        long since = java.time.Duration.between(start, sim).toSeconds() * 1_000_000_000L;
        if (up > 0 && since < up) {
            // Example: `night` 0.4, level 1, a 600 s ramp-up and 150 s since the start give 0.4 +
            // 0.6 × 0.25 = 0.55.
            m = curve.night() + (level - curve.night()) * since / up;
        }
        // Breaks cap the multiplier at the night level.
        for (LocalDate d : List.of(today.minusDays(1), today)) {
            for (SiteLoad.Break b : curve.breaks()) {
                java.time.Instant s = ZonedDateTime.of(d, b.at(), zone).toInstant();
                // Yesterday's breaks are checked too, so a break that began before local midnight
                // still caps the multiplier after it.
                if (!sim.isBefore(s) && sim.isBefore(s.plus(b.length()))) {
                    m = Math.min(m, curve.night());
                }
            }
        }
        return m;
    }

    /// Within an interval: `height` for `length`, then 1; the origin is
    /// seeded per site so the sites do not spike in lockstep.
    static double bursts(SiteLoad.Bursts bursts, long seed, String site, java.time.Instant sim) {
        long every = bursts.every().toMillis();
        // Per-site offset of the burst grid, derived from the seed, so sites with the same
        // settings spike at different times.
        long offset = Math.floorMod(PlantGenerator.seedFor(seed, site + "/load/bursts"), every);
        long phase = Math.floorMod(sim.toEpochMilli() - offset, every);
        return phase < bursts.length().toMillis() ? bursts.height() : 1.0;
    }

    /// Linear from `from` to `to` over `over`, then holding `to`; the
    /// elapsed time counts in whole simulated seconds.
    static double ramp(SiteLoad.Ramp ramp, java.time.Duration since) {
        long over = ramp.over().toNanos();
        long t = Math.max(0, since.toNanos());
        // Truncates elapsed time to whole seconds until the ramp is over. From 1 to 3 over 10 s,
        // 4.7 s counts as 4 s and gives 1.8; a negative `since` counts as 0 and gives `from`.
        t = t >= over ? t : t / 1_000_000_000 * 1_000_000_000;
        return t >= over ? ramp.to() : ramp.from() + (ramp.to() - ramp.from()) * t / over;
    }

    /// The site factor at `n` moments `step` apart starting at `from`,
    /// with a ramp counted from `from`.
    static List<Double> sequence(SiteLoad load, long seed, String site,
            java.time.Instant from, java.time.Duration step, int n, Shifts shifts) {
        List<Double> out = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Each sample passes `from` as the ramp start, so a ramp begins at the first sample.
            out.add(factor(load, seed, site, from.plus(step.multipliedBy(i)), from, shifts));
        }
        return out;
    }
}
