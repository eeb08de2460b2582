/*
 * Holds the plant's frame as sites of areas, each area with line and cell counts and per-cell
 * machine counts. It converts between the interview answers, the stored nested map form and
 * environment sites. of prefers a stored structure; otherwise it builds one area list from the
 * catalogue answers and gives that list to every site. toStructure writes the form that
 * ofStructure reads, and toSites multiplies per-cell counts by cells.
 */
package de.zentevex.plantfx.guided;

import de.zentevex.plantfx.env.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The plant's outer frame — sites, areas, lines, cells — read from the answers
 * or from the stored, nested structure form, and convertible back to it.
 */
public record Shape(List<Site> sites) {

    /** One site — its outer frame and everything inside it. */
    public record Site(String name, List<Area> areas) {}

    /** One area of a site: its line and cell counts and the machines per cell. */
    public record Area(String kind, int lines, int cells, Map<String, Integer> machines) {}

    /** Read the shape out of the answers: the stored structure if present, else the catalogue choices. */
    @SuppressWarnings("unchecked")
    public static Shape of(Answers a) {
        // A stored structure takes precedence over the catalogue answers entirely.
        if (a.get("structure") instanceof List<?> stored) {
            return ofStructure((List<Map<String, Object>>) stored);
        }
        Catalog.PlantType plant = Catalog.plant((String) a.get("plant"));
        List<Area> areas = new ArrayList<>();
        for (Catalog.AreaSpec spec : Catalog.chosenAreas(plant, (List<String>) a.get("areas"))) {
            Map<String, Integer> machines = new LinkedHashMap<>();
            for (String kind : spec.machines().keySet()) {
                // Reads answer key "machines:<area kind>/<machine kind>", which must hold an
                // Integer. Kinds with a count of zero or less are left out of the area.
                int perCell = (Integer) a.get("machines:" + spec.kind() + "/" + kind);
                if (perCell > 0) {
                    machines.put(kind, perCell);
                }
            }
            // Every area receives the same global "lines" and "cells" answers.
            areas.add(new Area(spec.kind(), (Integer) a.get("lines"), (Integer) a.get("cells"),
                    Collections.unmodifiableMap(machines)));
        }
        List<Site> sites = new ArrayList<>();
        // Site names are taken by index from Catalog.SITE_NAMES, so "sites" must not exceed its
        // size. Every site gets an identical area list.
        for (int i = 0; i < (Integer) a.get("sites"); i++) {
            sites.add(new Site(Catalog.SITE_NAMES.get(i), List.copyOf(areas)));
        }
        return new Shape(List.copyOf(sites));
    }

    /** The stored form, nested: site → areas → kind/lines/cells/machines. */
    @SuppressWarnings("unchecked")
    static Shape ofStructure(List<Map<String, Object>> structure) {
        List<Site> sites = new ArrayList<>();
        for (Map<String, Object> s : structure) {
            List<Area> areas = new ArrayList<>();
            for (Map<String, Object> ar : (List<Map<String, Object>>) s.get("areas")) {
                // Values are cast as stored, so each must already be a String, Integer or
                // Integer-valued map. The machines map is used as stored.
                areas.add(new Area((String) ar.get("kind"), (Integer) ar.get("lines"),
                        (Integer) ar.get("cells"), (Map<String, Integer>) ar.get("machines")));
            }
            sites.add(new Site((String) s.get("name"), List.copyOf(areas)));
        }
        return new Shape(List.copyOf(sites));
    }

    /** Every machine kind this shape carries. */
    public Set<String> kinds() {
        // Kinds keep the order of first appearance, and a kind used in several areas appears once.
        Set<String> kinds = new LinkedHashSet<>();
        for (Site s : sites) {
            for (Area a : s.areas()) {
                kinds.addAll(a.machines().keySet());
            }
        }
        return kinds;
    }

    /**
     * Own machine kinds from the answers: the kind each is based on → its own name;
     * the first own kind per base wins.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> ownKinds(Answers a) {
        Map<String, String> out = new LinkedHashMap<>();
        // Only entries whose value is a map with a String "basedOn" count. For
        // {mine:{basedOn:press}, other:{basedOn:press}}, the result is press→mine.
        if (a.get("machineKinds") instanceof Map<?, ?> kinds) {
            kinds.forEach((k, v) -> {
                if (v instanceof Map<?, ?> e && e.get("basedOn") instanceof String basedOn) {
                    out.putIfAbsent(basedOn, String.valueOf(k));
                }
            });
        }
        return out;
    }

    /** Environment sites, with each area's per-cell machine counts multiplied by its cells. */
    public List<Environment.Site> toSites() {
        return toSites(Map.of());
    }

    /** As {@link #toSites()}, with stored kinds mapped to the perspective's own names. */
    public List<Environment.Site> toSites(Map<String, String> own) {
        List<Environment.Site> out = new ArrayList<>();
        for (Site s : sites) {
            List<Environment.Area> areas = new ArrayList<>();
            for (Area a : s.areas()) {
                // Per-line counts are per-cell counts times cells, for example 3 per cell × 4
                // cells = 12. If two kinds map to the same own name, the later one overwrites the
                // earlier.
                Map<String, Integer> perLine = new LinkedHashMap<>();
                a.machines().forEach((kind, perCell) ->
                        perLine.put(own.getOrDefault(kind, kind), perCell * a.cells()));
                areas.add(Environment.Area.of(a.kind(), a.lines(), a.cells(), perLine));
            }
            out.add(new Environment.Site(s.name(), null, null, areas));
        }
        return out;
    }

    /** Back to the stored, nested form. */
    public List<Map<String, Object>> toStructure() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Site s : sites) {
            Map<String, Object> site = new LinkedHashMap<>();
            site.put("name", s.name());
            List<Map<String, Object>> areas = new ArrayList<>();
            for (Area a : s.areas()) {
                Map<String, Object> area = new LinkedHashMap<>();
                area.put("kind", a.kind());
                area.put("lines", a.lines());
                area.put("cells", a.cells());
                // Copied into a mutable map, so the stored form can be edited and read back by
                // ofStructure.
                area.put("machines", new LinkedHashMap<>(a.machines()));
                areas.add(area);
            }
            site.put("areas", areas);
            out.add(site);
        }
        return out;
    }
}
