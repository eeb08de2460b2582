/*
 * Simulates one machine as a reproducible timeline of states, from which its state, alarms,
 * counters, activity and thermal levels and OEE ratios are read for any instant. generate draws a
 * day's run-and-stop pattern and paints that date's changeovers, breaks and maintenance over it.
 * build puts the previous day's overhanging piece in front of it and makes a Day, whose Segs carry
 * the in-day totals that come before them. seg finds the segment for an instant. Cumulative
 * queries add the totals of all earlier days from before(), which continues from the remembered
 * Progress or from a stored eight-day checkpoint. The three-day cache, progress and checkpoints
 * are the only mutable state; every other field is fixed in the constructor.
 */
package de.zentevex.plantfx.behaviour;

import de.zentevex.plantfx.plant.Machine;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Deterministic behaviour model of one machine. Each day's timeline is a pure function of the
 * machine seed and the day index; a query builds (or fetches from a small cache) only the days it
 * needs. Runtime, state transitions, alarm onsets, the counters and the OEE inputs all derive from
 * the same timeline.
 *
 * <p>Each day carries the totals accumulated within it; the totals at the start of a day are
 * carried forward from the epoch's day, with checkpoints every eight days.
 */
public final class MachineBehaviour {

    /**
     * Timeline units in milliseconds; all piece bounds are epoch milliseconds.
     */
    private static final long MIN = 60_000L;
    private static final long HOUR = 60 * MIN;
    private static final long DAY = 24 * HOUR;

    /** Mean RUNNING stretch before the per-machine scaling. */
    private static final double RUN_MEAN_MS = 3.0 * HOUR;
    /** Probability of a changeover at the start of a shift. */
    private static final double CHANGEOVER_PER_SHIFT = 0.8;
    /** Probability of a maintenance window on a given date. */
    private static final double MAINTENANCE_PER_DAY = 0.05;

    /** Days between cached checkpoints of the cumulative totals. */
    private static final int CHECKPOINT_EVERY = 8;

    /** Nominal parts per hour per machine kind; unknown kinds use 120. */
    private static final Map<String, Double> PARTS_PER_HOUR = Map.of(
            "cnc", 70.0, "press", 1000.0, "robot", 85.0, "conveyor", 1500.0,
            "oven", 30.0, "packer", 7200.0, "camera", 3600.0);

    private final Machine machine;
    /**
     * Sorted ascending, so shift i+1 follows shift i and the last shift runs on to the first shift
     * of the next date.
     */
    private final LocalTime[] shifts;
    /**
     * Turns local dates and shift times into instants; the day index itself comes from the
     * epoch-millisecond grid shifted by phase.
     */
    private final ZoneId zone;
    private final Instant epoch;
    /** Per-machine offset of the day grid (ms into the UTC day). */
    private final long phase;
    /** The day containing the epoch: the totals before it are zero. */
    private final long refDay;

    /**
     * Per-machine parameters drawn once in the constructor from the seed, so the same seed always
     * gives the same values.
     */
    private final double runMeanMs;
    private final double idealPerHour;
    private final double perfBase;
    private final double scrapBase;
    /** Average scrap share, reported while the machine is not running. */
    private final double scrapAverage;
    /** Counter values accumulated before the epoch, as for an established line. */
    private final double initialGood;
    private final double initialScrap;

    /**
     * One timeline section; {@code prev} is the state before it. {@code perf} and {@code scrap}
     * apply to {@code RUNNING} pieces, {@code alarm} and {@code lead} to {@code DOWN} pieces.
     */
    private record Piece(long start, long end, MachineState state, boolean stop,
                         MachineState prev, double perf, double scrap, Alarms.Def alarm, long lead) {
        /**
         * Plain piece: the predecessor defaults to RUNNING and it carries no performance, scrap,
         * fault or lead; generate attaches these later.
         */
        Piece(long start, long end, MachineState state, boolean stop) {
            this(start, end, state, stop, MachineState.RUNNING, 0, 0, null, 0);
        }
        /**
         * Copies the piece with another predecessor state; build uses it on the first piece of an
         * effective day.
         */
        Piece withPrev(MachineState p) {
            return new Piece(start, end, state, stop, p, perf, scrap, alarm, lead);
        }
        /**
         * Gives the piece new bounds and keeps every other attribute, for splitting, trimming and
         * merging.
         */
        Piece span(long s, long e) {
            return new Piece(s, e, state, stop, prev, perf, scrap, alarm, lead);
        }
    }

