// Stand-in for the host's net.minecraft.world.level.Level: a dimension's blocks, read and written through the loaded
// chunks of its chunk source, with its times, weather and biome.
package net.minecraft.world.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.withDefaultNamespace("overworld"));
    private static final RegistryAccess REGISTRY_ACCESS = new RegistryAccess.Frozen(Map.<ResourceKey<?>, Registry<?>>of(
            Registries.BLOCK, BuiltInRegistries.BLOCK,
            Registries.FLUID, BuiltInRegistries.FLUID,
            Registries.PARTICLE_TYPE, BuiltInRegistries.PARTICLE_TYPE));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final LevelData levelData;
    public final RandomSource random;
    private Holder<Biome> biome = new Holder.Reference<>(
            ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")), new Biome(true, 0.8F));
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    protected float rainLevel;

    protected Level(ResourceKey<Level> dimension, LevelData levelData, boolean clientSide, long seed) {
        this.dimension = dimension;
        this.levelData = levelData;
        this.clientSide = clientSide;
        this.random = RandomSource.create(seed);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public abstract ChunkSource getChunkSource();

    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return REGISTRY_ACCESS;
    }

    public RandomSource getRandom() {
        return random;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    @Override
    public int getMinBuildHeight() {
        return -64;
    }

    public int getHeight() {
        return 384;
    }

    @Override
    public int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    public int getSectionYFromSectionIndex(int sectionIndex) {
        return (getMinBuildHeight() >> 4) + sectionIndex;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkSource().getChunkNow(chunkX, chunkZ) != null;
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return (LevelChunk) getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return getChunkSource().getChunk(chunkX, chunkZ, status, load);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null || isOutsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Writes the state into the loaded chunk; false when the chunk is not loaded, the y is outside or nothing changed. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null || isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockState previous = chunk.setBlockState(pos, state, false);
        if (previous == null) {
            return false;
        }
        onBlockStateChange(pos.immutable(), previous, state);
        return true;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        return setBlock(pos, state, flags);
    }

    /** Called after a block changed; a server level keeps its POI records in step. */
    protected void onBlockStateChange(BlockPos pos, BlockState previous, BlockState state) {
    }

    /** Leaves the block's fluid, else air. */
    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        FluidState fluid = getFluidState(pos);
        BlockState replacement = fluid.isEmpty() ? Blocks.AIR.defaultBlockState()
                : fluid.getType() == net.minecraft.world.level.material.Fluids.LAVA
                ? Blocks.LAVA.defaultBlockState() : Blocks.WATER.defaultBlockState();
        return setBlock(pos, replacement, Block.UPDATE_ALL | (isMoving ? 64 : 0));
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        LevelChunk chunk = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk != null) {
            chunk.setBlockEntity(blockEntity);
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk != null) {
            chunk.removeBlockEntity(pos);
        }
    }

    /** Marks the chunk of a changed block entity as needing a save. */
    public void blockEntityChanged(BlockPos pos) {
        LevelChunk chunk = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk != null) {
            chunk.setUnsaved(true);
        }
    }

    /** The plainest neighbour update: nothing reacts to neighbours in the stand-in host. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
    }

    /** Clients read the same chunks, so there is nothing to send. */
    public void sendBlockUpdated(BlockPos pos, BlockState previous, BlockState state, int flags) {
    }

    /** One above the highest block of the type in the column; the bottom of the level when the chunk is not loaded. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunkSource().getChunkNow(x >> 4, z >> 4);
        return chunk == null ? getMinBuildHeight() : chunk.getHeight(type, x, z) + 1;
    }

    /** True when no block above the position keeps sky light from passing down. */
    @Override
    public boolean canSeeSky(BlockPos pos) {
        LevelChunk chunk = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && pos.getY() >= chunk.getSkyBlockingHeight(pos.getX(), pos.getZ());
    }

    /**
     * Sky light: 15 under open sky, else 15 less the horizontal (Manhattan) distance to the nearest loaded column
     * whose sky is open at this height, 0 when none is within 14. Block light: no block of the stand-in host emits
     * light, so 0.
     */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) {
            return 0;
        }
        for (int distance = 0; distance < 15; distance++) {
            for (int dx = -distance; dx <= distance; dx++) {
                int dz = distance - Math.abs(dx);
                if (canSeeSky(pos.offset(dx, 0, dz)) || dz != 0 && canSeeSky(pos.offset(dx, 0, -dz))) {
                    return 15 - distance;
                }
            }
        }
        return 0;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    @Override
    public long getGameTime() {
        return levelData.getGameTime();
    }

    @Override
    public long getDayTime() {
        return levelData.getDayTime();
    }

    /** The sun's angle in radians: 0 at noon (day time 6000), a full turn per 24000 ticks. */
    public float getSunAngle(float partialTick) {
        double fraction = ((getDayTime() + partialTick) / 24000.0D - 0.25D) % 1.0D;
        return (float) (fraction * Math.PI * 2.0D);
    }

    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public boolean isRaining() {
        return levelData.isRaining();
    }

    public boolean isThundering() {
        return levelData.isThundering();
    }

    /** Raining, open to the sky, at or above the motion-blocking top, in a biome that rains there. */
    public boolean isRainingAt(BlockPos pos) {
        return isRaining()
                && canSeeSky(pos)
                && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY()
                && getBiome(pos).value().getPrecipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    /** Adds the entity to the level's entity list. */
    public boolean addFreshEntity(Entity entity) {
        return entities.add(entity);
    }

    /** The plainest body: particles are drawn by a client level. */
    public void addParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
    }
}
