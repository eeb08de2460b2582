/*
 * The broker of the tests: an in-memory Moquette on a free loopback port, anonymous or with one
 * user, and a HiveMQ subscriber that queues what arrives on its filter.
 */
package de.zentevex.plantfx.mqtt;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** An embedded broker on 127.0.0.1; Moquette speaks MQTT 3.1.1 only. */
public final class TestBroker implements AutoCloseable {

  /** One received message. */
  public record Message(String topic, byte[] payload) {
  }

  private final Server server = new Server();
  public final int port = freePort();

  public TestBroker() {
    this(null, null);
  }

  /** A broker that only lets {@code user} in with {@code password}; anonymous when user is null. */
  public TestBroker(String user, String password) {
    Properties p = new Properties();
    p.setProperty("host", "127.0.0.1");
    p.setProperty("port", String.valueOf(port));
    p.setProperty("websocket_port", "disabled");
    p.setProperty("allow_anonymous", String.valueOf(user == null));
    p.setProperty("persistence_enabled", "false");
    p.setProperty("telemetry_enabled", "false");
    // As the demo broker: Moquette's default of 8 KiB cuts off Ignition births.
    p.setProperty("netty.mqtt.message_size", String.valueOf(16 << 20));
    try {
      server.startServer(new MemoryConfig(p), null, null,
          user == null ? null : (id, u, pw) -> user.equals(u) && pw != null && password.equals(new String(pw)), null);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public String url() {
    return "mqtt://127.0.0.1:" + port;
  }

  /** A loopback port nothing listens on right now. */
  public static int freePort() {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** A subscriber queueing every message on {@code filter}. */
  public Subscriber subscribe(String filter) {
    return new Subscriber(filter);
  }

  @Override
  public void close() {
    server.stopServer();
  }

  /** A connected subscriber; {@link #await} takes messages off its queue. */
  public final class Subscriber implements AutoCloseable {
    private final BlockingQueue<Message> queue = new LinkedBlockingQueue<>();
    private final Mqtt3AsyncClient client = MqttClient.builder().useMqttVersion3().identifier("testsub" + port)
        .serverHost("127.0.0.1").serverPort(port).buildAsync();

    Subscriber(String filter) {
      client.connect().join();
      client.subscribeWith().topicFilter(filter).qos(MqttQos.AT_LEAST_ONCE)
          .callback(p -> queue.add(new Message(p.getTopic().toString(), p.getPayloadAsBytes()))).send().join();
    }

    /** Publishes a message, as a host application or an operator would. */
    public void publish(String topic, String payload, boolean retain) {
      client.publishWith().topic(topic).payload(payload.getBytes()).qos(MqttQos.AT_LEAST_ONCE).retain(retain).send().join();
    }

    /** The next message whose topic matches, skipping others; fails after {@code timeout}. */
    public Message await(Predicate<String> topic, Duration timeout) throws InterruptedException {
      long end = System.nanoTime() + timeout.toNanos();
      for (long left; (left = end - System.nanoTime()) > 0;) {
        Message m = queue.poll(left, TimeUnit.NANOSECONDS);
        if (m != null && topic.test(m.topic())) {
          return m;
        }
      }
      throw new AssertionError("no message within " + timeout);
    }

    @Override
    public void close() {
      client.disconnect();
    }
  }
}
