// Stand-in for the host's net.minecraft.client.multiplayer.ClientChunkCache: the client's loaded chunks, here the
// very chunks the server level has loaded (the client loads none of its own).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache extends ChunkSource {
    private final ChunkSource serverChunks;

    public ClientChunkCache(ChunkSource serverChunks) {
        this.serverChunks = serverChunks;
    }

    @Override
    public LevelChunk getChunkNow(int x, int z) {
        return serverChunks.getChunkNow(x, z);
    }

    /** The loaded chunk or null; a client never loads a chunk itself. */
    @Override
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return getChunkNow(x, z);
    }

    @Override
    public int getLoadedChunksCount() {
        return serverChunks.getLoadedChunksCount();
    }
}
