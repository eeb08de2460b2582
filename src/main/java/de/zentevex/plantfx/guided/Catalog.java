/*
 * Holds the guide's fixed knowledge of a plant as static immutable data and answers questions
 * about it. PLANTS gives each plant type its own areas and machine counts, and AREAS lists every
 * area, including extras no plant owns. When an area kind is looked up for a plant, the plant's
 * own version wins and AREAS is the fallback. The Answers helpers read raw answer values by
 * question id and cast them, so a missing or mistyped answer fails with a runtime exception.
 * FIELDS describes every question the guide can ask, with its default, bounds and choices.
 */
package de.zentevex.plantfx.guided;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.plant.MachineKinds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the guide knows about a plant: the plant types, their areas, and how many machines of
 * each kind an area carries.
 */
public final class Catalog {

    /** The default name of the primary host. */
    public static final String DEFAULT_PRIMARY_HOST = "scada";

    /** A control: what the user is asked, with its default, bounds and choices. */
    public record Field(String id, Kind kind, Object defaultValue, Number min, Number max,
                        List<String> choices) { }

    /** An area kind and the count of machines per machine kind it carries. */
    public record AreaSpec(String kind, Map<String, Integer> machines) { }

    /** A plant type: the areas it has and its gateway machine kinds. */
    public record PlantType(String id, String label, List<AreaSpec> areas,
                            List<String> gatewayKinds) {

        /**
         * Collects the machine kinds of all areas, in the order they first appear; the
         * LinkedHashSet drops repeats. For metalworking this gives cnc, press, packer, conveyor,
         * camera.
         */
        public Set<String> machineKinds() {
            Set<String> kinds = new LinkedHashSet<>();
            for (AreaSpec area : areas) {
                kinds.addAll(area.machines().keySet());
            }
            return kinds;
        }
    }

    /**
     * Holds ten names, the same as the upper bound 10 of the sites field in FIELDS.
     */
    public static final List<String> SITE_NAMES = List.of(
            "dortmund", "leipzig", "bremen", "essen", "hamburg",
            "kassel", "ulm", "jena", "mainz", "rostock");

    /**
     * A plant's areas can differ from the AREAS entry of the same kind: the packaging plant's
     * packaging area carries 3 packers and 1 camera, while the AREAS entry has 2 and 2. Lookups
     * through spec therefore return the plant's own counts first.
     */
    public static final List<PlantType> PLANTS = List.of(
            new PlantType("metalworking", "Metalworking",
                    List.of(
                            new AreaSpec("machining", ordered("cnc", 2, "press", 2)),
                            new AreaSpec("packaging",
                                    ordered("packer", 2, "conveyor", 2, "camera", 2))),
                    List.of("cnc", "press")),
            new PlantType("body-shop", "Body shop",
                    List.of(
                            new AreaSpec("pressing", ordered("press", 2, "robot", 1)),
                            new AreaSpec("painting",
                                    ordered("oven", 1, "conveyor", 2, "robot", 1)),
                            new AreaSpec("assembly", ordered("robot", 3, "conveyor", 2))),
                    List.of("robot")),
            new PlantType("packaging", "Packaging",
                    List.of(
                            new AreaSpec("packaging",
                                    ordered("packer", 3, "conveyor", 2, "camera", 1)),
                            new AreaSpec("inspection",
                                    ordered("camera", 3, "conveyor", 1))),
                    List.of("packer")));

    /** Every area the catalogue knows. */
    public static final List<AreaSpec> AREAS = List.of(
            new AreaSpec("machining", ordered("cnc", 2, "press", 2)),
            new AreaSpec("packaging", ordered("packer", 2, "conveyor", 2, "camera", 2)),
            new AreaSpec("pressing", ordered("press", 2, "robot", 1)),
            new AreaSpec("painting", ordered("oven", 1, "conveyor", 2, "robot", 1)),
            new AreaSpec("assembly", ordered("robot", 3, "conveyor", 2)),
            new AreaSpec("inspection", ordered("camera", 3, "conveyor", 1)),
            new AreaSpec("welding", ordered("robot", 4, "conveyor", 1)),
            new AreaSpec("logistics", ordered("conveyor", 4, "camera", 1)),
            new AreaSpec("testing", ordered("camera", 3, "conveyor", 1)));

    /**
     * Follows the order of AREAS. It gives the choices of the areas question and the order in
     * which allAreaKinds appends extra areas.
     */
    public static final List<String> AREA_KINDS =
            AREAS.stream().map(AreaSpec::kind).toList();

    /** The largest number of machines. */
    public static final int MAX_MACHINES = 20;

    private Catalog() {
    }

