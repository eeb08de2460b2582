/*
 * Lists the interview styles, each with a string id; of maps an id back to its style.
 */
package de.zentevex.plantfx.guided;

/**
 * How the interview asks.
 */
public enum Style {
    BLOCKS("blocks"),
    GOAL("goal");

    private final String id;

    Style(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Ids are matched exactly and case-sensitively. An unknown or null id throws.
     */
    public static Style of(String id) {
        for (Style s : values()) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        throw new IllegalArgumentException("unknown style '" + id + "'; known styles: blocks, goal");
    }
}
