/*
 * Derives namespace objects from a plant's replayed topic tags and its environment. Each distinct
 * JSON payload schema, rendered as indented block YAML, becomes one named type shared by every
 * topic with that schema, and each topic pattern becomes one binding with a silence timeout and
 * retain flag. The constructor first collects groups and placeholder levels from the namespace
 * sites, then walks the tags once, filling types, objects, bindings and patternOf together.
 */
package de.zentevex.plantfx.model;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.namespace.Patterns;
import de.zentevex.plantfx.namespace.Replayed;
import de.zentevex.plantfx.namespace.Snapshot;
import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.plant.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.snakeyaml.engine.v2.api.Dump;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.common.FlowStyle;

/** Namespace objects derived from a Plant: one type per unique payload schema,
 *  one binding per topic pattern (silence and retain from the message rates). */
final class NamespaceModel {

    record Type(String name, String schema) {
    }

    record Binding(String pattern, String type, long silenceMinutes, boolean retained) {
    }

    final List<Type> types = new ArrayList<>();
    /**
     * Only tags whose payload is JSON with a schema get an entry here.
     */
    final Map<Tag, String> objects = new LinkedHashMap<>(); // tag -> type name
    /**
     * Keyed by pattern, so several tags sharing one pattern merge into a single binding.
     */
    final Map<String, Binding> bindings = new LinkedHashMap<>();

    /** Groups of the namespace sites, filled from their snapshots. */
    final TreeSet<String> groups = new TreeSet<>();

    /** Placeholders used by the patterns of pattern-only snapshots. */
    final TreeSet<String> levels = new TreeSet<>();

    /** Topic tag -> its topic pattern (or concrete topic). */
    final Map<Tag, String> patternOf = new IdentityHashMap<>();

    private static final Dump DUMP = new Dump(
            DumpSettings.builder().setDefaultFlowStyle(FlowStyle.BLOCK).build());

    NamespaceModel(Environment env, Plant plant, Set<String> taken,
            Map<String, Double> slowest) {
        Map<String, String> bySchema = new HashMap<>();
        Set<String> names = new HashSet<>();
        // Names are compared in lower case with the ROOT locale, so new type names avoid the taken
        // ones regardless of case.
        taken.forEach(n -> names.add(n.toLowerCase(Locale.ROOT)));
        Map<String, Environment.Site> sites = new HashMap<>();
        for (var s : env.sites()) {
            sites.put(s.name(), s);
            if (!s.isNamespace()) {
                continue;
            }
            for (var g : s.namespace().snapshot().groups()) {
                groups.add(g.id());
            }
        }
        for (var s : env.sites()) {
            if (!s.isNamespace() || !s.namespace().snapshot().patternsOnly()) {
                continue;
            }
            for (var p : s.namespace().snapshot().patterns()) {
                levels.addAll(Patterns.placeholders(p.pattern()));
            }
        }
        for (Tag tag : plant.tags()) {
            if (!(tag.replayed() instanceof Replayed.Topic topic)) {
                continue;
            }
            String type = null;
            var payload = topic.payload();
            // A tag without a pattern binds on its concrete topic.
            String pattern = topic.pattern() != null ? topic.pattern() : topic.topic();
            if ("json".equals(payload.format()) && payload.schema() != null) {
                String schema = schemaYaml(payload.schema());
                // The YAML text is the lookup key, so topics with the same rendered schema reuse
                // the type named after the first such topic.
                type = bySchema.get(schema);
                if (type == null) {
                    type = unique(typeName(pattern), names);
                    bySchema.put(schema, type);
                    types.add(new Type(type, schema));
                }
                objects.put(tag, type);
            }
            // Silence: time for 10 messages at the site's slowest rate factor, at least a minute.
            double factor = slowest.getOrDefault(tag.line().site(), 1.0);
            double rate = tag.messageRate() * factor;
            // For example, a rate of 0.05 messages per second gives 200 seconds, which ceil turns
            // into 4 minutes; a zero or negative rate falls back to one day, 1440 minutes.
            double seconds = rate > 0 ? 10 / rate : 86_400;
            long minutes = (long) Math.ceil(seconds / 60);
            Binding before = bindings.get(pattern);
            // On a repeated pattern the earlier type is kept (even when it is null), the longer
            // silence wins and retained is set if any tag was retained; silence never drops below
            // one minute.
            bindings.put(pattern, new Binding(pattern,
                    before != null ? before.type() : type,
                    Math.max(1, Math.max(minutes, before == null ? 0 : before.silenceMinutes())),
                    tag.retained() || before != null && before.retained()));
            patternOf.put(tag, pattern);
        }
    }

    /** True if there are neither bindings nor groups. */
    boolean isEmpty() {
        return bindings.isEmpty() && groups.isEmpty();
    }

    /** Type name from the last topic level, ASCII letters and digits in CamelCase. */
    static String typeName(String topic) {
        // Without a slash, lastIndexOf gives -1 and the whole topic is used.
        String last = topic.substring(topic.lastIndexOf('/') + 1);
        StringBuilder sb = new StringBuilder();
        boolean up = true;
        for (char c : last.toCharArray()) {
            // Non-ASCII letters and digits act as separators, so "temp-sensor_01" becomes
            // "TempSensor01"; only the first character of each run is upper-cased.
            if (Character.isLetterOrDigit(c) && c < 0x80) {
                sb.append(up ? Character.toUpperCase(c) : c);
                up = false;
            } else {
                up = true;
            }
        }
        // Names must start with a letter: "01" becomes "Topic01" and an empty level becomes
        // "Topic".
        if (sb.isEmpty() || !Character.isLetter(sb.charAt(0))) {
            sb.insert(0, "Topic");
        }
        return sb.toString();
    }

    private static String unique(String name, Set<String> names) {
        String n = name;
        int i = 2;
        // Set.add returns false for a name already present, giving Temp, then Temp_2, Temp_3; the
        // accepted name is recorded so later calls avoid it.
        while (!names.add(n.toLowerCase(Locale.ROOT))) {
            n = name + "_" + i++;
        }
        return n;
    }

    /** Schema as block YAML, each line indented by six spaces, empty lines dropped. */
    private static String schemaYaml(Map<String, Object> schema) {
        String yaml = DUMP.dumpToString(schema);
        StringBuilder sb = new StringBuilder();
        for (String line : yaml.split("\n")) {
            if (!line.isEmpty()) {
                // The six-space indent is applied to every line, and blank lines are left out.
                sb.append("      ").append(line).append('\n');
            }
        }
        return sb.toString();
    }
}
