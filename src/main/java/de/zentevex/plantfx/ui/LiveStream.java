/*
 * Streams server-sent events to browser tabs. Each `Client` has a bounded frame queue drained by
 * its own virtual writer thread. Producers only `offer` into the queues: the 1 Hz `tick`, the
 * session's run and fault listeners, and `publish`. They all hold the instance monitor, so frames
 * reach every client in one order. `logSeq`, the watched tags and the shared `NodeRates` are kept
 * under the same monitor. A full queue or a failed write removes the client.
 */
package de.zentevex.plantfx.ui;

import com.sun.net.httpserver.HttpExchange;

import de.zentevex.plantfx.Log;
import de.zentevex.plantfx.LogRing;
import de.zentevex.plantfx.faults.FaultScheduler;
import de.zentevex.plantfx.run.Simulation;
import de.zentevex.plantfx.run.TagTap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * The operating view's Server-Sent-Events stream, one per open tab. Each new client first receives what it needs to rebuild its view:
 *
 * <ul>
 * <li><b>{@code hello}</b> - the new client's id, used to register its load rows;</li>
 * <li><b>{@code run}</b> - the lifecycle snapshot, sent on every connect and on every lifecycle change;</li>
 * <li><b>{@code log}</b> - on connect the log lines already broadcast, afterwards only the delta;</li>
 * <li><b>{@code fault}</b> - each {@link FaultScheduler.FaultEvent}; up to {@value #HISTORY} are retained;</li>
 * <li><b>{@code status}</b> / <b>{@code tree}</b> / <b>{@code rates}</b> / <b>{@code load}</b> - once per second while a run is live: the
 *     simulation status, the {@linkplain TagTap} samples of the watched tags, node rates per client rows-set, and the load rows;</li>
 * <li><b>{@code : keep-alive}</b> - every {@value #KEEP_ALIVE_TICKS} ticks.</li>
 * </ul>
 *
 * Every registered client has its own virtual writer thread, so one stalled socket does not hold up the tick or the other clients. A client
 * whose queue overflows is dropped.
 */
public final class LiveStream implements AutoCloseable {

  /** Watch bounds - tags per watch, rows per client. Exceeding one truncates. */
  static final int MAX_TAGS = 2000, MAX_ROWS = 5000;

  /** Retained fault history. */
  static final int HISTORY = 200;

  /** Queued frames per client before it counts as gone. */
  static final int QUEUE = 1000;

  /** Ticks between keep-alive comments. */
  static final int KEEP_ALIVE_TICKS = 15;

  /** The watch's answer: how many tags are streamed, and whether the cap truncated. */
  public record Watch(int tags, boolean truncated) {
  }

  /** The queue terminator - compared by identity, so no frame payload can equal it. */
  private static final String CLOSE = new String("close");

  /**
   * Source of the run snapshot and the current simulation; also delivers the run and fault
   * callbacks.
   */
  private final Session session;
  /**
   * May supply null; callers skip tree-based work in that case.
   */
  private final Supplier<PlantTree> runningTree;
  /**
   * Null when built with the two-argument constructor; load frames are then never sent.
   */
  private final LoadApi load;

  /** One client stream: its exchange, its queue, its own writer thread, and the tree paths of its load rows. */
  private static final class Client {
    final HttpExchange ex;
    /**
     * The first 16 characters of a fresh token; `rows()` finds clients by this id.
     */
    final String id = UiServer.newToken().substring(0, 16);
    /**
     * Replaced as a whole under the instance monitor by `rows()`, and read by `rates()` during the
     * tick.
     */
    List<String> rows = List.of();
    /**
     * Holds at most 1000 frames; a failed `offer` means the client is dropped.
     */
    final BlockingQueue<String> frames = new LinkedBlockingQueue<>(QUEUE);
    /**
     * Assigned before the client joins `clients`, and started only after the monitor is released.
     */
    Thread writer;

    Client(HttpExchange ex) {
      this.ex = ex;
    }
  }

  /** Live writer threads. */
  private final AtomicInteger writers = new AtomicInteger();

  /** Every live stream; copy-on-write, as clients come and go rarely and are iterated constantly. */
  private final List<Client> clients = new CopyOnWriteArrayList<>();
  /**
   * A single daemon thread, so ticks never overlap and the ticker does not keep the JVM alive.
   */
  private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
    var t = new Thread(r, "plantfx-ui-live");
    t.setDaemon(true);
    return t;
  });

  /** The retained fault history, chronological. */
  private final ArrayDeque<FaultScheduler.FaultEvent> history = new ArrayDeque<>();

  /** The simulation subscribed to, and the watched paths and resolved tags. */
  private Simulation subscribed;
  /**
   * Kept even without a simulation, so that `onRun` can expand them for the next one.
   */
  private List<String> watchPaths = List.of();
  private Set<String> watchedTags = Set.of();
  /**
   * Highest log sequence already broadcast: new clients get lines up to it as backlog, and `tick`
   * sends only lines after it.
   */
  private long logSeq;
  /**
   * Counts ticks to place a keep-alive on every 15th.
   */
  private int ticks;

  /** The rate measurement shared by all clients, and the simulation it measures. */
  private NodeRates nodeRates;
  /**
   * The simulation `nodeRates` was built for; a different simulation forces a rebuild.
   */
  private Simulation ratesOf;

  LiveStream(Session session, Supplier<PlantTree> runningTree) {
    this(session, runningTree, null);
  }

  LiveStream(Session session, Supplier<PlantTree> runningTree, LoadApi load) {
    this.session = session;
    this.runningTree = runningTree;
    this.load = load;

    // Both handlers take the instance monitor, so run and fault frames interleave with ticks in
    // one order.
    this.session.addListener(this::onRun);
    this.session.addFaultListener(this::onFault);
  }

  /** Starts the 1 Hz ticker. */
  void start() {
    // First tick one second after start, then at a fixed rate.
    ticker.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
  }

  /** Stops the ticker, closes the load source and drops all clients. */
  @Override
  public void close() {
    ticker.shutdownNow();
    if (load != null) {
      load.close();
    }
    // Iterates the copy-on-write snapshot, so removals by `drop` don't disturb the loop.
    for (Client c : clients) {
      drop(c);
    }
  }

  /** Registers a client: 200 + SSE headers, handshake and log backlog are queued first; its own writer thread takes over from here. */
  void add(HttpExchange ex) throws IOException {
    ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
    ex.getResponseHeaders().set("Cache-Control", "no-store");
    // A length of 0 makes `HttpServer` stream a chunked body that stays open until the exchange is
    // closed.
    ex.sendResponseHeaders(200, 0); // streaming body of unknown length - the response ends when it is closed
    var c = new Client(ex);
    synchronized (this) { // snapshot + registration atomic to publish: nothing lost, nothing doubled
      // Tells the browser's EventSource to wait 2000 ms before reconnecting.
      c.frames.add("retry: 2000\n\n");
      c.frames.add(frame("hello", Map.of("client", c.id)));
      c.frames.add(frame("run", session.info()));
      var kept = new ArrayList<LogRing.LogLine>();
      for (LogRing.LogLine l : LogRing.get().since(0L)) {
        if (l.seq() <= logSeq) {
          kept.add(l);
        }
      }
      if (!kept.isEmpty()) {
        c.frames.add(frame("log", kept));
      }
      // The writer owns its stream and every blocking write; registration stays cheap.
      c.writer = Thread.ofVirtual().name("plantfx-ui-sse").unstarted(() -> pump(c));
      clients.add(c);
    }
    // Counted before start, and `pump` decrements in its `finally`, so the count covers the
    // thread's whole life.
    writers.incrementAndGet();
    c.writer.start();
  }

  /** Pumps one client's frames onto its socket until the terminator or a write fails, then tears the registration down. */
  private void pump(Client c) {
    try (var os = c.ex.getResponseBody()) {
      // Compared by identity, so only the `CLOSE` object ends the loop; `take` blocks until a
      // frame arrives.
      for (String f; (f = c.frames.take()) != CLOSE;) {
        os.write(f.getBytes(StandardCharsets.UTF_8));
        // Flushed per frame so the browser receives each event at once instead of when a buffer
        // fills.
        os.flush();
      }
    } catch (IOException | InterruptedException gone) {
      // The client disconnected or the stream was dropped - stream over.
    } finally {
      // Runs however the loop ends, so a client whose socket failed is unregistered even if `drop`
      // never ran.
      clients.remove(c);
      c.ex.close();
      writers.decrementAndGet();
    }
  }

  /** Ends one client's stream: unregisters it and enqueues the terminator (remaining frames are pointless after a drop). */
  private void drop(Client c) {
    clients.remove(c);
    // Clearing first makes room for `CLOSE` even when the client is dropped because its queue is
    // full.
    c.frames.clear();
    c.frames.offer(CLOSE);
    if (c.writer != null) {
      // Interrupting ends a writer waiting in `take` with `InterruptedException`.
      c.writer.interrupt();
    }
  }

  /** Diagnostics: open streams and live writer threads. */
  int clients() {
    return clients.size();
  }

  int writers() {
    return writers.get();
  }

  /** Broadcasts a frame to all clients. */
  synchronized void publish(String event, Object data) {
    // Holds the monitor so published frames keep their order relative to ticks and listener
    // frames.
    broadcast(frame(event, data));
  }

  private static String frame(String event, Object data) {
    // An SSE event: the name line, one data line with the JSON payload, and a blank line ending
    // the event.
    return "event: " + event + "\ndata: " + Json.write(Api.plain(data)) + "\n\n";
  }

  /** Offers a frame to every client; a client whose queue is full is dropped. */
  private void broadcast(String frame) {
    for (Client c : clients) {
      // `offer` never blocks, so one slow client cannot hold up the monitor or the other clients.
      if (!c.frames.offer(frame)) {
        drop(c);
      }
    }
  }

  private void onRun(RunInfo info) {
    synchronized (this) {
      // Every client gets the new run snapshot before any watch change takes effect.
      broadcast(frame("run", info));
      var sim = session.simulation().orElse(null);
      // Compared by identity: the same simulation keeps its watch, a new one gets the stored paths
      // re-expanded against its tree.
      if (sim != null && sim != subscribed) {
        this.subscribed = sim;
        applyWatch(sim); // a new simulation gets the current watch
      } else if (sim == null) {
        // Cleared so that any later simulation counts as new and receives the watch.
        this.subscribed = null;
      }
    }
  }

  private synchronized void onFault(FaultScheduler.FaultEvent e) {
    history.addLast(e);
    // Keeps only the newest 200 events, dropping the oldest first.
    while (history.size() > HISTORY) {
      history.removeFirst();
    }
    broadcast(frame("fault", e));
  }

  /** The retained fault history, chronological. */
  synchronized List<FaultScheduler.FaultEvent> history() {
    // An immutable copy, so later events don't change what the caller holds.
    return List.copyOf(history);
  }

  /** Sets a client's rows (tree paths), capped at {@value #MAX_ROWS}; answers the number kept, {@code 404} for unknown clients. */
  synchronized int rows(String clientId, List<String> treePaths) {
    for (Client c : clients) {
      if (c.id.equals(clientId)) {
        // Example: 6000 paths keep the first 5000 and the method answers 5000; an unknown id ends
        // in the 404 below.
        c.rows = List.copyOf(treePaths.size() > MAX_ROWS ? treePaths.subList(0, MAX_ROWS) : treePaths);
        return c.rows.size();
      }
    }
    throw new Api.HttpError(404, "no live client " + clientId);
  }

  /** Sets the watched tree paths - expanded to tags right here, against the running tree. */
  synchronized Watch watch(List<String> treePaths) {
    this.watchPaths = List.copyOf(treePaths);
    // Expands the paths against the current simulation, or clears the watched tags when none is
    // running.
    return applyWatch(session.simulation().orElse(null));
  }

  private Watch applyWatch(Simulation sim) {
    if (sim == null) {
      // Without a simulation nothing is watched, and the answer is zero tags, not truncated.
      this.watchedTags = Set.of();
      return new Watch(0, false);
    }
    var tags = new LinkedHashSet<String>();
    boolean truncated = false;
    if (!watchPaths.isEmpty()) {
      PlantTree tree = runningTree.get();
      if (tree != null) {
        for (String p : watchPaths) {
          for (String t : tree.tagPaths(p)) {
            // Tags already collected don't count toward the cap; the first new tag once 2000 are
            // held stops all remaining paths and marks the watch truncated.
            if (!tags.contains(t) && tags.size() == MAX_TAGS) {
              truncated = true; // first come, first kept
              break;
            }
            tags.add(t);
          }
          if (truncated) {
            break;
          }
        }
      }
    }
    this.watchedTags = Set.copyOf(tags);
    // The tap is told the new set, and `tick` later asks it for samples of exactly these tags.
    sim.tap().watch(watchedTags); // samples are collected only for watched tags
    return new Watch(this.watchedTags.size(), truncated);
  }

  /**
   * The rate measurement for all clients with rows: the tag counters are measured once and rolled up to node rates, then each client gets the
   * rates of its own rows.
   */
  private void rates(Simulation sim) {
    // Only clients that have registered rows take part in the rate measurement.
    var asking = clients.stream().filter(cl -> !cl.rows.isEmpty()).toList();
    if (asking.isEmpty()) {
      this.nodeRates = null; // no demand, no measurement - the window is fresh on the next demand
      return;
    }
    // Rebuilt when the simulation changed or the measurement was discarded, so counters from
    // different runs never mix.
    if (ratesOf != sim || nodeRates == null) {
      PlantTree tree = runningTree.get();
      ratesOf = sim;
      // With no tree there is no measurement this tick; `nodeRates` stays null, so the next tick
      // tries again.
      this.nodeRates = tree == null ? null : new NodeRates(tree);
    }
    if (nodeRates == null) {
      return;
    }
    // One update per tick from the tap's tag counts, shared by every asking client.
    this.nodeRates.update(System.currentTimeMillis(), sim.tap().tagCounts());
    for (Client c : asking) {
      var rates = this.nodeRates.rates(c.rows);
      // Empty results are not sent; a full queue drops the client like a failed broadcast.
      if (!rates.isEmpty() && !c.frames.offer(frame("rates", Map.of("nodes", rates)))) {
        drop(c);
      }
    }
  }

  private void tick() {
    try {
      synchronized (this) {
        var sim = session.simulation();
        if (sim.isEmpty()) {
          this.nodeRates = null; // a stopped simulation's tag counters are no basis for the next run's rates
        }
        if (sim.isPresent()) {
          // Status, load and rates are sent only while the state is RUNNING; in any other state
          // the rate window is discarded.
          if (session.info().state() == RunState.RUNNING) {
            broadcast(frame("status", sim.get().status()));
            if (load != null) {
              var rows = load.live();
              if (rows != null) {
                broadcast(frame("load", rows));
              }
            }
            rates(sim.get());
          } else {
            this.nodeRates = null;
          }
          // Tree samples are sent whenever a simulation exists and tags are watched, running or
          // not.
          if (!watchedTags.isEmpty()) {
            Map<String, TagTap.TagSample> samples = sim.get().tap().samples(watchedTags);
            broadcast(frame("tree", Map.of("samples", samples)));
          }
        }
        // The log delta is sent with or without a simulation.
        List<LogRing.LogLine> lines = LogRing.get().since(logSeq);
        if (!lines.isEmpty()) {
          // Advanced to the last line sent, so the next tick and new clients' backlogs meet
          // without gaps or repeats.
          logSeq = lines.get(lines.size() - 1).seq();
          broadcast(frame("log", lines));
        }
        if (++ticks % KEEP_ALIVE_TICKS == 0) {
          // A line starting with a colon is an SSE comment: the browser ignores it, but it keeps
          // idle connections from timing out.
          broadcast(": keep-alive\n\n");
        }
      }
    } catch (RuntimeException e) {
      // A thrown exception would cancel the fixed-rate schedule; log it and keep ticking.
      Log.log("de.zentevex.plantfx", System.Logger.Level.WARNING, "live update failed", e);
    }
  }

}
