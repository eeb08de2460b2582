/*
 * Lists every fault kind the simulator can inject, each with the wire format whose fault layer
 * carries it, a line saying what it does and the rule a consumer sees broken. get looks a kind up
 * by name (null for an unknown one), all keeps the catalog order (JSON, Sparkplug, OPC UA). log
 * writes one "fault" event per injection, with the rule the injector named or else the catalog's.
 */
package de.zentevex.plantfx.faults;

import de.zentevex.plantfx.Log;
import de.zentevex.plantfx.env.Format;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The catalog of fault kinds: {@link JsonFaults}, {@link SparkplugFaults} and {@link OpcUaFaults}
 * each implement the kinds of their {@link Format}.
 */
public final class FaultCatalog {

    /**
     * One fault kind.
     *
     * @param kind        the name a {@code faults:} entry uses
     * @param format      the format whose fault layer injects it
     * @param description what it does to the published data
     * @param rule        the rule of the format it breaks
     */
    public record FaultType(String kind, Format format, String description, String rule) {
    }

    private static final List<FaultType> ALL = List.of(
            new FaultType("wrong-unit", Format.JSON,
                    "a reading names another unit than its binding", "#/properties/unit/const"),
            new FaultType("wrong-type", Format.JSON,
                    "a field carries a value of another JSON type", "#/properties/*/type"),
            new FaultType("typo", Format.JSON,
                    "one level of the topic is misspelled", "mqttBinding.levels"),
            new FaultType("missing-field", Format.JSON,
                    "a required field is left out of the payload", "#/required"),
            new FaultType("truncated", Format.JSON,
                    "the payload is cut off halfway", "json-syntax"),
            new FaultType("silent", Format.JSON,
                    "the tag publishes nothing for five times its maxSilence",
                    "mqttBinding.topics.maxSilence"),
            new FaultType("seq-gap", Format.SPARKPLUG,
                    "a device's data message skips a sequence number", "seq increases by one per message"),
            new FaultType("missing-dbirth", Format.SPARKPLUG,
                    "a device publishes DDATA without its DBIRTH", "DBIRTH before DDATA"),
            new FaultType("wrong-datatype", Format.SPARKPLUG,
                    "a device's data message carries metrics of another datatype",
                    SparkplugFaults.WRONG_DATATYPE_RULE),
            new FaultType("data-before-birth", Format.SPARKPLUG,
                    "the node publishes data before its NBIRTH on a new session", "NBIRTH before any DATA"),
            new FaultType("wrong-bdseq", Format.SPARKPLUG,
                    "the next NBIRTH carries a bdSeq that differs from the NDEATH's",
                    "NBIRTH bdSeq matches NDEATH bdSeq"),
            new FaultType("metric-not-in-birth", Format.SPARKPLUG,
                    "a device publishes a metric its DBIRTH did not declare", "DATA metrics are declared in BIRTH"),
            new FaultType("opcua-server-restart", Format.OPCUA,
                    "the server goes down for " + OpcUaFaults.DOWN.toSeconds() + " s and comes back",
                    "clients reconnect and restore their subscriptions"),
            new FaultType("opcua-session-drop", Format.OPCUA,
                    "the server closes every client session", "clients recreate their session"),
            new FaultType("opcua-bad", Format.OPCUA,
                    "values turn Bad_CommunicationError without a value", "StatusCode Bad"),
            new FaultType("opcua-uncertain", Format.OPCUA,
                    "values keep their last reading as Uncertain_LastUsableValue", "StatusCode Uncertain"),
            new FaultType("opcua-frozen", Format.OPCUA,
                    "values stop changing while their status stays Good", "a Good value follows the process"),
            new FaultType("opcua-stale", Format.OPCUA,
                    "values and their timestamps stop updating", "SourceTimestamp advances"));

    private FaultCatalog() {
    }

    /** The fault kind of this name, or {@code null} when the catalog has none. */
    public static FaultType get(String kind) {
        for (FaultType t : ALL) {
            if (t.kind().equals(kind)) {
                return t;
            }
        }
        return null;
    }

    /** Every fault kind, JSON first, then Sparkplug, then OPC UA. */
    public static List<FaultType> all() {
        return ALL;
    }

    /**
     * The rule an injection breaks: the schema path or rule its fields name, else the catalog's
     * rule of the kind ({@code fields} may be null).
     */
    public static String rule(FaultType type, Map<String, Object> fields) {
        if (fields != null && fields.get("schemaPath") != null) {
            return String.valueOf(fields.get("schemaPath"));
        }
        if (fields != null && fields.get("rule") != null) {
            return String.valueOf(fields.get("rule"));
        }
        return type.rule();
    }

    /** Logs one injected fault as a {@code fault} event at simulation time {@code sim}. */
    public static void log(Instant sim, String at, FaultType type, Map<String, Object> fields) {
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("simTime", sim.toString());
        all.put("kind", type.kind());
        all.put("format", type.format().name().toLowerCase(Locale.ROOT));
        all.put("at", at);
        all.put("rule", rule(type, fields));
        // The injector's own fields follow; a "rule" among them is already the one above.
        all.putAll(fields);
        Log.event("fault", all);
    }
}
