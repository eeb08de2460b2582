/*
 * Applies edit operations to a plant form, a nested map of sites, areas, machines, machine kinds,
 * node entries and faults, and describes single nodes for a page's dialog. Every edit path runs
 * change, which sends the op by its type to NamespaceEdit, KindEdits or the local cases, and then
 * judged, which loads the input and the result through EnvironmentLoader and refuses the result if
 * it carries a problem the input did not. Results are built on fresh copies of the form, its lists
 * and its touched entries, so the caller's form map is not written to. node reads the form only,
 * resolving namespace sites by loading the whole environment when a base path is given.
 */
package de.zentevex.plantfx.ui;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.EnvironmentLoader;
import de.zentevex.plantfx.env.KindEdits;
import de.zentevex.plantfx.env.NodeEdits;
import de.zentevex.plantfx.env.Problem;
import de.zentevex.plantfx.guided.Catalog;
import de.zentevex.plantfx.guided.TreeEdit;
import de.zentevex.plantfx.plant.NodePaths;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Edits a plant form by ops. Namespace ops go to {@link NamespaceEdit}, machine-kind ops to
 * {@link KindEdits}. Every op is judged by the same rule: it is refused when the environment loader
 * names a problem the input did not have. The rule is relative, so an existing flaw somewhere else
 * never blocks an unrelated edit.
 */
public final class PlantEdit {

    /**
     * No instances; every member is static.
     */
    private PlantEdit() {
    }

    /** The edited plant form, with files located against the working directory. */
    public static Map<String, Object> apply(Map<String, Object> form, Map<String, Object> op) {
        return apply(form, op, Path.of("."));
    }

    /** The edited plant form, with files located against {@code base}. */
    public static Map<String, Object> apply(Map<String, Object> form, Map<String, Object> op, Path base) {
        // Keeps only the form; a refused or malformed op surfaces as an IllegalArgumentException
        // rather than as a value.
        return edit(form, op, base, null).form();
    }

    /** An edit outcome: the edited form plus the problems it still carries. */
    public record Edited(Map<String, Object> form, List<Problem> problems) {
    }

    /**
     * The edit as {@link #apply} does it, with the problems the edited form still carries.
     * {@code before} spares re-loading when the caller loaded the form already.
     */
    public static Edited edit(Map<String, Object> form, Map<String, Object> op, Path base,
            List<Problem> before) {
        // The input form is the reference for the relative rule, and the op is passed on so a
        // refusal can be explained in terms of it.
        return judged(form, change(form, op), base, before, op);
    }

    /** Applies {@code ops} in order and judges the result once: a batch lands whole or not at all. */
    public static Edited applyAll(Map<String, Object> form, List<Map<String, Object>> ops, Path base) {
        // Each op works on the previous op's output and nothing is judged in between, so a later
        // op may clear a problem an earlier one left; a malformed op throws from change and aborts
        // the whole batch.
        Map<String, Object> out = form;
        for (Map<String, Object> op : ops) {
            out = change(out, op);
        }
        // With no single op to explain, a refusal reports the plain problem text.
        return judged(form, out, base, null, null);
    }

    /** The relative rule: an edit must not leave a problem the input did not carry. */
    private static Edited judged(Map<String, Object> form, Map<String, Object> out, Path base,
            List<Problem> before, Map<String, Object> op) {
        // Problems are matched by their text, so two problems count as the same when their strings
        // agree, wherever they came from.
        Set<String> known = (before != null ? before : problems(form, base)).stream()
                .map(Problem::toString).collect(Collectors.toSet());
        List<Problem> after = problems(out, base);
        // Only the first new problem is reported, even when the edit introduces several.
        Problem fresh = after.stream().filter(p -> !known.contains(p.toString())).findFirst().orElse(null);
        if (fresh != null) {
            throw new IllegalArgumentException(
                    op == null ? fresh.toString() : KindEdits.explained(fresh, op, kindsOf(out), sitesOf(out)));
        }
        return new Edited(out, after);
    }

