/*
 * Runs one Sparkplug B edge node over a WillConnection. Each connect starts a new session number,
 * subscribes to NCMD, DCMD and the optional host state topic, and then publishes NBIRTH and the
 * DBIRTHs on the executor. Samples enter through due and publishData. While the node is live, only
 * changed metrics go out, under one shared seq counter. While it is offline after a first birth,
 * they go into the ForwardStore, and after the next birth they are replayed in paced batches while
 * live samples wait. Mutable state sits under lock, and asynchronous steps carry their session and
 * give up once it has moved on. Armed faults alter births and data on purpose.
 */
package de.zentevex.plantfx.sparkplug;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import de.zentevex.plantfx.behaviour.SimClock;
import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.mqtt.WillConnection;
import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.PlantGenerator;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.run.TagTap;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.LongAdder;

import org.eclipse.tahu.protobuf.SparkplugBProto;

/**
 * One Sparkplug B edge node. It owns the {@link WillConnection}, because the birth and the death
 * certificate of a node belong together.
 * <p>
 * It speaks Sparkplug B: bdSeq in the death and the birth certificate, the rebirth request, seq
 * counting over births and data, the aliases of the birth certificates, the metric types, report by
 * exception, and the births and deaths of its devices.
 * </p>
 * <p>
 * Sampling and encoding run on the shared executor.
 * </p>
 */
public final class EdgeNode {

    /**
     * Every topic starts with this namespace, followed by group, message type, edge node and, for
     * device messages, the device id, as the constructor builds them.
     */
    public static final String NAMESPACE = "spBv1.0";
    /**
     * Published as false in every NBIRTH and the only NCMD metric acted on; a true value in an
     * NCMD leads to a new birth through takeRebirth.
     */
    public static final String REBIRTH   = "Node Control/Rebirth";
    /**
     * The metric name shared by the NDEATH will built in nextWill and the NBIRTH built in birth,
     * which normally carry the same value.
     */
    public static final String BD_SEQ    = "bdSeq";

    private static final System.Logger LOG = System.getLogger(EdgeNode.class.getName());

    /// How many historical values one replay message carries at most.
    static final int REPLAY_BATCH = 500;
    /// How many replay messages one node publishes per second at most.
    static final int REPLAY_RATE = 50;
    /// The reconnect delay in milliseconds after a dropped connection.
    static final long FAULT_RECONNECT_MILLIS = 1000L;

    /// How long a connection drop waits for the publishes still in flight to be written before it
    /// cuts the connection.
    static volatile long drainNanos = TimeUnit.SECONDS.toNanos(1);

    /// The cause of a disconnection because the primary host went offline.
    public static final class HostOffline extends Exception {
        /**
         * Built without a stack trace and without suppression, since it only marks the reason of a
         * disconnection; disconnected tells it apart by instanceof to log "primary-host-offline".
         */
        public HostOffline(String hostId) {
            super("primary host " + hostId + " is offline", null, false, false);
        }
    }

    /// The cause of a disconnection by a connection drop.
    public static final class Dropped extends Exception {
        /**
         * Like HostOffline, a cheap marker cause handed to the connection by cut when a drop or a
         * cycle ends the session.
         */
        public Dropped() {
            super("connection dropped (disturbance)", null, false, false);
        }
    }

    /// A fault that [emulates](#fault) what a broken edge node does, for the certificate checks of
    /// a consumer.
    public enum Fault {
        /// One data message of the device skips a sequence number.
        SEQ_GAP(true),
        /// The birth certificate of the device is withheld while its data is published.
        MISSING_DBIRTH(true),
        /// One data message of the device carries metrics whose types do not match the birth
        /// certificate.
        WRONG_DATATYPE(true),
        /// The node publishes data before its birth certificate on a fresh session.
        DATA_BEFORE_BIRTH(false),
        /// The next birth certificate carries a bdSeq that does not match the death certificate's.
        WRONG_BDSEQ(false),
        /// The device publishes data for a metric its birth certificate did not declare.
        METRIC_NOT_IN_BIRTH(true);

        /**
         * True makes armed() match only entries with the same device index, and makes fault()
         * reject an index outside 0 to devices-1.
         */
        private final boolean device;

        Fault(boolean device) {
            this.device = device;
        }

        /**
         * Whether this fault concerns one device and requires a device index.
         */
        public boolean device() {
            return device;
        }
    }

    /**
     * One armed fault; device is the device index or -1 for a node fault, a permanent entry stays
     * in the list after it occurred, and injected runs outside the lock once the fault was
     * applied.
     */
    private static final class Armed {
        final Fault fault;
        final int device;
        final boolean permanent;
        final Runnable injected;
        /// Whether the fault occurred or its certificate was requested.
        boolean triggered;

        Armed(Fault fault, int device, boolean permanent, Runnable injected) {
            this.fault = fault;
            this.device = device;
            this.permanent = permanent;
            this.injected = injected;
        }
    }

    /// Identifies a byte value by its length and hash, for report by exception.
    private record Digest(int length, int hash) {
    }

    /**
     * The node definition; group id, edge node id, device list, store limit and primary host all
     * come from it.
     */
    private final SparkplugMapping.NodeSpec spec;
    private final MetricCatalog catalog;
    /**
     * Null unless spec.ignition() is set; when present, every payload names its members and wraps
     * device data in template instances instead of using aliases.
     */
    private final IgnitionCodec ignition;
    /// Whether live data waits behind a running replay, so that history and live data reach the
    /// wire in time order.
    private final boolean holdLive;
    /**
     * Source of both the change keys and the sampled values; its exceptions are caught in
     * changeKey and sample.
     */
    private final MetricSampler sampler;
    private final SimClock clock;
    private final Environment.Broker broker;
    private final Executor executor;
    /**
     * Paces the replay batches and polls the drain before a cut; a shut-down timer ends either
     * loop quietly.
     */
    private final ScheduledExecutorService timer;
    private final Listener listener;
    private final String clientId;
    private final String nbirthTopic;
    private final String ndataTopic;
    private final String ndeathTopic;
    /**
     * All three device topic arrays are indexed by the position of the device in spec.devices(),
     * the same index that MetricCatalog.Def.device() and the fault device use.
     */
    private final String[] dbirthTopics;
    private final String[] ddataTopics;
    private final String[] ddeathTopics;
    private final String ncmdTopic;
    /// The prefix every DCMD topic of this node shares.
    private final String dcmdPrefix;
    /**
     * Null without a primary host; then maybeBirth never waits and no host topic is subscribed.
     */
    private final HostWatcher host;

    /**
     * Callbacks run outside the lock, after the node state has been updated for the event.
     */
    public interface Listener {
        /// The broker session is up; the subscriptions and the birth follow.
        void up(EdgeNode node);

        /**
         * Called after the session state is reset and the held values are handed over;
         * wasConnected is passed through from the connection.
         */
        void down(EdgeNode node, Throwable cause, boolean wasConnected);

        /// The edge node is connected and subscribed but holds its birth certificate until its
        /// [primary host](HostWatcher) is online.
        default void waiting(EdgeNode node) {
        }

        /// The primary host went offline; the edge node ends its session and reconnects.
        default void hostOffline(EdgeNode node) {
        }
    }

    // Mutable state, all guarded by lock.

