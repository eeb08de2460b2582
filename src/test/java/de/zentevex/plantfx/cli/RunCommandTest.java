/*
 * plantfx run against an in-process Moquette broker: JSON and Sparkplug B publishing, the --load,
 * --connect-timeout and --health-port options, and SIGTERM to a run in its own process. A run on a
 * thread ends when the thread is interrupted, as a shutdown releases it.
 */
package de.zentevex.plantfx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.plantfx.env.EnvironmentLoader;
import de.zentevex.plantfx.mqtt.TestBroker;
import de.zentevex.plantfx.run.LoadFactors;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.tahu.protobuf.SparkplugBProto;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Long-running commands go through start, which runs them on their own thread and stores the exit
 * code in code. stop interrupts that thread and reads the code back. Commands that end by
 * themselves call run directly.
 */
class RunCommandTest {

  /**
   * This bound applies to every await on the broker, to each join of a run thread and to the wait
   * for the child process.
   */
  private static final Duration WAIT = Duration.ofSeconds(20);
  /**
   * The site has one machining line, cell and cnc under the root topic acme/dortmund. Its
   * indentation fits under the sites: key that file appends it to.
   */
  private static final String JSON_SITE = """
        - name: dortmund
          rootTopic: acme/dortmund
          areas:
            - { kind: machining, lines: 1, cellsPerLine: 1, machines: { cnc: 1 } }
      """;

  @TempDir
  Path dir;
  /**
   * Stdout is discarded and only stderr is kept. err is never reset, so within one test it
   * collects the output of every run.
   */
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();
  /**
   * -1 stays here until a started run returns, so reading -1 in stop means the run did not end
   * within WAIT.
   */
  private final AtomicInteger code = new AtomicInteger(-1);

  /** An environment file on {@code url} with the given sites. */
  private String file(String url, String sites) throws Exception {
    // Each call overwrites the same env.yaml in the temporary directory, with a fixed seed and
    // MQTT version 3 for the Moquette broker.
    return Files.writeString(dir.resolve("env.yaml"), "seed: 1\nbroker:\n  url: " + url
        + "\n  mqttVersion: 3\ncompany: acme\nsites:\n" + sites).toString();
  }

  private int run(String... args) {
    return Main.run(args, new PrintStream(new ByteArrayOutputStream()), new PrintStream(err, true), Map.of());
  }

  private Thread start(String... args) {
    Thread t = new Thread(() -> code.set(run(args)));
    t.start();
    return t;
  }

  private int stop(Thread run) throws InterruptedException {
    // The interrupt ends the run the way a shutdown would. The join waits at most WAIT, so code
    // can still be -1 afterwards.
    run.interrupt();
    run.join(WAIT.toMillis());
    return code.get();
  }

  @Test
  void aJsonRunWritesItsModelAndPublishesUnderTheRootTopic() throws Exception {
    try (var broker = new TestBroker(); var sub = broker.subscribe("acme/#")) {
      Path model = dir.resolve("models/uns.yaml");
      // The models directory does not exist beforehand, and the model is read only after the first
      // message arrives. The run must therefore create the directory and write the file by then.
      Thread run = start("run", file(broker.url(), JSON_SITE + "output:\n  unsModel: " + model + "\n"));
      var m = sub.await(t -> t.equals("acme/dortmund/machining/line1/cell1/cnc1/Status/State"), WAIT);
      assertTrue(new String(m.payload(), StandardCharsets.UTF_8).startsWith("{\"state\":"));
      // The model keeps the hierarchy levels below the root topic as placeholders rather than
      // concrete names.
      assertTrue(Files.readString(model).contains("acme/dortmund/{area}/{line}/{cell}/{machine}/Status/State"));
      assertEquals(0, stop(run));
    }
  }

