/*
 * Wraps TFC ice placement and icicle rolls so that their frequency follows configured multipliers,
 * but only while the current snow opportunity context is a blizzard. Without a context, or outside
 * a blizzard, both entry points call the supplied original unchanged. For ice, a multiplier below
 * 1 drops placements using a position-seeded draw from the context. A multiplier above 1 adds up
 * to seven extra placements at horizontal neighbours on a server level. For icicles, the original
 * bound is replaced by a probability on a million-step scale.
 */
package com.norrirex.tfcweathersystems.snow;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** Bounded ice-opportunity control for Blizzard freezing replication. */
public final class BlizzardFreezeController {
    /**
     * The four side neighbours come first, then the four diagonals; the walk begins at a
     * position-derived index, so extra placements start from varying sides.
     */
    private static final int[][] EXTRA_OFFSETS = {
            {0, -1}, {1, 0}, {0, 1}, {-1, 0}, {1, -1}, {1, 1}, {-1, 1}, {-1, -1}
    };
    private static final int PROBABILITY_RESOLUTION = 1_000_000;
    private static final long ICE_COUNT_SALT = -4942790177534073029L;
    private static final long ICE_DIRECTION_SALT = 4354685564936845355L;

    private BlizzardFreezeController() {}

    public static void placeIce(LevelAccessor level, BlockPos pos, BlockState newState, boolean immediate,
            IcePlacement original) {
        SnowOpportunityContext.Data context = SnowOpportunityContext.currentOrNull();
        if (context == null || !context.blizzard()) {
            original.place(level, pos, newState, immediate);
            return;
        }

        double multiplier = SnowRuntimeSettings.current().iceOpportunityMultiplier();
        // During a blizzard, a multiplier of zero or less suppresses ice placement entirely.
        if (multiplier <= 0.0) return;
        // Example: a multiplier of 0.25 places ice only where the context's draw for this position
        // is below 0.25.
        if (multiplier < 1.0
                && context.randomUnit(pos, ICE_COUNT_SALT) >= multiplier) return;
        original.place(level, pos, newState, immediate);
        // Extra placements need a server level for loaded checks and block state reads, and they
        // apply only above 1.
        if (!(level instanceof ServerLevel serverLevel) || multiplier <= 1.0) return;

        int additional = additionalIceOpportunities(multiplier, context.randomUnit(pos, -4942790176185810882L));
        int start = Math.floorMod((int) context.randomBits(pos, ICE_DIRECTION_SALT), EXTRA_OFFSETS.length);
        for (int index = 0; index < additional; index++) {
            int[] offset = EXTRA_OFFSETS[(start + index) % EXTRA_OFFSETS.length];
            BlockPos candidate = pos.offset(offset[0], 0, offset[1]);
            if (SnowColumn.isLoaded(serverLevel, candidate)) {
                // Each neighbour is passed its current block state rather than newState, and an
                // unloaded neighbour is skipped without trying another offset.
                original.place(level, candidate, serverLevel.getBlockState(candidate), immediate);
            }
        }
    }

    static int additionalIceOpportunities(double multiplier, double fractionalRoll) {
        // Example: a multiplier of 2.3 gives floor 2 minus 1, which is one guaranteed extra, plus
        // one more when the roll is below 0.3; any multiplier of 8 or more gives 7, which is fewer
        // than the 8 offsets, so no neighbour is visited twice.
        if (!Double.isFinite(multiplier) || multiplier <= 1.0) return 0;
        double bounded = Math.min(8.0, multiplier);
        int additional = Math.min(7, Math.max(0, (int) Math.floor(bounded) - 1));
        double fractional = bounded - Math.floor(bounded);
        if (additional < 7 && fractionalRoll < fractional) additional++;
        return additional;
    }

    public static int rollIcicle(RandomSource random, int originalBound, IntRoll original) {
        SnowOpportunityContext.Data context = SnowOpportunityContext.currentOrNull();
        if (context == null || !context.blizzard()) return original.roll(random, originalBound);

        double multiplier = SnowRuntimeSettings.current().icicleOpportunityMultiplier();
        // A result of 0 grants an icicle and 1 denies it, so a non-positive multiplier or bound
        // never grants one.
        if (multiplier <= 0.0 || originalBound <= 0) return 1;
        // Example: a multiplier of 3 with original bound 12 gives probability 0.25 and threshold
        // 250000, so rolls below that out of a million return 0.
        double probability = Math.min(1.0, multiplier / originalBound);
        int threshold = (int) Math.round(probability * PROBABILITY_RESOLUTION);
        return original.roll(random, PROBABILITY_RESOLUTION) < threshold ? 0 : 1;
    }

    @FunctionalInterface
    public interface IcePlacement {
        void place(LevelAccessor level, BlockPos pos, BlockState state, boolean immediate);
    }

    @FunctionalInterface
    public interface IntRoll {
        int roll(RandomSource random, int bound);
    }
}
