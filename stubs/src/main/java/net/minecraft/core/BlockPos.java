// Stand-in for the host's net.minecraft.core.BlockPos: only what the mod calls.
package net.minecraft.core;

public class BlockPos {
}