    /**
     * A scheduled happening before it is painted onto the timeline; {@code shift} is the shift
     * it belongs to ({@code -1} for maintenance).
     */
    private record Event(long start, long end, MachineState state, boolean stop, int category, int shift) {}

    /** Cumulative run and planned seconds, produced parts and scrapped parts. */
    record Totals(double run, double planned, double parts, double scrap) {
        /**
         * Totals for any day at or before refDay, and the start of every carry walk.
         */
        static final Totals ZERO = new Totals(0, 0, 0, 0);

        Totals plus(Totals o) {
            return new Totals(run + o.run, planned + o.planned, parts + o.parts, scrap + o.scrap);
        }
        /**
         * Lets the OEE ratios take interval differences as totals(to) minus totals(from).
         */
        Totals minus(Totals o) {
            return new Totals(run - o.run, planned - o.planned, parts - o.parts, scrap - o.scrap);
        }
        /**
         * May be fractional, because parts accrue continuously over running time.
         */
        double good() { return parts - scrap; }
    }

    /** A piece placed in its day, with the day's totals accumulated before it in {@code before}. */
    private static final class Seg {
        final Day day;
        final int idx;
        final long start, end;
        final MachineState state;
        final boolean stop;
        final MachineState prev;
        final double perf, scrap;
        final Alarms.Def alarm;
        final long lead;
        /**
         * Totals of the pieces earlier in the same day, counted only inside the day window.
         */
        final Totals before;

        /**
         * The caller supplies prev: the previous piece's state in the day, or the piece's own prev
         * for the first one.
         */
        Seg(Day day, int idx, Piece p, MachineState prev, Totals before) {
            this.day = day; this.idx = idx;
            start = p.start; end = p.end; state = p.state; stop = p.stop;
            this.prev = prev; perf = p.perf; scrap = p.scrap;
            alarm = p.alarm; lead = p.lead; this.before = before;
        }

        /**
         * A first segment that is yesterday's overhang starts before the window; clipping to
         * wStart keeps partial-second counts inside this day.
         */
        long inWindowStart() { return Math.max(start, day.wStart); }
    }

    /** One day's segments plus the totals accumulated within the day's window. */
    private static final class Day {
        final long index;
        final long wStart, wEnd;
        final Seg[] segs;
        final Totals total;

        /**
         * Walks the pieces in order, keeping running sums of run, planned, parts and scrap.
         */
        Day(long index, long wStart, long wEnd, List<Piece> pieces, double idealPerSec) {
            this.index = index;
            this.wStart = wStart;
            this.wEnd = wEnd;
            segs = new Seg[pieces.size()];
            double run = 0, planned = 0, parts = 0, scrap = 0;
            for (int i = 0; i < segs.length; i++) {
                Piece p = pieces.get(i);
                // The sums are snapshotted before this piece's share is added, so before covers
                // only earlier pieces.
                segs[i] = new Seg(this, i, p, i == 0 ? p.prev : pieces.get(i - 1).state,
                        new Totals(run, planned, parts, scrap));
                // Seconds of the piece inside [wStart, wEnd), so a stretch across a boundary is
                // counted once in each day for its own part; e.g. a piece from 20 minutes before
                // wStart to 10 minutes after counts 600 s here.
                double sec = Math.max(0, Math.min(p.end, wEnd) - Math.max(p.start, wStart)) / 1000.0;
                if (p.state == MachineState.RUNNING) {
                    run += sec;
                    // Ideal rate times the piece's performance; e.g. 3600 s at 0.025 parts/s and
                    // perf 0.9 gives 81 parts.
                    double made = sec * idealPerSec * p.perf;
                    parts += made;
                    scrap += made * p.scrap;
                }
                // Stop pieces (breaks, maintenance) are left out of planned time; every other
                // state, DOWN included, counts as planned.
                if (!p.stop) planned += sec;
            }
            total = new Totals(run, planned, parts, scrap);
        }
    }

    /** How far {@link #before} has been realised: the totals at the start of {@code day}. */
    private record Progress(long day, Totals totals) {}

    /** Most recently used days, newest first; the array is replaced, never mutated. */
    private volatile Day[] cache = new Day[0];
    /**
     * Replaced as a whole, so a reader always sees a day together with its own totals.
     */
    private volatile Progress progress;
    /**
     * Totals at the start of days refDay + 8k for k ≥ 1; putIfAbsent keeps the first value stored
     * for a day.
     */
    private final ConcurrentHashMap<Long, Totals> checkpoints = new ConcurrentHashMap<>();

