/*
 * Names the time behaviours of a numeric channel and maps each one to and from a lowercase text
 * id.
 */
package de.zentevex.plantfx.plant;

import java.util.Locale;

/** How a numeric channel behaves in time. */
public enum Behaviour {
    WAVE,
    COUNTER,
    STATE,
    CONSTANT;

    /** The lowercase id ({@link #WAVE} → {@code "wave"}). */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The behaviour of an id, or {@code null} for an unknown one. */
    public static Behaviour of(String id) {
        // Matching is exact against id(), so "Wave" or null yields null.
        for (Behaviour b : values()) {
            if (b.id().equals(id)) {
                return b;
            }
        }
        return null;
    }
}
