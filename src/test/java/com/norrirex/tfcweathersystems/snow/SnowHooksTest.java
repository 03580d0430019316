package com.norrirex.tfcweathersystems.snow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.example.ExampleHost;
import com.norrirex.tfcweathersystems.precipitation.PrecipitationOverride;
import com.norrirex.tfcweathersystems.precipitation.PrecipitationResolver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import net.dries007.tfc.common.blocks.IcePileBlock;
import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.climate.OverworldClimateModel;
import net.dries007.tfc.util.tracker.WeatherHelpers;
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
 * Snow and the TFC hooks on the example host's server. Mixins are not applied here, so each hook is run through the
 * mod's code that its mixin calls, with the TFC call it wraps stood in by a plain Operation.
 */
class SnowHooksTest {
    /** Rain-made snow near z 12000 (about -11 C) is capped at 3 layers; a blizzard near z 16000 (about -27 C) is not. */
    private static final String BANDS = "[snow]\ndepthBands = [\"-20:-1\", \"10:3\"]\n";
    private static final int GROUND = ExampleHost.GROUND_Y;

    @TempDir
    Path world;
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
        start(null, 0);
        BlockPos pos = new BlockPos(0, GROUND + 1, 0);
        Biome.Precipitation tfc = WeatherHelpers.getPrecipitationAt(level, pos, Biome.Precipitation.NONE);
        assertEquals(PrecipitationOverride.Mode.PASS_THROUGH, PrecipitationResolver.resolve(level, pos).mode());
        assertEquals(tfc, PrecipitationResolver.resolvePrecipitation(level, pos, tfc));

