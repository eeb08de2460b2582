/*
 * Builds the fixed catalog of built-in machine kinds at class load. Every kind starts with the
 * shared status, alarm and counter templates from common() and then adds its own readings, totals,
 * texts, images, spectra and recipes. Kinds.get resolves names here whenever no own kind overrides
 * them.
 */
package de.zentevex.plantfx.plant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Built-in machine kinds: the tag templates every machine of a kind instantiates.
 */
public final class MachineKinds {

    /**
     * Insertion order makes names() list the kinds in the order they are added below: cnc, press,
     * robot, conveyor, oven, packer, camera.
     */
    private static final Map<String, MachineKind> KINDS = new LinkedHashMap<>();

    static {
        // Each supplier starts from a fresh common() list, so every kind begins with the same
        // three tags and then appends its own.
        add("cnc", () -> {
            List<TagSpec> t = common();
            t.add(TagSpec.reading("Spindle/Speed", "rpm", 8000, 3000, 1));
            t.add(TagSpec.reading("Spindle/Load", "%", 55, 30, 1));
            t.add(TagSpec.reading("Spindle/Temperature", "°C", 38, 6, 0.2));
            // Yields Axis/X/Position, Axis/Y/Position and Axis/Z/Position, all built with the same
            // arguments.
            for (String axis : new String[] {"X", "Y", "Z"}) {
                t.add(TagSpec.reading("Axis/" + axis + "/Position", "mm", 250, 240, 1));
            }
            t.add(TagSpec.reading("Coolant/Flow", "l/min", 22, 4, 0.2));
            t.add(TagSpec.reading("Tool/Wear", "%", 50, 45, 0.01));
            t.add(TagSpec.reading("Vibration/Rms", "mm/s", 2.5, 1.5, 2));
            t.add(spectrum());
            t.add(TagSpec.of("Program/Name", Kind.TEXT, 0.002, true));
            t.add(recipe());
            return t;
        });

        add("press", () -> {
            List<TagSpec> t = common();
            t.add(TagSpec.reading("Force", "kN", 1800, 900, 2));
            t.add(TagSpec.reading("Stroke/Position", "mm", 150, 150, 10));
            t.add(TagSpec.reading("Stroke/Rate", "spm", 24, 6, 0.5));
            t.add(TagSpec.reading("Hydraulic/Pressure", "bar", 210, 25, 0.5));
            t.add(TagSpec.reading("Hydraulic/Temperature", "°C", 48, 5, 0.2));
            t.add(TagSpec.reading("Vibration/Rms", "mm/s", 4.5, 2, 2));
            t.add(spectrum());
            t.add(TagSpec.of("Die/Id", Kind.TEXT, 0.001, true));
            t.add(recipe());
            return t;
        });

        add("robot", () -> {
            List<TagSpec> t = common();
            // Six joints with two tags each give 12 templates, followed by three Tcp tags.
            for (int joint = 1; joint <= 6; joint++) {
                t.add(TagSpec.reading("Joint" + joint + "/Angle", "deg", 0, 170, 0.5));
                t.add(TagSpec.reading("Joint" + joint + "/Torque", "Nm", 40, 35, 0.2));
            }
            for (String axis : new String[] {"X", "Y", "Z"}) {
                t.add(TagSpec.reading("Tcp/" + axis, "mm", 600, 500, 0.5));
            }
            t.add(TagSpec.reading("Cycle/Time", "s", 42, 3, 0.05));
            t.add(TagSpec.of("Gripper/State", Kind.TEXT, 0.1, false));
            t.add(TagSpec.of("Program/Name", Kind.TEXT, 0.002, true));
            return t;
        });

        add("conveyor", () -> {
            List<TagSpec> t = common();
            t.add(TagSpec.reading("Speed", "m/s", 1.2, 0.3, 0.5));
            t.add(TagSpec.reading("Motor/Current", "A", 7.5, 2, 0.5));
            t.add(TagSpec.reading("Motor/Temperature", "°C", 45, 6, 0.1));
            t.add(TagSpec.total("Items/Count", "pcs", 100000, 1500, 0.5));
            return t;
        });

        add("oven", () -> {
            List<TagSpec> t = common();
            for (int zone = 1; zone <= 4; zone++) {
                // The first argument is 820 + 20·zone: 840 for zone 1 and 900 for zone 4. The
                // setpoint uses the same value with 0 where the temperature passes 15.
                t.add(TagSpec.reading("Zone" + zone + "/Temperature", "°C", 820 + zone * 20, 15, 0.1));
                t.add(TagSpec.reading("Zone" + zone + "/Setpoint", "°C", 820 + zone * 20, 0, 0.01));
            }
            t.add(TagSpec.reading("Atmosphere/O2", "%", 0.8, 0.4, 0.1));
            t.add(TagSpec.of("Burner/State", Kind.TEXT, 0.02, false));
            t.add(recipe());
            return t;
        });

        add("packer", () -> {
            List<TagSpec> t = common();
            t.add(TagSpec.reading("Speed", "ppm", 120, 20, 0.5));
            t.add(TagSpec.reading("Film/Tension", "N", 35, 5, 1));
            t.add(TagSpec.reading("Seal/Temperature", "°C", 165, 4, 0.2));
            t.add(TagSpec.total("Reject/Count", "pcs", 300, 40, 0.05));
            // 320 << nextInt(2) gives 320 or 640; the camera kind's 320 << nextInt(3) can also
            // give 1280.
            t.add(TagSpec.of("Camera/Image", Kind.IMAGE, 1.0 / 120, false, rnd -> 320 << rnd.nextInt(2)));
            return t;
        });

        add("camera", () -> {
            List<TagSpec> t = common();
            t.add(TagSpec.of("Vision/Image", Kind.IMAGE, 1.0 / 60, false, rnd -> 320 << rnd.nextInt(3)));
            t.add(TagSpec.of("Inspection/Result", Kind.TEXT, 0.5, false));
            t.add(TagSpec.reading("Inspection/DefectRate", "%", 1.2, 0.8, 0.1));
            return t;
        });
    }

