// Stand-in for the host's net.minecraft.world.level.block.state.properties.DoubleBlockHalf: the half of a two-block-tall block.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    LOWER,
    UPPER
}
