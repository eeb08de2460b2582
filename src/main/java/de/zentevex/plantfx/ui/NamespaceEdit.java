/*
 * Applies namespace edit ops to a form held as plain nested maps and lists, and builds the editor
 * rows that a selected tree node shows. change finds the named site and copies each nested level
 * it touches. Either its own switch or sparkplug then alters those copies, and the levels are
 * written back from the inside out, dropping every container that ends up empty. The reading side
 * takes facts from a site's Environment namespace: its recorded and current snapshots and per-key
 * origins. It merges in the site's entry from the form's edits, looked up under the recorded key
 * that the origins name. node handles plain topic paths itself and hands paths under the Sparkplug
 * prefix to sparkplugNode, which turns to templateMember when no metric matches.
 */
package de.zentevex.plantfx.ui;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.namespace.NamespaceEdits;
import de.zentevex.plantfx.namespace.Snapshot;
import de.zentevex.plantfx.namespace.SparkplugEdits;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pure core behind the namespace dialogs: applying one op to the edits of a site, and reading
 * the editor rows of the selected node. Plain maps, no JavaFX.
 */
final class NamespaceEdit {

    /**
     * No instances: every member is static.
     */
    private NamespaceEdit() {
    }

    /** Is the command one of the namespace ops? */
    static boolean isOp(String command) {
        return command.startsWith("ns");
    }

