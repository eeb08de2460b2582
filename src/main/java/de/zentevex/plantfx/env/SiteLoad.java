/*
 * A site's load profile as the environment file gives it under a site's (or the global) `load`:
 * the base factor, the shape of the multiplier over time (constant, shift curve, bursts or ramp),
 * the jitter and the settings of each shape. Every knob has a default, so a plain number is a
 * constant profile at that factor. LoadControl computes the factor over simulated time from these
 * values; LoadApi writes them back in the file's shape, which is why Break.toString is the file
 * spelling of a break.
 */
package de.zentevex.plantfx.env;

import java.time.Duration;
import java.time.LocalTime;
import java.util.List;
import java.util.Locale;

/**
 * The load knobs of one site: {@code factor}, {@code profile}, {@code jitter},
 * {@code jitterEvery}, {@code curve}, {@code bursts} and {@code ramp}.
 */
public record SiteLoad(double factor, Shape profile, double jitter, Duration jitterEvery,
                       Curve curve, Bursts bursts, Ramp ramp) {

    /** The jitter slot when none is given. */
    public static final Duration DEFAULT_JITTER_EVERY = Duration.ofSeconds(10);

    /** The shape of the multiplier over time. */
    public enum Shape {
        /** Always 1. */
        CONSTANT,
        /** Follows the shifts: the night level in the night shift and in breaks, a ramp-up after each start. */
        SHIFT_CURVE,
        /** Regular bursts of {@code height} for {@code length} in every {@code every}. */
        BURSTS,
        /** Linear from {@code from} to {@code to} over {@code over}, then holding {@code to}. */
        RAMP;

        /** The file spelling: lower case with '-', e.g. {@code shift-curve}. */
        public String id() {
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }

        /** The shape of a file spelling, or {@code null}. */
        public static Shape of(String id) {
            for (Shape s : values()) {
                if (s.id().equals(id)) {
                    return s;
                }
            }
            return null;
        }

        /** Every file spelling, in declaration order. */
        public static List<String> ids() {
            return java.util.Arrays.stream(values()).map(Shape::id).toList();
        }
    }

    /**
     * The shift curve: the {@code night} level, the {@code breaks} that cap the multiplier at
     * it, and the {@code rampUp} after each shift start.
     */
    public record Curve(double night, List<Break> breaks, Duration rampUp) {

        public static final Curve DEFAULT = new Curve(0.4, List.of(), Duration.ofMinutes(10));

        public Curve {
            breaks = List.copyOf(breaks);
        }
    }

    /** A break: its local start time and its length. */
    public record Break(LocalTime at, Duration length) {

        /** The file spelling, e.g. {@code 12:00/30m}, which the loader reads back. */
        @Override
        public String toString() {
            return at + "/" + Durations.format(length);
        }
    }

    /** Bursts of {@code height} for {@code length}, once in every {@code every}. */
    public record Bursts(Duration every, Duration length, double height) {

        public static final Bursts DEFAULT = new Bursts(Duration.ofMinutes(10), Duration.ofMinutes(1), 3.0);
    }

    /** A ramp of the multiplier from {@code from} to {@code to} over {@code over}. */
    public record Ramp(double from, double to, Duration over) {

        public static final Ramp DEFAULT = new Ramp(0.0, 1.0, Duration.ofMinutes(10));
    }

    /** A constant profile at {@code factor}, every other knob at its default. */
    public static SiteLoad constant(double factor) {
        return new SiteLoad(factor, Shape.CONSTANT, 0, DEFAULT_JITTER_EVERY,
                Curve.DEFAULT, Bursts.DEFAULT, Ramp.DEFAULT);
    }

    /** The smallest factor the profile reaches: the base times the lowest multiplier and jitter. */
    public double minFactor() {
        return clamp(factor * bounds()[0] * (1 - jitter));
    }

    /** The largest factor the profile reaches: the base times the highest multiplier and jitter. */
    public double maxFactor() {
        return clamp(factor * bounds()[1] * (1 + jitter));
    }

    /** The lowest and highest multiplier of the shape, without jitter. */
    private double[] bounds() {
        return switch (profile) {
            case CONSTANT -> new double[] {1, 1};
            case SHIFT_CURVE -> new double[] {Math.min(curve.night(), 1), Math.max(curve.night(), 1)};
            case BURSTS -> new double[] {Math.min(bursts.height(), 1), Math.max(bursts.height(), 1)};
            case RAMP -> new double[] {Math.min(ramp.from(), ramp.to()), Math.max(ramp.from(), ramp.to())};
        };
    }

    /** The range LoadControl clamps a factor to. */
    private static double clamp(double f) {
        return Math.max(0.0, Math.min(1_000.0, f));
    }

    /** This profile with another base factor. */
    public SiteLoad withFactor(double newFactor) {
        return new SiteLoad(newFactor, profile, jitter, jitterEvery, curve, bursts, ramp);
    }
}
