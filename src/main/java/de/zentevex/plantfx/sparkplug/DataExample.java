/*
 * Builds one example data payload for a single tag by reusing the edge node's own conversion. It
 * looks up the tag's metric definitions in a catalog built from the node spec and samples one
 * value per definition. It turns each value into a metric through EdgeNode.dataMetric and then
 * lets EdgeNode.deviceData wrap the payload for the tag's device. When the spec targets Ignition,
 * an IgnitionCodec is built and passed along; otherwise null is passed.
 */
package de.zentevex.plantfx.sparkplug;

import de.zentevex.plantfx.plant.Tag;

import java.time.Instant;
import java.util.List;

import org.eclipse.tahu.protobuf.SparkplugBProto;

/**
 * The payload of one NDATA or one DDATA carrying one sampled value of a tag,
 * built with the same code the edge node publishes with.
 */
public final class DataExample {

    /**
     * Not instantiable; the static factory is the only entry point.
     */
    private DataExample() {}

    /**
     * @param spec    the edge node the tag belongs to
     * @param sampler supplies the example values (see {@link MetricSampler})
     * @param tag     the tag to sample
     * @throws IllegalArgumentException when {@code tag} is not part of {@code spec}
     */
    public static SparkplugBProto.Payload of(SparkplugMapping.NodeSpec spec, MetricSampler sampler,
            Tag tag, Instant sim, int seq) {
        var catalog = MetricCatalog.of(spec);
        List<MetricCatalog.Def> defs = catalog.of(tag);
        // An empty list means the catalog has no metrics for this tag, so nothing is built.
        if (defs.isEmpty()) {
            throw new IllegalArgumentException(
                    tag.path() + " is not a tag of edge node " + spec.edgeNodeId());
        }
        // The codec is rebuilt from the same catalog on every call.
        var ignition = spec.ignition() ? new IgnitionCodec(spec, catalog) : null;
        // values is index-aligned with defs: values[j] belongs to defs.get(j).
        Object[] values = sampler.sample(tag, defs, sim);
        long ts = sim.toEpochMilli();
        var payload = SparkplugBProto.Payload.newBuilder();
        for (int j = 0; j < defs.size(); j++) {
            payload.addMetrics(EdgeNode.dataMetric(ignition, defs.get(j), values[j], ts));
        }
        // The device of the first definition decides how the payload is wrapped.
        payload = EdgeNode.deviceData(ignition, defs.get(0).device(), payload, ts);
        // The payload timestamp equals every metric timestamp, the simulated instant in epoch
        // milliseconds; seq is taken as given.
        return payload.setTimestamp(ts).setSeq(seq).build();
    }
}
