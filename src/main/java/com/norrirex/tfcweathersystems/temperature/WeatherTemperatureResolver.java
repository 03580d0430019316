/*
 * Computes weather-driven temperature adjustments. The offset is chosen by comparing the base
 * temperature with warm and cold thresholds, a blizzard adds an extra amount, and the total is
 * scaled by a 0..1 transition strength. Helper methods turn default-time seconds into calendar
 * ticks, combine influence with IntensityCurve.envelope to get that strength, and average a
 * sampler over four ticks of a span.
 */
package com.norrirex.tfcweathersystems.temperature;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.weather.IntensityCurve;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;

import java.util.function.LongToDoubleFunction;

public final class WeatherTemperatureResolver {
    private WeatherTemperatureResolver() {
    }

    /**
     * Only adds the snapshot's stored offset, so that offset must already have been computed.
     */
    public static float effectiveTemperature(float baseTemperature, WeatherSnapshot weather) {
        return baseTemperature + weather.temperatureOffset();
    }

    public static float offset(float baseTemperature, float transitionStrength, boolean blizzard,
                               ServerConfigSnapshot.Temperature config) {
        return offset(
                baseTemperature,
                transitionStrength,
                blizzard,
                config.warmThresholdCelsius(),
                config.coldThresholdCelsius(),
                config.warmPrecipitationOffsetCelsius(),
                config.coldPrecipitationOffsetCelsius(),
                config.blizzardAdditionalOffsetCelsius()
        );
    }

    public static float offset(float baseTemperature, float transitionStrength, boolean blizzard,
                               float warmThreshold, float coldThreshold, float warmPrecipitationOffset,
                               float coldPrecipitationOffset, float blizzardAdditionalOffset) {
        float result = 0.0F;
        // Both thresholds are strict, so a base temperature exactly at either one gets no
        // precipitation offset. The warm test runs first, so it wins if the thresholds overlap.
        if (baseTemperature > warmThreshold) {
            result = warmPrecipitationOffset;
        } else if (baseTemperature < coldThreshold) {
            result = coldPrecipitationOffset;
        }
        if (blizzard) {
            result += blizzardAdditionalOffset;
        }
        // For example, base 25, warm threshold 20, warm offset -3, no blizzard and strength 0.5
        // give -3 * 0.5 = -1.5.
        return result * clamp01(transitionStrength);
    }

    /**
     * For example, 30 seconds at 1200 ticks per default minute gives round(30 * 1200 / 60) = 600.
     */
    public static long calendarTicksForDefaultSeconds(double seconds, long calendarTicksPerDefaultMinute) {
        // Non-finite or non-positive seconds, or a non-positive rate, yield 0 instead of an error.
        if (!Double.isFinite(seconds) || seconds <= 0.0D || calendarTicksPerDefaultMinute <= 0L) {
            return 0L;
        }
        // Scale seconds by the calendar ticks per default minute, capped at 720000 calendar ticks.
        return Math.min(720000L,
                Math.max(0L, Math.round(seconds * calendarTicksPerDefaultMinute / 60.0D)));
    }

    public static float transitionStrength(float influence, long calendarTick, long startCalendarTick,
                                           long endCalendarTick, long transitionInCalendarTicks,
                                           long transitionOutCalendarTicks) {
        return clamp01(influence) * IntensityCurve.envelope(calendarTick, startCalendarTick, endCalendarTick,
                transitionInCalendarTicks, transitionOutCalendarTicks);
    }

    public static float fourSampleAverage(long startCalendarTick, long endCalendarTick,
                                          LongToDoubleFunction sampler) {
        long delta = endCalendarTick - startCalendarTick;
        double total = 0.0D;
        for (int sample = 0; sample < 4; sample++) {
            // Samples the start, one third, two thirds and the end of the span. Integer division
            // truncates, so start 0 and end 10 sample ticks 0, 3, 6 and 10. A reversed span is
            // sampled backwards.
            long tick = startCalendarTick + delta * sample / 3L;
            total += sampler.applyAsDouble(tick);
        }
        return (float) (total / 4.0D);
    }

    private static float clamp01(float value) {
        // NaN and both infinities map to 0, so even positive infinity gives zero strength.
        return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 0.0F;
    }
}
