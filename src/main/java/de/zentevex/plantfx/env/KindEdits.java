/*
 * Applies tag edits, given as op maps, to raw kind and node maps and returns new maps, and builds
 * the views of a tag or a machine. A slash path is resolved through target and kindOf: the first
 * five segments name a machine, and the rest name a tag. apply then reads the kinds leniently and
 * either rewrites the machine's own tags in nodes (machine scope) or the kind's tags (kind scope).
 * A kind-scope change to a built-in kind first creates an own kind with a basedOn entry. The given
 * maps are not changed; every nested map is copied before it is written.
 */
package de.zentevex.plantfx.env;

import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.Kinds;
import de.zentevex.plantfx.plant.MachineKind;
import de.zentevex.plantfx.plant.MachineKinds;
import de.zentevex.plantfx.plant.NodePaths;
import de.zentevex.plantfx.plant.TagSpec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Edits that act on a kind's tags: setting, adding, removing and restoring a tag,
 * either on the kind or on a single machine. A built-in kind is not rewritten — a
 * change on it creates an own kind, named in the op.
 */
public final class KindEdits {

    /**
     * Holds only static methods and is never instantiated.
     */
    private KindEdits() {}

    /** Editable field names. */
    public static final List<String> FIELDS = List.of(
            "name", "type", "unit", "min", "max", "behaviour", "rate", "retained");

    /**
     * These four op types are the ones apply handles; explained uses this check to leave problems
     * of any other op as they are.
     */
    public static boolean isTagOp(String type) {
        return List.of("setTag", "addTag", "removeTag", "restoreTag").contains(type);
    }

    /** The edited kinds, plus the old/new name if a built-in kind was copied, and the
     *  edited nodes carrying the machines' own tags. */
    public record Edit(Map<String, Object> kinds, String switchFrom, String switchTo,
                       Map<String, Object> nodes) {}

    /** One tag pointed at: a machine, its kind, and the tag (null when only the machine is targeted). */
    public record Target(String machine, String kind, String tag) {}

    /** Applies a tag op without any machine nodes. */
    public static Edit apply(Map<String, Object> kinds, Map<String, Object> op, List<Environment.Site> sites) {
        // With no nodes, a machine-scope edit starts from no own tags, and the addTag clash check
        // finds no machine.
        return apply(kinds, Map.of(), op, sites);
    }

