/*
 * Publishes due tags as Sparkplug B data through one EdgeNode per node spec that SparkplugMapping
 * derives from the environment and plant, and tracks how those nodes are doing. Routing, batching
 * and hand-off happen on the caller's thread in due and flush: tags are collected into flat arrays
 * of up to 64 and published by a pool of daemon threads. Each node reports session changes to its
 * own Fleet listener, and all of those share the sink's lock and counters. Those shared counters
 * drive the connect, reconnect and failure logs, the result of awaitConnected and the per-host
 * "waiting" logs on a single timer thread. Call start after construction, and close to stop
 * everything.
 */
package de.zentevex.plantfx.sparkplug;

import de.zentevex.plantfx.behaviour.SimClock;
import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.mqtt.ConnectFailure;
import de.zentevex.plantfx.mqtt.WillConnection;
import de.zentevex.plantfx.plant.Line;
import de.zentevex.plantfx.plant.Machine;
import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.run.Router;
import de.zentevex.plantfx.run.Sink;
import de.zentevex.plantfx.run.TagTap;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

/**
 * Publishes acquisitions onto Sparkplug B over MQTT through the
 * {@link EdgeNode}s laid out by {@link SparkplugMapping}.
 */
public final class SparkplugSink implements Sink, Router.Bridge, AutoCloseable {

    private static final System.Logger LOG = System.getLogger(SparkplugSink.class.getName());

    /** Capacity of the bounded publish queue shared by all edge nodes. */
    static final int QUEUE = 65_536;
    /** Maximum batch size. */
    static final int BATCH = 64;

    /**
     * How often edge nodes waiting for a silent primary host are logged
     * (default 1 minute).
     */
    static volatile Duration hostWaitLogInterval = Duration.ofMinutes(1);

    private final List<EdgeNode> nodes = new ArrayList<>();
    private final Map<Line, EdgeNode> byLine = new IdentityHashMap<>();
    private final Map<Machine, EdgeNode> byMachine = new IdentityHashMap<>();
    /** Each machine's position in its node's device list. */
    private final Map<Machine, Integer> deviceOf = new IdentityHashMap<>();

    private final ThreadPoolExecutor executor;
    /** The batch is flushed into the executor as parallel flat arrays. */
    private EdgeNode[] batchNodes = new EdgeNode[BATCH];
    private Tag[] batchTags = new Tag[BATCH];
    private Instant[] batchSims = new Instant[BATCH];
    private int batchSize;
    /**
     * Counts the tags handed to the executor whose batch has not started running yet; flush checks
     * it against QUEUE to bound the backlog in tags, not in batches.
     */
    private final AtomicInteger queued = new AtomicInteger();
    /** {@code node|tag} pairs already reported to the log. */
    private final Set<String> failuresLogged = ConcurrentHashMap.newKeySet();
    /**
     * Tags with no matching edge node are counted here and added to dropped(); unroutedLogged
     * makes sure only the first one is logged.
     */
    private final LongAdder unrouted = new LongAdder();
    private final AtomicBoolean unroutedLogged = new AtomicBoolean();

    /** Single thread running the "waiting for a host" logs; shared with the edge nodes. */
    private final ScheduledExecutorService timer;
    /** A waiting host is logged again every {@code waitLogInterval}. */
    private final Duration waitLogInterval;
    /** Pending wait log per primary host, started by the first waiting node. */
    private final Map<String, ScheduledFuture<?>> waitLogs = new HashMap<>();
    /** Hosts whose going offline was already reported within one waiting episode. */
    private final Set<String> offline = new HashSet<>();
    private final String target;
    private final Object lock = new Object();
    /** Nodes with a live session. The first time all nodes are up is reported. */
    private int up;
    /** All nodes have been up at least once. */
    private boolean everUp;
    /** A connection loss was reported; the next time all nodes are up is reported as a reconnect. */
    private boolean lost;
    /** Startup failure already reported. */
    private boolean unreachableLogged;
    /** Connect failure before all nodes were up; an authentication failure takes precedence. */
    private ConnectFailure failure;
    private boolean closed;

