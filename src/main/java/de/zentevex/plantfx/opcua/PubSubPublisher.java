/*
 * Turns due tag samples into OPC UA PubSub JSON network messages and publishes them over the first
 * connection of a Connections set. The constructor groups the PubSub tags into one writer per
 * machine and registers announce() for every (re)connect. After that, the run calls due() for each
 * sampled tag and then flush(), which sends one message per writer that has pending tags. The
 * per-writer sequence number and keyframe flag carry over between flushes, and announce() sets
 * every writer back to a keyframe. close() publishes a Disabled status and then closes the
 * connections.
 */
package de.zentevex.plantfx.opcua;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zentevex.plantfx.json.JsonPayloads;
import de.zentevex.plantfx.mqtt.Connections;
import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.Line;
import de.zentevex.plantfx.plant.Machine;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.run.Sink;
import de.zentevex.plantfx.sparkplug.MetricCatalog;
import de.zentevex.plantfx.sparkplug.MetricSampler;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.lang.System.Logger.Level;
import java.lang.System.Logger;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.tahu.protobuf.SparkplugBProto;

/**
 * OPC UA PubSub over MQTT with JSON encoding: one outbound connection, one {@code DataSetWriter}
 * per machine. A writer sends a keyframe with all its variables at startup, after a reconnect or
 * a failed publish, and every {@link #KEY_FRAME_COUNT} messages; otherwise deltaframes carrying
 * only the due variables. Due variables wait in a per-writer pending set until the next flush.
 */
public final class PubSubPublisher implements Sink, AutoCloseable {

    private static final Logger LOG = System.getLogger(PubSubPublisher.class.getName());
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Root level of the topics. */
    public static final String PREFIX = "opcua";

    /** Every this many data messages a writer sends a keyframe. */
    public static final int KEY_FRAME_COUNT = 10;

    /** {@code PublisherStatus} values. */
    static final int DISABLED = 0;
    static final int OPERATIONAL = 2;

    private final Connections connections;
    private final MetricSampler sampler;
    private final String publisherId;

    /** One DataSetWriter per machine. */
    private static final class Writer {

        /**
         * id is 1-based, in the order in which a machine's first PubSub tag appears; name and
         * group are the sanitised names that also form the writer's topic levels.
         */
        final int id;
        final String name;
        final String group;
        final List<Tag> tags = new ArrayList<>();
        /**
         * Filled once in the constructor; its order sets both the payload field order and the
         * metadata Fields order.
         */
        final Map<Tag, List<MetricCatalog.Def>> defs = new LinkedHashMap<>();

        /** Sequence number of this writer’s DataSetMessages. */
        long sequence;

        /** The next message carries all variables (startup, reconnect, gap). */
        volatile boolean needKey = true;

        Writer(int id, String name, String group) {
            this.id = id;
            this.name = name;
            this.group = group;
        }
    }

    /**
     * Only PubSub tags are keys, so due() ignores every other tag.
     */
    private final Map<Tag, Writer> writerOf = new HashMap<>();
    private final List<Writer> writers = new ArrayList<>();

    /** Due variables waiting for the next flush, per writer. */
    private final Map<Writer, Map<Tag, Instant>> pending = new LinkedHashMap<>();
    /**
     * One counter for all message types, so MessageIds are unique per publisher instance rather
     * than per writer.
     */
    private final AtomicLong messageIds = new AtomicLong();
    private final LongAdder published = new LongAdder();
    private final LongAdder dropped = new LongAdder();

