/*
 * Builds the payload bytes for one tag from a machine or line model and a simulated instant. Most
 * kinds produce JSON; spectra produce raw little-endian floats and images produce JPEG bytes. The
 * two payload entry points dispatch on the tag kind to one private builder per kind. Most builders
 * append fields to a StringBuilder and end with close, which writes the instant as "ts" and the
 * closing brace. Recipes, shift reports and JPEG variants are built once per key through the
 * shared ByteCache, and recipe and report bodies are stored without "ts" so that withTs can stamp
 * each request. Shift boundaries come from the zone and the sorted shift list given to the
 * constructor.
 */
package de.zentevex.plantfx.json;

import de.zentevex.plantfx.behaviour.Alarm;
import de.zentevex.plantfx.behaviour.Counters;
import de.zentevex.plantfx.behaviour.LineBehaviour;
import de.zentevex.plantfx.behaviour.MachineBehaviour;
import de.zentevex.plantfx.behaviour.MachineState;
import de.zentevex.plantfx.behaviour.Values;
import de.zentevex.plantfx.namespace.NamespaceValues;
import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.Machine;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.plant.ValueType;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.SplittableRandom;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * JSON payload generator. Every payload is a function of the tag definition,
 * the machine or line model and the simulated instant; pseudo-random parts are
 * seeded from the machine seed mixed with the instant, so equal inputs
 * reproduce equal bytes.
 *
 * <p>Shareable artefacts (images per variant, reports per shift, recipes per
 * version) go through a bounded byte cache with single-flight fill, so
 * concurrent requests never compute twice.
 */
public final class JsonPayloads {

    /**
     * Renders instants in UTC with millisecond precision and a literal Z, so every "ts", "since"
     * and "start" field has the same fixed width whatever the configured zone.
     */
    private static final DateTimeFormatter TS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /**
     * Little-endian float vector view: always LE bytes, regardless of the CPU.
     */
    private static final VarHandle FLOAT_LE = MethodHandles.byteArrayViewVarHandle(
            float[].class, ByteOrder.LITTLE_ENDIAN);

    /** Byte budget of the derived-buffer cache. */
    private static final long CACHE_BYTES = 48L << 20;
    /** Changing JPEG variants per stream. */
    private static final int VARIANTS = 6;

    /**
     * Reason texts drawn at random for the padding entries of the downtime list.
     */
    private static final String[] MICROSTOPS = {
            "Part sensor blocked", "Short feed delay", "Light barrier tripped",
            "Brief tool change", "Vacuum grip retry"
    };

    private final ZoneId zone;
    private final NamespaceValues namespace;
    private final List<LocalTime> shifts;

    /**
     * Shared by recipes, reports and images, whose keys are kept apart by the "recipe|", "report|"
     * and "image|" prefixes.
     */
    private final ByteCache cache = new ByteCache(CACHE_BYTES);

    /**
     * Uses seed 0, which only affects the namespace values.
     */
    public JsonPayloads(ZoneId zone, List<LocalTime> shifts) {
        this(zone, shifts, 0L);
    }

    /**
     * An empty shift list becomes a single midnight shift, so shiftStart always has a candidate.
     * Any other list is copied sorted, so shift letters follow time-of-day order rather than input
     * order.
     */
    public JsonPayloads(ZoneId zone, List<LocalTime> shifts, long seed) {
        this.namespace = new NamespaceValues(seed);
        this.zone = zone;
        this.shifts = shifts.isEmpty()
                ? List.of(LocalTime.MIDNIGHT) : shifts.stream().sorted().toList();
    }

    /**
     * @param machine the live model of the machine that owns the tag
     */
    public byte[] payload(Tag tag, MachineBehaviour machine, Instant sim) {
        // Namespace tags are answered before the machine check, so they work with either overload.
        if (tag.kind() == Kind.NAMESPACE) {
            return namespace.payload(tag, sim);
        }
        // A tag without a machine belongs to a line: fail loudly.
        if (tag.machine() == null) {
            throw new IllegalArgumentException(
                    "line tag " + tag.path() + " needs a LineBehaviour");
        }
        // The switch must cover every Kind. OEE and REPORT are rejected here because only the line
        // overload serves them, and the NAMESPACE case is unreachable since it returned above.
        return switch (tag.kind()) {
            case READING -> reading(tag, Values.reading(tag, machine, sim), sim);
            case COUNTERS -> counters(Values.counters(tag, machine, sim), sim);
            case STATUS -> status(tag, machine, sim);
            case ALARMS -> alarms(machine, sim);
            case TEXT -> text(tag, machine, sim);
            case RECIPE -> recipe(tag, sim);
            case SPECTRUM -> spectrum(tag, machine, sim);
            case IMAGE -> image(tag, sim);
            case STATE -> state(Values.state(tag, machine, sim), sim);
            case OEE, REPORT -> throw new IllegalArgumentException(
                    tag.path() + " is a line tag");
            case NAMESPACE -> throw new IllegalStateException();
        };
    }

