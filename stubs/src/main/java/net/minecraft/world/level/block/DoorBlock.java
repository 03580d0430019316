// Stand-in for the host's net.minecraft.world.level.block.DoorBlock: a two-block-tall door that opens.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final EnumProperty<DoubleBlockHalf> HALF = EnumProperty.create("half", DoubleBlockHalf.class);

    public DoorBlock() {
        super(FACING, OPEN, HALF);
    }

    /** A thin slab on the facing side when closed, turned a quarter when open. */
    @Override
    public VoxelShape getCollisionShape(BlockState state, LevelReader level, BlockPos pos) {
        Direction side = state.getValue(FACING);
        if (state.getValue(OPEN)) {
            // With no hinge property, opening always turns the slab clockwise here, while the host
            // turns it by hinge side, and the host's canSurvive needs ground under the lower half.
            side = switch (side) {
                case NORTH -> Direction.EAST;
                case EAST -> Direction.SOUTH;
                case SOUTH -> Direction.WEST;
                default -> Direction.NORTH;
            };
        }
        double t = 3.0D / 16.0D;
        return switch (side) {
            case NORTH -> Shapes.box(0, 0, 1 - t, 1, 1, 1);
            case SOUTH -> Shapes.box(0, 0, 0, 1, 1, t);
            case WEST -> Shapes.box(1 - t, 0, 0, 1, 1, 1);
            default -> Shapes.box(0, 0, 0, t, 1, 1);
        };
    }
}
