/*
 * Renders the UNS model of a plant as YAML text in this order: header and namespace, i3X object
 * types with their JSON Schemas, objects, and the `mqttBinding` section (levels, topics, ignore
 * filters, object-to-topic map). JSON tags are first grouped into topic patterns keyed by their
 * placeholder topic; each `Pattern` collects retention, maximum silence and units. Unit-bound
 * reading type names are derived from those patterns before `NamespaceModel` is built, so
 * namespace type names avoid them. `Bindings` repeats the same pattern and namespace computation
 * to answer per-tag queries without writing. The `Type` enum holds the per-class schemas, already
 * indented for the output.
 */
package de.zentevex.plantfx.model;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.plant.PlantGenerator;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.plant.ValueType;
import de.zentevex.plantfx.sparkplug.SparkplugMapping;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

/**
 * Writes the UNS model of the whole plant: the tags that publish JSON, with
 * i3X object types carrying JSON Schemas, the topic bindings (pattern, object
 * type, retention, maximum silence) and the objects.
 * Object types are carved from the tags: one shared type per tag class, and
 * for reading patterns with a single unit a dedicated {@code Reading_<unit>}
 * type; mixed-unit patterns keep the generic {@code Reading}.
 * The namespace tags' types, bindings and objects come from {@link NamespaceModel}.
 * The Sparkplug part stays out of the model; its topics are declared under
 * {@code mqttBinding.ignore}. {@link Bindings} gives the binding view of a
 * plant without writing the file.
 */
public final class UnsModelWriter {

    /**
     * The namespace URI is this base plus the slug of the model name; a company "North Plant 2"
     * gives the suffix "north-plant-2".
     */
    private static final String NS_BASE = "https://zentevex.de/plantfx/";

    private UnsModelWriter() {
    }

    /** Writes the UNS model of the environment's generated plant to {@code target} (UTF-8). */
    public static void writeFile(Environment env, Path target) throws IOException {
        // Resolving to an absolute path first lets a bare file name still yield its parent
        // directory; the parent is null only for a root path.
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Closing the writer here is what finishes the file, because `write` only flushes its
        // writer.
        try (Writer w = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            // The plant is generated from the environment on each call; callers that already hold
            // a plant call `write` directly.
            write(env, PlantGenerator.generate(env), w);
        }
    }

