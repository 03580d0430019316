package com.norrirex.tfcweathersystems.weather;

/**
 * Maps fog strength and snowfall intensity to visibility distances in blocks. Strength below the border
 * fraction blends from clear visibility to the weak visibility, and above it from weak to strong visibility.
 */
public final class FogVisibilityCurve {
    public static final float CLEAR_VISIBILITY_BLOCKS = 512.0F;
    public static final float SNOWFALL_FOG_THRESHOLD = 0.5F;
    public static final float SNOWFALL_MIN_VISIBILITY_BLOCKS = 15.0F;

    private static final float BORDER_FRACTION = 0.35F;
    private static final float SNOWFALL_MID_VISIBILITY_DELTA = 35.0F;
    private static final float SNOWFALL_CURVATURE = 0.030612245F;

    private FogVisibilityCurve() {
    }

    /**
     * Non-finite or non-positive strength means no fog and returns infinity. Weak is clamped into
     * [strong, 512], then strong into [1, weak], so strong never exceeds weak.
     */
    public static float visibility(float strength, float weakVisibility, float strongVisibility) {
        if (!Float.isFinite(strength) || strength <= 0.0F) {
            return Float.POSITIVE_INFINITY;
        }
        float clamped = Math.clamp(strength, 0.0F, 1.0F);
        float weak = Math.clamp(weakVisibility, strongVisibility, CLEAR_VISIBILITY_BLOCKS);
        float strong = Math.clamp(strongVisibility, 1.0F, weak);
        // Strength 0.35 gives exactly weak, and 1.0 gives strong. At 0.175, smoothstep(0.5) = 0.5,
        // so visibility is midway between 512 and weak.
        if (clamped < BORDER_FRACTION) {
            float alpha = smoothstep(clamped / BORDER_FRACTION);
            return lerp(CLEAR_VISIBILITY_BLOCKS, weak, alpha);
        }
        float alpha = smoothstep((clamped - BORDER_FRACTION) / (1.0F - BORDER_FRACTION));
        return lerp(weak, strong, alpha);
    }

    /**
     * Dedicated snowfall path: no fog at or below 0.5 intensity, visibility capped at 512 blocks just above
     * it, and 15 blocks at 1.0.
     */
    public static float snowfallVisibility(float precipitationIntensity) {
        if (!Float.isFinite(precipitationIntensity) || precipitationIntensity <= SNOWFALL_FOG_THRESHOLD) {
            return Float.POSITIVE_INFINITY;
        }
        float clamped = Math.clamp(precipitationIntensity, SNOWFALL_FOG_THRESHOLD, 1.0F);
        float normalized = (clamped - SNOWFALL_FOG_THRESHOLD)
                / (1.0F - SNOWFALL_FOG_THRESHOLD);
        // Normalized is above 0 here, so the division is defined. Example: intensity 0.75 gives
        // normalized 0.5, ratio 1 and visibility 15 + 35 = 50. At 1.0 the ratio is 0, giving 15.
        float inverseRatio = (1.0F - normalized) / normalized;
        float curvedRatio = inverseRatio * (1.0F + SNOWFALL_CURVATURE * (inverseRatio - 1.0F));
        float visibility = SNOWFALL_MIN_VISIBILITY_BLOCKS + SNOWFALL_MID_VISIBILITY_DELTA * curvedRatio;
        // Near the threshold the ratio grows without bound, and this clamp caps it at 512.
        return Math.clamp(visibility, SNOWFALL_MIN_VISIBILITY_BLOCKS, CLEAR_VISIBILITY_BLOCKS);
    }

    /** Blends visibility toward clear visibility as progress approaches 1. */
    public static float dissolve(float visibility, float progress) {
        // A non-finite input visibility is passed on as no fog.
        if (!Float.isFinite(visibility) || progress >= 1.0F) {
            return Float.POSITIVE_INFINITY;
        }
        return lerp(visibility, CLEAR_VISIBILITY_BLOCKS, smoothstep(Math.clamp(progress, 0.0F, 1.0F)));
    }

    /**
     * Expects input in [0, 1]. It maps 0 to 0 and 1 to 1, with zero slope at both ends.
     */
    private static float smoothstep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    private static float lerp(float from, float to, float alpha) {
        return from + (to - from) * alpha;
    }
}
