/*
 * Folds the active weather fronts into one Deck of precipitation, drought, severity, drift and
 * wind at a single point and tick. For each accepted front, its motion state, FrontTransition
 * influence and IntensityCurve envelope are combined. Drought fronts only raise the drought
 * maximum. Every other front contributes its amount squared as a weight to the severity, drift and
 * wind averages. Precipitation is the strongest single amount, reduced by the drought.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import com.norrirex.tfcweathersystems.network.NetworkWeatherDescriptor;
import com.norrirex.tfcweathersystems.weather.FrontMotion;
import com.norrirex.tfcweathersystems.weather.FrontTransition;
import com.norrirex.tfcweathersystems.weather.IntensityCurve;

import java.util.Collection;
import java.util.function.Predicate;

/** Resolves up to thirty-two weather fronts into a compact cloud weather deck.
 * The input collection is never mutated. */
public final class CloudFrontResolver {
    private CloudFrontResolver() { }

    public record Deck(
        double precipitation, double drought, double severe,
        double driftX, double driftZ, double windX, double windZ
    ) {
        /**
         * Result when nothing contributes: all zeros, with wind along +x so the direction is never
         * a zero vector.
         */
        public static final Deck CLEAR = new Deck(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D);
    }

    public static Deck resolve(
        Collection<NetworkWeatherDescriptor> fronts, double voxelX, double voxelZ,
        long calendarTick, int widthBlocks,
        Predicate<NetworkWeatherDescriptor> regionalAccessible
    ) {
        // Caps the front count and keeps coordinates within world range; a widthBlocks of 0 is
        // accepted.
        if (fronts.size() > 32
                || widthBlocks < 0 || widthBlocks > 256
                || !Double.isFinite(voxelX) || !Double.isFinite(voxelZ)
                || Math.abs(voxelX) > 32_000_000.0D
                || Math.abs(voxelZ) > 32_000_000.0D) {
            throw new IllegalArgumentException("Invalid bounded cloud candidate query");
        }
        double precipitation = 0.0D;
        double drought = 0.0D;
        double severityNumerator = 0.0D;
        double weightSum = 0.0D;
        double driftX = 0.0D;
        double driftZ = 0.0D;
        double windX = 0.0D;
        double windZ = 0.0D;
        for (NetworkWeatherDescriptor front : fronts) {
            // Fronts that are inactive at this tick, carry flag 256 or 8, or fail the regional
            // predicate add nothing.
            if (!front.isActive(calendarTick)
                    || front.hasFlag(256)
                    || front.hasFlag(8)
                    || !regionalAccessible.test(front)) continue;
            FrontMotion.State state = front.motionAt(calendarTick);
            FrontTransition transition = FrontTransition.sample(
                voxelX, voxelZ, state.x(), state.z(), front.majorRadius(),
                front.minorRadius(), front.rotationRadians(), front.edgeFeather(),
                widthBlocks
            );
            double envelope = IntensityCurve.envelope(
                calendarTick, front.startCalendarTick(), front.endCalendarTick(),
                front.rampInCalendarTicks(), front.rampOutCalendarTicks()
            );
            // Flag 1 marks a drought front, which only suppresses cloud cover
            if (front.hasFlag(1)) {
                drought = Math.max(drought, transition.rainInfluence() * envelope);
                continue;
            }
            // Squared amounts favour strong fronts: amounts 0.8 and 0.2 give weights 0.64 and
            // 0.04, so the stronger front sets about 94% of severity, drift and wind.
            double amount = transition.cloudInfluence() * envelope
                * front.coreStrengthAt(voxelX, voxelZ, calendarTick);
            if (amount <= 0.0D) continue;
            precipitation = Math.max(precipitation, amount);
            double squared = amount * amount;
            weightSum += squared;
            // Flag 2 fronts count as non-severe; otherwise severity ramps smoothly as intensityMax
            // goes from 0.70 to 1.00, so 0.85 gives t = 0.5 and a severity of 0.5.
            double severity = front.hasFlag(2) ? 0.0D
                : smooth((front.intensityMax() - 0.70D) / 0.30D);
            severityNumerator += squared * severity;
            // Drift accumulates each front's displacement from its origin at this tick.
            driftX += squared * (state.x() - front.originX());
            driftZ += squared * (state.z() - front.originZ());
            windX += squared * front.trajectoryDirectionX();
            windZ += squared * front.trajectoryDirectionZ();
        }
        if (weightSum <= 0.0D) {
            // A drought-only result keeps the drought value but has no precipitation and uses the
            // default wind.
            return drought <= 0.0D ? Deck.CLEAR
                : new Deck(0.0D, drought, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D);
        }
        return new Deck(
            precipitation * (1.0D - drought), drought, severityNumerator / weightSum,
            driftX / weightSum, driftZ / weightSum, windX / weightSum, windZ / weightSum
        );
    }

    /**
     * Smoothstep on an input already normalised by the caller, clamped to 0..1.
     */
    private static double smooth(double value) {
        double t = Math.clamp(value, 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }
}