    public MachineBehaviour(Machine machine, List<LocalTime> shifts, ZoneId zone, Instant epoch) {
        this.machine = machine;
        // Sorted copy; events() relies on shift i+1 being the next shift after shift i.
        this.shifts = shifts.stream().sorted().toArray(LocalTime[]::new);
        this.zone = zone;
        this.epoch = epoch;

        // Seeded only by the machine seed; the draws below must keep their order, since each one
        // moves the values of all later draws.
        SplittableRandom r = new SplittableRandom(mix(machine.seed(), 0xC0FFEEL));
        // Shifts the day grid by 0 to 24 h, so day boundaries differ between machines.
        this.phase = (long) (r.nextDouble() * DAY);
        // Scales the mean run by 0.6 to 1.6, i.e. 1.8 h to 4.8 h.
        this.runMeanMs = RUN_MEAN_MS * (0.6 + r.nextDouble());
        // 70% to 130% of the kind's nominal rate; e.g. a press runs between 700 and 1300 parts per
        // hour.
        this.idealPerHour = PARTS_PER_HOUR.getOrDefault(machine.kind(), 120.0) * (0.7 + 0.6 * r.nextDouble());
        // Base performance between 0.84 and 0.94.
        this.perfBase = 0.84 + 0.10 * r.nextDouble();
        // Base scrap share between 1.0% and 3.5%.
        this.scrapBase = 0.010 + 0.025 * r.nextDouble();
        this.scrapAverage = scrapBase;
        // An established line: between 30 and 330 days of production before the epoch.
        double established = 24 * (30 + 300 * r.nextDouble());
        // Hours of earlier production are 720 to 7920; e.g. 100 parts/h, perf 0.9 and 1000 h give
        // 90000 parts, from which the scrap share is split off.
        double parts = idealPerHour * perfBase * established;
        this.initialScrap = parts * scrapBase;
        this.initialGood = parts - initialScrap;
        // Day k covers [k*DAY + phase, (k+1)*DAY + phase); floorDiv keeps this right for instants
        // before the grid origin.
        this.refDay = Math.floorDiv(epoch.toEpochMilli() - phase, DAY);
        // The carry walk starts at the epoch's day with zero totals.
        this.progress = new Progress(refDay, Totals.ZERO);
    }

    public Machine machine() {
        return machine;
    }

    public Instant epoch() {
        return epoch;
    }

    public double idealPartsPerHour() {
        return idealPerHour;
    }

    public MachineState state(Instant sim) {
        return seg(sim.toEpochMilli()).state;
    }

    /** When the current state run began — continuous across day boundaries. */
    public Instant stateSince(Instant sim) {
        Seg s = seg(sim.toEpochMilli());
        long since = s.start;
        // Cross the day wrap, but bound it: a one-state machine must not replay its whole history.
        for (int guard = 0; guard < 400; guard++) {
            // Steps back one segment, crossing into the previous day when the current one is first
            // in its day.
            Seg prev;
            if (s.idx > 0) prev = s.day.segs[s.idx - 1];
            else {
                // Comes through the three-day cache, so a long walk back replaces the cached days.
                Day before = day(s.day.index - 1);
                prev = before.segs[before.segs.length - 1];
            }
            // Only the state is compared, so an idle wait followed by an idle break counts as one
            // run, even though the two pieces differ in their stop flag.
            if (prev.state != s.state) break;
            s = prev;
            // Takes the earlier start, which is also the day-crossing start of an overhang
            // segment.
            since = Math.min(since, s.start);
        }
        return Instant.ofEpochMilli(since);
    }

    /** Alarms active at the instant, including a pre-alarm warning ahead of an upcoming fault. */
    public List<Alarm> activeAlarms(Instant sim) {
        long ms = sim.toEpochMilli();
        Seg s = seg(ms);
        // The following segment is looked up only within the current day; for a day's last segment
        // next is null.
        Seg next = s.idx + 1 < s.day.segs.length ? s.day.segs[s.idx + 1] : null;
        return switch (s.state) {
            // The fault alarm is dated lead ms before the DOWN segment begins, the same instant
            // the running-time alarm below uses.
            case DOWN -> List.of(alarm(s.alarm, s.start - s.lead));
            // An idle piece with the stop flag is a break; any other idle piece raises the kind's
            // waiting alarm.
            case IDLE -> List.of(alarm(s.stop ? Alarms.BREAK : Alarms.waiting(machine.kind()), s.start));
            case SETUP -> List.of(alarm(Alarms.SETUP, s.start));
            case MAINTENANCE -> List.of(alarm(Alarms.MAINTENANCE, s.start));
            default -> {
                // Six minutes before a fault: a warning; within the lead time of an ALARM fault: the alarm itself.
                if (next != null && next.state == MachineState.DOWN && ms >= next.start - 6 * MIN) {
                    // Example: a fault at 10:00 with lead 40 s gives the warning from 09:54, and
                    // from 09:59:20 also the alarm itself when its severity is ALARM.
                    List<Alarm> out = new java.util.ArrayList<>(2);
                    out.add(new Alarm(next.alarm.code(), Alarm.Severity.WARNING,
                            Instant.ofEpochMilli(next.start - 6 * MIN), "Pre-alarm: " + next.alarm.text(), true));
                    if (ms >= next.start - next.lead && next.alarm.severity() == Alarm.Severity.ALARM) {
                        out.add(alarm(next.alarm, next.start - next.lead));
                    }
                    yield out;
                }
                yield List.of();
            }
        };
    }

