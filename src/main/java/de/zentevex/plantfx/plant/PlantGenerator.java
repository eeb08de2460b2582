/*
 * Builds the plant model from an environment. Each non-namespace site's areas are expanded into
 * numbered lines, each line into cells and machines per machine kind, and, on request, into line
 * and machine tags; namespace sites contribute only tags. When the environment has node overrides,
 * they rename nodes, skip removed lines, machines and tag leaves, and supply each machine's tag
 * catalog. All randomness comes from SplittableRandom streams seeded by seedFor on a node's path,
 * so a node's values depend only on the environment seed and its path, never on iteration order or
 * on its siblings.
 */
package de.zentevex.plantfx.plant;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.Format;
import de.zentevex.plantfx.env.Nodes;
import de.zentevex.plantfx.namespace.NamespacePlant;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

/**
 * Deterministic plant generation from an {@link Environment}: same environment, same
 * plant — jitter and variance derive from {@link #seedFor(long, String)} driven seeds.
 */
public final class PlantGenerator {

    /** Publish checks per second per tag. */
    public static final double CHECK_RATE = 1.0;

    private PlantGenerator() {
    }

    /** The full plant: the namespace tree's tags plus the simulated lines and machines. */
    public static Plant generate(Environment env) {
        return generate(env, true);
    }

    /** The simulated lines and machines only — no tags at all. */
    public static Plant lines(Environment env) {
        return generate(env, false);
    }

    private static Plant generate(Environment env, boolean withTags) {
        List<Line> lines = new ArrayList<>();
        List<Machine> machines = new ArrayList<>();
        List<Tag> tags = new ArrayList<>();
        // An empty override set counts as none, so every later nodes == null check uses the
        // generated names and the kind's catalog unchanged.
        Nodes nodes = env.nodes().isEmpty() ? null : env.nodes();
        for (Environment.Site site : env.sites()) {
            // Namespace sites have no lines or machines; they only add their tags, and only when
            // tags were requested.
            if (site.isNamespace()) {
                if (withTags) {
                    NamespacePlant.tags(site, tags);
                }
                continue;
            }
            for (Environment.Area area : site.areas()) {
                // These flags are computed once per area and copied onto each of its lines: a line
                // counts as UNS, bridged or OPC UA when any machine kind in the area does.
                boolean sparkplug = area.hasSparkplug();
                boolean uns = area.machines().values().stream().anyMatch(Environment.Units::uns);
                boolean bridged = area.machines().values().stream()
                        .anyMatch(u -> u.profile().edge() && u.bridge());
                boolean opcua = area.machines().values().stream()
                        .anyMatch(u -> u.profile().family() == Format.OPCUA);
                String areaName = named(nodes, site.name() + "/" + area.kind(), area.kind());
                for (int n = 1; n <= area.lines(); n++) {
                    String linePath = site.name() + "/" + area.kind() + "/line" + n;
                    // The skip happens before the line, its tags or its machines are built, so
                    // removing a line drops all of them.
                    if (nodes != null && nodes.removedAt(linePath) != null) {
                        continue; // the line was removed
                    }
                    Line line = new Line(site.name(), area.kind(), "line" + n,
                            sparkplug, uns, bridged, areaName,
                            named(nodes, linePath, "line" + n), opcua);
                    lines.add(line);
                    if (withTags) {
                        lineTags(env.seed(), line, tags, nodes);
                    }
                    for (Map.Entry<String, Environment.Units> kind : area.machines().entrySet()) {
                        Environment.Units units = kind.getValue();
                        for (int k = 1; k <= units.count(); k++) {
                            // Machine paths are the line's path plus cellN and the kind name with
                            // k appended; the site-prefixed form is the key for removals,
                            // overrides and the seed.
                            String cell = NodePaths.cell(area, k);
                            String path = line.path() + "/" + cell + "/" + kind.getKey() + k;
                            String sitePath = site.name() + "/" + path;
                            // k still advances past a removed machine, so the remaining machines
                            // keep their numbers, cells and seeds.
                            if (nodes != null && nodes.removedAt(sitePath) != null) {
                                continue; // this machine was removed
                            }
                            Machine machine = new Machine(site.name(), area.kind(), line.name(),
                                    cell, kind.getKey(), k, seedFor(env.seed(), sitePath),
                                    units.profile(), units.bridge(), areaName, line.lineName(),
                                    named(nodes, linePath + "/" + cell, cell),
                                    named(nodes, sitePath, kind.getKey() + k));
                            machines.add(machine);
                            if (withTags) {
                                MachineKind machineKind = env.kinds().get(kind.getKey());
                                // With overrides, the catalog comes from nodes.tags for this
                                // machine's site path, which is handed the kind's catalog;
                                // otherwise the kind's catalog is used directly.
                                machineTags(nodes == null ? machineKind : nodes.tags(sitePath, machineKind),
                                        machine, line, tags);
                            }
                        }
                    }
                }
            }
        }
        // List.copyOf returns unmodifiable lists, so the returned Plant cannot be changed through
        // the working lists.
        return new Plant(List.copyOf(lines), List.copyOf(machines), List.copyOf(tags));
    }

