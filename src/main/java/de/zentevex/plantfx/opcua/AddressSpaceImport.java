package de.zentevex.plantfx.opcua;

import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.identity.UsernameProvider;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.NamespaceTable;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.security.CertificateValidator;
import org.eclipse.milo.opcua.stack.core.security.DefaultClientCertificateValidator;
import org.eclipse.milo.opcua.stack.core.security.FileBasedCertificateQuarantine;
import org.eclipse.milo.opcua.stack.core.security.FileBasedTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UNumber;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult;
import org.eclipse.milo.opcua.stack.core.types.structured.EUInformation;
import org.eclipse.milo.opcua.stack.core.types.structured.Range;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;

/**
 * Browses a reachable OPC UA server's address space with Eclipse Milo and returns the tree as an
 * {@link ImportedSpace}.
 *
 * <p>The walk follows hierarchical references from the root (Objects by default), keeps only nodes
 * outside the OPC UA namespace, and reads engineering range / engineering units through the OPC UA
 * properties (EURange, EngineeringUnits).</p>
 */
public final class AddressSpaceImport {

    /** Node budget for one browse, so a huge server returns a truncated-but-valid tree. */
    private static final int MAX_NODES = 50_000;

    /** Variables read per batch: bounds the Read request size. */
    private static final int READ_BATCH = 500;

    /** Parent id given to the nodes directly below the start node. */
    private static final String OBJECTS = "i=85";

    /**
     * Everything needed to reach and walk a server. A blank {@code user} connects anonymously.
     * {@code start} is an optional node id to walk from instead of Objects.
     */
    public record Request(String endpoint, String user, String password, String start, Duration timeout) {

        /** Redacts the password so a leaked log line carries no secret. */
        @Override
        public String toString() {
            return "Request[endpoint=" + endpoint + ", user=" + user
                    + ", password=" + (password == null ? null : "***") + ", start=" + start + "]";
        }
    }

    /** The imported space plus whether the node budget stopped the walk early. */
    public record Result(ImportedSpace space, boolean truncated) {}

    private AddressSpaceImport() {}

