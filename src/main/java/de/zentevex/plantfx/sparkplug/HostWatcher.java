/*
 * Follows the STATE messages of one primary host application and reports changes of its online
 * flag. accept() first filters on the exact topic, then parses the JSON payload outside the lock.
 * Under the lock it drops messages older than the newest accepted timestamp and updates the flag.
 * The listener runs after the lock is released, and only when the flag actually flipped. reset()
 * forces offline without notifying anyone and keeps the last timestamp.
 */
package de.zentevex.plantfx.sparkplug;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;

/**
 * Primary Host Application: watches the STATE messages of one host ID and
 * hands every change of its online flag to its listener.
 *
 * <p>A message that does not parse as
 * {@code {"online": <boolean>, "timestamp": <number>}}, is older than a message
 * already accepted, or changes nothing, notifies no one.
 */
public final class HostWatcher {

    /** Notified exactly when the online flag of the host changes. */
    public interface Listener {

        /**
         * stamp is the message's own timestamp, read as epoch milliseconds.
         */
        void onChange(boolean online, Instant stamp);
    }

    private static final System.Logger LOG = System.getLogger(HostWatcher.class.getName());
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String hostId;
    private final String topic;
    private final Listener listener;
    private boolean online;
    /**
     * null until the first valid message is accepted.
     */
    private Long lastTimestamp;

    public HostWatcher(String hostId, Listener listener) {
        this.hostId = hostId;
        this.topic = "spBv1.0/STATE/" + hostId;
        this.listener = listener;
    }

    public String hostId() {
        return hostId;
    }

    /** The STATE topic this watcher listens on. */
    public String topic() {
        return topic;
    }

    /** False while no STATE online was reported yet. */
    public synchronized boolean online() {
        return online;
    }

    /** Marks the host as offline until it reports again. */
    public synchronized void reset() {
        // Neither notifies the listener nor clears lastTimestamp, so messages older than the last
        // accepted one stay ignored. The next online message with an equal or newer timestamp then
        // counts as a change.
        online = false;
    }

    /**
     * Observes one received message.
     *
     * @return whether the message belonged to this watcher's STATE topic at all,
     *         including unparseable or stale ones
     */
    public boolean accept(String topic, byte[] payload) {
        // false lets the caller route the message elsewhere; every later return is true because
        // the topic matched.
        if (!this.topic.equals(topic)) {
            return false;
        }
        final boolean value;
        final long timestamp;
        try {
            JsonNode json = JSON.readTree(new String(payload, StandardCharsets.UTF_8));
            // path() yields a missing node instead of null, so these checks work on absent fields
            // too.
            if (json == null || !json.path("online").isBoolean() || !json.path("timestamp").isNumber()) {
                LOG.log(System.Logger.Level.DEBUG, "ignoring STATE of " + hostId
                        + " without boolean 'online' and numeric 'timestamp'");
                return true;
            }
            value = json.get("online").asBoolean();
            // asLong truncates a fractional number: a timestamp of 1.9 becomes 1.
            timestamp = json.get("timestamp").asLong();
        } catch (Exception e) {
            LOG.log(System.Logger.Level.DEBUG, "ignoring STATE of " + hostId + ": no JSON");
            return true;
        }
        final boolean changed;
        synchronized (this) {
            // The strict < means an equal timestamp is accepted. Example: with the last at 1000,
            // 999 is ignored and 1000 is processed.
            if (lastTimestamp != null && timestamp < lastTimestamp) {
                LOG.log(System.Logger.Level.DEBUG, "ignoring STATE of " + hostId + " with timestamp "
                        + timestamp + ", older than " + lastTimestamp);
                return true;
            }
            // Updated even when the flag is unchanged, so later older messages stay rejected.
            lastTimestamp = timestamp;
            changed = online != value;
            online = value;
        }
        // Called outside the synchronized block, so listener code never runs while holding this
        // watcher's monitor.
        if (changed) {
            listener.onChange(value, Instant.ofEpochMilli(timestamp));
        }
        return true;
    }
}
