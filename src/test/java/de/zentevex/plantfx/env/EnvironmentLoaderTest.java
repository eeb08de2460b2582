/*
 * The loader's rules and error paths: YAML that does not parse, unknown keys, wrong types and bad
 * durations at their paths, ${NAME} references, when a broker is needed, site loads, node edits,
 * an own kind's problems, the OPC UA server's users, a recorded namespace, and the topic-level rule.
 */
package de.zentevex.plantfx.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.plant.PlantGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives EnvironmentLoader through loadString and through its section entry points loadBroker,
 * loadSiteLoad and topicLevelProblem. Each expected problem is compared as its toString: the path,
 * a colon, then the message.
 */
class EnvironmentLoaderTest {

  /**
   * The broker and company that a plant publishing over MQTT needs. Tests append SITE and further
   * top-level keys after it.
   */
  private static final String HEAD = "broker: { url: mqtt://127.0.0.1:1883 }\ncompany: acme\n";
  /**
   * One site with one area of kind m and two cnc machines. With the default line and cell counts
   * it yields the line and the cnc1 and cnc2 paths that the node edits below address.
   */
  private static final String SITE = "sites:\n  - name: north\n    areas: [{ kind: m, machines: { cnc: 2 } }]\n";

  /**
   * The fixed base /base decides where relative paths resolve, and vars supplies the values for
   * ${NAME} references.
   */
  private static EnvironmentLoader.Loaded load(String yaml, Map<String, String> vars) {
    return EnvironmentLoader.loadString(yaml, Path.of("/base"), vars);
  }

  /**
   * Returns the problems as strings, after checking that a load yields an environment exactly when
   * it reports no problem.
   */
  private static List<String> problems(String yaml) {
    EnvironmentLoader.Loaded loaded = load(yaml, Map.of());
    // If the two sides differ, the load either dropped an environment without saying why or built
    // one despite problems.
    assertTrue(loaded.problems().isEmpty() == (loaded.environment() != null));
    return loaded.problems().stream().map(Problem::toString).toList();
  }

  @Test
  void textThatIsNoEnvironmentIsOneProblemWithoutPath() {
    // Problems about the whole text have an empty path, so their string starts with ": ".
    assertEquals(List.of(": the file is empty"), problems(""));
    assertEquals(List.of(": the file must hold a mapping at its top level"), problems("- a\n- b\n"));
    // A repeated top-level key is rejected by the YAML parser itself and reported at the line of
    // the second occurrence.
    assertTrue(problems("company: a\ncompany: b\n").get(0).startsWith(": not valid YAML: line 2"));
    assertTrue(problems("sites: [\n").get(0).startsWith(": not valid YAML"));
  }

  @Test
  void keysTypesAndValuesAreReportedAtTheirPaths() {
    // One mistake per entry, so that a single load shows the loader collecting every problem
    // rather than stopping at the first.
    String yaml = """
        broker: { url: "http://127.0.0.1", mqttVersion: 4 }
        time: { zone: Mars/Base, shifts: ["6 am"] }
        company: 5
        sites:
          - name: north
            colour: red
            sparkplug: { edgeNodePer: cell }
            areas:
              - kind: m
                lines: 0
                machines: { cnc: { count: 1, profile: xml }, press: { count: 1, bridge: true }, lathe: 1 }
        faults:
          - { at: north/m/line1, kind: meltdown, every: 10 minutes }
        """;
    // The order follows the loader's checks, not the text: time.shifts comes before time.zone
    // although zone is written first. The value 10 minutes fails because durations take the short
    // forms shown.
    assertEquals(List.of(
        "broker.url: broker url must start with mqtt://, tcp://, mqtts:// or ssl://",
        "broker.mqttVersion: must be 3 or 5",
        "time.shifts[0]: must be a time of day such as 06:00",
        "time.zone: is not a time zone (e.g. Europe/Berlin, UTC)",
        "company: must be a text",
        "sites[0].colour: unknown key; known keys: name, rootTopic, sparkplug, disturbances, load, areas, namespace, edits",
        "sites[0].sparkplug.edgeNodePer: must be site, area or line",
        "sites[0].areas[0].lines: must be from 1 to 100000, got 0",
        "sites[0].areas[0].machines.cnc.profile: no such profile; known profiles: json, sparkplug, sparkplug-ignition, opcua, opcua-pubsub",
        "sites[0].areas[0].machines.press.bridge: only Sparkplug devices are bridged to the UNS",
        "sites[0].areas[0].machines.lathe: no such machine kind; known kinds: cnc, press, robot, conveyor, oven, packer, camera",
        "faults[0].kind: no such fault kind; known kinds: wrong-unit, wrong-type, typo, missing-field, truncated, silent, seq-gap, "
            + "missing-dbirth, wrong-datatype, data-before-birth, wrong-bdseq, metric-not-in-birth, opcua-server-restart, "
            + "opcua-session-drop, opcua-bad, opcua-uncertain, opcua-frozen, opcua-stale",
        "faults[0].every: is not a duration (e.g. 500ms, 30s, 15m, 2h, 1d)"), problems(yaml));
  }

