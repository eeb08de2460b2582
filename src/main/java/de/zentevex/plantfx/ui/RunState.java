package de.zentevex.plantfx.ui;

/** The lifecycle of a simulation run. */
public enum RunState { IDLE, STARTING, RUNNING, STOPPING, FAILED }
