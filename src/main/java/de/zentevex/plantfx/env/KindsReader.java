/*
 * Reads an environment's own machine kinds and the per-machine tag changes into MachineKind
 * values, each a built-in base kind's tag list with changes applied. read checks the outer
 * mapping, kinds checks each kind's key and basedOn, and tags applies every tag change. A tag
 * change goes to builtIn when the tag already exists and to added when it is new, and siblingNames
 * then checks the resulting published names. machine reuses the same tags pass for a machine's own
 * changes, laid over its kind's raw changes. Problems go to the sink as (path, message) pairs and
 * never stop reading, so a partly faulty kind is still returned with whatever could be applied.
 */
package de.zentevex.plantfx.env;

import de.zentevex.plantfx.plant.Behaviour;
import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.Kinds;
import de.zentevex.plantfx.plant.MachineKind;
import de.zentevex.plantfx.plant.MachineKinds;
import de.zentevex.plantfx.plant.NodePaths;
import de.zentevex.plantfx.plant.TagSpec;
import de.zentevex.plantfx.plant.ValueType;
import de.zentevex.plantfx.sparkplug.SparkplugMapping;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;

/**
 * Reads the own machine kinds of an environment file: each is based on a built-in kind and
 * may rename, reshape, remove or add tags.
 *
 * <p>Problems go to the sink; what could be read is returned anyway.
 */
public final class KindsReader {

    /**
     * The longest key of a kind: its machines' Sparkplug device ids are the key plus a
     * number and must fit.
     */
    public static final int MAX_KIND_KEY = 40;

    /** The floor of an added number tag without its own min. */
    public static final double DEFAULT_MIN = 0;

    /** The ceiling of an added number tag without its own max. */
    public static final double DEFAULT_MAX = 100;

    /** The keys a tag's mapping may have. */
    private static final List<String> TAG_KEYS = List.of(
            "name", "type", "unit", "min", "max",
            "behaviour", "rate", "retained", "remove");

    /**
     * Receives every problem as (path, message), where the path is dotted from machineKinds or
     * from the path given to machine.
     */
    private final BiConsumer<String, String> sink;

    /** Turns a text value of the configuration, given its path, into the value to use. */
    private final BinaryOperator<String> substitute;

    private KindsReader(BiConsumer<String, String> sink, BinaryOperator<String> substitute) {
        this.sink = sink;
        this.substitute = substitute;
    }

    /**
     * Reads {@code machineKinds} of an environment file; an absent mapping leaves the
     * built-in kinds only.
     */
    public static Kinds read(Object raw, BiConsumer<String, String> sink) {
        // The identity substitution: every text value is used as written.
        return read(raw, sink, (value, path) -> value);
    }

    /**
     * Like {@link #read(Object, BiConsumer)}, but every text value of a kind first runs
     * through the substitution.
     */
    public static Kinds read(Object raw, BiConsumer<String, String> sink,
                             BinaryOperator<String> substitute) {
        // A missing machineKinds mapping is not a problem and yields only the built-in kinds, the
        // same as a wrong type but without a report.
        if (raw == null) {
            return Kinds.BUILT_IN;
        }
        if (raw instanceof Map<?, ?> map) {
            return new KindsReader(sink, substitute).kinds(map);
        }
        sink.accept("machineKinds", "must be a mapping");
        return Kinds.BUILT_IN;
    }

