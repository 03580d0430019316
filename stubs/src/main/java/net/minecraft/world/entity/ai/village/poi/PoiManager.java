// Stand-in for the host's net.minecraft.world.entity.ai.village.poi.PoiManager: the POI records of a level by position.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class PoiManager {
    private final Map<BlockPos, Holder<PoiType>> records = new ConcurrentHashMap<>();

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        return Optional.ofNullable(records.get(pos));
    }

    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos.immutable(), type);
    }

    public void remove(BlockPos pos) {
        records.remove(pos);
    }

    /** Host side: forgets the records inside a chunk that was unloaded. */
    public void removeInChunk(int chunkX, int chunkZ) {
        records.keySet().removeIf(pos -> pos.getX() >> 4 == chunkX && pos.getZ() >> 4 == chunkZ);
    }
}
