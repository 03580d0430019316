// Stand-in for the host's net.minecraft.world.level.block.Block: a block type with its canonical states.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_KNOWN_SHAPE = 16;

    private final List<Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new ConcurrentHashMap<>();
    private BlockState defaultState;

    public Block(Property<?>... properties) {
        this.properties = List.of(properties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.getPossibleValues().getFirst());
        }
        this.defaultState = getState(values);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public List<Property<?>> getProperties() {
        return properties;
    }

    /** The one state of this block with these property values. */
    public BlockState getState(Map<Property<?>, Comparable<?>> values) {
        BlockState state = states.get(values);
        if (state != null) {
            return state;
        }
        Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            key.put(property, values.get(property));
        }
        // States are built here on first request, where the host builds every combination up
        // front.
        return states.computeIfAbsent(Map.copyOf(key), copy -> new BlockState(this, key));
    }

    /** block.<namespace>.<path> of the registered id. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    public boolean hasDynamicShape() {
        return false;
    }

    public VoxelShape getCollisionShape(BlockState state, LevelReader level, BlockPos pos) {
        return Shapes.block();
    }

    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** Sky light passes a block without collision and without fluid. */
    public boolean propagatesSkylightDown(BlockState state) {
        // Any collision shape stops sky light here, where the host stops it only for a full-cube
        // shape or a fluid.
        return getCollisionShape(state, null, null).isEmpty() && getFluidState(state).isEmpty();
    }

    public FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    /** True when the shape covers the whole unit square of that face of the block. */
    public static boolean isFaceFull(VoxelShape shape, Direction face) {
        if (shape.isEmpty()) {
            return false;
        }
        // Checks only the shape's bounds, so gaps inside a face go unseen, where the host tests
        // what the face really covers.
        for (Direction.Axis axis : Direction.Axis.values()) {
            if (axis == face.getAxis()) {
                boolean positive = face.getStepX() + face.getStepY() + face.getStepZ() > 0;
                if (positive ? shape.max(axis) < 1.0D : shape.min(axis) > 0.0D) {
                    return false;
                }
            } else if (shape.min(axis) > 0.0D || shape.max(axis) < 1.0D) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
