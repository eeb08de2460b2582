/*
 * Runs or reuses an MQTT broker for the demo on a single host and port. The broker is embedded
 * Moquette, kept in memory only. `ensure()` starts one at most once per instance, `status()` only
 * reports, and `close()` stops only a broker this instance started. All three lock on the
 * instance, so `server` is read and written under one monitor. A probe that finds any listener on
 * the port makes the class treat it as an external broker and leave it alone.
 */
package de.zentevex.plantfx.ui;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;

/**
 * The embedded Moquette broker behind <i>Start demo</i>: an anonymous, in-memory broker without persistence, by default on
 * {@code 127.0.0.1:1883}.
 *
 * <p>
 * The broker is <i>reused</i> rather than duplicated: {@linkplain #ensure() ensure} first probes the port - is there already a broker
 * answering - and only starts one when nothing does.
 */
public final class DemoBroker implements AutoCloseable {

  /** The default host: loopback. */
  public static final String HOST = "127.0.0.1";

  /** The default port. */
  public static final int PORT = 1883;

  /** The default demo URL. */
  public static final String URL = "mqtt://127.0.0.1:1883";

  /** Kind and address of the demo broker: {@code embedded}, {@code external} or {@code off}. */
  public record Status(String broker, String url) {

    /**
     * `Map.of` rejects null values; both components here always come from constants and `url()`,
     * so they are non-null.
     */
    Map<String, Object> json() {
      return Map.of("broker", broker, "url", url);
    }
  }

  private final String host;
  private final int port;
  /**
   * Non-null only while a broker started by this instance is running; an external broker is never
   * stored here.
   */
  private Server server;

  /** The broker on loopback, its port taken from the {@code plantfx.demoPort} system property if set. */
  public DemoBroker() {
    this(HOST, Integer.getInteger("plantfx.demoPort", PORT));
  }

  /** The broker on {@code host:port}. */
  DemoBroker(String host, int port) {
    this.host = host;
    this.port = port;
  }

  /** The demo URL. */
  String url() {
    return "mqtt://" + host + ":" + port;
  }

  /** Starts the embedded broker unless something already answers on the port. */
  public synchronized Status ensure() {
    // Checked before probing, because the probe would otherwise find our own broker and report it
    // as external.
    if (server != null) {
      return new Status("embedded", url());
    }
    if (listening()) {
      return new Status("external", url());
    }
    Properties p = new Properties();
    p.setProperty("host", host);
    p.setProperty("port", String.valueOf(port));
    p.setProperty("websocket_port", "disabled");
    p.setProperty("allow_anonymous", "true");
    p.setProperty("allow_zero_byte_client_id", "true");
    p.setProperty("persistence_enabled", "false");
    p.setProperty("telemetry_enabled", "false");
    // The cap is 16 * 1024 * 1024 = 16,777,216 bytes.
    p.setProperty("netty.mqtt.message_size", String.valueOf(MAX_MESSAGE_BYTES));
    Server s = new Server();
    try {
      s.startServer(new MemoryConfig(p));
    } catch (IOException | RuntimeException e) {
      // Stops whatever the failed start already set up; `server` stays null, so a later `ensure()`
      // tries again from scratch.
      s.stopServer();
      throw new IllegalStateException(
          "the demo broker could not be started on " + host + ":" + port + ": " + e.getMessage(), e);
    }
    server = s;
    return new Status("embedded", url());
  }

  /** Whether something - this broker or a foreign one - answers on the port. */
  public synchronized Status status() {
    if (server != null) {
      return new Status("embedded", url());
    }
    // Never starts anything; any TCP listener on the port counts as external, whether or not it
    // speaks MQTT.
    return new Status(listening() ? "external" : "off", url());
  }

  /** The largest MQTT message the embedded broker accepts. */
  private static final int MAX_MESSAGE_BYTES = 16 * 1024 * 1024;

  /** A port counts as a broker when a connect succeeds within this time. */
  private static final int PROBE_MILLIS = 300;

  /**
   * A refused connection, a timeout after 300 ms or an unresolvable host all end up in the
   * `IOException` branch and give false.
   */
  boolean listening() {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(host, port), PROBE_MILLIS);
      return true;
    } catch (IOException noBroker) {
      return false;
    }
  }

  @Override
  public synchronized void close() {
    if (server != null) {
      try {
        server.stopServer();
      } catch (RuntimeException shutdownFailed) {
        throw new UncheckedIOException(new IOException("the demo broker did not stop cleanly", shutdownFailed));
      } finally {
        // Cleared even when stopping throws, so the next `ensure()` probes and starts afresh
        // instead of reporting a dead broker as embedded.
        server = null;
      }
    }
  }
}
