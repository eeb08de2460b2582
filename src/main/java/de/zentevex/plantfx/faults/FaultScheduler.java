/*
 * Fires the environment's faults on the simulated clock. Each spec first fires at start + after
 * (at start without one) and again at each every; a spec with neither is injected once as
 * permanent, every other firing is a one-shot. start runs poll on a daemon timer every 100 ms; poll
 * fires every occurrence that has come due since the last pass, in spec order, so a fast clock
 * catches up instead of skipping. Each firing goes to the injector and then, as a FaultEvent, to
 * the listener. A disabled spec keeps its timing but does not fire. fireNow injects one one-shot at
 * once, for the UI; its kind must be in the catalog and its position must name a node.
 */
package de.zentevex.plantfx.faults;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.Format;
import de.zentevex.plantfx.env.Nodes;
import de.zentevex.plantfx.namespace.NamespaceTargets;
import de.zentevex.plantfx.plant.NodePaths;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Schedules the {@code faults:} of an environment and hands each firing to the fault layer of
 * its format through an {@link Injector}.
 */
public final class FaultScheduler implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(FaultScheduler.class.getName());

    /** How often, in real time, the timer looks for due faults. */
    static final long POLL_MILLIS = 100;

    /** Injects one fault into the layer of its format. */
    @FunctionalInterface
    public interface Injector {
        void inject(Environment.FaultSpec spec, boolean permanent);
    }

    /**
     * One fault that fired.
     *
     * @param id        the scheduled spec's id, {@code null} for one fired by hand
     * @param at        the position it aims at
     * @param kind      its catalog kind
     * @param format    the format whose layer injected it
     * @param simTime   the simulated instant it fired at
     * @param permanent whether it stays for the rest of the run
     * @param manual    fired by hand through {@link #fireNow}
     */
    public record FaultEvent(String id, String at, String kind, Format format, Instant simTime,
                             boolean permanent, boolean manual) {
    }

    /** One scheduled spec, its id, its next due time (epoch millis of simulated time) and its switch. */
    private static final class Entry {
        final String id;
        final Environment.FaultSpec spec;
        final boolean permanent;
        long next;
        volatile boolean enabled = true;

        Entry(String id, Environment.FaultSpec spec, long next) {
            this.id = id;
            this.spec = spec;
            this.permanent = spec.after() == null && spec.every() == null;
            this.next = next;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Map<String, Entry> byId = new HashMap<>();
    private final Supplier<Instant> simNow;
    private final Injector injector;
    private final List<Environment.Site> sites;
    private final Nodes nodes;
    /** Guards the due times and keeps firings, scheduled or by hand, in one order. */
    private final Object lock = new Object();
    private volatile Consumer<FaultEvent> listener;
    private ScheduledExecutorService timer;
    private boolean closed;

    /**
     * @param specs    the environment's faults, each kind in the catalog
     * @param start    the simulated instant the run starts at; {@code after} counts from here
     * @param simNow   the simulated clock
     * @param injector hands a firing to the layer of its format
     * @param sites    the environment's sites, against which {@link #fireNow} checks a position
     * @param nodes    the environment's node edits: a removed node cannot be fired at
     */
    public FaultScheduler(List<Environment.FaultSpec> specs, Instant start, Supplier<Instant> simNow,
                          Injector injector, List<Environment.Site> sites, Nodes nodes) {
        this.simNow = simNow;
        this.injector = injector;
        this.sites = sites;
        this.nodes = nodes;
        Map<String, Integer> seen = new HashMap<>();
        for (Environment.FaultSpec spec : specs) {
            if (spec.every() != null && (spec.every().isZero() || spec.every().isNegative())) {
                throw new IllegalArgumentException("fault " + spec.kind() + " at " + spec.at()
                        + ": every must be positive");
            }
            // Ids are "at|kind", with "#k" from the second spec of the same key on: the UI's form.
            String base = spec.at() + "|" + spec.kind();
            int k = seen.merge(base, 1, Integer::sum);
            String id = k == 1 ? base : base + "#" + k;
            Duration after = spec.after() == null ? Duration.ZERO : spec.after();
            Entry e = new Entry(id, spec, start.plus(after).toEpochMilli());
            entries.add(e);
            byId.put(id, e);
        }
    }

    /** Sets the listener every firing is reported to. */
    public void onFired(Consumer<FaultEvent> listener) {
        this.listener = listener;
    }

    /** Starts the timer; a scheduler without specs needs none. A second start does nothing. */
    public void start() {
        synchronized (lock) {
            if (closed || timer != null || entries.isEmpty()) {
                return;
            }
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "plantfx-faults");
                t.setDaemon(true);
                return t;
            });
            // The first pass runs at once, so faults due at the start fire without a delay.
            timer.scheduleWithFixedDelay(() -> {
                // Catching everything keeps the periodic task alive: an escaping exception would
                // suppress every later run.
                try {
                    poll();
                } catch (Throwable e) {
                    LOG.log(System.Logger.Level.ERROR, "fault scheduling failed", e);
                }
            }, 0, POLL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /** Fires every occurrence that is due at the current simulated time; the timer calls this. */
    void poll() {
        synchronized (lock) {
            Instant now = simNow.get();
            long t = now.toEpochMilli();
            for (Entry e : entries) {
                while (e.next <= t) {
                    long due = e.next;
                    // A spec without every is done after its one firing.
                    e.next = e.spec.every() == null ? Long.MAX_VALUE : due + e.spec.every().toMillis();
                    if (e.enabled) {
                        fire(e.id, e.spec, e.permanent, Instant.ofEpochMilli(due), false);
                    }
                }
            }
        }
    }

    /**
     * Injects one fault: a failure is logged and leaves the other specs and later firings alone,
     * unless it was fired by hand, where the caller gets the exception.
     */
    private void fire(String id, Environment.FaultSpec spec, boolean permanent, Instant due, boolean manual) {
        try {
            injector.inject(spec, permanent);
        } catch (RuntimeException ex) {
            if (manual) {
                throw ex;
            }
            LOG.log(System.Logger.Level.ERROR, "fault " + spec.kind() + " at " + spec.at() + " failed", ex);
            return;
        }
        Consumer<FaultEvent> l = listener;
        if (l != null) {
            try {
                l.accept(new FaultEvent(id, spec.at(), spec.kind(), FaultCatalog.get(spec.kind()).format(), due,
                        permanent, manual));
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.ERROR, "a fault listener failed", ex);
            }
        }
    }

    /**
     * Fires a one-shot fault now, outside the schedule.
     *
     * @throws IllegalArgumentException for a kind the catalog lacks or a position that names no
     *                                  node of the environment
     */
    public void fireNow(String at, String kind) {
        if (FaultCatalog.get(kind) == null) {
            throw new IllegalArgumentException("unknown fault kind '" + kind + "'");
        }
        if (!names(at)) {
            throw new IllegalArgumentException("no node at '" + at + "'");
        }
        synchronized (lock) {
            fire(null, new Environment.FaultSpec(at, kind, null, null), false, simNow.get(), true);
        }
    }

    /**
     * Whether a position names a line or machine that is generated, or a topic, node or device
     * of a recorded namespace.
     */
    private boolean names(String at) {
        if (at == null || at.isEmpty()) {
            return false;
        }
        for (Environment.Site site : sites) {
            if (site.isNamespace() && NamespaceTargets.resolve(site, at) != null) {
                return true;
            }
        }
        NodePaths.Level level = NodePaths.levelOf(at, sites);
        return (level == NodePaths.Level.LINE || level == NodePaths.Level.MACHINE)
                && (nodes == null || nodes.removedAt(at) == null);
    }

    /** The ids of the scheduled specs, in the environment's order. */
    public List<String> ids() {
        return entries.stream().map(e -> e.id).toList();
    }

    /** Whether the scheduled spec fires. */
    public boolean enabled(String id) {
        return entry(id).enabled;
    }

    /** Switches a scheduled spec on or off; its timing runs on either way. */
    public void setEnabled(String id, boolean on) {
        entry(id).enabled = on;
    }

    private Entry entry(String id) {
        Entry e = byId.get(id);
        if (e == null) {
            throw new IllegalArgumentException("no scheduled fault '" + id + "'");
        }
        return e;
    }

    /** Stops the timer; a fault being injected is finished first, within 2 s. */
    @Override
    public void close() {
        ScheduledExecutorService t;
        synchronized (lock) {
            closed = true;
            t = timer;
        }
        if (t == null) {
            return;
        }
        t.shutdown();
        try {
            t.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
