/*
 * Applies one guided edit at a time to an interview state of sites, areas, machine kinds and
 * per-node overrides, and describes single nodes for a client. apply copies the current shape,
 * override map and kind map, changes them according to the operation's type, rebuilds the loader's
 * site list from the edited shape, prunes overrides that no longer name a node, and writes
 * everything back into a new Answers. The edit is then accepted only if loading the new state
 * yields no problem that the old state lacked. node, nodeInfo, publishedName and removedBelow read
 * the same state and share the path and generated-name rules used by apply.
 */
package de.zentevex.plantfx.guided;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.EnvironmentLoader;
import de.zentevex.plantfx.env.KindEdits;
import de.zentevex.plantfx.env.NodeEdits;
import de.zentevex.plantfx.env.Problem;
import de.zentevex.plantfx.plant.NodePaths;
import de.zentevex.plantfx.ui.FormCodec;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The guided edit engine, one operation at a time. {@code apply} edits the structure, the machine kinds and the
 * overrides together and checks the whole result before it is returned; an edit that introduces a new problem is
 * rejected with an {@code IllegalArgumentException}. Views for the client are read from the same state.
 */
public final class TreeEdit {

    /** The company-site ceiling, read from the catalog. */
    private static final int MAX_SITES = Catalog.FIELDS.get("sites").max().intValue();

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private TreeEdit() {
    }

