/*
 * Arms JSON faults on a resolved tag with inject, then corrupts outgoing messages for that tag
 * with apply. A silent fault never enters the armed lists: it only records an end time, and until
 * then apply returns the shared SKIP. Other faults wait in a per-tag list. Each message takes the
 * first one-shot, else the next permanent fault in rotation. mutate builds the new topic or bytes.
 * The returned Out carries two callbacks: sent logs a one-shot, and failed puts it back at the
 * head of its list. Bindings are loaded on first use and shared by inject, tagFor and describe.
 */
package de.zentevex.plantfx.faults;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.Format;
import de.zentevex.plantfx.model.UnsModelWriter;
import de.zentevex.plantfx.namespace.NamespaceTargets;
import de.zentevex.plantfx.namespace.Replayed;
import de.zentevex.plantfx.namespace.Snapshot;
import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.plant.Tag;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The JSON fault kinds: publish-time mutations ({@code inject()} then {@code apply()}) that damage
 * the outgoing message. Wrong unit, wrong type, typo, missing field, truncated payload, silent loss.
 *
 * Each fault is permanent (applied to every message) or one-shot (spent on the next message that
 * can carry it). A one-shot is logged when its message is sent, a permanent fault once at injection.
 */
public final class JsonFaults {

            private static final System.Logger LOG = System.getLogger(JsonFaults.class.getName());

            /**
             * One mapper, shared by every thread, for both readTree and writeValueAsString; it is
             * never reconfigured after construction.
             */
            private static final ObjectMapper JSON = new ObjectMapper();

            /**
             * Maps a unit to another unit for the same quantity. mutate looks up the payload's
             * unit, or the tag's unit, here; a unit that is not a key gets a fallback chosen in
             * mutate.
             */
            private static final Map<String, String> OTHER_UNIT = Map.ofEntries(Map.entry("°C", "°F"),
                Map.entry("°F", "°C"), Map.entry("K", "°C"), Map.entry("bar", "psi"), Map.entry("mbar", "Pa"), Map.entry("mm", "in"),
                Map.entry("m", "ft"), Map.entry("kW", "hp"), Map.entry("kWh", "MJ"), Map.entry("rpm", "Hz"), Map.entry("%", "‰"),
                Map.entry("l/min", "gal/min"), Map.entry("m³/h", "l/min"), Map.entry("mm/s", "in/s"), Map.entry("m/min", "ft/min"),
                Map.entry("kN", "lbf"), Map.entry("N", "lbf"), Map.entry("Nm", "lbf·ft"), Map.entry("deg", "rad"),
                Map.entry("s", "min"), Map.entry("spm", "Hz"), Map.entry("kg", "lb"), Map.entry("A", "mA"), Map.entry("V", "kV"));

            /** What one fault did to one payload: the new bytes, and the effect to commit once they are live. */
            public static final class Out {

                        /**
                         * Null only in SKIP; otherwise the topic to publish, which a typo changes.
                         */
                        private final String topic;
                        private final byte[] payload;
                        /**
                         * True only for SKIP, whose topic and payload are null, so a caller checks
                         * skip() before using them.
                         */
                        private final boolean skip;
                        /**
                         * Set only by the typo mutation.
                         */
                        private final boolean unretain;
                        /**
                         * apply builds both callbacks. For a permanent fault, onSent does nothing
                         * and onFailed calls rearm, which returns at once.
                         */
                        private final Runnable onSent;
                        private final Runnable onFailed;

                        /**
                         * Private: only SKIP and apply create Out values.
                         */
                        private Out(String topic, byte[] payload, boolean skip, boolean unretain, Runnable onSent, Runnable onFailed) {
                            this.topic = topic;
                            this.payload = payload;
                            this.skip = skip;
                            this.unretain = unretain;
                            this.onSent = onSent;
                            this.onFailed = onFailed;
                        }

                        public String topic() {
                            return topic;
                        }

                        /**
                         * Returns the held array itself, not a copy.
                         */
                        public byte[] payload() {
                            return payload;
                        }

                        /** Drop the message unsent (the silent fault). */
                        public boolean skip() {
                            return skip;
                        }

