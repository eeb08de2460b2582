/*
 * Builds the guided setup from one Answers object, and builds the questions and the document again
 * from scratch on every call. steps assembles up to four steps of Asked questions, and each
 * question's Options carry the answer values that a pick writes. Answers changed by a pick
 * therefore reshape the questions on the next call. Derived questions keep no value of their own;
 * their value is found by matching the option sets against the answers. form runs base, resolves
 * the scheduled faults against the plant tree through GuidedFaults, and places them before the
 * output block; yaml adds a header of changed answers in front of that document.
 */
package de.zentevex.plantfx.guided;

import de.zentevex.plantfx.ui.FormCodec;
import de.zentevex.plantfx.ui.PlantTree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/** Turns the answers of the guided setup into the interview's questions and into the form document. */
public final class Interview {

    /**
     * Only static methods are offered, and the private constructor keeps the class from being
     * instantiated.
     */
    private Interview() {
    }

    /** The steps of the interview for the current answers; the broker step is left out for OPC UA. */
    public static List<Step> steps(Answers answers) {
        // True when the target is "opcua"; the broker step then becomes null and the filter drops
        // it, so the list has three steps instead of four.
        var sparkplug = "opcua".equals(answers.get("target"));
        // The target step always holds exactly one question, and every step passes through
        // Hints::on before it goes into the unmodifiable list that toList returns.
        return Stream.of(
                new Step("target", "Target", List.of(target(answers))),
                new Step("shape", "Shape", shape(answers)),
                new Step("behaviour", "Behaviour", behaviour(answers)),
                sparkplug ? null : new Step("broker", "Broker", broker(answers)))
                .filter(Objects::nonNull)
                .map(Hints::on)
                .toList();
    }

    /** The document that the current answers describe, ready for the form or for validation. */
    public static Map<String, Object> form(Answers answers) {
        // The faults need the finished document, because they are resolved against the plant tree
        // that it describes, so base runs first without them.
        var form = base(answers);
        var fault = (String) answers.get("faults");
        var faults = faultsOf(fault, form);
        if (faults.isEmpty()) {
            return form;
        }
        // The faults go right before the output block, or at the end when there is none.
        var out = new LinkedHashMap<String, Object>();
        // LinkedHashMap keeps insertion order, so copying entry by entry and putting faults just
        // before the output key places them there; for example, seed, time, company, sites, output
        // becomes seed, time, company, sites, faults, output.
        form.forEach((key, value) -> {
            if (key.equals("output")) {
                out.put("faults", faults);
            }
            out.put(key, value);
        });
        // Without an output key the loop never added faults, so putIfAbsent appends them last;
        // when output exists, the key is already present and nothing changes.
        out.putIfAbsent("faults", faults);
        return out;
    }

    /** Resolves the scheduled faults; none for "none" or when the form yields no plant tree. */
    private static List<Map<String, Object>> faultsOf(String kind, Map<String, Object> form) {
        // Only the literal "none" short-cuts here, before a tree is built; every other value, null
        // included, goes on to GuidedFaults.
        if ("none".equals(kind)) {
            return List.of();
        }
        PlantTree tree;
        try {
            // A document that cannot be turned into a tree raises IllegalStateException; the empty
            // list that results makes form return the document with no faults key at all.
            tree = GuidedFaults.treeOf(form);
        } catch (IllegalStateException unloadable) {
            return List.of();
        }
        return GuidedFaults.of(kind, tree);
    }

    /** A count with its noun, in the plural unless the count is one. */
    private static String count(int n, String noun) {
        // For example, count(1, "node") gives "1 node" and count(0, "node") gives "0 nodes",
        // because only exactly one stays singular.
        return n + " " + noun + (n == 1 ? "" : "s");
    }

