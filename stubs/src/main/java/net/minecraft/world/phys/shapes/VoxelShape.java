// Stand-in for the host's net.minecraft.world.phys.shapes.VoxelShape: only what the mod calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