    /**
     * Applies one operation ({@code type} plus its parameters) to the state. Throws {@code IllegalArgumentException}
     * when the operation is invalid or introduces a new problem.
     */
    public static Answers apply(Answers answers, Map<String, Object> op) {
        // A missing or non-text type is rejected before any state is copied.
        Object type = op.get("type");
        if (!(type instanceof String operation)) {
            throw new IllegalArgumentException("op: 'type' is required");
        }
        // The site list is copied into a mutable list because the structural cases add, remove and
        // replace entries in place.
        List<Shape.Site> sites = new ArrayList<>(Shape.of(answers).sites());
        // nodesOf and kindsOf return new LinkedHashMap copies, so the switch can reassign or
        // change them without touching the maps inside answers.
        Map<String, Object> nodes = nodesOf(answers);
        Map<String, String> own = Shape.ownKinds(answers);
        Map<String, Object> kinds = kindsOf(answers);
        // Only renameCompany replaces this; every later write is layered on top of it, so a
        // company rename survives the structure update below.
        Answers renamed = answers;

        switch (operation) {
            case "renameCompany" -> renamed = answers.with(Map.of("company", text(op, "name")));
            case "renameNode" -> {
                String path = text(op, "path");
                // levelOf throws for a path that names no node, so a rename is rejected before
                // NodeEdits.rename runs; the level also selects how the generated name is taken
                // from the path.
                nodes = NodeEdits.rename(nodes, path, generated(path, levelOf(path, sites, own)), text(op, "name"));
            }
            case "removeNode" -> {
                String path = text(op, "path");
                // The level is not needed here, only the check that the path exists.
                levelOf(path, sites, own); // fails when the path names no node
                nodes = NodeEdits.remove(nodes, path);
            }
            // Restore is not checked against the shape here; a path that names no node is dropped
            // by the prune after the switch.
            case "restoreNode" -> nodes = NodeEdits.restore(nodes, text(op, "path"));
            case "setTag", "addTag", "removeTag", "restoreTag" -> { // a tag edit can switch a machine to another kind
                // The tag edit sees loader sites built from the own kinds as they were before this
                // operation.
                KindEdits.Edit edit = KindEdits.apply(kinds, nodes, op, new Shape(sites).toSites(own));
                kinds = edit.kinds();
                nodes = edit.nodes();
                if (edit.switchFrom() != null) { // move the nodes and the own kind over to the new kind
                    nodes = KindEdits.switchNodes(nodes, edit.switchFrom(), edit.switchTo());
                    // The nodes are moved under the new kind first, and only then does the
                    // own-kind mapping change, so the loader sites built after the switch use the
                    // new kind.
                    own.put(edit.switchFrom(), edit.switchTo());
                }
            }
            case "addSite" -> {
                // The limit is checked before a name is picked; with MAX_SITES at 5 and five sites
                // present, the sixth is refused.
                if (sites.size() >= MAX_SITES) {
                    throw new IllegalArgumentException("structure: at most " + MAX_SITES + " sites");
                }
                // The first catalog site name not already taken is used; if the first two catalog
                // names are in use, the third is chosen.
                String name = Catalog.SITE_NAMES.stream()
                        .filter(candidate -> sites.stream().noneMatch(existing -> existing.name().equals(candidate)))
                        .findFirst().orElseThrow();
                // A new site copies the areas of the last site.
                sites.add(new Shape.Site(name, sites.get(sites.size() - 1).areas()));
            }
            case "renameSite" -> {
                int site = siteIndex(sites, op);
                // Overrides are renamed using the old name, which is read before the site entry is
                // replaced on the next line.
                nodes = NodeEdits.renameSite(nodes, sites.get(site).name(), text(op, "name"));
                sites.set(site, new Shape.Site(text(op, "name"), sites.get(site).areas()));
            }
            case "removeSite" -> {
                int site = siteIndex(sites, op);
                // The site is looked up first, so an unknown site reports that error rather than
                // the last-site rule.
                if (sites.size() == 1) {
                    throw new IllegalArgumentException("structure: the last site cannot be removed");
                }
                // Overrides of areas that no longer exist are pruned by {@code NodeEdits.prune} below.
                sites.remove(site);
            }
            case "addArea" -> {
                int site = siteIndex(sites, op);
                String kind = text(op, "kind");
                Catalog.AreaSpec spec = Catalog.globalSpec(kind);
                // A null spec means the kind is not in the catalog.
                if (spec == null) {
                    throw new IllegalArgumentException("kind: unknown area kind " + kind);
                }
                Shape.Site current = sites.get(site);
                if (current.areas().stream().anyMatch(a -> a.kind().equals(kind))) {
                    throw new IllegalArgumentException("structure: site " + current.name()
                            + " has area " + kind + " already");
                }
                Shape.Area first = current.areas().get(0); // the new area takes the first area's line and cell counts
                List<Shape.Area> areas = new ArrayList<>(current.areas());
                // Machine counts start from the catalog spec of the new kind.
                areas.add(new Shape.Area(kind, first.lines(), first.cells(), spec.machines()));
                sites.set(site, new Shape.Site(current.name(), areas));
            }
            case "removeArea" -> {
                int site = siteIndex(sites, op);
                Shape.Site current = sites.get(site);
                int area = areaIndex(current, op);
                // At least one area per site is kept, so the first-area lookup in addArea always
                // finds an entry.
                if (current.areas().size() == 1) {
                    throw new IllegalArgumentException("structure: the last area of site "
                            + current.name() + " cannot be removed");
                }
                List<Shape.Area> areas = new ArrayList<>(current.areas());
                areas.remove(area);
                sites.set(site, new Shape.Site(current.name(), areas));
            }
            case "setArea" -> {
                int site = siteIndex(sites, op);
                Shape.Site current = sites.get(site);
                int index = areaIndex(current, op);
                Shape.Area area = current.areas().get(index);
                // Omitted keys keep the area's current values; given ones must pass whole.
                int lines = op.containsKey("lines") ? whole(op, "lines") : area.lines();
                int cells = op.containsKey("cells") ? whole(op, "cells") : area.cells();
                // The counts are copied so only the kinds named in the operation change and all
                // others keep their count.
                Map<String, Integer> machines = new LinkedHashMap<>(area.machines());
                if (op.containsKey("machines")) {
                    if (!(op.get("machines") instanceof Map<?, ?> given)) {
                        throw new IllegalArgumentException("machines: must be a map of machine kind to a count per cell");
                    }
                    Catalog.AreaSpec spec = Catalog.globalSpec(area.kind());
                    for (Map.Entry<?, ?> entry : given.entrySet()) {
                        // Only machine kinds that the area's catalog spec lists may be set.
                        if (!(entry.getKey() instanceof String kind) || !spec.machines().containsKey(kind)) {
                            throw new IllegalArgumentException("machines: " + entry.getKey()
                                    + " is not a machine kind of area " + area.kind());
                        }
                        // A count equal to its long value is accepted, so 2.0 becomes 2 while 2.5
                        // is rejected.
                        if (!(entry.getValue() instanceof Number count) || count.longValue() != count.doubleValue()) {
                            throw new IllegalArgumentException("machines: the count of " + kind + " must be a whole number");
                        }
                        machines.put(kind, count.intValue());
                    }
                }
                List<Shape.Area> areas = new ArrayList<>(current.areas());
                areas.set(index, new Shape.Area(area.kind(), lines, cells, machines));
                sites.set(site, new Shape.Site(current.name(), areas));
            }
            default -> throw new IllegalArgumentException("op: unknown type " + operation);
        }

        // The loader's view of the edited shape.
        Shape shape = new Shape(sites);
        // Built from the edited shape and the own kinds as updated by a kind switch, so prune and
        // the problem message see the final state.
        List<Environment.Site> loaderSites = shape.toSites(own);
        // Overrides whose paths no longer name a node are dropped.
        nodes = NodeEdits.prune(nodes, path -> NodePaths.levelOf(path, loaderSites) != null);

        // A HashMap is used because empty node and kind maps are written as null values.
        Map<String, Object> sets = new HashMap<>();
        sets.put("structure", shape.toStructure());
        sets.put("nodes", nodes.isEmpty() ? null : nodes);
        sets.put("machineKinds", kinds.isEmpty() ? null : kinds);
        Answers edited = renamed.with(sets);

        // Only a problem the edit introduced rejects it; problems that were already there are left alone.
        Problem fresh = firstNewProblem(answers, edited);
        if (fresh != null) {
            throw new IllegalArgumentException(KindEdits.explained(fresh, op, kinds, loaderSites));
        }
        return edited;
    }

