/*
 * Reads a namespace snapshot document, JSON or YAML, into immutable records of topics, patterns
 * and Sparkplug groups, keeping going past bad entries and listing them as warnings. A caller
 * confines the file name to a base directory with inside(), then read() returns a cached result or
 * calls readOnce(), which reads the bytes up to a size bound and hands the text to parse().
 * parse() creates a fresh Reader for each document; that Reader walks the parsed tree and holds
 * the only state of one parse: the warnings and the running metric count. The static cache and the
 * JSON mapper are shared by all callers; hard limits and structural errors end a parse with
 * Invalid.
 */
package de.zentevex.plantfx.namespace;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;

/**
 * A namespace snapshot: a YAML or JSON document that says what topics exist and, per topic, how the payload looks. One document, two replay parts: the general one (topics by exact name, patterns) and the Sparkplug one ({@code sparkplug:}, groups and edge nodes with their devices and metrics).<br>
 * <p>
 * This is the plain data of the document, parsed leniently: values that are malformed or out of bounds are skipped or clamped and named in {@link #warnings}. A document is rejected when it is unreadable, lacks the key {@code snapshot} (its version), has an unsupported version, has mistyped sections, or exceeds the topic, metric or schema limits.<br>
 */
public record Snapshot(String version, Snapshot.Source source, String privacy, List<Snapshot.Topic> topics, List<Snapshot.Pattern> patterns, List<Snapshot.Group> groups, List<String> warnings) {

    /**
     * What the snapshot document says about its origin; every value is optional.
     *
     * @param tool    Who wrote the snapshot.
     * @param kind    The kind of snapshot.
     * @param filter  The topic filter the snapshot was taken from.
     * @param from    The beginning of the window the counts and rates were observed in.
     * @param to      The end of the window the counts and rates were observed in.
     * @param broker  The broker.
     */
    public record Source(String tool, String kind, String filter, Instant from, Instant to, String broker) {
        /**
         * The observation window in seconds, with millisecond precision. A missing end gives 0,
         * and so does a reversed window, through the max with 0. Example: from 10:00:00.000 to
         * 10:00:01.500 gives 1.5.
         */
        public double seconds() {
            return (from == null || to == null) ? 0.0 : Math.max(0.0, Duration.between(from, to).toMillis() / 1000.0);
        }
    }

    /**
     * One topic of the general part: an exact name plus the value space of its payloads.
     *
     * @param topic     The topic name, no wildcards.
     * @param count     How often the topic was seen (one when the document gives no count).
     * @param rate      Messages per second.
     * @param retained  Whether the broker holds a retained message under the topic.
     * @param qos       The quality of service (0, 1 or 2); clamped from other values.
     * @param payload   The payload description, or {@link Payload#EMPTY} when the document gives none.
     */
    public record Topic(String topic, long count, Double rate, boolean retained, int qos, Payload payload) {
    }

    /**
     * The value space of one payload.
     *
     * @param format    The payload format ({@code json} when the document names none, {@code empty} for {@link #EMPTY}).
     * @param schema    The payload's schema document, or {@code null}.
     * @param fields    The field table per JSON pointer, or empty.
     * @param text      The text description, or {@code null}.
     * @param size      The payload size bounds, or {@code null}.
     * @param examples  Example payloads.
     */
    public record Payload(String format, Map<String, Object> schema, Map<String, Field> fields, Text text, Size size, List<String> examples) {
        /**
         * The shared payload for a topic whose document entry has no payload at all; its
         * collections are immutable, so it can be handed to every such topic.
         */
        public static final Payload EMPTY = new Payload("empty", null, Map.of(), null, null, List.of());
    }

    /**
     * The value space of one JSON field.
     *
     * @param type       The field's type or {@code null}.
     * @param min        The smallest number or {@code null}.
     * @param max        The largest number or {@code null}.
     * @param decimals   The number of decimal places (0..15) or {@code null}.
     * @param values     The distinct values in first-seen order, at most {@link #MAX_VALUES}.
     * @param minLength  The shortest length in bytes or {@code null}.
     * @param maxLength  The longest length in bytes or {@code null}.
     * @param format     The format tag of a string field or {@code null}.
     */
    public record Field(String type, Double min, Double max, Integer decimals, List<String> values, Integer minLength, Integer maxLength, String format) {
    }

    /**
     * The value space of a text payload: the minimum and maximum length in bytes and the distinct values.
     */
    public record Text(Integer minLength, Integer maxLength, List<String> values) {
    }

    /**
     * The lower and upper bound of a payload's size in bytes.
     */
    public record Size(Integer min, Integer max) {
    }

    /**
     * One pattern of the general part: a topic name with placeholders that stands for {@link #topics} topics; {@link #count} is the message count, when the document gives one.
     */
    public record Pattern(String pattern, long topics, Long count, Double rate, Payload payload) {
    }

    /**
     * One Sparkplug group: its id, its host ids and its edge nodes.
     */
    public record Group(String id, List<String> hosts, List<Node> edgeNodes) {
    }

    /**
     * One Sparkplug edge node with its metrics, template definitions and devices.
     *
     * @param dialect    {@code ignition} or {@code spec}.
     * @param truncated  The document marks the node's birth as truncated.
     */
    public record Node(String id, String dialect, boolean truncated, Double rate, List<Metric> metrics, List<TemplateDef> templates, List<Device> devices) {
        /**
         * Only the exact lower-case string counts; the Reader stores every other dialect as spec.
         */
        public boolean ignition() {
            return "ignition".equals(dialect);
        }
    }

    /**
     * One edge node's device: an id and its metrics.
     *
     * @param truncated  The document marks the device's birth as truncated.
     */
    public record Device(String id, boolean truncated, Double rate, List<Metric> metrics) {
    }

