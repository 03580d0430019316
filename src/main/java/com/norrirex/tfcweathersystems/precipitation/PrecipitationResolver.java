/*
 * Turns the weather snapshot for a block position into a PrecipitationOverride and applies it to
 * three redirect hooks: the rain gate, the biome precipitation type and the rain visual intensity.
 * Each hook calls resolve, which queries WeatherApi and maps the result through fromSnapshot. A
 * pass-through override returns the hook's original value, dry forces the no-precipitation value,
 * and precipitating substitutes the override's own value.
 */
package com.norrirex.tfcweathersystems.precipitation;

import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;

import net.dries007.tfc.util.calendar.Calendars;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;

/** Interprets weather snapshots as precipitation override decisions. */
public final class PrecipitationResolver {
    private PrecipitationResolver() {}

    // query without an explicit calendar tick
    public static PrecipitationOverride resolve(LevelReader level, BlockPos pos) {
        // While BaseClimateAccess reports that a resolution is in progress, no weather query is
        // made and every hook keeps its original value.
        if (BaseClimateAccess.isResolving()) return PrecipitationOverride.PASS_THROUGH;
        return fromSnapshot(WeatherApi.query(level, pos));
    }

    // query at an explicit calendar tick
    public static PrecipitationOverride resolve(LevelReader level, BlockPos pos, long calendarTick) {
        if (BaseClimateAccess.isResolving()) return PrecipitationOverride.PASS_THROUGH;
        return fromSnapshot(WeatherApi.query(level, pos, calendarTick));
    }

    // rain gate redirect
    public static boolean resolveRainGate(Level level, BlockPos pos, boolean original) {
        // Only the rain gate reads the level's TFC calendar tick itself and queries at that tick;
        // the other two hooks use the overload without a tick.
        long calendarTick = Calendars.get(level).getCalendarTicks();
        PrecipitationOverride override = resolve(level, pos, calendarTick);
        return switch (override.mode()) {
            case PASS_THROUGH -> original;
            case DRY -> false;
            // Snow counts as not raining here, so a snowing override closes the rain gate just as
            // dry does.
            case PRECIPITATING -> override.isRain();
        };
    }

    // biome precipitation redirect
    public static Biome.Precipitation resolvePrecipitation(Level level, BlockPos pos,
            Biome.Precipitation original) {
        PrecipitationOverride override = resolve(level, pos);
        return switch (override.mode()) {
            case PASS_THROUGH -> original;
            case DRY -> Biome.Precipitation.NONE;
            // Here this is always RAIN or SNOW, because the record constructor forces NONE for
            // every other mode.
            case PRECIPITATING -> override.precipitation();
        };
    }

    // rain visual intensity redirect
    public static float resolveVisualIntensity(Level level, BlockPos pos, float original) {
        PrecipitationOverride override = resolve(level, pos);
        return switch (override.mode()) {
            case PASS_THROUGH -> original;
            case DRY -> 0f;
            // The record constructor has already clamped this to 0..1.
            case PRECIPITATING -> override.intensity();
        };
    }

    private static PrecipitationOverride fromSnapshot(WeatherSnapshot snapshot) {
        return switch (snapshot.precipitation()) {
            case PASS_THROUGH -> PrecipitationOverride.PASS_THROUGH;
            case DRY -> new PrecipitationOverride(
                    PrecipitationOverride.Mode.DRY, Biome.Precipitation.NONE, 0f,
                    snapshot.eventId(), snapshot.blizzard());
            // Rain always drops the snapshot's blizzard flag, while dry and snow copy it.
            case RAIN -> new PrecipitationOverride(
                    PrecipitationOverride.Mode.PRECIPITATING, Biome.Precipitation.RAIN,
                    snapshot.intensity(), snapshot.eventId(), false);
            case SNOW -> new PrecipitationOverride(
                    PrecipitationOverride.Mode.PRECIPITATING, Biome.Precipitation.SNOW,
                    snapshot.intensity(), snapshot.eventId(), snapshot.blizzard());
        };
    }
}
