/*
 * Generates simulated values for replayed namespace topics and Sparkplug metrics from their
 * recorded snapshots. payload() switches on the payload format: empty, random binary, a text
 * value, or a JSON tree that build() assembles recursively from the schema and the observed field
 * paths, with leaf() producing each scalar. metric() produces one boxed value per tick; the
 * datatype decides between integer and number and limits the recorded bounds. Both paths keep a
 * per-tag State in a concurrent map and lock it while drawing, so leaf spans, walk positions and
 * the random stream persist across publishes and derive from the seed and the tag key.
 */
package de.zentevex.plantfx.namespace;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.zentevex.plantfx.plant.PlantGenerator;
import de.zentevex.plantfx.plant.Tag;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One replayed learned namespace: a topic payload, or a Sparkplug metric.<br>
 * <br>
 * Every leaf varies within what the recorded namespace describes:<br>
 * <br>
 * <li>numbers: random walk inside {@code min..max} (fallback: a default span), decimals taken over;</li>
 * <li>booleans: toggle at low probability;</li>
 * <li>strings: {@code values} enumeration, otherwise a random word of the observed length; date-times render as
 * timestamps at the simulation time;</li>
 * <li>arrays: length taken from the observed indices plus one, children from {@code items};</li>
 * <li>objects: keys are the union of {@code schema.properties} and all {@code fields} entries; unknown branches get
 * types from their children's paths.</li>
 * <br>
 * Per-tag state is persistent and seeded from the namespace's seed and the tag's key. Sizes are capped so that
 * defective schemas cannot explode a payload.
 */
public final class NamespaceValues {

    /**
     * One shared mapper serializes every built JSON tree.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    /**
     * timestamp() picks this 20-character form or the 24-character millisecond form below; both
     * render in UTC.
     */
    private static final DateTimeFormatter SECONDS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** Probability of switching to another enumeration value per publish. */
    private static final double CHANGE = 0.5;
    /** Probability of a boolean toggle per publish. */
    private static final double TOGGLE = 0.1;

    /** Total node budget for one JSON payload. */
    static final int MAX_NODES = 100_000;

    private final long seed;
    /**
     * One State per Tag, created lazily by state().
     */
    private final Map<Tag, State> states = new ConcurrentHashMap<>();

    public NamespaceValues(long seed) {
        this.seed = seed;
    }

    /** One observed value, walked like a random walk. */
    private static final class Leaf {
        /**
         * value is the current walk position inside lo..hi; flag backs booleans; text holds the
         * current word or enumeration value.
         */
        double value, lo, hi;
        boolean flag;
        String text;
    }

    /** Persistent per-topic (resp. per-metric) state; callers synchronize on it. */
    private final class State {
        final SplittableRandom random;
        final String key;
        final Map<String, Leaf> leaves = new HashMap<>();
        /**
         * Character budget shared by all words of this state, starting at 262144; each new leaf
         * subtracts its word length, so once it is used up, new leaves get empty strings.
         */
        int words = 1 << 18;
        /**
         * Node count of the JSON payload being built; json() resets it before each build, so
         * MAX_NODES applies per publish.
         */
        int nodes;

        State(Tag tag) {
            // The key seeds the state's shared stream and, with a pointer appended, each leaf's
            // own stream.
            key = tag.line().site() + '/' + tag.path();
            random = new SplittableRandom(PlantGenerator.seedFor(seed, key));
        }

