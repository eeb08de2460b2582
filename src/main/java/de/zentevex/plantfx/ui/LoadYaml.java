/*
 * Replaces one site's load value inside YAML text and leaves every other character of the text as
 * it was. The text is composed into a snakeyaml-engine node tree to find the site's mapping and
 * the character span of its load value, and the new value is rendered in flow style and spliced
 * into that span. merge builds that value from the current block or plain rate plus change maps,
 * in a fixed key order. LoadApi calls merge, then patch, once per changed site.
 */
package de.zentevex.plantfx.ui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.api.lowlevel.Compose;
import org.snakeyaml.engine.v2.common.FlowStyle;
import org.snakeyaml.engine.v2.exceptions.Mark;
import org.snakeyaml.engine.v2.nodes.MappingNode;
import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.NodeTuple;
import org.snakeyaml.engine.v2.nodes.ScalarNode;
import org.snakeyaml.engine.v2.nodes.SequenceNode;

/**
 * Minimal write of a site's load block - one replaced mapping value in the original text,
 * everything else byte for byte.
 */
final class LoadYaml {

    /**
     * Strings matching this are written unquoted, unless render's word check finds them boolean-,
     * null- or number-like.
     */
    private static final Pattern PLAIN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    private LoadYaml() {}

    /** Replaces (or adds) the "load" value of the site with this name; the text is untouched elsewhere. */
    static String patch(String yaml, String site, Object value) {
        // Throws IllegalArgumentException when the file is empty or has no such site; YAML syntax
        // errors come from the composer.
        MappingNode siteNode = siteNode(yaml, site);
        String rendered = render(value);
        // an existing load: the value span ends before the following comments and the separator
        for (NodeTuple t : siteNode.getValue()) {
            if (t.getKeyNode() instanceof ScalarNode k && k.getValue().equals("load")) {
                // The splice starts at the end of the "load" key, so the colon, the old value and
                // the space between them are replaced. Trailing text on the line stays, e.g.
                // "load: 2  # busy" becomes "load: { factor: 2, jitter: 0.1 }  # busy".
                int from = index(yaml, k.getEndMark());
                int to = index(yaml, Optional.of(lastMark(t.getValueNode())));
                return yaml.substring(0, from) + ": " + rendered + yaml.substring(to);
            }
        }
        // otherwise: right after the name, inside the site's own block
        List<NodeTuple> tuples = siteNode.getValue();
        if (tuples.isEmpty()) {
            throw new IllegalArgumentException("site " + site + " has no keys");
        }
        // siteNode only returns a mapping with a scalar name key, so this always finds one.
        NodeTuple name = tuples.stream().filter(tuple -> tuple.getKeyNode() instanceof ScalarNode k
                && k.getValue().equals("name")).findFirst().orElseThrow();
        int end = index(yaml, name.getValueNode().getEndMark());
        if (siteNode.getFlowStyle() == FlowStyle.FLOW) {
            // Flow mapping: "{ name: a }" becomes "{ name: a, load: 2 }".
            return yaml.substring(0, end) + ", load: " + rendered + yaml.substring(end);
        }
        // block style: a new line below the name's line, at the column of the name key
        int column = name.getKeyNode().getStartMark().map(Mark::getColumn).orElse(0);
        int eol = yaml.indexOf('\n', end);
        String line = " ".repeat(column) + "load: " + rendered + "\n";
        // When the name's line is the text's last line without a newline, one is added before the
        // new line.
        return eol < 0 ? yaml + "\n" + line : yaml.substring(0, eol + 1) + line + yaml.substring(eol + 1);
    }

