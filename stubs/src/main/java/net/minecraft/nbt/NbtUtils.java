// Stand-in for the host's net.minecraft.nbt.NbtUtils: a block state as NBT, as chunks and block entities save it: the
// block's id under "Name" and each property's value by name under "Properties"; an unknown block reads as air.
package net.minecraft.nbt;

import java.util.Locale;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    public static CompoundTag writeBlockState(BlockState state) {
        final CompoundTag tag = new CompoundTag();
        tag.putString("Name", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        final CompoundTag properties = new CompoundTag();
        state.getValues().forEach((property, value) -> properties.putString(property.getName(), valueName(value)));
        // Properties is put even when empty; vanilla omits it for blocks without properties.
        tag.put("Properties", properties);
        return tag;
    }

    public static BlockState readBlockState(CompoundTag tag) {
        final Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Name")));
        if (block == null) {
            return Blocks.AIR.defaultBlockState();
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

    /**
     * Enum values use their lowercased constant name; vanilla asks the property for each value's
     * serialized name.
     */
    private static String valueName(Comparable<?> value) {
        return value instanceof Enum<?> constant ? constant.name().toLowerCase(Locale.ROOT) : value.toString();
    }

    private NbtUtils() {
    }
}
