/*
 * Injects random disturbances into the running factory: it drops edge nodes and takes single
 * devices down for a while, each as a seeded Poisson-like schedule in simulated time. The
 * constructor builds one schedule state per node and per device, seeding each from the environment
 * seed and the target's name. `start` runs `poll` on a daemon timer every 100 ms, and `poll` can
 * also be called by hand. It fires every event due up to the current simulated time, counts
 * successful drops and outages, and logs each one. All schedule state, and the set of
 * already-reported failures, is touched only under `lock`.
 */
package de.zentevex.plantfx.run;

import de.zentevex.plantfx.Log;
import de.zentevex.plantfx.behaviour.SimClock;
import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.plant.PlantGenerator;
import de.zentevex.plantfx.sparkplug.EdgeNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/// Random disturbances against the running factory: edge nodes drop and
/// reconnect, individual devices go away for a while. Rates per simulated
/// day come from each site's `disturbances` settings; the schedules are
/// seeded from the environment seed.
///
/// With `time.speed` above 1 a dropped node stays away for a long slice
/// of *simulated* time, during which it cannot be dropped again, so fewer
/// drops happen than asked for. A log line at startup names the expected
/// loss when it reaches five percent.
public final class Disturbances implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(Disturbances.class.getName());
    /// Timer period of the poll loop.
    static final long POLL_MILLIS = 100;
    /**
     * One simulated day in milliseconds, the base for the per-day rates: a rate of 4 drops a day
     * gives a mean gap of 21,600,000 ms (6 h).
     */
    static final long DAY_MILLIS = Duration.ofDays(1).toMillis();
    /// Wall-clock range of a dropped edge node's reconnect delay. At
    /// `time.speed` above 1 this becomes a long window of *simulated* time.
    static final long[] RECONNECT_MILLIS = {5_000, 60_000};
    /// Range of a single device outage in simulated time.
    static final long[] OUTAGE_MILLIS = {60_000, 600_000};
    /// Reconnect range in use; package-visible so it can be replaced.
    static volatile long[] reconnectMillis = RECONNECT_MILLIS;

    /**
     * Supplies the simulated time that schedules are measured against, and `speed`, which turns a
     * wall-clock reconnect delay into simulated time.
     */
    private final SimClock clock;

    /// A node as the timer sees it: something that can be dropped and some
    /// devices that can be taken away. [#of] adapts a live [EdgeNode].
    public interface Node {
        String site();
        String name();
        List<String> devices();
        /// Drops the node, offers a reconnect after the given delay.
        boolean drop(long reconnectMillis);
        /**
         * The index is a position in the list from `devices()`; `deviceUp` takes the same index.
         */
        void deviceDown(int device);
        void deviceUp(int device);
    }

    /**
     * Adapts a live node, using its `toString()` as the name that seeds its schedules and labels
     * its log lines; `devices()` rebuilds the id list from the spec on every call.
     */
    public static Node of(EdgeNode node, String site) {
        return new Node() {
            @Override public String site() { return site; }
            @Override public String name() { return node.toString(); }
            @Override public List<String> devices() {
                return node.spec().devices().stream().map(d -> d.deviceId()).toList();
            }
            @Override public boolean drop(long reconnectMillis) { return node.drop(reconnectMillis); }
            @Override public void deviceDown(int device) { node.deviceDown(device); }
            @Override public void deviceUp(int device) { node.deviceUp(device); }
        };
    }

    /**
     * Drop schedule of one node: `next` is the simulated epoch millisecond of the next drop, and
     * `meanMillis` is the mean gap between drops.
     */
    private static final class NodeState {
        final Node node;
        final SplittableRandom random;
        final double meanMillis;
        long next;
        NodeState(Node node, SplittableRandom random, double meanMillis) {
            this.node = node; this.random = random; this.meanMillis = meanMillis;
        }
    }

    /**
     * Outage schedule of one device: `gone` says whether the next due event brings the device back
     * (true) or takes it down (false).
     */
    private static final class DeviceState {
        final Node node;
        final int index;
        final SplittableRandom random;
        final double meanMillis;
        boolean gone;
        long next;
        DeviceState(Node node, int index, SplittableRandom random, double meanMillis) {
            this.node = node; this.index = index; this.random = random; this.meanMillis = meanMillis;
        }
    }

    /**
     * Filled only by the constructor, so `active()` and the loops in `poll` see a fixed set.
     */
    private final List<NodeState> nodes = new ArrayList<>();
    private final List<DeviceState> devices = new ArrayList<>();
    /**
     * Counted outside the lock as well, so `drops()` and `outages()` can be read from any thread.
     */
    private final AtomicLong drops = new AtomicLong();
    private final AtomicLong outages = new AtomicLong();
    /// Targets whose action already failed once; later failures of the
    /// same target are not logged again.
    private final Set<String> failed = new HashSet<>();
    /**
     * Guards the schedule states, `failed` and `timer` between the timer thread, manual `poll`
     * calls, `start` and `close`.
     */
    private final Object lock = new Object();
    private ScheduledExecutorService timer;

    /// @param targets the nodes to disturb; sites missing from the
    ///                environment get no disturbances.
    public Disturbances(Environment env, SimClock clock, List<? extends Node> targets) {
        this.clock = clock;
        // Every first event is scheduled relative to the simulated time at construction.
        long start = clock.simNow().toEpochMilli();
        Map<String, Environment.DisturbanceSettings> settings = new HashMap<>();
        for (Environment.Site site : env.sites()) {
            settings.put(site.name(), site.disturbances());
        }
        // Groups the targets per site while keeping the order in which sites first appear; a site
        // with no settings uses `NONE`, which adds no state.
        Map<String, List<Node>> bySite = new LinkedHashMap<>();
        for (Node n : targets) {
            bySite.computeIfAbsent(n.site(), k -> new ArrayList<>()).add(n);
        }
        // The highest drop rate of any site, used only for the expected-loss estimate below.
        double maxDrops = 0;
        for (Map.Entry<String, List<Node>> e : bySite.entrySet()) {
            Environment.DisturbanceSettings s =
                    settings.getOrDefault(e.getKey(), Environment.DisturbanceSettings.NONE);
            if (s.nodeDrops() > 0) {
                maxDrops = Math.max(maxDrops, s.nodeDrops());
            }
            for (Node n : e.getValue()) {
                if (s.nodeDrops() > 0) {
                    // Seeded from the environment seed and the node name, so the same seed and
                    // names give the same drop times on every run.
                    NodeState ns = new NodeState(n,
                            new SplittableRandom(PlantGenerator.seedFor(env.seed(), "drop|" + n.name())),
                            (double) DAY_MILLIS / s.nodeDrops());
                    ns.next = start + gap(ns.random, ns.meanMillis);
                    nodes.add(ns);
                }
                if (s.deviceOutages() > 0) {
                    List<String> ids = n.devices();
                    for (int i = 0; i < ids.size(); i++) {
                        // Each device gets its own random stream, keyed by node name and device
                        // id, so adding devices does not shift the other devices' schedules.
                        DeviceState ds = new DeviceState(n, i,
                                new SplittableRandom(PlantGenerator.seedFor(env.seed(),
                                        "outage|" + n.name() + "/" + ids.get(i))),
                                (double) DAY_MILLIS / s.deviceOutages());
                        ds.next = start + gap(ds.random, ds.meanMillis);
                        devices.add(ds);
                    }
                }
            }
        }
        // Example: a reconnect range of 5 to 60 s averages 32.5 s; at speed 60 that is 1,950,000
        // ms (32.5 min) away. With 4 drops a day (mean gap 21,600,000 ms), the loss is 1,950,000 /
        // 23,550,000 ≈ 8 %, which is at least the 5 % threshold, so the line is logged.
        if (maxDrops > 0) {
            long[] range = reconnectMillis;
            double away = (range[0] + range[1]) / 2.0 * clock.speed();
            double fewer = away / (away + (double) DAY_MILLIS / maxDrops);
            if (fewer >= LoadControl.LOG_SHARE) {
                Log.log(Disturbances.class.getName(), System.Logger.Level.INFO, String.format(Locale.ROOT,
                        "disturbances: at time.speed %s a dropped edge node is away for about "
                                + "%.0f min of simulated time (%d to %d s wall); expect about "
                                + "%.0f %% fewer node drops than the %s a day asked for",
                        (Object) clock.speed(), away / 60_000.0,
                        range[0] / 1000, range[1] / 1000,
                        fewer * 100.0, (Object) maxDrops), null);
            }
        }
    }

    /// Exponentially distributed gap with the given mean, at least 1 ms.
    private static long gap(SplittableRandom random, double meanMillis) {
        // Inverse-transform sampling: `1 - nextDouble()` lies in (0, 1], so the logarithm is
        // finite. The floor of 1 ms makes every step advance `next`, which ends the catch-up loops
        // in `poll`.
        return Math.max(1, Math.round(-Math.log(1.0 - random.nextDouble()) * meanMillis));
    }

    public boolean active() {
        // False when no site asked for drops or outages; `start` then creates no thread.
        return !nodes.isEmpty() || !devices.isEmpty();
    }

    public void start() {
        synchronized (lock) {
            // A second `start` does nothing. `close` leaves `timer` set, so calling `start` after
            // `close` does nothing either.
            if (!active() || timer != null) {
                return;
            }
            // A daemon thread, so a forgotten timer does not keep the JVM alive.
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "plantfx-disturbances");
                t.setDaemon(true);
                return t;
            });
            timer.scheduleWithFixedDelay(() -> {
                // Catching everything keeps the periodic task alive, because an exception escaping
                // a `scheduleWithFixedDelay` task suppresses all later runs.
                try {
                    poll();
                } catch (Throwable e) {
                    LOG.log(System.Logger.Level.ERROR, "disturbances failed", e);
                }
            }, POLL_MILLIS, POLL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /// One roll over the schedule at the current simulated time; the
    /// timer calls this, and it can also be driven by hand.
    public void poll() {
        // Read once, so every state in this pass is compared against the same moment.
        long now = clock.simNow().toEpochMilli();
        synchronized (lock) {
            for (NodeState n : nodes) {
                // A loop rather than an `if`: after a long pause it replays every missed event,
                // each timed from its own scheduled moment `at` and not from `now`.
                while (n.next <= now) {
                    long at = n.next;
                    long[] range = reconnectMillis;
                    // Uniform over the inclusive range. The volatile array is read once into
                    // `range`, so both bounds come from the same array.
                    long reconnect = range[0] + n.random.nextLong(range[1] - range[0] + 1);
                    // After a successful drop the next gap starts once the
                    // node is back (reconnect delay in simulated time).
                    long from = at;
                    // A drop that returns false or throws counts as a miss, and the next gap then
                    // starts at `at`.
                    if (attempt(n.node.name(), () -> n.node.drop(reconnect))) {
                        drops.incrementAndGet();
                        log(n.node.site(), n.node.name(), "node-drop");
                        from = at + Math.round(reconnect * clock.speed());
                    }
                    // Example: a drop due at `at` with a 20 s reconnect at speed 10 keeps the node
                    // away for 200,000 simulated ms, and the next gap is added after that.
                    n.next = from + gap(n.random, n.meanMillis);
                }
            }
            for (DeviceState d : devices) {
                while (d.next <= now) {
                    long at = d.next;
                    // The label names both node and device, and is the key under which a failure
                    // is reported only once.
                    String target = d.node.name() + "/" + d.node.devices().get(d.index);
                    // The device is currently down: it is brought back, and a fresh exponential
                    // gap until its next outage is drawn.
                    if (d.gone) {
                        d.gone = false;
                        attempt(target, () -> {
                            d.node.deviceUp(d.index);
                            return true;
                        });
                        d.next = at + gap(d.random, d.meanMillis);
                    } else {
                        // Set before the call, so a device whose `deviceDown` failed is still sent
                        // `deviceUp` when its outage ends.
                        d.gone = true;
                        if (attempt(target, () -> {
                            d.node.deviceDown(d.index);
                            return true;
                        })) {
                            outages.incrementAndGet();
                            log(d.node.site(), target, "device-outage");
                        }
                        // The outage lasts a uniform 60,000 to 600,000 simulated ms, independent
                        // of `time.speed`.
                        d.next = at + OUTAGE_MILLIS[0]
                                + d.random.nextLong(OUTAGE_MILLIS[1] - OUTAGE_MILLIS[0] + 1);
                    }
                }
            }
        }
    }

    /// Runs one disturbance action; a failure counts as a miss and is
    /// logged once per target.
    private boolean attempt(String target, BooleanSupplier action) {
        try {
            return action.getAsBoolean();
        } catch (Throwable e) {
            // `add` returns false for a target already in the set, so each target's first failure
            // is logged and later ones are silent; callers hold `lock`.
            if (failed.add(target)) {
                LOG.log(System.Logger.Level.ERROR, "disturbance of " + target + " failed", e);
            }
            return false;
        }
    }

    private void log(String site, String target, String kind) {
        Map<String, Object> fields = new LinkedHashMap<>();
        // Stamps the simulated time at logging, not the scheduled moment `at`, so replayed events
        // all carry the current time.
        fields.put("simTime", clock.simNow().toString());
        fields.put("site", site);
        fields.put("target", target);
        fields.put("kind", kind);
        Log.event("disturbance", fields);
    }

    public long drops() {
        return drops.get();
    }

    public long outages() {
        return outages.get();
    }

    @Override
    public void close() {
        ScheduledExecutorService t;
        synchronized (lock) {
            // Reads the timer under the lock but shuts it down outside it, so a `poll` running on
            // the timer thread can finish without waiting for `close`.
            t = timer;
        }
        if (t == null) {
            return;
        }
        // `shutdownNow` interrupts a running poll. The wait is bounded at 2 s, and an interrupt
        // during the wait is restored on the calling thread.
        t.shutdownNow();
        try {
            t.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
