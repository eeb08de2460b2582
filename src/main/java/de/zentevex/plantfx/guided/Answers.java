/*
 * Holds the validated answers of the guided flow and keeps them minimal. Every construction passes
 * each raw value through validate, or through count for "machines:" ids. It then folds the single
 * machine-kind counts into the "machines" map and lets normalize apply the cross-field rules and
 * drop values that equal their defaults. with copies the current values, applies changes and
 * builds a fresh instance, so the whole merged map is checked again each time. get fills
 * unanswered questions through defaultOf, which reads the catalog using the current plant and
 * flavour. Every rejection is an IllegalArgumentException whose message starts with the question
 * id.
 */
package de.zentevex.plantfx.guided;

import de.zentevex.plantfx.env.EnvironmentLoader;
import de.zentevex.plantfx.env.Problem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The values chosen in the flow: question id mapped to its value. A question
 * absent from {@link #values} takes its default.
 * The id {@code style} carries the board {@link #style} and is not stored as
 * an answer. {@code machines} holds area/kind to count overrides,
 * {@code areas} the chosen area kinds of the plant.
 * A node entry changes one node path ({@code name} for a new unit name,
 * {@code remove: true} to cut it out, {@code tags} for tag changes); a machine
 * kind adds one own kind given its {@code basedOn} built-in kind.
 * {@code machines:area/kind} addresses a single machine kind of the setup; the
 * map itself is stored under the id {@code machines}.
 */
public record Answers(Style style, Map<String, Object> values) {

    /** Allowed form of the company id. */
    private static final Pattern COMPANY = Pattern.compile("[a-z0-9][a-z0-9-]*");

    /** Password fields take a reference, never a value. */
    private static final Pattern PASSWORD_REFERENCE = Pattern.compile("\\$\\{(PLANTFX|SIM)_[A-Za-z0-9_]*}");

    /** Allowed characters of the primary host name. */
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9_.-]+");

    /** Prefix of the per machine kind answers that address a single machine kind of the setup. */
    private static final String MACHINE_KEY = "machines:";

    /** Maximum length of a Sparkplug group id, which is {@code <company>-<site>}. */
    private static final int MAX_GROUP_ID = 64;

    /** Rebuilds the answers, validating every value of the raw map. */
    public Answers {
        // The style is required. The values map is not null-checked here, so a null map fails at
        // forEach with a NullPointerException.
        Objects.requireNonNull(style, "style");
        Map<String, Object> checked = new LinkedHashMap<>();
        Map<String, Integer> single = new LinkedHashMap<>();
        // Per-kind ids are split off from the rest. For example, "machines:a/k" with 3 becomes the
        // entry "a/k" mapped to 3 in single, and every other id goes through validate.
        values.forEach((id, v) -> {
            if (id.startsWith(MACHINE_KEY)) {
                single.put(id.substring(MACHINE_KEY.length()), count(id, v));
            } else {
                checked.put(id, validate(id, v));
            }
        });
        if (!single.isEmpty()) {
            // Single counts are applied after the whole loop, so they override the same key of a
            // "machines" map whatever the entry order is. machinesOf reads the already validated
            // map, which is empty when none was given.
            Map<String, Integer> machines = new LinkedHashMap<>(machinesOf(checked));
            machines.putAll(single);
            checked.put("machines", machines);
        }
        // normalize works on the still mutable map: it may remove default values, reorder
        // structure areas or throw, all before the map is frozen.
        normalize(checked);
        // The record component is replaced by an unmodifiable view, so the checked and normalized
        // values cannot be changed afterwards.
        values = Collections.unmodifiableMap(checked);
    }

    /**
     * All answers of a stored setup, with every value checked against the
     * catalog, on top of the defaults.
     */
    public static Answers of(Map<String, Object> json) {
        // Starting from an empty map means the stored json is applied as changes. A "style" key
        // sets the style and a null value leaves that question at its default.
        return new Answers(Style.BLOCKS, Map.of()).with(json);
    }

    /** Value of a question, the default when it is not answered. */
    public Object get(String id) {
        if (id.startsWith(MACHINE_KEY)) {
            // A single machine kind is read from the stored machines map. When it has no own
            // count, defaultOf returns the catalog count, and it throws if the key is not
            // area/kind of the current plant.
            Integer own = machinesOf(values).get(id.substring(MACHINE_KEY.length()));
            return own != null ? own : defaultOf(id);
        }
        Object v = values.get(id);
        // After normalize the map holds no default values, so an absent id simply means the
        // default.
        return v != null ? v : defaultOf(id);
    }

    /** Whether a question is at its default value. */
    public boolean isDefault(String id) {
        // For structure, nodes and machineKinds the default is null, so these are at their default
        // exactly when they are absent.
        return Objects.equals(get(id), defaultOf(id));
    }

    /**
     * Answers with changes applied: list = chosen values, number/text = that
     * value, toggle = true/false, id {@code style} = the board style (never
     * stored), null = revert that question to its default (a per machine kind
     * answer drops its explicit count, see {@link #get}).
     */
    public Answers with(Map<String, Object> sets) {
        Style s = style;
        // This starts from the already normalized values. Each change is checked here so that
        // errors name the changed id, and the constructor then checks the whole merged map again.
        Map<String, Object> merged = new LinkedHashMap<>(values);
        for (var e : sets.entrySet()) {
            String id = e.getKey();
            if (id.equals("style")) {
                try {
                    // A non-text value is turned into its text before Style.of. The style is kept
                    // in s and never enters merged.
                    s = e.getValue() instanceof String str ? Style.of(str) : Style.of(String.valueOf(e.getValue()));
                } catch (IllegalArgumentException ex) {
                    // The message is rewrapped with the "style: " prefix so it matches the
                    // id-first form of the other errors.
                    throw new IllegalArgumentException("style: " + ex.getMessage());
                }
            } else if (e.getValue() == null) {
                // Removing the id makes get fall back to defaultOf for it.
                merged.remove(id);
                if (id.startsWith(MACHINE_KEY)) {
                    // A single machine kind is also dropped from the folded "machines" map.
                    Map<String, Integer> machines = new LinkedHashMap<>(machinesOf(merged));
                    machines.remove(id.substring(MACHINE_KEY.length()));
                    merged.put("machines", machines);
                }
            } else if (id.startsWith(MACHINE_KEY)) {
                // The count is stored under its prefixed id, and the constructor folds it into the
                // "machines" map.
                merged.put(id, count(id, e.getValue()));
            } else {
                merged.put(id, validate(id, e.getValue()));
            }
        }
        return new Answers(s, merged);
    }

    /** Default value of a question: the catalog count for a single machine kind, an empty map for {@code machines}, null for {@code structure}, {@code nodes} and {@code machineKinds}, else the catalog starting point. */
    private Object defaultOf(String id) {
        if (id.startsWith(MACHINE_KEY)) {
            String key = id.substring(MACHINE_KEY.length());
            // The key must be area/kind. For "machines:a/k" the area is "a" and the kind is "k". A
            // key without a slash gives a null count and is rejected.
            int slash = key.indexOf('/');
            Integer count = slash < 0 ? null
                    : Catalog.count(Catalog.plant((String) get("plant")), key.substring(0, slash), key.substring(slash + 1));
            if (count == null) {
                throw new IllegalArgumentException("machines: " + key + " is not a machine kind of that area");
            }
            return count;
        }
        if (id.equals("machines")) {
            return Map.<String, Integer>of();
        }
        if (id.equals("structure") || id.equals("nodes") || id.equals("machineKinds")) {
            return null;
        }
        if (id.equals("areas")) {
            // The default is every area kind of the current plant. normalize drops a stored list
            // that equals this, so choosing all areas is never stored.
            return Catalog.areaKinds(Catalog.plant((String) get("plant")));
        }
        // field throws for any id the catalog does not know, so an unknown id fails here instead
        // of defaulting to null.
        var f = field(id);
        // the bridge defaults to on for the ignition flavour only
        if (id.equals("bridge")) {
            // The bridge default depends on the flavour answer and not on the catalog default.
            return "ignition".equals(get("flavour"));
        }
        return f.defaultValue();
    }

    private static Catalog.Field field(String id) {
        var f = Catalog.FIELDS.get(id);
        if (f == null) {
            throw new IllegalArgumentException(id + ": unknown answer");
        }
        return f;
    }

    /** Normalizes and validates one answer by its field kind. */
    private static Object validate(String id, Object v) {
        // Null is rejected here. The rule that null means "revert" is handled in with, before
        // validate is reached.
        if (v == null) {
            throw new IllegalArgumentException(id + ": must not be null");
        }
        // These four ids carry maps or lists with their own schemas, so they skip the catalog
        // field kinds.
        if (id.equals("machines")) {
            return machines(v);
        }
        if (id.equals("structure")) {
            return structure(v);
        }
        if (id.equals("nodes")) {
            return nodes(v);
        }
        if (id.equals("machineKinds")) {
            return machineKinds(v);
        }
        var f = field(id);
        // The switch covers every field kind and returns the normalized value.
        return switch (f.kind()) {
            case CHOICE -> choice(f, v);
            case MULTI -> multi(f, v);
            case NUMBER -> number(f, v);
            case TEXT -> text(f, v);
            case TOGGLE -> {
                if (v instanceof Boolean b) {
                    yield b;
                }
                throw new IllegalArgumentException(id + ": must be true or false");
            }
        };
    }

    /** A choice value must be one of the field's choices, given as text, or as a whole number for numeric choices. */
    private static String choice(Catalog.Field f, Object v) {
        // numeric choices may be given as whole numbers, read as their text
        String s = v instanceof Number n && n.longValue() == n.doubleValue()
                ? String.valueOf(n.longValue())
                : v instanceof String str ? str : null;
        // A whole number is matched as its text: 4.0 becomes "4" and must be one of the choices.
        // 4.5, a Boolean or any other type leaves s null and is rejected.
        if (s != null && f.choices().contains(s)) {
            return s;
        }
        throw new IllegalArgumentException(f.id() + ": must be one of " + String.join(", ", f.choices()) + ", got " + v);
    }

    /** A list of chosen kinds, every kind one of the field's choices. */
    private static List<String> multi(Catalog.Field f, Object v) {
        // Only listed choices are accepted and repeats are dropped, keeping the first order:
        // ["x","x","y"] gives ["x","y"]. An empty list passes here, and normalize rejects it for
        // areas.
        if (v instanceof List<?> list) {
            List<String> out = new ArrayList<>();
            for (Object o : list) {
                if (o instanceof String s && f.choices().contains(s)) {
                    if (!out.contains(s)) {
                        out.add(s);
                    }
                } else {
                    throw new IllegalArgumentException(f.id() + ": must hold "
                            + (f.id().equals("areas") ? "area" : "machine") + " kinds out of "
                            + String.join(", ", f.choices()) + ", got " + o);
                }
            }
            // The result is an immutable copy.
            return List.copyOf(out);
        }
        throw new IllegalArgumentException(f.id() + ": must be a list");
    }

    /** Machine count of one kind per cell: a whole number from 0 to 20. */
    private static Integer count(String id, Object v) {
        if (v == null) {
            throw new IllegalArgumentException(id + ": must not be null");
        }
        // The NaN test comes first. A fraction fails the whole-number test because, for 2.5,
        // longValue is 2 and doubleValue is 2.5.
        if (!(v instanceof Number n) || Double.isNaN(n.doubleValue()) || n.longValue() != n.doubleValue()) {
            throw new IllegalArgumentException(id + ": must be a whole number, got " + v);
        }
        // The range is 0 to 20 inclusive. 0 is allowed and stores a kind with no machines.
        if (n.longValue() < 0 || n.longValue() > 20) {
            throw new IllegalArgumentException(id + ": must be 0 to 20, got " + v);
        }
        // After the range check intValue cannot truncate.
        return n.intValue();
    }

    /** Machine counts of the areas: map of area/kind to a count per cell. */
    private static Map<String, Integer> machines(Object v) {
        // Keys are only checked to be text here. Whether they name an area/kind of the plant is
        // checked in normalize, which knows the plant.
        if (v instanceof Map<?, ?> map) {
            Map<String, Integer> out = new LinkedHashMap<>();
            for (var e : map.entrySet()) {
                if (e.getKey() instanceof String key) {
                    // The count error names the per-kind id, such as "machines:a/k", so the
                    // message matches the single-kind form.
                    out.put(key, count(MACHINE_KEY + key, e.getValue()));
                } else {
                    throw new IllegalArgumentException("machines: keys must be area/kind, got " + e.getKey());
                }
            }
            return out;
        }
        throw new IllegalArgumentException("machines: must be a map of area/kind to a count");
    }

    /**
     * Edited node paths mapped to {@code {name}} (a new unit name for the
     * node), {@code {tags: {tag: changes}}} and optionally
     * {@code {remove: true}} to cut the node out. A node entry with nothing
     * left to change is dropped.
     */
    private static Map<String, Object> nodes(Object v) {
        if (v instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (var e : map.entrySet()) {
                if (e.getKey() instanceof String path) {
                    if (e.getValue() instanceof Map<?, ?> entry) {
                        Map<String, Object> kept = new LinkedHashMap<>();
                        for (var f : entry.entrySet()) {
                            // Only name, remove and tags are allowed. A null name and remove false
                            // are accepted but store nothing, and an empty tags map is also
                            // skipped.
                            if ("name".equals(f.getKey()) && f.getValue() instanceof String name) {
                                kept.put("name", name);
                            } else if ("name".equals(f.getKey()) && f.getValue() == null) {
                                // a null name means no name change
                            } else if ("remove".equals(f.getKey()) && f.getValue() instanceof Boolean remove) {
                                if (remove) {
                                    kept.put("remove", true);
                                }
                            } else if ("tags".equals(f.getKey()) && f.getValue() instanceof Map<?, ?> tags) {
                                if (!tags.isEmpty()) {
                                    // The tag map is kept as given; its contents are not checked
                                    // here.
                                    kept.put("tags", tags);
                                }
                            } else {
                                throw new IllegalArgumentException("nodes." + path + ": " + f.getKey()
                                        + " must be name (a text), remove (true) or tags (a map of tag to its changes)");
                            }
                        }
                        // An entry with nothing left, such as {name: null, remove: false}, is
                        // dropped. normalize then removes an empty nodes map.
                        if (!kept.isEmpty()) {
                            out.put(path, Collections.unmodifiableMap(kept));
                        }
                    } else {
                        throw new IllegalArgumentException("nodes." + path + ": must be {name, remove}");
                    }
                } else {
                    throw new IllegalArgumentException("nodes: keys must be node paths, got " + e.getKey());
                }
            }
            return Collections.unmodifiableMap(out);
        }
        throw new IllegalArgumentException("nodes: must be a map of node path to {name, remove}");
    }

    /**
     * Own machine kinds: kind id mapped to {@code {basedOn, tags}}. At most
     * one own kind per built-in kind.
     */
    private static Map<String, Object> machineKinds(Object v) {
        if (v instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            // bases records every basedOn seen, so a second own kind on the same built-in kind is
            // rejected.
            Set<Object> bases = new HashSet<>();
            for (var e : map.entrySet()) {
                if (e.getKey() instanceof String kind && e.getValue() instanceof Map<?, ?> entry) {
                    if (entry.get("basedOn") instanceof String basedOn) {
                        if (!bases.add(basedOn)) {
                            throw new IllegalArgumentException("machineKinds." + kind + ": the setup has one own kind per built-in kind, "
                                    + basedOn + " has one already");
                        }
                        // Once basedOn is a text, the entry is stored as given.
                        out.put(kind, entry);
                    } else {
                        throw new IllegalArgumentException("machineKinds." + kind + ".basedOn: is required");
                    }
                } else {
                    throw new IllegalArgumentException("machineKinds: must be a map of kind to {basedOn, tags}");
                }
            }
            return Collections.unmodifiableMap(out);
        }
        throw new IllegalArgumentException("machineKinds: must be a map of kind to {basedOn, tags}");
    }

    /**
     * This builds the "structure: " error and returns it for the caller to throw, so every
     * structure error shares one prefix.
     */
    private static IllegalArgumentException bad(String reason) {
        return new IllegalArgumentException("structure: " + reason);
    }

    /** A number of a structure site: whole, within the given range. */
    private static int whole(String what, Object v, int min, int max) {
        // This works like count but with a caller-given range and a structure error. Infinity
        // fails because its longValue differs from the double.
        if (!(v instanceof Number n) || Double.isNaN(n.doubleValue()) || n.longValue() != n.doubleValue()) {
            throw bad(what + " must be a whole number, got " + v);
        }
        if (n.longValue() < min || n.longValue() > max) {
            throw bad(what + " must be " + min + " to " + max + ", got " + v);
        }
        return n.intValue();
    }

    /** Rejects fields the schema does not know, so a typo fails instead of vanishing. */
    private static void onlyKeys(Map<?, ?> m, String what, String... keys) {
        for (Object k : m.keySet()) {
            // A key that is not a String also fails, because keys holds only strings.
            if (!java.util.List.of(keys).contains(k)) {
                throw bad(what + " has an unknown field " + k + "; known: " + String.join(", ", keys));
            }
        }
    }

    /**
     * Sites of the flow structure (id {@code structure}): the plant tree,
     * site by site. A site is {@code {name, areas}}, an area
     * {@code {kind, lines, cells, machines}}; machine kinds are the catalog
     * kinds of the area kind with a per cell count, 0 drops a kind.
     * Site names must be valid topic levels; the number of sites is bounded
     * by the {@code sites} field.
     */
    private static List<Map<String, Object>> structure(Object v) {
        if (v instanceof List<?> sites) {
            // The line and cell bounds and the maximum number of sites come from the catalog
            // fields lines, cells and sites.
            var lines = Catalog.FIELDS.get("lines");
            var cells = Catalog.FIELDS.get("cells");
            int maxSites = Catalog.FIELDS.get("sites").max().intValue();
            // An empty list is rejected, and so is a list longer than the sites maximum.
            if (sites.isEmpty() || sites.size() > maxSites) {
                throw bad("must have 1 to " + maxSites + " sites, got " + sites.size());
            }
            List<Map<String, Object>> out = new ArrayList<>();
            Set<String> names = new HashSet<>();
            for (Object so : sites) {
                if (so instanceof Map<?, ?> site) {
                    onlyKeys(site, "a site", "name", "areas");
                    String name;
                    if (site.get("name") instanceof String s) {
                        name = s;
                    } else {
                        throw bad("a site needs a name");
                    }
                    // A $ is rejected before the topic check, so a variable reference cannot
                    // become a site name. Otherwise a null reason means the name passed.
                    String reason = name.contains("$") ? "must not hold $ or a variable reference"
                            : EnvironmentLoader.topicLevelProblem(name);
                    if (reason != null) {
                        throw bad("site name '" + name + "': " + reason);
                    }
                    // Names must differ across sites; the check is exact and case sensitive.
                    if (!names.add(name)) {
                        throw bad("site name '" + name + "' is used twice");
                    }
                    if (!(site.get("areas") instanceof List<?> areas) || areas.isEmpty()) {
                        throw bad("site " + name + " needs at least one area");
                    }
                    List<Map<String, Object>> keptAreas = new ArrayList<>();
                    Set<String> kinds = new HashSet<>();
                    for (Object ao : areas) {
                        if (ao instanceof Map<?, ?> area) {
                            onlyKeys(area, "an area", "kind", "lines", "cells", "machines");
                            // The area kind must be one of the catalog area kinds, and each kind
                            // may appear only once per site.
                            if (!(area.get("kind") instanceof String kind) || !Catalog.AREA_KINDS.contains(kind)) {
                                throw bad("area kind of site " + name + " must be one of " + String.join(", ", Catalog.AREA_KINDS)
                                        + ", got " + area.get("kind"));
                            }
                            if (!kinds.add(kind)) {
                                throw bad("site " + name + " has area " + kind + " twice");
                            }
                            String where = kind + " in " + name;
                            Map<String, Object> kept = new LinkedHashMap<>();
                            kept.put("kind", kind);
                            // lines and cells must be whole numbers within their catalog field
                            // ranges.
                            kept.put("lines", whole("lines of " + where, area.get("lines"),
                                    lines.min().intValue(), lines.max().intValue()));
                            kept.put("cells", whole("cells of " + where, area.get("cells"),
                                    cells.min().intValue(), cells.max().intValue()));
                            if (!(area.get("machines") instanceof Map<?, ?> given)) {
                                throw bad("machines of " + where + " must be a map of machine kind to a count per cell");
                            }
                            var spec = Catalog.globalSpec(kind);
                            // Every given key must be a machine kind of the area's global spec,
                            // and all keys are checked before any count is read.
                            for (Object k : given.keySet()) {
                                if (!(k instanceof String key) || !spec.machines().containsKey(key)) {
                                    throw bad(k + " is not a machine kind of area " + kind + " ("
                                            + String.join(", ", spec.machines().keySet()) + ")");
                                }
                            }
                            Map<String, Integer> machines = new LinkedHashMap<>();
                            // Iterating the spec gives the kept map the catalog order, not the
                            // input order. Kinds not given are left out and counts of 0 are
                            // dropped: {k1: 2, k2: 0} keeps only k1 with 2.
                            for (String machine : spec.machines().keySet()) {
                                if (given.containsKey(machine)) {
                                    int count = whole(machine + " per cell in " + where, given.get(machine), 0, 20);
                                    if (count > 0) {
                                        machines.put(machine, count);
                                    }
                                }
                            }
                            // If every given count is 0, or none is given, the area has no
                            // machines and is rejected.
                            if (machines.isEmpty()) {
                                throw bad("area " + kind + " of site " + name + " has no machines");
                            }
                            kept.put("machines", Collections.unmodifiableMap(machines));
                            keptAreas.add(Collections.unmodifiableMap(kept));
                        } else {
                            throw bad("an area of site " + name + " must be an object {kind, lines, cells, machines}");
                        }
                    }
                    // The rebuilt site holds only name and areas, so its shape is fixed no matter
                    // what the input held.
                    Map<String, Object> keptSite = new LinkedHashMap<>();
                    keptSite.put("name", name);
                    keptSite.put("areas", Collections.unmodifiableList(keptAreas));
                    out.add(Collections.unmodifiableMap(keptSite));
                } else {
                    throw bad("a site must be an object {name, areas}");
                }
            }
            return Collections.unmodifiableList(out);
        }
        throw bad("must be a list of sites");
    }

    /** Current machine counts, empty when the question is at its default. */
    private static Map<String, Integer> machinesOf(Map<String, Object> values) {
        Object m = values.get("machines");
        // The cast holds because "machines" is only ever set from machines(), the constructor
        // merge or normalize, all of which build string-to-integer maps.
        return m == null ? Map.of() : (Map<String, Integer>) m;
    }

    /**
     * Cross rules: at least one area stays chosen, every chosen area keeps
     * some machines, only counts that differ from the catalog are stored, and
     * values at their default are dropped so the setup stays minimal.
     */
    private static void normalize(Map<String, Object> m) {
        // The plant is the stored answer or the catalog default. It has already passed validate as
        // a field value.
        var plantId = (String) m.getOrDefault("plant", Catalog.FIELDS.get("plant").defaultValue());
        var plant = Catalog.plant(plantId);
        // choosing all areas is the default and is not stored
        List<String> all = Catalog.areaKinds(plant);
        List<String> areas = all;
        if (m.get("areas") instanceof List<?> stored) {
            // Filtering the plant's full area list puts the chosen areas in catalog order and
            // drops areas that do not belong to this plant. With all = [a, b, c], a stored [b, a]
            // gives [a, b].
            areas = Catalog.allAreaKinds(plant).stream().filter(stored::contains).toList();
            if (areas.isEmpty()) {
                throw new IllegalArgumentException("areas: at least one area must stay chosen");
            }
        }
        // A choice equal to the default set is removed rather than stored.
        if (areas.equals(all)) {
            m.remove("areas");
        } else {
            m.put("areas", areas);
        }
        Map<String, Integer> given = machinesOf(m);
        for (String key : given.keySet()) {
            int slash = key.indexOf('/');
            // Each key must be area/kind of this plant, checked against the catalog whether or not
            // the area is chosen.
            if (slash < 0 || Catalog.count(plant, key.substring(0, slash), key.substring(slash + 1)) == null) {
                throw new IllegalArgumentException("machines: " + key + " is not a machine kind of that area"
                        + " (use area/kind)");
            }
        }
        // only counts of the chosen areas that differ from the catalog are kept
        Map<String, Integer> kept = new LinkedHashMap<>();
        // For each chosen area the count is the given one or else the catalog one, and it is kept
        // only when it differs. For example, if the catalog has a/k = 2, a given 2 is not stored
        // but a given 0 is. any stays false only when every count of the area is 0.
        for (var spec : Catalog.chosenAreas(plant, areas)) {
            boolean any = false;
            for (var c : spec.machines().entrySet()) {
                String key = spec.kind() + "/" + c.getKey();
                int count = given.getOrDefault(key, c.getValue());
                any |= count > 0;
                if (count != c.getValue()) {
                    kept.put(key, count);
                }
            }
            if (!any) {
                throw new IllegalArgumentException("machines: area " + spec.kind() + " has no machines");
            }
        }
        // An empty kept map means every count is at its default, so "machines" is removed.
        if (kept.isEmpty()) {
            m.remove("machines");
        } else {
            m.put("machines", Collections.unmodifiableMap(kept));
        }
        // The active kinds are worked out from the chosen areas and the counts that differ. They
        // are used below to trim sparkplugKinds.
        Set<String> active = Catalog.activeKinds(plant, areas, kept);
        // sites keep their areas in the canonical order of the catalog
        if (m.get("structure") instanceof List<?> storedSites) {
            List<String> order = Catalog.allAreaKinds(plant);
            List<Map<String, Object>> sites = new ArrayList<>();
            for (Object so : storedSites) {
                // The casts rely on the shape built by structure.
                Map<String, Object> site = new LinkedHashMap<>((Map<String, Object>) so);
                List<Map<String, Object>> sorted = new ArrayList<>((List<Map<String, Object>>) site.get("areas"));
                // The areas are sorted by their index in the plant's area order. A kind missing
                // from that order gets -1 and sorts first. List.sort is stable, so equal indexes
                // keep their input order.
                sorted.sort(Comparator.comparingInt(ar -> order.indexOf((String) ar.get("kind"))));
                site.put("areas", Collections.unmodifiableList(sorted));
                sites.add(Collections.unmodifiableMap(site));
            }
            m.put("structure", Collections.unmodifiableList(sites));
            // the group id is <company>-<site> and must stay within its limit
            var company = (String) m.getOrDefault("company", Catalog.FIELDS.get("company").defaultValue());
            for (var site : sites) {
                String name = (String) site.get("name");
                // The length is company + '-' + site. A 10-character company with a 54-character
                // site gives 65, which is over 64 and rejected.
                int length = company.length() + 1 + name.length();
                if (length > MAX_GROUP_ID) {
                    throw new IllegalArgumentException("structure: site '" + name + "' is too long with company '" + company
                            + "': the Sparkplug group id (company-site) may have at most " + MAX_GROUP_ID
                            + " characters, this one has " + length);
                }
            }
        }
        // Empty maps are dropped so that absence means default, as get and isDefault expect.
        if (m.get("machineKinds") instanceof Map<?, ?> kinds && kinds.isEmpty()) {
            m.remove("machineKinds");
        }
        if (m.get("nodes") instanceof Map<?, ?> nodes && nodes.isEmpty()) {
            m.remove("nodes");
        }
        // without a structure, only kinds active in the plant mix stay chosen
        if (m.get("sparkplugKinds") instanceof List<?> sp) {
            // With a structure, keep is null and every chosen kind stays. Without one, only kinds
            // in active remain.
            Set<String> keep = m.get("structure") == null ? active : null;
            m.put("sparkplugKinds", sp.stream()
                    .filter(k -> keep == null || keep.contains(k))
                    .map(String.class::cast).toList());
        }
    }

    private static Number number(Catalog.Field f, Object v) {
        // NaN and infinite values are rejected before any range comparison.
        if (!(v instanceof Number n) || Double.isNaN(n.doubleValue()) || Double.isInfinite(n.doubleValue())) {
            throw new IllegalArgumentException(f.id() + ": must be a number, got " + v);
        }
        // A field counts as whole when its default is an Integer. With a default of 5, a value of
        // 2.5 is rejected.
        boolean whole = f.defaultValue() instanceof Integer;
        if (whole && n.longValue() != n.doubleValue()) {
            throw new IllegalArgumentException(f.id() + ": must be a whole number, got " + v);
        }
        // The range is inclusive on both ends and compared as doubles.
        if (n.doubleValue() < f.min().doubleValue() || n.doubleValue() > f.max().doubleValue()) {
            throw new IllegalArgumentException(f.id() + ": must be " + f.min() + " to " + f.max() + ", got " + v);
        }
        // The cast to Number stops the conditional from promoting the int to a double, so whole
        // fields really store an Integer.
        return whole ? (Number) n.intValue() : n.doubleValue();
    }

    private static String text(Catalog.Field f, Object v) {
        if (v instanceof String s) {
            // A null max means no length limit. length counts UTF-16 chars.
            if (f.max() != null && s.length() > f.max().intValue()) {
                throw new IllegalArgumentException(f.id() + ": at most " + f.max() + " characters");
            }
            // no control or line separator characters in any text
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // isISOControl covers tab, CR, LF and the other control characters. U+2028 and
                // U+2029 are checked on top of them.
                if (Character.isISOControl(c) || c == '\u2028' || c == '\u2029') {
                    throw new IllegalArgumentException(f.id() + ": must not contain control or line separator characters");
                }
            }
            switch (f.id()) {
                case "company" -> {
                    // the company must also be a valid topic level
                    if (!COMPANY.matcher(s).matches()) {
                        throw new IllegalArgumentException("company: lower-case letters, digits and '-', starting with a letter or digit");
                    }
                    String reason = EnvironmentLoader.topicLevelProblem(s);
                    if (reason != null) {
                        throw new IllegalArgumentException("company: " + reason);
                    }
                }
                case "brokerPassword" -> {
                    // references only, never the password itself
                    if (!s.isEmpty() && !PASSWORD_REFERENCE.matcher(s).matches()) {
                        throw new IllegalArgumentException("brokerPassword: give a ${SIM_...} or ${PLANTFX_...} reference, not the password itself");
                    }
                }
                case "primaryHost" -> {
                    // An empty text passes. Otherwise only the listed characters are allowed.
                    if (!s.isEmpty() && !HOST.matcher(s).matches()) {
                        throw new IllegalArgumentException("primaryHost: letters, digits, '_', '.' and '-' only");
                    }
                }
                case "brokerUrl" -> {
                    // the first problem the broker loader reports rejects the URL
                    var lb = EnvironmentLoader.loadBroker(Map.of("url", s), Path.of("."), Map.of());
                    if (!lb.problems().isEmpty()) {
                        Problem problem = lb.problems().get(0);
                        throw new IllegalArgumentException("brokerUrl: " + problem.message());
                    }
                }
                case "rootPrefix" -> {
                    if (!s.isEmpty()) {
                        // The -1 limit keeps empty levels: "a//b" gives ["a", "", "b"] and "a/"
                        // gives ["a", ""]. Each level is then checked like a site name.
                        for (String level : s.split("/", -1)) {
                            String reason = level.contains("$") ? "must not hold $ or a variable reference"
                                    : EnvironmentLoader.topicLevelProblem(level);
                            if (reason != null) {
                                throw new IllegalArgumentException("rootPrefix: " + reason + " (levels are separated by '/')");
                            }
                        }
                    }
                }
                default -> {
                }
            }
            return s;
        }
        throw new IllegalArgumentException(f.id() + ": must be a text");
    }
}
