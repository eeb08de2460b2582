/*
 * Estimates message load from a built plant without running it. The per-tag nominal and
 * fault-adjusted rates are summed separately for UNS tags and Sparkplug tags. The sums are then
 * scaled by the fleet multiplier and the speed, and rounded to one decimal in a `Rates` record.
 */
package de.zentevex.plantfx.ui;

import de.zentevex.plantfx.plant.Plant;
import de.zentevex.plantfx.plant.Tag;

/**
 * The pre-start estimate of the message load - computed from the plant <i>before</i> anything runs. The numbers are the
 * {@link de.zentevex.plantfx.plant.Tag#messageRate() nominal tag rates} times the fleet multiplier and the speed.
 */
public final class Estimate {

  private Estimate() {
  }

  /**
   * Fleet-wide message rates at a speed, without fault factor.
   *
   * @param plant the built plant
   * @param multiplier the fleet multiplier
   * @param speed the run speed
   * @return the aggregate rates
   */
  public static Rates of(Plant plant, long multiplier, double speed) {
    // Delegates with fault factor 1.0.
    return of(plant, multiplier, speed, 1.0);
  }

  /**
   * Fleet-wide message rates at a speed and fault factor, before anything runs.
   * {@link de.zentevex.plantfx.plant.Tag#messageRate(double) messageRate(factor)} gives the rate under the fault factor.
   *
   * @param plant the built plant
   * @param multiplier the fleet multiplier
   * @param speed the run speed
   * @param factor the fault factor, 1 without faults
   * @return the aggregate rates at {@code speed}
   */
  public static Rates of(Plant plant, long multiplier, double speed, double factor) {
    // The sums cover one plant instance. A tag flagged both `uns` and `sparkplug` adds to both
    // sums, and a tag flagged neither adds only to the total count.
    double perSecond = 0, values = 0, perSecondAt = 0, valuesAt = 0;
    long unsTags = 0;
    for (Tag t : plant.tags()) {
      if (t.uns()) {
        perSecond += t.messageRate();
        perSecondAt += t.messageRate(factor);
        unsTags++;
      }
      if (t.sparkplug()) {
        values += t.messageRate();
        valuesAt += t.messageRate(factor);
      }
    }
    // Counts are scaled by the multiplier alone, rates by multiplier and speed. Example: UNS rates
    // 0.5 and 2, multiplier 3, speed 1.5 give 2.5 * 3 * 1.5 = 11.25, which `round` turns into
    // 11.3.
    return new Rates(plant.tags().size() * multiplier, unsTags * multiplier, round(perSecond * multiplier * speed),
        round(values * multiplier * speed), round(perSecondAt * multiplier * speed), round(valuesAt * multiplier * speed));
  }

  /**
   * The estimate.
   *
   * @param tags the tag count across the fleet
   * @param unsTags the UNS tag count across the fleet
   * @param perSecond the nominal UNS messages per second (scaled by speed)
   * @param sparkplugPerSecond the nominal Sparkplug values per second (scaled by speed)
   * @param perSecondAtLoad the fault-adjusted UNS message rate at the run speed
   * @param sparkplugPerSecondAtLoad the fault-adjusted Sparkplug values per second at the run speed
   */
  public record Rates(long tags, long unsTags, double perSecond, double sparkplugPerSecond, double perSecondAtLoad, double sparkplugPerSecondAtLoad) {
  }

  private static double round(double v) {
    // Rounds to one decimal half up: 11.25 * 10 = 112.5 rounds to 113, giving 11.3.
    return Math.round(v * 10.0) / 10.0;
  }
}
