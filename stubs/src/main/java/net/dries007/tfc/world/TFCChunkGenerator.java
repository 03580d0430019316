// Stand-in for the host's net.dries007.tfc.world.TFCChunkGenerator: the generator of TFC worlds, known by its type.
package net.dries007.tfc.world;

import net.minecraft.world.level.chunk.ChunkGenerator;

public class TFCChunkGenerator extends ChunkGenerator {
}
