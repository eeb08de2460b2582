/*
 * Builds and runs a whole simulated plant. It generates the plant from the environment, drives one
 * behaviour per machine and line off a compressed clock, and starts a publisher for each
 * representation that has tags. It then starts one scheduler that feeds them all through a router,
 * a load-control loop, disturbances on the edge nodes and, last, the fault layer. Construction
 * either finishes with everything started or closes whatever had started and rethrows. The status
 * methods turn live counters into windowed rates under one shared lock, and close stops the parts
 * in dependency order, connections last.
 */
package de.zentevex.plantfx.run;

import de.zentevex.plantfx.behaviour.LineBehaviour;
import de.zentevex.plantfx.behaviour.MachineBehaviour;
import de.zentevex.plantfx.behaviour.SimClock;
import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.Format;
import de.zentevex.plantfx.env.SiteLoad;
import de.zentevex.plantfx.faults.FaultCatalog;
import de.zentevex.plantfx.faults.FaultScheduler;
import de.zentevex.plantfx.faults.JsonFaults;
import de.zentevex.plantfx.faults.OpcUaFaults;
import de.zentevex.plantfx.faults.SparkplugFaults;
import de.zentevex.plantfx.json.JsonPayloads;
import de.zentevex.plantfx.mqtt.ConnectFailure;
import de.zentevex.plantfx.mqtt.Connections;
import de.zentevex.plantfx.mqtt.JsonPublisher;
import de.zentevex.plantfx.opcua.PlantServer;
import de.zentevex.plantfx.opcua.PubSubPublisher;
import de.zentevex.plantfx.plant.Line;
import de.zentevex.plantfx.plant.Machine;
import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.plant.PlantGenerator;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.sparkplug.EdgeNode;
import de.zentevex.plantfx.sparkplug.MetricSampler;
import de.zentevex.plantfx.sparkplug.SparkplugMapping;
import de.zentevex.plantfx.sparkplug.SparkplugSink;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * The composition root: generate the plant, wrap it in a compressed clock, and wire one behaviour
 * per machine and line into the scheduler and a publisher per representation — the UNS region over
 * {@link Connections an MQTT connection pool}, Sparkplug B through {@link SparkplugSink edge nodes},
 * plus the OPC UA server and the PubSub publisher. {@link #close()} shuts down in dependency order.
 */
public final class Simulation implements AutoCloseable {

	private static final System.Logger LOG = System.getLogger(Simulation.class.getName());

	/** The JSON messages per second one connection of the pool is sized to carry. */
	static final int MSGS_PER_CONNECTION = 10_000;

	/** The pool ceiling load control may grow to, unless the starting pool is already larger. */
	static final int MAX_POOL = 64;

	// One window for both the message rate and the per-site load figures.
	private static final long RATE_WINDOW_NANOS = 5_000_000_000L;

	private final Plant plant;
	private final SimClock clock;
	private final Connections connections;
	private final JsonPublisher publisher;
	private final SparkplugSink sparkplug;
	private final PlantServer opcua;
	private final PubSubPublisher pubsub;
	private final TagScheduler scheduler;
	private final LoadFactors factors;
	/**
	 * Set only by the constructor when the JSON path exists; otherwise it stays zero, and the pool
	 * ceiling is simply MAX_POOL.
	 */
	private int startPool;
	private final LoadControl loadControl;
	/** JSON msgs/s at factor 1 and full speed, per site index; zero where the site has no UNS tag. */
	private final double[] jsonBase;
	private final Disturbances disturbances;
	private final FaultScheduler faults;
	/**
	 * One tap shared by the JSON and Sparkplug publishers; it is given the full tag list before
	 * either of them is built.
	 */
	private final TagTap tap = new TagTap();
	/**
	 * Pairs of nanoTime and published count, oldest first, guarded by rateLock together with
	 * loadSamples and basePerSecond.
	 */
	private final ArrayDeque<long[]> rateSamples = new ArrayDeque<>();
	private final Object rateLock = new Object();
	/**
	 * Read and set only inside the synchronized close, so a second close returns at once.
	 */
	private boolean closed;

	/** Generates the plant and starts all publishers immediately, on the real system clock. */
	public static Simulation start(Environment env) {
		return start(env, null);
	}

	/** Like {@link #start(Environment)}, reporting every fault that fires. */
	public static Simulation start(Environment env, Consumer<FaultScheduler.FaultEvent> onFired) {
		// Production wiring: the UTC wall clock supplies the start instant, and System.nanoTime is
		// the ticker that the clock and the scheduler share.
		return new Simulation(env, Clock.systemUTC(), System::nanoTime, onFired);
	}

	/**
	 * Lets a caller supply its own wall clock and ticker, without a fault callback.
	 */
	Simulation(Environment env, Clock wall, LongSupplier ticker) {
		this(env, wall, ticker, null);
	}

	private Simulation(Environment env, Clock wall, LongSupplier ticker, Consumer<FaultScheduler.FaultEvent> onFired) {
		plant = PlantGenerator.generate(env);
		factors = LoadFactors.of(env);
		Instant start = wall.instant();
		// The sim clock starts at the same wall instant that the machine behaviours and the fault
		// scheduler take as their start.
		clock = new SimClock(wall, ticker, env.time().speed(), start);
		List<LocalTime> shifts = env.time().shifts();
		ZoneId zone = env.time().zone();

		// Created before the try block, so the failure path can close it unconditionally.
		loadControl = new LoadControl(env, clock, factors);

		Map<Machine, MachineBehaviour> machines = new HashMap<>();
		Map<String, List<MachineBehaviour>> byLine = new HashMap<>();
		// Machines are grouped under a site/area/line key built by key, the same key each line is
		// looked up by below; a line with no machines gets an empty list.
		for (Machine m : plant.machines()) {
			MachineBehaviour behaviour = new MachineBehaviour(m, shifts, zone, start);
			machines.put(m, behaviour);
			byLine.computeIfAbsent(key(m.site(), m.area(), m.line()), k -> new ArrayList<>()).add(behaviour);
		}
		Map<Line, LineBehaviour> lines = new HashMap<>();
		for (Line l : plant.lines()) {
			lines.put(l, new LineBehaviour(l, byLine.getOrDefault(key(l.site(), l.area(), l.name()), List.of())));
		}

		tap.countTags(plant.tags());

		// The JSON messages/s each site yields at factor 1, so the pool can be re-derived from the current factors.
		jsonBase = new double[factors.sites().size()];
		// Example: a site with UNS tags at 2 and 3 msgs/s and speed 10 gets a base of 50; tags of
		// sites the factors do not know (index −1) add nothing.
		for (Tag tag : plant.tags()) {
			int site = factors.index(tag.line().site());
			if (tag.uns() && site >= 0) jsonBase[site] += tag.messageRate() * env.time().speed();
		}

		List<Tag> json = new ArrayList<>();
		List<Tag> sparkplugTags = new ArrayList<>();
		for (Tag tag : plant.tags()) {
			if (tag.uns()) json.add(tag);
			if (tag.sparkplug()) sparkplugTags.add(tag);
		}
		// The server serves every OPC UA tag and, when mirroring, every tag that is not replayed.
		List<Tag> served = new ArrayList<>();
		for (Tag tag : plant.tags()) if (tag.opcua() || (env.opcua().mirror() && tag.replayed() == null)) served.add(tag);
		// Only the tags marked pubsub go to the PubSub stage.
		List<Tag> pubsubTags = plant.tags().stream().filter(Tag::pubsub).toList();

		JsonPayloads payloads = new JsonPayloads(zone, shifts, env.seed());
		Connections conn = null;
		JsonPublisher pub = null;
		SparkplugSink sparkplugSink = null;
		PlantServer server = null;
		PubSubPublisher pubsubPub = null;
		TagScheduler sched = null;
		Disturbances dist = null;
		FaultScheduler faultSched = null; // wired after the sinks below, so a fault can only reach a publisher that exists
		try {
			// The JSON pool is sized for the worst case, with every site at its maximum factor:
			// 25,000 msgs/s due at most opens three connections.
			if (!json.isEmpty()) {
				conn = Connections.open(env.broker(), poolSize(dueAtMost(env, json)));
				// The starting size is also the floor of the ceiling load control may reach.
				startPool = conn.size();
				pub = new JsonPublisher(conn, env, clock, payloads, machines, lines, json, factors);
				pub.tap(tap);
			}
			// The Sparkplug sink is built over the whole plant and started here, before the
			// scheduler that will feed it.
			if (!sparkplugTags.isEmpty()) {
				sparkplugSink = new SparkplugSink(env, plant, clock,
						new MetricSampler(machines, lines, payloads));
				sparkplugSink.tap(tap);
				sparkplugSink.start();
			}
			// The server also starts when it has only imports to serve and no plant tags of its
			// own.
			if (!served.isEmpty() || !env.opcua().imports().isEmpty()) {
				server = PlantServer.start(env.opcua(), env.company(), env.company(), served,
						new MetricSampler(machines, lines, payloads), PlantServer.defaultPki(), clock::simNow);
				// Served tags carry a value from the start instead of waiting for their first due-time.
				server.sink().prime(served, clock.simNow());
			}
			// The PubSub stage gets its own single broker connection.
			if (!pubsubTags.isEmpty()) pubsubPub = new PubSubPublisher(
					Connections.open(env.broker(), 1), env.company(), pubsubTags, new MetricSampler(machines, lines, payloads));
			// Without any sink there is no scheduler, and scheduler() stays null. When neither the
			// server nor PubSub exists, Sink.both yields null, so the router then has no OPC UA
			// sink.
			if (pub != null || sparkplugSink != null || server != null || pubsubPub != null) {
				// The Sparkplug sink doubles as the bridge gate for bridged UNS tags; the OPC UA server
				// and the PubSub publisher share one sink that sees every tag.
				sched = new TagScheduler(plant.tags(), clock,
						new Router(pub, sparkplugSink, sparkplugSink, Sink.both(server == null ? null : server.sink(), pubsubPub)),
						env.seed(), ticker, payloads::nextShiftStart, factors);
				sched.start();
			}
			// The control loop grows the JSON pool as the factors move.
			loadControl.onChange(this::followPool);
			// The listener is registered before the loop starts. Until the constructor assigns the
			// publisher field after this block, followPool finds it null and does nothing.
			loadControl.start();
			// Disturbances act on the edge nodes, each tied to the site of its tags.
			if (sparkplugSink != null) {
				List<Disturbances.Node> targets = new ArrayList<>();
				for (EdgeNode node : sparkplugSink.nodes()) {
					// Each edge node is tied to the site of its first tag, as site() picks it.
					targets.add(Disturbances.of(node, site(node)));
				}
				dist = new Disturbances(env, clock, targets);
				dist.start();
			}
			// The fault layer goes up last, once every sink it can reach exists.
			faultSched = faults(env, start, pub, sparkplugSink, server);
			// The fired-event callback is attached before the fault scheduler starts.
			if (onFired != null) faultSched.onFired(onFired);
			faultSched.start();
		} catch (RuntimeException | Error e) {
			// A construction failure must not leak the threads of whatever already started.
			loadControl.close();
			// This teardown mirrors close(): load control and faults first, the scheduler before
			// the sinks it feeds, the JSON pool last. Only the parts that were assigned before the
			// failure are non-null.
			if (faultSched != null) faultSched.close();
			if (dist != null) dist.close();
			if (sched != null) sched.stop();
			if (pub != null) pub.close();
			if (sparkplugSink != null) sparkplugSink.close();
			if (server != null) server.close();
			if (pubsubPub != null) pubsubPub.close();
			if (conn != null) conn.close();
			// The caught error is rethrown unchanged, so the caller never receives a partly built
			// simulation.
			throw e;
		}
		// The final fields are assigned only after every start has succeeded.
		connections = conn;
		publisher = pub;
		sparkplug = sparkplugSink;
		opcua = server;
		pubsub = pubsubPub;
		scheduler = sched;
		disturbances = dist;
		faults = faultSched;
		if (conn != null) LOG.log(System.Logger.Level.INFO, "publishing " + json.size() + " JSON tags over "
				+ conn.size() + " connections to " + conn.target());
		if (sparkplugSink != null) LOG.log(System.Logger.Level.INFO, "publishing " + sparkplugTags.size()
				+ " Sparkplug tags from " + sparkplugSink.nodes().size() + " edge nodes");
	}

	/** The run's fault scheduler. */
	public FaultScheduler faults() {
		return faults;
	}

	/**
	 * Builds one fault layer per existing sink and hands the JSON and OPC UA layers to their
	 * publishers. It returns a scheduler whose injector routes each fault by the format of its
	 * catalog kind.
	 */
	private FaultScheduler faults(Environment env, Instant start, JsonPublisher json, SparkplugSink sparkplug,
			PlantServer opcuaServer) {
		JsonFaults jsonFaults = null;
		if (json != null) {
			jsonFaults = new JsonFaults(env, plant, clock::simNow);
			json.faults(jsonFaults);
		}
		SparkplugFaults sparkplugFaults = null;
		if (sparkplug != null) {
			Map<Line, SparkplugFaults.Node> nodes = new HashMap<>();
			Map<Machine, SparkplugFaults.Node> machineNodes = new HashMap<>();
			for (EdgeNode node : sparkplug.nodes()) {
				SparkplugFaults.Node nodeFaults = SparkplugFaults.of(node);
				// Node-scoped tags map their line to the node, and machines map through their
				// device. A line that appears in both roles keeps its node-tag mapping, because
				// the device step only uses putIfAbsent.
				for (Tag tag : node.spec().nodeTags()) nodes.put(tag.line(), nodeFaults);
				for (SparkplugMapping.DeviceSpec device : node.spec().devices()) {
					machineNodes.put(device.machine(), nodeFaults);
					// A line with no node-scoped tags of its own still maps to the node of its devices.
					nodes.putIfAbsent(device.tags().get(0).line(), nodeFaults);
				}
			}
			sparkplugFaults = new SparkplugFaults(plant, nodes, machineNodes, clock::simNow);
		}
		OpcUaFaults opcuaFaults = null;
		if (opcuaServer != null) {
			opcuaFaults = new OpcUaFaults(opcuaServer, clock::simNow);
			opcuaServer.sink().faults(opcuaFaults);
		}
		final JsonFaults jsonTarget = jsonFaults;
		final SparkplugFaults sparkplugTarget = sparkplugFaults;
		final OpcUaFaults opcuaTarget = opcuaFaults;
		// Each fault goes to the layer of its format; anything neither JSON nor OPC UA is Sparkplug's.
		return new FaultScheduler(env.faults(), start, clock::simNow, (spec, permanent) -> {
			Format format = FaultCatalog.get(spec.kind()).format();
			// A fault whose layer does not exist is dropped without effect, for example a JSON
			// fault in a run with no UNS tags.
			if (format == Format.JSON) { if (jsonTarget != null) jsonTarget.inject(spec, permanent); }
			else if (format == Format.OPCUA) { if (opcuaTarget != null) opcuaTarget.inject(spec, permanent); }
			else if (sparkplugTarget != null) sparkplugTarget.inject(spec, permanent);
		}, env.sites(), env.nodes());
	}

	/** The site of a node, taken from its first node tag or else its first device's first tag. */
	private static String site(EdgeNode node) {
		// Needs at least one node tag, or else a first device with at least one tag.
		Tag any = !node.spec().nodeTags().isEmpty()
				? node.spec().nodeTags().get(0) : node.spec().devices().get(0).tags().get(0);
		return any.line().site();
	}

	/**
	 * The JSON messages per second the given tags yield with every site at its maximum load factor, at the
	 * clock's speed; tags of sites the environment does not list count at factor 1.
	 */
	static double dueAtMost(Environment env, List<Tag> tags) {
		// Example: site A has a maximum factor of 3 and one tag at 2 msgs/s, and an unlisted site
		// has one tag at 1 msg/s. At speed 10 this gives (2×3 + 1×1)×10 = 70.
		Map<String, Double> max = new HashMap<>();
		for (Environment.Site site : env.sites()) max.put(site.name(), site.loadOr(env.load()).maxFactor());
		double due = 0;
		for (Tag tag : tags) due += tag.messageRate() * max.getOrDefault(tag.line().site(), 1d);
		return due * env.time().speed();
	}

	/**
	 * Grows the JSON pool toward what the current load factors need, up to the larger of {@link #MAX_POOL}
	 * and the starting size; it never shrinks it.
	 */
	private void followPool() {
		JsonPublisher p = publisher;
		if (p == null) return;
		// Example: with a starting pool of 80 the ceiling is 80. A due rate of 1,200,000 msgs/s
		// asks for 120 and is capped at 80, while 300,000 asks for 30, which only grows a pool
		// smaller than 30.
		int need = Math.min(Math.max(MAX_POOL, startPool), poolSize(jsonDue()));
		if (need > p.poolSize()) p.grow(need);
	}

	/** The modelled JSON rate now: base per site times the current factor. */
	private double jsonDue() {
		double due = 0;
		// jsonBase already includes the clock speed, so this is messages per real second.
		for (int i = 0; i < jsonBase.length; i++) due += jsonBase[i] * factors.get(i);
		return due;
	}

	/**
	 * What the connection pool is doing about load.
	 * @param connections the pool's current size
	 * @param max the ceiling load control may reach
	 * @param capacity what this pool can carry per second
	 * @param due what the current load factors need, per second
	 */
	public record Pool(int connections, int max, double capacity, double due) {}

	/** Where the pool stands. Without a JSON publisher there is no pool: zeros throughout. */
	public Pool pool() {
		if (publisher == null) return new Pool(0, 0, 0, 0);
		int count = publisher.poolSize();
		// Capacity is connections times MSGS_PER_CONNECTION, so 4 connections carry 40,000 msgs/s.
		return new Pool(count, Math.max(MAX_POOL, startPool), count * (double) MSGS_PER_CONNECTION, jsonDue());
	}

	/** One connection per {@value #MSGS_PER_CONNECTION} due messages per second, never fewer than two. */
	static int poolSize(double dueMessagesPerSecond) {
		// Examples: 0 gives 2, 15,000 gives 2, and 30,001 gives 4 through ceil(3.0001).
		return Math.max(2, (int) Math.ceil(dueMessagesPerSecond / MSGS_PER_CONNECTION));
	}

	/**
	 * Joins the parts with slashes. Machine grouping and line lookup both build their keys here,
	 * which is what lets them match.
	 */
	private static String key(String site, String area, String line) {
		return site + "/" + area + "/" + line;
	}

	public Plant plant() {
		return plant;
	}

	public SimClock clock() {
		return clock;
	}

	/** Per-site load factors. */
	public LoadFactors factors() {
		return factors;
	}

	/** The load-control loop ramping the factors along their profiles. */
	public LoadControl loadControl() {
		return loadControl;
	}

	/** The tag scheduler, or null when nothing publishes. */
	TagScheduler scheduler() {
		return scheduler;
	}

	/**
	 * Whether every sink came up. The publish pool and the edge nodes connect in parallel, so one
	 * shared deadline bounds both waits.
	 */
	public boolean awaitConnected(Duration timeout) throws InterruptedException {
		// The deadline is taken before the pool wait, so the edge-node wait gets only what is
		// left. With 10 s and a 7 s pool wait, the nodes get 3 s, and never less than zero.
		long deadline = System.nanoTime() + timeout.toNanos();
		// A pool that fails to connect returns false without waiting on the nodes.
		if (connections != null && !connections.awaitConnected(timeout)) return false;
		return sparkplug == null
				|| sparkplug.awaitConnected(Duration.ofNanos(Math.max(0, deadline - System.nanoTime())));
	}

	/** Why the connects failed, if they did: prefers the edge nodes' authorisation refusal when the pool has none. */
	public ConnectFailure connectFailure() {
		ConnectFailure json = connections == null ? null : connections.failure();
		ConnectFailure nodes = sparkplug == null ? null : sparkplug.failure();
		// Example: a non-auth pool failure and an auth node failure yield the node's failure. If
		// both are auth refusals, the pool's wins, and in every other case the pool's failure
		// comes first.
		if (nodes != null && nodes.auth() && !(json != null && json.auth())) return nodes;
		return json != null ? json : nodes;
	}

	/** True once the whole pool and every edge node are connected. */
	public boolean connected() {
		// An absent side counts as connected, so a run with neither side always reports true.
		return (connections == null || connections.allConnected())
				&& (sparkplug == null || sparkplug.nodes().stream().allMatch(EdgeNode::isConnected));
	}

	/** The Sparkplug edge nodes, empty without a Sparkplug sink. */
	public List<EdgeNode> edgeNodes() {
		return sparkplug == null ? List.of() : sparkplug.nodes();
	}

	public long published() {
		// OPC UA server traffic is not part of this count.
		return (publisher == null ? 0 : publisher.published())
				+ (sparkplug == null ? 0 : sparkplug.published())
				+ (pubsub == null ? 0 : pubsub.published());
	}
	/** Events the scheduler has handed out. */
	public long scheduled() {
		return scheduler == null ? 0 : scheduler.published();
	}
	/** The scheduler's recent lag. */
	public TagScheduler.Lag schedulerLag() {
		// Without a scheduler it reports a lag over a single zero sample.
		return scheduler == null ? new TagScheduler.Lag(new long[1]) : scheduler.lag();
	}
	public int inFlight() {
		return connections == null ? 0 : connections.inFlight();
	}

	/** Samples dropped by the JSON and Sparkplug paths together. */
	public long dropped() {
		return (publisher == null ? 0 : publisher.dropped())
				+ (sparkplug == null ? 0 : sparkplug.dropped());
	}

	/** Publishes the JSON publisher retried. */
	public long retried() {
		return publisher == null ? 0 : publisher.retried();
	}

	/** Publishes skipped by the JSON and Sparkplug paths together. */
	public long skipped() {
		return (publisher == null ? 0 : publisher.skipped())
				+ (sparkplug == null ? 0 : sparkplug.skipped());
	}

	/** The live sample tap from every publisher. */
	public TagTap tap() {
		return tap;
	}

	/**
	 * A point-in-time snapshot of the run; {@link #status()} fills it. The node counts and
	 * {@code storedValues} are sums over the edge nodes at that moment.
	 */
	public record Status(boolean connected, int connections, long published,
			long scheduled, long dropped, long retried, long skipped, double msgPerSecond, long lagP99Millis, Instant simTime,
			int nodesBorn, int nodesWaiting, int nodesOffline, long storedValues, long heapUsed,
			String opcuaEndpoint, int opcuaVariables, int opcuaSessions, int opcuaMonitoredItems,
			String pubsubPublisher, int pubsubWriters, int opcuaImported) {}

	/** One site's load: its settings, the current factor, and target, achieved and dropped msgs/s. */
	public record SiteLoadStatus(String site, double base, double factor, String profile,
			double target, double actual, double dropped) {}

	/**
	 * Each sample holds a nanoTime, the per-site handed-out and dropped counts, and the factor
	 * vector at that moment; guarded by rateLock.
	 */
	private final ArrayDeque<Object[]> loadSamples = new ArrayDeque<>();
	/** Base msgs/s per site from the scheduler, captured on first read. */
	private double[] basePerSecond;

	/** The load controls' live state, one row per site, averaged over a short sliding window. */
	public List<SiteLoadStatus> loadStatus() {
		int siteCount = factors.sites().size();
		long[] msgs = scheduler == null ? new long[siteCount] : scheduler.siteMessages();
		long[] drops = droppedBySite();
		List<SiteLoadStatus> out = new ArrayList<>();
		synchronized (rateLock) {
			if (basePerSecond == null) {
				// Read once and reused on every later call.
				basePerSecond = scheduler == null ? new double[siteCount] : scheduler.basePerSecond();
			}
			long now = System.nanoTime();
			// One factor vector per sample, averaged across the window the achieved rate spans.
			double[] factorSamples = new double[siteCount];
			for (int i = 0; i < siteCount; i++) factorSamples[i] = factors.get(i);
			loadSamples.addLast(new Object[] { now, msgs, drops, factorSamples });
			// Drops the oldest sample while the next one also lies at or before the window start,
			// so the oldest kept is the last one at or before now minus 5 s. Example: with samples
			// at 0, 3 and 6 s and now at 8 s, 0 goes, 3 stays, and rates span 5 s.
			while (loadSamples.size() > 1) {
				var it = loadSamples.iterator();
				it.next();
				if ((long) it.next()[0] > now - RATE_WINDOW_NANOS) break;
				loadSamples.removeFirst();
			}
			Object[] first = loadSamples.peekFirst();
			double seconds = (now - (long) first[0]) / 1_000_000_000d;
			long[] msgs0 = (long[]) first[1];
			long[] drops0 = (long[]) first[2];
			for (int i = 0; i < siteCount; i++) {
				double factor = factorSamples[i]; // the newest; the factor column shows it
				double mean = 0;
				for (Object[] sample : loadSamples) mean += ((double[]) sample[3])[i];
				// With a single sample the mean is the current factor; otherwise every kept sample
				// weighs the same, the newest included.
				mean = loadSamples.size() > 1 ? mean / loadSamples.size() : factor;
				SiteLoad settings = loadControl.settings(i);
				// Under 50 ms of span both rates read zero, as on the first call, where the only
				// sample is the new one.
				double handed = seconds < 0.05 ? 0 : (msgs[i] - msgs0[i]) / seconds;
				double dropped = seconds < 0.05 ? 0 : (drops[i] - drops0[i]) / seconds;
				// Achieved is handed minus dropped, floored at zero; target is the scheduler's
				// base times the mean factor times the clock speed.
				out.add(new SiteLoadStatus(factors.sites().get(i), settings.factor(), factor,
						settings.profile().id(), basePerSecond[i] * mean * clock.speed(),
						Math.max(0, handed - dropped), dropped));
			}
			return out;
		}
	}

	/** Per-site drops of both paths, indexed like the load factors. */
	private long[] droppedBySite() {
		// Edge-node periodic drops are added per site into the JSON array; nodes of sites the
		// factors do not list are left out.
		long[] out = publisher == null ? new long[factors.sites().size()] : publisher.droppedBySite();
		for (EdgeNode node : edgeNodes()) {
			int i = factors.index(site(node));
			if (i >= 0) out[i] += node.droppedPeriodic();
		}
		return out;
	}

	/** Message rate over a short sliding window — current, not cumulative. */
	private double rate(long published) {
		synchronized (rateLock) {
			// Same windowing as loadStatus: a first kept sample of 1,000 published 5 s ago and
			// 6,000 now give 1,000 msgs/s.
			long now = System.nanoTime();
			rateSamples.addLast(new long[] { now, published });
			while (rateSamples.size() > 1) {
				var it = rateSamples.iterator();
				it.next();
				if (it.next()[0] > now - RATE_WINDOW_NANOS) break;
				rateSamples.removeFirst();
			}
			long[] first = rateSamples.peekFirst();
			double seconds = (now - first[0]) / 1_000_000_000d;
			return seconds < 0.05 ? 0 : (published - first[1]) / seconds;
		}
	}

	/** Idempotent teardown in dependency order. */
	@Override public synchronized void close() {
		// Load control and faults stop first, so nothing is injected into or grown on sinks that
		// are closing; the scheduler stops before the sinks it feeds.
		if (closed) return;
		closed = true;
		loadControl.close();
		if (faults != null) faults.close();
		if (disturbances != null) disturbances.close();
		if (scheduler != null) scheduler.stop();
		if (publisher != null) publisher.close();
		if (sparkplug != null) sparkplug.close();
		if (opcua != null) opcua.close();
		if (pubsub != null) pubsub.close();
		// Released last, after every publisher has closed.
		if (connections != null) connections.close();
	}

	/** The PubSub publisher, or null when no tag is marked pubsub. */
	public PubSubPublisher pubsub() {
		return pubsub;
	}

	public PlantServer opcua() {
		return opcua;
	}

	/** A snapshot of the whole run. */
	public Status status() {
		int born = 0, waiting = 0, offline = 0, nodesUp = 0;
		long stored = 0;
		for (EdgeNode node : edgeNodes()) {
			// Each node lands in exactly one of born, waiting or offline; connected nodes are
			// counted separately.
			if (node.isLive()) born++;
			else if (node.isWaitingForHost()) waiting++;
			else offline++;
			if (node.isConnected()) nodesUp++;
			stored += node.forwardStats().size();
		}
		long pub = published();
		Runtime rt = Runtime.getRuntime();
		// The connections figure adds connected edge nodes to the pool size; heap used is total
		// memory minus free memory.
		return new Status(connected(), (connections == null ? 0 : connections.size()) + nodesUp, pub,
				scheduled(), dropped(), retried(), skipped(), rate(pub),
				schedulerLag().percentileMillis(0.99), clock.simNow(),
				born, waiting, offline, stored, rt.totalMemory() - rt.freeMemory(),
				opcua == null ? null : opcua.endpoint(), opcua == null ? 0 : opcua.variables(),
				opcua == null ? 0 : opcua.sessions(), opcua == null ? 0 : opcua.monitoredItems(),
				pubsub == null ? null : pubsub.publisherId(), pubsub == null ? 0 : pubsub.writers(),
				opcua == null ? 0 : opcua.importedVariables());
	}
}
