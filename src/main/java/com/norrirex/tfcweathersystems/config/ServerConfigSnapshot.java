/*
 * Holds one immutable server weather configuration as nested records, one per section, plus a
 * profile id and two derived hashes. create computes structuralHash first from the layout values:
 * seed salt, region, tile, epoch, neighbor, lookback and bucket sizes, terrain sector size and
 * network payload limit. It then computes profileHash, seeded with structuralHash, from every
 * Simulation value, both event lists and the schedule-related intensity and fog values. fullHash
 * additionally folds in every section. withImmediateSettingsFrom merges a newer snapshot but keeps
 * exactly the values those two hashes read, so both hashes survive the merge; withProfileId
 * changes only the id.
 */
package com.norrirex.tfcweathersystems.config;

import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.FrontCoreParameters;
import com.norrirex.tfcweathersystems.weather.FrontMotionParameters;
import com.norrirex.tfcweathersystems.weather.ProceduralSchedule;
import com.norrirex.tfcweathersystems.weather.WeatherEventDefinition;
import com.norrirex.tfcweathersystems.weather.WindEventDefinition;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Components are stored in this order, with profileHash listed before structuralHash, so callers
 * of the canonical constructor must pass them that way round, as create does.
 */
public record ServerConfigSnapshot(
        long profileId,
        General general,
        Simulation simulation,
        List<WeatherEventDefinition> primaryEvents,
        Intensity intensity,
        Climate climate,
        Temperature temperature,
        Fog fog,
        List<WindEventDefinition> windEvents,
        Terrain terrain,
        Thunderstorm thunderstorm,
        Blizzard blizzard,
        Snow snow,
        Performance performance,
        Network network,
        Logging logging,
        long profileHash,
        long structuralHash
) {
    /**
     * Stores both hashes as given without recomputing them; create is the path that derives them
     * from the sections.
     */
    public ServerConfigSnapshot {
        // List.copyOf yields an unmodifiable list, so later changes to the caller's list cannot
        // reach the snapshot; a null list or a null element throws NullPointerException.
        primaryEvents = List.copyOf(primaryEvents);
        windEvents = List.copyOf(windEvents);
    }

    /**
     * Builds the built-in profile with id 1, enabled only for the overworld and with an empty
     * denylist. Fog, Snow and Network go through shorter constructors, so their remaining fields
     * take the fixed defaults written there. For example, maxInterestRefreshesPerTick becomes 4,
     * the fog dense height 16 blocks, and the snow admission policy comes from
     * SnowAdmission.defaults.
     */
    public static ServerConfigSnapshot defaults() {
        return create(1L,
                new General(true, Set.of(ResourceLocation.withDefaultNamespace("overworld")), Set.of()),
                new Simulation("tfcweathersystems:v1", 2048, 64, 1, 1280, 768, 0.30F, 256.0D, 512.0D, 2, 8, 200, true, 20.0D, 1.0D, true, 2, 4, 0.35F, 32.0D),
                BuiltinWeatherEvents.defaultPrimaryEvents(),
                new Intensity(60.0D, 90.0D, 6_000L, 18_000L, 0.65F, 0.01F),
                new Climate(0.70F, 0.30F, 0.55F, 1.65F, 1.70F, 0.45F),
                new Temperature(2.0F, -3.0F, -2.0F, 2.0F, -5.0F, 0.0F, 60.0D, 90.0D),
                new Fog(true, 0.10D, 4.0D, 8.0D, 12.0D, 17.0D, 0.0F, 15.0F, 75.0F, 3.0F, 1_000L, 600L, 0.40F, 1.80F, 1.25F, 0.55F, 1.35F, 1.15F, 1.30F, 0.60F),
                BuiltinWeatherEvents.defaultWindEvents(),
                new Terrain(true, 64, 30, 1.50F, 0.50F, 0.25F, 0.20F, 0.20F, 0.15F, 0.20F),
                new Thunderstorm(0.85F, 0.80F, 0.55F, 0.50F),
                new Blizzard(-2.0F, 2.0F, 4.0F, 4.0F, 2.5F, 0.65F),
                new Snow(
                        List.of("-21:-1", "-15:64", "-11:32", "-8:24", "-6:16", "-4:8", "-2:3"),
                        0.50F, 0.75F, 0.90F,
                        List.of("1@1.0"),
                        List.of("1@0.75", "2@0.20", "3@0.05"),
                        List.of("1@0.50", "2@0.30", "3@0.20"),
                        List.of("2@0.50", "3@0.20", "4@0.20", "5@0.10"),
                        List.of("2@0.20", "3@0.50", "4@0.15", "5@0.15"),
                        16, true, 1_000L, 8, true, 100, 8, 2, 0.50F,
                        Settling.defaults(),
                        true,
                        InitialCover.defaults()),
                new Performance(4_096, 2, 64, 4_096, 8, 8),
                new Network(200, 600, 4_096),
                new Logging(false, false));
    }

    /**
     * Derives both hashes from the given sections and builds the snapshot; withProfileId and
     * withImmediateSettingsFrom both route through here, so their results always carry freshly
     * computed hashes.
     */
    public static ServerConfigSnapshot create(
            long profileId,
            General general,
            Simulation simulation,
            List<WeatherEventDefinition> primaryEvents,
            Intensity intensity,
            Climate climate,
            Temperature temperature,
            Fog fog,
            List<WindEventDefinition> windEvents,
            Terrain terrain,
            Thunderstorm thunderstorm,
            Blizzard blizzard,
            Snow snow,
            Performance performance,
            Network network,
            Logging logging) {
        // Computed first because the schedule hash is seeded with it: a change to any structural
        // value therefore also reaches profileHash, while a change to a schedule-only value such
        // as a primary event leaves structuralHash as it was.
        long structural = structuralHash(simulation, terrain, network);
        long hash = scheduleHash(simulation, primaryEvents, intensity, fog, windEvents, structural);
        // Argument order here matches the record header, which lists the schedule hash before the
        // structural one.
        return new ServerConfigSnapshot(profileId, general, simulation, primaryEvents, intensity,
                climate, temperature, fog, windEvents, terrain, thunderstorm, blizzard, snow,
                performance, network, logging, hash, structural);
    }

    /**
     * Folds each section's hashCode into the mixed structural hash, one section per step, each
     * step feeding the previous result forward. Unlike profileHash it also reacts to sections such
     * as climate, snow or logging. profileId is not an input, so two snapshots that differ only in
     * id give the same value. A record's hashCode is built from all its components, so a field
     * change anywhere in a section is seen here.
     */
    public long fullHash() {
        // Starts from structuralHash rather than profileHash; the schedule values enter instead
        // through the sections mixed below.
        long hash = ProceduralSchedule.mix64(structuralHash);
        hash = mix(hash, general);
        hash = mix(hash, simulation);
        hash = mix(hash, primaryEvents);
        hash = mix(hash, intensity);
        hash = mix(hash, climate);
        hash = mix(hash, temperature);
        hash = mix(hash, fog);
        hash = mix(hash, windEvents);
        hash = mix(hash, terrain);
        hash = mix(hash, thunderstorm);
        hash = mix(hash, blizzard);
        hash = mix(hash, snow);
        hash = mix(hash, performance);
        hash = mix(hash, network);
        hash = mix(hash, logging);
        return hash;
    }

    /**
     * profileId is read by neither hash, so the recomputed profileHash and structuralHash equal
     * this snapshot's; only the id differs.
     */
    public ServerConfigSnapshot withProfileId(long newProfileId) {
        return create(newProfileId, general, simulation, primaryEvents, intensity, climate,
                temperature, fog, windEvents, terrain, thunderstorm, blizzard, snow, performance,
                network, logging);
    }

    /**
     * Applies the settings of a newer snapshot that can change without regenerating the schedule.
     * Every value read by structuralHash or profileHash is kept from this snapshot: Simulation,
     * both event lists, the five hashed intensity values, the five fog timing values, the terrain
     * sector size and the network payload limit. Everything else comes from latest, so the result
     * carries the same two hashes and the same profileId as this one.
     */
    public ServerConfigSnapshot withImmediateSettingsFrom(ServerConfigSnapshot latest) {
        // Only mechanicalThreshold comes from latest; the other five Intensity values feed the
        // schedule hash and stay unchanged.
        Intensity immediateIntensity = new Intensity(
                intensity.rampInDefaultSeconds(), intensity.rampOutDefaultSeconds(),
                intensity.primaryVariationPeriodCalendarTicks(),
                intensity.secondaryVariationPeriodCalendarTicks(),
                intensity.primaryVariationWeight(), latest.intensity.mechanicalThreshold());
        // Uses the full constructor, so dense height and feather band come from latest instead of
        // falling back to 16. The base chance and the four hour values stay from this snapshot
        // because the schedule hash reads them.
        Fog immediateFog = new Fog(
                latest.fog.enabled(), fog.baseChancePerDay(), fog.formationStartHour(),
                fog.formationEndHour(), fog.warmEndHour(), fog.coldEndHour(),
                latest.fog.coldBoundaryCelsius(), latest.fog.warmSuppressionCelsius(),
                latest.fog.weakVisibilityBlocks(), latest.fog.strongVisibilityBlocks(),
                latest.fog.formationRampCalendarTicks(), latest.fog.precipitationDissolveCalendarTicks(),
                latest.fog.dryHumidityMultiplier(), latest.fog.wetHumidityMultiplier(),
                latest.fog.springMultiplier(), latest.fog.summerMultiplier(),
                latest.fog.autumnMultiplier(), latest.fog.winterMultiplier(),
                latest.fog.coldMultiplier(), latest.fog.warmMultiplier(),
                latest.fog.denseHeightBlocks(), latest.fog.upperFeatherBlocks());
        // Sector size is kept because structuralHash reads it; every other terrain value, the
        // enabled flag included, is taken from latest.
        Terrain immediateTerrain = new Terrain(
                latest.terrain.enabled(), terrain.sectorSizeBlocks(), latest.terrain.cacheTtlDays(),
                latest.terrain.maxProbabilityMultiplier(), latest.terrain.minProbabilityMultiplier(),
                latest.terrain.openWeight(), latest.terrain.coastWeight(), latest.terrain.peakWeight(),
                latest.terrain.channelWeight(), latest.terrain.vegetationShelterWeight());
        // No Blizzard value is hashed, so all six come from latest and the rebuilt record equals
        // latest.blizzard.
        Blizzard immediateBlizzard = new Blizzard(
                latest.blizzard.eligibilityBaseTemperatureCelsius(),
                latest.blizzard.visibilityBlocks(),
                latest.blizzard.snowOpportunityMultiplier(),
                latest.blizzard.icicleOpportunityMultiplier(),
                latest.blizzard.iceOpportunityMultiplier(),
                latest.blizzard.minimumWindMagnitude());
        // The payload limit is kept for structuralHash; both correction intervals and the interest
        // refresh cap come from latest.
        Network immediateNetwork = new Network(
                latest.network.activeCorrectionIntervalTicks(), latest.network.idleCorrectionIntervalTicks(),
                network.maxPayloadBytes(), latest.network.maxInterestRefreshesPerTick());
        // Sections with no hashed values (general, climate, temperature, thunderstorm, snow,
        // performance, logging) are taken whole from latest, while profileId stays this
        // snapshot's.
        return create(profileId, latest.general, simulation, primaryEvents, immediateIntensity,
                latest.climate, latest.temperature, immediateFog, windEvents, immediateTerrain,
                latest.thunderstorm, immediateBlizzard, latest.snow, latest.performance,
                immediateNetwork, latest.logging);
    }

    /**
     * Chains XOR and mix64 over a fixed sequence, starting from the seed salt's String hashCode
     * and continuing with each layout value. Every input is an int, sign-extended to long before
     * the XOR, so a negative value flips the upper 32 bits of the running hash as well as the
     * lower ones.
     */
    private static long structuralHash(Simulation simulation, Terrain terrain, Network network) {
        // String.hashCode is defined by the Java specification from the characters alone, so the
        // same salt gives the same starting value on every run.
        long hash = ProceduralSchedule.mix64(simulation.seedSalt().hashCode());
        hash = ProceduralSchedule.mix64(hash ^ simulation.regionSizeBlocks());
        hash = ProceduralSchedule.mix64(hash ^ simulation.queryTileSizeBlocks());
        hash = ProceduralSchedule.mix64(hash ^ simulation.scheduleEpochDays());
        hash = ProceduralSchedule.mix64(hash ^ simulation.maxCandidateNeighborRadius());
        hash = ProceduralSchedule.mix64(hash ^ simulation.historyLookbackDays());
        hash = ProceduralSchedule.mix64(hash ^ simulation.queryBucketCalendarTicks());
        // Terrain sector size and network payload limit join the seven Simulation layout values
        // here.
        hash = ProceduralSchedule.mix64(hash ^ terrain.sectorSizeBlocks());
        return ProceduralSchedule.mix64(hash ^ network.maxPayloadBytes());
    }

    /**
     * Covers every Simulation component not already in structuralHash: the seven read there and
     * the thirteen listed here together make up all twenty. The primitive values are boxed into
     * List.of, and List.hashCode combines element hashes in list order, so the order of the listed
     * values is part of the result.
     */
    private static long scheduleHash(
            Simulation simulation, List<WeatherEventDefinition> primaryEvents,
            Intensity intensity, Fog fog, List<WindEventDefinition> windEvents,
            long structural) {
        // Seeding with the structural hash makes profileHash depend on every structural value too.
        long hash = ProceduralSchedule.mix64(structural);
        hash = mix(hash, List.of(simulation.majorRadiusBlocks(), simulation.minorRadiusBlocks(),
                simulation.edgeFeatherFraction(), simulation.movementMinBlocksPerDay(),
                simulation.movementMaxBlocksPerDay(), simulation.dynamicMotionEnabled(),
                simulation.directionDeviationDegrees(), simulation.motionPeriodDays(),
                simulation.coresEnabled(), simulation.coreCountMin(), simulation.coreCountMax(),
                simulation.coreBackgroundStrength(), simulation.coreRelativeSpeedBlocksPerDay()));
        // Mixes the event list's hashCode, which for a List depends on each element's hashCode and
        // on their order.
        hash = mix(hash, primaryEvents);
        // mechanicalThreshold is left out, which is why withImmediateSettingsFrom can take it from
        // latest.
        hash = mix(hash, List.of(intensity.rampInDefaultSeconds(), intensity.rampOutDefaultSeconds(),
                intensity.primaryVariationPeriodCalendarTicks(),
                intensity.secondaryVariationPeriodCalendarTicks(), intensity.primaryVariationWeight()));
        // Only the chance and the four hour values are hashed; the enabled flag, temperatures,
        // visibilities, ramps and multipliers are not.
        hash = mix(hash, List.of(fog.baseChancePerDay(), fog.formationStartHour(),
                fog.formationEndHour(), fog.warmEndHour(), fog.coldEndHour()));
        return mix(hash, windEvents);
    }

    /**
     * XORs the value's int hashCode, sign-extended to long, into the running hash and scrambles
     * the result with mix64. A null value throws NullPointerException from the hashCode call.
     */
    private static long mix(long current, Object value) {
        return ProceduralSchedule.mix64(current ^ value.hashCode());
    }

    public record General(boolean enabled, Set<ResourceLocation> dimensionAllowlist,
            Set<ResourceLocation> dimensionDenylist) {
        /**
         * Set.copyOf rejects a null set or a null element with NullPointerException, and the copy
         * is unmodifiable.
         */
        public General {
            dimensionAllowlist = Set.copyOf(dimensionAllowlist);
            dimensionDenylist = Set.copyOf(dimensionDenylist);
        }

        /**
         * The denylist wins over the allowlist, and an empty allowlist admits every dimension that
         * is not denied. With the default allowlist holding only the overworld, the overworld
         * gives true and any other dimension false; if enabled is false, every dimension gives
         * false.
         */
        public boolean enabledIn(ResourceLocation dimension) {
            return enabled && !dimensionDenylist.contains(dimension)
                    && (dimensionAllowlist.isEmpty() || dimensionAllowlist.contains(dimension));
        }
    }

    /**
     * @param dynamicMotionEnabled             turns on heading/speed drift.
     * @param directionDeviationDegrees        maximum heading deviation from the nominal
     *                                         direction, in degrees.
     * @param motionPeriodDays                 length of one motion cycle, in days.
     * @param coresEnabled                     turns on profile cores.
     * @param coreCountMin                     minimum cores per front.
     * @param coreCountMax                     maximum cores per front.
     * @param coreBackgroundStrength           strength outside the cores.
     * @param coreRelativeSpeedBlocksPerDay    core drift relative to the front.
     */
    public record Simulation(
            String seedSalt, int regionSizeBlocks, int queryTileSizeBlocks, int scheduleEpochDays,
            int majorRadiusBlocks, int minorRadiusBlocks, float edgeFeatherFraction,
            double movementMinBlocksPerDay, double movementMaxBlocksPerDay,
            int maxCandidateNeighborRadius, int historyLookbackDays, int queryBucketCalendarTicks,
            boolean dynamicMotionEnabled, double directionDeviationDegrees, double motionPeriodDays,
            boolean coresEnabled, int coreCountMin, int coreCountMax,
            float coreBackgroundStrength, double coreRelativeSpeedBlocksPerDay) {

        // Shorter constructor: motion and core settings take fixed defaults with both disabled.
        public Simulation(String seedSalt, int regionSizeBlocks, int queryTileSizeBlocks,
                          int scheduleEpochDays, int majorRadiusBlocks, int minorRadiusBlocks,
                          float edgeFeatherFraction, double movementMinBlocksPerDay,
                          double movementMaxBlocksPerDay, int maxCandidateNeighborRadius,
                          int historyLookbackDays, int queryBucketCalendarTicks) {
            this(seedSalt, regionSizeBlocks, queryTileSizeBlocks, scheduleEpochDays,
                    majorRadiusBlocks, minorRadiusBlocks, edgeFeatherFraction,
                    movementMinBlocksPerDay, movementMaxBlocksPerDay, maxCandidateNeighborRadius,
                    historyLookbackDays, queryBucketCalendarTicks, false, 20.0D, 1.0D,
                    false, 2, 4, 0.35F, 32.0D);
        }

        /**
         * Clamps the speed bounds for one front. The upper bound is the configured maximum capped
         * by safeMaximum. The lower bound is the configured minimum, lowered further to the
         * nominal speed or to the upper bound if either is smaller. With the defaults 256 and 512,
         * nominal 300 and safeMaximum 400 give 256 to 400, while nominal 100 gives 100 to 400.
         */
        public FrontMotionParameters motionParameters(double nominalSpeed, double safeMaximum) {
            double maximum = Math.min(movementMaxBlocksPerDay, safeMaximum);
            double minimum = Math.min(movementMinBlocksPerDay, Math.min(nominalSpeed, maximum));
            // The enabled argument is false whenever nominalSpeed is zero or negative, even with
            // dynamicMotionEnabled set. The period in days is multiplied by 24,000 and rounded, so
            // the default 1.0 becomes 24000.
            return new FrontMotionParameters(
                    dynamicMotionEnabled && nominalSpeed > 0.0D, minimum, Math.max(minimum, maximum),
                    (float) directionDeviationDegrees,
                    Math.round(motionPeriodDays * 24_000.0D));
        }

        /**
         * Picks the core count from the seed alone, so the same seed and settings always give the
         * same count.
         */
        public FrontCoreParameters coreParameters(long seed, int flags) {
            // Fronts carrying either of these flags keep a uniform profile.
            if ((flags & 0x11) != 0) {
                return FrontCoreParameters.UNIFORM;
            }
            long hash = ProceduralSchedule.mix64(seed ^ 0xD1B54A32D192ED03L);
            // The unsigned remainder lies between 0 and coreCountMax - coreCountMin, so the count
            // falls between the two bounds inclusive; with the defaults 2 and 4 the divisor is 3
            // and the count is 2, 3 or 4. This range holds only when coreCountMax is at least
            // coreCountMin; if coreCountMax equals coreCountMin - 1, the divisor is zero and
            // Long.remainderUnsigned throws ArithmeticException.
            int count = coreCountMin + (int) Long.remainderUnsigned(hash,
                    coreCountMax - coreCountMin + 1);
            // The count is computed even when cores are disabled; coresEnabled is passed along
            // unchanged.
            return new FrontCoreParameters(coresEnabled, count, coreBackgroundStrength,
                    (float) coreRelativeSpeedBlocksPerDay);
        }
    }

    /**
     * Every value except mechanicalThreshold feeds profileHash, so mechanicalThreshold is the only
     * Intensity value that withImmediateSettingsFrom takes from latest.
     */
    public record Intensity(double rampInDefaultSeconds, double rampOutDefaultSeconds,
                            long primaryVariationPeriodCalendarTicks,
                            long secondaryVariationPeriodCalendarTicks,
                            float primaryVariationWeight, float mechanicalThreshold) {
    }

    /**
     * No Climate value is hashed, so a changed Climate alters fullHash but neither profileHash nor
     * structuralHash, and withImmediateSettingsFrom takes it whole from latest.
     */
    public record Climate(float averageRainfallWeight, float instantRainfallWeight,
                          float rainDryMultiplier, float rainWetMultiplier,
                          float droughtDryMultiplier, float droughtWetMultiplier) {
    }

    /**
     * Like Climate, this section enters only fullHash and is replaced whole when immediate
     * settings are merged.
     */
    public record Temperature(float warmThresholdCelsius, float coldThresholdCelsius,
                              float warmPrecipitationOffsetCelsius,
                              float coldPrecipitationOffsetCelsius,
                              float blizzardAdditionalOffsetCelsius,
                              float snowTypeThresholdCelsius, double transitionInDefaultSeconds,
                              double transitionOutDefaultSeconds) {
    }

    /**
     * @param baseChancePerDay             daily fog chance before climate factors.
     * @param formationStartHour           start of the local formation window.
     * @param formationEndHour             end of the local formation window.
     * @param warmEndHour                  local end hour in warm conditions.
     * @param coldEndHour                  local end hour in cold conditions.
     * @param coldBoundaryCelsius          cold temperature boundary for fog.
     * @param warmSuppressionCelsius       temperature above which fog is suppressed.
     * @param weakVisibilityBlocks         visibility of weak fog.
     * @param strongVisibilityBlocks       visibility of fully formed fog.
     * @param formationRampCalendarTicks   calendar ticks for fog to form.
     * @param precipitationDissolveCalendarTicks calendar ticks for precipitation to dissolve fog.
     * @param dryHumidityMultiplier        multiplier for dry regions.
     * @param wetHumidityMultiplier        multiplier for wet regions.
     * @param springMultiplier             spring multiplier.
     * @param summerMultiplier             summer multiplier.
     * @param autumnMultiplier             autumn multiplier.
     * @param winterMultiplier             winter multiplier.
     * @param coldMultiplier               multiplier in cold conditions.
     * @param warmMultiplier               multiplier in warm conditions.
     * @param denseHeightBlocks            height fully occupied by ground fog.
     * @param upperFeatherBlocks           upper transition band thickness.
     */
    public record Fog(boolean enabled, double baseChancePerDay,
                      double formationStartHour, double formationEndHour,
                      double warmEndHour, double coldEndHour,
                      float coldBoundaryCelsius, float warmSuppressionCelsius,
                      float weakVisibilityBlocks, float strongVisibilityBlocks,
                      long formationRampCalendarTicks,
                      long precipitationDissolveCalendarTicks,
                      float dryHumidityMultiplier, float wetHumidityMultiplier,
                      float springMultiplier, float summerMultiplier,
                      float autumnMultiplier, float winterMultiplier,
                      float coldMultiplier, float warmMultiplier,
                      int denseHeightBlocks, int upperFeatherBlocks) {

        // Shorter constructor: dense height and upper feather band both default to 16 blocks.
        public Fog(boolean enabled, double baseChancePerDay,
                   double formationStartHour, double formationEndHour,
                   double warmEndHour, double coldEndHour,
                   float coldBoundaryCelsius, float warmSuppressionCelsius,
                   float weakVisibilityBlocks, float strongVisibilityBlocks,
                   long formationRampCalendarTicks, long precipitationDissolveCalendarTicks,
                   float dryHumidityMultiplier, float wetHumidityMultiplier,
                   float springMultiplier, float summerMultiplier,
                   float autumnMultiplier, float winterMultiplier,
                   float coldMultiplier, float warmMultiplier) {
            this(enabled, baseChancePerDay, formationStartHour, formationEndHour,
                    warmEndHour, coldEndHour, coldBoundaryCelsius, warmSuppressionCelsius,
                    weakVisibilityBlocks, strongVisibilityBlocks, formationRampCalendarTicks,
                    precipitationDissolveCalendarTicks, dryHumidityMultiplier,
                    wetHumidityMultiplier, springMultiplier, summerMultiplier,
                    autumnMultiplier, winterMultiplier, coldMultiplier, warmMultiplier,
                    16, 16);
        }
    }

    /**
     * sectorSizeBlocks is the only Terrain value in structuralHash; the rest can change through an
     * immediate merge.
     */
    public record Terrain(boolean enabled, int sectorSizeBlocks, int cacheTtlDays,
                          float maxProbabilityMultiplier, float minProbabilityMultiplier,
                          float openWeight, float coastWeight, float peakWeight,
                          float channelWeight, float vegetationShelterWeight) {
    }

    /**
     * Enters only fullHash, so a merge takes all four thresholds from latest.
     */
    public record Thunderstorm(float activationPrecipitation, float deactivationPrecipitation,
                               float activationWind, float deactivationWind) {
    }

    /**
     * Read by neither stored hash; the merge rebuilds it from latest's six values.
     */
    public record Blizzard(float eligibilityBaseTemperatureCelsius, float visibilityBlocks,
                           float snowOpportunityMultiplier, float icicleOpportunityMultiplier,
                           float iceOpportunityMultiplier, float minimumWindMagnitude) {
    }

    /**
     * @param overCapDecayEnabled           turns on periodic removal of layers above the cap.
     * @param overCapLayerIntervalCalendarTicks  calendar ticks between removed layers.
     * @param overCapSamplesPerSecond       over-cap columns sampled per second.
     * @param settlingEnabled               turns on settling between neighboring columns.
     * @param settlingIntervalGameTicks     game ticks between settling cycles.
     * @param settlingAttemptsPerCycle      sampled columns per cycle.
     * @param settlingMinDifferenceLayers   minimum layer difference required for transfer.
     * @param settlingMaximumPrecipitation  transfers stop while precipitation exceeds this.
     */
    public record Snow(List<String> depthBands,
                       float moderateThreshold, float heavyThreshold, float extremeThreshold,
                       List<String> lightDistribution, List<String> moderateDistribution,
                       List<String> heavyDistribution, List<String> extremeDistribution,
                       List<String> blizzardDistribution,
                       int maxVerticalSearchBlocks,
                       boolean overCapDecayEnabled, long overCapLayerIntervalCalendarTicks,
                       int overCapSamplesPerSecond,
                       boolean settlingEnabled, int settlingIntervalGameTicks,
                       int settlingAttemptsPerCycle, int settlingMinDifferenceLayers,
                       float settlingMaximumPrecipitation, Settling spreading,
                       boolean naturalAccumulationEnabled, InitialCover initialCover,
                       SnowAdmission admission) {
        /** Uses the default admission policy. */
        public Snow(List<String> depthBands,
                    float moderateThreshold, float heavyThreshold, float extremeThreshold,
                    List<String> lightDistribution, List<String> moderateDistribution,
                    List<String> heavyDistribution, List<String> extremeDistribution,
                    List<String> blizzardDistribution,
                    int maxVerticalSearchBlocks,
                    boolean overCapDecayEnabled, long overCapLayerIntervalCalendarTicks,
                    int overCapSamplesPerSecond,
                    boolean settlingEnabled, int settlingIntervalGameTicks,
                    int settlingAttemptsPerCycle, int settlingMinDifferenceLayers,
                    float settlingMaximumPrecipitation, Settling spreading,
                    boolean naturalAccumulationEnabled, InitialCover initialCover) {
            // Ends the shorter-constructor chain: the 18-argument form adds default settling, the
            // 19-argument form adds natural accumulation and default initial cover, and this
            // 21-argument form adds the default admission policy before reaching the canonical
            // constructor.
            this(depthBands, moderateThreshold, heavyThreshold, extremeThreshold,
                    lightDistribution, moderateDistribution, heavyDistribution,
                    extremeDistribution, blizzardDistribution, maxVerticalSearchBlocks,
                    overCapDecayEnabled, overCapLayerIntervalCalendarTicks,
                    overCapSamplesPerSecond, settlingEnabled, settlingIntervalGameTicks,
                    settlingAttemptsPerCycle, settlingMinDifferenceLayers,
                    settlingMaximumPrecipitation, spreading, naturalAccumulationEnabled,
                    initialCover, SnowAdmission.defaults());
        }

        /** Natural accumulation on, default initial cover. */
        public Snow(List<String> depthBands,
                    float moderateThreshold, float heavyThreshold, float extremeThreshold,
                    List<String> lightDistribution, List<String> moderateDistribution,
                    List<String> heavyDistribution, List<String> extremeDistribution,
                    List<String> blizzardDistribution,
                    int maxVerticalSearchBlocks,
                    boolean overCapDecayEnabled, long overCapLayerIntervalCalendarTicks,
                    int overCapSamplesPerSecond,
                    boolean settlingEnabled, int settlingIntervalGameTicks,
                    int settlingAttemptsPerCycle, int settlingMinDifferenceLayers,
                    float settlingMaximumPrecipitation, Settling spreading) {
            this(depthBands, moderateThreshold, heavyThreshold, extremeThreshold,
                    lightDistribution, moderateDistribution, heavyDistribution,
                    extremeDistribution, blizzardDistribution, maxVerticalSearchBlocks,
                    overCapDecayEnabled, overCapLayerIntervalCalendarTicks,
                    overCapSamplesPerSecond, settlingEnabled, settlingIntervalGameTicks,
                    settlingAttemptsPerCycle, settlingMinDifferenceLayers,
                    settlingMaximumPrecipitation, spreading, true, InitialCover.defaults());
        }

        /** Uses the default settling parameters. */
        public Snow(List<String> depthBands,
                    float moderateThreshold, float heavyThreshold, float extremeThreshold,
                    List<String> lightDistribution, List<String> moderateDistribution,
                    List<String> heavyDistribution, List<String> extremeDistribution,
                    List<String> blizzardDistribution,
                    int maxVerticalSearchBlocks,
                    boolean overCapDecayEnabled, long overCapLayerIntervalCalendarTicks,
                    int overCapSamplesPerSecond,
                    boolean settlingEnabled, int settlingIntervalGameTicks,
                    int settlingAttemptsPerCycle, int settlingMinDifferenceLayers,
                    float settlingMaximumPrecipitation) {
            this(depthBands, moderateThreshold, heavyThreshold, extremeThreshold,
                    lightDistribution, moderateDistribution, heavyDistribution,
                    extremeDistribution, blizzardDistribution, maxVerticalSearchBlocks,
                    overCapDecayEnabled, overCapLayerIntervalCalendarTicks,
                    overCapSamplesPerSecond, settlingEnabled, settlingIntervalGameTicks,
                    settlingAttemptsPerCycle, settlingMinDifferenceLayers,
                    settlingMaximumPrecipitation, Settling.defaults());
        }

        /**
         * The nested records are checked for null before the lists are copied; a null list or null
         * list element still throws through List.copyOf. All six string lists become unmodifiable,
         * so withAdmission and withIntegration can pass them straight back in.
         */
        public Snow {
            Objects.requireNonNull(spreading, "spreading");
            Objects.requireNonNull(initialCover, "initialCover");
            Objects.requireNonNull(admission, "admission");
            depthBands = List.copyOf(depthBands);
            lightDistribution = List.copyOf(lightDistribution);
            moderateDistribution = List.copyOf(moderateDistribution);
            heavyDistribution = List.copyOf(heavyDistribution);
            extremeDistribution = List.copyOf(extremeDistribution);
            blizzardDistribution = List.copyOf(blizzardDistribution);
        }

        /** Copies every field, replacing only the admission policy. */
        public Snow withAdmission(SnowAdmission policy) {
            // Goes through the canonical constructor, so a null policy throws NullPointerException
            // there.
            return new Snow(depthBands, moderateThreshold, heavyThreshold, extremeThreshold,
                    lightDistribution, moderateDistribution, heavyDistribution,
                    extremeDistribution, blizzardDistribution, maxVerticalSearchBlocks,
                    overCapDecayEnabled, overCapLayerIntervalCalendarTicks,
                    overCapSamplesPerSecond, settlingEnabled, settlingIntervalGameTicks,
                    settlingAttemptsPerCycle, settlingMinDifferenceLayers,
                    settlingMaximumPrecipitation, spreading, naturalAccumulationEnabled,
                    initialCover, policy);
        }

        /**
         * Replaces natural accumulation and initial cover but keeps the current admission policy,
         * whereas the shorter constructors would reset it to the default.
         */
        public Snow withIntegration(boolean natural, InitialCover cover) {
            return new Snow(depthBands, moderateThreshold, heavyThreshold, extremeThreshold,
                    lightDistribution, moderateDistribution, heavyDistribution,
                    extremeDistribution, blizzardDistribution, maxVerticalSearchBlocks,
                    overCapDecayEnabled, overCapLayerIntervalCalendarTicks,
                    overCapSamplesPerSecond, settlingEnabled, settlingIntervalGameTicks,
                    settlingAttemptsPerCycle, settlingMinDifferenceLayers,
                    settlingMaximumPrecipitation, spreading, natural, cover, admission);
        }
    }

    /**
     * Admission policy for new snow deposits.
     */
    public record SnowAdmission(boolean requireCurrentPrecipitation, HistoricalSnowMode historicalMode,
            int maxDeferredAgeGameTicks) {
        /**
         * Rejects a null mode; the other two components are primitives.
         */
        public SnowAdmission {
            Objects.requireNonNull(historicalMode, "historicalMode");
        }

        public static SnowAdmission defaults() {
            // By default deposits need current precipitation, use CURRENT_OR_EXPLICIT_TIME_SKIP
            // and allow a deferred age of 20 game ticks.
            return new SnowAdmission(true, HistoricalSnowMode.CURRENT_OR_EXPLICIT_TIME_SKIP, 20);
        }
    }

    /**
     * The mode is a component of SnowAdmission and so of Snow, which makes it part of Snow's
     * equality and of fullHash.
     */
    public enum HistoricalSnowMode {
        CURRENT_OR_EXPLICIT_TIME_SKIP,
        CURRENT_ONLY,
        TFC_HISTORY
    }

    /**
     * Budgeted initial snow cover for regions whose average temperature is below the threshold.
     */
    public record InitialCover(boolean enabled, double averageTemperatureThresholdCelsius,
            int maxEvaluationsPerTick, int maxColumnsPerTick, int maxQueuedChunks,
            int maxBlockMutationsPerTick, double maxWorkMillisPerTick,
            int maxTrackedRegions, int playerRadiusChunks, int maxInterestUpdatesPerTick) {
        /**
         * Fills playerRadiusChunks with 16 and maxInterestUpdatesPerTick with 4; the 5- and
         * 7-argument forms both reach the canonical constructor through this one.
         */
        public InitialCover(boolean enabled, double averageTemperatureThresholdCelsius,
                int maxEvaluationsPerTick, int maxColumnsPerTick, int maxQueuedChunks,
                int maxBlockMutationsPerTick, double maxWorkMillisPerTick,
                int maxTrackedRegions) {
            this(enabled, averageTemperatureThresholdCelsius, maxEvaluationsPerTick,
                    maxColumnsPerTick, maxQueuedChunks, maxBlockMutationsPerTick,
                    maxWorkMillisPerTick, maxTrackedRegions, 16, 4);
        }
        /** Shorter constructors fill the remaining limits with defaults. */
        public InitialCover(boolean enabled, double averageTemperatureThresholdCelsius,
                int maxEvaluationsPerTick, int maxColumnsPerTick, int maxQueuedChunks) {
            // Fills 1024 block mutations per tick, 1.0 ms of work per tick and 1024 tracked
            // regions; the 8-argument form then adds the player radius and interest defaults.
            this(enabled, averageTemperatureThresholdCelsius, maxEvaluationsPerTick,
                    maxColumnsPerTick, maxQueuedChunks, 1_024, 1.0D, 1_024);
        }

        public InitialCover(boolean enabled, double averageTemperatureThresholdCelsius,
                int maxEvaluationsPerTick, int maxColumnsPerTick,
                int maxQueuedChunks, int maxBlockMutationsPerTick,
                double maxWorkMillisPerTick) {
            // Fills only maxTrackedRegions, with 1024.
            this(enabled, averageTemperatureThresholdCelsius, maxEvaluationsPerTick,
                    maxColumnsPerTick, maxQueuedChunks, maxBlockMutationsPerTick,
                    maxWorkMillisPerTick, 1_024);
        }

        public static InitialCover defaults() {
            // Sets enabled, a -15 °C threshold, 8 evaluations, 512 columns and 4096 queued chunks;
            // the constructor chain supplies the remaining five limits as 1024, 1.0, 1024, 16 and
            // 4.
            return new InitialCover(true, -15.0D, 8, 512, 4_096);
        }
    }

    /**
     * Snow spreading between neighboring columns.
     *
     * @param transferChance          probability per qualifying settling attempt.
     * @param cooldownGameTicks       game ticks between settling cycles for one chunk.
     * @param readsPerTick            cap on column reads per game tick.
     * @param minimumSourceLayers     minimum layers a source column must have.
     * @param allowNewPlacement       allow transfers onto columns without snow.
     */
    public record Settling(double transferChance, int cooldownGameTicks,
                           int readsPerTick, int minimumSourceLayers, boolean allowNewPlacement) {
        /**
         * Chance 0.20 per attempt, 200 game ticks of cooldown, 512 reads per tick, at least 2
         * source layers and new placement allowed.
         */
        public static Settling defaults() {
            return new Settling(0.20D, 200, 512, 2, true);
        }
    }

    /**
     * Enters only fullHash, so an immediate merge takes all six limits from latest.
     */
    public record Performance(int weatherCacheEntriesPerDimension,
                              int maxTerrainClassificationsPerTick,
                              int maxExtraSnowMutationsPerTick, int maxQueuedSnowMutations,
                              int maxOverCapRemovalsPerSecond, int maxSettlingTransfersPerCycle) {
    }

    /**
     * maxPayloadBytes is in structuralHash; the other three values are merged from latest.
     */
    public record Network(int activeCorrectionIntervalTicks, int idleCorrectionIntervalTicks,
                          int maxPayloadBytes, int maxInterestRefreshesPerTick) {
        public Network(int activeCorrectionIntervalTicks, int idleCorrectionIntervalTicks,
                       int maxPayloadBytes) {
            // The three-argument form sets maxInterestRefreshesPerTick to 4.
            this(activeCorrectionIntervalTicks, idleCorrectionIntervalTicks, maxPayloadBytes, 4);
        }
    }

    /**
     * Enters only fullHash, so both flags are taken from latest when immediate settings are
     * merged.
     */
    public record Logging(boolean debugWeather, boolean logCacheStatistics) {
    }
}
