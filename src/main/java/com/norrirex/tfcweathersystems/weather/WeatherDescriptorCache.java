/*
 * Least-recently-used cache of descriptor lists keyed by region, epoch and query bucket, filled
 * through getOrCompute and counting hits, misses and evictions under the instance lock.
 * Statistics.plus adds two snapshots field by field.
 */
package com.norrirex.tfcweathersystems.weather;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

/** Small bounded cache for immutable descriptor lists, never for simulated weather state. */
final class WeatherDescriptorCache {
	private final LinkedHashMap<Key, List<WeatherFrontDescriptor>> entries =
			new LinkedHashMap<>(64, 0.75F, true);
	private final int maximumEntries;
	private long hits;
	private long misses;
	private long evictions;

	WeatherDescriptorCache(int maximumEntries) {
		// Capacity never drops below 16 entries.
		this.maximumEntries = Math.max(16, maximumEntries);
	}

	synchronized List<WeatherFrontDescriptor> getOrCompute(
			Key key, Supplier<List<WeatherFrontDescriptor>> computation) {
		List<WeatherFrontDescriptor> value = entries.get(key);
		if (value == null) {
			misses++;
			// The computation runs while the lock is held, and an immutable copy is stored.
			value = List.copyOf(computation.get());
			entries.put(key, value);
			// Access order puts the least recently used entry first.
			while (entries.size() > maximumEntries) {
				// Removes the first, least recently used, entry until size fits the limit.
				entries.remove(entries.entrySet().iterator().next().getKey());
				evictions++;
			}
		} else {
			hits++;
		}
		return value;
	}

	synchronized Statistics statistics() {
		return new Statistics(entries.size(), hits, misses, evictions);
	}

	record Statistics(int size, long hits, long misses, long evictions) {
		Statistics plus(Statistics other) {
			return new Statistics(size + other.size, hits + other.hits,
					misses + other.misses, evictions + other.evictions);
		}
	}

	record Key(int regionX, int regionZ, long epoch, long queryBucket) {
		static Key of(BlockPos position, long calendarTick, ServerConfigSnapshot config) {
			RegionKey region =
					RegionKey.containing(position, config.simulation().regionSizeBlocks());
			// Matches the schedule's one-day epoch length.
			long epochTicks = 24_000L;
			// Ticks in the same query bucket share an entry; with 200-tick buckets, ticks 0 to 199
			// map to bucket 0.
			return new Key(region.x(), region.z(), Math.floorDiv(calendarTick, epochTicks),
					Math.floorDiv(calendarTick, config.simulation().queryBucketCalendarTicks()));
		}
	}
}