    /** The effective (overridden) name, or the generated one. */
    private static String named(Nodes nodes, String path, String generated) {
        return nodes == null ? generated : nodes.name(path, generated);
    }

    /** Four leaf tags per line; see {@link NodePaths#LINE_TAGS} for their order. */
    private static void lineTags(long seed, Line line, List<Tag> tags, Nodes nodes) {
        // The line's own stream, seeded from the site plus the line path, so a line's tag values
        // do not depend on other lines or on machines.
        SplittableRandom r = new SplittableRandom(seedFor(seed, line.site() + "/" + line.path()));
        String p = line.path();
        // Records where this line's tags begin in the shared list, so the override pass can take
        // exactly these back out.
        int first = tags.size();
        // Drawn first and used both as the active-power base and as the energy counter's
        // amplitude, which ties the meter's growth to the line's power; the range is 180 to 580.
        double power = 180 + 400 * r.nextDouble(); // kW of the line
        List<String> names = NodePaths.LINE_TAGS;
        // OEE percent: about one message a minute.
        tags.add(new Tag(p + "/OEE", Kind.OEE, jitter(r) / 60, true,
                null, line, "", 0, 0, Duration.ZERO, 0, 0, null, names.get(0)));
        // Energy active power kW: fluctuation around the line's rated power.
        tags.add(new Tag(p + "/Energy/ActivePower", Kind.READING, jitter(r), false,
                null, line, "kW", power, 40 + 40 * r.nextDouble(),
                Duration.ofMillis(200_000 + r.nextInt(200_000)), 0, 0, null, names.get(1)));
        // Energy total kWh: the meter counter, accumulating with the power.
        tags.add(new Tag(p + "/Energy/Total", Kind.READING, .1 * jitter(r), false,
                null, line, "kWh", 1.2e6 * (0.5 + 1.5 * r.nextDouble()), power, Duration.ZERO, 0, 0, null, names.get(2)));
        // Shift report record; the jitter draw only advances the stream.
        jitter(r);
        // The report size is drawn from 40 to 199 inclusive; the draws must stay in this order, or
        // every later value for the line shifts.
        tags.add(new Tag(p + "/Shift/Report", Kind.REPORT, 0, true,
                null, line, "", 0, 0, Duration.ZERO, 40 + r.nextInt(160), 0, null, names.get(3)));
        if (nodes == null) {
            return;
        }
        // Override each generated tag's name and drop removed leaves.
        List<Tag> built = new ArrayList<>(tags.subList(first, tags.size()));
        // The four tags are removed and re-added, so a removed leaf leaves no gap; index i matches
        // LINE_TAGS because the tags were appended in that order.
        tags.subList(first, tags.size()).clear();
        for (int i = 0; i < built.size(); i++) {
            Tag t = built.get(i);
            String path = line.site() + "/" + t.path();
            if (nodes.removedAt(path) == null) {
                // Records are immutable, so each kept tag is rebuilt with its overridden name and
                // every other field carried over.
                tags.add(new Tag(t.path(), t.kind(), t.rate(), t.retained(), null, line, t.unit(), t.base(),
                        t.amplitude(), t.period(), t.size(), t.heartbeat(), null,
                        nodes.name(path, NodePaths.LINE_TAGS.get(i))));
            }
        }
    }

