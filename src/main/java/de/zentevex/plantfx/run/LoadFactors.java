/*
 * Holds the current load factor of each site for lock-free reads and writes from any thread. Sites
 * are fixed at construction and addressed by position or by name. An unknown name reads as 1.
 * `set` stores only clamped values and bumps a version counter when the stored bits change, which
 * lets readers tell whether anything moved.
 */
package de.zentevex.plantfx.run;

import de.zentevex.plantfx.env.Environment;
import de.zentevex.plantfx.env.SiteLoad;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLongArray;

/// Per-site load factors that a running simulation reads every step.
///
/// Readable and writable without a lock: each value is the raw long bits
/// of a double held in an AtomicLongArray.
///
/// Values are clamped to [0, 1000]; a NaN write stores 1.0 instead.
///
/// The version counts effective writes, so a reader can tell whether
/// any factor changed since it last looked.
public final class LoadFactors {

    private final List<String> sites;
    /**
     * Maps a name to its position; with duplicate names the last position wins.
     */
    private final java.util.Map<String, Integer> index = new java.util.HashMap<>();
    private final java.util.concurrent.atomic.AtomicLongArray bits;
    private final java.util.concurrent.atomic.AtomicInteger version =
            new java.util.concurrent.atomic.AtomicInteger();

    public LoadFactors(List<String> sites, double[] initial) {
        this.sites = List.copyOf(sites);
        this.bits = new java.util.concurrent.atomic.AtomicLongArray(sites.size());
        for (int i = 0; i < sites.size(); i++) {
            index.put(sites.get(i), i);
            // `initial` needs at least one entry per site, and each value is clamped like any
            // write.
            bits.set(i, java.lang.Double.doubleToRawLongBits(clamp(initial[i])));
        }
    }

    /// The base factors from the environment.
    public static LoadFactors of(Environment env) {
        List<SiteLoad> loads = env.siteLoads();
        double[] f = new double[loads.size()];
        for (int i = 0; i < f.length; i++) {
            f[i] = loads.get(i).factor();
        }
        // Assumes `env.siteLoads()` and `env.sites()` list the sites in the same order.
        return new LoadFactors(env.sites().stream().map(Environment.Site::name).toList(), f);
    }

    /// Every factor 1.
    public static LoadFactors ones(List<String> sites) {
        double[] f = new double[sites.size()];
        java.util.Arrays.fill(f, 1.0);
        return new LoadFactors(sites, f);
    }

    public List<String> sites() {
        return sites;
    }

    /// The index of a site, or `-1` for an unknown name (which
    /// [#get(String)] reads as factor 1).
    public int index(String site) {
        Integer i = index.get(site);
        return i == null ? -1 : i;
    }

    public double get(int site) {
        return java.lang.Double.longBitsToDouble(bits.get(site));
    }

    public double get(String site) {
        int i = index(site);
        // An unknown site reads as factor 1, the neutral multiplier.
        return i < 0 ? 1.0 : get(i);
    }

    /// Sets a factor and returns whether the stored value changed.
    public boolean set(int site, double factor) {
        long b = java.lang.Double.doubleToRawLongBits(clamp(factor));
        // Compares raw bits after the swap, so writing the value already stored returns false and
        // leaves the version untouched.
        if (bits.getAndSet(site, b) == b) {
            return false;
        }
        version.incrementAndGet();
        return true;
    }

    /// Bumped by every write that changed a value.
    public int version() {
        return version.get();
    }

    private static double clamp(double f) {
        // NaN becomes 1; positive infinity clamps to 1000 and negative infinity to 0.
        return Double.isNaN(f) ? 1.0 : Math.max(0, Math.min(1_000, f));
    }
}
