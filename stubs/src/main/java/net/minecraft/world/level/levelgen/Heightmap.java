// Stand-in for the host's net.minecraft.world.level.levelgen.Heightmap: per column of a chunk, one above the highest
// block that matches the type; follows the chunk's setBlock.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.tags.BlockTags;

public final class Heightmap {
    private final ChunkAccess chunk;
    private final Predicate<BlockState> matches;
    private final int[] heights = new int[256];

    public Heightmap(ChunkAccess chunk, Predicate<BlockState> matches) {
        this.chunk = chunk;
        this.matches = matches;
        Arrays.fill(heights, chunk.getMinBuildHeight());
    }

    /** One above the highest matching block of the column, or the chunk's bottom when none matches. */
    public int getFirstAvailable(int localX, int localZ) {
        return heights[localX + localZ * 16];
    }

    /** Keeps the column right after a block at (localX, y, localZ) became the given state. */
    public void update(int localX, int y, int localZ, BlockState state) {
        int index = localX + localZ * 16;
        int top = heights[index];
        if (matches.test(state)) {
            if (y >= top) {
                heights[index] = y + 1;
            }
        } else if (y == top - 1) {
            int below = y - 1;
            while (below >= chunk.getMinBuildHeight()
                    && !matches.test(chunk.getBlockState(localX, below, localZ))) {
                below--;
            }
            heights[index] = below + 1;
        }
    }

    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        MOTION_BLOCKING(Types::blocksMotion),
        MOTION_BLOCKING_NO_LEAVES(state -> blocksMotion(state)
                && !(state.getBlock() instanceof LeavesBlock) && !state.is(BlockTags.LEAVES)),
        OCEAN_FLOOR(state -> !state.getCollisionShape(null, null).isEmpty());

        private final Predicate<BlockState> matches;

        Types(Predicate<BlockState> matches) {
            this.matches = matches;
        }

        public Predicate<BlockState> isOpaque() {
            return matches;
        }

        private static boolean blocksMotion(BlockState state) {
            return !state.getCollisionShape(null, null).isEmpty() || !state.getFluidState().isEmpty();
        }
    }
}
