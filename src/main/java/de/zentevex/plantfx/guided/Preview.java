/*
 * Builds a preview of the plant that a set of interview answers would produce, without starting
 * anything. It renders the answers' yaml and loads a copy of the form, with the broker credentials
 * removed, through EnvironmentLoader. If that load yields no environment, the preview carries only
 * the yaml and the problems. Otherwise it generates the plant, the tree and the rate estimate, and
 * counts the distinct areas. The nested Examples class then picks up to three tags and renders
 * their payloads. It builds the line and machine behaviours lazily and shares them between the
 * JSON and Sparkplug samples.
 */
package de.zentevex.plantfx.guided;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import de.zentevex.plantfx.behaviour.LineBehaviour;
import de.zentevex.plantfx.behaviour.MachineBehaviour;
import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.EnvironmentLoader;
import de.zentevex.plantfx.env.Problem;
import de.zentevex.plantfx.json.JsonPayloads;
import de.zentevex.plantfx.mqtt.JsonPublisher;
import de.zentevex.plantfx.plant.Line;
import de.zentevex.plantfx.plant.Machine;
import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.plant.PlantGenerator;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.sparkplug.DataExample;
import de.zentevex.plantfx.sparkplug.MetricCatalog;
import de.zentevex.plantfx.sparkplug.MetricSampler;
import de.zentevex.plantfx.sparkplug.SparkplugMapping;
import de.zentevex.plantfx.ui.Estimate;
import de.zentevex.plantfx.ui.FormCodec;
import de.zentevex.plantfx.ui.PlantTree;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.tahu.protobuf.SparkplugBProto;

/**
 * The plant an answer set builds, before anything runs: the interview's yaml, the
 * problems the loader reports, a size summary, sample payloads and the plant tree.
 *
 * <p>The yaml is fed through the same EnvironmentLoader the run uses.
 */