                        /** The retain flag: a misspelled topic publishes non-retained. */
                        public boolean retained(boolean tag) {
                            // The caller's retain flag survives unless the fault clears it:
                            // tag=true with unretain=true gives false; tag=false always stays
                            // false.
                            return tag && !unretain;
                        }

                        /** The message is away: a one-shot fault is logged. */
                        public void sent() {
                            // Runs the logging callback that apply built; a permanent fault was
                            // already logged in inject, so nothing is written here for it.
                            onSent.run();
                        }

                        /** The message was not delivered: a one-shot is put back for a message that can carry it. */
                        public void failed() {
                            // Runs rearm for this tag and fault, which puts a one-shot back at the
                            // front of the list.
                            onFailed.run();
                        }
                    }

            /**
             * One shared instance for every silenced message; both callbacks are no-ops, so a
             * dropped message is neither logged nor rearmed.
             */
            private static final Out SKIP = new Out(null, null, true, false, () -> {}, () -> {});

            /** An armed fault: its type, its position, and whether it stays armed. */
            private record Armed(FaultCatalog.FaultType type, String at, boolean permanent) {}

            /** Publish-time corruption of one message: the new bytes, and what the log says. */
            private record Mutation(String topic, byte[] payload, boolean unretain, Map<String, Object> fields) {}

            private final Plant plant;
            private final Supplier<Instant> simNow;
            private final Environment env;
            /**
             * Null until bindings() first runs. Volatile so a value written by one thread is seen
             * by the others.
             */
            private volatile UnsModelWriter.Bindings bindings;

            /**
             * Reads the field once into a local. Two threads may both find null and both compute;
             * each uses its own result, and the later write stays.
             */
            private UnsModelWriter.Bindings bindings() {
                        UnsModelWriter.Bindings b = bindings;
                        if (b == null) {
                            b = UnsModelWriter.bindings(env, plant);
                            bindings = b;
                        }
                        return b;
                    }

            /** Armed mutations, in injection order, per target. */
            private final Map<Tag, List<Armed>> armed = new ConcurrentHashMap<>();

            /** Active silences: target until (exclusive, epoch millis). */
            private final Map<Tag, Long> silentUntil = new ConcurrentHashMap<>();

            /** Rotation cursor per target over its permanent mutations. */
            private final Map<Tag, int[]> turns = new ConcurrentHashMap<>();

            /** De-duplication for the "no JSON tag at this aim" warning (one per aim×kind). */
            private final Set<String> warned = ConcurrentHashMap.newKeySet();

            /**
             * simNow supplies the simulation instant for injection logs and for the start of a
             * one-shot silence; apply gets its own instant per message.
             */
            public JsonFaults(Environment env, Plant plant, Supplier<Instant> simNow) {
                this.env = env;
                this.plant = plant;
                this.simNow = simNow;
            }

            /**
             * An unknown or non-JSON kind is an error the caller sees. A target with nothing to
             * act on is only warned about, and the spec is dropped.
             */
            public void inject(Environment.FaultSpec spec, boolean permanent) {
                var type = FaultCatalog.get(spec.kind());
                if (type == null || type.format() != Format.JSON) {
                    throw new IllegalArgumentException("no JSON fault: " + spec.kind());
                }
                Tag tag = tagFor(spec.at(), type);
                if (tag == null) {
                    // Nothing to act on is a configuration problem, not a firing: say so once.
                    if (warned.add(spec.at() + "|" + spec.kind())) {
                        LOG.log(
                                System.Logger.Level.WARNING,
                                "fault " + spec.kind() + " at " + spec.at() + ": no JSON tag there it can act on");
                    }
                    return;
                }
                Instant now = simNow.get();
                // A silence goes in silentUntil rather than the armed lists, so it is logged here
                // at injection even when it is one-shot.
                if ("silent".equals(type.kind())) {
                    // Example: with a maxSilence of 30 s injected at epoch 1000 ms, until = 1000 +
                    // 5 × 30000 = 151000.
                    long until = permanent
                            ? Long.MAX_VALUE
                            // Five times the binding's maxSilence.
                            : now.toEpochMilli() + 5L * bindings().maxSilence(tag).toMillis();
                    // Keeping the later end means a second silence never shortens a running one,
                    // and a permanent one, at Long.MAX_VALUE, is never ended by a one-shot.
                    silentUntil.merge(tag, until, Math::max);
                    Map<String, Object> fields = new LinkedHashMap<>();
                    fields.put("rule", "mqttBinding.topics.maxSilence");
                    fields.put("tag", tag.publishedPath());
                    fields.put("until", until == Long.MAX_VALUE ? "end" : Instant.ofEpochMilli(until).toString());
                    FaultCatalog.log(now, spec.at(), type, fields);
                    return;
                }
                Armed a = new Armed(type, spec.at(), permanent);
                // The list is created once per tag and mutated only under its own monitor, the
                // same lock apply and rearm take.
                List<Armed> list = armed.computeIfAbsent(tag, t -> new ArrayList<>());
                synchronized (list) {
                    list.add(a);
                }
                // One-shots are logged instead by the Out's sent callback, with the topic actually
                // used.
                if (permanent) {
                    // A fault that stays needs its diagnosis exactly once, not once per message.
                    Map<String, Object> fields = new LinkedHashMap<>(describe(type, tag));
                    fields.put("tag", tag.publishedPath());
                    FaultCatalog.log(now, spec.at(), type, fields);
                }
            }

