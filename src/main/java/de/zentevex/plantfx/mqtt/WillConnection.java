/*
 * Keeps one MQTT 3.1.1 or MQTT 5 client connected with a Will supplied afresh for each connection,
 * and reconnects after every end that closeAsync did not cause. The connect path and the client's
 * connected and disconnected listeners share volatile markers (up, closed, cut, cycling, dropping,
 * wake). cycle and drop set these markers before they end the connection, so the disconnected
 * listener knows which reason to report and which delay to wait. Publishes pass through an
 * InFlight budget and fail fast after a drop. Subscriptions pass incoming messages to the
 * Listener.
 */
package de.zentevex.plantfx.mqtt;

import com.hivemq.client.internal.mqtt.MqttClientConnectionConfig;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientBuilder;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.exceptions.ConnectionFailedException;
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext;
import com.hivemq.client.mqtt.lifecycle.MqttClientReconnector;
import com.hivemq.client.mqtt.lifecycle.MqttDisconnectSource;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3ClientBuilder;
import com.hivemq.client.mqtt.mqtt3.lifecycle.Mqtt3ClientDisconnectedContext;
import com.hivemq.client.mqtt.mqtt3.message.subscribe.Mqtt3Subscribe;
import com.hivemq.client.mqtt.mqtt3.message.subscribe.Mqtt3Subscription;
import com.hivemq.client.mqtt.mqtt3.message.subscribe.suback.Mqtt3SubAckReturnCode;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientConnectionConfig;
import com.hivemq.client.mqtt.mqtt5.lifecycle.Mqtt5ClientDisconnectedContext;
import com.hivemq.client.mqtt.mqtt5.message.disconnect.Mqtt5DisconnectReasonCode;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.Mqtt5Subscribe;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.Mqtt5Subscription;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAckReasonCode;

import de.zentevex.plantfx.env.Endpoint;
import de.zentevex.plantfx.env.Environment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * One MQTT client with its own Will: connects with the current Will, reconnects after every end
 * with the next one, and publishes through an own in-flight budget. Version agnostic: the broker
 * config decides MQTT 3.1.1 or 5.
 */
public final class WillConnection {

    private static final System.Logger LOG = System.getLogger(WillConnection.class.getName());

    /** Whether the failure to cut a channel was already logged. */
    private static final AtomicBoolean DROP_UNAVAILABLE = new AtomicBoolean();

    /** A Will message: topic, payload, QoS and retain flag. */
    public record Will(String topic, byte[] payload, int qos, boolean retain) {}

    /** Observes the connection lifecycle and incoming messages. */
    public interface Listener {
        /**
         * Called from the client's connected listener after the drop markers are cleared and up is
         * set; not called when closeAsync already ran.
         */
        void connected();

        /**
         * @param cause why the connection ended or the connect attempt failed
         * @param wasUp whether the connection had been established before the end
         */
        void disconnected(Throwable cause, boolean wasUp);

        /**
         * Receives every message that arrives for a filter passed to subscribe. The default
         * ignores it.
         */
        default void received(final String topic, final byte[] payload) {}
    }

    private final String clientId;
    /**
     * Asked for a Will on the first connect and on every reconnect, except a retry after a failed
     * connect attempt.
     */
    private final Supplier<Will> wills;
    private final Listener listener;

    /**
     * Exactly one of mqtt5 and mqtt3 is non-null, chosen once in the constructor. Every method
     * branches on mqtt5 != null.
     */
    private final Mqtt5AsyncClient mqtt5;
    private final Mqtt3AsyncClient mqtt3;

    /** Budget for own publishes in flight. */
    private final InFlight inFlight = new InFlight(Connections.MAX_IN_FLIGHT, Connections.MAX_IN_FLIGHT_BYTES, InFlight.process());