    /**
     * Apply one op to the edits of the named site and return the changed form; the given form is
     * not modified. Throws on an unknown site, an unknown type or a missing argument, naming it.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> change(Map<String, Object> form, Map<String, Object> op) {
        // String.valueOf turns a missing type into the text null, which ends in the unknown-type
        // error rather than a NullPointerException.
        String verb = String.valueOf(op.get("type"));
        // Shallow copy of the form: only the sites list and the chosen site's maps are replaced,
        // so the caller's form and its nested containers keep their contents.
        Map<String, Object> out = new LinkedHashMap<>(form);
        // A missing or non-list sites value counts as no sites, which leads to the no-site error
        // below.
        List<Object> sites = new ArrayList<>(form.get("sites") instanceof List<?> l ? l : List.of());
        String name = text(op, "site");
        // The loop has no break, so when two sites share the name, the last one is changed.
        int index = -1;
        for (int i = 0; i < sites.size(); i++)
            if (sites.get(i) instanceof Map<?, ?> s && name.equals(String.valueOf(s.get("name")))) index = i;
        if (index < 0) throw new IllegalArgumentException("op: no site " + name);
        // The site map is copied here, and every level below it is copied again before any change,
        // keeping the whole update copy-on-write.
        Map<String, Object> site = copy((Map<?, ?>) sites.get(index));
        // Only a site carrying a namespace value takes these ops.
        if (site.get("namespace") == null)
            throw new IllegalArgumentException("op: " + name + " is no namespace site");
        // Each level of the edits falls back to an empty container, so a site with no edits yet
        // starts from blank maps and lists. A value of the wrong shape is treated the same way and
        // is replaced on write-back.
        Map<String, Object> edits = site.get("edits") instanceof Map<?, ?> e ? copy(e) : new LinkedHashMap<>();
        List<Object> copies = new ArrayList<>(edits.get("copies") instanceof List<?> c ? c : List.of());
        Map<String, Object> topics = edits.get("topics") instanceof Map<?, ?> t ? copy(t) : new LinkedHashMap<>();
        Map<String, Object> sp = edits.get("sparkplug") instanceof Map<?, ?> p ? copy(p) : new LinkedHashMap<>();
        // The Sparkplug copies and nodes sit one level deeper, inside the sparkplug map.
        List<Object> spCopies = new ArrayList<>(sp.get("copies") instanceof List<?> sc ? sc : List.of());
        Map<String, Object> spNodes = sp.get("nodes") instanceof Map<?, ?> sn ? copy(sn) : new LinkedHashMap<>();
        // Every Sparkplug verb works on the two Sparkplug containers inside sparkplug. The verb is
        // then folded to nsSp so the main switch does nothing and only the common write-back runs.
        if (verb.startsWith("nsSp")) {
            sparkplug(verb, op, spCopies, spNodes);
            verb = "nsSp";
        }
        switch (verb) {
            case "nsSp" -> {}
            case "nsCopy" -> {
                // A copy records its source and either a target list or a count; when both are
                // given, the list wins and the count is not stored.
                Map<String, Object> copy = new LinkedHashMap<>();
                copy.put("from", text(op, "from"));
                if (op.get("to") instanceof List<?> t) copy.put("to", new ArrayList<>(t));
                else if (op.get("count") instanceof Number c) copy.put("count", c.intValue());
                else throw new IllegalArgumentException("op: 'count' or 'to' is required");
                copies.add(copy);
            }
            case "nsRemoveCopy" -> {
                // A missing or non-numeric index becomes -1 and fails the range check. intValue
                // truncates a fractional index, so 1.7 removes copy 1.
                int n = op.get("index") instanceof Number c ? c.intValue() : -1;
                if (n < 0 || n >= copies.size())
                    throw new IllegalArgumentException("op: no copy " + op.get("index"));
                copies.remove(n);
            }
            case "nsSetTopic" -> {
                // entry hands back a copy of the topic's entry or a new map, so the change only
                // takes effect once putEntry stores it.
                Map<String, Object> e = entry(topics, text(op, "path"));
                // Only keys present in the op are touched. A present key with a null value removes
                // that setting through put, so one op can both set and clear.
                for (String k : List.of("rate", "qos", "retained"))
                    if (op.containsKey(k)) put(e, k, op.get(k));
                // putEntry drops the whole entry when it ends up empty, for example after clearing
                // its only setting.
                putEntry(topics, text(op, "path"), e);
            }
            case "nsSetField", "nsRemoveField", "nsResetField" -> {
                String path = text(op, "path");
                // The pointer is read directly rather than through text, so an empty string is
                // accepted as a pointer.
                String pointer = op.get("pointer") instanceof String s ? s : null;
                if (pointer == null) throw new IllegalArgumentException("op: 'pointer' is required");
                Map<String, Object> e = entry(topics, path);
                Map<String, Object> fields = e.get("fields") instanceof Map<?, ?> fs ? copy(fs) : new LinkedHashMap<>();
                Map<String, Object> field = fields.get(pointer) instanceof Map<?, ?> f
                        ? copy(f) : new LinkedHashMap<>();
                // Reset drops every edit of the field, so the recorded field shows again
                // unchanged.
                if (verb.equals("nsResetField")) {
                    field.clear();
                } else if (verb.equals("nsRemoveField")) {
                    if (field.get("type") != null) field.clear();  // an added field is taken back
                    else {  // a recorded field gets a tombstone
                        field.clear();
                        field.put("remove", true);
                    }
                } else {  // nsSetField
                    field.remove("remove");  // setting a field lifts its removal
                    // fieldType is stored under type, the key nsRemoveField later uses to tell an
                    // added field from a recorded one.
                    if (op.containsKey("fieldType")) put(field, "type", op.get("fieldType"));
                    for (String k : List.of("min", "max", "decimals", "values"))
                        if (op.containsKey(k)) put(field, k, op.get(k));
                }
                if (field.isEmpty()) fields.remove(pointer);  // nothing left: drop the field entry
                else fields.put(pointer, field);
                // An empty fields map is removed from the entry, so an entry holding only field
                // edits disappears once they are gone.
                put(e, "fields", fields.isEmpty() ? null : fields);
                putEntry(topics, path, e);
            }
            case "nsRename" -> {
                String path = text(op, "path");
                String to = text(op, "name");
                Map<String, Object> e = entry(topics, path);
                // Renaming back to the recorded path clears the rename instead of storing it:
                // renaming a/b to a/b removes name.
                put(e, "name", to.equals(path) ? null : to);
                putEntry(topics, path, e);
            }
            case "nsRemove" -> {
                Map<String, Object> e = entry(topics, text(op, "path"));
                // The tombstone sits beside any rename in the same entry; nsRestore removes both.
                e.put("remove", true);
                putEntry(topics, text(op, "path"), e);
            }
            case "nsRestore" -> {
                Map<String, Object> e = entry(topics, text(op, "path"));
                e.remove("remove");  // back to the recorded presence
                e.remove("name");    // and the recorded name
                putEntry(topics, text(op, "path"), e);
            }
            // Reset removes the whole entry: rate, qos, retained, fields, rename and removal
            // alike.
            case "nsResetTopic" -> topics.remove(text(op, "path"));
            // Stale markers are strings naming parts of the edits: copies[i], sparkplug.copies[i],
            // or sparkplug.nodes. followed by a scope with optional .metrics. and .members. parts.
            // Any other string is taken as a topic path.
            case "nsDropStale" -> {
                List<Integer> dropCopies = new ArrayList<>();
                List<Integer> dropSpCopies = new ArrayList<>();
                // A missing or non-list stale value drops nothing.
                for (Object o : op.get("stale") instanceof List<?> list ? list : List.of()) {
                    String s = String.valueOf(o);
                    // For copies[12], the digits run from index 7 up to the closing bracket,
                    // giving 12; the Sparkplug form cuts at 17 in the same way.
                    if (s.matches("copies\\[\\d+]"))
                        dropCopies.add(Integer.parseInt(s.substring(7, s.length() - 1)));
                    else if (s.matches("sparkplug\\.copies\\[\\d+]"))
                        dropSpCopies.add(Integer.parseInt(s.substring(17, s.length() - 1)));
                    else if (s.startsWith("sparkplug.nodes.")) {
                        // 16 is the length of sparkplug.nodes., so sparkplug.nodes.g/n.metrics.m
                        // leaves g/n.metrics.m, and without a .metrics. part the whole node entry
                        // is dropped.
                        String scope = s.substring(16);
                        int m = scope.indexOf(".metrics.");
                        if (m < 0) spNodes.remove(scope);
                        else {
                            Map<String, Object> node = entry(spNodes, scope.substring(0, m));
                            Map<String, Object> metrics = node.get("metrics") instanceof Map<?, ?> ms
                                    ? copy(ms) : new LinkedHashMap<>();
                            // 9 is the length of both .metrics. and .members., so m + 9 and j + 9
                            // land on the first character of the metric and member names.
                            String metric = scope.substring(m + 9);
                            int j = metric.indexOf(".members.");
                            // A member marker only acts when the instance already has an entry in
                            // metrics; otherwise the whole remaining text is removed as a metric
                            // key.
                            if (j >= 0 && metrics.get(metric.substring(0, j)) instanceof Map<?, ?> e) {
                                Map<String, Object> mEntry = copy(e);
                                Map<String, Object> members = mEntry.get("members") instanceof Map<?, ?> mm
                                        ? copy(mm) : new LinkedHashMap<>();
                                members.remove(metric.substring(j + 9));
                                put(mEntry, "members", members.isEmpty() ? null : members);
                                // Empty containers collapse upward: an empty members map goes,
                                // then an empty instance entry, then an empty metrics map, and
                                // putEntry drops an empty node entry.
                                if (mEntry.isEmpty()) metrics.remove(metric.substring(0, j));
                                else metrics.put(metric.substring(0, j), mEntry);
                            } else metrics.remove(metric);
                            put(node, "metrics", metrics.isEmpty() ? null : metrics);
                            putEntry(spNodes, scope.substring(0, m), node);
                        }
                    } else topics.remove(s);
                }
                // Indices are removed after the loop, deduplicated and from highest to lowest, so
                // no removal shifts a later one. Stale copies[1] and copies[3] remove 3, then 1,
                // and an index past the end is skipped rather than failing.
                dropCopies.stream().distinct().sorted(Comparator.reverseOrder())
                        .filter(i -> i < copies.size()).forEach(i -> copies.remove((int) i));
                dropSpCopies.stream().distinct().sorted(Comparator.reverseOrder())
                        .filter(i -> i < spCopies.size()).forEach(i -> spCopies.remove((int) i));
            }
            // Setting the snapshot only replaces the site's namespace value; the edits stay as
            // they are.
            case "nsSetSnapshot" -> site.put("namespace", text(op, "file"));
            default -> throw new IllegalArgumentException("op: unknown type " + verb);
        }
        // Write-back runs innermost first, and put removes any key whose container came out empty.
        // Removing the last copy of a site with no other edits therefore removes its edits key
        // entirely.
        put(edits, "copies", copies.isEmpty() ? null : copies);
        put(edits, "topics", topics.isEmpty() ? null : topics);
        put(sp, "copies", spCopies.isEmpty() ? null : spCopies);
        put(sp, "nodes", spNodes.isEmpty() ? null : spNodes);
        put(edits, "sparkplug", sp.isEmpty() ? null : sp);
        put(site, "edits", edits.isEmpty() ? null : edits);
        // The new site replaces the old one at the same index in the new list, so the order of
        // sites is kept.
        sites.set(index, site);
        out.put("sites", sites);
        return out;
    }

    /**
     * Changes the caller's copies list and nodes map in place; both are already copies, and change
     * writes them back afterwards.
     */
    private static void sparkplug(String verb, Map<String, Object> op,
                                  List<Object> copies, Map<String, Object> nodes) {
        switch (verb) {
            case "nsSpCopy" -> {
                Map<String, Object> copy = new LinkedHashMap<>();
                copy.put("from", text(op, "from"));
                // into names a target node for the copy and is stored only when non-empty.
                if (op.get("into") instanceof String i && !i.isEmpty()) copy.put("into", i);
                if (op.get("to") instanceof List<?> t) copy.put("to", new ArrayList<>(t));
                else if (op.get("count") instanceof Number c) copy.put("count", c.intValue());
                else throw new IllegalArgumentException("op: 'count' or 'to' is required");
                copies.add(copy);
            }
            case "nsSpRemoveCopy" -> {
                int n = op.get("index") instanceof Number c ? c.intValue() : -1;
                if (n < 0 || n >= copies.size())
                    throw new IllegalArgumentException("op: no copy " + op.get("index"));
                copies.remove(n);
            }
            case "nsSpRename", "nsSpRemove", "nsSpRestore" -> {
                String scope = text(op, "scope");
                Map<String, Object> e = entry(nodes, scope);
                if (verb.equals("nsSpRename")) {
                    String to = text(op, "name");
                    // The new name is compared with the last segment of the scope, so renaming
                    // g/n/d to d clears the rename.
                    put(e, "name", to.equals(scope.substring(scope.lastIndexOf('/') + 1)) ? null : to);
                } else if (verb.equals("nsSpRemove")) {
                    e.put("remove", true);
                } else {
                    // Restore takes back both the removal and the rename, but leaves the metric
                    // edits of the node in place.
                    e.remove("remove");
                    e.remove("name");
                }
                putEntry(nodes, scope, e);
            }
            case "nsSpSetMetric", "nsSpAddMetric", "nsSpRenameMetric",
                    "nsSpRemoveMetric", "nsSpRestoreMetric", "nsSpResetMetric" -> {
                String scope = text(op, "scope");
                String metric = text(op, "metric");
                Map<String, Object> e = entry(nodes, scope);
                Map<String, Object> metrics = e.get("metrics") instanceof Map<?, ?> ms
                        ? copy(ms) : new LinkedHashMap<>();
                Map<String, Object> m = metrics.get(metric) instanceof Map<?, ?> x
                        ? copy(x) : new LinkedHashMap<>();
                // An op naming a member edits one member of a template instance, stored under
                // members in the instance's metric entry. Only set and reset are allowed, because
                // a member can't be added, renamed or removed on its own.
                if (op.get("member") instanceof String member) {
                    if (!verb.equals("nsSpSetMetric") && !verb.equals("nsSpResetMetric"))
                        throw new IllegalArgumentException("op: a template member keeps its name and place");
                    Map<String, Object> members = m.get("members") instanceof Map<?, ?> ms
                            ? copy(ms) : new LinkedHashMap<>();
                    Map<String, Object> mm = members.get(member) instanceof Map<?, ?> x
                            ? copy(x) : new LinkedHashMap<>();
                    // Setting touches only the keys present in the op, and a null value clears
                    // that key.
                    if (verb.equals("nsSpSetMetric")) {
                        for (String k : List.of("rate", "min", "max", "values", "engUnit"))
                            if (op.containsKey(k)) put(mm, k, op.get(k));
                    } else {
                        mm.clear();
                    }
                    // After a reset, the member map is empty and goes; emptiness then climbs to
                    // the instance entry, the metrics map and the node entry.
                    if (mm.isEmpty()) members.remove(member);
                    else members.put(member, mm);
                    put(m, "members", members.isEmpty() ? null : members);
                    if (m.isEmpty()) metrics.remove(metric);
                    else metrics.put(metric, m);
                    put(e, "metrics", metrics.isEmpty() ? null : metrics);
                    putEntry(nodes, scope, e);
                    // Returning here skips the whole-metric switch below.
                    return;
                }
                switch (verb) {
                    case "nsSpSetMetric" -> {
                        for (String k : List.of("rate", "min", "max", "values", "engUnit"))
                            if (op.containsKey(k)) put(m, k, op.get(k));
                    }
                    case "nsSpAddMetric" -> {
                        // Adding replaces any earlier edits under this metric key with a single
                        // from, which is what marks the metric as added.
                        m.clear();
                        m.put("from", text(op, "from"));
                    }
                    case "nsSpRenameMetric" -> {
                        String to = text(op, "name");
                        // Naming a metric back to its own key clears the rename.
                        put(m, "name", to.equals(metric) ? null : to);
                    }
                    case "nsSpRemoveMetric" -> {
                        if (m.get("from") != null) m.clear();  // an added metric is taken back
                        else m.put("remove", true);
                    }
                    case "nsSpRestoreMetric" -> {
                        m.remove("remove");
                        m.remove("name");
                    }
                    default -> m.clear();  // reset: every edit of the metric goes
                }
                // A removal tombstone keeps the metric map non-empty, while taking back an added
                // metric leaves it empty and drops the key.
                if (m.isEmpty()) metrics.remove(metric);
                else metrics.put(metric, m);
                put(e, "metrics", metrics.isEmpty() ? null : metrics);
                putEntry(nodes, scope, e);
            }
            default -> throw new IllegalArgumentException("op: unknown type " + verb);
        }
    }

