/*
 * Holds the tuning for one wind event and rejects out-of-range values at construction instead of
 * clamping them.
 */
package com.norrirex.tfcweathersystems.weather;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record WindEventDefinition(
        ResourceLocation id,
        double chancePerRegionDay,
        double durationMinDays,
        double durationMaxDays,
        float magnitudeMin,
        float magnitudeMax,
        double cooldownDays
) {
    public WindEventDefinition {
        Objects.requireNonNull(id, "id");
        // Accepted ranges are chance 0..1, durations from 0.05 to 30 days with min ≤ max,
        // magnitudes 0..1 with min ≤ max, and cooldown 0..120 days. NaN and infinities fail these
        // checks.
        if (!Double.isFinite(chancePerRegionDay) || chancePerRegionDay < 0.0D || chancePerRegionDay > 1.0D
                || !Double.isFinite(durationMinDays) || !Double.isFinite(durationMaxDays)
                || durationMinDays < 0.05D || durationMaxDays > 30.0D || durationMaxDays < durationMinDays
                || !Float.isFinite(magnitudeMin) || !Float.isFinite(magnitudeMax)
                || magnitudeMin < 0.0F || magnitudeMax > 1.0F || magnitudeMax < magnitudeMin
                || !Double.isFinite(cooldownDays) || cooldownDays < 0.0D || cooldownDays > 120.0D) {
            throw new IllegalArgumentException("Invalid wind event definition for " + id);
        }
    }
}
