/*
 * Holds the snow tuning snapshot shared by all callers and lets it be replaced as a whole.
 * installFrom copies server config into a new Snapshot, defaults builds the built-in values, and
 * reset restores them. The Snapshot constructor checks every bound, so a bad config throws before
 * anything is stored and the previous snapshot stays in place. Callers read current() and use one
 * Snapshot for a whole pass, which keeps every value in that pass consistent even if another
 * thread installs a new one.
 */
package com.norrirex.tfcweathersystems.snow;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class SnowRuntimeSettings {
    /**
     * Starts filled with the defaults, so current() returns a non-null snapshot before any config
     * is installed.
     */
    private static final AtomicReference<Snapshot> CURRENT = new AtomicReference<>(defaults());

    private SnowRuntimeSettings() {
    }

    public static Snapshot current() {
        return CURRENT.get();
    }

    /**
     * Replaces the whole snapshot in one atomic set; readers see either the old settings or the
     * new ones, never a mix.
     */
    public static void install(Snapshot snapshot) {
        CURRENT.set(Objects.requireNonNull(snapshot, "snapshot"));
    }

    /**
     * All parsing and validation runs inside the constructor call before install, so an exception
     * leaves the current snapshot unchanged.
     */
    public static void installFrom(ServerConfigSnapshot serverConfig) {
        Objects.requireNonNull(serverConfig, "serverConfig");
        ServerConfigSnapshot.Snow snow = serverConfig.snow();
        ServerConfigSnapshot.Performance performance = serverConfig.performance();
        ServerConfigSnapshot.Blizzard blizzard = serverConfig.blizzard();
        // Settling transfers per cycle take the lower of the snow setting and the performance cap;
        // for example, 12 attempts with a cap of 8 gives 8.
        install(new Snapshot(
                SnowDepthPolicy.parse(snow.depthBands()),
                snow.moderateThreshold(),
                snow.heavyThreshold(),
                snow.extremeThreshold(),
                SnowDistribution.parse(snow.lightDistribution()),
                SnowDistribution.parse(snow.moderateDistribution()),
                SnowDistribution.parse(snow.heavyDistribution()),
                SnowDistribution.parse(snow.extremeDistribution()),
                SnowDistribution.parse(snow.blizzardDistribution()),
                snow.maxVerticalSearchBlocks(),
                snow.overCapDecayEnabled(),
                snow.overCapLayerIntervalCalendarTicks(),
                snow.overCapSamplesPerSecond(),
                performance.maxOverCapRemovalsPerSecond(),
                snow.settlingEnabled(),
                snow.settlingIntervalGameTicks(),
                Math.min(snow.settlingAttemptsPerCycle(), performance.maxSettlingTransfersPerCycle()),
                snow.settlingMinDifferenceLayers(),
                snow.settlingMaximumPrecipitation(),
                performance.maxExtraSnowMutationsPerTick(),
                performance.maxQueuedSnowMutations(),
                blizzard.snowOpportunityMultiplier(),
                blizzard.icicleOpportunityMultiplier(),
                blizzard.iceOpportunityMultiplier(),
                snow.spreading()
        ));
    }

    /**
     * Puts back a freshly built defaults snapshot, discarding whatever installFrom or install
     * stored.
     */
    public static void reset() {
        CURRENT.set(defaults());
    }

    public static Snapshot defaults() {
        // These values pass through the same constructor checks as config values; for example, 16
        // vertical search blocks falls inside the allowed range of 2 to 64.
        return new Snapshot(
                SnowDepthPolicy.parse(List.of("-21:-1", "-15:64", "-11:32", "-8:24", "-6:16", "-4:8", "-2:3")),
                0.50D,
                0.75D,
                0.90D,
                SnowDistribution.parse(List.of("1@1.0")),
                SnowDistribution.parse(List.of("1@0.75", "2@0.20", "3@0.05")),
                SnowDistribution.parse(List.of("1@0.50", "2@0.30", "3@0.20")),
                SnowDistribution.parse(List.of("2@0.50", "3@0.20", "4@0.20", "5@0.10")),
                SnowDistribution.parse(List.of("2@0.20", "3@0.50", "4@0.15", "5@0.15")),
                16,
                true,
                1_000L,
                8,
                8,
                true,
                100,
                8,
                2,
                0.50D,
                64,
                4_096,
                4.0D,
                4.0D,
                2.5D,
                ServerConfigSnapshot.Settling.defaults()
        );
    }

    /**
     * Immutable bundle of all snow tuning values; the compact constructor rejects nulls and
     * out-of-range numbers.
     */
    public record Snapshot(
            SnowDepthPolicy depthPolicy,
            double moderateThreshold,
            double heavyThreshold,
            double extremeThreshold,
            SnowDistribution lightDistribution,
            SnowDistribution moderateDistribution,
            SnowDistribution heavyDistribution,
            SnowDistribution extremeDistribution,
            SnowDistribution blizzardDistribution,
            int maxVerticalSearchBlocks,
            boolean overCapDecayEnabled,
            long overCapLayerIntervalCalendarTicks,
            int overCapSamplesPerSecond,
            int maxOverCapRemovalsPerSecond,
            boolean settlingEnabled,
            int settlingIntervalGameTicks,
            int maxSettlingTransfersPerCycle,
            int settlingMinimumDifferenceLayers,
            double settlingMaximumPrecipitation,
            int maxExtraSnowMutationsPerTick,
            int maxQueuedSnowMutations,
            double snowOpportunityMultiplier,
            double icicleOpportunityMultiplier,
            double iceOpportunityMultiplier,
            ServerConfigSnapshot.Settling spreading
    ) {
        public Snapshot {
            Objects.requireNonNull(depthPolicy, "depthPolicy");
            Objects.requireNonNull(lightDistribution, "lightDistribution");
            Objects.requireNonNull(moderateDistribution, "moderateDistribution");
            Objects.requireNonNull(heavyDistribution, "heavyDistribution");
            Objects.requireNonNull(extremeDistribution, "extremeDistribution");
            Objects.requireNonNull(blizzardDistribution, "blizzardDistribution");
            // Each distribution, the depth policy and the spreading settings must be non-null
            // before their fields are read in the checks below.
            Objects.requireNonNull(spreading, "spreading");
            // The spreading read budget must cover a 5x5 neighbourhood of vertical searches.
            if (!Double.isFinite(spreading.transferChance()) || spreading.transferChance() < 0.0D
                    || spreading.transferChance() > 1.0D || spreading.cooldownGameTicks() < 0
                    || spreading.cooldownGameTicks() > 72_000 || spreading.minimumSourceLayers() < 2
                    || spreading.minimumSourceLayers() > 2_048
                    || spreading.readsPerTick() > 4_096
                    || spreading.readsPerTick() < 25 * (maxVerticalSearchBlocks + 2) + 32) {
                // The lower bound on reads is 25 × (maxVerticalSearchBlocks + 2) + 32. With 16
                // search blocks that is 25 × 18 + 32 = 482. Even at the largest allowed 64 blocks
                // it is 1,682, which is still under the cap of 4,096, so the range is never empty.
                throw new IllegalArgumentException("Invalid bounded snow spreading settings");
            }
            // The whole ordered chain is negated, so a NaN threshold fails every comparison and is
            // rejected as well. Equal thresholds are allowed.
            if (!(0.0D <= moderateThreshold && moderateThreshold <= heavyThreshold
                    && heavyThreshold <= extremeThreshold && extremeThreshold <= 1.0D)) {
                throw new IllegalArgumentException("Snow intensity thresholds must be ordered values in [0, 1]");
            }
            if (maxVerticalSearchBlocks < 2 || maxVerticalSearchBlocks > 64) {
                throw new IllegalArgumentException("maxVerticalSearchBlocks must be in [2, 64]");
            }
            // The interval must be at least one tick. A zero sample or removal budget is accepted.
            if (overCapLayerIntervalCalendarTicks < 1L || overCapSamplesPerSecond < 0
                    || maxOverCapRemovalsPerSecond < 0) {
                throw new IllegalArgumentException("Invalid over-cap decay limits");
            }
            // A minimum difference of 2 layers is the smallest value accepted; a transfer budget
            // of zero is allowed.
            if (settlingIntervalGameTicks < 1 || maxSettlingTransfersPerCycle < 0
                    || settlingMinimumDifferenceLayers < 2) {
                throw new IllegalArgumentException("Invalid snow settling limits");
            }
            // The isFinite check rejects NaN explicitly, because NaN would pass both range
            // comparisons.
            if (!Double.isFinite(settlingMaximumPrecipitation)
                    || settlingMaximumPrecipitation < 0.0D || settlingMaximumPrecipitation > 1.0D) {
                throw new IllegalArgumentException("settlingMaximumPrecipitation must be in [0, 1]");
            }
            // Zero is allowed for both budgets.
            if (maxExtraSnowMutationsPerTick < 0 || maxQueuedSnowMutations < 0) {
                throw new IllegalArgumentException("Snow mutation budgets cannot be negative");
            }
            // The snow multiplier must be in [1, 16] and the ice multiplier in [0, 8]. The icicle
            // multiplier has only a lower bound of 0 besides being finite.
            if (!Double.isFinite(snowOpportunityMultiplier) || snowOpportunityMultiplier < 1.0D
                    || snowOpportunityMultiplier > 16.0D
                    || !Double.isFinite(icicleOpportunityMultiplier) || icicleOpportunityMultiplier < 0.0D
                    || !Double.isFinite(iceOpportunityMultiplier) || iceOpportunityMultiplier < 0.0D
                    || iceOpportunityMultiplier > 8.0D) {
                throw new IllegalArgumentException("Blizzard opportunity multipliers are outside their supported ranges");
            }
        }

        /**
         * Blizzard overrides intensity entirely. The extreme tier uses >=, while heavy and
         * moderate use strict >. With the default thresholds, intensity 0.90 is extreme, 0.80 is
         * heavy, 0.75 is moderate, and 0.50 is light.
         */
        public SnowDistribution distributionFor(double intensity, boolean blizzard) {
            if (blizzard) {
                return blizzardDistribution;
            }
            if (intensity >= extremeThreshold) {
                return extremeDistribution;
            }
            if (intensity > heavyThreshold) {
                return heavyDistribution;
            }
            if (intensity > moderateThreshold) {
                return moderateDistribution;
            }
            return lightDistribution;
        }

        public Snapshot withSpreading(ServerConfigSnapshot.Settling replacement) {
            // Rebuilds the snapshot through the validating constructor, so a replacement whose
            // reads budget is too small for the current maxVerticalSearchBlocks throws instead of
            // returning.
            return new Snapshot(
                    depthPolicy,
                    moderateThreshold,
                    heavyThreshold,
                    extremeThreshold,
                    lightDistribution,
                    moderateDistribution,
                    heavyDistribution,
                    extremeDistribution,
                    blizzardDistribution,
                    maxVerticalSearchBlocks,
                    overCapDecayEnabled,
                    overCapLayerIntervalCalendarTicks,
                    overCapSamplesPerSecond,
                    maxOverCapRemovalsPerSecond,
                    settlingEnabled,
                    settlingIntervalGameTicks,
                    maxSettlingTransfersPerCycle,
                    settlingMinimumDifferenceLayers,
                    settlingMaximumPrecipitation,
                    maxExtraSnowMutationsPerTick,
                    maxQueuedSnowMutations,
                    snowOpportunityMultiplier,
                    icicleOpportunityMultiplier,
                    iceOpportunityMultiplier,
                    replacement
            );
        }
    }
}
