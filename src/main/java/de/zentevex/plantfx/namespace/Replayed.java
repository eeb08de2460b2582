/*
 * Sealed, so every Replayed is exactly a Topic or a Metric; NamespaceValues checks which one a tag
 * carries before generating, and rejects the other kind.
 */
package de.zentevex.plantfx.namespace;

/**
 * The replayed payloads: either an MQTT topic (JSON, binary, text or empty) or a Sparkplug metric.
 */
public sealed interface Replayed permits Replayed.Topic, Replayed.Metric {

    /**
     * A learned topic, possibly expanded from an MQTT namespace pattern ({@code .../{series}/{tag_id}}):
     * {@code topic} is then a concrete path derived from {@code pattern}; {@code once} marks a topic emitted
     * only once.
     */
    record Topic(String topic, int qos, Snapshot.Payload payload, boolean once, String pattern) implements Replayed {
        /**
         * For a topic not expanded from a pattern, the pattern is null.
         */
        public Topic(String topic, int qos, Snapshot.Payload payload, boolean once) {
            this(topic, qos, payload, once, null);
        }
    }

    /**
     * A learned Sparkplug metric, addressed by {@code group} / {@code node} / {@code device} / {@code name}.
     */
    record Metric(String group, String node, String device, String name, Long alias, String datatype,
                  Snapshot.Metric metric) implements Replayed {
    }
}
