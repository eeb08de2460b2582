/*
 * Keeps a growable set of MQTT 3 or 5 client sessions to one broker and publishes through them
 * under in-flight limits. open builds every Connection, lists them all, and only then starts
 * connecting. From there the client library's connected and disconnected listeners drive the pool:
 * under lock it counts sessions that are up, records the first connect failure, wakes
 * awaitConnected, and schedules each reconnect after a jittered backoff. Connections added by grow
 * stay out of that count through the growing counter until they first come up. close sets closed
 * first, so later callbacks disconnect or withdraw instead of counting, then waits briefly for
 * open sessions to end.
 */
package de.zentevex.plantfx.mqtt;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientTransportConfig;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttDisconnectSource;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientConnectionConfig;

import de.zentevex.plantfx.env.Endpoint;
import de.zentevex.plantfx.env.Environment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

/**
 * A pool of MQTT sessions to one broker: {@code count} connections, each
 * publishing on its own socket and each reconnecting its own session.
 *
 * <p>A pool can {@link #grow}: new connections connect without being waited
 * for, and they only count towards {@link #awaitConnected} once they have
 * come up.
 *
 * <p>Client identifiers carry only hexadecimal letters and digits and stay
 * within MQTT 3's 23 characters.
 */
public final class Connections implements AutoCloseable {

    /** The MQTT maximum packet size (the protocol is limited to 268435455). */
    public static final int PROTOCOL_MAX_PACKET_SIZE = 268_435_460;

    private static final System.Logger LOG = System.getLogger(Connections.class.getName());

    /**
     * Session timeouts handed to every client: keep-alive in the connect packet, socket and MQTT
     * handshake limits in the transport config.
     */
    static final int KEEP_ALIVE_SECONDS = 30;
    static final long SOCKET_CONNECT_TIMEOUT_SECONDS = 5;
    static final long MQTT_CONNECT_TIMEOUT_SECONDS = 10;

    static final long INITIAL_BACKOFF_MILLIS = 1_000;
    static final long MAX_BACKOFF_MILLIS = 30_000;

    /**
     * Per-connection limits; InFlight doubles them for QoS 1 and 2 messages, and each connection
     * also charges the process-wide limit.
     */
    static final int MAX_IN_FLIGHT = 10_000;
    static final long MAX_IN_FLIGHT_BYTES = 64 * 1024 * 1024;

    private final String url;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    /**
     * Connections added by grow that have not yet come up once, subtracted from the size wherever
     * the pool decides it is fully connected; guarded by lock.
     */
    private int growing;
    /**
     * Kept from open so grow can build further connections with the same broker, endpoint and run
     * prefix.
     */
    private Environment.Broker broker;
    private Endpoint endpoint;
    private String run;
    private final List<IntConsumer> connectedListeners = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();
    /**
     * Connections currently up; with everUp, lost, unreachableLogged and failure it is guarded by
     * lock. everUp turns true the first time every listed connection is up at once, and from then
     * on no failure is recorded.
     */
    private int up;
    private boolean everUp;
    private boolean lost;
    private boolean unreachableLogged;
    private ConnectFailure failure;
    /**
     * Read without the lock from client callbacks and timers: once true, connected disconnects
     * sessions that come up and disconnected no longer schedules reconnects.
     */
    private volatile boolean closed;

    private Connections(String url) {
        this.url = url;
    }

    /** Opens {@code count} connections to the broker and returns at once; they come up on their own, independently. */
    public static Connections open(Environment.Broker broker, int count) {
        // The limit matches the three-digit suffix of clientId, which keeps identifiers within 23
        // characters.
        if (count < 1 || count > 999) {
            throw new IllegalArgumentException("count must be 1 to 999, was " + count);
        }
        Endpoint endpoint = Endpoint.parse(broker.url());
        var pool = new Connections(endpoint.toString());
        // Eight hex digits of a random int, shared by every connection of this pool, so separate
        // runs rarely reuse client identifiers.
        String run = java.util.HexFormat.of().toHexDigits(java.util.concurrent.ThreadLocalRandom.current().nextInt());
        pool.broker = broker;
        pool.endpoint = endpoint;
        pool.run = run;
        var made = new ArrayList<Connection>();
        for (int i = 0; i < count; i++) {
            made.add(pool.new Connection(i, clientId(run, i + 1), broker, endpoint));
        }
        // All connections are listed before any connect starts, so a connected callback already
        // compares up against the full size.
        pool.connections.addAll(made);
        for (var c : made) {
            c.connect();
        }
        return pool;
    }

