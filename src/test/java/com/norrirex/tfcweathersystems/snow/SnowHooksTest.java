/*
 * Each test writes an optional server config, builds a host on a temporary world, and places a
 * player named Snow at a chosen z. The tests rely on temperature falling as z grows, and drive the
 * weather by typed commands and calendar skips. Helpers count snow layers in a column or chunk,
 * and hand TFC's snowfall to a column through the mod's hook by reflection. Others build water
 * pools and roofs to count the ice and icicles that snowfall makes. A test that restarts replaces
 * host and level, so the stop after each test reaches the live host.
 */
package com.norrirex.tfcweathersystems.snow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.example.ExampleHost;
import com.norrirex.tfcweathersystems.precipitation.PrecipitationOverride;
import com.norrirex.tfcweathersystems.precipitation.PrecipitationResolver;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import net.dries007.tfc.common.blocks.TFCBlocks;
import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.util.climate.OverworldClimateModel;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.dries007.tfc.world.chunkdata.ChunkData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Snow and the TFC hooks on the example host's server, with the mod's mixins applied as the example applies them. TFC's
 * chunk tick picks its columns and rolls at random, so a test hands a column TFC's snowfall (its private
 * handleSnowAccumulation, with the mixins in it) the way that tick does, and turns TFC's own weather off where only
 * that snowfall should land.
 */
class SnowHooksTest {
    /** Rain-made snow near z 12000 (about -11 C) is capped at 3 layers; a blizzard near z 16000 (about -27 C) is not. */
    private static final String BANDS = "[snow]\ndepthBands = [\"-20:-1\", \"10:3\"]\n";
    /**
     * The example world's ground height; layers(BlockPos) counts snow from the block above it.
     */
    private static final int GROUND = ExampleHost.GROUND_Y;

    /**
     * A test that restarts the host reuses this directory, so its saved chunks and config carry
     * over.
     */
    @TempDir
    Path world;
    /**
     * start sets host, level and player, and a restart inside a test replaces host and level.
     */
    private ExampleHost host;
    private ServerLevel level;
    private ServerPlayer player;

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void regionalFrontsOverrideTfcPrecipitationAndNestedResolutionIsLeftToTfc() throws IOException {
        // No config file and the player at z 0.
        start(null, 0);
        BlockPos pos = new BlockPos(0, GROUND + 1, 0);
        Biome.Precipitation tfc = WeatherHelpers.getPrecipitationAt(level, pos, Biome.Precipitation.NONE);
        // With no front the resolver passes through, so resolvePrecipitation hands back TFC's own
        // answer unchanged.
        assertEquals(PrecipitationOverride.Mode.PASS_THROUGH, PrecipitationResolver.resolve(level, pos).mode());
        assertEquals(tfc, PrecipitationResolver.resolvePrecipitation(level, pos, tfc));

        front("heavy_rain");
        assertTrue(PrecipitationResolver.resolve(level, pos).isRain());
        assertEquals(Biome.Precipitation.RAIN, WeatherHelpers.getPrecipitationAt(level, pos, Biome.Precipitation.NONE));
        // The anonymous climate model records what resolve returns while BaseClimateAccess
        // computes TFC's temperature; that inner resolution must pass through even under the heavy
        // rain front.
        PrecipitationOverride[] nested = new PrecipitationOverride[1];
        new BaseClimateAccess(new OverworldClimateModel(1L) {
            @Override
            public float getAverageTemperature(LevelReader reader, BlockPos at) {
                nested[0] = PrecipitationResolver.resolve(reader, at);
                return 0f;
            }
        }).baseAverageTemperature(level, pos);
        assertEquals(PrecipitationOverride.PASS_THROUGH, nested[0]);

        run("weather stop");
        run("weather start tfcweathersystems:normal_drought");
        assertEquals(PrecipitationOverride.Mode.DRY, PrecipitationResolver.resolve(level, pos).mode());
        // Under a drought front TFC's lookup gives NONE even when the call's last argument is
        // RAIN.
        assertEquals(Biome.Precipitation.NONE, WeatherHelpers.getPrecipitationAt(level, pos, Biome.Precipitation.RAIN));
    }

