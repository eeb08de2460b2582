/*
 * The fault jobs of the command line: a run whose JSON and Sparkplug faults show in what reaches
 * an in-process broker and in the log, a namespace address that names its site's edge node,
 * validate reporting an unknown kind, and the guided
 * interview's fault set ending in a file that validates, also for the OPC UA target without a broker.
 */
package de.zentevex.plantfx.faults;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zentevex.plantfx.cli.Main;
import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.mqtt.TestBroker;
import de.zentevex.plantfx.namespace.NamespaceSparkplug;
import de.zentevex.plantfx.plant.Line;
import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.sparkplug.EdgeNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.tahu.protobuf.SparkplugBProto;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class FaultJobsTest {

  private static final String ENV = """
      broker: { url: "%s", mqttVersion: 3 }
      company: acme
      time: { speed: 60 }
      sites:
        - name: s
          areas:
            - { kind: machining, lines: 1, cellsPerLine: 1, machines: { cnc: 1 } }
            - { kind: assembly, lines: 1, cellsPerLine: 1, machines: { robot: { count: 1, profile: sparkplug } } }
      faults:
        - { at: s/machining/line1/cell1/cnc1, kind: truncated }
        - { at: s/assembly/line1, kind: seq-gap, every: 1m }
      """;

  private static final Duration WAIT = Duration.ofSeconds(20);

  @TempDir
  Path dir;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  private int run(String in, String... args) {
    out.reset();
    return Main.run(args, new ByteArrayInputStream(in.getBytes(StandardCharsets.UTF_8)),
        new PrintStream(out, true), new PrintStream(err, true), Map.of());
  }

  @Test
  @Timeout(60)
  void runShowsItsFaultsInThePublishedDataAndTheLog() throws Exception {
    try (TestBroker broker = new TestBroker(); TestBroker.Subscriber all = broker.subscribe("#")) {
      Path file = Files.writeString(dir.resolve("env.yaml"), ENV.formatted(broker.url()));
      Thread runner = new Thread(() -> run("", "run", file.toString()));
      runner.start();
      try {
        // The permanent truncation cuts every message of the machine's first reading.
        while (parses(all.await(t -> t.startsWith("acme/s/machining/line1/cell1/cnc1/"), WAIT).payload())) {
          // a message of another tag
        }
        // seq-gap, every simulated minute: one data message skips a sequence number.
        Map<String, Long> last = new HashMap<>();
        boolean gap = false;
        while (!gap) {
          TestBroker.Message m = all.await(t -> t.matches("spBv1\\.0/[^/]+/[ND](BIRTH|DATA)/.*"), WAIT);
          String topic = m.topic();
          long seq = SparkplugBProto.Payload.parseFrom(m.payload()).getSeq();
          Long before = last.put(topic.split("/")[3], seq);
          gap = !topic.contains("NBIRTH") && before != null && seq == (before + 2) % 256;
        }
      } finally {
        runner.interrupt();
        runner.join();
      }
    }
    String log = err.toString(StandardCharsets.UTF_8);
    assertTrue(log.contains(" fault ") && log.contains("kind=truncated format=json at=s/machining/line1/cell1/cnc1"), log);
    assertTrue(log.contains("kind=seq-gap format=sparkplug at=s/assembly/line1"), log);
  }

  private static boolean parses(byte[] payload) {
    try {
      new ObjectMapper().readTree(payload);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Test
  void aNamespaceAddressFaultsTheNodeOfItsOwnSite() {
    // Two sites record the same Sparkplug group and node; each address names its site's node.
    List<String> hit = new ArrayList<>();
    Map<Line, SparkplugFaults.Node> nodes = new LinkedHashMap<>();
    for (String site : List.of("a", "b")) {
      nodes.put(new Line(site, NamespaceSparkplug.area("g"), "n"), new SparkplugFaults.Node() {
        @Override public String name() { return site; }
        @Override public List<String> devices() { return List.of(); }
        @Override public void fault(EdgeNode.Fault fault, int device, boolean permanent, Runnable injected) {
          hit.add(site);
        }
      });
    }
    var faults = new SparkplugFaults(new Plant(List.copyOf(nodes.keySet()), List.of(), List.of()), nodes, Instant::now);
    faults.inject(new Environment.FaultSpec("a/g/n", "wrong-bdseq", null, null), true);
    faults.inject(new Environment.FaultSpec("b/g/n", "wrong-bdseq", null, null), true);
    assertEquals(List.of("a", "b"), hit);
  }

  @Test
  void validateReportsAnUnknownKind() throws Exception {
    Path file = Files.writeString(dir.resolve("env.yaml"),
        ENV.formatted("mqtt://127.0.0.1:1883").replace("kind: seq-gap", "kind: melt"));
    assertEquals(2, run("", "validate", file.toString()));
    assertTrue(err.toString(StandardCharsets.UTF_8).contains("faults[1].kind: no such fault kind"), err.toString());
  }

  @Test
  @Timeout(60)
  void newWritesTheChosenFaultsIntoAFileThatValidates() throws Exception {
    // Defaults throughout, but cnc speaking Sparkplug and the starter set of faults.
    String answers = "\n".repeat(13) + "1\n\n\n2\n" + "\n".repeat(20);
    assertEquals(0, run(answers, "new"), err.toString());
    String yaml = out.toString(StandardCharsets.UTF_8);
    assertTrue(yaml.contains("kind: seq-gap") && yaml.contains("kind: silent"), yaml);
    Path file = Files.writeString(dir.resolve("new.yaml"), yaml);
    assertEquals(0, run("", "validate", file.toString()), err.toString());
  }

  @Test
  void newResolvesFaultsForTheOpcUaTargetThatHasNoBroker() {
    // Goal style, OPC UA target, defaults, then "Show outages too", which asks for the starter set.
    assertEquals(0, run("4\n" + "\n".repeat(11) + "2\n", "new", "--style", "goal"), err.toString());
    assertTrue(out.toString(StandardCharsets.UTF_8).contains("profile: opcua"), out.toString());
  }
}