        /** The leaf at the JSON pointer {@code pointer} (record field name or "" at top level), created on first use. */
        Leaf leaf(String pointer, Snapshot.Field f, String type) {
            Leaf l = leaves.get(pointer);
            if (l != null) return l;
            l = new Leaf();
            // A separate stream per pointer makes a leaf's initial span, value and word
            // independent of the order in which leaves are first created.
            SplittableRandom r = new SplittableRandom(PlantGenerator.seedFor(seed, key + '#' + pointer));
            boolean integer = "integer".equals(type);
            // Span: observed range, else the single observed bound, else 0..100 for integers,
            // else a random span around a random base.
            if (f != null && f.min() != null && f.max() != null) {
                // Reversed recorded bounds are swapped rather than rejected.
                l.lo = Math.min(f.min(), f.max()); l.hi = Math.max(f.min(), f.max());
            } else if (f != null && (f.min() != null || f.max() != null)) {
                double v = f.min() != null ? f.min() : f.max();
                l.lo = v; l.hi = v;
            } else if (integer) {
                l.lo = 0; l.hi = 100;
            } else {
                // Example: nextInt(4)=2 and nextDouble()=0.5 give base 100*3=300 and span
                // 240..360.
                double base = Math.pow(10, r.nextInt(4)) * (1 + 4 * r.nextDouble());
                l.lo = base * 0.8; l.hi = base * 1.2;
            }
            // Non-finite bounds cannot be interpolated into a JSON number; fall back to 0..100.
            if (!Double.isFinite(l.lo) || !Double.isFinite(l.hi)) {
                l.lo = 0; l.hi = 100;
            }
            if (!Double.isFinite(l.hi - l.lo)) {
                // A legitimate range can still overflow to infinite width (hi - lo > DBL_MAX despite both
                // ends being finite); collapse it onto one in-range point so interpolation stays finite.
                l.lo = l.lo / 2 + l.hi / 2;
                l.hi = l.lo;
            }
            // Start uniformly inside the span; a single observed bound gives a fixed value.
            l.value = l.lo + (l.hi - l.lo) * r.nextDouble();
            l.flag = r.nextBoolean();
            // String length drawn from the observed band, limited by the remaining word budget.
            int min = f != null && f.minLength() != null ? length(f.minLength()) : 4;
            int max = f != null && f.maxLength() != null ? Math.max(min, length(f.maxLength())) : Math.max(min, 12);
            // Example: without recorded lengths, min 4 and max 12 give 4..12 letters, but never
            // more than the remaining budget.
            int len = Math.min(words, min + r.nextInt(max - min + 1));
            words -= len;
            l.text = word(r, len);
            leaves.put(pointer, l);
            return l;
        }

        /** Interval-clamped random-walk step; never leaves the observed span. */
        double walk(Leaf l) {
            // A zero-width span keeps the value and consumes no random number.
            if (l.hi > l.lo) {
                // Gaussian step with a standard deviation of 8% of the span, e.g. 8 for 0..100.
                double v = l.value + (l.hi - l.lo) * 0.08 * random.nextGaussian();
                // Reflect at the borders: the walk stays inside by definition.
                if (v > l.hi) v = l.hi - (v - l.hi);
                if (v < l.lo) v = l.lo + (l.lo - v);
                // One reflection can overshoot again, so the clamp is still needed. Example: with
                // 0..10 and v=35, reflection gives -15, then 15, and the clamp gives 10.
                l.value = Math.max(l.lo, Math.min(l.hi, v));
            }
            return l.value;
        }

        boolean toggle(Leaf l) {
            if (random.nextDouble() < TOGGLE) l.flag = !l.flag;
            return l.flag;
        }

        /** Keeps the current enumeration value or, at probability {@code CHANGE}, draws one from {@code values}. */
        String pick(Leaf l, List<String> values) {
            if (values != null && !values.isEmpty()) {
                // Text outside the enumeration, such as the initial random word, is always
                // replaced, so the first call already returns a listed value.
                if (!values.contains(l.text) || random.nextDouble() < CHANGE) {
                    l.text = values.get(random.nextInt(values.size()));
                }
                return l.text;
            }
            // Without an enumeration, the word fixed at leaf creation is returned on every call.
            return l.text;
        }
    }

    /** Clamps a recorded length to {@code 0..256 Ki}. */
    private static int length(int v) { return Math.max(0, Math.min(1 << 18, v)); }

    private State state(Tag tag) {
        return states.computeIfAbsent(tag, State::new);
    }

    /** The payload for a publish of the namespace topic {@code tag}. */
    public byte[] payload(Tag tag, Instant sim) {
        if (!(tag.replayed() instanceof Replayed.Topic t))
            throw new IllegalArgumentException(tag.path() + " is no namespace topic");
        Snapshot.Payload p = t.payload();
        State s = state(tag);
        // State and Leaf fields are unsynchronized; this lock serializes concurrent publishes of
        // the same tag.
        synchronized (s) {
            return switch (p.format()) {
                case "empty" -> new byte[0];
                case "binary" -> {
                    // Length is uniform in the recorded size band, 32 bytes by default. A max
                    // below min is raised to min, e.g. 10..20 gives 10 to 20 bytes.
                    int min = p.size() != null && p.size().min() != null ? length(p.size().min()) : 32;
                    int max = p.size() != null && p.size().max() != null ? Math.max(min, length(p.size().max())) : min;
                    byte[] b = new byte[min + s.random.nextInt(max - min + 1)];
                    s.random.nextBytes(b);
                    yield b;
                }
                case "text" -> {
                    Snapshot.Text text = p.text();
                    // Wraps the text stats in a Field so leaf() draws the fallback word's length
                    // from the recorded band; pointer "" names the top-level value.
                    Snapshot.Field f = text == null ? null
                            : new Snapshot.Field("string", null, null, null, text.values(), text.minLength(), text.maxLength(), null);
                    yield s.pick(s.leaf("", f, "string"), text == null ? null : text.values())
                            .getBytes(StandardCharsets.UTF_8);
                }
                // Every other format, including JSON, is built from the schema and the fields.
                default -> json(s, p, sim);
            };
        }
    }