    /**
     * A publisher with one writer per machine. The writers are announced (connection status +
     * metadata) as soon as the broker connection stands — immediately if it already does.
     */
    public PubSubPublisher(Connections connections, String company, List<Tag> tags, MetricSampler sampler) {
        this.connections = connections;
        this.sampler = sampler;
        this.publisherId = publisherId(company);
        Map<Machine, Writer> byMachine = new LinkedHashMap<>();
        for (Tag t : tags) {
            if (!t.pubsub()) {
                continue;
            }
            Writer w = byMachine.computeIfAbsent(t.machine(), m -> {
                // size() is read before the new entry is inserted, so the first machine gets id 1
                // and the next one id 2, in the order they first appear in tags.
                Writer n = new Writer(byMachine.size() + 1, writerName(m), writerGroup(t.line()));
                writers.add(n);
                return n;
            });
            w.tags.add(t);
            w.defs.put(t, MetricCatalog.standalone(t, t.name()));
            writerOf.put(t, w);
        }
        // The callback is registered before allConnected() is checked, so a connection that comes
        // up between the two calls is still announced.
        connections.onConnected(i -> announce());
        if (connections.allConnected()) {
            announce();
        }
        LOG.log(Level.INFO, "OPC UA PubSub: " + writers.size() + " DataSetWriters of publisher " + publisherId
                + " on " + connections.target());
    }

    /** The {@code PublisherId} of a company – safe characters only, since it is a topic level. */
    public static String publisherId(String company) {
        return safe(company);
    }

    /** The {@code WriterGroupName} of a line. */
    public static String writerGroup(Line line) {
        return safe(line.site()) + "." + safe(line.area()) + "." + safe(line.name());
    }

    /** The {@code DataSetWriterName} of a machine. */
    public static String writerName(Machine m) {
        return safe(m.cell()) + "." + safe(m.generatedName());
    }

    /**
     * The data topic a tag’s DataSetMessage is published on:
     * {@code opcua/json/data/<PublisherId>/<WriterGroup>/<DataSetWriter>}.
     */
    public static String dataTopic(String company, Tag tag) {
        return PREFIX + "/json/data/" + publisherId(company) + "/" + writerGroup(tag.line()) + "/"
                + writerName(tag.machine());
    }

    private static String safe(String s) {
        // Every character other than a letter, digit, underscore or hyphen becomes a hyphen: "Acme
        // GmbH/Nord" gives "Acme-GmbH-Nord". A value therefore cannot add a topic level, and the
        // only dots in group and writer names are the joining dots.
        return s.replaceAll("[^A-Za-z0-9_-]", "-");
    }

    public String publisherId() {
        return publisherId;
    }

    public int writers() {
        return writers.size();
    }

    /** Messages handed to the broker connection. */
    public long published() {
        // Counts messages accepted by tryPublish, including status and metadata; delivery is not
        // awaited.
        return published.sum();
    }

    /** Data messages that could not be published. */
    public long dropped() {
        return dropped.sum();
    }

    // ------------------------------------------------------------------ Sink callbacks

    @Override
    public void due(Tag tag, Instant sim) {
        Writer w = writerOf.get(tag);
        if (w != null) {
            // A second due() for the same tag before a flush replaces its instant but keeps its
            // place in the writer's map.
            pending.computeIfAbsent(w, k -> new LinkedHashMap<>()).put(tag, sim);
        }
    }

    @Override
    public void flush() {
        if (pending.isEmpty()) {
            return;
        }
        // Writers are sent in the order they first got a due tag. The clear drops failed sets too;
        // their writers send a keyframe next instead.
        pending.forEach(this::send);
        pending.clear();
    }

    // ------------------------------------------------------------------ data messages

