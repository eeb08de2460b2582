/*
 * Resolves the position a fault names to a line of the plant and, for a machine-deep position,
 * one of its machines. Positions are the plant's own ids as the tree shows them: site/area/line,
 * site/area/line/machine or site/area/line/cell/machine. Anything else, a namespace topic path for
 * one, resolves to null, and the caller tries its own namespace lookup.
 */
package de.zentevex.plantfx.faults;

import de.zentevex.plantfx.plant.Line;
import de.zentevex.plantfx.plant.Machine;
import de.zentevex.plantfx.plant.Plant;

/**
 * What a fault's {@code at} names in a generated plant: a line, or a machine on it.
 *
 * @param line    the line
 * @param machine the machine, or {@code null} for the line itself
 */
public record FaultTarget(Line line, Machine machine) {

    /** The line or machine at {@code at}, or {@code null} when the plant has none there. */
    public static FaultTarget resolve(Plant plant, String at) {
        // The -1 limit keeps trailing empty parts, so "s/a/l/" names an empty machine and no target.
        String[] p = at.split("/", -1);
        if (p.length < 3 || p.length > 5) {
            return null;
        }
        Line line = null;
        for (Line l : plant.lines()) {
            if (l.site().equals(p[0]) && l.area().equals(p[1]) && l.name().equals(p[2])) {
                line = l;
                break;
            }
        }
        if (line == null) {
            return null;
        }
        if (p.length == 3) {
            return new FaultTarget(line, null);
        }
        // With four parts any cell matches; five parts also name the cell.
        String name = p[p.length - 1];
        String cell = p.length == 5 ? p[3] : null;
        for (Machine m : plant.machines()) {
            if (m.site().equals(line.site()) && m.area().equals(line.area()) && m.line().equals(line.name())
                    && m.generatedName().equals(name) && (cell == null || m.cell().equals(cell))) {
                return new FaultTarget(line, m);
            }
        }
        return null;
    }
}