    /** Line-level tags: readings, OEE and reports. */
    public byte[] payload(Tag tag, LineBehaviour line, Instant sim) {
        if (tag.kind() == Kind.NAMESPACE) {
            return namespace.payload(tag, sim);
        }
        if (tag.machine() != null) {
            // The mirror guard: machine tags need a MachineBehaviour.
            throw new IllegalArgumentException(
                    "machine tag " + tag.path() + " needs a MachineBehaviour");
        }
        // Only READING, OEE and REPORT are valid for line tags. Every other kind ends in the
        // default branch.
        return switch (tag.kind()) {
            case READING -> reading(tag, Values.reading(tag, line, sim), sim);
            case OEE -> oee(line, sim);
            case REPORT -> report(tag, line, sim);
            default -> throw new IllegalArgumentException(
                    tag.path() + " is not a line tag");
        };
    }

    public NamespaceValues namespace() {
        return namespace;
    }

    // === Quality =============================================================

    /**
     * Every payload carries its own sparse quality marker.
     * Deterministic per (path, time).
     */
    public static boolean uncertain(Tag tag, Instant sim) {
        // Time is bucketed into 250 ms slots, so instants at 1000 ms and 1249 ms both fall into
        // slot 4 and get the same answer for the same path. The mixed value is UNCERTAIN only when
        // it is a multiple of 200, which is about one slot in 200.
        long slot = sim.toEpochMilli() / 250L;
        return Math.floorMod(mix(tag.path().hashCode(), slot), 200) == 0;
    }

    // === Device model =========================================================

    /**
     * {@code {"value":..,"unit":"..","quality":"GOOD|UNCERTAIN","ts":"..."}} —
     * the sample quality rides along as its own sparse marker.
     */
    private static byte[] reading(Tag tag, double value, Instant sim) {
        StringBuilder sb = new StringBuilder(128).append("{\"value\":");
        // INT values are truncated toward zero by the cast, so 12.9 becomes 12 and -3.7 becomes
        // -3. Other values get three decimals, so 12.3456 becomes 12.346.
        if (tag.valueType() == ValueType.INT) {
            sb.append((long) value);
        } else {
            fixed(sb, value, 3);
        }
        sb.append(",\"unit\":\"");
        escape(sb, tag.unit());
        boolean uncertain = uncertain(tag, sim);
        // close supplies the timestamp and the closing quote and brace, so the builder must end
        // with the opened "ts" quote.
        return close(sb.append("\",\"quality\":\"")
                .append(uncertain ? "UNCERTAIN" : "GOOD").append("\",\"ts\":\""), sim);
    }

    /** {@code {"value":..,"ts":"..."}} — STATE tags carry no quality marker. */
    private static byte[] state(Object value, Instant sim) {
        StringBuilder sb = new StringBuilder(64).append("{\"value\":");
        // Only Booleans become JSON literals. Numbers, enums and everything else become quoted
        // strings through String.valueOf.
        if (value instanceof Boolean bool) {
            sb.append(bool);
        } else {
            sb.append('"');
            escape(sb, String.valueOf(value));
            sb.append('"');
        }
        return close(sb.append(",\"ts\":\""), sim);
    }

    private static byte[] counters(Counters c, Instant sim) {
        // Rework is not a separate counter but scrap / 4 in integer division, so a scrap of 7
        // reports a rework of 1.
        StringBuilder sb = new StringBuilder(96)
                .append("{\"good\":").append(c.good())
                .append(",\"scrap\":").append(c.scrap())
                .append(",\"rework\":").append(c.scrap() / 4)
                .append(",\"ts\":\"");
        return close(sb, sim);
    }

    private byte[] status(Tag tag, MachineBehaviour machine, Instant sim) {
        // The mode is MANUAL only in SETUP or MAINTENANCE. The operator name is the letter of the
        // shift that contains sim.
        MachineState state = machine.state(sim);
        Instant since = machine.stateSince(sim);
        // Reserves roughly 64 characters per history entry to avoid regrowing the builder.
        StringBuilder sb = new StringBuilder(256 + 64 * tag.size());
        sb.append("{\"state\":\"").append(state)
                .append("\",\"mode\":\"")
                .append(state == MachineState.SETUP || state == MachineState.MAINTENANCE
                        ? "MANUAL" : "AUTO")
                .append("\",\"since\":\"").append(TS.format(since))
                .append("\",\"operator\":\"shift-").append(shiftLetter(shiftStart(sim)))
                .append("\",\"history\":[");
        // History: up to min(size, 40) earlier state intervals, derived by
        // walking the deterministic state timeline backwards.
        Instant cursor = since;
        // Each pass steps 1 ms before the current interval's start and asks stateSince for the
        // start of the interval containing that moment. The cursor therefore moves back one
        // interval per pass, and the history comes out newest first. A size of 0 yields an empty
        // array, and the walk is capped at 40 entries.
        for (int i = 0; i < Math.min(tag.size(), 40); i++) {
            Instant previous = cursor.minusMillis(1);
            cursor = machine.stateSince(previous);
            MachineState old = machine.state(previous);
            if (i > 0) {
                sb.append(',');
            }
            sb.append("{\"state\":\"").append(old)
                    .append("\",\"start\":\"").append(TS.format(cursor)).append("\"}");
        }
        return close(sb.append("],\"ts\":\""), sim);
    }