    /** ±15 percent rate jitter so the tree doesn't look like a row of twins. */
    private static double jitter(SplittableRandom r) {
        // Uniform in [0.85, 1.15); e.g. a draw of 0.5 gives exactly 1.0.
        return 0.85 + 0.3 * r.nextDouble();
    }

    /**
     * One tag per catalog spec, with seeded jitter and variance so twins differ. Statuses,
     * alarms and zero-rate tags publish on change.
     */
    private static void machineTags(MachineKind kind, Machine m, Line line, List<Tag> tags) {
        // Seeded with the machine's own seed, so machines of the same kind on different paths get
        // different values, and each machine gets the same values every run.
        SplittableRandom r = new SplittableRandom(m.seed());
        for (TagSpec spec : kind.tags()) {
            double rate = spec.rate() * jitter(r); // every spec draws, so a tag's values never shift with its siblings
            double base = vary(spec.base(), .10, r);
            double amplitude = vary(spec.amplitude(), .25, r);
            // Gives a period from 20 to 620 seconds; it is drawn even for non-periodic specs, so
            // every spec consumes the same number of draws.
            long periodMillis = 20_000 + r.nextInt(600_000);
            int size = spec.size().applyAsInt(r);
            if (spec.removed()) {
                // Drawn above, kept out of the plant, so the other tags' streams stay put.
                continue;
            }
            // Overridden only after all the draws, so an exact rate does not change how many
            // numbers the stream has consumed.
            if (spec.exactRate()) {
                // The rate was set exactly: no jitter applied.
                rate = spec.rate();
            }
            if (spec.form().behaviour() != null) {
                // A tag with its own behaviour keeps its own range without variance.
                base = spec.base();
                amplitude = spec.amplitude();
            }
            // Status and alarm tags, and any tag whose final rate is 0, publish on change; their
            // stored rate becomes 1 and the real rate moves into the heartbeat.
            boolean onChange = spec.kind() == Kind.STATUS || spec.kind() == Kind.ALARMS || rate == 0;
            // a zero rate means on change with no honest rate
            double heartbeat = !onChange ? 0 : rate == 0 ? Tag.ON_CHANGE : rate;
            // E.g. a STATUS spec with rate 0.5 and jitter 1.1 gets rate 1 and heartbeat 0.55, so
            // messageRate reports 0.55; a READING with rate 2 keeps its jittered rate and
            // heartbeat 0.
            tags.add(new Tag(m.path() + "/" + spec.name(), spec.kind(), onChange ? 1 : rate,
                    spec.retained(), m, line, spec.unit(), base, amplitude,
                    spec.periodic() ? Duration.ofMillis(periodMillis) : Duration.ZERO,
                    size, heartbeat, null, spec.publishedName(), spec.form()));
        }
    }

    /** ±spread variance around a value, keeping 0 at 0. */
    private static double vary(double value, double spread, SplittableRandom r) {
        // The factor lies in [1 - spread, 1 + spread), e.g. spread .10 and a draw of 0.75 give
        // 1.05; the draw happens even for a zero value, so the stream advances the same way.
        double factor = 1 + spread * (2 * r.nextDouble() - 1);
        return value == 0 ? 0 : value * factor;
    }

    /** Stable 64-bit seed for a node path, independent of generation order. */
    public static long seedFor(long seed, String path) {
        // Folds each UTF-8 byte of the path into the hash by xor and multiply, mixes the result,
        // xors in the environment seed and mixes again, so nearby paths or seeds still give
        // unrelated seeds.
        long hash = 0xCBF29CE484222325L;
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            hash = (hash ^ (b & 0xFF)) * 0x100000001B3L;
        }
        return mix64(seed ^ mix64(hash));
    }

    /**
     * Alternating xor-shifts and multiplications spread every input bit across all 64 output bits.
     */
    private static long mix64(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
