/*
 * Walks a snapshot's Sparkplug groups and edge nodes and emits one tag per metric, either into a
 * site's tag list or, through check, into a discarded list while warnings are collected. Each node
 * becomes a line in the area "spBv1.0/<group>". A node's own metrics get no machine, while each
 * device becomes a Machine seeded from the site name and device path. Templates expand into member
 * tags, metrics the node generates itself are skipped, and duplicate names are dropped. nodeSpecs
 * later reads the built tags back, groups them by line and machine, and finds each node again in
 * the snapshot to describe it for the mapping file.
 */
package de.zentevex.plantfx.namespace;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.Profile;
import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.Line;
import de.zentevex.plantfx.plant.Machine;
import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.plant.PlantGenerator;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.sparkplug.SparkplugMapping;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Sparkplug B side of a `namespace` site: the documented spBv1.0 nodes, their metrics and
 * their devices, replayed.
 */
public final class NamespaceSparkplug {

    /** Metrics the edge node generates itself, so documented copies are not replayed; an Ignition node generates more. */
    private static final Set<String> GENERATED = Set.of("bdSeq", "Node Control/Rebirth");
    /**
     * Every plain entry appears here too, so each node checks only one of the two sets.
     */
    private static final Set<String> GENERATED_IGNITION =
            Set.of("bdSeq", "Node Control/Rebirth", "Node Control/Next Server",
                    "Node Info/Transmission Version", "Device Control/Rebirth");

    private NamespaceSparkplug() {}

    /** The area of a Sparkplug group: the spBv1.0 root with the group as one level. */
    public static String area(String group) {
        // Example: group "G1" gives "spBv1.0/G1"; nodeSpecs strips and node() compares this exact
        // form, so they must stay in step.
        return "spBv1.0/" + group;
    }

    /** Appends the Sparkplug tags of the site's documented nodes and devices. */
    static void tags(Environment.Site site, List<Tag> out) {
        // A null warnings list drops duplicates and extra template instances silently.
        tags(site, out, null);
    }

    /**
     * Builds the snapshot's Sparkplug tags on a throwaway site and returns the warnings
     * found on the way.
     */
    public static List<String> check(Snapshot snapshot) {
        List<String> warnings = new ArrayList<>();
        // Only the namespace snapshot matters here; the other site fields are empty or neutral,
        // and the built tags are thrown away.
        Environment.Site site = new Environment.Site("check", "check", null, List.of(),
                Environment.DisturbanceSettings.NONE, null,
                new Environment.Namespace("", snapshot));
        tags(site, new ArrayList<>(), warnings);
        return warnings;
    }

    private static void tags(Environment.Site site, List<Tag> out, List<String> warnings) {
        Snapshot s = site.namespace().snapshot();
        for (Snapshot.Group g : s.groups()) {
            for (Snapshot.Node n : g.edgeNodes()) {
                boolean ignition = n.ignition();
                // The line is named after the node id, which nodeSpecs and node() later use to
                // find the node again.
                Line line = new Line(site.name(), area(g.id()), n.id(), true, false, false);
                // The "group/node" prefix starts every tag path of this node, and warnings name
                // their node or device by it.
                String prefix = g.id() + "/" + n.id();

                // The node's own metrics.
                metrics(n.metrics(), ignition, null, line, null, g.id(), n.id(), null,
                        prefix, out, warnings);

                // Each documented device is a simulated machine of this node.
                Profile profile = ignition ? Profile.SPARKPLUG_IGNITION : Profile.SPARKPLUG;
                for (Snapshot.Device d : n.devices()) {
                    // The device id goes where nodeSpecs later reads kind() to find the device
                    // again; the seed depends only on site name and device path, so a device gets
                    // the same seed every time.
                    Machine m = new Machine(site.name(), line.area(), n.id(), "", d.id(), 0,
                            PlantGenerator.seedFor(0L, site.name() + "/" + prefix + "/" + d.id()),
                            profile, false);
                    // Only device metrics get a fallback rate, and it applies to template members
                    // alone.
                    metrics(d.metrics(), ignition, d.rate(), line, m, g.id(), n.id(), d.id(),
                            prefix + "/" + d.id(), out, warnings);
                }
            }
        }
    }

