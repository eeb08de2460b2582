/*
 * Publishes the due samples of UNS tags as JSON (or, for spectra and images, binary) payloads under
 * their UNS topics through a connection pool. due and flush run on the scheduler's thread: each
 * sample is added to the batch of its tag's lane, and flush hands every lane's batch to that
 * lane's single thread, so the samples of one tag stay in order. On the lane thread a sample is
 * checked against report by exception (tags with a heartbeat publish a repeated value only once
 * their heartbeat is due), built, passed through the JSON faults, size-checked against the
 * broker's limit and handed to the tag's connection, or the next one that is up. A publish that
 * fails after it was accepted is retried once; what cannot go out counts as dropped.
 */
package de.zentevex.plantfx.mqtt;

import de.zentevex.plantfx.behaviour.LineBehaviour;
import de.zentevex.plantfx.behaviour.MachineBehaviour;
import de.zentevex.plantfx.behaviour.SimClock;
import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.faults.JsonFaults;
import de.zentevex.plantfx.json.JsonPayloads;
import de.zentevex.plantfx.namespace.Replayed;
import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.Line;
import de.zentevex.plantfx.plant.Machine;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.run.LoadFactors;
import de.zentevex.plantfx.run.Sink;
import de.zentevex.plantfx.run.TagTap;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

/**
 * The JSON publisher of the UNS tags: one message per due sample on the topic
 * {@link #topic(String, Tag)} gives, retained as the tag says, at QoS 0 (a replayed topic at its
 * recorded QoS).
 *
 * <p>Counters: {@link #published()} messages the broker connection completed, {@link #dropped()}
 * samples that could not go out (no connection up, in-flight limits full, backlog full, or a
 * failed publish whose retry failed too), {@link #retried()} failed publishes sent once more, and
 * {@link #skipped()} messages larger than the broker accepts.
 */
public final class JsonPublisher implements Sink, AutoCloseable {

    private static final System.Logger LOG = System.getLogger(JsonPublisher.class.getName());

    /** Samples handed to the lanes and not yet started, at most; more are dropped. */
    static final int QUEUE = 65_536;
    /** Samples per batch handed to a lane. */
    static final int BATCH = 64;

    /** One UNS tag with its topic and, touched only by its lane's thread, its last publish. */
    private static final class Slot {
        final Tag tag;
        final String topic;
        /** Index into the load factors' sites, -1 for a site they do not know. */
        final int site;
        /** Position among the tags; picks the lane and the connection. */
        final int index;
        final int qos;
        /** Periodic tags follow the load factor; their drops count per site. */
        final boolean periodic;
        /** The change key and the time of the last publish handed to a connection. */
        Object lastKey;
        Instant lastSent;

        Slot(Tag tag, String topic, int site, int index) {
            this.tag = tag;
            this.topic = topic;
            this.site = site;
            this.index = index;
            this.qos = tag.replayed() instanceof Replayed.Topic t ? t.qos() : 0;
            this.periodic = tag.rate() > 0 && tag.heartbeat() == 0;
        }
    }

    /** One thread and the batch being filled for it. */
    private final class Lane {
        final ThreadPoolExecutor executor;
        Slot[] slots = new Slot[BATCH];
        Instant[] sims = new Instant[BATCH];
        int size;

