/*
 * The OPC UA jobs on one running simulation: the embedded server read by a Milo client on
 * 127.0.0.1 (values that update, an AnalogItem's EURange, an OPC UA fault acting on it, a busy
 * port), the PubSub JSON network messages on an in-process Moquette, and the UI's OPC UA import
 * browsing the embedded server.
 */
package de.zentevex.plantfx.opcua;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.EnvironmentLoader;
import de.zentevex.plantfx.mqtt.TestBroker;
import de.zentevex.plantfx.run.Simulation;
import de.zentevex.plantfx.ui.Session;
import de.zentevex.plantfx.ui.UiServer;
import de.zentevex.plantfx.ui.Workspace;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts one simulation shared by all tests, from an inline environment whose MQTT broker is a
 * TestBroker and whose OPC UA server takes a second free loopback port. It then checks that
 * simulation from three sides: a Milo client browsing and reading the embedded server, a HiveMQ
 * subscriber catching the packer's PubSub JSON messages, and the UI's import route browsing the
 * same endpoint. The broker, environment, simulation and endpoint are static, so every test works
 * on the same running plant and the same temp directory. The PKI property is set only while the
 * simulation starts, which puts the server's certificates under dir/pki, and the user-import test
 * later moves files inside that directory.
 */
class OpcUaJobsTest {

  /**
   * Prefix of every string node id these tests use. Paths such as conveyor1/Speed are appended to
   * it and follow the plant tree of the environment below: site s1, area packaging, line1, cell1.
   */
  private static final String NS = "nsu=urn:zentevex:plantfx:acme;s=acme/s1/packaging/line1/cell1/";

  @TempDir
  static Path dir;
  private static TestBroker broker;
  private static Environment env;
  private static Simulation sim;
  private static String endpoint;

  @BeforeAll
  static void start() {
    broker = new TestBroker();
    // A port of its own for the OPC UA server, kept in endpoint so that both the Milo client and
    // the import route can reach it.
    int port = TestBroker.freePort();
    endpoint = "opc.tcp://127.0.0.1:" + port;
    // Two conveyors run the opcua profile and one packer runs opcua-pubsub. The fault turns
    // conveyor2's values Bad after 1s, which the first test waits for. The users entry is the
    // login that the user import test sends.
    env = EnvironmentLoader.loadString("""
        broker: { url: "%s", mqttVersion: 3 }
        company: acme
        sites:
          - name: s1
            areas:
              - kind: packaging
                lines: 1
                machines:
                  conveyor: { count: 2, profile: opcua }
                  packer: { count: 1, profile: opcua-pubsub }
        opcua: { port: %d, security: [none, basic256sha256], users: [{ name: operator, password: secret1 }] }
        faults:
          - { at: s1/packaging/line1/cell1/conveyor2, kind: opcua-bad, after: 1s }
        """.formatted(broker.url(), port), dir, Map.of()).environment();
    // The property is set around Simulation.start so the server keeps its PKI under dir/pki, where
    // the user import test finds the rejected certificates. The finally clears it even when start
    // fails.
    System.setProperty("plantfx.opcua.pki", dir.resolve("pki").toString());
    try {
      sim = Simulation.start(env);
    } finally {
      System.clearProperty("plantfx.opcua.pki");
    }
  }

  @AfterAll
  static void stop() {
    // Stops the simulation before the broker it publishes to.
    sim.close();
    broker.close();
  }

  /**
   * The expanded id names its namespace by URI, so it is resolved to an index through the client's
   * namespace table. orElseThrow fails the test when the server does not know the URI.
   */
  private static NodeId id(OpcUaClient c, String path) {
    return ExpandedNodeId.parse(NS + path).toNodeId(c.getNamespaceTable()).orElseThrow();
  }

  /**
   * Returns the browse names of the references under the node, without their namespace, so they
   * can be compared with plain strings.
   */
  private static List<String> children(OpcUaClient c, String path) throws Exception {
    return c.getAddressSpace().browse(id(c, path)).stream().map(r -> r.getBrowseName().getName()).toList();
  }

