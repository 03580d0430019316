package com.norrirex.tfcweathersystems.precipitation;

import net.minecraft.world.level.biome.Biome;

/** Precipitation override decision returned by the resolver. */
public record PrecipitationOverride(Mode mode, Biome.Precipitation precipitation, float intensity, long eventId, boolean blizzard) {
    public static final PrecipitationOverride PASS_THROUGH = new PrecipitationOverride(
            Mode.PASS_THROUGH, Biome.Precipitation.NONE, 0f, 0L, false);

    /**
     * Non-finite intensity is rejected; finite values are clamped to [0, 1], so 1.5 becomes 1. Any
     * mode other than PRECIPITATING forces precipitation to NONE, so a DRY or PASS_THROUGH
     * override never carries rain or snow.
     */
    public PrecipitationOverride {
        if (!Float.isFinite(intensity)) throw new IllegalArgumentException("Precipitation intensity must be finite");
        intensity = Math.clamp(intensity, 0f, 1f);
        if (mode != Mode.PRECIPITATING) precipitation = Biome.Precipitation.NONE;
    }

    /** Whether this override causes rain at the position. */
    public boolean isRain() {
        return mode == Mode.PRECIPITATING && precipitation == Biome.Precipitation.RAIN;
    }

    /** Whether this override causes snow at the position. */
    public boolean isSnow() {
        return mode == Mode.PRECIPITATING && precipitation == Biome.Precipitation.SNOW;
    }

    public enum Mode {
        PASS_THROUGH,
        DRY,
        PRECIPITATING
    }
}