    private static Alarm alarm(Alarms.Def d, long sinceMs) {
        return new Alarm(d.code(), d.severity(), Instant.ofEpochMilli(sinceMs), d.text());
    }

    /** Accumulated running seconds — a monotone per-machine counter. */
    public double runSeconds(Instant sim) {
        long ms = sim.toEpochMilli();
        Seg s = seg(ms);
        if (s.day.index < refDay) return 0;          // anchor gate: nothing happened before it
        // Earlier days, plus this day's earlier segments, plus the running time elapsed in the
        // current segment; e.g. running since 09:00 and queried at 09:30 adds 1800 s.
        return before(s.day.index).run + s.before.run
                + (s.state == MachineState.RUNNING ? (ms - s.inWindowStart()) / 1000.0 : 0);
    }

    /** Accumulated planned-production seconds; breaks and maintenance are not planned. */
    public double plannedSeconds(Instant sim) {
        return totals(sim).planned;
    }

    /** Accumulated good parts since the epoch. */
    double goodParts(Instant sim) {
        return totals(sim).good();
    }

    /** Cumulative totals from the epoch up to {@code sim}. */
    Totals totals(Instant sim) {
        long ms = sim.toEpochMilli();
        Seg s = seg(ms);
        if (s.day.index < refDay) return Totals.ZERO;
        // Seconds elapsed in the current segment inside its day window.
        double sec = (ms - s.inWindowStart()) / 1000.0;
        double run = 0, parts = 0, scrap = 0;
        if (s.state == MachineState.RUNNING) {
            run = sec;
            // Same rate formula as Day, so the partial segment joins smoothly with the day totals.
            parts = sec * idealPerHour / 3600.0 * s.perf;
            scrap = parts * s.scrap;
        }
        // Three layers added together: all earlier days, this day's earlier segments, and the
        // current partial segment; a stop segment adds no planned time.
        return before(s.day.index).plus(s.before)
                .plus(new Totals(run, s.stop ? 0 : sec, parts, scrap));
    }

    // A zero denominator is reported as 0, not infinity.

    public double availability(Instant from, Instant to) {
        // Run time over planned time within the interval; e.g. 6 h run in 7.5 h planned gives 0.8.
        Totals d = totals(to).minus(totals(from));
        return d.planned > 0 ? d.run / d.planned : 0;
    }

    public double performance(Instant from, Instant to) {
        Totals d = totals(to).minus(totals(from));
        // Parts made compared with what the ideal rate would give in the run time, which is the
        // run-weighted mean performance of the running pieces.
        return d.run > 0 ? d.parts / (d.run * idealPerHour / 3600.0) : 0;
    }

    public double quality(Instant from, Instant to) {
        Totals d = totals(to).minus(totals(from));
        // Good parts over all parts, i.e. one minus the parts-weighted scrap share.
        return d.parts > 0 ? d.good() / d.parts : 0;
    }

    /** Good and scrap part counters: the pre-epoch backfill plus the parts made since the epoch. */
    public Counters counters(Instant sim) {
        Totals t = totals(sim);
        // Each counter is floored on its own, so their sum can be one below the floor of the
        // combined total.
        return new Counters((long) Math.floor(initialGood + t.good()), (long) Math.floor(initialScrap + t.scrap));
    }

    /** Scrap share of the current running piece, or the average share when not running. */
    double scrapShare(Instant sim) {
        Seg s = seg(sim.toEpochMilli());
        return s.state == MachineState.RUNNING ? s.scrap : scrapAverage;
    }

