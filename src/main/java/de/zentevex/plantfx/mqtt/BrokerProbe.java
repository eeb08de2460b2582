/*
 * Connects once to a broker, apart from any simulation, to tell whether it can be reached with the
 * given settings. test builds one client with the transport and credentials the connection pool
 * would use, sends one CONNECT without reconnecting, waits at most the timeout for the CONNACK and
 * disconnects again. Every failure, a bad url or TLS file included, becomes a reason text, never an
 * exception.
 */
package de.zentevex.plantfx.mqtt;

import com.hivemq.client.mqtt.MqttClient;

import de.zentevex.plantfx.env.Endpoint;
import de.zentevex.plantfx.env.Environment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** The reachability test of a broker: one connect, one answer. */
public final class BrokerProbe {

    /**
     * The answer of a test.
     *
     * @param ok whether the broker accepted the connection
     * @param reason why not, or null when it did
     */
    public record Result(boolean ok, String reason) {
    }

    private BrokerProbe() {
    }

    /** Connects once to the broker and reports whether that worked within {@code timeout}, and why not. */
    public static Result test(Environment.Broker broker, Duration timeout) {
        Endpoint endpoint;
        try {
            endpoint = Endpoint.parse(broker.url());
        } catch (IllegalArgumentException | NullPointerException e) {
            return new Result(false, e.getMessage() == null ? "no broker url" : e.getMessage());
        }
        // Connection index 0 is never used by a pool, whose connections count from 1.
        String clientId = Connections.clientId(HexFormat.of().toHexDigits(ThreadLocalRandom.current().nextInt()), 0);
        byte[] password = broker.password() == null ? new byte[0] : broker.password().getBytes(StandardCharsets.UTF_8);
        Runnable disconnect;
        CompletableFuture<?> connack;
        try {
            var builder = MqttClient.builder()
                    .identifier(clientId)
                    .transportConfig(Connections.transport(broker, endpoint));
            // The version choice and the credentials follow Connections: only 3 selects MQTT 3.1.1.
            if (broker.mqttVersion() == 3) {
                var b = builder.useMqttVersion3();
                if (broker.username() != null) {
                    b = b.simpleAuth().username(broker.username()).password(password).applySimpleAuth();
                }
                var client = b.buildAsync();
                disconnect = () -> client.disconnect().exceptionally(e -> null);
                connack = client.connectWith().cleanSession(true).send();
            } else {
                var b = builder.useMqttVersion5();
                if (broker.username() != null) {
                    b = b.simpleAuth().username(broker.username()).password(password).applySimpleAuth();
                }
                var client = b.buildAsync();
                disconnect = () -> client.disconnect().exceptionally(e -> null);
                connack = client.connectWith().cleanStart(true).sessionExpiryInterval(0).send();
            }
        } catch (IllegalArgumentException e) {
            // Unreadable TLS files or a host the client cannot take.
            return new Result(false, e.getMessage());
        }
        try {
            connack.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            return new Result(true, null);
        } catch (ExecutionException e) {
            ConnectFailure f = ConnectFailure.of(e.getCause());
            return new Result(false, f.auth() ? f.message() : ConnectFailure.withTlsHint(f.message(), endpoint.tls()));
        } catch (TimeoutException e) {
            return new Result(false, "no answer from " + endpoint + " within "
                    + (timeout.toMillis() % 1000 == 0 ? timeout.toSeconds() + " s" : timeout.toMillis() + " ms"));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(false, "interrupted");
        } finally {
            // Ends the session of a successful test; after a failure there is none and the
            // disconnect fails quietly.
            disconnect.run();
        }
    }
}
