package de.zentevex.plantfx.plant;

import java.util.List;

/**
 * The generated plant: lines, machines, and tags.
 */
public record Plant(List<Line> lines, List<Machine> machines, List<Tag> tags) {
}
