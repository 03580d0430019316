/*
 * Tilts precipitation streaks and speeds up the rain animation as wind grows, easing each original
 * value toward a wind-driven target.
 */
package com.norrirex.tfcweathersystems.client.particle;

public final class TfcPrecipitationVisuals
{
    private static final float MAX_RAIN_ANGLE = (float) Math.toRadians(62.0d);
    private static final float MAX_SNOW_ANGLE = (float) Math.toRadians(70.0d);

    private TfcPrecipitationVisuals()
    {
    }

    public static float angleLimit(float original, float windMagnitude, boolean snow)
    {
        float wind = windStrength(windMagnitude);
        float target = snow ? MAX_SNOW_ANGLE : MAX_RAIN_ANGLE;
        // Moves the size of the angle toward 62° for rain or 70° for snow in proportion to wind
        // strength, while keeping the original sign.
        float adjusted = Math.abs(original) + (target - Math.abs(original)) * wind;
        return Math.copySign(adjusted, original);
    }

    public static float rainAnimationSpeed(float original, float windMagnitude)
    {
        return original + 7.0f * windStrength(windMagnitude);
    }

    private static float windStrength(float windMagnitude)
    {
        // Smoothstep of the magnitude mapped from 0.35..1.0 onto 0..1. A magnitude of 0.35 or less
        // gives 0, 1.0 or more gives 1, and 0.675 gives 0.5 × 0.5 × 2 = 0.5.
        float normalised = Math.clamp((windMagnitude - 0.35f) / 0.65f, 0.0f, 1.0f);
        return normalised * normalised * (3.0f - 2.0f * normalised);
    }
}
