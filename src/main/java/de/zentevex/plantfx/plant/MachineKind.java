/*
 * Describes a named machine kind as a list of tag templates, with an optional base kind, and looks
 * up a template by its name.
 */
package de.zentevex.plantfx.plant;

import java.util.List;

/**
 * A machine kind: the named template from which {@link Machine}s instantiate their tags.
 * {@link #basedOn} names the kind this one derives from, or is {@code null}.
 */
public record MachineKind(String name, List<TagSpec> tags, String basedOn) {

    public MachineKind(String name, List<TagSpec> tags) {
        this(name, tags, null);
    }

    /** The tag with this name, or {@code null} if the kind does not define it. */
    public TagSpec tag(String name) {
        // A linear scan, so if two templates share a name the first one is returned.
        for (TagSpec t : tags) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        return null;
    }
}
