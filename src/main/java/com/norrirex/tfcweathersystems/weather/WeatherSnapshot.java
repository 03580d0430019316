/*
 * Immutable result of a regional weather query at one column and tick. The constructor sanitizes
 * every float, so consumers never see NaN or out-of-range fractions, and passThrough builds the
 * neutral answer that leaves everything to TFC.
 */
package com.norrirex.tfcweathersystems.weather;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Weather answer at one column. Non-finite values are sanitized on construction.
 */
public record WeatherSnapshot(
        long calendarTick,
        long eventId,
        ResourceLocation eventType,
        PrecipitationMode precipitation,
        float intensity,
        float temperatureOffset,
        float windMagnitude,
        float windDirectionX,
        float windDirectionZ,
        float fogVisibility,
        boolean severeThunderstorm,
        boolean blizzard,
        long seed,
        float influence,
        RegionKey region
) {
    /**
     * Event type used when no front applies, as in passThrough.
     */
    public static final ResourceLocation NONE = ResourceLocation.fromNamespaceAndPath("tfcweathersystems", "none");

    public WeatherSnapshot {
        Objects.requireNonNull(eventType, "eventType");
        Objects.requireNonNull(precipitation, "precipitation");
        Objects.requireNonNull(region, "region");
        // Fractions are clamped to [0, 1], and NaN or infinities fall to 0 rather than to the
        // upper bound.
        intensity = finiteClamp(intensity, 0.0F, 1.0F);
        influence = finiteClamp(influence, 0.0F, 1.0F);
        temperatureOffset = Float.isFinite(temperatureOffset) ? temperatureOffset : 0.0F;
        windMagnitude = finiteClamp(windMagnitude, 0.0F, 1.0F);
        windDirectionX = Float.isFinite(windDirectionX) ? windDirectionX : 0.0F;
        windDirectionZ = Float.isFinite(windDirectionZ) ? windDirectionZ : 0.0F;
        // +Infinity means no fog, so any non-finite value, including NaN and -Infinity, becomes
        // +Infinity, while negative visibilities become 0.
        fogVisibility = Float.isFinite(fogVisibility) ? Math.max(0.0F, fogVisibility) : Float.POSITIVE_INFINITY;
    }

    public static WeatherSnapshot passThrough(long calendarTick, RegionKey region) {
        return new WeatherSnapshot(
                calendarTick,
                0L,
                NONE,
                PrecipitationMode.PASS_THROUGH,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                0.0F,
                Float.POSITIVE_INFINITY,
                false,
                false,
                0L,
                0.0F,
                region);
    }

    /**
     * Stricter than the mode alone: a PASS_THROUGH snapshot that still carries wind or finite fog
     * is not reported as pass-through.
     */
    public boolean isPassThrough() {
        return precipitation == PrecipitationMode.PASS_THROUGH
                && windMagnitude == 0.0F
                && !Float.isFinite(fogVisibility);
    }

    public boolean isPrecipitating() {
        return precipitation.isPrecipitating();
    }

    private static float finiteClamp(float value, float min, float max) {
        return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : min;
    }
}
