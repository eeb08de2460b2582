package de.zentevex.plantfx.plant;

/** What a tag produces. */
public enum Kind {
    /** A single numeric value. */
    READING,
    /** A bundle of counters. */
    COUNTERS,
    /** A machine state. */
    STATUS,
    /** The active alarm list. */
    ALARMS,
    /** A text value. */
    TEXT,
    /** A recipe parameter set. */
    RECIPE,
    /** A report. */
    REPORT,
    /** An OEE snapshot. */
    OEE,
    /** A spectrum with thousands of bins. */
    SPECTRUM,
    /** An image. */
    IMAGE,
    /** An address-space subtree. */
    NAMESPACE,
    /** A state-machine status. */
    STATE
}
