/*
 * Computes the precipitation TFC would produce at a position, by one of two paths chosen in
 * resolve. When the base climate supports rain, TFC's global rain, local rainfall and thunder go
 * through fromClimate, which asks WeatherHelpers for intensity and whether it precipitates, then
 * picks rain above 0 degrees and snow otherwise. Without that support, it reads the vanilla level
 * rain flag, rain level and biome precipitation. The record constructor normalizes every result,
 * so callers always get rain, snow or dry with an intensity in 0..1.
 */
package com.norrirex.tfcweathersystems.precipitation;

import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;

import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Resolves the precipitation TFC would use from the base climate, or from vanilla level rain when
 * the base climate does not support rain.
 */
public record TfcPrecipitationState(
        PrecipitationMode precipitation,
        float intensity,
        float globalRain,
        float localRainfall,
        boolean weatherEnabled,
        boolean thundering
) {
    public TfcPrecipitationState {
        // A state never defers to vanilla, so PASS_THROUGH is rejected along with null.
        if (precipitation == null || precipitation == PrecipitationMode.PASS_THROUGH) {
            throw new IllegalArgumentException("TFC precipitation must resolve to rain, snow, or dry");
        }
        intensity = finiteUnit(intensity);
        // Non-finite global rain becomes -1, the same value fromClimate uses when weather is
        // disabled; non-finite local rainfall becomes 0.
        globalRain = Float.isFinite(globalRain) ? globalRain : -1f;
        localRainfall = Float.isFinite(localRainfall) ? localRainfall : 0f;
    }

    public static TfcPrecipitationState resolve(
            Level level,
            BlockPos pos,
            long calendarTick,
            int daysInMonth,
            BaseClimateAccess base,
            float baseTemperature
    ) {
        if (base.baseSupportsRain()) {
            boolean weatherEnabled = WorldTracker.get(level).isWeatherEnabled();
            float globalRain = base.baseGlobalRain(calendarTick);
            float localRainfall = base.baseRainfall(level, pos, calendarTick, daysInMonth);
            // Thunder is only asked for when weather is enabled, and fromClimate gates it on that
            // flag again.
            return fromClimate(
                    weatherEnabled,
                    globalRain,
                    localRainfall,
                    baseTemperature,
                    weatherEnabled && base.baseGlobalThunder(calendarTick));
        }

        boolean raining = level.isRaining();
        // Biome precipitation is consulted only while the level is raining, so a dry level maps to
        // DRY whatever the biome.
        Biome.Precipitation biomePrecipitation = raining
                ? level.getBiome(pos).value().getPrecipitationAt(pos)
                : Biome.Precipitation.NONE;
        PrecipitationMode precipitation = switch (biomePrecipitation) {
            case RAIN -> PrecipitationMode.RAIN;
            case SNOW -> PrecipitationMode.SNOW;
            case NONE -> PrecipitationMode.DRY;
        };
        // On this path the raw rain level is stored as global rain, intensity is its clamp to
        // 0..1, local rainfall is 0, and weatherEnabled mirrors the raining flag.
        return new TfcPrecipitationState(
                precipitation,
                raining ? finiteUnit(level.getRainLevel(1f)) : 0f,
                raining ? level.getRainLevel(1f) : 0f,
                0f,
                raining,
                level.isThundering());
    }

    public boolean isPrecipitating() {
        // Both a precipitating mode and a positive intensity are required, so SNOW at intensity 0
        // reports false.
        return precipitation.isPrecipitating() && intensity > 0f;
    }

    static TfcPrecipitationState fromClimate(
            boolean weatherEnabled,
            float globalRain,
            float localRainfall,
            float baseTemperature,
            boolean thundering
    ) {
        // Preserve TFC's disabled-weather guard even if the caller supplied a raining global value.
        float effectiveRain = weatherEnabled && Float.isFinite(globalRain) ? globalRain : -1f;
        float intensity = finiteUnit(WeatherHelpers.calculateRealRainIntensity(effectiveRain, localRainfall));
        boolean precipitating = weatherEnabled && WeatherHelpers.isPrecipitating(effectiveRain, localRainfall);
        // Example: with weather enabled and WeatherHelpers reporting precipitation, a base
        // temperature of 0.5 gives RAIN, while exactly 0 or below gives SNOW.
        PrecipitationMode precipitation = !precipitating
                ? PrecipitationMode.DRY
                : baseTemperature > 0f ? PrecipitationMode.RAIN : PrecipitationMode.SNOW;
        boolean stormActive = weatherEnabled && thundering;
        return new TfcPrecipitationState(
                precipitation, intensity, effectiveRain, localRainfall, weatherEnabled, stormActive);
    }

    private static float finiteUnit(float value) {
        // NaN and infinities become 0 rather than being clamped; for example, 1.7 becomes 1 and
        // -0.2 becomes 0.
        return Float.isFinite(value) ? Math.clamp(value, 0f, 1f) : 0f;
    }
}
