/*
 * The UI's fault routes on a running simulation: the live schedule with its switch, a fault fired
 * by hand reaching the history, and the errors of a fire the run cannot take.
 */
package de.zentevex.plantfx.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.plantfx.mqtt.TestBroker;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes a one-cell environment whose broker is a DemoBroker on a free port, starts it through the
 * UI's run route and waits until it is running. It then drives the fault routes: switching off the
 * scheduled missing-field fault, firing a typo fault by hand, and checking the schedule, the
 * history, the targets and two refused requests. The server field is assigned inside the test and
 * read by call, so call and ok work only after UiServer.start.
 */
class FaultRoutesTest {

  @TempDir
  Path dir;
  private final HttpClient http = HttpClient.newHttpClient();
  private UiServer server;

  /**
   * Appends the token with ? or &, depending on whether path already has a query:
   * faults/targets?format=json becomes faults/targets?format=json&t= followed by the token.
   */
  private HttpResponse<String> call(String method, String path, String body) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + "/api/" + path
            + (path.contains("?") ? "&" : "?") + "t=" + server.token()))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
        .build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Fails with the path and the body as its message unless the status is 200; otherwise returns
   * the parsed JSON.
   */
  private Object ok(String method, String path, String body) throws Exception {
    HttpResponse<String> r = call(method, path, body);
    assertEquals(200, r.statusCode(), path + ": " + r.body());
    return Json.parse(r.body());
  }

  @Test
  @Timeout(60)
  void faultRoutesServeTheRunningSchedule() throws Exception {
    // The environment's broker URL points at this port, where the DemoBroker below listens.
    int port = TestBroker.freePort();
    // The schedule holds exactly one fault, missing-field on line1 every hour, and the test builds
    // its id below.
    Files.writeString(dir.resolve("f.yaml"), """
        broker: { url: "mqtt://127.0.0.1:%d", mqttVersion: 3 }
        company: acme
        time: { speed: 60 }
        sites:
          - name: s
            areas:
              - { kind: machining, lines: 1, cellsPerLine: 1, machines: { cnc: 1 } }
        faults:
          - { at: s/machining/line1, kind: missing-field, every: 1h }
        """.formatted(port));
    Workspace ws = new Workspace(dir);
    Session session = new Session(ws);
    // ensure brings the broker up before the run connects to it. The try closes the broker before
    // the finally stops the session and the server.
    try (DemoBroker broker = new DemoBroker("127.0.0.1", port)) {
      broker.ensure();
      server = UiServer.start(ws, session, null, 0);
      ok("POST", "run/start", "{\"name\":\"f.yaml\"}");
      // Polls every 100 ms until the state is running; the 60 s @Timeout ends the test if it never
      // gets there.
      while (!"running".equals(((Map<?, ?>) ok("GET", "run", null)).get("state"))) {
        Thread.sleep(100);
      }
      // The id of a scheduled fault is its target path and its kind joined by |.
      String id = "s/machining/line1|missing-field";
      ok("POST", "faults/toggle", "{\"id\":\"" + id + "\",\"on\":false}");
      // The first and only scheduled entry now shows enabled false and still shows every 1h.
      Map<?, ?> entry = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ok("GET", "faults", null)).get("scheduled")).get(0);
      assertEquals(List.of(id, "1h", false), List.of(entry.get("id"), entry.get("every"), entry.get("enabled")));
      // Fires a typo fault on the cnc machine by hand. The history then lists it last, with format
      // json and manual true.
      ok("POST", "faults/fire", "{\"at\":\"s/machining/line1/cell1/cnc1\",\"kind\":\"typo\"}");
      List<?> history = (List<?>) ok("GET", "faults/history", null);
      Map<?, ?> last = (Map<?, ?>) history.get(history.size() - 1);
      assertEquals(List.of("typo", "json", true), List.of(last.get("kind"), last.get("format"), last.get("manual")));
      // Firing kind melt is refused with 400, and so is toggling an id whose target does not
      // exist.
      assertEquals(400, call("POST", "faults/fire", "{\"at\":\"s/machining/line1\",\"kind\":\"melt\"}").statusCode());
      assertEquals(400, call("POST", "faults/toggle", "{\"id\":\"nothing|typo\",\"on\":true}").statusCode());
      // Only the string form of the answer is checked, so the cnc path may appear anywhere in it.
      assertTrue(ok("GET", "faults/targets?format=json", null).toString().contains("s/machining/line1/cell1/cnc1"));
    } finally {
      session.stop();
      server.close();
    }
  }
}
