/*
 * Turns a climate sample into formation multipliers. Humidity combines average and instant
 * rainfall, each divided by 500 and bounded to 0..1, using configured weights. Primary events
 * interpolate between dry and wet multipliers by that humidity. Fog multiplies a humidity factor
 * by a season factor and a temperature factor.
 */
package com.norrirex.tfcweathersystems.weather;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;

public final class ClimateFormationWeights {
    private ClimateFormationWeights() {
    }

    public static float humidity(WeatherClimateSample sample, ServerConfigSnapshot.Climate settings) {
        // For example, average rainfall 250 gives 0.5 and instant rainfall 100 gives 0.2, so with
        // weights 0.6 and 0.4 the humidity is 0.3 + 0.08 = 0.38.
        double average = FrontGeometry.clamp(sample.averageRainfall() / 500.0D, 0.0D, 1.0D);
        double instant = FrontGeometry.clamp(sample.instantRainfall() / 500.0D, 0.0D, 1.0D);
        return (float) FrontGeometry.clamp(
                average * settings.averageRainfallWeight() + instant * settings.instantRainfallWeight(),
                0.0D,
                1.0D
        );
    }

    public static double primaryMultiplier(WeatherEventDefinition definition, WeatherClimateSample sample,
                                           ServerConfigSnapshot snapshot) {
        float humidity = humidity(sample, snapshot.climate());
        // Drought definitions use the drought pair and all others use the rain pair. Humidity 0
        // gives the dry multiplier and humidity 1 gives the wet one.
        if (definition.isDrought()) {
            return lerp(snapshot.climate().droughtDryMultiplier(), snapshot.climate().droughtWetMultiplier(),
                    humidity);
        }
        return lerp(snapshot.climate().rainDryMultiplier(), snapshot.climate().rainWetMultiplier(), humidity);
    }

    public static double fogMultiplier(WeatherClimateSample sample, ServerConfigSnapshot snapshot) {
        ServerConfigSnapshot.Fog fog = snapshot.fog();
        double humidityMultiplier = lerp(fog.dryHumidityMultiplier(), fog.wetHumidityMultiplier(),
                humidity(sample, snapshot.climate()));
        double seasonMultiplier = switch (sample.seasonIndex()) {
            case 0 -> fog.springMultiplier();
            case 1 -> fog.summerMultiplier();
            case 2 -> fog.autumnMultiplier();
            case 3 -> fog.winterMultiplier();
            // Any season index outside 0..3 falls back to the spring multiplier.
            default -> fog.springMultiplier();
        };
        double temperatureMultiplier;
        // Both bounds are strict. The cold test runs first, so it wins if the configured bounds
        // overlap.
        if (sample.baseTemperature() < fog.coldBoundaryCelsius()) {
            temperatureMultiplier = fog.coldMultiplier();
        } else if (sample.baseTemperature() > fog.warmSuppressionCelsius()) {
            temperatureMultiplier = fog.warmMultiplier();
        } else {
            temperatureMultiplier = 1.0D;
        }
        // For example, a humidity factor of 1.0, a winter factor of 2.0 and a temperature between
        // the bounds give 2.0.
        return humidityMultiplier * seasonMultiplier * temperatureMultiplier;
    }

    private static double lerp(double first, double second, double alpha) {
        return first + (second - first) * alpha;
    }
}
