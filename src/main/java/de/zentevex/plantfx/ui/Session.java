/*
 * Runs one environment at a time and tracks its state through IDLE, STARTING, RUNNING, STOPPING
 * and FAILED. start loads the YAML through the Workspace, writes the UNS model, builds the
 * Simulation through the factory, and then hands the broker wait to a daemon thread running
 * awaitBroker; stop can overtake any of these steps. Each start stores a fresh token in run, and
 * every later step checks that it still owns run before it touches the state, so a start that was
 * stopped drops its result. Every change queues a snapshot through changed() while holding the
 * session monitor, and deliver() drains that queue after the monitor is released. notifyAll wakes
 * stop callers that are waiting for STOPPING to end.
 */
package de.zentevex.plantfx.ui;

import de.zentevex.plantfx.Log;
import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.EnvironmentLoader;
import de.zentevex.plantfx.env.Problem;
import de.zentevex.plantfx.faults.FaultScheduler;
import de.zentevex.plantfx.model.UnsModelWriter;
import de.zentevex.plantfx.mqtt.ConnectFailure;
import de.zentevex.plantfx.run.Shutdowns;
import de.zentevex.plantfx.run.Simulation;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;

/**
 * The run controller: turns an environment into a running {@link Simulation}
 * and keeps the state the displays follow.
 *
 * <p>State changes happen under the session lock; listeners are told outside
 * of it, in the order the changes happened.
 *
 * <p>The state is always a complete {@link RunInfo}: starting, running,
 * stopping, or a start that failed.
 */
public final class Session {

  /** The longest a stop waits for the simulation to close. */
  static final Duration STOP_LIMIT = Duration.ofSeconds(15);

  /**
   * Supplies the started text, the model-sharing check and the directory that relative paths in
   * the YAML resolve against.
   */
  private final Workspace ws;
  /**
   * A copy-on-write list, so a listener added while deliver iterates does not disturb that
   * iteration.
   */
  private final List<Consumer<RunInfo>> listeners = new CopyOnWriteArrayList<>();
  /** Changes that were not yet handed to the listeners. */
  private final java.util.concurrent.ConcurrentLinkedQueue<RunInfo> pending =
      new java.util.concurrent.ConcurrentLinkedQueue<>();
  /** Serializes delivery; a listener must not see the states out of order. */
  private final Object deliver = new Object();
  /**
   * Called from fired, which the default factory passes to Simulation.start, so these run on
   * whatever thread the simulation fires faults from.
   */
  private final List<Consumer<FaultScheduler.FaultEvent>> faultListeners
      = new CopyOnWriteArrayList<>();
  /** Injected so a test can keep the MQTT connection out of the run. */
  private Function<Environment, Simulation> factory
      = env -> Simulation.start(env, this::fired);
  /** The longest a start waits for the broker; injected so tests fail fast. */
  private Duration connectTimeout = Duration.ofSeconds(30);

  /**
   * Guarded by the session monitor; a stop that finds STOPPING waits on that monitor until the
   * state leaves it.
   */
  private RunState state = RunState.IDLE;
  private String environment;
  private Instant startedAt;
  private String error;
  private String reason;
  /**
   * Set at most once per run by markChanged; every start and every clear reset it to false.
   */
  private boolean changed;
  /** The YAML text that was started from; saves are checked against it. */
  private String startedText;
  /** The YAML text being written over the started one. */
  private String writingText;
  /**
   * simulation, running and tree are set together only when a start still owns its run, and are
   * cleared together; the running accessors report empty whenever simulation is null.
   */
  private Simulation simulation;
  private Environment running;
  private PlantTree tree;

  /** The thread waiting for the broker of a start; stop interrupts it. */
  private Thread starter;
  /** The identity of the run in progress; a start that does not own it stops. */
  private Object run;

  /** What Restart reruns. */
  private String lastName;
  /**
   * lastName and lastPassword are not touched by clear, so restart still works after a stop or a
   * failed start.
   */
  private String lastPassword;

  public Session(Workspace ws) {
    this.ws = ws;
  }

  /** A test that connects instantly may ask for less than the 30 s default. */
  synchronized void connectTimeout(Duration timeout) {
    this.connectTimeout = timeout;
  }

  /** A test keeps the mqtt connection out of the run through this. */
  synchronized void factory(Function<Environment, Simulation> factory) {
    this.factory = factory;
  }