    /**
     * Content-change key: equal keys mean an unchanged payload content;
     * {@code null} means no key is available.
     */
    public Object changeKey(Tag tag, MachineBehaviour machine, Instant sim) {
        // A null key means the caller cannot detect "unchanged". READING tags with heartbeat 0 and
        // all kinds not listed return null.
        return switch (tag.kind()) {
            // Non-INT readings are compared at thousandths, so 1.2341 and 1.2343 both give the key
            // 1234 and count as unchanged.
            case READING -> tag.heartbeat() == 0 ? null
                    // INT tags compare whole values, others milli-rounded values.
                    : tag.valueType() == ValueType.INT
                    ? Long.valueOf((long) Values.reading(tag, machine, sim))
                    : Long.valueOf(Math.round(Values.reading(tag, machine, sim) * 1000));
            // List equality compares element by element, so a new state, a new state start or a
            // shift change each alter the key.
            case STATUS -> List.of(machine.state(sim), machine.stateSince(sim), shiftStart(sim));
            // Each alarm is followed by its acknowledgement flag. The key therefore changes when
            // the list order, any alarm, or any flag changes.
            case ALARMS -> {
                List<Alarm> active = machine.activeAlarms(sim);
                List<Object> flat = new ArrayList<>(active.size() * 2);
                for (Alarm a : active) {
                    flat.add(a);
                    // Acknowledgement changes over time without the alarm
                    // changing, so it belongs to the change key.
                    flat.add(acknowledged(a, sim));
                }
                yield flat;
            }
            // The key is the state value itself, compared with its own equals.
            case STATE -> Values.state(tag, machine, sim);
            default -> null;
        };
    }

    // === Alarms & texts =======================================================

    /**
     * "Acknowledgement" is a coded rule, not a model attribute: non-critical
     * alarms count as acknowledged 90 s after they appeared, criticals never.
     */
    private static boolean acknowledged(Alarm alarm, Instant sim) {
        // toSeconds truncates, so an alarm 90.9 s old gives 90 and is not yet acknowledged. The
        // first acknowledged reading comes at 91 full seconds.
        return alarm.severity() != Alarm.Severity.CRITICAL
                && Duration.between(alarm.since(), sim).toSeconds() > 90;
    }

    private static byte[] alarms(MachineBehaviour machine, Instant sim) {
        List<Alarm> active = machine.activeAlarms(sim);
        StringBuilder sb = new StringBuilder(64 + active.size() * 160)
                .append("{\"active\":[");
        for (int i = 0; i < active.size(); i++) {
            Alarm a = active.get(i);
            boolean pre = a.preAlarm();
            boolean ack = acknowledged(a, sim);
            if (i > 0) {
                sb.append(',');
            }
            // Pre-alarms keep their code but gain a "-PRE" suffix. Code and severity are written
            // without escaping.
            sb.append("{\"code\":\"").append(a.code()).append(pre ? "-PRE" : "")
                    .append("\",\"text\":\"");
            escape(sb, a.text());
            sb.append("\",\"severity\":\"").append(a.severity())
                    .append("\",\"since\":\"").append(TS.format(a.since()))
                    .append("\",\"acknowledged\":").append(ack)
                    .append('}');
        }
        // "count" always equals the length of the "active" array.
        return close(sb.append("],\"count\":").append(active.size())
                .append(",\"ts\":\""), sim);
    }

    private static byte[] text(Tag tag, MachineBehaviour machine, Instant sim) {
        // Paths are matched by lower-cased suffix, so casing does not matter. The first matching
        // branch wins, and unknown paths fall through to "OK".
        String path = tag.path().toLowerCase(Locale.ROOT);
        long seed = tag.machine().seed();
        long epochSec = sim.getEpochSecond();
        MachineState state = machine.state(sim);
        String value;
        if (path.endsWith("program/name")) {
            // The program changes every 900 s bucket and cycles through P4700 to P4739. For
            // example, seed 5 and epochSec 1800 give bucket 2, floorMod(7, 40) = 7, and P4707.
            value = "P" + (4700 + Math.floorMod(seed + epochSec / 900, 40)) + ".nc";
        } else if (path.endsWith("die/id")) {
            // The die id changes hourly and cycles through DIE-100 to DIE-111.
            value = "DIE-" + (100 + Math.floorMod(seed + epochSec / 3600, 12));
        } else if (path.endsWith("gripper/state")) {
            // While running, the gripper position changes pseudo-randomly every two seconds.
            boolean open = state != MachineState.RUNNING
                    || (mix(seed, epochSec / 2) & 1) != 0;
            value = open ? "OPEN" : "CLOSED";
        } else if (path.endsWith("burner/state")) {
            // The burner is OFF only when the machine is DOWN or in MAINTENANCE.
            value = state == MachineState.DOWN || state == MachineState.MAINTENANCE
                    ? "OFF" : "ON";
        } else if (path.endsWith("inspection/result")) {
            // The result is bucketed per 500 ms, and about one bucket in 40 yields NOK.
            value = Math.floorMod(mix(seed, sim.toEpochMilli() / 500), 40) == 0 ? "NOK" : "OK";
        } else {
            value = "OK";
        }
        // The value is inserted without escaping, since every branch above builds it from literals
        // and digits.
        StringBuilder sb = new StringBuilder(96)
                .append("{\"value\":\"").append(value).append("\",\"ts\":\"");
        return close(sb, sim);
    }

    // === OEE & reports =========================================================