    private void send(Writer w, Map<Tag, Instant> due) {
        // The due map is never empty, because due() creates it only while adding an entry. The
        // latest instant stamps the message and every variable included only because of a
        // keyframe.
        Instant last = due.values().stream().max(Instant::compareTo).orElseThrow();
        // sequence starts at 0 and only grows on success, so messages 0, 10, 20 … are keyframes
        // and 1–9 are deltaframes, unless needKey forces one earlier.
        boolean key;
        synchronized (w) {
            key = w.needKey || w.sequence % KEY_FRAME_COUNT == 0;
            w.needKey = false;
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        for (Tag t : w.tags) {
            Instant sim = due.get(t);
            if (sim == null) {
                if (!key) {
                    continue;
                }
                // Example: A due at 12:00:05, B at 12:00:07, C not due; a keyframe samples C at
                // 12:00:07.
                sim = last; // keyframe: all variables
            }
            List<MetricCatalog.Def> defs = w.defs.get(t);
            Object[] values = sampler.sample(t, defs, sim);
            // Only READING tags can be uncertain, and then every field of the tag carries the
            // StatusCode.
            boolean uncertain = t.kind() == Kind.READING && JsonPayloads.uncertain(t, sim);
            for (int i = 0; i < defs.size(); i++) {
                Map<String, Object> field = new LinkedHashMap<>();
                // values is read by the same index as defs, so sample must return one value per
                // definition, in definition order.
                field.put("Value", json(defs.get(i).type(), values[i]));
                if (uncertain) {
                    field.put("StatusCode", Map.of("Code", 0x40930000L, "Symbol", "Uncertain_SensorNotAccurate"));
                }
                field.put("SourceTimestamp", sim.toString());
                payload.put(defs.get(i).name(), field);
            }
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("DataSetWriterId", w.id);
        message.put("DataSetWriterName", w.name);
        // Masked to the low 32 bits, so the published number wraps to 0 after 4294967295. The
        // keyframe cadence uses the unmasked counter.
        message.put("SequenceNumber", w.sequence & 0xFFFFFFFFL);
        message.put("MetaDataVersion", version());
        message.put("Timestamp", last.toString());
        message.put("MessageType", key ? "ua-keyframe" : "ua-deltaframe");
        message.put("Payload", payload);
        Map<String, Object> network = header("ua-data");
        network.put("WriterGroupName", w.group);
        network.put("Messages", List.of(message));
        // Data goes out at QoS 0 and not retained; only success advances the sequence, and a
        // failure sets needKey again.
        if (publish(topic("data", w), network, 0, false)) {
            w.sequence++;
        } else {
            // The sequence is not advanced, so the next message reuses this SequenceNumber, now as
            // a keyframe.
            w.needKey = true; // keyframe — a gap in the stream
            dropped.increment();
        }
    }

    // ------------------------------------------------------------------ connection status and metadata

    /** Announces the operational status and the metadata of every writer; the next data messages are keyframes. */
    private void announce() {
        // Status and metadata are QoS 1 and retained, so a late subscriber receives the latest
        // ones. Their failures are ignored and not counted as dropped.
        publish(statusTopic(), status(2), 1, true);
        for (Writer w : writers) {
            synchronized (w) {
                w.needKey = true;
            }
            publish(topic("metadata", w), metadata(w), 1, true);
        }
    }

    /** {@code PublisherStatus}: 0 disabled, 2 operational. */
    private Map<String, Object> status(int state) {
        Map<String, Object> m = header("ua-status");
        m.put("Status", state);
        m.put("IsCyclic", false);
        m.put("Timestamp", Instant.now().toString());
        return m;
    }

    /** {@code DataSetMetaData}: the writer’s Fields with OPC UA data types and units. */
    private Map<String, Object> metadata(Writer w) {
        List<Map<String, Object>> fields = new ArrayList<>();
        for (Tag t : w.tags) {
            for (MetricCatalog.Def d : w.defs.get(t)) {
                NodeId type = OpcUaValues.dataType(d.type());
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("Name", d.name());
                f.put("BuiltInType", builtInType(type));
                f.put("DataType", type.toParseableString());
                // -1 marks each field as a scalar.
                f.put("ValueRank", -1);
                // unit must be non-null; an empty unit leaves out the Description.
                if (!d.unit().isEmpty()) {
                    f.put("Description", Map.of("Locale", "en", "Text", d.unit()));
                }
                fields.add(f);
            }
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("Name", w.name);
        meta.put("Fields", fields);
        meta.put("ConfigurationVersion", version());
        Map<String, Object> m = header("ua-metadata");
        m.put("DataSetWriterId", w.id);
        m.put("MetaData", meta);
        return m;
    }

    private static int builtInType(NodeId type) {
        // A numeric NodeId is the built-in type id; anything else counts as String (12).
        Object id = type.getIdentifier();
        return id instanceof Number n ? n.intValue() : 12;
    }

    private static Map<String, Object> version() {
        return Map.of("MajorVersion", 1, "MinorVersion", 1);
    }

    /** The common envelope of network messages — {@code MessageId = <PublisherId>-<n>}. */
    private Map<String, Object> header(String type) {
        Map<String, Object> m = new LinkedHashMap<>();
        // For publisher "Acme": "Acme-1", "Acme-2", …
        m.put("MessageId", publisherId + "-" + messageIds.incrementAndGet());
        m.put("MessageType", type);
        m.put("PublisherId", publisherId);
        return m;
    }

    private String topic(String type, Writer w) {
        // For example opcua/json/data/Acme/Site1.Body.L1/Cell2.press3; the dots come only from
        // writerGroup and writerName.
        return PREFIX + "/json/" + type + "/" + publisherId + "/" + w.group + "/" + w.name;
    }

    private String statusTopic() {
        return PREFIX + "/json/status/" + publisherId;
    }

    /** The value in UA-JSON rendering for its SparkplugB type. */
    private static Object json(SparkplugBProto.DataType type, Object value) {
        if (value == null) {
            return null;
        }
        return switch (type) {
            // Numbers pass through unchanged, so an Int32 stays an integer in JSON. Other values
            // are parsed from their text, and non-numeric text throws NumberFormatException out of
            // send and flush.
            case Int32, Int64, Float, Double -> value instanceof Number ? value : Double.valueOf(String.valueOf(value));
            // parseBoolean yields true only for "true" in any case; any other text gives false.
            case Boolean -> value instanceof Boolean b ? b : Boolean.valueOf(Boolean.parseBoolean(String.valueOf(value)));
            // Byte arrays are encoded directly; other values use the UTF-8 bytes of their text, so
            // "ab" becomes "YWI=".
            case Bytes, File -> Base64.getEncoder().encodeToString(
                    value instanceof byte[] b ? b : String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            default -> String.valueOf(value);
        };
    }

    /**
     * Returns false when encoding fails, when the first connection is down, or when tryPublish
     * hands back no future. The future is never awaited here.
     */
    private boolean publish(String topic, Map<String, Object> message, int qos, boolean retain) {
        byte[] bytes;
        try {
            bytes = JSON.writeValueAsBytes(message);
        } catch (JsonProcessingException e) {
            LOG.log(Level.WARNING, "OPC UA PubSub: " + topic + " not encoded (" + e.getMessage() + ")");
            return false;
        }
        Connections.Connection c = connections.get(0);
        if (!c.isConnected()) {
            return false;
        }
        CompletableFuture<Void> f = c.tryPublish(topic, bytes, qos, retain);
        if (f == null) {
            return false;
        }
        published.increment();
        return true;
    }

    /** A goodbye: {@code Status=Disabled} retained, then the connections close. */
    @Override
    public void close() {
        // Only the first connection carries PubSub traffic.
        Connections.Connection c = connections.get(0);
        if (c.isConnected()) {
            try {
                byte[] bytes = JSON.writeValueAsBytes(status(0));
                CompletableFuture<Void> f = c.tryPublish(statusTopic(), bytes, 1, true);
                if (f != null) {
                    // Waits at most 3 s. A timeout or any other failure is only logged at FINE,
                    // and the connections are closed either way.
                    f.get(3, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                LOG.log(Level.DEBUG, "OPC UA PubSub: no Disabled status (" + e.getMessage() + ")");
            }
        }
        connections.close();
    }
}