    /**
     * Cumulative totals at the start of {@code index}'s day. Sequential days carry on from the last
     * result; a jump resumes from the nearest checkpoint, caching one every eight days on the way.
     * The checkpoints are counted from the reference day.
     */
    private Totals before(long index) {
        if (index <= refDay) return Totals.ZERO;     // nothing ships before the anchor
        Progress p = progress;
        // A repeated query for the same day is answered with no walk at all.
        if (p.day == index) return p.totals;
        long from;
        Totals t;
        // A forward step of at most eight days continues from the remembered position instead of a
        // checkpoint.
        if (p.day < index && index - p.day <= CHECKPOINT_EVERY) {
            from = p.day;
            t = p.totals;
        } else {
            // Latest checkpoint day at or below index on the refDay + 8k grid; e.g. refDay 100 and
            // index 119 give 116.
            long k = refDay + Math.floorDiv(index - refDay, CHECKPOINT_EVERY) * CHECKPOINT_EVERY;
            from = k;
            t = null;
            while (from > refDay && (t = checkpoints.get(from)) == null) from -= CHECKPOINT_EVERY;
            // No stored checkpoint was found on the way back, so the walk restarts at refDay from
            // zero.
            if (from <= refDay) {
                from = refDay;
                t = Totals.ZERO;
            }
        }
        // Adds each day's own totals; days come from the cache if present but are never put into
        // it.
        for (long d = from; d < index; d++) {
            t = t.plus(cachedOrBuilt(d).total);
            // After day d, t holds the totals at the start of d+1; e.g. with refDay 100 they are
            // stored for 108, 116 and so on.
            if ((d + 1 - refDay) % CHECKPOINT_EVERY == 0) checkpoints.putIfAbsent(d + 1, t);
        }
        // Remembered so the next sequential query needs at most a few more days.
        progress = new Progress(index, t);
        return t;
    }

    /**
     * Transition-smoothed activity level: relaxes exponentially from the previous state's level
     * toward the current one with time constant τ seconds; after eight τ the current level holds.
     */
    double activity(Instant sim, double tauSec) {
        long ms = sim.toEpochMilli();
        Seg s = seg(ms);
        double now = activityTarget(s.state);
        double age = ms - s.start;
        // No blending when the state is unchanged; after eight τ the leftover factor e^-8, about
        // 0.03%, is dropped.
        if (s.prev == s.state || age > 8 * 1000.0 * tauSec) return now;
        // Example: IDLE to RUNNING with τ 60 s, 60 s later: 1 + (0.12 − 1)·e^-1 ≈ 0.68.
        return now + (activityTarget(s.prev) - now) * Math.exp(-age / (1000.0 * tauSec));
    }

    private static double activityTarget(MachineState s) {
        return switch (s) {
            case DOWN, MAINTENANCE -> 0.0;
            case IDLE -> 0.12;
            case SETUP -> 0.08;
            case RUNNING -> 1.0;
        };
    }

    /** The thermal level a machine settles at within one state. */
    private static double thermalTarget(MachineState s) {
        return switch (s) {
            case DOWN, MAINTENANCE -> 0.0;
            case IDLE -> 0.85;
            case SETUP -> 0.55;
            case RUNNING -> 1.0;
        };
    }

    /**
     * Thermal level in [0,1]: exponential relaxation toward each state's target over the last
     * 90 minutes, heating up with a 4-minute and cooling down with a 15-minute time constant.
     */
    double thermal(Instant sim) {
        long ms = sim.toEpochMilli();
        Seg s = seg(ms);
        Day cur = s.day;
        // Fold the segments of the last 90 minutes, starting in the previous day if needed.
        long cursor = ms - 90 * MIN;
        // NaN marks that nothing has been folded yet.
        double h = Double.NaN;
        // When the 90-minute window starts before this day's window, the previous day's segments
        // cover the earlier part.
        if (cursor < cur.wStart) {
            for (Seg q : day(cur.index - 1).segs) {
                // Segments that ended before the window contribute nothing.
                if (q.end <= cursor) continue;
                h = fold(h, Math.max(q.start, cursor), Math.min(q.end, ms), q.state);
                // Moving the cursor stops the current day's loop from folding the overhang again,
                // since it appears in both days.
                cursor = Math.max(cursor, Math.min(q.end, ms));
            }
        }
        // Segments after the current one start after ms and are not needed.
        for (int i = 0; i <= s.idx; i++) {
            Seg q = cur.segs[i];
            long lo = Math.max(q.start, cursor);
            long hi = Math.min(q.end, ms);
            if (hi > lo) {
                h = fold(h, lo, hi, q.state);
                cursor = hi;
            }
        }
        // If no interval of positive length was folded, the current state's target is used.
        return Double.isNaN(h) ? thermalTarget(s.state) : h;
    }