    /** Starts from the defaults and applies the answers (seed and time base are fixed). */
    static Map<String, Object> base(Answers answers) {
        // The company serves as the fallback root prefix, as part of every Sparkplug group id and
        // in the UNS model file name.
        var company = (String) answers.get("company");
        var form = new LinkedHashMap<String, Object>();
        // No answer changes the seed; it is always 1.
        form.put("seed", 1);
        var broker = new LinkedHashMap<String, Object>();
        broker.put("url", answers.get("brokerUrl"));
        // The choice options store the version as the strings "3" and "5", so it is parsed into an
        // integer here; a non-numeric string throws NumberFormatException.
        broker.put("mqttVersion", Integer.parseInt((String) answers.get("mqttVersion")));
        // An empty user name or password writes no key at all, rather than an empty value.
        if (!"".equals(answers.get("brokerUser"))) {
            broker.put("username", answers.get("brokerUser"));
        }
        if (!"".equals(answers.get("brokerPassword"))) {
            broker.put("password", answers.get("brokerPassword"));
        }
        // The broker map is always built but written only when the target is not "opcua", which
        // matches steps dropping the broker step.
        if (!"opcua".equals(answers.get("target"))) {
            form.put("broker", broker);
        }
        // The time block is fixed; none of the answers reach it.
        var time = new LinkedHashMap<String, Object>();
        time.put("speed", 1.0);
        time.put("zone", "Europe/Berlin");
        time.put("shifts", List.of("06:00", "14:00", "22:00"));
        form.put("time", time);
        // Load is written only when it differs from its default.
        if (!answers.isDefault("load")) {
            form.put("load", answers.get("load"));
        }
        form.put("company", company);
        // machineKinds and nodes are copied only when an answer is present; yaml describes these
        // two as edits made in the tree.
        if (answers.get("machineKinds") != null) {
            form.put("machineKinds", answers.get("machineKinds"));
        }
        // For example, with company "acme", an empty rootPrefix and site "north", the root topic
        // becomes "acme/north".
        var prefix = "".equals(answers.get("rootPrefix")) ? company : (String) answers.get("rootPrefix");
        // The machine kinds that speak Sparkplug, used below to decide per site whether a
        // Sparkplug block is needed.
        var speaking = Catalog.sparkplugKinds(answers);
        var sites = new ArrayList<>();
        for (var shape : Shape.of(answers).sites()) {
            var name = shape.name();
            var site = new LinkedHashMap<String, Object>();
            site.put("name", name);
            site.put("rootTopic", prefix + "/" + name);
            // A site gets a Sparkplug block whenever the target is "sparkplug"; under any other
            // target it gets one only if some machine key in one of its areas is a Sparkplug kind.
            var sparkplug = "sparkplug".equals(answers.get("target"))
                    || shape.areas().stream().anyMatch(area -> area.machines().keySet().stream().anyMatch(speaking::contains));
            if (sparkplug) {
                // The group id joins company and site name, for example "acme-north".
                site.put("sparkplug", sparkplugBlock(answers, company + "-" + name));
                // Only the disturbances whose rate is not zero.
                var disturbances = new LinkedHashMap<String, Object>();
                for (var id : List.of("nodeDrops", "deviceOutages")) {
                    // Only an answer equal to the integer 0 is skipped, and the boxed comparison
                    // needs no unboxing of the answer.
                    if (!Integer.valueOf(0).equals(answers.get(id))) {
                        disturbances.put(id, answers.get(id));
                    }
                }
                // A site with both rates at zero gets no disturbances key.
                if (!disturbances.isEmpty()) {
                    site.put("disturbances", disturbances);
                }
            }
            site.put("areas", areas(answers, shape));
            sites.add(site);
        }
        form.put("sites", sites);
        if (answers.get("nodes") != null) {
            form.put("nodes", answers.get("nodes"));
        }
        // The UNS model is written only when there are UNS machines.
        if (Catalog.hasUnsMachines(answers)) {
            // Map.of is immutable, so the block is copied into a LinkedHashMap like the other
            // blocks; for example, company "acme" gives "./models/acme-uns.yaml".
            form.put("output", new LinkedHashMap<>(Map.of("unsModel", "./models/" + company + "-uns.yaml")));
        }
        return form;
    }

