/*
 * Injects OPC UA faults. A server restart or session drop acts on the PlantServer at once. The
 * other kinds become a per-tag mode (bad, uncertain, frozen, stale) held with an end time. modeOf
 * reads a mode back for a tag and drops it once the time is past. After storing a mode, inject
 * primes the server's sink for the affected tags. Every injection that takes effect is logged
 * through FaultCatalog at injection time; a skipped restart or an empty target only writes to the
 * class logger.
 */
package de.zentevex.plantfx.faults;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.Format;
import de.zentevex.plantfx.opcua.PlantServer;
import de.zentevex.plantfx.plant.Tag;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.lang.System.Logger.Level;
import java.lang.System.Logger;

/**
 * The OPC UA fault kinds, logged at injection: a server restart, a session drop, and the mode
 * faults on tags. A mode fault lasts {@link #VALUE_FAULT} simulation time and ends on its own,
 * unless injected permanently, in which case it stays.
 */
public final class OpcUaFaults {

                private static final Logger LOG = System.getLogger(OpcUaFaults.class.getName());

                /** How long a mode fault lasts (simulation time), then it clears itself. */
                public static final Duration VALUE_FAULT = Duration.ofMinutes(1);

                /** How long a server restart keeps the endpoint down. */
                public static final Duration DOWN = Duration.ofSeconds(5);

                private final PlantServer server;
                private final Supplier<Instant> simNow;

                /**
                 * Returned by modeOf; the fault kind selects it in inject.
                 */
                public enum Mode {
                            BAD, UNCERTAIN, FROZEN, STALE
                        }

                /**
                 * until is inclusive epoch millis of simulation time; Long.MAX_VALUE marks a
                 * permanent fault.
                 */
                private record Active(Mode mode, long until) {
                        }

                /** Active quality/value faults on the tags they hold. */
                private final Map<Tag, Active> active = new ConcurrentHashMap<>();
                /** Targets already warned about, per (target, kind). */
                private final Set<String> warned = ConcurrentHashMap.newKeySet();

                public OpcUaFaults(PlantServer server, Supplier<Instant> simNow) {
                            this.server = server;
                            this.simNow = simNow;
                        }

                /**
                 * The mode in effect at {@code sim}, or {@code null} once it has expired (an expiry
                 * removes itself).
                 */
                public Mode modeOf(Tag tag, Instant sim) {
                            // Expiry is lazy: an entry stays in the map until a read finds it past
                            // its end.
                            Active entry = active.get(tag);
                            if (entry == null) {
                                        return null;
                                    }
                            // Inclusive end: injected at 0 ms, the mode still holds at 60000 and
                            // is gone at 60001.
                            if (sim.toEpochMilli() > entry.until()) {
                                        // The two-argument remove keeps a newer fault put on the
                                        // tag meanwhile.
                                        active.remove(tag, entry);
                                        return null;
                                    }
                            return entry.mode();
                        }

                /**
                 * Start a fault: a mode fault with {@code permanent=false} lasts {@link #VALUE_FAULT} of
                 * simulation time, with {@code true} it stays. {@code at} is a positional path.
                 */
                public void inject(Environment.FaultSpec spec, boolean permanent) {
                            var type = FaultCatalog.get(spec.kind());
                            if (type == null || type.format() != Format.OPCUA) {
                                        throw new IllegalArgumentException("no OPC UA fault: " + spec.kind());
                                    }
                            // Read once, so the end time and the log share one instant.
                            Instant now = simNow.get();
                            Map<String, Object> fields = new LinkedHashMap<>();
                            fields.put("rule", type.rule());
                            switch (type.kind()) {
                                        case "opcua-server-restart" -> {
                                                        // The callback reads simNow when it runs, so the
                                                        // sink is primed with all server tags at the moment
                                                        // the restart finishes, not at injection.
                                                        boolean done = server.restart(DOWN, () -> server.sink().prime(server.tags(), simNow.get()));
                                                        if (!done) {
                                                                        // A restart is already under way: one crash at a time.
                                                                        LOG.log(Level.INFO,
                                                                                        "fault opcua-server-restart at " + spec.at() + ": a restart is under way, skipped");
                                                                        return;
                                                                    }
                                                        fields.put("downMs", DOWN.toMillis());
                                                        FaultCatalog.log(now, spec.at(), type, fields);
                                                    }
                                        case "opcua-session-drop" -> {
                                                        // The log records whatever dropSessions returns.
                                                        fields.put("sessions", server.dropSessions());
                                                        FaultCatalog.log(now, spec.at(), type, fields);
                                                    }
                                        default -> {
                                                        List<Tag> tags = tagsAt(spec.at());
                                                        if (tags.isEmpty()) {
                                                                        // A configuration problem, not a firing: warned once.
                                                                        if (warned.add(spec.at() + "|" + spec.kind())) {
                                                                                            LOG.log(Level.WARNING,
                                                                                                            "fault " + spec.kind() + " at " + spec.at() + ": no OPC UA tag there");
                                                                                    }
                                                                        return;
                                                                    }
                                                        Mode mode = switch (type.kind()) {
                                                            case "opcua-bad" -> Mode.BAD;
                                                            case "opcua-uncertain" -> Mode.UNCERTAIN;
                                                            case "opcua-frozen" -> Mode.FROZEN;
                                                            // Every other OPC UA kind reaching here maps to
                                                            // STALE.
                                                            default -> Mode.STALE;
                                                        };
                                                        // Example: injected at 1000 ms as a one-shot, the
                                                        // mode lasts until 61000 ms.
                                                        long until = permanent ? Long.MAX_VALUE : now.toEpochMilli() + VALUE_FAULT.toMillis();
                                                        for (Tag t : tags) {
                                                                        // put replaces any fault already on the tag, so a
                                                                        // one-shot can replace a permanent one.
                                                                        active.put(t, new Active(mode, until));
                                                                    }
                                                        // Prime the sink for these tags at the current simulation instant.
                                                        server.sink().prime(tags, now);
                                                        fields.put("tags", tags.size());
                                                        fields.put("until", until == Long.MAX_VALUE ? "end" : Instant.ofEpochMilli(until).toString());
                                                        FaultCatalog.log(now, spec.at(), type, fields);
                                                    }
                                    }
                        }

                /** {@code site/area/line}, {@code site/area/line/machine} or {@code site/area/line/cell/machine}. */
                List<Tag> tagsAt(String at) {
                            // The -1 limit keeps trailing empty parts, so "s/a/l/" has four parts
                            // with an empty machine name, which matches no tag.
                            String[] p = at.split("/", -1);
                            List<Tag> out = new ArrayList<>();
                            if (p.length < 3 || p.length > 5) {
                                return out;
                            }
                            // With four parts the last is the machine and any cell matches; only
                            // five parts also constrain the cell.
                            String machine = p.length >= 4 ? p[p.length - 1] : null;
                            String cell = p.length == 5 ? p[3] : null;
                            for (Tag t : server.tags()) {
                                // With no machine given, every tag of the line matches, the
                                // machine tags included.
                                if (t.line().site().equals(p[0]) && t.line().area().equals(p[1])
                                                && t.line().name().equals(p[2])
                                                && (machine == null
                                                                || (t.machine() != null && t.machine().generatedName().equals(machine)
                                                                                && (cell == null || t.machine().cell().equals(cell))))) {
                                                        out.add(t);
                                                    }
                            }
                            return out;
                        }

}
