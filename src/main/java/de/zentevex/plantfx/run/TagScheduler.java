/*
 * Drives the sends of all tags on a timing wheel of 512 one-millisecond slots. begin builds one
 * Entry per sending tag and inserts it. These are tags with a positive rate, report tags when
 * nextShift is set, and once-replayed topics. The daemon loop calls runDue about every
 * millisecond; runDue reads the ticker, applies changed load factors, then runs every elapsed
 * tick. runTick empties a slot, fires the entries whose dueTick has come and re-inserts them, and
 * relinks entries due on a later lap. fire hands each send to the sink with a simulated time
 * derived from its due time and the clock speed. Wheel state is touched only by whoever runs
 * runDue; other threads read the counters through volatile fields and atomic arrays.
 */
package de.zentevex.plantfx.run;

import de.zentevex.plantfx.behaviour.SimClock;
import de.zentevex.plantfx.namespace.Replayed;
import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.PlantGenerator;
import de.zentevex.plantfx.plant.Tag;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.locks.LockSupport;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;

/**
 * Schedules the sends of all tags on a wheel of 512 slots with 1 ms ticks. Each slot holds a
 * singly-linked list of the entries due in it. The send rates of scaled tags follow the load
 * factor of their site; at factor 0 a tag is parked instead of removed. After a stall the
 * missed ticks are worked through, at most the last 512.
 */
public final class TagScheduler {

    private static final System.Logger LOG = System.getLogger(TagScheduler.class.getName());

    /**
     * A due tick maps to slot dueTick & MASK, so an entry more than 512 ticks ahead shares a slot
     * with nearer ones and is passed over until its lap comes.
     */
    private static final int SLOTS = 1 << 9;
    private static final int MASK = SLOTS - 1;
    /** One wheel tick: 1 ms. */
    private static final long TICK_NANOS = 1_000_000L;
    /** A tag lagging more than this skips the missed sends instead of catching up in a burst. */
    static final long MAX_LAG_MS = 1_000L;
    /** The lag counts per millisecond, plus one overflow bucket beyond MAX_LAG_MS. */
    private static final int LAG_BUCKETS = (int) MAX_LAG_MS + 1;

    /**
     * Relative change against the last walked factor above which the tags of a site are
     * rescheduled; smaller changes take effect at each tag's next send.
     */
    static final double WALK_SHARE = 0.05;
    /** Minimum gap between two reschedules of one site, in nanoseconds. */
    static final double MIN_WALK_GAP_NANOS = 5e8;

    static final int ONCE_PER_SECOND = 5000;

    /**
     * Scheduling state of one tag; entries are reused and relinked, with next chaining them inside
     * one slot.
     */
    private static final class Entry {
        final Tag tag;
        /** Index into the load factors' sites. */
        final int site;
        /**
         * Wall nanoseconds between sends at factor 1, that is 1e9 / (rate * speed); for example
         * rate 10 at speed 2 gives 5e7. It is infinite for once tags and zero for report tags.
         */
        final double basePeriodNanos;
        /** Whether the period follows the site's load factor; false for heartbeats. */
        final boolean scaled;
        /** Messages per send: UNS and/or Sparkplug B. */
        final int weight;
        /**
         * basePeriodNanos divided by the current factor; base 1e8 at factor 0.5 gives 2e8, halving
         * the rate.
         */
        double periodNanos;
        /** The factor the current period is based on. */
        double factor = 1.0;
        /** Not on the wheel while its factor is zero; dueNanos then holds what is left until the next send. */
        boolean parked;
        /** Report tag: not scaled by factors, but published at the targets given by nextShift. */
        final boolean shiftly;
        /** Replayed topic that is published once. */
        boolean once;
        /** Next simulated time handed to the sink. */
        Instant target;
        /** Next due time, in nanoseconds since start. */
        double dueNanos;
        /**
         * ceil(dueNanos / 1e6), set by insert; the entry fires on the first tick at or after it.
         */
        long dueTick;
        Entry next;

        Entry(Tag tag, int site, double basePeriodNanos, boolean scaled, boolean shiftly) {
            this.tag = tag;
            this.site = site;
            this.basePeriodNanos = basePeriodNanos;
            this.periodNanos = basePeriodNanos;
            this.scaled = scaled;
            this.shiftly = shiftly;
            // Both flags give 2, neither gives 0; such a tag still fires but adds nothing to
            // siteMessages.
            this.weight = (tag.uns() ? 1 : 0) + (tag.sparkplug() ? 1 : 0);
        }
    }