            /**
             * Transform one outgoing JSON message, or {@code null} when it goes out unchanged.
             */
            public Out apply(Tag tag, String topic, byte[] payload, Instant sim) {
                // The silent fault: an interval with no message at all.
                Long until = silentUntil.get(tag);
                // A silence whose time has passed is removed on the first message that sees it, so
                // lapsed entries linger until that tag publishes.
                if (until != null) {
                    // The end is exclusive: at exactly until the message goes out.
                    if (sim.toEpochMilli() < until) {
                        return SKIP;
                    }
                    // The two-argument remove only deletes if the value is unchanged, so a silence
                    // merged in by a concurrent inject survives.
                    silentUntil.remove(tag, until);
                }
                List<Armed> list = armed.get(tag);
                if (list == null) {
                    // No fault was ever armed on this tag: the message goes out unchanged.
                    return null;
                }
                Armed chosen;
                synchronized (list) {
                    if (list.isEmpty()) {
                        return null;
                    }
                    // A one-shot takes the message ahead of any permanent fault.
                    Armed a = null;
                    // Scans in list order, which is injection order except for rearmed one-shots
                    // at the front; the one-shot found is removed, so it is spent on this message.
                    for (int i = 0; i < list.size(); i++) {
                        if (!list.get(i).permanent()) {
                            a = list.remove(i);
                            break;
                        }
                    }
                    if (a == null) {
                        // Otherwise the permanent faults take turns.
                        int[] turn = turns.computeIfAbsent(tag, t -> new int[1]);
                        // floorMod keeps the index in range even after the int counter overflows;
                        // with three permanent faults, turns 0,1,2,3 pick indices 0,1,2,0.
                        a = list.get(Math.floorMod(turn[0]++, list.size()));
                    }
                    chosen = a;
                }
                Mutation m;
                try {
                    // Runs outside the lock, so a slow parse does not hold up inject or other
                    // messages for this tag.
                    m = mutate(chosen.type(), tag, topic, payload);
                } catch (IOException | RuntimeException e) {
                    // The message could not be reshaped: send it unchanged, and keep the fault armed.
                    m = null;
                }
                // For both a null result and an exception, a one-shot goes back to the front to
                // wait for a message that can carry it; a permanent fault never left the list.
                if (m == null) {
                    rearm(tag, chosen);
                    return null;
                }
                // A local copy of m that the callback lambda can capture.
                Mutation done = m;
                // skip is false. The log uses the message's simulation instant, not the injection
                // time.
                return new Out(m.topic(), m.payload(), false, m.unretain(),
                        () -> {
                            if (!chosen.permanent()) {
                                Map<String, Object> fields = new LinkedHashMap<>(done.fields());
                                fields.put("topic", done.topic());
                                FaultCatalog.log(sim, chosen.at(), chosen.type(), fields);
                            }
                        },
                        () -> rearm(tag, chosen));
            }