    /**
     * Connects, walks, and disconnects. Throws a {@link UaException} when the server cannot be
     * reached or a service call fails.
     */
    public static Result run(Request r) throws UaException {
        String endpoint = r.endpoint() == null ? "" : r.endpoint().trim();
        if (!endpoint.startsWith("opc.tcp://")) {
            throw new IllegalArgumentException("the endpoint must be an opc.tcp:// URL");
        }
        // An anonymous import uses the first endpoint without a security policy. A user name and
        // password go only over the first Sign&Encrypt endpoint, with the application identity of
        // the OPC UA PKI, to a server whose certificate is in its trust list; a rejected server
        // certificate is kept below pki/rejected/certs.
        boolean anonymous = r.user() == null || r.user().isBlank();
        PlantServer.Identity id;
        CertificateValidator validator;
        if (anonymous) {
            id = null;
            validator = null;
        } else {
            Path pki = PlantServer.defaultPki();
            try {
                Files.createDirectories(pki);
                id = PlantServer.identity(pki);
                validator = new DefaultClientCertificateValidator(
                        FileBasedTrustListManager.createAndInitialize(pki),
                        FileBasedCertificateQuarantine.create(pki.resolve("rejected").resolve("certs")));
            } catch (Exception e) {
                throw new UaException(StatusCodes.Bad_ConfigurationError, "the OPC UA PKI in " + pki + ": " + e.getMessage());
            }
        }
        OpcUaClient client = OpcUaClient.create(endpoint,
                eps -> eps.stream()
                        .filter(e -> anonymous
                                ? SecurityPolicy.None.getUri().equals(e.getSecurityPolicyUri())
                                : e.getSecurityMode() == MessageSecurityMode.SignAndEncrypt)
                        .findFirst(),
                transport -> { },
                config -> {
                    config.setIdentityProvider(anonymous
                            ? new AnonymousProvider()
                            : new UsernameProvider(r.user(), r.password() == null ? "" : r.password()))
                            .setRequestTimeout(UInteger.valueOf(r.timeout() == null ? 30_000 : r.timeout().toMillis()));
                    if (!anonymous) {
                        config.setApplicationUri(CertificateUtil.getSanUri(id.certificate()).orElseThrow())
                                .setKeyPair(id.keyPair())
                                .setCertificate(id.certificate())
                                .setCertificateChain(new X509Certificate[]{id.certificate()})
                                .setCertificateValidator(validator);
                    }
                });

        try {
            client.connect();
            return new Walk(client, endpoint).run(r.start());
        } finally {
            try {
                client.disconnectAsync().get(5, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // A failed or slow disconnect is ignored.
            }
        }
    }

    /** The walk state: collected nodes, their index, and the engineering property nodes found per variable. */
    private static final class Walk {

        private final OpcUaClient client;
        private final String endpoint;
        private final NamespaceTable ns;

        private final List<ImportedSpace.Node> nodes = new ArrayList<>();
        private final Map<NodeId, Integer> index = new HashMap<>();
        /** Per parent: its HasProperty EURange / EngineeringUnits value nodes, if any. */
        private final Map<NodeId, NodeId> euRange = new LinkedHashMap<>();
        private final Map<NodeId, NodeId> euUnit = new LinkedHashMap<>();

        private boolean truncated;

        Walk(OpcUaClient client, String endpoint) throws UaException {
            this.client = client;
            this.endpoint = endpoint;
            this.ns = client.readNamespaceTable();
        }

        Result run(String startNode) throws UaException {
            NodeId start = startNode == null || startNode.isBlank() ? NodeIds.ObjectsFolder : NodeId.parse(startNode.trim());
            Deque<NodeId> queue = new ArrayDeque<>();
            Map<NodeId, String> parentOf = new HashMap<>();
            Set<NodeId> seen = new HashSet<>();
            queue.add(start);
            seen.add(start);

            while (!queue.isEmpty() && !truncated) {
                NodeId current = queue.poll();
                for (ReferenceDescription ref : browse(current)) {
                    Optional<NodeId> resolved = ref.getNodeId().toNodeId(ns);
                    if (resolved.isEmpty()) {
                        continue;
                    }
                    NodeId id = resolved.get();
                    // Namespace 0 holds the OPC UA standard nodes; only the server's own nodes are kept.
                    if (id.getNamespaceIndex().intValue() == 0) {
                        continue;
                    }
                    String property = ref.getBrowseName() == null ? null : ref.getBrowseName().getName();
                    if (NodeIds.HasProperty.equals(ref.getReferenceTypeId())) {
                        // Engineering range/units are read as property values below, never kept as
                        // structural children; other properties are dropped too.
                        if ("EURange".equals(property)) {
                            euRange.put(current, id);
                        } else if ("EngineeringUnits".equals(property)) {
                            euUnit.put(current, id);
                        }
                        continue;
                    }
                    // A node reachable along several structural routes is recorded once, under the
                    // parent that reached it first.
                    if (!seen.add(id)) {
                        continue;
                    }
                    if (nodes.size() >= MAX_NODES) {
                        truncated = true;
                        break;
                    }
                    String parent = current.equals(start) ? OBJECTS : parentOf.get(current);
                    String reference = NodeIds.Organizes.equals(ref.getReferenceTypeId()) ? "Organizes" : "HasComponent";
                    LocalizedText display = ref.getDisplayName();
                    boolean variable = ref.getNodeClass() == NodeClass.Variable;
                    String nodeId = absolute(id);
                    parentOf.put(id, nodeId);
                    index.put(id, nodes.size());
                    nodes.add(new ImportedSpace.Node(nodeId, parent, reference, property,
                            display == null ? property : display.getText(),
                            variable ? "Variable" : "Object", null, null, null, null, null, null));
                    queue.add(id);
                }
            }

            readVariables();
            return new Result(new ImportedSpace(endpoint, Instant.now().toString(), nodes), truncated);
        }

        /** Every Forward HierarchicalReferences Object/Variable child of {@code node}, following continuation points. */
        private List<ReferenceDescription> browse(NodeId node) throws UaException {
            List<ReferenceDescription> out = new ArrayList<>();
            BrowseResult result = client.browse(new BrowseDescription(node, BrowseDirection.Forward,
                    NodeIds.HierarchicalReferences, true,
                    UInteger.valueOf(NodeClass.Object.getValue() | NodeClass.Variable.getValue()),
                    UInteger.valueOf(BrowseResultMask.All.getValue())));
            while (true) {
                if (result.getReferences() != null) {
                    out.addAll(List.of(result.getReferences()));
                }
                ByteString cp = result.getContinuationPoint();
                if (cp == null || cp.isNull() || out.size() > MAX_NODES) {
                    return out;
                }
                result = client.browseNext(false, List.of(cp)).getResults()[0];
            }
        }

        /** Reads data type, value rank, current value and engineering range/units of every Variable. */
        private void readVariables() throws UaException {
            List<NodeId> variables = new ArrayList<>();
            for (var e : index.entrySet()) {
                if (nodes.get(e.getValue()).variable()) {
                    variables.add(e.getKey());
                }
            }
            for (int from = 0; from < variables.size(); from += READ_BATCH) {
                List<NodeId> batch = variables.subList(from, Math.min(variables.size(), from + READ_BATCH));
                List<ReadValueId> reads = new ArrayList<>();
                for (NodeId id : batch) {
                    reads.add(new ReadValueId(id, AttributeId.DataType.uid(), null, QualifiedName.NULL_VALUE));
                    reads.add(new ReadValueId(id, AttributeId.ValueRank.uid(), null, QualifiedName.NULL_VALUE));
                    reads.add(new ReadValueId(id, AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE));
                    // A missing property slot reads the variable's own value as a placeholder, keeping
                    // five reads per variable; its result is ignored.
                    NodeId range = euRange.get(id);
                    NodeId unit = euUnit.get(id);
                    reads.add(new ReadValueId(range == null ? id : range, AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE));
                    reads.add(new ReadValueId(unit == null ? id : unit, AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE));
                }
                DataValue[] results = client.read(0, TimestampsToReturn.Neither, reads).getResults();
                for (int i = 0; i < batch.size(); i++) {
                    NodeId id = batch.get(i);
                    ImportedSpace.Node n = nodes.get(index.get(id));
                    Object type = results[5 * i].value().value();
                    Object rank = results[5 * i + 1].value().value();
                    Object value = results[5 * i + 2].value().value();
                    Double low = null;
                    Double high = null;
                    if (euRange.containsKey(id) && decode(results[5 * i + 3].value().value()) instanceof Range rg) {
                        low = rg.getLow();
                        high = rg.getHigh();
                    }
                    String unit = null;
                    if (euUnit.containsKey(id) && decode(results[5 * i + 4].value().value()) instanceof EUInformation eu
                            && eu.getDisplayName() != null) {
                        unit = eu.getDisplayName().getText();
                    }
                    nodes.set(index.get(id), new ImportedSpace.Node(n.nodeId(), n.parent(), n.reference(), n.browseName(),
                            n.displayName(), n.nodeClass(),
                            type instanceof NodeId t ? t.toParseableString() : "i=12",
                            rank instanceof Number r ? r.intValue() : -1, low, high, unit, json(value)));
                }
            }
        }

        /** Decodes an extension-object property value (EURange / EngineeringUnits), or null. */
        private Object decode(Object value) {
            if (value instanceof ExtensionObject xo) {
                try {
                    return xo.decode(client.getStaticEncodingContext());
                } catch (RuntimeException undecodable) {
                    return null;
                }
            }
            return null;
        }

        private String absolute(NodeId id) {
            return id.expanded().absolute(ns).map(ExpandedNodeId::toParseableString).orElse(id.toParseableString());
        }
    }

    /** Renders a decoded attribute value into the JSON-shaped value the model rows carry. */
    static Object json(Object value) {
        if (value == null) {
            return null;
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            // Arrays are capped at 1000 elements.
            for (int i = 0, n = Array.getLength(value); i < n && i < 1000; i++) {
                list.add(json(Array.get(value, i)));
            }
            return list;
        }
        return switch (value) {
            case Boolean b -> b;
            case UNumber u -> u.longValue();
            case Float f -> Float.isFinite(f) ? f : null;
            case Double d -> Double.isFinite(d) ? d : null;
            case Number n -> n;
            case String s -> s;
            case LocalizedText t -> t.getText();
            case QualifiedName q -> q.getName();
            case DateTime dt -> dt.getJavaInstant().toString();
            case ByteString bs -> bs.isNull() ? null : Base64.getEncoder().encodeToString(bs.bytesOrEmpty());
            case NodeId id -> id.toParseableString();
            // Structured values have no flat rendering.
            case ExtensionObject x -> null;
            default -> String.valueOf(value);
        };
    }
}
