// Stand-in for the host's net.minecraft.server.level.ServerLevel: a server's dimension with its seed, chunk map,
// players, saved data (<folder>/data) and POI records. A host builds it with a folder, puts chunks into
// getChunkSource().chunkMap, advances time with tickTime() and saves with save().
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ServerLevelData;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final PoiManager poiManager = new PoiManager();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final GameRules gameRules = new GameRules();

    /** The folder is this level's own: the world folder for the overworld. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, Path folder) {
        super(dimension, new ServerLevelData(), false, seed);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(new ChunkMap(this, folder));
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public ServerLevelData getLevelData() {
        return (ServerLevelData) levelData;
    }

    public long getSeed() {
        return seed;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public void setDayTime(long dayTime) {
        levelData.setDayTime(dayTime);
    }

    /** Sets the weather flags (the stand-in host runs no weather timers); the rain level follows the flag. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        levelData.setRaining(raining);
        levelData.setThundering(thundering);
        rainLevel = raining ? 1.0F : 0.0F;
    }

    /** The level has one biome (see Level.getBiome), so the closest match is the origin itself, or none. */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> predicate, BlockPos origin,
            int radius, int horizontalStep, int verticalStep) {
        Holder<Biome> biome = getBiome(origin);
        return predicate.test(biome) ? Pair.of(origin, biome) : null;
    }

    /** Host side: one tick of time; day time moves only with the daylight rule on. */
    public void tickTime() {
        levelData.setGameTime(levelData.getGameTime() + 1);
        if (gameRules.getBoolean(GameRules.RULE_DAYLIGHT)) {
            levelData.setDayTime(levelData.getDayTime() + 1);
        }
    }

    /** Host side: saves the changed chunks and the dirty saved data. */
    public void save() {
        chunkSource.chunkMap.saveAllChunks();
        dataStorage.save();
    }

    /** Keeps the POI record of the position in step with its new state. */
    @Override
    protected void onBlockStateChange(BlockPos pos, BlockState previous, BlockState state) {
        var before = PoiTypes.forState(previous);
        var after = PoiTypes.forState(state);
        if (!before.equals(after)) {
            before.ifPresent(type -> poiManager.remove(pos));
            after.ifPresent(type -> poiManager.add(pos, type));
        }
    }

    /** Records the POI of the blocks of a chunk that was put in. */
    void onChunkLoaded(LevelChunk chunk) {
        if (!PoiTypes.any()) {
            return;
        }
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (int y = getMinBuildHeight(); y < getMaxBuildHeight(); y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    BlockState state = chunk.getBlockState(x, y, z);
                    if (!state.isAir()) {
                        BlockPos pos = new BlockPos(minX + x, y, minZ + z);
                        PoiTypes.forState(state).ifPresent(type -> poiManager.add(pos, type));
                    }
                }
            }
        }
    }

    void onChunkUnloaded(LevelChunk chunk) {
        poiManager.removeInChunk(chunk.getPos().x, chunk.getPos().z);
    }
}