    private final Object lock = new Object();
    /**
     * Set once by start and never cleared, so a non-null value also remains after stop; the other
     * paths test stopped and isConnected instead.
     */
    private WillConnection connection;
    /// Counts the sessions. Asynchronous results carry the session they were dispatched for and do
    /// nothing for a different one.
    private long session;
    /**
     * True once the subscribe of the current session completed, whether it succeeded or failed;
     * reset on every session end.
     */
    private boolean ready;
    /**
     * True between scheduling a birth and running it, so that a second maybeBirth or a rebirth
     * does not queue another one.
     */
    private boolean birthPending;
    /**
     * Every message computes its number as (seq + step) % 256, so 255 wraps to 0; NBIRTH sets it
     * back to 0, and DBIRTH, data and DDEATH continue from there.
     */
    private int seq = -1;
    /**
     * True only after NBIRTH and the DBIRTHs went out; cleared by every session end and by a
     * rebirth request.
     */
    private boolean born;
    /// The session of the last published birth, so that a wrong bdSeq is only injected into a
    /// rebirth within the same session.
    private long birthSession = -1;
    /**
     * Guarded by lock; a one-shot entry is removed in occurred, a permanent one stays.
     */
    private final List<Armed> faults = new ArrayList<>();
    /// When the current birth was published. Data sampled before it is dropped.
    private Instant bornAt;
    /// Whether the birth certificate of each device was published in the current birth.
    private final boolean[] deviceBorn;
    /// Whether each device is down. [#deviceDown(int)] sets it and [#deviceUp(int)] clears it.
    private final boolean[] deviceGone;
    /// The key of the last published value, positional over {@link MetricCatalog#all()}. It is used
    /// for report by exception and for the Ignition birth timestamps.
    private final Object[] last;
    /// The change key of the last publish per tag, at the index of its first metric, to skip
    /// sampling a tag that cannot have changed.
    private final Object[] lastChange;
    /// The timestamp of the last published value of each metric.
    private final long[] lastTimestamp;
    /// Whether a birth certificate was ever published. Before that, nothing is stored.
    private boolean everBorn;
    /// Whether the full store was reported during the current outage.
    private boolean storeFullWarned;
    /// The values that arrive while the edge node is offline, replayed as historical data after the
    /// next birth certificate.
    private final ForwardStore store;
    /// The log of the node and device outages.
    private final BridgeLog bridgeLog;
    /// The draw of the reconnect delay. It is seeded from the node, so that a run reproduces.
    private final SplittableRandom reconnectJitter;
    /// Whether the node is born and publishes live data; volatile for the paths outside the lock.
    private volatile boolean live;
    /// Whether the values of the current outage go into the store.
    private volatile boolean storing;
    /// Whether the store is being replayed.
    private volatile boolean replaying;
    /// The live values that arrive during a replay, latest per tag, delivered behind it.
    private final Map<Tag, Instant> waiting = new LinkedHashMap<>();
    /**
     * Written only by nextWill; starting from -1, the first will carries 0, and after 255 the next
     * is 0 again.
     */
    private volatile long bdSeq = -1;
    /// Counts the device changes, for [#bridgeOpen(int)].
    private volatile int deviceEpoch;
    /// Volatile, so that the paths outside the lock see a stop.
    private volatile boolean stopped;
    /**
     * Counts publishes whose future completed normally; failed ones go to failed instead.
     */
    private final LongAdder published = new LongAdder();
    /// The tap of the running bridge.
    private volatile TagTap tap = new TagTap();
    /**
     * Counts lost samples; dropPeriodic counts the subset that belongs to periodic tags without a
     * heartbeat.
     */
    private final LongAdder dropped = new LongAdder();
    private final LongAdder dropPeriodic = new LongAdder();
    /**
     * Counts messages and historical values skipped because they exceed the broker's maximum
     * packet size.
     */
    private final LongAdder skipped = new LongAdder();
    /**
     * Counts both publishes that completed with an error and samples whose sampler threw.
     */
    private final LongAdder failed = new LongAdder();
    /**
     * Keys of warnings already logged, so that each kind of warning appears once per node rather
     * than once per sample.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    /**
     * Derives everything fixed per node up front: the catalog, the topics, the per-metric arrays
     * and the store; nothing connects until start.
     */
    public EdgeNode(SparkplugMapping.NodeSpec spec,
                    Environment.Broker broker,
                    SimClock clock,
                    MetricSampler sampler,
                    Executor executor,
                    ScheduledExecutorService timer,
                    Listener listener) {
        this.spec = spec;
        this.catalog = MetricCatalog.of(spec);
        // The codec is only built when the spec asks for it, and its presence switches every
        // encoding path below.
        this.ignition = spec.ignition() ? new IgnitionCodec(spec, catalog) : null;
        // Without the codec, live data always waits behind a replay; with it, only when the spec
        // asks for in-order history.
        this.holdLive = !spec.ignition() || spec.inOrderHistory();
        this.sampler = sampler;
        this.clock = clock;
        this.broker = broker;
        this.executor = executor;
        this.timer = timer;
        this.listener = listener;
        // The client id depends only on group and node id, so a restarted node reconnects under
        // the same id.
        this.clientId = clientId(spec.groupId(), spec.edgeNodeId());
        // A template with one placeholder for the message type; for group "Plant" and node
        // "Press-A", formatting NBIRTH gives spBv1.0/Plant/NBIRTH/Press-A.
        String node = spec.groupId() + "/%s/" + spec.edgeNodeId();
        this.nbirthTopic = NAMESPACE + "/" + node.formatted("NBIRTH");
        this.ndataTopic = NAMESPACE + "/" + node.formatted("NDATA");
        this.ndeathTopic = NAMESPACE + "/" + node.formatted("NDEATH");
        this.ncmdTopic = NAMESPACE + "/" + node.formatted("NCMD");
        // The trailing slash lets received() cut the device id out of a DCMD topic with a single
        // substring.
        this.dcmdPrefix = NAMESPACE + "/" + node.formatted("DCMD") + "/";
        // hostChanged is called by the watcher when the host's state changes, which either
        // releases a waiting birth or ends the session.
        this.host = spec.primaryHost() == null ? null : new HostWatcher(spec.primaryHost(), this::hostChanged);
        int devices = spec.devices().size();
        this.dbirthTopics = new String[devices];
        this.ddataTopics = new String[devices];
        this.ddeathTopics = new String[devices];
        for (int i = 0; i < devices; i++) {
            // The device id follows the message type as the last topic level, for example
            // spBv1.0/Plant/DDATA/Press-A/Cell-1.
            String device = "/" + spec.devices().get(i).deviceId();
            dbirthTopics[i] = NAMESPACE + "/" + node.formatted("DBIRTH") + device;
            this.ddataTopics[i] = NAMESPACE + "/" + node.formatted("DDATA") + device;
            ddeathTopics[i] = NAMESPACE + "/" + node.formatted("DDEATH") + device;
        }
        this.deviceBorn = new boolean[devices];
        this.deviceGone = new boolean[devices];
        // These three arrays are indexed by MetricCatalog.Def.index() and hold the
        // report-by-exception baseline across sessions; they are never cleared by a reconnect.
        this.last = new Object[catalog.size()];
        this.lastChange = new Object[catalog.size()];
        this.lastTimestamp = new long[catalog.size()];
        this.bridgeLog = new BridgeLog(spec);
        // Sized for the devices plus one more slot, since store.add receives d.device(), which is
        // -1 for node metrics; the value cap comes from the spec and the text cap is 16 MiB, as
        // the full-store warning states.
        this.store = new ForwardStore(devices + 1, spec.storeLimit(), 16777216L, ForwardStore.Budget.process());
        // The seed depends only on group and node id, so each node draws its own reproducible
        // sequence of reconnect delays.
        this.reconnectJitter = new SplittableRandom(PlantGenerator.seedFor(0L, "reconnect|" + spec.groupId() + "/" + spec.edgeNodeId()));
    }

    /// Derives the MQTT client id from the group id and the edge node id, so that one edge node does
    /// not displace another under one broker.
    static String clientId(String groupId, String edgeNodeId) {
        // toHexDigits of a long yields 16 lowercase hex digits, so every id is "fabsp" plus 16
        // digits, equal for equal group and node ids.
        return "fabsp" + HexFormat.of().toHexDigits(PlantGenerator.seedFor(0, groupId + "/" + edgeNodeId));
    }

    public SparkplugMapping.NodeSpec spec() {
        return spec;
    }

    public MetricCatalog catalog() {
        return catalog;
    }

    public String clientId() {
        return clientId;
    }

    /// The primary host this edge node waits to see online before its birth certificate, or `null`.
    public String primaryHost() {
        // Delegates to the watcher, which holds the configured host id.
        return host == null ? null : host.hostId();
    }

    /**
     * Opens the broker session. On every connect the node subscribes and then publishes its birth
     * certificate.
     */
    public void start() {
        // start may run once; a second call fails rather than opening another session on the same
        // node.
        synchronized (lock) {
            if (connection != null) {
                throw new IllegalStateException("already started");
            }
            // nextWill is handed over as the will source, and each of its calls advances bdSeq, so
            // the NBIRTH after a connect reads the value of the death certificate built for it.
            connection = WillConnection.open(broker, clientId,
                    this::nextWill,
                    new WillConnection.Listener() {
                        @Override
                        public void connected() {
                            long s;
                            WillConnection c;
                            boolean early;
                            synchronized (lock) {
                                // The pre-incremented counter becomes the session every
                                // asynchronous step of this connect is tied to.
                                s = ++session;
                                c = connection;
                                // Decided under the lock, together with the session it belongs to.
                                early = !armed(Fault.DATA_BEFORE_BIRTH, -1).isEmpty();
                            }
                            // The listener learns about the session before the subscribe, so it
                            // sees up before any birth.
                            listener.up(EdgeNode.this);
                            // When data before birth is armed, the NDATA goes out ahead of the
                            // subscribe and therefore ahead of the NBIRTH, which waits for the
                            // subscribe to complete.
                            if (early) {
                                dataBeforeBirth(c, s);
                            }
                            // The subscribe completion marks the session ready and leads to
                            // maybeBirth.
                            subscribe(c, s);
                        }

                        @Override
                        public void disconnected(Throwable cause, boolean wasConnected) {
                            List<Map.Entry<Tag, Instant>> held;
                            synchronized (lock) {
                                // Only a node that was live logs an outage; a host outage or a
                                // drop ended its live mode already, before cutting the connection.
                                if ((live || cause instanceof HostOffline || cause instanceof Dropped) && !stopped) {
                                    // A node that never became live, or that is being stopped,
                                    // records no pause.
                                    bridgeLog.nodePaused(clock.simNow(),
                                            cause instanceof HostOffline ? "primary-host-offline" : "node-offline");
                                }
                                // The birth certificate has to be published in every new session.
                                // This write also cuts off asynchronous results of the last one.
                                session++;
                                // With born and live false, admit and publishData no longer
                                // publish; samples are stored if endSession turned storing on, and
                                // dropped otherwise.
                                born = false;
                                live = false;
                                ready = false;
                                birthPending = false;
                                // endSession may switch storing on and ends a running replay,
                                // returning the samples that waited behind it.
                                held = endSession();
                            }
                            // The host state is learnt anew in the next session.
                            if (host != null) {
                                // reset makes the node treat the host as not yet known, so the
                                // next session waits for a fresh host state before its birth.
                                host.reset();
                            }
                            // Handed over outside the lock; as the node is no longer born, those
                            // samples end up stored or dropped in publishData.
                            handOver(held);
                            // Reported last, after the state it describes is in place.
                            listener.down(EdgeNode.this, cause, wasConnected);
                        }

                        @Override
                        public void received(String topic, byte[] payload) {
                            // Delegates to the node's dispatcher, which checks the host topic
                            // first.
                            EdgeNode.this.received(topic, payload);
                        }
                    });
        }
    }

    /**
     * Subscribes the command topics at QoS 1 and, when the subscribe completes either way, marks
     * session s ready and asks for the birth.
     */
    private void subscribe(WillConnection c, long s) {
        // A failed subscribe is logged once and the node still goes on towards its birth, so that
        // it does not hang silently.
        List<String> filters = new ArrayList<>(List.of(ncmdTopic, dcmdPrefix + "+"));
        // The host state topic is added only with a primary host, so its state messages arrive
        // through received.
        if (host != null) {
            filters.add(host.topic());
        }
        // whenComplete runs on success and on failure alike, so a failed subscribe still lets the
        // node reach its birth.
        c.subscribe(filters, 1).whenComplete((ok, error) -> {
            // Warned only while still connected, since a subscribe failing because of a lost
            // connection is expected, and only once per node.
            if (error != null && c.isConnected() && warned.add("subscribe")) {
                LOG.log(System.Logger.Level.WARNING,
                        "edge node " + this + " cannot subscribe " + filters + ": " + error.getMessage());
            }
            synchronized (lock) {
                // A subscribe that completes after the session ended belongs to an old connection
                // and must not mark the new one ready.
                if (session != s) {
                    return;  // this session is outdated
                }
                // ready is set under the lock, and maybeBirth reads it under the lock, so the two
                // stay in step.
                ready = true;
            }
            // Called outside the lock; maybeBirth takes it again and rechecks everything.
            maybeBirth(s);
        });
    }

    /**
     * Publishes the birth certificate once the session is subscribed and not yet born. It is called
     * after the subscription and after a host change.
     * <p>
     * With a primary host it waits until the host is online.
     * </p>
     */
    private void maybeBirth(long s) {
        // Decided under the lock and acted on outside it, so listener calls and scheduling never
        // run while holding the lock.
        boolean waiting = false;
        synchronized (lock) {
            // A birth goes out once per session; a stale session, a missing subscribe, an existing
            // birth or a queued birth all end here.
            if (stopped || session != s || !ready || born || birthPending) {
                return;
            }
            // With the host offline nothing is scheduled; hostChanged(true) calls maybeBirth again
            // once the host comes online.
            if (host != null && !host.online()) {
                waiting = true;
                // Logged on every call while waiting, with the same reason as a host-offline
                // disconnect.
                bridgeLog.nodePaused(clock.simNow(), "primary-host-offline");
            } else {
                // Set before leaving the lock, so a concurrent caller sees the pending birth and
                // returns.
                birthPending = true;
            }
        }
        if (waiting) {
            // The listener learns that the node sits connected but unborn.
            listener.waiting(this);
        } else {
            // The birth runs on the executor; birth itself rechecks the session, so a birth for a
            // session that ended in between does nothing.
            schedule(() -> birth(s));
        }
    }

    /**
     * Runs the birth on the executor, or right on the caller's thread when the executor refuses
     * it.
     */
    private void schedule(Runnable birth) {
        try {
            executor.execute(birth);
        } catch (RejectedExecutionException e) {
            // Running it inline keeps a birth from being lost to a refusing executor; birth
            // returns at once when the node is stopped.
            birth.run();
        }
    }