    /** Relaxes {@code h} toward the state's target over {@code [lo, hi)}; NaN starts at the target. */
    private static double fold(double h, long lo, long hi, MachineState state) {
        if (hi <= lo) return h;
        double target = thermalTarget(state);
        // The first interval sets the level straight to its target, so the state before the
        // 90-minute window is taken as settled.
        if (Double.isNaN(h)) return target;
        // Heating uses τ 4 min and cooling τ 15 min; e.g. cooling from 1.0 toward 0 for 15 min
        // leaves e^-1 ≈ 0.37.
        double tau = (target > h ? 4 : 15) * 60_000.0;
        return target + (h - target) * Math.exp(-(hi - lo) / tau);
    }

    /** The segment containing the instant. */
    private Seg seg(long ms) {
        // Index of the phase-shifted day window that contains ms.
        Day d = day(Math.floorDiv(ms - phase, DAY));
        Seg[] s = d.segs;
        // Scans back to the last segment starting at or before ms; index 0 is the fallback, which
        // covers an overhang segment starting before the window.
        int i = s.length - 1;
        while (i > 0 && s[i].start > ms) i--;
        return s[i];
    }

    /** The day with the given index, built on a miss. The cache keeps three days. */
    private Day day(long index) {
        // Read once, so the lookup and the copy below use the same array.
        Day[] c = cache;
        for (Day d : c) if (d.index == index) return d;
        Day d = build(index);
        // The new day goes first and at most two older ones are kept, so the oldest is dropped.
        Day[] n = new Day[Math.min(3, c.length + 1)];
        n[0] = d;
        System.arraycopy(c, 0, n, 1, n.length - 1);
        // A new array is published; two threads missing at once each build the day, and the later
        // write wins.
        cache = n;
        return d;
    }

    /** Like {@link #day} but never caches — the carry walk of {@link #before} touches many days. */
    private Day cachedOrBuilt(long index) {
        for (Day d : cache) if (d.index == index) return d;
        return build(index);
    }

    /** The effective day: the previous day's overhanging last piece, then this day's own pieces after it. */
    private Day build(long index) {
        // Both this day and the previous one are generated, because the previous day's last piece
        // can reach into this window.
        long wStart = index * DAY + phase;
        List<Piece> own = generate(index);
        List<Piece> before = generate(index - 1);
        // Only the last of yesterday's pieces is checked for overhang.
        Piece last = before.get(before.size() - 1);
        List<Piece> eff = new java.util.ArrayList<>(own.size() + 1);
        long from = wStart;
        if (last.end > wStart) {                     // the yesterday-overhang enters first
            add(eff, last);
            from = last.end;
        }
        for (Piece p : own) {
            // Own pieces entirely covered by the overhang are dropped, and one partly covered is
            // trimmed to start where the overhang ends.
            if (p.end <= from) continue;
            Piece q = p.start < from ? p.span(from, p.end) : p;
            // With no overhang, the first piece takes yesterday's last state as its predecessor,
            // instead of generate's RUNNING default.
            if (eff.isEmpty()) q = q.withPrev(last.state);
            add(eff, q);
        }
        // Rate in parts per second for Day's totals.
        return new Day(index, wStart, wStart + DAY, eff, idealPerHour / 3600.0);
    }

