/*
 * Chooses up to a budget of distinct chunk keys per window, keeping those with the lowest
 * pseudo-random rank. begin resets the state, offer is called for each candidate, and finish
 * returns the chosen keys in ascending rank with ties going to the smaller unsigned key.
 */
package com.norrirex.tfcweathersystems.snow;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public final class SnowDiscoverySampler {
    private static final Comparator<Entry> ORDER = (a, b) -> {
        final int rank = Long.compareUnsigned(a.rank(), b.rank());
        return rank != 0 ? rank : Long.compareUnsigned(a.chunk(), b.chunk());
    };

    // Max-heap on ORDER so the worst selected entry is at the head
    private final PriorityQueue<Entry> selected =
            new PriorityQueue<>(ORDER.reversed());
    /**
     * Mirrors the heap's chunks so duplicate offers are rejected without scanning the heap.
     */
    private final LongOpenHashSet keys = new LongOpenHashSet();
    private long window;
    private int limit;

    public void begin(final long window, final int budget) {
        if (budget < 0 || budget > 256)
            throw new IllegalArgumentException("Invalid discovery budget");
        this.selected.clear();
        this.keys.clear();
        this.window = window;
        this.limit = budget;
    }

    public void offer(final long chunk) {
        if (limit == 0 || keys.contains(chunk))
            return;
        // Mixing the chunk with the rotated window gives each window its own ordering of the same
        // chunks.
        final long rank = SnowOpportunityContext.mix64(chunk ^ Long.rotateLeft(window, 23));
        if (selected.size() >= limit) {
            final Entry worst = selected.peek();
            final int comparison = Long.compareUnsigned(rank, worst.rank());
            // When full, a candidate replaces the worst entry only if it ranks strictly better or
            // ties on rank with a smaller key.
            if (comparison > 0 || comparison == 0
                    && Long.compareUnsigned(chunk, worst.chunk()) >= 0)
                return;
            keys.remove(selected.remove().chunk());
        }
        selected.add(new Entry(chunk, rank));
        keys.add(chunk);
    }

    public List<Long> finish() {
        final List<Entry> sorted = new ArrayList<>(selected);
        sorted.sort(ORDER);
        return sorted.stream().map(Entry::chunk).toList();
    }

    private record Entry(long chunk, long rank) {
    }
}
