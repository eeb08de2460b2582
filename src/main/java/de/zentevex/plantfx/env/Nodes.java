/*
 * Holds modeler node edits as an immutable path-to-Node map and answers two lookups: the nearest
 * removed path on the way to a given path, and the display name for a path.
 */
package de.zentevex.plantfx.env;

import java.util.Map;

/**
 * Modeler-node edits: what to rename, what to drop, keyed by slash-separated
 * path. A removed path simply creates nothing.
 */
public record Nodes(Map<String, Node> byPath) {

    /** name == null means "render under the generated name". */
    public record Node(String name, boolean remove) {}

    /** No edits at all. */
    public static final Nodes NONE = new Nodes(Map.of());

    public Nodes {
        // Map.copyOf makes the map unmodifiable and rejects null keys or values.
        byPath = Map.copyOf(byPath);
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
}
