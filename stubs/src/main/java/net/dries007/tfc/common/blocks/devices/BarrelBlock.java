// Stand-in for the host's net.dries007.tfc.common.blocks.devices.BarrelBlock: a barrel that can be sealed, turned and
// put on a rack, and that holds a BarrelBlockEntity.
package net.dries007.tfc.common.blocks.devices;

import net.dries007.tfc.common.blockentities.BarrelBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BarrelBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    public static final BooleanProperty SEALED = BooleanProperty.create("sealed");
    public static final BooleanProperty RACK = BooleanProperty.create("rack");

    public BarrelBlock() {
        // Minecraft's Block constructor takes Properties, and a block declares its state
        // properties by overriding createBlockStateDefinition.
        super(FACING, SEALED, RACK);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BarrelBlockEntity(pos, state);
    }
}
