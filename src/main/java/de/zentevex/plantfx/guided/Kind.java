/*
 * Names the five kinds of answer a guided-setup question can expect.
 */
package de.zentevex.plantfx.guided;

/** What kind of answer one question expects. */
public enum Kind {
    CHOICE,
    MULTI,
    NUMBER,
    TEXT,
    TOGGLE
}
