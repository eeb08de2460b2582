/*
 * Parses a template's namespace edits into immutable records and applies them to a recorded
 * Snapshot. read validates the raw maps, lists, strings, numbers and booleans through copy, topic
 * and field, collecting every Problem, and returns null if it added any. apply then rebuilds the
 * topic map in a fixed order: copies of the recorded topics, per-topic edits (field edits rewrite
 * the payload's fields and JSON schema), removals, renames, and finally the Sparkplug edits. It
 * keeps an Origin for every resulting path. Warnings and stale keys report edits that name
 * nothing, while problems report edits that cannot be applied.
 */
package de.zentevex.plantfx.namespace;

import de.zentevex.plantfx.env.Problem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Edits of a recorded namespace for the mock: copies of recorded topics, and
 * edits of single topics and of the fields of their payloads.
 * <pre>
 * copies:
 *     - from: fuellstand/dosierer      # a topic or a level of topics
 *       to: [fuellstand/dosierer01, fuellstand/dosierer02, fuellstand/dosierer03]
 * topics:
 *     fuellstand/dosierer01:  # a topic or a level of topics
 *         name: fuellstand/dosierer      # new path, topics below move along
 *         rate: 0.5                      # messages per second, 0 sends once
 *         remove: true                   # drops it and everything below
 *         qos: 1
 *         retained: true
 *         fields:
 *             /fuellstand:      # a JSON pointer into its payload
 *                 type: integer         # number, integer, string, boolean
 *                 min: 0
 *                 max: 100
 *                 decimals: 0           # digits after the point
 *                 values: [ok, low]     # the allowed texts
 *                 remove: true          # drops the field, alone
 * </pre>
 * A topic key names itself and everything below it. A field edit names one
 * pointer of the payload: a recorded field is edited or removed, its type
 * stays; a field the payload does not have is added and needs a {@code type}.
 * {@code min}/{@code max}/{@code decimals} are for numbers, {@code values} is
 * for texts. Field edits need a JSON payload.
 *
 * <p>A copy repeats the topics below {@code from}: {@code count} names the
 * copies by counting the trailing number of {@code from}s last level up (see
 * {@link #numbered}); {@code to} names each copy itself. A copy that would
 * make a recorded topic is skipped with a warning. Sparkplug topics are edited
 * under {@link #sparkplug()}, never under {@link #topics()}.
 */
public record NamespaceEdits(List<Copy> copies, Map<String, TopicEdit> topics, SparkplugEdits sparkplug) {

    /**
     * MAX_COPIES bounds both a copy's count and the length of its to list; MAX_RATE is the upper
     * bound topic accepts for rate, whose problem text spells out the same 10000.
     */
    public static final int MAX_COPIES = 10_000;
    public static final double MAX_RATE = 10_000.0;

    /** Root of the Sparkplug topics, which are not edited under {@link #topics}. */
    static final String SPARKPLUG = "spBv1.0";

    /** Edits without Sparkplug edits. */
    public NamespaceEdits(List<Copy> copies, Map<String, TopicEdit> topics) {
        // Delegates with SparkplugEdits.NONE so a caller without a Sparkplug section need not
        // build one.
        this(copies, topics, SparkplugEdits.NONE);
    }

    /**
     * @param from  the source: a topic or a level of topics; a source naming
     *              no topic of the snapshot is left out with a warning.
     * @param count the number of copies, named by counting the trailing number
     *              of {@code from} up; either this or {@code to}.
     * @param to    the copies, each its own topic path.
     */
    public record Copy(String from, Integer count, List<String> to, String into) {

        /**
         * Leaves into as null; read builds every copy through this constructor.
         */
        public Copy(String from, Integer count, List<String> to) {
            this(from, count, to, null);
        }
    }

    /**
     * Edits to a recorded topic or a level of topics.
     *
     * @param name     replaces the key at the front of the topic and of
     *                 everything below it; two topics renamed to one path are
     *                 a problem.
     * @param remove   drops the topic and everything below it.
     * @param rate     messages per second, 0 replays it once.
     * @param fields   field edits by JSON pointer: a recorded field is edited
     *                 or removed, a field the payload does not have is added,
     *                 which needs a {@code type}. Only a topic with a JSON
     *                 payload has fields.
     */
    public record TopicEdit(String name, boolean remove, Double rate, Integer qos, Boolean retained,
                            Map<String, FieldEdit> fields) {

        /**
         * An edit that changes nothing is dropped by read instead of being kept under its key;
         * fields is never null here because topic always passes a map.
         */
        boolean empty() {
            return name == null && !remove && rate == null && qos == null && retained == null
                    && fields.isEmpty();
        }
    }

    /**
     * Edits to one field of a payload, by JSON pointer.
     *
     * @param type     only for a field the payload does not have yet: number,
     *                 integer, string or boolean. A new number defaults to the
     *                 range 0 to 100, a new text needs {@code values}.
     * @param decimals digits after the point (numbers).
     * @param values   the complete list of allowed texts; only a text field
     *                 takes them.
     * @param remove   drops the field, alone: nothing else goes with it.
     */
    public record FieldEdit(String type, Double min, Double max, Integer decimals,
                            List<String> values, boolean remove) {}

    /**
     * Where a topic of an edited snapshot comes from: {@code kind} is
     * {@code recorded} (the snapshot had it) or {@code copied} (made by a copy
     * of {@code from}). {@code edited} tells whether a topic edit changed it,
     * {@code was} the path it had before a {@code name} edit.
     */
    public record Origin(String kind, String from, boolean edited, String was) {

        /**
         * Shared by every recorded topic before any edit: kind recorded, no source, not edited, no
         * earlier path.
         */
        public static final Origin RECORDED = new Origin("recorded", null, false, null);

        /**
         * Returns this when already marked, so a topic reached by several edit keys keeps its from
         * and was unchanged.
         */
        Origin edit() {
            return edited ? this : new Origin(kind, from, true, was);
        }

        /**
         * Keeps kind, from and edited and records only the path before the rename; rename passes
         * the old path.
         */
        Origin renamedFrom(String path) {
            return new Origin(kind, from, edited, path);
        }
    }

    /**
     * {@code edits} applied to {@code recorded}: the edited snapshot and the
     * origin of each topic, keyed by the new paths. {@code stale} lists the
     * edits that name nothing of the snapshot; {@code problems} are edits that
     * cannot be applied.
     */
    public record Applied(Snapshot snapshot, Map<String, Origin> origins,
                          List<Problem> problems, List<Problem> warnings, List<String> stale) {}

    /** Reads edits out of a template: null for no value, and null when it adds problems. */
    public static NamespaceEdits read(Object value, String path, List<Problem> problems) {
        if (value == null) return null;
        if (!(value instanceof Map<?, ?> m)) {
            problems.add(new Problem(path, "must be a mapping with copies and topics"));
            return null;
        }
        // Problems already in the caller's list do not count: only those added from here on make
        // read return null, yet every section is still checked so one pass reports them all.
        int before = problems.size();
        known(m, path, problems, "copies", "topics", "sparkplug");
        List<Copy> copies = new ArrayList<>();
        Object cv = m.get("copies");
        // An absent section means no copies; a present value of the wrong type is a problem.
        if (cv != null && !(cv instanceof List)) {
            problems.add(new Problem(path + ".copies", "must be a list"));
        } else if (cv instanceof List<?> list) {
            for (int j = 0; j < list.size(); j++) {
                Copy c = copy(list.get(j), path + ".copies[" + j + "]", problems);
                if (c != null) copies.add(c);
            }
        }
        Map<String, TopicEdit> topics = new LinkedHashMap<>();
        Object tv = m.get("topics");
        if (tv != null && !(tv instanceof Map)) {
            problems.add(new Problem(path + ".topics", "must be a mapping of topic paths"));
        } else if (tv instanceof Map<?, ?> tm) {
            for (Map.Entry<?, ?> e : tm.entrySet()) {
                // Keys become text through String.valueOf, so a numeric key of the mapping turns
                // into its digits.
                String key = String.valueOf(e.getKey());
                String p = path + ".topics." + key;
                // topicPath has already reported an invalid or Sparkplug path, so that edit is not
                // parsed at all.
                if (!topicPath(key, p, problems)) continue;
                TopicEdit t = topic(e.getValue(), p, problems);
                // The LinkedHashMap keeps template order, which matters in apply: when two keys
                // cover one topic, the later key's rate, qos or retained overwrite the earlier
                // one's.
                if (t != null && !t.empty()) topics.put(key, t);
            }
        }
        // Sparkplug edits are read even after earlier problems so that their problems are reported
        // in the same pass.
        SparkplugEdits sparkplug = SparkplugEdits.read(m.get("sparkplug"), path + ".sparkplug", problems);
        return problems.size() > before
                ? null : new NamespaceEdits(List.copyOf(copies), topics, sparkplug);
    }

    /**
     * Validates one copy entry: from must be an editable topic path, and exactly one of count or
     * to must be given; any problem drops the whole entry.
     */
    private static Copy copy(Object v, String p, List<Problem> problems) {
        if (!(v instanceof Map<?, ?> m)) {
            problems.add(new Problem(p, "must be a mapping with from and count or to"));
            return null;
        }
        known(m, p, problems, "from", "count", "to");
        Object from = m.get("from");
        if (!(from instanceof String f)) {
            problems.add(new Problem(p + ".from", "must be a topic path"));
            return null;
        }
        if (!topicPath(f, p + ".from", problems)) return null;
        // Equal nullness means both are given or both are missing. For from a with count 2 and to
        // [b], both sides are false, so the comparison is true and the entry is rejected.
        if ((m.get("count") == null) == (m.get("to") == null)) {
            problems.add(new Problem(p, "needs either count or to"));
            return null;
        }
        if (m.get("count") != null) {
            // Any Number whose value is whole and between 1 and MAX_COPIES passes: 3.0 becomes 3,
            // while 2.5, 0 and the text "3" are rejected.
            Integer count = m.get("count") instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())
                    && n.doubleValue() >= 1 && n.doubleValue() <= MAX_COPIES ? n.intValue() : null;
            if (count == null) {
                problems.add(new Problem(p + ".count", "must be a whole number from 1 to " + MAX_COPIES));
                return null;
            }
            return new Copy(f, count, null);
        }
        if (!(m.get("to") instanceof List<?> list) || list.isEmpty() || list.size() > MAX_COPIES) {
            problems.add(new Problem(p + ".to", "must be a list of 1 to " + MAX_COPIES + " topic paths"));
            return null;
        }
        List<String> to = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            String tp = p + ".to[" + i + "]";
            // topicPath has already reported a bad string, so only a non-string adds a problem
            // here; either way the whole copy is dropped.
            if (!(list.get(i) instanceof String t) || !topicPath(t, tp, problems)) {
                if (!(list.get(i) instanceof String)) problems.add(new Problem(tp, "must be a topic path"));
                return null;
            }
            // A target equal to from or below it would copy the source into itself. With from a/b,
            // the target a/b/c is rejected, while a/bc passes because the prefix check includes
            // the slash.
            if (t.equals(f) || t.startsWith(f + "/")) {
                problems.add(new Problem(tp, "is " + f + " or inside it"));
                return null;
            }
            // A repeated target would make the same topics twice.
            if (!seen.add(t)) {
                problems.add(new Problem(tp, "is listed twice"));
                return null;
            }
            to.add(t);
        }
        return new Copy(f, null, List.copyOf(to));
    }

    /**
     * Parses one topic edit. Each key is checked on its own so that all problems are reported, and
     * the edit is returned only if none of them added a problem.
     */
    private static TopicEdit topic(Object v, String p, List<Problem> problems) {
        if (!(v instanceof Map<?, ?> m)) {
            problems.add(new Problem(p, "must be a mapping"));
            return null;
        }
        int before = problems.size();
        known(m, p, problems, "name", "remove", "rate", "qos", "retained", "fields");
        String name = null;
        if (m.get("name") != null) {
            // An invalid string is reported by topicPath; only a non-string needs its own problem.
            if (m.get("name") instanceof String n && topicPath(n, p + ".name", problems)) {
                name = n;
            } else if (!(m.get("name") instanceof String)) {
                problems.add(new Problem(p + ".name", "must be a topic path"));
            }
        }
        boolean remove = bool(m, "remove", p, problems, false);
        Double rate = null;
        if (m.get("rate") != null) {
            // NaN and infinity fail isFinite. A rate of 0 is kept here; apply later stores it as a
            // null rate.
            if (m.get("rate") instanceof Number n && Double.isFinite(n.doubleValue())
                    && n.doubleValue() >= 0 && n.doubleValue() <= MAX_RATE) {
                rate = n.doubleValue();
            } else {
                problems.add(new Problem(p + ".rate",
                        "must be 0 (once) to 10000 messages per second"));
            }
        }
        Integer qos = null;
        if (m.get("qos") != null) {
            // The value is compared as a double, so 1.0 passes as 1 while 1.5 does not.
            if (m.get("qos") instanceof Number n
                    && (n.doubleValue() == 0 || n.doubleValue() == 1 || n.doubleValue() == 2)) {
                qos = n.intValue();
            } else {
                problems.add(new Problem(p + ".qos", "must be 0, 1 or 2"));
            }
        }
        // retained stays null when absent so that apply keeps the recorded value. A non-boolean
        // yields false with a problem, and that problem discards the whole edit anyway.
        Boolean retained = m.get("retained") == null ? null : bool(m, "retained", p, problems, false);
        Map<String, FieldEdit> fields = new LinkedHashMap<>();
        if (m.get("fields") != null) {
            if (m.get("fields") instanceof Map<?, ?> fm) {
                for (Map.Entry<?, ?> e : fm.entrySet()) {
                    // Pointer keys become text; a field edit that fails validation is left out,
                    // and its problem makes the whole topic edit null.
                    String ptr = String.valueOf(e.getKey());
                    FieldEdit f = field(e.getValue(), p + ".fields." + ptr, ptr, problems);
                    if (f != null) fields.put(ptr, f);
                }
            } else {
                problems.add(new Problem(p + ".fields", "must be a mapping of JSON pointers"));
            }
        }
        return problems.size() > before
                ? null
                : new TopicEdit(name, remove, rate, qos, retained, fields);
    }

    /**
     * Validates a field edit on its own, without the payload; whether the type, range or values
     * fit a recorded field is checked later in changed and added, during apply.
     */
    private static FieldEdit field(Object v, String p, String ptr, List<Problem> problems) {
        // The empty pointer names the whole payload; any other pointer must begin with a slash.
        if (!(ptr.isEmpty() || ptr.startsWith("/"))) {
            problems.add(new Problem(p, "a JSON pointer starts with /"));
            return null;
        }
        if (!(v instanceof Map<?, ?> m)) {
            problems.add(new Problem(p, "must be a mapping"));
            return null;
        }
        int before = problems.size();
        known(m, p, problems, "type", "min", "max", "decimals", "values", "remove");
        String type = null;
        if (m.get("type") != null) {
            // The type is turned into text before it is checked against the four names, so a
            // non-text value gets the same problem.
            type = String.valueOf(m.get("type"));
            if (!List.of("number", "integer", "string", "boolean").contains(type)) {
                problems.add(new Problem(p + ".type", "must be number, integer, string or boolean"));
            }
        }
        Double min = number(m, "min", p, problems), max = number(m, "max", p, problems);
        Integer decimals = null;
        if (m.get("decimals") != null) {
            // decimals must be a whole number from 0 to 15: 2.0 passes as 2, while 2.5 and -1
            // fail.
            if (m.get("decimals") instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())
                    && n.doubleValue() >= 0 && n.doubleValue() <= 15) {
                decimals = n.intValue();
            } else {
                problems.add(new Problem(p + ".decimals", "must be 0 to 15"));
            }
        }
        List<String> values = null;
        if (m.get("values") != null) {
            // Scalars become text, and the LinkedHashSet collapses duplicates in first-seen order:
            // [ok, low, ok, 1] becomes [ok, low, "1"]. A null, map or list stops the loop with a
            // single problem.
            if (m.get("values") instanceof List<?> list && !list.isEmpty() && list.size() <= 1000) {
                Set<String> distinct = new LinkedHashSet<>();
                for (Object o : list) {
                    if (o == null || o instanceof Map || o instanceof List) {
                        problems.add(new Problem(p + ".values", "must be texts"));
                        break;
                    }
                    distinct.add(String.valueOf(o));
                }
                values = List.copyOf(distinct);
            } else {
                problems.add(new Problem(p + ".values", "must be a list of 1 to 1000 texts"));
            }
        }
        boolean remove = bool(m, "remove", p, problems, false);
        // m.size() counts the remove key itself, so any second key is a problem. remove: true with
        // type fails, while remove: false with type passes.
        if (remove && m.size() > 1) {
            problems.add(new Problem(p + ".remove", "removes the field: nothing else goes with it"));
        }
        // Only checked when both bounds are given; a single bound is compared with the recorded
        // one later, in changed.
        if (min != null && max != null && min > max) {
            problems.add(new Problem(p + ".min", "is above max"));
        }
        return problems.size() > before
                ? null
                : new FieldEdit(type, min, max, decimals, values, remove);
    }

    /**
     * Snapshot.topicProblem supplies the reason for a malformed path. The Sparkplug root and
     * everything below it belong to the sparkplug section, so they are refused here.
     */
    private static boolean topicPath(String t, String p, List<Problem> problems) {
        String why = Snapshot.topicProblem(t);
        if (why != null) {
            problems.add(new Problem(p, "is no topic path: " + why));
            return false;
        }
        if (t.equals(SPARKPLUG) || t.startsWith(SPARKPLUG + "/")) {
            problems.add(new Problem(p, "Sparkplug topics are not edited here"));
            return false;
        }
        return true;
    }

    /**
     * Reports every key not listed but does not stop parsing, so the known keys are still
     * validated. Keys are compared as text.
     */
    static void known(Map<?, ?> m, String p, List<Problem> problems, String... keys) {
        List<String> k = List.of(keys);
        for (Object key : m.keySet()) {
            if (!k.contains(String.valueOf(key))) {
                problems.add(new Problem(p + "." + key, "unknown key (known: " + String.join(", ", keys) + ")"));
            }
        }
    }

    /**
     * Returns otherwise both when the key is absent and when its value is no boolean; only the
     * second case adds a problem.
     */
    static boolean bool(Map<?, ?> m, String key, String p, List<Problem> problems, boolean otherwise) {
        Object v = m.get(key);
        if (v == null) return otherwise;
        if (v instanceof Boolean b) return b;
        problems.add(new Problem(p + "." + key, "must be true or false"));
        return otherwise;
    }

    /**
     * Only finite numbers pass; an absent key gives null with no problem.
     */
    static Double number(Map<?, ?> m, String key, String p, List<Problem> problems) {
        Object v = m.get(key);
        if (v == null) return null;
        if (v instanceof Number n && Double.isFinite(n.doubleValue())) return n.doubleValue();
        problems.add(new Problem(p + "." + key, "must be a number"));
        return null;
    }

    // apply ------------------------------------------------------------------

    /**
     * Applies {@code edits} to the recorded topics: copies first, then topic
     * edits, removals, renames and the Sparkplug edits. Without edits the
     * recording stays as it is.
     */
    public static Applied apply(Snapshot recorded, NamespaceEdits edits, String path) {
        // topics and origins are parallel maps keyed by the current path. They start in recorded
        // order, and every later step reads and rewrites them in place.
        List<Problem> problems = new ArrayList<>(), warnings = new ArrayList<>();
        List<String> stale = new ArrayList<>();
        LinkedHashMap<String, Snapshot.Topic> topics = new LinkedHashMap<>();
        Map<String, Origin> origins = new LinkedHashMap<>();
        for (Snapshot.Topic t : recorded.topics()) {
            topics.put(t.topic(), t);
            origins.put(t.topic(), Origin.RECORDED);
        }
        // Without edits, SparkplugEdits.apply still runs with null edits and may add to origins or
        // the lists, but the recorded snapshot is returned unchanged.
        if (edits == null) {
            SparkplugEdits.apply(recorded.groups(), null, path + ".sparkplug", origins, problems, warnings, stale);
            return new Applied(recorded, origins, problems, warnings, stale);
        }
        // A patterns-only snapshot can only have its Sparkplug groups changed. The identity check
        // groups == recorded.groups() reuses the recorded snapshot when the Sparkplug step
        // returned the same list.
        if (recorded.patternsOnly()) {
            if (!edits.copies().isEmpty() || !edits.topics().isEmpty()) {
                problems.add(new Problem(path, "a patterns-only snapshot takes no topic edits"));
            }
            List<Snapshot.Group> groups = SparkplugEdits.apply(recorded.groups(), edits.sparkplug(),
                    path + ".sparkplug", origins, problems, warnings, stale);
            return new Applied(groups == recorded.groups() ? recorded
                    : new Snapshot(recorded.version(), recorded.source(), recorded.privacy(),
                    recorded.topics(), recorded.patterns(), groups, recorded.warnings()),
                    origins, problems, warnings, stale);
        }
        // Taken before any copy runs, so copy can tell a recorded path, whose copy is skipped with
        // a warning, from a path an earlier copy made, which is a problem.
        Set<String> recordedPaths = Set.copyOf(topics.keySet());
        // Copies run in order, and each finds its sources among the current keys, so a later copy
        // of a level also repeats topics that earlier copies put inside it.
        for (int j = 0; j < edits.copies().size(); j++) {
            copy(edits.copies().get(j), path + ".copies[" + j + "]", "copies[" + j + "]",
                    topics, origins, recordedPaths, problems, warnings, stale);
        }
        // named keeps, for each edit key, the paths it covered after the copies. Removal and
        // rename reuse these lists, so they act on exactly the topics the edit first matched.
        Map<String, List<String>> named = new LinkedHashMap<>();
        for (Map.Entry<String, TopicEdit> e : edits.topics().entrySet()) {
            // below looks at the current keys, so topic edits also reach topics made by copies.
            List<String> below = below(topics.keySet(), e.getKey());
            String p = path + ".topics." + e.getKey();
            if (below.isEmpty()) {
                warnings.add(new Problem(p, "names no topic of the snapshot (left out)"));
                stale.add(e.getKey());
                continue;
            }
            named.put(e.getKey(), below);
            TopicEdit t = e.getValue();
            // Fields belong to a single topic, so a level key with fields is a problem and its
            // other settings are skipped. It stays in named, though, so its remove and name still
            // take effect.
            if (!t.fields().isEmpty() && !topics.containsKey(e.getKey())) {
                problems.add(new Problem(p + ".fields",
                        "only a topic has fields; " + e.getKey() + " is a level"));
                continue;
            }
            for (String topic : below) {
                Snapshot.Topic old = topics.get(topic);
                // A null in the edit keeps the recorded value. A rate of 0 is stored as null: with
                // recorded rate 2, an edit of 0 gives null and an edit of 0.5 gives 0.5. Field
                // edits apply only to the key's own topic, never to the topics below it.
                Snapshot.Topic changed = new Snapshot.Topic(topic, old.count(),
                        t.rate() == null ? old.rate() : t.rate() == 0 ? null : t.rate(),
                        t.retained() == null ? old.retained() : t.retained(),
                        t.qos() == null ? old.qos() : t.qos(),
                        topic.equals(e.getKey()) && !t.fields().isEmpty()
                                ? fields(old.payload(), t.fields(), p + ".fields", problems, warnings) : old.payload());
                // An unchanged topic keeps its origin unless the edit removes or renames it; in
                // that case it is marked edited even though its values stay the same.
                if (changed.equals(old) && !t.remove() && t.name() == null) continue;
                topics.put(topic, changed);
                origins.put(topic, origins.get(topic).edit());
            }
        }
        // Removal comes after every topic edit, so an edit of a topic inside a removed level still
        // finds it and is not reported as stale.
        for (Map.Entry<String, List<String>> e : named.entrySet()) {
            if (edits.topics().get(e.getKey()).remove()) {
                e.getValue().forEach(topic -> {
                    topics.remove(topic);
                    origins.remove(topic);
                });
            }
        }
        // Renaming after removal means removed topics can never collide with renamed ones.
        rename(edits, named, path, topics, origins, problems);
        List<Snapshot.Group> groups = SparkplugEdits.apply(recorded.groups(), edits.sparkplug(),
                path + ".sparkplug", origins, problems, warnings, stale);
        Snapshot edited = new Snapshot(recorded.version(), recorded.source(), recorded.privacy(),
                List.copyOf(topics.values()), recorded.patterns(), groups, recorded.warnings());
        // The problem is added only when nothing else went wrong, so that it does not pile on top
        // of the problems that caused the empty result.
        if (topics.isEmpty() && !edited.hasSparkplug() && problems.isEmpty()) {
            problems.add(new Problem(path, "the edits leave nothing to replay"));
        }
        return new Applied(edited, origins, problems, warnings, stale);
    }

    /**
     * Applies one copy to the working maps. marker, such as copies[0], is what stale records when
     * from names no current topic.
     */
    private static void copy(Copy c, String p, String marker,
                             LinkedHashMap<String, Snapshot.Topic> topics,
                             Map<String, Origin> origins, Set<String> recordedPaths,
                             List<Problem> problems, List<Problem> warnings, List<String> stale) {
        List<String> sources = below(topics.keySet(), c.from());
        if (sources.isEmpty()) {
            warnings.add(new Problem(p + ".from", c.from() + " names no topic of the snapshot (left out)"));
            stale.add(marker);
            return;
        }
        // numbered counts past the current keys, including topics made by earlier copies, so two
        // count copies of the same source get different numbers.
        List<String> targets = c.to() != null ? c.to()
                : numbered(c.from(), c.count(), topics.keySet());
        // The product is computed as a long so that it cannot overflow: 10000 targets times 200
        // sources gives 2000000, which is rejected before anything is added.
        if (topics.size() + (long) sources.size() * targets.size() > 1_000_000) {
            problems.add(new Problem(p, "would make more than 1000000 topics"));
            return;
        }
        int skipped = 0;
        for (String target : targets) {
            for (String source : sources) {
                // Swaps the from prefix for the target. With from a/dos, source a/dos/x and target
                // a/dos01, the result is a/dos01/x.
                String made = target + source.substring(c.from().length());
                if (recordedPaths.contains(made)) {
                    // a recorded topic wins over its copy
                    skipped++;
                    continue;
                }
                // A path that an earlier copy already made ends this copy at the clash; the topics
                // it had already put stay in the maps.
                if (topics.containsKey(made)) {
                    problems.add(new Problem(p, "makes " + made + " again"));
                    return;
                }
                Snapshot.Topic s = topics.get(source);
                // The copy keeps the source's count, rate, retained, qos and payload under the new
                // path, and its origin names the source path.
                topics.put(made, new Snapshot.Topic(made, s.count(), s.rate(), s.retained(), s.qos(), s.payload()));
                origins.put(made, new Origin("copied", source, false, null));
            }
        }
        // The counted recorded paths are reported in one warning, worded for one topic or for
        // several.
        if (skipped > 0) {
            warnings.add(new Problem(p, skipped + (skipped == 1 ? " topic is" : " topics are")
                    + " recorded now, " + (skipped == 1 ? "its copy is" : "their copies are")
                    + " skipped"));
        }
    }

    /**
     * The lazy prefix lets the digit group take the last run of digits: dosierer01 gives prefix
     * dosierer, digits 01 and an empty suffix, and 1a2 gives prefix 1a, digits 2.
     */
    private static final Pattern DIGITS = Pattern.compile("^(.*?)(\\d+)(\\D*)$");

    /**
     * Names for {@code count} copies of {@code from}: the trailing number of
     * its last level counted up past the highest sibling with the same prefix
     * and suffix, zero-padded to the width of that number. A last level
     * without digits gets {@code -N} appended, counted up past the highest
     * such sibling (at least 1).
     */
    public static List<String> numbered(String from, int count, Iterable<String> topics) {
        // With no slash, parent is null and every topic counts as a sibling candidate.
        int slash = from.lastIndexOf('/');
        String parent = slash < 0 ? null : from.substring(0, slash);
        String last = from.substring(slash + 1);
        // the names of the levels next to from, to count past the highest of them
        Set<String> siblings = new HashSet<>();
        // Collects the first level below parent of every topic, or the first level of every topic
        // when there is no parent.
        for (String t : topics) {
            String rest;
            if (parent == null) {
                rest = t;
            } else if (t.startsWith(parent + "/")) {
                rest = t.substring(parent.length() + 1);
            } else {
                continue;
            }
            int s = rest.indexOf('/');
            siblings.add(s < 0 ? rest : rest.substring(0, s));
        }
        String prefix, suffix;
        int width;
        long highest;
        Matcher m = DIGITS.matcher(last);
        // Eighteen digits always fit in a long. A longer number falls back to the -N naming.
        if (m.matches() && m.group(2).length() <= 18) {
            prefix = m.group(1);
            suffix = m.group(3);
            width = m.group(2).length();
            // Siblings with the same prefix and suffix count at any width, so dosierer7 and
            // dosierer010 both raise highest, which starts at from's own number.
            Pattern like = Pattern.compile(Pattern.quote(prefix) + "(\\d{1,18})" + Pattern.quote(suffix));
            highest = Long.parseLong(m.group(2));
            for (String s : siblings) {
                Matcher sm = like.matcher(s);
                if (sm.matches()) highest = Math.max(highest, Long.parseLong(sm.group(1)));
            }
        } else {
            // A last level without digits is counted as last-N. highest starts at 1, so copies of
            // dosierer with no numbered siblings become dosierer-2, dosierer-3 and so on.
            prefix = last + "-";
            suffix = "";
            width = 1;
            highest = 1;
            Pattern like = Pattern.compile(Pattern.quote(prefix) + "(\\d{1,18})");
            for (String s : siblings) {
                Matcher sm = like.matcher(s);
                if (sm.matches()) highest = Math.max(highest, Long.parseLong(sm.group(1)));
            }
        }
        List<String> out = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            String n = String.valueOf(highest + i);
            // Pads only up to from's width and never cuts a longer number: with width 2, 7 becomes
            // 07 and 100 stays 100. For dosierer01 with sibling dosierer02 and count 2, this
            // yields dosierer03 and dosierer04.
            String padded = n.length() >= width ? n : "0".repeat(width - n.length()) + n;
            out.add((parent == null ? "" : parent + "/") + prefix + padded + suffix);
        }
        return out;
    }

    /** The topics an edit key names: itself and everything below it. */
    static List<String> below(Iterable<String> topics, String key) {
        List<String> out = new ArrayList<>();
        for (String t : topics) {
            if (t.equals(key) || t.startsWith(key + "/")) out.add(t);
        }
        return out;
    }

    /**
     * Rewrites every path under a key with a name edit, keeping map order. A topic that collides
     * or would become invalid is reported and left out of the result.
     */
    private static void rename(NamespaceEdits edits, Map<String, List<String>> named, String path,
                               LinkedHashMap<String, Snapshot.Topic> topics,
                               Map<String, Origin> origins, List<Problem> problems) {
        Map<String, String> keyOf = new HashMap<>();
        // For each topic, the longest key with a name wins, so a deeper rename overrides a level
        // rename: with a renamed to x and a/b renamed to y, the topic a/b/c becomes y/c, not
        // x/b/c.
        for (var e : named.entrySet()) {
            if (edits.topics().get(e.getKey()).name() == null) continue;
            for (String t : e.getValue()) {
                String k = keyOf.get(t);
                if (k == null || e.getKey().length() > k.length()) keyOf.put(t, e.getKey());
            }
        }
        if (keyOf.isEmpty()) return;
        LinkedHashMap<String, Snapshot.Topic> out = new LinkedHashMap<>();
        Map<String, Origin> outOrigins = new LinkedHashMap<>();
        Map<String, String> madeBy = new HashMap<>();
        for (var e : topics.entrySet()) {
            String t = e.getKey();
            String k = keyOf.get(t);
            String to = k == null ? t : edits.topics().get(k).name() + t.substring(k.length());
            // A rename that leaves the path unchanged counts as no rename, so the topic keeps its
            // object and origin.
            if (to.equals(t)) k = null;
            // The first topic to claim a path keeps it, and the later one is dropped. The problem
            // names the later topic's key, or else the key that moved the earlier topic, or the
            // earlier path itself when neither was renamed.
            if (out.containsKey(to)) {
                String other = madeBy.get(to);
                problems.add(new Problem(path + ".topics."
                        + (k != null ? k : keyOf.getOrDefault(other, other)) + ".name",
                        "renaming makes " + to + " twice (" + other + " and " + t + ")"));
                continue;
            }
            // Name and remainder were only checked separately, so the joined path is checked again
            // as a whole.
            if (Snapshot.topicProblem(to) != null) {
                problems.add(new Problem(path + ".topics." + k + ".name",
                        to + " is no topic: " + Snapshot.topicProblem(to)));
                continue;
            }
            Snapshot.Topic s = e.getValue();
            // A renamed topic gets a new Topic under its new path, and its origin records the old
            // path.
            out.put(to, k == null ? s : new Snapshot.Topic(to, s.count(), s.rate(), s.retained(), s.qos(), s.payload()));
            outOrigins.put(to, k == null ? origins.get(t) : origins.get(t).renamedFrom(t));
            madeBy.put(to, t);
        }
        // Refills the caller's maps in place because apply keeps using them after rename returns.
        topics.clear();
        topics.putAll(out);
        origins.clear();
        origins.putAll(outOrigins);
    }

    // fields -----------------------------------------------------------------

    private static Snapshot.Payload fields(Snapshot.Payload payload, Map<String, FieldEdit> edits,
                                           String p, List<Problem> problems, List<Problem> warnings) {
        // A non-JSON or missing payload is returned unchanged, with a problem.
        if (payload == null || !"json".equals(payload.format())) {
            problems.add(new Problem(p, "only a JSON payload has fields"));
            return payload;
        }
        // Works on copies: the field map is copied and the schema deep-copied, because addSchema
        // and removeSchema change nested maps that the recorded payload still holds.
        Map<String, Snapshot.Field> fields = new LinkedHashMap<>(payload.fields());
        Map<String, Object> schema = payload.schema() == null ? null : deepCopy(payload.schema());
        for (var e : edits.entrySet()) {
            String ptr = e.getKey();
            FieldEdit f = e.getValue();
            String fp = p + "." + ptr;
            Snapshot.Field old = fields.get(ptr);
            if (f.remove()) {
                // A pointer that is no field but has fields below it, such as /a with /a/x and
                // /a/y, removes all of them. Only when neither exists is the edit a warning.
                if (old == null && fields.keySet().stream().noneMatch(k -> k.startsWith(ptr + "/"))) {
                    warnings.add(new Problem(fp, "the payload has no field " + ptr + " (left out)"));
                    continue;
                }
                fields.keySet().removeIf(k -> k.equals(ptr) || k.startsWith(ptr + "/"));
                if (schema != null) removeSchema(schema, segments(ptr));
                continue;
            }
            if (old != null) {
                // A recorded field keeps its type, so an edit that gives one is skipped entirely
                // with a warning, including its range or values.
                if (f.type() != null) {
                    warnings.add(new Problem(fp + ".type",
                            "the payload has the field now: its type stays " + old.type() + " (left out)"));
                    continue;
                }
                Snapshot.Field changed = changed(old, f, fp, problems);
                if (changed != null) fields.put(ptr, changed);
            } else {
                if (f.type() == null) {
                    problems.add(new Problem(fp, "the payload has no field " + ptr
                            + ": a new field needs a type"));
                    continue;
                }
                // The empty pointer names the payload itself, which cannot be added as a field.
                if (ptr.isEmpty()) {
                    problems.add(new Problem(fp, "a new field needs a pointer below the payload"));
                    continue;
                }
                List<String> segs = segments(ptr);
                String why = addable(fields, schema, segs);
                if (why != null) {
                    problems.add(new Problem(fp, why));
                    continue;
                }
                Snapshot.Field added = added(f, fp, problems);
                if (added == null) continue;
                // A payload with no schema gets a minimal object schema to hold the added field.
                if (schema == null) {
                    schema = new LinkedHashMap<>();
                    schema.put("type", "object");
                }
                addSchema(schema, segs, f.type());
                fields.put(ptr, added);
            }
        }
        return new Snapshot.Payload(payload.format(), schema, fields, payload.text(),
                payload.size(), payload.examples());
    }

    /**
     * Merges an edit into a recorded field, keeping its type. Numeric bounds fall back to the
     * recorded ones: with a recorded range of 0 to 100, an edit of min 150 makes min 150 above max
     * 100, which is a problem.
     */
    private static Snapshot.Field changed(Snapshot.Field old, FieldEdit f, String fp, List<Problem> problems) {
        boolean numeric = "number".equals(old.type()) || "integer".equals(old.type());
        if (!numeric && (f.min() != null || f.max() != null || f.decimals() != null)) {
            problems.add(new Problem(fp, "min, max and decimals are for numbers; the field is " + old.type()));
            return null;
        }
        if (!"string".equals(old.type()) && f.values() != null) {
            problems.add(new Problem(fp + ".values", "values are for texts; the field is " + old.type()));
            return null;
        }
        if (numeric) {
            Double min = f.min() != null ? f.min() : old.min();
            Double max = f.max() != null ? f.max() : old.max();
            if (min != null && max != null && min > max) {
                problems.add(new Problem(fp, "min " + num(min) + " is above max " + num(max)));
                return null;
            }
            // An integer field always keeps its recorded decimals, even when the edit gives
            // decimals.
            Integer decimals = "integer".equals(old.type()) ? old.decimals()
                    : f.decimals() != null ? f.decimals() : old.decimals();
            return new Snapshot.Field(old.type(), min, max, decimals,
                    old.values(), old.minLength(), old.maxLength(), old.format());
        }
        // New values for a text field replace the old ones, and the lengths are recomputed from
        // them: [ok, low] gives minLength 2 and maxLength 3.
        if (f.values() != null) {
            int minLen = f.values().stream().mapToInt(String::length).min().orElse(0);
            int maxLen = f.values().stream().mapToInt(String::length).max().orElse(0);
            return new Snapshot.Field(old.type(), old.min(), old.max(), old.decimals(),
                    f.values(), minLen, maxLen, old.format());
        }
        // Nothing applicable, such as an empty edit of a boolean field, returns the recorded field
        // itself.
        return old;
    }

    private static Snapshot.Field added(FieldEdit f, String fp, List<Problem> problems) {
        switch (f.type()) {
            case "number", "integer" -> {
                if (f.values() != null) {
                    problems.add(new Problem(fp + ".values", "values are for texts"));
                    return null;
                }
                // Default range: min is 0, or max when max is below 0; max is 100, or min when min
                // is above 100. Only max -5 gives -5 to -5, only min 150 gives 150 to 150, and
                // neither gives 0 to 100.
                double min = f.min() != null ? f.min() : f.max() != null ? Math.min(0, f.max()) : 0;
                double max = f.max() != null ? f.max() : Math.max(100, min);
                if (min > max) {
                    problems.add(new Problem(fp, "min " + num(min) + " is above max " + num(max)));
                    return null;
                }
                boolean integer = "integer".equals(f.type());
                // An integer always has 0 decimals; a number defaults to 2.
                return new Snapshot.Field(f.type(), min, max,
                        integer ? 0 : f.decimals() != null ? f.decimals() : 2, null, null, null, null);
            }
            case "string" -> {
                if (f.values() == null) {
                    problems.add(new Problem(fp + ".values", "a new text field needs its values"));
                    return null;
                }
                if (f.min() != null || f.max() != null || f.decimals() != null) {
                    problems.add(new Problem(fp, "min, max and decimals are for numbers"));
                    return null;
                }
                int minLen = f.values().stream().mapToInt(String::length).min().orElse(0);
                int maxLen = f.values().stream().mapToInt(String::length).max().orElse(0);
                return new Snapshot.Field("string", null, null, null, f.values(), minLen, maxLen, null);
            }
            // Reached only for boolean, because read admits just the four type names.
            default -> {
                if (f.values() != null || f.min() != null || f.max() != null || f.decimals() != null) {
                    problems.add(new Problem(fp, "a boolean has no range or values"));
                    return null;
                }
                return new Snapshot.Field("boolean", null, null, null, null, null, null, null);
            }
        }
    }

    /** Why the field of {@code segs} cannot be added below this payload, or null. */
    private static String addable(Map<String, Snapshot.Field> fields, Map<String, Object> schema,
                                  List<String> segs) {
        // The root must be an object or untyped. Without a schema, a recorded field at the empty
        // pointer means the payload is a single value.
        if (schema != null && schema.get("type") != null && !"object".equals(schema.get("type"))) {
            return "the payload is no JSON object: a field cannot be added";
        }
        if (schema == null && fields.containsKey("")) {
            return "the payload is a single value: a field cannot be added";
        }
        // Each prefix is rebuilt with escaping so that it compares with the field keys, which are
        // escaped pointers. Adding /a/b/c when /a/b is a recorded field fails at that prefix.
        StringBuilder ptr = new StringBuilder();
        Map<String, Object> node = schema;
        for (int i = 0; i < segs.size() - 1; i++) {
            String seg = segs.get(i);
            ptr.append('/').append(escape(seg));
            if (fields.containsKey(ptr.toString())) {
                return ptr + " is a value: a field cannot go below it";
            }
            // An all-digit segment is taken as an array index even when no schema says so.
            if (seg.chars().allMatch(Character::isDigit) && !seg.isEmpty()) {
                return "a field cannot be added inside an array";
            }
            Map<String, Object> next = null;
            // next stays null when the schema lacks the property; the remaining levels are then
            // new ones that addSchema will create.
            if (node != null && node.get("properties") instanceof Map<?, ?> props
                    && props.get(seg) instanceof Map<?, ?> s) {
                @SuppressWarnings("unchecked")
                Map<String, Object> cast = (Map<String, Object>) s;
                next = cast;
            }
            if (next != null && "array".equals(next.get("type"))) {
                return ptr + " is an array: a field cannot be added inside it";
            }
            if (next != null && next.get("type") != null && !"object".equals(next.get("type"))) {
                return ptr + " is a value: a field cannot go below it";
            }
            node = next;
        }
        String full = ptr + "/" + escape(segs.get(segs.size() - 1));
        if (fields.keySet().stream().anyMatch(k -> k.startsWith(full + "/"))) {
            return full + " has fields below it: a value cannot replace them";
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void addSchema(Map<String, Object> schema, List<String> segs, String type) {
        Map<String, Object> node = schema;
        for (int i = 0; i < segs.size(); i++) {
            String seg = segs.get(i);
            Map<String, Object> props = node.get("properties") instanceof Map<?, ?> m
                    ? (Map<String, Object>) m : null;
            if (props == null) {
                props = new LinkedHashMap<>();
                node.put("properties", props);
            }
            List<Object> required = node.get("required") instanceof List<?> r
                    ? (List<Object>) r : null;
            if (required == null) {
                required = new ArrayList<>();
                node.put("required", required);
            }
            if (!required.contains(seg)) required.add(seg);
            Map<String, Object> next = props.get(seg) instanceof Map<?, ?> existing
                    ? (Map<String, Object>) existing : null;
            if (next == null) {
                next = new LinkedHashMap<>();
                next.put("type", i == segs.size() - 1 ? type : "object");
                props.put(seg, next);
            }
            node = next;
        }
    }

    /** Removes the field from the schema, with its {@code required} entry. */
    @SuppressWarnings("unchecked")
    private static void removeSchema(Map<String, Object> schema, List<String> segs) {
        // Stops without change as soon as a level of the path is missing from the schema.
        Map<String, Object> node = schema;
        for (int i = 0; i < segs.size(); i++) {
            String seg = segs.get(i);
            Map<String, Object> props = node.get("properties") instanceof Map<?, ?> m
                    ? (Map<String, Object>) m : null;
            if (props == null) return;
            if (i == segs.size() - 1) {
                props.remove(seg);
                if (node.get("required") instanceof List<?> r) r.remove(seg);
                return;
            }
            if (!(props.get(seg) instanceof Map<?, ?> next)) return;
            node = (Map<String, Object>) next;
            // an array index in the pointer steps into the schema of the array's items
            while (i + 2 < segs.size() && "array".equals(node.get("type"))
                    && node.get("items") instanceof Map<?, ?> items
                    && !segs.get(i + 1).isEmpty()
                    && segs.get(i + 1).chars().allMatch(Character::isDigit)) {
                // For /arr/0/x the segments are arr, 0 and x: after stepping into arr, the index 0
                // moves to the array's items and is skipped, so x is removed from the items'
                // properties. The index must not be the last segment.
                node = (Map<String, Object>) items;
                i++;
            }
        }
    }

    /**
     * Expects the empty pointer or one starting with a slash. The -1 keeps empty segments, and ~1
     * is decoded before ~0 so that ~01 becomes ~1 rather than a slash.
     */
    static List<String> segments(String ptr) {
        List<String> out = new ArrayList<>();
        if (ptr.isEmpty()) return out;
        for (String s : ptr.substring(1).split("/", -1)) {
            out.add(s.replace("~1", "/").replace("~0", "~"));
        }
        return out;
    }

    /**
     * Escapes ~ before the slash so that the ~1 it inserts is not escaped again.
     */
    private static String escape(String seg) {
        return seg.replace("~", "~0").replace("/", "~1");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deepCopy(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(k, copyValue(v)));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object copyValue(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> out.put(String.valueOf(k), copyValue(x)));
            return out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(x -> out.add(copyValue(x)));
            return out;
        }
        return v;
    }

    /**
     * Whole numbers below 1e15 print without a decimal part: 100.0 becomes 100, while 0.5 stays
     * 0.5.
     */
    public static String num(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
    }
}