    /**
     * Whether the edge node is connected, subscribed and only waits for the host to come online.
     */
    public boolean isWaitingForHost() {
        // The lock makes the snapshot of ready, born and birthPending consistent.
        synchronized (lock) {
            WillConnection c = connection;
            // True only in the window maybeBirth leaves open: subscribed and connected, no birth
            // done or queued, and the host not online.
            return host != null && !stopped && ready && !born && !birthPending && c != null && c.isConnected() && !host.online();
        }
    }

    /**
     * Dispatches an incoming message: host state, then NCMD, then DCMD, with anything else
     * silently ignored.
     */
    private void received(String topic, byte[] payload) {
        // A message the watcher accepts is consumed here and never treated as a command.
        if (host != null && host.accept(topic, payload)) {
            return;
        }
        // NCMD is matched exactly; DCMD by prefix, since the device id follows it.
        if (topic.equals(ncmdTopic)) {
            nodeCommand(payload);
        } else if (topic.startsWith(dcmdPrefix) && ignition != null) {
            // The remainder after the prefix is the device id, for example Cell-1 from
            // spBv1.0/Plant/DCMD/Press-A/Cell-1.
            deviceCommand(topic.substring(dcmdPrefix.length()), payload);
        } else if (topic.startsWith(dcmdPrefix)) {
            // Without Ignition no device metric is writable.
            LOG.log(System.Logger.Level.DEBUG, "ignoring " + topic + ": no device metric of Plant.fx is writable");
        }
    }

    /**
     * Acts on a node rebirth request and logs every other metric as ignored; a payload that does
     * not parse is logged and dropped.
     */
    private void nodeCommand(byte[] bytes) {
        SparkplugBProto.Payload payload;
        try {
            payload = SparkplugBProto.Payload.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            LOG.log(System.Logger.Level.DEBUG, "ignoring " + ncmdTopic + ": no Sparkplug B payload");
            return;
        }
        // Node Control/Rebirth is the only writable metric; every other metric is logged as ignored.
        boolean rebirth = false;
        List<String> ignored = new ArrayList<>();
        // Every metric is looked at, so several rebirth metrics count as a request when any one of
        // them is true.
        for (SparkplugBProto.Payload.Metric m : payload.getMetricsList()) {
            if (REBIRTH.equals(m.getName()) && m.hasBooleanValue()) {
                rebirth |= m.getBooleanValue();
            } else {
                // Metrics sent by alias have no name, so the log names them by alias instead.
                ignored.add(m.hasName() ? m.getName() : "alias " + m.getAlias());
            }
        }
        if (!ignored.isEmpty()) {
            LOG.log(System.Logger.Level.DEBUG, "ignoring " + ignored + " of " + ncmdTopic + ": only " + REBIRTH + " is writable");
        }
        // takeRebirth switches the node out of live mode and returns the session the new birth
        // belongs to, or -1 when no birth is due.
        if (rebirth) {
            long s = takeRebirth();
            if (s >= 0) {
                // The new birth goes through schedule like the first one, but without the host
                // gate of maybeBirth.
                schedule(() -> birth(s));
            }
        }
    }

    /**
     * Answers a device rebirth request by publishing that device's DBIRTH again; this is reached
     * only with ignition set.
     */
    private void deviceCommand(String deviceId, byte[] bytes) {
        SparkplugBProto.Payload payload;
        try {
            payload = SparkplugBProto.Payload.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            LOG.log(System.Logger.Level.DEBUG, "ignoring a DCMD to " + deviceId + ": no Sparkplug B payload");
            return;
        }
        // A request needs a metric named Device Control/Rebirth with a true boolean value; any
        // other metric only leads to the debug log.
        boolean rebirth = payload.getMetricsList().stream().anyMatch(m -> "Device Control/Rebirth".equals(m.getName()) && m.hasBooleanValue() && m.getBooleanValue());
        int i = -1;
        // The loop runs over all devices, so with duplicate device ids the last one wins; an
        // unknown id leaves i at -1.
        for (int d = 0; d < spec.devices().size(); d++) {
            if (spec.devices().get(d).deviceId().equals(deviceId)) {
                i = d;
            }
        }
        // Both a missing rebirth request and an unknown device end in the debug log below.
        if (rebirth && i >= 0) {
            synchronized (lock) {
                WillConnection c = connection;
                // Only a device born in the current birth gets a new DBIRTH; a withheld or skipped
                // device is left as it is.
                if (!stopped && born && deviceBorn[i] && c != null && c.isConnected()) {
                    // The DBIRTH goes out on the receiving thread under the lock and advances seq
                    // like any other message.
                    deviceBirth(c, i, clock.simNow());
                }
            }
        } else {
            LOG.log(System.Logger.Level.DEBUG, "ignoring a DCMD to " + deviceId + ": only Device Control/Rebirth is writable");
        }
    }

    /**
     * Consumes a rebirth request: live mode stops at once and a birth certificate becomes pending.
     *
     * @return the session of the pending birth, or `-1` without a birth in prospect
     */
    private long takeRebirth() {
        // Turns a rebirth request into a pending birth of the current session, or returns -1 when
        // the node is stopped or not yet born.
        synchronized (lock) {
            // Before the birth, the birth certificate to come answers the request.
            if (stopped || !born) {
                // Before the first birth of a session, the request is not queued, since the coming
                // birth already serves it.
                LOG.log(System.Logger.Level.DEBUG, "rebirth request to " + this + " before its birth: the birth to come answers it");
                return -1;
            }
            // Turning born and live off makes samples that arrive before the new NBIRTH drop
            // instead of going out under the old birth.
            born = false;
            live = false;
            // Marked pending so maybeBirth does not schedule a second birth for the same session.
            birthPending = true;
            return session;
        }
    }

    /**
     * Publishes the birth certificate once the primary host is online, and ends the session and
     * reconnects when it goes offline.
     */
    private void hostChanged(boolean online, Instant timestamp) {
        // Online releases a waiting birth through maybeBirth; offline ends the session and cycles
        // the connection.
        if (online) {
            long s;
            synchronized (lock) {
                // The current session is read under the lock; maybeBirth rechecks it together with
                // ready and born.
                s = session;
            }
            maybeBirth(s);
            return;
        }
        // The teardown mirrors disconnected, so the later disconnect callback finds the session
        // already ended and increments it again.
        List<Map.Entry<Tag, Instant>> held;
        WillConnection c;
        synchronized (lock) {
            if (stopped) {
                return;
            }
            // The increment cuts off every pending subscribe completion, birth and replay of the
            // ending session.
            session++;
            ready = false;
            birthPending = false;
            born = false;
            live = false;
            // Storing may start here, and samples waiting behind a replay are collected for the
            // hand-over.
            held = endSession();
            c = connection;
        }
        // The held samples go to the executor; with born off, publishData stores or drops them.
        handOver(held);
        // The listener hears of the host outage before the connection is cycled.
        listener.hostOffline(this);
        // The connection is cycled with a jittered reconnect delay.
        c.cycle(new HostOffline(host.hostId()), nextReconnectJitter());
    }

    /**
     * The reconnect delay after the primary host went offline, 0 to 1000 ms, from the per-node
     * stream.
     */
    long nextReconnectJitter() {
        // Taken under the lock because a SplittableRandom is not meant for concurrent use;
        // nextLong(1001) yields 0 to 1000 inclusive.
        synchronized (lock) {
            return reconnectJitter.nextLong(1001L);
        }
    }

    /**
     * Starts storing when the node was born before and has a store, and takes the values waiting
     * behind a replay. Called under the lock, after the session ended.
     */
    private List<Map.Entry<Tag, Instant>> endSession() {
        // Storing starts only once the node has been born before, when the spec allows a store,
        // and not again if an outage is already being stored.
        if (everBorn && !stopped && spec.storeLimit() > 0 && !storing) {
            storing = true;
            // A new outage reports its own full store.
            storeFullWarned = false;
        }
        // Every end of session also ends a running replay and collects its waiting samples.
        return takeWaiting();
    }

    /**
     * Takes the waiting values in their order and ends the replay.
     */
    private List<Map.Entry<Tag, Instant>> takeWaiting() {
        // Synchronizes on the waiting map rather than on lock, so hold can run from admit without
        // the node lock; lock is always taken before this monitor when both are held.
        synchronized (waiting) {
            // Cleared under the same monitor as the map, so a concurrent hold either sees the
            // replay and queues into the map before it is emptied, or sees it ended and returns
            // false.
            replaying = false;
            List<Map.Entry<Tag, Instant>> held = new ArrayList<>(waiting.size());
            // The LinkedHashMap keeps insertion order, and hold moves a replaced tag to the end,
            // so the list runs from the longest-waiting tag to the most recent.
            waiting.forEach((tag, sim) -> held.add(Map.entry(tag, sim)));
            waiting.clear();
            return held;
        }
    }

    /**
     * Publishes the taken values on the executor; a rejected one counts as dropped. It runs outside
     * the lock.
     */
    private void handOver(List<Map.Entry<Tag, Instant>> held) {
        // Each waiting sample keeps its original simulation time, so its data carries the time it
        // was sampled at.
        for (Map.Entry<Tag, Instant> e : held) {
            try {
                executor.execute(() -> publishData(e.getKey(), e.getValue()));
            } catch (RejectedExecutionException x) {
                drop(e.getKey());
            }
        }
    }

    /**
     * Builds the will for the next connection: NDEATH with the next bdSeq in 0 to 255, from -1 to
     * 0 and from 255 back to 0.
     */
    private WillConnection.Will nextWill() {
        long b = (bdSeq + 1) % 256;
        bdSeq = b;
        // The death certificate is stamped with the simulation clock, like every payload of this
        // node.
        long ts = clock.simNow().toEpochMilli();
        // The bdSeq metric is sent by name with type 4, and its value is the one the NBIRTH of
        // this connection will repeat.
        byte[] death = SparkplugBProto.Payload.newBuilder()
                .setTimestamp(ts)
                .addMetrics(SparkplugBProto.Payload.Metric.newBuilder()
                        .setName(BD_SEQ)
                        .setTimestamp(ts)
                        .setDatatype(4) // Int64
                        .setLongValue(b))
                .build()
                .toByteArray();
        // The will goes to the NDEATH topic at QoS 1, not retained.
        return new WillConnection.Will(ndeathTopic, death, 1, false);
    }

    /// Whether the birth certificate is published and the node is in live mode.
    public boolean isLive() {
        // Volatile read without the lock, for callers that only need a quick look.
        return live;
    }

    /**
     * Whether data of the device with index `device`, or `-1` for a node metric, can be published
     * live.
     */
    public boolean bridgeOpen(int device) {
        // A node that is not live publishes nothing, for node and device metrics alike.
        if (!live) {
            return false;
        }
        // Reading the volatile deviceEpoch before deviceGone makes the writes that preceded its
        // increment in deviceDown and deviceUp visible without the lock.
        int epoch = deviceEpoch;
        return epoch < 0 || device < 0 || !deviceGone[device];
    }

