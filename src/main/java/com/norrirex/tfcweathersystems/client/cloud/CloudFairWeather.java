/*
 * Computes a deterministic fair-weather cloud cover multiplier from a seed and calendar tick. Time
 * is cut into pairs of events whose lengths are drawn between the minimum and maximum days. Each
 * event gets a seeded clear, broken or dense target, and the multiplier eases from the previous
 * target into the current one with a smoothstep.
 */
package com.norrirex.tfcweathersystems.client.cloud;

public final class CloudFairWeather {

    private static final long SALT = 0x173B_42D9_8A51_CE67L;

    private CloudFairWeather() {}

    public record Settings(boolean enabled, double clearWeight, double brokenWeight,
            double denseWeight, double minimumDays, double maximumDays,
            int transitionCalendarTicks) {

        public static final Settings DEFAULTS =
                new Settings(true, 0.60D, 0.30D, 0.10D, 0.5D, 2.0D, 1_000);
        public static final Settings DISABLED =
                new Settings(false, 0.60D, 0.30D, 0.10D, 0.5D, 2.0D, 1_000);

        public Settings {
            CloudFamilySettings.range(clearWeight, 0D, 1D, "fair clear weight");
            CloudFamilySettings.range(brokenWeight, 0D, 1D, "fair broken weight");
            CloudFamilySettings.range(denseWeight, 0D, 1D, "fair dense weight");
            CloudFamilySettings.range(minimumDays, 1D / 8D, 8D, "fair minimum duration");
            CloudFamilySettings.range(maximumDays, 1D / 8D, 8D, "fair maximum duration");
            // The transition must fit in half the shortest event; the defaults give 1000 ticks
            // against 0.5 × 24000 × 0.5 = 6000.
            if (Math.abs(clearWeight + brokenWeight + denseWeight - 1D) > 1.0e-6D
                    || minimumDays > maximumDays
                    || transitionCalendarTicks < 1_000 || transitionCalendarTicks > 24_000
                    || transitionCalendarTicks > minimumDays * 24_000D * 0.5D) {
                throw new IllegalArgumentException(
                        "Fair sky weights must sum to one, durations be ordered and transition fit half the minimum duration");
            }
        }
    }

    public static double multiplier(Settings settings, long seed, long calendarTick) {
        if (!settings.enabled()) return 1D;
        long minimum = Math.round(settings.minimumDays() * 24_000D);
        long maximum = Math.round(settings.maximumDays() * 24_000D);
        long pairLength = minimum + maximum;
        // floorDiv and floorMod keep negative ticks on the same grid: tick -1 falls in pair -1 at
        // phase pairLength - 1.
        long pair = Math.floorDiv(calendarTick, pairLength);
        long phase = Math.floorMod(calendarTick, pairLength);
        // The first event gets the minimum plus a seeded share of the spread, and the second gets
        // the rest of the pair; with the defaults a pair is 12000 + 48000 = 60000 ticks.
        long firstLength = minimum
                + Math.round(unit(seed ^ SALT ^ pair) * (maximum - minimum));
        boolean second = phase >= firstLength;
        long event = pair * 2L + (second ? 1L : 0L);
        long elapsed = second ? phase - firstLength : phase;
        // If the first event lasts 30000 ticks, tick 30500 is 500 ticks into the second, so t =
        // 0.5 and blend = 0.5, halfway between the two targets.
        double t = Math.clamp((double) elapsed / settings.transitionCalendarTicks(), 0D, 1D);
        double blend = t * t * (3.0D - 2.0D * t);
        double previous = target(settings, seed, event - 1L);
        return previous + (target(settings, seed, event) - previous) * blend;
    }

    private static double target(Settings settings, long seed, long event) {
        long key = CloudFieldEvaluator.mix(seed ^ SALT ^ event * 0x9E37_79B9_7F4A_7C15L);
        double category = unit(key);
        double amount = unit(key ^ 0x632B_E59B_D9B4_E019L);
        // For an amount of 0.5, a clear event yields 0.08 + 0.5 × 0.27 = 0.215; amounts below 0.4
        // give zero cover.
        if (category < settings.clearWeight()) return amount < 0.4D ? 0D : 0.08D + amount * 0.27D;
        if (category < settings.clearWeight() + settings.brokenWeight()) {
            return 0.55D + 0.45D * amount;
        }
        return 1.10D + 0.55D * amount;
    }

    // Falls smoothly from 1 to 0 as precipitation cover rises from 0.15 to 0.85.
    static double fairFrontAttenuation(double precipitationCover) {
        double t = Math.clamp((precipitationCover - 0.15D) / 0.70D, 0D, 1D);
        return 1D - t * t * (3D - 2D * t);
    }

    // Smoothstep of how far the macro cover exceeds the local gap (1 - localCover), over a 0.2 wide band.
    static double support(double localCover, double macroCover) {
        double t = Math.clamp(
                (macroCover - (1D - localCover) + 0.10D) / 0.20D, 0D, 1D);
        return t * t * (3D - 2D * t);
    }

    private static double unit(long value) {
        return CloudFieldEvaluator.fraction(CloudFieldEvaluator.mix(value));
    }
}
