/*
 * Wire-format families; Units.sparkplug tests a profile's family against SPARKPLUG.
 */
package de.zentevex.plantfx.env;

/**
 * The wire-format family of a machine.
 */
public enum Format {
    JSON,
    SPARKPLUG,
    OPCUA,
    PUBSUB
}