    private static void metrics(List<Snapshot.Metric> metrics, boolean ignition, Double deviceRate,
            Line line, Machine machine, String group, String node, String device, String prefix,
            List<Tag> out, List<String> warnings) {
        // Generated metrics are recognised by name only; a metric known only by alias is never
        // skipped.
        Set<String> generated = ignition ? GENERATED_IGNITION : GENERATED;
        // A tag needs a unique path; a metric with neither name nor alias is named after its
        // position.
        Set<String> names = new HashSet<>();
        // On an Ignition device only the first template instance keeps its members as a UDT;
        // later instances are flattened.
        boolean udt = false;
        // The scope is the same as the prefix and is only used to label warnings.
        String scope = prefix;
        for (int i = 0; i < metrics.size(); i++) {
            Snapshot.Metric metric = metrics.get(i);
            if (metric.name() != null && generated.contains(metric.name())) {
                continue;   // generated by the node itself
            }
            // A Template with no members falls through to the else branch and becomes one ordinary
            // tag.
            if ("Template".equals(metric.datatype()) && !metric.metrics().isEmpty()) {
                // A template expands to one tag per member; the instance rate, else the device
                // rate, is split across members without a rate of their own.
                Double instanceRate = metric.rate() != null ? metric.rate() : deviceRate;
                // n counts every member, including those with their own rate. Example: instance
                // rate 6.0 with three members, one set to 1.0, gives the other two 6.0 / 3 = 2.0
                // each.
                int n = metric.metrics().size();
                // Only the first instance on an Ignition device turns into a UDT.
                boolean flat = !ignition || machine == null || udt;
                // The warning is raised only when an instance is flattened because an earlier
                // instance in this list already took the UDT.
                if (ignition && machine != null && udt && warnings != null) {
                    warnings.add(scope + ": a second template instance " + name(metric, i)
                            + "; its members are replayed as " + name(metric, i) + "/<member>");
                }
                // Once an Ignition device has had its first instance, udt stays set for the rest
                // of this metric list; each device has its own list, so each device gets one UDT.
                udt |= ignition && machine != null;
                for (int j = 0; j < metric.metrics().size(); j++) {
                    Snapshot.Metric member = metric.metrics().get(j);
                    double rate = member.rate() != null ? member.rate()
                            : instanceRate == null ? 0.0 : instanceRate / n;
                    // Example: instance "Motor" with member "Speed" gives "Motor/Speed" when flat,
                    // and just "Speed" as a UDT member, where it can clash with another metric
                    // named "Speed".
                    String name = flat ? name(metric, i) + "/" + name(member, j) : name(member, j);
                    if (!add(names, name, scope, warnings)) {
                        continue;
                    }
                    out.add(tag(line, machine, group, node, device, prefix, name, member, rate));
                }
            } else {
                String name = name(metric, i);
                if (!add(names, name, scope, warnings)) {
                    continue;
                }
                // A plain metric without its own rate gets 0.0; the device rate is never applied
                // here.
                out.add(tag(line, machine, group, node, device, prefix, name, metric,
                        metric.rate() == null ? 0.0 : metric.rate()));
            }
        }
    }

    /** Registers a name, or warns and drops it when the name is already taken. */
    private static boolean add(Set<String> names, String name, String scope, List<String> warnings) {
        // The first metric with a name wins, and later ones are reported by the caller's scope.
        if (names.add(name)) {
            return true;
        }
        if (warnings != null) {
            warnings.add(scope + ": the metric " + name + " is listed twice; the later one is left out");
        }
        return false;
    }

    static String name(Snapshot.Metric m, int index) {
        // Example: no name but alias 7 gives "alias-7"; no name or alias at index 2 gives
        // "metric-3", since index counts from 0.
        return m.name() != null ? m.name()
                : m.alias() != null ? "alias-" + m.alias() : "metric-" + (index + 1);
    }

    private static Tag tag(Line line, Machine machine, String group, String node, String device,
            String prefix, String name, Snapshot.Metric metric, double rate) {
        // Example path: "G1/N1/D1/Motor/Speed". Metric tags are never retained, and the datatype
        // is normalised before replay.
        return new Tag(
                prefix + "/" + name, Kind.NAMESPACE, rate, false,
                machine, line, metric.unit(),
                0.0, 0.0, Duration.ZERO, 0, 0.0,
                new Replayed.Metric(group, node, device, name, metric.alias(),
                        datatype(metric.datatype()), metric));
    }

    /** The Sparkplug datatype to replay a metric as; unknown or missing ones become String. */
    static String datatype(String datatype) {
        // The switch matches names exactly and case-sensitively, so "int32" or any other unlisted
        // name becomes String.
        if (datatype == null) {
            return "String";
        }
        String s;
        switch (datatype) {
            case "Int8":
            case "Int16":
            case "Int32":
            case "Int64":
            case "UInt8":
            case "UInt16":
            case "UInt32":
            case "UInt64":
            case "Float":
            case "Double":
            case "Boolean":
            case "String":
            case "DateTime":
            case "Text":
            case "UUID":
            case "Bytes":
            case "File":
                s = datatype;
                break;
            default:
                s = "String";
                break;
        }
        return s;
    }

