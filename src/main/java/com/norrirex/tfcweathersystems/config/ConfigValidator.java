/*
 * Checks a server weather configuration snapshot and collects every problem found as text, instead
 * of stopping at the first one. validate runs one private checker per config section, and each
 * checker appends to the same error list; the general and primary-event checkers also get the
 * warning list. validate then runs two checks that span sections: whether a front can reach past
 * the searched neighbour regions, and whether the stored hashes match those recomputed from the
 * snapshot's contents. Shared range helpers build uniform messages with inclusive bounds.
 * validateOrThrow turns any errors into one IllegalArgumentException, while warnings only travel
 * inside ValidationResult and never make a configuration invalid.
 */
package com.norrirex.tfcweathersystems.config;

import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.WeatherEventDefinition;
import com.norrirex.tfcweathersystems.weather.WindEventDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class ConfigValidator {
    /**
     * Absolute tolerance used by the front-reach check and the climate weight sum; the terrain,
     * event probability and snow distribution checks use their own literal tolerances instead.
     */
    private static final double EPSILON = 1.0e-6;
    /**
     * Canonical order of primary events: validateEventDefinitions requires the configured list to
     * equal this one element by element, so reordering or extending it changes which
     * configurations pass, and a new ID with no case in expectedPrimaryFlags is expected to carry
     * flags 0.
     */
    private static final List<ResourceLocation> PRIMARY_IDS = List.of(
            BuiltinWeatherEvents.HEAVY_RAIN,
            BuiltinWeatherEvents.VERY_HEAVY_RAIN,
            BuiltinWeatherEvents.DISASTER_RAIN,
            BuiltinWeatherEvents.INTERMITTENT_HEAVY,
            BuiltinWeatherEvents.INTERMITTENT_EXTREME,
            BuiltinWeatherEvents.NORMAL_DROUGHT,
            BuiltinWeatherEvents.SEVERE_DROUGHT,
            BuiltinWeatherEvents.DISASTER_DROUGHT,
            BuiltinWeatherEvents.BLIZZARD
    );
    /**
     * Canonical order of wind modifiers, compared element by element with the configured wind list
     * in validateWindDefinitions.
     */
    private static final List<ResourceLocation> WIND_IDS = List.of(
            BuiltinWeatherEvents.NORMAL_WIND,
            BuiltinWeatherEvents.STRONG_WIND,
            BuiltinWeatherEvents.DISASTER_WIND
    );

    /**
     * Static-only class; the private constructor prevents instances.
     */
    private ConfigValidator() {
    }

    /**
     * Runs every section check even after earlier ones fail, so one call reports all problems
     * together; out-of-range values become messages rather than exceptions.
     */
    public static ValidationResult validate(ServerConfigSnapshot config) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // Zero and negative values are rejected and Long.MAX_VALUE is excluded too, so accepted
        // IDs run from 1 to Long.MAX_VALUE - 1.
        if (config.profileId() <= 0L || config.profileId() == Long.MAX_VALUE) {
            errors.add("profileId must be in [1, Long.MAX_VALUE - 1]");
        }
        validateGeneral(config.general(), errors, warnings);
        validateSimulation(config.simulation(), errors);
        // Gets the warning list because this check can warn that the event probabilities leave
        // little chance of no event.
        validateEventDefinitions(config.primaryEvents(), errors, warnings);
        validateIntensity(config.intensity(), errors);
        validateClimate(config.climate(), errors);
        validateTemperature(config.temperature(), errors);
        validateFog(config.fog(), errors);
        validateWindDefinitions(config.windEvents(), errors);
        validateTerrain(config.terrain(), errors);
        validateThunderstorm(config.thunderstorm(), errors);
        validateBlizzard(config.blizzard(), errors);
        validateSnow(config.snow(), errors);
        validatePerformance(config.performance(), errors);
        validateNetwork(config.network(), errors);

        // Largest radius scale over all primary events, or 1.0 when the list is empty, so the
        // reach bound covers the widest front the config allows.
        double maxRadiusScale = config.primaryEvents().stream()
                .mapToDouble(WeatherEventDefinition::radiusScale)
                .max()
                .orElse(1.0);
        // Longest possible event duration in days, computed through maximumDurationDays so
        // intermittent events count their full burst-and-gap span; 1.0 when the list is empty.
        double maxDuration = config.primaryEvents().stream()
                .mapToDouble(ConfigValidator::maximumDurationDays)
                .max()
                .orElse(1.0);
        ServerConfigSnapshot.Simulation simulation = config.simulation();
        // Worst-case distance a front can reach from its origin: the widest radius plus the
        // fastest movement kept up for the longest duration. Example: majorRadiusBlocks 1024 at
        // scale 1.5 gives 1536, plus 128 blocks per day over 5 days gives 640, so the reach is
        // 2176.
        double maximumReach = simulation.majorRadiusBlocks() * maxRadiusScale
                + simulation.movementMaxBlocksPerDay() * maxDuration;
        // Distance to the nearest region outside the candidate neighbour radius, with a quarter
        // region of margin. Example: radius 1 and regionSizeBlocks 2048 give 1.25 * 2048 = 2560,
        // so the 2176 reach above passes; with regionSizeBlocks 1024 the limit is 1280 and it
        // fails.
        double nearestExcludedSource = (simulation.maxCandidateNeighborRadius() + 0.25)
                * simulation.regionSizeBlocks();
        // Applies only when the reach is finite; EPSILON keeps a reach equal to the limit, apart
        // from rounding, from being reported.
        if (Double.isFinite(maximumReach) && maximumReach > nearestExcludedSource + EPSILON) {
            errors.add("Front radius and displacement can reach an excluded source region; "
                    + "increase maxCandidateNeighborRadius or reduce front reach");
        }
        // Runs last and does not depend on the checks above, so hash mismatches are reported
        // alongside any value errors.
        verifyStoredHashes(config, errors);
        return new ValidationResult(errors, warnings);
    }

    /**
     * For callers that must reject a bad config outright: every error, joined with "; ", becomes
     * the exception message, and warnings alone never cause a throw.
     */
    public static void validateOrThrow(ServerConfigSnapshot config) {
        ValidationResult result = validate(config);
        if (!result.valid()) {
            throw new IllegalArgumentException(String.join("; ", result.errors()));
        }
    }

    /**
     * An ID in both lists is only a warning, while more than 256 entries in either list is an
     * error. retainAll works on a fresh copy, so the config's own allowlist is left unchanged.
     */
    private static void validateGeneral(ServerConfigSnapshot.General general,
            List<String> errors, List<String> warnings) {
        Set<ResourceLocation> overlap = new HashSet<>(general.dimensionAllowlist());
        overlap.retainAll(general.dimensionDenylist());
        if (!overlap.isEmpty()) {
            warnings.add("Dimension IDs present in both allowlist and denylist are denied: "
                    + overlap);
        }
        if (general.dimensionAllowlist().size() > 256
                || general.dimensionDenylist().size() > 256) {
            errors.add("Dimension allowlist and denylist may contain at most 256 entries each");
        }
    }

    private static void validateSimulation(ServerConfigSnapshot.Simulation value,
            List<String> errors) {
        // The null test comes first, so isBlank and length are never called on null; blank and
        // over-long salts get the same message.
        if (value.seedSalt() == null || value.seedSalt().isBlank()
                || value.seedSalt().length() > 128) {
            errors.add("simulation.seedSalt must contain 1 to 128 non-blank characters");
        }
        // Region size also sets the limit of the front-reach check at the end of validate.
        integerRange("simulation.regionSizeBlocks", value.regionSizeBlocks(), 512, 8192, errors);
        integerRange("simulation.queryTileSizeBlocks", value.queryTileSizeBlocks(), 16, 256, errors);
        integerRange("simulation.scheduleEpochDays", value.scheduleEpochDays(), 1, 8, errors);
        integerRange("simulation.majorRadiusBlocks", value.majorRadiusBlocks(), 256, 4096, errors);
        integerRange("simulation.minorRadiusBlocks", value.minorRadiusBlocks(), 128, 4096, errors);
        finiteRange("simulation.edgeFeatherFraction", value.edgeFeatherFraction(), 0.05, 0.5,
                errors);
        finiteRange("simulation.movementMinBlocksPerDay", value.movementMinBlocksPerDay(), 0.0,
                512.0, errors);
        finiteRange("simulation.movementMaxBlocksPerDay", value.movementMaxBlocksPerDay(), 0.0,
                512.0, errors);
        integerRange("simulation.maxCandidateNeighborRadius",
                value.maxCandidateNeighborRadius(), 1, 2, errors);
        integerRange("simulation.historyLookbackDays", value.historyLookbackDays(), 1, 32, errors);
        integerRange("simulation.queryBucketCalendarTicks", value.queryBucketCalendarTicks(),
                20, 2000, errors);
        // Checks that span fields run even when a field already failed its range, so one bad value
        // can produce two messages.
        if (value.minorRadiusBlocks() > value.majorRadiusBlocks()) {
            errors.add("simulation.minorRadiusBlocks must not exceed majorRadiusBlocks");
        }
        if (value.movementMinBlocksPerDay() > value.movementMaxBlocksPerDay()) {
            errors.add("simulation.movementMinBlocksPerDay must not exceed movementMaxBlocksPerDay");
        }
        finiteRange("simulation.directionDeviationDegrees",
                value.directionDeviationDegrees(), 0.0, 60.0, errors);
        finiteRange("simulation.motionPeriodDays", value.motionPeriodDays(), 0.25, 8.0, errors);
        integerRange("simulation.coreCountMin", value.coreCountMin(), 1, 8, errors);
        integerRange("simulation.coreCountMax", value.coreCountMax(), 1, 8, errors);
        // Equal bounds, such as 3 and 3, form a valid fixed core count; only a minimum above the
        // maximum fails.
        if (value.coreCountMin() > value.coreCountMax()) {
            errors.add("Core count minimum must not exceed maximum");
        }
        finiteRange("simulation.coreBackgroundStrength",
                value.coreBackgroundStrength(), 0.0, 1.0, errors);
        finiteRange("simulation.coreRelativeSpeedBlocksPerDay",
                value.coreRelativeSpeedBlocksPerDay(), 0.0, 128.0, errors);
    }

    /**
     * Checks primary events in two passes: first the whole list against PRIMARY_IDS, then rules
     * for each definition, while adding a scaled probability over every entry.
     */
    private static void validateEventDefinitions(List<WeatherEventDefinition> definitions,
            List<String> errors, List<String> warnings) {
        List<ResourceLocation> actualOrder = definitions.stream()
                .map(WeatherEventDefinition::id)
                .toList();
        // A missing, extra, duplicated or reordered entry fails this single check; the loop below
        // then adds the more specific duplicate or unknown-ID messages.
        if (!actualOrder.equals(PRIMARY_IDS)) {
            errors.add("Primary weather definitions must contain each built-in event exactly once "
                    + "in canonical order");
        }
        Set<ResourceLocation> ids = new HashSet<>();
        double supersetProbability = 0.0;
        for (WeatherEventDefinition definition : definitions) {
            if (!ids.add(definition.id())) {
                errors.add("Duplicate primary event ID " + definition.id());
            }
            // Added before the unknown-ID check, so duplicate and unknown entries still count
            // toward the probability total.
            supersetProbability += definition.chancePerRegionDay() * 1.8;
            if (!PRIMARY_IDS.contains(definition.id())) {
                errors.add("Unknown primary weather event ID " + definition.id());
                // An unknown ID has no expected flags, so every later check for that entry is
                // skipped.
                continue;
            }
            int expectedFlags = expectedPrimaryFlags(definition.id());
            // Intermittent is expected exactly when the flags are 4, and flags must match exactly,
            // so one definition cannot combine the values of several kinds.
            boolean expectedIntermittent = expectedFlags == 4;
            if (definition.flags() != expectedFlags
                    || definition.isIntermittent() != expectedIntermittent) {
                errors.add("Invalid flags or intermittent settings for " + definition.id());
            }
            if (expectedIntermittent) {
                WeatherEventDefinition.IntermittentSettings intermittent =
                        definition.intermittent();
                // Each minimum may equal its maximum, for example bursts of 10 to 10 minutes; only
                // a minimum above its maximum is an error.
                if (intermittent.burstMinMinutes() > intermittent.burstMaxMinutes()
                        || intermittent.gapMinMinutes() > intermittent.gapMaxMinutes()
                        || intermittent.burstCountMin() > intermittent.burstCountMax()) {
                    errors.add("Invalid intermittent range for " + definition.id());
                }
            } else if (!definition.intermittent().equals(
                    WeatherEventDefinition.IntermittentSettings.NONE)) {
                errors.add("Continuous event " + definition.id()
                        + " must not carry hidden intermittent settings");
            }
            // A drought needs both bounds exactly 0.0f; on failure the loop moves to the next
            // entry and skips the checks below for this one.
            if (definition.isDrought()
                    && (definition.precipitationMin() != 0.0f
                    || definition.precipitationMax() != 0.0f)) {
                errors.add("Drought event " + definition.id()
                        + " must have zero precipitation");
                continue;
            }
            // A blizzard needs both bounds exactly 1.0f; a mismatch also skips the rain check
            // below.
            if (definition.isBlizzard()
                    && (definition.precipitationMin() != 1.0f
                    || definition.precipitationMax() != 1.0f)) {
                errors.add("Blizzard must have fixed 100% precipitation");
                continue;
            }
            // For rain only the maximum must be positive, so a minimum of 0 with a positive
            // maximum passes.
            if (!definition.isDrought() && !definition.isBlizzard()
                    && definition.precipitationMax() <= 0.0f) {
                errors.add("Rain event " + definition.id()
                        + " must have positive precipitation");
            }
        }
        // The bound just above 1 absorbs rounding in the sum. Example: chances adding to 0.4 scale
        // to 0.72 with no message; 0.5 scales to 0.9, a warning; 0.56 scales to 1.008, an error.
        if (supersetProbability > 1.000001) {
            errors.add("Primary event probabilities are too large for one-candidate-per-day scheduling");
        } else if (supersetProbability > 0.75) {
            warnings.add("Primary event probabilities leave little no-event probability");
        }
    }

    // Flag values: 2 = blizzard, 1 = drought, 4 = intermittent, 0 = plain rain.
    private static int expectedPrimaryFlags(ResourceLocation id) {
        // Blizzard is tested first, then the three drought IDs and the two intermittent IDs; every
        // other ID, including the three rain events, falls through to 0.
        if (id.equals(BuiltinWeatherEvents.BLIZZARD)) {
            return 2;
        }
        if (id.equals(BuiltinWeatherEvents.NORMAL_DROUGHT)
                || id.equals(BuiltinWeatherEvents.SEVERE_DROUGHT)
                || id.equals(BuiltinWeatherEvents.DISASTER_DROUGHT)) {
            return 1;
        }
        if (id.equals(BuiltinWeatherEvents.INTERMITTENT_HEAVY)
                || id.equals(BuiltinWeatherEvents.INTERMITTENT_EXTREME)) {
            return 4;
        }
        return 0;
    }

    /**
     * All bounds are inclusive, so a ramp time of zero is accepted; mechanicalThreshold may be at
     * most 0.25.
     */
    private static void validateIntensity(ServerConfigSnapshot.Intensity value,
            List<String> errors) {
        finiteRange("intensity.rampInDefaultSeconds", value.rampInDefaultSeconds(), 0.0, 600.0,
                errors);
        finiteRange("intensity.rampOutDefaultSeconds", value.rampOutDefaultSeconds(), 0.0, 600.0,
                errors);
        longRange("intensity.primaryVariationPeriodCalendarTicks",
                value.primaryVariationPeriodCalendarTicks(), 200L, 96_000L, errors);
        longRange("intensity.secondaryVariationPeriodCalendarTicks",
                value.secondaryVariationPeriodCalendarTicks(), 200L, 192_000L, errors);
        finiteRange("intensity.primaryVariationWeight", value.primaryVariationWeight(),
                0.0, 1.0, errors);
        finiteRange("intensity.mechanicalThreshold", value.mechanicalThreshold(), 0.0,
                0.25, errors);
    }

    private static void validateClimate(ServerConfigSnapshot.Climate value, List<String> errors) {
        finiteRange("climate.averageRainfallWeight", value.averageRainfallWeight(), 0.0, 1.0,
                errors);
        finiteRange("climate.instantRainfallWeight", value.instantRainfallWeight(), 0.0, 1.0,
                errors);
        finiteRange("climate.rainDryMultiplier", value.rainDryMultiplier(), 0.0, 4.0, errors);
        finiteRange("climate.rainWetMultiplier", value.rainWetMultiplier(), 0.0, 4.0, errors);
        finiteRange("climate.droughtDryMultiplier", value.droughtDryMultiplier(), 0.0, 4.0, errors);
        finiteRange("climate.droughtWetMultiplier", value.droughtWetMultiplier(), 0.0, 4.0, errors);
        // The weights must add to 1 within EPSILON: 0.3 and 0.7 pass, 0.3 and 0.6 fail. The
        // finiteness test only keeps a non-finite sum from adding a second message, since each
        // weight is already range-checked.
        double rainfallWeight = value.averageRainfallWeight() + value.instantRainfallWeight();
        if (Double.isFinite(rainfallWeight)
                && Math.abs(rainfallWeight - 1.0) > EPSILON) {
            errors.add("climate averageRainfallWeight and instantRainfallWeight must sum to 1");
        }
    }

    private static void validateTemperature(ServerConfigSnapshot.Temperature value,
            List<String> errors) {
        finiteRange("temperature.warmThresholdCelsius", value.warmThresholdCelsius(), -50.0, 50.0,
                errors);
        finiteRange("temperature.coldThresholdCelsius", value.coldThresholdCelsius(), -50.0, 50.0,
                errors);
        finiteRange("temperature.warmPrecipitationOffsetCelsius",
                value.warmPrecipitationOffsetCelsius(), -20.0, 20.0, errors);
        finiteRange("temperature.coldPrecipitationOffsetCelsius",
                value.coldPrecipitationOffsetCelsius(), -20.0, 20.0, errors);
        finiteRange("temperature.blizzardAdditionalOffsetCelsius",
                value.blizzardAdditionalOffsetCelsius(), -30.0, 0.0, errors);
        finiteRange("temperature.snowTypeThresholdCelsius",
                value.snowTypeThresholdCelsius(), -20.0, 20.0, errors);
        finiteRange("temperature.transitionInDefaultSeconds",
                value.transitionInDefaultSeconds(), 0.0, 600.0, errors);
        finiteRange("temperature.transitionOutDefaultSeconds",
                value.transitionOutDefaultSeconds(), 0.0, 600.0, errors);
        // Strictly below: equal thresholds are rejected, unlike most minimum/maximum pairs in this
        // class, which allow equality.
        if (value.coldThresholdCelsius() >= value.warmThresholdCelsius()) {
            errors.add("temperature.coldThresholdCelsius must be below warmThresholdCelsius");
        }
    }

    private static void validateFog(ServerConfigSnapshot.Fog value, List<String> errors) {
        integerRange("fog.denseHeightBlocks", value.denseHeightBlocks(), 2, 64, errors);
        integerRange("fog.upperFeatherBlocks", value.upperFeatherBlocks(), 1, 64, errors);
        finiteRange("fog.baseChancePerDay", value.baseChancePerDay(), 0.0, 1.0, errors);
        finiteRange("fog.formationStartHour", value.formationStartHour(), 0.0, 24.0, errors);
        finiteRange("fog.formationEndHour", value.formationEndHour(), 0.0, 24.0, errors);
        finiteRange("fog.warmEndHour", value.warmEndHour(), 0.0, 24.0, errors);
        finiteRange("fog.coldEndHour", value.coldEndHour(), 0.0, 24.0, errors);
        finiteRange("fog.coldBoundaryCelsius", value.coldBoundaryCelsius(), -30.0, 30.0, errors);
        finiteRange("fog.warmSuppressionCelsius", value.warmSuppressionCelsius(), -10.0, 50.0,
                errors);
        finiteRange("fog.weakVisibilityBlocks", value.weakVisibilityBlocks(), 3.0, 512.0, errors);
        finiteRange("fog.strongVisibilityBlocks", value.strongVisibilityBlocks(), 1.0, 75.0,
                errors);
        longRange("fog.formationRampCalendarTicks", value.formationRampCalendarTicks(),
                20L, 12_000L, errors);
        longRange("fog.precipitationDissolveCalendarTicks",
                value.precipitationDissolveCalendarTicks(), 20L, 12_000L, errors);
        finiteRange("fog.dryHumidityMultiplier", value.dryHumidityMultiplier(), 0.0, 4.0, errors);
        finiteRange("fog.wetHumidityMultiplier", value.wetHumidityMultiplier(), 0.0, 4.0, errors);
        finiteRange("fog.springMultiplier", value.springMultiplier(), 0.0, 4.0, errors);
        finiteRange("fog.summerMultiplier", value.summerMultiplier(), 0.0, 4.0, errors);
        finiteRange("fog.autumnMultiplier", value.autumnMultiplier(), 0.0, 4.0, errors);
        finiteRange("fog.winterMultiplier", value.winterMultiplier(), 0.0, 4.0, errors);
        finiteRange("fog.coldMultiplier", value.coldMultiplier(), 0.0, 4.0, errors);
        finiteRange("fog.warmMultiplier", value.warmMultiplier(), 0.0, 4.0, errors);
        // Hours must run start <= formation end <= warm end <= cold end, with equality allowed, so
        // a formation window that wraps past midnight, such as 20 to 6, is rejected.
        if (value.formationStartHour() > value.formationEndHour()
                || value.formationEndHour() > value.warmEndHour()
                || value.warmEndHour() > value.coldEndHour()) {
            errors.add("Fog formation/end hours are not ordered");
        }
        // Strict comparison: an equal boundary and suppression temperature is an error.
        if (value.coldBoundaryCelsius() >= value.warmSuppressionCelsius()) {
            errors.add("fog.coldBoundaryCelsius must be below warmSuppressionCelsius");
        }
        // Strong fog visibility may equal weak fog visibility but must not be farther.
        if (value.strongVisibilityBlocks() > value.weakVisibilityBlocks()) {
            errors.add("fog.strongVisibilityBlocks must not exceed weakVisibilityBlocks");
        }
    }

    /**
     * Same two-pass shape as the primary events, but without flag checks for each definition and
     * with no warning tier.
     */
    private static void validateWindDefinitions(List<WindEventDefinition> definitions,
            List<String> errors) {
        List<ResourceLocation> actualOrder = definitions.stream()
                .map(WindEventDefinition::id)
                .toList();
        if (!actualOrder.equals(WIND_IDS)) {
            errors.add("Wind definitions must contain each built-in modifier exactly once "
                    + "in canonical order");
        }
        double probability = 0.0;
        Set<ResourceLocation> ids = new HashSet<>();
        for (WindEventDefinition definition : definitions) {
            if (!ids.add(definition.id())) {
                errors.add("Duplicate wind event ID " + definition.id());
            }
            probability += definition.chancePerRegionDay();
            if (!WIND_IDS.contains(definition.id())) {
                errors.add("Unknown wind event ID " + definition.id());
            }
        }
        // Example: chances 0.3, 0.2 and 0.1 add to 0.6 and scale to 0.9, which passes; a sum of
        // 0.7 scales to 1.05 and fails.
        if (probability * 1.5 > 1.000001) {
            errors.add("Wind event probabilities are too large for one-candidate-per-day scheduling");
        }
    }

    private static void validateTerrain(ServerConfigSnapshot.Terrain value, List<String> errors) {
        integerRange("terrain.sectorSizeBlocks", value.sectorSizeBlocks(), 16, 256, errors);
        integerRange("terrain.cacheTtlDays", value.cacheTtlDays(), 1, 365, errors);
        finiteRange("terrain.maxProbabilityMultiplier", value.maxProbabilityMultiplier(), 1.0, 4.0,
                errors);
        finiteRange("terrain.minProbabilityMultiplier", value.minProbabilityMultiplier(), 0.0, 1.0,
                errors);
        finiteRange("terrain.openWeight", value.openWeight(), 0.0, 1.0, errors);
        finiteRange("terrain.coastWeight", value.coastWeight(), 0.0, 1.0, errors);
        finiteRange("terrain.peakWeight", value.peakWeight(), 0.0, 1.0, errors);
        finiteRange("terrain.channelWeight", value.channelWeight(), 0.0, 1.0, errors);
        finiteRange("terrain.vegetationShelterWeight", value.vegetationShelterWeight(), 0.0, 1.0,
                errors);
        // The range checks above already keep the minimum at or below 1 and the maximum at or
        // above 1; this check reports the relation directly as well.
        if (value.minProbabilityMultiplier() > value.maxProbabilityMultiplier()) {
            errors.add("terrain.minProbabilityMultiplier must not exceed maxProbabilityMultiplier");
        }
        double terrainWeight = value.openWeight() + value.coastWeight() + value.peakWeight()
                + value.channelWeight() + value.vegetationShelterWeight();
        // A looser tolerance of 1e-5 than EPSILON; five weights of 0.2 each add to 1 and pass.
        if (Double.isFinite(terrainWeight)
                && Math.abs(terrainWeight - 1.0) > 1.0e-5) {
            errors.add("Terrain weights must sum to 1");
        }
    }

    private static void validateThunderstorm(ServerConfigSnapshot.Thunderstorm value,
            List<String> errors) {
        finiteRange("thunderstorm.activationPrecipitation",
                value.activationPrecipitation(), 0.0, 1.0, errors);
        finiteRange("thunderstorm.deactivationPrecipitation",
                value.deactivationPrecipitation(), 0.0, 1.0, errors);
        finiteRange("thunderstorm.activationWind", value.activationWind(), 0.0, 1.0, errors);
        finiteRange("thunderstorm.deactivationWind", value.deactivationWind(), 0.0, 1.0, errors);
        // Checked separately for precipitation and wind, with equality allowed, so each condition
        // switches off at or below the level that switched it on.
        if (value.deactivationPrecipitation() > value.activationPrecipitation()
                || value.deactivationWind() > value.activationWind()) {
            errors.add("Thunderstorm deactivation thresholds cannot exceed activation thresholds");
        }
    }

    private static void validateBlizzard(ServerConfigSnapshot.Blizzard value, List<String> errors) {
        finiteRange("blizzard.eligibilityBaseTemperatureCelsius",
                value.eligibilityBaseTemperatureCelsius(), -50.0, 20.0, errors);
        // Blizzard settings have range checks only; nothing here relates them to each other or to
        // other sections.
        finiteRange("blizzard.visibilityBlocks", value.visibilityBlocks(), 1.0, 32.0, errors);
        finiteRange("blizzard.snowOpportunityMultiplier",
                value.snowOpportunityMultiplier(), 1.0, 16.0, errors);
        finiteRange("blizzard.icicleOpportunityMultiplier",
                value.icicleOpportunityMultiplier(), 0.0, 16.0, errors);
        finiteRange("blizzard.iceOpportunityMultiplier",
                value.iceOpportunityMultiplier(), 0.0, 8.0, errors);
        finiteRange("blizzard.minimumWindMagnitude", value.minimumWindMagnitude(), 0.0, 1.0,
                errors);
    }

    private static void validateSnow(ServerConfigSnapshot.Snow value, List<String> errors) {
        finiteRange("snow.moderateThreshold", value.moderateThreshold(), 0.0, 1.0, errors);
        finiteRange("snow.heavyThreshold", value.heavyThreshold(), 0.0, 1.0, errors);
        finiteRange("snow.extremeThreshold", value.extremeThreshold(), 0.0, 1.0, errors);
        integerRange("snow.maxVerticalSearchBlocks", value.maxVerticalSearchBlocks(), 2, 64,
                errors);
        longRange("snow.overCapLayerIntervalCalendarTicks",
                value.overCapLayerIntervalCalendarTicks(), 20L, 24_000L, errors);
        integerRange("snow.overCapSamplesPerSecond", value.overCapSamplesPerSecond(), 0, 256,
                errors);
        integerRange("snow.settlingIntervalGameTicks", value.settlingIntervalGameTicks(),
                20, 72_000, errors);
        integerRange("snow.settlingAttemptsPerCycle", value.settlingAttemptsPerCycle(),
                0, 256, errors);
        integerRange("snow.settlingMinDifferenceLayers",
                value.settlingMinDifferenceLayers(), 2, 32, errors);
        finiteRange("snow.settlingMaximumPrecipitation",
                value.settlingMaximumPrecipitation(), 0.0, 1.0, errors);
        // Keys name these values settling, but they are read from the spreading sub-record;
        // messages use the keys as written.
        finiteRange("snow.settlingTransferChance",
                value.spreading().transferChance(), 0.0, 1.0, errors);
        integerRange("snow.settlingCooldownGameTicks",
                value.spreading().cooldownGameTicks(), 0, 72_000, errors);
        integerRange("snow.settlingReadsPerTick",
                value.spreading().readsPerTick(), 64, 4096, errors);
        integerRange("snow.settlingMinimumSourceLayers",
                value.spreading().minimumSourceLayers(), 2, 2_048, errors);
        // The read budget must cover this bound. Example: 16 search blocks need 25 * 18 + 32 = 482
        // reads per tick, and the maximum of 64 needs 1682. Runs even when maxVerticalSearchBlocks
        // itself is out of range.
        if (value.spreading().readsPerTick()
                < 25 * (value.maxVerticalSearchBlocks() + 2) + 32) {
            errors.add("snow.settlingReadsPerTick must cover 25*(maxVerticalSearchBlocks+2)+32 complete reads");
        }
        // Written as a negated conjunction, so equal thresholds pass and any step that decreases
        // fails.
        if (!(value.moderateThreshold() <= value.heavyThreshold()
                && value.heavyThreshold() <= value.extremeThreshold())) {
            errors.add("Snow intensity thresholds must be ordered moderate <= heavy <= extreme");
        }
        validateDepthBands(value.depthBands(), errors);
        validateDistribution("snow.lightDistribution", value.lightDistribution(), errors);
        validateDistribution("snow.moderateDistribution", value.moderateDistribution(), errors);
        validateDistribution("snow.heavyDistribution", value.heavyDistribution(), errors);
        validateDistribution("snow.extremeDistribution", value.extremeDistribution(), errors);
        validateDistribution("snow.blizzardDistribution", value.blizzardDistribution(), errors);
    }

    private static void validatePerformance(ServerConfigSnapshot.Performance value,
            List<String> errors) {
        // Zero is accepted for most budgets, but the cache has a floor of 128 entries.
        integerRange("performance.weatherCacheEntriesPerDimension",
                value.weatherCacheEntriesPerDimension(), 128, 65_536, errors);
        integerRange("performance.maxTerrainClassificationsPerTick",
                value.maxTerrainClassificationsPerTick(), 0, 64, errors);
        integerRange("performance.maxExtraSnowMutationsPerTick",
                value.maxExtraSnowMutationsPerTick(), 0, 1_024, errors);
        integerRange("performance.maxQueuedSnowMutations",
                value.maxQueuedSnowMutations(), 0, 65_536, errors);
        integerRange("performance.maxOverCapRemovalsPerSecond",
                value.maxOverCapRemovalsPerSecond(), 0, 256, errors);
        integerRange("performance.maxSettlingTransfersPerCycle",
                value.maxSettlingTransfersPerCycle(), 0, 256, errors);
    }

    private static void validateNetwork(ServerConfigSnapshot.Network value, List<String> errors) {
        integerRange("network.maxInterestRefreshesPerTick",
                value.maxInterestRefreshesPerTick(), 1, 32, errors);
        // Both correction intervals must be at least 20 ticks, and the idle interval may run to
        // twice the active one's maximum.
        integerRange("network.activeCorrectionIntervalTicks",
                value.activeCorrectionIntervalTicks(), 20, 6_000, errors);
        integerRange("network.idleCorrectionIntervalTicks",
                value.idleCorrectionIntervalTicks(), 20, 12_000, errors);
        integerRange("network.maxPayloadBytes", value.maxPayloadBytes(), 512, 32_767, errors);
    }

    /**
     * Each entry is "temperature:cap", ordered from coldest to warmest. Example: "-10:-1", "0:8",
     * "5:4" passes; following "0:8" with "5:10" fails because the cap rises.
     */
    private static void validateDepthBands(List<String> values, List<String> errors) {
        // An over-long list is reported but its entries are still checked; only an empty list
        // returns early.
        if (values.isEmpty() || values.size() > 64) {
            errors.add("snow.depthBands must contain between 1 and 64 temperature bands");
            if (values.isEmpty()) {
                return;
            }
        }
        // Negative infinity lets any finite first temperature pass the increasing test; the index
        // > 0 guard below means the starting previousCap is never compared.
        float previousTemperature = Float.NEGATIVE_INFINITY;
        int previousCap = Integer.MAX_VALUE;
        for (int index = 0; index < values.size(); index++) {
            String entry = values.get(index);
            if (entry.length() > 64) {
                errors.add("Snow depth band entries may not exceed 64 characters");
                // Skipped entries leave the previous temperature and cap unchanged, so the next
                // entry is compared with the last entry that parsed.
                continue;
            }
            // Limit -1 keeps trailing empty pieces, so "5:" splits into two pieces and then fails
            // parseInt as a numeric error, while "5:1:2" has three pieces and fails here.
            String[] pieces = entry.split(":", -1);
            if (pieces.length != 2) {
                errors.add("Invalid snow depth band '" + entry + "'");
                continue;
            }
            try {
                float temperature = Float.parseFloat(pieces[0].trim());
                int cap = Integer.parseInt(pieces[1].trim());
                // isFinite rejects the "NaN" and "Infinity" texts that parseFloat accepts.
                if (!Float.isFinite(temperature) || temperature <= previousTemperature) {
                    errors.add("Snow depth temperatures must be finite and strictly increasing");
                }
                // -1 marks an unlimited cap and is allowed only on the first, coldest band.
                if (cap == -1 && index != 0) {
                    errors.add("Only the coldest snow depth band may be unlimited (-1)");
                }
                if (cap < -1 || cap > 2_048) {
                    errors.add("Snow depth caps must be -1 or in [0, 2048]");
                }
                // After an unlimited band any cap may follow; otherwise caps may stay equal or
                // fall as temperature rises.
                if (index > 0 && previousCap != -1 && cap > previousCap) {
                    errors.add("Snow depth caps must not increase toward warmer temperatures");
                }
                // Updated even when this entry produced errors, as long as both numbers parsed.
                previousTemperature = temperature;
                previousCap = cap;
            } catch (NumberFormatException exception) {
                errors.add("Invalid numeric snow depth band '" + entry + "'");
            }
        }
    }

    private static void validateDistribution(String key, List<String> values,
            List<String> errors) {
        if (values.isEmpty() || values.size() > 64) {
            errors.add(key + " must contain between 1 and 64 entries");
            if (values.isEmpty()) {
                return;
            }
        }
        Set<Integer> layerCounts = new HashSet<>();
        double total = 0.0;
        for (String entry : values) {
            if (entry.length() > 64) {
                errors.add(key + " entries may not exceed 64 characters");
                continue;
            }
            String[] pieces = entry.split("@", -1);
            if (pieces.length != 2) {
                errors.add("Invalid " + key + " entry '" + entry + "'");
                continue;
            }
            try {
                int layers = Integer.parseInt(pieces[0].trim());
                double chance = Double.parseDouble(pieces[1].trim());
                // Because || short-circuits, layerCounts.add runs only when the earlier tests
                // pass, so a rejected entry does not claim its layer count.
                if (layers < 1 || layers > 5 || !Double.isFinite(chance)
                        || chance < 0.0 || !layerCounts.add(layers)) {
                    errors.add("Invalid " + key + " entry '" + entry + "'");
                }
                // Added even when the entry was rejected above, so a bad chance also shows in the
                // total; entries that failed to split or parse add nothing.
                total += chance;
            } catch (NumberFormatException exception) {
                errors.add("Invalid " + key + " entry '" + entry + "'");
            }
        }
        // If every entry was skipped the total stays 0 and this fires too; a NaN chance makes the
        // total NaN, which fails the finiteness test.
        if (!Double.isFinite(total) || Math.abs(total - 1.0) > 1.0e-6) {
            errors.add(key + " probabilities must sum to 1 (was " + total + ")");
        }
    }

    /**
     * Continuous events use durationMaxDays directly. Intermittent events add their longest bursts
     * and the gaps between them, divide by 24 and cap the result at 30. Example: 3 bursts of up to
     * 20 and gaps of up to 10 give 60 + 20 = 80, and 80 / 24 ≈ 3.33.
     */
    private static double maximumDurationDays(WeatherEventDefinition definition) {
        if (!definition.isIntermittent()) {
            return definition.durationMaxDays();
        }
        WeatherEventDefinition.IntermittentSettings settings = definition.intermittent();
        double maximumDefaultMinutes = settings.burstCountMax() * settings.burstMaxMinutes()
                + Math.max(0, settings.burstCountMax() - 1) * settings.gapMaxMinutes();
        return Math.min(30.0, maximumDefaultMinutes / 24.0);
    }

    /**
     * Rebuilds a snapshot from the stored parts, including logging, which no validator here
     * checks, and compares the two hashes that create gives it with the stored ones; each hash is
     * compared separately, so either or both may be reported.
     */
    private static void verifyStoredHashes(ServerConfigSnapshot value, List<String> errors) {
        ServerConfigSnapshot rebuilt = ServerConfigSnapshot.create(
                value.profileId(),
                value.general(),
                value.simulation(),
                value.primaryEvents(),
                value.intensity(),
                value.climate(),
                value.temperature(),
                value.fog(),
                value.windEvents(),
                value.terrain(),
                value.thunderstorm(),
                value.blizzard(),
                value.snow(),
                value.performance(),
                value.network(),
                value.logging());
        if (rebuilt.profileHash() != value.profileHash()) {
            errors.add("Stored weather profile hash does not match its scheduler configuration");
        }
        if (rebuilt.structuralHash() != value.structuralHash()) {
            errors.add("Stored weather structural hash does not match its structural configuration");
        }
    }

    private static void finiteRange(String key, double value, double minimum,
            double maximum, List<String> errors) {
        // Bounds are inclusive; isFinite is tested first because every comparison with NaN is
        // false, so the range tests alone would let NaN through.
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            errors.add(key + " must be finite and in [" + minimum + ", " + maximum + "]");
        }
    }

    private static void integerRange(String key, int value, int minimum, int maximum,
            List<String> errors) {
        // Inclusive bounds; the message leaves out "finite" because an int cannot be non-finite.
        if (value < minimum || value > maximum) {
            errors.add(key + " must be in [" + minimum + ", " + maximum + "]");
        }
    }

    private static void longRange(String key, long value, long minimum, long maximum,
            List<String> errors) {
        // The long counterpart of integerRange, used for the tick-period fields.
        if (value < minimum || value > maximum) {
            errors.add(key + " must be in [" + minimum + ", " + maximum + "]");
        }
    }

    /**
     * List.copyOf gives unmodifiable copies, so callers cannot change the lists they get back.
     * valid depends on errors alone, so a result with warnings but no errors is still valid.
     */
    public record ValidationResult(List<String> errors, List<String> warnings) {
        public ValidationResult {
            errors = List.copyOf(errors);
            warnings = List.copyOf(warnings);
        }

        public boolean valid() {
            return errors.isEmpty();
        }
    }
}