  @Test
  void variablesAreSubstitutedOrReportedUnset() {
    // HEAD holds a single "}", so the replace adds the password inside the broker mapping. DIR is
    // left unset in the first load.
    String yaml = HEAD.replace("}", ", password: \"${PW}\" }") + SITE + "output: { unsModel: \"./${DIR}/uns.yaml\" }\n";
    // Only the unset DIR is reported, because PW is given.
    assertEquals(List.of("output.unsModel: environment variable DIR is not set"),
        load(yaml, Map.of("PW", "secret")).problems().stream().map(Problem::toString).toList());
    Environment env = load(yaml, Map.of("PW", "secret", "DIR", "models")).environment();
    assertEquals("secret", env.broker().password());
    assertEquals(Path.of("/base/models/uns.yaml"), env.output().unsModel());
  }

  @Test
  void aBrokerIsNeededOnlyWhenSomethingGoesOverMqtt() {
    // Every machine uses the opcua profile and there is no broker key at all, yet the load has no
    // problems.
    String opcua = "company: acme\nsites:\n  - name: north\n    areas: [{ kind: m, machines: { cnc: { count: 1, profile: opcua } } }]\n";
    assertEquals(List.of(), problems(opcua));
    // Switching the profile to json puts the plant on MQTT, and from then on the broker is
    // required.
    assertEquals(List.of("broker: is required: the plant publishes over MQTT"), problems(opcua.replace("opcua }", "json }")));
    // clientKey is given without clientCert, and k.pem does not exist under /base. Both faults are
    // reported.
    var broker = EnvironmentLoader.loadBroker(Map.of("url", "mqtt://127.0.0.1", "clientKey", "k.pem"), Path.of("/base"), Map.of());
    assertNull(broker.broker());
    assertEquals(List.of("broker.clientKey: no such file: k.pem (relative paths start at the environment file's directory)",
        "broker: clientCert and clientKey go together"), broker.problems().stream().map(Problem::toString).toList());
    // Leaving mqttVersion out gives version 5.
    assertEquals(5, EnvironmentLoader.loadBroker(Map.of("url", "mqtt://127.0.0.1"), Path.of("."), Map.of()).broker().mqttVersion());
  }

