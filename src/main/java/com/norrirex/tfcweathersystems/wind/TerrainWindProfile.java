/*
 * Holds normalized terrain scores and the wind probability multiplier. The compact constructor
 * forces each score into 0..1 (a non-finite score becomes 0), the multiplier to a non-negative
 * value (a non-finite one becomes 1) and samples to at least 0, so every instance is in range
 * whatever is passed in.
 */
package com.norrirex.tfcweathersystems.wind;

/**
 * Immutable, normalized terrain features used to bias the wind probability.
 */
public record TerrainWindProfile(float openness,
                                 float coast,
                                 float peak,
                                 float channel,
                                 float vegetationShelter,
                                 float probabilityMultiplier,
                                 int samples) {
    /**
     * With zero samples and a multiplier of 1, NEUTRAL leaves wind probability unchanged.
     */
    public static final TerrainWindProfile NEUTRAL =
            new TerrainWindProfile(0.5F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0);

    public TerrainWindProfile {
        openness = clamp01(openness);
        coast = clamp01(coast);
        peak = clamp01(peak);
        channel = clamp01(channel);
        vegetationShelter = clamp01(vegetationShelter);
        probabilityMultiplier = Float.isFinite(probabilityMultiplier)
                ? Math.max(0.0F, probabilityMultiplier)
                : 1.0F;
        samples = Math.max(0, samples);
    }

    private static float clamp01(float value) {
        return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 0.0F;
    }
}
