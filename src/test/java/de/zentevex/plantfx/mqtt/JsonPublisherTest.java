/*
 * The JSON publisher over a real pool: samples that find no connection up are dropped (per site
 * only for periodic tags), and a status tag repeats an unchanged value only at its heartbeat; the
 * status a machine publishes over a day shows its stops.
 */
package de.zentevex.plantfx.mqtt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.plantfx.behaviour.LineBehaviour;
import de.zentevex.plantfx.behaviour.MachineBehaviour;
import de.zentevex.plantfx.behaviour.SimClock;
import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.json.JsonPayloads;
import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.plant.PlantGenerator;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.run.LoadFactors;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * Wires JsonPublisher to a real pool and drives it through due and flush. Its counters dropped,
 * droppedBySite and published are then checked.
 */
class JsonPublisherTest {

  /**
   * Both the simulation and the behaviours start at 08:00 UTC.
   */
  private static final Instant T0 = Instant.parse("2025-01-01T08:00:00Z");

  /**
   * One site with one press, MQTT version 3 and no TLS.
   */
  private Environment env(String url) {
    var site = new Environment.Site("s", "acme/s", null,
        List.of(Environment.Area.of("assembly", 1, 1, Map.of("press", 1))));
    return new Environment(1, new Environment.Broker(url, null, null, 3, null, null, null),
        new Environment.Time(1, List.of(), ZoneOffset.UTC), "acme", List.of(site), List.of(), null);
  }

  /** A publisher of every UNS tag of the plant, wired as the simulation wires it. */
  private static JsonPublisher publisher(Environment env, Plant plant, Connections pool) {
    Map<de.zentevex.plantfx.plant.Machine, MachineBehaviour> machines = new HashMap<>();
    // Every machine behaviour starts at T0 with an empty list.
    plant.machines().forEach(m -> machines.put(m, new MachineBehaviour(m, List.of(), ZoneOffset.UTC, T0)));
    Map<de.zentevex.plantfx.plant.Line, LineBehaviour> lines = new HashMap<>();
    // Each line is given all the machine behaviours; the plant here has a single machine.
    plant.lines().forEach(l -> lines.put(l, new LineBehaviour(l, List.copyOf(machines.values()))));
    // The simulated clock starts at T0 on the system UTC clock.
    return new JsonPublisher(pool, env, new SimClock(Clock.systemUTC(), 1, T0), new JsonPayloads(ZoneOffset.UTC, List.of()),
        machines, lines, plant.tags(), LoadFactors.of(env));
  }

  private static Tag tag(Plant plant, String suffix) {
    // Returns the first tag whose path ends with the suffix.
    return plant.tags().stream().filter(t -> t.path().endsWith(suffix)).findFirst().orElseThrow();
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Polls up to 100 times, 50 ms apart, so a condition gets about five seconds to come true.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(done.getAsBoolean());
  }

  @Test
  void samplesWithoutAConnectionAreDropped() throws Exception {
    // The port is free, so no connection ever comes up.
    Environment env = env("mqtt://127.0.0.1:" + TestBroker.freePort());
    Plant plant = PlantGenerator.generate(env);
    try (var pool = Connections.open(env.broker(), 2); var pub = publisher(env, plant, pool)) {
      // Two samples of the periodic Force tag.
      pub.due(tag(plant, "/Force"), T0);
      pub.due(tag(plant, "/Force"), T0.plusSeconds(1));
      // A status tag publishes on change: its drop is no shortfall of the site's load.
      pub.due(tag(plant, "/Status/State"), T0);
      // flush hands the queued samples to the pool, where they find no connection.
      pub.flush();
      // All three samples are dropped.
      await(() -> pub.dropped() == 3);
      // The array has one entry per site. It counts only the two Force samples, not the status
      // sample.
      assertArrayEquals(new long[] {2}, pub.droppedBySite());
      assertEquals(0, pub.published());
    }
  }

  @Test
  void aMachineStatusShowsItsFaultsBetweenItsRuns() {
    // No broker is involved here; only payloads are built.
    Plant plant = PlantGenerator.generate(env("mqtt://127.0.0.1:1883"));
    Tag status = tag(plant, "/Status/State");
    var machine = new MachineBehaviour(status.machine(), List.of(), ZoneOffset.UTC, T0);
    var payloads = new JsonPayloads(ZoneOffset.UTC, List.of());
    Set<String> states = new HashSet<>();
    // The day is sampled once per simulated minute, giving 1440 payloads.
    for (Instant t = T0; t.isBefore(T0.plus(Duration.ofDays(1))); t = t.plusSeconds(60)) {
      // The regex keeps the value of the state field at the start of the JSON.
      states.add(new String(payloads.payload(status, machine, t)).replaceAll("^\\{\"state\":\"(\\w+)\".*", "$1"));
    }
    assertTrue(states.containsAll(List.of("RUNNING", "DOWN")), states.toString());
  }

  @Test
  void anUnchangedStatusRepeatsOnlyAtItsHeartbeat() throws Exception {
    try (var broker = new TestBroker(); var sub = broker.subscribe("acme/#")) {
      Environment env = env(broker.url());
      Plant plant = PlantGenerator.generate(env);
      Tag status = tag(plant, "/Status/State");
      try (var pool = Connections.open(env.broker(), 2); var pub = publisher(env, plant, pool)) {
        assertTrue(pool.awaitConnected(Duration.ofSeconds(10)));
        // The heartbeat is used as a rate per second, so its period is 1/heartbeat rounded up; a
        // heartbeat of 0.1 gives 10 seconds.
        long beat = (long) Math.ceil(1 / status.heartbeat());
        pub.due(status, T0);
        // At one second the value is unchanged, so nothing is sent.
        pub.due(status, T0.plusSeconds(1));
        // At the heartbeat the unchanged value is sent again.
        pub.due(status, T0.plusSeconds(beat));
        pub.flush();
        // Exactly the first sample and the heartbeat repeat are published.
        await(() -> pub.published() == 2);
        assertEquals("acme/s/assembly/line1/cell1/press1/Status/State",
            sub.await(t -> t.endsWith("/Status/State"), Duration.ofSeconds(5)).topic());
        var second = new String(sub.await(t -> t.endsWith("/Status/State"), Duration.ofSeconds(5)).payload());
        // The repeat carries the heartbeat's time, and its timestamp includes milliseconds, so
        // 08:00:10Z appears as 08:00:10.000Z.
        assertTrue(second.contains(T0.plusSeconds(beat).toString().replace("Z", ".000Z")), second);
      }
    }
  }
}
