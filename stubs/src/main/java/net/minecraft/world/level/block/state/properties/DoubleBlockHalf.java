// Stand-in for the host's net.minecraft.world.level.block.state.properties.DoubleBlockHalf: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

public class DoubleBlockHalf {
}