  @Test
  void siteLoadsTakeAFactorOrTheKnobs() {
    // A bare number is read as a constant load factor.
    assertEquals(SiteLoad.constant(2), EnvironmentLoader.loadSiteLoad(2, "load").load());
    // A break is written as a start and a length, and 12:00/30m becomes a break 30 minutes long.
    SiteLoad curve = EnvironmentLoader.loadSiteLoad(Map.of("profile", "shift-curve",
        "curve", Map.of("night", 0.2, "breaks", List.of("12:00/30m"))), "load").load();
    assertEquals(Duration.ofMinutes(30), curve.curve().breaks().get(0).length());
    // A break reads back from its own spelling, as the UI writes it.
    assertEquals(curve, EnvironmentLoader.loadSiteLoad(Map.of("profile", "shift-curve",
        "curve", Map.of("night", 0.2, "breaks", List.of(curve.curve().breaks().get(0).toString()))), "load").load());
    // The second argument is the path prefix for the problems. The unknown profile wave does not
    // stop the remaining knobs from being checked.
    var bad = EnvironmentLoader.loadSiteLoad(Map.of("profile", "wave", "jitter", 2,
        "curve", Map.of("breaks", List.of("noon")), "bursts", Map.of("every", "1m", "length", "1m")), "sites[0].load");
    assertNull(bad.load());
    // A burst length equal to every (1m against 1m) is rejected, because the length has to be
    // strictly shorter.
    assertEquals(List.of("sites[0].load.profile: must be one of constant, shift-curve, bursts, ramp",
        "sites[0].load.jitter: must be from 0 to 1, got 2",
        "sites[0].load.curve.breaks[0]: must be a start and a length such as 12:00/30m",
        "sites[0].load.bursts.length: must be shorter than every"), bad.problems().stream().map(Problem::toString).toList());
    // A plain factor must lie from 0 to 1000.
    assertEquals(List.of("load: must be from 0 to 1000, got -1"),
        EnvironmentLoader.loadSiteLoad(-1, "load").problems().stream().map(Problem::toString).toList());
    // Without its own factor a site's block runs at the global load.
    Environment env = load(HEAD + "load: 3\n" + SITE + "    load: { profile: ramp }\n", Map.of()).environment();
    // The global load of 3 becomes the site's factor.
    assertEquals(3.0, env.sites().get(0).load().factor());
  }

  @Test
  void nodesRenameRemoveAndGiveAMachineItsOwnTags() {
    // Node keys are slash paths. The map holds a rename, a removal, a per-tag rename, an unknown
    // line and a node that is not a machine.
    String nodes = """
        nodes:
          north/m/line1: { name: first }
          north/m/line1/cell1/cnc2: { remove: true }
          north/m/line1/cell1/cnc1: { tags: { Spindle/Speed: { name: Spindle/Rpm } } }
          north/m/line9: { name: nine }
          north/m/line1/OEE: { tags: {} }
        """;
    // Only the last two entries are reported; the valid edits raise nothing.
    assertEquals(List.of("nodes.north/m/line9: no such node", "nodes.north/m/line1/OEE.tags: only a machine has tags of its own"),
        problems(HEAD + SITE + nodes));
    // limit(4) keeps the header and the three valid edits and drops line9 and OEE. Each line gets
    // its newline back before the lines are joined.
    Environment env = load(HEAD + SITE + nodes.lines().limit(4).map(l -> l + "\n").reduce("", String::concat), Map.of()).environment();
    Plant plant = PlantGenerator.generate(env);
    // The one line carries its new name.
    assertEquals(List.of("first"), plant.lines().stream().map(l -> l.lineName()).toList());
    // cnc2 has been removed, leaving cnc1 alone.
    assertEquals(1, plant.machines().size());
    // The tag rename shows up in the published path.
    assertTrue(plant.tags().stream().anyMatch(t -> t.publishedPath().endsWith("cnc1/Spindle/Rpm")));
  }

  @Test
  void aKindsProblemIsReportedAtTheKindAlone() {
    // The kind mill is based on cnc and has a tag whose min of 5 exceeds its max of 1.
    String kinds = "machineKinds:\n  mill: { basedOn: cnc, tags: { Foo: { type: double, min: 5, max: 1 } } }\n";
    String site = SITE.replace("cnc: 2", "mill: 1");
    String nodes = "nodes:\n  north/m/line1/cell1/mill1: { tags: { Tool/Wear: { remove: true } } }\n";
    // Adding a node edit for a mill1 tag adds no problem beyond the kind's own.
    assertEquals(problems(HEAD + kinds + site), problems(HEAD + kinds + site + nodes));
  }

  @Test
  void anOpcUaServerWithoutAnonymousAccessNeedsUsers() {
    // Anonymous access is switched off while the user list is empty.
    assertEquals(List.of("opcua.anonymous: is false, so the server needs users"),
        problems(HEAD + SITE + "opcua: { anonymous: false, users: [] }\n"));
  }

