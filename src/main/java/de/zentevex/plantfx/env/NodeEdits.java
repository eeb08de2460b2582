/*
 * Edits the nodes mapping, whose keys are slash-separated node paths and whose values are mappings
 * of overrides, always returning a new map and never changing the one given. rename, remove,
 * restore and renameSite produce the edited copy, while dropped and droppedTags compare an edit's
 * before and after state or inspect its op to list which other entries it takes away. Entries left
 * without overrides are dropped by put, so an edited mapping never holds an empty entry.
 */
package de.zentevex.plantfx.env;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Edits of the {@code nodes} mapping; each returns a changed copy.
 */
public final class NodeEdits {

    private NodeEdits() {
    }

    /** A copy of an entry's current overrides, empty when it has none. */
    private static Map<String, Object> entry(Map<String, Object> nodes, String path) {
        // The copy lets the edit change the entry without touching the caller's map. A non-mapping
        // value is treated as no overrides.
        return nodes.get(path) instanceof Map<?, ?> m
                ? new LinkedHashMap<>((Map<String, Object>) m) : new LinkedHashMap<>();
    }

    private static void put(Map<String, Object> out, String path, Map<String, Object> entry) {
        // Keeps the mapping free of empty entries, so undoing the last override also drops the
        // key.
        if (entry.isEmpty()) {
            out.remove(path);
        } else {
            out.put(path, entry);
        }
    }

    /**
     * Names a node; a name equal to the generated one drops the override, any other is
     * kept. An entry left empty is dropped.
     */
    public static Map<String, Object> rename(Map<String, Object> nodes, String path,
                                             String generated, String name) {
        Map<String, Object> out = new LinkedHashMap<>(nodes);
        Map<String, Object> entry = entry(nodes, path);
        // Matching the generated name means the override would change nothing.
        if (name.equals(generated)) {
            entry.remove("name");
        } else {
            entry.put("name", name);
        }
        put(out, path, entry);
        return out;
    }

    /**
     * Marks a node removed: the entries of it and of everything below it are replaced by
     * the mark.
     */
    public static Map<String, Object> remove(Map<String, Object> nodes, String path) {
        Map<String, Object> out = new LinkedHashMap<>();
        nodes.forEach((k, v) -> {
            // Drops the node's own entry and all entries below it: for path "S/A", "S/A" and
            // "S/A/x" go, but "S/AB" stays.
            if (!k.equals(path) && !k.startsWith(path + "/")) {
                out.put(k, v);
            }
        });
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("remove", true);
        // Put last, so the mark moves to the end of the map's order.
        out.put(path, entry);
        return out;
    }

    /** Takes the removal mark off a node, keeping its other overrides. */
    public static Map<String, Object> restore(Map<String, Object> nodes, String path) {
        Map<String, Object> out = new LinkedHashMap<>(nodes);
        Map<String, Object> entry = entry(nodes, path);
        entry.remove("remove");
        put(out, path, entry);
        return out;
    }

    /** Renames a site: the entries below it move to the new key. */
    public static Map<String, Object> renameSite(Map<String, Object> nodes,
                                                 String from, String to) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Only keys below the site move, for example "A/x" becomes "B/x". The key "A" itself and
        // "AB/x" stay as they are.
        nodes.forEach((k, v) -> out.put(k.startsWith(from + "/")
                ? to + k.substring(from.length()) : k, v));
        return out;
    }

    /**
     * The entries an edit dropped besides those of its own target: keys of before that
     * after no longer has. Site renames and tag edits drop none.
     */
    public static List<String> dropped(Map<String, Object> before, Map<String, Object> after,
                                       Map<String, Object> op) {
        Object type = op.get("type");
        // These ops change no node keys, so nothing counts as dropped.
        if ("renameSite".equals(type) || KindEdits.isTagOp(String.valueOf(type))) {
            return List.of();
        }
        // For any other op type the target is null, and every key that disappeared is listed.
        String target = switch (String.valueOf(type)) {
            case "renameNode", "removeNode", "restoreNode" -> String.valueOf(op.get("path"));
            case "removeArea" -> op.get("site") + "/" + op.get("area");
            case "removeSite" -> String.valueOf(op.get("site"));
            default -> null;
        };
        List<String> out = new ArrayList<>();
        for (String key : before.keySet()) {
            if (after.containsKey(key)) {
                continue;
            }
            // Entries under the edit's own target were removed on purpose and are not reported.
            if (target != null && (key.equals(target) || key.startsWith(target + "/"))) {
                continue;
            }
            out.add(key);
        }
        return out;
    }

    /**
     * The machine tag overrides a removed kind tag takes with it: of every machine of the
     * same kind whose entry changes that tag. Empty when the op removes no kind tag.
     */
    public static List<String> droppedTags(Map<String, Object> before, Map<String, Object> op) {
        // Only a removal at kind scope drops the tag for all machines of the kind.
        if (!"removeTag".equals(op.get("type")) || "machine".equals(op.get("scope"))
                || !(op.get("path") instanceof String path)) {
            return List.of();
        }
        String[] s = path.split("/", -1);
        // A tag path needs at least 6 levels: the machine sits at index 4, and the tag starts at
        // index 5 and may itself contain slashes.
        if (s.length < 6) {
            return List.of();
        }
        String tag = String.join("/", List.of(s).subList(5, s.length));
        // For example, "press3" gives "press", so every machine of the kind shares the same key.
        String kind = kindOfLevel(s[4]);
        List<String> out = new ArrayList<>();
        before.forEach((key, entry) -> {
            String[] k = key.split("/", -1);
            // Only machine entries, which are exactly 5 levels, are checked, whatever their
            // position; each entry whose tags mention the removed tag yields the key plus the tag,
            // for example ".../press1/Motor/Temp".
            if (k.length == 5 && kindOfLevel(k[4]).equals(kind)
                    && entry instanceof Map<?, ?> m && m.get("tags") instanceof Map<?, ?> tags
                    && tags.containsKey(tag)) {
                out.add(key + "/" + tag);
            }
        });
        return out;
    }

    /** A machine's level without its trailing number: the key of its kind. */
    private static String kindOfLevel(String level) {
        int end = level.length();
        // Strips all trailing digits, so "press12" gives "press" and "12" gives the empty string.
        while (end > 0 && Character.isDigit(level.charAt(end - 1))) {
            end--;
        }
        return level.substring(0, end);
    }

    /** Keeps only the entries whose path still exists. */
    public static Map<String, Object> prune(Map<String, Object> nodes,
                                            Predicate<String> exists) {
        Map<String, Object> out = new LinkedHashMap<>();
        nodes.forEach((k, v) -> {
            // The predicate decides per key; order is kept and entry values are not copied.
            if (exists.test(k)) {
                out.put(k, v);
            }
        });
        return out;
    }
}