    /**
     * Flushes but never closes `out`, which stays owned by the caller; an existing
     * `BufferedWriter` is used as is, anything else gets a 64 KiB buffer.
     */
    public static void write(Environment env, Plant plant, Writer out) throws IOException {
        Writer w = out instanceof BufferedWriter ? out : new BufferedWriter(out, 65536);
        // Site name to root topic; `patternOf` and `idOf` prefix every JSON tag's topic with its
        // site's entry.
        Map<String, String> roots = new HashMap<>();
        for (Environment.Site s : env.sites()) {
            roots.put(s.name(), s.rootTopic());
        }
        Map<String, Pattern> patterns = patterns(roots, plant, slowest(env));
        TreeSet<String> areas = new TreeSet<>();
        TreeSet<String> sparkplugSites = new TreeSet<>();
        TreeSet<String> machineKinds = new TreeSet<>();
        TreeSet<String> lineNames = new TreeSet<>();
        TreeSet<String> cellNames = new TreeSet<>();
        TreeSet<String> machineNames = new TreeSet<>();
        boolean lineTags = false;
        boolean machineTags = false;
        // A single pass over all tags collects the level vocabularies; Sparkplug sites are noted
        // before the JSON filter because Sparkplug tags never pass it.
        for (Tag tag : plant.tags()) {
            if (tag.sparkplug() && tag.replayed() == null) {
                sparkplugSites.add(tag.line().site());
            }
            if (!isJson(tag)) {
                continue;
            }
            areas.add(tag.line().areaName());
            // A line whose display name differs from its generated name is added as an explicit
            // alternative; a name "Press" gives the line pattern "(line[0-9]+|Press)".
            if (!tag.line().lineName().equals(tag.line().name())) {
                lineNames.add(tag.line().lineName());
            }
            if (tag.machine() == null) {
                lineTags = true;
            } else {
                machineTags = true;
                machineKinds.add(tag.machine().kind());
                if (!tag.machine().cellName().equals(tag.machine().cell())) {
                    cellNames.add(tag.machine().cellName());
                }
                if (!tag.machine().machineName().equals(tag.machine().generatedName())) {
                    machineNames.add(tag.machine().machineName());
                }
            }
        }
        // Must run before `namespaceModel`, which reserves these names so namespace types cannot
        // collide with them.
        Map<String, String> unitTypes = unitTypes(patterns);
        NamespaceModel namespace = namespaceModel(env, plant, unitTypes);

        w.write("# The UNS model of the environment, generated by Plant.fx. JSON parts only; the Sparkplug part is under mqttBinding.ignore.\n");
        w.write("i3x: \"1.0\"\n");
        // A null or blank company falls back to "plantfx" for both the model name and the
        // namespace slug.
        String model = env.company() != null && !env.company().isBlank() ? env.company() : "plantfx";
        String ns = NS_BASE + slug(model);
        w.write("model: " + quote(model) + "\n");
        w.write("version: \"1.0.0\"\n");
        w.write("namespaces:\n");
        w.write("  - uri: " + quote(ns) + "\n");
        w.write("    displayName: " + quote("Plant.fx " + model) + "\n");
        w.write("objectTypes:\n");
        // The generic Reading schema is only needed if some pattern keeps the generic name, that
        // is a reading pattern with mixed or empty units.
        boolean plainReading = patterns.values().stream().anyMatch(p -> Type.READING.name.equals(p.typeName(unitTypes)));
        boolean flag = usesFlag(plant);
        // Types are written in enum declaration order, which keeps the output stable from run to
        // run.
        for (Type t : Type.values()) {
            // Only the types the model uses — no schema the model does not instantiate.
            if ((t == Type.READING && !plainReading) || (t == Type.FLAG && !flag)) {
                continue;
            }
            w.write("  - elementId: " + t.name + "\n");
            w.write("    displayName: " + t.name + "\n");
            w.write("    namespaceUri: " + quote(ns) + "\n");
            w.write("    sourceTypeId: " + t.name + "\n");
            w.write("    schema:\n");
            w.write(t.schema);
        }
        for (Map.Entry<String, String> u : unitTypes.entrySet()) {
            w.write("  - elementId: " + u.getValue() + "\n");
            w.write("    displayName: " + quote("Reading in " + u.getKey()) + "\n");
            w.write("    namespaceUri: " + quote(ns) + "\n");
            w.write("    sourceTypeId: " + Type.READING.name + "\n");
            w.write("    schema:\n");
            // Swaps the generic unit property for one fixed by `const`; a unit "°C" gets the
            // element id "Reading_degC" and `const: "°C"`. The replace only works because `UNIT`
            // matches the text the `Type` constructor produced for the unit property.
            w.write(Type.READING.schema.replace(UNIT, "        unit:\n          type: string\n          const: " + quote(u.getKey()) + "\n"));
        }
        // The namespace tags' types.
        for (NamespaceModel.Type t : namespace.types) {
            w.write("  - elementId: " + t.name() + "\n");
            w.write("    displayName: " + t.name() + "\n");
            w.write("    namespaceUri: " + quote(ns) + "\n");
            w.write("    sourceTypeId: " + t.name() + "\n");
            w.write("    schema:\n");
            w.write(t.schema());
        }
        w.write("relationshipTypes: []\n");

        // Objects per JSON tag: id = dotted topic path, type = the type of its pattern.
        boolean any = false;
        // `any` records whether the "objects:" header was written, so an empty model ends up with
        // "objects: []" instead.
        for (Tag tag : plant.tags()) {
            Type type = isJson(tag) ? typeOf(tag) : null;
            if (type == null) {
                continue;
            }
            // A tag that passes `isJson` was also registered by `patterns()`, so this lookup
            // cannot miss.
            String typeName = patterns.get(patternOf(roots, tag)).typeName(unitTypes);
            if (!any) {
                w.write("objects:\n");
                any = true;
            }
            w.write("  - elementId: " + quote(idOf(roots, tag)) + "\n");
            w.write("    displayName: " + quote(tag.publishedPath()) + "\n");
            w.write("    typeElementId: " + typeName + "\n");
            w.write("    isComposition: false\n");
        }

        // The namespace tags' objects: the dotted tag path as id, the path as display name.
        for (Map.Entry<Tag, String> o : namespace.objects.entrySet()) {
            if (!any) {
                w.write("objects:\n");
                any = true;
            }
            // Namespace objects use their tag path without any site root, with slashes turned into
            // dots.
            w.write("  - elementId: " + quote(o.getKey().path().replace('/', '.')) + "\n");
            w.write("    displayName: " + quote(o.getKey().path()) + "\n");
            w.write("    typeElementId: " + o.getValue() + "\n");
            w.write("    isComposition: false\n");
        }
        if (!any) {
            w.write("objects: []\n");
        }

        // Levels are built in a buffer first so that an empty set can be written as "levels: {}".
        StringBuilder levels = new StringBuilder();
        if (!areas.isEmpty()) {
            levels.append("    area:\n");
            for (String a : areas) {
                levels.append("      - ").append(quote(a)).append("\n");
            }
        }
        // Both pattern shapes contain `{line}`, so the line level is needed as soon as any JSON
        // tag exists.
        if (lineTags || machineTags) {
            levels.append("    line:\n      pattern: "
                    + quote(levelPattern("line[0-9]+", lineNames)) + "\n");
        }
        if (machineTags) {
            levels.append("    cell:\n      pattern: "
                    + quote(levelPattern("cell[0-9]+", cellNames)) + "\n");
            // Kinds are escaped and joined into an alternation; kinds "mill" and "press" give
            // "(mill|press)[0-9]+" before any named machines are added.
            List<String> kinds = machineKinds.stream()
                    .map(UnsModelWriter::regexEscape).toList();
            levels.append("    machine:\n      pattern: "
                    + quote(levelPattern("(" + String.join("|", kinds) + ")[0-9]+", machineNames)) + "\n");
        }
        // A level the plant topics already define keeps its definition.
        for (String level : namespace.levels) {
            // A namespace level that the plant patterns already define is skipped; any other
            // namespace level gets a catch-all single-segment pattern.
            boolean defined = (level.equals("area") && !areas.isEmpty())
                    || (level.equals("line") && (lineTags || machineTags))
                    || (level.equals("cell") || level.equals("machine")) && machineTags;
            if (!defined) {
                levels.append("    ").append(quote(level)).append(":\n      pattern: \"[^/]+\"\n");
            }
        }
        w.write(levels.isEmpty() ? "mqttBinding:\n  levels: {}\n" : "mqttBinding:\n  levels:\n" + levels);

        // "topics: []" is written only when neither the plant nor the namespace contributes a
        // binding.
        if (patterns.isEmpty() && namespace.bindings.isEmpty()) {
            w.write("  topics: []\n");
        } else {
            w.write("  topics:\n");
            for (Map.Entry<String, Pattern> e : patterns.entrySet()) {
                Pattern p = e.getValue();
                w.write("    - pattern: " + quote(e.getKey()) + "\n");
                if (p.type != null) {
                    w.write("      objectType: " + p.typeName(unitTypes) + "\n");
                }
                // The silence is written in whole minutes with an "m" suffix.
                w.write("      maxSilence: " + p.silenceMinutes + "m\n");
                if (p.retained) {
                    w.write("      retained: true\n");
                }
            }
            // The namespace topic bindings.
            for (NamespaceModel.Binding b : namespace.bindings.values()) {
                w.write("    - pattern: " + quote(b.pattern()) + "\n");
                if (b.type() != null) {
                    w.write("      objectType: " + b.type() + "\n");
                }
                w.write("      maxSilence: " + b.silenceMinutes() + "m\n");
                if (b.retained()) {
                    w.write("      retained: true\n");
                }
            }
        }
        List<String> ignore = ignore(env, sparkplugSites, namespace.groups);
        if (!ignore.isEmpty()) {
            w.write("  ignore:\n");
            for (String filter : ignore) {
                w.write("    - " + quote(filter) + "\n");
            }
        }
        // The object-to-topic map is written only when objects exist, using the same filter as the
        // object list so its keys match the elementIds written above.
        if (any) {
            w.write("  objects:\n");
            for (Tag tag : plant.tags()) {
                if (isJson(tag) && typeOf(tag) != null) {
                    // The topic is the site root plus the published path; its key is the same
                    // string with dots.
                    w.write("    " + quote(idOf(roots, tag)) + ": "
                            + quote(roots.get(tag.line().site()) + "/" + tag.publishedPath()) + "\n");
                }
            }
            // Namespace tags map to their path as is, without a root prefix.
            for (Tag tag : namespace.objects.keySet()) {
                w.write("    " + quote(tag.path().replace('/', '.')) + ": " + quote(tag.path()) + "\n");
            }
        }
        w.flush();
    }

