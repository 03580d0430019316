/*
 * Computes the density at a point in a front's local frame as the strongest of several Gaussian
 * bumps around moving core centers, lifted to at least the background level. Each core center is
 * placed inside the front's ellipse from ProceduralSchedule draws keyed by the seed, then circles
 * over calendar time. density therefore relies on center receiving the same seed and elapsed
 * ticks.
 */
package com.norrirex.tfcweathersystems.weather;

public final class FrontCoreField {
    private static final double TWO_PI = Math.PI * 2.0D;

    private FrontCoreField() {
    }

    public static float density(long seed, double localX, double localZ, float majorRadius,
                                float minorRadius, double elapsedCalendarTicks,
                                FrontCoreParameters parameters) {
        // Disabled parameters mean a uniform density of 1 everywhere, and all other checks are
        // skipped.
        if (!parameters.enabled()) {
            return 1.0F;
        }
        // Non-finite coordinates or time, and non-positive or NaN radii, give 0 instead of an
        // exception; the negated comparisons are what catch NaN.
        if (!Double.isFinite(elapsedCalendarTicks) || !Double.isFinite(localX) || !Double.isFinite(localZ)
                || !(majorRadius > 0.0F) || !(minorRadius > 0.0F)) {
            return 0.0F;
        }
        double strongest = 0.0D;
        for (int core = 0; core < parameters.count(); core++) {
            Center center = center(seed, core, majorRadius, minorRadius, elapsedCalendarTicks, parameters);
            double x = (localX - center.x()) / (majorRadius * 0.32D);
            double z = (localZ - center.z()) / (minorRadius * 0.32D);
            // Cores combine by maximum, not by sum. A point one falloff width (0.32 of the radius)
            // away on one axis scores exp(-0.5) ≈ 0.607, which with background 0.2 becomes 0.2 +
            // 0.8 * 0.607 ≈ 0.685.
            strongest = Math.max(strongest, Math.exp(-0.5D * (x * x + z * z)));
        }
        return (float) (parameters.background() + (1.0D - parameters.background()) * strongest);
    }

    public static Center center(long seed, int core, float majorRadius, float minorRadius,
                                double elapsedCalendarTicks, FrontCoreParameters parameters) {
        if (core < 0 || core >= parameters.count() || !Float.isFinite(majorRadius)
                || !Float.isFinite(minorRadius) || majorRadius <= 0.0F || minorRadius <= 0.0F) {
            throw new IllegalArgumentException("Invalid core geometry");
        }
        // Salts step by 7 and each core uses four of them, so the draws of different cores never
        // share a salt.
        int salt = 500 + core * 7;
        double angle = ProceduralSchedule.random(seed, salt) * TWO_PI;
        double radial = 0.55D * Math.sqrt(ProceduralSchedule.random(seed, salt + 1));
        double periodDays = 1.5D + ProceduralSchedule.random(seed, salt + 2) * 1.5D;
        double omega = TWO_PI / periodDays;
        // Caps the drift circle so that its speed, driftRadius * omega, never exceeds
        // relativeSpeedPerDay. For example, radii 100 and 60 with a 2-day period and speed 6 give
        // min(9, 6 / π) ≈ 1.91.
        double driftRadius = Math.min(Math.min(majorRadius, minorRadius) * 0.15D,
                parameters.relativeSpeedPerDay() / omega);
        // Elapsed calendar ticks are converted to days at 24000 ticks per day.
        double phase = ProceduralSchedule.random(seed, salt + 3) * TWO_PI
                + omega * elapsedCalendarTicks / 24000.0D;
        return new Center(
                Math.cos(angle) * radial * majorRadius + driftRadius * Math.sin(phase),
                Math.sin(angle) * radial * minorRadius + driftRadius * Math.cos(phase)
        );
    }

    public record Center(double x, double z) {
    }
}
