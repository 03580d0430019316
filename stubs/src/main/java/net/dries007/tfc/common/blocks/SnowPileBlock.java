// Stand-in for the host's net.dries007.tfc.common.blocks.SnowPileBlock: snow layers that cover a plant (kept in the
// PileBlockEntity) and give it back when the last layer melts.
package net.dries007.tfc.common.blocks;

import net.dries007.tfc.common.TFCTags;
import net.dries007.tfc.common.blockentities.PileBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SnowPileBlock extends SnowLayerBlock implements EntityBlock {
    public static boolean canPlaceSnowPile(LevelAccessor level, BlockPos pos, BlockState state) {
        return state.is(TFCTags.Blocks.CAN_BE_SNOW_PILED);
    }

    /**
     * Replaces the block with one layer of snow pile that keeps it; a pileable block right above (the top of a
     * two-block plant) is kept too and cleared.
     */
    public static void placeSnowPile(LevelAccessor level, BlockPos pos, BlockState state, boolean byPlayer) {
        final BlockPos abovePos = pos.above();
        final BlockState above = level.getBlockState(abovePos);
        final boolean pileAbove = above.is(TFCTags.Blocks.CAN_BE_SNOW_PILED);
        if (pileAbove) {
            level.setBlock(abovePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        level.setBlock(pos, TFCBlocks.SNOW_PILE.get().defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(pos) instanceof PileBlockEntity pile) {
            pile.setHiddenStates(state, pileAbove ? above : null);
        }
    }

    /**
     * Takes one layer off snow or a snow pile; the last layer of a pile gives back the blocks it kept, the last
     * layer of snow leaves air.
     */
    public static void removePileOrSnow(LevelAccessor level, BlockPos pos, BlockState state) {
        final int layers = state.hasProperty(LAYERS) ? state.getValue(LAYERS) : 1;
        if (layers > 1) {
            level.setBlock(pos, state.setValue(LAYERS, layers - 1), Block.UPDATE_ALL);
            return;
        }
        if (state.getBlock() instanceof SnowPileBlock && level.getBlockEntity(pos) instanceof PileBlockEntity pile) {
            final BlockState internal = pile.getInternalState();
            final BlockState above = pile.getAboveState();
            level.setBlock(pos, internal != null ? internal : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            if (above != null && level.getBlockState(pos.above()).isAir()) {
                level.setBlock(pos.above(), above, Block.UPDATE_ALL);
            }
            return;
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public SnowPileBlock() {
        super(LAYERS);
    }

    /** A pile stands where the plant it covers stood. */
    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PileBlockEntity(pos, state);
    }
}
