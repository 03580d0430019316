// Stand-in for the host's net.minecraft.world.level.chunk.status.ChunkStatus: only what the mod calls.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