    /**
     * One Sparkplug metric.
     *
     * @param name      The metric name.
     * @param alias     The alias, or {@code null}.
     * @param datatype  The datatype.
     * @param inBirth   Whether the metric is in the birth ({@code "true"} when the document does not say).
     * @param stats     Numeric and text value space (min, max, values), or {@code null}.
     * @param template  The name of the template the metric instantiates, or {@code null} for plain metrics.
     * @param metrics   The members of a template (empty for plain metrics).
     */
    public record Metric(String name, Long alias, String datatype, Map<String, Object> properties, Double rate, Stats stats, String inBirth, String template, List<Metric> metrics) {
        /** The {@code engUnit} property, or {@code ""}. */
        public String unit() {
            // The property is read by name with no type check; a number becomes its decimal text,
            // for example 5 gives "5".
            Object u = properties == null ? null : properties.get("engUnit");
            return u == null ? "" : String.valueOf(u);
        }
    }

    /**
     * Value space of a metric: numeric min/max plus the distinct text values.
     */
    public record Stats(Double min, Double max, List<String> values) {
    }

    /**
     * A Sparkplug template definition: its member metrics and its parameter values.
     */
    public record TemplateDef(String name, String version, List<Metric> metrics, Map<String, String> parameters) {
    }

    /** A snapshot without warnings. */
    public Snapshot(String version, Source source, String privacy, List<Topic> topics, List<Pattern> patterns, List<Group> groups) {
        // Routes to the canonical constructor with an immutable empty warning list.
        this(version, source, privacy, topics, patterns, groups, List.of());
    }

    /** The number of topics the document declares, whether listed directly or stood for by patterns. */
    public long replayedTopics() {
        // With listed topics the patterns are not counted at all. Without them the patterns'
        // declared counts are added up; for example, patterns standing for 3 and 5 topics give 8.
        // The Reader keeps that sum at MAX_TOPICS or below.
        return patternsOnly() ? patterns.stream().mapToLong(Pattern::topics).sum() : topics.size();
    }

    /** Patterns without listed topics. */
    public boolean patternsOnly() {
        // True only when the topics list is empty and there is at least one pattern; an empty
        // document gives false.
        return topics.isEmpty() && !patterns.isEmpty();
    }

    /** Whether any Sparkplug group has edge nodes. */
    public boolean hasSparkplug() {
        // A group that has only hosts and no edge nodes does not count.
        return groups.stream().anyMatch(g -> !g.edgeNodes().isEmpty());
    }

    /** Why a document is not a snapshot at all (unreadable, foreign, version not supported). */
    public static final class Invalid extends Exception {
        /**
         * Carries a message meant for the user; the Reader builds these messages from its own
         * wording and keeps at most the first line of parser output.
         */
        public Invalid(String message) {
            super(message);
        }
    }

    /**
     * Largest number of characters the YAML and JSON parsers accept.
     */
    public static final int CODE_POINT_LIMIT = 1 << 30;

    /** Largest snapshot file read. */
    public static final long MAX_BYTES = 256L * 1024 * 1024;

    /** Most YAML aliases allowed for collections. */
    static final int MAX_ALIASES = 5;

    /** Most general-part topics replayed (listed topics, or the topics the patterns stand for). */
    public static final long MAX_TOPICS = 1_000_000;

    /** The same limit on Sparkplug metrics over the whole snapshot. */
    static final int MAX_METRICS = 1_000_000;

    /** A snapshot file path relative to {@code base}; absolute paths, {@code ..} and links out of {@code base} are refused. */
    public static Path inside(Path base, String file) throws Invalid {
        // Checks run in order: a parseable path, not absolute, no .. segment, an existing regular
        // file, and last a real path inside the real base. The last check needs the file to exist,
        // because toRealPath resolves links on disk.
        Path rel;
        try {
            rel = Path.of(file);
        } catch (InvalidPathException e) {
            throw new Invalid("not a path: " + file);
        }
        // The checks for a leading slash or backslash also catch rooted paths that isAbsolute does
        // not flag on every platform, such as \dir on Windows.
        if (rel.isAbsolute() || file.startsWith("/") || file.startsWith("\\")) {
            throw new Invalid("a snapshot path is relative to the environment file's directory, not absolute: " + file);
        }
        // The segments are checked before normalize, so a..b passes as a name, while a/../b is
        // refused although it would normalize to b.
        for (Path part : rel) {
            if (part.toString().equals("..")) {
                throw new Invalid("a snapshot path stays inside the environment file's directory (no ..): " + file);
            }
        }
        // A null base stands for the working directory.
        Path dir = base == null ? Path.of("").toAbsolutePath() : base.toAbsolutePath();
        Path resolved = dir.resolve(rel).normalize();
        if (!Files.isRegularFile(resolved)) {
            throw new Invalid("no such snapshot file: " + file + " (relative paths start at the environment file's directory)");
        }
        try {
            Path real = resolved.toRealPath();
            // Both sides are real paths, so a link inside the base that points elsewhere is
            // caught; startsWith on Path compares whole segments, so /data2 does not count as
            // inside /data.
            if (!real.startsWith(dir.toRealPath())) {
                throw new Invalid("the snapshot " + file + " links outside the environment file's directory");
            }
            return real;
        } catch (IOException e) {
            // Only the exception's type name reaches the message, not its text.
            throw new Invalid("cannot read the snapshot (" + e.getClass().getSimpleName() + ")");
        }
    }

    /** Bounds on a payload schema's depth and node count. */
    static final int MAX_SCHEMA_DEPTH = 32;
    static final int MAX_SCHEMA_NODES = 10_000;

    /** Length bound in bytes for text and size values. */
    public static final int MAX_PAYLOAD = 256 * 1024;
    /** Array positions a field pointer may address: 0 up to this, exclusive. */
    public static final int MAX_ARRAY = 1_000;
    /** Highest number of decimal places kept. */
    static final int MAX_DECIMALS = 15;
    /** Most fields kept per payload. */
    public static final int MAX_FIELDS = 10_000;
    /** Deepest JSON pointer kept. */
    static final int MAX_POINTER_DEPTH = 32;
    /** Most distinct values kept per value set. */
    static final int MAX_VALUES = 1000;

