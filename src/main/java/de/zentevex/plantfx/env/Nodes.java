/*
 * Holds modeler node edits as an immutable path-to-Node map and answers three lookups: the nearest
 * removed path on the way to a given path, the display name for a path, and the tag catalog of a
 * machine whose entry changes its tags.
 */
package de.zentevex.plantfx.env;

import de.zentevex.plantfx.plant.MachineKind;

import java.util.Map;

/**
 * Modeler-node edits: what to rename, what to drop, keyed by slash-separated
 * path. A removed path simply creates nothing.
 */
public record Nodes(Map<String, Node> byPath, Map<String, MachineKind> machineTags) {

    /** name == null means "render under the generated name". */
    public record Node(String name, boolean remove) {}

    /** No edits at all. */
    public static final Nodes NONE = new Nodes(Map.of());

    public Nodes {
        // Map.copyOf makes the map unmodifiable and rejects null keys or values.
        byPath = Map.copyOf(byPath);
        machineTags = Map.copyOf(machineTags);
    }

    /** Without machine tag changes. */
    public Nodes(Map<String, Node> byPath) {
        this(byPath, Map.of());
    }

    public boolean isEmpty() {
        return byPath.isEmpty();
    }

    /**
     * The removed ancestor path (the path itself or any parent in it), or null.
     * A removed node takes its whole subtree with it.
     */
    public String removedAt(String path) {
        // Walks prefixes from the shortest: for "s/a/b" it checks "s", then "s/a", then "s/a/b",
        // returning the topmost removed one.
        for (int end = path.indexOf('/');; end = path.indexOf('/', end + 1)) {
            String prefix = end < 0 ? path : path.substring(0, end);
            Node node = byPath.get(prefix);
            if (node != null && node.remove()) return prefix;
            if (end < 0) return null;
        }
    }

    public String name(String path, String generated) {
        Node node = byPath.get(path);
        // Only an exact path match renames; names set on ancestors do not apply.
        return node != null && node.name() != null ? node.name() : generated;
    }

    /**
     * The tag catalog of the machine at {@code path} (site first): its own when its entry
     * changes tags, else {@code kind}.
     */
    public MachineKind tags(String path, MachineKind kind) {
        MachineKind own = machineTags.get(path);
        return own != null ? own : kind;
    }
}
