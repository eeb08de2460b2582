/*
 * Keeps a rolling window of cumulative message counts per plant node and turns it into messages
 * per second. update maps each engine tag-count array to node counts through tree.nodeCounts,
 * appends it and trims old entries. rates divides the count change between the oldest and newest
 * snapshot by their time gap, for the requested paths and their ancestors. At least two updates
 * are needed before any rate appears.
 */
package de.zentevex.plantfx.ui;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns the engine's emitted-tag snapshots into PER-PLANT-NODE message rates: a
 * rolling window of cumulative per-path counts lives HERE, so the plain-data
 * {@link PlantTree} stays free of it.
 */
final class NodeRates {

    /** The rate window in millis. */
    static final long WINDOW_MILLIS = 5_000;

    private final PlantTree tree;

    /**
     * counts is indexed by the tree's node index, the same index withAncestors yields and pathAt
     * resolves.
     */
    private record Snapshot(long millis, long[] counts) {
    }

    /** Oldest first; rates span the first and the last snapshot. */
    private final ArrayDeque<Snapshot> history = new ArrayDeque<>();

    NodeRates(PlantTree tree) {
        this.tree = tree;
    }

    PlantTree tree() {
        return tree;
    }

    /** Records one engine snapshot (monotonic millis + cumulative per-tag counts). */
    void update(long millis, long[] tagCounts) {
        history.addLast(new Snapshot(millis, tree.nodeCounts(tagCounts)));
        // The oldest entry is dropped only while the second-oldest is already a full window old,
        // so the window still spans at least 5 s and at least two entries remain. For samples
        // every 1000 ms, at 6000 the entry at 0 goes (6000−1000 ≥ 5000) and the span becomes
        // 1000..6000.
        while (history.size() > 2 && millis - secondOldest() >= WINDOW_MILLIS) {
            history.removeFirst();
        }
    }

    /**
     * Rates for the given paths and their ANCESTORS from the two window ends
     * (needs two snapshots). An empty map below two samples.
     */
    Map<String, Double> rates(Collection<String> paths) {
        if (history.size() < 2) {
            return Map.of();
        }
        Snapshot base = history.peekFirst();
        Snapshot now = history.peekLast();
        double seconds = (now.millis() - base.millis()) / 1000.0;
        if (seconds <= 0) {
            return Map.of();
        }
        Map<String, Double> out = new HashMap<>();
        for (String p : paths) {
            // walk up; the first already-computed ancestor ends the climb
            for (int idx : tree.withAncestors(p)) {
                String path = tree.pathAt(idx);
                if (out.containsKey(path)) {
                    break;
                }
                // A count drop is clamped to 0. Going from 100 to 150 over 5 s gives 10.0 msg/s.
                double r = Math.max(0, now.counts()[idx] - base.counts()[idx]) / seconds;
                out.put(path, Math.round(r * 10.0) / 10.0); // 0.1 msg/s resolution
            }
        }
        return out;
    }

    /**
     * This needs at least two entries, which update guarantees by calling it only above two.
     */
    private long secondOldest() {
        Iterator<Snapshot> it = history.iterator();
        it.next();
        return it.next().millis();
    }
}
