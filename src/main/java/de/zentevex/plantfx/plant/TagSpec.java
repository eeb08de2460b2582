/*
 * Describes one catalog tag: its name, kind, rate, baseline, amplitude, size draw and value
 * shaping. Factories build catalog readings, counters, status rows and user-added tags. named,
 * shaped, rated, retainedAs and asRemoved each return a new spec that changes one aspect, so a
 * machine's catalog can be adjusted without altering the shared rows. PlantGenerator.machineTags
 * reads these fields when it draws each machine's values.
 */
package de.zentevex.plantfx.plant;

import java.util.SplittableRandom;
import java.util.function.ToIntFunction;

/**
 * One process variable in a {@link MachineKind} catalog — the contract, not an instance:
 * machines share these rows and only differ by seeded jitter.
 *
 * @param name path segment under the machine
 * @param rate events per second
 * @param size payload size, drawn per machine
 * @param published the name the protocols expose instead of {@link #name()}; null for
 *        the generated name
 * @param form the value shaping; {@link TagForm#PLAIN} for catalog tags
 * @param exactRate the rate was set exactly: no jitter applies
 * @param removed the tag never enters the plant for this machine
 */
public record TagSpec(String name, Kind kind, double rate, boolean retained, String unit,
                      double base, double amplitude, boolean periodic,
                      ToIntFunction<SplittableRandom> size, String published, TagForm form,
                      boolean exactRate, boolean removed) {

    /**
     * Draws nothing from the stream, so specs using it consume no extra random numbers.
     */
    static final ToIntFunction<SplittableRandom> NO_SIZE = r -> 0;

    /** As the canonical constructor with no published name, a plain form, jitter allowed and not removed. */
    public TagSpec(String name, Kind kind, double rate, boolean retained, String unit,
                   double base, double amplitude, boolean periodic,
                   ToIntFunction<SplittableRandom> size) {
        this(name, kind, rate, retained, unit, base, amplitude, periodic, size, null,
                TagForm.PLAIN, false, false);
    }

    /** Periodic reading around a set point. */
    static TagSpec reading(String name, String unit, double base, double amplitude, double rate) {
        return new TagSpec(name, Kind.READING, rate, false, unit, base, amplitude, true, NO_SIZE);
    }

    /** Non-periodic counter. */
    static TagSpec total(String name, String unit, double base, double perHour, double rate) {
        // The per-hour increase is stored in the amplitude field.
        return new TagSpec(name, Kind.READING, rate, false, unit, base, perHour, false, NO_SIZE);
    }

    /** Status, alarm or OEE value. */
    static TagSpec of(String name, Kind kind, double rate, boolean retained,
                      ToIntFunction<SplittableRandom> size) {
        return new TagSpec(name, kind, rate, retained, "", 0, 0, false, size);
    }

    /** Status, alarm or OEE value without a size. */
    static TagSpec of(String name, Kind kind, double rate, boolean retained) {
        return of(name, kind, rate, retained, NO_SIZE);
    }

    /**
     * A user-added tag: centred on the range with half its width as amplitude, periodic
     * only for {@link Behaviour#WAVE}, a STATE kind for {@link Behaviour#STATE}, and an
     * exact rate.
     */
    public static TagSpec added(String key, String published, ValueType type, Behaviour behaviour,
                                String unit, double min, double max, double rate,
                                boolean retained) {
        Kind kind = behaviour == Behaviour.STATE ? Kind.STATE : Kind.READING;
        // E.g. min 20 and max 80 give base 50 and amplitude 30; exactRate true makes the generator
        // use the rate without jitter.
        return new TagSpec(key, kind, rate, retained, unit == null ? "" : unit,
                (min + max) / 2, (max - min) / 2, behaviour == Behaviour.WAVE, NO_SIZE,
                published, new TagForm(type, min, max, behaviour), true, false);
    }

    /** The name the protocols expose: the override, else the generated one. */
    public String publishedName() {
        return published != null ? published : name;
    }

    /** A copy published under {@code published}. */
    public TagSpec named(String published) {
        return new TagSpec(name, kind, rate, retained, unit, base, amplitude, periodic, size,
                published, form, exactRate, removed);
    }

    /**
     * A copy with another unit, type and range. A periodic tag re-centres on the range (an
     * unbounded side keeps base ± amplitude); otherwise a set minimum becomes the base. The
     * original unit is kept as the built-in unit unless the new unit equals it.
     */
    public TagSpec shaped(String unit, ValueType type, double min, double max) {
        double b = base;
        double a = amplitude;
        boolean ranged = min != Double.NEGATIVE_INFINITY || max != Double.POSITIVE_INFINITY;
        if (ranged && periodic) {
            // An open side falls back to the current wave edge; e.g. base 50, amplitude 10, a new
            // min of 0 and an open max give lo 0, hi 60, base 30, amplitude 30.
            double lo = min != Double.NEGATIVE_INFINITY ? min : base - amplitude;
            double hi = max != Double.POSITIVE_INFINITY ? max : base + amplitude;
            b = (lo + hi) / 2;
            a = (hi - lo) / 2;
        } else if (ranged && min != Double.NEGATIVE_INFINITY) {
            b = min;
        }
        // The first reshape records the catalog unit and later reshapes keep it, so reshaping back
        // to that unit clears builtInUnit.
        String builtIn = form.builtInUnit() != null ? form.builtInUnit() : this.unit;
        return new TagSpec(name, kind, rate, retained, unit, b, a, periodic, size, published,
                new TagForm(type, min, max, form.behaviour(),
                        builtIn.equals(unit) ? null : builtIn),
                exactRate, removed);
    }

    /** A copy with an exact rate — no jitter applies. */
    public TagSpec rated(double rate) {
        // exactRate becomes true, so machineTags uses this rate as given instead of jittering it.
        return new TagSpec(name, kind, rate, retained, unit, base, amplitude, periodic, size,
                published, form, true, removed);
    }

    /** A copy with a different retained flag. */
    public TagSpec retainedAs(boolean retained) {
        return new TagSpec(name, kind, rate, retained, unit, base, amplitude, periodic, size,
                published, form, exactRate, removed);
    }

    /** A copy marked removed — the generator never emits it. */
    public TagSpec asRemoved() {
        // The spec stays in the catalog, so machineTags still makes its draws and the tags after
        // it keep their values.
        return new TagSpec(name, kind, rate, retained, unit, base, amplitude, periodic, size,
                published, form, exactRate, true);
    }
}
