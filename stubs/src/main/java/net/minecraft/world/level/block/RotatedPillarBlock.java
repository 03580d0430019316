// Stand-in for the host's net.minecraft.world.level.block.RotatedPillarBlock: only what the mod calls.
package net.minecraft.world.level.block;

public class RotatedPillarBlock {
}