  /**
   * Reads the Value attribute with maxAge 0, asking for a fresh value rather than a cached one,
   * and with both timestamps so that sourceTime is filled.
   */
  private static DataValue read(OpcUaClient c, String path) throws Exception {
    return c.readValue(0, TimestampsToReturn.Both, id(c, path));
  }

  @Test
  void miloClientBrowsesAndReadsTheRunningPlant() throws Exception {
    // Takes the first endpoint whose security policy is None, so this client needs no certificate
    // trust. The two empty lambdas leave the rest of the configuration at its defaults.
    OpcUaClient c = OpcUaClient.create(endpoint, eps -> eps.stream()
        .filter(e -> SecurityPolicy.None.getUri().equals(e.getSecurityPolicyUri())).findFirst(), t -> { }, b -> { });
    c.connect();
    try {
      assertTrue(children(c, "conveyor1").containsAll(List.of("Status", "Speed", "Motor")));
      // Speed is an AnalogItem with its EURange and EngineeringUnits.
      assertTrue(children(c, "conveyor1/Speed").containsAll(List.of("EURange", "EngineeringUnits")));
      // Each sample brings a new source timestamp, also while the conveyor stands still at speed 0.
      Object first = read(c, "conveyor1/Speed").sourceTime();
      // One 15 s deadline covers both waits below, so the Bad status must arrive within whatever
      // time is left after the timestamp changed.
      long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
      // Polls every 200 ms until the source timestamp moves or the deadline passes. The assert
      // after the loop tells which of the two happened.
      while (first.equals(read(c, "conveyor1/Speed").sourceTime()) && System.nanoTime() < end) {
        Thread.sleep(200);
      }
      assertNotEquals(first, read(c, "conveyor1/Speed").sourceTime());
      // the opcua-bad fault on conveyor2 turns its values Bad
      while (!read(c, "conveyor2/Speed").statusCode().isBad() && System.nanoTime() < end) {
        Thread.sleep(200);
      }
      // Reads again instead of trusting the loop, because the loop also exits on the deadline.
      assertTrue(read(c, "conveyor2/Speed").statusCode().isBad());
      // Counted while this client is still connected, before the disconnect in finally.
      assertEquals(1, sim.opcua().sessions());
    } finally {
      c.disconnect();
    }
    // A second server on the same port fails with the setting to change.
    IllegalStateException e = assertThrows(IllegalStateException.class, () -> PlantServer.start(
        env.opcua(), "x", "x", List.of(), null, dir.resolve("pki2")));
    // The message names both the busy port and the setting key, opcua.port, so the user knows what
    // to change. The second server gets its own pki2 directory so it does not touch the running
    // server's files.
    assertEquals("the OPC UA port " + env.opcua().port() + " is in use (opcua.port)", e.getMessage());
  }

  @Test
  void pubsubPublishesJsonNetworkMessages() throws Exception {
    // Subscribes to all of opcua/json; the await predicate keeps only data messages for this
    // company and drops every other topic.
    try (TestBroker.Subscriber s = broker.subscribe("opcua/json/#")) {
      TestBroker.Message m = s.await(t -> t.startsWith("opcua/json/data/acme/"), Duration.ofSeconds(20));
      // The topic has one level for site, area and line joined by dots, and the next level for
      // cell and machine: s1.packaging.line1 then cell1.packer1.
      assertEquals("opcua/json/data/acme/s1.packaging.line1/cell1.packer1", m.topic());
      JsonNode net = new ObjectMapper().readTree(m.payload());
      assertEquals("ua-data", net.get("MessageType").asText());
      // Messages is a list of dataset messages. The first belongs to the packer's writer, and its
      // Payload keys are field paths such as Status/State.
      JsonNode msg = net.get("Messages").get(0);
      assertEquals("cell1.packer1", msg.get("DataSetWriterName").asText());
      // Passing msg as the failure message shows the whole dataset message when the field is
      // missing.
      assertTrue(msg.get("Payload").has("Status/State"), msg.toString());
    }
  }