    /** The complete document with a header that lists the answers deviating from the defaults;
      * edits made in the tree are summarised by their size. */
    public static String yaml(Answers answers) {
        var head = new StringBuilder("# Made by guided setup.\n");
        // TreeMap sorts by id, so the header lists the changed answers alphabetically, whatever
        // order answers.values() has.
        var changed = new TreeMap<String, Object>();
        // Once the tree was edited, the shape answers are left out of the header.
        var edited = answers.get("structure") != null;
        for (var id : answers.values().keySet()) {
            // After a tree edit the Sparkplug kinds count as changed when any of them are active.
            var kinds = edited && id.equals("sparkplugKinds");
            // An id is listed when it differs from its default (for sparkplugKinds after an edit:
            // when any Sparkplug kind is active), and, after an edit, only if it is not one of
            // SHAPE_IDS.
            if ((kinds ? !Catalog.sparkplugKinds(answers).isEmpty() : !answers.isDefault(id))
                    && (!edited || !SHAPE_IDS.contains(id))) {
                var v = kinds ? Catalog.sparkplugKinds(answers) : answers.get(id);
                // These three answers are summarised by size instead of printed; for example, a
                // structure of 3 sites gives "edited in the tree (3 sites)" and one node gives
                // "edited in the tree (1 node)". Every other answer is printed as its value.
                changed.put(id, id.equals("structure")
                        ? "edited in the tree (" + ((List<?>) v).size() + " sites)"
                        : id.equals("nodes")
                        ? "edited in the tree (" + count(((Map<?, ?>) v).size(), "node") + ")"
                        : id.equals("machineKinds")
                        ? "edited in the tree (" + count(((Map<?, ?>) v).size(), "kind") + ")" : v);
            }
        }
        // With no changed answers the header is only the single "Made by guided setup" line.
        if (!changed.isEmpty()) {
            var parts = new ArrayList<String>();
            // Runs of whitespace, line breaks included, collapse to one space, so every value
            // stays on the one comment line of the header.
            changed.forEach((key, value) -> parts.add(key + ": " + String.valueOf(value).replaceAll("\\s+", " ")));
            head.append("# Answers that differ from the defaults: ").append(String.join(", ", parts)).append('\n');
        }
        // form is called here, so the YAML includes the resolved faults just as the form does.
        return head + FormCodec.toYaml(form(answers));
    }

    /** The Sparkplug block of one site. */
    private static Map<String, Object> sparkplugBlock(Answers answers, String groupId) {
        var sp = new LinkedHashMap<String, Object>();
        // groupId is always present; every other key is written only under the "sparkplug" target.
        sp.put("groupId", groupId);
        if ("sparkplug".equals(answers.get("target"))) {
            // Store limit and history order only apply with a primary host.
            var hosted = !"".equals(answers.get("primaryHost"));
            if (hosted) {
                sp.put("primaryHost", answers.get("primaryHost"));
                if (!answers.isDefault("storeLimit")) {
                    sp.put("storeLimit", answers.get("storeLimit"));
                }
            }
            // edgeNodePer does not depend on a host: the Ignition flavour and a non-default value
            // are enough.
            if ("ignition".equals(answers.get("flavour")) && !answers.isDefault("edgeNodePer")) {
                sp.put("edgeNodePer", answers.get("edgeNodePer"));
            }
            if (hosted && !answers.isDefault("inOrderHistory")) {
                sp.put("inOrderHistory", answers.get("inOrderHistory"));
            }
        }
        return sp;
    }

    /** The areas of one site; machines that speak Sparkplug or OPC UA get a profile, the others
     *  only a count. */
    private static List<Object> areas(Answers answers, Shape.Site shape) {
        var opcua = "opcua".equals(answers.get("target"));
        // Under OPC UA every machine counts as speaking, just as under Sparkplug, but its profile
        // becomes "opcua".
        var sparkplug = "sparkplug".equals(answers.get("target")) || opcua;
        // Profile chain: "opcua" for OPC UA, "sparkplug-ignition" for the Ignition flavour, and
        // plain "sparkplug" otherwise.
        var profile = opcua ? "opcua" : "ignition".equals(answers.get("flavour")) ? "sparkplug-ignition" : "sparkplug";
        var kinds = Catalog.sparkplugKinds(answers);
        // Maps catalogue kind keys to the company's own machine names; a kind without an entry
        // keeps its key as its name.
        var own = Shape.ownKinds(answers);
        var areas = new ArrayList<Object>();
        for (var spec : shape.areas()) {
            var area = new LinkedHashMap<String, Object>();
            area.put("kind", spec.kind());
            area.put("lines", spec.lines());
            area.put("cellsPerLine", spec.cells());
            // The count per cell times the cells per line.
            var machines = new LinkedHashMap<String, Object>();
            for (var e : spec.machines().entrySet()) {
                var machine = own.getOrDefault(e.getKey(), e.getKey());
                // Under the "uns" target only the kinds picked as Sparkplug kinds speak; all
                // machines speak under the other two targets.
                var speaks = sparkplug || kinds.contains(e.getKey());
                // For example, 2 machines per cell and 3 cells per line give 6, a count per line;
                // the lines key of the area carries the number of lines.
                var count = e.getValue() * spec.cells();
                // Machines that do not speak are written as a bare number, without a profile.
                if (!speaks) {
                    machines.put(machine, count);
                    continue;
                }
                var kind = new LinkedHashMap<String, Object>();
                kind.put("count", count);
                // Gateway kinds under the "uns" target take the profile the user chose in the
                // sparkplugProfile answer, not the computed one.
                kind.put("profile", sparkplug ? profile : answers.get("sparkplugProfile"));
                // bridge false is written only under the "sparkplug" target when the bridge answer
                // is off; OPC UA machines and bridged machines get no bridge key.
                if (!(Boolean) answers.get("bridge") && sparkplug && !opcua) {
                    kind.put("bridge", false);
                }
                machines.put(machine, kind);
            }
            area.put("machines", machines);
            areas.add(area);
        }
        return areas;
    }