    public SparkplugSink(Environment env, Plant plant, SimClock clock, MetricSampler sampler) {
        // The static interval is read once here, so changing hostWaitLogInterval later only
        // affects sinks built afterwards.
        this.waitLogInterval = hostWaitLogInterval;
        this.target = WillConnection.target(env.broker().url());

        // The pool always has at least two threads, even on a single-processor machine.
        int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
        AtomicInteger n = new AtomicInteger();
        this.executor = new ThreadPoolExecutor(threads, threads,
                0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(QUEUE),
                r -> {
                    Thread t = new Thread(r, "plantfx-sparkplug-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.AbortPolicy());
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "plantfx-sparkplug-hosts");
            t.setDaemon(true);
            return t;
        });

        for (SparkplugMapping.NodeSpec spec : SparkplugMapping.of(env, plant)) {
            // Each node gets its own Fleet instance because Fleet keeps a per-node nodeUp flag
            // while sharing the sink-wide counters.
            var node = new EdgeNode(spec, env.broker(), clock, sampler, executor,
                    timer, new Fleet());
            nodes.add(node);
            // Line-level tags are routed through byLine; every node tag's line is mapped to this
            // node.
            for (Tag t : spec.nodeTags()) byLine.put(t.line(), node);
            for (int i = 0; i < spec.devices().size(); i++) {
                Machine m = spec.devices().get(i).machine();
                // The device's index in the spec's list is what open later passes to bridgeOpen.
                deviceOf.put(m, i);
                byMachine.put(m, node);
            }
        }
    }

    /** Starts the sessions of all edge nodes. */
    public void start() {
        for (EdgeNode node : nodes) node.start();
    }

    /** Attaches {@code tap} to all edge nodes. */
    public void tap(TagTap tap) {
        for (EdgeNode node : nodes) node.tap(tap);
    }

    /** All edge nodes. */
    public List<EdgeNode> nodes() { return List.copyOf(nodes); }

    @Override
    public void due(Tag tag, Instant sim) {
        // A tag without a machine is routed by its line, and any other tag by its machine.
        EdgeNode node = tag.machine() == null ? byLine.get(tag.line()) : byMachine.get(tag.machine());
        if (node == null) {
            unrouted.increment();
            if (unroutedLogged.compareAndSet(false, true)) {
                LOG.log(System.Logger.Level.ERROR, "no edge node for " + tag.path()
                        + ": its line is not one of the plant's; dropping such tags");
            }
            return;
        }
        // Only tags the node admits are batched; the 64th admitted tag triggers a flush straight
        // away.
        if (node.admit(tag, sim)) {
            batchNodes[batchSize] = node;
            batchTags[batchSize] = tag;
            batchSims[batchSize] = sim;
            if (++batchSize == BATCH) flush();
        }
    }

    @Override
    public boolean open(Tag tag) {
        EdgeNode node = tag.machine() == null ? byLine.get(tag.line()) : byMachine.get(tag.machine());
        if (node == null) return false;
        // Line-level tags pass -1 rather than a device index.
        if (tag.machine() == null) return node.bridgeOpen(-1);
        Integer device = deviceOf.get(tag.machine());
        // A machine that has a node but no recorded device index is reported as not open.
        return device != null && node.bridgeOpen(device);
    }

