package de.zentevex.plantfx.ui;

import com.sun.net.httpserver.HttpExchange;

import de.zentevex.plantfx.Log;
import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.EnvironmentLoader;
import de.zentevex.plantfx.env.Format;
import de.zentevex.plantfx.env.NodeEdits;
import de.zentevex.plantfx.env.Problem;
import de.zentevex.plantfx.env.Profile;
import de.zentevex.plantfx.env.Scenarios;
import de.zentevex.plantfx.faults.FaultCatalog;
import de.zentevex.plantfx.faults.FaultScheduler;
import de.zentevex.plantfx.guided.Answers;
import de.zentevex.plantfx.guided.Interview;
import de.zentevex.plantfx.guided.Preview;
import de.zentevex.plantfx.guided.TreeEdit;
import de.zentevex.plantfx.mqtt.BrokerProbe;
import de.zentevex.plantfx.opcua.AddressSpaceImport;
import de.zentevex.plantfx.plant.Machine;
import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.plant.PlantGenerator;
import de.zentevex.plantfx.run.Simulation;
import de.zentevex.plantfx.sparkplug.SparkplugMapping;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.RecordComponent;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.UaException;

/**
 * The whole REST API, in one place: the routes below are matched by hand on the JDK's own
 * {@code HttpServer}.
 *
 * <p>Status codes:
 * <ul>
 *   <li>{@code 422}, with the full problem list as JSON, for an environment that does not load.</li>
 *   <li>{@code 409} for a conflict, such as changing an environment that still runs.</li>
 *   <li>{@code 404} and {@code 405} with a JSON body of their own.</li>
 * </ul>
 */
final class Api {

  /**
   * Cap for request bodies: 16 MiB.
   */
  static final int MAX_BODY = 16 << 20;

  /**
   * An error the handler turns into a status code.
   */
  static final class HttpError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    final int status;