    /**
     * Returns a copy of the entry under the path, or a new empty map when there is none or it is
     * not a map. Callers may change the result freely but must store it with putEntry.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> entry(Map<String, Object> topics, String path) {
        return topics.get(path) instanceof Map<?, ?> e ? copy(e) : new LinkedHashMap<>();
    }

    /**
     * Stores an entry, or removes the key when the entry is empty, so no empty entries are kept.
     */
    private static void putEntry(Map<String, Object> topics, String path, Map<String, Object> e) {
        if (e.isEmpty()) topics.remove(path);
        else topics.put(path, e);
    }

    /**
     * Null means absent: storing null removes the key, which is how callers clear a setting or
     * drop an emptied container.
     */
    private static void put(Map<String, Object> map, String key, Object value) {
        if (value == null) map.remove(key);
        else map.put(key, value);
    }

    /**
     * Shallow copy into a LinkedHashMap in the source's iteration order, with every key turned
     * into a String; the values are shared with the source.
     */
    private static Map<String, Object> copy(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((k, v) -> copy.put(String.valueOf(k), v));
        return copy;
    }

    /**
     * Reads a required string argument; a missing, non-string or empty value fails with the key
     * named in the message.
     */
    private static String text(Map<String, Object> op, String key) {
        if (op.get(key) instanceof String s && !s.isEmpty()) return s;
        throw new IllegalArgumentException("op: '" + key + "' is required");
    }

