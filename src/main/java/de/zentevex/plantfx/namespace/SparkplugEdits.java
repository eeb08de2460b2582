/*
 * Validates Sparkplug namespace edits read from a parsed configuration tree and applies them to
 * recorded snapshot groups. The read path turns raw maps and lists into immutable edit records and
 * reports every fault as a Problem with its path, returning null for a part that has any fault.
 * The apply path builds a mutable tree of WorkNode and WorkMetric objects that mirrors the groups.
 * It runs all edge node and device copies in order, then the edits of nodes, devices and metrics,
 * and rebuilds snapshot records from that tree. Origins, warnings and stale markers are filled
 * along the way.
 */
package de.zentevex.plantfx.namespace;

import de.zentevex.plantfx.env.Problem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Edits to a Sparkplug namespace: copies of edge nodes and devices, and edits of edge nodes, devices and metrics.
 */
public record SparkplugEdits(List<NamespaceEdits.Copy> copies, Map<String, NodeEdit> nodes) {

    /** No edits. */
    public static final SparkplugEdits NONE = new SparkplugEdits(List.of(), Map.of());

    /**
     * Edits to an edge node or a device: a new name, removal and edits of its metrics.
     */
    public record NodeEdit(String name, boolean remove, Map<String, MetricEdit> metrics) {
        /**
         * True when the edit renames nothing, removes nothing and edits no metric; read drops such
         * edits so they never reach apply.
         */
        boolean empty() {
            return name == null && !remove && metrics.isEmpty();
        }
    }

    /**
     * Edits to a metric: a new name, removal, rate, min, max, values and engineering unit. Members edits
     * the members of a template metric the same way. A rate of 0 means BIRTH only. With from, the metric
     * is made as a copy of the named metric of the same edge node or device, and the edits change the copy.
     */
    public record MetricEdit(String from, String name, boolean remove, Double rate, Double min, Double max,
                             List<String> values, String engUnit, Map<String, MetricEdit> members) {

        /**
         * Builds a metric edit that has no member edits, with an empty members map rather than
         * null.
         */
        public MetricEdit(String from, String name, boolean remove, Double rate, Double min, Double max,
                          List<String> values, String engUnit) {
            this(from, name, remove, rate, min, max, values, engUnit, Map.of());
        }
    }

    /** Nothing edited. */
    public boolean empty() {
        // True when there are no copies and no node edits; apply then returns the recorded groups
        // unchanged.
        return copies.isEmpty() && nodes.isEmpty();
    }

    /** The edit key of an edge node or a device. */
    public static String key(String group, String node, String device) {
        // Joins the Sparkplug prefix, group, edge node and, for a device, the device id with "/";
        // for example group "g", node "n" and device "d" give the prefix followed by "/g/n/d".
        return NamespaceEdits.SPARKPLUG + "/" + group + "/" + node + (device == null ? "" : "/" + device);
    }

    /** The edit key of a metric: the edge node or device key and the metric name. */
    public static String metricKey(String group, String node, String device, String metric) {
        // The metric name follows a "#", so metric "Temp" of device d gives the device key
        // followed by "#Temp".
        return key(group, node, device) + "#" + metric;
    }

    /**
     * Reads the Sparkplug part: {@code copies} and {@code nodes} keyed like "group/edge node[/device]".
     * A broken part gives problems and null.
     */
    static SparkplugEdits read(Object value, String path, List<Problem> problems) {
        // A missing Sparkplug part is not an error and means no edits.
        if (value == null) {
            return NONE;
        }
        if (!(value instanceof Map<?, ?> m)) {
            problems.add(new Problem(path, "must be a mapping with copies and nodes"));
            return null;
        }
        // The problem count taken here lets the method tell whether any check below, nested calls
        // included, added a problem.
        int before = problems.size();
        NamespaceEdits.known(m, path, problems, "copies", "nodes");
        List<NamespaceEdits.Copy> copies = new ArrayList<>();
        Object cv = m.get("copies");
        // A present value of the wrong type is a problem; an absent one just leaves the list
        // empty.
        if (cv != null && !(cv instanceof List)) {
            problems.add(new Problem(path + ".copies", "must be a list"));
        } else if (cv instanceof List<?> list) {
            for (int j = 0; j < list.size(); j++) {
                // Each broken copy adds its own problems and is skipped, so later copies are still
                // checked and reported.
                NamespaceEdits.Copy c = copy(list.get(j), path + ".copies[" + j + "]", problems);
                if (c != null) {
                    copies.add(c);
                }
            }
        }
        Map<String, NodeEdit> nodes = new LinkedHashMap<>();
        Object nv = m.get("nodes");
        if (nv != null && !(nv instanceof Map)) {
            problems.add(new Problem(path + ".nodes", "must be a mapping of <group>/<node>[/<device>]"));
        } else if (nv instanceof Map<?, ?> nm) {
            for (Map.Entry<?, ?> e : nm.entrySet()) {
                // Keys are stringified because the parsed mapping may hold non-text keys.
                String key = String.valueOf(e.getKey());
                String p = path + ".nodes." + key;
                // A key that is not two or three valid ids is reported by scope and its value is
                // not read at all.
                if (scope(key, p, problems) == null) {
                    continue;
                }
                NodeEdit n = node(e.getValue(), p, problems);
                if (n != null && !n.empty()) {
                    nodes.put(key, n);
                }
            }
        }
        // Any problem at all, even one inside a single copy or metric, makes the whole part null;
        // otherwise the copies list is made immutable.
        return problems.size() > before ? null : new SparkplugEdits(List.copyOf(copies), nodes);
    }

