/*
 * Keeps one square area of chunk coordinates around each player's center and tracks whether an
 * InitialSnowPendingIndex may still hold chunks inside it. update replaces the set of centers,
 * drops players no longer listed and queues each new, moved or resized center for a refresh.
 * refresh then rebuilds queued areas within a budget by asking the index whether anything lies in
 * range. added re-marks areas when a chunk lands inside them, and poll walks the areas
 * round-robin, taking chunks from the index until one is found; an area only takes part in poll
 * after a refresh has built it.
 */
package com.norrirex.tfcweathersystems.snow;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class InitialSnowInterest {
    record Center(UUID player, int x, int z) {
    }

    private final Map<UUID, Center> centers = new LinkedHashMap<>();
    private final Map<UUID, Area> areas = new LinkedHashMap<>();
    /**
     * The queue and the set together keep each player queued at most once; the set answers
     * membership without scanning the deque.
     */
    private final ArrayDeque<UUID> refreshes = new ArrayDeque<>();
    private final HashSet<UUID> refreshing = new HashSet<>();
    private int radius = 16;
    private int cursor;
    private long searches;
    private long refreshCount;

    int playerCount() {
        return this.centers.size();
    }

    /**
     * True only when the stored center is exactly (x, z) and the radius has not changed, so a
     * caller can skip update when nothing moved.
     */
    boolean matches(final UUID id, final int x, final int z, final int configuredRadius) {
        final Center center = centers.get(id);
        return radius == configuredRadius && center != null && center.x() == x && center.z() == z;
    }

    void update(final List<Center> current, final int configuredRadius) {
        if (configuredRadius < 1 || configuredRadius > 32)
            throw new IllegalArgumentException("Invalid initial snow radius");
        // A radius change invalidates every area, not just those whose center moved.
        final boolean resized = radius != configuredRadius;
        radius = configuredRadius;
        final HashSet<UUID> live = new HashSet<>();
        for (final Center center : current) {
            live.add(center.player());
            final Center previous = centers.put(center.player(), center);
            // previous is null for a player seen for the first time, so new players are always
            // queued.
            if (resized || !center.equals(previous)) {
                // The stale area is dropped at once so poll and added ignore it until refresh
                // rebuilds it.
                areas.remove(center.player());
                if (refreshing.add(center.player()))
                    refreshes.addLast(center.player());
            }
        }
        // Any player absent from current is removed from all four collections, including the
        // refresh queue.
        centers.keySet().removeIf(id -> !live.contains(id));
        areas.keySet().removeIf(id -> !live.contains(id));
        refreshing.removeIf(id -> !live.contains(id));
        refreshes.removeIf(id -> !live.contains(id));
    }

    int refresh(final InitialSnowPendingIndex pending, final int budget) {
        int used = 0;
        while (used < budget && !refreshes.isEmpty()) {
            final UUID id = refreshes.removeFirst();
            refreshing.remove(id);
            final Center center = centers.get(id);
            // Ids without a center are skipped without counting against the budget.
            if (center == null)
                continue;
            areas.put(id, new Area(center, pending.hasWithin(center.x(), center.z(), radius)));
            refreshCount++;
            used++;
        }
        return used;
    }

    boolean contains(final long key) {
        for (final Center center : centers.values()) {
            if (contains(center, key))
                return true;
        }
        return false;
    }

    private boolean contains(final Center center, final long key) {
        // The key holds x in its low 32 bits and z in its high 32 bits; the test is a square, so
        // with radius 16 around (0, 0) the chunk (16, -16) is inside and (17, 0) is not.
        return Math.abs((long) (int) key - center.x()) <= radius
                && Math.abs((long) (int) (key >>> 32) - center.z()) <= radius;
    }

    void added(final long key) {
        for (final Area area : areas.values()) {
            if (contains(area.center, key))
                area.possible = true;
        }
    }

    Long poll(final InitialSnowPendingIndex pending, final boolean closest) {
        if (areas.isEmpty())
            return null;
        // start shifts by one each call so polls spread across areas; with 3 areas and cursor 4,
        // start is 1, pass 0 visits positions 1 and 2 and pass 1 visits position 0.
        final int start = Math.floorMod(cursor++, areas.size());
        int position = 0;
        for (int pass = 0; pass < 2; pass++) {
            position = 0;
            for (final Area area : areas.values()) {
                final boolean selected = pass == 0 ? position >= start : position < start;
                position++;
                if (!selected || !area.possible)
                    continue;
                searches++;
                final Long key = pending.pollWithin(area.center.x(), area.center.z(), radius, closest);
                if (key != null)
                    return key;
                // An area whose search came back empty stays skipped until added or a refresh
                // marks it possible again.
                area.possible = false;
            }
        }
        return null;
    }

    boolean mayHaveWork() {
        for (final Area area : areas.values()) {
            if (area.possible)
                return true;
        }
        return false;
    }

    long searches() {
        return searches;
    }

    long refreshCount() {
        return refreshCount;
    }

    int pendingRefreshes() {
        return refreshes.size();
    }

    /**
     * Per-player search area; possible is a hint that may be stale true but is false only after a
     * check found nothing.
     */
    private static final class Area {
        final Center center;
        boolean possible;

        Area(final Center center, final boolean possible) {
            this.center = center;
            this.possible = possible;
        }
    }
}