    @Override
    public void flush() {
        int n = batchSize;
        if (n == 0) return;
        // The filled arrays are handed to the task and fresh ones are installed, so later due
        // calls never write into arrays a pool thread is still reading.
        EdgeNode[] ns = batchNodes;
        Tag[] tags = batchTags;
        Instant[] sims = batchSims;
        batchNodes = new EdgeNode[BATCH];
        batchTags = new Tag[BATCH];
        batchSims = new Instant[BATCH];
        batchSize = 0;

        // The tags are reserved first and the reservation is undone if it overshoots. For example,
        // with 65,500 tags queued a batch of 64 would make 65,564, which exceeds 65,536, so the
        // counter goes back to 65,500 and every node is told its tag was rejected.
        if (queued.addAndGet(n) > QUEUE) {
            queued.addAndGet(-n);
            for (int i = 0; i < n; i++) ns[i].rejected(tags[i]);
            return;
        }
        try {
            executor.execute(() -> {
                // The count is released as soon as the batch starts running, not when it finishes
                // publishing.
                queued.addAndGet(-n);
                for (int i = 0; i < n; i++) {
                    try {
                        ns[i].publishData(tags[i], sims[i]);
                    } catch (RuntimeException e) {
                        // Failures are logged once per node and tag path, using the node's string
                        // form, so a tag that keeps failing does not flood the log; the loop still
                        // goes on to the remaining tags.
                        if (failuresLogged.add(ns[i] + "|" + tags[i].path())) {
                            LOG.log(System.Logger.Level.ERROR, "edge node " + ns[i]
                                    + ": publishing " + tags[i].path()
                                    + " failed; further failures of this tag are not logged", e);
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // Covers a full executor queue or a shut-down pool, releasing the reservation just as
            // the overflow path does.
            queued.addAndGet(-n);
            for (int i = 0; i < n; i++) ns[i].rejected(tags[i]);
        }
    }

    /**
     * Waits until all edge nodes are connected; gives up when {@code timeout}
     * elapses or the broker rejected the credentials.
     */
    public boolean awaitConnected(Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        // Polls every 20 ms. Non-authentication failures do not end the wait, because nodes keep
        // retrying until the deadline.
        while (!nodes.stream().allMatch(EdgeNode::isConnected)) {
            ConnectFailure f = failure();
            if (System.nanoTime() >= deadline || (f != null && f.auth())) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * The connect failure, or {@code null} once all nodes have been up.
     */
    public ConnectFailure failure() {
        synchronized (lock) {
            // After the first time all nodes were up, earlier connect failures are no longer
            // reported.
            return everUp ? null : failure;
        }
    }

    public long published() { return nodes.stream().mapToLong(EdgeNode::published).sum(); }

    public long dropped() {
        // Tags that could not be routed count as dropped alongside each node's own drops.
        return unrouted.sum() + nodes.stream().mapToLong(EdgeNode::dropped).sum();
    }

    public long skipped() { return nodes.stream().mapToLong(EdgeNode::skipped).sum(); }

    @Override
    public void close() {
        synchronized (lock) {
            // Setting closed under the lock makes close idempotent and stops the Fleet callbacks
            // and waitLog from logging or scheduling anything further.
            if (closed) return;
            closed = true;
        }
        List<CompletableFuture<Void>> stops = new ArrayList<>();
        for (EdgeNode node : nodes) stops.add(node.stopAsync());
        try {
            // Nodes stop in parallel and get six seconds together; a timeout or stop failure is
            // only logged at debug level before the pools are shut down anyway.
            CompletableFuture.allOf(stops.toArray(CompletableFuture[]::new)).get(6, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.log(System.Logger.Level.DEBUG, "edge nodes did not stop cleanly", e);
        }
        // shutdownNow cancels pending wait logs and discards queued publish batches, whose tags
        // are not marked rejected.
        timer.shutdownNow();
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Logs all waiting nodes of one host as one line and schedules the
     * next run; stops once none of them waits any more.
     */
    private void waitLog(String host) {
        synchronized (lock) {
            if (closed) return;
            // Runs on the timer thread, and evaluates every node sharing this primary host, not
            // only the one that triggered the log.
            var of = nodes.stream().filter(n -> host.equals(n.primaryHost())).toList();
            long waiting = of.stream().filter(EdgeNode::isWaitingForHost).count();
            // Once no node waits, the host's entry and offline flag are cleared, which ends the
            // episode so that the next waiting or hostOffline call is reported again.
            if (waiting == 0) {
                waitLogs.remove(host);
                offline.remove(host);
                return;
            }
            LOG.log(System.Logger.Level.INFO, "Sparkplug: " + waiting + " of " + of.size()
                    + " edge nodes waiting for primary host " + host
                    + " (STATE online on spBv1.0/STATE/" + host + ")");
            // Each run schedules the next one and replaces the stored future, so exactly one chain
            // runs per host.
            waitLogs.put(host, timer.schedule(() -> waitLog(host),
                    waitLogInterval.toNanos(), TimeUnit.NANOSECONDS));
        }
    }

    /**
     * Tracks one edge node's state and reports the state of all nodes
     * together, under the sink's monitor.
     */
    private final class Fleet implements EdgeNode.Listener {

        /** Whether this node is counted as up. */
        private boolean nodeUp;

        @Override
        public void up(EdgeNode node) {
            synchronized (lock) {
                // nodeUp keeps repeated up calls from the same node from counting it twice.
                if (closed || nodeUp) return;
                nodeUp = true;
                up++;
                // The message is chosen when the last node comes up. After a reported loss it logs
                // a reconnect, and on the very first time it logs the connect. A full recovery
                // after only host-offline or dropped downs logs nothing.
                if (up == nodes.size()) {
                    if (lost) {
                        lost = false;
                        LOG.log(System.Logger.Level.INFO, "Sparkplug edge nodes reconnected to " + target);
                    } else if (!everUp) {
                        LOG.log(System.Logger.Level.INFO,
                                "Sparkplug: " + up + " edge nodes connected to " + target);
                    }
                    everUp = true;
                    // Resetting this lets a later startup-style failure be reported again.
                    unreachableLogged = false;
                }
            }
        }

        @Override
        public void waiting(EdgeNode node) {
            synchronized (lock) {
                if (closed || waitLogs.containsKey(node.primaryHost())) return;
                // A null placeholder marks the host as having a chain, so other nodes of the same
                // host waiting at the same moment do not start a second one before waitLog stores
                // the real future.
                waitLogs.put(node.primaryHost(), null);
            }
            try {
                // The first run is submitted outside the lock. It is rejected only once the timer
                // has shut down, which happens during close.
                timer.execute(() -> waitLog(node.primaryHost()));
            } catch (RejectedExecutionException ignored) {
            }
        }

        @Override
        public void hostOffline(EdgeNode node) {
            synchronized (lock) {
                // offline.add returns false for a host already reported in this episode, so the
                // message appears once per host until waitLog clears it.
                if (closed || !offline.add(node.primaryHost())) return;
                LOG.log(System.Logger.Level.INFO, "Sparkplug: primary host " + node.primaryHost()
                        + " went offline; its edge nodes end their sessions (NDEATH) and wait for it");
            }
        }

        @Override
        public void down(EdgeNode node, Throwable cause, boolean wasUp) {
            synchronized (lock) {
                if (closed) return;
                // Host offline or dropped session: only adjust the count, no failure report.
                if (cause instanceof EdgeNode.HostOffline || cause instanceof EdgeNode.Dropped) {
                    // These causes are expected session ends: they only lower the up count, never
                    // record a failure, and never log.
                    if (nodeUp) {
                        nodeUp = false;
                        up--;
                    }
                    return;
                }
                if (!everUp) {
                    ConnectFailure f = ConnectFailure.of(cause);
                    // An authentication failure replaces an earlier non-authentication one but not
                    // the reverse. For example, a timeout followed by an auth rejection leaves the
                    // auth rejection, which makes awaitConnected give up.
                    if (failure == null || (f.auth() && !failure.auth())) failure = f;
                }
                if (nodeUp) {
                    nodeUp = false;
                    up--;
                    // Only the first node lost in an episode logs a warning; the flag is cleared
                    // when all nodes are up again.
                    if (!lost) {
                        lost = true;
                        LOG.log(System.Logger.Level.WARNING, "Sparkplug edge node " + node + " lost the connection to "
                                + target + ": " + describe(cause) + "; reconnecting");
                    }
                } else if (!everUp && !unreachableLogged) {
                    unreachableLogged = true;
                    LOG.log(System.Logger.Level.WARNING, "Sparkplug edge nodes cannot connect to " + target
                            + ": " + describe(cause) + "; retrying");
                } else {
                    LOG.log(System.Logger.Level.DEBUG, "edge node " + node + " still down: " + describe(cause));
                }
            }
        }
    }

    /**
     * The exception message, or the exception's class name if the message
     * is missing or blank.
     */
    private static String describe(Throwable cause) {
        // A null cause is reported as "closed".
        if (cause == null) return "closed";
        String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }
}