    /**
     * Taken under the lock for symmetry with the other state reads; the connection field itself is
     * never reset.
     */
    public boolean isConnected() {
        synchronized (lock) {
            WillConnection c = connection;
            return c != null && c.isConnected();
        }
    }

    /// The last used sequence number, `-1` before the first birth certificate.
    public int seq() {
        // Read under the lock because seq is written only under it.
        synchronized (lock) {
            return seq;
        }
    }

    /// The bdSeq of the current death certificate.
    public long bdSeq() {
        // Volatile field, written by nextWill on every new will.
        return bdSeq;
    }

    /**
     * Summed on demand from the LongAdder, so the figure may trail concurrent increments.
     */
    public long published() {
        return published.sum();
    }

    /**
     * Counts every lost sample, including store evictions and replaced waiting samples.
     */
    public long dropped() {
        return dropped.sum();
    }

    /**
     * Messages and historical values too large for the broker.
     */
    public long skipped() {
        return skipped.sum();
    }

    /**
     * Failed publishes plus sampler exceptions.
     */
    public long failed() {
        return failed.sum();
    }

    /**
     * The statistics of the store.
     */
    public ForwardStore.Stats forwardStats() {
        // Taken under the lock because the store is otherwise touched only under it.
        synchronized (lock) {
            return store.stats();
        }
    }

    /**
     * Volatile flag, set when a replay starts and cleared by takeWaiting.
     */
    public boolean isReplaying() {
        return replaying;
    }

    /**
     * Publishes a new birth certificate if the node is born, and otherwise does nothing.
     * <p>
     * It bypasses the primary host gate.
     * </p>
     */
    public void publishBirth() {
        // Runs the birth on the caller's thread; because takeRebirth already set birthPending,
        // maybeBirth cannot add another one in the meantime.
        long s = takeRebirth();
        if (s >= 0) {
            birth(s);
        }
    }

    /**
     * Publishes NBIRTH and the DBIRTHs of session expected under the lock, and then starts the
     * replay and fires the birth faults still due.
     */
    private void birth(long expected) {
        // Decided under the lock and acted on outside it, since replay takes the lock itself.
        boolean replay = false;
        // Fault callbacks are collected here and run only after the lock is released.
        List<Runnable> injected = new ArrayList<>(2);
        synchronized (lock) {
            WillConnection c = connection;
            // The birth of an ended session, a stopped node or a lost connection does nothing, so
            // a late executor task cannot publish under the wrong bdSeq.
            if (stopped || c == null || session != expected || !c.isConnected()) {
                return;
            }
            // Cleared first, so that every exit below, including the oversized-NBIRTH one, leaves
            // no birth queued.
            birthPending = false;
            // Born and live stay off until the certificates are out.
            born = false;
            live = false;
            // Every device must be born again under this NBIRTH; a device left unborn has its data
            // dropped in publishData.
            Arrays.fill(deviceBorn, false);
            // One simulation instant stamps the NBIRTH, every DBIRTH and bornAt, so samples taken
            // before it are dropped.
            Instant sim = clock.simNow();
            long ts = sim.toEpochMilli();
            // A wrong bdSeq is only injected into a rebirth within the same session.
            List<Armed> wrongBdSeq = birthSession == expected ? armed(Fault.WRONG_BDSEQ, -1) : List.of();
            // The NBIRTH always carries seq 0, the bdSeq metric (type 4) and the rebirth metric as
            // false; with the wrong-bdSeq fault, a will of 5 is answered by a birth that says 6.
            SparkplugBProto.Payload.Builder nbirth = SparkplugBProto.Payload.newBuilder()
                    .setTimestamp(ts)
                    .setSeq(0)
                    .addMetrics(SparkplugBProto.Payload.Metric.newBuilder()
                            .setName(BD_SEQ)
                            .setTimestamp(ts)
                            .setDatatype(4)
                            .setLongValue(wrongBdSeq.isEmpty() ? bdSeq : (bdSeq + 1) % 256))
                    .addMetrics(SparkplugBProto.Payload.Metric.newBuilder()
                            .setName(REBIRTH)
                            .setTimestamp(ts)
                            .setDatatype(11) // Boolean
                            .setBooleanValue(false));
            // The ignition path adds the codec's own node birth content and the node members by
            // name; the plain path adds aliased metrics with units.
            if (ignition != null) {
                ignition.nodeBirth(nbirth, ts);
                for (SparkplugBProto.Payload.Metric.Builder m : ignitionMembers(catalog.nodeMetrics(), sim, null, true)) {
                    nbirth.addMetrics(m);
                }
            } else {
                // birthMetrics samples the node metrics and stores their values as the
                // report-by-exception baseline.
                birthMetrics(nbirth, catalog.nodeMetrics(), sim);
            }
            byte[] bytes = nbirth.build().toByteArray();
            // An NBIRTH above the broker's packet limit is not sent, born stays false and the node
            // stays silent until its next session or rebirth.
            if (tooLarge(c, nbirthTopic, bytes)) {
                // Brokers close a connection that receives a packet above their maximum size.
                LOG.log(System.Logger.Level.ERROR, "cannot publish " + nbirthTopic + ": " + bytes.length + " bytes exceed the broker's maximum packet size; the edge node stays silent");
                return;
            }
            // Forced, like every certificate; only data publishes pass false.
            send(c, nbirthTopic, bytes, true);
            // NBIRTH restarts the counter at 0, so the first DBIRTH is 1.
            seq = 0;
            // Devices are born in index order, each taking the next seq after the one before.
            for (int i = 0; i < deviceBorn.length; i++) {
                // A device whose birth is withheld counts as born, so that its data still goes out.
                // A gone device is born only with Ignition.
                List<Armed> withhold = deviceGone[i] ? List.of() : armed(Fault.MISSING_DBIRTH, i);
                if (!withhold.isEmpty()) {
                    // Marking a withheld device as born lets its data pass the deviceBorn check,
                    // which produces data without a DBIRTH.
                    deviceBorn[i] = true;
                    occurred(withhold, injected);
                } else if (!deviceGone[i] || ignition != null) {
                    deviceBirth(c, i, sim);
                }
            }
            // The wrong bdSeq counts as occurred only after the NBIRTH carrying it was sent.
            occurred(wrongBdSeq, injected);
            // Remembered so a later rebirth in this session can carry the wrong bdSeq.
            birthSession = expected;
            born = true;
            // bornAt is the lower bound for sample times in publishData; earlier samples are
            // dropped.
            bornAt = sim;
            everBorn = true;
            // An outage store ends with the birth; a replay starts only if values were stored.
            if (storing) {
                storing = false;
                replay = store.size() > 0;
                if (replay) {
                    // Set under the lock before live, so admit already holds live samples behind
                    // the replay once the node goes live.
                    replaying = true;
                }
            }
            // Live turns on only after every certificate of this birth is out.
            live = true;
            bridgeLog.nodeResumed(sim);
        }
        // Callbacks run outside the lock, so they can call back into the node.
        injected.forEach(Runnable::run);
        if (replay) {
            // The historical values of the store first; live values wait behind them.
            replay(expected);
        }
        // Faults armed but not applied by this birth fire now: a wrong bdSeq armed before the
        // first birth leads to an immediate rebirth in the same session, and data before birth
        // leads to a dropped connection.
        trigger(Fault.MISSING_DBIRTH);
        trigger(Fault.WRONG_BDSEQ);
        trigger(Fault.DATA_BEFORE_BIRTH);
    }

    /**
     * Publishes the DBIRTH of one device and counts its seq.
     */
    private void deviceBirth(WillConnection c, int i, Instant sim) {
        // Builds and sends one device's DBIRTH with the next seq; called under the lock by birth,
        // deviceCommand and deviceUp.
        int next = (seq + 1) % 256;
        // The DBIRTH takes the next number in the shared counter, so with two devices the NBIRTH
        // is 0 and the DBIRTHs are 1 and 2.
        SparkplugBProto.Payload.Builder dbirth = SparkplugBProto.Payload.newBuilder().setTimestamp(sim.toEpochMilli()).setSeq(next);
        // The ignition path puts the device's rebirth metric and one template instance into the
        // DBIRTH.
        if (ignition != null) {
            // Every Ignition device carries its rebirth metric; a gone device is born with Bad quality.
            long ts = sim.toEpochMilli();
            // Every ignition DBIRTH starts with the device rebirth metric, which deviceCommand
            // responds to.
            dbirth.addMetrics(IgnitionCodec.deviceRebirth(ts));
            // A gone device's members carry the quality constant that deviceDown names Bad; a
            // present device carries none.
            dbirth.addMetrics(ignition.instance(i, ignitionMembers(catalog.deviceMetrics(i), sim,
                    deviceGone[i] ? Integer.valueOf(-2147483133) : null, true), ts, true));
        } else {
            birthMetrics(dbirth, catalog.deviceMetrics(i), sim);
        }
        byte[] bytes = dbirth.build().toByteArray();
        // An oversized DBIRTH leaves the device unborn and seq unchanged, so its data is dropped
        // but the node and other devices go on.
        if (tooLarge(c, dbirthTopics[i], bytes)) {
            // One oversized device must not silence the whole edge node.
            if (warned.add(dbirthTopics[i])) {
                LOG.log(System.Logger.Level.WARNING,
                        "skipping " + dbirthTopics[i] + " and the device's data: " + bytes.length + " bytes exceed the broker's maximum packet size");
            }
            return;
        }
        // The DBIRTH is forced through like every certificate.
        send(c, dbirthTopics[i], bytes, true);
        // seq moves on only after the DBIRTH is handed over, so a skipped DBIRTH leaves no gap in
        // the numbering.
        seq = next;
        deviceBorn[i] = true;
    }

    /**
     * Adds the definitions as metrics with aliases, types and engineering units, and records the
     * published values as report-by-exception baseline. The values are sampled at the birth.
     */
    private void birthMetrics(SparkplugBProto.Payload.Builder payload, List<MetricCatalog.Def> defs, Instant sim) {
        // Every metric of the birth carries the birth's timestamp.
        long ts = sim.toEpochMilli();
        // The index jumps by the number of definitions of the tag, so each tag is sampled once,
        // with its definitions taken as consecutive in defs.
        for (int i = 0; i < defs.size(); ) {
            Tag tag = defs.get(i).tag();
            List<MetricCatalog.Def> ofTag = catalog.of(tag);
            // An image tag has no birth value.
            Object[] values = tag.kind() == Kind.IMAGE ? new Object[ofTag.size()] : sample(tag, ofTag, sim);
            for (int j = 0; j < ofTag.size(); j++) {
                MetricCatalog.Def d = ofTag.get(j);
                Object value = values == null ? null : values[j];
                // The birth declares both name and alias; data and history then refer to the
                // metric by alias only.
                SparkplugBProto.Payload.Metric.Builder m = SparkplugBProto.Payload.Metric.newBuilder()
                        .setName(d.name())
                        .setAlias(d.alias())
                        .setTimestamp(ts)
                        .setDatatype(d.type().getNumber());
                if (value == null) {
                    // A null value still declares the metric with its type, so later data can fill
                    // it in.
                    m.setIsNull(true);
                } else {
                    value(m, value);
                }
                // The engineering unit goes out as an engUnit property only for metrics that have
                // one.
                if (!d.unit().isEmpty()) {
                    m.setProperties(SparkplugBProto.Payload.PropertySet.newBuilder()
                            .addKeys("engUnit")
                            .addValues(SparkplugBProto.Payload.PropertyValue.newBuilder()
                                    .setType(12) // String
                                    .setStringValue(d.unit())));
                }
                payload.addMetrics(m);
                // The published values become the baseline, so the first data after a birth only
                // carries metrics that differ from the birth.
                last[d.index()] = key(value);
                lastTimestamp[d.index()] = ts;
            }
            // A null change key forces the next due sample of the tag to be taken; a failed birth
            // sample leaves it null for the same reason.
            lastChange[ofTag.get(0).index()] = values == null ? null : changeKey(tag, sim);
            // Steps to the first definition of the next tag.
            i += ofTag.size();
        }
    }