    private static Map<String, Object> change(Map<String, Object> form, Map<String, Object> op) {
        // A missing or non-text type is refused before any dispatch.
        if (!(op.get("type") instanceof String t)) {
            throw new IllegalArgumentException("op: 'type' is required");
        }
        // Namespace ops return NamespaceEdit's form as is; none of the node-table handling below
        // applies to them.
        if (NamespaceEdit.isOp(t)) {
            return NamespaceEdit.change(form, op);
        }
        // out is a shallow copy of the form, and nodes a fresh copy of its node table, so the
        // cases can write into both freely.
        Map<String, Object> out = new LinkedHashMap<>(form);
        List<Environment.Site> sites = sitesOf(form);
        Map<String, Object> nodes = nodesOf(form);
        // Only renameCompany leaves the node table untouched; every other case writes its nodes
        // back at the end.
        boolean nodesChanged = true;
        switch (t) {
            case "renameCompany" -> {
                out.put("company", text(op, "name"));
                nodesChanged = false;
            }
            case "renameNode" -> {
                String path = text(op, "path");
                // levelOf runs first and throws when the path names no node, before NodeEdits sees
                // it.
                nodes = NodeEdits.rename(nodes, path, TreeEdit.generated(path, levelOf(path, sites)),
                        text(op, "name"));
            }
            case "removeNode" -> {
                String path = text(op, "path");
                levelOf(path, sites); // the path must name a node
                nodes = NodeEdits.remove(nodes, path);
            }
            case "restoreNode" -> {
                String path = text(op, "path");
                levelOf(path, sites); // the path must name a node
                nodes = NodeEdits.restore(nodes, path);
            }
            case "renameSite" -> {
                String from = text(op, "site");
                String to = text(op, "name");
                // sitesOf leaves out namespace sites and sites without areas, so such a site is
                // refused here as "no site".
                siteOf(sites, from);
                renameSite(out, from, to);
                // The site is renamed both in the site list and in the node table's paths, so node
                // entries stay attached to it.
                nodes = NodeEdits.renameSite(nodes, from, to);
            }
            case "removeArea" -> {
                String node = text(op, "site") + "/" + text(op, "area");
                areaOf(sites, text(op, "site"), text(op, "area")); // judge by input, not the node table
                nodes = NodeEdits.remove(nodes, node);
            }
            case "setArea" -> {
                Environment.Area a = areaOf(sites, text(op, "site"), text(op, "area"));
                // setArea checks every count before it writes, so a bad count leaves out unchanged
                // apart from the exception.
                setArea(out, op, a);
                // entries for levels the reshaped area no longer has are dropped
                List<Environment.Site> now = sitesOf(out);
                // The reshaped sites are read back from out, so the predicate sees the new line
                // and cell counts rather than the old ones.
                nodes = NodeEdits.prune(nodes, p -> NodePaths.levelOf(p, now) != null);
            }
            default -> {
                if (KindEdits.isTagOp(t)) {
                    KindEdits.Edit e = KindEdits.apply(kindsOf(form), nodes, op, sites);
                    // putKinds drops the machineKinds table when the edit leaves it empty.
                    putKinds(out, e.kinds());
                    nodes = e.nodes();
                    if (e.switchFrom() != null) {
                        // A kind switch re-points the authored machines and faults in out as well
                        // as the node entries, keeping the three consistent.
                        switchKind(out, e.switchFrom(), e.switchTo());
                        nodes = KindEdits.switchNodes(nodes, e.switchFrom(), e.switchTo());
                    }
                } else {
                    throw new IllegalArgumentException("op: unknown type " + t);
                }
            }
        }
        if (nodesChanged) {
            // An empty table is removed rather than written, so a form that had no nodes key comes
            // back the same way.
            if (nodes.isEmpty()) {
                out.remove("nodes"); // no empty node table is written
            } else {
                out.put("nodes", nodes);
            }
        }
        return out;
    }

    /** What the node at {@code path} is and what may be done with it, as the page's dialog shows it. */
    public static Map<String, Object> node(Map<String, Object> form, String path) {
        return node(form, path, null);
    }

