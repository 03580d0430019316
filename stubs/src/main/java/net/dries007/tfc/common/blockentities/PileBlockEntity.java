// Stand-in for the host's net.dries007.tfc.common.blockentities.PileBlockEntity: the block a snow pile covers (and the
// block above it, for two-block plants), put back when the pile melts away. Saved with the chunk.
package net.dries007.tfc.common.blockentities;


import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PileBlockEntity extends BlockEntity {
    private BlockState internalState;
    private BlockState aboveState;

    public PileBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public BlockState getInternalState() {
        return internalState;
    }

    public BlockState getAboveState() {
        return aboveState;
    }

    public void setHiddenStates(BlockState internalState, BlockState aboveState) {
        this.internalState = internalState;
        this.aboveState = aboveState;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (internalState != null) {
            tag.put("internal", NbtUtils.writeBlockState(internalState));
        }
        if (aboveState != null) {
            tag.put("above", NbtUtils.writeBlockState(aboveState));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Minecraft's NbtUtils.readBlockState also takes a HolderGetter of blocks to resolve the
        // block id; this stub reads the state from the tag alone.
        internalState = tag.contains("internal") ? NbtUtils.readBlockState(tag.getCompound("internal")) : null;
        aboveState = tag.contains("above") ? NbtUtils.readBlockState(tag.getCompound("above")) : null;
    }
}