    /**
     * The template members of the Ignition framing for the given definitions, by name and without
     * aliases. A birth carries the datatypes and the birth properties; data carries a quality
     * property only when one is given.
     *
     * @param quality the quality of every member, or `null`
     */
    private List<SparkplugBProto.Payload.Metric.Builder> ignitionMembers(List<MetricCatalog.Def> defs,
                                                                         Instant sim, Integer quality, boolean birth) {
        // Builds the ignition template members for the given definitions, sampling each tag once
        // and updating the baseline like birthMetrics.
        long ts = sim.toEpochMilli();
        List<SparkplugBProto.Payload.Metric.Builder> out = new ArrayList<>(defs.size());
        for (int i = 0; i < defs.size(); ) {
            Tag tag = defs.get(i).tag();
            List<MetricCatalog.Def> ofTag = catalog.of(tag);
            Object[] values = tag.kind() == Kind.IMAGE ? new Object[ofTag.size()] : sample(tag, ofTag, sim);
            for (int j = 0; j < ofTag.size(); j++) {
                MetricCatalog.Def d = ofTag.get(j);
                Object value = values == null ? null : values[j];
                // The key is compared with the last published key to decide which timestamp the
                // member carries.
                Object k = key(value);
                // At a birth, an unchanged member keeps the timestamp of its last change.
                long changed = birth && lastTimestamp[d.index()] > 0 && Objects.equals(k, last[d.index()])
                        ? lastTimestamp[d.index()] : ts;
                // Ignition members go by name only; the alias of the catalogue is left out.
                SparkplugBProto.Payload.Metric.Builder m = SparkplugBProto.Payload.Metric.newBuilder()
                        .setName(d.name())
                        .setTimestamp(changed);
                // Only a birth declares datatypes; quality-only data carries just the values.
                if (birth) {
                    m.setDatatype(d.type().getNumber());
                }
                if (value == null) {
                    m.setIsNull(true);
                } else {
                    value(m, value);
                }
                // A birth always takes the codec's birth properties with the given quality; data
                // carries a quality property only when a quality is given.
                SparkplugBProto.Payload.PropertySet props = birth ? IgnitionCodec.properties(d, quality) : quality == null ? null : IgnitionCodec.quality(quality);
                if (props != null) {
                    m.setProperties(props);
                }
                out.add(m);
                // The member's key and timestamp become the new baseline; an unchanged member at a
                // birth keeps its old timestamp, so a value last published at 1000 and still
                // unchanged at a birth at 9000 stays at 1000.
                last[d.index()] = k;
                lastTimestamp[d.index()] = changed;
            }
            // Same change-key rule as birthMetrics: a failed sample leaves it null so the tag is
            // sampled again.
            lastChange[ofTag.get(0).index()] = values == null ? null : changeKey(tag, sim);
            i += ofTag.size();
        }
        return out;
    }

    /**
     * Publishes the members of one Ignition device with the given quality. A message too large for
     * the broker is skipped and counts no sequence number.
     */
    private void qualityData(WillConnection c, int i, int quality) {
        // Called under the lock from deviceDown and deviceUp to mark all members of device i with
        // one quality.
        Instant sim = clock.simNow();
        long ts = sim.toEpochMilli();
        // The quality message takes the next seq like any other data.
        int next = (seq + 1) % 256;
        // The message holds one template instance with every member of the device, sampled now.
        byte[] bytes = SparkplugBProto.Payload.newBuilder()
                .setTimestamp(ts)
                .setSeq(next)
                .addMetrics(ignition.instance(i, ignitionMembers(catalog.deviceMetrics(i), sim, quality, false),
                        ts, false))
                .build()
                .toByteArray();
        // An oversized message is skipped, counted and leaves seq unchanged.
        if (tooLarge(c, ddataTopics[i], bytes)) {
            skipped.increment();
            return;
        }
        // seq moves on only when the connection accepted the publish.
        if (send(c, ddataTopics[i], bytes, true)) {
            seq = next;
        }
    }

    /**
     * Publishes a sample of the tag on the executor, if it is [admitted](#admit(Tag, Instant)).
     */
    public void due(Tag tag, Instant sim) {
        // A sample refused by admit is either held behind the replay or counted as dropped there.
        if (!admit(tag, sim)) {
            return;
        }
        try {
            // The sample is taken on the executor, with the time the tag was due rather than the
            // time it runs.
            executor.execute(() -> publishData(tag, sim));
        } catch (RejectedExecutionException e) {
            // A refused task counts as a lost sample.
            drop(tag);
        }
    }

    /**
     * Whether a due sample goes on: it waits behind a running replay, and it is dropped while the
     * node is neither live nor storing.
     */
    boolean admit(Tag tag, Instant sim) {
        // hold rechecks the replay under its own monitor; if the replay ended in between, it
        // returns false and the sample goes on.
        if (replaying && holdLive && hold(tag, sim)) {
            return false;
        }
        // While neither live nor storing, a sample has nowhere to go and is counted as dropped.
        if (!live && !storing) {
            drop(tag);
            return false;
        }
        return true;
    }

    /**
     * Counts a sample that the caller could not hand over as dropped.
     */
    void rejected(Tag tag) {
        // Counts a sample the caller could not hand over as dropped.
        drop(tag);
    }

    /**
     * Counts a lost sample, and a second time under [#droppedPeriodic()] when the tag is periodic
     * without a heartbeat.
     */
    private void drop(Tag tag) {
        // Every lost sample counts once in dropped.
        dropped.increment();
        // A tag with a positive rate and no heartbeat counts a second time in dropPeriodic, which
        // drop never touches for other tags.
        if (tag.rate() > 0 && tag.heartbeat() == 0) {
            dropPeriodic.increment();
        }
    }

    /**
     * The lost samples of periodic tags without a heartbeat.
     */
    public long droppedPeriodic() {
        return dropPeriodic.sum();
    }

    /**
     * Holds the sample behind a running replay; the latest one per tag wins. Returns `false` when no
     * replay runs.
     */
    private boolean hold(Tag tag, Instant sim) {
        // Takes the waiting monitor only, so it works both from admit without the node lock and
        // from publishData under it.
        synchronized (waiting) {
            if (!replaying) {
                return false;
            }
            // A replaced sample counts as dropped, and the tag moves to the end of the order.
            if (waiting.remove(tag) != null) {
                drop(tag);
            }
            // Removing before putting moves a replaced tag to the end of the map's order.
            waiting.put(tag, sim);
            return true;
        }
    }

    /**
     * Samples the tag and publishes the changed metrics with the next sequence number and the
     * timestamp of the sample. With report by exception, only values that have changed are sent.
     *
     * @param sim the simulation time of the sample, which becomes the timestamp of the data
     */
    void publishData(Tag tag, Instant sim) {
        // The fault callbacks collected while publishing run only after the lock is released.
        List<Runnable> injected = new ArrayList<>(1);
        publishData(tag, sim, injected);
        injected.forEach(Runnable::run);
    }