    /**
     * OEE aggregation: availability, performance and quality computed over
     * the elapsed runtime of the current shift.
     */
    private byte[] oee(LineBehaviour line, Instant sim) {
        // OEE covers only the elapsed part of the current shift, from its start up to sim.
        Instant from = shiftStart(sim);
        Figures f = figures(line, from, sim);
        double planned = 0;
        double run = 0;
        // Planned and run time are averaged over the line's machines.
        List<MachineBehaviour> ms = line.machines();
        for (MachineBehaviour m : ms) {
            // plannedSeconds and runSeconds are cumulative, so the difference between sim and the
            // shift start gives each machine's share within the shift.
            planned += m.plannedSeconds(sim) - m.plannedSeconds(from);
            run += m.runSeconds(sim) - m.runSeconds(from);
        }
        // n is at least 1, so an empty line divides 0 by 1 and reports zero times.
        int n = Math.max(1, ms.size());
        // The ideal cycle is the seconds per part of the last machine in the list. For example,
        // 120 parts per hour gives 30.0. An empty line reports 0.
        double ideal = ms.isEmpty() ? 0 : 3600.0 / ms.get(ms.size() - 1).idealPartsPerHour();
        StringBuilder sb = new StringBuilder(256).append('{');
        f.append(sb);
        sb.append(",\"plannedTime\":").append(Math.round(planned / n))
                .append(",\"runTime\":").append(Math.round(run / n))
                .append(",\"idealCycle\":");
        fixed(sb, ideal, 1);
        sb.append(",\"shift\":\"").append(shiftLetter(from))
                .append("\",\"since\":\"").append(TS.format(from))
                .append("\",\"ts\":\"");
        return close(sb, sim);
    }

    /**
     * Holds the three factors after r4 has clamped and rounded them. oee is their product, so it
     * is computed from the rounded values.
     */
    private record Figures(double availability, double performance, double quality) {
        double oee() {
            return availability * performance * quality;
        }

        void append(StringBuilder sb) {
            sb.append("\"oee\":");
            // Twelve decimals hold the product of three four-decimal factors in full. For example,
            // 0.9 × 0.95 × 0.99 prints as 0.846450000000.
            fixed(sb, oee(), 12);
            sb.append(",\"availability\":");
            fixed(sb, availability, 4);
            sb.append(",\"performance\":");
            fixed(sb, performance, 4);
            sb.append(",\"quality\":");
            fixed(sb, quality, 4);
        }
    }

    /** Availability, performance and quality of the line, each clamped and rounded. */
    private static Figures figures(LineBehaviour line, Instant from, Instant to) {
        return new Figures(r4(line.availability(from, to)),
                r4(line.performance(from, to)), r4(line.quality(from, to)));
    }

    private static double r4(double value) {
        // Clamps to [0, 1] and then rounds to four decimals. For example, 1.2 gives 1.0, 0.123456
        // gives 0.1235, and -0.1 gives 0.0.
        return Math.round(Math.max(0, Math.min(1, value)) * 10000) / 10000.0;
    }

    private byte[] report(Tag tag, LineBehaviour line, Instant sim) {
        // Reports describe the last finished shift; the current shift is
        // served by the OEE tag.
        Instant currentShift = shiftStart(sim);
        // The key carries the current shift start, so one body serves every request during a shift
        // and a new body is built once the next shift begins. The size is part of the key because
        // it bounds the downtime list.
        String key = "report|" + tag.path() + '|' + tag.size() + '|' + currentShift.toEpochMilli();
        byte[] body = cache.get(key,
                () -> reportBody(tag, line, shiftStart(currentShift.minusMillis(1)), currentShift));
        return withTs(body, sim);
    }