  @Test
  void sparkplugNodesWaitForTheirHostBirthPublishAndDie() throws Exception {
    String sites = """
          - name: essen
            rootTopic: acme/essen
            sparkplug: { groupId: acme-essen, primaryHost: scada, edgeNodePer: area }
            areas:
              - { kind: welding, lines: 1, cellsPerLine: 1, machines: { robot: { count: 1, profile: sparkplug, bridge: false } } }
              - { kind: pressing, lines: 1, cellsPerLine: 1, machines: { press: { count: 1, profile: sparkplug-ignition } } }
        """;
    try (var broker = new TestBroker(); var sub = broker.subscribe("spBv1.0/#")) {
      Thread run = start("run", file(broker.url(), sites));
      // Nodes that did not wait for the host would have born by now.
      Thread.sleep(2000);
      // A retained STATE message with online true, as a primary host application named scada would
      // send. The subscriber on spBv1.0/# also receives its own publication.
      sub.publish("spBv1.0/STATE/scada", "{\"online\":true,\"timestamp\":" + System.currentTimeMillis() + "}", true);
      // The first STATE or BIRTH message to arrive must be the host's STATE, so no node was born
      // before the host came online.
      assertEquals("spBv1.0/STATE/scada", sub.await(t -> t.contains("/STATE/") || t.contains("BIRTH"), WAIT).topic());
      // A plain Sparkplug node per line, one Ignition gateway per area.
      List<String> expected = List.of("NBIRTH/welding-line1", "NBIRTH/pressing-gateway", "DBIRTH", "DDATA");
      Set<String> seen = new HashSet<>();
      // The loop runs until every expected kind has been seen or WAIT runs out. The final
      // assertion then prints what was seen, which shows any kind that is missing.
      for (long end = System.nanoTime() + WAIT.toNanos(); !seen.containsAll(expected) && System.nanoTime() < end;) {
        var m = sub.await(t -> t.startsWith("spBv1.0/acme-essen/"), WAIT);
        String[] level = m.topic().split("/");
        var payload = SparkplugBProto.Payload.parseFrom(m.payload());
        assertTrue(payload.getMetricsCount() > 0, m.topic());
        // Topics are spBv1.0/group/type/node/…; an NBIRTH is recorded with its node id, so
        // welding-line1 and pressing-gateway tell the two node layouts apart, while other types
        // are recorded by type alone.
        seen.add(level[2].equals("NBIRTH") ? level[2] + "/" + level[3] : level[2]);
      }
      assertTrue(seen.containsAll(expected), seen.toString());
      assertEquals(0, stop(run));
      Set<String> dead = new HashSet<>();
      // After stop, distinct NDEATH topics are collected until two appear, one for each edge node
      // seen at birth. If one does not arrive within WAIT, await throws.
      while (dead.size() < 2) {
        dead.add(sub.await(t -> t.contains("/NDEATH/"), WAIT).topic());
      }
    }
  }

  @Test
  void loadSetsASiteFactorAndBadValuesExitTwo() throws Exception {
    // withLoad is checked directly on the loaded environment. Each bad value then goes through the
    // command line and must exit 2 as a usage error.
    String f = file("mqtt://127.0.0.1:1883", JSON_SITE);
    var env = EnvironmentLoader.load(Path.of(f), Map.of()).environment();
    assertEquals(2, LoadFactors.of(RunCommand.withLoad(env, "dortmund=2")).get("dortmund"));
    // The bad values cover a missing '=', a site that is not in the file, and a factor above 1000.
    for (String bad : List.of("x", "nowhere=2", "dortmund=2000")) {
      assertEquals(2, run("run", f, "--load", bad));
    }
    String log = err.toString(StandardCharsets.UTF_8);
    assertTrue(log.contains("--load: expected site=factor, got 'x'") && log.contains("--load: no site nowhere")
        && log.contains("--load: the factor of dortmund must be from 0 to 1000"), log);
  }

  @Test
  void noBrokerWithinTheConnectTimeoutExitsOne() throws Exception {
    // freePort returns a port nothing listens on, so no connection can succeed. The 2s timeout
    // then ends the run with exit 1.
    assertEquals(1, run("run", file("mqtt://127.0.0.1:" + TestBroker.freePort(), JSON_SITE), "--connect-timeout", "2s"));
    assertTrue(err.toString(StandardCharsets.UTF_8).contains("no connection to the broker within 2s"));
  }

  @Test
  void healthAnswersTheLiveCounters() throws Exception {
    // The port is picked before the run starts because the test has to know where to poll.
    int port = TestBroker.freePort();
    try (var broker = new TestBroker(); var http = HttpClient.newHttpClient()) {
      Thread run = start("run", file(broker.url(), JSON_SITE), "--health-port", String.valueOf(port));
      var get = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/health")).build();
      String body = "";
      // The health endpoint is polled every 200 ms, up to 100 times (about 20 s), until the body
      // shows a connection and a published count of at least 1. IOExceptions before the server
      // listens are ignored.
      for (int i = 0; i < 100 && !body.matches(".*\"connected\":true,\"published\":[1-9].*"); i++) {
        Thread.sleep(200);
        try {
          body = http.send(get, HttpResponse.BodyHandlers.ofString()).body();
        } catch (java.io.IOException notYet) {
          // the server is not up yet
        }
      }
      assertTrue(body.startsWith("{\"status\":\"running\",\"connected\":true,\"published\":"), body);
      assertEquals(0, stop(run));
    }
  }

  @Test
  void sigtermClosesAStandaloneRun() throws Exception {
    try (var broker = new TestBroker(); var sub = broker.subscribe("acme/#")) {
      // The child JVM runs the same java binary and class path as the test, falling back to java
      // on the PATH if the current command is unknown.
      String java = ProcessHandle.current().info().command().orElse("java");
      Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
          Main.class.getName(), "run", file(broker.url(), JSON_SITE))
          .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
      try {
        sub.await(t -> t.startsWith("acme/dortmund/"), WAIT);
        // destroy asks for normal termination, which is SIGTERM on Unix-like systems. Exit code 0
        // and no ERROR in the combined output show that the run handled the signal without an
        // error.
        p.destroy();
        assertTrue(p.waitFor(WAIT.toSeconds(), TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertFalse(Files.readString(dir.resolve("out.txt")).contains("ERROR"));
      } finally {
        // This forcibly kills the child if an assertion failed before it exited; after a normal
        // exit it does nothing further.
        p.destroyForcibly();
      }
    }
  }
}