    private void publishData(Tag tag, Instant sim, List<Runnable> injected) {
        // A tag without definitions in the catalogue publishes nothing.
        List<MetricCatalog.Def> defs = catalog.of(tag);
        if (defs.isEmpty()) {
            return;
        }
        // Report by exception: a tag whose change key did not change is not sampled at all.
        Object change = changeKey(tag, sim);
        // A null change key, including a sampler failure in changeKey, always leads to sampling.
        if (change != null) {
            synchronized (lock) {
                // The check runs under the lock because lastChange is written under it, while the
                // change key itself is computed outside.
                if (change.equals(lastChange[defs.get(0).index()])) {
                    return;
                }
            }
        }
        // Sampling runs outside the lock; a null result was already counted as failed.
        Object[] values = sample(tag, defs, sim);
        if (values == null) {
            return;
        }
        // The device of the tag is taken from its first definition, and -1 selects the node's
        // NDATA topic.
        int device = defs.get(0).device();
        String topic = device < 0 ? ndataTopic : ddataTopics[device];
        // The data timestamp is the sample's simulation time, not the time the task ran.
        long ts = sim.toEpochMilli();
        synchronized (lock) {
            WillConnection c = connection;
            // A gone device's data is neither stored, published nor counted.
            if (device >= 0 && deviceGone[device]) {
                // Data of a gone device is discarded without being counted.
                return;
            }
            // During an outage, stored values keep their sample time and go out as history after
            // the next birth.
            if (storing && !born && !stopped) {
                store(defs, values, ts, change);
                return;
            }
            // Checked again under the lock, since a replay may have started after admit let the
            // sample through.
            if (born && replaying && holdLive && hold(tag, sim)) {
                // Live data waits behind the replay.
                return;
            }
            // With no birth, a sample older than the birth or an unborn device, there is nothing
            // to publish under, so the sample counts as dropped.
            if (!born || sim.isBefore(bornAt) || device >= 0 && !deviceBorn[device]) {
                // Without a birth certificate to publish under, the value is lost.
                drop(tag);
                return;
            }
            SparkplugBProto.Payload.Builder payload = null;
            // Keys of the metrics that go out, at their position in defs; null entries mark
            // metrics not included.
            Object[] keys = new Object[defs.size()];
            // Whether the sample is older than a published value; then the change key is not moved.
            boolean outOfOrder = false;
            for (int j = 0; j < defs.size(); j++) {
                MetricCatalog.Def d = defs.get(j);
                Object key = key(values[j]);
                // Set once any metric already has a newer published timestamp, which keeps
                // lastChange from moving back.
                outOfOrder |= ts < lastTimestamp[d.index()];
                // A metric older than its last published value or equal to it is left out; with
                // last published at 2000, a sample at 1500 is skipped.
                if (ts < lastTimestamp[d.index()] || Objects.equals(key, last[d.index()])) {
                    continue;
                }
                // The payload is built only once a metric changed, so an unchanged sample sends
                // nothing.
                if (payload == null) {
                    payload = SparkplugBProto.Payload.newBuilder();
                }
                payload.addMetrics(dataMetric(ignition, d, values[j], ts));
                keys[j] = key;
            }
            // Nothing changed, so no message and no seq step.
            if (payload == null) {
                return;
            }
            // With Ignition, the data of a device is one template instance.
            payload = deviceData(ignition, device, payload, ts);
            // The usual step is one; the seq-gap fault makes it two, so 7 is followed by 9.
            int step = 1;
            List<Armed> applied = null;
            // Device faults apply only to device data, and the check is skipped while nothing is
            // armed.
            if (device >= 0 && !faults.isEmpty()) {
                applied = new ArrayList<>(1);
                List<Armed> gap = armed(Fault.SEQ_GAP, device);
                if (!gap.isEmpty()) {
                    step = 2;
                    applied.addAll(gap);
                }
                List<Armed> type = armed(Fault.WRONG_DATATYPE, device);
                // With ignition set the first metric is the device instance, so its members are
                // changed; the fault counts as applied only if a scalar value was found.
                if (!type.isEmpty() && (ignition != null
                        ? wrongDatatype(payload.getMetricsBuilder(0).getTemplateValueBuilder())
                        : wrongDatatype(payload))) {
                    applied.addAll(type);
                }
                List<Armed> unknown = armed(Fault.METRIC_NOT_IN_BIRTH, device);
                // With ignition set, the undeclared metric is a Double by a name no birth
                // declared.
                if (!unknown.isEmpty() && ignition != null) {
                    payload.addMetrics(SparkplugBProto.Payload.Metric.newBuilder()
                            .setName("Undeclared/Metric").setTimestamp(ts)
                            .setDatatype(10) // Double
                            .setDoubleValue(0d));
                    applied.addAll(unknown);
                } else if (!unknown.isEmpty()) {
                    // Without Ignition, an alias beyond the catalogue, which no birth declared.
                    payload.addMetrics(SparkplugBProto.Payload.Metric.newBuilder()
                            .setAlias(catalog.maxAlias() + 1).setTimestamp(ts).setDoubleValue(0d));
                    applied.addAll(unknown);
                }
            }
            // The step is applied modulo 256, so 255 with a step of two gives 1.
            int next = (seq + step) % 256;
            // Without ignition, the payload timestamp is the later of the sample time and now, so
            // it never precedes the sample; with ignition it is the sample time.
            byte[] bytes = payload
                    .setTimestamp(ignition != null ? ts : Math.max(ts, clock.simNow().toEpochMilli()))
                    .setSeq(next)
                    .build()
                    .toByteArray();
            // An oversized message is counted, warned about once per tag, and leaves seq and the
            // baseline untouched.
            if (tooLarge(c, topic, bytes)) {
                skipped.increment();
                if (warned.add(tag.path())) {
                    LOG.log(System.Logger.Level.WARNING,
                            "skipping " + tag.path() + " on " + topic + ": a message of " + bytes.length
                                    + " bytes exceeds the broker's maximum packet size of " + c.maxPacketSize() + " bytes");
                }
                return;
            }
            // A refused publish keeps seq and the baseline unchanged, so the next sample tries the
            // same values again.
            if (!send(c, topic, bytes, false)) {
                // A refused publish counts as dropped.
                drop(tag);
                return;
            }
            // seq moves on only after the connection accepted the message.
            seq = next;
            if (applied != null) {
                // Faults count as occurred only once the altered message was accepted.
                occurred(applied, injected);
            }
            // The tap is read once per message.
            TagTap t = tap;
            boolean tapped = t.active();
            for (int j = 0; j < defs.size(); j++) {
                if (keys[j] != null) {
                    MetricCatalog.Def d = defs.get(j);
                    // Only metrics that went out move their baseline to this sample's key and
                    // time.
                    last[d.index()] = keys[j];
                    lastTimestamp[d.index()] = ts;
                    t.count(d.tag());
                    if (tapped) {
                        record(t, d, values[j], sim);
                    }
                }
            }
            // An out-of-order sample leaves lastChange as it was, so the newer state stays the
            // reference for skipping.
            if (!outOfOrder) {
                lastChange[defs.get(0).index()] = change;
            }
        }
    }

    /**
     * Sets the tap of the running bridge.
     */
    public void tap(TagTap tap) {
        // Replaces the tap; publishData picks it up on its next message.
        this.tap = tap;
    }

    /**
     * The path of a metric in a tap, such as `Plant/Press-A/Cell-1/Temperature.C`: the group and the
     * edge node, the device id for a device metric, and the metric name.
     */
    public static String tapPath(SparkplugMapping.NodeSpec spec, MetricCatalog.Def d) {
        // A node metric has no device segment, so it reads group/node/name.
        return spec.groupId() + "/" + spec.edgeNodeId()
                + (d.device() < 0 ? "" : "/" + spec.devices().get(d.device()).deviceId())
                + "/" + d.name();
    }

    /**
     * Records the sample of one member in the tap, with the type of its wire metric, if the tap
     * watches its path.
     */
    void record(TagTap t, MetricCatalog.Def d, Object value, Instant sim) {
        // Builds the path first, since the tap decides what it watches by path.
        String path = tapPath(spec, d);
        if (t.watched(path)) {
            // Byte values are recorded by their length instead of their content.
            String text = value instanceof byte[] b ? b.length + " bytes" : String.valueOf(value);
            t.record(path, text + " (" + d.type().name() + ")", sim);
        }
    }

    /**
     * Stores the changed values of a sample for the replay.
     */
    private void store(List<MetricCatalog.Def> defs, Object[] values, long ts, Object change) {
        // Stores the changed values of a sample with their sample time; called under the lock
        // while storing and not born.
        if (ts >= lastTimestamp[defs.get(0).index()]) {
            // The change key advances only if the sample is not older than the tag's first
            // metric's last value.
            lastChange[defs.get(0).index()] = change;
        }
        for (int j = 0; j < defs.size(); j++) {
            MetricCatalog.Def d = defs.get(j);
            // Bytes metrics are never stored, so they are not replayed; their baseline stays
            // unchanged too.
            if (d.type() == SparkplugBProto.DataType.Bytes) {
                // Byte values are not stored.
                continue;
            }
            Object key = key(values[j]);
            // Only values that are newer and differ from the baseline are stored, and they become
            // the new baseline, so the first live data after the replay only carries later
            // changes.
            if (ts >= lastTimestamp[d.index()] && !Objects.equals(key, last[d.index()])) {
                // store.add returns the number of older values evicted to make room.
                int gone = store.add(d.device(), d.index(), ts, values[j]);
                last[d.index()] = key;
                lastTimestamp[d.index()] = ts;
                // Evicted values count as dropped; the warning appears once per outage, since
                // endSession clears storeFullWarned.
                if (gone > 0) {
                    dropped.add(gone);
                    if (!storeFullWarned) {
                        storeFullWarned = true;
                        LOG.log(System.Logger.Level.WARNING,
                                "edge node " + this + ": store and forward is full (" + spec.storeLimit()
                                        + " values or 16 MiB of texts); dropping the oldest until it can deliver again");
                    }
                }
            }
        }
    }

    /**
     * Publishes the next batch of historical values, or ends the replay once the store is empty and
     * hands over the values that waited behind it.
     */
    private void replay(long s) {
        // Publishes at most one historical message per call and schedules the next call, until the
        // store runs empty.
        List<Map.Entry<Tag, Instant>> resume = null;
        boolean again = false;
        synchronized (lock) {
            WillConnection c = connection;
            // A stale session, a stopped node or an ended replay stops the loop of rescheduled
            // calls.
            if (stopped || session != s || !replaying || c == null) {
                return; // this session is outdated
            }
            // When the node lost its birth, the replay waits for the next one and keeps
            // rescheduling.
            if (born) {
                // Starts at REPLAY_BATCH values and can only shrink within this call.
                int max = REPLAY_BATCH;
                for (; ; ) {
                    // peek returns a batch without removing it, and null once nothing is left to
                    // replay.
                    ForwardStore.Batch b = store.peek(max, deviceGone);
                    if (b == null) {
                        // An empty store ends the replay and collects the live samples that waited
                        // behind it.
                        resume = takeWaiting();
                        LOG.log(System.Logger.Level.DEBUG,
                                "edge node " + this + " replayed " + store.stats().replayed()
                                        + " historical values in total; live data resumes");
                        break;
                    }
                    // Values of a device that was not born in this birth are discarded, since no
                    // DBIRTH declared them.
                    if (b.device() >= 0 && !deviceBorn[b.device()]) {
                        // A device without a birth cannot take historical values.
                        store.discard(b);
                        continue;
                    }
                    String topic = b.device() < 0 ? ndataTopic : ddataTopics[b.device()];
                    // Each historical message takes the next seq like live data.
                    int next = (seq + 1) % 256;
                    // Encoded with its seq, so its size can be checked before it is sent.
                    byte[] bytes = historical(b, next);
                    // An oversized batch is halved until it fits, 500 to 250 to 125, and a single
                    // oversized value is discarded and counted as skipped.
                    if (tooLarge(c, topic, bytes)) {
                        if (b.size() > 1) {
                            // A batch too large for the broker is halved.
                            max = b.size() / 2;
                            continue;
                        }
                        // A single value too large for the broker is skipped.
                        store.discard(b);
                        skipped.increment();
                        if (warned.add("historical|" + topic)) {
                            LOG.log(System.Logger.Level.WARNING,
                                    "skipping a historical value on " + topic + ": " + bytes.length
                                            + " bytes exceed the broker's maximum packet size");
                        }
                        continue;
                    }
                    // A refused publish leaves the batch in the store and seq unchanged; the next
                    // call tries the same batch.
                    if (send(c, topic, bytes, false)) {
                        seq = next;
                        // The store shrinks only after the publish was accepted.
                        store.remove(b);
                    }
                    // One message per call; the pacing of replayLater sets the rate.
                    again = true;
                    break;
                }
            } else {
                // Without a birth the replay waits, and does not end either.
                again = true;
            }
        }
        // The waiting samples are handed over outside the lock, once the replay has ended.
        if (resume != null) {
            handOver(resume);
        }
        if (again) {
            // The next batch runs after the pacing delay.
            replayLater(s);
        }
    }

