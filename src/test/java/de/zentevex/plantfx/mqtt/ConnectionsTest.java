/*
 * How a connection to the broker fails: a refused login ends the wait at once as an authentication
 * failure, an unreachable broker keeps the wait to its limit and reports the socket error, and the
 * one-shot probe answers each case, unreadable TLS files included.
 */
package de.zentevex.plantfx.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.plantfx.env.Environment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the pool and the one-shot probe against a TestBroker and against ports where nothing
 * listens.
 */
class ConnectionsTest {

  private static Environment.Broker broker(String url, String user, String password, Path caFile) {
    // MQTT version 3, with no client certificate or key.
    return new Environment.Broker(url, user, password, 3, caFile, null, null);
  }

  @Test
  void aRefusedLoginEndsTheWaitAsAnAuthFailure() throws Exception {
    // The broker accepts only plant/secret, and the pool of two connections logs in with the wrong
    // password.
    try (var b = new TestBroker("plant", "secret");
        var pool = Connections.open(broker(b.url(), "plant", "wrong", null), 2)) {
      long start = System.nanoTime();
      assertFalse(pool.awaitConnected(Duration.ofSeconds(30)));
      // The wait returns false long before its 30-second limit.
      assertTrue(System.nanoTime() - start < Duration.ofSeconds(10).toNanos(), "the wait did not end early");
      ConnectFailure f = pool.failure();
      // The failure is flagged as an authentication failure.
      assertTrue(f.auth() && f.message().startsWith("the broker refused the login"), f.toString());
    }
  }

  @Test
  void anUnreachableBrokerReportsTheSocketError() throws Exception {
    // freePort names a port with nothing listening, so the socket is refused.
    try (var pool = Connections.open(broker("mqtt://127.0.0.1:" + TestBroker.freePort(), null, null, null), 1)) {
      // With nothing listening, the wait runs its full two seconds.
      assertFalse(pool.awaitConnected(Duration.ofSeconds(2)));
      ConnectFailure f = pool.failure();
      assertTrue(!f.auth() && f.message().toLowerCase().contains("refused"), f.toString());
    }
  }

  @Test
  void theProbeAnswersReachedRefusedAndUnreadableTls(@TempDir Path dir) throws Exception {
    Duration limit = Duration.ofSeconds(5);
    try (var b = new TestBroker("plant", "secret")) {
      // Success is reported as ok with a null reason.
      assertEquals(new BrokerProbe.Result(true, null), BrokerProbe.test(broker(b.url(), "plant", "secret", null), limit));
      var refused = BrokerProbe.test(broker(b.url(), "plant", "wrong", null), limit);
      assertTrue(!refused.ok() && refused.reason().startsWith("the broker refused the login"), refused.toString());
    }
    // The CA file exists but holds no certificate.
    Path ca = Files.writeString(dir.resolve("ca.pem"), "no certificate");
    var tls = BrokerProbe.test(broker("mqtts://127.0.0.1:" + TestBroker.freePort(), null, null, ca), limit);
    // Although no broker listens, the reason names caFile rather than the refused socket.
    assertTrue(!tls.ok() && tls.reason().startsWith("caFile"), tls.toString());
  }
}