    private static boolean goal(Answers answers) {
        // The style decides the wording, whether help texts are shown and which questions are
        // asked at all.
        return answers.style() == Style.GOAL;
    }

    // The questions -----------------------------------------------------------------------------

    /** The answers of the shape questions, which an edit in the tree replaces. */
    private static final Set<String> SHAPE_IDS =
            Set.of("sites", "areas", "lines", "cells", "machines");

    private static Asked target(Answers answers) {
        var g = goal(answers);
        // Target is a derived answer, so the chosen option is found again by matching these sets:
        // the strict option also needs bridge off and faults "sparkplug-all", and opcua needs
        // faults "none".
        var options = List.of(
                new Option("uns", g ? "A historian, dashboard or other consumer gets the plant's data" : "UNS by ISA-95",
                        Map.of("target", "uns")),
                new Option("sparkplug-ignition",
                        g ? "A SCADA (Ignition, MQTT Engine) sees and controls the plant" : "Sparkplug environment, Ignition-style",
                        Map.of("target", "sparkplug", "flavour", "ignition")),
                new Option("sparkplug-strict",
                        g ? "A Sparkplug host application or checker follows the specification" : "Sparkplug environment, strict B 3.0",
                        Map.of("target", "sparkplug", "flavour", "strict", "bridge", false, "faults", "sparkplug-all")),
                new Option("opcua", g ? "An OPC UA bridge (Ignition, HiveMQ Edge, Kepware …) carries the plant to MQTT"
                        : "OPC UA server for a bridge", Map.of("target", "opcua", "faults", "none")));
        // derived takes the first option that matches fully; for example, target "sparkplug" with
        // flavour "strict" but bridge on matches no option, and the value stays null.
        return derived(answers, "target", Kind.CHOICE,
                g ? "What should be proven at the end?" : "What is to be built?",
                g ? "Decides how the plant talks: plain MQTT topics, or Sparkplug devices that a SCADA discovers." : null,
                options);
    }

