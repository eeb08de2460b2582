/*
 * Holds one reply of a question with value, label, hint and the answers its pick writes; the short
 * constructor sets no hint.
 */
package de.zentevex.plantfx.guided;

import java.util.Map;

/** One reply of a question; picking it writes its values into the answers. */
public record Option(String value, String label, String hint, Map<String, Object> sets) {
    /** An option without a hint. */
    public Option(String value, String label, Map<String, Object> sets) {
        this(value, label, null, sets);
    }
}