        Lane(int n) {
            executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(QUEUE),
                    r -> {
                        Thread t = new Thread(r, "plantfx-json-" + n);
                        t.setDaemon(true);
                        return t;
                    }, new ThreadPoolExecutor.AbortPolicy());
        }
    }

    private final Connections connections;
    private final JsonPayloads payloads;
    private final Map<Machine, MachineBehaviour> machines;
    private final Map<Line, LineBehaviour> lines;
    private final LoadFactors factors;
    private final Map<Tag, Slot> slots = new IdentityHashMap<>();
    private final Lane[] lanes;
    /** Samples handed to a lane whose batch has not started yet, bounded by QUEUE. */
    private final AtomicInteger queued = new AtomicInteger();

    private final LongAdder published = new LongAdder();
    private final LongAdder dropped = new LongAdder();
    private final LongAdder retried = new LongAdder();
    private final LongAdder skipped = new LongAdder();
    private final AtomicLongArray droppedBySite;
    /** Tags already warned about, for oversized messages and failing payloads. */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    private volatile TagTap tap = new TagTap();
    private volatile JsonFaults faults;
    private volatile boolean closed;

    /**
     * A publisher of {@code tags} over {@code connections}.
     *
     * @param clock the run's clock; every sample brings its own simulated time
     * @param machines the behaviour of every machine, for machine tags
     * @param lines the behaviour of every line, for line tags
     * @param factors the sites' load factors, which scale heartbeats and index the per-site drops
     */
    public JsonPublisher(Connections connections, Environment env, SimClock clock, JsonPayloads payloads,
            Map<Machine, MachineBehaviour> machines, Map<Line, LineBehaviour> lines, List<Tag> tags,
            LoadFactors factors) {
        this.connections = connections;
        this.payloads = payloads;
        this.machines = machines;
        this.lines = lines;
        this.factors = factors;
        this.droppedBySite = new AtomicLongArray(factors.sites().size());
        Map<String, String> roots = new HashMap<>();
        for (Environment.Site s : env.sites()) {
            roots.put(s.name(), s.rootTopic());
        }
        for (Tag tag : tags) {
            String site = tag.line().site();
            slots.put(tag, new Slot(tag, topic(roots.get(site), tag), factors.index(site), slots.size()));
        }
        // At least two lanes, so one slow payload (an image) does not hold up every tag.
        lanes = new Lane[Math.max(2, Math.min(Runtime.getRuntime().availableProcessors(), 8))];
        for (int i = 0; i < lanes.length; i++) {
            lanes[i] = new Lane(i + 1);
        }
    }

    /**
     * The UNS topic of a tag: the site's root topic and the tag's published path; a replayed topic
     * is published as recorded. Without a root topic the published path stands alone.
     */
    public static String topic(String rootTopic, Tag tag) {
        // Root "acme/dortmund" and path "body/line1/press1/temp" give
        // "acme/dortmund/body/line1/press1/temp".
        if (tag.replayed() != null || rootTopic == null || rootTopic.isEmpty()) {
            return tag.publishedPath();
        }
        return rootTopic + "/" + tag.publishedPath();
    }

    /** Feeds the live view: per-tag counts, and the last payload of watched topics. */
    public void tap(TagTap tap) {
        this.tap = tap;
    }

    /** The JSON faults that may reshape outgoing messages. */
    public void faults(JsonFaults faults) {
        this.faults = faults;
    }

    /** The connections of the pool. */
    public int poolSize() {
        return connections.size();
    }

    /** Grows the pool to {@code count} connections; see {@link Connections#grow}. */
    public void grow(int count) {
        connections.grow(count);
    }

    public long published() {
        return published.sum();
    }

    public long dropped() {
        return dropped.sum();
    }

    public long retried() {
        return retried.sum();
    }

    public long skipped() {
        return skipped.sum();
    }

    /** The drops of periodic tags per site, indexed like the load factors. */
    public long[] droppedBySite() {
        long[] out = new long[droppedBySite.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = droppedBySite.get(i);
        }
        return out;
    }

    @Override
    public void due(Tag tag, Instant sim) {
        Slot s = slots.get(tag);
        if (s == null || closed) {
            return;
        }
        Lane lane = lanes[s.index % lanes.length];
        lane.slots[lane.size] = s;
        lane.sims[lane.size] = sim;
        if (++lane.size == BATCH) {
            hand(lane);
        }
    }

    @Override
    public void flush() {
        for (Lane lane : lanes) {
            if (lane.size > 0) {
                hand(lane);
            }
        }
    }

    /** Hands the lane's batch to its thread, or drops it when the backlog is full. */
    private void hand(Lane lane) {
        int n = lane.size;
        Slot[] batch = lane.slots;
        Instant[] sims = lane.sims;
        // Fresh arrays, so the next due calls never write into a batch the lane is reading.
        lane.slots = new Slot[BATCH];
        lane.sims = new Instant[BATCH];
        lane.size = 0;
        if (queued.addAndGet(n) > QUEUE) {
            queued.addAndGet(-n);
            for (int i = 0; i < n; i++) {
                drop(batch[i]);
            }
            return;
        }
        try {
            lane.executor.execute(() -> {
                queued.addAndGet(-n);
                for (int i = 0; i < n; i++) {
                    try {
                        publish(batch[i], sims[i]);
                    } catch (RuntimeException e) {
                        drop(batch[i]);
                        if (warned.add("fail|" + batch[i].tag.path())) {
                            LOG.log(System.Logger.Level.ERROR, "publishing " + batch[i].tag.path()
                                    + " failed; further failures of this tag are not logged", e);
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // A shut-down lane after close.
            queued.addAndGet(-n);
            for (int i = 0; i < n; i++) {
                drop(batch[i]);
            }
        }
    }

    /** Builds and sends one sample; runs on the tag's lane. */
    private void publish(Slot s, Instant sim) {
        if (closed) {
            return;
        }
        Tag tag = s.tag;
        MachineBehaviour machine = tag.machine() == null ? null : machines.get(tag.machine());
        // Report by exception: a tag with a heartbeat repeats an unchanged value only when its
        // heartbeat is due; a null key means the change cannot be told, and the sample goes out.
        Object key = tag.heartbeat() != 0 && machine != null ? payloads.changeKey(tag, machine, sim) : null;
        if (key != null && key.equals(s.lastKey) && !heartbeatDue(s, sim)) {
            return;
        }
        byte[] payload = tag.machine() != null ? payloads.payload(tag, machine, sim)
                : payloads.payload(tag, lines.get(tag.line()), sim);
        String topic = s.topic;
        boolean retain = tag.retained();
        JsonFaults f = faults;
        JsonFaults.Out out = f == null ? null : f.apply(tag, topic, payload, sim);
        if (out != null) {
            // A silenced sample is withheld on purpose: neither sent nor counted.
            if (out.skip()) {
                return;
            }
            topic = out.topic();
            payload = out.payload();
            retain = out.retained(retain);
        }
        Connections.Connection c = connection(s.index, -1);
        if (c == null) {
            drop(s);
            failed(out);
            return;
        }
        if (c.packetSize(topic.getBytes(StandardCharsets.UTF_8).length, payload.length, s.qos) > c.maxPacketSize()) {
            skipped.increment();
            failed(out);
            if (warned.add("size|" + tag.path())) {
                LOG.log(System.Logger.Level.WARNING, "skipping " + tag.path() + " on " + topic + ": a message of "
                        + payload.length + " bytes exceeds the broker's maximum packet size of "
                        + c.maxPacketSize() + " bytes");
            }
            return;
        }
        CompletableFuture<Void> sent = c.tryPublish(topic, payload, s.qos, retain);
        if (sent == null) {
            drop(s);
            failed(out);
            return;
        }
        s.lastKey = key;
        s.lastSent = sim;
        TagTap t = tap;
        t.count(tag);
        if (t.watched(s.topic)) {
            t.record(s.topic, tag.kind() == Kind.SPECTRUM || tag.kind() == Kind.IMAGE
                    ? payload.length + " bytes" : new String(payload, StandardCharsets.UTF_8), sim);
        }
        String finalTopic = topic;
        byte[] finalPayload = payload;
        boolean finalRetain = retain;
        int first = c.index();
        sent.whenComplete((done, error) -> {
            if (error == null) {
                published.increment();
                if (out != null) {
                    out.sent();
                }
            } else {
                retry(s, finalTopic, finalPayload, finalRetain, first, out);
            }
        });
    }

    /** Sends a failed publish once more, on another connection where one is up. */
    private void retry(Slot s, String topic, byte[] payload, boolean retain, int failedOn, JsonFaults.Out out) {
        Connections.Connection c = closed ? null : connection(s.index, failedOn);
        CompletableFuture<Void> again = c == null ? null : c.tryPublish(topic, payload, s.qos, retain);
        if (again == null) {
            drop(s);
            failed(out);
            return;
        }
        retried.increment();
        again.whenComplete((done, error) -> {
            if (error == null) {
                published.increment();
                if (out != null) {
                    out.sent();
                }
            } else {
                drop(s);
                failed(out);
            }
        });
    }

    /**
     * The tag's connection if it is up, else the next one that is; a connection other than
     * {@code avoid} is preferred, and null means none is up.
     */
    private Connections.Connection connection(int index, int avoid) {
        int size = connections.size();
        Connections.Connection fallback = null;
        for (int i = 0; i < size; i++) {
            Connections.Connection c = connections.get((index + i) % size);
            if (c.isConnected()) {
                if (c.index() != avoid) {
                    return c;
                }
                fallback = c;
            }
        }
        return fallback;
    }

    /** Whether a heartbeat tag's next repeat is due: its heartbeat, scaled by the site's factor, has passed. */
    private boolean heartbeatDue(Slot s, Instant sim) {
        double rate = s.tag.messageRate(s.site < 0 ? 1 : factors.get(s.site));
        // An on-change tag has no heartbeat: an unchanged value never repeats.
        if (rate <= 0) {
            return false;
        }
        // A heartbeat of 0.5/s repeats a value two simulated seconds after its last publish.
        return !sim.isBefore(s.lastSent.plusNanos((long) (1e9 / rate)));
    }

    private void drop(Slot s) {
        dropped.increment();
        if (s.periodic && s.site >= 0) {
            droppedBySite.incrementAndGet(s.site);
        }
    }

    private static void failed(JsonFaults.Out out) {
        if (out != null) {
            out.failed();
        }
    }

    /** Stops the lanes; what they have started finishes within a second. The connections stay open for their owner to close. */
    @Override
    public void close() {
        closed = true;
        for (Lane lane : lanes) {
            lane.executor.shutdownNow();
        }
        try {
            for (Lane lane : lanes) {
                lane.executor.awaitTermination(1, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