    /** A sub-tree scope, two or three ids that must be valid. */
    private static String[] scope(String key, String p, List<Problem> problems) {
        // The limit of -1 keeps trailing empty parts, so "g/n/" gives three parts and its empty
        // last id is reported as empty instead of being dropped.
        String[] parts = key.split("/", -1);
        if (parts.length < 2 || parts.length > 3) {
            problems.add(new Problem(p, "must be <group>/<edge node> or <group>/<edge node>/<device>"));
            return null;
        }
        for (String part : parts) {
            String broken = idProblem(part);
            if (broken != null) {
                problems.add(new Problem(p, "has an id that " + broken));
                return null;
            }
        }
        return parts;
    }

    /** Why an id is not valid, or null when it is. */
    static String idProblem(String id) {
        // A null id, such as a non-text entry passed through as null, is reported the same way as
        // an empty one.
        if (id == null || id.isEmpty()) {
            return "is empty";
        }
        // These characters are the topic level separator and the MQTT wildcards, which cannot
        // appear inside one id; the remaining checks are left to Snapshot.topicProblem.
        if (id.contains("/") || id.contains("+") || id.contains("#")) {
            return "contains /, + or #";
        }
        return Snapshot.topicProblem(id);
    }

    /**
     * Reads one copy entry: a source, exactly one of count or to, and for a device copy an
     * optional target edge node in into.
     */
    private static NamespaceEdits.Copy copy(Object v, String p, List<Problem> problems) {
        if (!(v instanceof Map<?, ?> m)) {
            problems.add(new Problem(p, "must be a mapping with from and count or to"));
            return null;
        }
        NamespaceEdits.known(m, p, problems, "from", "count", "to", "into");
        if (!(m.get("from") instanceof String f) || scope(f, p + ".from", problems) == null) {
            // When from is text but not a valid scope, scope has already added a problem, so the
            // extra message is only added for a missing or non-text from.
            if (!(m.get("from") instanceof String)) {
                problems.add(new Problem(p + ".from", "must be <group>/<edge node> or <group>/<edge node>/<device>"));
            }
            return null;
        }
        // a device copy may go to another edge node
        String into = null;
        if (m.get("into") != null) {
            // into is only checked as a scope when it is text and the source is a device; in any
            // other case t stays null.
            String[] t = m.get("into") instanceof String i && f.split("/").length == 3
                    ? scope(i, p + ".into", problems) : null;
            if (t == null || t.length != 2) {
                // Messages are added unless scope already reported a broken into: into gave three
                // ids, into is not text, or the source is an edge node, where the message says
                // only devices move.
                if (t != null || !(m.get("into") instanceof String) || f.split("/").length != 3) {
                    problems.add(new Problem(p + ".into", f.split("/").length != 3
                            ? "only a device copy goes to another edge node" : "must be <group>/<edge node>"));
                }
                return null;
            }
            into = (String) m.get("into");
        }
        // whether the copies sit beside their source
        boolean beside = into == null || f.startsWith(into + "/");
        // Comparing the two null checks finds both "both present" and "both absent", since either
        // makes them equal.
        if ((m.get("count") == null) == (m.get("to") == null)) {
            problems.add(new Problem(p, "needs either count or to"));
            return null;
        }
        if (m.get("count") != null) {
            // The number must be whole and within 1 to MAX_COPIES, so 2.5 and 0 both fail; a whole
            // double such as 3.0 is accepted as 3.
            Integer count = m.get("count") instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())
                    && n.doubleValue() >= 1 && n.doubleValue() <= NamespaceEdits.MAX_COPIES ? n.intValue() : null;
            if (count == null) {
                problems.add(new Problem(p + ".count", "must be a whole number from 1 to 10000"));
                return null;
            }
            return new NamespaceEdits.Copy(f, count, null, into);
        }
        if (!(m.get("to") instanceof List<?> list) || list.isEmpty() || list.size() > NamespaceEdits.MAX_COPIES) {
            problems.add(new Problem(p + ".to", "must be a list of 1 to 10000 ids"));
            return null;
        }
        // The last id of the source, such as "d" for "g/n/d"; a copy beside its source cannot
        // reuse it.
        String own = f.substring(f.lastIndexOf('/') + 1);
        List<String> to = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            String tp = p + ".to[" + i + "]";
            String id = list.get(i) instanceof String s ? s : null;
            String broken = idProblem(id);
            if (broken != null) {
                // The message tells where the listed id will live: the group for an edge node
                // copy, otherwise the source's edge node or the into edge node.
                problems.add(new Problem(tp, "must be an id (the copy goes to "
                        + (f.split("/").length == 2 ? "its group" : into == null ? "its edge node" : into)
                        + "): it " + broken));
                return null;
            }
            // An id equal to the source's own id is only rejected when the copies sit beside the
            // source; a second listing of any id is always rejected, and the first fault ends the
            // entry.
            if ((beside && id.equals(own)) || !seen.add(id)) {
                problems.add(new Problem(tp, id.equals(own) ? "is the id copied" : "is listed twice"));
                return null;
            }
            to.add(id);
        }
        return new NamespaceEdits.Copy(f, null, List.copyOf(to), into);
    }

    /**
     * Reads one node edit: an optional new id, a remove flag and per-metric edits; any problem
     * among them makes the result null.
     */
    private static NodeEdit node(Object v, String p, List<Problem> problems) {
        if (!(v instanceof Map<?, ?> m)) {
            problems.add(new Problem(p, "must be a mapping"));
            return null;
        }
        int before = problems.size();
        NamespaceEdits.known(m, p, problems, "name", "remove", "metrics");
        String name = null;
        if (m.get("name") != null) {
            // A non-text name becomes null here so that idProblem reports it as empty.
            name = m.get("name") instanceof String s ? s : null;
            String broken = idProblem(name);
            if (broken != null) {
                problems.add(new Problem(p + ".name", "must be an id: it " + broken));
            }
        }
        boolean remove = NamespaceEdits.bool(m, "remove", p, problems, false);
        Map<String, MetricEdit> metrics = new LinkedHashMap<>();
        if (m.get("metrics") != null) {
            if (!(m.get("metrics") instanceof Map<?, ?> mm)) {
                problems.add(new Problem(p + ".metrics", "must be a mapping of metric names"));
            } else {
                for (Map.Entry<?, ?> e : mm.entrySet()) {
                    String metric = String.valueOf(e.getKey());
                    // The metric value is read before the empty-name check so its own problems are
                    // reported even under an empty key.
                    MetricEdit me = metric(e.getValue(), p + ".metrics." + metric, problems);
                    if (metric.isEmpty()) {
                        problems.add(new Problem(p + ".metrics", "has an empty metric name"));
                    } else if (me != null) {
                        metrics.put(metric, me);
                    }
                }
            }
        }
        return problems.size() > before ? null : new NodeEdit(name, remove, metrics);
    }

    /**
     * Reads one metric edit or template member edit, checking every field and collecting all
     * problems before deciding on the result.
     */
    private static MetricEdit metric(Object v, String p, List<Problem> problems) {
        if (!(v instanceof Map<?, ?> m)) {
            problems.add(new Problem(p, "must be a mapping"));
            return null;
        }
        int before = problems.size();
        NamespaceEdits.known(m, p, problems, "from", "name", "remove", "rate", "min", "max", "values",
                "engUnit", "members");
        String from = text(m, "from", p, problems);
        String name = text(m, "name", p, problems);
        boolean remove = NamespaceEdits.bool(m, "remove", p, problems, false);
        Double rate = NamespaceEdits.number(m, "rate", p, problems);
        // Rate 0 is allowed and stands for BIRTH only; changed later turns it into a null rate.
        if (rate != null && (rate < 0 || rate > NamespaceEdits.MAX_RATE)) {
            problems.add(new Problem(p + ".rate", "must be 0 (BIRTH only) to 10000 messages per second"));
        }
        Double min = NamespaceEdits.number(m, "min", p, problems);
        Double max = NamespaceEdits.number(m, "max", p, problems);
        // Only a pair of bounds given in the same edit can be compared; a single bound is not
        // checked against the recorded stats.
        if (min != null && max != null && min > max) {
            problems.add(new Problem(p + ".min", "is above max"));
        }
        List<String> values = null;
        if (m.get("values") != null) {
            if (!(m.get("values") instanceof List<?> list) || list.isEmpty() || list.size() > 1000) {
                problems.add(new Problem(p + ".values", "must be a list of 1 to 1000 texts"));
            } else {
                // Values are made distinct in first-seen order, so ["a", "b", "a"] becomes ["a",
                // "b"]; numbers and booleans are kept as their text, so 1 becomes "1".
                Set<String> distinct = new LinkedHashSet<>();
                for (Object o : list) {
                    if (o == null || o instanceof Map || o instanceof List) {
                        problems.add(new Problem(p + ".values", "must be texts"));
                        // After the first bad entry the list is not read further; the problem
                        // already forces the method to return null.
                        break;
                    }
                    distinct.add(String.valueOf(o));
                }
                values = List.copyOf(distinct);
            }
        }
        Object unit = m.get("engUnit");
        // Any scalar engineering unit is accepted and later turned into text, so 5 becomes "5".
        if (unit instanceof Map || unit instanceof List) {
            problems.add(new Problem(p + ".engUnit", "must be a text"));
        }
        Map<String, MetricEdit> members = new LinkedHashMap<>();
        if (m.get("members") != null) {
            if (!(m.get("members") instanceof Map<?, ?> mm)) {
                problems.add(new Problem(p + ".members", "must be a mapping of member names"));
            } else {
                for (Map.Entry<?, ?> e : mm.entrySet()) {
                    String member = String.valueOf(e.getKey());
                    String mp = p + ".members." + member;
                    // Members are read with this same method, so a member may itself carry member
                    // edits.
                    MetricEdit me = metric(e.getValue(), mp, problems);
                    if (member.isEmpty()) {
                        problems.add(new Problem(p + ".members", "has an empty member name"));
                    } else if (me != null && (me.from() != null || me.name() != null || me.remove())) {
                        problems.add(new Problem(mp, "a template member keeps its name and place: "
                                + "only rate, min, max, values and engUnit change"));
                    } else if (me != null) {
                        members.put(member, me);
                    }
                }
            }
        }
        // A null engUnit means the unit is left as it is.
        return problems.size() > before ? null
                : new MetricEdit(from, name, remove, rate, min, max, values,
                unit == null ? null : String.valueOf(unit), Map.copyOf(members));
    }

    /**
     * Reads an optional metric name field; an empty or non-text value is a problem and gives null.
     */
    private static String text(Map<?, ?> m, String key, String p, List<Problem> problems) {
        Object v = m.get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof String s && !s.isEmpty()) {
            return s;
        }
        problems.add(new Problem(p + "." + key, "must be a metric name"));
        return null;
    }

    /** A metric while it is worked on. */
    private static final class WorkMetric {
        Snapshot.Metric metric;
        String name;
        NamespaceEdits.Origin origin;
        /** The metric key before renames. */
        String key;
        String newName;

        WorkMetric(Snapshot.Metric metric, String name, NamespaceEdits.Origin origin) {
            this.metric = metric;
            this.name = name;
            this.origin = origin;
        }

        /**
         * The copy shares the metric record and name but takes a new origin and has no key yet.
         */
        WorkMetric copy(NamespaceEdits.Origin o) {
            return new WorkMetric(metric, name, o);
        }
    }

    /** An edge node or a device while it is worked on. */
    private static final class WorkNode {
        String id;
        Snapshot.Node node;
        Snapshot.Device device;
        /** Template definitions of an edge node, extended when copies bring metrics across. */
        List<Snapshot.TemplateDef> templates;
        /**
         * The metric list is edited in place by copies, metric edits and removals, and its order
         * is the order of the rebuilt snapshot.
         */
        final List<WorkMetric> metrics = new ArrayList<>();
        final LinkedHashMap<String, WorkNode> devices = new LinkedHashMap<>();
        NamespaceEdits.Origin origin;
        /** The edit key before renames. */
        String key;
        /** The id after a rename, until the siblings are rekeyed. */
        String newId;
        /**
         * A removed node stays in its map and is only skipped when the output and the origins are
         * built.
         */
        boolean removed;

        /**
         * Devices are not copied here; an edge node copy gets copies of the source's devices from
         * the caller.
         */
        WorkNode copy(String newId, NamespaceEdits.Origin o,
                      Function<WorkMetric, NamespaceEdits.Origin> metricOrigin) {
            WorkNode c = new WorkNode();
            c.id = newId;
            c.node = node;
            c.device = device;
            // The list is copied so templates added to one node's list do not show up in the
            // other's.
            c.templates = templates == null ? null : new ArrayList<>(templates);
            c.origin = o;
            metrics.forEach(m -> c.metrics.add(m.copy(metricOrigin.apply(m))));
            return c;
        }
    }

    /**
     * Applies the edits to the recorded groups: copies first, then the node, device and metric edits.
     * Fills origins, problems, warnings and stale markers, and returns the edited groups, or the recorded
     * ones when nothing is edited.
     */
    static List<Snapshot.Group> apply(List<Snapshot.Group> recorded, SparkplugEdits edits,
                                      String path, Map<String, NamespaceEdits.Origin> origins,
                                      List<Problem> problems, List<Problem> warnings, List<String> stale) {
        // The work tree keeps group, edge node and device order through linked maps keyed by id.
        LinkedHashMap<String, LinkedHashMap<String, WorkNode>> groups = new LinkedHashMap<>();
        // The ids present before any copy, so a copy target that is already recorded can be
        // skipped instead of reported as a clash.
        Map<String, Set<String>> recordedNodes = new LinkedHashMap<>();
        Map<String, Set<String>> recordedDevices = new LinkedHashMap<>();
        for (Snapshot.Group g : recorded) {
            LinkedHashMap<String, WorkNode> nodes = new LinkedHashMap<>();
            for (Snapshot.Node n : g.edgeNodes()) {
                WorkNode node = new WorkNode();
                node.id = n.id();
                node.node = n;
                // An edge node always gets a non-null, mutable template list here so copies can
                // add definitions to it.
                node.templates = new ArrayList<>(n.templates() == null ? List.of() : n.templates());
                node.origin = NamespaceEdits.Origin.RECORDED;
                metrics(n.metrics(), node.metrics);
                for (Snapshot.Device d : n.devices()) {
                    WorkNode dev = new WorkNode();
                    dev.id = d.id();
                    dev.device = d;
                    dev.origin = NamespaceEdits.Origin.RECORDED;
                    metrics(d.metrics(), dev.metrics);
                    node.devices.put(d.id(), dev);
                }
                nodes.put(n.id(), node);
                recordedDevices.put(g.id() + "/" + n.id(), Set.copyOf(node.devices.keySet()));
            }
            groups.put(g.id(), nodes);
            recordedNodes.put(g.id(), Set.copyOf(nodes.keySet()));
        }
        if (edits == null || edits.empty()) {
            // Origins are still written when nothing is edited, each marked as recorded.
            emit(recorded, groups, origins);
            return recorded;
        }
        // The total metric count over all edge nodes and their devices, kept up to date by each
        // copy so the million-metric limit covers the whole result.
        long metrics = groups.values().stream().flatMap(m -> m.values().stream()).mapToLong(SparkplugEdits::count).sum();
        // Copies run in their listed order, so a later copy can take an earlier copy as its source
        // or its target edge node.
        for (int j = 0; j < edits.copies().size(); j++) {
            metrics = copy(edits.copies().get(j), path + ".copies[" + j + "]", "sparkplug.copies[" + j + "]",
                    groups, recordedNodes, recordedDevices, metrics, problems, warnings, stale);
        }
        entries(edits, path, groups, metrics, problems, warnings, stale);
        List<Snapshot.Group> out = new ArrayList<>();
        // Output follows the recorded group order; copies only add nodes to groups that already
        // exist, so no group is new.
        for (Snapshot.Group g : recorded) {
            List<Snapshot.Node> nodes = new ArrayList<>();
            for (WorkNode n : groups.get(g.id()).values()) {
                if (n.removed) {
                    continue;
                }
                List<Snapshot.Device> devices = new ArrayList<>();
                for (WorkNode d : n.devices.values()) {
                    if (!d.removed) {
                        devices.add(new Snapshot.Device(d.id, d.device.truncated(), d.device.rate(), list(d.metrics)));
                    }
                }
                // A copied edge node keeps the source's dialect, truncation flag and rate because
                // it shares the source's node record.
                nodes.add(new Snapshot.Node(n.id, n.node.dialect(), n.node.truncated(), n.node.rate(),
                        list(n.metrics),
                        n.node.templates() == null && n.templates.isEmpty() ? n.node.templates()
                                : List.copyOf(n.templates), List.copyOf(devices)));
            }
            out.add(new Snapshot.Group(g.id(), g.hosts(), List.copyOf(nodes)));
        }
        emit(recorded, groups, origins);
        return List.copyOf(out);
    }

    /**
     * Wraps each recorded metric with its name, derived from the metric and its index in the list.
     */
    private static void metrics(List<Snapshot.Metric> in, List<WorkMetric> out) {
        for (int i = 0; i < in.size(); i++) {
            out.add(new WorkMetric(in.get(i), NamespaceSparkplug.name(in.get(i), i), NamespaceEdits.Origin.RECORDED));
        }
    }

    private static List<Snapshot.Metric> list(List<WorkMetric> metrics) {
        return metrics.stream().map(m -> m.metric).toList();
    }

    /**
     * Counts the node's own metrics plus, recursively, those of its devices; members inside a
     * metric are not counted.
     */
    private static long count(WorkNode n) {
        return n.metrics.size() + n.devices.values().stream().mapToLong(SparkplugEdits::count).sum();
    }

    /**
     * Writes one origin per live edge node, device and metric, keyed by its final key.
     */
    private static void emit(List<Snapshot.Group> recorded, Map<String, LinkedHashMap<String, WorkNode>> groups,
                             Map<String, NamespaceEdits.Origin> origins) {
        for (Snapshot.Group g : recorded) {
            for (WorkNode n : groups.get(g.id()).values()) {
                if (n.removed) {
                    continue;
                }
                put(origins, g.id(), n, null);
                for (WorkNode d : n.devices.values()) {
                    if (!d.removed) {
                        put(origins, g.id(), d, n.id);
                    }
                }
            }
        }
    }

    private static void put(Map<String, NamespaceEdits.Origin> origins, String group, WorkNode n, String node) {
        // A device key uses its edge node's current id, so renaming an edge node also moves the
        // keys of its devices.
        String own = node == null ? key(group, n.id, null) : key(group, node, n.id);
        NamespaceEdits.Origin o = n.origin;
        // key is only set when node edits ran, and differs from the final key only after a rename;
        // then the origin records the old key.
        if (n.key != null && !n.key.equals(own)) {
            o = o.renamedFrom(n.key);
        }
        origins.put(own, o);
        for (WorkMetric m : n.metrics) {
            String mk = own + "#" + m.name;
            NamespaceEdits.Origin mo = m.origin;
            if (m.key != null && !m.key.equals(mk)) {
                mo = mo.renamedFrom(m.key);
            }
            origins.put(mk, mo);
        }
    }

    /** Copies one edge node or one device; returns the new metric count. */
    private static long copy(NamespaceEdits.Copy c, String p, String marker,
                             LinkedHashMap<String, LinkedHashMap<String, WorkNode>> groups,
                             Map<String, Set<String>> recordedNodes,
                             Map<String, Set<String>> recordedDevices,
                             long metrics, List<Problem> problems, List<Problem> warnings, List<String> stale) {
        // the source: edge node or device
        String[] s = c.from().split("/");
        LinkedHashMap<String, WorkNode> nodes = groups.get(s[0]);
        WorkNode node = nodes == null ? null : nodes.get(s[1]);
        WorkNode source = node == null ? null : s.length == 2 ? node : node.devices.get(s[2]);
        if (source == null) {
            // A source that is not in the snapshot is not a problem: the copy is left out with a
            // warning and its edit is marked stale.
            warnings.add(new Problem(p + ".from", c.from() + " names no "
                    + (s.length == 2 ? "edge node" : "device") + " of the snapshot (left out)"));
            stale.add(marker);
            return metrics;
        }
        // where the copies go
        WorkNode target = node;
        String at = s[0] + "/" + s[1];
        if (c.into() != null) {
            String[] t = c.into().split("/");
            // into was checked to be exactly two ids when read.
            target = groups.containsKey(t[0]) ? groups.get(t[0]).get(t[1]) : null;
            if (target == null) {
                warnings.add(new Problem(p + ".into", c.into() + " names no edge node of the snapshot (left out)"));
                stale.add(marker);
                return metrics;
            }
            at = c.into();
        }
        // An edge node copy goes among the group's edge nodes; a device copy goes among the
        // devices of the target edge node.
        LinkedHashMap<String, WorkNode> siblings = s.length == 2 ? nodes : target.devices;
        // Target edge nodes that did not exist when recorded have no recorded devices, hence the
        // empty default.
        Set<String> recordedIds = s.length == 2 ? recordedNodes.get(s[0]) : recordedDevices.getOrDefault(at, Set.of());
        // With count, numbered supplies the new ids from the source id, the count and the ids
        // already used by the siblings.
        List<String> targets = c.to() != null ? c.to()
                : NamespaceEdits.numbered(source.id, c.count(), siblings.keySet()).stream().toList();
        long each = count(source);
        // The limit is checked once for the whole entry before any copy is made, with skipped ids
        // counted too; for example a source of 10 metrics plus two devices of 5 each counts 20, so
        // three copies add 60.
        if (metrics + each * targets.size() > 1000000L) {
            problems.add(new Problem(p, "would make more than 1000000 metrics"));
            return metrics;
        }
        // an id that is recorded already is not copied again
        int skipped = 0;
        for (String id : targets) {
            // An id that the snapshot records already is skipped and only counted for a warning.
            if (recordedIds.contains(id)) {
                skipped++;
                continue;
            }
            // An id taken by an earlier copy is a problem and ends this entry; copies already made
            // by it stay in place.
            if (siblings.containsKey(id)) {
                problems.add(new Problem(p, "makes "
                        + (s.length == 2 ? s[0] + "/" + id : at + "/" + id) + " again"));
                return metrics;
            }
            // Each copied metric's origin names its source metric, so origins can point at
            // "from#metric".
            WorkNode made = source.copy(id, new NamespaceEdits.Origin("copied", c.from(), false, null),
                    orig -> new NamespaceEdits.Origin("copied", c.from() + "#" + orig.name, false, null));
            if (s.length == 2) {
                // Devices of a copied edge node keep their ids and each get an origin naming its
                // source device.
                for (WorkNode d : source.devices.values()) {
                    String from = s[0] + "/" + source.id + "/" + d.id;
                    made.devices.put(d.id, d.copy(d.id,
                            new NamespaceEdits.Origin("copied", from, false, null),
                            orig -> new NamespaceEdits.Origin("copied", from + "#" + orig.name, false, null)));
                }
            } else {
                // highestAlias is taken again for every new device after the previous copy has
                // joined target.devices, so a second copy's aliases start above the first's;
                // within one copy the counter is shared, so a highest alias of 40 gives 41, 42 and
                // so on.
                long[] next = {highestAlias(target)};
                for (int i = 0; i < made.metrics.size(); i++) {
                    WorkMetric m = made.metrics.get(i);
                    m.metric = realiased(m.metric, next);
                    // The name is derived again from the realiased record and its position in the
                    // list.
                    m.name = NamespaceSparkplug.name(m.metric, i);
                    // on Ignition a template metric named after the copied device takes the new device id
                    if (target.node.ignition() && m.metric.template() != null && m.name.equals(source.id)) {
                        m.metric = new Snapshot.Metric(id, m.metric.alias(), m.metric.datatype(),
                                m.metric.properties(), m.metric.rate(), m.metric.stats(),
                                m.metric.inBirth(), m.metric.template(), m.metric.metrics());
                        m.name = id;
                    }
                }
            }
            // Only a device copied into a different edge node needs the source edge node's
            // template definitions.
            if (target != node) {
                // the target edge node needs the template definitions the copied metrics use
                adoptTemplates(made.metrics, node, target);
            }
            siblings.put(id, made);
            // The count grows only for copies actually made, not for skipped ids.
            metrics += each;
        }
        if (skipped > 0) {
            // For example one skipped id gives "1 recorded now, its copy is skipped" and three
            // give "3 ids are recorded now, their copies are skipped".
            warnings.add(new Problem(p, skipped + (skipped == 1 ? "" : " ids are")
                    + " recorded now, " + (skipped == 1 ? "its copy is" : "their copies are") + " skipped"));
        }
        return metrics;
    }

    /** Adds to the target the template definitions of the source that the metrics use, nested ones too. */
    private static void adoptTemplates(List<WorkMetric> metrics, WorkNode source, WorkNode target) {
        // Works through the template names as a queue: names used by the metrics first, then names
        // used by definitions as they are adopted.
        ArrayDeque<String> wanted = new ArrayDeque<>();
        metrics.forEach(m -> templatesOf(m.metric, wanted));
        Set<String> seen = new HashSet<>();
        while (!wanted.isEmpty()) {
            String name = wanted.pop();
            // A name already handled, or already defined on the target, is not added again, which
            // also ends loops between definitions.
            if (!seen.add(name) || target.templates.stream().anyMatch(t -> name.equals(t.name()))) {
                continue;
            }
            // A name that the source does not define is passed over without any message.
            for (Snapshot.TemplateDef d : source.templates) {
                if (name.equals(d.name())) {
                    target.templates.add(d);
                    d.metrics().forEach(k -> templatesOf(k, wanted));
                    break;
                }
            }
        }
    }

    /**
     * Collects the template names used by a metric and all its nested members, depth first.
     */
    private static void templatesOf(Snapshot.Metric m, Deque<String> out) {
        if (m.template() != null) {
            out.add(m.template());
        }
        for (Snapshot.Metric k : m.metrics() == null ? List.<Snapshot.Metric>of() : m.metrics()) {
            templatesOf(k, out);
        }
    }

    /** The highest alias in an edge node and its devices. */
    private static long highestAlias(WorkNode node) {
        // Aliases start from 0, so a node without aliases lets new aliases start at 1.
        long max = 0;
        for (WorkMetric m : node.metrics) {
            max = Math.max(max, highest(m.metric));
        }
        for (WorkNode d : node.devices.values()) {
            for (WorkMetric m : d.metrics) {
                max = Math.max(max, highest(m.metric));
            }
        }
        return max;
    }

    private static long highest(Snapshot.Metric m) {
        // A metric without an alias counts as 0, and the search goes through all nested members.
        long max = m.alias() == null ? 0 : m.alias();
        for (Snapshot.Metric k : m.metrics() == null ? List.<Snapshot.Metric>of() : m.metrics()) {
            max = Math.max(max, highest(k));
        }
        return max;
    }

    /** Gives a metric and its members new aliases counted up from next. */
    private static Snapshot.Metric realiased(Snapshot.Metric m, long[] next) {
        // Only metrics that had an alias get a new one, and those without do not use up a number;
        // a parent takes its number before its members, in depth-first order.
        Long alias = m.alias() == null ? null : ++next[0];
        List<Snapshot.Metric> members = m.metrics() == null ? null
                : m.metrics().stream().map(k -> realiased(k, next)).toList();
        return new Snapshot.Metric(m.name(), alias, m.datatype(), m.properties(), m.rate(),
                m.stats(), m.inBirth(), m.template(), members);
    }

    /** Applies the edits of edge nodes, devices and their metrics. */
    private static void entries(SparkplugEdits edits, String path,
                                LinkedHashMap<String, LinkedHashMap<String, WorkNode>> groups,
                                long metrics, List<Problem> problems, List<Problem> warnings, List<String> stale) {
        long[] total = {metrics};
        // Every node and metric records its key before any rename, for the origins written later
        // by put.
        groups.forEach((g, groupNodes) -> groupNodes.values().forEach(node -> {
            keyed(node, key(g, node.id, null));
            node.devices.values().forEach(d -> keyed(d, key(g, node.id, d.id)));
        }));
        // the edited edge nodes and devices
        Map<String, WorkNode> named = new LinkedHashMap<>();
        Map<String, WorkNode> nodeOf = new LinkedHashMap<>();
        // Keys were checked by read to be two or three ids; keys not found in the tree are left
        // out with a warning and marked stale.
        for (var e : edits.nodes().entrySet()) {
            String[] s = e.getKey().split("/");
            LinkedHashMap<String, WorkNode> nodes = groups.get(s[0]);
            WorkNode node = nodes == null ? null : nodes.get(s[1]);
            WorkNode target = node == null ? null : s.length == 2 ? node : node.devices.get(s[2]);
            if (target == null) {
                warnings.add(new Problem(path + ".nodes." + e.getKey(),
                        "names no " + (s.length == 2 ? "edge node" : "device") + " of the snapshot (left out)"));
                stale.add("sparkplug.nodes." + e.getKey());
                continue;
            }
            named.put(e.getKey(), target);
            nodeOf.put(e.getKey(), node);
        }
        // new metrics and value edits first, removals and renames after
        Map<WorkMetric, MetricEdit> metricEdits = new LinkedHashMap<>();
        for (var e : named.entrySet()) {
            WorkNode target = e.getValue();
            String p = path + ".nodes." + e.getKey() + ".metrics.";
            for (var me : edits.nodes().get(e.getKey()).metrics().entrySet()) {
                String name = me.getKey();
                MetricEdit edit = me.getValue();
                WorkMetric m = find(target, name);
                if (edit.from() != null) {
                    // a new metric copied from another metric of the same edge node or device
                    if (m != null) {
                        warnings.add(new Problem(p + name, "is recorded now, the new metric is left out"));
                        continue;
                    }
                    WorkMetric source = find(target, edit.from());
                    if (source == null) {
                        warnings.add(new Problem(p + name + ".from", edit.from()
                                + " names no metric of " + e.getKey() + " (left out)"));
                        stale.add("sparkplug.nodes." + e.getKey() + ".metrics." + name);
                        continue;
                    }
                    // Only the new metric and its direct members are added to the total metric
                    // count.
                    long size = 1 + (source.metric.metrics() == null ? 0 : source.metric.metrics().size());
                    if (total[0] + size > 1000000L) {
                        problems.add(new Problem(p + name, "would make more than 1000000 metrics"));
                        continue;
                    }
                    total[0] += size;
                    // the copy takes aliases above the highest of the edge node
                    long[] next = {highestAlias(nodeOf.get(e.getKey()))};
                    Snapshot.Metric s = source.metric;
                    Snapshot.Metric made = new Snapshot.Metric(name, s.alias() == null ? null : ++next[0],
                            s.datatype(), s.properties(), s.rate(), s.stats(), s.inBirth(), s.template(),
                            s.metrics() == null ? null : s.metrics().stream().map(k -> realiased(k, next)).toList());
                    m = new WorkMetric(made, name, new NamespaceEdits.Origin("copied",
                            e.getKey() + "#" + edit.from(), false, null));
                    // The key is set to its own current key so that only a later rename records a
                    // renamedFrom origin.
                    m.key = target.key + "#" + name;
                    target.metrics.add(m);
                } else if (m == null) {
                    warnings.add(new Problem(p + name, "names no metric of " + e.getKey() + " (left out)"));
                    stale.add("sparkplug.nodes." + e.getKey() + ".metrics." + name);
                    continue;
                }
                // Member names that the metric does not have are only warned about; changed passes
                // such edits over.
                if (!edit.members().isEmpty()) {
                    List<Snapshot.Metric> ms = m.metric.metrics() == null ? List.of() : m.metric.metrics();
                    Set<String> known = new HashSet<>();
                    for (int j = 0; j < ms.size(); j++) {
                        known.add(NamespaceSparkplug.name(ms.get(j), j));
                    }
                    for (String member : edit.members().keySet()) {
                        if (!known.contains(member)) {
                            warnings.add(new Problem(p + name + ".members." + member,
                                    "names no member of " + name + " (left out)"));
                            stale.add("sparkplug.nodes." + e.getKey() + ".metrics." + name + ".members." + member);
                        }
                    }
                }
                Snapshot.Metric changed = changed(m.metric, edit);
                // A renamed, removed or value-changed recorded metric is marked as edited; a
                // metric just copied keeps its copied origin.
                if (!changed.equals(m.metric) || edit.remove() || edit.name() != null) {
                    m.metric = changed;
                    if (edit.from() == null) {
                        m.origin = m.origin.edit();
                    }
                }
                metricEdits.put(m, edit);
            }
        }
        // removals come after all edits
        metricEdits.forEach((em, ed) -> {
            if (ed.remove()) {
                // Each removed metric is taken out of the metric list of every edited node; only
                // the one that holds it changes.
                named.values().forEach(node -> node.metrics.remove(em));
            }
        });
        named.forEach((key, node) -> {
            if (edits.nodes().get(key).remove()) {
                node.removed = true;
            }
        });
        // metric renames; a name that comes twice is a problem
        for (var e : named.entrySet()) {
            WorkNode target = e.getValue();
            Set<String> names = new HashSet<>();
            for (WorkMetric m : target.metrics) {
                MetricEdit edit = metricEdits.get(m);
                String to = edit == null || edit.name() == null ? m.name : edit.name();
                // On a clash the metric reached later in list order keeps its name and the problem
                // is put on its path.
                if (!names.add(to)) {
                    problems.add(new Problem(path + ".nodes." + e.getKey() + ".metrics." + m.name + ".name",
                            "renaming makes the metric " + to + " twice"));
                    continue;
                }
                if (!to.equals(m.name)) {
                    m.metric = new Snapshot.Metric(to, m.metric.alias(), m.metric.datatype(),
                            m.metric.properties(), m.metric.rate(), m.metric.stats(), m.metric.inBirth(),
                            m.metric.template(), m.metric.metrics());
                    m.name = to;
                }
            }
        }
        // edge node and device renames; an id that comes twice undoes the renames among those siblings
        Map<Map<String, WorkNode>, String> renamedIn = new IdentityHashMap<>();
        for (var e : named.entrySet()) {
            NodeEdit edit = edits.nodes().get(e.getKey());
            WorkNode target = e.getValue();
            // A node is marked edited when it is renamed or has metric edits, but not when it is
            // removed.
            if (!target.removed && ((edit.name() != null && !edit.name().equals(target.id)) || !edit.metrics().isEmpty())) {
                target.origin = target.origin.edit();
            }
            if (edit.name() != null && !edit.name().equals(target.id) && !target.removed) {
                String[] s = e.getKey().split("/");
                target.newId = edit.name();
                // Rename paths are kept per sibling map by identity; when several renames share a
                // map the last one's path is used for a clash.
                renamedIn.put(s.length == 2 ? groups.get(s[0]) : nodeOf.get(e.getKey()).devices,
                        path + ".nodes." + e.getKey() + ".name");
            }
        }
        // Ids of removed siblings are ignored, so a node may take the id of a removed sibling.
        renamedIn.forEach((siblings, where) -> {
            Set<String> ids = new HashSet<>();
            for (WorkNode n : siblings.values()) {
                String id = n.newId != null ? n.newId : n.id;
                if (!n.removed && !ids.add(id)) {
                    problems.add(new Problem(where, "renaming makes the id " + id + " twice"));
                    // One clash undoes every staged rename in that sibling map, not only the
                    // clashing one.
                    siblings.values().forEach(sibling -> sibling.newId = null);
                    return;
                }
            }
        });
        // Edge nodes are rekeyed before devices; device keys in the origins use the edge node's
        // new id either way.
        groups.values().forEach(SparkplugEdits::rekey);
        for (LinkedHashMap<String, WorkNode> nodes : groups.values()) {
            for (WorkNode n : nodes.values()) {
                rekey(n.devices);
            }
        }
    }

    /** Keys a node and its metrics by their current edit keys. */
    private static void keyed(WorkNode n, String key) {
        n.key = key;
        n.metrics.forEach(m -> m.key = key + "#" + m.name);
    }

    /** Puts renamed edge nodes or devices under their new ids, removed ones under a key of their own. */
    private static void rekey(Map<String, WorkNode> map) {
        if (map.values().stream().noneMatch(n -> n.newId != null)) {
            return;
        }
        List<WorkNode> all = new ArrayList<>(map.values());
        map.clear();
        for (WorkNode n : all) {
            if (n.newId != null) {
                n.id = n.newId;
                n.newId = null;
            }
            // A removed node gets a key unique to the object, so a sibling renamed to its old id,
            // such as b renamed to a after a is removed, does not replace it.
            map.put(n.removed ? "" + System.identityHashCode(n) : n.id, n);
        }
    }

    /**
     * The first metric with the given current name, or null.
     */
    private static WorkMetric find(WorkNode n, String name) {
        for (WorkMetric m : n.metrics) {
            if (m.name.equals(name)) {
                return m;
            }
        }
        return null;
    }


    /** The metric with the given value edits, stats and engineering unit applied. */
    private static Snapshot.Metric changed(Snapshot.Metric m, MetricEdit e) {
        // A null rate keeps the recorded one, 0 becomes null for BIRTH only, and any other value
        // replaces it.
        Double rate = e.rate() == null ? m.rate() : e.rate() == 0 ? null : e.rate();
        Snapshot.Stats stats = m.stats();
        if (e.min() != null || e.max() != null || e.values() != null) {
            // Stats are merged field by field: with recorded min 0 and max 10, an edit of max 20
            // alone gives min 0 and max 20.
            Snapshot.Stats old = stats == null ? new Snapshot.Stats(null, null, null) : stats;
            stats = new Snapshot.Stats(e.min() != null ? e.min() : old.min(),
                    e.max() != null ? e.max() : old.max(), e.values() != null ? e.values() : old.values());
        }
        Map<String, Object> properties = m.properties();
        if (e.engUnit() != null) {
            // The properties are copied before the unit is set, so the recorded map is not
            // changed.
            properties = new LinkedHashMap<>(properties == null ? Map.of() : properties);
            properties.put("engUnit", e.engUnit());
        }
        // members get their own edits; a member rate of 0 stays 0
        List<Snapshot.Metric> members = m.metrics();
        if (!e.members().isEmpty() && members != null) {
            List<Snapshot.Metric> out = new ArrayList<>();
            for (int j = 0; j < members.size(); j++) {
                // Each member's edit is looked up by the member's derived name and position in the
                // list.
                MetricEdit me = e.members().get(NamespaceSparkplug.name(members.get(j), j));
                Snapshot.Metric k = me == null ? members.get(j) : changed(members.get(j), me);
                // A member rate of 0 is set back to 0.0 after the recursive call, which has turned
                // it into null.
                if (me != null && me.rate() != null && me.rate() == 0) {
                    k = new Snapshot.Metric(k.name(), k.alias(), k.datatype(), k.properties(), 0.0,
                            k.stats(), k.inBirth(), k.template(), k.metrics());
                }
                out.add(k);
            }
            members = List.copyOf(out);
        }
        return new Snapshot.Metric(m.name(), m.alias(), m.datatype(), properties, rate, stats,
                m.inBirth(), m.template(), members);
    }

}
