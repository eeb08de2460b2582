/*
 * Routes Sparkplug fault specs to an edge node handle and, where the fault needs one, a device
 * index on it. inject first checks that the catalog lists the kind as a Sparkplug fault. It then
 * resolves the address, first with FaultTarget.resolve and then as a namespace path. A
 * machine-deep target takes its node from machineNodes and a line-deep one from nodes.
 * Unresolvable nodes or devices warn once per address and kind through the shared warned set.
 * Permanent faults are logged at once, while transient ones are logged through the callback handed
 * to the node.
 */
package de.zentevex.plantfx.faults;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.Format;
import de.zentevex.plantfx.namespace.NamespaceSparkplug;
import de.zentevex.plantfx.plant.Line;
import de.zentevex.plantfx.plant.Machine;
import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.sparkplug.EdgeNode;
import de.zentevex.plantfx.sparkplug.SparkplugMapping;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Injects Sparkplug B faults into the running {@link EdgeNode}s. The kinds are the
 * {@link EdgeNode.Fault}s.
 *
 * <p>A fault aims at one edge node, or one device of it, addressed with the usual
 * {@code site/area/line[/kind]} path or a namespace path.
 *
 * <p>Only faults of {@link Format#SPARKPLUG} in {@link FaultCatalog} are accepted; one with no
 * node or device at that path logs a warning once rather than failing the run.
 */
public final class SparkplugFaults {

    private static final System.Logger LOG = System.getLogger(SparkplugFaults.class.getName());

    /** Reported as the {@code rule} of a {@code wrong-datatype} fault. */
    static final String WRONG_DATATYPE_RULE = "DATA datatype differs from BIRTH";

    private final Plant plant;
    /** One edge node per line. */
    private final Map<Line, Node> nodes;
    /** The edge node of each Sparkplug machine; a machine-deep address is resolved here. */
    private final Map<Machine, Node> machineNodes;
    private final Supplier<Instant> simNow;
    /**
     * Keys are "at|kind"; add returns false for a repeat, so each pair warns at most once, and the
     * concurrent set lets inject calls overlap without losing entries.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /**
     * A node the daemon can fault — the test seam: the wire's handle on an edge node without
     * the wire.
     */
    public interface Node {
        String name();

        /** The node's device ids; a fault's device is an index into them. */
        List<String> devices();

        /**
         * Raises a fault on a device (or {@code -1} for the node itself); {@code injected} is
         * handed to the node along with the fault.
         */
        void fault(EdgeNode.Fault fault, int device, boolean permanent, Runnable injected);
    }

    /**
     * name() is the edge node's toString(), and devices() rebuilds the id list from the node's
     * spec on every call, so indices follow the spec's device order.
     */
    public static Node of(EdgeNode node) {
        return new Node() {
            @Override public String name() { return node.toString(); }
            @Override public List<String> devices() {
                return node.spec().devices().stream()
                        .map(SparkplugMapping.DeviceSpec::deviceId).toList();
            }
            @Override public void fault(EdgeNode.Fault fault, int device, boolean permanent, Runnable injected) {
                node.fault(fault, device, permanent, injected);
            }
        };
    }

    public SparkplugFaults(Plant plant, Map<Line, Node> nodes, Supplier<Instant> simNow) {
        // Derives the machine map by matching each Sparkplug machine's site, area and line name to
        // a line key.
        this(plant, nodes, byLine(plant, nodes), simNow);
    }

    public SparkplugFaults(Plant plant, Map<Line, Node> nodes, Map<Machine, Node> machineNodes,
                           Supplier<Instant> simNow) {
        this.plant = plant;
        // Map.copyOf gives an immutable copy that rejects null keys or values, so later changes to
        // the caller's maps are not seen here.
        this.nodes = Map.copyOf(nodes);
        this.machineNodes = Map.copyOf(machineNodes);
        this.simNow = simNow;
    }

    /** Each Sparkplug machine mapped to the node of the line it stands on. */
    private static Map<Machine, Node> byLine(Plant plant, Map<Line, Node> nodes) {
        // Machines whose sparkplug() is false are left out, so a machine-deep address on them
        // finds no node and only warns.
        Map<Machine, Node> out = new HashMap<>();
        for (Machine m : plant.machines()) {
            for (Map.Entry<Line, Node> entry : nodes.entrySet()) {
                Line line = entry.getKey();
                if (m.sparkplug() && line.site().equals(m.site()) && line.area().equals(m.area())
                        && line.name().equals(m.line())) {
                    out.put(m, entry.getValue());
                }
            }
        }
        return out;
    }

    /** The {@link Format#SPARKPLUG} fault kinds this can inject, as the catalog names them. */
    static EdgeNode.Fault fault(String kind) {
        // Reached from inject only after the catalog check, so a catalog Sparkplug kind missing
        // from this switch throws there instead of warning.
        return switch (kind) {
            case "seq-gap" -> EdgeNode.Fault.SEQ_GAP;
            case "missing-dbirth" -> EdgeNode.Fault.MISSING_DBIRTH;
            case "wrong-datatype" -> EdgeNode.Fault.WRONG_DATATYPE;
            case "data-before-birth" -> EdgeNode.Fault.DATA_BEFORE_BIRTH;
            case "wrong-bdseq" -> EdgeNode.Fault.WRONG_BDSEQ;
            case "metric-not-in-birth" -> EdgeNode.Fault.METRIC_NOT_IN_BIRTH;
            default -> throw new IllegalArgumentException("no Sparkplug fault: " + kind);
        };
    }

    /** The index of the line's first machine on this node among its devices, or {@code -1}. */
    private int firstDevice(Line line, Node node, List<String> devices) {
        // Walks plant machines in order and stops at the first one on the line whose node is this
        // same instance (reference equality). If that machine's deviceId is not in devices,
        // indexOf yields -1 and no later machine is tried.
        for (Machine m : plant.machines()) {
            if (machineNodes.get(m) == node && m.site().equals(line.site())
                    && m.area().equals(line.area()) && m.line().equals(line.name())) {
                return devices.indexOf(SparkplugMapping.deviceId(m));
            }
        }
        return -1;
    }

    public void inject(Environment.FaultSpec spec, boolean permanent) {
        FaultCatalog.FaultType type = FaultCatalog.get(spec.kind());
        // An unknown or non-Sparkplug kind is a hard error, unlike a missing node or device, which
        // only warns.
        if (type == null || type.format() != Format.SPARKPLUG) {
            throw new IllegalArgumentException("no Sparkplug fault: " + spec.kind());
        }
        FaultTarget target = FaultTarget.resolve(plant, spec.at());
        if (target == null) {
            target = namespaceTarget(spec.at());
        }
        // A machine-deep address follows the machine to its own node; a line-deep one addresses the line's.
        Node node = target == null ? null
                : target.machine() != null ? machineNodes.get(target.machine()) : nodes.get(target.line());
        if (node == null) {
            if (warned.add(spec.at() + "|" + spec.kind())) {
                LOG.log(System.Logger.Level.WARNING, "fault " + spec.kind() + " at " + spec.at()
                        + ": no Sparkplug edge node there");
            }
            return;
        }
        EdgeNode.Fault fault = fault(type.kind());
        // The address chooses the device — a line-deep one falls back to its first. A fault on a
        // device the node does not have cannot be raised, so it is reported, not mis-aimed.
        int device = -1;
        List<String> devices = node.devices();
        // Only device-level faults get an index; otherwise device stays -1, which the node reads
        // as the node itself.
        if (fault.device()) {
            // In a namespace node a device is named by the machine kind, elsewhere by its deviceId.
            boolean namespace = target.line().area().startsWith(NAMESPACE_AREA);
            device = target.machine() != null
                    ? devices.indexOf(namespace ? target.machine().kind() : SparkplugMapping.deviceId(target.machine()))
                    : namespace ? (devices.isEmpty() ? -1 : 0) : firstDevice(target.line(), node, devices);
        }
        // For example, a namespace line whose node lists no devices gives -1 here, and the fault
        // is skipped with a warning.
        if (fault.device() && device < 0) {
            if (warned.add(spec.at() + "|" + spec.kind())) {
                LOG.log(System.Logger.Level.WARNING, "fault " + spec.kind() + " at " + spec.at()
                        + ": no Sparkplug device there");
            }
            return;
        }
        // Insertion order keeps node, device, then rule in the logged fields.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("node", node.name());
        if (device >= 0) {
            fields.put("device", devices.get(device));
        }
        // Name the rule the broker sees broken.
        if (fault == EdgeNode.Fault.WRONG_DATATYPE) {
            fields.put("rule", WRONG_DATATYPE_RULE);
        }
        // Permanent: logged now with the current sim time, and the node gets a no-op callback.
        // Transient: logging waits for the node's callback, so the time is read when the node
        // calls it.
        if (permanent) {
            FaultCatalog.log(simNow.get(), spec.at(), type, fields);
            node.fault(fault, device, true, () -> {
            });
        } else {
            // A transient fault is logged through the node's callback.
            node.fault(fault, device, false, () -> FaultCatalog.log(simNow.get(), spec.at(), type, fields));
        }
    }

    /** The prefix of every namespace line's area. */
    private static final String NAMESPACE_AREA = NamespaceSparkplug.area("");

    /**
     * Resolves a namespace address — an optional {@code spBv1.0/} prefix and site, then
     * {@code <area>/<line>} for the line or {@code <area>/<line>/<machine kind>} for a machine.
     * Returns {@code null} for anything else.
     */
    private FaultTarget namespaceTarget(String at) {
        return namespaceTarget(at, null);
    }

    /** As {@link #namespaceTarget(String)}, limited to lines of {@code site} when it is not {@code null}. */
    private FaultTarget namespaceTarget(String at, String site) {
        // split with limit -1 keeps empty parts, so "A/L/" gives three parts with an empty kind,
        // which matches no machine.
        String rest = at.startsWith("spBv1.0/") ? at.substring("spBv1.0/".length()) : at;
        String[] p = rest.split("/", -1);
        for (Line line : nodes.keySet()) {
            // For a namespace line's site as the first part, the rest is retried without it.
            // "S/A/L" recurses on "A/L", and since each level drops one part, the recursion ends.
            if (p.length > 2 && p[0].equals(line.site()) && line.area().startsWith(NAMESPACE_AREA)) {
                FaultTarget found = namespaceTarget(String.join("/", Arrays.copyOfRange(p, 1, p.length)), p[0]);
                if (found != null) return found;
            }
        }
        // With no site stripped, only area/line or area/line/kind shapes are accepted.
        if (p.length < 2 || p.length > 3) {
            return null;
        }
        for (Line line : nodes.keySet()) {
            // The namespace area is rebuilt from the first part, so it is compared against the
            // line's full area, prefix included.
            if ((site == null || line.site().equals(site))
                    && line.area().equals(NamespaceSparkplug.area(p[0])) && line.name().equals(p[1])) {
                if (p.length == 2) return new FaultTarget(line, null);
                // If several machines of one kind stand on the line, the one returned is the first
                // met in the copied map's unspecified iteration order.
                for (Machine m : machineNodes.keySet()) {
                    if (m.site().equals(line.site()) && m.area().equals(line.area())
                            && m.line().equals(line.name()) && m.kind().equals(p[2])) {
                        return new FaultTarget(line, m);
                    }
                }
            }
        }
        return null;
    }
}
