/*
 * Lists the declared value types and converts them to and from lowercase ids.
 */
package de.zentevex.plantfx.plant;

import java.util.Locale;

/**
 * A tag value's declared type.
 */
public enum ValueType {

    DOUBLE,
    INT,
    BOOLEAN,
    STRING;

    /** The lowercase id. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The type for an id, or null for an unknown one. */
    public static ValueType of(String id) {
        for (ValueType t : values()) {
            // Matching is exact: an id of "DOUBLE" or null matches nothing and yields null.
            if (t.id().equals(id)) {
                return t;
            }
        }
        return null;
    }

    /** True for the numeric types. */
    public boolean number() {
        return this == DOUBLE || this == INT;
    }
}
