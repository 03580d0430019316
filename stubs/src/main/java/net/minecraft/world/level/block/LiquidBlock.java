// Stand-in for the host's net.minecraft.world.level.block.LiquidBlock: a block that holds a fluid source.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    /**
     * Lacks the host's LEVEL property, so every state holds a source fluid.
     */
    public LiquidBlock(Fluid fluid) {
        this.fluid = fluid;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, LevelReader level, BlockPos pos) {
        return Shapes.empty();
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        return fluid.defaultFluidState();
    }
}
