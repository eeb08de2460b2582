/*
 * Keeps two independent live views fed by callers. One holds write statistics for the watched set
 * of tag paths; the other holds per-tag send counts for the list given to countTags. record and
 * sample count writes by wall-clock second in a ring of WINDOW buckets per path, and watch drops
 * the entries of paths no longer watched. The watched set, and the position map together with
 * the count array, are each replaced whole through volatile fields.
 */
package de.zentevex.plantfx.run;

import de.zentevex.plantfx.plant.Tag;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.LongSupplier;

/**
 * Live view of the watched tags: number of writes, rate over the last seconds and the last
 * value, plus send counts of all counted tags.
 */
public final class TagTap {

    static final int MAX_LAST = 200;

    /** Window of the rate tracker, in seconds. */
    static final int WINDOW = 5;

    /** Sample of one watched tag. */
    public record TagSample(long count, double rate, String last, Instant at) {
    }

    private static final class Entry {
        /**
         * A ring indexed by second mod WINDOW; bucketSecond tells which second a slot holds, so a
         * reused slot starts again from zero.
         */
        private final long[] bucketSecond = new long[WINDOW];
        private final long[] bucketCount = new long[WINDOW];
        private long count;
        private String last;
        private Instant at;

        /**
         * Synchronized because writers and samplers may run on different threads.
         */
        synchronized void record(long second, String value, Instant sim) {
            int i = Math.floorMod(second, WINDOW);
            if (bucketSecond[i] != second) {
                bucketSecond[i] = second;
                bucketCount[i] = 0;
            }
            bucketCount[i]++;
            count++;
            last = value;
            at = sim;
        }

        /** Average writes per second over the last WINDOW seconds. */
        synchronized TagSample sample(long second) {
            long n = 0;
            for (int i = 0; i < WINDOW; i++) {
                // Only the last WINDOW seconds count; at second 100 these are 96..100. The sum is
                // always divided by WINDOW.
                if (bucketSecond[i] > second - WINDOW && bucketSecond[i] <= second) {
                    n += bucketCount[i];
                }
            }
            return new TagSample(count, n / (double) WINDOW, last, at);
        }
    }

    private volatile Set<String> watched = Set.of();
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Position of each counted tag, by identity, and the sends per counted tag; one field, so a
     * count never meets the positions of one list and the array of another.
     */
    private record Counted(Map<Tag, Integer> positions, AtomicLongArray counts) {
    }

    private volatile Counted counted = new Counted(Map.of(), new AtomicLongArray(0));
    private final LongSupplier wallMillis;

    public TagTap() {
        this(System::currentTimeMillis);
    }

    /** Explicit time base in milliseconds. */
    TagTap(LongSupplier wallMillis) {
        this.wallMillis = wallMillis;
    }

    /** Sets the watched tag paths; entries of other paths are dropped. */
    public void watch(Set<String> tagPaths) {
        this.watched = Set.copyOf(tagPaths);
        // Entries of paths no longer watched are dropped, losing their counts.
        entries.keySet().retainAll(watched);
    }

    /** Whether any tag is watched. */
    public boolean active() {
        return !watched.isEmpty();
    }

    public boolean watched(String tagPath) {
        return watched.contains(tagPath);
    }

    /** Records a write of a watched tag; the value is cut to MAX_LAST characters. */
    public void record(String tagPath, String lastValue, Instant sim) {
        if (!watched.contains(tagPath)) {
            return;
        }
        String v = lastValue.length() > MAX_LAST ? lastValue.substring(0, MAX_LAST) : lastValue;
        // The entry is created on the first write; the rate uses wall-clock seconds, while at
        // keeps the simulated time.
        entries.computeIfAbsent(tagPath, k -> new Entry()).record(wallMillis.getAsLong() / 1_000, v, sim);
    }

    /** Sets the tags to count and resets their counts. */
    public void countTags(List<Tag> tags) {
        // Keyed by identity, so an equal but distinct Tag object is not counted.
        var of = new IdentityHashMap<Tag, Integer>();
        for (int i = 0; i < tags.size(); i++) {
            of.put(tags.get(i), i);
        }
        counted = new Counted(Collections.unmodifiableMap(of), new AtomicLongArray(tags.size()));
    }

    /** Counts one send of a tag, if it is counted. */
    public void count(Tag tag) {
        var c = counted;
        var i = c.positions().get(tag);
        if (i != null) {
            c.counts().incrementAndGet(i);
        }
    }

    /** Send counts in the order given to countTags(List). */
    public long[] tagCounts() {
        // Read once, so the length and the values come from the same array even if countTags
        // replaces it meanwhile.
        var c = counted.counts();
        var out = new long[c.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = c.get(i);
        }
        return out;
    }

    /** Samples of the given paths that have recorded writes. */
    public Map<String, TagSample> samples(Collection<String> paths) {
        // One second for all paths, so their rates share the same window.
        long second = wallMillis.getAsLong() / 1_000;
        var out = new HashMap<String, TagSample>();
        for (var p : paths) {
            var e = entries.get(p);
            if (e != null) {
                out.put(p, e.sample(second));
            }
        }
        return out;
    }
}
