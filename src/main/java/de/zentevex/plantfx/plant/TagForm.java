/*
 * Shapes a tag's values with an optional pinned type, a clamp range and a behaviour, with PLAIN as
 * the default that leaves values unchanged.
 */
package de.zentevex.plantfx.plant;

/**
 * The value form of a tag: a declared value type, a clamp range (infinite bounds mean
 * unclamped) and a behaviour.
 *
 * @param builtInUnit the unit the tag had before it was reshaped to another one, else null
 */
public record TagForm(ValueType type, double min, double max, Behaviour behaviour, String builtInUnit) {

    /** The unconstrained form: no pinned type, no clamp, no behaviour. */
    public static final TagForm PLAIN = new TagForm(null, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, null, null);

    /** A form without a built-in unit. */
    public TagForm(ValueType type, double min, double max, Behaviour behaviour) {
        this(type, min, max, behaviour, null);
    }

    /** Clamps a value to the range, rounded for integer forms. */
    public double clamp(double value) {
        // min is applied after max, so min wins if the bounds cross; an infinite bound leaves that
        // side open.
        double v = Math.max(min, Math.min(max, value));
        // Math.rint rounds halves to even, e.g. 2.5 becomes 2.0 and 3.5 becomes 4.0.
        return type == ValueType.INT ? Math.rint(v) : v;
    }

    /** True when either bound is set. */
    public boolean ranged() {
        return min != Double.NEGATIVE_INFINITY || max != Double.POSITIVE_INFINITY;
    }
}
