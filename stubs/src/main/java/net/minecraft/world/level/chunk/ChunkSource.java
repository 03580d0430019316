// Stand-in for the host's net.minecraft.world.level.chunk.ChunkSource: the loaded chunks of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class ChunkSource {
    /** The loaded chunk, or null when it is not loaded. */
    public abstract LevelChunk getChunkNow(int x, int z);

    /** The loaded chunk; when it is not loaded, loads it if asked to, else null. */
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    public abstract int getLoadedChunksCount();

    public boolean hasChunk(int x, int z) {
        return getChunkNow(x, z) != null;
    }
}
