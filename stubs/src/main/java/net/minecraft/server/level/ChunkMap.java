// Stand-in for the host's net.minecraft.server.level.ChunkMap: only what the mod calls.
package net.minecraft.server.level;

public class ChunkMap {
}