    HttpError(final int status, final String message) {
      super(message);
      this.status = status;
    }
  }

  private static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]{1,64}\\.yaml");

  /**
   * The loader's message for an environment variable that is not set.
   */
  private static final Pattern UNSET =
      Pattern.compile("environment variable ([A-Za-z_][A-Za-z0-9_]*) is not set");

  private record Response(int status, Object body) {
  }

  private record CachedTree(FileTime modified, PlantTree tree) {
  }

  private record GuidedTree(Map<String, Object> key, PlantTree tree) {
  }

  @FunctionalInterface
  private interface Call {

    Response call() throws IOException, FormCodec.Unparsable;
  }

  /**
   * Plant trees by environment, invalidated by the modification time; the least recently used
   * beyond this many are dropped.
   */
  private static final int TREES = 4;

  private final Workspace ws;
  private final Session session;
  private final Map<String, CachedTree> trees = new LinkedHashMap<>(8, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(final Map.Entry<String, CachedTree> eldest) {
      return size() > TREES;
    }
  };

  /**
   * The tree of the guided interview, kept for the answer set it was generated from.
   */
  private GuidedTree guidedTree;

  /**
   * The tree of the plan under the structured editor, same rule as {@link #guidedTree}. A plan can
   * be a broken draft, so a rejected plan is remembered too (with a {@code null} tree).
   */
  private GuidedTree formTree;

  /**
   * The problems of the plan in {@link #formTree}; only set when that plan does not build.
   */
  private List<Problem> formTreeProblems = List.of();
  private PlantEdit.Edited lastPlantEdit;
  private final LiveStream live;
  private final LoadApi load;
  private final DemoBroker demo;

  /**
   * The demo file the UI builds and opens, written against the broker of the demo. It is a plain
   * workspace file like any other.
   */
  static final String DEMO_FILE = "demo.yaml";

  Api(final Workspace ws, final Session session) {
    this(ws, session, new DemoBroker());
  }

  Api(final Workspace ws, final Session session, final DemoBroker demo) {
    this.ws = ws;
    this.session = session;
    this.demo = demo;
    this.load = new LoadApi(ws, session);
    this.live = new LiveStream(session, this::runningTree, load);
  }

  LiveStream live() {
    return live;
  }

  /**
   * Stops what this API started: the broker of the demo.
   */
  void close() {
    demo.close();
  }

  /**
   * The exchange is answered by this method, not by the route: every failure ends as a status code
   * and a body, exactly once.
   */
  void handle(final HttpExchange ex) throws IOException {
    Response r;
    try {
      r = route(ex);
    } catch (final HttpError e) {
      r = error(e.status, e.getMessage());
    } catch (final InvalidEnvironment e) {
      r = new Response(422, Map.of("problems", e.problems()));
    } catch (final FormCodec.Unparsable e) {
      r = new Response(422, Map.of("error", String.valueOf(e.getMessage()),
          "line", e.line(), "column", e.column()));
    } catch (final IllegalArgumentException e) {
      // Our own validation (a broken name, a bad parameter): a client fault.
      r = error(400, e.getMessage());
    } catch (final IllegalStateException e) {
      r = error(409, e.getMessage());
    } catch (final UncheckedIOException e) {
      // A missing workspace file is a 404; any other I/O failure a 500.
      if (e.getCause() instanceof NoSuchFileException n) {
        r = error(404, "not found: "
            + (n.getFile() == null ? "file" : Path.of(n.getFile()).getFileName()));
      } else {
        Log.log("de.zentevex.plantfx", System.Logger.Level.ERROR, "UI request failed", e.getCause());
        r = error(500, "cannot read or write the workspace");
      }
    }
    send(ex, r.status(), r.body());
  }

  private static Response error(final int status, final String message) {
    return new Response(status, Map.of("error", message == null ? "error" : message));
  }

  private static Response ok(final Object body) {
    return new Response(200, body);
  }

  private Response route(final HttpExchange ex) throws IOException, FormCodec.Unparsable {
    final String method = ex.getRequestMethod();
    final List<String> parts = segments(ex.getRequestURI().getRawPath());
    final Map<String, String> params = query(ex.getRequestURI().getRawQuery());
    final String root = parts.get(0);
    final int count = parts.size();

    if (root.equals("workspace") && count == 1) {
      return switch (method) {
        case "GET" -> workspace();
        case "PUT" -> {
          final String selected = name(str(body(ex), "selected"));
          if (!Files.isRegularFile(ws.dir().resolve(selected))) {
            throw new HttpError(404, "not found: " + selected);
          }
          ws.last(selected);
          yield workspace();
        }
        default -> notAllowed();
      };
    }

    if (root.equals("demo") && count == 1) {
      return switch (method) {
        case "GET" -> ok(demo.status().json());
        case "POST" -> demo();
        default -> notAllowed();
      };
    }

    // YAML text to the structured form.
    if (root.equals("form-of") && count == 1) {
      return on(method, "POST", () -> ok(Map.of("form", FormCodec.toForm(str(body(ex), "yaml")))));
    }

    if (root.equals("environments") && count == 1) {
      return switch (method) {
        case "GET" -> ok(ws.list());
        case "POST" -> create(body(ex));
        default -> notAllowed();
      };
    }

    if (root.equals("environments") && count >= 2) {
      final String name = name(parts.get(1));
      if (count == 2) {
        return switch (method) {
          case "GET" -> ok(Map.of("yaml", ws.read(name)));
          case "PUT" -> putYaml(name, str(body(ex), "yaml"));
          case "DELETE" -> delete(name, "true".equals(params.get("dryRun")));
          default -> notAllowed();
        };
      }
      if (count == 3) {
        switch (parts.get(2)) {
          case "form" -> {
            return switch (method) {
              case "GET" -> ok(Map.of("form", FormCodec.toForm(ws.read(name))));
              case "PUT" -> putForm(name, body(ex), "true".equals(params.get("dryRun")));
              default -> notAllowed();
            };
          }
          case "validate" -> {
            return on(method, "POST", () -> ok(Map.of("problems", problems(ws.read(name)))));
          }
          case "rename" -> {
            return on(method, "POST", () -> {
              final String to = str(body(ex), "to");
              notRunning(name);
              ws.rename(name, to);
              return ok(Map.of("name", to));
            });
          }
          default -> {
          }
        }
      }
    }

    if (root.equals("run")) {
      if (count == 1) {
        return on(method, "GET", () -> ok(session.info()));
      }
      if (count == 2) {
        switch (parts.get(1)) {
          case "start" -> {
            return on(method, "POST", () -> start(body(ex)));
          }
          case "stop" -> {
            return on(method, "POST", () -> ok(session.stop()));
          }
          case "restart" -> {
            return on(method, "POST", () -> ok(session.restart()));
          }
          default -> {
          }
        }
      }
    }

    if (root.equals("namespace") && count == 2 && parts.get(1).equals("copy")) {
      return on(method, "POST",
          () -> ok(Map.of("file", NamespaceImport.copy(ws, Path.of(str(body(ex), "file"))))));
    }
    if (root.equals("opcua") && count == 2 && parts.get(1).equals("import")) {
      return on(method, "POST", () -> ok(opcuaImport(body(ex))));
    }
    if (root.equals("namespace") && count == 2 && parts.get(1).equals("summary")) {
      return on(method, "POST",
          () -> ok(NamespaceImport.summary(ws.dir(), str(body(ex), "file"))));
    }
    if (root.equals("tree") && count == 1) {
      // The tree of the running environment if it runs this one, so that bound tags keep their
      // resolved addresses; the stored file otherwise.
      return on(method, "GET",
          () -> ok(treeFor(environment(params)).children(
              params.getOrDefault("path", ""),
              Integer.parseInt(params.getOrDefault("offset", "0")))));
    }

    if (root.equals("live") && count == 2 && parts.get(1).equals("watch")) {
      return on(method, "POST", () -> ok(live.watch(strings(body(ex), "paths"))));
    }
    if (root.equals("live") && count == 2 && parts.get(1).equals("rows")) {
      return on(method, "POST", () -> {
        final Map<String, Object> b = body(ex);
        return ok(Map.of(
            "rows", live.rows(str(b, "client"), strings(b, "paths"))));
      });
    }

    if (root.equals("profiles") && count == 1) {
      return on(method, "GET", () -> ok(profiles()));
    }

    if (root.equals("scenarios") && count == 1) {
      return on(method, "GET", () -> ok(Scenarios.ALL));
    }

    // The guided path: the environment described in answers to an interview.
    if (root.equals("guided") && count == 2) {
      switch (parts.get(1)) {
        case "steps" -> {
          return on(method, "POST", () -> guidedSteps(guidedAnswers(body(ex))));
        }
        case "preview" -> {
          return on(method, "POST", () -> guidedPreview(guidedAnswers(body(ex))));
        }
        case "tree" -> {
          return on(method, "POST", () -> {
            final Map<String, Object> b = body(ex);
            final Answers answers = guidedAnswers(b);
            final String path = optStr(b, "path");
            final int offset = guidedOffset(b);
            final PlantTree t = guidedTreeOf(answers);
            return ok(t == null
                ? new PlantTree.Page(List.of(), 0)
                : t.children(path == null ? "/" : path, offset));
          });
        }
        case "edit" -> {
          return on(method, "POST", () -> {
            final Map<String, Object> b = body(ex);
            if (!(b.get("op") instanceof Map)) {
              throw new IllegalArgumentException("'op' must be an object");
            }
            @SuppressWarnings("unchecked") final Map<String, Object> op = (Map<String, Object>) b.get("op");
            final Answers answers = guidedAnswers(b);
            final Answers edited = TreeEdit.apply(answers, op);
            // The effective set, defaults included, in the same shape as the steps' answers.
            final Map<String, Object> out = effective(edited);
            out.put("style", edited.style().id());
            return ok(Map.of("answers", out, "dropped",
                NodeEdits.dropped(nodes(answers.get("nodes")), nodes(edited.get("nodes")), op),
                "droppedTags",
                NodeEdits.droppedTags(nodes(answers.get("nodes")), op)));
          });
        }
        case "node" -> {
          return on(method, "POST", () -> {
            final Map<String, Object> b = body(ex);
            return ok(TreeEdit.node(guidedAnswers(b), str(b, "path")));
          });
        }
        default -> {
        }
      }
    }

    // The structured editor over the plan form, same contract as the guided `edit` above.
    if (root.equals("plant") && count == 2) {
      switch (parts.get(1)) {
        case "edit" -> {
          return on(method, "POST", () -> {
            final Map<String, Object> b = body(ex);
            if (!(b.get("op") instanceof Map)) {
              throw new IllegalArgumentException("'op' must be an object");
            }
            @SuppressWarnings("unchecked") final Map<String, Object> op = (Map<String, Object>) b.get("op");
            final Map<String, Object> form = plantForm(b);
            final PlantEdit.Edited last;
            synchronized (this) {
              last = lastPlantEdit;
            }
            // The problems of the previous edit are reused when the form is the one it produced.
            final PlantEdit.Edited edited = PlantEdit.edit(form, op,
                ws.dir().toAbsolutePath(),
                last != null && last.form().equals(form) ? last.problems() : null);
            synchronized (this) {
              lastPlantEdit = edited;
            }
            return ok(Map.of("form", edited.form(),
                "problems", edited.problems(),
                "dropped", NodeEdits.dropped(nodes(form.get("nodes")),
                    nodes(edited.form().get("nodes")), op),
                "droppedTags",
                NodeEdits.droppedTags(nodes(form.get("nodes")), op)));
          });
        }
        case "node" -> {
          return on(method, "POST", () -> {
            final Map<String, Object> b = body(ex);
            return ok(PlantEdit.node(plantForm(b), str(b, "path"), ws.dir().toAbsolutePath()));
          });
        }
        case "tree" -> {
          return on(method, "POST", () -> {
            final Map<String, Object> b = body(ex);
            final Map<String, Object> form = plantForm(b);
            final String path = optStr(b, "path");
            final int offset = guidedOffset(b);
            return ok(formTreeOf(form).children(path == null ? "/" : path, offset));
          });
        }
        default -> {
        }
      }
    }

    // The Sparkplug presence of a site form, with the naming rules of the mapping.
    if (root.equals("sparkplug-map") && count == 1) {
      return on(method, "POST", () -> sparkplugMap(body(ex)));
    }

    // The sizing aid for one area. Every problem names its path relative to 'area'.
    if (root.equals("estimate") && count == 1) {
      return on(method, "POST", () -> estimate(body(ex)));
    }

    // The reachability test of the broker form, a probe independent of the simulation.
    if (root.equals("broker") && count == 2 && parts.get(1).equals("test")) {
      return on(method, "POST", () -> testBroker(body(ex)));
    }

    if (root.equals("load")) {
      if (count == 1) {
        return on(method, "GET", () -> ok(load.get(name(load.resolve(params.get("env"))))));
      }
      if (count == 2) {
        return on(method, "PUT", () -> ok(
            load.put(name(load.resolve(params.get("env"))), parts.get(1), body(ex))));
      }
    }

    if (root.equals("faults")) {
      if (count == 1) {
        return on(method, "GET", () -> faults(environment(params)));
      }
      if (count == 2) {
        switch (parts.get(1)) {
          case "fire" -> {
            return on(method, "POST", () -> {
              final Map<String, Object> b = body(ex);
              running().faults().fireNow(str(b, "at"), str(b, "kind"));
              return ok(Map.of());
            });
          }
          case "toggle" -> {
            return on(method, "POST", () -> {
              final Map<String, Object> b = body(ex);
              final String id = str(b, "id");
              if (!(b.get("on") instanceof Boolean on)) {
                throw new IllegalArgumentException("'on' must be true or false");
              }
              running().faults().setEnabled(id, on);
              return ok(Map.of("id", id, "on", on));
            });
          }
          case "history" -> {
            return on(method, "GET", () -> ok(live.history()));
          }
          case "targets" -> {
            return on(method, "GET", () -> {
              final Format format = switch (params.getOrDefault("format", "")) {
                case "json" -> Format.JSON;
                case "sparkplug" -> Format.SPARKPLUG;
                case "opcua" -> Format.OPCUA;
                default -> throw new IllegalArgumentException(
                    "'format' must be json, sparkplug or opcua");
              };
              return ok(Map.of("targets", treeFor(environment(params)).targets(format)));
            });
          }
          default -> {
          }
        }
      }
    }

    throw new HttpError(404, "not found");
  }

  // ----------------------------------------------------------------------------------- Routing

  /**
   * Runs the call only for the expected method; any other method is a 405.
   */
  private static Response on(final String method, final String expected, final Call call)
      throws IOException, FormCodec.Unparsable {
    return method.equals(expected) ? call.call() : notAllowed();
  }

  private static Response notAllowed() {
    return error(405, "method not allowed");
  }

  /**
   * Creates a new environment from exactly one source: a template, a copy, a namespace import or
   * the guided answers.
   */
  private Response create(final Map<String, Object> b) {
    final String name = str(b, "name");
    final String template = optStr(b, "template");
    final String copyOf = optStr(b, "copyOf");
    final String namespace = optStr(b, "namespace");
    final Object guided = b.get("guided");
    if ((template == null ? 0 : 1) + (copyOf == null ? 0 : 1)
        + (namespace == null ? 0 : 1) + (guided == null ? 0 : 1) != 1) {
      throw new IllegalArgumentException("give one of 'template', 'copyOf', 'namespace' or 'guided'");
    }
    final String created;
    if (guided != null) {
      created = ws.createWith(name, Interview.yaml(guidedAnswers(b, "guided", true)));
    } else {
      created = template != null ? ws.create(template, name)
          : copyOf != null ? ws.copy(name(copyOf), name)
          : NamespaceImport.create(ws, Path.of(namespace), name(name));
    }
    return new Response(201, Map.of("name", created));
  }

  /**
   * Starts the demo broker, builds and selects the demo file, in one request.
   *
   * <p>The file is written only when it is missing: a hand-edited demo stays the way the user left
   * it.
   */
  private Response demo() {
    final DemoBroker.Status broker = demo.ensure();
    if (!Files.isRegularFile(ws.dir().resolve(DEMO_FILE))) {
      ws.createWith(DEMO_FILE, demoYaml(demo.url()));
    }
    ws.last(DEMO_FILE);
    return ok(Map.of("name", DEMO_FILE, "broker", broker.json()));
  }

  /**
   * The demo as a plain environment file: the bundled {@code brownfield-mixed} scenario on the
   * given broker URL, with MQTT 3 instead of 5 and without the primary host.
   */
  static String demoYaml(final String url) {
    final String yaml = Scenarios.yaml("brownfield-mixed");
    final String body = yaml.substring(yaml.indexOf("\nseed:") + 1)
        .replace("url: mqtt://127.0.0.1:1883", "url: " + url)
        .replace("mqttVersion: 5", "mqttVersion: 3")
        .replace(", primaryHost: scada-1", "");
    return "# The demo: the scenario brownfield-mixed on the broker of the demo, " + url
        + " (the one that\n# listens there, else the one built into Plant.fx). JSON machines in the UNS next to Sparkplug B devices,\n# an Ignition gateway that drops out now and then, two scheduled faults. Watch it with MQTT.fx on\n# localhost:1883: the UNS Inspector for acme/#, the Sparkplug Explorer for spBv1.0/#.\n"
        + body;
  }

  /**
   * The generator-answer set of a request, from 'answers' (absent means the defaults). The shape is
   * checked here, the values by {@link Answers#of}; the same helper reads the create body's
   * 'guided'.
   */
  private static Answers guidedAnswers(final Map<String, Object> b) {
    return guidedAnswers(b, "answers", false);
  }

  private static Answers guidedAnswers(final Map<String, Object> b, final String key,
                                       final boolean required) {
    final Object v = b.get(key);
    if (v == null && !required) {
      return Answers.of(Map.of());
    }
    if (!(v instanceof Map)) {
      throw new IllegalArgumentException("'" + key + "' must be an object");
    }
    @SuppressWarnings("unchecked") final Map<String, Object> m = (Map<String, Object>) v;
    return Answers.of(m);
  }

  private static int guidedOffset(final Map<String, Object> b) {
    final Object v = b.get("offset");
    if (v == null) {
      return 0;
    }
    if (v instanceof Number n
        && n.doubleValue() == n.longValue() && n.longValue() >= 0 && n.longValue() <= Integer.MAX_VALUE) {
      return n.intValue();
    }
    throw new IllegalArgumentException("offset: must be a whole number");
  }

  /**
   * Every answered question with its effective value.
   */
  private static Map<String, Object> effective(final Answers a) {
    final Map<String, Object> effective = new LinkedHashMap<>();
    for (final String id : a.values().keySet()) {
      effective.put(id, a.get(id));
    }
    return effective;
  }

  /**
   * The editor's answer on every change: the effective set plus the visible steps.
   */
  private static Response guidedSteps(final Answers a) {
    final Map<String, Object> effective = effective(a);
    final Map<String, Object> out = new LinkedHashMap<>();
    out.put("style", a.style());
    out.put("answers", effective);
    out.put("steps", Interview.steps(a));
    return ok(out);
  }

  /**
   * The final document plus the summary and the topic examples. The tree of the preview is
   * remembered for the tree calls that follow.
   */
  private Response guidedPreview(final Answers a) {
    final Preview p = Preview.of(a, ws.dir().toAbsolutePath());
    rememberGuidedTree(a, p.tree());
    final Map<String, Object> out = new LinkedHashMap<>();
    out.put("yaml", p.yaml());
    out.put("problems", p.problems());
    out.put("summary", p.summary());
    out.put("examples", p.examples());
    out.put("tree", p.tree() == null ? null : p.tree().children("/", 0));
    return ok(out);
  }

  /**
   * Remembers the tree of these answers.
   */
  private synchronized void rememberGuidedTree(final Answers a, final PlantTree tree) {
    guidedTree = new GuidedTree(a.values(), tree);
  }

  /**
   * The tree of a set of answers: the cached one, or a fresh one (cached for the calls that
   * follow). {@code null} when the preview has no tree.
   */
  private PlantTree guidedTreeOf(final Answers a) {
    synchronized (this) {
      if (guidedTree != null && guidedTree.key().equals(a.values())) {
        return guidedTree.tree();
      }
    }
    final PlantTree tree = Preview.of(a, ws.dir().toAbsolutePath()).tree();
    rememberGuidedTree(a, tree);
    return tree;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> nodes(final Object nodes) {
    return nodes instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
  }

  /**
   * The plan form of an editor request; the required field of every plan-edit endpoint.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> plantForm(final Map<String, Object> b) {
    if (b.get("form") instanceof Map<?, ?> form) {
      return (Map<String, Object>) form;
    }
    throw new IllegalArgumentException("'form' must be an object");
  }

  /**
   * The tree of a plan form, cached for that form. A plan that does not build throws its problems,
   * from the cache too.
   */
  private PlantTree formTreeOf(final Map<String, Object> form) {
    synchronized (this) {
      if (formTree != null && formTree.key().equals(form)) {
        if (formTree.tree() == null) {
          throw new InvalidEnvironment(formTreeProblems);
        }
        return formTree.tree();
      }
    }
    // Render the plan as YAML, load it, generate the plant.
    List<Problem> problems = List.of();
    PlantTree tree;
    try {
      final Environment env = loadYaml(FormCodec.toYaml(form));
      tree = new PlantTree(env, PlantGenerator.generate(env));
    } catch (final InvalidEnvironment e) {
      tree = null;
      problems = e.problems();
    }
    synchronized (this) {
      formTree = new GuidedTree(form, tree);
      formTreeProblems = problems;
    }
    if (tree == null) {
      throw new InvalidEnvironment(problems);
    }
    return tree;
  }

  /**
   * PUT of the YAML text: writes it and answers with its problems.
   */
  private Response putYaml(final String name, final String yaml) {
    final List<Problem> problems = ws.write(name, yaml);
    session.markChanged(name);
    return ok(Map.of("problems", problems));
  }

  /**
   * PUT {@code .../form}: renders the structured form to YAML and, unless {@code dryRun}, writes
   * it. Answers with the rendered text.
   */
  @SuppressWarnings("unchecked")
  private Response putForm(final String name, final Map<String, Object> b, final boolean dryRun) {
    if (b.get("form") instanceof Map<?, ?> form) {
      final String yaml = FormCodec.toYaml((Map<String, Object>) form);
      final List<Problem> problems;
      if (dryRun) {
        problems = problems(yaml);
      } else {
        problems = ws.write(name, yaml);
        session.markChanged(name);
      }
      return ok(Map.of("yaml", yaml, "problems", problems));
    }
    throw new IllegalArgumentException("'form' must be an object");
  }

  /**
   * The problems the loader finds in a YAML text.
   */
  private List<Problem> problems(final String yaml) {
    return EnvironmentLoader.loadString(yaml, ws.dir().toAbsolutePath(), Map.of()).problems();
  }

  private Response delete(final String name, final boolean dryRun) {
    if (!Files.isRegularFile(ws.dir().resolve(name))) {
      throw new HttpError(404, "not found: " + name);
    }
    notRunning(name);
    if (dryRun) {
      return ok(Map.of());
    }
    ws.delete(name);
    return ok(Map.of());
  }

  /**
   * The timeout of the broker reachability test.
   */
  static final Duration BROKER_TEST_TIMEOUT = Duration.ofSeconds(5);

  /**
   * POST {@code /broker/test}: the reachability probe of the broker form. An optional 'password'
   * in the body stands in for the configured one.
   */
  private Response testBroker(final Map<String, Object> b) {
    if (b.get("broker") instanceof Map<?, ?> broker) {
      String password = optStr(b, "password");
      if (password != null && password.isEmpty()) {
        password = null;
      }
      Map<String, String> vars = System.getenv();
      EnvironmentLoader.LoadedBroker loaded =
          EnvironmentLoader.loadBroker(broker, ws.dir().toAbsolutePath(), vars);
      // A body password stands in for an unset password variable: when that is the only kind of
      // problem, the variables are filled with empty values and the broker is loaded again.
      if (password != null && !loaded.problems().isEmpty() && loaded.problems().stream().allMatch(
          problem -> problem.path().equals("broker.password")
              && UNSET.matcher(problem.message()).matches())) {
        Map<String, String> filled = new HashMap<>(vars);
        for (Problem p : loaded.problems()) {
          Matcher mm = UNSET.matcher(p.message());
          if (mm.matches()) {
            filled.put(mm.group(1), "");
          }
        }
        loaded = EnvironmentLoader.loadBroker(broker, ws.dir().toAbsolutePath(), filled);
      }
      if (loaded.broker() == null) {
        final String reason = loaded.problems().stream()
            .map(problem -> problem.path() + ": " + problem.message())
            .collect(Collectors.joining("; "));
        return ok(Map.of("ok", false, "reason", reason));
      }
      Environment.Broker br = loaded.broker();
      // A password reference that resolved wins over the body password, unless the body says the
      // password was typed.
      final boolean reference = broker.get("password") instanceof String ref
          && ref.matches("\\$\\{[A-Za-z_][A-Za-z0-9_]*}");
      if (reference && !Boolean.TRUE.equals(b.get("typed")) && loaded.problems().isEmpty()
          && br.password() != null && !br.password().isEmpty()) {
        password = null;
      }
      if (password != null) {
        br = new Environment.Broker(br.url(), br.username(), password,
            br.mqttVersion(), br.caFile(), br.clientCert(), br.clientKey());
      }
      return ok(BrokerProbe.test(br, BROKER_TEST_TIMEOUT));
    }
    throw new IllegalArgumentException("'broker' must be an object");
  }

  /**
   * Estimates the load of one area, duplicated over its lines.
   *
   * <p>'speed' and 'load' scale the rates, 'machineKinds' seeds the kind catalog the area refers
   * to. The area is checked by the real loader; the problem paths are shown relative to 'area'.
   */
  @SuppressWarnings("unchecked")
  private Response estimate(final Map<String, Object> b) {
    if (b.get("area") instanceof Map<?, ?> area) {
      final double speed =
          b.get("speed") instanceof Number sp && sp.doubleValue() > 0 ? sp.doubleValue() : 1.0;
      final double factor =
          b.get("load") instanceof Number lf && lf.doubleValue() >= 0 ? lf.doubleValue() : 1.0;
      final Map<String, Object> one = new LinkedHashMap<>((Map<String, Object>) area);
      // Older forms are upgraded in place before the area is judged.
      final Map<String, Object> upgraded = new LinkedHashMap<>(
          Map.of("sites", List.of(new LinkedHashMap<String, Object>(
              Map.of("areas", List.of(one))))));
      FormCodec.upgrade(upgraded);
      final Object lines = one.getOrDefault("lines", 1L);
      final Object kinds = b.get("machineKinds");
      EnvironmentLoader.Loaded loaded = EnvironmentLoader.loadString(
          FormCodec.toYaml(estimateForm(one, kinds)), ws.dir().toAbsolutePath(), Map.of());
      // A coherent area is generated with one line; the sums are scaled by the line count.
      if (loaded.environment() != null) {
        one.put("lines", 1L);
        loaded = EnvironmentLoader.loadString(
            FormCodec.toYaml(estimateForm(one, kinds)), ws.dir().toAbsolutePath(), Map.of());
      }
      final List<Map<String, Object>> problems = new ArrayList<>();
      for (final Problem p : loaded.problems()) {
        final String path = p.path().replaceFirst("^sites\\[0]\\.areas\\[0]\\.?", "");
        problems.add(Map.of("path", path, "message", p.message()));
      }
      if (lines instanceof Number ln && ln.longValue() >= 1 && loaded.environment() != null) {
        final Plant plant = PlantGenerator.generate(loaded.environment());
        final long n = ln.longValue();
        final Map<String, Long> units = new TreeMap<>();
        long devices = 0;
        boolean plain = false;
        boolean ignition = false;
        for (final Machine mach : plant.machines()) {
          units.merge(mach.kind(), n, Long::sum);
          devices += mach.sparkplug() ? n : 0;
          plain |= mach.profile() == Profile.SPARKPLUG;
          ignition |= mach.profile() == Profile.SPARKPLUG_IGNITION;
        }
        final Estimate.Rates rates = Estimate.of(plant, n, speed, factor);
        final Object cells = one.getOrDefault("cellsPerLine", 1L);
        final Map<String, Object> out = new LinkedHashMap<>(
            Map.of("lines", n, "cellsPerLine", cells, "workUnits", units,
                "tags", rates.tags(), "unsTags", rates.unsTags(),
                "perSecond", rates.perSecond(), "problems", problems));
        out.put("load", factor);
        out.put("perSecondAtLoad", rates.perSecondAtLoad());
        if (devices > 0) {
          // Plain Sparkplug machines count one edge node per line; Ignition gateways one per line
          // or one for the site, after 'edgeNodePer'.
          final Environment.EdgeNodePer per = Environment.EdgeNodePer.of(
              String.valueOf(b.getOrDefault("edgeNodePer", "site")));
          final long gateways = !ignition ? 0
              : per == Environment.EdgeNodePer.LINE ? n : 1;
          out.put("edgeNodes", (plain ? n : 0) + gateways);
          out.put("devices", devices);
          out.put("sparkplugPerSecond", rates.sparkplugPerSecond());
          out.put("sparkplugPerSecondAtLoad", rates.sparkplugPerSecondAtLoad());
        }
        return ok(out);
      }
      return ok(Map.of("problems", problems));
    }
    throw new IllegalArgumentException("'area' must be an object");
  }

  /**
   * A minimal environment around the one area to judge, with the given machine catalog.
   */
  private static Map<String, Object> estimateForm(
      final Map<String, Object> area, final Object machineKinds) {
    final Map<String, Object> form = new LinkedHashMap<>();
    form.put("broker", Map.of("url", "mqtt://127.0.0.1:1883"));
    form.put("company", "estimate");
    if (machineKinds instanceof Map<?, ?> m && !m.isEmpty()) {
      form.put("machineKinds", m);
    }
    form.put("sites", List.of(Map.of(
        "name", "site", "rootTopic", "estimate/site", "areas", List.of(area))));
    return form;
  }

  /**
   * POST {@code /opcua/import}: browses the server and writes the snapshot into the workspace
   * ({@code opcua-imports/<host>.json}, numbered when that exists).
   */
  private Map<String, Object> opcuaImport(final Map<String, Object> b) throws IOException {
    final String endpoint = str(b, "endpoint");
    final AddressSpaceImport.Result r;
    try {
      r = AddressSpaceImport.run(new AddressSpaceImport.Request(
          endpoint, optStr(b, "user"), optStr(b, "password"), optStr(b, "start"),
          Duration.ofSeconds(20)));
    } catch (final UaException e) {
      throw new IllegalArgumentException("no import from " + endpoint + ": " + e.getMessage());
    }
    final String host = endpoint.replaceFirst("^opc\\.tcp://", "")
        .replaceFirst("[:/].*$", "").replaceAll("[^A-Za-z0-9_-]", "-");
    final Path dir = ws.dir().resolve("opcua-imports");
    String name = host.isEmpty() ? "server" : host;
    String file = name + ".json";
    int i = 2;
    while (Files.exists(dir.resolve(file))) {
      file = name + "-" + i + ".json";
      i++;
    }
    r.space().write(dir.resolve(file));
    final Map<String, Object> out = new LinkedHashMap<>();
    out.put("file", "opcua-imports/" + file);
    out.put("endpoint", r.space().endpoint());
    out.put("nodes", r.space().nodes().size());
    out.put("variables", r.space().variables());
    out.put("truncated", r.truncated());
    return out;
  }

  /**
   * The profile catalog of the UI, one entry per {@link Profile}: the id, the label, the protocol
   * family and the flags.
   */
  static List<Map<String, Object>> profiles() {
    final List<Map<String, Object>> out = new ArrayList<>();
    for (final Profile p : Profile.values()) {
      final Map<String, Object> e = new LinkedHashMap<>();
      e.put("id", p.id());
      e.put("label", p.label());
      e.put("family", p.family().name().toLowerCase(Locale.ROOT));
      e.put("edge", p.edge());
      e.put("bridgeable", p.family() == Format.SPARKPLUG);
      e.put("mark", p.mark());
      out.add(e);
    }
    return out;
  }

  /**
   * The site's Sparkplug presence, computed with the naming rules of {@link SparkplugMapping}:
   * the group, edge nodes and devices per area, and an example topic.
   */
  private Response sparkplugMap(final Map<String, Object> b) {
    if (b.get("site") instanceof Map<?, ?> siteForm) {
      final Map<String, Object> form = new LinkedHashMap<>();
      // A filler broker satisfies the loader.
      form.put("broker", Map.of("url", "mqtt://127.0.0.1:1883"));
      form.put("company", b.get("company") instanceof String c && !c.isBlank() ? c : "company");
      @SuppressWarnings("unchecked") final Map<String, Object> site = new LinkedHashMap<>(
          (Map<String, Object>) siteForm);
      form.put("sites", new ArrayList<>(List.of(site)));
      final EnvironmentLoader.Loaded loaded = EnvironmentLoader.loadString(
          FormCodec.toYaml(form), ws.dir().toAbsolutePath(), Map.of());
      if (loaded.environment() == null) {
        return ok(Map.of("problems", loaded.problems()));
      }
      final Environment env = loaded.environment();
      final Environment.Site s = env.sites().get(0);
      final String group = SparkplugMapping.groupId(env, s);
      long nodes = 0;
      long devices = 0;
      final Set<String> gateways = new HashSet<>();
      Map<String, Object> example = null;
      final List<Object> areas = new ArrayList<>();
      for (final Environment.Area area : s.areas()) {
        final long plain = area.machines().values().stream()
            .filter(u -> u.profile() == Profile.SPARKPLUG).mapToLong(Environment.Units::count).sum();
        final long ignition = area.machines().values().stream()
            .filter(u -> u.profile() == Profile.SPARKPLUG_IGNITION)
            .mapToLong(Environment.Units::count).sum();
        if (plain + ignition == 0) {
          areas.add(null);
          continue;
        }
        long areaNodes = plain > 0 ? area.lines() : 0L;
        if (ignition > 0) {
          // Gateway ids can repeat across areas; the site counts each one once.
          final Set<String> own = new HashSet<>();
          for (int n = 1; n <= area.lines(); n++) {
            own.add(s.gatewayId(area.kind(), "line" + n));
          }
          areaNodes += own.size();
          gateways.addAll(own);
        }
        nodes += plain > 0 ? area.lines() : 0L;
        devices += area.lines() * (plain + ignition);
        areas.add(Map.of("edgeNodes", areaNodes, "devices", area.lines() * (plain + ignition)));
        if (example == null) {
          // The first Sparkplug machine kind of the area, on its first line and cell.
          final String kind = area.machines().entrySet().stream()
              .filter(e -> e.getValue().sparkplug()).findFirst().orElseThrow().getKey();
          final Machine machine = new Machine(s.name(), area.kind(), "line1", "cell1", kind, 1, 0L,
              area.machines().get(kind).profile(), false);
          final String node = SparkplugMapping.edgeNodeId(s, machine);
          final String device = SparkplugMapping.deviceId(machine);
          example = new LinkedHashMap<>();
          example.put("edgeNode", node);
          example.put("device", device);
          example.put("topic", "spBv1.0/" + group + "/DDATA/" + node + "/" + device);
        }
      }
      nodes += gateways.size();
      final Map<String, Object> out = new LinkedHashMap<>();
      out.put("group", group);
      out.put("edgeNodes", nodes);
      out.put("devices", devices);
      if (example != null) {
        out.put("example", example);
      }
      out.put("areas", areas);
      out.put("problems", List.of());
      return ok(out);
    }
    throw new IllegalArgumentException("'site' must be an object");
  }

  private void notRunning(final String name) {
    final RunInfo info = session.info();
    if (name.equals(info.environment())
        && info.state() != RunState.IDLE && info.state() != RunState.FAILED) {
      throw new IllegalStateException(name + " is " + info.state().name().toLowerCase(Locale.ROOT)
          + ": stop it first");
    }
  }

  private Response start(final Map<String, Object> b) {
    final String name = name(str(b, "name"));
    final String password = optStr(b, "password");
    final RunInfo info = session.start(name, password == null || password.isBlank() ? null : password);
    // Not part of the success: a workspace that cannot be written must not undo a start that
    // worked.
    try {
      ws.last(name);
    } catch (final UncheckedIOException e) {
      Log.log("de.zentevex.plantfx", System.Logger.Level.WARNING,
          "cannot remember the last environment", e.getCause());
    }
    return ok(info);
  }

  /**
   * The running simulation, or {@code 409} when none runs.
   */
  private Simulation running() {
    return session.simulation()
        .orElseThrow(() -> new IllegalStateException("no simulation is running"));
  }

  private String environment(final Map<String, String> params) {
    String env = params.get("env");
    if (env == null || env.isEmpty()) {
      // Without 'env', the running environment.
      env = session.info().environment();
      if (env == null) {
        throw new IllegalArgumentException("'env' is required when nothing runs");
      }
    }
    return name(env);
  }

  private Response workspace() {
    final Map<String, Object> out = new LinkedHashMap<>();
    out.put("dir", ws.dir().toAbsolutePath().toString());
    out.put("selected", ws.last().orElse(null));
    return ok(out);
  }

  /**
   * The environment as it is running right now, when the given one is running; {@code null}
   * otherwise. The file on disk can already differ from what runs.
   */
  private Environment runningAs(final String name) {
    return name.equals(session.info().environment())
        ? session.runningEnvironment().orElse(null) : null;
  }

  /**
   * The tree the simulation is publishing, or {@code null} when nothing runs.
   */
  PlantTree runningTree() {
    return session.runningTree().orElse(null);
  }

  /**
   * The tree to resolve paths against: the running tree when the given environment is the running
   * one, the file-based tree otherwise.
   */
  private PlantTree treeFor(final String name) {
    if (runningAs(name) != null) {
      final PlantTree t = runningTree();
      if (t != null) {
        return t;
      }
    }
    return tree(name);
  }

  /**
   * The generated tree of an environment, cached until the modification time of the file
   * changes.
   */
  synchronized PlantTree tree(final String name) {
    final Path f = ws.dir().resolve(name(name));
    final FileTime modified;
    try {
      modified = Files.getLastModifiedTime(f);
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
    final CachedTree c = trees.get(name);
    if (c != null && c.modified().equals(modified)) {
      return c.tree();
    }
    final Environment env = load(name);
    final PlantTree tree = new PlantTree(env, PlantGenerator.generate(env));
    trees.put(name, new CachedTree(modified, tree));
    return tree;
  }

  private Environment load(final String name) {
    return loadYaml(ws.read(name));
  }

  /**
   * Loads a YAML text against {@code System.getenv()}. When every problem is an unset variable,
   * those variables are filled with empty values and the text is loaded again; any problem left
   * throws {@link InvalidEnvironment}.
   */
  private Environment loadYaml(final String yaml) {
    final Path base = ws.dir().toAbsolutePath();
    final Map<String, String> vars = System.getenv();
    EnvironmentLoader.Loaded loaded = EnvironmentLoader.loadString(yaml, base, vars);
    if (!loaded.problems().isEmpty()
        && loaded.problems().stream().allMatch(problem -> UNSET.matcher(problem.message()).matches())) {
      final Map<String, String> filled = new HashMap<>(vars);
      for (final Problem p : loaded.problems()) {
        final Matcher mm = UNSET.matcher(p.message());
        if (mm.matches()) {
          filled.put(mm.group(1), "");
        }
      }
      loaded = EnvironmentLoader.loadString(yaml, base, filled);
    }
    if (!loaded.problems().isEmpty()) {
      throw new InvalidEnvironment(loaded.problems());
    }
    return loaded.environment();
  }

  // ----------------------------------------------------------------------------------- Faults

  /**
   * The fault view of an environment: the catalog, and the scheduled occurrences with their ids,
   * live from the scheduler when the environment runs, from the file otherwise.
   */
  private Response faults(final String name) {
    final List<Map<String, Object>> catalog = new ArrayList<>();
    for (final FaultCatalog.FaultType t : FaultCatalog.all()) {
      final Map<String, Object> e = new LinkedHashMap<>();
      e.put("kind", t.kind());
      e.put("format", plain(t.format()));
      e.put("rule", FaultCatalog.rule(t, null));
      e.put("description", t.description());
      catalog.add(e);
    }

    // Ids in the scheduler's form: "at|kind", with "#k" from the second spec of a key on.
    final Map<String, Environment.FaultSpec> specs = new LinkedHashMap<>();
    final Map<String, Integer> seen = new HashMap<>();
    final Environment running = runningAs(name);
    for (final Environment.FaultSpec f : (running != null ? running : load(name)).faults()) {
      final String base = f.at() + "|" + f.kind();
      final int k = seen.merge(base, 1, Integer::sum);
      specs.put(k == 1 ? base : base + "#" + k, f);
    }
    final Simulation sim = running == null ? null
        : session.simulation().orElse(null);
    final List<Map<String, Object>> scheduled = new ArrayList<>();
    if (sim == null) {
      specs.forEach((specId, spec) ->
          scheduled.add(scheduled(specId, spec.at(), spec.kind(), spec, true)));
    } else {
      final FaultScheduler fs = sim.faults();
      for (final String id : fs.ids()) {
        final int bar = id.indexOf('|');
        final int hash = id.indexOf('#', bar);
        final String at = id.substring(0, bar);
        final String kind = hash < 0 ? id.substring(bar + 1) : id.substring(bar + 1, hash);
        scheduled.add(scheduled(id, at, kind, specs.get(id), fs.enabled(id)));
      }
    }
    return ok(Map.of("catalog", catalog, "scheduled", scheduled));
  }

  /**
   * One scheduled occurrence on the wire. 'after' and 'every' come from the spec, {@code null}
   * without one.
   */
  private static Map<String, Object> scheduled(
      final String id, final String at, final String kind, final Environment.FaultSpec f,
      final boolean enabled) {
    final Map<String, Object> e = new LinkedHashMap<>();
    e.put("id", id);
    e.put("at", at);
    e.put("kind", kind);
    e.put("after", f == null ? null : plain(f.after()));
    e.put("every", f == null ? null : plain(f.every()));
    e.put("enabled", enabled);
    return e;
  }

  // ------------------------------------------------------------------------------------- Helpers

  /**
   * Path segments behind {@code /api/}, each percent-decoded on its own, so an encoded slash stays
   * inside its segment. A {@code +} stays a plus, not a space.
   */
  private static List<String> segments(final String rawPath) {
    final String rest = rawPath.length() > "/api/".length() ? rawPath.substring("/api/".length()) : "";
    final List<String> out = new ArrayList<>();
    for (final String seg : rest.split("/", -1)) {
      out.add(URLDecoder.decode(seg.replace("+", "%2B"), StandardCharsets.UTF_8));
    }
    return out;
  }

  static Map<String, String> query(final String rawQuery) {
    final Map<String, String> out = new HashMap<>();
    if (rawQuery == null || rawQuery.isEmpty()) {
      return out;
    }
    for (final String pair : rawQuery.split("&")) {
      final int eq = pair.indexOf('=');
      final String k = eq < 0 ? pair : pair.substring(0, eq);
      final String v = eq < 0 ? "" : pair.substring(eq + 1);
      out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8),
          URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return out;
  }

  /**
   * A file name in the workspace: a plain {@code .yaml} base name, never a path.
   */
  private static String name(final String name) {
    if (name == null || !NAME.matcher(name).matches()) {
      throw new IllegalArgumentException("invalid environment name: " + name);
    }
    return name;
  }

  private static Map<String, Object> body(final HttpExchange ex) throws IOException {
    final byte[] b = ex.getRequestBody().readNBytes(MAX_BODY + 1);
    if (b.length > MAX_BODY) {
      throw new HttpError(413, "the body is larger than " + (MAX_BODY >> 20) + " MiB");
    }
    final Object v;
    try {
      v = Json.parse(new String(b, StandardCharsets.UTF_8));
    } catch (final StackOverflowError e) {
      // Deep nesting overflows the parser's stack: a client fault, not a 500.
      throw new IllegalArgumentException("the JSON body is nested too deeply");
    }
    if (!(v instanceof Map)) {
      throw new IllegalArgumentException("the body must be a JSON object");
    }
    @SuppressWarnings("unchecked") final Map<String, Object> m = (Map<String, Object>) v;
    return m;
  }

  private static String str(final Map<String, Object> b, final String key) {
    final String v = optStr(b, key);
    if (v == null) {
      throw new IllegalArgumentException("'" + key + "' is required");
    }
    return v;
  }

  private static String optStr(final Map<String, Object> b, final String key) {
    final Object v = b.get(key);
    if (v != null && !(v instanceof String)) {
      throw new IllegalArgumentException("'" + key + "' must be a string");
    }
    return (String) v;
  }

  private static List<String> strings(final Map<String, Object> b, final String key) {
    if (b.get(key) instanceof List<?> l && l.stream().allMatch(x -> x instanceof String)) {
      return l.stream().map(String.class::cast).toList();
    }
    throw new IllegalArgumentException("'" + key + "' must be an array of strings");
  }

  /**
   * Writes the body as JSON and closes the exchange.
   */
  static void send(final HttpExchange ex, final int status, final Object body) throws IOException {
    final byte[] bytes = Json.write(plain(body)).getBytes(StandardCharsets.UTF_8);
    // no-store: the browser must ask again, every time.
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.getResponseHeaders().set("Cache-Control", "no-store");
    ex.sendResponseHeaders(status, bytes.length);
    try (final OutputStream os = ex.getResponseBody()) {
      os.write(bytes);
    }
    ex.close();
  }

  /**
   * The JSON shape of the domain values: enums lowercased, durations in the environment notation
   * ({@code 1500ms}, {@code 2s}), records as maps of their components, times as their text.
   */
  static Object plain(final Object v) {
    return switch (v) {
      case null -> null;
      case final String s -> s;
      case final Number n -> n;
      case final Boolean b -> b;
      case final Enum<?> e -> e.name().toLowerCase(Locale.ROOT);
      case final Duration d -> duration(d);
      case final TemporalAccessor t -> t.toString();
      case final Path p -> p.toString();
      case final Record r -> {
        final Map<String, Object> out = new LinkedHashMap<>();
        for (final RecordComponent c : r.getClass().getRecordComponents()) {
          try {
            out.put(c.getName(), plain(c.getAccessor().invoke(r)));
          } catch (final IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("cannot read " + c, e);
          }
        }
        yield out;
      }
      case final Map<?, ?> m -> {
        final Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, value) -> out.put(String.valueOf(k), plain(value)));
        yield out;
      }
      case final Iterable<?> it -> {
        final List<Object> out = new ArrayList<>();
        it.forEach(item -> out.add(plain(item)));
        yield out;
      }
      default -> v.toString();
    };
  }

  /**
   * A duration in the notation of the environment language: milliseconds unless it is whole
   * seconds, otherwise the largest of hours, minutes and seconds that divides it.
   */
  static String duration(final Duration d) {
    if (d.toMillis() % 1000 != 0) {
      return d.toMillis() + "ms";
    }
    final long s = d.toSeconds();
    if (s == 0 || s % 3600 != 0) {
      return s == 0 || s % 60 != 0 ? s + "s" : (s / 60) + "m";
    }
    return (s / 3600) + "h";
  }
}
