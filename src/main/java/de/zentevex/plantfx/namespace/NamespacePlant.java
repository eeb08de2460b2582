/*
 * Turns a site's namespace snapshot into tags, one per documented MQTT topic, then passes the same
 * site and output list to NamespaceSparkplug so its Sparkplug metric tags follow. In a
 * patterns-only snapshot, each pattern is expanded into concrete topics by Patterns.iterate. Each
 * of those topics takes the per-topic rate from patternRate and either the pattern's payload or a
 * fixed default shape. Otherwise each listed topic keeps its own rate, retained flag, QoS and
 * payload. Every tag carries a Replayed.Topic holding what the replay needs.
 */
package de.zentevex.plantfx.namespace;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.Line;
import de.zentevex.plantfx.plant.Tag;

import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The generator side of a `namespace` site: one `namespace` tag per documented topic, so
 * the planned rate, retained flag, QoS and payload come from the snapshot.
 */
public final class NamespacePlant {

    public static final String AREA = "namespace";

    /** The payload a pattern topic publishes when its snapshot entry carries no payload. */
    static final Snapshot.Payload PATTERN_PAYLOAD = defaultPayload();

    private NamespacePlant() {}

    /**
     * Appends the site's tags: the MQTT topics of a namespace site, and its Sparkplug
     * metrics of a mixed site.
     */
    public static void tags(Environment.Site site, List<Tag> out) {
        Snapshot s = site.namespace().snapshot();
        // All topic tags of a site share this one line under the "namespace" area.
        Line line = new Line(site.name(), AREA, "topics", false, true, false);

        if (s.patternsOnly()) {
            // Several patterns may expand to the same topic; only the first pattern to produce it
            // makes a tag, so the topic keeps that pattern's rate and payload.
            Set<String> made = new HashSet<>();
            for (Snapshot.Pattern p : s.patterns()) {
                double rate = patternRate(s, p);
                Snapshot.Payload payload = p.payload() != null ? p.payload() : PATTERN_PAYLOAD;
                for (String topic : Patterns.iterate(p.pattern(), p.topics())) {
                    if (made.add(topic)) {
                        // Pattern topics are never retained, always use QoS 0, and keep their
                        // pattern string on the replay record.
                        out.add(tag(line, topic, rate, false, 0, payload, p.pattern()));
                    }
                }
            }
        } else {
            for (Snapshot.Topic t : s.topics()) {
                // A missing, zero or negative rate becomes 0.0, which tag marks on the
                // Replayed.Topic through rate == 0.0.
                double rate = t.rate() != null && t.rate() > 0.0 ? t.rate() : 0.0;
                out.add(tag(line, t.topic(), rate, t.retained(), t.qos(), t.payload(), null));
            }
        }

        // A mixed site carries Sparkplug nodes in the same namespace.
        NamespaceSparkplug.tags(site, out);
    }

    private static Tag tag(Line line, String topic, double rate, boolean retained, int qos,
            Snapshot.Payload payload, String pattern) {
        return new Tag(
                topic, Kind.NAMESPACE, rate, retained,
                null, line, unit(payload),
                0.0, 0.0, Duration.ZERO, 0, 0.0,
                new Replayed.Topic(topic, qos, payload, rate == 0.0, pattern));
    }

    /** The engineering unit a payload models, or "" when none is recorded. */
    static String unit(Snapshot.Payload payload) {
        // The unit is read from the payload's "/unit" field, only when it records exactly one
        // value; a null payload, a missing field or several values all give "".
        Snapshot.Field f = payload == null ? null : payload.fields().get("/unit");
        return f != null && f.values() != null && f.values().size() == 1 ? f.values().get(0) : "";
    }

    /**
     * The rate, in msg/s, each topic of a pattern publishes at: the recorded rate, else the
     * measured count spread over the pattern's topics and the source window, else 1.
     */
    public static double patternRate(Snapshot s, Snapshot.Pattern p) {
        if (p.rate() != null && p.rate() > 0.0) {
            return p.rate();
        }
        double window = s.source() == null ? 0.0 : s.source().seconds();
        if (p.count() != null && p.count() > 0 && window > 0.0) {
            // Example: a count of 600 over 10 topics and a 60 s window gives 600 / 10 / 60 = 1.0
            // msg/s per topic; the cast keeps the division in floating point.
            return (double) p.count() / p.topics() / window;
        }
        // Reached when no positive rate is recorded and either the count is missing or not
        // positive, or there is no positive source window.
        return 1.0;
    }

    /** The documented shape of a pattern topic's unknown payloads. */
    private static Snapshot.Payload defaultPayload() {
        // The schema requires a numeric value and a date-time ts string; LinkedHashMap keeps the
        // key order fixed as written.
        Map<String, Object> value = Map.of("type", "number");
        Map<String, Object> ts = Map.of("type", "string", "format", "date-time");
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("value", value);
        props.put("ts", ts);
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("required", List.of("value", "ts"));
        schema.put("properties", props);
        Map<String, Snapshot.Field> fields = new LinkedHashMap<>();
        fields.put("/value", new Snapshot.Field("number", 0.0, 100.0, 2, null, null, null, null));
        fields.put("/ts", new Snapshot.Field("string", null, null, null, null, 24, 24, "date-time"));
        return new Snapshot.Payload("json", schema, fields, null, null, List.of());
    }
}