    /** As above, with the machines' own tags in reach (a machine-scope edit goes into them). */
    public static Edit apply(Map<String, Object> kinds, Map<String, Object> nodes, Map<String, Object> op,
                             List<Environment.Site> sites) {
        // A missing type becomes "null", which ends in the unknown-type branch, unless the path
        // check throws first.
        String type = String.valueOf(op.get("type"));
        // addTag points at a machine (exactly five segments); the other ops point at a tag (six or
        // more), so a wrong segment count gives null here.
        Target target = target(text(op, "path"), sites, type.equals("addTag"));
        if (target == null) throw new IllegalArgumentException("path: no such " + (type.equals("addTag") ? "machine" : "tag"));
        Kinds registry = KindsReader.lenient(kinds);
        // A shallow copy, so the caller's kinds stay as they were; tagsOf and setTags copy the
        // nested maps before they change them.
        Map<String, Object> out = new LinkedHashMap<>(kinds);
        String kind = target.kind();
        if (kind == null || !registry.has(kind))
            throw new IllegalArgumentException("path: the machine's kind is unknown");
        // Scope defaults to kind; any value other than "machine" or "kind" is rejected once the
        // machine branch is passed.
        Object scope = op.getOrDefault("scope", "kind");
        if ("machine".equals(scope)) {
            // A machine-scope edit leaves kinds untouched and switches no kind name.
            return new Edit(kinds, null, null, machine(kinds, nodes, op, target, registry.get(kind)));
        }
        if (!"kind".equals(scope)) throw new IllegalArgumentException("scope: must be kind or machine");
        // addTag has no tag and skips this check; for the other ops the tag must exist on the
        // kind, and the message points out when it exists only among this machine's own tags.
        if (target.tag() != null && registry.get(kind).tag(target.tag()) == null)
            throw new IllegalArgumentException("path: kind " + kind + " has no tag " + target.tag()
                    + (machineTagsOf(nodes, target.machine()).containsKey(target.tag())
                       ? "; it is this machine's own" : ""));
        String from = null;
        // a built-in kind is not rewritten: the change builds an own kind instead
        if (Kinds.isBuiltIn(kind)) {
            // A built-in kind has every one of its tags, so nothing on it can be restored.
            if (type.equals("restoreTag"))
                throw new IllegalArgumentException("path: a built-in kind has every tag");
            String name = op.get("kindName") instanceof String s ? s.trim() : "";
            if (name.isEmpty())
                throw new IllegalArgumentException("kindName: a built-in kind is changed through an own kind; name it");
            // The new name is checked against the existing names with itself added, so
            // kindKeyProblem sees the list the kind would end up in.
            List<String> all = new ArrayList<>(registry.names());
            if (registry.has(name))
                throw new IllegalArgumentException("kindName: there is a kind " + name + " already");
            all.add(name);
            String reason = KindsReader.kindKeyProblem(name, all);
            if (reason != null) throw new IllegalArgumentException("kindName: " + reason);
            // The new own kind starts with only basedOn; its tags are written below by setTags.
            // From then on, kind names the new kind, and from keeps the built-in name for the
            // Edit.
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("basedOn", kind);
            out.put(name, entry);
            from = kind;
            kind = name;
        }
        // base is the built-in kind that the edited kind derives from: the copied built-in, or the
        // own kind's basedOn.
        MachineKind base = MachineKinds.get(from != null ? from : registry.get(kind).basedOn());
        // For a freshly copied built-in this is empty, because its entry holds only basedOn.
        Map<String, Object> tags = tagsOf(out, kind);
        switch (type) {
            case "setTag" -> {
                // The existing override entry is copied, or a new one is started. A null field
                // value drops that field from the entry, and a non-null value sets it.
                Map<String, Object> entry = entryOf(tags, target.tag());
                fields(op).forEach((k, v) -> {
                    if (v == null) entry.remove(String.valueOf(k));
                    else entry.put(String.valueOf(k), v);
                });
                // a changed name that is the default is not recorded
                if (target.tag().equals(entry.get("name"))) entry.remove("name");
                putEntry(tags, target.tag(), entry);
            }
            case "addTag" -> {
                // For a new kind name, registry.has is false, so only base and the tags already
                // written are checked.
                String key = text(op, "key").trim();
                if (key.isEmpty()) throw new IllegalArgumentException("key: is required");
                if (registry.has(kind) && registry.get(kind).tag(key) != null
                        || base.tag(key) != null || tags.containsKey(key))
                    throw new IllegalArgumentException("key: kind " + kind + " has a tag " + key + " already");
                // a machine's own tag of that key would clash with the new kind tag
                for (String machine : nodes.keySet())
                    if (machineTagsOf(nodes, machine).containsKey(key)
                            && machine.split("/", -1).length == 5
                            && target.kind().equals(kindOf(machine, sites)))
                        throw new IllegalArgumentException("key: machine " + machine + " has a tag " + key
                                + " of its own; remove it there first");
                // A new tag defaults to type double; a non-null type in the fields overrides it,
                // and null fields are left out.
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("type", "double");
                fields(op).forEach((k, v) -> {
                    if (v != null) entry.put(String.valueOf(k), v);
                });
                tags.put(key, entry);
            }
            case "removeTag" -> {
                // a tag of the base kind stays known, as removed; an added tag is dropped
                if (base.tag(target.tag()) != null) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("remove", true);
                    tags.put(target.tag(), entry);
                } else {
                    tags.remove(target.tag());
                }
            }
            case "restoreTag" -> {
                // Only the remove flag is cleared and the other overrides are kept; if nothing is
                // left, putEntry removes the key.
                Map<String, Object> entry = entryOf(tags, target.tag());
                entry.remove("remove");
                putEntry(tags, target.tag(), entry);
            }
            default -> throw new IllegalArgumentException("op: unknown type " + type);
        }
        // An empty tags map removes the kind's "tags" key instead of storing an empty map.
        setTags(out, kind, tags);
        // removing a kind tag drops that tag from the machines of the kind too
        if (type.equals("removeTag")) nodes = withoutMachineTag(nodes, target.kind(), target.tag(), sites);
        // switchTo is set only when a built-in kind was copied; it is then the new kind name.
        return new Edit(out, from, from == null ? null : kind, nodes);
    }

    /** A problem of a kind-scope tag op explained, when it comes from a machine's own tag. */
    public static String explained(Problem problem, Map<String, Object> op,
                                   Map<String, Object> kinds, List<Environment.Site> sites) {
        // Only problems of kind-scope tag ops whose path starts with "nodes." are rewritten;
        // everything else is returned as its toString.
        String type = String.valueOf(op.get("type"));
        if (!isTagOp(type) || "machine".equals(op.get("scope"))
                || !problem.path().startsWith("nodes.")) return problem.toString();
        // The first ".tags." splits the path. For example, "nodes.s/a/x/y/pump3.tags.flow" gives
        // machine "s/a/x/y/pump3" and rest "flow".
        int at = problem.path().indexOf(".tags.");
        if (at < 0) return problem.toString();
        String machine = problem.path().substring("nodes.".length(), at);
        String rest = problem.path().substring(at + ".tags.".length());
        // Only a five-segment machine key is resolved to a kind, and the kind must be present in
        // the raw kinds map.
        String kind = machine.split("/", -1).length == 5 ? kindOf(machine, sites) : null;
        if (kind == null || !kinds.containsKey(kind)) return problem.toString();
        return "machineKinds." + kind + ".tags." + rest + ": machine " + machine
                + " sets this tag itself, and with the change of all machines its own fields give: "
                + problem.message() + "; reset that machine's tag to its kind first";
    }

    /** The nodes without a tag on every machine of the kind, dropping emptied nodes. */
    private static Map<String, Object> withoutMachineTag(Map<String, Object> nodes, String kind, String tag,
                                                         List<Environment.Site> sites) {
        // A node is kept as it is unless it is a five-segment machine of the kind that has the
        // tag. In that case the tag is removed, an emptied tags map is dropped, and an emptied
        // node is left out.
        Map<String, Object> out = new LinkedHashMap<>();
        nodes.forEach((key, value) -> {
            Map<String, Object> tags = machineTagsOf(nodes, key);
            if (!tags.containsKey(tag) || key.split("/", -1).length != 5
                    || !kind.equals(kindOf(key, sites))) {
                out.put(key, value);
                return;
            }
            // machineTagsOf returned a copy, so this removal does not touch the caller's nodes.
            tags.remove(tag);
            Map<String, Object> entry = copy((Map<?, ?>) value);
            if (tags.isEmpty()) entry.remove("tags");
            else entry.put("tags", tags);
            if (!entry.isEmpty()) out.put(key, entry);
        });
        return out;
    }

    /** A machine-scope edit touches that machine's own tags. */
    private static Map<String, Object> machine(Map<String, Object> kinds, Map<String, Object> nodes,
                                               Map<String, Object> op, Target target, MachineKind kind) {
        String type = String.valueOf(op.get("type"));
        // own merges the machine's own tags onto the kind, so the tag check below accepts both
        // kind tags and tags only this machine has.
        Map<String, Object> tags = machineTagsOf(nodes, target.machine());
        MachineKind own = machineKind(kinds, nodes, target.machine(), kind);
        if (target.tag() != null && own.tag(target.tag()) == null && !tags.containsKey(target.tag()))
            throw new IllegalArgumentException("path: the machine has no tag " + target.tag());
        switch (type) {
            case "setTag" -> {
                Map<String, Object> entry = entryOf(tags, target.tag());
                // Setting a field on a tag that was removed on the machine clears the removal, so
                // the tag comes back with the given fields.
                entry.remove("remove");
                fields(op).forEach((k, v) -> {
                    if (v == null) entry.remove(String.valueOf(k));
                    else entry.put(String.valueOf(k), v);
                });
                // as in the kind: the default name is not recorded
                TagSpec ofKind = kind.tag(target.tag());
                if (ofKind != null && !ofKind.removed()
                        && ofKind.publishedName().equals(entry.get("name"))) entry.remove("name");
                putEntry(tags, target.tag(), entry);
            }
            case "addTag" -> {
                String key = text(op, "key").trim();
                if (key.isEmpty()) throw new IllegalArgumentException("key: is required");
                if (own.tag(key) != null || tags.containsKey(key))
                    throw new IllegalArgumentException("key: the machine has a tag " + key + " already");
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("type", "double");
                fields(op).forEach((k, v) -> {
                    if (v != null) entry.put(String.valueOf(k), v);
                });
                tags.put(key, entry);
            }
            case "removeTag" -> {
                // A kind tag gets a remove marker on the machine; a tag only this machine has is
                // deleted.
                if (kind.tag(target.tag()) != null) tags.put(target.tag(), new LinkedHashMap<>(Map.of("remove", true)));
                else tags.remove(target.tag());
            }
            case "restoreTag" -> {
                // Deleting the machine's entry drops both the remove marker and any field
                // overrides, so the machine takes the tag from the kind again.
                if (kind.tag(target.tag()) == null)
                    throw new IllegalArgumentException("path: only this machine has the tag " + target.tag() + "; remove it instead");
                tags.remove(target.tag());
            }
            default -> throw new IllegalArgumentException("op: unknown type " + type);
        }
        Map<String, Object> out = new LinkedHashMap<>(nodes);
        // The node entry is copied or newly started; a node left with no keys is dropped from the
        // result.
        Map<String, Object> entry = nodes.get(target.machine()) instanceof Map<?, ?> m ? copy(m) : new LinkedHashMap<>();
        if (tags.isEmpty()) entry.remove("tags"); else entry.put("tags", tags);
        if (entry.isEmpty()) out.remove(target.machine());
        else out.put(target.machine(), entry);
        return out;
    }

    /** A machine's own kind: its own tags laid on the kind through KindsReader.machine. */
    public static MachineKind machineKind(Map<String, Object> kinds, Map<String, Object> nodes,
                                          String machine, MachineKind kind) {
        // With no own tags, the kind itself is returned. Otherwise the raw kind tags and the own
        // tags go to KindsReader.machine with an empty prefix, a sink that discards problems and
        // an identity value function; a null result falls back to the kind.
        Map<String, Object> tags = machineTagsOf(nodes, machine);
        if (tags.isEmpty()) return kind;
        Object kindRaw = kinds.get(kind.name()) instanceof Map<?, ?> k ? k.get("tags") : null;
        MachineKind own = KindsReader.machine(kind, kindRaw, tags, "", (p, m) -> {}, (v, p) -> v);
        return own != null ? own : kind;
    }

    /**
     * Always returns a fresh map, empty when the node or its "tags" is missing, so callers may
     * change it freely.
     */
    private static Map<String, Object> machineTagsOf(Map<String, Object> nodes, String machine) {
        if (nodes.get(machine) instanceof Map<?, ?> m && m.get("tags") instanceof Map<?, ?> t)
            return new LinkedHashMap<>((Map<String, Object>) t);
        return new LinkedHashMap<>();
    }

    /**
     * A shallow copy whose keys are assumed to be strings; values are shared.
     */
    private static Map<String, Object> copy(Map<?, ?> m) {
        return new LinkedHashMap<>((Map<String, Object>) m);
    }

    /** The machine, kind and tag a path points at, or null if it points at no machine. */
    public static Target target(String path, List<Environment.Site> sites, boolean machineOnly) {
        // split with -1 keeps trailing empty segments. For example, "s/a/b/c/pump3/flow/x" gives
        // machine "s/a/b/c/pump3" and tag "flow/x", while "s/a/b/c/pump3/" gives tag "".
        String[] seg = path.split("/", -1);
        if (machineOnly ? seg.length != 5 : seg.length < 6) return null;
        String machine = String.join("/", List.of(seg).subList(0, 5));
        // The first five segments must resolve to the MACHINE level of the site tree; the kind may
        // still be null.
        if (NodePaths.levelOf(machine, sites) != NodePaths.Level.MACHINE) return null;
        String kind = kindOf(machine, sites);
        return new Target(machine, kind, machineOnly ? null : String.join("/", List.of(seg).subList(5, seg.length)));
    }

    /** Kind of a machine, or null if no machine kind of its area matches. */
    public static String kindOf(String machine, List<Environment.Site> sites) {
        // Segment 0 names a non-namespace site, segment 1 an area kind, and segment 4 the machine
        // level, which is a machine-kind key followed by one or more digits.
        String[] seg = machine.split("/", -1);
        for (Environment.Site s : sites) {
            if (!s.name().equals(seg[0]) || s.isNamespace()) continue;
            for (Environment.Area a : s.areas()) {
                if (!a.kind().equals(seg[1])) continue;
                // For example, "pump12" matches key "pump", while "pump" or "pumpA" does not; the
                // first matching key in map order wins.
                for (String k : a.machines().keySet())
                    if (seg[4].startsWith(k) && seg[4].length() > k.length()
                            && seg[4].substring(k.length()).chars().allMatch(Character::isDigit)) return k;
            }
        }
        return null;
    }

    /**
     * For example, switching "pump12" from "pump" to "mypump" gives "mypump12"; a level without
     * the prefix plus digits is returned unchanged.
     */
    private static String switched(String level, String from, String to) {
        if (level.startsWith(from) && level.length() > from.length()
                && level.substring(from.length()).chars().allMatch(Character::isDigit))
            return to + level.substring(from.length());
        return level;
    }

    /** The node keys switched to another machine kind. */
    public static Map<String, Object> switchNodes(Map<String, Object> nodes, String from, String to) {
        // Only the fifth segment of each key is renamed; deeper segments and the values stay as
        // they are, and the key order is kept.
        Map<String, Object> out = new LinkedHashMap<>();
        nodes.forEach((k, v) -> {
            String[] seg = k.split("/", -1);
            if (seg.length >= 5) seg[4] = switched(seg[4], from, to);
            out.put(String.join("/", seg), v);
        });
        return out;
    }

    /** A path's last level retargeted from one machine kind to another. */
    public static String switchTarget(String at, String from, String to, Set<String> plantSites) {
        // Only four- or five-segment paths under one of the plant sites are changed, and only in
        // their last segment.
        String[] seg = at.split("/", -1);
        if ((seg.length == 4 || seg.length == 5) && plantSites.contains(seg[0]))
            seg[seg.length - 1] = switched(seg[seg.length - 1], from, to);
        return String.join("/", seg);
    }

    /** The view of a tag: its fields, the kind's fields and what is editable. */
    public static Map<String, Object> tagInfo(Map<String, Object> kinds, String path,
                                              List<Environment.Site> sites) {
        return tagInfo(kinds, Map.of(), path, sites);
    }

    /** The view of a tag, with the machine's own tags laid on its kind. */
    public static Map<String, Object> tagInfo(Map<String, Object> kinds, Map<String, Object> nodes,
                                              String path, List<Environment.Site> sites) {
        // Returns null when the path is not a tag of a known kind, or when the tag is missing or
        // removed after the machine's own tags are merged on.
        Target target = target(path, sites, false);
        if (target == null || target.kind() == null) return null;
        Kinds registry = KindsReader.lenient(kinds);
        if (!registry.has(target.kind())) return null;
        MachineKind kind = registry.get(target.kind());
        TagSpec spec = machineKind(kinds, nodes, target.machine(), kind).tag(target.tag());
        if (spec == null || spec.removed()) return null;
        // the fields this machine sets itself
        Map<String, Object> mine = entryOf(machineTagsOf(nodes, target.machine()), target.tag());
        // A tag with a behaviour counts as added and may edit every field; a reading may edit its
        // value fields; any other tag only name, rate and retained.
        boolean added = spec.form().behaviour() != null;
        boolean reading = spec.kind() == Kind.READING;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", "node");
        out.put("level", "tag");
        out.put("path", path);
        out.put("name", spec.publishedName());
        out.put("generated", spec.name());
        out.put("kind", kind.name());
        // a built-in kind has no own entry: the change creates one
        out.put("builtInKind", kind.basedOn() == null);
        out.put("basedOn", kind.basedOn() != null ? kind.basedOn() : kind.name());
        out.put("added", added);
        out.put("tagKind", spec.kind().name().toLowerCase(Locale.ROOT));
        out.put("fields", fieldsOf(spec));
        // kindFields show the kind's tag without the machine's overrides, and are null when only
        // the machine has the tag or the kind removed it.
        TagSpec ofKind = kind.tag(target.tag());
        if (ofKind != null && !ofKind.removed()) {
            Map<String, Object> kindFields = fieldsOf(ofKind);
            kindFields.put("name", ofKind.publishedName());
            out.put("kindFields", kindFields);
        } else {
            out.put("kindFields", null);
        }
        out.put("editable", added ? FIELDS
                : reading ? List.of("name", "type", "unit", "min", "max", "rate", "retained")
                : List.of("name", "rate", "retained"));
        out.put("canRemove", true);
        out.put("removed", List.of());
        // machineFields lists, in FIELDS order, the fields this machine sets itself.
        out.put("machineFields", FIELDS.stream().filter(mine::containsKey).toList());
        out.put("machineAdded", kind.tag(target.tag()) == null);
        return out;
    }

    /** A tag's fields: an unranged reading's bounds come from its base and
     *  amplitude; an infinite bound shows as empty. */
    private static Map<String, Object> fieldsOf(TagSpec spec) {
        // min and max are reported only for readings. For a reading that is neither added nor
        // ranged, the bounds are derived.
        boolean added = spec.form().behaviour() != null;
        boolean reading = spec.kind() == Kind.READING;
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("type", spec.form().type() != null
                ? spec.form().type().id() : (reading ? "double" : null));
        fields.put("unit", spec.unit());
        double min = spec.form().min();
        double max = spec.form().max();
        if (reading && !added && !spec.form().ranged()) {
            // For example, base 20 with amplitude 5 gives 15 to 25 when periodic, and 20 to
            // +infinity otherwise, where the upper bound then shows as null.
            min = spec.periodic() ? spec.base() - spec.amplitude() : spec.base();
            max = spec.periodic() ? spec.base() + spec.amplitude() : Double.POSITIVE_INFINITY;
        }
        fields.put("min", reading && Double.isFinite(min) ? min : null);
        fields.put("max", reading && Double.isFinite(max) ? max : null);
        fields.put("behaviour", added ? spec.form().behaviour().id() : null);
        // Rate is shown as an interval of 1000/rate ms, at least 1: rate 4 gives 250 ms, and rate
        // 3000 rounds to 0 and so shows 1 ms. An exact zero rate shows as "0".
        fields.put("rate", spec.exactRate() && spec.rate() == 0 ? "0"
                : Durations.format(Duration.ofMillis(Math.max(1, Math.round(1000.0 / spec.rate())))));
        fields.put("retained", spec.retained());
        return fields;
    }

    /** A machine's view: its kind, whether that is built in, and its removed tags. */
    public static Map<String, Object> machineInfo(Map<String, Object> kinds, String machine,
                                                  List<Environment.Site> sites) {
        return machineInfo(kinds, Map.of(), machine, sites);
    }

    /** A machine's view, with the tags removed on the machine itself listed too. */
    public static Map<String, Object> machineInfo(Map<String, Object> kinds, Map<String, Object> nodes,
                                                  String machine, List<Environment.Site> sites) {
        Map<String, Object> out = new LinkedHashMap<>();
        // An unknown machine kind reports builtInKind true and lists no removed tags.
        String kind = kindOf(machine, sites);
        Kinds registry = KindsReader.lenient(kinds);
        out.put("kind", kind);
        out.put("builtInKind", kind == null || Kinds.isBuiltIn(kind));
        // tags removed on the kind first, then tags removed only on this machine
        List<Map<String, Object>> removed = new ArrayList<>();
        // Rows for tags removed on the kind come first. Rows for tags removed only on this machine
        // follow and carry scope machine, so their restore goes to the machine.
        if (kind != null && registry.has(kind)) {
            for (TagSpec spec : registry.get(kind).tags()) {
                if (spec.removed()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("path", machine + "/" + spec.name());
                    row.put("name", spec.name());
                    row.put("op", "restoreTag");
                    removed.add(row);
                }
            }
            machineTagsOf(nodes, machine).forEach((key, entry) -> {
                // a tag already listed as removed on the kind is not listed twice
                boolean kindRemoved = removed.stream().anyMatch(r -> r.get("path").equals(machine + "/" + key));
                if (entry instanceof Map<?, ?> m && (Boolean.TRUE.equals(m.get("remove")) && !kindRemoved)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("path", machine + "/" + key);
                    row.put("name", key);
                    row.put("op", "restoreTag");
                    row.put("scope", "machine");
                    removed.add(row);
                }
            });
        }
        out.put("removedTags", removed);
        return out;
    }

    /**
     * Returns a copy of the kind's tags, or an empty map, so apply can change it before writing it
     * back.
     */
    private static Map<String, Object> tagsOf(Map<String, Object> kinds, String kind) {
        if (kinds.get(kind) instanceof Map<?, ?> k && k.get("tags") instanceof Map<?, ?> t)
            return new LinkedHashMap<>((Map<String, Object>) t);
        return new LinkedHashMap<>();
    }

    /**
     * The kind entry is copied too, so the original entry is never written; empty tags remove the
     * "tags" key.
     */
    private static void setTags(Map<String, Object> kinds, String kind, Map<String, Object> tags) {
        Map<Object, Object> entry = kinds.get(kind) instanceof Map<?, ?> k
                ? new LinkedHashMap<>(k) : new LinkedHashMap<>();
        if (tags.isEmpty()) entry.remove("tags"); else entry.put("tags", tags);
        kinds.put(kind, entry);
    }

    /**
     * Returns a copy of the tag's entry, or an empty one when the tag has no map entry.
     */
    private static Map<String, Object> entryOf(Map<String, Object> tags, String key) {
        return tags.get(key) instanceof Map<?, ?> m ? new LinkedHashMap<>((Map<String, Object>) m) : new LinkedHashMap<>();
    }

    /**
     * An empty entry removes the tag key, so no empty override is ever stored.
     */
    private static void putEntry(Map<String, Object> tags, String key, Map<String, Object> entry) {
        if (entry.isEmpty()) tags.remove(key); else tags.put(key, entry);
    }

    /**
     * A missing "fields" means no changes. Every key must be one of FIELDS, but the values are not
     * checked here.
     */
    private static Map<?, ?> fields(Map<String, Object> op) {
        Object f = op.get("fields");
        if (f == null) return Map.of();
        if (f instanceof Map<?, ?> m) {
            for (Object k : m.keySet())
                if (!FIELDS.contains(String.valueOf(k)))
                    throw new IllegalArgumentException("fields: unknown field " + k + "; known: " + String.join(", ", FIELDS));
            return m;
        }
        throw new IllegalArgumentException("fields: must be a map of tag field to value");
    }

    /**
     * A missing or non-string value throws; the text is not trimmed here.
     */
    private static String text(Map<String, Object> op, String key) {
        if (op.get(key) instanceof String s) return s;
        throw new IllegalArgumentException(key + ": is required");
    }

    /**
     * Renames only a key equal to from and keeps the order of all entries.
     */
    public static Map<Object, Object> switchMachines(Map<?, ?> machines, String from, String to) {
        Map<Object, Object> out = new LinkedHashMap<>();
        machines.forEach((k, v) -> out.put(from.equals(k) ? to : k, v));
        return out;
    }
}