    /**
     * The Will sent with the latest connect. It is reused when a connect attempt fails, and MQTT 3
     * publishes it by hand in disconnectWithWill.
     */
    private volatile Will will;
    /**
     * Set only by connected() and cleared by disconnected(). cycle, drop and closeAsync act only
     * while it is true.
     */
    private volatile boolean up;
    /**
     * Set only by closeAsync and never cleared, so the client cannot be reopened.
     */
    private volatile boolean closed;
    /** Completed to let the pending reconnect proceed. */
    private volatile CompletableFuture<Void> wake;
    /** The end the next disconnect listener call reports and backs off for; null = report what the client observed. */
    private volatile Throwable cycling;
    /**
     * Read by disconnected() as the reconnect delay when the end was caused by cycle or drop.
     */
    private volatile long cycleDelayMillis;
    /** The end {@link #drop(Throwable, long)} caused: reported instead of what the client observed. */
    private volatile Throwable dropping;
    /** Our channel was cut: every further {@link #publish} fails until the next connection is established. */
    private volatile boolean cut;

    /**
     * Both listeners are registered on the shared builder before the version is chosen, so MQTT 3
     * and MQTT 5 clients drive the same connected and disconnected methods.
     */
    private WillConnection(final Environment.Broker broker, final String clientId,
                           final Supplier<Will> wills, final Listener listener) {
        this.clientId = clientId;
        this.wills = wills;
        this.listener = listener;
        final var endpoint = Endpoint.parse(broker.url());
        final MqttClientBuilder builder = MqttClient.builder()
                .identifier(clientId)
                .transportConfig(Connections.transport(broker, endpoint))
                .addConnectedListener(context -> connected())
                .addDisconnectedListener(this::disconnected);
        // An absent password becomes an empty array. It is sent only when a username is set.
        final var password = broker.password() == null ? new byte[0] : broker.password().getBytes(StandardCharsets.UTF_8);
        // Only version 3 selects MQTT 3.1.1; every other value, for example 4 or 5, builds an MQTT
        // 5 client.
        if (broker.mqttVersion() == 3) {
            Mqtt3ClientBuilder nested = builder.useMqttVersion3();
            if (broker.username() != null) {
                nested = nested.simpleAuth().username(broker.username()).password(password).applySimpleAuth();
            }
            this.mqtt3 = nested.buildAsync();
            this.mqtt5 = null;
        } else {
            Mqtt5ClientBuilder nested = builder.useMqttVersion5();
            if (broker.username() != null) {
                nested = nested.simpleAuth().username(broker.username()).password(password).applySimpleAuth();
            }
            this.mqtt5 = nested.buildAsync();
            this.mqtt3 = null;
        }
    }

    /**
     * Returns as soon as the first connect has been sent. The Listener learns the outcome, so
     * isConnected is false at first.
     */
    public static WillConnection open(final Environment.Broker broker, final String clientId,
                                      final Supplier<Will> wills, final Listener listener) {
        final var connection = new WillConnection(broker, clientId, wills, listener);
        connection.connect();
        return connection;
    }

    private void connect() {
        final Will w = nextWill();
        // Always a clean session with no session expiry and a 30 second keep alive. disconnected()
        // repeats these settings for every reconnect, so the two must stay in step.
        final CompletableFuture<?> connack = mqtt5 != null
                ? mqtt5.connectWith().cleanStart(true).sessionExpiryInterval(0L).keepAlive(30)
                        .willPublish()
                            .topic(w.topic()).payload(w.payload()).qos(MqttQos.fromCode(w.qos())).retain(w.retain())
                            .applyWillPublish()
                        .send()
                : mqtt3.connectWith().cleanSession(true).keepAlive(30)
                        .willPublish()
                            .topic(w.topic()).payload(w.payload()).qos(MqttQos.fromCode(w.qos())).retain(w.retain())
                            .applyWillPublish()
                        .send();
        // The outcome is handled by the connected and disconnected listeners.
        connack.whenComplete((ack, error) -> {});
    }

