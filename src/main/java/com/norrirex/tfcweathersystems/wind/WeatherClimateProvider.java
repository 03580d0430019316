/*
 * Registers sample as the weather API's climate provider. Each call combines TFC base rainfall,
 * temperature, wind and fog with the current season and the terrain wind multiplier from a
 * per-level TerrainWindProfileCache. Caches are created lazily in a synchronized weak map keyed by
 * level and can be dropped with clear. Any RuntimeException during sampling yields the neutral
 * sample, and failure warnings are limited to one per interval across threads.
 */
package com.norrirex.tfcweathersystems.wind;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.weather.WeatherClimateSample;
import com.norrirex.tfcweathersystems.weather.WeatherService;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.calendar.ICalendar;
import net.dries007.tfc.util.climate.Climate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec2;

/**
 * Supplies TFC base climate together with the terrain wind probability multiplier.
 */
public final class WeatherClimateProvider {
    /**
     * Weak keys let a level's cache be collected once nothing else refers to that level.
     */
    private static final Map<ServerLevel, TerrainWindProfileCache> TERRAIN_CACHES =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final AtomicLong NEXT_FAILURE_LOG_NANOS = new AtomicLong();
    /**
     * One minute in nanoseconds.
     */
    private static final long FAILURE_LOG_INTERVAL_NANOS = 60_000_000_000L;

    private WeatherClimateProvider() {
    }

    public static void install() {
        WeatherApi.installClimateProvider(WeatherClimateProvider::sample);
    }

    public static void clear(ServerLevel level) {
        // Removing the entry makes the next sample build a fresh cache; clearing also empties an
        // instance that other code may still hold.
        TerrainWindProfileCache cache = TERRAIN_CACHES.remove(level);
        if (cache != null) {
            cache.clear();
        }
    }

    public static TerrainWindProfileCache.Statistics statistics(ServerLevel level) {
        TerrainWindProfileCache cache = TERRAIN_CACHES.get(level);
        // A level with no cache reports zeros instead of creating one.
        return cache == null ? new TerrainWindProfileCache.Statistics(0, 0L, 0L, 0) : cache.statistics();
    }

    public static WeatherClimateSample sample(ServerLevel level, BlockPos pos, long calendarTime) {
        try {
            BaseClimateAccess climate = new BaseClimateAccess(Climate.get(level));
            ICalendar calendar = Calendars.get(level);
            int daysPerMonth = calendar.getCalendarDaysInMonth();
            Vec2 wind = climate.baseWind(level, pos, calendarTime, daysPerMonth);
            ServerConfigSnapshot config = WeatherService.get(level).profileAt(calendarTime);
            // computeIfAbsent on a synchronized map runs under the map's lock, so concurrent
            // callers for one level share a single cache.
            TerrainWindProfile terrain = TERRAIN_CACHES
                    .computeIfAbsent(level, ignored -> new TerrainWindProfileCache())
                    .query(level, pos, calendarTime, config);
            return new WeatherClimateSample(
                    climate.baseAverageRainfall(level, pos),
                    climate.baseRainfall(level, pos, calendarTime, daysPerMonth),
                    climate.baseTemperature(level, pos, calendarTime, daysPerMonth),
                    wind.x,
                    wind.y,
                    climate.baseFog(level, pos),
                    terrain.probabilityMultiplier(),
                    ICalendar.getMonthOfYear(calendarTime, daysPerMonth).getSeason().ordinal());
        } catch (RuntimeException exception) {
            long now = System.nanoTime();
            long nextLog = NEXT_FAILURE_LOG_NANOS.get();
            // compareAndSet lets only one thread claim each interval; the others skip logging.
            if (now >= nextLog
                    && NEXT_FAILURE_LOG_NANOS.compareAndSet(nextLog, now + FAILURE_LOG_INTERVAL_NANOS)) {
                // Rate-limited so repeated failures do not flood the log.
                TFCWeatherSystems.LOGGER.warn(
                        "Unable to sample TFC base climate at {}; using neutral weather weights for this query",
                        pos, exception);
            }
            // The neutral sample is returned whether or not the failure was logged.
            return WeatherClimateSample.NEUTRAL;
        }
    }
}
