/*
 * Tracks when one Sparkplug edge node and its devices pause and resume, and writes a structured
 * "bridge" event through Log.event for each transition. The constructor works out once which
 * devices have at least one bridged tag, and whether the node as a whole does, so only bridged
 * targets ever log a pause. pausedAt keeps the start instant per device in slots 0..n-1 and the
 * node's own in slot n. A non-null slot suppresses repeated pause events, and the resume clears it
 * and reports the elapsed time. Device indices must follow the order of spec.devices().
 */
package de.zentevex.plantfx.sparkplug;

import de.zentevex.plantfx.Log;
import de.zentevex.plantfx.plant.Tag;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;

/**
 * Logs "bridge" events when an edge node or one of its devices pauses and
 * resumes, so that bridged tags can be told apart from data loss.
 */
final class BridgeLog {

    /**
     * Event target for the node, "group/edgeNode"; device targets append "/deviceId" to it.
     */
    private final String node;
    private final boolean nodeBridged;
    private final String[] devices;
    private final boolean[] deviceBridged;
    /**
     * A null slot means that target is not paused right now.
     */
    private final Instant[] pausedAt;

    BridgeLog(SparkplugMapping.NodeSpec spec) {
        this.node = spec.groupId() + "/" + spec.edgeNodeId();
        int n = spec.devices().size();
        this.devices = new String[n];
        this.deviceBridged = new boolean[n];
        // Starts from the node's own tags and is then OR-ed with each device's flag in the loop
        // below.
        boolean any = spec.nodeTags().stream().anyMatch(Tag::bridged);
        for (int i = 0; i < n; i++) {
            devices[i] = spec.devices().get(i).deviceId();
            deviceBridged[i] = spec.devices().get(i).tags().stream().anyMatch(Tag::bridged);
            any |= deviceBridged[i];
        }
        /* the node counts as bridged if any of its own or its devices' tags is bridged */
        this.nodeBridged = any;
        /* slot n holds the pause of the node itself */
        this.pausedAt = new Instant[n + 1];
    }

    /** The node stops publishing; logged once until it resumes. */
    void nodePaused(Instant sim, String reason) {
        // A second pause while already paused keeps the first instant, so the reported duration
        // spans the whole outage.
        if (nodeBridged && pausedAt[devices.length] == null) {
            pausedAt[devices.length] = sim;
            event(sim, node, "paused", reason, null);
        }
    }

    /** The node publishes again; the duration says how long it was paused. */
    void nodeResumed(Instant sim) {
        // No bridged check is needed here, because the slot only becomes non-null through a
        // bridged pause; a resume without a pause logs nothing.
        Instant since = pausedAt[devices.length];
        if (since != null) {
            pausedAt[devices.length] = null;
            event(sim, node, "resumed", null, Duration.between(since, sim));
        }
    }

    /** A device outage starts; logged once until the device resumes. */
    void devicePaused(int i, Instant sim) {
        // The index must lie within 0..n-1; n itself would address the node's slot.
        if (deviceBridged[i] && pausedAt[i] == null) {
            pausedAt[i] = sim;
            event(sim, node + "/" + devices[i], "paused", "device-outage", null);
        }
    }

    void deviceResumed(int i, Instant sim) {
        Instant since = pausedAt[i];
        if (since != null) {
            pausedAt[i] = null;
            // Unlike the node resume, the device resume repeats the reason "device-outage".
            event(sim, node + "/" + devices[i], "resumed", "device-outage",
                    Duration.between(since, sim));
        }
    }

    private static void event(Instant sim, String target, String state, String reason,
            Duration duration) {
        // A LinkedHashMap keeps the fields in insertion order. Example: paused at 10:00:00.000 and
        // resumed at 10:00:05.250 gives durationMs 5250 after simTime, target, state and reason.
        var fields = new LinkedHashMap<String, Object>();
        fields.put("simTime", sim.toString());
        fields.put("target", target);
        fields.put("state", state);
        if (reason != null) {
            fields.put("reason", reason);
        }
        if (duration != null) {
            fields.put("durationMs", duration.toMillis());
        }
        Log.event("bridge", fields);
    }
}