    /**
     * The publishes the UNS model does <em>not</em> cover, as MQTT filters:
     * the Sparkplug groups of the namespace and of the sites with live
     * Sparkplug tags, plus {@code spBv1.0/STATE/#} when such a site names a
     * primary host.
     */
    private static List<String> ignore(Environment env, Set<String> sparkplugSites, Set<String> namespaceGroups) {
        // A `TreeSet` sorts the group filters and drops duplicates when a group arises both from
        // the namespace and from a site; the STATE filter is always appended after them.
        TreeSet<String> groups = new TreeSet<>();
        boolean state = false;
        for (String g : namespaceGroups) {
            groups.add("spBv1.0/" + g + "/#");
        }
        for (Environment.Site s : env.sites()) {
            // A namespace site contributes only to the STATE decision here; its group filters come
            // in through `namespaceGroups`.
            if (s.isNamespace() && s.hasSparkplug()) {
                state |= s.sparkplug() != null && s.sparkplug().primaryHost() != null
                        && !s.sparkplug().primaryHost().isBlank();
            }
            if (sparkplugSites.contains(s.name())) {
                // The group id as SparkplugMapping names it.
                groups.add("spBv1.0/" + SparkplugMapping.groupId(env, s) + "/#");
                state |= s.sparkplug() != null && s.sparkplug().primaryHost() != null
                        && !s.sparkplug().primaryHost().isBlank();
            }
        }
        List<String> filters = new ArrayList<>(groups);
        if (state) {
            filters.add("spBv1.0/STATE/#");
        }
        return filters;
    }