    /** Recently read snapshots, keyed by path, size and modification time. */
    private static final Map<String, SoftReference<Snapshot>> CACHE = Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<Snapshot>>(16, 0.75F, true) {
        // The map is built in access order, so after a get the entry moves to the end and the
        // least recently used one is evicted.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Snapshot>> eldest) {
            // At most eight snapshots are kept; when a ninth is put, the eldest entry goes.
            return size() > 8;
        }
    });

    /**
     * One read snapshot: the bytes as they were read, and the parsed document.
     */
    public record Read(byte[] bytes, Snapshot snapshot) {
    }

    /** Reads and parses a snapshot, reusing a cached one while path, size and modification time are unchanged. */
    public static Snapshot read(Path file) throws Invalid {
        // The key changes when the file is rewritten with a new size or modification time, so a
        // changed file is parsed again; an edit that keeps both values returns the cached
        // snapshot.
        String key;
        try {
            key = file.toAbsolutePath().normalize() + "|" + Files.size(file) + "|" + Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            throw new Invalid("cannot read the snapshot (" + e.getClass().getSimpleName() + ")");
        }
        SoftReference<Snapshot> ref = CACHE.get(key);
        // The soft reference can be cleared by the garbage collector under memory pressure; a
        // cleared entry counts as a miss and is parsed again.
        Snapshot cached = ref == null ? null : ref.get();
        if (cached != null) {
            return cached;
        }
        // Between the get and the put no lock is held, so two threads may parse the same file and
        // the later put wins; both results are equal parses of the same bytes.
        Snapshot s = readOnce(file).snapshot();
        CACHE.put(key, new SoftReference<>(s));
        return s;
    }

    /**
     * Returns the raw bytes alongside the parse, for callers that need exactly what was read;
     * unlike read() it never consults or fills the cache.
     */
    public static Read readOnce(Path file) throws Invalid {
        byte[] bytes;
        try {
            // The size check up front refuses a large file without reading it.
            if (Files.size(file) > MAX_BYTES) {
                throw new Invalid("the snapshot is larger than 256 MB");
            }
            // With NOFOLLOW_LINKS, a file that is itself a symbolic link fails to open and the
            // failure becomes Invalid.
            try (var in = Files.newInputStream(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                // One byte more than the limit is requested, so a file that grew after the size
                // check is detected below instead of being cut short silently.
                bytes = in.readNBytes((int) MAX_BYTES + 1);
            }
        } catch (IOException e) {
            throw new Invalid("cannot read the snapshot (" + e.getClass().getSimpleName() + ")");
        }
        if (bytes.length > MAX_BYTES) {
            throw new Invalid("the snapshot is larger than 256 MB");
        }
        // The bytes are decoded as UTF-8; malformed sequences become replacement characters, not
        // an error.
        return new Read(bytes, parse(new String(bytes, StandardCharsets.UTF_8)));
    }

    /** The shared JSON reader. */
    private static final ObjectMapper JSON = jsonMapper();

    /**
     * Jackson's default stream limits are replaced so that JSON snapshots get the same string size
     * as the YAML loader's code point limit.
     */
    private static ObjectMapper jsonMapper() {
        // Strings up to the code point limit, no document length limit, nesting up to 200 levels.
        ObjectMapper m = new ObjectMapper();
        m.getFactory().setStreamReadConstraints(StreamReadConstraints.builder().maxStringLength(Snapshot.CODE_POINT_LIMIT).maxDocumentLength(-1).maxNestingDepth(200).build());
        return m;
    }

    /** Parses a snapshot document: as JSON when it starts with {@code {}, as YAML otherwise. */
    public static Snapshot parse(String text) throws Invalid {
        // Deep nesting can exhaust the stack in the parsers or in the Reader's recursive schema
        // copy; the error is turned into Invalid so the caller does not get an Error.
        try {
            return new Reader().snapshot(text);
        } catch (StackOverflowError e) {
            throw new Invalid("the snapshot is nested too deeply");
        }
    }

    /**
     * Used once per document and then dropped. metrics counts every Sparkplug metric read so far,
     * across all nodes, devices and templates; warned counts every warning, including those no
     * longer stored.
     */
    private static final class Reader {
        final List<String> warnings = new ArrayList<>();
        int metrics;
        int warned;

        /**
         * Records a warning; at most 1000 are kept.
         */
        void warn(String w) {
            // The counter goes up on every call, so the list holds the first 1000 warnings while
            // later ones are counted but dropped.
            if (warned++ < 1000) {
                warnings.add(w);
            }
        }

        Snapshot snapshot(String text) throws Invalid {
            // Leading whitespace is removed only to choose the parser; JSON reads the trimmed
            // text, YAML the full text.
            String trimmed = text.stripLeading();
            Object root;
            try {
                if (trimmed.startsWith("{")) {
                    root = JSON.readValue(trimmed, Map.class);
                } else {
                    // The alias limit bounds how many anchors a YAML document may expand into
                    // collections, which keeps small documents from growing into huge trees.
                    root = new Load(LoadSettings.builder().setCodePointLimit(Snapshot.CODE_POINT_LIMIT).setMaxAliasesForCollections(MAX_ALIASES).build()).loadFromString(text);
                }
            } catch (IOException | RuntimeException e) {
                // Parser messages can quote input lines; only the first line is kept.
                throw new Invalid("not a YAML or JSON document: " + firstLine(e.getMessage()));
            }
            if (root instanceof Map<?, ?> m) {
                // Only the presence of the key is required here; its value can be of any type and
                // is judged as text below.
                Object v = m.get("snapshot");
                if (v == null) {
                    throw new Invalid("no namespace snapshot: the key 'snapshot' (the format version) is missing");
                }
                String version = String.valueOf(v);
                // Accepts "1" and any text starting with "1.". Example: a YAML 1.0 reads as a
                // Double and prints as "1.0", which passes; 10 prints as "10" and 2.0 as "2.0",
                // and both are refused.
                if (!version.equals("1") && !version.startsWith("1.")) {
                    throw new Invalid("snapshot format " + version + " is not supported (1.x is)");
                }
                try {
                    // A missing source section becomes an empty map, so every Source field is
                    // null.
                    Source source = source(map(m.get("source")));

                    // The general part: topics by exact name. Malformed ones are skipped and named, not fatal.
                    List<Topic> topics = new ArrayList<>();
                    Set<String> seen = new HashSet<>();
                    // A missing topics section gives an empty list; a non-list throws and ends the
                    // parse through the catch below.
                    List<?> rawTopics = list(m.get("topics"));
                    // This limit is checked on the raw entries before any are filtered, so skipped
                    // entries count toward it too.
                    if (rawTopics.size() > MAX_TOPICS) {
                        throw new Invalid("the snapshot has " + rawTopics.size() + " topics; at most " + MAX_TOPICS + " are replayed");
                    }
                    for (int i = 0; i < rawTopics.size(); i++) {
                        Map<?, ?> tm = map(rawTopics.get(i));
                        String topic = str(tm.get("topic"));
                        String where = "topics[" + i + "]";
                        // Sparkplug topics belong to the sparkplug part.
                        String bad = topic != null && (topic.equals("spBv1.0") || topic.startsWith("spBv1.0/")) ? "is a Sparkplug topic (the snapshot's sparkplug part replays those)" : topicProblem(topic);
                        if (bad != null) {
                            warn(where + ": skipped, the topic " + bad);
                        } else if (!seen.add(topic)) {
                            warn(where + ": skipped, the topic " + topic + " is listed twice");
                        } else {
                            // A missing or non-numeric qos gives 0; the clamp then maps, for
                            // example, 5 to 2 and -1 to 0, while 1.6 rounds to 2.
                            long qos = lng(tm.get("qos"), 0, where + ".qos");
                            // A missing count gives 1, so a listed topic always counts as seen at
                            // least once; retained is true only for a boolean true or the text
                            // true.
                            topics.add(new Topic(topic, lng(tm.get("count"), 1, where + ".count"), rate(tm.get("rate"), where), bool(tm.get("retained")), (int) Math.max(0, Math.min(2, qos)), payload(tm.get("payload"), where)));
                        }
                    }

                    // The pattern part: names with placeholders that stand for many topics; malformed ones are skipped and named.
                    List<Pattern> patterns = new ArrayList<>();
                    List<?> rawPatterns = list(m.get("patterns"));
                    for (int i = 0; i < rawPatterns.size(); i++) {
                        Map<?, ?> pm = map(rawPatterns.get(i));
                        String pattern = str(pm.get("pattern"));
                        String where = "patterns[" + i + "]";
                        String bad = patternProblem(pattern);
                        if (bad != null) {
                            warn(where + ": skipped, the pattern " + bad);
                        } else {
                            Object count = pm.get("count");
                            // The topic count is raised to at least 1; for example, 0 or -4
                            // becomes 1, and a missing value becomes 1.
                            long n = Math.max(1, lng(pm.get("topics"), 1, where + ".topics"));
                            // Unlike a topic, a pattern without a payload keeps null rather than
                            // Payload.EMPTY, and a missing count stays null rather than 1.
                            patterns.add(new Pattern(pattern, n, count == null ? null : lng(count, 0, where + ".count"), rate(pm.get("rate"), where), pm.get("payload") == null ? null : payload(pm.get("payload"), where)));
                        }
                    }
                    // Without listed topics the patterns' topics count against MAX_TOPICS, and names an earlier pattern makes too are named in a warning.
                    if (topics.isEmpty()) {
                        long total = 0;
                        for (Pattern p : patterns) {
                            // Each term is capped at one past the limit and the sum is checked
                            // after every addition, so the running total stays within a few
                            // million and cannot overflow. Example: patterns of 600,000 and
                            // 500,000 topics fail at the second, with a total of 1,100,000.
                            total += Math.min(p.topics(), MAX_TOPICS + 1);
                            if (total > MAX_TOPICS) {
                                throw new Invalid("the snapshot's patterns stand for more than " + MAX_TOPICS + " topics; at most that many are replayed");
                            }
                        }
                        // made gathers every name produced so far across all patterns, in pattern
                        // order, so a name is reported under the later pattern that repeats it.
                        Set<String> made = new HashSet<>();
                        for (int i = 0; i < patterns.size(); i++) {
                            long dup = 0;
                            // Runs each pattern's whole expansion once, up to its declared topic
                            // count, which the check above has bounded.
                            for (String t : Patterns.iterate(patterns.get(i).pattern(), patterns.get(i).topics())) {
                                if (!made.add(t)) {
                                    dup++;
                                }
                            }
                            if (dup > 0) {
                                warn("patterns[" + i + "]: " + dup + " of its topics come from an earlier pattern too; they are replayed once");
                            }
                        }
                    } else {
                        // With listed topics each pattern is capped at MAX_TOPICS.
                        patterns.replaceAll(p -> p.topics() > MAX_TOPICS ? new Pattern(p.pattern(), MAX_TOPICS, p.count(), p.rate(), p.payload()) : p);
                    }

                    // A missing sparkplug section gives an empty map and therefore no groups.
                    List<Group> groups = groups(map(m.get("sparkplug")));

                    Object privacy = m.get("privacy");
                    // Privacy defaults to ranges; every list handed to the record is an immutable
                    // copy, including the warnings collected so far.
                    return new Snapshot(version, source, privacy == null ? "ranges" : String.valueOf(privacy), List.copyOf(topics), List.copyOf(patterns), List.copyOf(groups), List.copyOf(warnings));
                } catch (ClassCastException | IllegalArgumentException e) {
                    // The map and list helpers throw IllegalArgumentException for a mistyped
                    // section; here it becomes a rejection of the whole document.
                    throw new Invalid("not a namespace snapshot: " + firstLine(e.getMessage()));
                }
            }
            // Reached for a top level that is a list, a scalar, or nothing, such as an empty YAML
            // document.
            throw new Invalid("a snapshot is a mapping at its top level");
        }

        /** The Sparkplug part: groups, edge nodes and devices; malformed or repeated ids are skipped and named. */
        private List<Group> groups(Map<?, ?> sp) throws Invalid {
            // Groups, edge nodes and devices are walked in nesting order, each id checked first
            // for form and then for uniqueness within its parent; a skipped group drops all of its
            // nodes, and a skipped node drops its devices.
            List<Group> groups = new ArrayList<>();
            Set<String> groupIds = new HashSet<>();
            List<?> raw = list(sp.get("groups"));
            for (int gi = 0; gi < raw.size(); gi++) {
                Map<?, ?> gm = map(raw.get(gi));
                String gw = "sparkplug.groups[" + gi + "]";
                String gid = str(gm.get("id"));
                // Through short-circuiting, an invalid id is never added to the set, so it cannot
                // cause a later valid entry to be reported as a duplicate.
                if (!sparkplugId(gid, gw) || !unique(groupIds, gid, gw)) {
                    continue;
                }
                List<Node> nodes = new ArrayList<>();
                Set<String> nodeIds = new HashSet<>();
                List<?> rawNodes = list(gm.get("edgeNodes"));
                for (int ni = 0; ni < rawNodes.size(); ni++) {
                    Map<?, ?> nm = map(rawNodes.get(ni));
                    String nw = gw + ".edgeNodes[" + ni + "]";
                    String nid = str(nm.get("id"));
                    if (!sparkplugId(nid, nw) || !unique(nodeIds, nid, nw)) {
                        continue;
                    }
                    List<Device> devices = new ArrayList<>();
                    Set<String> deviceIds = new HashSet<>();
                    List<?> rawDevices = list(nm.get("devices"));
                    for (int di = 0; di < rawDevices.size(); di++) {
                        Map<?, ?> dm = map(rawDevices.get(di));
                        String dw = nw + ".devices[" + di + "]";
                        String did = str(dm.get("id"));
                        if (!sparkplugId(did, dw) || !unique(deviceIds, did, dw)) {
                            continue;
                        }
                        // A device birth counts as truncated only when it is exactly the text
                        // truncated; its metrics are read at depth 0, so they can have template
                        // members.
                        devices.add(new Device(did, "truncated".equals(str(dm.get("birth"))), rate(dm.get("rate"), dw), metrics(dm.get("metrics"), 0, dw)));
                    }
                    List<TemplateDef> templates = new ArrayList<>();
                    List<?> rawTemplates = list(nm.get("templates"));
                    for (int ti = 0; ti < rawTemplates.size(); ti++) {
                        Map<?, ?> tm = map(rawTemplates.get(ti));
                        // Parameter names and values are kept as text.
                        Map<String, String> params = new LinkedHashMap<>();
                        // Parameters are kept in document order; null keys or values become the
                        // text null.
                        map(tm.get("parameters")).forEach((k, pv) -> params.put(String.valueOf(k), String.valueOf(pv)));
                        // Template members are read at depth 1, so members of members are ignored
                        // with a warning; template names and versions are not checked or
                        // deduplicated.
                        templates.add(new TemplateDef(str(tm.get("name")), str(tm.get("version")), metrics(tm.get("metrics"), 1, nw + ".templates[" + ti + "]"), params));
                    }
                    String dialect = str(nm.get("dialect"));
                    // Any dialect other than ignition, including a missing one, is stored as spec.
                    Node node = new Node(nid, "ignition".equals(dialect) ? "ignition" : "spec", "truncated".equals(str(nm.get("birth"))), rate(nm.get("rate"), nw), metrics(nm.get("metrics"), 0, nw), List.copyOf(templates), List.copyOf(devices));
                    // The check runs on the finished node so that its metrics and its devices'
                    // metrics are all in place.
                    aliases(node, nw);
                    nodes.add(node);
                }
                // Host entries are turned into text without checks; a null entry becomes the text
                // null.
                groups.add(new Group(gid, list(gm.get("hosts")).stream().map(String::valueOf).toList(), List.copyOf(nodes)));
            }
            return groups;
        }

        /** Warns about an alias used by more than one metric of a node and its devices. */
        private void aliases(Node node, String where) {
            // One alias set covers the node's metrics, its devices' metrics and their template
            // members, so an alias reused on a device clashes with the node's. Example: node alias
            // 3 and device alias 3 give one warning. Template definitions' metrics are not
            // checked.
            Set<Long> seen = new HashSet<>();
            List<Metric> all = new ArrayList<>();
            collect(node.metrics(), all);
            node.devices().forEach(d -> collect(d.metrics(), all));
            for (Metric m : all) {
                if (m.alias() != null && !seen.add(m.alias())) {
                    warn(where + ": alias " + m.alias() + " is used twice; the replay gives the later metric another one");
                }
            }
        }

        /**
         * Flattens one level of members, which is all that the metrics reader keeps.
         */
        private static void collect(List<Metric> metrics, List<Metric> out) {
            for (Metric m : metrics) {
                out.add(m);
                out.addAll(m.metrics());
            }
        }

        /**
         * Adds the id and warns on a repeat; the first occurrence always wins.
         */
        private boolean unique(Set<String> ids, String id, String where) {
            if (!ids.add(id)) {
                warn(where + ": skipped, the id " + id + " is listed twice");
                return false;
            }
            return true;
        }

        /** Sparkplug ids are topic segments: no /, + or #, and the limits of MQTT topic names. */
        private boolean sparkplugId(String id, String where) {
            // The checks run in order: missing, a separator or wildcard, then the full topic name
            // rules, which also refuse a leading $, NUL and unpaired surrogates.
            String bad = id == null || id.isEmpty() ? "is missing" : (id.contains("/") || id.contains("+") || id.contains("#")) ? "contains /, + or #" : topicProblem(id);
            if (bad != null) {
                warn(where + ": skipped, its id " + bad);
                return false;
            }
            return true;
        }

        /**
         * Unparseable times become null without a warning, which makes seconds() return 0.
         */
        private Source source(Map<?, ?> m) {
            return new Source(str(m.get("tool")), str(m.get("kind")), str(m.get("filter")), instant(m.get("from")), instant(m.get("to")), str(m.get("broker")));
        }

        /**
         * A payload entry explicitly set to null gives the same EMPTY payload as a missing one; a
         * non-map value throws and ends the parse.
         */
        private Payload payload(Object raw, String where) throws Invalid {
            if (raw == null) {
                return Payload.EMPTY;
            }
            Map<?, ?> m = map(raw);
            String w = where + ".payload";
            String format = str(m.get("format"));
            Map<String, Field> fields = new LinkedHashMap<>();
            Map<?, ?> rawFields = map(m.get("fields"));
            // The warning is given once with the full count; the loop below keeps the fields in
            // document order and stops at the limit.
            if (rawFields.size() > MAX_FIELDS) {
                warn(w + ".fields: the first " + MAX_FIELDS + " of " + rawFields.size() + " fields kept");
            }
            for (var e : rawFields.entrySet()) {
                if (fields.size() >= MAX_FIELDS) {
                    break;
                }
                // A null key becomes the empty pointer, which addresses the whole payload.
                String pointer = e.getKey() == null ? "" : String.valueOf(e.getKey());
                // Long pointers are cut to 80 characters in warnings only; the field is stored
                // under the full pointer.
                String fw = w + ".fields[" + (pointer.length() > 80 ? pointer.substring(0, 80) + "\u2026" : pointer) + "]";
                // Depth is the number of slashes; for example /a/b has two, and a pointer with 33
                // slashes is skipped.
                if (pointer.chars().filter(c -> c == '/').count() > MAX_POINTER_DEPTH) {
                    warn(fw + ": skipped, deeper than " + MAX_POINTER_DEPTH + " levels");
                    continue;
                }
                // Pointers into array positions from MAX_ARRAY on are skipped.
                if (arrayIndexTooLarge(pointer)) {
                    warn(fw + ": skipped, arrays are replayed with at most " + MAX_ARRAY + " elements");
                    continue;
                }
                Map<?, ?> f = map(e.getValue());
                // Both lengths go through one call, so they are clamped first and then swapped if
                // the minimum exceeds the maximum.
                Integer[] len = lengths(integer(f.get("minLength"), fw), integer(f.get("maxLength"), fw), fw);
                Integer decimals = integer(f.get("decimals"), fw);
                // Out-of-range decimals are clamped, not dropped: 20 becomes 15 and -1 becomes 0.
                if (decimals != null && (decimals < 0 || decimals > MAX_DECIMALS)) {
                    warn(fw + ": decimals " + decimals + " clamped to 0.." + MAX_DECIMALS);
                    decimals = Math.max(0, Math.min(MAX_DECIMALS, decimals));
                }
                // The min and max of numbers are not swapped or clamped like lengths; only
                // non-finite or unreadable values are dropped.
                fields.put(pointer, new Field(str(f.get("type")), dbl(f.get("min"), fw + ".min"), dbl(f.get("max"), fw + ".max"), decimals, values(f.get("values"), fw), len[0], len[1], str(f.get("format"))));
            }
            Text text = null;
            if (m.get("text") != null) {
                // An explicit null for text is handled by the null check above; a non-map value
                // throws.
                Map<?, ?> t = map(m.get("text"));
                Integer[] len = lengths(integer(t.get("minLength"), w), integer(t.get("maxLength"), w), w + ".text");
                text = new Text(len[0], len[1], values(t.get("values"), w + ".text"));
            }
            Size size = null;
            if (m.get("size") != null) {
                Map<?, ?> sz = map(m.get("size"));
                // Size bounds share the length rules: clamped to 0..MAX_PAYLOAD and swapped when
                // reversed.
                Integer[] b = lengths(integer(sz.get("min"), w), integer(sz.get("max"), w), w + ".size");
                size = new Size(b[0], b[1]);
            }
            // The schema is copied with bounds on its depth and size.
            Map<String, Object> schema = null;
            // A schema that is not a mapping is ignored without a warning.
            if (m.get("schema") instanceof Map<?, ?> sm) {
                schema = schema(sm, w + ".schema");
            }
            // A missing format means json; the fields map is wrapped read-only, and the examples
            // are kept as given, with null entries turned into empty strings.
            return new Payload(format == null ? "json" : format, schema, Collections.unmodifiableMap(fields), text, size, strings(m.get("examples")));
        }

        /**
         * Clamps both lengths to 0..MAX_PAYLOAD and swaps a minimum above the maximum.
         */
        private Integer[] lengths(Integer min, Integer max, String where) {
            // Example: a minimum of 500 and a maximum of 100 give [100, 500] with a warning; a
            // minimum of -5 becomes 0 before the comparison.
            Integer a = clampLength(min, where);
            Integer b = clampLength(max, where);
            if (a != null && b != null && a > b) {
                warn(where + ": minimum above maximum, swapped");
                return new Integer[] { b, a };
            }
            return new Integer[] { a, b };
        }

        private Integer clampLength(Integer v, String where) {
            if (v == null) {
                return null;
            }
            if (v < 0 || v > MAX_PAYLOAD) {
                warn(where + ": length " + v + " clamped to 0.." + MAX_PAYLOAD + " bytes");
                return Math.max(0, Math.min(MAX_PAYLOAD, v));
            }
            return v;
        }

        /**
         * Whether a numeric segment of the pointer addresses an array position of MAX_ARRAY or more.
         */
        private boolean arrayIndexTooLarge(String pointer) {
            // The limit -1 keeps empty segments, which are then skipped; a segment is numeric only
            // when every character is a digit.
            for (String seg : pointer.split("/", -1)) {
                if (!seg.isEmpty() && seg.chars().allMatch(Character::isDigit)) {
                    // A segment longer than four digits counts as too large without being parsed,
                    // which also keeps parseInt clear of overflow; otherwise, for example,
                    // /items/1000 is refused and /items/999 is kept.
                    if (seg.length() > 4 || Integer.parseInt(seg) >= MAX_ARRAY) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Copies the schema document as unmodifiable maps and lists, bounded in depth and nodes; a self-reference (a YAML anchor used inside itself) is refused.
         */
        private Map<String, Object> schema(Map<?, ?> raw, String where) throws Invalid {
            // The one-element array is a counter shared through the recursion, so nodes are
            // counted over the whole schema and not per branch.
            int[] nodes = { 0 };
            // The path set compares by identity, so it detects the same object met again, as YAML
            // anchors can produce.
            return (Map<String, Object>) copy(raw, 0, Collections.newSetFromMap(new IdentityHashMap<>()), nodes, where);
        }

        private Object copy(Object o, int depth, Set<Object> path, int[] nodes, String where) throws Invalid {
            // Every value counts as a node, scalars included, and the count runs before any other
            // check.
            if (++nodes[0] > MAX_SCHEMA_NODES) {
                throw new Invalid(where + ": the schema has more than " + MAX_SCHEMA_NODES + " nodes");
            }
            if (!(o instanceof Map) && !(o instanceof List)) {
                // Non-finite doubles become null.
                return o instanceof Double d && !Double.isFinite(d) ? null : o;
            }
            // Depth is checked only for maps and lists, so scalars at the level just past the
            // limit are still kept.
            if (depth > MAX_SCHEMA_DEPTH) {
                throw new Invalid(where + ": the schema is nested deeper than " + MAX_SCHEMA_DEPTH + " levels");
            }
            // The set holds only the current chain of ancestors; the finally below removes each
            // container on the way back up, so a shared anchor used in two sibling places is
            // copied twice, and only a cycle is refused.
            if (!path.add(o)) {
                throw new Invalid(where + ": the schema refers to itself");
            }
            try {
                if (o instanceof Map<?, ?> m) {
                    Map<String, Object> out = new LinkedHashMap<>();
                    for (var e : m.entrySet()) {
                        // Keys become their text form; two keys with the same text collapse, and
                        // the later value wins.
                        out.put(String.valueOf(e.getKey()), copy(e.getValue(), depth + 1, path, nodes, where));
                    }
                    return Collections.unmodifiableMap(out);
                }
                List<Object> out = new ArrayList<>();
                for (Object e : (List<?>) o) {
                    out.add(copy(e, depth + 1, path, nodes, where));
                }
                return Collections.unmodifiableList(out);
            } finally {
                path.remove(o);
            }
        }

        /** The metrics of one level: depth 0 are node or device metrics, depth 1 the members of a template, which have no members of their own. */
        private List<Metric> metrics(Object raw, int depth, String where) throws Invalid {
            // The metric counter is never reset, so nodes, devices and templates all add to the
            // one snapshot-wide total.
            List<Metric> out = new ArrayList<>();
            List<?> l = list(raw);
            for (int i = 0; i < l.size(); i++) {
                // Every metric of the snapshot counts against MAX_METRICS.
                if (++metrics > MAX_METRICS) {
                    throw new Invalid("the snapshot has more than " + MAX_METRICS + " Sparkplug metrics");
                }
                Map<?, ?> m = map(l.get(i));
                String mw = where + ".metrics[" + i + "]";
                Map<String, Object> props = new LinkedHashMap<>();
                // Maps and lists among the properties are kept as their type name only.
                map(m.get("properties")).forEach((k, v) -> props.put(String.valueOf(k), v instanceof Map || v instanceof List ? String.valueOf(v.getClass().getSimpleName()) : v));
                Stats stats = null;
                if (m.get("stats") != null) {
                    Map<?, ?> st = map(m.get("stats"));
                    stats = new Stats(dbl(st.get("min"), mw + ".stats.min"), dbl(st.get("max"), mw + ".stats.max"), values(st.get("values"), mw + ".stats"));
                }
                Long alias = null;
                if (m.get("alias") != null) {
                    // The default of -1 makes a non-numeric alias fall into the negative branch;
                    // for example, abc and -3 are both ignored with the same warning, and 7.4
                    // becomes 7.
                    long a = lng(m.get("alias"), -1, mw + ".alias");
                    if (a < 0) {
                        warn(mw + ": alias ignored, it is negative or no number");
                    } else {
                        alias = a;
                    }
                }
                // Members only one level deep; deeper ones are ignored with a warning.
                List<Metric> members = List.of();
                if (m.get("metrics") != null) {
                    // Only top-level metrics read their members; at depth 1 members are refused,
                    // which keeps the recursion one level deep.
                    if (depth == 0) {
                        members = metrics(m.get("metrics"), 1, mw);
                    } else {
                        warn(mw + ": nested metrics ignored (a template member has none)");
                    }
                }
                // A missing inBirth means true; any other value is stored as its text, for example
                // false becomes false.
                Object inBirth = m.get("inBirth");
                // Name, datatype and template are not checked; a missing name stays null.
                out.add(new Metric(str(m.get("name")), alias, str(m.get("datatype")), props, rate(m.get("rate"), mw), stats, inBirth == null ? "true" : String.valueOf(inBirth), str(m.get("template")), members));
            }
            return List.copyOf(out);
        }

        /** A value set: distinct, in first-seen order, at most MAX_VALUES. */
        private List<String> values(Object o, String where) {
            // strings() turns null entries into empty strings before the deduplication. Example:
            // [a, b, a, null] gives [a, b, ""].
            List<String> all = strings(o);
            List<String> distinct = new ArrayList<>(new java.util.LinkedHashSet<>(all));
            if (distinct.size() > MAX_VALUES) {
                warn(where + ": the first " + MAX_VALUES + " of " + distinct.size() + " values kept");
                // Dropping values past the limit keeps the first-seen order.
                distinct = distinct.subList(0, MAX_VALUES);
            }
            return List.copyOf(distinct);
        }

        /**
         * Zero is kept; only negative rates are dropped with a warning, and non-finite ones are
         * dropped in dbl.
         */
        private Double rate(Object o, String where) {
            Double d = dbl(o, where + ".rate");
            if (d != null && d < 0) {
                warn(where + ".rate: negative, ignored");
                return null;
            }
            return d;
        }

        /**
         * Numbers and numeric strings are accepted; other types, and strings that do not parse,
         * give null without a warning.
         */
        private Double dbl(Object o, String where) {
            Double d = null;
            if (o instanceof Number n) {
                d = n.doubleValue();
            } else if (o instanceof String s) {
                try {
                    // Double.valueOf also accepts NaN and Infinity as text; the check below drops
                    // them.
                    d = Double.valueOf(s);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            // Non-finite numbers (YAML's .nan and .inf among them) are dropped with a warning.
            if (d != null && !Double.isFinite(d)) {
                warn(where + ": " + d + " ignored, only finite numbers are");
                return null;
            }
            return d;
        }

        /** An integer from possibly fractional input ("8.0" reads as 8): rounded and clamped to the int range. */
        private Integer integer(Object o, String where) {
            Double d = dbl(o, where);
            // Rounds half up and saturates. Example: 8.4 gives 8, 8.5 gives 9, and 3e10 gives
            // 2147483647.
            return d == null ? null : (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(d)));
        }

        /**
         * Math.round on a double already saturates at the long range; a missing or unreadable
         * value returns the given default.
         */
        private long lng(Object o, long dflt, String where) {
            Double d = dbl(o, where);
            return d == null ? dflt : Math.round(d);
        }
    }

    /**
     * Why a string is no valid MQTT topic name, or {@code null}: empty, a leading $, wildcards, NUL, unpaired surrogates, or more than 65,535 bytes in UTF-8.
     */
    public static String topicProblem(String topic) {
        // Returns the first problem found; the byte length is checked last, after the character
        // scan.
        if (topic == null || topic.isEmpty()) {
            return "is empty";
        }
        if (topic.startsWith("$")) {
            return "starts with $ (reserved for the broker)";
        }
        // Wildcards, NUL and unpaired surrogates are rejected.
        for (int i = 0; i < topic.length(); i++) {
            char c = topic.charAt(i);
            if (c == '+' || c == '#') {
                return "contains a wildcard (+ or #)";
            }
            if (c == '\0') {
                return "contains NUL";
            }
            // A high surrogate must be followed by a low one; i then skips the pair, so a valid
            // pair never reaches the low-surrogate branch.
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= topic.length() || !Character.isLowSurrogate(topic.charAt(i + 1))) {
                    return "is no valid UTF-8 (an unpaired surrogate)";
                }
                i++;
            } else if (Character.isLowSurrogate(c)) {
                return "is no valid UTF-8 (an unpaired surrogate)";
            }
        }
        // The length is measured in UTF-8 bytes, as MQTT counts it; a character outside the BMP
        // takes four bytes.
        if (topic.getBytes(StandardCharsets.UTF_8).length > 65535) {
            return "is longer than 65,535 bytes";
        }
        return null;
    }

    /**
     * Why a pattern is not usable, or {@code null}: placeholder names consist of up to 64 letters, digits, dots, dashes and underscores, and the pattern with its placeholders replaced must be a valid topic name.
     */
    static String patternProblem(String pattern) {
        // The placeholder names come from Patterns.placeholders; the regex allows an empty name,
        // and the literal check after it decides the rest.
        if (pattern == null || pattern.isEmpty()) {
            return "is empty";
        }
        for (String name : Patterns.placeholders(pattern)) {
            if (!name.matches("[A-Za-z0-9._-]{0,64}")) {
                return "has a placeholder name of other characters than letters, digits, dot, dash and underscore";
            }
        }
        // Each brace pair without a slash or brace inside is replaced by x, so the rest can be
        // checked as a topic name. Example: plant/{line}/temp becomes plant/x/temp; plant/{a/b}
        // keeps its braces and is refused.
        String literal = pattern.replaceAll("\\{[^/{}]*}", "x");
        // A brace left after replacing the placeholders means an unclosed placeholder.
        return literal.contains("{") || literal.contains("}") ? "has an unclosed placeholder" : topicProblem(literal);
    }

    /** The first line of a message, at most 200 characters. */
    private static String firstLine(String s) {
        // Exception messages can be null; the word unreadable stands in then.
        if (s == null) {
            return "unreadable";
        }
        int nl = s.indexOf('\n');
        String line = nl < 0 ? s : s.substring(0, nl);
        // An ellipsis marks the cut at 200 characters.
        return line.length() > 200 ? line.substring(0, 200) + "\u2026" : line;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Map<?, ?> map(Object o) {
        // A missing section reads as an empty map, so callers iterate without null checks.
        if (o == null) {
            return Map.of();
        }
        // Returned as is, not copied; readers only read from it.
        if (o instanceof Map m) {
            return m;
        }
        // A mistyped section makes the document no snapshot; the caller reports it as such.
        throw new IllegalArgumentException("expected a mapping, got " + o.getClass().getSimpleName());
    }

    /**
     * Like map(): null gives an empty list, a list is returned as is, and anything else is a type
     * error for the caller to turn into Invalid.
     */
    private static List<?> list(Object o) {
        if (o == null) {
            return List.of();
        }
        if (o instanceof List<?> l) {
            return l;
        }
        throw new IllegalArgumentException("expected a list, got " + o.getClass().getSimpleName());
    }

    /**
     * Values become their text form; null entries become empty strings, and the result is
     * immutable.
     */
    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        for (Object v : list(o)) {
            out.add(v == null ? "" : String.valueOf(v));
        }
        return List.copyOf(out);
    }

    /**
     * Any non-null value becomes its text, so a number such as 42 becomes 42 as a string.
     */
    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static boolean bool(Object o) {
        // Only a Boolean true or the exact text true count; True, 1 or a missing value give false.
        return (o instanceof Boolean b) ? b : "true".equals(String.valueOf(o));
    }

    private static Instant instant(Object o) {
        if (o == null) {
            return null;
        }
        // A Date is converted directly; other temporals and strings are handled below.
        if (o instanceof Date d) {
            return d.toInstant();
        }
        if (o instanceof TemporalAccessor t) {
            // A temporal without an instant (a plain date) gives no time rather than an error.
            try {
                return Instant.from(t);
            } catch (RuntimeException e) {
                return null;
            }
        }
        try {
            // Any other value is parsed from its text; text that does not parse gives null without
            // a warning.
            return Instant.parse(String.valueOf(o));
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