    /**
     * The static node specs of a namespace site, for the mapping file: one edge node per line,
     * its documented devices as datasets, and the metrics published on the node itself.
     * Reads the already-built tags.
     */
    public static List<SparkplugMapping.NodeSpec> nodeSpecs(Environment env, Plant plant) {
        // Sites are indexed by name so a tag line's site name finds its site; a later site with
        // the same name replaces an earlier one.
        Map<String, Environment.Site> sites = new LinkedHashMap<>();
        for (Environment.Site s : env.sites()) {
            sites.put(s.name(), s);
        }
        Map<Line, List<Tag>> nodeTags = new LinkedHashMap<>();
        Map<Line, Map<Machine, List<Tag>>> devices = new LinkedHashMap<>();
        for (Tag t : plant.tags()) {
            // Only Sparkplug metric tags are read; topic tags are skipped.
            if (!(t.replayed() instanceof Replayed.Metric)) {
                continue;
            }
            // Both maps get an entry for every line with any metric tag, so devices.get(line)
            // below always finds a map. A node with only device metrics still yields a spec with
            // an empty node metric list.
            nodeTags.computeIfAbsent(t.line(), k -> new ArrayList<>());
            devices.computeIfAbsent(t.line(), k -> new LinkedHashMap<>());
            if (t.machine() == null) {
                nodeTags.get(t.line()).add(t);
            } else {
                // Tags are grouped under their Machine key, in order of first appearance, so
                // grouping depends on Machine equality.
                devices.get(t.line()).computeIfAbsent(t.machine(), k -> new ArrayList<>()).add(t);
            }
        }

        List<SparkplugMapping.NodeSpec> out = new ArrayList<>();
        for (Map.Entry<Line, List<Tag>> e : nodeTags.entrySet()) {
            Line line = e.getKey();
            Environment.Site site = sites.get(line.site());
            // The documented node behind the line. A line whose node cannot be found still
            // maps, as a plain Sparkplug node.
            Snapshot.Node node = node(site, line);
            boolean ignition = node != null && node.ignition();
            List<SparkplugMapping.DeviceSpec> ds = new ArrayList<>();
            for (Map.Entry<Machine, List<Tag>> d : devices.get(line).entrySet()) {
                // On an Ignition node the dataset is tagged with its template instance name and
                // the template it uses; a plain Sparkplug dataset carries none.
                String instance = null;
                String template = null;
                Map<String, String> params = Map.of();
                if (ignition) {
                    Snapshot.Metric inst = instance(node, d.getKey().kind());
                    // Without a named template instance on the device, the instance name falls back
                    // to the device id, and the template then falls back to the instance name.
                    instance = inst != null && inst.name() != null ? inst.name() : d.getKey().kind();
                    template = inst != null && inst.template() != null ? inst.template() : instance;
                    // The parameters of the template definition the instance uses.
                    for (Snapshot.TemplateDef def : node.templates()) {
                        // With several definitions of the same name, the last one's parameters
                        // win; no match keeps the empty map.
                        if (template.equals(def.name())) {
                            params = def.parameters();
                        }
                    }
                }
                ds.add(new SparkplugMapping.DeviceSpec(d.getKey().kind(), List.copyOf(d.getValue()),
                        instance, template, params));
            }
            // The group is recovered by stripping the root that area() added.
            String group = line.area().substring("spBv1.0/".length());
            Environment.SparkplugSettings sp = site == null ? null : site.sparkplug();
            String host = sp == null ? null : sp.primaryHost();
            // Without Sparkplug settings there is no primary host, and the store limit is 100000.
            int limit = sp == null ? Environment.SparkplugSettings.DEFAULT_STORE_LIMIT : sp.storeLimit();
            // Ignition nodes use the longer constructor, with the Ignition profile and one edge
            // node per site. History is kept in order only when the settings say so.
            if (ignition) {
                out.add(new SparkplugMapping.NodeSpec(group, line.name(), List.copyOf(ds),
                        List.copyOf(e.getValue()), host, limit, Profile.SPARKPLUG_IGNITION,
                        Environment.EdgeNodePer.SITE,
                        sp != null && sp.historyInOrder()));
            } else {
                out.add(new SparkplugMapping.NodeSpec(group, line.name(), List.copyOf(ds),
                        List.copyOf(e.getValue()), host, limit));
            }
        }
        return out;
    }

    private static Snapshot.Node node(Environment.Site site, Line line) {
        // There is no node when the line's site name has no site or the site has no namespace.
        if (site == null || site.namespace() == null) {
            return null;
        }
        for (Snapshot.Group g : site.namespace().snapshot().groups()) {
            // Groups are matched through the area string the line was built with, not the bare id.
            if (!area(g.id()).equals(line.area())) {
                continue;
            }
            for (Snapshot.Node n : g.edgeNodes()) {
                if (n.id().equals(line.name())) {
                    return n;
                }
            }
        }
        return null;
    }

    /** The first template instance a device publishes, or null. */
    private static Snapshot.Metric instance(Snapshot.Node node, String device) {
        for (Snapshot.Device d : node.devices()) {
            if (!d.id().equals(device)) {
                continue;
            }
            // The first member-bearing Template of the first device with that id is returned; a
            // matching device with none lets the search continue.
            for (Snapshot.Metric m : d.metrics()) {
                if ("Template".equals(m.datatype()) && !m.metrics().isEmpty()) {
                    return m;
                }
            }
        }
        return null;
    }
}
