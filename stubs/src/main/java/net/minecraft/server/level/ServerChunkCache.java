// Stand-in for the host's net.minecraft.server.level.ServerChunkCache: a server level's chunk source over its chunk
// map, with region tickets that keep chunks loaded.
package net.minecraft.server.level;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final Map<Long, Set<Object>> tickets = new ConcurrentHashMap<>();

    public ServerChunkCache(ChunkMap chunkMap) {
        this.chunkMap = chunkMap;
    }

    @Override
    public LevelChunk getChunkNow(int x, int z) {
        return chunkMap.getChunkNow(x, z);
    }

    @Override
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return load ? chunkMap.loadChunk(x, z) : chunkMap.getChunkNow(x, z);
    }

    @Override
    public int getLoadedChunksCount() {
        return chunkMap.size();
    }

    public ChunkGenerator getGenerator() {
        return chunkMap.getGenerator();
    }

    /** Loads the chunks within the distance of the position and keeps them held until the ticket is removed. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        for (int dx = -distance; dx <= distance; dx++) {
            for (int dz = -distance; dz <= distance; dz++) {
                tickets.computeIfAbsent(ChunkPos.asLong(pos.x + dx, pos.z + dz), key -> ConcurrentHashMap.newKeySet())
                        .add(new Ticket(type, distance, value, pos));
                chunkMap.loadChunk(pos.x + dx, pos.z + dz);
            }
        }
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        for (int dx = -distance; dx <= distance; dx++) {
            for (int dz = -distance; dz <= distance; dz++) {
                long key = ChunkPos.asLong(pos.x + dx, pos.z + dz);
                Set<Object> held = tickets.get(key);
                if (held != null) {
                    held.remove(new Ticket(type, distance, value, pos));
                    if (held.isEmpty()) {
                        tickets.remove(key);
                    }
                }
            }
        }
    }

    /** Host side: whether a ticket holds the chunk, so that it must not be unloaded. */
    public boolean isHeld(ChunkPos pos) {
        return tickets.containsKey(pos.toLong());
    }

    private record Ticket(TicketType<?> type, int distance, Object value, ChunkPos origin) {
    }
}
