// Stand-in for the host's net.dries007.tfc.world.chunkdata.ChunkData: climate layers of a chunk and the tick at
// which the chunk was last caught up (a chunk that was never ticked reads Integer.MIN_VALUE). Kept as a chunk
// attachment, so it is saved and loaded with the chunk.
package net.dries007.tfc.world.chunkdata;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class ChunkData implements INBTSerializable<CompoundTag> {
    /** Data of chunks that are not loaded: empty, and never kept. */
    public static final ChunkData EMPTY = new ChunkData();

    public static final AttachmentType<ChunkData> ATTACHMENT = AttachmentType.serializable(ChunkData::new).build();

    static {
        NeoForgeRegistries.ATTACHMENT_TYPES.register(ResourceKey.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                ResourceLocation.fromNamespaceAndPath("tfc", "chunk_data")), ATTACHMENT);
    }

    public static ChunkData get(ChunkAccess chunk) {
        return chunk.getData(ATTACHMENT);
    }

    /** The data of the loaded chunk holding a position, or {@link #EMPTY} when that chunk is not loaded. */
    public static ChunkData get(LevelReader level, BlockPos pos) {
        final ChunkAccess chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
        return chunk == null ? EMPTY : get(chunk);
    }

    public enum Status {
        EMPTY, PARTIAL
    }

    private Status status = Status.EMPTY;
    private LerpFloatLayer rainfallLayer;
    private LerpFloatLayer rainVarianceLayer;
    private LerpFloatLayer baseGroundwaterLayer;
    private LerpFloatLayer temperatureLayer;
    private ForestType forestType = ForestType.NONE;
    private long lastRandomTick = Integer.MIN_VALUE;

    /** Sets the climate layers of the chunk. */
    public void generatePartial(LerpFloatLayer rainfallLayer, LerpFloatLayer rainVarianceLayer,
                                LerpFloatLayer baseGroundwaterLayer, LerpFloatLayer temperatureLayer,
                                ForestType forestType) {
        this.rainfallLayer = rainfallLayer;
        this.rainVarianceLayer = rainVarianceLayer;
        this.baseGroundwaterLayer = baseGroundwaterLayer;
        this.temperatureLayer = temperatureLayer;
        this.forestType = forestType;
        this.status = Status.PARTIAL;
    }

    public Status status() {
        return status;
    }

    public float getRainfall(BlockPos pos) {
        return sample(rainfallLayer, pos);
    }

    public float getRainVariance(BlockPos pos) {
        return sample(rainVarianceLayer, pos);
    }

    public float getBaseGroundwater(BlockPos pos) {
        return sample(baseGroundwaterLayer, pos);
    }

    public float getAverageTemp(BlockPos pos) {
        return sample(temperatureLayer, pos);
    }

    public long getLastRandomTick() {
        return lastRandomTick;
    }

    public void setLastRandomTick(ChunkAccess chunk, long tick) {
        this.lastRandomTick = tick;
        chunk.setUnsaved(true);
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        final CompoundTag tag = new CompoundTag();
        tag.putLong("lastRandomTick", lastRandomTick);
        if (status == Status.PARTIAL) {
            tag.put("rainfall", writeLayer(rainfallLayer));
            tag.put("rainVariance", writeLayer(rainVarianceLayer));
            tag.put("baseGroundwater", writeLayer(baseGroundwaterLayer));
            tag.put("temperature", writeLayer(temperatureLayer));
            tag.putString("forestType", forestType.name());
        }
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        lastRandomTick = tag.contains("lastRandomTick") ? tag.getLong("lastRandomTick") : Integer.MIN_VALUE;
        if (tag.contains("temperature")) {
            generatePartial(readLayer(tag.getCompound("rainfall")), readLayer(tag.getCompound("rainVariance")),
                    readLayer(tag.getCompound("baseGroundwater")), readLayer(tag.getCompound("temperature")),
                    ForestType.valueOf(tag.getString("forestType")));
        }
    }

    private static CompoundTag writeLayer(LerpFloatLayer layer) {
        final CompoundTag tag = new CompoundTag();
        tag.putFloat("nw", layer.valueNW());
        tag.putFloat("ne", layer.valueNE());
        tag.putFloat("sw", layer.valueSW());
        tag.putFloat("se", layer.valueSE());
        return tag;
    }

    private static LerpFloatLayer readLayer(CompoundTag tag) {
        return new LerpFloatLayer(tag.getFloat("nw"), tag.getFloat("ne"), tag.getFloat("sw"), tag.getFloat("se"));
    }

    private static float sample(LerpFloatLayer layer, BlockPos pos) {
        return layer == null ? 0f : layer.getValue((pos.getX() & 15) / 16f, (pos.getZ() & 15) / 16f);
    }
}