    /**
     * Searches PLANTS one by one. An unknown id throws IllegalArgumentException, and so does null,
     * because equals(null) is false for every id.
     */
    public static PlantType plant(String id) {
        for (PlantType plant : PLANTS) {
            if (plant.id().equals(id)) {
                return plant;
            }
        }
        throw new IllegalArgumentException("unknown plant type '" + id + "'");
    }

    /** The named plant's area — its own, or the global one for an extra. */
    public static AreaSpec spec(PlantType plant, String kind) {
        // Looks in the plant's own areas first, so for the packaging plant "packaging" returns 3
        // packers, not the 2 listed in AREAS.
        for (AreaSpec area : plant.areas()) {
            if (area.kind().equals(kind)) {
                return area;
            }
        }
        for (AreaSpec area : AREAS) {
            if (area.kind().equals(kind)) {
                return area;
            }
        }
        // Null only when the kind is in neither the plant nor AREAS.
        return null;
    }

    /** An area as the catalogue knows it regardless of plant. */
    public static AreaSpec globalSpec(String kind) {
        // Reads AREAS only, so for the packaging plant it gives 2 packers where spec gives 3.
        for (AreaSpec area : AREAS) {
            if (area.kind().equals(kind)) {
                return area;
            }
        }
        return null;
    }

    /**
     * Returns null, not 0, when the area or the machine kind is unknown. Example: metalworking,
     * machining, cnc gives 2, and machining, oven gives null.
     */
    public static Integer count(PlantType plant, String area, String kind) {
        AreaSpec spec = spec(plant, area);
        return spec == null ? null : spec.machines().get(kind);
    }

    public static List<String> areaKinds(PlantType plant) {
        return plant.areas().stream().map(AreaSpec::kind).toList();
    }

    /** The plant's own areas plus the rest of the catalogue. */
    public static List<String> allAreaKinds(PlantType plant) {
        // Starts with the plant's own order, then appends each AREAS kind not yet present. For
        // body-shop this gives pressing, painting, assembly, machining, packaging, inspection,
        // welding, logistics, testing.
        List<String> kinds = new ArrayList<>(areaKinds(plant));
        for (String kind : AREA_KINDS) {
            if (!kinds.contains(kind)) {
                kinds.add(kind);
            }
        }
        return kinds;
    }

    /** The chosen areas in plant order, with catalogue specs for extras. */
    public static List<AreaSpec> chosenAreas(PlantType plant, List<?> chosen) {
        // The order comes from allAreaKinds, not from chosen. Entries of chosen that name no known
        // area are dropped, and duplicates collapse. spec never returns null here, because every
        // kind it is given comes from the plant or AREAS.
        return allAreaKinds(plant).stream()
                .filter(chosen::contains)
                .map(kind -> spec(plant, kind))
                .toList();
    }

    /** The machine kinds the chosen areas carry at these overrides. */
    public static Set<String> activeKinds(PlantType plant, List<String> areas,
                                          Map<String, Integer> overrides) {
        // Overrides are keyed "area/kind", and a missing key keeps the catalogue count. Example:
        // with machining chosen in metalworking and "machining/cnc" set to 0, only press is added.
        Set<String> kinds = new LinkedHashSet<>();
        for (AreaSpec area : chosenAreas(plant, areas)) {
            area.machines().forEach((kind, count) -> {
                if (overrides.getOrDefault(area.kind() + "/" + kind, count) > 0) {
                    kinds.add(kind);
                }
            });
        }
        return kinds;
    }

    /** The machine kinds the current answers put in the plant. */
    public static Set<String> activeKinds(Answers a) {
        // Hands the work to Shape, so this overload can give a different result from the one that
        // takes explicit areas and overrides.
        return Shape.of(a).kinds();
    }

    /**
     * The active machine kinds chosen to publish Sparkplug B, in plant order; none with the
     * OPC UA target.
     */
    public static List<String> sparkplugKinds(Answers a) {
        // The OPC UA target publishes no Sparkplug kinds, whatever the user ticked.
        if ("opcua".equals(a.get("target"))) {
            return List.of();
        }
        Set<String> chosen = new java.util.LinkedHashSet<>();
        // Expects the answer to be a list of strings. A value that is not a List throws
        // ClassCastException, and null throws NullPointerException.
        for (Object kind : (List<?>) a.get("sparkplugKinds")) {
            chosen.add((String) kind);
        }
        List<String> kept = new ArrayList<>();
        // Walks the active kinds, so the result follows plant order, not the order the user
        // picked. A chosen kind that no chosen area carries is dropped.
        for (String kind : activeKinds(a)) {
            if (chosen.contains(kind)) {
                kept.add(kind);
            }
        }
        return kept;
    }