  /** Register a listener for the state changes. */
  public void addListener(Consumer<RunInfo> listener) {
    listeners.add(listener);
  }

  /**
   * Delivery happens after the lock is released, so this snapshot can be newer than the last state
   * a listener has received.
   */
  public synchronized RunInfo info() {
    return snapshot();
  }

  /** The running simulation, or empty while no environment is running. */
  public synchronized Optional<Simulation> simulation() {
    return Optional.ofNullable(simulation);
  }

  /**
   * The tree of the running environment, or empty while no environment is
   * running. A stop drops it together with the simulation.
   */
  public synchronized Optional<PlantTree> runningTree() {
    return simulation == null ? Optional.empty() : Optional.ofNullable(tree);
  }

  /**
   * The configuration of the running environment, or empty while none runs.
   */
  public synchronized Optional<Environment> runningEnvironment() {
    return simulation == null ? Optional.empty() : Optional.ofNullable(running);
  }

  /** A listener for the faults that fire during the current run. */
  public void addFaultListener(Consumer<FaultScheduler.FaultEvent> listener) {
    faultListeners.add(listener);
  }

  /**
   * Each listener's RuntimeException is logged and swallowed, so a failing listener does not keep
   * the later ones from getting the event.
   */
  private void fired(FaultScheduler.FaultEvent event) {
    for (Consumer<FaultScheduler.FaultEvent> l : faultListeners) {
      try {
        l.accept(event);
      } catch (RuntimeException e) {
        Log.log("de.zentevex.plantfx", System.Logger.Level.ERROR, "a fault listener failed", e);
      }
    }
  }

  private RunInfo snapshot() {
    return new RunInfo(state, environment, startedAt, error, reason, changed);
  }

  /**
   * Must be called while holding the session monitor: taking the snapshot and queuing it under the
   * same lock makes the queue order match the order of the changes. The caller then calls deliver
   * after it leaves the lock.
   */
  private RunInfo changed() {
    // The snapshot keeps order; delivery happens outside this lock.
    RunInfo info = snapshot();
    pending.add(info);
    return info;
  }

  /** Hand the pending changes to the listeners, in the order they happened. */
  private void deliver() {
    // One drainer at a time; a thread blocked here may find that another thread has already
    // delivered the change it queued.
    synchronized (deliver) {
      RunInfo i;
      while ((i = pending.poll()) != null) {
        for (Consumer<RunInfo> l : listeners) {
          try {
            // A failing listener is logged and skipped, so the remaining listeners and the
            // remaining queued states are still delivered.
            l.accept(i);
          } catch (RuntimeException e) {
            Log.log("de.zentevex.plantfx", System.Logger.Level.ERROR, "a session listener failed", e);
          }
        }
      }
    }
  }