        front("heavy_rain");
        assertTrue(PrecipitationResolver.resolve(level, pos).isRain());
        assertEquals(Biome.Precipitation.RAIN, PrecipitationResolver.resolvePrecipitation(level, pos, Biome.Precipitation.NONE));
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
        assertEquals(Biome.Precipitation.NONE, PrecipitationResolver.resolvePrecipitation(level, pos, Biome.Precipitation.RAIN));
    }

    @Test
    void snowfallStopsAtTheTemperatureCapAndNeedsCurrentSnow() throws IOException {
        start(BANDS, 12_000);
        front("heavy_rain");
        BlockPos column = player.blockPosition().offset(3, 0, 3);
        long now = Calendars.SERVER.getCalendarTicks();
        double temperature = SnowWeatherAccess.query(level, column, now).effectiveTemperature().orElseThrow();
        assertEquals(3, SnowRuntimeSettings.current().depthPolicy().maximumLayers(temperature));
        for (int i = 0; i < 6; i++) {
            currentSnow(column);
        }
        assertEquals(3, layers(column));

        run("weather stop");
        run("weather start tfcweathersystems:normal_drought");
        BlockPos bare = column.offset(4, 0, 0);
        currentSnow(bare);
        assertEquals(0, layers(bare));
    }

    @Test
    void blizzardExtrasArePlacedOrQueuedAndQueuedWorkIsDroppedWhenRoofedOrDry() throws IOException {
        start(BANDS + "[performance]\nmaxExtraSnowMutationsPerTick = 1\n", 16_000);
        front("blizzard");
        BlockPos first = player.blockPosition().offset(2, 0, 2);
        BlockPos roofed = first.offset(4, 0, 0);
        BlockPos dried = first.offset(8, 0, 0);
        currentSnow(first);
        assertEquals(2, layers(first), "the native layer and one extra within the tick's budget of 1");
        currentSnow(roofed);
        assertEquals(1, layers(roofed));
        int queued = SnowMaintenance.statistics(level).queuedLayers();
        assertTrue(queued > 0, "the extra layers past the budget wait in the queue");
        level.setBlock(roofed.above(3), Blocks.STONE.defaultBlockState(), 3);
        tick(queued + 1);
        assertEquals(0, SnowMaintenance.statistics(level).queuedLayers());
        assertEquals(1, layers(roofed));

        currentSnow(first);
        currentSnow(dried);
        assertTrue(SnowMaintenance.statistics(level).queuedLayers() > 0);
        run("weather stop");
        run("weather start tfcweathersystems:normal_drought");
        tick(SnowMaintenance.statistics(level).queuedLayers() + 1);
        assertEquals(0, SnowMaintenance.statistics(level).queuedLayers());
        assertEquals(1, layers(dried));
    }

    @Test
    void blizzardMultipliesIceAndIciclesAndOtherweatherKeepsTfcOutcome() throws IOException {
        start(null, 16_000);
        front("blizzard");
        BlockPos pool = player.blockPosition().offset(4, -1, 4);
        assertTrue(freeze(pool) >= 2, "a blizzard freezes extra water beside the native ice");
        int[] rolls = new int[3];
        currentOpportunity(pool.above(), () -> {
            rolls[0] = BlizzardFreezeController.rollIcicle(level.getRandom(), 10, (random, bound) -> 0);
            rolls[1] = BlizzardFreezeController.rollIcicle(level.getRandom(), 10, (random, bound) -> bound - 1);
            rolls[2] = BlizzardFreezeController.rollIcicle(level.getRandom(), 0, (random, bound) -> 0);
        });
        assertEquals(List.of(0, 1, 1), List.of(rolls[0], rolls[1], rolls[2]));

        run("weather stop");
        run("weather start tfcweathersystems:heavy_rain");
        assertEquals(1, freeze(pool.offset(6, 0, 0)));
        currentOpportunity(pool.above(), () -> rolls[0] = BlizzardFreezeController.rollIcicle(level.getRandom(), 10, (random, bound) -> 7));
        assertEquals(7, rolls[0]);
    }

    @Test
    void timeSkipLedgerPermitsSkippedTicksOnceSurvivesRestartAndRewindVoidsIt() throws IOException {
        start(null, 0);
        long from = Calendars.SERVER.getCalendarTicks();
        long chunkTick = Calendars.SERVER.getTicks();
        long epoch = SnowTimeSkips.epoch(level);
        skip(24_000);
        SnowOpportunityContext.Data inside = historical(from + 100, chunkTick, epoch);
        assertTrue(SnowTimeSkips.permits(level, inside));
        assertFalse(SnowTimeSkips.permits(level, historical(Calendars.SERVER.getCalendarTicks(), chunkTick, epoch)));
        assertFalse(SnowTimeSkips.permits(level, historical(from + 100, Calendars.SERVER.getTicks(), epoch)),
                "a chunk that caught up after the skip gets no second share");

        host.stop();
        host = new ExampleHost(world);
        level = host.overworld;
        assertTrue(SnowTimeSkips.permits(level, inside));

        skip(-1_000);
        assertEquals(epoch + 1, SnowTimeSkips.epoch(level));
        assertFalse(SnowTimeSkips.permits(level, inside));
        assertFalse(SnowTimeSkips.permits(level, historical(from + 100, chunkTick, epoch + 1)));
    }

    @Test
    void catchUpOverARecordedSkipGetsTheRecordedSnowAndWithoutOneNone() throws IOException {
        start(null, 12_000);
        BlockPos recorded = player.blockPosition().offset(3, 0, 3);
        BlockPos unrecorded = recorded.offset(4, 0, 0);
        long previousRandomTick = ChunkData.get(level.getChunk(recorded.getX() >> 4, recorded.getZ() >> 4)).getLastRandomTick();

        run("weather start tfcweathersystems:heavy_rain 0.25");
        long from = Calendars.SERVER.getCalendarTicks();
        skip(24_000);
        run("weather start tfcweathersystems:normal_drought");
        assertTrue(catchUp(recorded, from, previousRandomTick) > 0);

        run("weather stop");
        run("weather start tfcweathersystems:heavy_rain 0.25");
        from = Calendars.SERVER.getCalendarTicks();
        Calendars.SERVER.skipForwardBy(24_000);
        run("weather start tfcweathersystems:normal_drought");
        assertEquals(0, catchUp(unrecorded, from, previousRandomTick));
    }

    @Test
    void initialCoverTakesInNewColdChunksNearPlayersAndKeepsProgressAcrossUnload() throws IOException {
        start(null, 0);
        host.tick();
        InitialSnowProgress spawn = level.getChunk(0, 0).getData(SnowAttachments.INITIAL_COVER);
        assertTrue(spawn.evaluated() && !spawn.pending(), "a warm chunk is decided once and left bare");

        player.setPos(0.5, GROUND + 1, 19_000.5);
        AssertionError placing = assertThrows(AssertionError.class, host::tick);
        assertTrue(placing.getMessage().contains("invoker was not transformed"), placing.getMessage());
        ChunkPos cold = player.chunkPosition();
        InitialSnowProgress progress = level.getChunk(cold.x, cold.z).getData(SnowAttachments.INITIAL_COVER);
        assertTrue(progress.evaluated() && progress.pending());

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
        assertThrows(AssertionError.class, host::tick);
    }

    @Test
    void initialCoverLeavesChunksSavedWithoutIt() throws IOException {
        start("[snow.initialCover]\nenabled = false\n", 19_000);
        host.stop();
        Files.writeString(world.resolve("serverconfig/tfcweathersystems-server.toml"), "[snow.initialCover]\nenabled = true\n");
        start(null, 19_000);
        host.tick();
        assertFalse(level.getChunk(player.chunkPosition().x, player.chunkPosition().z).hasData(SnowAttachments.INITIAL_COVER));
    }

    @Test
    void overCapColumnLosesTopLayersOnlyWhileLoaded() throws IOException {
        start(BANDS + "settlingEnabled = false\n", 12_000);
        run("weather start tfcweathersystems:normal_drought");
        BlockPos column = player.blockPosition().offset(3, 0, 3);
        level.setBlock(column, snow(8), 3);
        level.setBlock(column.above(), snow(2), 3);
        SnowMaintenance.touch(level, column.above());
        tick(21);
        assertEquals(snow(1), level.getBlockState(column.above()), "one layer goes from the top");
        assertEquals(snow(8), level.getBlockState(column));

        player.setPos(0.5, GROUND + 1, 0.5);
        tick(1);
        assertNull(level.getChunkSource().getChunkNow(column.getX() >> 4, column.getZ() >> 4));
        Calendars.SERVER.skipForwardBy(2_000);
        tick(21);
        assertEquals(0, SnowMaintenance.statistics(level).decayCandidates());
        player.setPos(0.5, GROUND + 1, 12_000.5);
        tick(1);
        assertEquals(9, layers(column));
    }

    @Test
    void deepColumnSettlesIntoBareNeighbourKeepingItsLayers() throws IOException {
        start("[snow]\noverCapDecayEnabled = false\nsettlingIntervalGameTicks = 20\nsettlingTransferChance = 1.0\n"
                + "settlingCooldownGameTicks = 0\n", 12_000);
        run("weather start tfcweathersystems:normal_drought");
        BlockPos column = player.blockPosition().offset(3, 0, 3);
        level.setBlock(column, snow(8), 3);
        SnowMaintenance.touch(level, column);
        tick(30);
        assertTrue(layers(column) < 8);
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
                    level.setBlock(new BlockPos(96 + dx * 16, y, 32 + dz * 16), Blocks.STONE.defaultBlockState(), 3);
                }
                level.setBlock(new BlockPos(-96 + dx * 16, GROUND, 32 + dz * 16), Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(new BlockPos(-96 + dx * 16, GROUND - 1, 32 + dz * 16), Blocks.OAK_LEAVES.defaultBlockState(), 3);
            }
        }
        // Sectors classified as plain ground at the join stay cached for 30 days.
        Calendars.SERVER.skipForwardBy(31 * 24_000L);
        double ridge = terrainMultiplier("96 " + (GROUND + 97) + " 32");
        double hollow = terrainMultiplier("-96 " + GROUND + " 32");
        assertTrue(ridge > hollow, ridge + " <= " + hollow);
    }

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
        List<String> feedback = host.run(player, "tfcweathersystems " + line);
        assertFalse(feedback.isEmpty() || feedback.getFirst().startsWith("Error: "), line + " -> " + feedback);
        return feedback;
    }

    /** Starts a front at the player and lets its intensity ramp in. */
    private void front(String type) {
        run("weather start tfcweathersystems:" + type);
        Calendars.SERVER.skipForwardBy(3_000);
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            host.tick();
        }
    }

    private double terrainMultiplier(String pos) {
        host.tick();
        String line = run("wind " + pos).stream().filter(text -> text.startsWith("debug.terrain_multiplier")).findFirst().orElseThrow();
        return Double.parseDouble(line.substring(line.indexOf(':') + 1).trim());
    }

    /** A calendar skip as the calendar mixin wraps it: the skip, then its record. */
    private void skip(long amount) {
        long calendar = Calendars.SERVER.getCalendarTicks();
        long ticks = Calendars.SERVER.getTicks();
        Calendars.SERVER.skipForwardBy(amount);
        SnowTimeSkips.record(host.server, calendar, Calendars.SERVER.getCalendarTicks(), ticks, Calendars.SERVER.getTicks());
    }

    private static SnowOpportunityContext.Data historical(long calendarTick, long previousRandomTick, long epoch) {
        return new SnowOpportunityContext.Data(calendarTick, 1L, 0.5D, -10D, false, true, 0L).historical(previousRandomTick, epoch);
    }

    /** One current snow opportunity on the column, as TFC's chunk tick hands it to the mod. */
    private void currentSnow(BlockPos column) {
        currentOpportunity(column, () -> snowfall(column));
    }

    private void currentOpportunity(BlockPos column, Runnable tfc) {
        SnowTickHooks.currentSnow(level, surface(column), args -> {
            tfc.run();
            return null;
        }, Climate.get(level));
    }

    /** The catch-up pass over one chunk as the catch-up mixins route it, TFC's sampling stood in by 24 samples. */
    private int catchUp(BlockPos column, long from, long previousRandomTick) {
        ClimateModel model = Climate.get(level);
        LevelChunk chunk = level.getChunk(column.getX() >> 4, column.getZ() >> 4);
        BlockPos surface = surface(column);
        long to = Calendars.SERVER.getCalendarTicks();
        int days = Calendars.SERVER.getCalendarDaysInMonth();
        try (SnowTickHooks.Frame frame = SnowTickHooks.open(level)) {
            frame.beginChunk(chunk);
            for (int i = 0; i < 24; i++) {
                long tick = from + (to - from) * i / 24;
                SnowTickHooks.historicalPrecipitation(level, surface, tick, previousRandomTick,
                        model.getInstantTemperature(level, surface, tick, days), model, model.getRain(tick),
                        model.getInstantRainfall(level, surface, tick, days),
                        args -> WeatherHelpers.isPrecipitating((float) args[0], (float) args[1]));
            }
            for (int i = 0; i < 24; i++) {
                SnowTickHooks.historicalOpportunity(level, surface, args -> {
                    snowfall(column);
                    return null;
                }, i, 24);
            }
            frame.completeChunk(chunk);
        }
        return layers(column);
    }

    /** Stands in for TFC's one-layer snowfall, with its placeSnowOrSnowPileAt wrapped as the snow mixin wraps it. */
    private void snowfall(BlockPos column) {
        BlockPos top = surface(column);
        BlockState below = level.getBlockState(top.below());
        BlockPos pos = SnowColumn.isSnow(below) && SnowColumn.layers(below) < 8 ? top.below() : top;
        BlockState state = level.getBlockState(pos);
        SnowAccumulationController.BeforeNative decision = SnowAccumulationController.beforeNative(level, pos, state);
        if (decision == SnowAccumulationController.BeforeNative.PROCEED
                || decision == SnowAccumulationController.BeforeNative.PASS_THROUGH) {
            level.setBlock(pos, SnowColumn.isSnow(state) ? snow(SnowColumn.layers(state) + 1) : snow(1), 3);
            if (decision == SnowAccumulationController.BeforeNative.PROCEED) {
                SnowAccumulationController.afterNative(level, pos, true);
            }
        }
    }

    /** Water around the pool's centre, then TFC's freeze of the centre as the blizzard ice hook wraps it; the ice made. */
    private int freeze(BlockPos center) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.setBlock(center.offset(dx, 0, dz), Blocks.WATER.defaultBlockState(), 3);
            }
        }
        currentOpportunity(center.above(), () -> BlizzardFreezeController.placeIce(level, center,
                level.getBlockState(center), false, IcePileBlock::placeIcePileOrIce));
        int ice = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                ice += level.getBlockState(center.offset(dx, 0, dz)).is(Blocks.ICE) ? 1 : 0;
            }
        }
        return ice;
    }

    private BlockPos surface(BlockPos column) {
        return level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE, column);
    }

    /** Snow layers lying in the column from the ground up. */
    private int layers(BlockPos column) {
        int total = 0;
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
