/*
 * Holds the settings FrontMotion reads for oscillating motion and rejects out-of-range values at
 * construction.
 */
package com.norrirex.tfcweathersystems.weather;

public record FrontMotionParameters(
        boolean enabled,
        double minimumSpeed,
        double maximumSpeed,
        float deviationDegrees,
        long periodCalendarTicks
) {
    /**
     * Its zero speeds and one-day period pass validation, and FrontMotion never reads them because
     * enabled is false.
     */
    public static final FrontMotionParameters LINEAR = new FrontMotionParameters(
            false,
            0.0,
            0.0,
            0.0F,
            24000L
    );

    public FrontMotionParameters {
        // Speeds must lie within 0..512 with the minimum no greater than the maximum, deviation
        // within 0–60°, and the period from 6000 to 192000 ticks, which is a quarter day to eight
        // days.
        if (
                !Double.isFinite(minimumSpeed)
                        || !Double.isFinite(maximumSpeed)
                        || minimumSpeed < 0.0
                        || maximumSpeed > 512.0
                        || minimumSpeed > maximumSpeed
                        || !Float.isFinite(deviationDegrees)
                        || deviationDegrees < 0.0F
                        || deviationDegrees > 60.0F
                        || periodCalendarTicks < 6000L
                        || periodCalendarTicks > 192000L
        ) {
            throw new IllegalArgumentException("Invalid front motion parameters");
        }
    }
}