    /** The shape questions; under OPC UA no gateway or Sparkplug questions follow. */
    private static List<Asked> shape(Answers answers) {
        var g = goal(answers);
        var sparkplug = "sparkplug".equals(answers.get("target"));
        var opcua = "opcua".equals(answers.get("target"));
        var q = new ArrayList<Asked>();
        // The company question appears only in the plain style.
        if (!g) {
            q.add(text(answers, "company", "Company", null));
        }
        // Each plant becomes an "id|label" string, which choice splits into value and label.
        var plant = choice(answers, "plant", g ? "What kind of production?" : "Plant type per site",
                "Presets which areas a site has and how many machines they hold.",
                Catalog.PLANTS.stream().map(p -> p.id() + "|" + p.label()).toList());
        var edited = answers.get("structure") != null;
        var named = answers.get("nodes") != null;
        // Under the goal style with the "uns" target, resetting wraps the plant question first and
        // withGateway then adds sparkplugKinds to the sets it already copied.
        q.add(g && !sparkplug && !opcua ? withGateway(answers, resetting(plant, edited, named))
                : resetting(plant, edited, named));
        if (edited) {
            // After an edit in the tree the numbers are set there.
            q.add(shapeSource(answers));
        } else {
            if (g) {
                // The size question replaces typing sites, lines and cells in the goal style, but
                // the number questions still follow.
                q.add(size(answers));
            }
            q.add(number(answers, "sites", "Number of sites", "Each site gets its own topic branch."));
            q.add(areasQuestion(answers));
            q.add(number(answers, "lines", "Lines per area",
                    "A line is one production line of an area; every line gets its own topic branch under the area."));
            q.add(number(answers, "cells", "Cells per line",
                    "A cell is a work unit of a line; the machines sit in cells."));
            q.addAll(machineQuestions(answers));
        }
        // Under OPC UA nothing follows the shape questions.
        if (!opcua) {
            if (!sparkplug) {
                // The goal style asks about a gateway; the kinds follow from it.
                if (g) {
                    // The gateway question is asked only when the chosen plant has active gateway
                    // kinds.
                    if (!gatewayKinds(answers).isEmpty()) {
                        q.add(gateway(answers));
                    }
                } else {
                    q.add(sparkplugKinds(answers));
                    // The profile question appears only once at least one Sparkplug kind is
                    // chosen.
                    if (!Catalog.sparkplugKinds(answers).isEmpty()) {
                        q.add(choice(answers, "sparkplugProfile", "Sparkplug profile of those machine kinds",
                                null, List.of("sparkplug-ignition|Ignition-style", "sparkplug|Strict Sparkplug B 3.0")));
                    }
                }
            } else if (g) {
                q.add(waitForHost(answers));
                // The host id question shows only while primaryHost is non-empty, which the
                // waitForHost "yes" option presets to "scada".
                if (!"".equals(answers.get("primaryHost"))) {
                    q.add(text(answers, "primaryHost", "What is the host id of your SCADA?",
                            "The id the SCADA's Sparkplug host application publishes its state under."));
                }
                q.add(toggle(answers, "bridge", "Should the values also appear in the UNS?",
                        "Bridged devices publish their values as plain MQTT topics too, next to the Sparkplug traffic."));
            } else {
                // Only the Ignition flavour asks how the edge nodes are grouped.
                if ("ignition".equals(answers.get("flavour"))) {
                    q.add(choice(answers, "edgeNodePer", "One gateway (edge node) per",
                            null, List.of("site|Site", "area|Area", "line|Line")));
                }
                // The plain style always asks for the host id; storeLimit and inOrderHistory
                // follow only once it is set.
                q.add(text(answers, "primaryHost", "Primary host id (empty: none)", null));
                if (!"".equals(answers.get("primaryHost"))) {
                    q.add(number(answers, "storeLimit", "Store and forward limit (messages)", null));
                    q.add(toggle(answers, "inOrderHistory", "Send history in order", null));
                }
                q.add(toggle(answers, "bridge", "Bridge the devices into the UNS", null));
            }
        }
        return q;
    }

    /** Picking a plant also sets its gateway kinds while Sparkplug kinds are in use, and clears
     *  them otherwise. */
    private static Asked withGateway(Answers answers, Asked plant) {
        // Computed once from the current answers rather than per option: every option sets its own
        // plant's gateway kinds when some Sparkplug kinds are active, and an empty list otherwise.
        var yes = !Catalog.sparkplugKinds(answers).isEmpty();
        var options = new ArrayList<Option>();
        for (var o : plant.options()) {
            // The option sets may be an immutable Map.of, so they are copied before the key is
            // added.
            var sets = new LinkedHashMap<String, Object>(o.sets());
            sets.put("sparkplugKinds", yes ? Catalog.plant(o.value()).gatewayKinds() : List.of());
            options.add(new Option(o.value(), o.label(), sets));
        }
        // The rebuilt options use the three-argument constructor, which leaves every hint null.
        return new Asked(plant.id(), plant.kind(), plant.label(), plant.help(), options, plant.value(),
                plant.isDefault(), plant.min(), plant.max());
    }

