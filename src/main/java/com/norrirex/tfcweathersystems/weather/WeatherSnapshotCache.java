/*
 * Memoizes regional weather snapshots in a bounded least-recently-used map, keyed by position,
 * tick, config profile and the exact climate inputs. Every public method locks the instance.
 * getOrCompute runs the supplied computation while holding that lock, so concurrent misses wait
 * instead of computing twice. The hit, miss and eviction counters accumulate for the cache's
 * lifetime and clear does not reset them.
 */
package com.norrirex.tfcweathersystems.weather;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

public final class WeatherSnapshotCache {
    /**
     * The constructor's third argument, true, orders iteration by access, so each get moves its
     * entry to the end.
     */
    private final LinkedHashMap<Key, WeatherSnapshot> entries = new LinkedHashMap<>(256, 0.75F, true);
    private int maximumEntries;
    private long hits;
    private long misses;
    private long evictions;

    public WeatherSnapshotCache(int maximumEntries) {
        setMaximumEntries(maximumEntries);
    }

    public synchronized WeatherSnapshot getOrCompute(Key key, Supplier<WeatherSnapshot> computation) {
        WeatherSnapshot value = entries.get(key);
        if (value == null) {
            misses++;
            value = computation.get();
            entries.put(key, value);
            // Trimming happens after insertion; the new entry sits at the tail, so it is never the
            // one evicted.
            trim();
        } else {
            hits++;
        }
        return value;
    }

    public synchronized void clear() {
        entries.clear();
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized Statistics statistics() {
        return new Statistics(entries.size(), hits, misses, evictions);
    }

    public synchronized void setMaximumEntries(int maximumEntries) {
        // Limits below 1 become 1, and lowering the limit evicts surplus entries immediately.
        this.maximumEntries = Math.max(1, maximumEntries);
        trim();
    }

    // Access-ordered map: the first entry is the least recently used one.
    private void trim() {
        // Example with a limit of 2: insert A and B, read A, then insert C, and B is evicted as
        // least recently used.
        while (entries.size() > maximumEntries) {
            entries.remove(entries.entrySet().iterator().next().getKey());
            evictions++;
        }
    }

    /**
     * Float inputs are stored as floatToIntBits values, so equality is bitwise: every NaN maps to
     * one key, but 0.0 and -0.0 are different keys.
     */
    public record Key(
            long blockPos,
            long calendarTick,
            long profileId,
            int averageRainfallBits,
            int instantRainfallBits,
            int baseTemperatureBits,
            int baseWindXBits,
            int baseWindZBits,
            int baseFogBits,
            int terrainMultiplierBits,
            int seasonIndex
    ) {
        public static Key of(
                BlockPos pos,
                long calendarTick,
                WeatherClimateSample climate,
                ServerConfigSnapshot config
        ) {
            return new Key(
                    pos.asLong(),
                    calendarTick,
                    config.profileId(),
                    Float.floatToIntBits(climate.averageRainfall()),
                    Float.floatToIntBits(climate.instantRainfall()),
                    Float.floatToIntBits(climate.baseTemperature()),
                    Float.floatToIntBits(climate.baseWindX()),
                    Float.floatToIntBits(climate.baseWindZ()),
                    Float.floatToIntBits(climate.baseFog()),
                    Float.floatToIntBits(climate.terrainWindProbabilityMultiplier()),
                    climate.seasonIndex());
        }
    }

    public record Statistics(int size, long hits, long misses, long evictions) {
    }
}
