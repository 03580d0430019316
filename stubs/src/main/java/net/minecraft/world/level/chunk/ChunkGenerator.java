// Stand-in for the host's net.minecraft.world.level.chunk.ChunkGenerator: fills a new chunk. This one leaves it empty;
// a host gives its level a generator that places ground.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
    public void generate(LevelChunk chunk) {
    }
}
