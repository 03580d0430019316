// Stand-in for the host's net.minecraft.world.level.block.TrapDoorBlock: a hatch that opens.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TrapDoorBlock extends Block {
    public static final BooleanProperty OPEN = BooleanProperty.create("open");

    public TrapDoorBlock() {
        super(OPEN);
    }

    /** A thin slab at the bottom when closed, standing at one side when open. */
    @Override
    public VoxelShape getCollisionShape(BlockState state, LevelReader level, BlockPos pos) {
        double t = 3.0D / 16.0D;
        return state.getValue(OPEN) ? Shapes.box(0, 0, 1 - t, 1, 1, 1) : Shapes.box(0, 0, 0, 1, t, 1);
    }
}
