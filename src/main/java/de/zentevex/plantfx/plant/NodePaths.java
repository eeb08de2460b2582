/*
 * Maps machine numbers onto cells and checks whether a slash-separated path still names a node the
 * given sites can produce. levelOf walks the path segment by segment: site and area kind, then
 * lineN, then either a line tag or cellN followed by a machine segment. Each step checks its
 * segment against the area's counts through numbered. The machine check reuses cell, so this check
 * agrees with the round-robin placement the generator uses. Everything is static and holds no
 * state.
 */
package de.zentevex.plantfx.plant;

import de.zentevex.plantfx.env.Environment;

import java.util.List;
import java.util.Map;

/**
 * Path arithmetic for a plant laid out by {@link Environment.Area}: which cell a machine
 * sits in, and whether a stored path names a node the environment can still create.
 */
public final class NodePaths {

    /** The levels an environment node can live at. */
    public enum Level {
        AREA, LINE, CELL, MACHINE, LINE_TAG }

    /** Line-level leaf tags in default order. */
    public static final List<String> LINE_TAGS =
            List.of("OEE", "Energy/ActivePower", "Energy/Total", "Shift/Report");

    private NodePaths() {
    }

    /** The cell (1-based) a machine is installed in — round-robin over the line's cells. */
    public static String cell(Environment.Area area, int k) {
        // Round-robin with k counting from 1: with 3 cells per line, k = 1, 2, 3, 4 give cell1,
        // cell2, cell3, cell1.
        return "cell" + ((k - 1) % area.cellsPerLine() + 1);
    }

    /**
     * The level {@code path} names in {@code sites} — null when the environment can no longer
     * create such a node (its Site or line was removed, the index is gone, a machine sits in
     * another cell).
     */
    public static Level levelOf(String path, List<Environment.Site> sites) {
        // The -1 limit keeps trailing empty segments, so "site/area/" splits into three segments
        // and fails the line check instead of passing as an area path.
        String[] seg = path.split("/", -1);
        if (seg.length < 2) {
            return null;
        }
        Environment.Area area = null;
        // There is no early exit, so if several non-namespace sites share the name or an area kind
        // repeats, the last match wins.
        for (Environment.Site site : sites) {
            if (!site.isNamespace() && site.name().equals(seg[0])) {
                for (Environment.Area a : site.areas()) {
                    if (a.kind().equals(seg[1])) {
                        area = a;
                    }
                }
            }
        }
        if (area == null) {
            return null;
        }
        if (seg.length == 2) {
            return Level.AREA;
        }
        if (!numbered(seg[2], "line", area.lines())) {
            return null;
        }
        if (seg.length == 3) {
            return Level.LINE;
        }
        // A line tag can span several segments, as Energy/ActivePower does, so everything after
        // the line is joined back and compared whole before any cell is parsed.
        String below = String.join("/", java.util.Arrays.asList(seg).subList(3, seg.length));
        if (LINE_TAGS.contains(below)) {
            return Level.LINE_TAG;
        }
        if (!numbered(seg[3], "cell", area.cellsPerLine())) {
            return null;
        }
        // numbered has already verified that only digits follow the four-letter "cell" prefix, so
        // parseInt cannot fail here.
        int cell = Integer.parseInt(seg[3].substring(4));
        // Unit k lands in cell ((k-1) % cellsPerLine) + 1, so the first units of a kind fill cells
        // from 1 upward; cellN exists only if some kind has at least N units.
        boolean cellUsed = area.machines().values().stream().anyMatch(u -> u.count() >= cell);
        if (!cellUsed) {
            return null;
        }
        if (seg.length == 4) {
            return Level.CELL;
        }
        if (seg.length == 5) {
            // A machine segment matches a kind when it is the kind name plus an in-range number
            // whose round-robin cell equals the cell segment; e.g. with 2 cells per line, press3
            // is valid only under cell1.
            for (Map.Entry<String, Environment.Units> e : area.machines().entrySet()) {
                if (numbered(seg[4], e.getKey(), e.getValue().count())
                        && cell(area, Integer.parseInt(seg[4].substring(e.getKey().length())))
                        .equals(seg[3])) {
                    return Level.MACHINE;
                }
            }
        }
        return null;
    }

    /** A {@code prefix}+n segment with 1 ≤ n ≤ max, at most nine digits, no leading zero. */
    private static boolean numbered(String s, String prefix, int max) {
        // Rejects an empty suffix, more than nine digits (which keeps parseInt inside int range),
        // a leading zero (so "line01" is never a second name for line1) and any non-digit
        // character.
        if (!s.startsWith(prefix) || s.length() == prefix.length()
                || s.length() - prefix.length() > 9
                || s.charAt(prefix.length()) == '0'
                || s.substring(prefix.length()).chars().anyMatch(c -> c < '0' || c > '9')) {
            return false;
        }
        int n = Integer.parseInt(s.substring(prefix.length()));
        return n >= 1 && n <= max;
    }
}
