/*
 * Computes simulated tag values from the tag's settings, its path and the simulated instant; no
 * state is kept here between calls, so every result comes from the arguments and the behaviour
 * object. Machine tags go through reading(Tag, MachineBehaviour, Instant), state or counters, and
 * line tags through reading(Tag, LineBehaviour, Instant); each reading overload rejects tags of
 * the other owner. A reading picks its shape either from the form's own behaviour or from the end
 * of its path, mixing a phase-shifted sine from wave with small deterministic noise and scaling
 * both by how active the owner is.
 */
package de.zentevex.plantfx.behaviour;

import de.zentevex.plantfx.plant.Kind;
import de.zentevex.plantfx.plant.Tag;
import de.zentevex.plantfx.plant.TagForm;
import de.zentevex.plantfx.plant.ValueType;

import java.time.Instant;

/**
 * Turns a tag plus the simulated clock into a value, driven by the machine or the line that owns the tag.
 */
public final class Values {

  /**
   * Temperature in °C that a temperature reading returns when the thermal factor is 0.
   */
  static final double AMBIENT = 22.0;
  /** The draw of an idle line as a fraction of its base. */
  static final double STANDBY = 0.15;
  // Sensor noise relative to the periodic part.
  private static final double NOISE = 0.03;

  private Values() {
  }

  /** Value of a READING tag at `t`, driven by the owning machine. */
  public static double reading(Tag tag, MachineBehaviour b, Instant t) {
    // STATE and COUNTERS tags are refused before anything else is looked at; they have their own
    // methods below.
    requireReading(tag);
    // A tag without a machine belongs to a line and must use the LineBehaviour overload.
    if (tag.machine() == null) {
      throw new IllegalArgumentException("line tag " + tag.path() + " needs a LineBehaviour");
    }
    TagForm form = tag.form();
    // A form with its own behaviour overrides every path-based shape below.
    if (form.behaviour() != null) {
      return form.clamp(added(tag, form, b, t));
    }
    // Example: base 100, amplitude 2 and 7200 running seconds give 100 + 2 * 7200 / 3600 = 104.
    if (tag.period().isZero()) {
      // Grows with the running hours of the machine.
      return form.clamp(tag.base() + tag.amplitude() * b.runSeconds(t) / 3600.0);
    }
    String p = tag.path();
    long ms = t.toEpochMilli();
    // Kept at least 1 so the modulo in wave never divides by zero for periods under a millisecond.
    long periodMs = Math.max(1, tag.period().toMillis());
    // The path hash seeds both the phase and the noise, so tags with different paths are out of
    // step.
    int hash = p.hashCode();
    // A unit built into the form wins over the tag's own unit; the result selects the temperature
    // and percent handling.
    String unit = form.builtInUnit() != null ? form.builtInUnit() : tag.unit();
    double v;
    if (p.endsWith("Temperature") && "°C".equals(unit)) {
      // Hotter while it runs, cooling back towards the ambient value while it stands still.
      double h = b.thermal(t);
      double a = b.activity(t, 4.0);
      double flow = a * (wave(hash, ms, periodMs) + NOISE * noise(hash, ms));
      v = AMBIENT + (tag.base() - AMBIENT) * h + h * tag.amplitude() * flow;
    } else if (p.endsWith("DefectRate")) {
      // Scrap share in percent.
      v = 100.0 * b.scrapShare(t) * (1 + 0.1 * wave(hash, ms, periodMs));
    } else if (frozen(p)) {
      // Mechanical positions only move while the machine runs; with the machine stopped they keep the last position.
      long runMs = (long) (b.runSeconds(t) * 1000.0);
      // The wave is driven by running milliseconds instead of the clock, so while runSeconds does
      // not grow the value does not change.
      v = tag.base() + tag.amplitude() * wave(hash, runMs, periodMs);
    } else {
      // The floor is the share of base kept at activity 0; for example base 200 with floor 0.5
      // gives 100 at a = 0 and 200 plus the fluctuation at a = 1.
      double a = b.activity(t, 15.0);
      double floor = floor(p);
      v = tag.base() * (floor + (1 - floor) * a)
          + tag.amplitude() * a * (wave(hash, ms, periodMs) + NOISE * noise(hash, ms));
    }
    // Percent values are cut to 0..100 first, then the form applies its own clamp.
    return form.clamp("%".equals(unit) ? Math.max(0, Math.min(100, v)) : v);
  }

  // Values with their own behaviour: a constant, a count of parts that wraps past max, or a wave above min.
  private static double added(Tag tag, TagForm form, MachineBehaviour b, Instant t) {
    return switch (form.behaviour()) {
      // CONSTANT ignores base, amplitude and the clock.
      case CONSTANT -> form.min();
      case COUNTER -> {
        Counters c = b.counters(t);
        // Counts good and scrapped parts together.
        long parts = c.good() + c.scrap();
        // Example with a finite max: min 0 and max 999 give a modulus of 1000, so 1234 parts read
        // 234; an infinite max never wraps.
        yield Double.isInfinite(form.max())
            ? form.min() + parts
            : form.min() + parts % (long) (form.max() - form.min() + 1);
      }
      case WAVE -> {
        int hash = tag.path().hashCode();
        long ms = t.toEpochMilli();
        long periodMs = Math.max(1, tag.period().toMillis());
        // Rises from min towards the base plus the wave as the machine becomes active.
        double a = b.activity(t, 15.0);
        // At a = 0 this is exactly min; at a = 1 it is base plus the scaled wave and noise.
        yield form.min() + a * (tag.base() - form.min() + tag.amplitude() * (wave(hash, ms, periodMs) + NOISE * noise(hash, ms)));
      }
      case STATE -> throw new IllegalArgumentException(tag.path() + " is a state tag");
    };
  }