    /** Picking a plant resets the areas and machines to its preset, and drops the edited structure
     *  and node names when there are any. */
    private static Asked resetting(Asked plant, boolean edited, boolean named) {
        var options = new ArrayList<Option>();
        for (var o : plant.options()) {
            var sets = new LinkedHashMap<String, Object>(o.sets());
            // Every plant option resets the areas to that plant's preset area kinds.
            sets.put("areas", Catalog.areaKinds(Catalog.plant(o.value())));
            // The machines start from the preset as well.
            sets.put("machines", Map.of());
            if (edited) {
                // A null value is put rather than the key left out, so that the pick clears the
                // answer; LinkedHashMap accepts null values where Map.of would not.
                sets.put("structure", null);
            }
            if (named) {
                sets.put("nodes", null);
            }
            options.add(new Option(o.value(), o.label(), sets));
        }
        return new Asked(plant.id(), plant.kind(), plant.label(), plant.help(), options, plant.value(),
                plant.isDefault(), plant.min(), plant.max());
    }

    /** Multi-select of the areas of a site; each option toggles one area. */
    private static Asked areasQuestion(Answers answers) {
        var plant = Catalog.plant((String) answers.get("plant"));
        @SuppressWarnings("unchecked")
        var chosen = (List<String>) (List<?>) answers.get("areas");
        var options = new ArrayList<Option>();
        var all = Catalog.allAreaKinds(plant);
        for (var kind : all) {
            // Toggling is set algebra: chosen XOR this option, in catalogue order.
            var toggled = new ArrayList<String>();
            for (var k : all) {
                // Example: with catalogue kinds [a, b, c] and [a, c] chosen, option b sets [a, b,
                // c] and option a sets [c].
                if (chosen.contains(k) != k.equals(kind)) {
                    toggled.add(k);
                }
            }
            options.add(new Option(kind, kind, Map.of("areas", List.copyOf(toggled))));
        }
        // The value is the chosen list itself, and no minimum or maximum applies to a
        // multi-select.
        return new Asked("areas", Kind.MULTI, goal(answers) ? "Which areas does a site have?" : "Areas of a site",
                help(answers, "The plant type chooses the usual ones; add or remove areas as you like."),
                options, chosen, answers.isDefault("areas"), null, null);
    }

    /** One number question per machine kind of every chosen area. */
    private static List<Asked> machineQuestions(Answers answers) {
        var plant = Catalog.plant((String) answers.get("plant"));
        @SuppressWarnings("unchecked")
        var chosen = (List<String>) (List<?>) answers.get("areas");
        var q = new ArrayList<Asked>();
        for (var spec : Catalog.chosenAreas(plant, chosen)) {
            for (var kind : spec.machines().keySet()) {
                // Each id joins area and kind, for example "machines:assembly/robot", and each
                // question is limited to 0 to 20 machines per cell.
                var id = "machines:" + spec.kind() + "/" + kind;
                q.add(new Asked(id, Kind.NUMBER, kind + " per cell in " + spec.kind(),
                        help(answers, "How many " + kind + " machines each cell of the " + spec.kind()
                                + " area holds; 0 leaves them out."),
                        List.of(), answers.get(id), answers.isDefault(id), 0, 20));
            }
        }
        return q;
    }

    /** Keeps the shape edited in the tree or goes back to the same shape for every site. */
    private static Asked shapeSource(Answers answers) {
        var uniform = new LinkedHashMap<String, Object>();
        uniform.put("structure", null);
        uniform.put("nodes", null);
        // While this question is shown a structure exists, so the value is fixed to "tree" and it
        // never counts as default; "tree" sets nothing, while "uniform" clears structure and
        // nodes.
        return new Asked("shapeSource", Kind.CHOICE, "Sites, areas, lines and machines",
                help(answers, "You changed the plant in the tree, so the numbers are set there."),
                List.of(new Option("tree", "As edited in the tree", Map.of()),
                        new Option("uniform", "Back to the same shape for every site", uniform)),
                "tree", false, null, null);
    }

    /** The gateway kinds of the chosen plant that are active. */
    private static List<String> gatewayKinds(Answers answers) {
        var active = Catalog.activeKinds(answers);
        // Keeps the order of the plant's gateway kinds and drops those that are not active.
        return Catalog.plant((String) answers.get("plant")).gatewayKinds().stream().filter(active::contains).toList();
    }

    private static Asked size(Answers answers) {
        return derived(answers, "size", Kind.CHOICE, "How large?",
                "Sets the number of sites, lines and cells; the tag count follows.",
                List.of(new Option("small", "A small site", Map.of("sites", 1, "lines", 1, "cells", 2)),
                        new Option("plant", "A plant", Map.of("sites", 2, "lines", 2, "cells", 2)),
                        new Option("group", "A group of plants", Map.of("sites", 5, "lines", 4, "cells", 3))));
    }