    /**
     * Grows the pool to {@code count} connections (at most 999), returning
     * the new ones. The growing never waits for the new connections: they
     * stay out of the connected accounting until they first come up.
     */
    public List<Connection> grow(int count) {
        var added = new ArrayList<Connection>();
        synchronized (lock) {
            if (closed) {
                return added;
            }
            // Indexes continue from the current size, so a count at or below it adds nothing; a
            // pool of 4 grown to 6 adds indexes 4 and 5, with identifiers ending 005 and 006.
            int target = Math.min(999, count);
            for (int i = connections.size(); i < target; i++) {
                var c = new Connection(i, clientId(run, i + 1), broker, endpoint);
                // Set under lock before connect runs, so the connected callback sees it and knows
                // to decrement growing.
                c.grown = true;
                added.add(c);
                connections.add(c);
                growing++;
            }
        }
        if (!added.isEmpty()) {
            LOG.log(System.Logger.Level.INFO, "adding " + added.size() + " connections to " + url + " ("
                    + connections.size() + " in all) for the load");
        }
        // Connecting happens outside the lock because the client callbacks take that lock
        // themselves.
        for (var c : added) {
            c.connect();
        }
        return added;
    }

    /** A client identifier: "fab", then the run, then three digits for the connection (1 to 999). */
    static String clientId(String run, int n) {
        // Run 1a2b3c4d and n 7 give fab1a2b3c4d007, fourteen characters.
        return "fab" + run + String.format(Locale.ROOT, "%03d", n);
    }

    /** The broker endpoint of the pool. */
    public String target() {
        return url;
    }

    public int size() {
        return connections.size();
    }

    public Connection get(int index) {
        return connections.get(index);
    }

    /** Returns whether all connections that are not still growing are up. */
    public boolean allConnected() {
        synchronized (lock) {
            // With 6 connections of which 2 are still growing, 4 up is enough.
            return up >= connections.size() - growing;
        }
    }

    /**
     * Waits until all established connections are up. New connections still
     * coming up through {@link #grow} are not waited for.
     *
     * @return false if an authentication failure makes connecting impossible, or on timeout
     */
    public boolean awaitConnected(Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        synchronized (lock) {
            // The loop rechecks after every wake, since notifyAll serves both connects and
            // failures and timed waits may wake early.
            while (up < connections.size() - growing) {
                // Only an authentication failure ends the wait early; other failures keep waiting
                // while reconnects retry.
                if (failure != null && failure.auth()) {
                    return false;
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(lock, left);
            }
            return true;
        }
    }

    /**
     * The connect failure seen before any connection came up, an authentication
     * failure taking precedence; null once the pool has been connected.
     */
    public ConnectFailure failure() {
        synchronized (lock) {
            // A failure recorded before the first full connect is hidden once everUp is set.
            return everUp ? null : failure;
        }
    }

    /** The smallest accepted packet size among the connections that are up, or the protocol maximum if none is. */
    public int maxPacketSize() {
        int max = PROTOCOL_MAX_PACKET_SIZE;
        for (var c : connections) {
            if (c.isConnected()) {
                // Connections that are down are skipped, since their negotiated limit may be
                // absent or stale.
                max = Math.min(max, c.maxPacketSize());
            }
        }
        return max;
    }

    /** A listener notified with the connection index each time one of the connections comes up. */
    public void onConnected(IntConsumer listener) {
        // Listeners run on the client's callback thread, outside lock, after the count has been
        // updated.
        connectedListeners.add(listener);
    }

    /** The summed messages in flight over all connections. */
    public int inFlight() {
        int messages = 0;
        for (var c : connections) {
            messages += c.inFlight();
        }
        return messages;
    }

    @Override
    public void close() {
        // Set before waking reconnects, so their callbacks see the pool as closing.
        synchronized (lock) {
            closed = true;
        }
        var done = new ArrayList<CompletableFuture<?>>();
        for (var c : connections) {
            // Completing wake makes a scheduled reconnect fire at once; its callback then finds
            // closed and withdraws it.
            var wake = c.wake;
            if (wake != null) {
                wake.complete(null);
            }
            // Only sessions that are up get a disconnect; the others have no session to end.
            if (c.up) {
                done.add(c.disconnect());
            }
        }
        try {
            // Each disconnect future swallows its own failure, so this waits at most five seconds
            // and only a timeout or interrupt lands in the catch.
            CompletableFuture.allOf(done.toArray(CompletableFuture[]::new)).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOG.log(System.Logger.Level.DEBUG, "disconnect did not finish cleanly", e);
        }
    }

    private void connected(Connection c) {
        synchronized (lock) {
            if (closed) {
                // A pool closed while it was still coming up: no session is left open.
                c.disconnect();
                return;
            }
            // Guards the count against a second connected callback for a session already counted.
            if (!c.up) {
                c.up = true;
                up++;
                // Only the first time a grown connection comes up leaves the growing count; its
                // later reconnects change nothing there.
                if (c.grown && !c.everUp) {
                    growing--;
                }
                c.everUp = true;
                // The log only fires when every listed connection, growing ones included, is up;
                // lost tells a reconnect apart from the first connect, so each outage logs one
                // warning and one recovery.
                if (up == connections.size()) {
                    if (lost) {
                        lost = false;
                        LOG.log(System.Logger.Level.INFO, "reconnected to " + url);
                    } else if (!everUp) {
                        LOG.log(System.Logger.Level.INFO, "connected to " + url + " (" + up + " connections)");
                    }
                    everUp = true;
                    unreachableLogged = false;
                }
                // Wakes awaitConnected to recheck its condition.
                lock.notifyAll();
            }
        }
        // Each listener is isolated, so one throwing neither skips the others nor escapes into the
        // client callback.
        for (var listener : connectedListeners) {
            try {
                listener.accept(c.index);
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.ERROR, "connected listener failed", e);
            }
        }
    }

