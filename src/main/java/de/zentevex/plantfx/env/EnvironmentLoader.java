/*
 * Reads an environment file into an Environment and reports every mistake as a Problem with the
 * dotted path of its place (sites[0].areas[1].machines), never by throwing. The text is parsed
 * with snakeyaml-engine (duplicate keys refused), then every text value has its ${NAME} references
 * replaced from the given variables, an unset one being the problem "environment variable NAME is
 * not set" at the value's path, which the UI matches to retry with filled-in values. A Reader then
 * walks the sections in dependency order: broker, time, company, machineKinds (through
 * KindsReader), the global load, sites with their areas, machines, Sparkplug, disturbance and load
 * settings or their recorded namespace (through Snapshot and NamespaceEdits), nodes, faults,
 * output and opcua. Problems make the environment null; warnings never do. loadBroker and
 * loadSiteLoad read one section alone for the UI, and topicLevelProblem is the one rule for a name
 * that becomes a topic level.
 */
package de.zentevex.plantfx.env;

import de.zentevex.plantfx.faults.FaultCatalog;
import de.zentevex.plantfx.namespace.NamespaceEdits;
import de.zentevex.plantfx.namespace.NamespaceSparkplug;
import de.zentevex.plantfx.namespace.Snapshot;
import de.zentevex.plantfx.opcua.ImportedSpace;
import de.zentevex.plantfx.plant.Kinds;
import de.zentevex.plantfx.plant.MachineKind;
import de.zentevex.plantfx.plant.NodePaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.exceptions.MarkedYamlEngineException;

/**
 * Loads and checks environment files: the whole language into {@link Environment}, each mistake a
 * {@link Problem}.
 */
public final class EnvironmentLoader {

    /** The top-level keys of an environment file. */
    private static final List<String> TOP = List.of("seed", "broker", "time", "company",
            "machineKinds", "load", "sites", "nodes", "faults", "output", "opcua");

    /**
     * The keys a broker block may hold. known() reports any other key, and lists these in its
     * message.
     */
    private static final List<String> BROKER = List.of("url", "username", "password",
            "mqttVersion", "caFile", "clientCert", "clientKey");

    /**
     * The keys a site may hold. A site uses either areas or a namespace (with edits), and site()
     * reports a mix of the two.
     */
    private static final List<String> SITE = List.of("name", "rootTopic", "sparkplug",
            "disturbances", "load", "areas", "namespace", "edits");

    /**
     * The knobs of a load block. Each is read by siteLoad and its helpers. The list also appears
     * in the message for a load that is neither a number nor a mapping.
     */
    private static final List<String> LOAD = List.of("factor", "profile", "jitter",
            "jitterEvery", "curve", "bursts", "ramp");