public record Preview(String yaml, List<Problem> problems, Summary summary,
        List<Example> examples, PlantTree tree) {

    /** Headline numbers: size first, then the rates at the configured load. */
    public record Summary(int sites, int areas, int lines, int machines,
            long tags, long unsTags, double perSecond, double sparkplugPerSecond) {}

    /** A sample topic and payload for one tag. */
    public record Example(String topic, String payload) {}

    /** A timestamp for the sample payloads — the preview shows data, not a clock. */
    private static final Instant FIRST = Instant.parse("2026-01-05T08:00:00Z");

    /**
     * Shared by decode and node to turn protobuf messages into JSON trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    public static Preview of(Answers a, Path baseDir) {
        String yaml = Interview.yaml(a);
        // A mutable copy, so that putting the stripped broker back in leaves the map from
        // Interview.form untouched.
        Map<String, Object> form = new LinkedHashMap<>(Interview.form(a));
        // The previewed environment is loaded without broker credentials;
        // the yaml keeps the answers' own broker. The OPC UA target writes no broker.
        if (brokerOf(form) != null) {
            Map<String, Object> broker = new LinkedHashMap<>(brokerOf(form));
            broker.remove("username");
            broker.remove("password");
            form.put("broker", broker);
        }
        EnvironmentLoader.Loaded loaded = EnvironmentLoader.loadString(FormCodec.toYaml(form), baseDir, Map.of());
        Environment env = loaded.environment();
        // When loading fails, the yaml and problems are still returned, with an all-zero summary,
        // no examples and a null tree.
        if (env == null) {
            return new Preview(yaml, loaded.problems(), new Summary(0, 0, 0, 0, 0, 0, 0.0, 0.0), List.of(), null);
        }
        Plant plant = PlantGenerator.generate(env);
        PlantTree tree = new PlantTree(env, plant);
        Estimate.Rates rates = Estimate.of(plant, 1L, env.time().speed(), env.load());
        // Areas are counted as distinct site/area pairs. Lines in "A/press", "A/press" and
        // "B/press" give 2, because the same area name under two sites counts twice.
        Set<String> areas = new LinkedHashSet<>();
        for (Line l : plant.lines()) {
            areas.add(l.site() + "/" + l.area());
        }
        // Sites come from the environment, while lines and machines come from the generated plant.
        Summary summary = new Summary(env.sites().size(), areas.size(), plant.lines().size(),
                plant.machines().size(), rates.tags(), rates.unsTags(),
                rates.perSecondAtLoad(), rates.sparkplugPerSecondAtLoad());
        return new Preview(yaml, loaded.problems(), summary, new Examples(env, plant, tree).all(), tree);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> brokerOf(Map<String, Object> form) {
        return (Map<String, Object>) form.get("broker");
    }

    /**
     * Sample payloads: one for the first UNS-only tag, one DDATA for the first
     * Sparkplug device tag and one for the first bridged machine tag. Behaviours
     * are built per line, once, as the tags need them.
     */
    private static final class Examples {
        private final Environment env;
        private final Plant plant;
        private final PlantTree tree;
        private final JsonPayloads payloads;
        /**
         * Caches filled only by behaviours(line). They are read directly in uns and handed to
         * MetricSampler in ddata, so they must be filled before either lookup.
         */
        private final Map<Machine, MachineBehaviour> machines = new HashMap<>();
        private final Map<Line, LineBehaviour> lines = new HashMap<>();

        Examples(Environment env, Plant plant, PlantTree tree) {
            this.env = env;
            this.plant = plant;
            this.tree = tree;
            this.payloads = new JsonPayloads(env.time().zone(), env.time().shifts());
        }

        /**
         * Examples come in a fixed order: UNS-only JSON, then Sparkplug DDATA, then bridged JSON.
         * Each one is omitted when no tag fits, so the list holds zero to three entries.
         */
        List<Example> all() {
            List<Example> out = new ArrayList<>();
            Tag json = first(t -> t.uns() && !t.sparkplug());
            if (json != null) {
                out.add(uns(json));
            }
            Tag device = first(t -> t.sparkplug() && t.machine() != null);
            if (device != null) {
                out.add(ddata(device));
            }
            Tag bridged = first(t -> t.bridged() && t.machine() != null);
            if (bridged != null) {
                out.add(uns(bridged));
            }
            return List.copyOf(out);
        }

        /**
         * Returns the first matching tag in plant order, or null. IMAGE and SPECTRUM tags are
         * never chosen for any example.
         */
        private Tag first(Predicate<Tag> fits) {
            for (Tag t : plant.tags()) {
                if (fits.test(t) && t.kind() != de.zentevex.plantfx.plant.Kind.IMAGE
                        && t.kind() != de.zentevex.plantfx.plant.Kind.SPECTRUM) {
                    return t;
                }
            }
            return null;
        }

        /** The JSON payload under the tag's UNS topic. */
        private Example uns(Tag tag) {
            // The site is matched by name. If none matches, a null root topic is passed to
            // JsonPublisher.topic.
            Environment.Site site = env.sites().stream()
                    .filter(s -> s.name().equals(tag.line().site())).findFirst().orElse(null);
            String topic = JsonPublisher.topic(
                    site == null ? null : site.rootTopic(), tag);
            // Must run before the map lookups below, or get would return null for a line not yet
            // seen.
            behaviours(tag.line());
            // Machine tags use their machine's behaviour, and line-level tags use the line's
            // behaviour.
            byte[] bytes = tag.machine() != null
                    ? payloads.payload(tag, machines.get(tag.machine()), FIRST)
                    : payloads.payload(tag, lines.get(tag.line()), FIRST);
            return new Example(topic, new String(bytes, StandardCharsets.UTF_8));
        }

        /** A DDATA payload from the first edge node that carries the tag, decoded to JSON. */
        private Example ddata(Tag tag) {
            behaviours(tag.line());
            // Edge nodes are tried in mapping order, and those whose catalog has no metric for the
            // tag are skipped. The first node that carries the tag is sampled. If no node carries
            // it, the method throws.
            for (SparkplugMapping.NodeSpec spec : SparkplugMapping.of(env, plant)) {
                if (MetricCatalog.of(spec).of(tag).isEmpty()) {
                    continue;
                }
                SparkplugBProto.Payload payload =
                        DataExample.of(spec, new MetricSampler(machines, lines, payloads), tag, FIRST, 1);
                // The topic is looked up in the tree rather than taken from the node spec.
                return new Example(topic(tag), decode(payload).toPrettyString());
            }
            throw new IllegalStateException("no edge node for " + tag.path());
        }

        /**
         * getAllFields yields only the fields that are set, so unset fields are absent from the
         * JSON. Repeated fields become arrays, and every value goes through node.
         */
        private static ObjectNode decode(Message message) {
            ObjectNode out = JSON.createObjectNode();
            for (var f : message.getAllFields().entrySet()) {
                if (f.getKey().isRepeated()) {
                    ArrayNode list = out.putArray(f.getKey().getName());
                    for (Object v : (List<?>) f.getValue()) {
                        list.add(node(v));
                    }
                } else {
                    out.set(f.getKey().getName(), node(f.getValue()));
                }
            }
            return out;
        }

        /**
         * Nested messages recurse through decode, bytes become Base64 text and enum values become
         * their names. All other values, such as numbers, strings and booleans, go through
         * valueToTree.
         */
        private static JsonNode node(Object v) {
            return switch (v) {
                case Message m -> decode(m);
                case ByteString b -> JSON.getNodeFactory()
                        .textNode(Base64.getEncoder().encodeToString(b.toByteArray()));
                case Descriptors.EnumValueDescriptor e ->
                        JSON.getNodeFactory().textNode(e.getName());
                default -> JSON.valueToTree(v);
            };
        }

        /** The tree node carrying the leaf tag's own topic, found through the tree's pages. */
        private String topic(Tag tag) {
            Machine m = tag.machine();
            // Builds the tree path of the tag's parent: site/area/line, plus cell and kind+index
            // for machine tags. For example, machine kind "press" with index 2 gives a segment
            // "press2".
            String parent = tag.line().site() + "/" + tag.line().area() + "/" + tag.line().name()
                    + (m == null ? "" : "/" + m.cell() + "/" + m.kind() + m.index());
            String leaf = parent + "/" + tag.key();
            PlantTree.Page page;
            int offset = 0;
            // Walks the parent's children page by page, advancing offset by each page's size. It
            // stops on an empty page or when offset reaches total, and throws if the leaf is never
            // found.
            do {
                page = tree.children(parent, offset);
                for (PlantTree.Node n : page.nodes()) {
                    if (n.path().equals(leaf)) {
                        return n.tag().sparkplugTopic();
                    }
                }
                offset += page.nodes().size();
            } while (!page.nodes().isEmpty() && offset < page.total());
            throw new IllegalStateException("no tree node " + leaf);
        }

        /**
         * A line is built at most once, keyed by its presence in lines. All of its machines,
         * matched by site, area and line name, are built together, so later machine lookups for
         * that line succeed.
         */
        private void behaviours(Line line) {
            if (lines.containsKey(line)) {
                return;
            }
            List<MachineBehaviour> ofLine = new ArrayList<>();
            for (Machine m : plant.machines()) {
                if (m.site().equals(line.site()) && m.area().equals(line.area()) && m.line().equals(line.name())) {
                    // Every behaviour starts at FIRST, the same instant the payloads are stamped
                    // with.
                    MachineBehaviour b = new MachineBehaviour(m, env.time().shifts(), env.time().zone(), FIRST);
                    machines.put(m, b);
                    ofLine.add(b);
                }
            }
            lines.put(line, new LineBehaviour(line, ofLine));
        }
    }
}