    private static boolean isJson(Tag tag) {
        // A UNS tag that is not replayed.
        return tag.uns() && tag.replayed() == null;
    }

    /** Smallest load factor per site. */
    private static Map<String, Double> slowest(Environment env) {
        // A site's own load is used where it has one, else the environment load; its smallest
        // factor gives the slowest rate and so the longest silence.
        Map<String, Double> out = new HashMap<>();
        for (Environment.Site s : env.sites()) {
            out.put(s.name(), s.loadOr(env.load()).minFactor());
        }
        return out;
    }

    /** Object id of a JSON tag — the site root plus published path, dots instead of slashes. */
    private static String idOf(Map<String, String> roots, Tag tag) {
        // With root "site/a" and published path "area/line1/temp", the id is
        // "site.a.area.line1.temp".
        return (roots.get(tag.line().site()) + "/" + tag.publishedPath()).replace('/', '.');
    }

    private static String patternOf(Map<String, String> roots, Tag tag) {
        String root = roots.get(tag.line().site());
        // Tags with the same name and shape at one site share a pattern, so all lines and machines
        // of that site fold into one binding.
        return tag.machine() == null
                ? root + "/{area}/{line}/" + tag.name()
                : root + "/{area}/{line}/{cell}/{machine}/" + tag.name();
    }

    private static String levelPattern(String generated, Set<String> names) {
        // With no named alternatives the generated pattern is returned as is; otherwise each name
        // is escaped and added as an alternative inside one group.
        if (names.isEmpty()) {
            return generated;
        }
        StringBuilder sb = new StringBuilder("(").append(generated);
        for (String n : names) {
            sb.append('|').append(regexEscape(n));
        }
        return sb.append(')').toString();
    }

    /** Topic patterns of the JSON tags, in first-seen order. */
    private static Map<String, Pattern> patterns(Map<String, String> roots, Plant plant, Map<String, Double> slowest) {
        Map<String, Pattern> patterns = new LinkedHashMap<>();
        for (Tag tag : plant.tags()) {
            if (isJson(tag)) {
                // A site missing from the factor map falls back to 1.0, i.e. the tag's nominal
                // rate.
                double f = slowest.getOrDefault(tag.line().site(), 1.0);
                // The pattern's object type is taken from the first tag that creates it; later
                // tags only add retention, silence and units.
                patterns.computeIfAbsent(patternOf(roots, tag), p -> new Pattern(typeOf(tag))).add(tag, f);
            }
        }
        return patterns;
    }

