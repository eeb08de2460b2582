/*
 * Holds an imported address space as a record that Jackson reads from and writes to a single JSON
 * file. read decodes the file, ignoring unknown fields, and rejects it when it has too many nodes
 * or when a node lacks one of the required fields. write replaces the target file through a
 * temporary file beside it. ImportedNamespace builds its nodes from the Node list.
 */
package de.zentevex.plantfx.opcua;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * An imported OPC UA address space as one JSON document.
 *
 * <p>Values and ranges go through a JSON round trip, so the types are the decoded Java shapes. The
 * {@code dataType} is the source's declared type id ({@code i=10} …) or some other text; where it is not a
 * built-in id, the {@code value} decides the concrete built-in type.
 *
 * @param endpoint what was browsed
 * @param importedAt when
 * @param nodes the nodes of the space
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ImportedSpace(String endpoint, String importedAt, List<Node> nodes) {

    /** The largest number of nodes an import may have. */
    public static final int MAX_NODES = 50_000;
    /**
     * These are the nodeClass texts; only an exact "Variable" counts as a variable, and any other
     * class is built as a folder.
     */
    public static final String OBJECT = "Object";
    public static final String VARIABLE = "Variable";

    public ImportedSpace {
        // A missing nodes array becomes an empty list, so nodes() is never null.
        nodes = nodes == null ? List.of() : List.copyOf(nodes);
    }

    /** {@code nodeId}/{@code parent} are ExpandedNodeId strings ({@code i=2258},
     *  {@code ns=2;s=Line.Tank.Level}). */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Node(String nodeId, String parent, String reference, String browseName, String displayName,
                       String nodeClass, String dataType, Integer valueRank, Double euLow, Double euHigh,
                       String unit, Object value) {

        public boolean variable() {
            return VARIABLE.equals(nodeClass);
        }
    }

    /** The number of variables. */
    public long variables() {
        return nodes.stream().filter(Node::variable).count();
    }

    /** Reads an import file; IOException also on malformed JSON or a node-count/shape violation. */
    public static ImportedSpace read(Path file) throws IOException {
        ImportedSpace s = JSON.readValue(file.toFile(), ImportedSpace.class);
        // This is checked before the per-node checks; exactly 50 000 nodes still pass.
        if (s.nodes().size() > MAX_NODES) throw new IOException("more than " + MAX_NODES + " nodes");
        for (Node n : s.nodes()) {
            // Only these four fields are required; all others may be absent from the file.
            if (n.nodeId() == null || n.parent() == null || n.browseName() == null || n.nodeClass() == null) {
                throw new IOException("a node without nodeId, parent, browseName or nodeClass");
            }
        }
        return s;
    }

    /** Writes indented JSON to a temporary file beside the target, then moves it over the target atomically. */
    public void write(Path file) throws IOException {
        // The absolute path is used so that a bare file name still has a parent directory to
        // create.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // The temporary file sits in the same directory, so the move stays on one file system and
        // a reader sees either the old file or the complete new one.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        JSON.writeValue(tmp.toFile(), this);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Unknown properties are ignored, so files with extra fields still load; output is indented.
     */
    private static final ObjectMapper JSON = new ObjectMapper()
        .enable(SerializationFeature.INDENT_OUTPUT)
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
}