    /** The site mapping {@code name: <site>} inside sites:. */
    private static MappingNode siteNode(String yaml, String site) {
        // composeString gives an empty Optional for an empty document.
        Node root = new Compose(LoadSettings.builder().build()).composeString(yaml)
                .orElseThrow(() -> new IllegalArgumentException("the file is empty"));
        if (root instanceof MappingNode m) {
            for (NodeTuple t : m.getValue()) {
                if (t.getKeyNode() instanceof ScalarNode k && k.getValue().equals("sites")
                        && t.getValueNode() instanceof SequenceNode sites) {
                    for (Node s : sites.getValue()) {
                        if (s instanceof MappingNode sm) {
                            for (NodeTuple st : sm.getValue()) {
                                if (st.getKeyNode() instanceof ScalarNode sk && sk.getValue().equals("name")
                                        && st.getValueNode() instanceof ScalarNode sv
                                        && sv.getValue().equals(site)) {
                                    return sm;
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new IllegalArgumentException("no site " + site + " in the file");
    }

    /** The last character of the node's block style value - the block style ends at its line, not further. */
    private static Mark lastMark(Node n) {
        // Recurses into the last entry of a non-empty block collection, so the span ends with the
        // last scalar or flow node rather than the block's own end mark.
        if (n instanceof MappingNode m && m.getFlowStyle() != FlowStyle.FLOW && !m.getValue().isEmpty()) {
            return lastMark(m.getValue().get(m.getValue().size() - 1).getValueNode());
        }
        if (n instanceof SequenceNode s && s.getFlowStyle() != FlowStyle.FLOW && !s.getValue().isEmpty()) {
            return lastMark(s.getValue().get(s.getValue().size() - 1));
        }
        return n.getEndMark().orElseThrow();
    }

    /** From a snakeyaml mark - these are code points, the substring position is a UTF-16 index. */
    private static int index(String yaml, Optional<Mark> mark) {
        int cp = mark.orElseThrow().getIndex();
        // A character outside the Basic Multilingual Plane counts once in the mark but twice in
        // the String, so the offset is converted.
        return yaml.offsetByCodePoints(0, cp);
    }

    /** A flow style YAML rendering of the value. */
    static String render(Object v) {
        if (v instanceof Map<?, ?> m) {
            StringBuilder b = new StringBuilder("{ ");
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                // Keys are appended unquoted; only values go through the quoting below.
                if (e.getValue() == null) {
                    continue;   // a cleared knob is an absent key, not "jitterEvery: null"
                }
                if (!first) {
                    b.append(", ");
                }
                first = false;
                b.append(e.getKey()).append(": ").append(render(e.getValue()));
            }
            // A map with no non-null values renders as "{}".
            return first ? "{}" : b.append(" }").toString();
        }
        if (v instanceof List<?> l) {
            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < l.size(); i++) {
                b.append(i == 0 ? "" : ", ").append(render(l.get(i)));
            }
            return b.append("]").toString();
        }
        if (v instanceof Number n) {
            double d = n.doubleValue();
            // Integral values below 1e15 are written as longs, e.g. 2.0 -> "2", while 0.5 stays
            // "0.5".
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                return String.valueOf((long) d);   // no "1.0" for an integer
            }
            return String.valueOf(d);
        }
        if (v instanceof Boolean) {
            return v.toString();
        }
        String s = String.valueOf(v);
        // boolean-, null- and number-like words are quoted so they load back as strings
        if (PLAIN.matcher(s).matches() && !s.matches("(?i)true|false|null|~|yes|no|on|off|[0-9.eE+-]+")) {
            return s;
        }
        // Only backslash and double quote are escaped.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * The value to write back: the current block, or the plain rate as factor, overlaid by the
     * changes; sub-maps merge key by key and null values drop the knob. A lone factor stays a
     * plain rate; keys come in a fixed order.
     */
    @SuppressWarnings("unchecked")
    static Object merge(Object current, Map<String, Object> changes) {
        Map<String, Object> out = new LinkedHashMap<>();
        // A plain number becomes the factor; a map is copied with string keys; anything else
        // starts from an empty block.
        if (current instanceof Number n) {
            out.put("factor", n);
        } else if (current instanceof Map<?, ?> m) {
            m.forEach((k, v) -> out.put(String.valueOf(k), v));
        }
        for (var e : changes.entrySet()) {
            // One level of sub-map merge, as in LoadApi.deep; a null inside a sub-map stays here
            // and is skipped by render.
            if (e.getValue() instanceof Map<?, ?> sub && out.get(e.getKey()) instanceof Map<?, ?> old) {
                Map<String, Object> merged = new LinkedHashMap<>();
                old.forEach((k, v) -> merged.put(String.valueOf(k), v));
                ((Map<String, Object>) sub).forEach(merged::put);
                out.put(e.getKey(), merged);
            } else {
                out.put(e.getKey(), e.getValue());
            }
        }
        // a null change clears the knob
        out.values().removeIf(Objects::isNull);
        // E.g. current 2.0 with {jitter: null} leaves only {factor: 2.0}, which returns as 2.0.
        if (out.size() == 1 && out.get("factor") instanceof Number f) {
            return f;   // the plain rate stands for itself - no invented block from one reset knob
        }
        Map<String, Object> ordered = ordered(out, ORDER);
        for (String sub : List.of("curve", "bursts", "ramp")) {
            if (ordered.get(sub) instanceof Map<?, ?> m) {
                Map<String, Object> plain = new LinkedHashMap<>();
                m.forEach((k, v) -> plain.put(String.valueOf(k), v));
                ordered.put(sub, ordered(plain, ORDER));
            }
        }
        return ordered;
    }

    /**
     * One list covers both the top-level keys and the keys inside curve, bursts and ramp.
     */
    private static final List<String> ORDER = List.of("factor", "profile", "jitter", "jitterEvery",
            "curve", "bursts", "ramp", "night", "breaks", "rampUp", "every", "length", "height",
            "from", "to", "over");

    private static Map<String, Object> ordered(Map<String, Object> m, List<String> order) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : order) {
            if (m.containsKey(k)) {
                out.put(k, m.get(k));
            }
        }
        // Keys not in the order list come after the known ones, in their original order.
        m.forEach(out::putIfAbsent);
        return out;
    }
}
