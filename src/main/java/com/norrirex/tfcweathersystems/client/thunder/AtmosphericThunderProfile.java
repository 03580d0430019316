/*
 * Derives how a lightning strike at a given distance looks and sounds: its delay, flash strength,
 * volume, pitch and echoes. Each is scaled by where the distance lies between 16 and 1200 blocks.
 * A seed drives variation through a bit mixer, so the same distance and seed always give the same
 * profile.
 */
package com.norrirex.tfcweathersystems.client.thunder;

public record AtmosphericThunderProfile(
    float virtualDistance,
    int travelDelayTicks,
    float illuminationStrength,
    float audibleGain,
    float pitch,
    int echoCount,
    int echoSpacingTicks)
{
    public static final float MIN_DISTANCE = 16.0f;
    public static final float MAX_DISTANCE = 1200.0f;

    private static final float SOUND_SPEED_BLOCKS_PER_SECOND = 343.0f;

    public static AtmosphericThunderProfile create(float requestedDistance, long variationSeed)
    {
        float distance = Math.clamp(requestedDistance, MIN_DISTANCE, MAX_DISTANCE);
        float normalised = (distance - MIN_DISTANCE) / (MAX_DISTANCE - MIN_DISTANCE);
        // variationA lies in [0.85, 1.15) and scales light and volume; variationB lies in [-0.5,
        // 0.5) and shifts pitch.
        float variationA = 0.85f + 0.30f * (float) unit(mix64(variationSeed));
        float variationB = (float) unit(mix64(variationSeed ^ 0x6a09e667f3bcc909L)) - 0.5f;

        // Sound travels at 343 blocks per second, so 686 blocks gives 2 s, or 40 ticks. 16 blocks
        // rounds to 1, the minimum.
        int travelDelayTicks = Math.max(1, Math.round(
            distance / SOUND_SPEED_BLOCKS_PER_SECOND * 20.0f));
        float illumination = Math.clamp(
            (1.12f - 0.72f * normalised) * variationA,
            0.25f,
            1.20f);
        float audibleGain = Math.clamp(
            (1.18f - 1.06f * (float) Math.pow(normalised, 0.65d)) * variationA,
            0.08f,
            1.25f);

        // Distant thunder is quieter, lower-pitched and produces more echoes.
        float pitch = Math.clamp(1.08f - 0.36f * normalised + variationB * 0.12f, 0.60f, 1.20f);
        // There is no echo up to a fifth of the range and one up to 0.55; beyond that there are
        // two or three, chosen by the seed.
        int echoCount = normalised < 0.20f
            ? 0
            : normalised < 0.55f
            ? 1
            : 2 + (int) Math.floorMod(mix64(variationSeed ^ 0xbb67ae8584caa73bL), 2L);
        int echoSpacingTicks = Math.round(10.0f + 24.0f * normalised);

        return new AtmosphericThunderProfile(
            distance,
            travelDelayTicks,
            illumination,
            audibleGain,
            pitch,
            echoCount,
            echoSpacingTicks);
    }

    public static float distanceFromSeed(long seed)
    {
        // Raising a unit value to the power 1.25 pulls results toward the near end: 0.5 becomes
        // about 0.42, which is about 514 blocks.
        double biased = Math.pow(unit(mix64(seed)), 1.25d);
        return MIN_DISTANCE + (MAX_DISTANCE - MIN_DISTANCE) * (float) biased;
    }

    private static long mix64(long value)
    {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    private static double unit(long bits)
    {
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (bits >>> 11) * 0x1.0p-53d;
    }
}
