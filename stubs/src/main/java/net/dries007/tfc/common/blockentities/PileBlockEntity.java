// Stand-in for the host's net.dries007.tfc.common.blockentities.PileBlockEntity: the block a snow pile covers (and the
// block above it, for two-block plants), put back when the pile melts away. Saved with the chunk.
package net.dries007.tfc.common.blockentities;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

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
            tag.put("internal", writeState(internalState));
        }
        if (aboveState != null) {
            tag.put("above", writeState(aboveState));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        internalState = tag.contains("internal") ? readState(tag.getCompound("internal")) : null;
        aboveState = tag.contains("above") ? readState(tag.getCompound("above")) : null;
    }

    /** The block's id under "Name" and each property's value by name under "Properties". */
    private static CompoundTag writeState(BlockState state) {
        final CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        final CompoundTag properties = new CompoundTag();
        state.getValues().forEach((property, value) -> properties.putString(property.getName(), valueName(value)));
        tag.put("Properties", properties);
        return tag;
    }

    private static BlockState readState(CompoundTag tag) {
        final Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Name")));
        if (block == null) {
            return null;
        }
        BlockState state = block.defaultBlockState();
        final CompoundTag properties = tag.getCompound("Properties");
        for (Property<?> property : block.getProperties()) {
            state = withValue(state, property, properties.getString(property.getName()));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        for (T value : property.getPossibleValues()) {
            if (valueName(value).equals(name)) {
                return state.setValue(property, value);
            }
        }
        return state;
    }

    private static String valueName(Comparable<?> value) {
        return value instanceof Enum<?> constant ? constant.name().toLowerCase(Locale.ROOT) : value.toString();
    }
}