    @Test
    void snowfallStopsAtTheTemperatureCapAndNeedsCurrentSnow() throws IOException {
        // The player at z 12000, where the front's effective temperature falls in the BANDS entry
        // that caps snow at 3 layers.
        start(BANDS, 12_000);
        front("heavy_rain");
        BlockPos column = player.blockPosition().offset(3, 0, 3);
        long now = Calendars.SERVER.getCalendarTicks();
        // The column's effective temperature goes to the depth policy, which maps it to a cap of
        // 3.
        double temperature = SnowWeatherAccess.query(level, column, now).effectiveTemperature().orElseThrow();
        assertEquals(3, SnowRuntimeSettings.current().depthPolicy().maximumLayers(temperature));
        // Six snowfalls, twice the cap, still leave exactly 3 layers.
        for (int i = 0; i < 6; i++) {
            snowfall(column);
        }
        assertEquals(3, layers(column));

        run("weather stop");
        run("weather start tfcweathersystems:normal_drought");
        // A column 4 blocks away starts bare, and under drought the snowfall hook adds nothing
        // there.
        BlockPos bare = column.offset(4, 0, 0);
        snowfall(bare);
        assertEquals(0, layers(bare));
    }

    @Test
    void blizzardExtrasArePlacedOrQueuedAndQueuedWorkIsDroppedWhenRoofedOrDry() throws IOException {
        // With an extra-mutation budget of 1 a tick, the extra layers past it must go to the
        // queue.
        start(BANDS + "[performance]\nmaxExtraSnowMutationsPerTick = 1\n", 16_000);
        front("blizzard");
        BlockPos first = player.blockPosition().offset(2, 0, 2);
        BlockPos roofed = first.offset(4, 0, 0);
        BlockPos dried = first.offset(8, 0, 0);
        snowfall(first);
        assertEquals(2, layers(first), "the native layer and one extra within the tick's budget of 1");
        // The native layer lands on the second column, but the tick's one extra was already spent
        // on first.
        snowfall(roofed);
        assertEquals(1, layers(roofed));
        int queued = SnowMaintenance.statistics(level).queuedLayers();
        assertTrue(queued > 0, "the extra layers past the budget wait in the queue");
        // Stone three blocks up roofs the column; flag 3 updates neighbours and sends the change
        // to clients.
        level.setBlock(roofed.above(3), Blocks.STONE.defaultBlockState(), 3);
        // One tick more than the queued count: the queue empties and the roofed column keeps its
        // single layer, so its queued work was dropped rather than placed.
        tick(queued + 1);
        assertEquals(0, SnowMaintenance.statistics(level).queuedLayers());
        assertEquals(1, layers(roofed));

        snowfall(first);
        // Two more snowfalls refill the queue; once drought replaces the blizzard it drains and
        // dried keeps only its native layer.
        snowfall(dried);
        assertTrue(SnowMaintenance.statistics(level).queuedLayers() > 0);
        run("weather stop");
        run("weather start tfcweathersystems:normal_drought");
        tick(SnowMaintenance.statistics(level).queuedLayers() + 1);
        assertEquals(0, SnowMaintenance.statistics(level).queuedLayers());
        assertEquals(1, layers(dried));
    }

    @Test
    void blizzardMultipliesIceAndIciclesAndOtherweatherKeepsTfcOutcome() throws IOException {
        // A multiplier of 16 on TFC's one-in-10 icicle roll gives 16 / 10, above 1, so each roll
        // succeeds.
        start("[blizzard]\nicicleOpportunityMultiplier = 16.0\n", 16_000);
        front("blizzard");
        // player.blockPosition() is GROUND + 1, so the pool sits at ground height.
        BlockPos pool = player.blockPosition().offset(4, -1, 4);
        assertTrue(freeze(pool) >= 2, "a blizzard freezes extra water beside the native ice");
        assertEquals(8, icicles(player.blockPosition().offset(-6, 0, -6)), "a blizzard at 16 wins every one-in-10 roll");

        run("weather stop");
        run("weather start tfcweathersystems:heavy_rain");
        // Under rain only TFC's own freezing acts, which turns exactly one block to ice.
        assertEquals(1, freeze(pool.offset(6, 0, 0)));
        // All eight roofs would need eight one-in-10 rolls to succeed, a chance of 1 in 10^8.
        assertTrue(icicles(player.blockPosition().offset(-6, 0, 6)) < 8, "TFC's own one in 10");
    }

