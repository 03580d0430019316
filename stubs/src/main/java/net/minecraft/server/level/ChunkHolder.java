// Stand-in for the host's net.minecraft.server.level.ChunkHolder: the chunk map's entry for one loaded chunk.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkHolder {
    private final ChunkPos pos;
    private volatile CompletableFuture<ChunkResult<LevelChunk>> tickingChunkFuture;

    public ChunkHolder(LevelChunk chunk) {
        this.pos = chunk.getPos();
        this.tickingChunkFuture = CompletableFuture.completedFuture(ChunkResult.of(chunk));
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** The chunk when it is ready to tick, else null. */
    public LevelChunk getTickingChunk() {
        return tickingChunkFuture.getNow(ChunkResult.error("not ready")).orElse(null);
    }
}
