/*
 * Adds the parts of a Sparkplug payload that Ignition subscribers expect. The constructor works
 * out for every device its instance name and template ref, falling back to the machine name and
 * kind. It builds one template definition per distinct ref, taken from the first device that uses
 * it: its parameters plus a null-valued declaration of each member metric. The MD5 hex of the
 * definition's serialised bytes is stored as metadata. nodeBirth() appends the two node metrics
 * and these definitions to an NBIRTH. instance() wraps a device's member metrics into a template
 * instance, and properties() and quality() build the engUnit and Quality property sets.
 */
package de.zentevex.plantfx.sparkplug;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.tahu.protobuf.SparkplugBProto;

/**
 * The Sparkplug dialect for Ignition subscribers:
 * <ul>
 *   <li>two extra metrics on the NBIRTH (next-server boolean, transmission
 *       version string);</li>
 *   <li>one template definition per template ref on the NBIRTH, and one
 *       template instance per device carrying its member metrics.</li>
 * </ul>
 *
 * <p>Metrics carry their unit as {@code engUnit} and their quality as
 * {@code Quality} INT32 property.
 */
final class IgnitionCodec {

    /** Node-level boolean metric of the NBIRTH, published as false. */
    static final String NEXT_SERVER = "Node Control/Next Server";

    /** String metric of the NBIRTH carrying {@link #VERSION}. */
    static final String TRANSMISSION_VERSION = "Node Info/Transmission Version";

    /** Device-level rebirth control metric, published as false. */
    static final String DEVICE_REBIRTH = "Device Control/Rebirth";

    /**
     * Published as the value of TRANSMISSION_VERSION on every NBIRTH.
     */
    static final String VERSION = "4.0.32";

    /** Ignition Quality values as INT32 datapoint quality. */
    static final int QUALITY_GOOD = 192;
    static final int QUALITY_BAD = 0x80000203;

    static final String UNDECLARED = "Undeclared/Metric";

    /**
     * Built once in the constructor and copied into every NBIRTH with a fresh timestamp.
     */
    private final List<SparkplugBProto.Payload.Metric> definitions = new ArrayList<>();
    /**
     * instances and refs are indexed by the device's position in spec.devices().
     */
    private final String[] instances;
    private final String[] refs;

