/*
 * Publishes a fixed list of plant tags as an OPC UA tree of folders and variables, built once when
 * the namespace's lifecycle starts rather than in the constructor. The constructor copies the tags
 * and registers the build as a startup task. The build asks MetricCatalog for each tag's metrics,
 * creates the missing folders along each metric's path, and creates one variable per metric.
 * Folders are cached by their full path, so tags that share a path prefix share folder nodes.
 * Until startup has run, the per-tag lookup returns an empty list and the count is zero.
 */
package de.zentevex.plantfx.opcua;

import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.sparkplug.MetricCatalog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.structured.EUInformation;
import org.eclipse.milo.opcua.stack.core.types.structured.Range;

/**
 * The OPC UA model of the tags: a folder tree below
 * {@code <company>/<site>}, one variable per metric.
 * Reading tags with a period are {@code AnalogItem} variables with {@code EURange} and
 * engineering unit; all others are plain read-only variables.
 *
 * Built as a startup task of the namespace.
 */
final class PlantNamespace extends ManagedNamespaceWithLifecycle {

    private static final Logger LOG = System.getLogger(PlantNamespace.class.getName());
    /** Engineering units live in the UN/CEFACT namespace. */
    private static final String UNITS = "http://www.opcfoundation.org/UA/units/un/cefact";

    /** One published variable, remembering which metric it is. */
    record Variable(MetricCatalog.Def def, UaVariableNode node) {}

    private final String company;
    private final List<Tag> tags;
    /**
     * Filled only by build, with one unmodifiable list per tag; a tag whose variables all failed
     * still gets an empty list.
     */
    private final Map<Tag, List<Variable>> variables = new HashMap<>();
    /**
     * Keyed by the full slash-separated path; the root is keyed by the company alone, so every
     * folder path lookup ends at it.
     */
    private final Map<String, UaFolderNode> folders = new LinkedHashMap<>();
    /** Samples the variables for the clients' monitored items. */
    private final SubscriptionModel subscriptions;

    PlantNamespace(final OpcUaServer server, final String uri, final String company,
                   final List<Tag> tags) {
        super(server, uri);
        this.company = company;
        // The tags are copied, so changes the caller makes to its list after construction do not
        // reach the build.
        this.tags = List.copyOf(tags);
        getLifecycleManager().addStartupTask(this::build);
        this.subscriptions = new SubscriptionModel(server, this);
        getLifecycleManager().addLifecycle(this.subscriptions);
    }

    @Override
    public void onDataItemsCreated(final List<DataItem> items) {
        this.subscriptions.onDataItemsCreated(items);
    }

    @Override
    public void onDataItemsModified(final List<DataItem> items) {
        this.subscriptions.onDataItemsModified(items);
    }

    @Override
    public void onDataItemsDeleted(final List<DataItem> items) {
        this.subscriptions.onDataItemsDeleted(items);
    }

    @Override
    public void onMonitoringModeChanged(final List<MonitoredItem> items) {
        this.subscriptions.onMonitoringModeChanged(items);
    }

    List<Variable> variables(final Tag tag) {
        // Returns an empty list for an unknown tag and for every tag before startup.
        return this.variables.getOrDefault(tag, List.of());
    }

    /** Number of published variables. */
    int size() {
        return this.variables.values().stream().mapToInt(List::size).sum();
    }

    /**
     * The node path of a tag: {@code <company>/<site>} plus everything below it.
     */
    static String folderOf(final String company, final Tag tag) {
        // A tag with a machine uses the machine's path, otherwise its line's; e.g. company "c",
        // site "s" and machine path "m/x" give "c/s/m/x".
        final String below = tag.machine() != null
                ? tag.machine().publishedPath() : tag.line().publishedPath();
        return company + "/" + tag.line().site() + "/" + below;
    }

    private void build() {
        // The root is created first with no parent, so the recursion in folders stops at it
        // instead of creating an unattached top folder.
        final UaFolderNode root = folder(this.company, null);
        // Hang the root folder below the Objects folder.
        root.addReference(new Reference(root.getNodeId(), NodeIds.Organizes,
                NodeIds.ObjectsFolder.expanded(), false));
        for (final Tag tag : this.tags) {
            final String base = folderOf(this.company, tag);
            final List<Variable> vars = new ArrayList<>();
            // A metric name may itself contain slashes, e.g. base "c/s/m" and name "a/b" give path
            // "c/s/m/a/b", parent folder "c/s/m/a" and variable name "b".
            for (final MetricCatalog.Def def : MetricCatalog.standalone(tag, tag.name())) {
                final String path = base + "/" + def.name();
                final int cut = path.lastIndexOf('/');
                // Folders are created outside the try, so the folders of a variable that fails to
                // be created remain in the tree.
                final UaFolderNode parent = folders(path.substring(0, cut));
                // A variable that cannot be created is left out; the others are still published.
                try {
                    vars.add(new Variable(def, variable(tag, def, path,
                            path.substring(cut + 1),
                            parent)));
                } catch (UaException | RuntimeException e) {
                    LOG.log(Level.WARNING,
                            "OPC UA: " + path + " left out (" + e.getMessage() + ")");
                }
            }
            this.variables.put(tag, List.copyOf(vars));
        }
    }

