/*
 * Builds an OPC UA namespace from a list of imported node descriptions and then keeps its numeric
 * variables changing. The constructor only registers a startup task, build, which turns each node
 * into a folder, a plain variable or an AnalogItemType variable, links it under its resolved
 * parent and leaves out any node that fails. Variables that qualify are recorded in moving, and
 * once build has finished a single daemon thread calls tick every second to write a sine-shaped
 * value into each of them. Source timestamps come from the simNow clock and server timestamps from
 * the wall clock; a shutdown task stops the ticker.
 */
package de.zentevex.plantfx.opcua;

import java.lang.reflect.Array;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.lang.System.Logger.Level;
import java.lang.System.Logger;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.model.variables.AnalogItemTypeNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.structured.EUInformation;
import org.eclipse.milo.opcua.stack.core.types.structured.Range;

/** A namespace built from an imported address space; its numeric variables are kept moving. */
final class ImportedNamespace extends ManagedNamespaceWithLifecycle {

    private static final Logger LOG = System.getLogger(ImportedNamespace.class.getName());
    /** Namespace URI of the UNECE CEFACT engineering units. */
    private static final String UNITS = "http://www.opcfoundation.org/UA/units/un/cefact";
    private final List<ImportedSpace.Node> nodes;
    /**
     * Simulated clock; every source timestamp, and the time fed into the wave in tick, is read
     * from it.
     */
    private final Supplier<Instant> simNow;
    /** A continuously-moving variable: its range and shape. */
    private record Moving(UaVariableNode node, int type, double base, double amplitude,
                          double low, double high, double period, double phase) {}
    /**
     * Filled only while build runs, before the ticker is scheduled; after that only tick reads it.
     */
    private final List<Moving> moving = new ArrayList<>();
    /**
     * Counts the variable nodes built, AnalogItemType ones included; nodes that failed are not
     * counted.
     */
    private int variables;
    /**
     * Stays null when no variable moves, which is why the shutdown task checks it.
     */
    private ScheduledExecutorService ticker;
    /** Samples the variables for the clients' monitored items. */
    private final SubscriptionModel subscriptions;

    ImportedNamespace(OpcUaServer server, String uri, List<ImportedSpace.Node> nodes, Supplier<Instant> simNow) {
        super(server, uri);
        this.nodes = List.copyOf(nodes);
        this.simNow = simNow;
        // Nothing is created here; the nodes appear only when the lifecycle manager runs build at
        // startup.
        getLifecycleManager().addStartupTask(this::build);
        getLifecycleManager().addShutdownTask(() -> { if (ticker != null) ticker.shutdownNow(); });
        subscriptions = new SubscriptionModel(server, this);
        getLifecycleManager().addLifecycle(subscriptions);
    }

    @Override
    public void onDataItemsCreated(List<DataItem> items) {
        subscriptions.onDataItemsCreated(items);
    }

    @Override
    public void onDataItemsModified(List<DataItem> items) {
        subscriptions.onDataItemsModified(items);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> items) {
        subscriptions.onDataItemsDeleted(items);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> items) {
        subscriptions.onMonitoringModeChanged(items);
    }

    int size() {
        return variables;
    }

    private Optional<NodeId> local(String absolute) {
        ExpandedNodeId x = ExpandedNodeId.parse(absolute);
        // Empty when the node id's namespace cannot be mapped onto this server's namespace table.
        return x.toNodeId(getServer().getNamespaceTable());
    }