    /** The first problem of {@code after} that {@code before} did not already have, {@code null} when the edit introduced none. */
    private static Problem firstNewProblem(Answers before, Answers after) {
        // Problems are compared by their text, so a new problem with the same text as an old one
        // does not count as new.
        java.util.Set<String> known = problems(before).stream().map(Problem::toString)
                .collect(java.util.stream.Collectors.toSet());
        return problems(after).stream().filter(p -> !known.contains(p.toString())).findFirst().orElse(null);
    }

    /** The loader's view of a state: its problems, which are checked before and after an edit. */
    private static List<Problem> problems(Answers answers) {
        // Broker credentials are left out, so their absence does not count as a problem.
        Map<String, Object> form = new LinkedHashMap<>(Interview.form(answers));
        // The broker section is copied before its credentials are removed, so the map returned by
        // Interview.form is not changed.
        // The OPC UA target writes no broker.
        if (form.get("broker") != null) {
            Map<String, Object> broker = new LinkedHashMap<>((Map<String, Object>) form.get("broker"));
            broker.remove("username");
            broker.remove("password");
            form.put("broker", broker);
        }
        // The form is turned into YAML and loaded with "." as base path and an empty map; only the
        // problems list is kept.
        return EnvironmentLoader.loadString(FormCodec.toYaml(form), Path.of("."), Map.of()).problems();
    }

    private static Map<String, Object> kindsOf(Answers answers) {
        // A missing or non-map entry yields an empty map, which apply writes back as null.
        return answers.get("machineKinds") instanceof Map<?, ?> kinds
                ? new LinkedHashMap<>((Map<String, Object>) kinds) : new LinkedHashMap<>();
    }

    private static Map<String, Object> nodesOf(Answers answers) {
        return answers.get("nodes") instanceof Map<?, ?> nodes
                ? new LinkedHashMap<>((Map<String, Object>) nodes) : new LinkedHashMap<>();
    }

    /**
     * Checks a path against the loader sites built from the given sites and own kinds, throwing
     * for a path that names no node.
     */
    private static NodePaths.Level levelOf(String path, List<Shape.Site> sites, Map<String, String> own) {
        NodePaths.Level level = NodePaths.levelOf(path, new Shape(sites).toSites(own));
        if (level == null) {
            throw new IllegalArgumentException("nodes." + path + ": no such node");
        }
        return level;
    }

    /** The generated name of a node: its last segment, or for line tags everything after the third segment. */
    public static String generated(String path, NodePaths.Level level) {
        // The -1 limit keeps trailing empty segments; for a line tag "x/y/z/t/u" the result is
        // "t/u", for any other level "x/y/z" gives "z".
        String[] segments = path.split("/", -1);
        return level == NodePaths.Level.LINE_TAG
                ? String.join("/", List.of(segments).subList(3, segments.length))
                : segments[segments.length - 1];
    }