            /** A failed one-shot goes back to the head of the queue: it is still owed a message. */
            private void rearm(Tag tag, Armed entry) {
                // Permanent faults are never removed, so there is nothing to restore.
                if (entry.permanent()) {
                    return;
                }
                List<Armed> list = armed.computeIfAbsent(tag, t -> new ArrayList<>());
                synchronized (list) {
                    // Index 0 makes it the first one-shot apply finds, ahead of later injections.
                    list.add(0, entry);
                }
            }

            /**
             * The tag a fault at {@code at} acts on: a JSON payload it can corrupt. A position
             * resolving to a non-UNS level cannot be targeted; a position that does not resolve
             * is looked up among the namespace tags.
             */
            private Tag tagFor(String at, FaultCatalog.FaultType type) {
                // A null target means the position is not a plant level, so it is tried as a
                // namespace topic path instead.
                FaultTarget target = FaultTarget.resolve(plant, at);
                if (target == null) {
                    return namespaceTag(at, type);
                }
                // The UNS flag of the machine decides when one is given, else the line's; a
                // non-UNS level yields no tag and so only the warning.
                if (target.machine() == null ? !target.line().uns() : !target.machine().uns()) {
                    return null;
                }
                Tag first = null;
                // Takes the first match in plant.tags() order, among tags on exactly this line and
                // machine; a line-level target matches only tags without a machine.
                for (Tag t : plant.tags()) {
                    if (!t.line().equals(target.line()) || !Objects.equals(t.machine(), target.machine())) {
                        continue;
                    }
                    // Spectrum and image payloads are binary and cannot hold a JSON field.
                    boolean typed = t.kind() != Kind.SPECTRUM && t.kind() != Kind.IMAGE;
                    if ("wrong-unit".equals(type.kind())) {
                        // Only a reading carrying a unit can demonstrate a unit fault, and its
                        // binding must bind a unit or there is no mismatch to call out.
                        if (t.kind() == Kind.READING && bindings().unitBound(t)) {
                            return t;
                        }
                        continue;
                    }
                    // A reading is preferred for every other kind; failing that, the first
                    // non-binary tag seen is kept as a fallback.
                    if (t.kind() == Kind.READING) {
                        return t;
                    }
                    if (typed && first == null) {
                        first = t;
                    }
                }
                // wrong-unit has no fallback: without a unit-bound reading there is no target.
                return "wrong-unit".equals(type.kind()) ? null : first;
            }

            /**
             * The namespace tag under {@code at} a fault can act on: an object payload first; for a
             * typo, a truncation or a silence, any payload that is not "empty".
             */
            private Tag namespaceTag(String at, FaultCatalog.FaultType type) {
                Tag any = null;
                // Each site may spell the position differently, so the matching forms are gathered
                // per site name.
                Map<String, List<String>> forms = new HashMap<>();
                for (var site : env.sites()) {
                    forms.put(site.name(), NamespaceTargets.forms(site, at));
                }
                for (Tag t : plant.tags()) {
                    // Only tags replayed from a captured topic have a topic and payload snapshot
                    // to compare against.
                    if (!(t.replayed() instanceof Replayed.Topic topic)) {
                        continue;
                    }
                    // A tag on a site with no entry is matched against the position as given.
                    if (forms.getOrDefault(t.line().site(), List.of(at)).stream()
                            .noneMatch(a -> NamespaceTargets.under(topic.topic(), a))) {
                        continue;
                    }
                    // A wrong unit is stated at the top level of an object payload: only an object
                    // carrying one can demonstrate it.
                    boolean object = "json".equals(topic.payload().format()) && namespaceField(t) != null;
                    if ("wrong-unit".equals(type.kind())) {
                        // Snapshot fields are keyed by JSON Pointer, so a top-level unit appears
                        // as "/unit".
                        if (object && topic.payload().fields().containsKey("/unit")) {
                            return t;
                        }
                        continue;
                    }
                    if (object) {
                        return t;
                    }
                    // These three kinds need no field, only bytes to misspell the topic of, cut,
                    // or withhold; the first such tag is kept in case no object payload follows.
                    if (any == null && !"empty".equals(topic.payload().format())
                            && Set.of("typo", "truncated", "silent").contains(type.kind())) {
                        any = t;
                    }
                }
                return any;
            }