    private void build() {
        // Read once, so every initial value carries the same source timestamp.
        Instant now = simNow.get();
        for (ImportedSpace.Node n : nodes) {
            try {
                // An own id that cannot be resolved throws here, and the catch below leaves the
                // node out with a warning.
                NodeId id = local(n.nodeId()).orElseThrow();
                // i=85 is mapped straight onto the standard Objects folder; any other parent must
                // resolve locally, though it need not have been built earlier in the list.
                NodeId parent = n.parent().equals("i=85") ? NodeIds.ObjectsFolder : local(n.parent()).orElse(null);
                if (parent == null) continue; // parent not resolvable in this server
                // Any value other than exactly "Organizes", null included, gives HasComponent.
                NodeId ref = "Organizes".equals(n.reference()) ? NodeIds.Organizes : NodeIds.HasComponent;
                UaNode made = n.variable() ? variable(n, id, parent, ref, now) : object(n, id);
                // variable links AnalogItemType nodes to their parent; others are linked here.
                if (made != null && !(made instanceof AnalogItemTypeNode)) {
                    // The reference is stored on the new node as an inverse reference pointing
                    // back to its parent.
                    made.addReference(new Reference(id, ref, parent.expanded(), false));
                }
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "OPC UA import: " + n.nodeId() + " left out (" + e.getMessage() + ")");
            }
        }
        // Keep the moving variables alive: once a second each one gets a new value.
        if (!moving.isEmpty()) {
            // A daemon thread, so the ticker alone never keeps the JVM running.
            ticker = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "plantfx-opcua-import");
                t.setDaemon(true);
                return t;
            });
            // First update one second after startup, then every second at a fixed rate.
            ticker.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Every node that is not a variable becomes a folder, whatever its nodeClass says; the display
     * name falls back to the browse name.
     */
    private UaNode object(ImportedSpace.Node n, NodeId id) {
        UaFolderNode f = new UaFolderNode(getNodeContext(), id, new QualifiedName(id.getNamespaceIndex(), n.browseName()),
            LocalizedText.english(n.displayName() == null ? n.browseName() : n.displayName()));
        getNodeManager().addNode(f);
        return f;
    }

    private UaNode variable(ImportedSpace.Node n, NodeId id, NodeId parent, NodeId ref, Instant now) {
        int type = builtIn(n);
        // The built-in type id becomes a numeric NodeId in namespace 0, e.g. type 11 gives i=11.
        NodeId dataType = new NodeId(0, type);
        Variant initial = variant(type, n.value());
        DataValue value = new DataValue(initial, StatusCode.GOOD, new DateTime(now), DateTime.now());
        QualifiedName browseName = new QualifiedName(id.getNamespaceIndex(), n.browseName());
        LocalizedText display = LocalizedText.english(n.displayName() == null ? n.browseName() : n.displayName());
        UaVariableNode node;
        // Both bounds are needed; with only one of them the node is built as a plain variable.
        if (n.euLow() != null && n.euHigh() != null) {
            // A variable with a range becomes an AnalogItemType node; EngineeringUnits is included only when
            // a unit is known.
            String unit = n.unit() == null ? "" : n.unit();
            // unit is never null for the callback, but it is used only when withUnit lets
            // EngineeringUnits be instantiated.
            boolean withUnit = n.unit() != null;
            // EURange and EngineeringUnits are filled in once the node factory has created them.
            try {
                AnalogItemTypeNode analog = (AnalogItemTypeNode) getNodeFactory().createNode(id, NodeIds.AnalogItemType,
                    new NodeFactory.InstantiationCallback() {
                        @Override
                        public boolean includeOptionalNode(NodeId typeDefinitionId, QualifiedName name) {
                            return withUnit && name.equals(new QualifiedName(0, "EngineeringUnits"));
                        }
                    });
                analog.setBrowseName(browseName);
                analog.setDisplayName(display);
                analog.setDataType(dataType);
                analog.setValue(value);
                analog.setEuRange(new Range(n.euLow(), n.euHigh()));
                if (withUnit) {
                    analog.setEngineeringUnits(new EUInformation(UNITS, -1 /* no unit id */,
                        LocalizedText.english(unit), LocalizedText.english(unit)));
                }
                // The node factory links no parent, so the reference to it is added here.
                analog.addReference(new Reference(id, ref, parent.expanded(), false));
                node = analog;
            } catch (UaException e) {
                // Wrapped as an unchecked exception, so the catch in build logs the failure and
                // leaves this node out.
                throw new IllegalStateException(e.getMessage(), e);
            }
        } else {
            // Without a full range the node is read-only, typed BaseDataVariableType, and scalar
            // (value rank -1) unless the import gives a value rank.
            node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                .setNodeId(id)
                .setAccessLevel(AccessLevel.READ_ONLY)
                .setUserAccessLevel(AccessLevel.READ_ONLY)
                .setBrowseName(browseName)
                .setDisplayName(display)
                .setDataType(dataType)
                .setValueRank(n.valueRank() == null ? -1 : n.valueRank())
                .setTypeDefinition(NodeIds.BaseDataVariableType)
                .build();
            // The value is set before the node is added, so the node is never visible without one.
            node.setValue(value);
            getNodeManager().addNode(node);
        }
        variables++;
        // Scalar numeric variables of a float type or with a range keep moving; period and phase are
        // derived from the node id's hash, so each one keeps its own stable rhythm.
        boolean scalar = !(n.value() instanceof List);
        // Ids 2 to 11 are the integer and floating types that scalar converts from a number.
        boolean numeric = type >= 2 && type <= 11;
        // Example: an Int32 without a range keeps its value, the same Int32 with euLow/euHigh
        // moves, and any Float or Double moves.
        if (scalar && numeric && (type == 10 || type == 11 || n.euLow() != null)) {
            // Centre of the wave: the imported number, else the middle of the range, else 0; e.g.
            // a text value with range 0..100 gives base 50.
            double base = n.value() instanceof Number v ? v.doubleValue()
                : n.euLow() != null && n.euHigh() != null ? (n.euLow() + n.euHigh()) / 2.0 : 0.0;
            // Example: range 0..100 gives amplitude 10; with no range, base 20 gives 1.0 and base
            // 0 gives 1.0; a range whose high is not above its low falls back to the base-derived
            // value.
            double amplitude = n.euLow() != null && n.euHigh() != null && n.euHigh() > n.euLow()
                ? (n.euHigh() - n.euLow()) * 0.10 /* ±10 % of the span */
                : base == 0.0 ? 1.0 : Math.abs(base) * 0.05;
            int h = n.nodeId().hashCode();
            // floorMod keeps negative hashes in range, so the period lies between 60 and 599
            // seconds; a hash of -5 gives 60 + 535 = 595 s.
            double period = 60 + Math.floorMod(h, 540);                 // 1–10 minutes, stable per node
            // The bits above the lowest seven pick one of 1000 phase steps across a full turn; a
            // hash of 1280 gives 1280 >>> 7 = 10, so the phase is 0.01 · 2π.
            double phase = (Math.floorMod(h >>> 7, 1000) / 1000.0) * 2 * Math.PI;
            // Missing bounds become infinities, so the clamp in tick leaves that side unbounded.
            moving.add(new Moving(node, type, base, amplitude,
                n.euLow() == null ? Double.NEGATIVE_INFINITY : n.euLow(),
                n.euHigh() == null ? Double.POSITIVE_INFINITY : n.euHigh(), period, phase));
        }
        return node;
    }

    /** Updates each moving variable once a second — sine + a faster ripple, clamped to the range. */
    private void tick() {
        // Every exception is caught here, because a task run by scheduleAtFixedRate that throws is
        // never run again.
        try {
            Instant sim = simNow.get();
            // Seconds of simulated time since the epoch, so the wave follows the simulated clock
            // rather than the wall clock.
            double t = sim.toEpochMilli() / 1000.0;
            DateTime source = new DateTime(sim);
            DateTime server = DateTime.now();
            for (Moving m : moving) {
                // The main sine uses the node's own period, and a ripple of 2 % of the amplitude
                // is added at 7.3 rad/s; e.g. base 50 and amplitude 10 give about 60 ± 0.2 at the
                // main peak.
                double x = m.base() + m.amplitude() * Math.sin(2 * Math.PI * t / m.period() + m.phase())
                    + m.amplitude() * 0.02 * Math.sin(t * 7.3 + m.phase() * 3);
                // Clamped to [low, high]; with range 0..100 a value of 60.2 passes unchanged and
                // -1 would become 0.
                x = Math.max(m.low(), Math.min(m.high(), x));
                // variant re-encodes the double in the node's type, so integer types get the
                // rounded value, e.g. 59.6 as Int32 becomes 60.
                m.node().setValue(new DataValue(variant(m.type(), x), StatusCode.GOOD, source, server));
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "OPC UA import: values not updated (" + e.getMessage() + ")");
        }
    }

    /** The built-in type: the dataType's numeric id when it is a built-in one, else the sample value's Java shape. */
    static int builtIn(ImportedSpace.Node n) {
        // A null dataType is treated like text that names no built-in id.
        String t = n.dataType() == null ? "" : n.dataType();
        if (t.startsWith("i=")) {
            try {
                int id = Integer.parseInt(t.substring(2));
                // Ids 1 to 21 are taken as they are; e.g. "i=10" gives 10, while "ns=2;i=10" does
                // not start with "i=" and so goes to the sample value.
                if (id >= 1 && id <= 21) return id;
                // These two ids are folded onto 11 and 13, which scalar converts to a double and a
                // DateTime.
                if (id == 290) return 11;
                if (id == 294) return 13;
                // other ids fall through to the sample's shape
            } catch (NumberFormatException ignored) { /* fall through */ }
        }
        // For a list the first element decides; an empty list is kept as the list itself and so
        // ends in the String fallback.
        Object v = n.value() instanceof List<?> l && !l.isEmpty() ? l.get(0) : n.value();
        // Example: 4 and 4L both give 6, while a Long beyond the 32-bit range gives 8; 4.5 gives
        // 11, true gives 1, and text or null gives 12.
        return switch (v) {
            case Integer i -> 6;
            case Long l -> l == l.intValue() ? 6 : 8;
            case Number num -> 11;
            case Boolean b -> 1;
            case null, default -> 12; // String as the scalar fallback
        };
    }

    /** Builds a Variant of the built-in {@code type} from the JSON-decoded {@code value} (scalar or list). */
    static Variant variant(int type, Object value) {
        if (value == null) return Variant.NULL_VALUE;
        if (value instanceof List<?> list) {
            // The first element fixes the Java class of the array; an empty list or a first
            // element that cannot be converted yields the null Variant.
            Object first = list.isEmpty() ? null : scalar(type, list.get(0));
            if (first == null) return Variant.NULL_VALUE;
            Object array = Array.newInstance(first.getClass(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Object e = scalar(type, list.get(i));
                // A single element that cannot be converted, or that converts to another class,
                // turns the whole array into the null Variant.
                if (e == null || e.getClass() != first.getClass()) return Variant.NULL_VALUE;
                Array.set(array, i, e);
            }
            return new Variant(array);
        }
        Object s = scalar(type, value);
        return s == null ? Variant.NULL_VALUE : new Variant(s);
    }

    private static Object scalar(int type, Object v) {
        if (v == null) return null;
        try {
            // Non-numbers give NaN and 0, so text such as "abc" for type 6 becomes 0 rather than
            // failing.
            double d = v instanceof Number n ? n.doubleValue() : Double.NaN;
            // Integer types round to the nearest whole number: 2.6 gives 3.
            long l = v instanceof Number n ? Math.round(n.doubleValue()) : 0;
            return switch (type) {
                case 1 -> v instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(v));
                // Narrowing casts wrap around, e.g. 300 as type 2 becomes 44.
                case 2 -> (byte) l;
                // Unsigned types clamp negative values to 0.
                case 3 -> UByte.valueOf(Math.max(0, l));
                case 4 -> (short) l;
                case 5 -> UShort.valueOf((int) Math.max(0, l));
                case 6 -> (int) l;
                case 7 -> UInteger.valueOf(Math.max(0, l));
                case 8 -> l;
                case 9 -> ULong.valueOf(Math.max(0, l));
                case 10 -> (float) d;
                case 11 -> d;
                case 12 -> String.valueOf(v);
                // Text-based types parse the value's string form; a bad timestamp, UUID, Base64
                // text or NodeId throws and lands in the catch.
                case 13 -> new DateTime(Instant.parse(String.valueOf(v)));
                case 14 -> UUID.fromString(String.valueOf(v));
                case 15 -> ByteString.of(Base64.getDecoder().decode(String.valueOf(v)));
                case 17 -> NodeId.parse(String.valueOf(v));
                case 20 -> new QualifiedName(0, String.valueOf(v));
                case 21 -> LocalizedText.english(String.valueOf(v));
                default -> String.valueOf(v);
            };
        } catch (RuntimeException e) {
            // null tells variant that the value could not be converted.
            return null;
        }
    }
}