    /**
     * Heads of the per-slot lists; insert pushes to the front.
     */
    private final Entry[] slots = new Entry[SLOTS];

    private final List<Tag> tags;
    private final SimClock clock;
    private final Sink sink;
    private final long seed;
    private final LoadFactors factors;
    private Entry[] all = new Entry[0];
    /** Factors last read per site. */
    private double[] applied;
    /** Factors the site's tags were last rescheduled for. */
    private double[] walked;
    /** Time of the last reschedule per site, in nanoseconds since start. */
    private double[] lastWalk;
    /** Site has a far change waiting for MIN_WALK_GAP_NANOS to pass. */
    private boolean[] walkWaits;
    /** When the next waiting reschedule is due. */
    private double walkDue = Double.MAX_VALUE;
    /**
     * The factors' version last read; runDue calls applyFactors when the current version differs.
     */
    private int seenVersion;
    /**
     * Counts applyFactors passes that actually rebuilt the wheel.
     */
    private long walks;
    /** Messages sent per site by scaled tags. */
    private final AtomicLongArray siteMessages;
    /** Time source in nanoseconds. */
    private final LongSupplier ticker;
    /** Next target of a report tag; null disables report tags. */
    private final UnaryOperator<Instant> nextShift;
    /**
     * Ticker reading at begin; all due times are nanoseconds relative to it.
     */
    private long startTicks;
    private Instant simStart;
    /**
     * -1 until begin sets it to 0; runDue then runs ticks from tick + 1 on.
     */
    private long tick = -1L;
    /** The current tick in nanoseconds since start; the lag of sends is measured against it. */
    private double nowNanos;
    /**
     * published and skipped are written only by the thread running runDue, so plain increments on
     * the volatile fields do not collide.
     */
    private volatile long published;
    private volatile long skipped;
    /** Publishing lag: one counter per millisecond, the last one collects everything above. */
    private final AtomicLongArray lagCounts = new AtomicLongArray(LAG_BUCKETS);
    /**
     * Shared by sink.due and sink.flush failures, so only the very first failure of either kind is
     * logged.
     */
    private boolean sinkFailureLogged;

    private volatile boolean running;
    private Thread thread;

    public TagScheduler(List<Tag> tags, SimClock clock, Sink sink) {
        this(tags, clock, sink, 0);
    }

    public TagScheduler(List<Tag> tags, SimClock clock, Sink sink, long seed) {
        this(tags, clock, sink, seed, clock::ticks, null);
    }

    /** Scheduler with report tags following nextShift. */
    public TagScheduler(List<Tag> tags, SimClock clock, Sink sink, long seed, UnaryOperator<Instant> nextShift) {
        this(tags, clock, sink, seed, clock::ticks, nextShift);
    }

    /** Scheduler with explicit load factors. */
    public TagScheduler(List<Tag> tags, SimClock clock, Sink sink, long seed, UnaryOperator<Instant> nextShift, LoadFactors factors) {
        this(tags, clock, sink, seed, clock::ticks, nextShift, factors);
    }

    /** With explicit time source. */
    TagScheduler(List<Tag> tags, SimClock clock, Sink sink, long seed, LongSupplier ticker) {
        this(tags, clock, sink, seed, ticker, null);
    }

    /** With explicit time source and report tags. */
    TagScheduler(List<Tag> tags, SimClock clock, Sink sink, long seed, LongSupplier ticker, UnaryOperator<Instant> nextShift) {
        this(tags, clock, sink, seed, ticker, nextShift, null);
    }

    /** Full scheduler: explicit time source, report tags and factors; without factors every site gets 1.0. */
    TagScheduler(List<Tag> tags, SimClock clock, Sink sink, long seed, LongSupplier ticker, UnaryOperator<Instant> nextShift,
                 LoadFactors factors) {
        this.nextShift = nextShift;
        // Later changes to the caller's list do not reach the scheduler.
        this.tags = List.copyOf(tags);
        this.clock = clock;
        this.sink = sink;
        this.seed = seed;
        this.ticker = ticker;
        // Without factors, one site per distinct tag site in order of first appearance, each at
        // factor 1.0.
        if (factors == null) {
            var sites = new LinkedHashSet<String>();
            for (var t : tags) {
                sites.add(t.line().site());
            }
            factors = LoadFactors.ones(List.copyOf(sites));
        }
        this.factors = factors;
        // Indexed by factors.index, so it follows the order of the factors' sites.
        siteMessages = new AtomicLongArray(factors.sites().size());
    }

