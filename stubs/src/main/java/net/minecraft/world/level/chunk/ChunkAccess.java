// Stand-in for the host's net.minecraft.world.level.chunk.ChunkAccess: only what the mod calls.
package net.minecraft.world.level.chunk;

public interface ChunkAccess {
}
