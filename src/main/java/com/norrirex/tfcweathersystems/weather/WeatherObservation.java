/*
 * Resolves the full weather at one block by merging a regional WeatherSnapshot with the underlying
 * TFC climate at the same tick. When the snapshot's mode is PASS_THROUGH, precipitation and
 * intensity come from TFC, and so does the temperature offset while TFC is precipitating;
 * otherwise the snapshot's values win. Wind magnitudes and direction are read from the climate,
 * and fog takes the lower visibility of the snapshot and natural snowfall.
 */
package com.norrirex.tfcweathersystems.weather;

import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.precipitation.TfcPrecipitationState;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec2;

public record WeatherObservation(
        WeatherSnapshot regional,
        TfcPrecipitationState tfc,
        PrecipitationMode precipitation,
        float intensity,
        float baseTemperature,
        float temperatureOffset,
        float effectiveTemperature,
        float baseWindMagnitude,
        float effectiveWindMagnitude,
        float effectiveWindDirectionX,
        float effectiveWindDirectionZ,
        float fogVisibility
) {
    public static WeatherObservation resolve(ServerLevel level, BlockPos pos, long calendarTick, WeatherSnapshot regional) {
        // Month length is read once and passed to every climate call below, so all of them
        // evaluate the same calendar.
        int daysInMonth = Calendars.get(level).getCalendarDaysInMonth();
        BaseClimateAccess base = new BaseClimateAccess(Climate.get(level));
        float baseTemperature = base.baseTemperature(level, pos, calendarTick, daysInMonth);
        TfcPrecipitationState tfc = TfcPrecipitationState.resolve(level, pos, calendarTick, daysInMonth, base, baseTemperature);

        boolean passThrough = regional.precipitation() == PrecipitationMode.PASS_THROUGH;
        PrecipitationMode precipitation = passThrough ? tfc.precipitation() : regional.precipitation();
        float intensity = passThrough ? tfc.intensity() : regional.intensity();
        // Under pass-through with no TFC precipitation, this falls back to the snapshot's offset,
        // which passThrough() sets to 0.
        float temperatureOffset = passThrough && tfc.isPrecipitating()
                ? WeatherApi.naturalTemperatureOffset(level, baseTemperature, tfc.intensity(), calendarTick)
                : regional.temperatureOffset();
        float effectiveTemperature = baseTemperature + temperatureOffset;

        Vec2 baseWind = base.baseWind(level, pos, calendarTick, daysInMonth);
        // Base wind comes from BaseClimateAccess and effective wind from the level's Climate; in
        // both, Vec2.y carries the Z component.
        Vec2 effectiveWind = Climate.get(level).getWind(level, pos, calendarTick, daysInMonth);
        float baseWindMagnitude = magnitude(baseWind);
        float effectiveWindMagnitude = magnitude(effectiveWind);
        float directionX;
        float directionZ;
        // Direction is the effective wind divided by its magnitude: (0.3, 0.4) gives magnitude 0.5
        // and direction (0.6, 0.8). Near-zero wind gives a zero vector instead of dividing by
        // almost nothing.
        if (effectiveWindMagnitude > 1.0e-6F) {
            directionX = effectiveWind.x / effectiveWindMagnitude;
            directionZ = effectiveWind.y / effectiveWindMagnitude;
        } else {
            directionX = 0.0F;
            directionZ = 0.0F;
        }

        float fogVisibility = regional.fogVisibility();
        // Infinite visibility means no fog, so a non-finite regional value is replaced by the
        // snowfall value rather than compared with it.
        if (passThrough && tfc.precipitation() == PrecipitationMode.SNOW) {
            float naturalSnowFog = FogVisibilityCurve.snowfallVisibility(tfc.intensity());
            if (Float.isFinite(naturalSnowFog)) {
                fogVisibility = Float.isFinite(fogVisibility) ? Math.min(fogVisibility, naturalSnowFog) : naturalSnowFog;
            }
        }
        return new WeatherObservation(
                regional,
                tfc,
                precipitation,
                intensity,
                baseTemperature,
                temperatureOffset,
                effectiveTemperature,
                baseWindMagnitude,
                effectiveWindMagnitude,
                directionX,
                directionZ,
                fogVisibility
        );
    }

    /**
     * Checks only the precipitation mode, unlike WeatherSnapshot.isPassThrough, which also
     * requires zero wind and non-finite fog.
     */
    public boolean tfcPassThrough() {
        return regional.precipitation() == PrecipitationMode.PASS_THROUGH;
    }

    private static float magnitude(Vec2 wind) {
        return Math.clamp((float) Math.hypot(wind.x, wind.y), 0.0F, 1.0F);
    }
}
