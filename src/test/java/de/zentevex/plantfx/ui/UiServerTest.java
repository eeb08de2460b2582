/*
 * The UI server on a free loopback port, through real HTTP: the token check, the error statuses,
 * every route group of Api, and the demo run seen on the live stream.
 */
package de.zentevex.plantfx.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zentevex.plantfx.env.Scenarios;
import de.zentevex.plantfx.mqtt.TestBroker;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Before each test, writes a.yaml from the brownfield-mixed scenario into a fresh temp workspace
 * and starts a Session and a UiServer on it, with the demo broker port set to a free one during
 * startup. After each test both are stopped. Requests go through uri, call and ok, which add the
 * token as the t parameter, assert the status and parse the JSON answer; get and post are ok for
 * status 200, cast to a map. Every test therefore starts from a workspace holding only a.yaml, and
 * the last test follows a demo run on the server-sent event stream.
 */
class UiServerTest {

  @TempDir
  Path dir;
  private Session session;
  private UiServer server;
  private final HttpClient http = HttpClient.newHttpClient();

  @BeforeEach
  void start() throws IOException {
    Files.writeString(dir.resolve("a.yaml"), Scenarios.yaml("brownfield-mixed"));
    // the demo broker on a free port instead of 1883
    System.setProperty("plantfx.demoPort", String.valueOf(TestBroker.freePort()));
    Workspace ws = new Workspace(dir);
    session = new Session(ws);
    server = UiServer.start(ws, session, null, 0);
    // Cleared once the server has started, so the next test sets a fresh free port.
    System.clearProperty("plantfx.demoPort");
  }

  @AfterEach
  void stop() {
    session.stop();
    server.close();
  }

  /**
   * Puts t last, after & when path already has a query. An empty or altered token gives the 403
   * that the first test expects.
   */
  private URI uri(String path, String token) {
    return URI.create("http://127.0.0.1:" + server.port() + path
        + (path.contains("?") ? "&" : "?") + "t=" + token);
  }

