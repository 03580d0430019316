/*
 * Caches terrain profiles per sector in an access-ordered map and evicts the least recently used
 * entries beyond the per-dimension limit. query returns an entry only if it was built under the
 * same terrain settings hash and has not reached its calendar expiry. Otherwise it classifies the
 * sector, within a per-game-tick budget, and caches only results with enough samples. Every method
 * that touches state is synchronized on the instance. The package-private overload takes a
 * Classifier, so the classification step can be replaced.
 */
package com.norrirex.tfcweathersystems.wind;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * LRU cache for terrain classifications.
 *
 * <p>Insufficient classifications are deliberately not cached.</p>
 */
public final class TerrainWindProfileCache {
    private static final long CALENDAR_TICKS_PER_DAY = 24_000L;

    /**
     * The third argument, true, selects access order, so get() moves an entry to the end and
     * iteration starts at the least recently used entry.
     */
    private final LinkedHashMap<SectorKey, Entry> entries = new LinkedHashMap<>(128, 0.75F, true);
    /**
     * Long.MIN_VALUE makes the first query's tick differ, which resets the budget.
     */
    private long budgetGameTick = Long.MIN_VALUE;
    private int classificationsThisTick;
    private long hits;
    private long misses;

    public TerrainWindProfile query(ServerLevel level, BlockPos pos, long calendarTick,
                                    ServerConfigSnapshot snapshot) {
        return query(level.getGameTime(), pos, calendarTick, snapshot,
                (sectorX, sectorZ, terrain) -> TerrainWindClassifier.classify(level, sectorX, sectorZ, terrain));
    }

    synchronized TerrainWindProfile query(long gameTick, BlockPos pos, long calendarTick,
                                          ServerConfigSnapshot snapshot, Classifier classifier) {
        ServerConfigSnapshot.Terrain terrain = snapshot.terrain();
        if (!terrain.enabled()) {
            return TerrainWindProfile.NEUTRAL;
        }
        resetBudget(gameTick);
        // Trimming before the lookup applies a lowered limit even when nothing new is stored.
        trimTo(snapshot.performance().weatherCacheEntriesPerDimension());

        int sectorSize = terrain.sectorSizeBlocks();
        SectorKey key = new SectorKey(Math.floorDiv(pos.getX(), sectorSize),
                Math.floorDiv(pos.getZ(), sectorSize));
        Entry cached = entries.get(key);
        // Entries built under different terrain settings fail this hash check and are replaced.
        int settingsHash = terrain.hashCode();
        if (cached != null && cached.settingsHash() == settingsHash
                && calendarTick < cached.expiresAtCalendarTick()) {
            hits++;
            return cached.profile();
        }
        if (cached != null) {
            entries.remove(key);
        }
        misses++;
        // Once the budget is spent, the neutral profile is returned uncached, so the sector is
        // classified on a later tick.
        if (classificationsThisTick >= snapshot.performance().maxTerrainClassificationsPerTick()) {
            return TerrainWindProfile.NEUTRAL;
        }

        classificationsThisTick++;
        TerrainWindClassifier.Classification classification = classifier.classify(key.x(), key.z(), terrain);
        TerrainWindProfile profile = classification.profile();
        // Insufficient results are not stored, so the sector is retried once more chunks have
        // loaded.
        if (!classification.sufficientSamples()) {
            return profile;
        }

        // For example, a TTL of 3 days from calendar tick 10,000 expires at 82,000. The saturating
        // add stops huge TTLs from wrapping to a negative value.
        long expiry = saturatingAdd(calendarTick, terrain.cacheTtlDays() * CALENDAR_TICKS_PER_DAY);
        entries.put(key, new Entry(profile, expiry, settingsHash));
        trimTo(snapshot.performance().weatherCacheEntriesPerDimension());
        return profile;
    }

    public synchronized Statistics statistics() {
        // classificationsThisTick reflects the tick of the most recent query, not the current
        // tick.
        return new Statistics(entries.size(), hits, misses, classificationsThisTick);
    }

    public synchronized void clear() {
        entries.clear();
        hits = 0L;
        misses = 0L;
        classificationsThisTick = 0;
    }

    private void resetBudget(long gameTick) {
        if (budgetGameTick != gameTick) {
            budgetGameTick = gameTick;
            classificationsThisTick = 0;
        }
    }

    private void trimTo(int maximumEntries) {
        // At least one entry is always kept, even when the configured limit is 0 or less.
        int bounded = Math.max(1, maximumEntries);
        while (entries.size() > bounded) {
            Iterator<Map.Entry<SectorKey, Entry>> iterator = entries.entrySet().iterator();
            // The first entry in an access-ordered map is the least recently used one.
            iterator.next();
            iterator.remove();
        }
    }

    private static long saturatingAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    @FunctionalInterface
    interface Classifier {
        TerrainWindClassifier.Classification classify(int sectorX, int sectorZ,
                                                      ServerConfigSnapshot.Terrain terrain);
    }

    private record SectorKey(int x, int z) {
    }

    private record Entry(TerrainWindProfile profile, long expiresAtCalendarTick, int settingsHash) {
    }

    public record Statistics(int entries, long hits, long misses, int classificationsThisTick) {
    }
}
