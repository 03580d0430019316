/*
 * Produces time-varying strengths for a weather event from hashed value noise. The sample method
 * multiplies a ramp-in/ramp-out envelope by a blend of two noise layers mapped into a min–max
 * range. The windMagnitude and warmBlizzardRainIntensity methods each scale a phase input by their
 * own noise layer. Each layer XORs the front hash with a different constant, so one front's layers
 * differ while the same hash and tick always give the same value.
 */
package com.norrirex.tfcweathersystems.weather;

public final class IntensityCurve {
    private IntensityCurve() {
    }

    public static float sample(
            long fronthash,
            long calendarTick,
            long startTick,
            long endTick,
            long rampInTicks,
            long rampOutTicks,
            float minimum,
            float maximum,
            long primaryPeriodTicks,
            long secondaryPeriodTicks,
            float primaryWeight
    ) {
        // Ticks outside [startTick, endTick), or an empty or reversed window, give zero.
        if (calendarTick < startTick || calendarTick >= endTick || endTick <= startTick) {
            return 0.0F;
        }

        double envelope = envelope(
                calendarTick,
                startTick,
                endTick,
                rampInTicks,
                rampOutTicks
        );
        double primary = valueNoise(
                fronthash,
                calendarTick,
                Math.max(1L, primaryPeriodTicks)
        );
        // The XOR constant makes this layer's lattice values differ from the primary layer's for
        // the same front.
        double secondary = valueNoise(
                fronthash ^ 0x9E3779B97F4A7C15L,
                calendarTick,
                Math.max(1L, secondaryPeriodTicks)
        );
        double weight = FrontGeometry.clamp(primaryWeight, 0.0, 1.0);
        // Both noise values lie in [0, 1), so the blend does too: a weight of 0.7 gives 0.7 ×
        // primary + 0.3 × secondary.
        double mixed = primary * weight + secondary * (1.0 - weight);
        // The bounds are reordered so that swapped minimum and maximum arguments still work.
        double low = Math.min(minimum, maximum);
        double high = Math.max(minimum, maximum);
        // For example, an envelope of 0.5 with a range of 0.2–1.0 and mixed 0.5 gives 0.5 × (0.2 +
        // 0.8 × 0.5) = 0.3.
        return (float) (envelope * (low + (high - low) * mixed));
    }

    public static float envelope(
            long calendarTick,
            long startTick,
            long endTick,
            long rampInTicks,
            long rampOutTicks
    ) {
        if (calendarTick < startTick || calendarTick >= endTick || endTick <= startTick) {
            return 0.0F;
        }
        long duration = endTick - startTick;
        // Each ramp is capped at a quarter of the duration so the two never overlap; a 1000-tick
        // event with rampIn 400 ramps over 250 ticks.
        long clampedIn = Math.max(0L, Math.min(rampInTicks, duration / 4L));
        long clampedOut = Math.max(0L, Math.min(rampOutTicks, duration / 4L));
        double in = clampedIn == 0L ? 1.0
                : FrontGeometry.smoothstep((calendarTick - startTick) / (double) clampedIn);
        double out = clampedOut == 0L ? 1.0
                : FrontGeometry.smoothstep((endTick - calendarTick) / (double) clampedOut);
        return (float) (in * out);
    }

    public static float windMagnitude(
            long fronthash,
            long calendarTick,
            long variationPeriodTicks,
            float phaseAMinimum,
            float phaseAMaximum,
            float phaseA
    ) {
        // The bounds are sorted first, then both are clamped into [0, 1].
        float minimum = (float) FrontGeometry.clamp(Math.min(phaseAMinimum, phaseAMaximum), 0.0, 1.0);
        float maximum = (float) FrontGeometry.clamp(Math.max(phaseAMinimum, phaseAMaximum), 0.0, 1.0);
        double variation = valueNoise(
                fronthash ^ 0xD1B54A32D192ED03L,
                calendarTick,
                Math.max(1L, variationPeriodTicks)
        );
        // For example, phaseA 0.8 with bounds 0.2–0.6 and variation 0.5 gives 0.8 × 0.4 = 0.32.
        return (float) (FrontGeometry.clamp(phaseA, 0.0, 1.0)
                * (minimum + (maximum - minimum) * variation));
    }

    public static float warmBlizzardRainIntensity(
            long fronthash,
            long calendarTick,
            long variationPeriodTicks,
            float phaseB
    ) {
        double variation = valueNoise(
                fronthash ^ 0x94D049BB133111EBL,
                calendarTick,
                Math.max(1L, variationPeriodTicks)
        );
        // The result varies between 75% and 100% of phaseB, which is clamped to [0, 1] first.
        return (float) (FrontGeometry.clamp(phaseB, 0.0, 1.0)
                * (0.75 + 0.25 * variation));
    }

    static double valueNoise(long fronthash, long calendarTick, long periodTicks) {
        // floorDiv and floorMod keep negative ticks consistent: tick −1 with period 100 maps to
        // lattice −1 at offset 99.
        long lattice = Math.floorDiv(calendarTick, periodTicks);
        long offset = Math.floorMod(calendarTick, periodTicks);
        double fraction = FrontGeometry.smoothstep(offset / (double) periodTicks);
        // Each lattice index hashes to its own value. The value at the end of one cell equals the
        // value at the start of the next, so the curve is continuous.
        double previous = unitDouble(ProceduralSchedule.mix64(fronthash ^ lattice));
        double next = unitDouble(ProceduralSchedule.mix64(fronthash ^ (lattice + 1L)));
        return previous + (next - previous) * fraction;
    }

    static double unitDouble(long value) {
        // The top 53 bits are scaled by 2⁻⁵³, giving evenly spaced doubles in [0, 1).
        return (value >>> 11) * 0x1.0p-53;
    }
}