    /** The raw timeline of one day; a final DOWN piece may run past the day's end. */
    private List<Piece> generate(long index) {
        long start = index * DAY + phase;
        long end = start + DAY;
        // One stream per machine and day index; the order of draws below fixes the timeline, so an
        // extra draw changes every later piece.
        SplittableRandom r = new SplittableRandom(mix(machine.seed(), index));

        // Background: running stretches alternating with faults, idle waits and setups.
        List<Piece> pieces = new java.util.ArrayList<>();
        long t = start;
        while (t < end) {
            // Exponential length with mean runMeanMs by inverse transform, clamped to 10 min–14 h,
            // then cut at the day's end.
            long run = clamp((long) (-Math.log(1 - r.nextDouble()) * runMeanMs), 10 * MIN, 14 * HOUR);
            long e = Math.min(t + run, end);
            pieces.add(new Piece(t, e, MachineState.RUNNING, false));
            t = e;
            if (t >= end) break;
            double u = r.nextDouble();
            MachineState state;
            long dur;
            // Draws 30% faults (log-normal around 25 min, 4 min to 4 h), 60% idle waits of 3–15
            // min and 10% setups of 10–30 min.
            if (u < 0.30) { state = MachineState.DOWN; dur = clamp((long) (25 * MIN * Math.exp(0.7 * r.nextGaussian())), 4 * MIN, 4 * HOUR); }
            else if (u < 0.90) { state = MachineState.IDLE; dur = 3 * MIN + (long) (r.nextDouble() * 12 * MIN); }
            else { state = MachineState.SETUP; dur = 10 * MIN + (long) (r.nextDouble() * 20 * MIN); }
            long over = state == MachineState.DOWN ? t + dur : Math.min(t + dur, end);   // fault ignores the wrap
            pieces.add(new Piece(t, over, state, false));
            t = over;
        }

        // Foreground: events of the neighbouring dates too, since they can reach into this day.
        // Categories are painted in order, each overwriting earlier ones; faults are never overwritten.
        LocalDate d0 = Instant.ofEpochMilli(start).atZone(zone).toLocalDate();
        List<Event> events = new java.util.ArrayList<>();
        // The window can span two local dates, and an event from an adjacent date can reach into
        // it, so the dates before and after d0 are scanned too.
        for (LocalDate date = d0.minusDays(1); !date.isAfter(d0.plusDays(1)); date = date.plusDays(1)) {
            events(date, events);
        }
        // Paints changeovers (0), then breaks (1), then maintenance (2), so a later category wins
        // where they overlap; each event is clipped to the window.
        for (int category = 0; category <= 2; category++) {
            for (Event ev : events) {
                if (ev.category == category) {
                    pieces = overlay(pieces, Math.max(ev.start, start), Math.min(ev.end, end), ev.state, ev.stop);
                }
            }
        }

        // Attach performance and scrap to running pieces and a fault to down pieces.
        List<Piece> out = new java.util.ArrayList<>(pieces.size());
        for (int i = 0; i < pieces.size(); i++) {
            Piece p = pieces.get(i);
            // Predecessor within this day's list; the first piece defaults to RUNNING and build
            // may replace it.
            MachineState prev = i == 0 ? MachineState.RUNNING : pieces.get(i - 1).state;
            p = switch (p.state) {
                case RUNNING -> {
                    // Performance lies within ±0.04 of perfBase, clamped to 0.80–0.98; scrap is
                    // 0.6 to 1.4 times scrapBase, clamped to 0.5%–5%.
                    double perf = clamp(perfBase + (r.nextDouble() - 0.5) * 0.08, 0.80, 0.98);
                    double scrap = clamp(scrapBase * (0.6 + 0.8 * r.nextDouble()), 0.005, 0.05);
                    yield new Piece(p.start, p.end, p.state, p.stop, prev, perf, scrap, null, 0);
                }
                case DOWN -> {
                    // The fault is drawn from the kind's list; the lead is drawn below 60 s only
                    // for ALARM severity.
                    Alarms.Def[] faults = Alarms.faults(machine.kind());
                    Alarms.Def def = faults[r.nextInt(faults.length)];
                    long lead = def.severity() == Alarm.Severity.ALARM ? r.nextInt(60_000) : 0;
                    yield new Piece(p.start, p.end, p.state, p.stop, prev, 0, 0, def, lead);
                }
                default -> new Piece(p.start, p.end, p.state, p.stop, prev, 0, 0, null, 0);
            };
            out.add(p);
        }
        return out;
    }

    /** The changeovers, breaks and maintenance of one date; one random stream per (machine, date). */
    private void events(LocalDate date, List<Event> out) {
        // Seeded by machine and date only, so every day that scans this date, and eventStart, get
        // the same events.
        SplittableRandom r = new SplittableRandom(
                mix(mix(machine.seed(), 0xE7E47L), date.toEpochDay()));
        int n = shifts.length;
        for (int i = 0; i < n; i++) {
            // All five values are drawn for every shift, used or not, so the stream moves the same
            // distance per shift whatever happens.
            double happens = r.nextDouble();
            double kind = r.nextDouble();
            double jitter = r.nextDouble();
            double length = r.nextDouble();
            double breakJitter = r.nextDouble();

            long shiftStart = date.atTime(shifts[i]).atZone(zone).toInstant().toEpochMilli();
            // The last shift runs until the first shift of the following date.
            long nextShift = (i + 1 < n
                    ? date.atTime(shifts[i + 1])
                    : date.plusDays(1).atTime(shifts[0])).atZone(zone).toInstant().toEpochMilli();
            long span = nextShift - shiftStart;

            if (happens < CHANGEOVER_PER_SHIFT) {
                // 60% of changeovers are setups of 4–9 min, the rest idle pauses of 2–5 min, each
                // starting up to 15 min into the shift.
                boolean setup = kind < 0.6;
                long start = shiftStart + (long) (jitter * 15 * MIN);
                long dur = setup ? 4 * MIN + (long) (length * 5 * MIN)
                        : 2 * MIN + (long) (length * 3 * MIN);
                out.add(new Event(start, start + dur,
                        setup ? MachineState.SETUP : MachineState.IDLE, false, 0, i));
            }

            // The 30-minute break starts at the shift midpoint ±60 min; e.g. shifts at 06:00 and
            // 14:00 give shift 0 a break starting between 09:00 and 11:00.
            long breakStart = shiftStart + span / 2 + (long) ((breakJitter - 0.5) * 120 * MIN);
            out.add(new Event(breakStart, breakStart + 30 * MIN, MachineState.IDLE, true, 1, i));
        }

        // Drawn after the shift loop, so these values depend on how many shifts there are.
        double maintenance = r.nextDouble();
        double at = r.nextDouble();
        double length = r.nextDouble();
        if (maintenance < MAINTENANCE_PER_DAY) {
            // 5% of dates get a maintenance window starting between 08:00 and 16:00 local time and
            // lasting 45–120 min.
            long start = date.atTime(8, 0).atZone(zone).toInstant().toEpochMilli() + (long) (at * 8 * HOUR);
            out.add(new Event(start, start + 45 * MIN + (long) (length * 75 * MIN),
                    MachineState.MAINTENANCE, true, 2, -1));
        }
    }

