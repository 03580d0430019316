// Stand-in for the host's net.minecraft.world.level.LevelReader: read access to a level's blocks and columns.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public interface LevelReader {
    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    int getHeight(Heightmap.Types type, int x, int z);

    int getMinBuildHeight();

    int getMaxBuildHeight();

    int getSeaLevel();

    boolean isClientSide();

    boolean canSeeSky(BlockPos pos);

    int getBrightness(LightLayer layer, BlockPos pos);

    Holder<Biome> getBiome(BlockPos pos);

    boolean hasChunk(int chunkX, int chunkZ);

    ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load);

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }
}
