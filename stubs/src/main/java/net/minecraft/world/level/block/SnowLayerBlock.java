// Stand-in for the host's net.minecraft.world.level.block.SnowLayerBlock: snow of 1 to 8 layers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SnowLayerBlock extends Block {
    public static final int MAX_HEIGHT = 8;
    public static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, MAX_HEIGHT);

    public SnowLayerBlock() {
        super(LAYERS);
    }

    protected SnowLayerBlock(Property<?>... properties) {
        super(properties);
    }

    /** Each layer is an eighth of a block; the lowest layer has no collision. */
    @Override
    public VoxelShape getCollisionShape(BlockState state, LevelReader level, BlockPos pos) {
        return Shapes.box(0, 0, 0, 1, (state.getValue(LAYERS) - 1) / 8.0D, 1);
    }

    /** Snow rests on a full top face, on leaves or on a full snow layer, never on ice. */
    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        if (below.is(Blocks.ICE) || below.is(Blocks.BARRIER)) {
            return false;
        }
        if (below.getBlock() instanceof LeavesBlock
                || below.is(this) && below.getValue(LAYERS) == MAX_HEIGHT) {
            return true;
        }
        return isFaceFull(below.getCollisionShape(level, pos.below()), Direction.UP);
    }
}