    /** Unit-bound reading types: one {@code Reading_<unit>} per distinct unit, sanitized, suffixed on collision. */
    private static Map<String, String> unitTypes(Map<String, Pattern> patterns) {
        // Sorting the units makes the name assignment and any collision suffixes deterministic.
        TreeSet<String> units = new TreeSet<>();
        for (Pattern p : patterns.values()) {
            if (p.singleUnit() != null) {
                units.add(p.singleUnit());
            }
        }
        Map<String, String> types = new LinkedHashMap<>();
        Set<String> taken = new HashSet<>();
        for (String u : units) {
            // Units are sanitised to identifier characters; "m/s" becomes "Reading_m_per_s", and a
            // unit "m_per_s", sorting after it, collides and becomes "Reading_m_per_s_2".
            String id = "Reading_" + u.replace("°", "deg").replace("%", "pct")
                    .replace("/", "_per_").replaceAll("[^A-Za-z0-9_]", "_");
            String unique = id;
            // `Set.add` returns false for a name already taken, which moves on to the next numeric
            // suffix.
            for (int n = 2; !taken.add(unique); n++) {
                unique = id + "_" + n;
            }
            types.put(u, unique);
        }
        return types;
    }

    /** Per-pattern binding record: object type, maximum silence, retention. */
    private static final class Pattern {
        /**
         * Null for tag kinds without an object type; such a pattern is bound without an
         * "objectType" line.
         */
        final Type type;
        boolean retained;
        /**
         * Starts at 1 so that fast tags never go below one minute.
         */
        long silenceMinutes = 1;
        final TreeSet<String> units = new TreeSet<>();

        Pattern(Type type) {
            this.type = type;
        }

        void add(Tag tag, double factor) {
            // One retained tag makes the whole pattern retained.
            retained |= tag.retained();
            // Maximum silence = ten publish intervals of the pattern's slowest tag,
            // rounded up to whole minutes, at least 1m; a day for a tag without rate.
            double rate = tag.messageRate() * factor;
            // Rate 0.5 messages/s at factor 0.2 gives 0.1/s, 100 s, ceil(1.67) = 2 minutes; a zero
            // rate gives 86400 s, i.e. 1440 minutes.
            double seconds = rate > 0 ? 10.0 / rate : 86400.0;
            silenceMinutes = Math.max(silenceMinutes, (long) Math.ceil(seconds / 60.0));
            if (type == Type.READING) {
                // A missing unit is recorded as an empty string, which keeps the pattern from
                // being unit-bound.
                units.add(tag.unit() == null ? "" : tag.unit());
            }
        }

        /** The single unit of a reading pattern, or null (other type, mixed or empty unit). */
        String singleUnit() {
            return type == Type.READING && units.size() == 1 && !units.first().isEmpty()
                    ? units.first() : null;
        }

        String typeName(Map<String, String> unitTypes) {
            String u = singleUnit();
            // A single unit always has an entry in `unitTypes`, since that map is built from the
            // same `singleUnit` values.
            return u != null ? unitTypes.get(u) : type == null ? null : type.name;
        }
    }

    /**
     * The binding view of one plant: the bound object type, whether the
     * binding is bound to a single unit, and the maximum silence — for
     * plant tags by their pattern, for replayed tags by their namespace
     * binding.
     */
    public static final class Bindings {

        /**
         * Site root topics keyed by site name, built the same way as in `write`.
         */
        private final Map<String, String> roots;
        private final Map<String, Pattern> patterns;
        private final Map<String, String> unitTypes;
        private final NamespaceModel namespace;

        private Bindings(Map<String, String> roots, Map<String, Pattern> patterns, NamespaceModel namespace) {
            this.roots = roots;
            this.patterns = patterns;
            // Recomputed from the same patterns, so the names agree with a written model for the
            // same environment and plant.
            this.unitTypes = UnsModelWriter.unitTypes(patterns);
            this.namespace = namespace;
        }

        /** The namespace binding of a namespace tag. */
        private NamespaceModel.Binding namespaceBinding(Tag tag) {
            // Only tags known to the namespace model have a pattern; any other tag is rejected.
            String pattern = namespace.patternOf.get(tag);
            if (pattern == null) {
                throw new IllegalArgumentException(tag.path() + " is no namespace topic of the plant");
            }
            return namespace.bindings.get(pattern);
        }