    private static Asked gateway(Answers answers) {
        var gw = gatewayKinds(answers);
        // "no" matches an empty sparkplugKinds list; the two yes options need the same kinds as
        // the plant's active gateway kinds, compared as sets, plus their profile.
        return derived(answers, "gateway", Kind.CHOICE,
                "Are some machines connected through a Sparkplug gateway?",
                "Older machines often reach the UNS through a gateway that speaks Sparkplug; here some machine kinds do.",
                List.of(new Option("no", "No", Map.of("sparkplugKinds", List.of())),
                        new Option("ignition", "Yes, Ignition", Map.of("sparkplugKinds", gw, "sparkplugProfile", "sparkplug-ignition")),
                        new Option("other", "Yes, other", Map.of("sparkplugKinds", gw, "sparkplugProfile", "sparkplug"))));
    }

    private static Asked waitForHost(Answers answers) {
        var options = List.of(
                new Option("no", "No", Map.of("primaryHost", "")),
                // Picking yes presets a host id, which the following question can change.
                new Option("yes", "Yes, its host id", Map.of("primaryHost", "scada")));
        // "yes" matches only while primaryHost is exactly "scada".
        var asked = derived(answers, "waitForHost", Kind.CHOICE,
                "Should the gateways wait for your SCADA?",
                "A gateway with a primary host publishes only while that host is online, and stores messages while it is not.",
                options);
        // A host id other than "scada" matches neither option, yet a non-empty one still shows as
        // "yes".
        if (asked.value() == null && !"".equals(answers.get("primaryHost"))) {
            return new Asked(asked.id(), asked.kind(), asked.label(), asked.help(),
                    asked.options(), "yes", asked.isDefault(), null, null);
        }
        return asked;
    }

    /** Multi-select: every active machine kind toggles independently of every other, so toggling one
     *  recomputes the whole set from the current value instead of returning to a fixed base list. */
    private static Asked sparkplugKinds(Answers answers) {
        var chosen = Catalog.sparkplugKinds(answers);
        var options = new ArrayList<Option>();
        // Example: with [press] stored, the drill option sets [press, drill] and the press option
        // sets an empty list.
        for (var kind : Catalog.activeKinds(answers)) {
            var toggled = new LinkedHashSet<String>();
            ((List<Object>) answers.get("sparkplugKinds")).forEach(o -> toggled.add((String) o));
            // remove returns false when the kind was absent, which is the case where it gets added
            // instead.
            if (!toggled.remove(kind)) {
                toggled.add(kind);
            }
            options.add(new Option(kind, kind, Map.of("sparkplugKinds", List.copyOf(toggled))));
        }
        return new Asked("sparkplugKinds", Kind.MULTI, "Machine kinds that speak Sparkplug", null,
                options, chosen, chosen.isEmpty(), null, null);
    }

    private static List<Asked> behaviour(Answers answers) {
        var q = new ArrayList<Asked>();
        if (goal(answers)) {
            // The strict Sparkplug flavour always keeps the faults at "sparkplug-all", whether or
            // not outages are chosen.
            var strict = "sparkplug".equals(answers.get("target")) && "strict".equals(answers.get("flavour"));
            // Derived: "Show outages too" is recognised again only while node drops are 6, device
            // outages 4 and the faults match.
            q.add(derived(answers, "outages", Kind.CHOICE, "What should happen while it runs?",
                    "Outages make devices and gateways drop away and come back, and a few faults are scheduled.",
                    List.of(new Option("none", "Normal operation only", Map.of("nodeDrops", 0, "deviceOutages", 0, "faults", strict ? "sparkplug-all" : "none")),
                            new Option("outages", "Show outages too", Map.of("nodeDrops", 6, "deviceOutages", 4, "faults", strict ? "sparkplug-all" : "starter")))));
            return q;
        }
        // The plain style asks for the raw numbers that the goal style derives from a single
        // choice.
        q.add(number(answers, "load", "Load factor", null));
        q.add(choice(answers, "faults", "Scheduled faults", null,
                List.of("none|None", "starter|A starter set", "sparkplug-all|Every Sparkplug fault kind")));
        // Node drops and device outages are only asked when there are Sparkplug machines.
        if (Catalog.hasSparkplugMachines(answers)) {
            q.add(number(answers, "nodeDrops", "Node drops per day", null));
            q.add(number(answers, "deviceOutages", "Device outages per day", null));
        }
        return q;
    }