    @Test
    void timeSkipLedgerPermitsSkippedTicksOnceSurvivesRestartAndRewindVoidsIt() throws IOException {
        start(null, 0);
        // from is the calendar time and chunkTick the game tick before the skip; epoch is the
        // ledger's current epoch.
        long from = Calendars.SERVER.getCalendarTicks();
        long chunkTick = Calendars.SERVER.getTicks();
        long epoch = SnowTimeSkips.epoch(level);
        Calendars.SERVER.skipForwardBy(24_000);
        // An opportunity 100 ticks into the skipped day, for a chunk last random-ticked before the
        // skip.
        SnowOpportunityContext.Data inside = historical(from + 100, chunkTick, epoch);
        assertTrue(SnowTimeSkips.permits(level, inside));
        // A calendar tick at the skip's end is outside it, and a chunk whose previous random tick
        // is already after the skip is refused too.
        assertFalse(SnowTimeSkips.permits(level, historical(Calendars.SERVER.getCalendarTicks(), chunkTick, epoch)));
        assertFalse(SnowTimeSkips.permits(level, historical(from + 100, Calendars.SERVER.getTicks(), epoch)),
                "a chunk that caught up after the skip gets no second share");

        host.stop();
        host = new ExampleHost(world);
        level = host.overworld;
        // After the restart the ledger is read back from the world, so the same opportunity is
        // still permitted.
        assertTrue(SnowTimeSkips.permits(level, inside));

        // Going back 1000 ticks raises the epoch by one, which voids the old entry; even a context
        // carrying the new epoch finds no permitted skip.
        Calendars.SERVER.skipForwardBy(-1_000);
        assertEquals(epoch + 1, SnowTimeSkips.epoch(level));
        assertFalse(SnowTimeSkips.permits(level, inside));
        assertFalse(SnowTimeSkips.permits(level, historical(from + 100, chunkTick, epoch + 1)));
    }

    @Test
    void catchUpOverARecordedSkipFollowsTheRegionalWeatherWhereTfcIsDryAndWithoutOneAddsNone() throws IOException {
        // TFC's rainfall is 0 at x -10000, so its own rain never precipitates there.
        start(null, 16_000);
        // At x -10000 and z 16000 the ground is cold and TFC's rainfall is 0.
        player.setPos(-10_000.5, GROUND + 1, 16_000.5);
        host.tick();
        LevelChunk chunk = level.getChunk(player.chunkPosition().x, player.chunkPosition().z);
        // With no front, a day skipped and then caught up adds no snow.
        Calendars.SERVER.skipForwardBy(24_000);
        host.tick();
        assertEquals(0, layers(chunk), "no front over the skip");

        // A blizzard at intensity 0.25 over a skip that is partly rewound; drought replaces it
        // before the chunk catches up, and no snow lands.
        run("weather start tfcweathersystems:blizzard 0.25");
        Calendars.SERVER.skipForwardBy(24_000);
        Calendars.SERVER.skipForwardBy(-1_000);
        run("weather start tfcweathersystems:normal_drought");
        host.tick();
        assertEquals(0, layers(chunk), "a rewind voids the skip it went back over");

        // The same without the rewind: the catch-up follows the blizzard recorded over the skip,
        // although drought is current when it runs.
        run("weather stop");
        run("weather start tfcweathersystems:blizzard 0.25");
        Calendars.SERVER.skipForwardBy(24_000);
        run("weather start tfcweathersystems:normal_drought");
        host.tick();
        assertTrue(layers(chunk) > 0);
    }