        private Pattern of(Tag tag) {
            // Rejects non-JSON tags and JSON tags whose pattern is not in this view.
            Pattern p = isJson(tag) ? patterns.get(patternOf(roots, tag)) : null;
            if (p == null) {
                throw new IllegalArgumentException(tag.path() + " is no JSON tag of the plant");
            }
            return p;
        }

        /** The i3X object type the binding carries. */
        public String objectType(Tag tag) {
            // Replayed tags are answered from the namespace objects, all others from their plant
            // pattern.
            return tag.replayed() != null ? namespace.objects.get(tag) : of(tag).typeName(unitTypes);
        }

        /**
         * Whether the binding is bound to a single unit: a non-replayed tag
         * whose reading pattern has exactly one unit.
         */
        public boolean unitBound(Tag tag) {
            // Replayed tags are never unit-bound; other tags throw if they are not JSON tags of
            // the plant.
            return tag.replayed() == null && of(tag).singleUnit() != null;
        }

        /**
         * The maximum silence of the binding: for plant tags aggregated over
         * the pattern, for replayed tags that of their namespace binding.
         */
        public Duration maxSilence(Tag tag) {
            // Both branches are in whole minutes, matching the "m" values written in the topic
            // bindings.
            return tag.replayed() != null
                    ? Duration.ofMinutes(namespaceBinding(tag).silenceMinutes())
                    : Duration.ofMinutes(of(tag).silenceMinutes);
        }
    }

    /** The i3X types and bindings of the environment's namespace tags, rendered by {@link NamespaceModel}. */
    private static NamespaceModel namespaceModel(Environment env, Plant plant, Map<String, String> unitTypes) {
        // Type names the namespace types must not collide with.
        Set<String> taken = new HashSet<>(unitTypes.values());
        // The built-in names are reserved, with Flag only when the plant uses it, which mirrors
        // when the Flag schema is written.
        for (Type t : Type.values()) {
            if (t != Type.FLAG || usesFlag(plant)) {
                taken.add(t.name);
            }
        }
        // The namespace silences are scaled with the same per-site factors as the plant patterns.
        return new NamespaceModel(env, plant, taken, slowest(env));
    }

    /** The binding view of an already generated plant, without the file. */
    public static Bindings bindings(Environment env, Plant plant) {
        // Builds the same root map as `write`, so patterns and ids agree with a written model.
        Map<String, String> roots = new HashMap<>();
        for (Environment.Site s : env.sites()) {
            roots.put(s.name(), s.rootTopic());
        }
        Map<String, Pattern> patterns = patterns(roots, plant, slowest(env));
        return new Bindings(roots, patterns, namespaceModel(env, plant, unitTypes(patterns)));
    }

    /** A flag tag is exactly a boolean state tag — no tag, no schema. */
    private static boolean usesFlag(Plant plant) {
        // Mirrors `typeOf`'s STATE/BOOLEAN case, but checks every tag, including ones that are not
        // JSON.
        return plant.tags().stream()
                .anyMatch(t -> t.kind() == Kind.STATE && t.valueType() == ValueType.BOOLEAN);
    }

    private static Type typeOf(Tag tag) {
        // A null result means the tag gets no object, no object-to-topic entry and no objectType
        // on its binding.
        return switch (tag.kind()) {
            case NAMESPACE -> null; // modelled by NamespaceModel, not the class schemas
            case READING -> Type.READING;
            case STATE -> tag.valueType() == ValueType.BOOLEAN ? Type.FLAG : Type.TEXT;
            case TEXT -> Type.TEXT;
            case COUNTERS -> Type.COUNTERS;
            case STATUS -> Type.MACHINE_STATE;
            case ALARMS -> Type.ALARMS;
            case OEE -> Type.OEE;
            case RECIPE, REPORT -> Type.DOCUMENT;
            case SPECTRUM, IMAGE -> null; // no object type
        };
    }

    private static String regexEscape(String s) {
        // Puts a backslash before every non-alphanumeric character; "A-1 B" becomes "A\-1\ B".
        return s.replaceAll("([^A-Za-z0-9])", "\\\\$1");
    }