  /** Value of a STATE tag: whether the machine runs as a boolean, else the name of its state. */
  public static Object state(Tag tag, MachineBehaviour b, Instant t) {
    // Only STATE tags carry a machine state; other kinds are refused.
    if (tag.kind() != Kind.STATE) {
      throw new IllegalArgumentException(tag.path() + " is not a STATE tag");
    }
    MachineState s = b.state(t);
    // A BOOLEAN tag reports true only for RUNNING; any other value type gets the enum name.
    return tag.valueType() == ValueType.BOOLEAN ? (Object) (s == MachineState.RUNNING) : s.name();
  }

  /** Value of a READING tag at `t`, driven by the line. */
  public static double reading(Tag tag, LineBehaviour b, Instant t) {
    requireReading(tag);
    // Machine tags must use the MachineBehaviour overload.
    if (tag.machine() != null) {
      throw new IllegalArgumentException("machine tag " + tag.path() + " needs a MachineBehaviour");
    }
    long ms = t.toEpochMilli();
    // A zero period marks an accumulating value such as an energy or hour total.
    if (tag.period().isZero()) {
      // Accumulates with the running hours; the total energy also counts the STANDBY draw since the epoch.
      double hours = b.runningHours(t);
      if (tag.path().endsWith("Energy/Total")) {
        double sinceEpoch = b.hoursSinceEpoch(t);
        // Example: base 0, amplitude 10, 100 hours since the epoch and 40 running hours give 10 *
        // (0.15 * 100 + 0.85 * 40) = 490.
        return tag.base() + tag.amplitude() * (STANDBY * sinceEpoch + (1 - STANDBY) * hours);
      }
      return tag.base() + tag.amplitude() * hours;
    }
    double share = b.runningShare(t);
    int hash = tag.path().hashCode();
    long periodMs = Math.max(1, tag.period().toMillis());
    // At a running share of 0 the line still reads STANDBY times base, for example 0.15 * 200 = 30
    // with no fluctuation.
    return tag.base() * (STANDBY + (1 - STANDBY) * share)
        + tag.amplitude() * share * (wave(hash, ms, periodMs) + NOISE * noise(hash, ms));
  }

  /** Value of a COUNTERS tag. */
  public static Counters counters(Tag tag, MachineBehaviour b, Instant t) {
    if (tag.kind() != Kind.COUNTERS) {
      throw new IllegalArgumentException(tag.path() + " is not a COUNTERS tag");
    }
    // The counters come straight from the behaviour; the tag only selects the kind.
    return b.counters(t);
  }

  private static void requireReading(Tag tag) {
    if (tag.kind() != Kind.READING) {
      throw new IllegalArgumentException(tag.path() + " is not a READING tag");
    }
  }

  // Values that only move while the machine runs.
  private static boolean frozen(String p) {
    // Matching is by substring or suffix of the path, so any path containing Position counts.
    return p.contains("Position") || p.contains("/Angle") || p.contains("Tcp/")
        || p.endsWith("Wear") || p.endsWith("Cycle/Time");
  }

  // Which part of a value survives a standstill.
  private static double floor(String p) {
    // Checks run in order and the first match wins, so a path matching both Setpoint and Tension
    // keeps 1.0.
    if (p.contains("Setpoint") || p.contains("Atmosphere")) { // held at full value while stopped
      return 1.0;
    }
    if (p.endsWith("Hydraulic/Pressure")) { // half remains while stopped
      return 0.5;
    }
    if (p.endsWith("Tension")) {
      return 0.3;
    }
    if (p.endsWith("Motor/Current")) {
      return 0.08;
    }
    return 0.0;
  }

  // Periodic part in [-1, 1]; the hash decorrelates instances and values.
  private static double wave(int hash, long ms, long periodMs) {
    // The low 16 bits of the hash give a phase offset in [0, 1) of one period.
    double phase = (hash & 0xFFFF) / 65536.0;
    // The remainder over the period is the position within the current cycle as a fraction in [0,
    // 1).
    return Math.sin(2 * Math.PI * ((double) (ms % periodMs) / periodMs + phase));
  }

  // Deterministic noise in [-1, 1), stable within a 40 ms window.
  private static double noise(int hash, long ms) {
    // Dividing by 40 makes all milliseconds of one 40 ms bucket share a seed.
    long z = MachineBehaviour.mix(hash, ms / 40);
    // The top 53 bits of z fill a double mantissa, so scaling by 2^-53 gives an evenly spaced
    // value in [0, 1) before it is mapped to [-1, 1).
    return (z >>> 11) * (1.0 / (1L << 53)) * 2 - 1;
  }
}
