/*
 * Tracks a bounded queue of snow columns and trims, each tick, at most a budgeted number of top
 * layers from columns deeper than their temperature-dependent cap. Columns enter through touch or
 * trackKnownTop, keyed by the packed long from SnowColumnKey and capped at a fixed count by
 * evicting the oldest. tick pops from the front, finds the current snow top again, asks
 * SnowWeatherAccess for the effective temperature and SnowDepthPolicy for the cap, and may remove
 * one layer before putting the column at the back. The deque, set and two maps share that key and
 * must stay in step.
 */
package com.norrirex.tfcweathersystems.snow;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Processes over-cap cleanup with a hard candidate bound and round-robin fairness. */
public final class SnowDecayController {
    /**
     * maximumTrackedColumns returns this value whatever the settings say.
     */
    private static final int HARD_MAXIMUM_TRACKED_COLUMNS = 4_096;

    /**
     * Queue order gives round-robin fairness; candidateSet mirrors its membership so duplicates
     * can be rejected in constant time.
     */
    private final Deque<Long> candidates = new ArrayDeque<>();
    private final Set<Long> candidateSet = new HashSet<>();
    /**
     * Last known snow top for each tracked key, used as the starting point for the next search.
     */
    private final Map<Long, BlockPos> representativeAnchors = new HashMap<>();
    /**
     * Calendar tick of the last successful removal per key, used to space removals by the
     * configured interval.
     */
    private final Map<Long, Long> lastRemovalCalendarTick = new HashMap<>();

    /**
     * The key comes from the anchor's column but the stored position is the located top; nothing
     * is tracked when no top is found.
     */
    public void touch(ServerLevel level, BlockPos anchor, int maximumSearchBlocks) {
        Optional<BlockPos> top = locateTop(level, anchor, maximumSearchBlocks);
        if (top.isPresent()) {
            addCandidate(
                SnowColumnKey.from(anchor),
                top.get(),
                maximumTrackedColumns(SnowRuntimeSettings.current())
            );
        }
    }

    /** @return the number of top layers removed in this tick */
    public int tick(
        ServerLevel level,
        long calendarTick,
        SnowRuntimeSettings.Snapshot settings,
        int removalBudget
    ) {
        // Disabling decay or giving no budget drops all tracking and removal history, not just
        // this tick's work.
        if (!settings.overCapDecayEnabled() || removalBudget <= 0) {
            clear();
            return 0;
        }

        trimToMaximum(maximumTrackedColumns(settings));
        if (candidates.isEmpty()) {
            return 0;
        }

        int removed = 0;
        int examined = 0;
        // Caps the examinations so each queued column is looked at once at most per tick; with a
        // budget of 3 and 5 candidates, min(5, max(8, 12)) gives 5.
        int examinationBudget = Math.min(candidates.size(), Math.max(8, removalBudget * 4));

        while (removed < removalBudget
            && examined < examinationBudget
            && !candidates.isEmpty()) {
            long packed = candidates.removeFirst();
            // Clearing membership lets requeue add the key back at the tail.
            candidateSet.remove(packed);
            examined++;

            // This falls back to the column at the level's minimum build height only when no
            // anchor is stored.
            BlockPos anchor = representativeAnchors.getOrDefault(
                packed,
                SnowColumnKey.atY(packed, level.getMinBuildHeight())
            );
            // Unloaded columns are dropped along with their removal history and must be touched
            // again to return.
            if (!SnowColumn.isLoaded(level, anchor)) {
                discard(packed);
                continue;
            }

            Optional<BlockPos> optionalTop = locateTop(level, anchor, settings.maxVerticalSearchBlocks());
            if (optionalTop.isEmpty()) {
                discard(packed);
                continue;
            }

            BlockPos top = optionalTop.get();
            representativeAnchors.put(packed, top.immutable());
            SnowWeatherAccess.Observation weather = SnowWeatherAccess.query(level, top, calendarTick);
            // Without a temperature the column is kept and retried later, with its history
            // unchanged.
            if (weather.effectiveTemperature().isEmpty()) {
                requeue(packed);
                continue;
            }

            int cap = settings.depthPolicy().maximumLayers(weather.effectiveTemperature().getAsDouble());
            // A sentinel of half of Long.MIN_VALUE lets a never-trimmed column pass the interval
            // check without the subtraction overflowing.
            long previousRemoval = lastRemovalCalendarTick.getOrDefault(packed, Long.MIN_VALUE / 2);
            boolean intervalElapsed =
                calendarTick - previousRemoval >= settings.overCapLayerIntervalCalendarTicks();

            // An unlimited cap skips measuring depth, so such columns are requeued but never
            // trimmed.
            Optional<SnowColumn.DepthView> depth = cap == SnowDepthPolicy.UNLIMITED
                ? Optional.empty()
                : SnowColumn.depthUpTo(level, top, cap);

            // Short-circuit order means a layer is removed only when depth exceeds the cap and the
            // interval has passed; the timestamp is updated only on success.
            if (depth.isPresent()
                && depth.get().logicalDepth() > cap
                && intervalElapsed
                && SnowColumn.removeTopLayer(level, top, settings.maxVerticalSearchBlocks())) {
                removed++;
                lastRemovalCalendarTick.put(packed, calendarTick);
            }

            requeue(packed);
        }

        return removed;
    }

