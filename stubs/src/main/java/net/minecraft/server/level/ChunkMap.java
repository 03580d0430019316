// Stand-in for the host's net.minecraft.server.level.ChunkMap: the loaded chunks of a server level, read from and
// saved to <level folder>/chunks/c.<x>.<z>.dat with NbtIo.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    private final ServerLevel level;
    private final Path folder;
    private final Map<Long, ChunkHolder> holders = new ConcurrentHashMap<>();
    private ChunkGenerator generator = new ChunkGenerator();

    public ChunkMap(ServerLevel level, Path levelFolder) {
        this.level = level;
        this.folder = levelFolder.resolve("chunks");
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    /** Host side: the generator that fills chunks made by loadChunk. */
    public void setGenerator(ChunkGenerator generator) {
        this.generator = generator;
    }

    public LevelChunk getChunkNow(int x, int z) {
        ChunkHolder holder = holders.get(ChunkPos.asLong(x, z));
        return holder == null ? null : holder.getTickingChunk();
    }

    public Collection<ChunkHolder> getChunks() {
        return holders.values();
    }

    public int size() {
        return holders.size();
    }

    /** Host side: the chunk as saved in the level folder, not yet put in; null when it was never saved. */
    public LevelChunk readChunk(ChunkPos pos) {
        Path file = file(pos);
        if (!Files.exists(file)) {
            return null;
        }
        try {
            return LevelChunk.load(level, pos, NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()), level.registryAccess());
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not read chunk " + pos, exception);
        }
    }

    /** Host side: makes the chunk loaded (full) and lets the level take note of it. */
    public void putChunk(LevelChunk chunk) {
        chunk.setFullStatus(FullChunkStatus.ENTITY_TICKING);
        holders.put(chunk.getPos().toLong(), new ChunkHolder(chunk));
        level.onChunkLoaded(chunk);
    }

    /** Host side: the loaded chunk, else the saved one, else a new one filled by the generator; put in. */
    public LevelChunk loadChunk(int x, int z) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk != null) {
            return chunk;
        }
        ChunkPos pos = new ChunkPos(x, z);
        chunk = readChunk(pos);
        if (chunk == null) {
            chunk = new LevelChunk(level, pos);
            generator.generate(chunk);
        }
        putChunk(chunk);
        return chunk;
    }

    /** Host side: saves the chunk when it changed and takes it out. */
    public void unloadChunk(ChunkPos pos) {
        ChunkHolder holder = holders.get(pos.toLong());
        LevelChunk chunk = holder == null ? null : holder.getTickingChunk();
        if (chunk == null) {
            return;
        }
        save(chunk);
        holders.remove(pos.toLong());
        chunk.setFullStatus(FullChunkStatus.INACCESSIBLE);
        level.onChunkUnloaded(chunk);
    }

    /** Host side: saves every loaded chunk that changed. */
    public void saveAllChunks() {
        for (ChunkHolder holder : holders.values()) {
            LevelChunk chunk = holder.getTickingChunk();
            if (chunk != null) {
                save(chunk);
            }
        }
    }

    private void save(LevelChunk chunk) {
        if (!chunk.isUnsaved()) {
            return;
        }
        try {
            Files.createDirectories(folder);
            NbtIo.writeCompressed(chunk.save(level.registryAccess()), file(chunk.getPos()));
            chunk.setUnsaved(false);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not save chunk " + chunk.getPos(), exception);
        }
    }

    private Path file(ChunkPos pos) {
        return folder.resolve("c." + pos.x + "." + pos.z + ".dat");
    }
}
