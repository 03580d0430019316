// Stand-in for the host's net.minecraft.world.level.chunk.ChunkAccess: a chunk's block states by 16-high section,
// its heightmaps, block entities and data attachments.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.attachment.AttachmentType;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    private final int minY;
    private final BlockState[][] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Heightmap skyBlocking;
    protected final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    protected final Map<AttachmentType<?>, Object> attachments = new ConcurrentHashMap<>();
    private volatile boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, int minY, int height) {
        this.chunkPos = chunkPos;
        this.minY = minY;
        this.sections = new BlockState[height >> 4][];
        for (Heightmap.Types type : Heightmap.Types.values()) {
            heightmaps.put(type, new Heightmap(this, type.isOpaque()));
        }
        this.skyBlocking = new Heightmap(this, state -> !state.getBlock().propagatesSkylightDown(state));
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public int getMinBuildHeight() {
        return minY;
    }

    public int getHeight() {
        return sections.length << 4;
    }

    public int getSectionsCount() {
        return sections.length;
    }

    public int getSectionIndex(int y) {
        return (y - minY) >> 4;
    }

    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }

    /** The state at local x and z (0..15) and world y; air outside the build height or in an empty section. */
    public BlockState getBlockState(int localX, int y, int localZ) {
        int index = getSectionIndex(y);
        if (y < minY || index >= sections.length) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState[] section = sections[index];
        BlockState state = section == null ? null : section[localX | (localZ << 4) | ((y & 15) << 8)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Sets the state; returns the previous state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        // isMoving is ignored and block entities are left as they are, while the game's LevelChunk
        // removes or creates them and calls the blocks' place and remove hooks.
        int y = pos.getY();
        int index = getSectionIndex(y);
        if (y < minY || index >= sections.length) {
            return null;
        }
        int localX = pos.getX() & 15;
        int localZ = pos.getZ() & 15;
        BlockState previous = getBlockState(localX, y, localZ);
        if (previous == state) {
            return null;
        }
        if (sections[index] == null) {
            sections[index] = new BlockState[4096];
        }
        sections[index][localX | (localZ << 4) | ((y & 15) << 8)] = state.isAir() ? null : state;
        for (Heightmap heightmap : heightmaps.values()) {
            heightmap.update(localX, y, localZ, state);
        }
        skyBlocking.update(localX, y, localZ, state);
        unsaved = true;
        return previous;
    }

    /** The y of the highest block of the type in the column (x and z are taken modulo 16). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    /** One above the highest block that keeps sky light from passing down. */
    public int getSkyBlockingHeight(int x, int z) {
        return skyBlocking.getFirstAvailable(x & 15, z & 15);
    }

    /** Index of the highest section that holds a block, or -1. */
    public int getHighestFilledSectionIndex() {
        for (int index = sections.length - 1; index >= 0; index--) {
            if (sections[index] != null) {
                for (BlockState state : sections[index]) {
                    if (state != null) {
                        return index;
                    }
                }
            }
        }
        return -1;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
        unsaved = true;
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
            unsaved = true;
        }
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    public boolean hasData(Supplier<? extends AttachmentType<?>> type) {
        return hasData(type.get());
    }

    /** The attached value; a missing one is created from the type's default and attached. */
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, key -> type.createDefault());
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return getData(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) {
        unsaved = true;
        return (T) attachments.put(type, value);
    }

    public <T> T setData(Supplier<AttachmentType<T>> type, T value) {
        return setData(type.get(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        Object removed = attachments.remove(type);
        if (removed != null) {
            unsaved = true;
        }
        return (T) removed;
    }

    public <T> T removeData(Supplier<AttachmentType<T>> type) {
        return removeData(type.get());
    }
}