    /** Whether the answers include Sparkplug devices at all — the Sparkplug target or chosen kinds. */
    public static boolean hasSparkplugMachines(Answers a) {
        // True for the Sparkplug target even when no kinds were ticked.
        return "sparkplug".equals(a.get("target")) || !sparkplugKinds(a).isEmpty();
    }

    /** Whether some machine publishes over the unified namespace — never with the OPC UA target. */
    public static boolean hasUnsMachines(Answers a) {
        if ("opcua".equals(a.get("target"))) {
            return false;
        }
        // Every target other than sparkplug and opcua counts as UNS, for example uns. With the
        // sparkplug target, only a true bridge toggle counts, and the value must be a Boolean for
        // the cast and unboxing.
        return !"sparkplug".equals(a.get("target")) || (boolean) a.get("bridge");
    }

    /**
     * Takes alternating name and count arguments and keeps their order. An odd number of arguments
     * throws ArrayIndexOutOfBoundsException, and a repeated name keeps its first position with the
     * last count.
     */
    private static Map<String, Integer> ordered(Object... pairs) {
        Map<String, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], (Integer) pairs[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }

    /** Every control the guide asks about, by id. */
    public static final Map<String, Field> FIELDS = fields();

    /**
     * Reads PLANTS and AREA_KINDS. Static fields start in the order they are written, so FIELDS
     * must stay below both or it would see them as null.
     */
    private static Map<String, Field> fields() {
        // The LinkedHashMap keeps the questions in the order they are added here.
        Map<String, Field> m = new LinkedHashMap<>();
        add(m, "target", Kind.CHOICE, "uns", null, null,
                List.of("uns", "sparkplug", "opcua"));
        add(m, "flavour", Kind.CHOICE, "ignition", null, null,
                List.of("ignition", "strict"));
        add(m, "company", Kind.TEXT, "acme", null, 40, null);
        add(m, "plant", Kind.CHOICE, "metalworking", null, null,
                PLANTS.stream().map(PlantType::id).toList());
        // Sites range from 1 to 10, which is exactly the number of SITE_NAMES.
        add(m, "sites", Kind.NUMBER, 2, 1, 10, null);
        add(m, "lines", Kind.NUMBER, 2, 1, 20, null);
        add(m, "cells", Kind.NUMBER, 2, 1, 4, null);
        // No default: the chosen areas come from elsewhere, and the choices are every catalogue
        // area kind.
        add(m, "areas", Kind.MULTI, null, null, null, AREA_KINDS);
        // The choices are copied from MachineKinds, so they may include kinds that the chosen
        // plant never carries; sparkplugKinds filters those out later.
        add(m, "sparkplugKinds", Kind.MULTI, List.of(), null, null,
                List.copyOf(MachineKinds.names()));
        add(m, "sparkplugProfile", Kind.CHOICE, "sparkplug-ignition", null, null,
                List.of("sparkplug-ignition", "sparkplug"));
        add(m, "edgeNodePer", Kind.CHOICE, "site", null, null,
                List.of("site", "area", "line"));
        add(m, "primaryHost", Kind.TEXT, "", null, 60, null);
        add(m, "storeLimit", Kind.NUMBER, Environment.SparkplugSettings.DEFAULT_STORE_LIMIT, 0, 10_000_000, null);
        add(m, "inOrderHistory", Kind.TOGGLE, false, null, null, null);
        add(m, "bridge", Kind.TOGGLE, null, null, null, null);
        // Number lets bounds be Integer for whole-number fields and Double here (0.1 to 100.0).
        add(m, "load", Kind.NUMBER, 1.0, 0.1, 100.0, null);
        add(m, "nodeDrops", Kind.NUMBER, 0, 0, 100, null);
        add(m, "deviceOutages", Kind.NUMBER, 0, 0, 100, null);
        // These values match the cases of GuidedFaults.of; "none" falls to its default and gets no
        // faults.
        add(m, "faults", Kind.CHOICE, "none", null, null,
                List.of("none", "starter", "sparkplug-all"));
        add(m, "brokerUrl", Kind.TEXT, "mqtt://127.0.0.1:1883", null, null, null);
        add(m, "mqttVersion", Kind.CHOICE, "5", null, null, List.of("3", "5"));
        add(m, "brokerUser", Kind.TEXT, "", null, null, null);
        add(m, "brokerPassword", Kind.TEXT, "", null, null, null);
        add(m, "rootPrefix", Kind.TEXT, "", null, null, null);
        return Collections.unmodifiableMap(m);
    }

    /**
     * A repeated id would replace the earlier Field but keep the earlier position in the map.
     */
    private static void add(Map<String, Field> m, String id, Kind kind, Object dflt,
                            Number min, Number max, List<String> choices) {
        m.put(id, new Field(id, kind, dflt, min, max, choices));
    }
}