    /** Describes the node a path names and what the client may do with it. */
    public static Map<String, Object> node(Answers answers, String path) {
        List<Shape.Site> sites = Shape.of(answers).sites();
        List<Environment.Site> loaderSites = new Shape(sites).toSites(Shape.ownKinds(answers));
        Map<String, Object> nodes = nodesOf(answers);
        Map<String, Object> out = new LinkedHashMap<>();
        // The root path "/" stands for the company.
        if (path.equals("/")) { // the company itself
            out.put("type", "enterprise");
            out.put("name", answers.get("company"));
            out.put("canRename", true);
            out.put("canAddSite", sites.size() < MAX_SITES);
            return out;
        }
        // The first segment selects the site and the second the area; a one-segment path describes
        // a site, a two-segment path an area.
        String[] levels = path.split("/", -1);
        Shape.Site site = sites.stream().filter(s -> s.name().equals(levels[0])).findFirst().orElse(null);
        Shape.Area area = site == null || levels.length < 2 ? null
                : site.areas().stream().filter(a -> a.kind().equals(levels[1])).findFirst().orElse(null);
        if (site != null && levels.length == 1) {
            out.put("type", "site");
            out.put("name", site.name());
            out.put("canRemove", sites.size() > 1);
            // The area kinds the site does not have yet.
            List<Map<String, Object>> addable = new ArrayList<>();
            for (String kind : Catalog.AREA_KINDS) {
                if (site.areas().stream().noneMatch(a -> a.kind().equals(kind))) {
                    Map<String, Object> option = new LinkedHashMap<>();
                    option.put("kind", kind);
                    option.put("hint", Hints.of("areas", kind));
                    addable.add(option);
                }
            }
            out.put("addableAreas", addable);
            // Lists the removed overrides whose parent is exactly this site, so the client can
            // offer to restore them.
            out.put("removed", removedBelow(nodes, path, loaderSites)); // removed nodes directly below, for restoring
        } else if (area != null && levels.length == 2) {
            Catalog.Field lines = Catalog.FIELDS.get("lines");
            Catalog.Field cells = Catalog.FIELDS.get("cells");
            out.put("type", "area");
            out.put("site", site.name());
            out.put("kind", area.kind());
            out.put("name", publishedName(nodes, path, area.kind()));
            out.put("lines", area.lines());
            out.put("cells", area.cells());
            // Bounds for the client's inputs, read from the catalog.
            out.put("linesMin", lines.min());
            out.put("linesMax", lines.max());
            out.put("cellsMin", cells.min());
            out.put("cellsMax", cells.max());
            out.put("countsPer", "cell"); // machine counts are per cell
            List<Map<String, Object>> machines = new ArrayList<>();
            Map<String, String> own = Shape.ownKinds(answers);
            // Each catalog machine kind is listed even with no count set, using 0 and the own kind
            // name as label when one is mapped.
            for (String kind : Catalog.globalSpec(area.kind()).machines().keySet()) { // in catalog order
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("kind", kind);
                m.put("label", own.getOrDefault(kind, kind));
                m.put("count", area.machines().getOrDefault(kind, 0));
                m.put("max", 20);
                machines.add(m);
            }
            out.put("machines", machines);
            out.put("canRemove", site.areas().size() > 1);
            out.put("removed", removedBelow(nodes, path, loaderSites));
        } else if (area != null && NodePaths.levelOf(path, loaderSites) != null) {
            out.putAll(nodeInfo(nodes, kindsOf(answers), path, NodePaths.levelOf(path, loaderSites), loaderSites));
        } else if (area != null && KindEdits.tagInfo(kindsOf(answers), nodes, path, loaderSites) != null) {
            out.putAll(KindEdits.tagInfo(kindsOf(answers), nodes, path, loaderSites));
        } else { // any other path
            out.put("type", "other");
            // area is set only when the first two segments name an existing site and area.
            out.put("area", area == null ? null : site.name() + "/" + area.kind());
        }
        return out;
    }