    IgnitionCodec(SparkplugMapping.NodeSpec spec, MetricCatalog catalog) {
        int n = spec.devices().size();
        this.instances = new String[n];
        this.refs = new String[n];
        /* one template definition per template ref, taken from its first device */
        var kinds = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < n; i++) {
            var d = spec.devices().get(i);
            var m = d.machine();
            instances[i] = d.instance() != null ? d.instance() : m.machineName();
            refs[i] = d.template() != null ? d.template() : m.kind();
            // putIfAbsent keeps the first device per ref, and LinkedHashMap keeps the order of
            // first appearance. Example: device kinds A, B, A give a definition for A from device
            // 0 and one for B from device 1.
            kinds.putIfAbsent(refs[i], i);
        }
        for (var k : kinds.entrySet()) {
            /* build the definition once, copy the finished message into every NBIRTH */
            var t = SparkplugBProto.Payload.Template.newBuilder().setIsDefinition(true);
            // Only that first device's parameters go into the definition; later devices with the
            // same ref add nothing.
            spec.devices().get(k.getValue()).parameters().forEach((name, value) -> t
                    .addParameters(SparkplugBProto.Payload.Template.Parameter.newBuilder().setName(name)
                            .setType(12).setStringValue(value)));
            /* declarations without current values */
            for (var d : catalog.deviceMetrics(k.getValue())) {
                // Declares the name and datatype while marking the value as null.
                var member = SparkplugBProto.Payload.Metric.newBuilder().setName(d.name())
                        .setDatatype(d.type().getNumber()).setIsNull(true);
                // Without a quality only engUnit is set, or no property set at all when the unit
                // is empty.
                var props = properties(d, null);
                if (props != null) {
                    member.setProperties(props);
                }
                t.addMetrics(member);
            }
            var def = t.build();
            // HexFormat.of() produces lowercase hex, so the checksum is the lowercase MD5 of the
            // serialised definition.
            definitions.add(SparkplugBProto.Payload.Metric.newBuilder().setName(k.getKey()).setDatatype(19)
                    .setMetadata(SparkplugBProto.Payload.MetaData.newBuilder().setMd5(md5(def.toByteArray())))
                    .setTemplateValue(def).build());
        }
    }

    /** The Ignition-specific part appended to the NBIRTH. */
    void nodeBirth(SparkplugBProto.Payload.Builder nbirth, long ts) {
        // Order in the NBIRTH: the next-server flag, the version string, then the definitions.
        nbirth.addMetrics(SparkplugBProto.Payload.Metric.newBuilder().setName(NEXT_SERVER).setTimestamp(ts)
                .setDatatype(11).setBooleanValue(false));
        nbirth.addMetrics(SparkplugBProto.Payload.Metric.newBuilder().setName(TRANSMISSION_VERSION)
                .setTimestamp(ts).setDatatype(12).setStringValue(VERSION));
        for (var d : definitions) {
            // toBuilder() works on a copy, so the stored definition keeps no timestamp.
            nbirth.addMetrics(d.toBuilder().setTimestamp(ts));
        }
    }

    /** The device rebirth metric. */
    static SparkplugBProto.Payload.Metric.Builder deviceRebirth(long ts) {
        return SparkplugBProto.Payload.Metric.newBuilder().setName(DEVICE_REBIRTH).setTimestamp(ts)
                .setDatatype(11).setBooleanValue(false);
    }

    /** Wraps the member metrics of a device into an instance of its template. */
    SparkplugBProto.Payload.Metric.Builder instance(int device,
            List<SparkplugBProto.Payload.Metric.Builder> members, long ts, boolean birth) {
        // The ref string is the same name under which the definition metric was published.
        var t = SparkplugBProto.Payload.Template.newBuilder().setTemplateRef(refs[device]).setIsDefinition(false);
        for (var m : members) {
            t.addMetrics(m);
        }
        var m = SparkplugBProto.Payload.Metric.newBuilder().setName(instances[device]).setTimestamp(ts)
                .setTemplateValue(t);
        // Data messages omit the datatype of the instance metric; only births declare it.
        if (birth) {
            /* the template datatype is declared on births only */
            m.setDatatype(19);
        }
        return m;
    }

    /** The instance name of the device. */
    String instanceName(int device) {
        return instances[device];
    }

    /** engUnit and Quality of a metric, or null when it has neither. */
    static SparkplugBProto.Payload.PropertySet properties(MetricCatalog.Def d, Integer quality) {
        // null lets callers skip setProperties entirely.
        if (d.unit().isEmpty() && quality == null) {
            return null;
        }
        var p = SparkplugBProto.Payload.PropertySet.newBuilder();
        if (!d.unit().isEmpty()) {
            p.addKeys("engUnit").addValues(
                    SparkplugBProto.Payload.PropertyValue.newBuilder().setType(12).setStringValue(d.unit()));
        }
        if (quality != null) {
            // Keys and values are index-aligned lists, so each key must be added together with its
            // value.
            p.addKeys("Quality")
                    .addValues(SparkplugBProto.Payload.PropertyValue.newBuilder().setType(3).setIntValue(quality));
        }
        return p.build();
    }

    /** A property set with the Quality alone. */
    static SparkplugBProto.Payload.PropertySet quality(int quality) {
        return SparkplugBProto.Payload.PropertySet.newBuilder().addKeys("Quality")
                .addValues(SparkplugBProto.Payload.PropertyValue.newBuilder().setType(3).setIntValue(quality))
                .build();
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this path is not expected to run; it
            // turns the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