    private static String slug(String s) {
        // Runs of other characters become single dashes and edge dashes are trimmed; "North Plant
        // 2" becomes "north-plant-2".
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /** Double-quoted YAML string with quotes, backslashes and control characters escaped. */
    static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                default -> {
                    if (c < 0x20 || c == 0x7f) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        return sb.append('"').toString();
    }

    /** The i3X object types — one JSON Schema per tag class. */
    private enum Type {

        /**
         * Bodies are written unindented; the constructor indents them to sit under "schema:" and
         * appends the `ts` property.
         */
        READING("Reading", """
                type: object
                required: [value, unit, quality, ts]
                properties:
                  value:
                    type: number
                  unit:
                    type: string
                  quality:
                    enum: [GOOD, UNCERTAIN, BAD]
                """),
        TEXT("Text", """
                type: object
                required: [value, ts]
                properties:
                  value:
                    type: string
                """),
        FLAG("Flag", """
                type: object
                required: [value, ts]
                properties:
                  value:
                    type: boolean
                """),
        COUNTERS("Counters", """
                type: object
                required: [good, scrap, rework, ts]
                properties:
                  good:
                    type: integer
                    minimum: 0
                  scrap:
                    type: integer
                    minimum: 0
                  rework:
                    type: integer
                    minimum: 0
                """),
        MACHINE_STATE("MachineState", """
                type: object
                required: [state, mode, since, ts]
                properties:
                  state:
                    enum: [RUNNING, IDLE, SETUP, DOWN, MAINTENANCE]
                  mode:
                    type: string
                  since:
                    type: string
                    format: date-time
                  operator:
                    type: string
                  history:
                    type: array
                    items:
                      type: object
                      required: [state, start]
                      properties:
                        state:
                          enum: [RUNNING, IDLE, SETUP, DOWN, MAINTENANCE]
                        start:
                          type: string
                          format: date-time
                """),
        ALARMS("Alarms", """
                type: object
                required: [active, count, ts]
                properties:
                  active:
                    type: array
                    items:
                      type: object
                      required: [code, text, severity]
                      properties:
                        code:
                          type: string
                        text:
                          type: string
                        severity:
                          enum: [INFO, WARNING, ALARM, CRITICAL]
                        since:
                          type: string
                          format: date-time
                        acknowledged:
                          type: boolean
                  count:
                    type: integer
                    minimum: 0
                """),
        OEE("Oee", """
                type: object
                required: [oee, availability, performance, quality, ts]
                properties:
                  oee:
                    type: number
                    minimum: 0
                    maximum: 1
                  availability:
                    type: number
                    minimum: 0
                    maximum: 1
                  performance:
                    type: number
                    minimum: 0
                    maximum: 1
                  quality:
                    type: number
                    minimum: 0
                    maximum: 1
                  plannedTime:
                    type: integer
                  runTime:
                    type: integer
                  idealCycle:
                    type: number
                  shift:
                    type: string
                  since:
                    type: string
                    format: date-time
                """),
        DOCUMENT("Document", """
                type: object
                required: [ts]
                properties: {}
                """);

        final String name;
        final String schema;

        Type(String name, String body) {
            this.name = name;
            StringBuilder sb = new StringBuilder();
            // Each body line gets six spaces, so top-level keys sit under "schema:" and properties
            // at eight spaces.
            for (String line : body.split("\n")) {
                sb.append("      ").append(line).append('\n');
            }
            String text = sb.toString();
            // Every payload carries ts — added at the indentation of the schema body.
            if (text.contains("properties: {}\n")) {
                text = text.replace("properties: {}\n",
                        "properties:\n        ts:\n          type: string\n          format: date-time\n");
            } else {
                // `TS` is indented at eight spaces, the level of the other properties.
                text += TS;
            }
            // Every date-time format gets an explicit Z-suffixed pattern next to it.
            schema = text.replaceAll("(?m)^( *)format: date-time$",
                    "$1format: date-time\n$1pattern: " + Matcher.quoteReplacement(TS_PATTERN));
        }
    }

    /** An ISO date-time with optional fractional seconds and a mandatory {@code Z}, as a quoted YAML string. */
    private static final String TS_PATTERN =
            "\"^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\\\.[0-9]{1,9})?Z$\"";

    /**
     * Must match, character for character, the unit property of the READING schema as indented by
     * the constructor, or the unit-bound replace in `write` changes nothing.
     */
    private static final String UNIT = "        unit:\n          type: string\n";
    /**
     * Appended to every schema except DOCUMENT, whose empty properties are rewritten to contain
     * the same text instead.
     */
    private static final String TS = "        ts:\n          type: string\n          format: date-time\n";
}
