// Stand-in for the host's net.minecraft.world.level.chunk.LevelChunk: a chunk of a level, with the plain NBT form
// it is saved in (block states by section through a palette, block entities, serializable attachments).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private volatile FullChunkStatus fullStatus = FullChunkStatus.INACCESSIBLE;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level.getMinBuildHeight(), level.getHeight());
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public FullChunkStatus getFullStatus() {
        return fullStatus;
    }

    /** Host side: set by the chunk map when the chunk is put in or taken out. */
    public void setFullStatus(FullChunkStatus fullStatus) {
        this.fullStatus = fullStatus;
    }

    /** Puts the state and keeps the block entity in step: a new entity block gets its entity, an old one loses it. */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        // Unlike the game, neither onRemove on the old state nor onPlace on the new one is called,
        // and no light is updated.
        BlockState previous = super.setBlockState(pos, state, isMoving);
        if (previous != null && previous.getBlock() != state.getBlock()) {
            removeBlockEntity(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
                if (created != null) {
                    created.setLevel(level);
                    setBlockEntity(created);
                }
            }
        } else if (previous != null) {
            BlockEntity existing = getBlockEntity(pos);
            if (existing != null) {
                existing.setBlockState(state);
            }
        }
        return previous;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity replaced = blockEntities.get(blockEntity.getBlockPos());
        if (replaced != null && replaced != blockEntity) {
            replaced.setRemoved();
        }
        super.setBlockEntity(blockEntity);
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunkPos.x);
        tag.putInt("zPos", chunkPos.z);
        // Unlike the game's chunk format, whose sections hold a packed block_states container and
        // a byte Y, sections here keep a plain palette list and a 4096-int blocks array.
        ListTag sections = new ListTag();
        for (int index = 0; index < getSectionsCount(); index++) {
            int baseY = getMinBuildHeight() + (index << 4);
            Map<BlockState, Integer> palette = new HashMap<>();
            ListTag paletteTag = new ListTag();
            int[] blocks = new int[4096];
            boolean any = false;
            for (int i = 0; i < 4096; i++) {
                BlockState state = getBlockState(i & 15, baseY + (i >> 8), (i >> 4) & 15);
                any |= !state.isAir();
                blocks[i] = palette.computeIfAbsent(state, key -> {
                    paletteTag.add(NbtUtils.writeBlockState(key));
                    return paletteTag.size() - 1;
                });
            }
            if (any) {
                CompoundTag section = new CompoundTag();
                section.putInt("Y", index);
                section.put("palette", paletteTag);
                section.putIntArray("blocks", blocks);
                sections.add(section);
            }
        }
        tag.put("sections", sections);
        ListTag entities = new ListTag();
        for (BlockEntity entity : blockEntities.values()) {
            CompoundTag entityTag = entity.saveWithoutMetadata(registries);
            entityTag.putInt("x", entity.getBlockPos().getX());
            entityTag.putInt("y", entity.getBlockPos().getY());
            entityTag.putInt("z", entity.getBlockPos().getZ());
            entities.add(entityTag);
        }
        tag.put("block_entities", entities);
        CompoundTag attachmentTag = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> entry : attachments.entrySet()) {
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(entry.getKey());
            Tag saved = id == null ? null : write(entry.getKey(), entry.getValue(), registries);
            if (saved != null) {
                attachmentTag.put(id.toString(), saved);
            }
        }
        tag.put("attachments", attachmentTag);
        return tag;
    }

    public static LevelChunk load(Level level, ChunkPos pos, CompoundTag tag, HolderLookup.Provider registries) {
        LevelChunk chunk = new LevelChunk(level, pos);
        ListTag sections = tag.getList("sections", Tag.TAG_COMPOUND);
        for (int s = 0; s < sections.size(); s++) {
            CompoundTag section = sections.getCompound(s);
            int baseY = level.getMinBuildHeight() + (section.getInt("Y") << 4);
            ListTag paletteTag = section.getList("palette", Tag.TAG_COMPOUND);
            List<BlockState> palette = new ArrayList<>();
            for (int i = 0; i < paletteTag.size(); i++) {
                palette.add(NbtUtils.readBlockState(paletteTag.getCompound(i)));
            }
            int[] blocks = section.getIntArray("blocks");
            for (int i = 0; i < blocks.length; i++) {
                BlockState state = palette.get(blocks[i]);
                if (!state.isAir()) {
                    chunk.setBlockState(new BlockPos(pos.getMinBlockX() + (i & 15), baseY + (i >> 8),
                            pos.getMinBlockZ() + ((i >> 4) & 15)), state, false);
                }
            }
        }
        ListTag entities = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entityTag = entities.getCompound(i);
            BlockPos at = new BlockPos(entityTag.getInt("x"), entityTag.getInt("y"), entityTag.getInt("z"));
            // A saved entity tag is used only if its block made an entity again; the game instead
            // builds block entities from their saved tags.
            BlockEntity entity = chunk.getBlockEntity(at);
            if (entity != null) {
                entity.loadWithComponents(entityTag, registries);
            }
        }
        CompoundTag attachmentTag = tag.getCompound("attachments");
        for (String key : attachmentTag.getAllKeys()) {
            AttachmentType<?> type = NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type != null) {
                chunk.attachments.put(type, type.read(attachmentTag.get(key), registries));
            }
        }
        chunk.setUnsaved(false);
        return chunk;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag write(AttachmentType<T> type, Object value, HolderLookup.Provider registries) {
        return type.write((T) value, registries);
    }
}
