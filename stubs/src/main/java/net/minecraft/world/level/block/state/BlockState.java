// Stand-in for the host's net.minecraft.world.level.block.state.BlockState: one canonical instance per block and
// property values (Block.getState); setValue returns the canonical state.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    /** Made by Block.getState only, so that each combination exists once. */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() {
        return block;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(block);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        }
        if (values.get(property).equals(value)) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.getState(changed);
    }

    public boolean isAir() {
        return block instanceof AirBlock;
    }

    public boolean hasBlockEntity() {
        return block instanceof EntityBlock;
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    public VoxelShape getCollisionShape(LevelReader level, BlockPos pos) {
        return block.getCollisionShape(this, level, pos);
    }

    public boolean isFaceSturdy(LevelReader level, BlockPos pos, Direction face) {
        return Block.isFaceFull(getCollisionShape(level, pos), face);
    }

    public boolean isCollisionShapeFullBlock(LevelReader level, BlockPos pos) {
        // Bounds checks on all six faces let a hollow shape that spans the cube pass, where the
        // host needs an exact full cube.
        VoxelShape shape = getCollisionShape(level, pos);
        for (Direction face : Direction.values()) {
            if (!Block.isFaceFull(shape, face)) {
                return false;
            }
        }
        return true;
    }

    /** The plainest body: no block of the stand-in host changes its shape for its neighbours. */
    public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
    }

    /** The plainest body: no block of the stand-in host changes its shape for its neighbours. */
    public void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    @Override
    public String toString() {
        // Values print as a map in braces, not as the host's name=value list in square brackets.
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
