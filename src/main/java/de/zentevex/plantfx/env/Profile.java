/*
 * Enumerates the publishing profiles, each with a lower-case id, a format family and two display
 * strings. of looks a profile up by its id, and ids lists the ids in declaration order.
 */
package de.zentevex.plantfx.env;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Publishing profiles: a closed catalog, each belonging to one format family.
 */
public enum Profile {
    JSON("json", Format.JSON, "JSON", "JSON"),
    SPARKPLUG("sparkplug", Format.SPARKPLUG, "Sparkplug B 3.0", "Sparkplug"),
    SPARKPLUG_IGNITION("sparkplug-ignition", Format.SPARKPLUG, "Sparkplug B (Ignition)", "Ignition"),
    OPCUA("opcua", Format.OPCUA, "OPC UA server", "OPC UA"),
    OPCUA_PUBSUB("opcua-pubsub", Format.PUBSUB, "OPC UA PubSub (JSON over MQTT)", "PubSub");

    /** The profile used when none is given. */
    public static final Profile DEFAULT = JSON;

    private final String id;
    private final Format family;
    private final String label;
    private final String mark;

    Profile(String id, Format family, String label, String mark) {
        this.id = id;
        this.family = family;
        this.label = label;
        this.mark = mark;
    }

    /** Short wording for the profile. */
    public String mark() {
        return mark;
    }

    public String id() {
        return id;
    }

    /** Which wire format family the profile speaks. */
    public Format family() {
        return family;
    }

    public String label() {
        return label;
    }

    /** Edge-born data: every family other than JSON. */
    public boolean edge() {
        // Both Sparkplug profiles count as edge, and so do the two OPC UA ones.
        return family != Format.JSON;
    }

    /** Case-insensitive lookup; null for an unknown id. */
    public static Profile of(String id) {
        // A null id becomes an empty key that matches no profile, so the lookup returns null;
        // lower-casing lets "JSON" find JSON.
        String key = id == null ? "" : id.toLowerCase(Locale.ROOT);
        return Arrays.stream(values()).filter(profile -> profile.id.equals(key)).findFirst().orElse(null);
    }

    public static List<String> ids() {
        // Ids come in declaration order: json, sparkplug, sparkplug-ignition, opcua, opcua-pubsub.
        return Arrays.stream(values()).map(Profile::id).toList();
    }
}