    /** Describes a line, cell, machine or line tag node. */
    public static Map<String, Object> nodeInfo(Map<String, Object> nodes, Map<String, Object> kinds, String path,
                                               NodePaths.Level level, List<Environment.Site> sites) {
        Map<String, Object> out = new LinkedHashMap<>();
        String generated = generated(path, level);
        out.put("type", "node");
        // Any level other than line, cell and machine is reported as a line tag.
        out.put("level", switch (level) {
            case LINE -> "line";
            case CELL -> "cell";
            case MACHINE -> "machine";
            default -> "lineTag";
        });
        out.put("path", path);
        out.put("name", publishedName(nodes, path, generated));
        out.put("generated", generated);
        out.put("canRemove", true);
        out.put("removed", removedBelow(nodes, path, sites));
        // Removed tags from machineInfo are added to the removed children so the client sees both
        // in one list.
        if (level == NodePaths.Level.MACHINE) { // machines also carry their kind and their removed tags
            Map<String, Object> machine = KindEdits.machineInfo(kinds, nodes, path, sites);
            out.put("kind", machine.get("kind"));
            out.put("builtInKind", machine.get("builtInKind"));
            // The removed list is copied before the tags are appended, as the map holds it as a
            // plain Object.
            List<Object> removed = new ArrayList<>((List<Object>) out.get("removed"));
            removed.addAll((List<Object>) machine.get("removedTags"));
            out.put("removed", removed);
        }
        return out;
    }

    /** The name a node goes by: the name in its override, otherwise the generated one. */
    public static String publishedName(Map<String, Object> nodes, String path, String generated) {
        // The override must be a map holding a text name; anything else falls back to the
        // generated name.
        return nodes.get(path) instanceof Map<?, ?> entry && entry.get("name") instanceof String name ? name : generated;
    }

    /** The removed nodes directly below {@code path}. */
    public static List<Map<String, Object>> removedBelow(Map<String, Object> nodes, String path,
                                                          List<Environment.Site> sites) {
        List<Map<String, Object>> out = new ArrayList<>();
        nodes.forEach((key, entry) -> {
            NodePaths.Level level = NodePaths.levelOf(key, sites);
            // Only overrides with a valid path that mark the node removed count.
            if (level == null || !(entry instanceof Map<?, ?> values) || !Boolean.TRUE.equals(values.get("remove"))) {
                return;
            }
            String[] segments = key.split("/", -1);
            // A line tag's parent is its first three segments, because the tag name may contain
            // slashes; for other levels the parent drops only the last segment, so "x/y/z" has
            // parent "x/y".
            int parent = level == NodePaths.Level.LINE_TAG ? 3 : segments.length - 1;
            // Only direct children match; a deeper descendant's parent prefix is longer than the
            // path.
            if (String.join("/", List.of(segments).subList(0, parent)).equals(path)) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("path", key);
                o.put("name", generated(key, level));
                out.add(o);
            }
        });
        return out;
    }

    private static String text(Map<String, Object> op, String key) {
        // A missing or non-text value is rejected with the key in the message.
        if (!(op.get(key) instanceof String value)) {
            throw new IllegalArgumentException(key + ": is required");
        }
        return value;
    }

    private static int whole(Map<String, Object> op, String key) {
        // NaN is rejected explicitly; infinities fail the comparison because their long value
        // differs from the double, so 3.0 passes and 3.5 fails.
        if (!(op.get(key) instanceof Number n) || Double.isNaN(n.doubleValue())
                || n.longValue() != n.doubleValue()) {
            throw new IllegalArgumentException(key + ": must be a whole number");
        }
        return n.intValue();
    }

    private static int siteIndex(List<Shape.Site> sites, Map<String, Object> op) {
        String name = text(op, "site");
        // The first site with the given name is used.
        for (int i = 0; i < sites.size(); i++) {
            if (sites.get(i).name().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("site: no site " + name);
    }

    private static int areaIndex(Shape.Site site, Map<String, Object> op) {
        String kind = text(op, "area");
        // The first area of the given kind is used; addArea refuses a second area of the same
        // kind.
        for (int i = 0; i < site.areas().size(); i++) {
            if (site.areas().get(i).kind().equals(kind)) {
                return i;
            }
        }
        throw new IllegalArgumentException("area: site " + site.name() + " has no area " + kind);
    }
}