    @Test
    void initialCoverTakesInNewColdChunksNearPlayersAndKeepsProgressAcrossUnload() throws IOException {
        // At 16 columns a tick a chunk's 256 columns need 16 ticks, so the chunk is still pending
        // once its first snow shows.
        start("[snow.initialCover]\nmaxColumnsPerTick = 16\n", 0);
        InitialSnowProgress spawn = level.getChunk(0, 0).getData(SnowAttachments.INITIAL_COVER);
        // The spawn chunk at z 0 is warm.
        assertTrue(spawn.evaluated() && !spawn.pending(), "a warm chunk is decided once and left bare");

        player.setPos(0.5, GROUND + 1, 19_000.5);
        ChunkPos cold = player.chunkPosition();
        host.tick();
        LevelChunk chunk = level.getChunk(cold.x, cold.z);
        // Ticks until some snow lies, at most 40.
        for (int i = 0; i < 40 && layers(chunk) == 0; i++) {
            host.tick();
        }
        InitialSnowProgress progress = chunk.getData(SnowAttachments.INITIAL_COVER);
        assertTrue(layers(chunk) > 0 && progress.evaluated() && progress.pending(), "snow laid on part of the chunk");
        int covered = progress.nextColumn();

        // A ticket of level 1 keeps the chunk loaded after the player walks back to z 0; once it
        // is removed, the next tick unloads the chunk.
        TicketType<ChunkPos> hold = TicketType.create("snow_test", Comparator.comparingLong(ChunkPos::toLong));
        level.getChunkSource().addRegionTicket(hold, cold, 1, cold);
        player.setPos(0.5, GROUND + 1, 0.5);
        host.tick();
        assertNotNull(level.getChunkSource().getChunkNow(cold.x, cold.z), "held, but far from every player");
        level.getChunkSource().removeRegionTicket(hold, cold, 1, cold);
        host.tick();
        assertNull(level.getChunkSource().getChunkNow(cold.x, cold.z));

        // Reloaded, the chunk is no longer new: only its kept attachment brings it back to work.
        player.setPos(0.5, GROUND + 1, 19_000.5);
        // Two ticks after the player returns, cover has gone on past the column it had reached
        // before the unload.
        host.tick();
        host.tick();
        assertTrue(level.getChunk(cold.x, cold.z).getData(SnowAttachments.INITIAL_COVER).nextColumn() > covered);
    }

    @Test
    void initialCoverLeavesChunksSavedWithoutIt() throws IOException {
        start("[snow.initialCover]\nenabled = false\n", 19_000);
        // The chunk is saved with cover disabled, then the host restarts with it enabled and the
        // saved chunk gets no attachment.
        host.stop();
        Files.writeString(world.resolve("serverconfig/tfcweathersystems-server.toml"), "[snow.initialCover]\nenabled = true\n");
        start(null, 19_000);
        host.tick();
        assertFalse(level.getChunk(player.chunkPosition().x, player.chunkPosition().z).hasData(SnowAttachments.INITIAL_COVER));
    }

    @Test
    void overCapColumnLosesTopLayersOnlyWhileLoaded() throws IOException {
        // Settling is off, so only over-cap decay changes the column.
        start(BANDS + "settlingEnabled = false\n", 12_000);
        run("weather start tfcweathersystems:normal_drought");
        BlockPos column = player.blockPosition().offset(3, 0, 3);
        // 8 + 2 = 10 layers where BANDS caps snow at 3; touch marks the top block for maintenance.
        level.setBlock(column, snow(8), 3);
        level.setBlock(column.above(), snow(2), 3);
        SnowMaintenance.touch(level, column.above());
        tick(21);
        assertEquals(snow(1), level.getBlockState(column.above()), "one layer goes from the top");
        assertEquals(snow(8), level.getBlockState(column));

        // The player walks away, the chunk unloads, and a 2000-tick skip while it is unloaded
        // finds no decay candidates.
        player.setPos(0.5, GROUND + 1, 0.5);
        tick(1);
        assertNull(level.getChunkSource().getChunkNow(column.getX() >> 4, column.getZ() >> 4));
        Calendars.SERVER.skipForwardBy(2_000);
        tick(21);
        assertEquals(0, SnowMaintenance.statistics(level).decayCandidates());
        player.setPos(0.5, GROUND + 1, 12_000.5);
        tick(1);
        // Back near the column, nothing more is lost: 8 + 1 = 9 layers.
        assertEquals(9, layers(column));
    }