    /**
     * Schedules the next replay batch.
     */
    private void replayLater(long s) {
        // The timer waits 1000 / REPLAY_RATE, 20 ms, then hands the batch to the executor; with
        // 500 values per batch that caps a node at 25,000 historical values a second.
        try {
            timer.schedule(() -> {
                try {
                    // The batch itself runs on the executor; when it refuses, the timer tries
                    // again after another 20 ms.
                    executor.execute(() -> replay(s));
                } catch (RejectedExecutionException e) {
                    replayLater(s);
                }
            }, 1000 / REPLAY_RATE, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // The timer is shut down; the replay ends.
        }
    }

    /**
     * Encodes a historical batch with the metric timestamps and the historical flag.
     */
    private byte[] historical(ForwardStore.Batch b, int s) {
        // The payload timestamp is the current simulation time, while each metric keeps the time
        // it was stored with.
        SparkplugBProto.Payload.Builder payload = SparkplugBProto.Payload.newBuilder()
                .setTimestamp(clock.simNow().toEpochMilli())
                .setSeq(s);
        if (ignition != null) {
            return ignitionHistorical(b, payload);
        }
        for (int i = 0; i < b.size(); i++) {
            // b.metric(i) indexes into catalog.all(), the same index used by last and
            // lastTimestamp.
            MetricCatalog.Def d = catalog.all().get(b.metric(i));
            SparkplugBProto.Payload.Metric.Builder m = SparkplugBProto.Payload.Metric.newBuilder()
                    .setAlias(d.alias())
                    .setTimestamp(b.timestamp(i))
                    .setIsHistorical(true);
            Object value = b.value(i);
            if (value == null) {
                m.setIsNull(true);
            } else {
                value(m, value);
            }
            payload.addMetrics(m);
        }
        return payload.build().toByteArray();
    }

    /**
     * A historical batch in the Ignition framing: node values become members by name, device values
     * one instance per timestamp.
     */
    private byte[] ignitionHistorical(ForwardStore.Batch b, SparkplugBProto.Payload.Builder payload) {
        // Groups device values by timestamp in first-seen order, so values at 100, 100 and 200
        // become two instances.
        Map<Long, List<SparkplugBProto.Payload.Metric.Builder>> byTime = new LinkedHashMap<>();
        for (int i = 0; i < b.size(); i++) {
            MetricCatalog.Def d = catalog.all().get(b.metric(i));
            SparkplugBProto.Payload.Metric.Builder m = SparkplugBProto.Payload.Metric.newBuilder()
                    .setName(d.name())
                    .setTimestamp(b.timestamp(i))
                    .setIsHistorical(true);
            Object value = b.value(i);
            if (value == null) {
                m.setIsNull(true);
            } else {
                value(m, value);
            }
            // Node values are added directly as members by name.
            if (b.device() < 0) {
                payload.addMetrics(m);
            } else {
                byTime.computeIfAbsent(b.timestamp(i), k -> new ArrayList<>()).add(m);
            }
        }
        // Every instance is flagged historical, like its members.
        byTime.forEach((ts, members) ->
                payload.addMetrics(ignition.instance(b.device(), members, ts, false).setIsHistorical(true)));
        return payload.build().toByteArray();
    }

    /**
     * The change key of a tag, or `null` when the sampler fails, so that the tag is sampled.
     */
    private Object changeKey(Tag tag, Instant sim) {
        // A sampler that throws yields no key, so the tag is sampled instead of skipped; such
        // failures are not counted.
        try {
            return sampler.changeKey(tag, sim);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A sampler that throws counts as failed, is logged once per tag path and yields null, which
     * every caller treats as no sample.
     */
    private Object[] sample(Tag tag, List<MetricCatalog.Def> defs, Instant sim) {
        try {
            return sampler.sample(tag, defs, sim);
        } catch (RuntimeException e) {
            failed.increment();
            if (warned.add("sample|" + tag.path())) {
                LOG.log(System.Logger.Level.ERROR, "cannot sample " + tag.path(), e);
            }
            return null;
        }
    }

    /**
     * One data metric: with Ignition by its name, otherwise by its alias.
     */
    static SparkplugBProto.Payload.Metric.Builder dataMetric(IgnitionCodec ignition, MetricCatalog.Def d, Object value, long ts) {
        // The metric has no datatype; the birth declared it, by alias without ignition or by name
        // with it.
        SparkplugBProto.Payload.Metric.Builder m = ignition != null
                ? SparkplugBProto.Payload.Metric.newBuilder().setName(d.name()).setTimestamp(ts)
                : SparkplugBProto.Payload.Metric.newBuilder().setAlias(d.alias()).setTimestamp(ts);
        if (value == null) {
            m.setIsNull(true);
        } else {
            value(m, value);
        }
        return m;
    }

    /**
     * Wraps the metrics of one device message into the device instance with Ignition. Without a
     * device or without Ignition, the payload stays untouched.
     */
    static SparkplugBProto.Payload.Builder deviceData(IgnitionCodec ignition, int device, SparkplugBProto.Payload.Builder payload, long ts) {
        // Without ignition or for node data, the payload is returned as it is.
        if (ignition == null || device < 0) {
            return payload;
        }
        // The builders are copied into a list, which becomes the members of the device instance.
        List<SparkplugBProto.Payload.Metric.Builder> members = new ArrayList<>(payload.getMetricsBuilderList());
        // The result is a fresh payload holding only the instance; the caller sets its timestamp
        // and seq.
        return SparkplugBProto.Payload.newBuilder().addMetrics(ignition.instance(device, members, ts, false));
    }

    private static void value(SparkplugBProto.Payload.Metric.Builder m, Object value) {
        // Each Java type maps to its value field; callers handle null before calling, and any
        // other type throws.
        switch (value) {
            case Double x -> m.setDoubleValue(x);
            case Float x -> m.setFloatValue(x);
            case Long x -> m.setLongValue(x);
            case Integer x -> m.setIntValue(x);
            case String x -> m.setStringValue(x);
            case byte[] x -> m.setBytesValue(ByteString.copyFrom(x));
            case Boolean x -> m.setBooleanValue(x);
            default -> throw new IllegalArgumentException("no Sparkplug value: " + value.getClass());
        }
    }

    /// The report-by-exception key: byte values by length and hash, doubles by their bits.
    private static Object key(Object value) {
        // Byte arrays compare by length and content hash, so two different arrays with equal
        // length and hash count as unchanged.
        if (value instanceof byte[] b) {
            return new Digest(b.length, Arrays.hashCode(b));
        }
        // Doubles compare by their bit pattern.
        if (value instanceof Double d) {
            return Double.doubleToLongBits(d);
        }
        // Every other value compares by equals.
        return value;
    }

    private static boolean tooLarge(WillConnection c, String topic, byte[] payload) {
        // Compares the size the connection computes for the UTF-8 topic and the payload with the
        // broker's maximum packet size.
        return c.packetSize(topic.getBytes(StandardCharsets.UTF_8).length, payload.length, 0) > c.maxPacketSize();
    }

    private boolean send(WillConnection c, String topic, byte[] payload, boolean force) {
        // All publishes go out at QoS 0 and not retained; force is passed as given, true for
        // certificates.
        CompletableFuture<Void> sent = c.publish(topic, payload, 0, false, force);
        // A null future means the connection refused the publish; no counter moves here.
        if (sent == null) {
            return false;
        }
        // The outcome is counted once the publish completes, into published or failed.
        sent.whenComplete((ok, error) -> {
            if (error == null) {
                published.increment();
            } else {
                failed.increment();
            }
        });
        // True means accepted by the connection, not yet written.
        return true;
    }

    /**
     * Arms a fault that violates the Sparkplug B specification on its next occurrence, or on every
     * one when it is permanent. The faults that concern a birth are triggered at once on a born
     * node.
     *
     * @param injected runs when the fault occurred
     */
    public void fault(Fault fault, int device, boolean permanent, Runnable injected) {
        // Arms a fault under the lock and then fires it at once when it concerns a birth and the
        // node is born.
        synchronized (lock) {
            if (stopped) {
                return;
            }
            // A device fault needs a device index within the spec; a node fault ignores the index.
            if (fault.device() && (device < 0 || device >= deviceBorn.length)) {
                throw new IllegalArgumentException(this + " has no device " + device + " for " + fault);
            }
            // Checked only for the wrong-datatype fault, so deviceMetrics is never called with -1
            // here; an all-Bytes device leaves nothing whose type could change.
            if (fault == Fault.WRONG_DATATYPE
                    && catalog.deviceMetrics(device).stream().allMatch(d -> d.type() == SparkplugBProto.DataType.Bytes)) {
                // A device of only Bytes metrics has no value whose type could be changed.
                if (warned.add("fault|wrong-datatype|" + device)) {
                    LOG.log(System.Logger.Level.WARNING,
                            "edge node " + this + ": the fault wrong-datatype cannot be injected, device "
                                    + spec.devices().get(device).deviceId() + " has only Bytes metrics");
                }
                return;
            }
            // Armed faults apply in the order they were added.
            faults.add(new Armed(fault, device, permanent, injected));
        }
        // Called outside the lock; trigger takes it itself.
        trigger(fault);
    }

    /**
     * Makes the faults that concern a birth happen at once: by a rebirth, or by a dropped connection
     * for data before the birth.
     */
    private void trigger(Fault fault) {
        // Only the three birth faults can be brought about at once; the others wait for the next
        // data of their device.
        if (fault != Fault.MISSING_DBIRTH && fault != Fault.WRONG_BDSEQ && fault != Fault.DATA_BEFORE_BIRTH) {
            return;
        }
        synchronized (lock) {
            // Before a birth, the fault stays armed and the coming birth applies it.
            if (stopped || !born) {
                return; // armed before the birth, the fault applies to the next one
            }
            boolean due = false;
            // Every matching entry not yet triggered is marked, so one trigger causes one rebirth
            // or drop however many entries there are.
            for (Armed a : faults) {
                if (a.fault == fault && !a.triggered) {
                    a.triggered = true;
                    due = true;
                }
            }
            if (!due) {
                return;
            }
        }
        try {
            if (fault == Fault.DATA_BEFORE_BIRTH) {
                // Data before birth only happens on a new connection, so the node drops it and
                // reconnects after 1000 ms, and connected publishes the NDATA first.
                executor.execute(() -> drop(1000L));
            } else {
                // The other two faults need a birth, so publishBirth publishes a rebirth in the
                // same session.
                executor.execute(this::publishBirth);
            }
        } catch (RejectedExecutionException ignored) {
            // The node stops.
        }
    }

    /**
     * Node faults match whatever device is passed; device faults match only the same index.
     */
    private List<Armed> armed(Fault fault, int device) {
        List<Armed> out = null;
        for (Armed a : faults) {
            if (a.fault == fault && (!fault.device() || a.device == device)) {
                if (out == null) {
                    out = new ArrayList<>(2);
                }
                out.add(a);
            }
        }
        // An empty immutable list is returned when nothing matches, so no list is built for the
        // common case.
        return out == null ? List.of() : out;
    }

    /**
     * Marks the faults as triggered, removes the one-shot ones and collects their callbacks for
     * the caller to run outside the lock.
     */
    private void occurred(List<Armed> happened, List<Runnable> injected) {
        for (Armed a : happened) {
            a.triggered = true;
            if (!a.permanent) {
                faults.remove(a);
            }
            injected.add(a.injected);
        }
    }

    private static boolean wrongDatatype(SparkplugBProto.Payload.Builder payload) {
        return wrongDatatype(payload.getMetricsBuilderList());
    }

    /**
     * Changes the type of the first scalar member of an Ignition instance.
     */
    private static boolean wrongDatatype(SparkplugBProto.Payload.Template.Builder template) {
        return wrongDatatype(template.getMetricsBuilderList());
    }

    /**
     * Changes only the first metric with a scalar value and reports whether it found one; a double
     * of 2.6 becomes Int64 3, and bytes or null members are skipped.
     */
    private static boolean wrongDatatype(List<SparkplugBProto.Payload.Metric.Builder> metrics) {
        // Types: 4 Int64, 10 Double, 12 String.
        for (SparkplugBProto.Payload.Metric.Builder m : metrics) {
            switch (m.getValueCase()) {
                case DOUBLE_VALUE -> m.setDatatype(4).setLongValue(Math.round(m.getDoubleValue()));
                case FLOAT_VALUE -> m.setDatatype(4).setLongValue(Math.round(m.getFloatValue()));
                case LONG_VALUE -> m.setDatatype(10).setDoubleValue(m.getLongValue());
                case INT_VALUE -> m.setDatatype(10).setDoubleValue(m.getIntValue());
                case BOOLEAN_VALUE -> m.setDatatype(12)
                        .setStringValue(String.valueOf(m.getBooleanValue()));
                case STRING_VALUE -> m.setDatatype(4).setLongValue(m.getStringValue().length());
                default -> {
                    continue;
                }
            }
            // Returning after the first change keeps one wrong type per message.
            return true;
        }
        return false;
    }

    /**
     * Publishes NDATA of a Double node metric before the birth certificate.
     */
    private void dataBeforeBirth(WillConnection c, long s) {
        // Uses the first Double node metric, as found in catalog.nodeMetrics().
        MetricCatalog.Def def = null;
        for (MetricCatalog.Def d : catalog.nodeMetrics()) {
            if (d.type() == SparkplugBProto.DataType.Double) {
                def = d;
                break;
            }
        }
        // With ignition set and no Double node metric, the rebirth metric by name is sent instead.
        if (def == null && ignition != null) {
            // With Ignition, the rebirth metric by name stands in.
            dataBeforeBirthByName(c, s);
            return;
        }
        // Without a fitting node metric the fault cannot happen; it stays armed and the warning
        // appears once.
        if (def == null) {
            if (warned.add("fault|data-before-birth")) {
                LOG.log(System.Logger.Level.WARNING, "edge node " + this + " has no node metric for the fault data-before-birth");
            }
            return;
        }
        // Sampled outside the lock, like live data.
        Instant sim = clock.simNow();
        List<MetricCatalog.Def> ofTag = catalog.of(def.tag());
        Object[] values = sample(def.tag(), ofTag, sim);
        // The value of the chosen metric among the values of its tag.
        Object value = values == null ? null : values[ofTag.indexOf(def)];
        List<Runnable> injected = new ArrayList<>(1);
        synchronized (lock) {
            List<Armed> armed = armed(Fault.DATA_BEFORE_BIRTH, -1);
            // The session, the birth and the fault are rechecked under the lock, since they may
            // have changed while sampling.
            if (stopped || session != s || born || armed.isEmpty()) {
                return; // the session or the fault has changed
            }
            long ts = sim.toEpochMilli();
            SparkplugBProto.Payload.Metric.Builder m = ignition != null
                    ? SparkplugBProto.Payload.Metric.newBuilder().setName(def.name()).setTimestamp(ts)
                    : SparkplugBProto.Payload.Metric.newBuilder().setAlias(def.alias()).setTimestamp(ts);
            if (value == null) {
                m.setIsNull(true);
            } else {
                value(m, value);
            }
            // seq still holds the last number of the previous session, as it is reset only by
            // NBIRTH.
            int next = (seq + 1) % 256;
            byte[] bytes = SparkplugBProto.Payload.newBuilder()
                    .setTimestamp(ts)
                    .setSeq(next)
                    .addMetrics(m)
                    .build()
                    .toByteArray();
            // Forced, as no birth gates this message; a refused publish leaves the fault armed.
            if (!send(c, ndataTopic, bytes, true)) {
                return;
            }
            // The fault counts as occurred only after the message was accepted.
            seq = next;
            occurred(armed, injected);
        }
        injected.forEach(Runnable::run);
    }

    /**
     * Publishes NDATA with {@code Node Control/Rebirth} by name and without datatype before the
     * birth certificate.
     */
    private void dataBeforeBirthByName(WillConnection c, long s) {
        // Same rechecks as dataBeforeBirth, for the message that carries only the rebirth metric.
        List<Runnable> injected = new ArrayList<>(1);
        synchronized (lock) {
            List<Armed> armed = armed(Fault.DATA_BEFORE_BIRTH, -1);
            if (stopped || session != s || born || armed.isEmpty()) {
                return; // the session or the fault has changed
            }
            long ts = clock.simNow().toEpochMilli();
            int next = (seq + 1) % 256;
            byte[] bytes = SparkplugBProto.Payload.newBuilder()
                    .setTimestamp(ts)
                    .setSeq(next)
                    .addMetrics(SparkplugBProto.Payload.Metric.newBuilder()
                            .setName(REBIRTH)
                            .setTimestamp(ts)
                            .setBooleanValue(false))
                    .build()
                    .toByteArray();
            if (!send(c, ndataTopic, bytes, true)) {
                return;
            }
            seq = next;
            occurred(armed, injected);
        }
        injected.forEach(Runnable::run);
    }

    /**
     * Drops the connection as a disturbance and reconnects after the given delay.
     *
     * @return `false`, if the node is not born and connected
     */
    public boolean drop(long reconnectMillis) {
        // Ends the session like a host outage and cuts the connection once the publishes in flight
        // are written or the drain time passes.
        List<Map.Entry<Tag, Instant>> held;
        WillConnection c;
        synchronized (lock) {
            // Only a born, connected node can be dropped; otherwise false tells the caller nothing
            // happened.
            if (stopped || !born || connection == null || !connection.isConnected()) {
                return false;
            }
            // The teardown is the same as in hostChanged and disconnected: all asynchronous work
            // of the session stops here.
            session++;
            ready = false;
            birthPending = false;
            born = false;
            live = false;
            held = endSession();
            c = connection;
        }
        handOver(held);
        // The publishes still in flight get until the deadline to be written before the cut.
        cut(c, reconnectMillis, System.nanoTime() + drainNanos);
        // True once the cut is under way, which may finish later on the timer.
        return true;
    }

    /**
     * Polls every 10 ms until the connection has nothing in flight or the deadline passes.
     */
    private void cut(WillConnection c, long reconnectMillis, long deadline) {
        // With a deadline of one second, at most about a hundred polls run before the cut.
        if (c.inFlight() > 0 && System.nanoTime() < deadline) {
            try {
                timer.schedule(() -> cut(c, reconnectMillis, deadline), 10, TimeUnit.MILLISECONDS);
                return;
            } catch (RejectedExecutionException ignored) {
                // The timer is shut down; cut now.
            }
        }
        // Publishes still in flight at the deadline are logged and lost with the session.
        if (c.inFlight() > 0) {
            LOG.log(System.Logger.Level.DEBUG, "edge node " + this + ": cutting with " + c.inFlight()
                    + " publishes not yet written; they are dropped with the session");
        }
        // A connection that cannot be dropped is cycled.
        if (!c.drop(new Dropped(), reconnectMillis)) {
            // When drop refuses, the connection is cycled with the same cause and delay.
            c.cycle(new Dropped(), reconnectMillis);
        }
    }

    /**
     * Takes a device down: with Ignition its members get Bad quality, otherwise a DDEATH goes out.
     *
     * @return `false` when the node is stopped or the device is down already
     */
    public boolean deviceDown(int i) {
        // Marks device i gone under the lock and, when it is born, tells consumers: Bad quality
        // with ignition, DDEATH without.
        synchronized (lock) {
            if (stopped || deviceGone[i]) {
                return false;
            }
            // From now on publishData discards the device's data, and the replay and births treat
            // it as gone.
            deviceGone[i] = true;
            // Incremented after deviceGone is set, so bridgeOpen's volatile read sees the change.
            deviceEpoch++;
            bridgeLog.devicePaused(i, clock.simNow());
            WillConnection c = connection;
            // With ignition the device stays born; only its members' quality changes.
            if (ignition != null) {
                if (born && deviceBorn[i] && c != null && c.isConnected()) {
                    qualityData(c, i, -2147483133); // Bad
                }
                return true;
            }
            // The DDEATH carries only timestamp and seq and is forced like the certificates.
            if (born && deviceBorn[i] && c != null && c.isConnected()) {
                int next = (seq + 1) % 256;
                byte[] bytes = SparkplugBProto.Payload.newBuilder().setTimestamp(clock.simNow().toEpochMilli()).setSeq(next).build().toByteArray();
                send(c, ddeathTopics[i], bytes, true);
                seq = next;
            }
            // Without ignition the device is unborn afterwards, so deviceUp must send a DBIRTH.
            deviceBorn[i] = false;
            return true;
        }
    }

    /**
     * Brings a device back: with Ignition its members get Good quality, otherwise a DBIRTH goes out.
     * Stored values are then replayed.
     *
     * @return `false` when the node is stopped or the device is up already
     */
    public boolean deviceUp(int i) {
        // Marks device i present again, tells consumers when the node is born, and restarts the
        // replay if values are stored.
        long s = -1;
        synchronized (lock) {
            if (stopped || !deviceGone[i]) {
                return false;
            }
            deviceGone[i] = false;
            deviceEpoch++;
            bridgeLog.deviceResumed(i, clock.simNow());
            WillConnection c = connection;
            // With ignition and a born device, Good quality marks it present; the device keeps its
            // DBIRTH.
            if (ignition != null && born && deviceBorn[i] && c != null && c.isConnected()) {
                qualityData(c, i, 192); // Good
                // A replay already running is left alone; otherwise stored values start replaying
                // in this session.
                if (store.size() > 0 && !replaying) {
                    replaying = true;
                    s = session;
                }
            } else if (ignition == null && born && c != null && c.isConnected()) {
                deviceBirth(c, i, clock.simNow());
                // The replay starts only once the device is born again.
                if (deviceBorn[i] && store.size() > 0 && !replaying) {
                    replaying = true;
                    s = session;
                }
            }
        }
        // The first batch runs on the calling thread outside the lock; later ones go through
        // replayLater.
        if (s >= 0) {
            replay(s);
        }
        return true;
    }

    /**
     * Stops the node and closes the connection with its death certificate, asynchronously.
     */
    public CompletableFuture<Void> stopAsync() {
        // stopped stays true for good, so every later path returns early, and the store is closed
        // under the lock.
        WillConnection c;
        synchronized (lock) {
            stopped = true;
            born = false;
            live = false;
            c = connection;
            store.close();
        }
        // Closing through the connection sends the death certificate; a node that never started
        // completes at once.
        return c == null ? CompletableFuture.completedFuture(null) : c.closeAsync(true);
    }

    /**
     * Stops the node and waits at most six seconds for the connection to close.
     */
    public void stop() {
        // Waits at most six seconds; a timeout or failure is logged and otherwise ignored.
        try {
            stopAsync().get(6, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        } catch (TimeoutException | ExecutionException e) {
            LOG.log(System.Logger.Level.DEBUG, "stop of " + spec.edgeNodeId() + " did not finish cleanly", e);
        }
    }

    @Override
    public String toString() {
        // Group and node id, the same form used in the log messages.
        return spec.groupId() + "/" + spec.edgeNodeId();
    }
}