    /** Number of reschedules so far. */
    long walks() {
        return walks;
    }

    /** The load factors of this scheduler. */
    public LoadFactors factors() {
        return factors;
    }

    /** Messages sent since start by scaled tags, per site in the order of the factors' sites. */
    public long[] siteMessages() {
        // Each element is read separately, so the array is not one consistent instant across
        // sites.
        var out = new long[siteMessages.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = siteMessages.get(i);
        }
        return out;
    }

    /** Nominal messages per second per site at factor 1: the rates of scaled timer tags times their messages per send. */
    public double[] basePerSecond() {
        var out = new double[factors.sites().size()];
        for (var tag : tags) {
            int site = factors.index(tag.line().site());
            // Sites the factors do not know (negative index) and heartbeat tags are left out. A
            // tag at rate 2 with both UNS and Sparkplug B adds 4.
            if (site >= 0 && tag.rate() > 0 && tag.heartbeat() == 0) {
                out[site] += tag.rate() * ((tag.uns() ? 1 : 0) + (tag.sparkplug() ? 1 : 0));
            }
        }
        return out;
    }

    /**
     * begin runs on the calling thread before Thread.start, so the loop thread sees the state it
     * built. A second call throws, even after stop, because thread stays set.
     */
    public synchronized void start() {
        if (thread != null) {
            throw new IllegalStateException("already started");
        }
        begin();
        running = true;
        thread = new Thread(this::loop, "plantfx-scheduler");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        // unpark wakes the loop from parkNanos so it sees running false; join waits at most 5 s
        // and keeps the interrupt flag if interrupted.
        running = false;
        if (thread != null) {
            LockSupport.unpark(thread);
            try {
                thread.join(5_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public long published() {
        return published;
    }

    /** Missed sends of tags that lagged for more than MAX_LAG_MS. */
    public long skipped() {
        return skipped;
    }

    /** Publishing lag since start, per millisecond. */
    public Lag lag() {
        var counts = new long[LAG_BUCKETS];
        for (int i = 0; i < LAG_BUCKETS; i++) {
            counts[i] = lagCounts.get(i);
        }
        return new Lag(counts);
    }

    /** Snapshot of the publishing lag counts. */
    public static final class Lag {
        private final long[] counts;

        Lag(long[] counts) {
            this.counts = counts;
        }

        /** Number of sends in this snapshot. */
        public long count() {
            return Arrays.stream(counts).sum();
        }

        /** Delay percentile in milliseconds, rounded up to an integer millisecond. */
        public long percentileMillis(double q) {
            long total = count();
            if (total == 0) {
                return 0;
            }
            // Bucket i holds lags in [i, i+1) ms, so the bucket reaching the rank returns its
            // upper bound i + 1. With counts {3, 1}, q 0.9 gives rank ceil(3.6) = 4; seen reaches
            // 3 in bucket 0 and 4 in bucket 1, so the result is 2.
            long rank = Math.max(1, (long) Math.ceil(q * total));
            long seen = 0;
            for (int i = 0; i < counts.length; i++) {
                seen += counts[i];
                if (seen >= rank) {
                    return i + 1;
                }
            }
            // Reached only when q above 1 makes rank exceed the total.
            return counts.length;
        }

        /** Maximum seen delay in milliseconds; zero if nothing was published. */
        public long maxMillis() {
            for (int i = counts.length - 1; i >= 0; i--) {
                if (counts[i] > 0) {
                    // A send in the overflow bucket makes the maximum LAG_BUCKETS, 1001 ms.
                    return i + 1;
                }
            }
            return 0;
        }

        /** Difference of two snapshots of the same scheduler. */
        public Lag minus(Lag earlier) {
            var d = new long[counts.length];
            for (int i = 0; i < d.length; i++) {
                // Both snapshots hold LAG_BUCKETS counts, so the difference is the sends recorded
                // between the two snapshots.
                d[i] = counts[i] - earlier.counts[i];
            }
            return new Lag(d);
        }
    }

    /** Sets up the schedule; can also be called directly, without the thread. */
    void begin() {
        // Due times and simulated times are both measured from this pair of start readings.
        startTicks = ticker.getAsLong();
        simStart = clock.simNow();
        tick = 0;
        double speed = clock.speed();
        int n = factors.sites().size();
        // Recording the version here keeps a factor change made before begin from being applied a
        // second time.
        seenVersion = factors.version();
        applied = new double[n];
        for (int i = 0; i < n; i++) {
            applied[i] = factors.get(i);
        }
        walked = applied.clone();
        lastWalk = new double[n];
        // Minus infinity lets the first far change of each site reschedule at once.
        Arrays.fill(lastWalk, Double.NEGATIVE_INFINITY);
        walkWaits = new boolean[n];

        var entries = new ArrayList<Entry>();
        // Once tags follow each other 0.2 ms apart, retained ones first.
        var onceIndex = new int[]{0};
        var onceOrder = new IdentityHashMap<Tag, Integer>();
        // Two passes, retained tags first, number the once tags; tag i is due at i * 0.2 ms, so
        // the third one is due at 0.4 ms.
        for (boolean retained : new boolean[]{true, false}) {
            for (var tag : tags) {
                if (!(tag.rate() > 0) && tag.replayed() instanceof Replayed.Topic t
                        && t.once() && tag.retained() == retained) {
                    onceOrder.put(tag, onceIndex[0]++);
                }
            }
        }
        for (var tag : tags) {
            boolean shiftly = !(tag.rate() > 0) && tag.kind() == Kind.REPORT && nextShift != null;
            boolean once = !(tag.rate() > 0) && tag.replayed() instanceof Replayed.Topic t && t.once();
            // Tags without a positive rate send only as report or once tags; others get no entry.
            if (!(tag.rate() > 0) && !shiftly && !once) {
                continue;
            }
            int site = factors.index(tag.line().site());
            // The seed and the site/path string give each tag the same phase on every run with the
            // same seed.
            long hash = PlantGenerator.seedFor(seed, tag.line().site() + "/" + tag.path());
            // Phase in [0, 1), deterministic per tag, so that not all tags fall into the same slot.
            double phase = (hash >>> 11) * 0x1.0p-53;
            Entry e;
            if (once) {
                // No period: dueNanos is the offset of the single send.
                e = new Entry(tag, site, Double.POSITIVE_INFINITY, false, false);
                e.once = true;
                e.dueNanos = onceOrder.get(tag) * 200_000.0;
                // Parked while the site's factor is zero.
                if (site >= 0 && applied[site] == 0) {
                    e.parked = true;
                }
            } else if (shiftly) {
                e = new Entry(tag, site, 0, false, true);
                // The first target lies phase * 10 s into simulated time; phase 0.25 at speed 2
                // gives target +2.5 s and a due time of 1.25e9 ns.
                e.target = simStart.plusNanos(Math.round(phase * 1.0e10));
                e.dueNanos = phase * 1.0e10 / speed;
            } else {
                // Only non-heartbeat tags of a known site follow the load factor.
                boolean scaled = tag.heartbeat() == 0 && site >= 0;
                e = new Entry(tag, site, 1.0e9 / (tag.rate() * speed), scaled, false);
                double f = scaled ? applied[site] : 1.0;
                if (f == 0) {
                    // Parked: the phase is kept for when the factor returns.
                    e.parked = true;
                    // A parked timer entry keeps its due time as a fraction of a period;
                    // reschedule multiplies it by the new period.
                    e.dueNanos = phase;
                } else {
                    // phase is under one period here
                    e.factor = f;
                    e.periodNanos = e.basePeriodNanos / f;
                    e.dueNanos = phase * e.periodNanos;
                }
            }
            entries.add(e);
            if (!e.parked) {
                insert(e);
            }
        }
        // all also holds parked entries, so applyFactors can reach and resume them.
        all = entries.toArray(new Entry[0]);
    }

    /**
     * Reads the current factors and rebuilds the wheel for the sites whose factor changed
     * far enough; a site rescheduled less than MIN_WALK_GAP_NANOS ago waits.
     */
    private void applyFactors(double now) {
        seenVersion = factors.version();
        // walkDue is recomputed from the sites that are still waiting.
        walkDue = Double.MAX_VALUE;
        boolean[] walk = null;
        for (int s = 0; s < applied.length; s++) {
            double f = factors.get(s);
            // An unchanged site is skipped unless it has a reschedule waiting for the gap to pass.
            if (f == applied[s] && !walkWaits[s]) {
                continue;
            }
            applied[s] = f;
            double w = walked[s];
            // Only a switch to or from zero or a change beyond WALK_SHARE reschedules; smaller changes take effect at the next send.
            boolean far = (f == 0) != (w == 0) || w > 0 && Math.abs(f / w - 1.0) > WALK_SHARE;
            walkWaits[s] = false;
            if (!far) {
                continue;
            }
            // Within 0.5 s of the last reschedule the site waits and walked stays old. walkDue
            // makes runDue call again once the gap has passed, even if the version does not
            // change.
            if (now - lastWalk[s] < MIN_WALK_GAP_NANOS) {
                walkWaits[s] = true;
                walkDue = Math.min(walkDue, lastWalk[s] + MIN_WALK_GAP_NANOS);
                continue;
            }
            if (walk == null) {
                walk = new boolean[applied.length];
            }
            walk[s] = true;
            walked[s] = f;
            lastWalk[s] = now;
        }
        if (walk == null) {
            return;
        }
        walks++;
        // Slots hold entries of all sites mixed, so the whole wheel is cleared and every entry
        // re-inserted, not only those of the walked sites.
        Arrays.fill(slots, null);
        // Rescheduled entries are not due before the next tick.
        double earliest = (tick + 1) * 1.0e6;
        for (var e : all) {
            if (e.scaled && walk[e.site]) {
                reschedule(e, now, earliest);
            } else if (e.once && e.site >= 0 && walk[e.site] && Double.isFinite(e.dueNanos)) {
                onceFactor(e, now, earliest);
            }
            if (!e.parked) {
                insert(e);
            }
        }
    }

    /** Parks a once tag while its site's factor is zero, keeping the time left, and resumes it afterwards. */
    private void onceFactor(Entry e, double now, double earliest) {
        double f = applied[e.site];
        if (f == 0 && !e.parked) {
            e.parked = true;
            // A parked once tag keeps the time left to its send; resuming adds it to the current
            // time, but never before the next tick.
            e.dueNanos = Math.max(0, e.dueNanos - now);
        } else if (f > 0 && e.parked) {
            e.parked = false;
            e.dueNanos = Math.max(earliest, now + e.dueNanos);
        }
    }

    /** Moves an entry to its site's current factor, scaling the time left until its next send. */
    private void reschedule(Entry e, double now, double earliest) {
        double f = applied[e.site];
        if (e.parked) {
            if (f > 0) {
                e.parked = false;
                e.factor = f;
                e.periodNanos = e.basePeriodNanos / f;
                // dueNanos holds the fraction of a period left.
                e.dueNanos = Math.max(earliest, now + e.dueNanos * e.periodNanos);
            }
            return;
        }
        double left = e.dueNanos - now;
        if (f == 0) {
            e.parked = true;
            // Stores the fraction of the period still left, clamped to [0, 1]; 3e7 left of a 1e8
            // period gives 0.3.
            e.dueNanos = Math.max(0, Math.min(1.0, left / e.periodNanos));
            return;
        }
        if (left > 0) {
            // The time left scales by old over new factor: 4e7 left at factor 1 becomes 2e7 at
            // factor 2. An overdue entry (left <= 0) keeps its due time and fires on the next
            // tick.
            e.dueNanos = Math.max(earliest, now + left * e.factor / f);
        }
        // Updated only after the step above, which needs the old factor.
        e.factor = f;
        e.periodNanos = e.basePeriodNanos / f;
    }

    /**
     * Applies changed factors and runs all ticks up to now, at most the last SLOTS of them.
     */
    void runDue() {
        // Nanoseconds since begin; now is the whole millisecond tick, and floorDiv keeps it
        // correct for negative differences.
        long elapsed = ticker.getAsLong() - startTicks;
        long now = Math.floorDiv(elapsed, TICK_NANOS);
        if (factors.version() != seenVersion || elapsed >= walkDue) {
            // The time passed in never lies before the start of the last run tick.
            applyFactors(Math.max(elapsed, tick * 1.0e6));
        }
        if (now <= tick) {
            return;
        }
        // After a longer stall one pass over the wheel reaches every entry.
        long from = Math.max(tick + 1, now - SLOTS + 1);
        // Lag is measured against the current tick for every tick run in this pass, including the
        // catch-up ticks.
        nowNanos = now * 1.0e6;
        for (long t = from; t <= now; t++) {
            runTick(t);
        }
        tick = now;
        try {
            // One flush per pass, after all ticks, so the sink gets the sends of a stall as one
            // batch.
            sink.flush();
        } catch (RuntimeException ex) {
            if (!sinkFailureLogged) {
                sinkFailureLogged = true;
                LOG.log(System.Logger.Level.ERROR, "handing over due tags failed; further failures are not logged", ex);
            }
        }
    }

    private void runTick(long t) {
        int slot = (int) (t & MASK);
        Entry e = slots[slot];
        slots[slot] = null;
        double tickNanos = t * 1.0e6;
        while (e != null) {
            Entry next = e.next;
            // An entry for a later lap goes back to the same slot. A fired entry may land there
            // too; it is prepended to the rebuilt list while the loop follows the old chain
            // through next, so it fires only once per tick.
            if (e.dueTick <= t) {
                fire(e, tickNanos);
                insert(e);
            } else {
                e.next = slots[slot];
                slots[slot] = e;
            }
            e = next;
        }
    }

    /** Publishes all sends of an entry due up to tickNanos; a changed factor of its site takes effect first. */
    private void fire(Entry e, double tickNanos) {
        if (e.shiftly) {
            fireShiftly(e);
            return;
        }
        if (e.scaled) {
            double f = applied[e.site];
            // Small factor changes take effect here; zero is handled only by applyFactors parking
            // the entry.
            if (f != e.factor && f > 0) {
                e.factor = f;
                e.periodNanos = e.basePeriodNanos / f;
            }
        }
        // More than a second behind: skip the missed sends.
        double lagNanos = nowNanos - e.dueNanos;
        if (!e.once && lagNanos > 1.0e9) {
            // Period 1e8 with lag 1.5e9 gives missed = 5 + 1 = 6; the due time moves 6e8 forward,
            // leaving a lag of 0.9e9, under a second. Once tags are excluded because their period
            // is infinite.
            long missed = (long) ((lagNanos - 1.0e9) / e.periodNanos) + 1;
            e.dueNanos += missed * e.periodNanos;
            skipped += missed;
        }
        // Simulated time of a send: its due time scaled by the clock speed.
        double speed = clock.speed();
        // An entry with a period under 1 ms sends several times per tick; 0.25 ms gives four. The
        // speed read just before this loop applies to all of them.
        while (e.dueNanos <= tickNanos) {
            countLag(e);
            var sim = simStart.plusNanos(Math.round(e.dueNanos * speed));
            try {
                sink.due(e.tag, sim);
            } catch (RuntimeException ex) {
                if (!sinkFailureLogged) {
                    sinkFailureLogged = true;
                    LOG.log(System.Logger.Level.ERROR, "publishing " + e.tag.path() + " failed; further failures are not logged", ex);
                }
            }
            // Counted as published even when the sink threw.
            published++;
            if (e.scaled) {
                // Get-then-set is enough with the scheduler as the only writer; readers may see
                // the value slightly late.
                siteMessages.lazySet(e.site, siteMessages.get(e.site) + e.weight);
            }
            e.dueNanos += e.periodNanos;
        }
    }

    /** Report tag: publishes at its target, then moves on to the next target. */
    private void fireShiftly(Entry e) {
        double speed = clock.speed();
        var sim = e.target;
        countLag(e);
        try {
            sink.due(e.tag, sim);
        } catch (RuntimeException ex) {
            if (!sinkFailureLogged) {
                sinkFailureLogged = true;
                LOG.log(System.Logger.Level.ERROR, "publishing " + e.tag.path() + " failed; further failures are not logged", ex);
            }
        }
        published++;
        // The next target is derived from the target just published.
        e.target = nextShift.apply(sim);
        // Always move forward, even if the next target maps to the same due time.
        e.dueNanos = Math.max(e.dueNanos + 1, Duration.between(simStart, e.target).toNanos() / speed);
    }

    private void countLag(Entry e) {
        // Whole milliseconds behind the current tick, floored and capped: 2.7 ms lands in bucket
        // 2, anything from 1000 ms on in bucket 1000.
        int bucket = (int) Math.min(LAG_BUCKETS - 1L, (long) ((nowNanos - e.dueNanos) / 1.0e6));
        lagCounts.lazySet(bucket, lagCounts.get(bucket) + 1);
    }

    private void insert(Entry e) {
        // Rounding up means a send never fires before its due time; 3.2e6 ns gives tick 4.
        e.dueTick = (long) Math.ceil(e.dueNanos / TICK_NANOS);
        int slot = (int) (e.dueTick & MASK);
        e.next = slots[slot];
        slots[slot] = e;
    }

    private void loop() {
        while (running) {
            try {
                // A failing pass is logged and the loop goes on. parkNanos may return early or
                // late, but runDue works from elapsed time, not from the number of calls.
                runDue();
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.ERROR, "scheduler tick failed", ex);
            }
            LockSupport.parkNanos(TICK_NANOS);
        }
    }

}