    /** {@link #node}, also resolving namespace sites, whose files are found against {@code base}. */
    public static Map<String, Object> node(Map<String, Object> form, String path, Path base) {
        // The root path "/" never belongs to a site, and without a base the namespace check is
        // skipped entirely.
        if (base != null && !path.equals("/")) {
            // The first path segment is the site name; for "North/press/1" it is "North".
            String siteName = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
            // A site counts as pulled from a namespace when its form entry has a namespace value;
            // such sites are absent from sitesOf.
            boolean pulled = form.get("sites") instanceof List<?> list
                    && list.stream().anyMatch(s -> s instanceof Map<?, ?> m
                            && siteName.equals(String.valueOf(m.get("name"))) && m.get("namespace") != null);
            if (pulled) {
                // The whole form is serialised and loaded so the namespace site's areas can be
                // resolved from its files.
                Environment env = EnvironmentLoader.loadString(FormCodec.toYaml(form), base, Map.of())
                        .environment();
                Environment.Site site = NamespaceEdit.namespaceSite(env, siteName);
                if (site == null) {
                    throw new IllegalArgumentException(siteName + ": the namespace site does not load");
                }
                if (path.contains("/")) {
                    Map<String, Object> info = NamespaceEdit.node(form, site, path);
                    if (info != null) {
                        return info;
                    }
                    // A path below a namespace site that NamespaceEdit cannot place is shown as
                    // "other" with no area.
                    Map<String, Object> other = new LinkedHashMap<>();
                    other.put("type", "other");
                    other.put("area", null);
                    return other;
                }
                // A namespace site cannot be removed, offers no areas to add and has no restorable
                // entries here.
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("type", "site");
                info.put("name", site.name());
                info.put("canRemove", false);
                info.put("addableAreas", List.of());
                info.put("removed", List.of());
                info.put("namespace", NamespaceEdit.siteInfo(form, site));
                return info;
            }
        }
        List<Environment.Site> sites = sitesOf(form);
        Map<String, Object> nodes = nodesOf(form);
        Map<String, Object> info = new LinkedHashMap<>();
        if (path.equals("/")) {
            info.put("type", "enterprise");
            info.put("name", form.get("company"));
            info.put("canRename", true);
            info.put("canAddSite", false);
            return info;
        }
        // The limit -1 keeps trailing empty segments, so "North/" splits into two parts and cannot
        // be taken for the site itself.
        String[] levels = path.split("/", -1);
        Environment.Site site = sites.stream().filter(s -> s.name().equals(levels[0])).findFirst().orElse(null);
        Environment.Area area = site == null || levels.length < 2 ? null
                : site.areas().stream().filter(a -> a.kind().equals(levels[1])).findFirst().orElse(null);
        // level is null when the path names no node; the branches below are tried in order site,
        // area, tree level, kind tag, other.
        NodePaths.Level level = NodePaths.levelOf(path, sites);
        if (site != null && levels.length == 1) {
            info.put("type", "site");
            info.put("name", site.name());
            info.put("canRemove", false);
            info.put("addableAreas", List.of());
            info.put("removed", TreeEdit.removedBelow(nodes, path, sites)); // its cleared entries, restorable
        } else if (area != null && levels.length == 2) {
            Catalog.Field lines = Catalog.FIELDS.get("lines");
            Catalog.Field cellsPerLine = Catalog.FIELDS.get("cells");
            info.put("type", "area");
            info.put("site", site.name());
            info.put("kind", area.kind());
            info.put("name", TreeEdit.publishedName(nodes, path, area.kind()));
            info.put("lines", area.lines());
            info.put("cells", area.cellsPerLine());
            info.put("linesMin", lines.min());
            info.put("linesMax", lines.max());
            info.put("cellsMin", cellsPerLine.min());
            info.put("cellsMax", cellsPerLine.max());
            // Catalogue kinds come first in catalogue order, then any kind only the site authored,
            // each listed once.
            var kinds = new java.util.ArrayList<String>(); // a catalogue area lists every kind, then the site's own
            Catalog.AreaSpec spec = Catalog.globalSpec(area.kind());
            if (spec != null) {
                kinds.addAll(spec.machines().keySet());
            }
            area.machines().keySet().stream().filter(k -> !kinds.contains(k)).forEach(kinds::add);
            info.put("countsPer", "line"); // every authored machine count is per line
            var offered = new java.util.ArrayList<>();
            for (String kind : kinds) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("kind", kind);
                entry.put("label", kind);
                // A kind the area does not author is offered with count 0.
                entry.put("count", area.machines().containsKey(kind) ? area.machines().get(kind).count() : 0);
                // Matches the per-line limit setArea enforces.
                entry.put("max", 10_000);
                offered.add(entry);
            }
            info.put("machines", offered);
            // Counts the site's areas whose node entry is not marked remove; with areas A and B
            // and B removed the count is 1, so A cannot be removed and the site keeps at least one
            // area.
            long restRemaining = site.areas().stream().filter(a -> !Boolean.TRUE
                    .equals(nodes.get(site.name() + "/" + a.kind()) instanceof Map<?, ?> n
                            ? n.get("remove") : null)).count();
            info.put("canRemove", restRemaining > 1);
            info.put("removed", TreeEdit.removedBelow(nodes, path, sites));
        } else if (level != null) {
            Map<String, Object> tree = TreeEdit.nodeInfo(nodes, kindsOf(form), path, level, sites);
            info.putAll(tree);
        } else {
            Map<String, Object> tag = KindEdits.tagInfo(kindsOf(form), nodes, path, sites);
            if (tag != null) {
                info.putAll(tag);
            } else {
                info.put("type", "other");
                info.put("area", area == null ? null : site.name() + "/" + area.kind());
            }
        }
        return info;
    }

    /**
     * The form's own sites as environment sites, built locally. Namespace sites and sites without
     * {@code areas} are left out.
     */
    private static List<Environment.Site> sitesOf(Map<String, Object> form) {
        // Sites are rebuilt from the raw form, without the loader, so malformed entries are
        // skipped instead of reported.
        List<Environment.Site> sites = new ArrayList<>();
        if (!(form.get("sites") instanceof List<?> raw)) {
            return sites;
        }
        for (Object o : raw) {
            if (!(o instanceof Map<?, ?> s) || !(s.get("name") instanceof String name)
                    || s.get("namespace") != null || !(s.get("areas") instanceof List<?> a)) {
                continue;
            }
            List<Environment.Area> areas = new ArrayList<>();
            for (Object ao : a) {
                if (ao instanceof Map<?, ?> ar && ar.get("kind") instanceof String kind) {
                    Map<String, Integer> machines = new LinkedHashMap<>();
                    if (ar.get("machines") instanceof Map<?, ?> ms) {
                        // A machine may be authored as a bare count or as a map with a count; both
                        // give the same number here.
                        ms.forEach((k, v) -> machines.put(String.valueOf(k),
                                count(v instanceof Map<?, ?> m ? m.get("count") : v)));
                    }
                    // A missing lines or cellsPerLine reads as 1, while a wrong-typed one reads as
                    // 0.
                    areas.add(Environment.Area.of(kind, number(ar.get("lines"), 1),
                            number(ar.get("cellsPerLine"), 1), machines));
                }
            }
            sites.add(new Environment.Site(name, null, null, areas));
        }
        return sites;
    }

    /** An authored machine count, given plainly or as the {@code count} of a map. */
    private static int count(Object v) {
        return number(v, 0);
    }

    /**
     * A whole number from 0 to 1,000,000. Only absence gives {@code absent}; a value that is typed
     * wrong or out of range gives 0.
     */
    private static int number(Object v, int absent) {
        if (v == null) {
            return absent;
        }
        // The double and long views must agree, so 3 and 3.0 give 3, 2.5 gives 0, -1 gives 0 and
        // 2,000,000 gives 0.
        return v instanceof Number n && n.doubleValue() == n.longValue()
                && n.longValue() >= 0 && n.longValue() <= 1_000_000 ? n.intValue() : 0;
    }

    /**
     * Returns a copy, so callers may change the table without touching the form.
     */
    private static Map<String, Object> kindsOf(Map<String, Object> form) {
        Object k = form.get("machineKinds");
        if (k == null) {
            return new LinkedHashMap<>(); // no kind authored
        }
        if (k instanceof Map<?, ?> m) {
            // The cast is unchecked; keys are assumed to be text.
            return new LinkedHashMap<>((Map<String, Object>) m);
        }
        throw new IllegalArgumentException("machineKinds: must be a map of kind to {basedOn, tags}");
    }

    private static void putKinds(Map<String, Object> form, Map<String, Object> kinds) {
        // An emptied table is removed rather than written.
        if (kinds.isEmpty()) {
            form.remove("machineKinds");
        } else if (!form.containsKey("machineKinds") && form.containsKey("sites")) {
            // a new table goes just before the sites
            Map<String, Object> copy = new LinkedHashMap<>(form);
            form.clear();
            copy.forEach((k, v) -> {
                if (k.equals("sites")) {
                    form.put("machineKinds", kinds);
                }
                form.put(k, v);
            });
        } else {
            form.put("machineKinds", kinds);
        }
    }

    /** Re-points every machine and fault target of kind {@code from} at {@code to}. */
    private static void switchKind(Map<String, Object> form, String from, String to) {
        // Names of local sites with areas, which switchTarget receives to tell fault targets on
        // those sites from others.
        Set<String> plantSites = new HashSet<>();
        if (form.get("sites") instanceof List<?> raw) {
            List<Object> sites = new ArrayList<>();
            for (Object o : raw) {
                if (!(o instanceof Map<?, ?> s) || !(s.get("areas") instanceof List<?> a)
                        || s.get("namespace") != null) {
                    sites.add(o); // a namespace site carries no authored machines
                    continue;
                }
                if (s.get("name") instanceof String n) {
                    plantSites.add(n);
                }
                List<Object> areas = new ArrayList<>();
                for (Object ao : a) {
                    // Areas not authoring the old kind are kept as the same objects; only those
                    // that do are copied and rewritten.
                    if (!(ao instanceof Map<?, ?> ar) || !(ar.get("machines") instanceof Map<?, ?> ms)
                            || !ms.containsKey(from)) {
                        areas.add(ao);
                    } else {
                        Map<Object, Object> area = new LinkedHashMap<>(ar);
                        area.put("machines", KindEdits.switchMachines(ms, from, to));
                        areas.add(area);
                    }
                }
                Map<Object, Object> site = new LinkedHashMap<>(s);
                site.put("areas", areas);
                sites.add(site);
            }
            form.put("sites", sites);
        }
        if (form.get("faults") instanceof List<?> raw) {
            List<Object> faults = new ArrayList<>();
            for (Object f : raw) {
                // Faults without a text target pass through unchanged.
                if (!(f instanceof Map<?, ?> fault) || !(fault.get("at") instanceof String at)) {
                    faults.add(f);
                } else {
                    Map<Object, Object> re = new LinkedHashMap<>(fault);
                    re.put("at", KindEdits.switchTarget(at, from, to, plantSites));
                    faults.add(re);
                }
            }
            form.put("faults", faults);
        }
    }

    /**
     * A copy, as with kindsOf, so edits never write into the input's node table.
     */
    private static Map<String, Object> nodesOf(Map<String, Object> form) {
        Object n = form.get("nodes");
        if (n == null) {
            return new LinkedHashMap<>();
        }
        if (n instanceof Map<?, ?> m) {
            return new LinkedHashMap<>((Map<String, Object>) m);
        }
        throw new IllegalArgumentException("nodes: must be a map of node paths");
    }

    /** The level a path names, derived from the plant. */
    private static NodePaths.Level levelOf(String path, List<Environment.Site> sites) {
        // Levels come from the locally built sites, so namespace sites never resolve here.
        NodePaths.Level level = NodePaths.levelOf(path, sites);
        if (level == null) {
            throw new IllegalArgumentException("nodes." + path + ": no such node");
        }
        return level;
    }

    private static void siteOf(List<Environment.Site> sites, String name) {
        // Only sites from sitesOf count; see the filter there.
        if (sites.stream().noneMatch(s -> s.name().equals(name))) {
            throw new IllegalArgumentException("site: no site " + name);
        }
    }

    private static Environment.Area areaOf(List<Environment.Site> sites, String site, String kind) {
        siteOf(sites, site);
        // The site check runs first so a missing site and a missing area give different messages.
        return sites.stream().filter(s -> s.name().equals(site)).flatMap(s -> s.areas().stream())
                .filter(a -> a.kind().equals(kind)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("area: site " + site + " has no area " + kind));
    }

    /** Renames a site; a default rootTopic and the faults aimed at the site follow the name. */
    private static void renameSite(Map<String, Object> form, String from, String to) {
        // A missing or non-text company disables the rootTopic rule.
        String company = form.get("company") instanceof String c ? c : null;
        change(form, "sites", from, site -> {
            site.put("name", to);
            // rootTopic follows only when it equals the default company/from; with company "Acme"
            // and a rename A to B, "Acme/A" becomes "Acme/B" and any other value stays.
            if (company != null && (company + "/" + from).equals(site.get("rootTopic"))) {
                site.put("rootTopic", company + "/" + to);
            }
            return site;
        });
        if (form.get("faults") instanceof List<?> faults) {
            List<Object> out = new ArrayList<>();
            for (Object f : faults) {
                if (f instanceof Map<?, ?> m && m.get("at") instanceof String at
                        && (at.equals(from) || at.startsWith(from + "/"))) {
                    Map<Object, Object> re = new LinkedHashMap<>(m);
                    re.put("at", to + at.substring(from.length()));
                    out.add(re);
                } else {
                    out.add(f);
                }
            }
            form.put("faults", out);
        }
    }

    private static void setArea(Map<String, Object> form, Map<String, Object> op, Environment.Area a) {
        String site = text(op, "site");
        // every machine count named, judged before it is written anywhere
        Map<String, Integer> machines = new LinkedHashMap<>();
        // Machines are optional; an op without them changes only lines and cells.
        if (op.containsKey("machines")) {
            if (!(op.get("machines") instanceof Map<?, ?> given)) {
                throw new IllegalArgumentException("machines: must be a map of machine kind to a count");
            }
            var spec = Catalog.globalSpec(a.kind());
            for (var e : given.entrySet()) {
                String kind = String.valueOf(e.getKey());
                // A kind is accepted when the area already authors it or the catalogue lists it
                // for the area's kind.
                if (!a.machines().containsKey(kind)
                        && (spec == null || !spec.machines().containsKey(kind))) {
                    throw new IllegalArgumentException("machines: " + kind + " is not a machine kind of area "
                            + a.kind());
                }
                // whole throws for fractions, negatives and values beyond int range before the
                // per-line cap is checked.
                int count = whole(e.getValue(), "machines");
                if (count > 10_000) { // count is per line
                    throw new IllegalArgumentException("machines: " + kind + " must be at most 10000 per line, got " + count);
                }
                machines.put(kind, count);
            }
        }
        // Lines and cells are validated before changeArea runs, so a bad value throws before
        // anything is written.
        Integer lines = op.containsKey("lines") ? whole(op.get("lines"), "lines") : null;
        Integer cells = op.containsKey("cells") ? whole(op.get("cells"), "cells") : null;
        changeArea(form, site, a.kind(), area -> {
            if (lines != null) {
                area.put("lines", lines);
            }
            if (cells != null) {
                area.put("cellsPerLine", cells);
            }
            // With no machines named, the area's machines map is left exactly as it was.
            if (!machines.isEmpty()) {
                Map<Object, Object> ms = new LinkedHashMap<>(area.get("machines") instanceof Map<?, ?> x ? x : Map.of());
                machines.forEach((knd, c) -> {
                    // A bare count is replaced; a map entry keeps its other keys and only its
                    // count changes.
                    if (ms.get(knd) instanceof Map<?, ?> m) { // a map entry keeps its other settings
                        Map<Object, Object> kept = new LinkedHashMap<>(m);
                        kept.put("count", c);
                        ms.put(knd, kept);
                    } else {
                        ms.put(knd, c);
                    }
                });
                area.put("machines", ms);
            }
            return area;
        });
    }

    /** A non-negative whole number within int range. */
    private static int whole(Object v, String key) {
        // Unlike number, wrong input throws here instead of reading as 0; 4.0 gives 4, while 4.5,
        // NaN and -1 are refused.
        if (!(v instanceof Number n) || Double.isNaN(n.doubleValue()) || n.longValue() != n.doubleValue()
                || n.longValue() < 0 || n.longValue() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(key + ": must be a whole number");
        }
        return n.intValue();
    }

    private static void change(Map<String, Object> form, String key, String name,
            java.util.function.UnaryOperator<Map<Object, Object>> change) {
        // The list and the matching entry are copied before they change, so the list held by the
        // input form is left as it was; only the first entry with that name is changed.
        List<Object> list = new ArrayList<>((List<Object>) form.get(key));
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof Map<?, ?> m && name.equals(m.get("name"))) {
                list.set(i, change.apply(new LinkedHashMap<>(m)));
                break;
            }
        }
        form.put(key, list);
    }

    private static void changeArea(Map<String, Object> form, String site, String kind,
            java.util.function.UnaryOperator<Map<Object, Object>> change) {
        change(form, "sites", site, s -> {
            // Applies the change to the first area of the given kind, copying the areas list and
            // that area the same way change does.
            List<Object> areas = new ArrayList<>((List<Object>) s.get("areas"));
            for (int i = 0; i < areas.size(); i++) {
                if (areas.get(i) instanceof Map<?, ?> a && kind.equals(a.get("kind"))) {
                    areas.set(i, change.apply(new LinkedHashMap<>(a)));
                    break;
                }
            }
            s.put("areas", areas);
            return s;
        });
    }

    private static String text(Map<String, Object> op, String key) {
        // A missing or non-text value is refused with the key's name.
        if (op.get(key) instanceof String s) {
            return s;
        }
        throw new IllegalArgumentException(key + ": is required");
    }

    /** The problems the environment loader reports for the form, as {@link #edit} judges them. */
    public static List<Problem> problems(Map<String, Object> form, Path base) {
        // The same serialise-and-load path judged uses for both the input and the edited form.
        return EnvironmentLoader.loadString(FormCodec.toYaml(form), base, Map.of()).problems();
    }

}