  @Test
  void uiImportBrowsesTheEmbeddedServer() throws Exception {
    // Uses a workspace of its own under dir, so the import file it writes stays apart from the
    // user test's workspace.
    Path ws = Files.createDirectories(dir.resolve("ws"));
    Workspace w = new Workspace(ws);
    // Port 0 lets the UI server pick a free port, which is read back with ui.port(). Each request
    // carries the token as the t parameter.
    try (UiServer ui = UiServer.start(w, new Session(w), null, 0)) {
      // Sends only the endpoint and no credentials; the user test adds them to the same kind of
      // request.
      HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
          "http://127.0.0.1:" + ui.port() + "/api/opcua/import?t=" + ui.token()))
          .POST(HttpRequest.BodyPublishers.ofString("{\"endpoint\":\"" + endpoint + "\"}")).build(),
          HttpResponse.BodyHandlers.ofString());
      assertEquals(200, r.statusCode(), r.body());
      assertEquals("opcua-imports/127-0-0-1.json", new ObjectMapper().readTree(r.body()).get("file").asText());
    }
    // Reads the saved file back and checks that conveyor1/Speed carries the AnalogItem's unit, a
    // EURange whose low is below its high, and a Double value.
    ImportedSpace space = ImportedSpace.read(ws.resolve("opcua-imports/127-0-0-1.json"));
    ImportedSpace.Node speed = space.nodes().stream()
        .filter(n -> n.nodeId().equals(NS + "conveyor1/Speed")).findFirst().orElseThrow();
    assertEquals("m/s", speed.unit());
    assertTrue(speed.euLow() < speed.euHigh() && speed.value() instanceof Double);
  }

  @Test
  void uiImportWithAUserNeedsTrustOnBothSides() throws Exception {
    Path ws = Files.createDirectories(dir.resolve("ws-user"));
    Workspace w = new Workspace(ws);
    // The UI's import client keeps its PKI in client-pki, apart from the server's pki directory.
    // The finally clears the property again.
    System.setProperty("plantfx.opcua.pki", dir.resolve("client-pki").toString());
    try (UiServer ui = UiServer.start(w, new Session(w), null, 0)) {
      // The same request is sent three times below. The user and password match the opcua.users
      // entry of the environment.
      HttpRequest request = HttpRequest.newBuilder(URI.create(
          "http://127.0.0.1:" + ui.port() + "/api/opcua/import?t=" + ui.token()))
          .POST(HttpRequest.BodyPublishers.ofString("{\"endpoint\":\"" + endpoint
              + "\",\"user\":\"operator\",\"password\":\"secret1\"}")).build();
      // Each side rejects the other's certificate until it is moved from rejected to trusted.
      for (String pki : List.of("pki", "client-pki")) {
        // In the first round the server rejects the client's certificate and files it under
        // pki/rejected/certs, which the loop then moves to trusted. In the second round the
        // request gets past the server, and the client rejects the server's certificate under
        // client-pki, which is moved in turn.
        HttpResponse<String> r = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // Each attempt must fail with 400 before that side's certificate is moved to trusted.
        assertEquals(400, r.statusCode(), r.body());
        try (var rejected = Files.list(dir.resolve(pki).resolve("rejected/certs"))) {
          for (Path cert : rejected.toList()) {
            Files.move(cert, dir.resolve(pki).resolve("trusted/certs").resolve(cert.getFileName()));
          }
        }
      }
      // With both certificates moved to trusted, the third request succeeds.
      HttpResponse<String> r = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
      assertEquals(200, r.statusCode(), r.body());
    } finally {
      System.clearProperty("plantfx.opcua.pki");
    }
  }
}