  /**
   * Start the environment of {@code name}. Waiting for the MQTT connection
   * happens off the calling thread; the state moves to
   * {@link RunState#STARTING} right away. A state that cannot start anything is
   * refused with {@link IllegalStateException}.
   */
  public RunInfo start(String name, String password) {
    synchronized (this) {
      // A cheap early refusal before the file read and the load; the check is repeated below
      // because the state can change in between.
      requireStartable();
    }
    // Read and check outside the lock.
    String text = ws.read(name);
    // Problems throw InvalidEnvironment; that also happens before the state is touched.
    Environment env = load(name, text, password);
    try {
      // Write the model the simulation is about to publish.
      if (env.output() != null && env.output().unsModel() != null) {
        // A shared model file is only a warning; the file is still written below.
        List<String> sharing = ws.sharingModel(name, env.output().unsModel());
        if (!sharing.isEmpty()) {
          Log.log("de.zentevex.plantfx", System.Logger.Level.WARNING, name + ": output.unsModel "
              + env.output().unsModel().getFileName()
              + " is also the model file of " + String.join(", ", sharing)
              + "; each start overwrites it, so give this environment its own (Output › UNS model file)",
              null);
        }
        // Written before STARTING is set, so a write failure surfaces as UncheckedIOException with
        // the state unchanged.
        UnsModelWriter.writeFile(env, env.output().unsModel());
      }
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
    // Compared by identity with run in every later step; a stop sets run to null, and a newer
    // start replaces it.
    Object token = new Object();
    // The factory is taken under the same lock as the rest of the start.
    Function<Environment, Simulation> make;
    synchronized (this) {
      // Another start may have claimed the session while this one was loading.
      requireStartable();
      lastName = name;
      lastPassword = password;
      environment = name;
      startedText = text;
      startedAt = Instant.now();
      error = null;
      reason = null;
      changed = false;
      simulation = null;
      running = null;
      tree = null;
      run = token;
      state = RunState.STARTING;
      // Captured under the lock, so a concurrent factory(...) call cannot change the factory this
      // start uses.
      make = factory;
      changed();
    }
    deliver();

    Simulation sim;
    try {
      // Runs outside the lock and may take a while. A stop arriving now sees STARTING with no
      // simulation, sets STOPPING, nulls run and waits on the monitor.
      sim = make.apply(env);
    } catch (RuntimeException e) {
      Log.log("de.zentevex.plantfx", System.Logger.Level.ERROR, "starting " + name + " failed", e);
      RunInfo info;
      synchronized (this) {
        // Still the owner: the run is recorded as FAILED. For an exception without a message, its
        // toString() becomes the error.
        if (run == token) {
          state = RunState.FAILED;
          error = e.getMessage() == null ? e.toString() : e.getMessage();
          starter = null;
          run = null;
        } else {
          // A stop overtook the start: leave the stopping state behind.
          clear();
          notifyAll();
        }
        info = changed();
      }
      deliver();
      return info;
    }
    // Built outside the lock, before ownership is checked; if the start was stopped it is simply
    // discarded.
    PlantTree made = new PlantTree(env, sim.plant());
    boolean stopped;
    RunInfo info;
    synchronized (this) {
      // run != token means a stop (or a newer start) took over while the simulation was being
      // built.
      stopped = run != token;
      if (!stopped) {
        simulation = sim;
        running = env;
        tree = made;
        // Wait for the broker on a thread of its own.
        final Duration limit = connectTimeout;
        final String url = env.broker() == null ? null : env.broker().url();
        // The token goes with the thread, so awaitBroker can tell whether it still owns the run
        // when the wait ends.
        starter = new Thread(() -> awaitBroker(token, sim, url, limit), "plantfx-start");
        // A daemon thread does not keep the JVM alive while it waits up to connectTimeout.
        starter.setDaemon(true);
        starter.start();
        // The state is still STARTING, so nothing is queued; the caller only receives the current
        // snapshot.
        info = snapshot();
      } else {
        info = null;
      }
    }
    if (stopped) {
      // The start was stopped while the simulation was being built: close it
      // here, the stop had nothing to close.
      Shutdowns.closeWithin(sim, STOP_LIMIT);
      synchronized (this) {
        clear();
        info = changed();
        notifyAll();
      }
      deliver();
    }
    // Either the STARTING snapshot, or IDLE when a stop overtook the start.
    return info;
  }

  /**
   * A state that cannot start anything has to be stopped first. Failed is not
   * among them: it has stopped already.
   */
  private void requireStartable() {
    // STARTING, RUNNING and STOPPING are refused; for example, RUNNING gives "a simulation is
    // running already".
    if (state != RunState.IDLE && state != RunState.FAILED) {
      throw new IllegalStateException("a simulation is " + state.name().toLowerCase() + " already");
    }
  }

  /** Read and check the YAML text the way a start needs it to be. */
  private Environment load(String name, String yaml, String password) {
    // Loaded against the real process environment first.
    Map<String, String> vars = System.getenv();
    EnvironmentLoader.Loaded loaded
        = EnvironmentLoader.loadString(yaml, ws.dir().toAbsolutePath(), vars);
    // The retry happens only when a password was given; without one, an unset password variable is
    // reported as InvalidEnvironment below.
    if (password != null && !loaded.problems().isEmpty()
        && onlyUnsetPassword(loaded.problems())) {
      // Only the password variable is missing: load again with it set empty;
      // the given password is put in afterwards.
      Map<String, String> filled = new HashMap<>(vars);
      for (Problem p : loaded.problems()) {
        // group(1) is the variable name; for "environment variable X is not set", X is put into
        // the copied map as empty.
        Matcher m = UNSET.matcher(p.message());
        if (m.matches()) {
          filled.put(m.group(1), "");
        }
      }
      loaded = EnvironmentLoader.loadString(yaml, ws.dir().toAbsolutePath(), filled);
    }
    if (!loaded.problems().isEmpty()) {
      // Any other problem, or a retry that still has problems, rejects the start before any state
      // changes.
      throw new InvalidEnvironment(loaded.problems());
    }
    for (Problem w : loaded.warnings()) {
      Log.log("de.zentevex.plantfx", System.Logger.Level.WARNING, name + ": " + w, null);
    }
    // With no password given, withPassword receives null.
    return loaded.environment().withPassword(password);
  }

  /**
   * group(1) captures the variable name; the whole message must match, not just part of it.
   */
  private static final java.util.regex.Pattern UNSET
      = java.util.regex.Pattern.compile("environment variable ([A-Za-z_][A-Za-z0-9_]*) is not set");

  /**
   * allMatch is true for an empty list, which is why load checks for a non-empty problem list
   * first.
   */
  private static boolean onlyUnsetPassword(List<Problem> problems) {
    // True when every problem is the unset variable of broker.password.
    return problems.stream().allMatch(p
        -> p.path().equals("broker.password") && UNSET.matcher(p.message()).matches());
  }

  /** Off the calling thread: wait for the connection and say how it went. */
  private void awaitBroker(Object token, Simulation sim, String url, Duration limit) {
    boolean connected;
    try {
      // Blocks for up to limit; an interrupt from stop ends it early.
      connected = sim.awaitConnected(limit);
    } catch (InterruptedException e) {
      // Interrupted: a stop already owns the state.
      return;
    }
    if (connected) {
      synchronized (this) {
        // Connected, but a stop or a newer start owns the state now, so this result is dropped.
        if (run != token || state != RunState.STARTING) {
          return;
        }
        state = RunState.RUNNING;
        changed();
      }
      deliver();
      return;
    }
    // Checked before the close: a run that no longer owns the state must not
    // shut down the simulation.
    synchronized (this) {
      if (run != token || state != RunState.STARTING) {
        return;
      }
    }
    // Taken before the close.
    ConnectFailure failure = sim.connectFailure();
    // The close runs outside the lock; ownership is checked again afterwards, because a stop may
    // have taken over during the close.
    Shutdowns.closeWithin(sim, STOP_LIMIT);
    synchronized (this) {
      if (run != token || state != RunState.STARTING) {
        return;
      }
      state = RunState.FAILED;
      // Uses the broker URL and the waiting limit captured at start; see failureText.
      error = failureText(url, limit, failure);
      // reason "auth" lets displays tell a rejected login from an unreachable broker.
      reason = failure != null && failure.auth() ? "auth" : null;
      simulation = null;
      running = null;
      tree = null;
      starter = null;
      changed();
    }
    deliver();
  }

  /**
   * What the status bar shows for a broker that was not reached: an
   * authentication failure names the broker it came from, any other failure
   * carries the underlying cause with a TLS hint where it applies.
   */
  static String failureText(String url, Duration limit, ConnectFailure failure) {
    if (failure != null && failure.auth()) {
      return failure.message().replace("the broker ", "the broker " + url + " ");
    }
    // With a 30 s limit this reads "no connection to the broker <url> within 30 s"; toSeconds
    // drops any fraction of a second.
    String text = "no connection to the broker " + url + " within " + limit.toSeconds() + " s";
    if (failure == null) {
      return text;
    }
    return text + ": " + ConnectFailure.withTlsHint(failure.message(),
        url.startsWith("mqtts://"));
  }

  /**
   * Stop the running simulation; a no-op without one. State changes happen
   * under the session lock and are delivered outside of it, so a listener never
   * has to take that lock.
   */
  public RunInfo stop() {
    RunInfo info;
    Simulation sim;
    Thread thread;
    synchronized (this) {
      // A second stop waits instead of closing again; wait releases the monitor, so the first stop
      // can take it to clear the state.
      if (state == RunState.STOPPING) {
        // A shutdown is already in progress: answer when it has ended, do not
        // start a second one.
        long end = System.nanoTime() + STOP_LIMIT.toNanos();
        try {
          while (state == RunState.STOPPING && System.nanoTime() < end) {
            // The remaining time is converted to milliseconds, with at least 1, so that wait(0),
            // which would wait without a limit, never happens.
            wait(Math.max(1, (end - System.nanoTime()) / 1_000_000));
          }
        } catch (InterruptedException e) {
          // Keeps the interrupt flag set; the snapshot returned may still say STOPPING.
          Thread.currentThread().interrupt();
        }
        return snapshot();
      }
      if (state == RunState.IDLE) {
        return snapshot();
      }
      // A FAILED run holds no simulation: awaitBroker dropped it, and a factory failure never had
      // one. So the run is cleared without a close.
      if (state == RunState.FAILED) {
        // Nothing runs; the status is left behind.
        clear();
        info = changed();
        sim = null;
        thread = null;
      } else {
        state = RunState.STOPPING;
        sim = simulation;
        thread = starter;
        // The starting thread sees it no longer owns the run and drops the
        // result instead of keeping it.
        run = null;
        info = changed();
      }
    }
    deliver();
    // The simulation is still being built: the starting thread closes it, so
    // wait for that.
    if (sim == null && info.state() == RunState.STOPPING) {
      synchronized (this) {
        // Twice the limit, because the start may first finish building and then close the
        // simulation within STOP_LIMIT itself.
        long end = System.nanoTime() + STOP_LIMIT.toNanos() * 2;
        try {
          while (state == RunState.STOPPING && System.nanoTime() < end) {
            wait(Math.max(1, (end - System.nanoTime()) / 1_000_000));
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        info = snapshot();
      }
      return info;
    }
    // Reached only on the FAILED path, which has already been cleared.
    if (sim == null) {
      return info;
    }
    // A start waiting for the broker answers now.
    if (thread != null) {
      // The interrupt makes awaitConnected throw, and awaitBroker then returns without touching
      // the state.
      thread.interrupt();
    }
    // The close runs outside the lock, so readers and listeners are not blocked for up to
    // STOP_LIMIT.
    Shutdowns.closeWithin(sim, STOP_LIMIT);
    synchronized (this) {
      // The state is cleared even if the close timed out; a start is refused during STOPPING, so
      // no newer run can be overwritten here.
      clear();
      info = changed();
      notifyAll();
    }
    deliver();
    return info;
  }

  /** Back to the untouched state. */
  private void clear() {
    // Leaves lastName, lastPassword, startedText and writingText as they are.
    state = RunState.IDLE;
    environment = null;
    startedAt = null;
    error = null;
    reason = null;
    changed = false;
    simulation = null;
    running = null;
    tree = null;
    starter = null;
    run = null;
  }

  /**
   * Stop, then start the same environment with the same password.
   *
   * @throws IllegalStateException if nothing was started yet
   */
  public RunInfo restart() {
    String name;
    String password;
    synchronized (this) {
      if (lastName == null) {
        throw new IllegalStateException("nothing has been started yet");
      }
      name = lastName;
      password = lastPassword;
    }
    // If the stop gives up while still STOPPING, the start below throws IllegalStateException.
    stop();
    return start(name, password);
  }

  /**
   * Notes that {@code name} is being rewritten from {@code before} to
   * {@code after}. True when {@code name} runs and {@code before} is the text
   * it was started from.
   */
  public synchronized boolean loadWriting(String name, String before, String after) {
    // When idle, environment is null and the comparison is false; name must not be null.
    if (name.equals(environment) && before.equals(startedText)) {
      // Remembered so that markChanged does not count the file's new text, written by this save,
      // as a change.
      writingText = after;
      return true;
    }
    return false;
  }

  /** The write started by {@link #loadWriting} succeeded or not. */
  public synchronized void loadWritten(String name, boolean ok) {
    // A failed write keeps the old started text; writingText is reset in both cases.
    if (writingText != null && name.equals(environment) && ok) {
      startedText = writingText;
    }
    writingText = null;
  }

  /** A save of the started environment on disk turns its running state changed. */
  public void markChanged(String name) {
    // The file is read off the lock. Text equal to the started one or to the
    // one being written does not count as a change.
    String now;
    try {
      // A read failure leaves now null, and the save then counts as a change.
      now = ws.read(name);
    } catch (RuntimeException e) {
      now = null;
    }
    synchronized (this) {
      // Only a STARTING or RUNNING run of the same name, not yet marked, is flagged, so at most
      // one event is sent per run.
      if ((state != RunState.STARTING && state != RunState.RUNNING)
          || !name.equals(environment) || changed
          || (now != null && (now.equals(startedText) || now.equals(writingText)))) {
        return;
      }
      changed = true;
      changed();
    }
    deliver();
  }
}