    /** Child index per payload, built once. */
    private final Map<Snapshot.Payload, Map<String, Set<String>>> childIndex =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private byte[] json(State s, Snapshot.Payload p, Instant sim) {
        s.nodes = 0;
        JsonNode node = build(s, p, p.schema(), "", sim, 0);
        try {
            return JSON.writeValueAsBytes(node);
        } catch (JsonProcessingException e) {
            // Serialization errors are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Recursion limit; deeper nodes become null. */
    static final int MAX_DEPTH = 64;

    /**
     * The node at {@code pointer}: structure from the schema (under {@code properties}/{@code items}), completed
     * by the paths of {@code fields}. A missing type comes from the node's field entry or from its children's paths.
     */
    private JsonNode build(State s, Snapshot.Payload p, Map<?, ?> schema, String pointer, Instant sim, int depth) {
        // Counted before the depth check, so depth-capped nulls also use up the budget.
        s.nodes++;
        if (depth > MAX_DEPTH) return NODES.nullNode();
        Snapshot.Field f = p.fields().get(pointer);
        // Type order: schema type, then the field entry, then a properties map means object, then
        // children that are all digit names mean array, otherwise null. Example: children
        // {"0","1"} give array and {"0","name"} give object.
        String type = type(schema);
        if (type == null && f != null) type = f.type();
        Set<String> children = children(p).getOrDefault(pointer, Set.of());
        if (type == null) {
            if (schema != null && schema.get("properties") instanceof Map<?, ?>) type = "object";
            else if (!children.isEmpty())
                type = children.stream().allMatch(name -> name.chars().allMatch(Character::isDigit)) ? "array" : "object";
            else type = "null";
        }
        switch (type) {
            case "object" -> {
                ObjectNode o = NODES.objectNode();
                // Schema property order comes first, observed children not in the schema follow,
                // and each key appears once.
                Set<String> keys = new LinkedHashSet<>();
                Map<?, ?> props = schema != null && schema.get("properties") instanceof Map<?, ?> m ? m : Map.of();
                props.keySet().forEach(key -> keys.add(String.valueOf(key)));
                keys.addAll(children);
                for (String k : keys) {
                    // Once the budget is reached, the remaining keys are left out of this object.
                    if (s.nodes >= MAX_NODES) break;
                    Object sub = props.get(k);
                    // The key is escaped as a JSON Pointer segment so the child path matches the
                    // keys of fields.
                    o.set(k, build(s, p, sub instanceof Map<?, ?> sm ? sm : null, pointer + '/' + escape(k), sim, depth + 1));
                }
                return o;
            }
            case "array" -> {
                ArrayNode a = NODES.arrayNode();
                int max = -1;
                // Only numeric names with at most 8 digits count, so parseInt cannot overflow; max
                // stays -1 when none is numeric.
                for (String c : children) if (c.chars().allMatch(Character::isDigit) && c.length() < 9)
                    max = Math.max(max, Integer.parseInt(c));
                Map<?, ?> items = schema != null && schema.get("items") instanceof Map<?, ?> m ? m : null;
                // At most 1000 elements per array; MAX_NODES bounds the whole payload.
                max = Math.min(max, 999);
                // Length is uniform in 0..max+1, i.e. up to the observed length plus one. Example:
                // indices 0..2 give nextInt(4), so 0 to 3 elements. With no indices, an items
                // schema gives exactly one element, otherwise none.
                int n = Math.min(1000, max >= 0 ? s.random.nextInt(max + 2) : items != null ? 1 : 0);
                for (int i = 0; i < n && s.nodes < MAX_NODES; i++) {
                    String child = pointer + '/' + i;
                    // Elements past the highest observed index reuse that index's path, so they
                    // share its field stats and its Leaf. Example: max 2 makes element 3 use "/2".
                    String like = i <= max ? child : pointer + '/' + max;
                    a.add(build(s, p, items, like, sim, depth + 1));
                }
                return a;
            }
            default -> {
                return leaf(s, f, type, pointer, sim);
            }
        }
    }

    private JsonNode leaf(State s, Snapshot.Field f, String type, String pointer, Instant sim) {
        // Leaf state is keyed by pointer, so each path keeps its own walk across publishes.
        Leaf l = s.leaf(pointer, f, type);
        return switch (type) {
            case "number", "integer" -> {
                double v = s.walk(l);
                // Integers are rounded to a long and carry no decimals.
                if ("integer".equals(type)) yield NODES.numberNode(Math.round(v));
                // Decimals are clamped to 0..15 with a default of 2; example: 12.3456 becomes
                // 12.35 under HALF_UP.
                int decimals = f != null && f.decimals() != null
                        ? Math.max(0, Math.min(15, f.decimals())) : 2;
                // A JSON number cannot carry a non-finite value; emit 0 instead.
                yield Double.isFinite(v)
                        ? NODES.numberNode(BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP))
                        : NODES.numberNode(0);
            }
            case "boolean" -> NODES.booleanNode(s.toggle(l));
            // date-time strings ignore the leaf and show the simulation time.
            case "string" -> f != null && "date-time".equals(f.format())
                    ? NODES.textNode(timestamp(f, sim))
                    : NODES.textNode(s.pick(l, f == null ? null : f.values()));
            // "null" and unrecognized types become JSON null.
            default -> NODES.nullNode();
        };
    }

    private static String timestamp(Snapshot.Field f, Instant sim) {
        // A maxLength of 20 or less only fits the seconds form, which is 20 characters; the
        // millisecond form needs 24.
        boolean seconds = f.maxLength() != null && f.maxLength() <= 20;
        return (seconds ? SECONDS : MILLIS).format(sim);
    }

    private static String type(Map<?, ?> schema) {
        if (schema == null) return null;
        Object t = schema.get("type");
        // For a union such as ["string","null"], the first non-null entry is taken. ["null"] gives
        // "null", and an empty list gives null so the caller keeps looking.
        if (t instanceof List<?> l) {
            for (Object o : l) if (!"null".equals(o)) return String.valueOf(o);
            return l.isEmpty() ? null : "null";
        }
        return t == null ? null : String.valueOf(t);
    }

    /** Children of every node path induced by {@code fields} paths (immediate segment below each proper prefix).
     * The index holds exactly the observed paths; lookups per
     * node must not scan every path in every recursion level. */
    private Map<String, Set<String>> children(Snapshot.Payload p) {
        // Keyed by identity, so each Payload instance is indexed once; the synchronized map lets
        // several tags share it.
        return childIndex.computeIfAbsent(p, NamespaceValues::index);
    }

    /**
     * Example: key "/a/b~1c" adds "a" under parent "" and "b/c" under "/a". Keys that do not start
     * with '/', including "", add nothing.
     */
    private static Map<String, Set<String>> index(Snapshot.Payload p) {
        Map<String, Set<String>> out = new HashMap<>();
        for (String key : p.fields().keySet()) {
            for (int from = 0; from < key.length() && key.charAt(from) == '/'; ) {
                int next = key.indexOf('/', from + 1);
                String parent = key.substring(0, from);
                String segment = key.substring(from + 1, next < 0 ? key.length() : next);
                out.computeIfAbsent(parent, k -> new LinkedHashSet<>()).add(unescape(segment));
                if (next < 0) break;
                from = next;
            }
        }
        return out;
    }

    private static String escape(String key) {
        // '~' is escaped first so the '~' introduced for '/' is not escaped a second time.
        return key.replace("~", "~0").replace("/", "~1");
    }

    private static String unescape(String segment) {
        // "~1" is undone before "~0", so "~01" becomes "~1" and not "/".
        return segment.replace("~1", "/").replace("~0", "~");
    }

    private static String word(SplittableRandom r, int length) {
        StringBuilder sb = new StringBuilder(length);
        // Lowercase letters a to z only.
        for (int i = 0; i < length; i++) sb.append((char) ('a' + r.nextInt(26)));
        return sb.toString();
    }

    /** The metric value at the tick time {@code sim}, boxed to match {@code datatype}. */
    public Object metric(Tag tag, String datatype, Instant sim) {
        if (!(tag.replayed() instanceof Replayed.Metric m))
            throw new IllegalArgumentException(tag.path() + " is no namespace metric");
        Snapshot.Stats st = m.metric().stats();
        State s = state(tag);
        synchronized (s) {
            boolean integral = switch (datatype) {
                case "Int8", "Int16", "Int32", "UInt8", "UInt16", "Int64", "UInt32", "UInt64" -> true;
                default -> false;
            };
            // The declared datatype decides between integer and number, and the recorded bounds
            // are clamped to the range the datatype can represent.
            Snapshot.Field f = new Snapshot.Field(integral ? "integer" : "number",
                    st == null ? null : st.min(), st == null ? null : st.max(),
                    null, st == null ? null : st.values(), null, null, null);
            // A metric has one leaf per tag, at pointer "", whose span comes from the recorded
            // stats.
            Leaf l = s.leaf("", f, f.type());
            // Runs on every tick; repeated clamping leaves a clamped leaf unchanged.
            clampToType(l, datatype);
            return switch (datatype) {
                // Up to UInt16 as Integer, wider integers as Long.
                case "Int8", "Int16", "Int32", "UInt8", "UInt16" -> (int) step(s, l);
                case "Int64", "UInt32", "UInt64" -> step(s, l);
                // Float values are rounded to 2 decimals, Double values to 3.
                case "Float" -> (float) round(s.walk(l), 2);
                case "Double" -> round(s.walk(l), 3);
                case "DateTime" -> sim.toEpochMilli();
                // Booleans flip on every tick, not at the TOGGLE probability; the assignment
                // yields the new value.
                case "Boolean" -> l.flag = !l.flag;
                case "Bytes", "File" -> {
                    byte[] b = new byte[16]; s.random.nextBytes(b); yield b;
                }
                // Strings and any other datatype go through the enumeration logic in other().
                default -> other(s, l, st == null ? null : st.values());
            };
        }
    }

    /** Intersect the recorded bounds with what the declared datatype can represent. */
    private static void clampToType(Leaf l, String datatype) {
        double lo, hi;
        switch (datatype) {
            case "Int8" -> { lo = Byte.MIN_VALUE; hi = Byte.MAX_VALUE; }
            case "Int16" -> { lo = Short.MIN_VALUE; hi = Short.MAX_VALUE; }
            case "Int32" -> { lo = Integer.MIN_VALUE; hi = Integer.MAX_VALUE; }
            case "UInt8" -> { lo = 0; hi = 255; }
            case "UInt16" -> { lo = 0; hi = 65535; }
            case "UInt32" -> { lo = 0; hi = 4294967295d; }
            case "UInt64" -> { lo = 0; hi = Long.MAX_VALUE; }
            case "Int64" -> { lo = Long.MIN_VALUE; hi = Long.MAX_VALUE; }
            default -> { return; }  // floats and the non-numeric types have no integer range
        }
        // Example: UInt8 with recorded -5..300 becomes 0..255.
        l.lo = Math.max(lo, Math.min(hi, l.lo));
        l.hi = Math.max(lo, Math.min(hi, l.hi));
        l.value = Math.max(l.lo, Math.min(l.hi, l.value));
    }

    /** A walk step that always changes the integer value when the span allows it. */
    private static long step(State s, Leaf l) {
        long before = Math.round(l.value);
        long now = Math.round(s.walk(l));
        // Forces a change when rounding hides the step and the span holds at least two integers.
        // Example: 0..10 with 4.2 walking to 4.4 gives 5, while 0.5..1.5 contains only 1 and stays
        // put.
        if (now == before && Math.floor(l.hi) > Math.ceil(l.lo)) {
            // Steps up unless that would pass hi, otherwise steps down.
            now = now + 1 <= l.hi ? now + 1 : now - 1;
            l.value = now;
        }
        return now;
    }

    private static String other(State s, Leaf l, List<String> values) {
        // With fewer than two values, the kept-or-drawn behaviour of pick() applies.
        if (values == null || values.size() < 2) return s.pick(l, values);
        // With two or more values, every tick switches to a different value. The list is empty
        // only when all entries equal the current text, e.g. ["a","a"].
        List<String> others = values.stream().filter(v -> !v.equals(l.text)).toList();
        if (others.isEmpty()) return l.text;
        l.text = others.get(s.random.nextInt(others.size()));
        return l.text;
    }

    private static double round(double v, int decimals) {
        return BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }
}
