package de.zentevex.plantfx.ui;

import java.time.Instant;

/** The state of a simulation run. */
public record RunInfo(RunState state, String environment, Instant startedAt, String error, String reason,
        boolean changedSinceStart) {

    /** A {@code reason} value naming authentication. */
    public static final String AUTH = "auth";
}