    /** Pulls the next Will and remembers it as the current one. */
    private Will nextWill() {
        // Called only on connect paths, so each pull means a new Will for one connection.
        final Will w = wills.get();
        will = w;
        return w;
    }

    /**
     * A connect that completes after closeAsync is ended at once and not reported to the listener.
     * closed is read after up is set, and closeAsync sets closed before it reads up, so a close
     * that meets this callback is seen by at least one of them.
     */
    private void connected() {
        dropping = null;
        // Connected again: publishes may flow.
        cut = false;
        up = true;
        if (closed) {
            disconnect();
            return;
        }
        listener.connected();
    }

    /**
     * The cycling and dropping markers are read and cleared first, so they apply to exactly one
     * end and a later end reports what the client observed.
     */
    private void disconnected(final MqttClientDisconnectedContext context) {
        final Throwable cycled = cycling;
        cycling = null;
        final Throwable dropped = dropping;
        dropping = null;
        // A user-initiated end is only reconnected when it was a cycle.
        if (closed || (context.getSource() == MqttDisconnectSource.USER && cycled == null)) {
            // No reconnector is configured on this path, so the client stays down. This covers
            // closeAsync and a disconnect called by the user outside cycle.
            up = false;
            return;
        }
        final boolean was = up;
        up = false;
        // Our own ends report their reason instead of the cause the client observed.
        var ours = context.getSource() == MqttDisconnectSource.USER || dropped != null;
        // Reporting order: a drop reason first, then the cycle reason for a user-initiated end,
        // otherwise the client's cause. A drop also counts as ours, so it waits cycleDelayMillis
        // like a cycle.
        listener.disconnected(dropped != null ? dropped
                        : ours ? cycled : context.getCause(), was);
        // A failed connect attempt retries with the same Will; otherwise the next Will is pulled.
        final Will w = context.getCause() instanceof ConnectionFailedException && !was
                ? will : nextWill();
        // Only the reconnector of the version-specific context accepts a CONNECT with a Will. The
        // chosen Will is applied here before the generic reconnector is armed below.
        if (context instanceof Mqtt5ClientDisconnectedContext mqtt5Context) {
            mqtt5Context.getReconnector()
                    .connectWith().cleanStart(true).sessionExpiryInterval(0L).keepAlive(30)
                    .willPublish()
                        .topic(w.topic()).payload(w.payload()).qos(MqttQos.fromCode(w.qos())).retain(w.retain())
                        .applyWillPublish()
                    .applyConnect();
        } else if (context instanceof Mqtt3ClientDisconnectedContext mqtt3Context) {
            mqtt3Context.getReconnector()
                    .connectWith().cleanSession(true).keepAlive(30)
                    .willPublish()
                        .topic(w.topic()).payload(w.payload()).qos(MqttQos.fromCode(w.qos())).retain(w.retain())
                        .applyWillPublish()
                    .applyConnect();
        }
        // Sessions always start clean, so the broker keeps no subscriptions between connections.
        // Nothing here restores them or republishes pending messages.
        final MqttClientReconnector reconnector = context.getReconnector();
        final var next = new CompletableFuture<Void>();
        // Stored so that closeAsync can release a waiting reconnect early.
        wake = next;
        reconnector
                .resubscribeIfSessionExpired(false)
                .republishIfSessionExpired(false)
                .reconnect(true)
                .reconnectWhen(next, (success, error) -> {
                    // Closed meanwhile: the reconnect is called off.
                    if (closed) {
                        // Runs once next completes. Turning reconnect off at this point cancels
                        // the attempt when closeAsync ran during the delay.
                        reconnector.reconnect(false);
                    }
                });
        // Our own ends wait the requested delay, other ends back off by the number of attempts.
        final long delay = ours ? cycleDelayMillis : Connections.backoffMillis(reconnector.getAttempts());
        // The reconnect starts only when next completes, so the delay is timed here and not by the
        // client.
        CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS).execute(() -> next.complete(null));
        // Covers a closeAsync that ran after the check at the top but before wake was set, when it
        // completed the previous future instead of this one.
        if (closed) {
            next.complete(null);
        }
    }

    /**
     * Gives the normalized form of a broker URL as Endpoint prints it.
     */
    public static String target(final String url) {
        return Endpoint.parse(url).toString();
    }

    public String clientId() { return clientId; }

    public boolean isConnected() { return up; }

    public boolean isMqtt5() { return mqtt5 != null; }

    /** MQTT 5: the broker's maximum packet size from the connection restrictions; MQTT 3: the protocol cap. */
    public int maxPacketSize() {
        // MQTT 3 has no negotiated limit, so this returns the protocol maximum: a remaining length
        // of 268,435,455 plus one fixed header byte and four length bytes.
        if (mqtt5 == null) {
            return Connections.PROTOCOL_MAX_PACKET_SIZE;
        }
        // Falls back to the protocol maximum while no connection config exists, for example before
        // the first CONNACK.
        return mqtt5.getConfig().getConnectionConfig()
                .map(Mqtt5ClientConnectionConfig::getRestrictionsForClient)
                .map(Mqtt5ClientConnectionConfig.RestrictionsForClient::getSendMaximumPacketSize)
                .orElse(Connections.PROTOCOL_MAX_PACKET_SIZE);
    }

    /** An estimate of the PUBLISH packet size on the wire, computed from the topic length, payload length and QoS. */
    public int packetSize(final int topicBytes, final int payloadBytes, final int qos) {
        // The remaining length is the 2-byte topic length prefix, the topic, a 2-byte packet id
        // above QoS 0, 4 bytes reserved for MQTT 5 properties, and the payload. For example, a
        // 10-byte topic and 100-byte payload at QoS 1 on MQTT 5 gives 2+10+2+4+100 = 118.
        final long remaining = 2L + topicBytes
                + (qos > 0 ? 2 : 0)
                + (mqtt5 != null ? 4 : 0)   // room for the MQTT 5 properties
                + payloadBytes;
        // The variable-length encoding needs one byte per 7 bits, so 118 takes 1 byte and gives a
        // total of 1+1+118 = 120; 200 would take 2.
        final int lengthBytes = remaining < 128 ? 1 : remaining < 16384 ? 2 : remaining < 2_097_152 ? 3 : 4;
        // Clamped so very large topics or payloads cannot overflow the int result.
        return (int) Math.min(Integer.MAX_VALUE, 1L + lengthBytes + remaining);
    }

    /**
     * The number of own publishes currently counted in the budget.
     */
    public int inFlight() {
        return inFlight.messages();
    }

    /**
     * Publishes through the own in-flight budget.
     *
     * @return the completion — or {@code null} when the budget is exhausted and {@code force} is
     *         not set; {@code force} lets a message exceed the budget.
     */
    public CompletableFuture<Void> publish(final String topic, final byte[] payload, final int qos,
                                           final boolean retain, final boolean force) {
        // Checked before the budget, so a publish after a drop never takes or holds budget.
        if (cut) {
            return CompletableFuture.failedFuture(new IllegalStateException("connection dropped"));
        }
        // The budget is charged by payload length only; topic and header bytes are not counted.
        final int bytes = payload.length;
        // A refused acquire returns null without sending. With force the message is counted anyway
        // and may exceed the budget.
        if (!inFlight.tryAcquire(bytes, qos)) {
            if (!force) {
                return null;
            }
            inFlight.forceAcquire(bytes);
        }
        final var result = new CompletableFuture<Void>();
        try {
            // An MQTT 5 publish result carries a broker rejection as an error value, so it is
            // rethrown to fail the future. For MQTT 3 only the send itself can fail.
            final CompletableFuture<?> sent = mqtt5 != null
                    ? mqtt5.publishWith().topic(topic).qos(MqttQos.fromCode(qos)).retain(retain).payload(payload)
                            .send()
                            .thenAccept(published -> published.getError().ifPresent(rejected -> {
                                throw new CompletionException(rejected);
                            }))
                    : mqtt3.publishWith().topic(topic).qos(MqttQos.fromCode(qos)).retain(retain).payload(payload)
                            .send();
            // The budget is freed before the result settles.
            sent.whenComplete((done, error) -> {
                // Every acquired message is released exactly once, either here or in the catch
                // below.
                inFlight.release(bytes);
                if (error != null) {
                    result.completeExceptionally(error);
                } else {
                    result.complete(null);
                }
            });
        } catch (final RuntimeException e) {
            // Covers builder or send failures thrown synchronously, so budget is not leaked when
            // no future exists.
            inFlight.release(bytes);
            result.completeExceptionally(e);
        }
        return result;
    }

    /** Subscribes every filter at once; fails if the broker refuses one. */
    public CompletableFuture<Void> subscribe(final List<String> filters, final int qos) {
        // The same QoS is requested for every filter in one SUBSCRIBE packet.
        final MqttQos q = MqttQos.fromCode(qos);
        if (mqtt5 != null) {
            final var subscribe = Mqtt5Subscribe.builder()
                    .addSubscriptions(filters.stream()
                            .map(f -> Mqtt5Subscription.builder().topicFilter(f).qos(q).build())
                            .toList())
                    .build();
            // Each matching message is passed to the listener as a topic string and payload bytes,
            // on the client's callback thread.
            return mqtt5.subscribe(subscribe, publish -> listener.received(
                            publish.getTopic().toString(), publish.getPayloadAsBytes()))
                    .thenAccept(ack -> {
                        // The broker returns one reason code per filter. A single error fails the
                        // whole future, although the other filters may already be active.
                        if (ack.getReasonCodes().stream().anyMatch(Mqtt5SubAckReasonCode::isError)) {
                            throw new CompletionException(new IllegalStateException(
                                    "the broker refused a subscription of " + filters + ": " + ack.getReasonCodes()));
                        }
                    });
        }
        final var subscribe = Mqtt3Subscribe.builder()
                .addSubscriptions(filters.stream()
                        .map(f -> Mqtt3Subscription.builder().topicFilter(f).qos(q).build())
                        .toList())
                .build();
        return mqtt3.subscribe(subscribe, publish -> listener.received(
                        publish.getTopic().toString(), publish.getPayloadAsBytes()))
                .thenAccept(ack -> {
                    // MQTT 3 reports a refused filter only as FAILURE, without a reason, so the
                    // message carries no codes.
                    if (ack.getReturnCodes().contains(Mqtt3SubAckReturnCode.FAILURE)) {
                        throw new CompletionException(new IllegalStateException(
                                "the broker refused a subscription of " + filters));
                    }
                });
    }

    /**
     * Ends the connection with its Will published, so the next Will goes to the broker; the
     * connection comes back after the delay. A no-op without a connection.
     */
    public void cycle(final Throwable reason, final long delayMillis) {
        // Without a live connection there is no Will to exchange, so nothing is marked and nothing
        // is reconnected early.
        if (closed || !up) {
            return;
        }
        // Set before the end goes out: the disconnected listener fires asynchronously.
        cycleDelayMillis = delayMillis;
        cycling = reason;
        // The outcome is ignored because the disconnected listener reports the end and schedules
        // the reconnect.
        disconnectWithWill().whenComplete((done, error) -> {});
    }

    /**
     * Ends the connection by a hard channel close without DISCONNECT, so the broker publishes the
     * Will itself; the connection comes back after the delay. Returns whether the channel was cut;
     * false without an active connection or where the channel cannot be reached.
     */
    public boolean drop(final Throwable reason, final long delayMillis) {
        if (closed || !up) {
            return false;
        }
        try {
            // The config is absent while not connected. It is cast to the client's internal type
            // to reach the network channel.
            final var config = (mqtt5 != null
                    ? mqtt5.getConfig().getConnectionConfig()
                    : mqtt3.getConfig().getConnectionConfig()).orElse(null);
            // Any other config type, or no config, means the channel cannot be reached and nothing
            // is changed.
            if (!(config instanceof MqttClientConnectionConfig channel)) {
                return false;
            }
            // Set before the cut: the disconnected listener fires asynchronously.
            cycleDelayMillis = delayMillis;
            dropping = reason;
            // Set before the close so that publishes racing with the cut fail instead of being
            // sent into a closing channel.
            cut = true;
            // Closing the channel sends no DISCONNECT, so the broker treats the end as abnormal
            // and publishes the Will itself.
            channel.getChannel().close();
            return true;
        } catch (final LinkageError e) {
            // The client's internals are not reachable: undo the markers and report it once.
            dropping = null;
            // The markers are cleared so a later ordinary end is reported and timed as the client
            // observed it.
            cut = false;
            // The flag is static, so the warning is logged once per JVM however many connections
            // fail.
            if (!DROP_UNAVAILABLE.getAndSet(true)) {
                LOG.log(System.Logger.Level.WARNING, "cannot cut connections without DISCONNECT (" + e
                        + "); node drops end them with DISCONNECT and the Will instead");
            }
            return false;
        }
    }

    /** Ends the client for good; {@code withWill} has the current Will published on the way out. */
    public CompletableFuture<Void> closeAsync(final boolean withWill) {
        // Set first so that connected() and disconnected() running concurrently already see the
        // close and reconnect nothing.
        closed = true;
        final CompletableFuture<Void> w = wake;
        // Completing a pending wake runs its reconnect callback at once, which sees closed and
        // cancels the reconnect.
        if (w != null) {
            w.complete(null);
        }
        // With no live connection there is nothing to end. A connect still in progress is ended by
        // connected() when it arrives.
        if (!up) {
            return CompletableFuture.completedFuture(null);
        }
        final CompletableFuture<?> done = withWill ? disconnectWithWill()
                : (mqtt5 != null ? mqtt5.disconnect() : mqtt3.disconnect());
        // Never fails and never waits more than five seconds; timeouts and disconnect errors all
        // complete normally with null.
        return done.orTimeout(5, TimeUnit.SECONDS).handle((none, error) -> null);
    }

    /**
     * MQTT 5 ends with disconnect-with-Will-message, the broker publishes the Will. MQTT 3.1.1 has
     * no such request, so the Will is published manually and then disconnected.
     */
    private CompletableFuture<?> disconnectWithWill() {
        // The broker publishes the Will itself on this reason code. The client then reports a
        // user-initiated end, which disconnected() handles as a cycle only when cycling is set.
        if (mqtt5 != null) {
            return mqtt5.disconnectWith()
                    .reasonCode(Mqtt5DisconnectReasonCode.DISCONNECT_WITH_WILL_MESSAGE)
                    .send();
        }
        // The Will is read once so that a concurrent reconnect cannot swap it mid-publish. A
        // publish that fails or takes over two seconds still lets the disconnect go ahead.
        final Will current = will;
        return mqtt3.publishWith().topic(current.topic()).payload(current.payload())
                .qos(MqttQos.fromCode(current.qos())).retain(current.retain())
                .send()
                .orTimeout(2, TimeUnit.SECONDS).handle((goneWill, error) -> null)
                .thenCompose(gone -> mqtt3.disconnect());
    }

    /**
     * Used only by connected() after closeAsync. Errors are swallowed because no caller waits on
     * the result.
     */
    private void disconnect() {
        (mqtt5 != null ? mqtt5.disconnect() : mqtt3.disconnect()).exceptionally(error -> null);
    }
}
