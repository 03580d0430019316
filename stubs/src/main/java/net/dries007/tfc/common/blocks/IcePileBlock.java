// Stand-in for the host's net.dries007.tfc.common.blocks.IcePileBlock: only the freezing helper that
// WeatherHelpers calls (and the mod's WeatherHelpersSnowMixin names).
package net.dries007.tfc.common.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class IcePileBlock {
    /** Freezes water at the position into ice. */
    public static void placeIcePileOrIce(LevelAccessor level, BlockPos pos, BlockState state, boolean forced) {
        if (state.is(Blocks.WATER)) {
            level.setBlock(pos, Blocks.ICE.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private IcePileBlock() {
    }
}
