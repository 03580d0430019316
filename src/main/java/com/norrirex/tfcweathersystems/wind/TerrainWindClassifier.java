/*
 * Samples a 5x5 grid of top blocks around a sector's center, using only chunks that are already
 * loaded, and turns height spread, mean altitude, water and leaf/log counts into terrain scores in
 * 0..1 and a clamped wind probability multiplier. Grid points in unloaded chunks or at heights
 * outside the build range are skipped. If fewer than MINIMUM_SAMPLES points remain, classify
 * returns the neutral profile marked insufficient, so callers can tell missing data apart from a
 * truly neutral sector. Classification's factories check that the sample count fits the kind of
 * result being built.
 */
package com.norrirex.tfcweathersystems.wind;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Builds a small immutable terrain profile from loaded chunk heightmaps and surface blocks.
 */
public final class TerrainWindClassifier {
    /**
     * MAXIMUM_SAMPLES is the size of the 5x5 grid that classify walks (dx and dz each run from -2
     * to 2), and Classification rejects any count above it.
     */
    public static final int MINIMUM_SAMPLES = 5;
    public static final int MAXIMUM_SAMPLES = 25;

    private TerrainWindClassifier() {
    }

    public static Classification classify(ServerLevel level, int sectorX, int sectorZ,
                                          ServerConfigSnapshot.Terrain settings) {
        int sectorSize = settings.sectorSizeBlocks();
        // Block coordinate of the sector's center, for example sector 3 with size 64 gives 3*64+32
        // = 224.
        int centerX = sectorX * sectorSize + sectorSize / 2;
        int centerZ = sectorZ * sectorSize + sectorSize / 2;
        // Grid points sit a quarter-sector apart, so for size 64 the spacing is 16 and points run
        // from 192 to 256. The max(1, ...) keeps the points distinct when a sector is smaller than
        // 4 blocks.
        int sampleSpacing = Math.max(1, sectorSize / 4);
        List<Sample> samples = new ArrayList<>(MAXIMUM_SAMPLES);

        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int x = centerX + dx * sampleSpacing;
                int z = centerZ + dz * sampleSpacing;
                // getChunkNow returns null for a chunk that is not loaded, so classifying never
                // forces chunk loading; a missing chunk only lowers the sample count.
                LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                if (chunk == null) {
                    continue;
                }
                // The chunk height lookup already returns the Y of the top block itself, not
                // the first free Y above the column.
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                // A height outside the build range has no block to inspect, so that point is
                // skipped.
                if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) {
                    continue;
                }
                BlockState state = chunk.getBlockState(new BlockPos(x, y, z));
                boolean water = state.getFluidState().is(FluidTags.WATER);
                // Leaves or logs on top of the column count toward vegetation shelter.
                boolean vegetation = state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS);
                samples.add(new Sample(dx, dz, y, water, vegetation));
            }
        }

        if (samples.size() < MINIMUM_SAMPLES) {
            return Classification.insufficient(samples.size());
        }

        double totalHeight = 0.0D;
        int minimumHeight = Integer.MAX_VALUE;
        int maximumHeight = Integer.MIN_VALUE;
        int water = 0;
        int vegetation = 0;
        // Sea level is the fallback when the center point's chunk is missing, so in that case
        // channel compares the mean height against sea level.
        int centerHeight = level.getSeaLevel();
        for (Sample sample : samples) {
            totalHeight += sample.height();
            minimumHeight = Math.min(minimumHeight, sample.height());
            maximumHeight = Math.max(maximumHeight, sample.height());
            water += sample.water() ? 1 : 0;
            vegetation += sample.vegetation() ? 1 : 0;
            if (sample.gridX() == 0 && sample.gridZ() == 0) {
                centerHeight = sample.height();
            }
        }
        double meanHeight = totalHeight / samples.size();
        double variance = 0.0D;
        for (Sample sample : samples) {
            double delta = sample.height() - meanHeight;
            variance += delta * delta;
        }
        // Population standard deviation, dividing by the sample count rather than by count minus
        // one.
        double standardDeviation = Math.sqrt(variance / samples.size());
        // Relief reaches 1 at a 24-block standard deviation, and altitude reaches 1 at 96 blocks
        // above sea level; a mean below sea level clamps altitude to 0.
        double relief = clamp01(standardDeviation / 24.0D);
        double altitude = clamp01((meanHeight - level.getSeaLevel()) / 96.0D);
        double waterFraction = water / (double) samples.size();
        double vegetationShelter = vegetation / (double) samples.size();
        // Openness drops by 1.4 per unit of vegetation fraction and hits 0 at about 71%
        // vegetation. For coast, a water fraction of 0.5 gives 1, 0.25 gives 0.75, and 0 or 1
        // gives 0.
        double openness = clamp01(1.0D - vegetationShelter * 1.4D);
        // Coasts are conspicuous near a 50/50 land-water split.
        double coast = clamp01(4.0D * waterFraction * (1.0D - waterFraction));
        // Peak is weighted 65% on altitude and 35% on relief.
        double peak = clamp01(altitude * 0.65D + relief * 0.35D);
        // Channel is positive only when the center sits below the mean height, as in a valley. The
        // divisor is the height range, but never less than 6. For example, mean 70, center 64 and
        // range 10 give 0.6.
        double channel = clamp01((meanHeight - centerHeight) / Math.max(6.0D, maximumHeight - minimumHeight));

        // Config weights combine the scores, and vegetation shelter is subtracted.
        double raw = settings.openWeight() * openness
                + settings.coastWeight() * coast
                + settings.peakWeight() * peak
                + settings.channelWeight() * channel
                - settings.vegetationShelterWeight() * vegetationShelter;
        // Centered so that a raw score of 0.35 gives a multiplier of 1.0; raw 0.6 gives 1.25
        // before clamping to the configured bounds.
        double multiplier = 1.0D + (raw - 0.35D);
        multiplier = Math.max(settings.minProbabilityMultiplier(), Math.min(settings.maxProbabilityMultiplier(), multiplier));

        return Classification.sufficient(new TerrainWindProfile(
                (float) openness,
                (float) coast,
                (float) peak,
                (float) channel,
                (float) vegetationShelter,
                (float) multiplier,
                samples.size()));
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * gridX and gridZ are offsets from -2 to 2 and are used only to find the center point.
     */
    private record Sample(int gridX, int gridZ, int height, boolean water, boolean vegetation) {
    }

    /**
     * Distinguishes a neutral profile produced by missing terrain data from a real neutral classification.
     * Insufficient classifications are never cached by {@link TerrainWindProfileCache}.
     */
    public record Classification(TerrainWindProfile profile, int loadedSamples) {
        /**
         * The constructor rejects a null profile and any count outside 0..MAXIMUM_SAMPLES.
         */
        public Classification {
            profile = Objects.requireNonNull(profile, "profile");
            if (loadedSamples < 0 || loadedSamples > MAXIMUM_SAMPLES) {
                throw new IllegalArgumentException("loadedSamples must be between 0 and " + MAXIMUM_SAMPLES);
            }
        }

        public boolean sufficientSamples() {
            return loadedSamples >= MINIMUM_SAMPLES;
        }

        /**
         * Throws for counts of MINIMUM_SAMPLES or more, so an insufficient result never reports
         * enough samples.
         */
        public static Classification insufficient(int loadedSamples) {
            if (loadedSamples >= MINIMUM_SAMPLES) {
                throw new IllegalArgumentException("insufficient classification cannot have " + loadedSamples + " loaded samples");
            }
            return new Classification(TerrainWindProfile.NEUTRAL, loadedSamples);
        }

        /**
         * The count comes from the profile itself, which keeps loadedSamples and profile.samples()
         * equal.
         */
        public static Classification sufficient(TerrainWindProfile profile) {
            TerrainWindProfile checkedProfile = Objects.requireNonNull(profile, "profile");
            if (checkedProfile.samples() < MINIMUM_SAMPLES) {
                throw new IllegalArgumentException("sufficient classification requires at least "
                        + MINIMUM_SAMPLES + " samples");
            }
            return new Classification(checkedProfile, checkedProfile.samples());
        }
    }
}