    /**
     * Shift report: KPIs over the whole shift, hourly buckets and the downtime
     * Pareto with its categories. The body is left open for {@link #withTs}.
     */
    private byte[] reportBody(Tag tag, LineBehaviour line, Instant from, Instant to) {
        Figures f = figures(line, from, to);
        List<MachineBehaviour> ms = line.machines();
        // Good, scrap and hourly counts come from the last machine in the list. An empty line
        // reports zeros.
        MachineBehaviour last = ms.isEmpty() ? null : ms.get(ms.size() - 1);

        StringBuilder sb = new StringBuilder(tag.size() * 190 + 1024)
                .append("{\"line\":\"").append(line.line().publishedPath())
                .append("\",\"shift\":\"").append(shiftLetter(from))
                .append("\",\"from\":\"").append(TS.format(from))
                .append("\",\"to\":\"").append(TS.format(to))
                .append("\",");
        f.append(sb);
        long good = last == null ? 0 : last.counters(to).good() - last.counters(from).good();
        long scrap = last == null ? 0 : last.counters(to).scrap() - last.counters(from).scrap();
        // Counter deltas are clamped at zero, so a counter that drops between the two instants
        // never shows a negative count.
        sb.append(",\"good\":").append(Math.max(0, good))
                .append(",\"scrap\":").append(Math.max(0, scrap))
                .append(",\"hours\":[");
        // Buckets are the whole shift length in minutes divided by 60 and rounded up. An 8 h 30
        // min shift gives 510 / 60 = 8.5, which becomes 9 buckets.
        int hours = (int) Math.ceil(Duration.between(from, to).toMinutes() / 60.0);
        for (int h = 0; h < hours; h++) {
            Instant h0 = from.plus(Duration.ofHours(h));
            // Only the last bucket can be shorter than an hour, because it is clipped at "to".
            Instant h1 = h0.plus(Duration.ofHours(1)).isAfter(to) ? to : h0.plus(Duration.ofHours(1));
            long hg = last == null ? 0 : last.counters(h1).good() - last.counters(h0).good();
            long hs = last == null ? 0 : last.counters(h1).scrap() - last.counters(h0).scrap();
            if (h > 0) {
                sb.append(',');
            }
            sb.append("{\"hour\":").append(h)
                    .append(",\"start\":\"").append(TS.format(h0))
                    .append("\",\"good\":").append(Math.max(0, hg))
                    .append(",\"scrap\":").append(Math.max(0, hs))
                    .append(",\"oee\":");
            fixed(sb, line.oee(h0, h1), 3);
            sb.append('}');
        }
        sb.append("],\"downtime\":[");
        List<Stop> stops = stops(line, from, to, tag.size());
        for (int i = 0; i < stops.size(); i++) {
            Stop s = stops.get(i);
            if (i > 0) {
                sb.append(',');
            }
            // Machine name, code and category are written without escaping; only the reason is
            // escaped.
            sb.append("{\"machine\":\"").append(s.machine)
                    .append("\",\"code\":\"").append(s.code)
                    .append("\",\"reason\":\"");
            escape(sb, s.reason);
            sb.append("\",\"severity\":\"").append(s.severity)
                    .append("\",\"minutes\":");
            fixed(sb, s.minutes, 1);
            sb.append(",\"category\":\"").append(s.category)
                    .append("\",\"start\":\"").append(TS.format(s.start)).append("\"}");
        }
        // No closing brace is appended here, because withTs appends "ts" and the brace to the
        // cached body on every request.
        sb.append(']');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Stop segments of one shift: machine timelines are walked in half-minute
     * steps, merged into runs of equal state and sorted into a Pareto by
     * minutes. Missing stops are padded deterministically with scattered
     * 0.1–2.0 min microstops so the Pareto always offers the requested number
     * of entries.
     */
    private record Stop(String machine, String code, String reason,
                        Alarm.Severity severity, double minutes, String category, Instant start) {}

    /**
     * Each machine's state is sampled every 30 s from "from" through "to" inclusive. A run opens
     * at the first non-running sample and closes at the first sample whose state differs. If the
     * state changes directly from one stop state to another, the old run closes and a new one
     * opens at the same sample. Durations are therefore multiples of 30 s, except for runs closed
     * at "to".
     */
    private static List<Stop> stops(LineBehaviour line, Instant from, Instant to, int size) {
        List<Stop> stops = new ArrayList<>();
        Duration step = Duration.ofSeconds(30);
        for (MachineBehaviour machine : line.machines()) {
            String name = machine.machine().machineName();
            Instant runStart = null;
            MachineState runState = null;
            for (Instant t = from; !t.isAfter(to); t = t.plus(step)) {
                MachineState state = machine.state(t);
                if (runStart != null && state != runState) {
                    addStop(stops, machine, name, runState, runStart, t);
                    runStart = null;
                }
                if (runStart == null && state != MachineState.RUNNING) {
                    runStart = t;
                    runState = state;
                }
            }
            // A run still open when sampling ends is closed at the shift end.
            if (runStart != null) {
                addStop(stops, machine, name, runState, runStart, to);
            }
        }
        // The longest stops are ranked first, and only the top "size" real stops survive before
        // padding.
        stops.sort(Comparator.comparingDouble((Stop s) -> s.minutes).reversed());
        if (stops.size() > size) {
            stops.subList(size, stops.size()).clear();
        }
        // Pad with scattered microstops. Java's Random is a fully specified RNG,
        // so the padding is reproducible.
        Random r = new Random(mix(line.line().path().hashCode(), from.toEpochMilli()));
        List<MachineBehaviour> machines = line.machines();
        // With no machines the loop ends at once, so the list can hold fewer than "size" entries.
        while (stops.size() < size && !machines.isEmpty()) {
            MachineBehaviour m = machines.get(r.nextInt(machines.size()));
            String reason = MICROSTOPS[r.nextInt(MICROSTOPS.length)];
            // Padding codes run from M9000 to M9099, durations from 0.1 to 2.0 minutes in 0.1
            // steps, and starts fall anywhere within the shift.
            stops.add(new Stop(m.machine().machineName(), "M" + (9000 + r.nextInt(100)),
                    reason, Alarm.Severity.INFO, 0.1 + r.nextInt(20) / 10.0, "MICROSTOP",
                    from.plusSeconds((long) (r.nextDouble()
                            * Duration.between(from, to).toSeconds()))));
        }
        // The returned list is in time order. The ranking by minutes only decided which real stops
        // were kept.
        stops.sort(Comparator.comparing(Stop::start));
        return stops;
    }

    private static void addStop(List<Stop> stops, MachineBehaviour machine, String name,
            MachineState state, Instant start, Instant end) {
        // toSeconds truncates, so minutes is the whole number of seconds divided by 60. A run seen
        // at a single 30 s sample lasts 0.5 minutes and is dropped; at least two samples are
        // needed.
        double minutes = Duration.between(start, end).toSeconds() / 60.0;
        if (minutes < 1) {
            return; // segments below a minute are noise, not tickets
        }
        // Alarms are read 1 s after the stop began, and the last one in the list names the stop.
        List<Alarm> active = machine.activeAlarms(start.plusSeconds(1));
        Alarm alarm = active.isEmpty() ? null : active.get(active.size() - 1);
        String category = switch (state) {
            case DOWN -> "FAULT";
            case SETUP -> "CHANGEOVER";
            case MAINTENANCE -> "PLANNED";
            // Non-running states other than those listed count as BREAK when the alarm text is
            // "Break" in any casing, and as WAITING otherwise.
            default -> alarm != null && alarm.text().equalsIgnoreCase("Break")
                    ? "BREAK" : "WAITING";
        };
        // Without an alarm, the code is "-", the reason is the state name and the severity is
        // INFO.
        stops.add(new Stop(name,
                alarm == null ? "-" : alarm.code(),
                alarm == null ? state.name() : alarm.text(),
                alarm == null ? Alarm.Severity.INFO : alarm.severity(),
                minutes, category, start));
    }

    // === Recipes, spectra, images ===============================================

    private byte[] recipe(Tag tag, Instant sim) {
        // The recipe version changes every hour; between versions the document
        // is byte-identical (cacheable).
        Machine machine = tag.machine();
        // The version runs from 1 to 20 and advances hourly, so it repeats every 20 hours. A
        // repeated version maps to the same cache key and is rebuilt with identical bytes.
        int version = 1 + Math.floorMod(sim.getEpochSecond() / 3600, 20);
        String key = "recipe|" + tag.path() + '|' + tag.size() + '|' + version;
        byte[] body = cache.get(key, () -> {
            // The id runs from R-1000 to R-9999 and is fixed per machine seed.
            StringBuilder sb = new StringBuilder(tag.size() * 170 + 128)
                    .append("{\"id\":\"R-").append(1000 + Math.floorMod(machine.seed(), 9000))
                    .append("\",\"name\":\"Recipe for ").append(machine.machineName())
                    .append("\",\"version\":").append(version)
                    .append(",\"approvedBy\":\"quality\",\"steps\":[");
            // Seeding with seed + version makes the step values a function of the machine and the
            // version alone.
            Random r = new Random(machine.seed() + version);
            for (int step = 1; step <= tag.size(); step++) {
                if (step > 1) {
                    sb.append(',');
                }
                // Locale.ROOT keeps '.' as the decimal separator. Setpoints lie in 100 to 1000,
                // tolerances in 0 to 5, durations in 5 to 604 and ramps in 0 to 20.
                sb.append(String.format(Locale.ROOT,
                        "{\"step\":%d,\"setpoint\":%.2f,\"tolerance\":%.2f,\"duration\":%d,\"ramp\":%.1f,"
                                + "\"comment\":\"step %d of the %s process\"}",
                        step, 100 + r.nextDouble() * 900, r.nextDouble() * 5,
                        5 + r.nextInt(600), r.nextDouble() * 20, step, machine.kind()));
            }
            // The body ends after the steps array with no closing brace, because withTs supplies
            // the "ts" field and the brace.
            return sb.append(']').toString().getBytes(StandardCharsets.UTF_8);
        });
        return withTs(body, sim);
    }

    /**
     * Binary spectrum: {@code bins} little-endian floats. A noise floor between
     * 0.01 and 0.015, plus narrow Gaussian peaks of several harmonics while
     * RUNNING.
     */
    private byte[] spectrum(Tag tag, MachineBehaviour machine, Instant sim) {
        boolean running = machine.state(sim) == MachineState.RUNNING;
        int bins = tag.size();
        long seed = tag.machine().seed();
        // Four bytes per float bin. No header or length is written.
        byte[] out = new byte[bins * 4];
        // Noise floor: one 64-bit RNG draw per bin pair supplies two 24-bit
        // variates, halving the draws relative to one per bin.
        SplittableRandom r = new SplittableRandom(mix(seed, sim.toEpochMilli() / 200));
        // The noise is reseeded per 200 ms bucket. The top 24 bits and the low 24 bits of one draw
        // are each scaled by 2^-24 into [0, 1), which puts the floor between 0.01 and just under
        // 0.015.
        for (int bin = 0; bin < bins; bin += 2) {
            long bits = r.nextLong();
            FLOAT_LE.set(out, bin * 4, (float) (0.01 + 0.005 * ((bits >>> 40) * 0x1p-24)));
            if (bin + 1 < bins) { // an odd bin count leaves the last bin without a partner
                FLOAT_LE.set(out, bin * 4 + 4,
                        (float) (0.01 + 0.005 * ((bits & 0xFF_FFFFL) * 0x1p-24)));
            }
        }
        if (running) {
            // Seeding with the machine seed alone fixes frequency, harmonic count, width and
            // amplitudes per machine; only the load varies with time. The draw order matters,
            // since the amplitudes are drawn inside the loop after the first three values.
            Random m = new Random(seed);
            // The fundamental lies between 0.7 and 1.3 times bins / 64. With 1024 bins that is
            // 11.2 to 20.8.
            double frequency = bins / 64.0 * (0.7 + 0.6 * m.nextDouble());
            // Between 4 and 7 harmonics are drawn.
            int harmonics = 4 + m.nextInt(4);
            double width = 1.5 + 2.0 * m.nextDouble();
            // The load swings between 0.8 and 1.0 with a period of 2π × 40, or about 251 s. The
            // low seed byte shifts the phase per machine.
            double load = 0.9 + 0.1 * Math.sin(sim.getEpochSecond() / 40.0 + (seed & 0xFF));
            for (int h = 1; h <= harmonics; h++) {
                double centre = frequency * h;
                double amplitude = load * (0.5 + m.nextDouble()) / h;
                // Only touch bins within four widths around the centre.
                int reach = (int) Math.ceil(width * 4);
                // The range is clipped to the array. A harmonic whose centre lies beyond the last
                // bin gets an empty range and is skipped.
                for (int bin = Math.max(0, (int) centre - reach);
                     bin <= Math.min(bins - 1, (int) centre + reach); bin++) {
                    double d = (bin - centre) / width;
                    float v = (float) FLOAT_LE.get(out, bin * 4);
                    // Peaks are added on top of the noise floor, and overlapping peaks add up.
                    FLOAT_LE.set(out, bin * 4, (float) (v + amplitude * Math.exp(-d * d)));
                }
            }
        }
        return out;
    }

    private byte[] image(Tag tag, Instant sim) {
        int variant = variant(tag, sim);
        // The key holds only the size and variant, not the path. Tags of equal size therefore
        // share the same six JPEG byte arrays.
        byte[] shared = cache.get("image|" + tag.size() + '|' + variant,
                () -> jpeg(tag.size(), variant));
        // The cached array is shared: hand out copies.
        return shared.clone();
    }

    private static byte[] jpeg(int width, int variant) {
        // Height is three quarters of the width in integer division, and the Random seed depends
        // only on width and variant.
        int height = width * 3 / 4;
        Random r = new Random(width * 17L + variant);
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Gradient background plus a varying machine part: enough entropy for
        // realistic compression sizes.
        g.setPaint(new GradientPaint(0, 0, new Color(60, 64, 72),
                width, height, new Color(110, 116, 126)));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(180, 150, 90));
        // The part is a third of the width wide and two thirds of that high. It is shifted right
        // by 0 to width / 20 pixels.
        int part = width / 3;
        g.fillRoundRect(width / 2 - part / 2 + r.nextInt(width / 20 + 1),
                height / 2 - part / 3, part, part * 2 / 3, part / 8, part / 8);
        // One random gray pixel is drawn for every three pixels of the picture, written directly
        // into the raster.
        for (int dot = 0; dot < width * height / 3; dot++) {
            int shade = 60 + r.nextInt(140);
            picture.setRGB(r.nextInt(width), r.nextInt(height),
                    new Color(shade, shade, shade).getRGB());
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // MODE_EXPLICIT is required before the quality setting takes effect.
            param.setCompressionQuality(0.9f);
            writer.write(null, new IIOImage(picture, null, null), param);
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        } finally {
            // The writer is disposed whether or not writing succeeded.
            writer.dispose();
        }
        return out.toByteArray();
    }

