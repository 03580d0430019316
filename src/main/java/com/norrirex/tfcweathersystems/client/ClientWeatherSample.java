/*
 * Holds one client-side weather reading: the event's identity and type, precipitation mode,
 * intensity, temperature offset, wind vector, fog and storm flags. The record fields are the whole
 * state, and the two predicates classify a reading from its mode, fog and wind values.
 */
package com.norrirex.tfcweathersystems.client;

import com.norrirex.tfcweathersystems.weather.PrecipitationMode;

import net.minecraft.resources.ResourceLocation;

/** Immutable client-side authoritative weather state plus analytic TFC-local sample data. */
public record ClientWeatherSample(
        long calendarTick,
        long eventId,
        ResourceLocation eventType,
        long seed,
        PrecipitationMode precipitation,
        float intensity,
        float temperatureOffset,
        float windMagnitude,
        float windDirectionX,
        float windDirectionZ,
        float fogVisibility,
        boolean severeThunderstorm,
        boolean blizzard,
        float influence) {
    /**
     * Event type given to pass-through samples, which have no real event.
     */
    private static final ResourceLocation NONE = ResourceLocation.fromNamespaceAndPath(
            "tfcweathersystems",
            "none");

    /**
     * Builds a neutral sample: event id and seed 0, every float 0 and both flags false, so
     * isPassThrough() returns true for it.
     */
    public static ClientWeatherSample passThrough(long calendarTick) {
        return new ClientWeatherSample(
                calendarTick,
                0L,
                NONE,
                0L,
                PrecipitationMode.PASS_THROUGH,
                0F,
                0F,
                0F,
                0F,
                0F,
                0F,
                false,
                false,
                0F);
    }

    public boolean isPassThrough() {
        // Mode alone is not enough: a PASS_THROUGH sample that still has positive fog visibility
        // or wind magnitude does not count as pass-through.
        return precipitation == PrecipitationMode.PASS_THROUGH && fogVisibility <= 0F && windMagnitude <= 0F;
    }

    public boolean isPrecipitating() {
        // Only RAIN and SNOW count; PASS_THROUGH and any other mode return false.
        return precipitation == PrecipitationMode.RAIN || precipitation == PrecipitationMode.SNOW;
    }
}
