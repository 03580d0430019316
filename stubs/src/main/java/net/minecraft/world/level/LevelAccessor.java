// Stand-in for the host's net.minecraft.world.level.LevelAccessor: a level that blocks can be written to.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean isMoving);

    long getGameTime();

    long getDayTime();
}