    private static List<Asked> broker(Answers answers) {
        var q = new ArrayList<Asked>();
        q.add(text(answers, "brokerUrl", "Broker URL", "Where the simulated plant publishes, for example mqtt://host:1883."));
        q.add(choice(answers, "mqttVersion", "MQTT version", "Version 5 is the default; use 3 for older brokers.",
                List.of("3|MQTT 3.1.1", "5|MQTT 5")));
        q.add(text(answers, "brokerUser", "User name", "Leave empty when the broker needs no login."));
        q.add(text(answers, "brokerPassword", "Password",
                "Give a reference such as ${SIM_PASSWORD} (names start with SIM_ or PLANTFX_), not the password itself."));
        if (!goal(answers)) {
            // The root prefix is asked only in the plain style; base falls back to the company
            // when it is empty.
            q.add(text(answers, "rootPrefix", "Root topic prefix (empty: the company)", null));
        }
        return q;
    }

    /** Help texts are shown in the goal style only. */
    private static String help(Answers answers, String help) {
        // Outside the goal style every help text becomes null, whatever the caller passes.
        return goal(answers) ? help : null;
    }

    // Question constructors ---------------------------------------------------------------------

    private static Asked choice(Answers answers, String id, String label, String help, List<String> valueAndLabel) {
        var options = new ArrayList<Option>();
        for (var vl : valueAndLabel) {
            // Each entry must contain '|', and the value is everything before the first one; for
            // example, "5|MQTT 5" gives value "5" and label "MQTT 5".
            var bar = vl.indexOf('|');
            var value = vl.substring(0, bar);
            // Each option writes only its own value under the question's id.
            options.add(new Option(value, vl.substring(bar + 1), Map.of(id, value)));
        }
        return new Asked(id, Kind.CHOICE, label, help(answers, help), options, answers.get(id), answers.isDefault(id), null, null);
    }

    /** A text question whose maximum comes from the catalogue's field. */
    private static Asked text(Answers answers, String id, String label, String help) {
        // The catalogue must hold a field for every id asked here, since its maximum is read
        // without a check.
        return new Asked(id, Kind.TEXT, label, help(answers, help), List.of(), answers.get(id), answers.isDefault(id), null, Catalog.FIELDS.get(id).max());
    }

    private static Asked number(Answers answers, String id, String label, String help) {
        var f = Catalog.FIELDS.get(id);
        // Both bounds come from the catalogue field for the id.
        return new Asked(id, Kind.NUMBER, label, help(answers, help), List.of(), answers.get(id), answers.isDefault(id), f.min(), f.max());
    }

    private static Asked toggle(Answers answers, String id, String label, String help) {
        return new Asked(id, Kind.TOGGLE, label, help(answers, help), List.of(), answers.get(id), answers.isDefault(id), null, null);
    }

    /** A question whose value is not stored but derived from the first option whose answers all
     *  match; it counts as the default when every answer its options set is at its default. */
    private static Asked derived(Answers answers, String id, Kind kind, String label, String help, List<Option> options) {
        // The value stays null when no option matches.
        Object value = null;
        for (var o : options) {
            if (matches(answers, o.sets())) {
                value = o.value();
                break;
            }
        }
        // The union of all ids the options set, each counted once.
        var ids = new LinkedHashSet<String>();
        for (var o : options) {
            ids.addAll(o.sets().keySet());
        }
        // For example, the size question counts as default only when sites, lines and cells are
        // all at their defaults.
        var isDefault = ids.stream().allMatch(answers::isDefault);
        return new Asked(id, kind, label, help(answers, help), options, value, isDefault, null, null);
    }

    private static boolean matches(Answers answers, Map<String, Object> sets) {
        for (var e : sets.entrySet()) {
            var have = answers.get(e.getKey());
            var want = e.getValue();
            // Multi-selects compare as sets: the insertion order of a toggle says nothing about the choice.
            if (have instanceof List<?> l && want instanceof List<?> w) {
                if (!new LinkedHashSet<>(l).equals(new LinkedHashSet<>(w))) {
                    return false;
                }
            } else if (!have.equals(want)) {
                return false;
            }
        }
        return true;
    }
}