  /**
   * A null body sends no body at all, which GET and DELETE rely on.
   */
  private HttpResponse<String> call(String method, String path, String body) throws Exception {
    return http.send(HttpRequest.newBuilder(uri(path, server.token()))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /** The JSON answer of a call that must have the given status. */
  private Object ok(int status, String method, String path, String body) throws Exception {
    // Adds the /api/ prefix, so tests name routes without it.
    HttpResponse<String> r = call(method, "/api/" + path, body);
    assertEquals(status, r.statusCode(), method + " " + path + ": " + r.body());
    return Json.parse(r.body());
  }

  /**
   * Unchecked cast to a map; a route that answers with a JSON array must go through ok instead, as
   * the environments list does.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> get(String path) throws Exception {
    return (Map<String, Object>) ok(200, "GET", path, null);
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> post(String path, String body) throws Exception {
    return (Map<String, Object>) ok(200, "POST", path, body);
  }

  /**
   * Sends a GET to the URI exactly as given, so a test can leave the token out or change it.
   */
  private int status(URI u) throws Exception {
    return http.send(HttpRequest.newBuilder(u).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
  }

  @Test
  void everyRequestNeedsTheToken() throws Exception {
    // The page itself needs the token too: a request with no query at all gets 403.
    assertEquals(403, status(URI.create("http://127.0.0.1:" + server.port() + "/")));
    assertEquals(403, status(uri("/api/environments", "x" + server.token())));
    assertEquals(403, status(uri("/api/live", "")));
    HttpResponse<String> page = call("GET", "/", null);
    assertEquals(200, page.statusCode());
    // The served page's script opens the live stream with the t parameter.
    assertTrue(page.body().contains("new EventSource(\"/api/live?t=\""), page.body());
    // A path that is not a route gives 404 even with the token, and a POST to the page gives 405.
    assertEquals(404, call("GET", "/favicon.ico", null).statusCode());
    assertEquals(405, call("POST", "/", "{}").statusCode());
  }

  @Test
  void errorsAnswerWithTheirStatus() throws Exception {
    // One status per kind of error: 404 for an unknown route or file, 405 for a wrong method, 400
    // for broken JSON or a name holding ..%2F (../ once decoded), 409 for a restart with no run or
    // a rename onto itself, and 422 for YAML that does not parse.
    ok(404, "GET", "nothing", null);
    ok(404, "GET", "environments/missing.yaml", null);
    ok(405, "POST", "workspace", "{}");
    ok(400, "POST", "environments", "{\"name\":");
    ok(400, "GET", "environments/..%2Fa.yaml", null);
    ok(409, "POST", "run/restart", null);
    ok(409, "POST", "environments/a.yaml/rename", "{\"to\":\"a.yaml\"}");
    ok(422, "POST", "form-of", "{\"yaml\":\"a: [\\n\"}");
    // A file with only a company parses but does not validate, so run/start answers 422 with a
    // problems list.
    Files.writeString(dir.resolve("bad.yaml"), "company: acme\n");
    assertTrue(ok(422, "POST", "run/start", "{\"name\":\"bad.yaml\"}").toString().contains("problems"));
  }

  @Test
  void environmentRoutes() throws Exception {
    // Creating from a template and copying a.yaml each answer 201, which makes three files with
    // a.yaml.
    ok(201, "POST", "environments", "{\"name\":\"b.yaml\",\"template\":\"uns-greenfield\"}");
    ok(201, "POST", "environments", "{\"name\":\"c.yaml\",\"copyOf\":\"a.yaml\"}");
    assertEquals(3, ((List<?>) ok(200, "GET", "environments", null)).size());
    // The template's YAML refers to a model file named after the new environment, b.
    assertTrue(get("environments/b.yaml").get("yaml").toString().contains("./models/b-uns.yaml"));
    // The answer to saving a file that has only a company mentions sites.
    assertTrue(ok(200, "PUT", "environments/b.yaml", "{\"yaml\":\"company: x\\n\"}").toString().contains("sites"));
    // c.yaml is a copy of the valid a.yaml, so validating it finds no problems.
    assertEquals(List.of(), post("environments/c.yaml/validate", null).get("problems"));
    // Wraps c.yaml's form, with company acme, so it can be written onto b.yaml below.
    String form = Json.write(Map.of("form", get("environments/c.yaml/form").get("form")));
    assertEquals("x", ((Map<?, ?>) post("form-of", "{\"yaml\":\"company: x\\n\"}").get("form")).get("company"));
    // With dryRun=true the answer carries the YAML built from the form, here holding company acme.
    assertTrue(((Map<?, ?>) ok(200, "PUT", "environments/b.yaml/form?dryRun=true", form))
        .get("yaml").toString().contains("company: acme"));
    // The rename answers with the new name. The delete is first tried as a dry run and then done,
    // which leaves a.yaml and b.yaml.
    assertEquals("d.yaml", post("environments/c.yaml/rename", "{\"to\":\"d.yaml\"}").get("name"));
    ok(200, "DELETE", "environments/d.yaml?dryRun=true", null);
    ok(200, "DELETE", "environments/d.yaml", null);
    ok(200, "PUT", "workspace", "{\"selected\":\"b.yaml\"}");
    assertEquals("b.yaml", get("workspace").get("selected"));
    assertEquals(List.of("a.yaml", "b.yaml"), ((List<?>) ok(200, "GET", "environments", null)).stream()
        .map(e -> ((Map<?, ?>) e).get("name")).toList());
  }

  @Test
  void catalogTreeFaultsAndLoadRoutes() throws Exception {
    // The catalog has five scenarios and at least three profiles.
    assertEquals(5, ((List<?>) ok(200, "GET", "scenarios", null)).size());
    assertTrue(((List<?>) ok(200, "GET", "profiles", null)).size() >= 3);
    // Tree, schedule and targets are read for a.yaml through the env parameter, without a run;
    // a.yaml schedules two faults.
    assertEquals("acme", ((Map<?, ?>) ((List<?>) get("tree?env=a.yaml").get("nodes")).get(0)).get("name"));
    assertEquals(2, ((List<?>) get("faults?env=a.yaml").get("scheduled")).size());
    assertTrue(!((List<?>) get("faults/targets?env=a.yaml&format=json").get("targets")).isEmpty());
    // With no run yet the history is empty and load reports not running, and a load factor for an
    // unknown path gets 404.
    assertEquals(List.of(), ok(200, "GET", "faults/history", null));
    assertEquals(false, get("load?env=a.yaml").get("running"));
    ok(404, "PUT", "load/nowhere?env=a.yaml", "{\"factor\":2}");
  }

  @Test
  void guidedAndPlantEditorRoutes() throws Exception {
    // The guided routes start from empty answers: {} yields steps, a YAML preview, a tree whose
    // root is the enterprise, and an edit that returns the changed answers.
    assertTrue(!((List<?>) post("guided/steps", "{}").get("steps")).isEmpty());
    assertTrue(post("guided/preview", "{}").get("yaml").toString().contains("sites:"));
    assertTrue(!((List<?>) post("guided/tree", "{}").get("nodes")).isEmpty());
    assertEquals("enterprise", post("guided/node", "{\"path\":\"/\"}").get("type"));
    Map<String, Object> edited = post("guided/edit", "{\"op\":{\"type\":\"renameCompany\",\"name\":\"beta\"}}");
    assertEquals("beta", ((Map<?, ?>) edited.get("answers")).get("company"));

    // Each plant editor request carries the whole form. a.yaml's first site is bremen, so its node
    // path is just bremen.
    Map<?, ?> form = (Map<?, ?>) get("environments/a.yaml/form").get("form");
    String f = Json.write(form);
    assertEquals("bremen", ((Map<?, ?>) ((List<?>) post("plant/tree", "{\"form\":" + f + "}").get("nodes"))
        .get(0)).get("name"));
    assertEquals("site", post("plant/node", "{\"form\":" + f + ",\"path\":\"bremen\"}").get("type"));
    edited = post("plant/edit", "{\"form\":" + f + ",\"op\":{\"type\":\"renameCompany\",\"name\":\"beta\"}}");
    assertEquals("beta", ((Map<?, ?>) edited.get("form")).get("company"));
    Map<?, ?> site = (Map<?, ?>) ((List<?>) form.get("sites")).get(0);
    // The Sparkplug group of a site joins company and site with a dash: acme and bremen give
    // acme-bremen.
    assertEquals("acme-bremen", post("sparkplug-map", Json.write(Map.of("site", site))).get("group"));
    Object area = ((List<?>) site.get("areas")).get(0);
    // The estimated message rate of the site's first area must be above zero.
    assertTrue(((Number) post("estimate", Json.write(Map.of("area", area))).get("perSecond")).doubleValue() > 0);
  }

  @Test
  void namespaceRoutes() throws Exception {
    // A snapshot with one topic, which the summary counts as 1.
    Files.writeString(dir.resolve("snap.yaml"), "snapshot: 1\ntopics:\n  - topic: plant/a/temp\n    rate: 2\n");
    assertEquals(1, post("namespace/summary", "{\"file\":\"snap.yaml\"}").get("topics"));
    // Copying a file by absolute path answers with its place in the workspace: ./snapshots/
    // followed by the file name.
    assertEquals("./snapshots/snap.yaml", post("namespace/copy",
        "{\"file\":\"" + dir.resolve("snap.yaml") + "\"}").get("file"));
  }

  @Test
  void namespaceSparkplugDialogNamesTheEditScope() throws Exception {
    Path snap = dir.resolve("sp.yaml");
    // A Sparkplug snapshot with group g, edge node n and device d.
    Files.writeString(snap, "snapshot: 1\nsparkplug:\n  groups:\n    - id: g\n      edgeNodes:\n"
        + "        - id: n\n          devices:\n            - id: d\n              metrics: [{name: T, datatype: Double}]\n");
    // Creates an environment that uses the snapshot as its namespace.
    ok(201, "POST", "environments", Json.write(Map.of("name", "ns.yaml", "namespace", snap.toString())));
    String f = Json.write(get("environments/ns.yaml/form").get("form"));
    // The node under ns/spBv1.0/ gives g/n/d as its scope: group, edge node and device.
    assertEquals("g/n/d", post("plant/node", "{\"form\":" + f + ",\"path\":\"ns/spBv1.0/g/n/d\"}").get("scope"));
  }

  @Test
  @Timeout(60)
  void demoRunsAndTheStreamShowsIt() throws Exception {
    // Opens the event stream before anything else and reads it line by line, so frames sent during
    // the run are not missed.
    Iterator<String> live = http.send(HttpRequest.newBuilder(uri("/api/live", server.token())).build(),
        HttpResponse.BodyHandlers.ofLines()).body().iterator();
    // The first data frame carries this stream's client id. The regex pulls it out for the
    // live/rows call below.
    String client = until(live, "data: {\"client\"").replaceAll(".*\"client\":\"([^\"]+)\".*", "$1");

    // The demo route writes demo.yaml, whose broker URL points at the demo broker.
    Map<String, Object> demo = post("demo", null);
    assertEquals("demo.yaml", demo.get("name"));
    String url = ((Map<?, ?>) demo.get("broker")).get("url").toString();
    assertEquals(true, post("broker/test", "{\"broker\":{\"url\":\"" + url + "\",\"mqttVersion\":3}}").get("ok"));
    // run/start answers at once with starting. The running state arrives later on the stream,
    // followed by a status event.
    assertEquals("starting", post("run/start", "{\"name\":\"demo.yaml\"}").get("state"));
    until(live, "data: {\"state\":\"running\"");
    until(live, "event: status");
    // Watching the bremen site yields tags, and live/rows for this client then answers one row.
    assertTrue(((Number) post("live/watch", "{\"paths\":[\"bremen\"]}").get("tags")).intValue() > 0);
    assertEquals(1, post("live/rows", "{\"client\":\"" + client + "\",\"paths\":[\"bremen\"]}").get("rows"));
    // A file written by hand reaches the page as a workspace frame.
    Files.writeString(dir.resolve("hand.yaml"), "company: x\n");
    // until reads on from the same iterator, so the frames must come in this order: each wait
    // drops all lines before its prefix.
    until(live, "data: {\"changed\":[\"hand.yaml\"]");
    // Stopping answers idle. until blocks on the stream, so the 60 s @Timeout ends the test if a
    // frame never comes.
    assertEquals("idle", post("run/stop", null).get("state"));
  }

  /** The first line of the stream that starts with {@code prefix}. */
  private static String until(Iterator<String> lines, String prefix) {
    // Reads until a line starts with prefix and drops every earlier line.
    while (lines.hasNext()) {
      String line = lines.next();
      if (line.startsWith(prefix)) {
        return line;
      }
    }
    // Reached only when the server ends the stream.
    throw new AssertionError("the stream ended before " + prefix);
  }
}