    // ---- reading the form: the editor rows of the selection ----

    /** The namespace site of the given name, or null. */
    static Environment.Site namespaceSite(Environment env, String siteName) {
        // A null environment has no sites, so the answer is null.
        if (env == null) return null;
        // The first site with both the name and a namespace is returned.
        return env.sites().stream()
                .filter(s -> s.name().equals(siteName) && s.isNamespace())
                .findFirst().orElse(null);
    }

    /** The site block of the editor: recorded facts, origin counters, the copies and the markers. */
    static Map<String, Object> siteInfo(Map<String, Object> form, Environment.Site site) {
        // Counts and flags come from the namespace, while the copy, removal and rename lists come
        // from the form's edits of the site.
        Environment.Namespace ns = site.namespace();
        Map<String, Object> edits = editsOf(form, site.name());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("file", ns.file());
        out.put("privacy", ns.recorded().privacy());
        out.put("recorded", ns.recorded().topics().size());
        out.put("topics", ns.snapshot().topics().size());
        // A null origins map counts as zero copied and zero edited.
        long copied = ns.origins() == null ? 0
                : ns.origins().values().stream().filter(o -> o.kind().equals("copied")).count();
        long edited = ns.origins() == null ? 0
                : ns.origins().values().stream().filter(o -> o.edited()).count();
        out.put("copied", copied);
        out.put("edited", edited);
        List<Map<String, Object>> copies = new ArrayList<>();
        if (edits.get("copies") instanceof List<?> list)
            for (int i = 0; i < list.size(); i++)
                if (list.get(i) instanceof Map<?, ?> c) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    // Each row keeps its position in the list, the index nsRemoveCopy takes.
                    // Entries that are not maps are skipped but still use up an index.
                    row.put("index", i);
                    row.put("from", c.get("from"));
                    row.put("count", c.get("count"));
                    row.put("to", c.get("to"));
                    copies.add(row);
                }
        out.put("copies", copies);
        List<Map<String, Object>> removed = new ArrayList<>();
        List<Map<String, Object>> renamed = new ArrayList<>();
        if (edits.get("topics") instanceof Map<?, ?> topics)
            topics.forEach((k, v) -> {
                if (v instanceof Map<?, ?> e) {
                    // A removed topic is listed only as removed, even if it also carries a rename.
                    if (Boolean.TRUE.equals(e.get("remove")))
                        removed.add(Map.of("path", String.valueOf(k)));
                    else if (e.get("name") != null)
                        renamed.add(Map.of("path", String.valueOf(k), "name", String.valueOf(e.get("name"))));
                }
            });
        out.put("removed", removed);
        out.put("renamed", renamed);
        // A null stale list is shown as empty.
        out.put("stale", ns.stale() == null ? List.of() : ns.stale());
        // A site with no Sparkplug edits reads as an empty map, giving empty Sparkplug lists.
        Map<?, ?> sp = edits.get("sparkplug") instanceof Map<?, ?> m ? m : Map.of();
        List<Map<String, Object>> spCopies = new ArrayList<>();
        if (sp.get("copies") instanceof List<?> list)
            for (int i = 0; i < list.size(); i++)
                if (list.get(i) instanceof Map<?, ?> c) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("index", i);
                    row.put("from", c.get("from"));
                    row.put("count", c.get("count"));
                    row.put("to", c.get("to"));
                    row.put("into", c.get("into"));
                    spCopies.add(row);
                }
        List<Map<String, Object>> spRemoved = new ArrayList<>();
        List<Map<String, Object>> spRenamed = new ArrayList<>();
        if (sp.get("nodes") instanceof Map<?, ?> nodes)
            nodes.forEach((k, v) -> {
                if (v instanceof Map<?, ?> e) {
                    if (Boolean.TRUE.equals(e.get("remove")))
                        spRemoved.add(Map.of("scope", String.valueOf(k)));
                    else if (e.get("name") != null)
                        spRenamed.add(Map.of("scope", String.valueOf(k), "name", String.valueOf(e.get("name"))));
                }
            });
        // Whether the recorded tree has Sparkplug data at all.
        out.put("sparkplug", ns.recorded().hasSparkplug());
        out.put("spCopies", spCopies);
        out.put("spRemoved", spRemoved);
        out.put("spRenamed", spRenamed);
        return out;
    }

    /**
     * The Sparkplug editor block of a path 'spBv1.0/<group>/<node>[/<device>][/<metric>][#]', or
     * null for a path the namespace does not have: a node, a device, a metric or a template member.
     */
    static Map<String, Object> sparkplugNode(Map<String, Object> form, Environment.Site site,
                                              String treePath) {
        // With a limit of 4, the tail keeps its slashes: spBv1.0/g/n/d/m# splits into spBv1.0, g,
        // n and d/m#.
        String[] parts = treePath.split("/", 4);
        // spBv1.0 alone, or spBv1.0/g, has no node to show.
        if (parts.length < 3) return null;
        Environment.Namespace ns = site.namespace();
        Snapshot.Group group = ns.snapshot().groups().stream()
                .filter(g -> g.id().equals(parts[1])).findFirst().orElse(null);
        Snapshot.Node node = group == null ? null : group.edgeNodes().stream()
                .filter(n -> n.id().equals(parts[2])).findFirst().orElse(null);
        // An unknown group leaves node null too, so this one check covers both cases.
        if (node == null) return null;
        String tail = parts.length > 3 ? parts[3] : null;
        if (tail != null && tail.endsWith("#"))  // a trailing '#' marks a leaf in the tree
            tail = tail.substring(0, tail.length() - 1);
        // Split the tail into a device and a metric of that device or of the node.
        Snapshot.Device device = null;
        String metric = tail;
        // The first device whose id is the whole tail, or its prefix before a slash, takes the
        // tail. With tail d/m, the device is d and the metric is m; with no device match, the
        // whole tail is a metric of the node.
        if (tail != null) for (Snapshot.Device d : node.devices())
            if (tail.equals(d.id()) || tail.startsWith(d.id() + "/")) {
                device = d;
                metric = tail.equals(d.id()) ? null : tail.substring(d.id().length() + 1);
                break;
            }
        String plainGroup = group.id(), plainNode = node.id();
        // own is the current key, and was maps it to the recorded key its origin names, under
        // which the form holds the edits. plain strips the prefix to match the form's keys.
        String own = SparkplugEdits.key(plainGroup, plainNode, device == null ? null : device.id());
        String scope = plain(was(ns, own, own));
        // The edit entry comes from the form, not the namespace, and is copied so the row does not
        // share the form's map.
        Map<String, Object> entry = spNodesOf(form, site.name()).get(scope) instanceof Map<?, ?> e
                ? copy(e) : Map.of();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("site", site.name());
        out.put("scope", scope);
        if (metric == null) {  // node or device
            out.put("type", device == null ? "nsSpNode" : "nsSpDevice");
            out.put("name", device == null ? plainNode : device.id());
            putOrigin(out, ns.origin(own));
            out.put("renamed", entry.get("name") != null);
            out.put("edit", entry);
            List<Snapshot.Metric> metrics = device == null ? node.metrics() : device.metrics();
            out.put("metrics", metrics.size());
            out.put("metricNames", names(metrics));
            if (device == null) {
                out.put("devices", node.devices().size());
                out.put("dialect", node.dialect());
            }
            // The names offered for a copy and, for a device, the other nodes it can be copied
            // into, all past the recorded copies.
            Snapshot after = afterCopies(ns);
            // Copy names are numbered against the tree after the recorded Sparkplug copies, so a
            // new name avoids the names those copies produced.
            out.put("copyNames", spCopyNames(after, scope, null));
            if (device != null) {
                List<Map<String, Object>> into = new ArrayList<>();
                for (Snapshot.Group g : ns.snapshot().groups())
                    for (Snapshot.Node n : g.edgeNodes()) {
                        String ownKey = SparkplugEdits.key(g.id(), n.id(), null);
                        String key = plain(was(ns, ownKey, ownKey));
                        // The device's own node is left out: for scope g/n/d, the node key g/n is
                        // not offered as a target.
                        if (!key.equals(scope.substring(0, scope.lastIndexOf('/'))))
                            into.add(Map.of("key", key, "name", g.id() + "/" + n.id(),
                                    "copyNames", spCopyNames(after, scope, key)));
                    }
                out.put("copyInto", into);
            }
            return out;
        }
        List<Snapshot.Metric> metrics = device == null ? node.metrics() : device.metrics();
        Snapshot.Metric found = null;
        List<String> names = names(metrics);
        // There is no break, so with duplicate display names the last metric of that name is used.
        for (int i = 0; i < metrics.size(); i++) if (names.get(i).equals(metric)) found = metrics.get(i);
        // A tail naming no metric may still name a template member; templateMember returns null
        // when it names none either.
        if (found == null) return templateMember(site.name(), ns, own, entry, metrics, names, metric);
        // Edits are keyed by the recorded scope and metric name.
        String mk = own + "#" + metric;
        String wasKey = was(ns, mk, mk);
        String key = wasKey.substring(wasKey.indexOf('#') + 1);
        Map<?, ?> metricEdits = entry.get("metrics") instanceof Map<?, ?> m ? m : Map.of();
        Map<String, Object> medit = metricEdits.get(key) instanceof Map<?, ?> e ? copy(e) : Map.of();
        out.put("type", "nsSpMetric");
        out.put("scope", plain(wasKey.substring(0, wasKey.indexOf('#'))));
        out.put("metric", key);
        out.put("name", metric);
        putOrigin(out, ns.origin(mk));
        out.put("renamed", medit.get("name") != null);
        out.put("edit", medit);
        out.put("datatype", found.datatype());
        out.put("alias", found.alias());
        out.put("template", found.template());
        putMetric(out, found);
        // The recorded metric is looked up by the recorded scope and key, so its recorded facts
        // show beside the current ones.
        Snapshot.Metric rec = recordedMetric(ns.recorded(), plain(wasKey.substring(0, wasKey.indexOf('#'))), key);
        if (rec != null) {
            Map<String, Object> r = new LinkedHashMap<>();
            putMetric(r, rec);
            out.put("recorded", r);
        }
        out.put("metricNames", names);  // the sibling names in this place
        return out;
    }

    /**
     * The editor block of a template member named by the tail, alone or as 'instance/member', or
     * null when no template instance has it. Its edit lives below 'members' in the instance's entry.
     */
    private static Map<String, Object> templateMember(String site, Environment.Namespace ns, String own,
            Map<String, Object> entry, List<Snapshot.Metric> metrics, List<String> names, String tail) {
        // Only metrics of datatype Template that have member lists are searched, in order; the
        // first instance with a matching member wins.
        for (int i = 0; i < metrics.size(); i++) {
            Snapshot.Metric instance = metrics.get(i);
            if (!"Template".equals(instance.datatype()) || instance.metrics() == null) continue;
            List<String> members = names(instance.metrics());
            for (int j = 0; j < members.size(); j++) {
                String member = members.get(j);
                // The tail matches either the bare member name or instance/member, using the
                // instance's display name from names.
                if (!tail.equals(member) && !tail.equals(names.get(i) + "/" + member)) continue;
                Snapshot.Metric m = instance.metrics().get(j);
                // Members have no keys of their own, so the edit is found through the instance's
                // recorded key, one level down under members.
                String mk = own + "#" + names.get(i);
                String wasKey = was(ns, mk, mk);
                String key = wasKey.substring(wasKey.indexOf('#') + 1);
                Map<?, ?> metricEdits = entry.get("metrics") instanceof Map<?, ?> x ? x : Map.of();
                Map<?, ?> instEdit = metricEdits.get(key) instanceof Map<?, ?> e ? e : Map.of();
                Map<?, ?> memberMap = instEdit.get("members") instanceof Map<?, ?> x ? x : Map.of();
                Map<String, Object> medit = memberMap.get(member) instanceof Map<?, ?> e
                        ? copy(e) : Map.of();
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("site", site);
                out.put("type", "nsSpMetric");
                out.put("scope", plain(wasKey.substring(0, wasKey.indexOf('#'))));
                out.put("metric", key);
                out.put("member", member);
                out.put("name", tail);
                putOrigin(out, ns.origin(mk));
                // This overwrites the edit mark putOrigin just wrote: for a member, edited
                // reflects only the member's own edits.
                out.put("edited", !medit.isEmpty());
                // Members can't be renamed, so renamed is always false.
                out.put("renamed", false);
                out.put("edit", medit);
                out.put("datatype", m.datatype());
                out.put("alias", m.alias());
                out.put("template", null);
                out.put("instance", names.get(i));
                out.put("definition", instance.template());
                putMember(out, instance, m);
                Snapshot.Metric rec = recordedMetric(ns.recorded(),
                        plain(wasKey.substring(0, wasKey.indexOf('#'))), key);
                if (rec != null && rec.metrics() != null) {
                    List<String> recorded = names(rec.metrics());
                    // The recorded member is matched by name within the recorded instance's
                    // members.
                    int k = recorded.indexOf(member);
                    if (k >= 0) {
                        Map<String, Object> r = new LinkedHashMap<>();
                        putMember(r, rec, rec.metrics().get(k));
                        out.put("recorded", r);
                    }
                }
                out.put("metricNames", names);
                return out;
            }
        }
        return null;
    }

    /**
     * The value facts of a template member: its own, with an even share of the instance rate where
     * it has no rate of its own.
     */
    private static void putMember(Map<String, Object> out, Snapshot.Metric instance, Snapshot.Metric m) {
        putMetric(out, m);
        // With an instance rate of 8, four members and no rate of its own, a member shows 2; the
        // isEmpty check keeps the count from being zero.
        if (m.rate() == null && instance.rate() != null && !instance.metrics().isEmpty())
            out.put("rate", instance.rate() / instance.metrics().size());
    }

    /** The value facts of a metric as the editor shows them. */
    private static void putMetric(Map<String, Object> out, Snapshot.Metric m) {
        // A missing rate shows as 0.0, and missing stats leave min, max and values null.
        out.put("rate", m.rate() == null ? 0.0 : m.rate().doubleValue());
        out.put("min", m.stats() == null ? null : m.stats().min());
        out.put("max", m.stats() == null ? null : m.stats().max());
        out.put("values", m.stats() == null ? null : m.stats().values());
        out.put("engUnit", m.unit());
    }

    /** The origin, copy source and edit mark of a node or metric. */
    private static void putOrigin(Map<String, Object> out, NamespaceEdits.Origin o) {
        out.put("origin", o.kind());
        out.put("copiedFrom", o.from());
        out.put("edited", o.edited());
    }

    /**
     * Display names line up with the metrics by index: the name, else alias- plus the alias, else
     * metric- plus the 1-based position, so a third metric with neither shows as metric-3.
     */
    private static List<String> names(List<Snapshot.Metric> metrics) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < metrics.size(); i++) {
            Snapshot.Metric m = metrics.get(i);
            out.add(m.name() != null ? m.name()
                    : (m.alias() != null ? "alias-" + m.alias() : "metric-" + (i + 1)));
        }
        return out;
    }

    /** The recorded key the origin of a key names, or otherwise when it names none. */
    private static String was(Environment.Namespace ns, String own, String otherwise) {
        // Falls back to the given key when the origin's was is null.
        String was = ns.origin(own).was();
        return was != null ? was : otherwise;
    }

    /** The key without its 'spBv1.0/' prefix. */
    private static String plain(String own) {
        // Drops the length of spBv1.0/ from the front: spBv1.0/g/n becomes g/n.
        return own.substring("spBv1.0/".length());
    }

    /** A metric of the recorded tree by scope ('group/node[/device]') and metric key. */
    private static Snapshot.Metric recordedMetric(Snapshot recorded, String scope, String metric) {
        // sc[0] is the group and sc[1] the node; a third part selects a device, and an unknown
        // device yields no metrics.
        String[] sc = scope.split("/");
        for (Snapshot.Group g : recorded.groups())
            for (Snapshot.Node n : g.edgeNodes()) {
                if (!g.id().equals(sc[0]) || !n.id().equals(sc[1])) continue;
                List<Snapshot.Metric> metrics = sc.length == 2 ? n.metrics()
                        : n.devices().stream().filter(d -> d.id().equals(sc[2]))
                                .findFirst().map(Snapshot.Device::metrics).orElse(List.of());
                // Matching uses the same display names as the editor, so a metric without a name
                // is found by its alias- or metric- name.
                List<String> names = names(metrics);
                for (int i = 0; i < metrics.size(); i++)
                    if (names.get(i).equals(metric)) return metrics.get(i);
            }
        return null;
    }

    /** The recorded tree with the Sparkplug copies of the edits applied. */
    private static Snapshot afterCopies(Environment.Namespace ns) {
        // Only Sparkplug copies are applied, with no topic copies and no node edits, so renames
        // and removals don't affect the offered names.
        List<NamespaceEdits.Copy> copies = new ArrayList<>();
        if (ns.edits() != null) copies.addAll(ns.edits().sparkplug().copies());
        // With no copies, the recorded tree is used as it is.
        return copies.isEmpty() ? ns.recorded()
                : NamespaceEdits.apply(ns.recorded(), new NamespaceEdits(
                        List.of(), Map.of(), new SparkplugEdits(copies, Map.of())), "edits").snapshot();
    }

    /** Numbered names offered for a copy of the scope: among its siblings, or among the devices of `into`. */
    private static List<String> spCopyNames(Snapshot after, String scope, String into) {
        String[] sc = scope.split("/");
        // For a copy into another node, the candidates are the device ids of that node in the
        // after tree. The base name is the last segment of the scope, the copied device's id.
        if (into != null) {
            String[] t = into.split("/");
            List<String> there = new ArrayList<>();
            after.groups().stream().filter(g -> g.id().equals(t[0])).flatMap(g -> g.edgeNodes().stream())
                    .filter(n -> n.id().equals(t[1])).forEach(n -> n.devices().forEach(d -> there.add(d.id())));
            return NamespaceEdits.numbered(sc[sc.length - 1], 5, there);
        }
        // Without a target, scope g/n numbers among all node ids of group g, and scope g/n/d among
        // the device ids of node n.
        List<String> siblings = new ArrayList<>();
        for (Snapshot.Group g : after.groups()) {
            if (!g.id().equals(sc[0])) continue;
            for (Snapshot.Node n : g.edgeNodes()) {
                if (sc.length == 2) siblings.add(n.id());
                else if (n.id().equals(sc[1])) n.devices().forEach(d -> siblings.add(d.id()));
            }
        }
        return NamespaceEdits.numbered(sc[sc.length - 1], 5, siblings);
    }

    /** The 'sparkplug.nodes' block of a site as the form carries it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> spNodesOf(Map<String, Object> form, String siteName) {
        Map<String, Object> edits = editsOf(form, siteName);
        // The nodes map is returned as the form holds it, not copied; the caller copies the entry
        // it reads.
        if (edits.get("sparkplug") instanceof Map<?, ?> sp && sp.get("nodes") instanceof Map<?, ?> nodes)
            return (Map<String, Object>) nodes;
        return Map.of();
    }

    /** The node block of the editor: everything a selected tree node offers. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> node(Map<String, Object> form, Environment.Site site, String treePath) {
        // The site name and one separator character are cut off: site plant with path plant/a/b#
        // leaves a/b#.
        String rest = treePath.substring(site.name().length() + 1);
        // Everything under the Sparkplug prefix belongs to Sparkplug editing.
        if (rest.equals("spBv1.0") || rest.startsWith("spBv1.0/"))
            return sparkplugNode(form, site, rest);
        // A trailing # marks a leaf, which tells a topic apart from a level when a topic also has
        // topics below it.
        boolean leaf = rest.endsWith("#");
        String name = leaf ? rest.substring(0, rest.length() - 1) : rest;
        Environment.Namespace ns = site.namespace();
        Map<String, Snapshot.Topic> topics = new LinkedHashMap<>();
        ns.snapshot().topics().forEach(t -> topics.put(t.topic(), t));
        boolean below = topics.keySet().stream().anyMatch(t -> t.startsWith(name + "/"));
        // A name that is both a topic and a level is treated as a level unless the path ends with
        // #.
        boolean topic = topics.containsKey(name) && (leaf || !below);
        if (!topic && !below) return null;   // a tree path the namespace does not have
        // key is the recorded name the edits use; it differs from the shown name when an origin
        // names another recorded key.
        String key = keyOf(ns, topics.keySet(), name, topic);
        Map<String, Object> entry = entryOf(editsOf(form, site.name()), key);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", topic ? "nsTopic" : "nsLevel");
        out.put("site", site.name());
        out.put("path", key);  // the recorded key: what the edits hold
        out.put("name", name);
        out.put("renamed", entry.get("name") != null);
        out.put("edit", entry);
        // Names offered for a copy, numbered past the topics after the recorded copies.
        List<String> before = ns.recorded().topics().stream().map(Snapshot.Topic::topic).toList();
        // Only topic copies are applied here, with no topic edits, so the numbering avoids names
        // that earlier copies produced.
        if (ns.edits() != null && !ns.edits().copies().isEmpty())
            before = NamespaceEdits.apply(ns.recorded(), new NamespaceEdits(ns.edits().copies(), Map.of()), "edits")
                    .snapshot().topics().stream().map(Snapshot.Topic::topic).toList();
        out.put("copyNames", NamespaceEdits.numbered(key, 5, before));
        if (topic) {
            Snapshot.Topic t = topics.get(name);
            // The origin is looked up by the current name, while the recorded facts below use the
            // recorded key.
            NamespaceEdits.Origin origin = ns.origin(name);
            out.put("origin", origin.kind());
            out.put("copiedFrom", origin.from());
            out.put("edited", origin.edited());
            out.put("rate", t.rate() == null ? 0.0 : t.rate().doubleValue());
            out.put("qos", t.qos());
            out.put("retained", t.retained());
            Snapshot.Topic rec = ns.recorded().topics().stream()
                    .filter(r -> r.topic().equals(key)).findFirst().orElse(null);
            if (rec != null) {  // the recorded facts beside the current ones
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("rate", rec.rate() == null ? 0.0 : rec.rate().doubleValue());
                r.put("qos", rec.qos());
                r.put("retained", rec.retained());
                out.put("recorded", r);
            }
            Snapshot.Payload payload = t.payload();
            out.put("format", payload == null ? "empty" : payload.format());
            Map<?, ?> fieldEdits = entry.get("fields") instanceof Map<?, ?> m ? m : Map.of();
            List<Map<String, Object>> fields = new ArrayList<>();
            if (payload != null) payload.fields().forEach((pointer, f) -> {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("pointer", pointer);
                row.put("type", f.type());
                row.put("min", f.min());
                row.put("max", f.max());
                row.put("decimals", f.decimals());
                row.put("values", f.values());
                Object fe = fieldEdits.get(pointer);
                row.put("edited", fe != null);
                // A field counts as added when its edit carries a type; an edit holding only min,
                // max or similar keys is just edited.
                row.put("added", fe instanceof Map<?, ?> m && m.get("type") != null);
                row.put("removed", false);
                fields.add(row);
            });
            // Removed recorded fields show as rows of their own.
            fieldEdits.forEach((pointer, fe) -> {
                // Tombstoned fields are not in the current payload, so they appear as extra rows
                // with no type or range.
                if (fe instanceof Map<?, ?> fm && Boolean.TRUE.equals(fm.get("remove"))) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("pointer", String.valueOf(pointer));
                    row.put("edited", true);
                    row.put("added", false);
                    row.put("removed", true);
                    fields.add(row);
                }
            });
            out.put("fields", fields);
        } else {
            // For a level, topics counts every current topic at or below it, and copied counts
            // those whose origin kind is copied.
            long topicCount = topics.keySet().stream()
                    .filter(t -> t.equals(name) || t.startsWith(name + "/")).count();
            out.put("topics", topicCount);
            long copied = topics.keySet().stream()
                    .filter(t -> (t.equals(name) || t.startsWith(name + "/"))
                            && ns.origin(t).kind().equals("copied")).count();
            out.put("copied", copied);
        }
        return out;
    }

    /** The recorded key of a tree path: leaves via their origin, levels via the topics below. */
    private static String keyOf(Environment.Namespace ns, Iterable<String> topics, String name, boolean leaf) {
        // A leaf's recorded key comes straight from its origin's was.
        if (leaf) {
            String was = ns.origin(name).was();
            return was != null ? was : name;
        }
        // A level looks at the first topic below it. With no was, the level keeps its name; if was
        // ends with the same suffix, the recorded level is was minus that suffix, so level a/b
        // over a/b/c recorded as x/b/c gives x/b. Otherwise the next topic is tried.
        for (String t : topics) {
            if (!t.startsWith(name + "/")) continue;
            String was = ns.origin(t).was();
            if (was == null) return name;
            String suffix = t.substring(name.length());
            if (was.endsWith(suffix)) return was.substring(0, was.length() - suffix.length());
        }
        return name;
    }

    /** The 'edits' block of a site as the form carries it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> editsOf(Map<String, Object> form, String siteName) {
        // An unknown site, or one without edits, reads as an empty map; a found map is returned
        // uncopied.
        if (form.get("sites") instanceof List<?> sites)
            for (Object o : sites)
                if (o instanceof Map<?, ?> s && siteName.equals(String.valueOf(s.get("name")))
                        && s.get("edits") instanceof Map<?, ?> e)
                    return (Map<String, Object>) e;
        return Map.of();
    }

    /** The 'topics' entry of a path as the form carries it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> entryOf(Map<String, Object> edits, String topic) {
        // Returns a copy of the topic's entry, or an empty immutable map when there is none.
        if (edits.get("topics") instanceof Map<?, ?> topics && topics.get(topic) instanceof Map<?, ?> e)
            return copy(e);
        return Map.of();
    }
}
