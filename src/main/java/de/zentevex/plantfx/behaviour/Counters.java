package de.zentevex.plantfx.behaviour;

/**
 * Production counters of one machine: good and scrap units.
 */
public record Counters(long good, long scrap) { }