    /** Tracks a column whose snow top is already known. */
    void trackKnownTop(BlockPos top) {
        // The top is already known, so no search is done and it serves as both key source and
        // anchor.
        addCandidate(
            SnowColumnKey.from(top),
            top,
            maximumTrackedColumns(SnowRuntimeSettings.current())
        );
    }

    public int candidateCount() {
        return candidates.size();
    }

    public void clear() {
        candidates.clear();
        candidateSet.clear();
        representativeAnchors.clear();
        lastRemovalCalendarTick.clear();
    }

    /**
     * The anchor is refreshed even for a key that is already queued, and that key keeps its place
     * in line; when full, entries are evicted from the front.
     */
    private void addCandidate(long packed, BlockPos representative, int maximumCandidates) {
        if (maximumCandidates <= 0) {
            return;
        }

        representativeAnchors.put(packed, representative.immutable());
        if (candidateSet.contains(packed)) {
            return;
        }

        while (candidateSet.size() >= maximumCandidates && !candidates.isEmpty()) {
            discard(candidates.removeFirst());
        }

        if (candidateSet.add(packed)) {
            candidates.addLast(packed);
        }
    }

    /**
     * A key without an anchor was discarded, so it is not put back.
     */
    private void requeue(long packed) {
        if (!representativeAnchors.containsKey(packed)) {
            return;
        }
        if (candidateSet.add(packed)) {
            candidates.addLast(packed);
        }
    }

    /**
     * The deque is not touched here; every caller has already removed the key from it.
     */
    private void discard(long packed) {
        candidateSet.remove(packed);
        representativeAnchors.remove(packed);
        lastRemovalCalendarTick.remove(packed);
    }

    private void trimToMaximum(int maximumCandidates) {
        while (candidateSet.size() > maximumCandidates && !candidates.isEmpty()) {
            discard(candidates.removeFirst());
        }
    }

    /**
     * The settings argument is ignored.
     */
    static int maximumTrackedColumns(SnowRuntimeSettings.Snapshot settings) {
        return HARD_MAXIMUM_TRACKED_COLUMNS;
    }

    /**
     * Prefers the connected surface snow top and otherwise accepts an inspected column's top only
     * when the inspection was complete.
     */
    private static Optional<BlockPos> locateTop(
        ServerLevel level,
        BlockPos anchor,
        int maximumSearchBlocks
    ) {
        Optional<BlockPos> surface = SnowColumn.connectedSurfaceSnowTop(
            level,
            anchor,
            maximumSearchBlocks
        );
        if (surface.isPresent()) {
            return surface;
        }

        // Fall back to the top of a completely inspected column.
        return SnowColumn.inspect(level, anchor, maximumSearchBlocks)
            .filter(SnowColumn.View::complete)
            .map(SnowColumn.View::top);
    }
}
