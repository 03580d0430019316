// Stand-in for the host's net.neoforged.neoforge.event.level.ChunkEvent: a chunk loaded into or unloaded
// from a level. The level is the chunk's own (a chunk that is not a LevelChunk has none).
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk) {
        super(chunk instanceof LevelChunk levelChunk ? levelChunk.getLevel() : null);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(ChunkAccess chunk, boolean newChunk) {
            super(chunk);
            this.newChunk = newChunk;
        }

        /** True when the chunk was generated now rather than read from disk. */
        public boolean isNewChunk() {
            return newChunk;
        }
    }

    public static class Unload extends ChunkEvent {
        public Unload(ChunkAccess chunk) {
            super(chunk);
        }
    }
}