    private MachineKinds() {
    }

    /** Status, alarms and counters — present on every machine kind. */
    private static List<TagSpec> common() {
        List<TagSpec> t = new ArrayList<>();
        // 2 + nextInt(12) gives a value from 2 to 13.
        t.add(TagSpec.of("Status/State", Kind.STATUS, 0.05, true, rnd -> 2 + rnd.nextInt(12)));
        t.add(TagSpec.of("Alarms/Active", Kind.ALARMS, 0.02, true));
        t.add(TagSpec.of("Counters", Kind.COUNTERS, 0.2, false));
        return t;
    }

    // 2^12 to 2^16 bins, always a power of two.
    private static TagSpec spectrum() {
        // nextInt(5) = 4 gives 1 << 16 = 65536.
        return TagSpec.of("Vibration/Spectrum", Kind.SPECTRUM, 1.0 / 300, false,
                rnd -> 1 << (12 + rnd.nextInt(5)));
    }

    private static TagSpec recipe() {
        // 30 + nextInt(270) gives a value from 30 to 299.
        return TagSpec.of("Recipe/Current", Kind.RECIPE, 1.0 / 2000, true, rnd -> 30 + rnd.nextInt(270));
    }

    private static void add(String name, Supplier<List<TagSpec>> tags) {
        // The supplier runs once, during class initialisation. List.copyOf freezes the tag list
        // and rejects null entries, and a repeated name replaces the earlier kind.
        KINDS.put(name, new MachineKind(name, List.copyOf(tags.get())));
    }

    /** All built-in kind names. */
    public static Set<String> names() {
        // A read-only view of the live key set, so it reflects the full catalog once the static
        // block has run.
        return Collections.unmodifiableSet(KINDS.keySet());
    }

    public static MachineKind get(String name) {
        MachineKind kind = KINDS.get(name);
        // An unknown name fails with a message listing all known kinds; Kinds.get relies on this
        // for names that are neither own nor built in.
        if (kind == null) {
            throw new IllegalArgumentException("unknown machine kind '" + name + "'; known kinds: " + String.join(", ", names()));
        }
        return kind;
    }
}