    @Test
    void deepColumnSettlesIntoBareNeighbourKeepingItsLayers() throws IOException {
        // Decay off, settling every 20 ticks with a certain transfer and no cooldown, so 30 ticks
        // are enough for a transfer.
        start("[snow]\noverCapDecayEnabled = false\nsettlingIntervalGameTicks = 20\nsettlingTransferChance = 1.0\n"
                + "settlingCooldownGameTicks = 0\n", 12_000);
        run("weather start tfcweathersystems:normal_drought");
        BlockPos column = player.blockPosition().offset(3, 0, 3);
        level.setBlock(column, snow(8), 3);
        SnowMaintenance.touch(level, column);
        tick(30);
        assertTrue(layers(column) < 8);
        // The 5 by 5 area around the column still holds all 8 layers, so they moved rather than
        // vanished.
        int total = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                total += layers(column.offset(dx, 0, dz));
            }
        }
        assertEquals(8, total);
    }

    @Test
    void windCommandRatesAnOpenRidgeAboveAShelteredHollow() throws IOException {
        // The player's own weather queries spend the default budget of two classifications a tick.
        start("[performance]\nmaxTerrainClassificationsPerTick = 64\n", 0);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Sector (1, 0) becomes a ridge of tall pillars, sector (-2, 0) a hollow under a leaf canopy.
                for (int y = GROUND + 1; y <= GROUND + 96; y++) {
                    // Pillars 96 blocks tall on a 16-block grid, over x 64 to 128 and z 0 to 64.
                    level.setBlock(new BlockPos(96 + dx * 16, y, 32 + dz * 16), Blocks.STONE.defaultBlockState(), 3);
                }
                // Each ground block on the hollow's grid becomes air with leaves set under it.
                level.setBlock(new BlockPos(-96 + dx * 16, GROUND, 32 + dz * 16), Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(new BlockPos(-96 + dx * 16, GROUND - 1, 32 + dz * 16), Blocks.OAK_LEAVES.defaultBlockState(), 3);
            }
        }
        // Sectors classified as plain ground at the join stay cached for 30 days.
        Calendars.SERVER.skipForwardBy(31 * 24_000L);
        // The ridge is sampled just above the pillars' tops and the hollow at ground height.
        double ridge = terrainMultiplier("96 " + (GROUND + 97) + " 32");
        double hollow = terrainMultiplier("-96 " + GROUND + " 32");
        assertTrue(ridge > hollow, ridge + " <= " + hollow);
    }

    /**
     * The config is written before the host is built so that it is loaded; null leaves any
     * existing file. The player is placed at the centre of column (0, z), then one tick runs.
     */
    private void start(String serverConfig, int z) throws IOException {
        if (serverConfig != null) {
            Files.createDirectories(world.resolve("serverconfig"));
            Files.writeString(world.resolve("serverconfig/tfcweathersystems-server.toml"), serverConfig);
        }
        host = new ExampleHost(world);
        level = host.overworld;
        player = host.join("Snow");
        player.setPos(0.5, GROUND + 1, z + 0.5);
        host.tick();
    }

    private List<String> run(String line) {
        // The command root is prepended, and every line must succeed, so a test fails at the first
        // refused command.
        List<String> feedback = host.run(player, "tfcweathersystems " + line);
        assertFalse(feedback.isEmpty() || feedback.getFirst().startsWith("Error: "), line + " -> " + feedback);
        return feedback;
    }

    /** Starts a front at the player and lets its intensity ramp in. */
    private void front(String type) {
        run("weather start tfcweathersystems:" + type);
        // 3000 calendar ticks for the intensity ramp.
        Calendars.SERVER.skipForwardBy(3_000);
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            host.tick();
        }
    }

    /**
     * One tick, then the number after the colon of the terrain multiplier line;
     * "debug.terrain_multiplier: 1.25" gives 1.25.
     */
    private double terrainMultiplier(String pos) {
        host.tick();
        String line = run("wind " + pos).stream().filter(text -> text.startsWith("debug.terrain_multiplier")).findFirst().orElseThrow();
        return Double.parseDouble(line.substring(line.indexOf(':') + 1).trim());
    }

    private static SnowOpportunityContext.Data historical(long calendarTick, long previousRandomTick, long epoch) {
        // Only the calendar tick, previous random tick and epoch differ between the checks; the
        // other fields stay fixed.
        return new SnowOpportunityContext.Data(calendarTick, 1L, 0.5D, -10D, false, true, 0L).historical(previousRandomTick, epoch);
    }

    /**
     * TFC's snowfall on the column, handed over as TFC's chunk tick hands it (the split snow tick mixin's current-snow
     * hook); TFC's own weather is turned off so that no other snow lands.
     */
    private void snowfall(BlockPos column) {
        // Turned off before each snowfall so that TFC's own weather adds nothing while the hook
        // runs.
        WorldTracker.get(level).setWeatherEnabled(false);
        // currentSnow gets the surface block and a callback that invokes TFC's private snowfall
        // with the arguments it is handed; a reflection failure becomes an AssertionError and
        // fails the test.
        SnowTickHooks.currentSnow(level, surface(column), args -> {
            try {
                Method snowfall = WeatherHelpers.class.getDeclaredMethod("handleSnowAccumulation", ServerLevel.class, BlockPos.class);
                snowfall.setAccessible(true);
                snowfall.invoke(null, args);
                return null;
            } catch (ReflectiveOperationException exception) {
                throw new AssertionError(exception);
            }
        }, Climate.get(level));
    }

    /** Water around the pool's centre, then TFC's snowfall on it; the ice made. */
    private int freeze(BlockPos center) {
        // Fills a 3 by 3 of water around center.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.setBlock(center.offset(dx, 0, dz), Blocks.WATER.defaultBlockState(), 3);
            }
        }
        // Snowfall is handed the block above the pool's centre.
        snowfall(center.above());
        int ice = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                ice += level.getBlockState(center.offset(dx, 0, dz)).is(Blocks.ICE) ? 1 : 0;
            }
        }
        return ice;
    }

    /** Eight roofs over air in a row from the corner, TFC's snowfall on each; the icicles hung under them. */
    private int icicles(BlockPos corner) {
        int icicles = 0;
        for (int i = 0; i < 8; i++) {
            // Roofs 2 blocks apart along x and 3 above corner, each with an air block below it for
            // an icicle.
            BlockPos roof = corner.offset(i * 2, 3, 0);
            level.setBlock(roof, Blocks.STONE.defaultBlockState(), 3);
            snowfall(roof);
            icicles += level.getBlockState(roof.below()).is(TFCBlocks.ICICLE.get()) ? 1 : 0;
        }
        return icicles;
    }

    private BlockPos surface(BlockPos column) {
        // The WORLD_SURFACE heightmap gives the position above the column's highest non-air block.
        return level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, column);
    }

    /** Snow layers lying on the chunk. */
    private int layers(LevelChunk chunk) {
        int total = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                total += layers(new BlockPos(chunk.getPos().getMinBlockX() + x, 0, chunk.getPos().getMinBlockZ() + z));
            }
        }
        return total;
    }

    /** Snow layers lying in the column from the ground up. */
    private int layers(BlockPos column) {
        int total = 0;
        // Checks 15 blocks, GROUND + 1 to GROUND + 15, which covers stacks such as the 8 + 2
        // column.
        for (int y = GROUND + 1; y < GROUND + 16; y++) {
            BlockState state = level.getBlockState(new BlockPos(column.getX(), y, column.getZ()));
            total += SnowColumn.isSnow(state) ? SnowColumn.layers(state) : 0;
        }
        return total;
    }

    private static BlockState snow(int layers) {
        return Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, layers);
    }
}