            /**
             * A field of the payload that a fault can be aimed at: the schema's first required field,
             * else the first declared property, else any field the example shows. Nothing can be
             * aimed at a payload that is not an object.
             */
            private static String namespaceField(Tag tag) {
                // The cast assumes a topic-replayed tag, which is all namespaceTag returns.
                Snapshot.Payload payload = ((Replayed.Topic) tag.replayed()).payload();
                var schema = payload.schema();
                // A schema counts as non-object only when it neither says object nor lists
                // properties; with no schema at all, the example's fields decide.
                if (schema != null && !"object".equals(schema.get("type")) && schema.get("properties") == null) {
                    // Not an object: nothing rides at a top-level field.
                    return null;
                }
                if (schema != null && schema.get("required") instanceof List<?> req && !req.isEmpty()) {
                    return String.valueOf(req.get(0));
                }
                // Which key counts as first depends on the iteration order of the schema's map.
                if (schema != null && schema.get("properties") instanceof Map<?, ?> props && !props.isEmpty()) {
                    return String.valueOf(props.keySet().iterator().next());
                }
                // Keys are JSON Pointers; the first segment is unescaped, ~1 before ~0, so
                // "/a~1b/c" gives "a/b".
                for (String pointer : payload.fields().keySet()) {
                    if (pointer.startsWith("/")) {
                        String first = pointer.substring(1);
                        int slash = first.indexOf('/');
                        return (slash < 0 ? first : first.substring(0, slash)).replace("~1", "/").replace("~0", "~");
                    }
                }
                return null;
            }

            /** The field whose absence makes a payload lose its contract. */
            private static String requiredField(Kind kind) {
                // Binary and namespace kinds throw; callers route namespace tags to namespaceField
                // first.
                return switch (kind) {
                    case READING, TEXT, STATE -> "value";
                    case COUNTERS -> "good";
                    case STATUS -> "state";
                    case ALARMS -> "active";
                    case OEE -> "oee";
                    case RECIPE, REPORT -> "ts";
                    case SPECTRUM, IMAGE -> throw new IllegalArgumentException("binary payload");
                    case NAMESPACE -> throw new IllegalArgumentException("a namespace payload has no fixed fields");
                };
            }

            /** The field to change for a wrong type. */
            private static String typedField(Kind kind) {
                // STATUS and ALARMS change a field other than the one missing-field removes.
                return switch (kind) {
                    case STATUS -> "mode";
                    case ALARMS -> "count";
                    default -> requiredField(kind);
                };
            }

            /**
             * The diagnosis fields for one fault on one tag: the rule it breaks, or the schema path
             * in the object type of the payload it corrupts.
             */
            private Map<String, Object> describe(FaultCatalog.FaultType type, Tag tag) {
                Map<String, Object> fields = new LinkedHashMap<>();
                // Binary payloads have no object type to look up.
                String objectType = tag.kind() == Kind.SPECTRUM || tag.kind() == Kind.IMAGE
                        ? null
                        : bindings().objectType(tag);
                // Namespace tags get a placeholder, so their paths read like "(no object
                // type)#/required".
                if (objectType == null && tag.kind() == Kind.NAMESPACE) {
                    objectType = "(no object type)";
                }
                boolean ns = tag.kind() == Kind.NAMESPACE;
                switch (type.kind()) {
                    case "typo" -> {
                        // Namespace topics cite the topics rule; other tags cite the level of the
                        // path that a typo misspells.
                        fields.put("rule", ns ? "mqttBinding.topics" : "mqttBinding.levels."
                            + (tag.machine() != null ? "machine" : "line"));
                    }
                    case "missing-field" -> {
                        fields.put("schemaPath", objectType + "#/required");
                        fields.put("field", ns ? namespaceField(tag) : requiredField(tag.kind()));
                    }
                    case "wrong-type" ->
                        fields.put("schemaPath", objectType + "#/properties/" + (ns ? namespaceField(tag) : typedField(tag.kind())) + "/type");
                    case "truncated" -> fields.put("rule", "json-syntax");
                    case "wrong-unit" ->
                        fields.put("schemaPath", objectType + "#/properties/unit/const");
                    // silent never reaches here from inject, which returns first; it throws for
                    // any other kind.
                    default -> throw new IllegalArgumentException(type.kind());
                }
                return fields;
            }