    // ---- Schedule inspection -------------------------------------------------------------

    /** When {@code shift}'s changeover happened, or {@code null} if it did not. */
    Instant changeoverStart(LocalDate date, int shift) { return eventStart(date, 0, shift); }

    /** When {@code shift}'s break begins — every shift takes one. */
    Instant breakStart(LocalDate date, int shift) { return eventStart(date, 1, shift); }

    /**
     * Regenerates the date's events and returns the first match; the painted timeline may still
     * show it clipped or covered by a later category or a fault.
     */
    private Instant eventStart(LocalDate date, int category, int shift) {
        List<Event> events = new java.util.ArrayList<>();
        events(date, events);
        for (Event ev : events) {
            if (ev.category == category && ev.shift == shift) return Instant.ofEpochMilli(ev.start);
        }
        return null;
    }

    // ---- Timeline surgery ---------------------------------------------------------------

    /**
     * Paints the window {@code [from, to)} with {@code state} and {@code stop}; DOWN pieces are
     * left untouched, so an event never overwrites a fault.
     */
    private static List<Piece> overlay(List<Piece> in, long from, long to,
                                       MachineState state, boolean stop) {
        // An empty or reversed window leaves the list unchanged.
        if (to <= from) return in;
        List<Piece> out = new java.util.ArrayList<>(in.size() + 2);
        for (Piece p : in) {
            // Pieces outside the window and all DOWN pieces pass through unchanged.
            if (p.end <= from || p.start >= to || p.state == MachineState.DOWN) {
                add(out, p);
                continue;
            }
            // A straddling piece splits into a head and a tail that keep its attributes, around a
            // painted middle.
            if (p.start < from) add(out, p.span(p.start, from));
            long lo = Math.max(p.start, from);
            long hi = Math.min(p.end, to);
            // The painted middle uses the four-argument constructor, so it carries none of the
            // covered piece's attributes.
            add(out, new Piece(lo, hi, state, stop));
            if (p.end > to) add(out, p.span(to, p.end));
        }
        return out;
    }

    private static void add(List<Piece> out, Piece p) {
        int n = out.size();
        if (n > 0) {
            Piece last = out.get(n - 1);
            // Touching pieces with the same state and stop flag merge, keeping the earlier piece's
            // attributes; e.g. idle 10:00–10:05 and idle 10:05–10:20 become idle 10:00–10:20.
            if (last.state == p.state && last.stop == p.stop && last.end == p.start) {
                out.set(n - 1, last.span(last.start, p.end));
                return;
            }
        }
        out.add(p);
    }

    // ---- Helpers and seeding --------------------------------------------------------------

    private static long clamp(long v, long lo, long hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** splitmix64 finalizer mix: derives independent, well-spread 64-bit seeds. */
    static long mix(long seed, long index) {
        // The same seed and index always give the same value, which gives the parameters, each day
        // and each date a stream of their own.
        long z = seed + index * (-7046029254386353131L);   // 0x9E3779B97F4A7C15
        z = (z ^ (z >>> 30)) * (-4658895280553007687L);    // 0xBF58476D1CE4E5B9
        z = (z ^ (z >>> 27)) * (-7723592293110705685L);    // 0x94D049BB133111EB
        return z ^ (z >>> 31);
    }
}
