/*
 * Holds a production line's location, its publication flags and the names it is published under;
 * the shorter constructors fill in defaults.
 */
package de.zentevex.plantfx.plant;

/**
 * One production line with its publication flags ({@code sparkplug}, {@code uns}, {@code bridged},
 * {@code opcua}) and its published names {@code areaName}/{@code lineName}, which the short
 * constructors set to the internal {@code area}/{@code name}.
 */
public record Line(
        String site,
        String area,
        String name,
        boolean sparkplug,
        boolean uns,
        boolean bridged,
        String areaName,
        String lineName,
        boolean opcua) {

    public Line(String site, String area, String name, boolean sparkplug, boolean uns, boolean bridged, String areaName, String lineName) {
        // opcua defaults to false.
        this(site, area, name, sparkplug, uns, bridged, areaName, lineName, false);
    }

    /** Internal names published under themselves. */
    public Line(String site, String area, String name, boolean sparkplug, boolean uns, boolean bridged) {
        // areaName and lineName take the internal area and name.
        this(site, area, name, sparkplug, uns, bridged, area, name, false);
    }

    /** A plain UNS line. */
    public Line(String site, String area, String name) {
        // sparkplug false, uns true, bridged false.
        this(site, area, name, false, true, false);
    }

    /** Area and line as a path. */
    public String path() {
        return area + "/" + name;
    }

    /** The published area and line as a path — equals {@link #path()} unless the published names differ. */
    public String publishedPath() {
        // Area "A1", line "L2" published as "Press"/"Line2" gives "Press/Line2" here but "A1/L2"
        // from path().
        return areaName + "/" + lineName;
    }
}