    /* Creates every missing folder link by link and hands back the last one. */
    private UaFolderNode folders(final String path) {
        // Recursion climbs until it finds a cached prefix, then creates folders back down, each
        // linked to the one above it.
        final UaFolderNode existing = this.folders.get(path);
        if (existing != null) {
            return existing;
        }
        final int cut = path.lastIndexOf('/');
        // A path with no slash gets no parent; with the root cached this only happens for the root
        // itself.
        final UaFolderNode parent = cut < 0 ? null : folders(path.substring(0, cut));
        return folder(path, parent);
    }

    private UaFolderNode folder(final String path, final UaFolderNode parent) {
        final String name = path.substring(path.lastIndexOf('/') + 1);
        // The node id is the whole path and the browse name only the last segment, so equal names
        // under different folders stay distinct.
        final UaFolderNode node = new UaFolderNode(getNodeContext(), newNodeId(path),
                newQualifiedName(name), LocalizedText.english(name));
        getNodeManager().addNode(node);
        if (parent != null) {
            parent.addOrganizes(node);
        }
        // Cached only after the node is added, so a failing add leaves no cache entry.
        this.folders.put(path, node);
        return node;
    }

    private UaVariableNode variable(final Tag tag, final MetricCatalog.Def def,
                                    final String path, final String name,
                                    final UaFolderNode parent) throws UaException {
        // Variables use the same path-based id scheme as folders, so a metric path equal to a
        // folder path would give the same node id.
        final NodeId id = newNodeId(path);
        final NodeId type = OpcUaValues.dataType(def.type());
        // Until the first value arrives the variable is Bad_WaitingForInitialData.
        final DataValue initial =
                new DataValue(StatusCode.of(
                        0x80320000L));

        // Only reading tags with a positive period become AnalogItems; every other tag takes the
        // plain path below.
        if (tag.kind() == Kind.READING && tag.period().compareTo(Duration.ZERO) > 0) {
            // A reading tag is a real AnalogItem instance: EURange and engineering
            // unit are set with the tag's values; EngineeringUnits is the only optional included.
            final double low = tag.base() - tag.amplitude();
            final double high = tag.base() + tag.amplitude();
            // A missing unit is published as empty text rather than being left out.
            final String unit = tag.unit() == null ? "" : tag.unit();
            final var node = (AnalogItemTypeNode) getNodeFactory().createNode(id,
                    NodeIds.AnalogItemType, new NodeFactory.InstantiationCallback() {
                        @Override
                        public boolean includeOptionalNode(final NodeId typeDefinitionId,
                                                           final QualifiedName browseName) {
                            return browseName.equals(new QualifiedName(0, "EngineeringUnits"));
                        }
                    });
            node.setBrowseName(newQualifiedName(name));
            node.setDisplayName(LocalizedText.english(name));
            node.setDataType(type);
            node.setValue(initial);
            node.setEuRange(new Range(low, high));
            // The unit text is used both as the unit's display name and as its description.
            node.setEngineeringUnits(new EUInformation(UNITS, -1,
                    LocalizedText.english(unit), LocalizedText.english(unit)));
            // The node factory adds the nodes to the node manager but links no parent.
            parent.addOrganizes(node);
            return node;
        }

        // Both the access level and the user access level are read-only, so clients cannot write
        // these variables.
        final UaVariableNode node = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                .setNodeId(id)
                .setAccessLevel(AccessLevel.READ_ONLY)
                .setUserAccessLevel(AccessLevel.READ_ONLY)
                .setBrowseName(newQualifiedName(name))
                .setDisplayName(LocalizedText.english(name))
                .setDataType(type)
                .setTypeDefinition(NodeIds.BaseDataVariableType)
                .build();
        // The initial status is set before the node is added, so no client read sees it without a
        // value.
        node.setValue(initial);
        getNodeManager().addNode(node);
        // The parent link is added last, after the node is registered with the node manager.
        parent.addOrganizes(node);
        return node;
    }
}
