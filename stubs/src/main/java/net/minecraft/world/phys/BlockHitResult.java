// Stand-in for the host's net.minecraft.world.phys.BlockHitResult: only what the mod calls.
package net.minecraft.world.phys;

public class BlockHitResult {
}