  @Test
  void aNamespaceSiteReplaysItsSnapshot(@TempDir Path dir) throws Exception {
    // The second topic of the snapshot is a wildcard.
    Files.writeString(dir.resolve("snap.yaml"), "snapshot: 1\ntopics:\n  - { topic: acme/x/level, rate: 1 }\n  - { topic: \"acme/#\" }\n");
    String yaml = HEAD + "sites:\n  - name: x\n    namespace: ./snap.yaml\n";
    var loaded = EnvironmentLoader.loadString(yaml, dir, Map.of());
    // If the load fails, its problems become the assertion message.
    assertNotNull(loaded.environment(), loaded.problems().toString());
    // The wildcard topic is skipped, so one topic remains.
    assertEquals(1, loaded.environment().sites().get(0).namespace().snapshot().topics().size());
    // Skips are warnings, not problems, and their path nests the snapshot's own path after the
    // site's.
    assertEquals(List.of("sites[0].namespace: topics[1]: skipped, the topic contains a wildcard (+ or #)"),
        loaded.warnings().stream().map(Problem::toString).toList());
    // Pointing at a missing file and adding areas gives two problems, both reported in one load.
    var missing = EnvironmentLoader.loadString(yaml.replace("snap", "none") + "    areas: []\n", dir, Map.of());
    assertEquals(List.of("sites[0].areas: a site with a namespace is recorded, not built from areas",
        "sites[0].namespace: no such snapshot file: ./none.yaml (relative paths start at the environment file's directory)"),
        missing.problems().stream().map(Problem::toString).toList());
  }

  @Test
  void sparkplugEditsCopyDevicesByToAndSetEngUnit(@TempDir Path dir) throws Exception {
    // The snapshot has group g, node n and device d1 with one Double metric P.
    Files.writeString(dir.resolve("snap.yaml"), "snapshot: 1\nsparkplug: { groups: [{ id: g, edgeNodes: [{ id: n,"
        + " devices: [{ id: d1, metrics: [{ name: P, datatype: Double }] }] }] }] }\n");
    // Edits copy d1 as d2 and set the engineering unit of P on g/n/d1.
    String yaml = HEAD + "sites:\n  - name: x\n    namespace: ./snap.yaml\n    edits: { sparkplug: {"
        + " copies: [{ from: g/n/d1, to: [d2] }], nodes: { g/n/d1: { metrics: { P: { engUnit: bar } } } } } }\n";
    var loaded = EnvironmentLoader.loadString(yaml, dir, Map.of());
    assertNotNull(loaded.environment(), loaded.problems().toString());
    var devices = loaded.environment().sites().get(0).namespace().snapshot().groups().get(0).edgeNodes().get(0).devices();
    // The copy is placed after its source.
    assertEquals(List.of("d1", "d2"), devices.stream().map(d -> d.id()).toList());
    // The engUnit edit reaches d1's metric as its unit.
    assertEquals("bar", devices.get(0).metrics().get(0).unit());
  }

  @Test
  void aRepeatedSparkplugMetricIsWarnedAbout(@TempDir Path dir) throws Exception {
    // Metric P is listed twice on node n.
    Files.writeString(dir.resolve("snap.yaml"), "snapshot: 1\nsparkplug: { groups: [{ id: g, edgeNodes: [{ id: n,"
        + " metrics: [{ name: P }, { name: P }] }] }] }\n");
    var loaded = EnvironmentLoader.loadString(HEAD + "sites:\n  - name: x\n    namespace: ./snap.yaml\n", dir, Map.of());
    assertEquals(List.of("sites[0].namespace: g/n: the metric P is listed twice; the later one is left out"),
        loaded.warnings().stream().map(Problem::toString).toList());
  }

  @Test
  void aTopicLevelIsOneNonEmptyLevelWithoutWildcards() {
    assertNull(EnvironmentLoader.topicLevelProblem("line-1 A"));
    // The empty level, a slash, the wildcards, a leading $, a leading space and a newline are each
    // rejected.
    for (String bad : List.of("", "a/b", "a+", "#", "$SYS", " a", "a\nb")) {
      assertNotNull(EnvironmentLoader.topicLevelProblem(bad), bad);
    }
  }
}
