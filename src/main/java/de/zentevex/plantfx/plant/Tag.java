/*
 * Describes one generated tag: its path, its owning machine or line, and the shape and timing
 * values a simulator uses to produce readings. The compact constructor fills a null name with the
 * path relative to the owner and a null form with TagForm.PLAIN, and each shorter constructor
 * chains down to it with defaults. Protocol flags are read from the owner, from the machine when
 * there is one and otherwise from the line. messageRate combines rate and heartbeat into the rate
 * to advertise and reports the ON_CHANGE sentinel as zero.
 */
package de.zentevex.plantfx.plant;

import de.zentevex.plantfx.namespace.Replayed;

import java.time.Duration;

/**
 * A generated process variable on a node path under its owner — a machine or a line,
 * or for a namespace package ({@link Replayed}) the package itself.
 *
 * @param kind the tag's job in the plant model
 * @param rate events per second
 * @param base the series' baseline
 * @param amplitude amplitude around base
 * @param period wave period; zero means no wave
 * @param size payload size
 * @param heartbeat positive = the tag's declared publish rate; {@link #ON_CHANGE} = on
 *        change with no honest rate; 0 = no heartbeat
 * @param replayed non-null for tags of a replayed namespace
 * @param name the tag's published name; null defaults to everything after the owner's path
 * @param form the tag's value shaping; null defaults to {@link TagForm#PLAIN}
 */
public record Tag(String path, Kind kind, double rate, boolean retained,
                  Machine machine, Line line, String unit,
                  double base, double amplitude, Duration period, int size,
                  double heartbeat, Replayed replayed,
                  String name, TagForm form) {

    /** Heartbeat sentinel: the tag publishes on change only and has no honest rate. */
    public static final double ON_CHANGE = Double.MIN_VALUE;

    /**
     * Filling the defaults here means every built tag has a non-null name and form, whichever
     * constructor was used.
     */
    public Tag {
        if (name == null) {
            name = keyOf(path, machine, line, replayed);
        }
        if (form == null) {
            form = TagForm.PLAIN;
        }
    }

    /** As the canonical constructor with a plain form. */
    public Tag(String path, Kind kind, double rate, boolean retained, Machine machine, Line line,
               String unit, double base, double amplitude, Duration period, int size,
               double heartbeat, Replayed replayed, String name) {
        this(path, kind, rate, retained, machine, line, unit, base, amplitude, period, size,
                heartbeat, replayed, name, TagForm.PLAIN);
    }

    /** As the canonical constructor with a null name and a plain form. */
    public Tag(String path, Kind kind, double rate, boolean retained, Machine machine, Line line,
               String unit, double base, double amplitude, Duration period, int size,
               double heartbeat, Replayed replayed) {
        this(path, kind, rate, retained, machine, line, unit, base, amplitude, period, size,
                heartbeat, replayed, null);
    }

    /** As the canonical constructor with no replayed source, a null name and a plain form. */
    public Tag(String path, Kind kind, double rate, boolean retained, Machine machine, Line line,
               String unit, double base, double amplitude, Duration period, int size,
               double heartbeat) {
        this(path, kind, rate, retained, machine, line, unit, base, amplitude, period, size,
                heartbeat, null);
    }

    /** As the canonical constructor with no heartbeat, no replayed source and a plain form. */
    public Tag(String path, Kind kind, double rate, boolean retained, Machine machine, Line line,
               String unit, double base, double amplitude, Duration period, int size) {
        // A heartbeat of 0 makes messageRate fall back to the rate.
        this(path, kind, rate, retained, machine, line, unit, base, amplitude, period, size,
                0, null);
    }

    /**
     * The declared value type — the form's, else {@code double} for readings and
     * {@code null} otherwise.
     */
    public ValueType valueType() {
        if (form.type() != null) {
            return form.type();
        }
        // A type pinned by the form wins; e.g. a reading with an INT form reports INT, a reading
        // without one reports DOUBLE, and a status tag without one reports null.
        return kind == Kind.READING ? ValueType.DOUBLE : null;
    }

    /** The tag's path below its owner's path, or the full path for a replayed tag. */
    public String key() {
        return keyOf(path, machine, line, replayed);
    }

    /** The owner's published path plus the tag's name, or the path itself for a replayed tag. */
    public String publishedPath() {
        if (replayed != null) {
            return path;
        }
        // Uses the owner's published path and the tag's name instead of the tag's path, so the two
        // paths can differ; this needs a machine or a line.
        return (machine != null ? machine.publishedPath() : line.publishedPath()) + "/" + name;
    }

    private static String keyOf(String path, Machine machine, Line line,
                                Replayed replayed) {
        if (replayed != null) {
            return path;
        }
        // With no owner the prefix is just "/"; e.g. owner path A/line1 and tag path A/line1/OEE
        // give OEE, and a path outside the owner is returned whole.
        String owner = (machine != null ? machine.path() : (line == null ? "" : line.path())) + "/";
        return path.startsWith(owner) ? path.substring(owner.length()) : path;
    }

    /** Whether the owner publishes to the UNS. */
    public boolean uns() {
        // Requires a machine or a line, since line is read whenever machine is null.
        return machine == null ? line.uns() : machine.uns();
    }

    /** Whether the owner publishes over Sparkplug. */
    public boolean sparkplug() {
        return machine == null ? line.sparkplug() : machine.sparkplug();
    }

    /** Whether the owner is served over OPC UA. */
    public boolean opcua() {
        return machine == null ? line.opcua() : machine.opcua();
    }

    /** Whether the owning machine publishes over OPC UA PubSub; never for line tags. */
    public boolean pubsub() {
        return machine != null && machine.pubsub();
    }

    /** Whether the tag is bridged — for a machine only when it also publishes over Sparkplug. */
    public boolean bridged() {
        // A line's bridged flag is used as it is; a machine tag counts only when its machine has
        // both sparkplug and bridged set.
        return machine == null ? line.bridged() : machine.sparkplug() && machine.bridged();
    }

    /**
     * The publish rate to advertise: the heartbeat when set, else the rate.
     * {@link #ON_CHANGE} has no honest rate — 0.
     */
    public double messageRate() {
        // Checked first because the sentinel is positive and would otherwise pass the heartbeat >
        // 0 test below.
        if (heartbeat == ON_CHANGE) {
            return 0;
        }
        // E.g. heartbeat 0.55 advertises 0.55; heartbeat 0 with rate 2 advertises 2.
        return heartbeat > 0 ? heartbeat : rate;
    }

    /** The publish rate scaled by {@code factor}, a scaled heartbeat capped at the rate. */
    public double messageRate(double factor) {
        if (heartbeat == ON_CHANGE) {
            return 0;
        }
        if (heartbeat > 0) {
            // The heartbeat is scaled but never exceeds the stored rate, and a non-positive factor
            // leaves it unscaled; e.g. heartbeat 0.55, rate 1 and factor 3 give min(1, 1.65) = 1.
            return Math.min(rate, heartbeat * (factor > 0 ? factor : 1));
        }
        // Without a heartbeat the rate itself is scaled, by whatever factor is given.
        return rate * factor;
    }
}
