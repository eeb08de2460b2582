/*
 * Resolves machine kinds by name, letting the run's own kinds take precedence over the built-in
 * catalog and listing both sets of names in a stable order.
 */
package de.zentevex.plantfx.plant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The machine-kind catalog of a run: the built-in kinds ({@link MachineKinds}) extended by own
 * kinds, which override (same name) or extend (new name) them. {@link #BUILT_IN} is just the
 * built-in catalog.
 */
public record Kinds(Map<String, MachineKind> own) {

    /** Only the built-in kinds. */
    public static final Kinds BUILT_IN = new Kinds(Map.of());

    public Kinds {
        // Copying into a LinkedHashMap keeps the caller's order and isolates the record from later
        // changes to the argument map.
        own = Collections.unmodifiableMap(new LinkedHashMap<>(own));
    }

    /** The kind for a name; an unknown name throws {@link IllegalArgumentException}. */
    public MachineKind get(String name) {
        MachineKind kind = own.get(name);
        // Own kinds win; otherwise the lookup falls through to MachineKinds.get, which throws for
        // an unknown name.
        return kind != null ? kind : MachineKinds.get(name);
    }

    public boolean has(String name) {
        return own.containsKey(name) || MachineKinds.names().contains(name);
    }

    /** All known kind names, built-in first, own after that (overrides keep the place). */
    public Set<String> names() {
        // The LinkedHashSet ignores an own name that is already built in, so an override keeps its
        // built-in position.
        Set<String> names = new LinkedHashSet<>(MachineKinds.names());
        names.addAll(own.keySet());
        return Collections.unmodifiableSet(names);
    }

    public static boolean isBuiltIn(String name) {
        return MachineKinds.names().contains(name);
    }

    public boolean isEmpty() {
        return own.isEmpty();
    }
}