            /** Corrupt one outgoing payload, or {@code null} when this message cannot carry the fault. */
            private Mutation mutate(FaultCatalog.FaultType type, Tag tag, String topic, byte[] payload) throws IOException {
                // describe runs first, so an unknown kind throws before anything is built, and
                // apply treats that as an unchanged message.
                Map<String, Object> fields = describe(type, tag);
                switch (type.kind()) {
                    case "typo" -> {
                        // Misspell one level of the published path: the last one of a namespace topic,
                        // else level 3 under a machine or level 1 under a line.
                        String root = topic.substring(0, topic.length() - tag.publishedPath().length());
                        String[] levels = tag.publishedPath().split("/", -1);
                        // Example: topic "v1/s/a/l1/c1/m1/temp" with path "a/l1/c1/m1/temp" under a
                        // machine gives root "v1/s/", level 3 "m1" becomes "1m", and the result is
                        // "v1/s/a/l1/c1/1m/temp".
                        int i = tag.kind() == Kind.NAMESPACE ? levels.length - 1 : tag.machine() != null ? 3 : 1;
                        levels[i] = misspell(levels[i]);
                        return new Mutation(root + String.join("/", levels), payload, true, fields);
                    }
                    case "truncated" -> {
                        // Below two bytes, half would leave nothing; 11 bytes keep the first 5.
                        if (payload.length < 2) {
                            return null;
                        }
                        return new Mutation(topic, Arrays.copyOf(payload, payload.length / 2), false, fields);
                    }
                    default -> {
                        // Re-parse per message; only an object payload can carry the fault.
                        JsonNode node = JSON.readTree(payload);
                        if (!(node instanceof ObjectNode obj)) {
                            return null;
                        }
                        switch (type.kind()) {
                            case "missing-field" -> {
                                String field = tag.kind() == Kind.NAMESPACE ? namespaceField(tag) : requiredField(tag.kind());
                                // A field already absent means this message cannot show the fault.
                                if (field == null || obj.remove(field) == null) {
                                    return null;
                                }
                            }
                            case "wrong-type" -> {
                                String field = tag.kind() == Kind.NAMESPACE ? namespaceField(tag) : typedField(tag.kind());
                                JsonNode value = field == null ? null : obj.get(field);
                                if (value == null) {
                                    return null;
                                }
                                // Text becomes the number 42; any other value becomes its text, so
                                // 7 becomes "7" and true becomes "true".
                                obj.set(field, value.isTextual() ? IntNode.valueOf(42) : TextNode.valueOf(value.asText()));
                            }
                            case "wrong-unit" -> {
                                // A namespace payload must already state a unit; other tags fall
                                // back to the tag's own unit when the payload has none.
                                if (tag.kind() == Kind.NAMESPACE && !obj.has("unit")) {
                                    return null;
                                }
                                // Another unit for the same quantity; °F when the table has none (K for °F).
                                String unit = obj.path("unit").asText(tag.unit());
                                // Example: "bar" becomes "psi"; a unit not in the table, such as
                                // "lux", becomes "°F".
                                obj.put("unit", OTHER_UNIT.getOrDefault(unit, "°F".equals(unit) ? "K" : "°F"));
                            }
                            default -> throw new IllegalArgumentException(type.kind());
                        }
                        // Serialized compactly as UTF-8 bytes.
                        return new Mutation(topic, JSON.writeValueAsString(obj).getBytes(StandardCharsets.UTF_8), false, fields);
                    }
                }
            }

            /** One level's characters made wrong: two swapped in place, or an x when there is nothing to swap. */
            static String misspell(String level) {
                // Swapping equal characters would change nothing, so "aab" becomes "xaab", as does
                // any level shorter than two, such as "" becoming "x".
                if (level.length() < 2 || level.charAt(0) == level.charAt(1)) {
                    return "x" + level;
                }
                // The leading "" makes this string concatenation rather than char arithmetic;
                // "line1" becomes "ilne1".
                return "" + level.charAt(1) + level.charAt(0) + level.substring(2);
            }

}
