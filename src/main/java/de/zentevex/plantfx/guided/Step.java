package de.zentevex.plantfx.guided;

import java.util.List;

/**
 * One interview step: a stable id, its title, and the questions it asks.
 */
public record Step(String id, String title, List<Asked> questions) {}
