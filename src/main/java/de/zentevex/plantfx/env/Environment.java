/*
 * Holds a validated plant configuration as immutable records: run settings, sites with their areas
 * and device units, Sparkplug and OPC UA settings, and the expanded node structure. The shorter
 * constructors chain down to the canonical one, whose compact form fills in null kinds and OPC UA
 * settings. The with methods return a copy that differs in one component, so an Environment is
 * never changed in place. Site helpers resolve defaults such as a site's load profile and its Edge
 * Node carrier.
 */
package de.zentevex.plantfx.env;

import de.zentevex.plantfx.namespace.NamespaceEdits;
import de.zentevex.plantfx.namespace.Snapshot;
import de.zentevex.plantfx.opcua.ImportedSpace;
import de.zentevex.plantfx.plant.Kinds;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The validated heart of a plant configuration: every run setting and the
 * expanded plant structure ({@link Nodes}).
 */
public record Environment(
        long seed,
        Broker broker,
        Time time,
        String company,
        List<Site> sites,
        List<FaultSpec> faults,
        Output output,
        double load,
        Nodes nodes,
        Kinds kinds,
        /** The embedded OPC UA server settings; defaulted when null. */
        OpcUa opcua) {

    /**
     * Every shorter constructor and every with method passes through here, so kinds and opcua are
     * never null afterwards.
     */
    public Environment {
        if (kinds == null) {
            kinds = Kinds.BUILT_IN;
        }
        if (opcua == null) {
            opcua = OpcUa.DEFAULT;
        }
    }

    /** Without OPC UA settings, the defaults apply. */
    public Environment(long seed, Broker broker, Time time, String company,
                       List<Site> sites, List<FaultSpec> faults, Output output,
                       double load, Nodes nodes, Kinds kinds) {
        // Passing null lets the compact constructor substitute OpcUa.DEFAULT.
        this(seed, broker, time, company, sites, faults, output, load, nodes, kinds, null);
    }

    /** Without explicit kinds, the built-in ones apply. */
    public Environment(long seed, Broker broker, Time time, String company,
                       List<Site> sites, List<FaultSpec> faults, Output output,
                       double load, Nodes nodes) {
        this(seed, broker, time, company, sites, faults, output, load, nodes, Kinds.BUILT_IN);
    }

    /** Ad-hoc construction without explicit nodes has no plant structure. */
    public Environment(long seed, Broker broker, Time time, String company, List<Site> sites,
                       List<FaultSpec> faults, Output output, double load) {
        // Nodes.NONE marks the absence of a plant structure.
        this(seed, broker, time, company, sites, faults, output, load, Nodes.NONE);
    }

    /** Ad-hoc construction without an explicit load runs at full load. */
    public Environment(long seed, Broker broker, Time time, String company, List<Site> sites,
                       List<FaultSpec> faults, Output output) {
        // A load of 1.0 is full load.
        this(seed, broker, time, company, sites, faults, output, 1.0);
    }

    /** This environment with different nodes. */
    public Environment withNodes(Nodes newNodes) {
        return new Environment(seed, broker, time, company, sites, faults, output, load,
                newNodes, kinds, opcua);
    }

    /** This environment with different instrument kinds. */
    public Environment withKinds(Kinds newKinds) {
        return new Environment(seed, broker, time, company, sites, faults, output, load,
                nodes, newKinds, opcua);
    }

    /** This environment with the given broker password applied, if there is a broker. */
    public Environment withPassword(String password) {
        // A null password keeps the broker's current one, and with no broker there is nothing to
        // apply it to; both cases return this instance.
        if (password == null || broker == null) {
            return this;
        }
        var b = broker;
        // Only the password changes; every other broker field and every other component is carried
        // over.
        return new Environment(seed, new Broker(b.url(), b.username(), password, b.mqttVersion(),
                b.caFile(), b.clientCert(), b.clientKey()), time, company, sites, faults, output,
                load, nodes, kinds, opcua);
    }

    /**
     * {@code url} as given: user info may hold the password, so the address is
     * shown as host and port only.
     */
    public record Broker(String url, String username, String password, int mqttVersion,
                         Path caFile, Path clientCert, Path clientKey) {
        @Override
        public String toString() {
            String shownUrl;
            try {
                shownUrl = Endpoint.parse(url).toString();
            } catch (IllegalArgumentException | NullPointerException e) {
                shownUrl = url == null ? "null" : "(invalid)";
            }
            return "Broker[url=" + shownUrl + ", username=" + username
                    + ", password=" + (password == null ? "null" : "***")
                    + ", mqttVersion=" + mqttVersion + ", caFile=" + caFile
                    + ", clientCert=" + clientCert + ", clientKey=" + clientKey + "]";
        }
    }

    /**
     * The simulated clock: its speed, the shift times and the time zone.
     */
    public record Time(double speed, List<LocalTime> shifts, ZoneId zone) {
    }

    /** Where, which and when a fault is injected, and how often it repeats. */
    public record FaultSpec(String at, String kind, Duration after,
                            Duration every) {
    }

    /** The path the UNS model is written to. */
    public record Output(Path unsModel) {
    }

    /** The load profile of every site, the global load where a site has none of its own. */
    public List<SiteLoad> siteLoads() {
        // The result follows the order of sites. With a global load of 0.8, a site that has its
        // own profile keeps it, and each other site gets SiteLoad.constant(0.8).
        return sites.stream().map(site -> site.loadOr(load)).toList();
    }

    /** A site of the plant, with its areas, settings and optional recorded namespace. */
    public record Site(String name, String rootTopic, SparkplugSettings sparkplug,
                       List<Area> areas, DisturbanceSettings disturbances,
                       /** This site's own load profile, or {@code null}. */
                       SiteLoad load,
                       /** The recorded namespace, or {@code null} for a generated site. */
                       Namespace namespace) {

        /** Without a recorded namespace, the site is generated. */
        public Site(String name, String rootTopic, SparkplugSettings sparkplug,
                    List<Area> areas, DisturbanceSettings disturbances, SiteLoad load) {
            this(name, rootTopic, sparkplug, areas, disturbances, load, null);
        }

        /** Without its own {@code load}, the site runs at the global constant. */
        public Site(String name, String rootTopic, SparkplugSettings sparkplug,
                    List<Area> areas, DisturbanceSettings disturbances) {
            // A null load is resolved later by loadOr.
            this(name, rootTopic, sparkplug, areas, disturbances, null);
        }

        /** Without explicit disturbances, a site makes none. */
        public Site(String name, String rootTopic, SparkplugSettings sparkplug,
                    List<Area> areas) {
            // Disturbances default to DisturbanceSettings.NONE, so no null reaches the record.
            this(name, rootTopic, sparkplug, areas, DisturbanceSettings.NONE, null);
        }

        public SiteLoad loadOr(double global) {
            // The global value is used only when the site has no profile of its own.
            return load != null ? load : SiteLoad.constant(global);
        }

        /**
         * The Edge Node id carrying the devices of {@code area} and {@code line},
         * by the configured carrier (one per site when unset).
         */
        public String gatewayId(String area, String line) {
            // A missing Sparkplug section and a section without a carrier both mean SITE. For site
            // "s1", area "a" and line "l", the ids are "s1-gateway", "a-gateway" and
            // "a-l-gateway".
            return switch (sparkplug == null ? EdgeNodePer.SITE : sparkplug.gatewayPer()) {
                case SITE -> name + "-gateway";
                case AREA -> area + "-gateway";
                case LINE -> area + "-" + line + "-gateway";
            };
        }

        /**
         * Whether any device of this site speaks Sparkplug.
         */
        public boolean hasSparkplug() {
            // A recorded site answers only from its snapshot and ignores its areas; a generated
            // site checks every area.
            return namespace != null
                    ? namespace.snapshot().hasSparkplug()
                    : areas.stream().anyMatch(Area::hasSparkplug);
        }

        /** Whether this site comes from a recorded namespace. */
        public boolean isNamespace() {
            return namespace != null;
        }
    }

    /**
     * A site recorded instead of generated: the current {@link Snapshot}, the
     * original {@link #recorded} one, the {@link #edits}, the origin of each
     * topic, and the {@link #stale} names the file references.
     */
    public record Namespace(String file, Snapshot snapshot, Snapshot recorded,
                            NamespaceEdits edits, Map<String, NamespaceEdits.Origin> origins,
                            List<String> stale) {

        /** Without edits, both snapshots are the recording. */
        public Namespace(String file, Snapshot snapshot) {
            // Edits and origins stay null and the stale list is empty; origin() treats the null
            // origins map as all recorded.
            this(file, snapshot, snapshot, null, null, List.of());
        }

        /** The origin of {@code topic}, defaulting to recorded. */
        public NamespaceEdits.Origin origin(String topic) {
            // A null map and an unknown topic both yield RECORDED.
            var origin = origins == null ? null : origins.get(topic);
            return origin != null ? origin : NamespaceEdits.Origin.RECORDED;
        }
    }

    public record Area(String kind, int lines, int cellsPerLine, Map<String, Units> machines) {

        /** Every count as plain JSON units without a bridge. */
        public static Area of(String kind, int lines, int cellsPerLine, Map<String, Integer> machines) {
            // LinkedHashMap keeps the configured machine order, and the result is wrapped
            // read-only.
            var built = new LinkedHashMap<String, Units>();
            machines.forEach((device, count) -> built.put(device, Units.json(count)));
            return new Area(kind, lines, cellsPerLine, Collections.unmodifiableMap(built));
        }

        /** Whether any cell of this area speaks Sparkplug. */
        public boolean hasSparkplug() {
            // True as soon as one unit's profile belongs to the Sparkplug family.
            return machines.values().stream().anyMatch(Units::sparkplug);
        }
    }

    /**
     * How many devices, which wire profile they speak, and whether they are
     * bridged to the UNS.
     */
    public record Units(int count, Profile profile, boolean bridge) {

        public static Units json(int count) {
            // Plain JSON units: the JSON profile and no bridge.
            return new Units(count, Profile.JSON, false);
        }

        /** Whether the device publishes Sparkplug B on the wire. */
        public boolean sparkplug() {
            return profile.family() == Format.SPARKPLUG;
        }

        /**
         * Whether the device needs the UNS structure: it publishes there itself
         * or bridges.
         */
        public boolean uns() {
            // A profile whose edge() is false always needs the structure; an edge profile needs it
            // only when bridged.
            return !profile.edge() || bridge;
        }
    }

    /**
     * The Sparkplug group, primary host, store limit, {@link EdgeNodePer
     * edge-node carrier} and history ordering.
     */
    public record SparkplugSettings(String groupId, String primaryHost, int storeLimit,
                                    EdgeNodePer edgeNodePer,
                                    /** Whether history is kept in order; {@code null} means not. */
                                    Boolean inOrderHistory) {

        public static final int DEFAULT_STORE_LIMIT = 100_000;

        /** Without a carrier or history ordering, the defaults apply. */
        public SparkplugSettings(String groupId, String primaryHost, int storeLimit) {
            this(groupId, primaryHost, storeLimit, null, null);
        }

        /** The carrier, defaulting to one Edge Node per site. */
        public EdgeNodePer gatewayPer() {
            // Null means SITE, matching Site.gatewayId when no Sparkplug settings exist.
            return edgeNodePer == null ? EdgeNodePer.SITE : edgeNodePer;
        }

        /** Whether history stays in order; only when explicitly set. */
        public boolean historyInOrder() {
            // Boolean.TRUE.equals turns null into false without unboxing.
            return Boolean.TRUE.equals(inOrderHistory);
        }
    }

    /**
     * Which Sparkplug {@code edge_node_id} carries a device.
     */
    public enum EdgeNodePer {
        /** one Edge Node for the whole site */
        SITE,
        /** one Edge Node per area */
        AREA,
        /** one Edge Node per line */
        LINE;

        /** The lower-case configuration spelling. */
        public String id() {
            // LINE gives "line", the spelling that of() accepts back.
            return name().toLowerCase(Locale.ROOT);
        }

        /** The carrier of a configuration spelling, or {@code null}. */
        public static EdgeNodePer of(String id) {
            // The match ignores case, so "Area" finds AREA. An unknown or null spelling yields
            // null, which the caller must handle.
            for (var candidate : values()) {
                if (candidate.id().equalsIgnoreCase(id)) {
                    return candidate;
                }
            }
            return null;
        }
    }

    /** How often nodes drop and devices go out, at site level. */
    public record DisturbanceSettings(double nodeDrops, double deviceOutages) {

        /** A site that makes no disturbances of its own. */
        public static final DisturbanceSettings NONE = new DisturbanceSettings(0, 0);
    }

    /**
     * The embedded OPC UA server's port, the security policies it offers, its
     * access control, whether it mirrors, and the imported namespace files.
     */
    public record OpcUa(int port, List<String> security, boolean anonymous,
                        List<User> users, boolean mirror, List<Import> imports) {

        public static final String NONE = "none";
        public static final String BASIC256SHA256 = "basic256sha256";
        public static final int DEFAULT_PORT = 4840;

        /** Anonymous access under both policies, no users, no mirror. */
        public static final OpcUa DEFAULT = new OpcUa(
                DEFAULT_PORT, List.of(NONE, BASIC256SHA256), true, List.of(), false);

        public OpcUa {
            // List.copyOf gives unmodifiable copies and throws on a null list or null elements, so
            // security and users must be present. Only imports may be null, and it becomes empty.
            security = List.copyOf(security);
            users = List.copyOf(users);
            imports = imports == null ? List.of() : List.copyOf(imports);
        }

        /** Without imports. */
        public OpcUa(int port, List<String> security, boolean anonymous,
                     List<User> users, boolean mirror) {
            this(port, security, anonymous, users, mirror, List.of());
        }

        /** A named user of the embedded server. {@code toString} hides the password. */
        public record User(String name, String password) {
            @Override
            public String toString() {
                // The password is masked so a printed configuration does not show it.
                return "User[name=" + name + ", password="
                        + (password == null ? "null" : "***") + "]";
            }
        }

        /** One imported file and the space derived from it. */
        public record Import(String file, ImportedSpace space) {
            @Override
            public String toString() {
                // Only the node count of the space is printed, and it must not be null.
                return "Import[" + file + ", " + space.nodes().size() + " nodes]";
            }
        }
    }

    /**
     * Replaces one site's load profile, returning a new Environment.
     */
    public Environment withSiteLoad(int index, SiteLoad newLoad) {
        // The site list may be unmodifiable, so it is copied before the change. An index out of
        // range throws IndexOutOfBoundsException.
        var updated = new ArrayList<>(sites);
        var site = updated.get(index);
        // Every other site component, including a recorded namespace, is kept.
        updated.set(index, new Site(site.name(), site.rootTopic(), site.sparkplug(),
                site.areas(), site.disturbances(), newLoad, site.namespace()));
        // The new list is stored as an unmodifiable copy, and the global load stays unchanged.
        return new Environment(seed, broker, time, company, List.copyOf(updated), faults, output,
                load, nodes, kinds, opcua);
    }
}
