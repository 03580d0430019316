// Stand-in for the host's net.minecraft.world.level.block.BushBlock: a plant without collision that needs ground below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BushBlock extends Block {
    public BushBlock(Property<?>... properties) {
        super(properties);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, LevelReader level, BlockPos pos) {
        return Shapes.empty();
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Any full top face works here, stone included, while the host's bush needs dirt or
        // farmland.
        BlockState below = level.getBlockState(pos.below());
        return isFaceFull(below.getCollisionShape(level, pos.below()), Direction.UP);
    }
}