    /** A copy of a mapping whose text values run through the substitution; the key of a value
     *  extends the path it is substituted at. */
    private Map<?, ?> substituted(Map<?, ?> m, String path) {
        // Only direct text values are substituted; nested mappings such as a kind's tags pass
        // through unchanged and are substituted per tag in tags. The LinkedHashMap keeps the key
        // order, so problems are reported in file order.
        Map<Object, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(k, v instanceof String text
                ? substitute.apply(text, path + "." + k) : v));
        return out;
    }

    /** Reads the kinds without reporting any problem. */
    public static Kinds lenient(Object raw) {
        // The sink drops every message, so callers get the same best-effort Kinds as read with no
        // reports.
        return read(raw, (path, message) -> { });
    }

    private void problem(String path, String message) {
        sink.accept(path, message);
    }

    private Kinds kinds(Map<?, ?> raw) {
        // Keeps file order; a kind whose key or basedOn is rejected is left out entirely.
        Map<String, MachineKind> out = new LinkedHashMap<>();
        // The list of all keys holds the built-in names plus every own key, including keys
        // rejected below, so kindKeyProblem's prefix rule compares against all of them.
        List<String> keys = new ArrayList<>(MachineKinds.names());
        raw.keySet().forEach(k -> keys.add(String.valueOf(k)));
        for (Map.Entry<?, ?> e : raw.entrySet()) {
            String key = String.valueOf(e.getKey());
            String path = "machineKinds." + key;
            // Checked before the value, so a bad key is reported once and its body is never read.
            String reason = kindKeyProblem(key, keys);
            if (reason != null) {
                problem(path, reason);
            } else if (e.getValue() instanceof Map<?, ?> rawKind) {
                Map<?, ?> m = substituted(rawKind, path);
                // Unknown keys are only reported; the kind is still read from basedOn and tags.
                known(m, path, "basedOn", "tags");
                Object based = m.get("basedOn");
                if (based == null) {
                    problem(path + ".basedOn", "is required");
                } else if (based instanceof String basedOn && Kinds.isBuiltIn(basedOn)) {
                    // The tags of the built-in base kind, with the changes applied.
                    List<TagSpec> specs = new ArrayList<>(MachineKinds.get(basedOn).tags());
                    // An absent tags entry means the kind is the base kind under a new key.
                    if (m.get("tags") != null) {
                        if (m.get("tags") instanceof Map<?, ?> tags) {
                            // Passing null as reported gives every tag a clash-report path, and
                            // the empty set means no deferred bare removals at the kind level.
                            tags(tags, path + ".tags", basedOn, specs, null, Set.of());
                        } else {
                            problem(path + ".tags", "must be a mapping of tag to its changes");
                        }
                    }
                    // Stored even when some tag changes were rejected: specs then holds the
                    // changes that could be applied. List.copyOf freezes the list that tags
                    // mutated.
                    out.put(key, new MachineKind(key, List.copyOf(specs), basedOn));
                } else {
                    problem(path + ".basedOn",
                            "must be a built-in kind: " + String.join(", ", MachineKinds.names()));
                }
            } else {
                problem(path, "must be a mapping");
            }
        }
        // Built-in kinds are not put in out here; how Kinds combines them with these is up to its
        // constructor.
        return new Kinds(out);
    }

    /**
     * Why a string is not allowed as the key of a kind, or null. The key becomes part of
     * device ids: its machines are named the key plus a number, so a key must not make
     * those names coincide with another kind's.
     */
    public static String kindKeyProblem(String key, List<String> all) {
        // Checks run in order and the first failing one wins, so a key that is too long and also
        // built-in gets only the topic-level or length reason.
        String reason = EnvironmentLoader.topicLevelProblem(key);
        if (reason != null) {
            return reason;
        } else if (key.length() > MAX_KIND_KEY) {
            return "a kind's key must be at most " + MAX_KIND_KEY
                    + " characters (its machines' Sparkplug device ids must fit)";
        } else if (Kinds.isBuiltIn(key)) {
            return "is a built-in kind; an own kind needs a key of its own";
        } else if (NodePaths.LINE_TAGS.stream().anyMatch(t -> t.split("/")[0].equals(key))
                || SparkplugMapping.isNodeOwnMetric(key)) {
            return "is the first level of a line tag or a metric an edge node publishes itself "
                    + "(OEE, Energy, Shift, bdSeq, Node Control, Node Info, Device Control)";
        } else if (Character.isDigit(key.charAt(key.length() - 1))) {
            // Machines are named by appending a number, and NodeEdits recovers the kind by
            // stripping trailing digits. For a kind "ab1", the machine "ab11" would strip to "ab".
            return "must not end in a digit: the machines are named <kind><number>";
        }
        // For example, with a kind "press" in all, the key "press2x" is refused because "2"
        // follows the prefix "press". "press" itself is skipped by the equals test, and "pressx"
        // passes because the next character is not a digit.
        for (String other : all) {
            if (!other.equals(key) && key.length() > other.length() && key.startsWith(other)
                    && Character.isDigit(key.charAt(other.length()))) {
                return "starts with the kind " + other + " and a digit: its machines could "
                        + "be named like those of " + other;
            }
        }
        return null;
    }

    /**
     * Applies a machine's own tag changes on top of its kind's; null when the machine
     * changes nothing or its changes are not a mapping.
     *
     * <p>The kind's changes apply first, the machine's after.
     */
    public static MachineKind machine(MachineKind kind, Object kindRaw, Object raw, String path,
                                      BiConsumer<String, String> sink, BinaryOperator<String> substitute) {
        // kindRaw is the kind's raw tags mapping and raw is the machine's; the returned
        // MachineKind keeps the kind's name and basedOn but gets its own tag list.
        if (raw instanceof Map<?, ?> mine) {
            if (mine.isEmpty()) {
                return null;
            }
            // The kind's raw changes are re-read together with the machine's, so a tag the kind
            // added is added again, carrying the machine's changes merged in.
            Map<Object, Object> merged = new LinkedHashMap<>();
            if (kindRaw instanceof Map<?, ?> k) {
                merged.putAll(k);
            }
            // reported limits name-clash reports to tags the machine itself mentions. removed
            // collects bare removals that are deferred until after all changes.
            Set<String> reported = new HashSet<>();
            Set<String> removed = new HashSet<>();
            // An own kind's tags start from its built-in base kind.
            String basedOn = kind.basedOn() != null ? kind.basedOn() : kind.name();
            // A throwaway reader, so the machine's problems go to the given sink with the given
            // substitution.
            // Only problems of tags the machine mentions are passed on; the kind's own are
            // reported at the kind.
            KindsReader reader = new KindsReader((p, message) -> {
                if (reported.stream().anyMatch(t -> p.equals(path + "." + t)
                        || p.startsWith(path + "." + t + "."))) {
                    sink.accept(p, message);
                }
            }, substitute);
            for (Map.Entry<?, ?> e : mine.entrySet()) {
                String key = String.valueOf(e.getKey());
                // Looked up with the original key object, since merged keeps the kind's raw keys.
                Object theirs = merged.get(e.getKey());
                // A tag the kind removes cannot be changed at the machine.
                if (theirs instanceof Map<?, ?> t && Boolean.TRUE.equals(t.get("remove"))) {
                    // The tag is already marked removed by the kind's entry in merged, so the
                    // machine's entry is dropped rather than overriding it.
                    sink.accept(path + "." + key,
                            "kind " + kind.name() + " removes this tag; restore it at the kind");
                    continue;
                }
                // Added before the removal check, so a tag the machine removes still gets a report
                // path if it clashes.
                reported.add(key);
                // A bare removal of an existing tag is applied after all other changes.
                if (e.getValue() instanceof Map<?, ?> m && m.size() == 1
                        && Boolean.TRUE.equals(m.get("remove"))
                        && (theirs != null || MachineKinds.get(basedOn).tag(key) != null)) {
                    // Not put into merged, so the kind's own changes to the tag still apply first,
                    // and the removal marks the result afterwards. A removal of an unknown tag, or
                    // one with extra keys, falls through to tags, which reports it.
                    removed.add(key);
                    continue;
                }
                // The machine's changes of a tag the kind changes too go on top of the kind's.
                if (theirs instanceof Map<?, ?> theirsMap
                        && e.getValue() instanceof Map<?, ?> mineEntry
                        && !Boolean.TRUE.equals(mineEntry.get("remove"))) {
                    // For example, kind {unit: bar, rate: 1s} with machine {rate: 5s} gives {unit:
                    // bar, rate: 5s}: machine keys win and kind-only keys stay.
                    Map<Object, Object> both = new LinkedHashMap<>(theirsMap);
                    both.putAll(mineEntry);
                    merged.put(e.getKey(), both);
                } else {
                    // Used for new tags, non-mapping values and non-bare removals; tags reports
                    // what is wrong with them.
                    merged.put(e.getKey(), e.getValue());
                }
            }
            // Starts again from the built-in base, not from kind.tags(), because merged holds the
            // kind's changes as well.
            List<TagSpec> specs = new ArrayList<>(MachineKinds.get(basedOn).tags());
            reader.tags(merged, path, kind.name(), specs, reported, removed);
            // kind.basedOn() is passed through as is, so a built-in kind stays marked as not based
            // on another.
            return new MachineKind(kind.name(), List.copyOf(specs), kind.basedOn());
        }
        sink.accept(path, "must be a mapping of tag to its changes");
        return null;
    }

    /**
     * Matches on the tag key, not the published name, so a renamed tag is still found under its
     * key.
     */
    private static int indexOf(List<TagSpec> specs, String key) {
        for (int i = 0; i < specs.size(); i++) {
            if (specs.get(i).name().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private void tags(Map<?, ?> tags, String path, String kind, List<TagSpec> specs,
                      Set<String> reported, Set<String> removed) {
        // The paths name clashes are reported at; only tags given here get one.
        Map<String, String> paths = new HashMap<>();
        // specs is mutated in place; the callers own it and freeze it afterwards.
        for (Map.Entry<?, ?> e : tags.entrySet()) {
            String key = String.valueOf(e.getKey());
            String tp = path + "." + key;
            // Only tags named in this mapping can be blamed for a clash; at the machine level,
            // those the machine mentions.
            if (reported == null || reported.contains(key)) {
                paths.put(key, tp);
            }
            if (e.getValue() instanceof Map<?, ?> raw) {
                // Each tag's text values are substituted with the tag's path, for example
                // machineKinds.k.tags.Temp.unit.
                Map<?, ?> m = substituted(raw, tp);
                known(m, tp, TAG_KEYS.toArray(String[]::new));
                int index = indexOf(specs, key);
                TagSpec current = index < 0 ? null : specs.get(index);
                if (Boolean.TRUE.equals(m.get("remove"))) {
                    // The removal still happens; the extra keys are only reported.
                    if (m.size() > 1) {
                        problem(tp + ".remove", "a tag is changed or removed, not both");
                    }
                    if (current == null) {
                        problem(tp, "no such tag of kind " + kind + " to remove");
                        continue;
                    }
                    // The tag stays in the list, marked removed, so siblingNames still knows its
                    // key.
                    specs.set(index, current.asRemoved());
                    continue;
                } else if (m.get("remove") != null && !(m.get("remove") instanceof Boolean)) {
                    // A non-Boolean remove is reported, and the entry is then read as an ordinary
                    // change.
                    problem(tp + ".remove", "must be true or false");
                }
                // Computed before branching, so a bad name is reported for both existing and new
                // tags.
                String name = name(m, tp, key);
                if (current != null) {
                    TagSpec changed = builtIn(m, tp, current, name);
                    if (changed != null) {
                        specs.set(index, changed);
                    }
                } else {
                    // A new tag's key is its default published name, so it must obey the same
                    // rules as a name.
                    String reason = tagNameProblem(key);
                    if (reason != null) {
                        problem(tp, reason);
                        continue;
                    }
                    TagSpec added = added(m, tp, key, name);
                    if (added != null) {
                        // New tags go to the end, after the base kind's tags.
                        specs.add(added);
                    }
                }
            } else {
                problem(tp, "must be a mapping");
            }
        }
        // Bare removals are applied only after all changes, whatever their order.
        for (String key : removed) {
            // A tag already removed, or one that is absent, is skipped without a report.
            int index = indexOf(specs, key);
            if (index >= 0) {
                specs.set(index, specs.get(index).asRemoved());
            }
        }
        // Runs on the whole list, so clashes between changed tags and untouched base tags are
        // found too.
        siblingNames(specs, paths);
    }

    /** No two of a kind's tags may be published under the same name. */
    private void siblingNames(List<TagSpec> specs, Map<String, String> paths) {
        // Maps each published name to the key of the first tag publishing it.
        Map<String, String> names = new HashMap<>();
        // Every tag's key, whatever it is renamed to.
        Map<String, String> keys = new HashMap<>();
        // The path a tag's problem is reported at.
        Map<String, String> atOf = new HashMap<>();
        // Includes removed tags, so renaming a tag to the key of a removed one is still refused.
        specs.forEach(s -> keys.put(s.name(), s.name()));
        Set<String> said = new HashSet<>();
        for (TagSpec s : specs) {
            // Removed tags publish nothing, so they take no name and cannot clash.
            if (s.removed()) {
                continue;
            }
            String name = s.publishedName();
            // A renamed tag's problem points at its name, an unrenamed one's at the tag.
            String at = paths.containsKey(s.name())
                    ? paths.get(s.name()) + (s.published() != null ? ".name" : "") : null;
            // A tag without a path is a base tag left untouched here; it is never the one blamed.
            if (at != null) {
                atOf.put(s.name(), at);
            }
            // putIfAbsent returns the earlier owner's key, or null when the name is new.
            String clash = names.putIfAbsent(name, s.name());
            String message = clash != null
                    ? "is already the name of the tag " + clash : null;
            // For example, renaming Speed to "Temp" while a tag with key Temp exists is refused,
            // even if Temp is later renamed away.
            if (message == null && s.published() != null
                    && keys.containsKey(name) && !name.equals(s.name())) {
                message = "is the key of the tag " + name;
            }
            // said records the paths already reported, so one clash is not reported a second time
            // at the earlier tag.
            if (message != null && at != null) {
                problem(at, message);
                said.add(at);
            } else if (clash != null && atOf.containsKey(clash) && said.add(atOf.get(clash))) {
                problem(atOf.get(clash), "is already the name of the tag " + s.name());
            }
        }
        // No published name may be a folder of another.
        Set<String> reported = new HashSet<>();
        for (String a : names.keySet()) {
            for (String b : names.keySet()) {
                // For example, "Motor" and "Motor/Temp": Motor would be both a value and the
                // folder of Motor/Temp.
                if (b.startsWith(a + "/")) {
                    String owner = names.get(b);
                    String other = names.get(a);
                    // Reported at the tag below if it was given here, else at the folder.
                    boolean mine = atOf.containsKey(owner);
                    // When neither tag was given here, at is null and nothing is reported.
                    String at = mine ? atOf.get(owner) : atOf.get(other);
                    // reported keeps a path from getting one message per clashing pair.
                    if (at != null && reported.add(at)) {
                        problem(at, "a tag is a value or a folder, never both: the name is a"
                                + " folder of, or below, the tag " + (mine ? other : owner));
                    }
                }
            }
        }
    }

    /** The name a tag is published under, or null when it keeps its key. */
    private String name(Map<?, ?> m, String path, String key) {
        // A missing name means the tag keeps its key.
        Object v = m.get("name");
        if (v == null) {
            return null;
        }
        if (!(v instanceof String name)) {
            problem(path + ".name", "must be a text");
            return null;
        }
        String reason = tagNameProblem(name);
        if (reason != null) {
            problem(path + ".name", reason);
            return null;
        }
        // Renaming a tag to its own key counts as no rename, so published() stays null.
        return name.equals(key) ? null : name;
    }

    /** Why a text is not allowed as the name of a tag, or null. */
    public static String tagNameProblem(String name) {
        // Checked on the whole name, since these reserved names may contain spaces or slashes,
        // unlike a single level.
        if (SparkplugMapping.isNodeOwnMetric(name)) {
            return "is a metric name Sparkplug reserves (bdSeq, Node Control,"
                    + " Node Info, Device Control)";
        }
        // The limit -1 keeps empty parts, so "a//b" and a trailing slash give an empty level to
        // check.
        for (String part : name.split("/", -1)) {
            String reason = EnvironmentLoader.topicLevelProblem(part);
            if (reason != null) {
                return reason;
            }
        }
        return null;
    }

    /** A built-in tag with its changes applied, or null when they are not allowed. */
    private TagSpec builtIn(Map<?, ?> m, String path, TagSpec spec, String name) {
        // Only a reading may be reshaped; every other built-in kind of tag may only be renamed,
        // removed, re-rated or given another retained.
        boolean reading = spec.kind() == Kind.READING;
        boolean ok = true;
        if (m.get("behaviour") != null) {
            problem(path + ".behaviour", "a built-in tag keeps its behaviour");
            ok = false;
        }
        // Only a reading may get another type, unit or range.
        for (String fixed : List.of("type", "unit", "min", "max")) {
            // Each fixed key gets its own report, and ok stays false so that every problem is
            // collected before returning.
            if (!reading && m.get(fixed) != null) {
                problem(path + "." + fixed, "is fixed for a built-in "
                        + spec.kind().name().toLowerCase(Locale.ROOT) + " tag; it can be"
                        + " renamed, removed and given another rate or retained");
                ok = false;
            }
        }
        ValueType type = null;
        // A built-in reading keeps producing numbers, so only double or int are accepted.
        if (reading && m.get("type") != null) {
            type = type(m, path);
            if (type != null && !type.number()) {
                problem(path + ".type", "a built-in reading is double or int");
                ok = false;
            }
        }
        // The unit defaults to the tag's own unit; min and max default to infinities, which stand
        // for an unset side.
        String unit = reading ? unit(m, path, spec.unit()) : spec.unit();
        double min = reading ? number(m, "min", path, Double.NEGATIVE_INFINITY)
                : Double.NEGATIVE_INFINITY;
        double max = reading ? number(m, "max", path, Double.POSITIVE_INFINITY)
                : Double.POSITIVE_INFINITY;
        // With neither side given, -inf >= +inf is false, so a non-reading never fails here.
        if (min >= max) {
            problem(path + ".max", "must be above min");
            ok = false;
        } else if (reading && spec.periodic()) {
            // A one-sided range must overlap the tag's nominal range around its base.
            double lo = spec.base() - spec.amplitude();
            // For example, base 50 and amplitude 10 give a nominal range of 40 to 60. Min 70 alone
            // is refused, max 30 alone is refused, and min 70 with max 90 passes because both
            // sides are given.
            double hi = spec.base() + spec.amplitude();
            if (max == Double.POSITIVE_INFINITY && min >= hi) {
                problem(path + ".min", "is not below the tag's nominal range (up to "
                        + hi + "); give max too");
                ok = false;
            } else if (min == Double.NEGATIVE_INFINITY && max <= lo) {
                problem(path + ".max", "is not above the tag's nominal range (from "
                        + lo + "); give min too");
                ok = false;
            }
        }
        // Parsed before the ok check, so rate and retained problems are reported alongside the
        // others.
        Double rate = rate(m, path, spec.kind());
        Boolean retained = retained(m, path);
        // Any rejected part drops the whole change, and the caller keeps the current spec.
        if (!ok) {
            return null;
        }
        // Each wither is applied only when its part was given, so an empty change mapping returns
        // spec itself.
        TagSpec out = spec;
        if (name != null) {
            out = out.named(name);
        }
        // Unset sides are passed on as infinities.
        if (type != null || !unit.equals(spec.unit())
                || min != Double.NEGATIVE_INFINITY || max != Double.POSITIVE_INFINITY) {
            out = out.shaped(unit, type, min, max);
        }
        if (rate != null) {
            out = out.rated(rate);
        }
        if (retained != null) {
            out = out.retainedAs(retained);
        }
        return out;
    }

    /** A tag the kind adds, or null when it is not well described. */
    private TagSpec added(Map<?, ?> m, String path, String key, String name) {
        // A new tag has no base to inherit a type from.
        if (m.get("type") == null) {
            problem(path + ".type", "is required for a new tag: double, int,"
                    + " boolean or string");
            return null;
        }
        ValueType type = type(m, path);
        if (type == null) {
            return null;
        }
        // By default a number waves and anything else is a state.
        Behaviour behaviour = type.number() ? Behaviour.WAVE : Behaviour.STATE;
        // A present but non-text behaviour is treated like an unknown one.
        if (m.get("behaviour") != null) {
            behaviour = m.get("behaviour") instanceof String s ? Behaviour.of(s) : null;
            if (behaviour == null) {
                problem(path + ".behaviour", "must be wave, counter, state or constant");
                return null;
            }
        }
        // For example, type int with behaviour counter passes, while double with counter is
        // refused: "a counter is an int".
        String fit = switch (behaviour) {
            case WAVE, CONSTANT -> type.number() ? null : "a " + behaviour.id()
                    + " is a number: double or int";
            case COUNTER -> type == ValueType.INT ? null : "a counter is an int";
            case STATE -> type.number() ? "a state is a boolean or a string" : null;
        };
        if (fit != null) {
            problem(path + ".behaviour", fit);
            return null;
        }
        // ok collects the unit and range problems, so all of them are reported before returning.
        boolean ok = true;
        // Only a number has a unit and a range.
        if (!type.number()) {
            for (String numeric : List.of("unit", "min", "max")) {
                if (m.get(numeric) != null) {
                    problem(path + "." + numeric, "only a number tag has a " + numeric);
                    ok = false;
                }
            }
        }
        // A constant may have min equal to max; any other number needs a proper range.
        String unit = type.number() ? unit(m, path, "") : "";
        // Unset sides default to 0 and 100, so a double with only "max: 50" has the range 0 to 50,
        // and "min: 200" alone fails because 200 >= 100.
        double min = type.number() ? number(m, "min", path, DEFAULT_MIN) : 0;
        double max = type.number() ? number(m, "max", path, DEFAULT_MAX) : 0;
        // Example: a constant with min 5 and max 5 passes; a wave with the same values fails.
        if (type.number() && (behaviour == Behaviour.CONSTANT ? min > max : min >= max)) {
            problem(path + ".max", behaviour == Behaviour.CONSTANT
                    ? "must not be below min" : "must be above min");
            ok = false;
        }
        // A state is rated like a state tag and every number like a reading, so both may use rate
        // 0.
        Double rate = rate(m, path, behaviour == Behaviour.STATE
                ? Kind.STATE : Kind.READING);
        Boolean retained = retained(m, path);
        if (!ok) {
            return null;
        }
        // Without a rate the tag is published once per second, and it is not retained unless
        // retained is true.
        return TagSpec.added(key, name, type, behaviour, unit, min, max,
                rate == null ? 1 : rate,
                retained != null && retained);
    }

    private ValueType type(Map<?, ?> m, String path) {
        // A missing or non-text type becomes null and is reported like an unknown one.
        ValueType type = m.get("type") instanceof String s ? ValueType.of(s) : null;
        if (type == null) {
            problem(path + ".type", "must be double, int, boolean or string");
        }
        return type;
    }

    private String unit(Map<?, ?> m, String path, String dflt) {
        Object v = m.get("unit");
        if (v == null) {
            return dflt;
        } else if (v instanceof Map || v instanceof List) {
            problem(path + ".unit", "must be a text");
            return dflt;
        }
        // Any other scalar becomes text, so a unit given as the number 5 becomes "5".
        return String.valueOf(v);
    }

    private double number(Map<?, ?> m, String key, String path, double dflt) {
        Object v = m.get(key);
        if (v == null) {
            return dflt;
        }
        // Text such as "5" is refused; NaN and infinities are refused as well.
        if (!(v instanceof Number n) || !Double.isFinite(n.doubleValue())) {
            problem(path + "." + key, "must be a finite number");
            return dflt;
        }
        return n.doubleValue();
    }

    /** The rate as a frequency, or null when the tag keeps its kind's; a rate of 0 leaves it
     *  published on change only, which only some kinds of tag allow. */
    private Double rate(Map<?, ?> m, String path, Kind kind) {
        Object v = m.get("rate");
        if (v == null) {
            return null;
        }
        // Only the number 0 or the text "0" means on change; any other number is not a duration
        // and is refused below, so "1s" works where 1 does not.
        Duration d = v instanceof Number n && n.doubleValue() == 0
                ? Duration.ZERO
                : v instanceof String s
                    ? (s.trim().equals("0") ? Duration.ZERO : Durations.parse(s)) : null;
        if (d == null) {
            problem(path + ".rate", "not a duration (e.g. 500ms, 1s, 5m); 0 publishes on"
                    + " change only");
            return null;
        } else if (d.isZero()) {
            // Only these kinds may be published on change alone; the rest need a period.
            if (kind == Kind.READING || kind == Kind.STATE
                    || kind == Kind.STATUS || kind == Kind.ALARMS) {
                return 0d;
            }
            problem(path + ".rate", "a " + kind.name().toLowerCase(Locale.ROOT)
                    + " tag needs a rate above 0");
            return null;
        }
        // Turns the period into publications per second: 500ms is 5e8 ns, which gives 2.0, and 5m
        // gives about 0.0033.
        return 1e9 / d.toNanos();
    }

    /** Whether the tag is published retained; null keeps the kind's. */
    private Boolean retained(Map<?, ?> m, String path) {
        Object v = m.get("retained");
        if (v == null) {
            return null;
        }
        // Only a real Boolean is accepted; the text "true" is refused.
        if (v instanceof Boolean b) {
            return b;
        }
        problem(path + ".retained", "must be true or false");
        return null;
    }

    /** Reports every key of a mapping that is not one of the given ones. */
    private void known(Map<?, ?> m, String path, String... keys) {
        List<String> allowed = List.of(keys);
        for (Object k : m.keySet()) {
            // For example, with the kind-level keys basedOn and tags, a key "tag" is reported as
            // unknown and then ignored.
            if (!allowed.contains(k)) {
                problem(path + "." + k, "unknown key; known keys: " + String.join(", ", allowed));
            }
        }
    }

}