    private void disconnected(Connection c, MqttClientDisconnectedContext ctx) {
        // USER is the source of the pool's own disconnects from close and connected, which must
        // not reconnect.
        if (closed || ctx.getSource() == MqttDisconnectSource.USER) {
            return;
        }
        Throwable cause = ctx.getCause();
        synchronized (lock) {
            // Before the first full connect the first failure is kept, but an authentication
            // failure replaces any other; notifyAll lets awaitConnected give up on it.
            if (!everUp) {
                var f = ConnectFailure.of(cause);
                if (failure == null || (f.auth() && !failure.auth())) {
                    failure = f;
                    lock.notifyAll();
                }
            }
            // A session that was up drops out of the count and logs one warning per outage; one
            // that never came up logs once until the pool first connects, and everything else goes
            // to debug.
            if (c.up) {
                c.up = false;
                up--;
                if (!lost) {
                    lost = true;
                    LOG.log(System.Logger.Level.WARNING, "connection lost to " + url + ": "
                            + describe(cause) + "; reconnecting");
                }
            } else if (!everUp && !unreachableLogged) {
                unreachableLogged = true;
                LOG.log(System.Logger.Level.WARNING, "cannot connect to " + url + ": " + describe(cause)
                        + "; retrying");
            } else {
                LOG.log(System.Logger.Level.DEBUG, "connection " + c.clientId + " still down: "
                        + describe(cause));
            }
        }
        var reconnector = ctx.getReconnector();
        var wake = new CompletableFuture<Void>();
        c.wake = wake;
        // The reconnect is armed but held until wake completes, either by the backoff timer or by
        // close.
        reconnector.reconnect(true)
                .reconnectWhen(wake, (ignored, error) -> {
                    if (closed) {
                        // The pool is closing: withdraw a reconnect that started meanwhile.
                        reconnector.reconnect(false);
                    }
                });
        // Attempts come from the reconnector and grow with consecutive failures, lengthening the
        // delay up to the cap.
        long delay = backoffMillis(reconnector.getAttempts());
        CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS).execute(() -> wake.complete(null));
        // Covers a close that ran before c.wake was stored and so could not complete it.
        if (closed) {
            wake.complete(null);
        }
    }

    /** The reconnect delay of a connection: capped exponential growth with a little jitter. */
    static long backoffMillis(int attempts) {
        // The shift is capped at 5 and the base at 30 s: 0 attempts give 1000 ms, 3 give 8000 ms,
        // 5 or more give 32000 capped to 30000; the jitter then scales by 0.8 to 1.0, so 3
        // attempts wait 6400 to 8000 ms.
        long base = Math.min(MAX_BACKOFF_MILLIS, INITIAL_BACKOFF_MILLIS << Math.min(Math.max(attempts, 0), 5));
        return Math.round(base * (0.8 + 0.2 * ThreadLocalRandom.current().nextDouble()));
    }

    private static String describe(Throwable cause) {
        if (cause == null) {
            return "closed";
        }
        String message = cause.getMessage();
        // A null cause is reported as "closed"; a blank message falls back to the exception's
        // class name.
        return message != null && !message.isBlank() ? message : cause.getClass().getSimpleName();
    }

    static MqttClientTransportConfig transport(Environment.Broker broker, Endpoint endpoint) {
        var t = MqttClientTransportConfig.builder()
                .serverHost(endpoint.host())
                .serverPort(endpoint.port())
                .socketConnectTimeout(SOCKET_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .mqttConnectTimeout(MQTT_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // TLS settings are added only for TLS endpoints.
        if (endpoint.tls()) {
            t = t.sslConfig(Tls.config(broker));
        }
        return t.build();
    }

    /**
     * Static, so the clamping warning appears once per process, not once per pool or connection.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean QOS_WARNED =
            new java.util.concurrent.atomic.AtomicBoolean();

    /**
     * The quality of service a message goes out with: the requested one, clamped to what
     * the broker accepts. The first clamping is logged once.
     */
    static int qosFor(int qos, int max) {
        // A requested QoS of 2 on a broker allowing 1 goes out at 1.
        if (qos <= max) {
            return qos;
        }
        if (QOS_WARNED.compareAndSet(false, true)) {
            LOG.log(System.Logger.Level.WARNING, "the broker allows QoS " + max + " at most: messages of QoS "
                    + qos + " go out with QoS " + max);
        }
        return max;
    }

    /** One session of the pool. A publish runs inside that session's own in-flight limit. */
    public final class Connection {

        /**
         * up is volatile because isConnected and close read it without the lock; grown and everUp
         * are only touched under lock.
         */
        private final int index;
        private final String clientId;
        private final Mqtt5AsyncClient v5;
        private final Mqtt3AsyncClient v3;
        /**
         * The per-connection limit has the process-wide limit as parent, so every publish is
         * charged twice.
         */
        private final InFlight inFlight = new InFlight(MAX_IN_FLIGHT, MAX_IN_FLIGHT_BYTES,
                InFlight.process());
        private volatile boolean up;
        private boolean grown;
        private boolean everUp;
        /**
         * The reconnect trigger of the latest disconnect, read by close to release it early.
         */
        private volatile CompletableFuture<Void> wake;

        private Connection(int index, String clientId, Environment.Broker broker, Endpoint endpoint) {
            this.index = index;
            this.clientId = clientId;
            // Both listeners call back into the enclosing pool with this connection, which is how
            // every up and down reaches the pool's accounting.
            var builder = MqttClient.builder()
                    .identifier(clientId)
                    .transportConfig(transport(broker, endpoint))
                    .addConnectedListener(ctx -> Connections.this.connected(this))
                    .addDisconnectedListener(ctx -> Connections.this.disconnected(this, ctx));
            // Any version other than 3 builds an MQTT 5 client; exactly one of v3 and v5 is
            // non-null.
            if (broker.mqttVersion() == 3) {
                var b = builder.useMqttVersion3();
                if (broker.username() != null) {
                    b = b.simpleAuth()
                            .username(broker.username())
                            .password(password(broker))
                            .applySimpleAuth();
                }
                this.v3 = b.buildAsync();
                this.v5 = null;
            } else {
                var b = builder.useMqttVersion5();
                // Credentials are only sent when a username is set; a missing password then goes
                // out as an empty byte array.
                if (broker.username() != null) {
                    b = b.simpleAuth()
                            .username(broker.username())
                            .password(password(broker))
                            .applySimpleAuth();
                }
                this.v5 = b.buildAsync();
                this.v3 = null;
            }
        }

        private static byte[] password(Environment.Broker broker) {
            return broker.password() == null ? new byte[0] : broker.password().getBytes(StandardCharsets.UTF_8);
        }

        private void connect() {
            CompletableFuture<?> f;
            if (v5 != null) {
                // A clean start without session expiry: nothing persists at the
                // broker once the connection is gone, a run leaves no state behind.
                f = v5.connectWith()
                        .cleanStart(true)
                        .sessionExpiryInterval(0)
                        .keepAlive(KEEP_ALIVE_SECONDS)
                        .send();
            } else {
                f = v3.connectWith()
                        .cleanSession(true)
                        .keepAlive(KEEP_ALIVE_SECONDS)
                        .send();
            }
            // The result of this future is not used; the connected and disconnected listeners
            // report how the attempt ended.
            f.whenComplete((ack, error) -> { });
        }

        private CompletableFuture<?> disconnect() {
            CompletableFuture<?> f = v5 != null ? v5.disconnect() : v3.disconnect();
            // Failure is turned into a null result so one failed disconnect cannot fail the allOf
            // in close.
            return f.exceptionally(e -> null);
        }

        public int index() {
            return index;
        }

        public boolean isConnected() {
            return up;
        }

        public boolean isMqtt5() {
            return v5 != null;
        }

        public int inFlight() {
            return inFlight.messages();
        }

        public long inFlightBytes() {
            return inFlight.bytes();
        }

        /** The accepted packet size of the connection, or the protocol maximum where the broker sets none. */
        public int maxPacketSize() {
            if (v5 == null) {
                return PROTOCOL_MAX_PACKET_SIZE;
            }
            // The broker's limit is only known while a connection config is present; before that
            // the protocol maximum is assumed.
            return v5.getConfig().getConnectionConfig()
                    .map(Mqtt5ClientConnectionConfig::getRestrictionsForClient)
                    .map(Mqtt5ClientConnectionConfig.RestrictionsForClient::getSendMaximumPacketSize)
                    .orElse(PROTOCOL_MAX_PACKET_SIZE);
        }

        /** The highest quality of service the connection accepts: 2 for an MQTT 3 connection. */
        public int maxQos() {
            if (v5 == null) {
                return 2;
            }
            // Without a connection config, QoS 2 is assumed, so qosFor leaves requests unclamped
            // until the broker's limit is known.
            return v5.getConfig().getConnectionConfig()
                    .map(Mqtt5ClientConnectionConfig::getRestrictionsForClient)
                    .map(r -> r.getMaximumQos().getCode())
                    .orElse(2);
        }

        /** The encoded size of a publish on this connection for an already encoded topic and payload. */
        public int packetSize(int topicBytes, int payloadBytes, int qos) {
            // Fixed header byte plus a variable-length remaining length: topic 10, payload 100,
            // QoS 1 on MQTT 5 gives 2+10+2+4+100 = 118, which needs one length byte, so 120 in
            // all.
            long remaining = 2L + topicBytes + (qos > 0 ? 2 : 0) + (v5 != null ? 4 : 0) + payloadBytes;
            int lengthBytes = remaining < 128 ? 1 : remaining < 16_384 ? 2 : remaining < 2_097_152 ? 3 : 4;
            return (int) Math.min(Integer.MAX_VALUE, 1 + lengthBytes + remaining);
        }

        /**
         * Publishes if the in-flight limits leave room, otherwise returns null.
         * The future completes once the publish is done or failed.
         */
        public CompletableFuture<Void> tryPublish(String topic, byte[] payload, int qos, boolean retain) {
            // The QoS is clamped first, so the in-flight check uses the level the message really
            // goes out with.
            qos = qosFor(qos, maxQos());
            int bytes = payload.length;
            // Only the payload length is charged, not the encoded packet size; null tells the
            // caller to retry later.
            if (!inFlight.tryAcquire(bytes, qos)) {
                return null;
            }
            var result = new CompletableFuture<Void>();
            try {
                if (v5 != null) {
                    v5.publishWith()
                            .topic(topic)
                            .qos(MqttQos.fromCode(qos))
                            .retain(retain)
                            .payload(payload)
                            .send()
                            .whenComplete((r, error) -> {
                                // Room is returned exactly once per publish, on success or
                                // failure, before the caller's future completes.
                                inFlight.release(bytes);
                                // An MQTT 5 publish can complete normally yet carry an error in
                                // its result, which is treated as a failure.
                                Throwable failure = error != null ? error : r.getError().orElse(null);
                                if (failure != null) {
                                    result.completeExceptionally(failure);
                                } else {
                                    result.complete(null);
                                }
                            });
                } else {
                    v3.publishWith()
                            .topic(topic)
                            .qos(MqttQos.fromCode(qos))
                            .retain(retain)
                            .payload(payload)
                            .send()
                            .whenComplete((r, error) -> {
                                inFlight.release(bytes);
                                if (error != null) {
                                    result.completeExceptionally(error);
                                } else {
                                    result.complete(null);
                                }
                            });
                }
            } catch (RuntimeException e) {
                // A throw while building or sending means no completion callback will release the
                // room, so it is returned here.
                inFlight.release(bytes);
                result.completeExceptionally(e);
            }
            return result;
        }
    }
}