    /** A {@code ${NAME}} reference in a text value. */
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)}");

    /** The example of the duration grammar every duration problem names. */
    private static final String DURATION = "is not a duration (e.g. 500ms, 30s, 15m, 2h, 1d)";

    /** The default shift starts. */
    private static final List<LocalTime> SHIFTS =
            List.of(LocalTime.of(6, 0), LocalTime.of(14, 0), LocalTime.of(22, 0));

    /** The most machines of one kind per line. */
    static final int MAX_PER_LINE = 10_000;

    /** The highest load factor, as LoadControl clamps it. */
    static final double MAX_FACTOR = 1_000;

    /**
     * Only static entry points. Each call builds its own Reader, so two loads never share problem
     * lists.
     */
    private EnvironmentLoader() {
    }

    /** The outcome of a load: the environment (null when there are problems), problems and warnings. */
    public record Loaded(Environment environment, List<Problem> problems, List<Problem> warnings) {
    }

    /** The outcome of loading a broker block alone: the broker, null when there are problems. */
    public record LoadedBroker(Environment.Broker broker, List<Problem> problems) {
    }

    /** The outcome of loading a site's load block alone: the load, null when there are problems. */
    public record LoadedSiteLoad(SiteLoad load, List<Problem> problems) {
    }

    /** Loads a file; relative paths inside it start at the file's directory. */
    public static Loaded load(Path file, Map<String, String> vars) {
        String yaml;
        try {
            // Any read failure, whether an IOException or a runtime exception from the read,
            // becomes one problem at the root path "", naming the exception's simple class name.
            // Nothing is parsed after that.
            yaml = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return new Loaded(null, List.of(new Problem("", "cannot read " + file + " ("
                    + e.getClass().getSimpleName() + ")")), List.of());
        }
        // The path is made absolute first, so a bare file name such as env.yaml still has a parent
        // directory for relative caFile, namespace or import paths.
        Path dir = file.toAbsolutePath().getParent();
        return loadString(yaml, dir, vars);
    }

    /** Loads YAML text; relative paths inside it start at {@code base}. */
    public static Loaded loadString(String yaml, Path base, Map<String, String> vars) {
        // The Reader exists before parsing, but its lists stay empty until substitution; a parse
        // failure returns early with its own single problem.
        Reader r = new Reader(base, vars);
        Object root;
        try {
            // Duplicate keys are refused, so a mapping that repeats a key fails in the parser and
            // lands in the catch below with a position, instead of one value silently replacing
            // the other.
            root = new Load(LoadSettings.builder().setAllowDuplicateKeys(false).build())
                    .loadFromString(yaml);
        } catch (MarkedYamlEngineException e) {
            String where = e.getProblemMark().map(m -> "line " + (m.getLine() + 1) + ", column "
                    + (m.getColumn() + 1) + ": ").orElse("");
            return new Loaded(null, List.of(new Problem("", "not valid YAML: " + where + e.getProblem())),
                    List.of());
        } catch (RuntimeException e) {
            // Any other parser failure is reported without position or detail.
            return new Loaded(null, List.of(new Problem("", "not valid YAML")), List.of());
        }
        if (root == null) {
            // An empty document, or one holding only comments, parses to null.
            return new Loaded(null, List.of(new Problem("", "the file is empty")), List.of());
        }
        if (!(root instanceof Map<?, ?> top)) {
            // A document that is a bare list or scalar has no sections to read.
            return new Loaded(null, List.of(new Problem("", "the file must hold a mapping at its top level")),
                    List.of());
        }
        // Substitution runs over the whole tree before any section is read, so unset-variable
        // problems come first in the list. substitute turns a map into a LinkedHashMap, which
        // makes this cast hold.
        Environment env = r.environment((Map<?, ?>) r.substitute(top, ""));
        List<Problem> problems = List.copyOf(r.problems);
        // Problems null the environment, but warnings never do. Both lists are returned as
        // unmodifiable copies.
        return new Loaded(problems.isEmpty() ? env : null, problems, List.copyOf(r.warnings));
    }

    /** Reads a {@code broker} block alone, with its {@code ${NAME}} references resolved. */
    public static LoadedBroker loadBroker(Map<?, ?> raw, Path base, Map<String, String> vars) {
        Reader r = new Reader(base, vars);
        // A broker block is substituted with "broker" as its root path, so problem paths match
        // what a full load would report (broker.url, broker.password).
        Environment.Broker broker = r.broker(r.substitute(raw, "broker"), "broker");
        List<Problem> problems = List.copyOf(r.problems);
        return new LoadedBroker(problems.isEmpty() ? broker : null, problems);
    }

    /** Reads a site's {@code load} alone: a plain factor or a block of the load knobs. */
    public static LoadedSiteLoad loadSiteLoad(Object raw, String path) {
        // No base and no variables. The Reader then falls back to the current directory and an
        // empty map, and no substitution runs, since a load block names no files and its text is
        // taken as written.
        Reader r = new Reader(null, Map.of());
        // The factor defaults to 1.0 here, not to a file-wide load value, because no file is read.
        SiteLoad load = r.siteLoad(raw, path, 1.0);
        List<Problem> problems = List.copyOf(r.problems);
        return new LoadedSiteLoad(problems.isEmpty() ? load : null, problems);
    }

    /**
     * Why a text cannot be one level of an MQTT topic (a site name, a kind key, one level of a tag
     * name), or {@code null} when it can.
     */
    public static String topicLevelProblem(String level) {
        // The checks run in order and the first failing one gives the reason. For example, "$SYS"
        // fails the $ rule and "a/b" fails the separator rule.
        if (level == null || level.isEmpty()) {
            return "must not be empty";
        }
        if (level.startsWith("$")) {
            return "must not start with $ (reserved for the broker)";
        }
        for (int i = 0; i < level.length(); i++) {
            char c = level.charAt(i);
            if (c == '/') {
                return "must not contain '/' (it separates topic levels)";
            }
            if (c == '+' || c == '#') {
                return "must not contain the MQTT wildcards + and #";
            }
            // isISOControl covers tab, newline and the other C0 and C1 codes. The Unicode line and
            // paragraph separators U+2028 and U+2029 are added by hand.
            if (Character.isISOControl(c) || c == '\u2028' || c == '\u2029') {
                return "must not contain control characters";
            }
        }
        if (!level.strip().equals(level)) {
            return "must not start or end with a space";
        }
        return null;
    }

    /** The state of one load: where relative files start, the variables and what was found. */
    private static final class Reader {

        /**
         * The directory that relative paths resolve against. It is never null once the constructor
         * has run.
         */
        private final Path base;
        private final Map<String, String> vars;
        /**
         * Problems and warnings collect across every section reader. namespace() also hands this
         * list straight to NamespaceEdits.read and counts its growth.
         */
        private final List<Problem> problems = new ArrayList<>();
        private final List<Problem> warnings = new ArrayList<>();

        Reader(Path base, Map<String, String> vars) {
            // A null base falls back to the process's working directory, and null variables to an
            // empty map, so readers need no null checks.
            this.base = base == null ? Path.of("").toAbsolutePath() : base;
            this.vars = vars == null ? Map.of() : vars;
        }

        void problem(String path, String message) {
            problems.add(new Problem(path, message));
        }

        void warning(String path, String message) {
            warnings.add(new Problem(path, message));
        }

        static String at(String path, Object key) {
            // Builds the dotted path of a key: at("", "broker") gives "broker", and at("sites[0]",
            // "name") gives "sites[0].name". List indices are appended by callers as "[i]".
            return path.isEmpty() ? String.valueOf(key) : path + "." + key;
        }

        // ------------------------------------------------------------------- variables

        /**
         * A copy of the tree whose text values have their {@code ${NAME}} references replaced;
         * an unset variable is a problem at the value's path and stands for the empty text.
         */
        Object substitute(Object v, String path) {
            // Keys are copied unchanged, and only values are substituted. Insertion order is kept
            // so later problems follow the file's order.
            if (v instanceof Map<?, ?> m) {
                Map<Object, Object> out = new LinkedHashMap<>();
                m.forEach((k, x) -> out.put(k, substitute(x, at(path, k))));
                return out;
            }
            if (v instanceof List<?> l) {
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < l.size(); i++) {
                    // List items get "[i]" paths, so an unset variable in the second site's name
                    // is reported at sites[1].name.
                    out.add(substitute(l.get(i), path + "[" + i + "]"));
                }
                return out;
            }
            // Only text containing "${" is scanned. A reference that does not match the name
            // pattern, such as "${1X}", stays as written.
            if (v instanceof String s && s.contains("${")) {
                Matcher m = REFERENCE.matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    String value = vars.get(m.group(1));
                    if (value == null) {
                        problem(path, "environment variable " + m.group(1) + " is not set");
                        // The unset reference stands for the empty text, so the rest of the value
                        // still resolves. The problem already makes the whole load fail.
                        value = "";
                    }
                    m.appendReplacement(sb, Matcher.quoteReplacement(value));
                }
                m.appendTail(sb);
                return sb.toString();
            }
            return v;
        }

        // ------------------------------------------------------------------- value readers

        /** Reports every key of {@code m} that is not one of {@code keys}. */
        void known(Map<?, ?> m, String path, List<String> keys) {
            // Keys are compared as text through String.valueOf, so a YAML integer key 5 is checked
            // as "5". Each unknown key is its own problem at its own path.
            for (Object k : m.keySet()) {
                if (!keys.contains(String.valueOf(k))) {
                    problem(at(path, k), "unknown key; known keys: " + String.join(", ", keys));
                }
            }
        }

        /** The mapping at {@code path}, or null (a problem when present but no mapping). */
        Map<?, ?> mapping(Object v, String path) {
            // Absent means null with no problem. Callers decide whether absence matters, and tell
            // it apart from a wrong type by checking the raw value again.
            if (v == null) {
                return null;
            }
            if (v instanceof Map<?, ?> m) {
                return m;
            }
            problem(path, "must be a mapping");
            return null;
        }

        /** The list at {@code path}, or null (a problem when present but no list). */
        List<?> list(Object v, String path) {
            // Same contract as mapping: null with no problem when absent, and null with a problem
            // when the value is not a list.
            if (v == null) {
                return null;
            }
            if (v instanceof List<?> l) {
                return l;
            }
            problem(path, "must be a list");
            return null;
        }

        /**
         * Returns the text at key, or null. A missing key is a problem only when required. A YAML
         * number or boolean is not accepted as text, so name: 42 fails.
         */
        String text(Map<?, ?> m, String key, String path, boolean required) {
            Object v = m.get(key);
            if (v == null) {
                if (required) {
                    problem(at(path, key), "is required");
                }
                return null;
            }
            if (v instanceof String s) {
                return s;
            }
            problem(at(path, key), "must be a text");
            return null;
        }

        /** A finite number from {@code min} to {@code max}, or {@code dflt}. */
        double number(Map<?, ?> m, String key, String path, double dflt, double min, double max) {
            Object v = m.get(key);
            if (v == null) {
                return dflt;
            }
            // Integers and floats are both accepted. YAML .nan and .inf are rejected as not a
            // number.
            if (!(v instanceof Number n) || !Double.isFinite(n.doubleValue())) {
                problem(at(path, key), "must be a number");
                return dflt;
            }
            double d = n.doubleValue();
            // The bounds are inclusive, and the message prints them through NamespaceEdits.num.
            // Every failure returns dflt so reading continues and more problems can be found in
            // one pass.
            if (d < min || d > max) {
                problem(at(path, key), "must be from " + NamespaceEdits.num(min) + " to " + NamespaceEdits.num(max)
                        + ", got " + NamespaceEdits.num(d));
                return dflt;
            }
            return d;
        }

        /** A whole number from {@code min} to {@code max}, or {@code dflt}. */
        long whole(Map<?, ?> m, String key, String path, long dflt, long min, long max) {
            Object v = m.get(key);
            if (v == null) {
                return dflt;
            }
            // The key form delegates to the value form, which units() also calls for a bare count.
            return whole(v, at(path, key), dflt, min, max);
        }

        long whole(Object v, String path, long dflt, long min, long max) {
            // A value counts as whole when it equals its rint: 3 and 3.0 pass, 3.5 fails. Text
            // such as "3" is not a Number and fails too.
            if (!(v instanceof Number n) || !Double.isFinite(n.doubleValue())
                    || n.doubleValue() != Math.rint(n.doubleValue())) {
                problem(path, "must be a whole number");
                return dflt;
            }
            double d = n.doubleValue();
            // The range is compared in double. A value beyond the long range fails here before
            // longValue() could truncate it.
            if (d < min || d > max) {
                problem(path, "must be from " + min + " to " + max + ", got " + NamespaceEdits.num(d));
                return dflt;
            }
            return n.longValue();
        }

        /**
         * Returns Boolean so that dflt may be null, as for inOrderHistory, where null means "not
         * set". Only YAML booleans are accepted.
         */
        Boolean bool(Map<?, ?> m, String key, String path, Boolean dflt) {
            Object v = m.get(key);
            if (v == null) {
                return dflt;
            }
            if (v instanceof Boolean b) {
                return b;
            }
            problem(at(path, key), "must be true or false");
            return dflt;
        }

        /** A duration of the Durations grammar, or {@code dflt}. */
        Duration duration(Map<?, ?> m, String key, String path, Duration dflt, boolean positive) {
            Object v = m.get(key);
            if (v == null) {
                return dflt;
            }
            // Only text is parsed. A bare number such as 30 has no unit and fails with the grammar
            // example, as does text that Durations.parse turns down by returning null.
            Duration d = v instanceof String s ? Durations.parse(s) : null;
            if (d == null) {
                problem(at(path, key), DURATION);
                return dflt;
            }
            // positive rejects only a zero length; whatever else Durations.parse yields is kept.
            if (positive && d.isZero()) {
                problem(at(path, key), "must be longer than 0");
                return dflt;
            }
            return d;
        }

        /** A file path relative to the environment file's directory. */
        Path file(Map<?, ?> m, String key, String path) {
            String s = text(m, key, path, false);
            if (s == null) {
                return null;
            }
            // Resolved against the environment file's directory and normalized, and the file must
            // exist as a regular file when the load runs. An absolute path is used as written.
            Path p = base.resolve(s).normalize();
            if (!Files.isRegularFile(p)) {
                problem(at(path, key), "no such file: " + s
                        + " (relative paths start at the environment file's directory)");
                return null;
            }
            return p;
        }

        /** Reports a name that cannot be a topic level. */
        boolean level(String name, String path) {
            // Returns false on a bad name so callers can skip checks that need a valid name, such
            // as the duplicate checks in site and area.
            String reason = topicLevelProblem(name);
            if (reason != null) {
                problem(path, reason);
                return false;
            }
            return true;
        }

        // ------------------------------------------------------------------- sections

        Environment environment(Map<?, ?> root) {
            // Sections are read in dependency order. Kinds must be known before areas check their
            // machine keys, and sites before nodes resolve their paths.
            known(root, "", TOP);
            // The seed defaults to 1 and may be any long, negative ones included.
            long seed = whole(root, "seed", "", 1, Long.MIN_VALUE, Long.MAX_VALUE);
            // An absent broker stays null here; whether one is needed is decided only after the
            // sites are read.
            Environment.Broker broker = root.get("broker") == null ? null : broker(root.get("broker"), "broker");
            Environment.Time time = time(mapping(root.get("time"), "time"));
            String company = text(root, "company", "", true);
            if (company != null) {
                level(company, "company");
            }
            Kinds kinds = KindsReader.read(root.get("machineKinds"), this::problem);
            // The file-wide load factor, from 0 to MAX_FACTOR with default 1.0. Each site's load
            // block uses it as its own default factor.
            double load = number(root, "load", "", 1.0, 0, MAX_FACTOR);
            List<Environment.Site> sites = sites(root.get("sites"), company, kinds, load);
            // Only an absent block is checked here; a present but broken broker was reported by
            // broker() already.
            if (root.get("broker") == null && needsBroker(sites)) {
                problem("broker", "is required: the plant publishes over MQTT");
            }
            // A site without a name has been reported already and holds no node.
            Nodes nodes = nodes(root.get("nodes"), sites.stream().filter(s -> s.name() != null).toList(),
                    kinds, root.get("machineKinds"));
            // Faults, output and opcua depend on nothing read above and only add their own
            // problems.
            List<Environment.FaultSpec> faults = faults(root.get("faults"));
            Environment.Output output = output(mapping(root.get("output"), "output"));
            Environment.OpcUa opcua = opcua(mapping(root.get("opcua"), "opcua"));
            return new Environment(seed, broker, time, company, sites, faults, output, load, nodes,
                    kinds, opcua);
        }

        /** Whether anything of the plant goes over MQTT: every site but one of OPC UA servers only. */
        static boolean needsBroker(List<Environment.Site> sites) {
            // Returns true on the first site with a recorded namespace, or the first machine entry
            // whose profile family is not OPCUA. A plant of OPC UA machines only, or one with no
            // sites, needs no broker.
            for (Environment.Site s : sites) {
                if (s.isNamespace()) {
                    return true;
                }
                for (Environment.Area a : s.areas()) {
                    for (Environment.Units u : a.machines().values()) {
                        if (u.profile().family() != Format.OPCUA) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        Environment.Broker broker(Object raw, String path) {
            // A non-mapping is reported by mapping(); loadBroker then returns null with that
            // problem.
            Map<?, ?> m = mapping(raw, path);
            if (m == null) {
                return null;
            }
            known(m, path, BROKER);
            String url = text(m, "url", path, true);
            if (url != null) {
                try {
                    // Endpoint.parse is called only for its check. Its IllegalArgumentException
                    // message becomes the problem at broker.url.
                    Endpoint.parse(url);
                    if (Endpoint.hasUserInfo(url)) {
                        // User info in the url is allowed and only warned about, so it does not
                        // block the load.
                        warning(at(path, "url"), "holds user info; username and password keep it out of the url");
                    }
                } catch (IllegalArgumentException e) {
                    problem(at(path, "url"), e.getMessage());
                }
            }
            String username = text(m, "username", path, false);
            String password = text(m, "password", path, false);
            // The range 3..5 catches 2, 6 and non-integers; 4 is then refused by hand, so only 3
            // or 5 survive. Every bad value falls back to 5.
            int version = (int) whole(m, "mqttVersion", path, 5, 3, 5);
            if (version == 4) {
                problem(at(path, "mqttVersion"), "must be 3 or 5");
                version = 5;
            }
            Path ca = file(m, "caFile", path);
            Path cert = file(m, "clientCert", path);
            Path key = file(m, "clientKey", path);
            // The pairing is checked on whether the raw keys are present, not on the resolved
            // files. A clientCert naming a missing file still counts as given, and gets its own
            // "no such file" problem.
            if ((m.get("clientCert") == null) != (m.get("clientKey") == null)) {
                problem(path, "clientCert and clientKey go together");
            }
            return new Environment.Broker(url, username, password, version, ca, cert, key);
        }

        Environment.Time time(Map<?, ?> m) {
            if (m == null) {
                // With no time block: speed 1, shifts at 06:00, 14:00 and 22:00, and UTC.
                return new Environment.Time(1.0, SHIFTS, ZoneOffset.UTC);
            }
            known(m, "time", List.of("speed", "shifts", "zone"));
            double speed = number(m, "speed", "time", 1.0, 0, 1_000_000);
            // The range allows 0 so that it can be refused with its own message, leaving speeds
            // above 0 and up to 1,000,000.
            if (speed == 0) {
                problem("time.speed", "must be above 0");
                speed = 1.0;
            }
            List<LocalTime> shifts = SHIFTS;
            List<?> raw = list(m.get("shifts"), "time.shifts");
            // A shifts list replaces the defaults entirely. Bad entries are reported and dropped,
            // and an empty list yields no shifts at all.
            if (raw != null) {
                List<LocalTime> read = new ArrayList<>();
                for (int i = 0; i < raw.size(); i++) {
                    LocalTime t = localTime(raw.get(i), "time.shifts[" + i + "]");
                    if (t != null) {
                        read.add(t);
                    }
                }
                shifts = List.copyOf(read);
            }
            ZoneId zone = ZoneOffset.UTC;
            String z = text(m, "zone", "time", false);
            if (z != null) {
                try {
                    // ZoneId.of takes region ids and offsets. An unknown id throws a
                    // DateTimeException, and the zone then stays UTC.
                    zone = ZoneId.of(z);
                } catch (DateTimeException e) {
                    problem("time.zone", "is not a time zone (e.g. Europe/Berlin, UTC)");
                }
            }
            return new Environment.Time(speed, shifts, zone);
        }

        LocalTime localTime(Object v, String path) {
            if (v instanceof String s) {
                try {
                    // ISO local time after trimming, so "06:00" and "06:00:30" parse. A YAML
                    // number reaches the problem below without a parse attempt.
                    return LocalTime.parse(s.trim());
                } catch (DateTimeParseException e) {
                    // reported below
                }
            }
            problem(path, "must be a time of day such as 06:00");
            return null;
        }

        // ------------------------------------------------------------------- sites

        List<Environment.Site> sites(Object raw, String company, Kinds kinds, double load) {
            List<?> l = list(raw, "sites");
            if (l == null) {
                // An absent sites key is a problem. A non-list was reported by list(). Both give
                // an empty result, so later sections still run.
                if (raw == null) {
                    problem("sites", "is required");
                }
                return List.of();
            }
            if (l.isEmpty()) {
                // An empty list is reported but the read continues with no sites.
                problem("sites", "must list at least one site");
            }
            List<Environment.Site> out = new ArrayList<>();
            // One name set across all sites, so a repeated site name is caught wherever it appears
            // in the list.
            Set<String> names = new HashSet<>();
            for (int i = 0; i < l.size(); i++) {
                Environment.Site s = site(l.get(i), "sites[" + i + "]", company, kinds, load, names);
                if (s != null) {
                    out.add(s);
                }
            }
            return List.copyOf(out);
        }

        Environment.Site site(Object raw, String path, String company, Kinds kinds, double global,
                              Set<String> names) {
            Map<?, ?> m = mapping(raw, path);
            if (m == null) {
                return null;
            }
            known(m, path, SITE);
            String name = text(m, "name", path, true);
            // The duplicate check runs only for a valid topic-level name, because && stops early.
            // A site named twice gets one problem, at the second occurrence.
            if (name != null && level(name, at(path, "name")) && !names.add(name)) {
                problem(at(path, "name"), "the site " + name + " is there twice");
            }
            String rootTopic = text(m, "rootTopic", path, false);
            if (rootTopic != null) {
                String reason = rootTopic.isEmpty() ? "must not be empty" : null;
                // The limit -1 keeps trailing empty parts, so "a/" and "a//b" yield an empty level
                // and fail. Only the first failing level's reason is reported.
                for (String part : rootTopic.split("/", -1)) {
                    reason = reason != null ? reason : topicLevelProblem(part);
                }
                if (reason != null) {
                    problem(at(path, "rootTopic"), reason + " (levels are separated by '/')");
                }
            } else if (company != null && name != null) {
                // With no rootTopic, the topic is company/name; a company "Plant" and a site
                // "North" give "Plant/North". If either is missing, it stays null, and that case
                // was reported already.
                rootTopic = company + "/" + name;
            }
            Environment.SparkplugSettings sparkplug = sparkplug(mapping(m.get("sparkplug"), at(path, "sparkplug")),
                    at(path, "sparkplug"));
            Environment.DisturbanceSettings disturbances = disturbances(
                    mapping(m.get("disturbances"), at(path, "disturbances")), at(path, "disturbances"));
            // A site without a load block keeps null rather than a copy of the global factor. One
            // with a block uses the global factor as its default.
            SiteLoad load = m.get("load") == null ? null : siteLoad(m.get("load"), at(path, "load"), global);
            // A recorded site takes its structure from the namespace file. Areas next to it are
            // reported, and the site gets no areas.
            if (m.get("namespace") != null) {
                if (m.get("areas") != null) {
                    problem(at(path, "areas"), "a site with a namespace is recorded, not built from areas");
                }
                Environment.Namespace ns = namespace(m, path);
                return new Environment.Site(name, rootTopic, sparkplug, List.of(), disturbances, load, ns);
            }
            if (m.get("edits") != null) {
                problem(at(path, "edits"), "edits belong to a site with a namespace");
            }
            List<Environment.Area> areas = new ArrayList<>();
            List<?> raws = list(m.get("areas"), at(path, "areas"));
            // Absent areas with no namespace is a problem. A non-list areas value was reported by
            // list(), so this branch avoids reporting it twice.
            if (raws == null && m.get("areas") == null) {
                problem(path, "needs areas or a namespace");
            } else if (raws != null) {
                if (raws.isEmpty()) {
                    problem(at(path, "areas"), "must list at least one area");
                }
                // Area kinds must be unique within one site only; two sites may both hold the same
                // area kind.
                Set<String> kindsSeen = new HashSet<>();
                for (int i = 0; i < raws.size(); i++) {
                    Environment.Area a = area(raws.get(i), at(path, "areas") + "[" + i + "]", kinds, kindsSeen);
                    if (a != null) {
                        areas.add(a);
                    }
                }
            }
            return new Environment.Site(name, rootTopic, sparkplug, List.copyOf(areas), disturbances, load, null);
        }

        Environment.SparkplugSettings sparkplug(Map<?, ?> m, String path) {
            // An absent sparkplug block stays null, with no defaults filled in here.
            if (m == null) {
                return null;
            }
            known(m, path, List.of("groupId", "primaryHost", "storeLimit", "edgeNodePer", "inOrderHistory"));
            String group = text(m, "groupId", path, false);
            if (group != null) {
                level(group, at(path, "groupId"));
            }
            String host = text(m, "primaryHost", path, false);
            // An empty primaryHost means none and becomes null before the topic-level check, which
            // would refuse empty text.
            if (host != null && host.isEmpty()) {
                host = null;
            } else if (host != null) {
                level(host, at(path, "primaryHost"));
            }
            // The cast is exact because the upper bound is Integer.MAX_VALUE. A bad value falls
            // back to DEFAULT_STORE_LIMIT.
            int store = (int) whole(m, "storeLimit", path, Environment.SparkplugSettings.DEFAULT_STORE_LIMIT,
                    0, Integer.MAX_VALUE);
            Environment.EdgeNodePer per = null;
            String perText = text(m, "edgeNodePer", path, false);
            if (perText != null) {
                // EdgeNodePer.of returns null for unknown text, which the message then lists as
                // site, area or line.
                per = Environment.EdgeNodePer.of(perText);
                if (per == null) {
                    problem(at(path, "edgeNodePer"), "must be site, area or line");
                }
            }
            Boolean inOrder = bool(m, "inOrderHistory", path, null);
            return new Environment.SparkplugSettings(group, host, store, per, inOrder);
        }

        Environment.DisturbanceSettings disturbances(Map<?, ?> m, String path) {
            if (m == null) {
                // An absent block means no disturbances.
                return Environment.DisturbanceSettings.NONE;
            }
            known(m, path, List.of("nodeDrops", "deviceOutages"));
            // Both are rates per simulated day.
            return new Environment.DisturbanceSettings(
                    number(m, "nodeDrops", path, 0, 0, 100_000),
                    number(m, "deviceOutages", path, 0, 0, 100_000));
        }

        Environment.Area area(Object raw, String path, Kinds kinds, Set<String> seen) {
            Map<?, ?> m = mapping(raw, path);
            if (m == null) {
                return null;
            }
            known(m, path, List.of("kind", "lines", "cellsPerLine", "machines"));
            String kind = text(m, "kind", path, true);
            // A kind that fails the topic-level rule skips the duplicate check. A repeated kind is
            // reported at its second occurrence in the site.
            if (kind != null && level(kind, at(path, "kind")) && !seen.add(kind)) {
                problem(at(path, "kind"), "the area " + kind + " is there twice in this site");
            }
            // Both counts run from 1 to 100,000, so the int casts are exact, and a bad value falls
            // back to 1.
            int lines = (int) whole(m, "lines", path, 1, 1, 100_000);
            int cells = (int) whole(m, "cellsPerLine", path, 1, 1, 100_000);
            Map<String, Environment.Units> machines = new LinkedHashMap<>();
            Map<?, ?> ms = mapping(m.get("machines"), at(path, "machines"));
            // A missing machines key is required; a non-mapping value was reported by mapping()
            // already.
            if (ms == null && m.get("machines") == null) {
                problem(at(path, "machines"), "is required");
            } else if (ms != null) {
                for (Map.Entry<?, ?> e : ms.entrySet()) {
                    String key = String.valueOf(e.getKey());
                    String mp = at(at(path, "machines"), key);
                    // Machine keys must name a kind from machineKinds. Unknown ones are reported
                    // with the known names and skipped, and the rest still build.
                    if (!kinds.has(key)) {
                        problem(mp, "no such machine kind; known kinds: " + String.join(", ", kinds.names()));
                        continue;
                    }
                    Environment.Units u = units(e.getValue(), mp);
                    if (u != null) {
                        machines.put(key, u);
                    }
                }
            }
            // Without a kind the area is dropped, though problems in its other keys were still
            // reported.
            return kind == null ? null
                    : new Environment.Area(kind, lines, cells, Collections.unmodifiableMap(machines));
        }

        /** A machine entry: a count per line, or {@code count}, {@code profile} and {@code bridge}. */
        Environment.Units units(Object v, String path) {
            if (v instanceof Number) {
                // The bare-number form: a count per line from 0 to MAX_PER_LINE, built with
                // Units.json. A bad count was reported and becomes 0.
                return Environment.Units.json((int) whole(v, path, 0, 0, MAX_PER_LINE));
            }
            if (!(v instanceof Map<?, ?> m)) {
                problem(path, "must be a count per line or a mapping with count, profile and bridge");
                return null;
            }
            known(m, path, List.of("count", "profile", "bridge"));
            int count = 0;
            // count is required in the mapping form. When it is missing, the entry is still built
            // with 0 so profile and bridge are checked too.
            if (m.get("count") == null) {
                problem(at(path, "count"), "is required");
            } else {
                count = (int) whole(m, "count", path, 0, 0, MAX_PER_LINE);
            }
            Profile profile = Profile.DEFAULT;
            String id = text(m, "profile", path, false);
            if (id != null) {
                // Profile.of returns null for unknown ids. Any bad id falls back to
                // Profile.DEFAULT after the problem.
                profile = Profile.of(id);
                if (profile == null) {
                    problem(at(path, "profile"), "no such profile; known profiles: "
                            + String.join(", ", Profile.ids()));
                    profile = Profile.DEFAULT;
                }
            }
            // Sparkplug devices reach the UNS through their bridge unless it is switched off.
            boolean bridgeable = profile.family() == Format.SPARKPLUG;
            // bridge defaults to true for the Sparkplug family and false otherwise. The default is
            // never null, so unboxing below is sound.
            Boolean bridge = bool(m, "bridge", path, bridgeable);
            // An explicit bridge: true on a non-Sparkplug profile is refused and reset to false.
            if (bridge && !bridgeable) {
                problem(at(path, "bridge"), "only Sparkplug devices are bridged to the UNS");
                bridge = false;
            }
            return new Environment.Units(count, profile, bridge);
        }

        /** A recorded site: its snapshot file, read and with its edits applied. */
        Environment.Namespace namespace(Map<?, ?> m, String path) {
            // Called only when the namespace key is present, but its value must still be text; a
            // YAML number is refused here.
            String file = text(m, "namespace", path, true);
            if (file == null) {
                return null;
            }
            String np = at(path, "namespace");
            Snapshot recorded;
            try {
                // Snapshot.inside places the file relative to base. Any Snapshot.Invalid message
                // becomes the problem at the namespace path, and the site gets no namespace.
                recorded = Snapshot.read(Snapshot.inside(base, file));
            } catch (Snapshot.Invalid e) {
                problem(np, e.getMessage());
                return null;
            }
            // The snapshot's own warnings are reported at the namespace key.
            for (String w : recorded.warnings()) {
                warning(np, w);
            }
            String ep = at(path, "edits");
            // The edits add their problems straight to the shared list. Growth past this mark
            // means they did not read cleanly, and they are then not applied.
            int before = problems.size();
            NamespaceEdits edits = NamespaceEdits.read(m.get("edits"), ep, problems);
            if (problems.size() > before) {
                return null;
            }
            // Problems and warnings from applying the edits join the shared lists; the site keeps
            // the applied snapshot either way.
            NamespaceEdits.Applied applied = NamespaceEdits.apply(recorded, edits, ep);
            problems.addAll(applied.problems());
            warnings.addAll(applied.warnings());
            // Metrics the replay drops or flattens (repeated names, further template instances).
            NamespaceSparkplug.check(applied.snapshot()).forEach(w -> warning(np, w));
            // The result holds both the recorded snapshot and the edited one, with the edits,
            // their origins and the stale entries that apply() reported.
            return new Environment.Namespace(file, applied.snapshot(), recorded, edits,
                    applied.origins(), applied.stale());
        }

        // ------------------------------------------------------------------- load

        /** A plain factor, or the block of load knobs; the factor defaults to {@code dflt}. */
        SiteLoad siteLoad(Object raw, String path, double dflt) {
            if (raw instanceof Number) {
                // A bare number is wrapped in a one-entry map, so it goes through the same range
                // check as a factor key.
                Map<String, Object> plain = new LinkedHashMap<>();
                plain.put("factor", raw);
                int before = problems.size();
                double f = number(plain, "factor", path, dflt, 0, MAX_FACTOR);
                // The problem of a plain factor sits at the load itself, not at a factor key.
                for (int i = before; i < problems.size(); i++) {
                    // Only problems added since the mark are moved, so earlier ones keep their
                    // paths. load: 2000 is reported at sites[0].load, not at sites[0].load.factor.
                    problems.set(i, new Problem(path, problems.get(i).message()));
                }
                return SiteLoad.constant(f);
            }
            if (!(raw instanceof Map<?, ?> m)) {
                // A load that is neither a number nor a mapping gives null, and the message lists
                // the allowed knobs.
                problem(path, "must be a load factor or a mapping of " + String.join(", ", LOAD));
                return null;
            }
            known(m, path, LOAD);
            double factor = number(m, "factor", path, dflt, 0, MAX_FACTOR);
            SiteLoad.Shape shape = SiteLoad.Shape.CONSTANT;
            String id = text(m, "profile", path, false);
            if (id != null) {
                // Shape.of returns null for unknown ids; a bad profile falls back to CONSTANT.
                shape = SiteLoad.Shape.of(id);
                if (shape == null) {
                    problem(at(path, "profile"), "must be one of " + String.join(", ", SiteLoad.Shape.ids()));
                    shape = SiteLoad.Shape.CONSTANT;
                }
            }
            // jitter runs from 0 to 1. jitterEvery must be a non-zero duration and defaults to
            // DEFAULT_JITTER_EVERY.
            double jitter = number(m, "jitter", path, 0, 0, 1);
            Duration every = duration(m, "jitterEvery", path, SiteLoad.DEFAULT_JITTER_EVERY, true);
            // Curve, bursts and ramp each return their DEFAULT when their block is absent, so a
            // SiteLoad is complete even from a block that names only a factor.
            SiteLoad.Curve curve = curve(mapping(m.get("curve"), at(path, "curve")), at(path, "curve"));
            SiteLoad.Bursts bursts = bursts(mapping(m.get("bursts"), at(path, "bursts")), at(path, "bursts"));
            SiteLoad.Ramp ramp = ramp(mapping(m.get("ramp"), at(path, "ramp")), at(path, "ramp"));
            return new SiteLoad(factor, shape, jitter, every, curve, bursts, ramp);
        }

        SiteLoad.Curve curve(Map<?, ?> m, String path) {
            SiteLoad.Curve d = SiteLoad.Curve.DEFAULT;
            if (m == null) {
                return d;
            }
            known(m, path, List.of("night", "breaks", "rampUp"));
            // night has the same bounds as a load factor, with its default taken from
            // Curve.DEFAULT.
            double night = number(m, "night", path, d.night(), 0, MAX_FACTOR);
            List<SiteLoad.Break> breaks = new ArrayList<>();
            List<?> raw = list(m.get("breaks"), at(path, "breaks"));
            if (raw != null) {
                for (int i = 0; i < raw.size(); i++) {
                    // Breaks that fail to parse are reported and dropped; the others keep their
                    // order.
                    SiteLoad.Break b = breakOf(raw.get(i), at(path, "breaks") + "[" + i + "]");
                    if (b != null) {
                        breaks.add(b);
                    }
                }
            }
            // rampUp may be zero, unlike the other durations of a load block.
            Duration rampUp = duration(m, "rampUp", path, d.rampUp(), false);
            return new SiteLoad.Curve(night, breaks, rampUp);
        }

        /** A break as {@code 12:00/30m}: its local start and its length. */
        SiteLoad.Break breakOf(Object v, String path) {
            // indexOf > 0 requires text before the slash, so "/30m" fails. The limit 2 splits
            // "12:00/30m" into "12:00" and "30m".
            if (v instanceof String s && s.indexOf('/') > 0) {
                String[] parts = s.split("/", 2);
                Duration length = Durations.parse(parts[1]);
                try {
                    LocalTime at = LocalTime.parse(parts[0].trim());
                    // A zero or unparsable length falls through to the same single problem as a
                    // bad start time.
                    if (length != null && !length.isZero()) {
                        return new SiteLoad.Break(at, length);
                    }
                } catch (DateTimeParseException e) {
                    // reported below
                }
            }
            problem(path, "must be a start and a length such as 12:00/30m");
            return null;
        }

        SiteLoad.Bursts bursts(Map<?, ?> m, String path) {
            SiteLoad.Bursts d = SiteLoad.Bursts.DEFAULT;
            if (m == null) {
                return d;
            }
            known(m, path, List.of("every", "length", "height"));
            // Both durations must be non-zero. An invalid one falls back to its default before the
            // comparison below.
            Duration every = duration(m, "every", path, d.every(), true);
            Duration length = duration(m, "length", path, d.length(), true);
            double height = number(m, "height", path, d.height(), 0, MAX_FACTOR);
            // A burst must end before the next one starts. every 10m with length 10m is refused,
            // while length 5m passes.
            if (length.compareTo(every) >= 0) {
                problem(at(path, "length"), "must be shorter than every");
            }
            return new SiteLoad.Bursts(every, length, height);
        }

        SiteLoad.Ramp ramp(Map<?, ?> m, String path) {
            SiteLoad.Ramp d = SiteLoad.Ramp.DEFAULT;
            if (m == null) {
                return d;
            }
            known(m, path, List.of("from", "to", "over"));
            // from and to share the factor bounds, and over must be non-zero. Each falls back to
            // Ramp.DEFAULT.
            return new SiteLoad.Ramp(number(m, "from", path, d.from(), 0, MAX_FACTOR),
                    number(m, "to", path, d.to(), 0, MAX_FACTOR),
                    duration(m, "over", path, d.over(), true));
        }

        // ------------------------------------------------------------------- nodes

        /** The node edits: names, removals and a machine's own tag changes, keyed by node path. */
        Nodes nodes(Object raw, List<Environment.Site> sites, Kinds kinds, Object kindsRaw) {
            // Without a nodes block there are no edits, and NONE is returned.
            Map<?, ?> m = mapping(raw, "nodes");
            if (m == null) {
                return Nodes.NONE;
            }
            Map<String, Nodes.Node> byPath = new LinkedHashMap<>();
            Map<String, MachineKind> machineTags = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                String key = String.valueOf(e.getKey());
                String path = at("nodes", key);
                // Each key is a node path resolved against the named sites only. A key that does
                // not resolve is reported and skipped.
                NodePaths.Level level = NodePaths.levelOf(key, sites);
                if (level == null) {
                    problem(path, "no such node");
                    continue;
                }
                Map<?, ?> entry = mapping(e.getValue(), path);
                if (entry == null) {
                    // mapping() reports no problem for null, so a key with an empty value is
                    // reported here. A wrong-typed value was reported already.
                    if (e.getValue() == null) {
                        problem(path, "must be a mapping");
                    }
                    continue;
                }
                known(entry, path, List.of("name", "remove", "tags"));
                String name = text(entry, "name", path, false);
                if (name != null) {
                    // A line tag's name may have levels of its own, as Energy/ActivePower has.
                    String reason = level == NodePaths.Level.LINE_TAG ? KindsReader.tagNameProblem(name)
                            : topicLevelProblem(name);
                    if (reason != null) {
                        problem(at(path, "name"), reason);
                        // An invalid name is dropped, but the node's remove flag is still
                        // recorded.
                        name = null;
                    }
                }
                boolean remove = bool(entry, "remove", path, false);
                if (entry.get("tags") != null) {
                    // Only a node at machine level may carry tags. Any other level is refused, and
                    // the entry is still recorded.
                    if (level != NodePaths.Level.MACHINE) {
                        problem(at(path, "tags"), "only a machine has tags of its own");
                    } else {
                        String kind = KindEdits.kindOf(key, sites);
                        MachineKind base = kinds.get(kind);
                        // The raw tags of the machine's kind are looked up in the untouched
                        // machineKinds section, when it is a mapping holding that kind as a
                        // mapping; otherwise null is passed.
                        Object kindRaw = kindsRaw instanceof Map<?, ?> km && km.get(kind) instanceof Map<?, ?> k
                                ? k.get("tags") : null;
                        // The last argument hands each value back unchanged. A machine's tags
                        // replace nothing in its kind; they go into their own map keyed by node
                        // path.
                        MachineKind own = KindsReader.machine(base, kindRaw, entry.get("tags"),
                                at(path, "tags"), this::problem, (value, p) -> value);
                        if (own != null) {
                            machineTags.put(key, own);
                        }
                    }
                }
                // Every resolved key gets a node entry, with its name possibly null and remove
                // defaulting to false.
                byPath.put(key, new Nodes.Node(name, remove));
            }
            return new Nodes(byPath, machineTags);
        }

        // ------------------------------------------------------------------- faults, output, opcua

        List<Environment.FaultSpec> faults(Object raw) {
            // Without a faults list there are none; a non-list was reported by list().
            List<?> l = list(raw, "faults");
            if (l == null) {
                return List.of();
            }
            List<Environment.FaultSpec> out = new ArrayList<>();
            for (int i = 0; i < l.size(); i++) {
                String path = "faults[" + i + "]";
                Map<?, ?> m = mapping(l.get(i), path);
                if (m == null) {
                    // As in nodes, a null entry is reported here because mapping() stays silent on
                    // null.
                    if (l.get(i) == null) {
                        problem(path, "must be a mapping");
                    }
                    continue;
                }
                known(m, path, List.of("at", "kind", "after", "every"));
                String at = text(m, "at", path, true);
                // at is only checked for being non-empty here; what it points at is not resolved
                // during the load.
                if (at != null && at.isEmpty()) {
                    problem(at(path, "at"), "must not be empty");
                }
                String kind = text(m, "kind", path, true);
                // FaultCatalog.get returns null for unknown kinds, and the message lists every
                // kind in the catalog.
                if (kind != null && FaultCatalog.get(kind) == null) {
                    problem(at(path, "kind"), "no such fault kind; known kinds: " + String.join(", ",
                            FaultCatalog.all().stream().map(FaultCatalog.FaultType::kind).toList()));
                }
                // after may be zero and defaults to null; every must be non-zero when given and
                // also defaults to null.
                Duration after = duration(m, "after", path, null, false);
                Duration every = duration(m, "every", path, null, true);
                // Entries with problems are still added, because any problem nulls the whole
                // environment.
                out.add(new Environment.FaultSpec(at, kind, after, every));
            }
            return List.copyOf(out);
        }

        Environment.Output output(Map<?, ?> m) {
            if (m == null) {
                return null;
            }
            known(m, "output", List.of("unsModel"));
            String model = text(m, "unsModel", "output", false);
            // Blank text counts as empty and is dropped after the problem.
            if (model != null && model.isBlank()) {
                problem("output.unsModel", "must not be empty");
                model = null;
            }
            // The model path is resolved against the base but, unlike file(), not checked for
            // existence.
            return new Environment.Output(model == null ? null : base.resolve(model).normalize());
        }

        Environment.OpcUa opcua(Map<?, ?> m) {
            if (m == null) {
                return Environment.OpcUa.DEFAULT;
            }
            String path = "opcua";
            known(m, path, List.of("port", "security", "anonymous", "users", "mirror", "imports"));
            Environment.OpcUa d = Environment.OpcUa.DEFAULT;
            // The port range 1..65535 keeps the int cast exact; a bad port falls back to the
            // default port.
            int port = (int) whole(m, "port", path, d.port(), 1, 65_535);
            List<String> security = d.security();
            List<?> sec = list(m.get("security"), at(path, "security"));
            if (sec != null) {
                List<String> read = new ArrayList<>();
                for (int i = 0; i < sec.size(); i++) {
                    if (sec.get(i) instanceof String s && (s.equals(Environment.OpcUa.NONE)
                            || s.equals(Environment.OpcUa.BASIC256SHA256))) {
                        // Repeated policies are kept once, without a problem.
                        if (!read.contains(s)) {
                            read.add(s);
                        }
                    } else {
                        problem(path + ".security[" + i + "]", "must be " + Environment.OpcUa.NONE
                                + " or " + Environment.OpcUa.BASIC256SHA256);
                    }
                }
                if (sec.isEmpty()) {
                    problem(at(path, "security"), "must name at least one security policy");
                }
                // If no entry was valid, for example all were misspelled, the default policies
                // stay in place, and the problems already fail the load.
                security = read.isEmpty() ? d.security() : read;
            }
            boolean anonymous = bool(m, "anonymous", path, d.anonymous());
            List<Environment.OpcUa.User> users = new ArrayList<>();
            List<?> us = list(m.get("users"), at(path, "users"));
            if (us != null) {
                Set<String> names = new HashSet<>();
                for (int i = 0; i < us.size(); i++) {
                    String up = path + ".users[" + i + "]";
                    Map<?, ?> u = mapping(us.get(i), up);
                    // A non-mapping user was reported by mapping(); a null entry is skipped.
                    if (u == null) {
                        continue;
                    }
                    known(u, up, List.of("name", "password"));
                    String name = text(u, "name", up, true);
                    String password = text(u, "password", up, true);
                    // Duplicate names are refused at the second occurrence, and that user is still
                    // added.
                    if (name != null && !names.add(name)) {
                        problem(at(up, "name"), "the user " + name + " is there twice");
                    }
                    // Only users with both a name and a password are added.
                    if (name != null && password != null) {
                        users.add(new Environment.OpcUa.User(name, password));
                    }
                }
            }
            // Refused only when there are no users and the users key is absent or an empty list.
            // Broken user entries, or a users value of the wrong type, were reported where they
            // sit, so they do not add this problem too.
            if (!anonymous && users.isEmpty() && (us == null ? m.get("users") == null : us.isEmpty())) {
                problem(at(path, "anonymous"), "is false, so the server needs users");
            }
            boolean mirror = bool(m, "mirror", path, d.mirror());
            List<Environment.OpcUa.Import> imports = new ArrayList<>();
            List<?> im = list(m.get("imports"), at(path, "imports"));
            if (im != null) {
                for (int i = 0; i < im.size(); i++) {
                    String ip = path + ".imports[" + i + "]";
                    // Each import must be text naming a file, resolved against the base.
                    if (!(im.get(i) instanceof String file)) {
                        problem(ip, "must be the path of an import file");
                        continue;
                    }
                    Path p = base.resolve(file).normalize();
                    try {
                        // The import is read during the load, so an unreadable file fails the load
                        // itself.
                        imports.add(new Environment.OpcUa.Import(file, ImportedSpace.read(p)));
                    } catch (IOException e) {
                        // The message depends on whether the file exists: an existing file gives
                        // the reader's message, and a missing one gives the same "no such file"
                        // wording as file().
                        problem(ip, Files.isRegularFile(p) ? "cannot read the import: " + e.getMessage()
                                : "no such file: " + file
                                + " (relative paths start at the environment file's directory)");
                    }
                }
            }
            return new Environment.OpcUa(port, security, anonymous, users, mirror, imports);
        }
    }
}
