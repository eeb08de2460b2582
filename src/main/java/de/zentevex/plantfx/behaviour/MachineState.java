package de.zentevex.plantfx.behaviour;

/** The operating state of a machine. */
public enum MachineState { RUNNING, IDLE, SETUP, DOWN, MAINTENANCE }
