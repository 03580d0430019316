// Stand-in for the host's net.minecraft.world.level.chunk.LevelChunk: only what the mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
