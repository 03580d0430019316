/*
 * Raises TFC's chance of snow placement, and its historical snow weighting, during blizzards
 * without ever removing a native opportunity. rollCurrentSnowOpportunity makes the native roll
 * first and fetches the weather snapshot only when the result is low enough for the configured
 * multiplier to turn it into zero. effectiveMultiplier is shared by all paths and scales from 1 at
 * zero intensity to the configured maximum at full intensity. The historical helpers apply it only
 * to slices that are both blizzard and regionally overridden.
 */
package com.norrirex.tfcweathersystems.snow;

import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Scales TFC's current 1-in-80 snow opportunity only for Blizzard snow. The native roll is made
 * first; the Blizzard multiplier can only map low non-zero native results to zero.
 */
public final class BlizzardSnowOpportunityController {
    public static final int TFC_CURRENT_SNOW_BOUND = 80;

    private BlizzardSnowOpportunityController() {
    }

    /** Returns a native result unchanged, or zero for an opportunity granted by the Blizzard multiplier. */
    public static int rollCurrentSnowOpportunity(
            RandomSource random,
            int originalBound,
            NativeRoll original,
            Supplier<WeatherSnapshot> weather) {
        Objects.requireNonNull(random, "random");
        Objects.requireNonNull(original, "original");
        Objects.requireNonNull(weather, "weather");

        int nativeResult = original.roll(random, originalBound);
        // A native zero already grants snow, and any bound other than 80 is left to TFC untouched.
        if (nativeResult == 0 || originalBound != TFC_CURRENT_SNOW_BOUND) return nativeResult;

        double configured = configuredMultiplier(originalBound);
        // Results at or above the configured ceiling can never be converted at any intensity; for
        // example, a configured 3.5 only considers native results 1 to 3.
        if (configured <= 1.0 || nativeResult >= Math.ceil(configured)) return nativeResult;

        final WeatherSnapshot snapshot;
        try {
            snapshot = weather.get();
        } catch (RuntimeException exception) {
            return nativeResult;
        }
        if (snapshot == null || !snapshot.blizzard() || snapshot.precipitation() != PrecipitationMode.SNOW) {
            return nativeResult;
        }

        double effective = effectiveMultiplier(configured, snapshot.intensity());
        // Example: a configured 5 at intensity 0.6 gives an effective 3.4, so native 1 and 2
        // become 0, native 3 becomes 0 with chance 0.4, and 4 or more is returned as is.
        int whole = (int) Math.floor(effective);
        if (nativeResult < whole) return 0;
        if (nativeResult == whole && random.nextDouble() < effective - whole) return 0;
        return nativeResult;
    }

    /** Interpolates from 1 to the clamped configured maximum by the clamped intensity. */
    public static double effectiveMultiplier(double configuredMaximum, double intensity) {
        // Non-finite inputs fall back to no scaling, because a maximum of 1 or a strength of 0
        // each yields 1.
        double maximum = Double.isFinite(configuredMaximum) ? Math.clamp(configuredMaximum, 1.0, 16.0) : 1.0;
        double strength = Double.isFinite(intensity) ? Math.clamp(intensity, 0.0, 1.0) : 0.0;
        return 1.0 + (maximum - 1.0) * strength;
    }

    /** Scales native historical fuzz only for regionally overridden Blizzard slices. */
    public static float scaleHistoricalFuzz(float nativeFuzz, HistoricalSnowPlan.Slice slice) {
        if (slice == null || !slice.blizzard() || !slice.regionalOverride()) return nativeFuzz;
        double multiplier = effectiveMultiplier(slice.snowOpportunityMultiplier(), slice.intensity());
        return (float) (nativeFuzz * multiplier);
    }

    static int contributionWeight(
            double effectiveTemperature,
            double intensity,
            boolean blizzard,
            boolean regionalOverride,
            double historicalMaximumMultiplier) {
        if (!blizzard || !regionalOverride) {
            return HistoricalSnowPlan.nativeContributionWeight(effectiveTemperature);
        }
        // Fuzz rises from 0.5 at -2 degrees to 1 at -12 and is clamped beyond that; for example,
        // -7 gives 0.75, and with multiplier 2 the weight is 51 * 0.75 * 2 = 76 after truncation,
        // never below 1.
        float nativeFuzz = Mth.clampedMap((float) effectiveTemperature, -2f, -12f, 0.5f, 1f);
        double multiplier = effectiveMultiplier(historicalMaximumMultiplier, intensity);
        return Math.max(1, (int) (51f * nativeFuzz * multiplier));
    }

    private static double configuredMultiplier(int originalBound) {
        double configured = SnowRuntimeSettings.current().snowOpportunityMultiplier();
        // Clamped to 1..16 and also to the bound, so the multiplier never exceeds the number of
        // possible native results.
        return Double.isFinite(configured) ? Math.clamp(configured, 1.0, Math.min(16.0, originalBound)) : 1.0;
    }

    @FunctionalInterface
    public interface NativeRoll {
        int roll(RandomSource random, int bound);
    }
}
