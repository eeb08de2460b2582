/*
 * Identifies one generated machine and derives its published names, paths and carrying protocol
 * family from its fields. The family checks all read profile.family(), so exactly one of
 * sparkplug(), opcua() and pubsub() can be true for a given family value.
 */
package de.zentevex.plantfx.plant;

import de.zentevex.plantfx.env.Format;
import de.zentevex.plantfx.env.Profile;

/**
 * One generated machine: an identity with its own RNG seed, assigned to a line, kind and cell.
 * {@code profile} decides which protocol family carries the machine. The published names
 * {@code areaName}, {@code lineName}, {@code cellName} and {@code machineName} ride along; the
 * short constructors set them to the internal names.
 */
public record Machine(
        String site,
        String area,
        String line,
        String cell,
        String kind,
        int index,
        long seed,
        Profile profile,
        boolean bridged,
        String areaName,
        String lineName,
        String cellName,
        String machineName) {

    public Machine(String site, String area, String line, String cell, String kind, int index, long seed, Profile profile, boolean bridged) {
        // machineName defaults to kind followed by index, so "cnc" with index 3 is published as
        // "cnc3", the same as generatedName().
        this(site, area, line, cell, kind, index, seed, profile, bridged, area, line, cell, kind + index);
    }

    /** A machine with the JSON profile, not bridged. */
    public Machine(String site, String area, String line, String cell, String kind, int index, long seed) {
        // The JSON profile and bridged = false are filled in.
        this(site, area, line, cell, kind, index, seed, Profile.JSON, false);
    }

    /** Carried by the {@code SPARKPLUG} family. */
    public boolean sparkplug() {
        return profile.family() == Format.SPARKPLUG;
    }

    /** Carried by the {@code OPCUA} family. */
    public boolean opcua() {
        return profile.family() == Format.OPCUA;
    }

    /** Carried by the {@code PUBSUB} family. */
    public boolean pubsub() {
        return profile.family() == Format.PUBSUB;
    }

    /** Appears in the UNS: machines without an edge profile, or bridged ones. */
    public boolean uns() {
        // A machine whose profile is an edge profile appears only when it is bridged.
        return !profile.edge() || bridged;
    }

    /** Area, line, cell and machine as a path. */
    public String path() {
        // Example: area "A1", line "L2", cell "C1", kind "cnc", index 3 gives "A1/L2/C1/cnc3".
        return area + "/" + line + "/" + cell + "/" + kind + index;
    }

    /** The generated name {@code <kind><index>}. */
    public String generatedName() {
        return kind + index;
    }

    /** The published path — equals {@link #path()} unless the published names differ. */
    public String publishedPath() {
        return areaName + "/" + lineName + "/" + cellName + "/" + machineName;
    }
}