    private static int variant(Tag tag, Instant sim) {
        // The variant changes with each 5 s bucket and is one of the 0 to 5 indices counted by
        // VARIANTS.
        return Math.floorMod(mix(tag.path().hashCode(), sim.getEpochSecond() / 5), VARIANTS);
    }

    // === Shifts =================================================================

    /**
     * Start of the shift containing {@code sim}. Shift boundaries are
     * wall-clock times in the configured zone.
     */
    Instant shiftStart(Instant sim) {
        // Each shift time on the local date of sim and on the day before is tried, and the latest
        // one not after sim wins. For example, with 06:00, 14:00 and 22:00 and sim at 03:00 local
        // time, all of today's times are later, so yesterday's 22:00 wins.
        ZonedDateTime z = sim.atZone(zone);
        Instant best = null;
        for (int back = 0; back <= 1; back++) {
            for (LocalTime s : shifts) {
                Instant candidate = z.toLocalDate().minusDays(back)
                        .atTime(s).atZone(zone).toInstant();
                if (!candidate.isAfter(sim) && (best == null || candidate.isAfter(best))) {
                    best = candidate;
                }
            }
        }
        // If no candidate qualifies, sim itself is returned.
        return best == null ? sim : best;
    }

    public Instant nextShiftStart(Instant sim) {
        ZonedDateTime z = sim.atZone(zone);
        if (shifts.isEmpty()) {
            return z.toLocalDate().plusDays(1).atStartOfDay(zone).toInstant();
        }
        Instant best = null;
        // Each shift time today and tomorrow is tried, and the earliest one strictly after sim
        // wins. With the shifts 06:00, 14:00 and 22:00, 23:00 yields tomorrow's 06:00.
        for (int ahead = 0; ahead <= 1; ahead++) {
            for (LocalTime s : shifts) {
                Instant candidate = z.toLocalDate().plusDays(ahead)
                        .atTime(s).atZone(zone).toInstant();
                if (candidate.isAfter(sim) && (best == null || candidate.isBefore(best))) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    private char shiftLetter(Instant start) {
        // The letter is the index of the start's local time in the sorted list, so 22:00 among
        // 06:00, 14:00 and 22:00 gives C. A time not in the list has index -1, which is raised to
        // 0 and gives A. Letters wrap after Z.
        return (char) ('A' + Math.max(0, shifts.indexOf(start.atZone(zone).toLocalTime())) % 26);
    }

    // === Plumbing ===============================================================

    private static byte[] close(StringBuilder sb, Instant sim) {
        // The builder must already end with the opened "ts" quote.
        return sb.append(TS.format(sim)).append("\"}")
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] withTs(byte[] body, Instant sim) {
        // Cached bodies are left open: append the timestamp and the closing brace.
        byte[] tail = (",\"ts\":\"" + TS.format(sim) + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        // A new array is always returned, so callers never receive the cached body itself.
        byte[] out = new byte[body.length + tail.length];
        System.arraycopy(body, 0, out, 0, body.length);
        System.arraycopy(tail, 0, out, body.length, tail.length);
        return out;
    }

    /** Locale-independent fixed-point rendering with '.' decimals. */
    private static void fixed(StringBuilder sb, double v, int decimals) {
        // Any non-finite value becomes 0 before scaling.
        if (!Double.isFinite(v)) {
            sb.append('0'); // JSON has no NaN/Infinity literals
            return;
        }
        // scale is 10 to the power of decimals.
        long scale = 1;
        for (int i = 0; i < decimals; i++) {
            scale *= 10;
        }
        // Rounding the absolute value and writing the sign separately keeps values that round to
        // zero unsigned. For example, -0.0004 with three decimals prints 0.000, not -0.000.
        long scaled = Math.round(Math.abs(v) * scale);
        if (v < 0 && scaled != 0) {
            sb.append('-');
        }
        sb.append(scaled / scale);
        if (decimals > 0) {
            // The fraction is left-padded with zeros. For example, 2.05 with three decimals scales
            // to 2050 and prints 2, ".", "0" and "50", giving 2.050.
            String frac = Long.toString(scaled % scale);
            sb.append('.');
            for (int i = frac.length(); i < decimals; i++) {
                sb.append('0');
            }
            sb.append(frac);
        }
    }

    /** Minimal JSON string escaping for field values. */
    private static void escape(StringBuilder sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
    }

    /** SplitMix64-style mixing of two longs into a non-negative value. */
    private static long mix(long seed, long salt) {
        long h = seed * -7046029254386353131L + salt;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        // The final unsigned shift clears the sign bit, which keeps every result non-negative.
        return (h ^ (h >>> 31)) >>> 1;
    }

    /**
     * Bounded shared byte-array cache with single-flight fill: concurrent
     * requests for a cold key wait for one builder instead of piling up.
     */
    private static final class ByteCache {
        private final long maxBytes;
        /**
         * The map is access-ordered, so iteration starts at the least recently used entry. Because
         * even a get reorders the map, every read also happens under the lock.
         */
        private final LinkedHashMap<String, byte[]> map = new LinkedHashMap<>(64, 0.75f, true);
        /** Futures in flight, so concurrent misses wait instead of re-building. */
        private final Map<String, CompletableFuture<byte[]>> building =
                new HashMap<>();
        /**
         * Running total of the value lengths currently held in map.
         */
        private long bytes;

        ByteCache(long maxBytes) {
            this.maxBytes = maxBytes;
        }

        /**
         * Building runs outside the lock, so other keys are served meanwhile. The returned array
         * is the cached instance, which image clones and withTs copies before anything leaves this
         * class.
         */
        byte[] get(String key, Supplier<byte[]> build) {
            CompletableFuture<byte[]> mine = null;
            CompletableFuture<byte[]> other;
            synchronized (this) {
                byte[] hit = map.get(key);
                if (hit != null) {
                    return hit;
                }
                other = building.get(key);
                if (other == null) {
                    mine = new CompletableFuture<>();
                    building.put(key, mine);
                }
            }
            if (mine == null) {
                // Another request is building this entry: wait for it instead
                // of building it again.
                return other.join();
            }
            byte[] value;
            try {
                value = build.get();
            } catch (RuntimeException | Error failure) {
                synchronized (this) {
                    building.remove(key);
                }
                mine.completeExceptionally(failure);
                throw failure;
            }
            synchronized (this) {
                building.remove(key);
                byte[] old = map.put(key, value);
                // Only the size difference is added, so replacing an existing entry does not count
                // twice.
                bytes += value.length - (old == null ? 0 : old.length);
                // LRU eviction of the oldest entries until the budget fits;
                // stop at the fresh entry so it is never evicted itself.
                for (Iterator<Map.Entry<String, byte[]>> it = map.entrySet().iterator();
                     bytes > maxBytes && it.hasNext(); ) {
                    Map.Entry<String, byte[]> e = it.next();
                    // The identity check stops at the fresh entry, which is last in access order,
                    // so entries used after it are never visited.
                    if (e.getValue() == value) {
                        break; // single entry larger than the budget: keep it
                    }
                    bytes -= e.getValue().length;
                    it.remove();
                }
            }
            // The future completes after the lock is released, and waiters then get the same
            // array.
            mine.complete(value);
            return value;
        }
    }
}
