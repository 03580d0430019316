// Stand-in for the host's net.minecraft.world.level.block.TransparentBlock: a full block (glass) that lets light through.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class TransparentBlock extends Block {
    @Override
    public boolean propagatesSkylightDown(BlockState state) {
        return true;
    }
}
