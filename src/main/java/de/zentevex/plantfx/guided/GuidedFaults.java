/*
 * Builds the list of fault entries for a guided run from a generated plant tree. treeOf turns the
 * guided form into YAML, loads it as an environment and generates the plant. of then picks either
 * a small starter set or one fault of every Sparkplug kind spread over the plant's Sparkplug
 * targets. Each fault is a small ordered map with at and kind, plus after and every when these are
 * set. Timings for the full set come from SCHEDULES keyed by fault kind.
 */
package de.zentevex.plantfx.guided;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.EnvironmentLoader;
import de.zentevex.plantfx.env.Format;
import de.zentevex.plantfx.faults.FaultCatalog;
import de.zentevex.plantfx.plant.PlantGenerator;
import de.zentevex.plantfx.ui.FormCodec;
import de.zentevex.plantfx.ui.PlantTree;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Faults for a guided run over a generated plant: the starter set, or one fault of every
 * Sparkplug kind from the fault catalogue.
 */
final class GuidedFaults {

    /**
     * Holds two duration strings: when a fault first fires (after) and how often it repeats
     * (every). A null part is left out of the fault map.
     */
    private record Schedule(String after, String every) {

    }

    /**
     * Kinds not listed here get no start delay and repeat every 10m, through the fallback in all.
     */
    private static final Map<String, Schedule> SCHEDULES = Map.of(
            "seq-gap", new Schedule(null, "5m"),
            "missing-dbirth", new Schedule("2m", "30m"),
            "wrong-datatype", new Schedule(null, "7m"),
            "data-before-birth", new Schedule("4m", "30m"),
            "wrong-bdseq", new Schedule("6m", "30m"),
            "metric-not-in-birth", new Schedule(null, "11m"));

    private GuidedFaults() {

    }

    /**
     * Any value other than the two known sets, including "none", gives an empty list; a null set
     * throws NullPointerException in the switch.
     */
    static List<Map<String, Object>> of(String set, PlantTree tree) {
        return switch (set) {
            case "starter" -> starter(tree);
            case "sparkplug-all" -> all(tree);
            default -> List.of();
        };
    }

    static PlantTree treeOf(Map<String, Object> form) {
        // Copies both the form and its broker map so the caller's maps stay unchanged. The OPC UA
        // target writes no broker, so there is nothing to copy then.
        Map<String, Object> copy = new LinkedHashMap<>(form);
        if (broker(form) != null) {
            Map<String, Object> broker = new LinkedHashMap<>(broker(form));
            // The YAML passed to the loader never carries the broker username or password.
            broker.remove("username");
            broker.remove("password");
            copy.put("broker", broker);
        }
        // Loads with "." as the base path and an empty map. Any reported problem aborts with
        // IllegalStateException instead of building a tree from a half-loaded environment.
        EnvironmentLoader.Loaded loaded = EnvironmentLoader.loadString(FormCodec.toYaml(copy), Path.of("."),
                Map.of());
        if (!loaded.problems().isEmpty()) {
            throw new IllegalStateException("guided form does not load: " + loaded.problems());
        }
        Environment env = loaded.environment();
        return new PlantTree(env, PlantGenerator.generate(env));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> broker(Map<String, Object> form) {
        // The unchecked cast only fails later, with ClassCastException, when the copy treats a
        // non-map broker value as a map.
        return (Map<String, Object>) form.get("broker");
    }

    /** The quick starter: one silent machine, one skipped sequence number, when there are lines. */
    private static List<Map<String, Object>> starter(PlantTree tree) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<PlantTree.Target> sparkplug = tree.targets(Format.SPARKPLUG);
        // Only the first Sparkplug line gets a seq-gap, repeating every 10m with no start delay;
        // without Sparkplug lines this fault is skipped.
        sparkplug.stream().filter(t -> t.kind().equals("line")).findFirst()
                .ifPresent(line -> out.add(fault(line.path(), "seq-gap", null, "10m")));
        // One JSON machine falls silent: the third of the first line if it has at least
        // three, otherwise the first JSON machine of the plant.
        List<PlantTree.Target> json = tree.targets(Format.JSON);
        // The silent fault is added only when the plant has at least one JSON line.
        json.stream().filter(t -> t.kind().equals("line")).findFirst().ifPresent(line -> {
            List<String> own = json.stream()
                    .filter(t -> t.kind().equals("machine"))
                    .map(PlantTree.Target::path)
                    .filter(p -> p.startsWith(line.path() + "/"))
                    .toList();
            // Example: if the first line holds m1, m2 and m3, own has size 3 and m3 goes silent.
            // With only two machines there, the plant's first JSON machine is used instead, which
            // may lie in that same line.
            List<String> machines = own.size() >= 3 ? own
                    : json.stream()
                            .filter(t -> t.kind().equals("machine"))
                            .map(PlantTree.Target::path)
                            .toList();
            if (!machines.isEmpty()) {
                // Silent fires once after 5m and has no every.
                out.add(fault(own.size() >= 3 ? own.get(2) : machines.get(0),
                        "silent", "5m", null));
            }
        });
        return out;
    }

    /** Every sparkplug fault kind, round-robin over the matching targets of the plant. */
    private static List<Map<String, Object>> all(PlantTree tree) {
        List<PlantTree.Target> targets = tree.targets(Format.SPARKPLUG);
        List<Map<String, Object>> out = new ArrayList<>();
        // Returning early also keeps the modulo below from dividing by zero.
        if (targets.isEmpty()) {
            return out;
        }
        int next = 0;
        // Follows the order of FaultCatalog.all and skips non-Sparkplug kinds without advancing
        // next.
        for (FaultCatalog.FaultType type : FaultCatalog.all()) {
            if (type.format() != Format.SPARKPLUG) {
                continue;
            }
            Schedule s = SCHEDULES.getOrDefault(type.kind(), new Schedule(null, "10m"));
            // Round-robin over targets: with 3 targets and 6 Sparkplug kinds, the faults land on
            // targets 0, 1, 2, 0, 1, 2.
            out.add(fault(targets.get(next++ % targets.size()).path(), type.kind(),
                    s.after(), s.every()));
        }
        return out;
    }

    private static Map<String, Object> fault(String at, String kind, String after,
                                             String every) {
        // Keys are inserted as at, kind, after, every, so the YAML keeps that order.
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("at", at);
        f.put("kind", kind);
        if (after != null) {
            f.put("after", after);
        }
        if (every != null) {
            f.put("every", every);
        }
        return f;
    }
}
