/*
 * Game tests for the snow layer of a weather system built on TerraFirmaCraft. They cover natural
 * snowfall placement and caps, and the one-layer initial cover given to newly generated cold
 * chunks, with its budgeted, persisted work queue and its interplay with TFC's native snow and
 * freezing code. Each test opens a Fixture in try-with-resources, which swaps in a scripted
 * climate model, rewrites the server config snapshot through reflection and adds a fake player;
 * its close restores all of it. Tests build flat arenas with arena, enroll chunks with mark, hand
 * them to the queue with offer, and drive it with tick or finish, which advance game time and the
 * server tick counter by hand before calling InitialSnowCover.tick with a write budget. Snow is
 * measured by depth, and failed checks throw AssertionError.
 */
package com.norrirex.tfcweathersystems.gametest;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.climate.WeatherAwareClimateModel;
import com.norrirex.tfcweathersystems.config.ServerConfig;
import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.mixin.WeatherHelpersAccess;
import com.norrirex.tfcweathersystems.snow.InitialSnowCover;
import com.norrirex.tfcweathersystems.snow.InitialSnowProgress;
import com.norrirex.tfcweathersystems.snow.SnowAttachments;
import com.norrirex.tfcweathersystems.snow.SnowColumn;
import com.norrirex.tfcweathersystems.snow.SnowMaintenance;
import com.norrirex.tfcweathersystems.snow.SnowOpportunityContext;
import com.norrirex.tfcweathersystems.snow.SnowPoiIntegrity;
import com.norrirex.tfcweathersystems.snow.SnowRuntimeSettings;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.WeatherEventDefinition;
import com.norrirex.tfcweathersystems.weather.WeatherService;
import com.norrirex.tfcweathersystems.weather.WindEventDefinition;
import com.norrirex.tfcweathersystems.wind.WeatherClimateProvider;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongToDoubleFunction;
import java.util.function.ToDoubleFunction;

import net.dries007.tfc.common.blocks.SnowPileBlock;
import net.dries007.tfc.common.blocks.TFCBlocks;
import net.dries007.tfc.common.blocks.plant.Plant;
import net.dries007.tfc.common.blocks.rock.Rock;
import net.dries007.tfc.common.blocks.soil.SoilBlockType;
import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.dries007.tfc.world.chunkdata.ChunkData;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The holder namespace is the mod id; with prefixing off, template names are used as written, so
 * all nine tests load the structure snow_startup_empty and share the batch tfws_snow125.
 */
@GameTestHolder("tfcweathersystems")
@PrefixGameTestTemplate(false)
public final class SnowStartupGameTests {
    private SnowStartupGameTests() {}

    /**
     * The body runs to completion in one call, driving ticks itself rather than waiting on the
     * server, and reaches succeed only if no check threw.
     */
    @GameTest(
            template = "snow_startup_empty",
            batch = "tfws_snow125",
            skyAccess = true,
            timeoutTicks = 40)
    public static void naturalSixtyPercentSnowPlacesAndDeepensAtColdSurface(
            GameTestHelper helper) throws Exception {
        // Rain 0.60 and an average of -17 everywhere, below the -15 cover threshold that settings
        // installs; instant temperature comes from the temperature field, -19 by default.
        try (Fixture fixture = new Fixture(helper, 0.60F, pos -> -17.0D)) {
            LevelChunk chunk = fixture.arena(0, false);
            ChunkPos anchor = chunk.getPos();
            var soil = TFCBlocks.SOIL.get(SoilBlockType.DIRT)
                    .get(SoilBlockType.Variant.values()[0]).get()
                    .defaultBlockState();
            // Three columns on the granite floor: bare rock, dirt of the first variant under an
            // empty column, and dirt carrying bluegrass, so mineral, soil and plant surfaces are
            // each tried.
            BlockPos mineral = fixture.pos(chunk, 4, 4);
            BlockPos soilPos = fixture.pos(chunk, 6, 4);
            BlockPos plantPos = fixture.pos(chunk, 8, 4);
            fixture.level.setBlock(soilPos.below(), soil, Block.UPDATE_ALL);
            fixture.level.setBlock(plantPos.below(), soil, Block.UPDATE_ALL);
            fixture.level.setBlock(plantPos,
                    TFCBlocks.PLANTS.get(Plant.BLUEGRASS).get().defaultBlockState(),
                    Block.UPDATE_ALL);
            // Each column gets two snowfalls, with game values 1 and 2 passed through the
            // opportunity context; at least two layers afterwards means the second call deepened
            // the first rather than only placing it.
            for (BlockPos pos : List.of(mineral, soilPos, plantPos)) {
                fixture.snow(pos, -17.0D, 0.60F, 1L);
                fixture.snow(pos, -17.0D, 0.60F, 2L);
                check(SnowColumn.layers(fixture.level.getBlockState(pos)) >= 2,
                        "Natural snow failed to place/deepen at " + pos
                                + ": " + fixture.level.getBlockState(pos));
            }
            // Snowing on a plant must turn it into TFC's snow pile, which keeps the plant as
            // hidden block entity data.
            check(fixture.level.getBlockState(plantPos).getBlock() instanceof SnowPileBlock,
                    "Plant was not protected by a native pile");
            // Snapshot of the pile's block entity NBT; a third snowfall may deepen the pile but
            // must leave this data equal.
            var hidden = fixture.level.getBlockEntity(plantPos)
                    .saveWithoutMetadata(fixture.level.registryAccess());
            fixture.snow(plantPos, -17.0D, 0.60F, 3L);
            check(hidden.equals(fixture.level.getBlockEntity(plantPos)
                            .saveWithoutMetadata(fixture.level.registryAccess())),
                    "Hidden plant data changed");
            // Natural snowfall alone must not give the position a regional precipitation mode; the
            // query must still report PASS_THROUGH.
            check(WeatherApi.query(fixture.level, mineral).precipitation()
                            == PrecipitationMode.PASS_THROUGH,
                    "Natural snow acquired a regional identity");
            int measured = fixture.depth(chunk);
            var chunkData = ChunkData.get(chunk);
            // Setting the last random tick to the current tick leaves no missed history, so the
            // native chunk ticks below measure live snowfall only.
            chunkData.setLastRandomTick(chunk, Calendars.SERVER.getTicks());
            // 16 * 16 * 16 = 4096 native chunk ticks; afterwards the depth must exceed the earlier
            // sum by more than 20 layers.
            for (int i = 0; i < 16 * 16 * 16; i++) {
                WeatherHelpers.onTickChunk(fixture.level, chunk);
            }
            check(fixture.depth(chunk) > measured + 20,
                    "Native current snowfall did not reach bare surfaces at 60 percent");
            check(anchor.equals(chunk.getPos()), "Fixture chunk changed");
        }
        helper.succeed();
    }

    @GameTest(
            template = "snow_startup_empty",
            batch = "tfws_snow125",
            skyAccess = true,
            timeoutTicks = 40)
    public static void naturalOffCapsAndFullyCoveredHistoricalSnow(GameTestHelper helper)
            throws Exception {
        try (Fixture fixture = new Fixture(helper, 0.60F, pos -> -17.0D)) {
            // preset true puts one snow layer on each of the 256 columns, so this test starts from
            // existing thin snow.
            LevelChunk chunk = fixture.arena(0, true);
            BlockPos pos = fixture.pos(chunk, 4, 4);

            // Natural-disabled never grows new layers; TFC still owns existing layers.
            fixture.settings(false, true, 32, 16);
            // snow returns the accessor's boolean; false is read as TFC handling the existing
            // layer, and the column must stay at one layer.
            check(!fixture.snow(pos, -17.0D, 0.60F, 1L),
                    "Natural-off did not delegate existing-layer behavior to TFC");
            check(SnowColumn.layers(fixture.level.getBlockState(pos)) == 1,
                    "Natural-off grew a layer");

            // Natural policy cannot re-enable the master switch: no override can grow.
            fixture.settings(true, true, 32, 16);
            // generalOff clears the general enable flag on top of a config whose natural
            // accumulation is on; snowfall must still return false and add nothing.
            fixture.generalOff();
            check(!fixture.snow(pos, -17.0D, 0.60F, 1L)
                            && SnowColumn.layers(fixture.level.getBlockState(pos)) == 1,
                    "Globally disabled weather still grew natural snow");

            fixture.settings(true, true, 32, 16);
            // settings rebuilds from the snapshot taken at construction, which also undoes
            // generalOff before the column is set to three layers.
            fixture.level.setBlock(pos, Blocks.SNOW
                            .defaultBlockState().setValue(SnowLayerBlock.LAYERS, 3),
                    Block.UPDATE_ALL);
            // A warmer snowfall on a three-layer column must not exceed the finite cap.
            fixture.temperature = -3.3F;
            // The column sees a -3.3 instant temperature and a -2.1 opportunity temperature; the
            // field returns to the -19 default before the check so later steps are cold again.
            fixture.snow(pos, -2.1D, 0.60F, 2L);
            fixture.temperature = -19.0F;
            check(SnowColumn.layers(fixture.level.getBlockState(pos)) == 3,
                    "Finite cap was exceeded");

            // Runs tasks queued by the block changes above so the baseline depth is taken after
            // they settle.
            drain(fixture.level);
            int measured = fixture.depth(chunk);
            long gameTime = Calendars.SERVER.getCalendarTicks();
            try {
                // One day of 24000 calendar ticks forward, then a last random tick 8000 ticks
                // back, gives the next native chunk tick a backlog of missed history to catch up
                // on, even though every column already holds snow.
                Calendars.SERVER.skipForwardBy(24000L);
                ChunkData.get(chunk).setLastRandomTick(chunk,
                        Calendars.SERVER.getTicks() - 8_000L);
                WeatherHelpers.onTickChunk(fixture.level, chunk);
                // SnowMaintenance is ticked 40 times with game time raised by one each time; the
                // finally block writes the saved game time back even if maintenance throws.
                long runtime = fixture.level.getGameTime();
                ServerLevelData server = (ServerLevelData) fixture.level.getLevelData();
                try {
                    for (int tick = 1; tick <= 40; tick++) {
                        server.setGameTime(runtime + tick);
                        SnowMaintenance.tick(fixture.level, Calendars.SERVER.getCalendarTicks());
                    }
                } finally {
                    server.setGameTime(runtime);
                }
                check(fixture.depth(chunk) > measured + 20,
                        "Existing thin snow stopped natural historical catch-up");
            } finally {
                // Runs even when a check fails; the argument is the saved calendar tick minus the
                // current one, which is negative after the forward skip.
                Calendars.SERVER.skipForwardBy(gameTime - Calendars.SERVER.getCalendarTicks());
            }
        }
        helper.succeed();
    }

    @GameTest(
            template = "snow_startup_empty",
            batch = "tfws_snow125",
            skyAccess = true,
            timeoutTicks = 40)
    public static void initialCoverUsesStrictFivePointMeanAndOnlyOneLayer(GameTestHelper helper)
            throws Exception {
        // The average is -20 at local column (8, 8) of each chunk and -14 elsewhere; the expected
        // mean matches one of five samples at -20 and four at -14: (-20 - 56) / 5 = -15.2, just
        // below -15.
        try (Fixture fixture = new Fixture(helper, -1.0F,
                pos -> ((pos.getX() & 15) == 8 && (pos.getZ() & 15) == 8) ? -20.0D : -14.0D)) {
            LevelChunk cold = fixture.arena(0, false);
            fixture.mark(cold);
            fixture.offer(cold);
            fixture.finish(cold);
            // 256 is one layer on each of the 16 by 16 columns.
            check(fixture.depth(cold) == 256,
                    "Five-point mean -15.2 did not give exactly 256 single layers: "
                            + fixture.depth(cold));
            // A second offer and one more 64-write tick after completion must add nothing, so a
            // finished job is not restarted.
            fixture.offer(cold);
            tick(fixture.level, 64);
            check(fixture.depth(cold) == 256, "Completed initial cover repeated");

            // A mean equal to the threshold must not qualify, so the comparison is strict; -14.99
            // next checks a value just above it. Each case uses a fresh arena chunk so earlier
            // snow is not counted.
            fixture.average = pos -> -15.0D;
            LevelChunk equal = fixture.arena(1, false);
            fixture.mark(equal);
            fixture.offer(equal);
            fixture.finish(equal);
            check(fixture.depth(equal) == 0,
                    "Exactly -15 qualified for initial cover");

            fixture.average = pos -> -14.99D;
            LevelChunk warm = fixture.arena(2, false);
            fixture.mark(warm);
            fixture.offer(warm);
            fixture.finish(warm);
            check(fixture.depth(warm) == 0, "Warm chunk gained initial snow");
        }
        helper.succeed();
    }

    @GameTest(
            template = "snow_startup_empty",
            batch = "tfws_snow125",
            skyAccess = true,
            timeoutTicks = 40)
    public static void startupHistoryDoesNotMultiplySnowOrChangeExistingPile(GameTestHelper helper)
            throws Exception {
        try (Fixture fixture = new Fixture(helper, 0.60F, pos -> -17.0D)) {
            LevelChunk chunk = fixture.arena(0, false);
            BlockPos pos = fixture.pos(chunk, 8, 8);
            // Grass is turned into a three-layer snow pile with a hidden block entity before the
            // chunk is enrolled, so it counts as snow that already existed.
            fixture.level.setBlock(pos, Blocks.SHORT_GRASS.defaultBlockState(),
                    Block.UPDATE_ALL);
            SnowPileBlock.placeSnowPile(fixture.level, pos,
                    fixture.level.getBlockState(pos), false);
            fixture.level.setBlock(pos, fixture.level.getBlockState(pos)
                            .setValue(SnowLayerBlock.LAYERS, 3),
                    Block.UPDATE_ALL);
            var pile = fixture.level.getBlockEntity(pos);
            var hidden = pile.saveWithoutMetadata(fixture.level.registryAccess());
            fixture.mark(chunk);
            // Integer.MIN_VALUE as the last random tick makes the native history span as long as
            // possible; while the cover job is pending that history must add nothing, leaving the
            // depth at the pile's 3.
            ChunkData.get(chunk).setLastRandomTick(chunk, Integer.MIN_VALUE);
            WeatherHelpers.onTickChunk(fixture.level, chunk);
            check(fixture.depth(chunk) == 3,
                    "Fresh historical weather added snow before the one-layer cover");
            fixture.finish(chunk);
            // 258 = 255 bare columns at one layer each plus the untouched three-layer pile.
            check(fixture.depth(chunk) == 258,
                    "Initial cover changed existing layers or left safe columns bare: "
                            + fixture.depth(chunk));
            // The same block entity object must remain, with equal NBT, so the cover neither
            // replaced nor rewrote the pile.
            check(fixture.level.getBlockEntity(pos) == pile
                            && hidden.equals(pile.saveWithoutMetadata(
                            fixture.level.registryAccess())),
                    "Initial cover changed pile data");
            // After finish, neither the suppressing nor the placing state may remain set for the
            // level.
            check(!InitialSnowCover.suppressing(fixture.level)
                            && !InitialSnowCover.placing(fixture.level),
                    "Initial scope leaked");
            // A later real snowfall must grow the pile past 3, showing that the suppression ended
            // with the cover job.
            fixture.snow(pos, -17.0D, 0.60F, 1L);
            check(SnowColumn.layers(fixture.level.getBlockState(pos)) > 3,
                    "Later real snowfall remained suppressed");
            drain(fixture.level);
            // The POI integrity tick is drained on both sides, so queued work has run before the
            // pile's registered POI type is compared with the type derived from its current state.
            SnowPoiIntegrity.tick(fixture.level);
            drain(fixture.level);
            check(fixture.level.getPoiManager().getType(pos)
                            .equals(PoiTypes.forState(fixture.level.getBlockState(pos))),
                    "Pile POI disagrees after startup");
        }
        helper.succeed();
    }

    @GameTest(
            template = "snow_startup_empty",
            batch = "tfws_snow125",
            skyAccess = true,
            timeoutTicks = 40)
    public static void oldChunksDisabledFeatureAndPartialAttachmentResume(GameTestHelper helper)
            throws Exception {
        try (Fixture fixture = new Fixture(helper, -1.0F, pos -> -17.0D)) {
            LevelChunk old = fixture.arena(0, false);
            // false marks the load event as not a newly generated chunk; such a chunk must not get
            // the cover attachment, whereas mark passes true.
            InitialSnowCover.onChunkLoad(new ChunkEvent.Load(old, false));
            check(!old.hasData(SnowAttachments.INITIAL_COVER),
                    "Existing chunk was enrolled on load");

            fixture.mark(old);
            fixture.offer(old);
            // One tick with a three-write budget must give exactly three layers, so the queue
            // honours the budget it is handed.
            tick(fixture.level, 3);
            check(fixture.depth(old) == 3, "Startup ignored the shared write budget");
            var partial = old.getData(SnowAttachments.INITIAL_COVER);
            // Progress is saved to NBT after three columns, then the feature is disabled; a
            // 64-write tick must leave nothing queued and the depth at 3.
            var saved = partial.serializeNBT(fixture.level.registryAccess());
            fixture.settings(true, false, 32, 16);
            tick(fixture.level, 64);
            check(InitialSnowCover.statistics(fixture.level).queuedChunks() == 0
                            && fixture.depth(old) == 3,
                    "Disabled cover continued work");
            // A fresh progress object read from the saved NBT replaces the attachment, as a
            // reloaded save would; after re-enabling, finish must reach exactly 256, so the three
            // done columns are neither lost nor redone.
            var restored = new InitialSnowProgress();
            restored.deserializeNBT(fixture.level.registryAccess(), saved);
            old.setData(SnowAttachments.INITIAL_COVER, restored);
            fixture.settings(true, true, 32, 16);
            fixture.offer(old);
            fixture.finish(old);
            check(fixture.depth(old) == 256, "Partial saved progress did not resume once");

            fixture.settings(true, false, 32, 16);
            // With the feature disabled, even a chunk enrolled as new gets no attachment.
            LevelChunk disabled = fixture.arena(1, false);
            fixture.mark(disabled);
            check(!disabled.hasData(SnowAttachments.INITIAL_COVER),
                    "Disabled feature enrolled a fresh job");
        }
        helper.succeed();
    }

    @GameTest(
            template = "snow_startup_empty",
            batch = "tfws_snow125",
            skyAccess = true,
            timeoutTicks = 60)
    public static void burstAdmissionIsBoundedFairAndDoesNotLoadNeighbors(GameTestHelper helper)
            throws Exception {
        try (Fixture fixture = new Fixture(helper, -1.0F, pos -> -17.0D)) {
            // Eight columns per tick and at most 16 queued chunks, so 18 chunks overflow the queue
            // by two.
            fixture.settings(true, true, 8, 16);
            ArrayList<LevelChunk> chunks = new ArrayList<>();
            for (int i = 0; i < 18; i++) {
                LevelChunk chunk = fixture.arena(i, false);
                chunks.add(chunk);
                fixture.mark(chunk);
                fixture.offer(chunk);
            }
            check(InitialSnowCover.statistics(fixture.level).queuedChunks()
                            + InitialSnowCover.statistics(fixture.level).waitingChunks() == 18,
                    "Startup lost pending metadata");
            // Chunk 17 lies in the overflow, yet its attachment must still be pending, so overflow
            // keeps the work in chunk data instead of dropping it.
            check(chunks.get(17).getData(SnowAttachments.INITIAL_COVER).pending(),
                    "Overflow lost persistent pending work");
            int loadedBefore = fixture.level.getChunkSource().getLoadedChunksCount();
            long maxNanos = 0L;
            long totalNanos = 0L;
            int observations = 0;
            // One slot per round, so the count of sampled ticks cannot run past the array.
            long[] observedNanos = new long[1400];
            // 18 chunks times 256 columns is 4608 single-layer writes; at four writes per tick
            // that needs at least 1152 ticks, within the 1400 rounds. Each round re-offers every
            // chunk so waiting chunks can be admitted as the queue frees.
            for (int round = 0; round < 1400; round++) {
                for (LevelChunk chunk : chunks) {
                    fixture.offer(chunk);
                }
                int written = tick(fixture.level, 4);
                InitialSnowCover.Statistics stats = InitialSnowCover.statistics(fixture.level);
                check(written <= 4 && stats.lastColumns() <= 8
                                && stats.lastEvaluations() <= 1 && stats.queuedChunks() <= 16,
                        "Startup exceeded a work budget");
                // Only ticks that evaluated or wrote something are sampled, so idle ticks do not
                // pull down the timing figures.
                if (stats.lastColumns() > 0 || stats.lastEvaluations() > 0) {
                    observedNanos[observations] = stats.lastNanos();
                    maxNanos = Math.max(maxNanos, stats.lastNanos());
                    totalNanos += stats.lastNanos();
                    observations++;
                }
            }
            check(chunks.stream().allMatch(chunk -> fixture.depth(chunk) == 256),
                    "Overflow/fair queue left a loaded chunk behind");
            check(fixture.level.getChunkSource().getLoadedChunksCount() == loadedBefore,
                    "Startup loaded another chunk");
            // Sorting the sampled prefix lets index observations * 0.95 and * 0.99, truncated to
            // int, pick the 95th and 99th percentile samples; with 1000 samples those are indices
            // 950 and 990.
            Arrays.sort(observedNanos, 0, observations);
            TFCWeatherSystems.LOGGER.info(
                    "TFWS_STARTUP_BURST chunks={} samples={} meanMicros={} p95Micros={} "
                            + "p99Micros={} maxMicros={} writes={} loadedBefore={} loadedAfter={}",
                    chunks.size(), observations,
                    totalNanos / 1000.0D / observations,
                    observedNanos[(int) (observations * 0.95D)] / 1000.0D,
                    observedNanos[(int) (observations * 0.99D)] / 1000.0D,
                    maxNanos / 1000.0D,
                    InitialSnowCover.statistics(fixture.level).writes(),
                    loadedBefore, fixture.level.getChunkSource().getLoadedChunksCount());

            // Measure a second burst with 32 columns and 64 writes per tick.
            InitialSnowCover.clear(fixture.level);
            // A queue limit of 256 admits all 18 chunks at once; they are offered only once, and
            // 4608 writes at up to 32 per tick need at least 144 of the 200 rounds.
            fixture.settings(true, true, 32, 256);
            for (int i = 0; i < 18; i++) {
                LevelChunk chunk = fixture.arena(i, false);
                fixture.mark(chunk);
                fixture.offer(chunk);
            }
            observations = 0;
            totalNanos = 0L;
            maxNanos = 0L;
            for (int round = 0; round < 200; round++) {
                int written = tick(fixture.level, 64);
                InitialSnowCover.Statistics stats =
                        InitialSnowCover.statistics(fixture.level);
                // With one write per bare column, the 32-column cap rather than the 64-write
                // budget bounds each tick, so at most 32 writes are allowed.
                check(written <= 32 && stats.lastColumns() <= 32
                                && stats.lastEvaluations() <= 1,
                        "Default startup budget exceeded");
                if (stats.lastColumns() > 0 || stats.lastEvaluations() > 0) {
                    observedNanos[observations] = stats.lastNanos();
                    maxNanos = Math.max(maxNanos, stats.lastNanos());
                    totalNanos += stats.lastNanos();
                    observations++;
                }
            }
            Arrays.sort(observedNanos, 0, observations);
            check(chunks.stream().allMatch(chunk -> fixture.depth(chunk) == 256)
                            && fixture.level.getChunkSource().getLoadedChunksCount()
                            == loadedBefore,
                    "Default burst lost coverage or loaded a chunk");
            TFCWeatherSystems.LOGGER.info(
                    "TFWS_STARTUP_DEFAULT_BURST chunks=18 columnsPerTick=32 writesBudget=64 "
                            + "samples={} meanMicros={} p95Micros={} p99Micros={} maxMicros={} "
                            + "writes={} loadedBefore={} loadedAfter={}",
                    observations, totalNanos / 1000.0D / observations,
                    observedNanos[(int) (observations * 0.95D)] / 1000.0D,
                    observedNanos[(int) (observations * 0.99D)] / 1000.0D,
                    maxNanos / 1000.0D,
                    InitialSnowCover.statistics(fixture.level).writes(),
                    loadedBefore, fixture.level.getChunkSource().getLoadedChunksCount());
        }
        helper.succeed();
    }

    @GameTest(
            template = "snow_startup_empty",
            batch = "tfws_snow125",
            skyAccess = true,
            timeoutTicks = 40)
    public static void initialSuppressionKeepsNativeIceRoofsAndExceptionalCleanup(
            GameTestHelper helper) throws Exception {
        try (Fixture fixture = new Fixture(helper, 0.60F, pos -> -17.0D)) {
            LevelChunk chunk = fixture.arena(0, false);
            BlockPos water = fixture.pos(chunk, 5, 5);
            // Stone four blocks above the floor at column (10, 10) forms a roof; cover must land
            // on top of it and leave the floor beneath it bare.
            BlockPos roof = fixture.pos(chunk, 10, 10).above(4);
            fixture.level.setBlock(water, Blocks.WATER.defaultBlockState(),
                    Block.UPDATE_ALL);
            fixture.level.setBlock(roof, Blocks.STONE.defaultBlockState(),
                    Block.UPDATE_ALL);
            fixture.mark(chunk);

            // A scope closed without completion must not mark the chunk's history as handled.
            ChunkData.get(chunk).setLastRandomTick(chunk, Integer.MIN_VALUE);
            // beginTick opens the enrolled chunk's suppression scope; it is closed here without
            // completed().
            try (InitialSnowCover.Scope ignored =
                         InitialSnowCover.beginTick(fixture.level, chunk)) {
                // 32 blocks east lies two chunks away, outside the enrolled chunk, so suppression
                // must not apply there.
                check(InitialSnowCover.suppressing(fixture.level, water)
                                && !InitialSnowCover.suppressing(fixture.level, water.east(32)),
                        "Initial suppression escaped its enrolled chunk");
                Method handleSnow;
                // TFC's private accumulation method is called by reflection on the block above the
                // water; the water must still freeze to ice while snow is suppressed.
                handleSnow = WeatherHelpers.class.getDeclaredMethod("handleSnowAccumulation",
                        ServerLevel.class, BlockPos.class);
                handleSnow.setAccessible(true);
                handleSnow.invoke(null, fixture.level, water.above());
                check(fixture.level.getBlockState(water).is(Blocks.ICE),
                        "Initial snow suppression disabled native water freezing");
            }
            check(!InitialSnowCover.suppressing(fixture.level),
                    "Uncompleted initial scope leaked");
            // Without completed(), the chunk's native history must stay unhandled so it is still
            // processed later.
            check(!chunk.getData(SnowAttachments.INITIAL_COVER).historyHandled(),
                    "Uncompleted native history was marked finished");

            fixture.finish(chunk);
            check(fixture.level.getBlockState(roof.above()).is(Blocks.SNOW),
                    "Safe roof surface was not coated");
            check(fixture.level.getBlockState(fixture.pos(chunk, 10, 10)).isAir(),
                    "Initial cover placed snow through a roof");

            int loaded = fixture.level.getChunkSource().getLoadedChunksCount();
            // Clearing the level's cover state empties the queue before stale jobs are offered
            // through the private offer(ServerLevel, long).
            InitialSnowCover.clear(fixture.level);
            var offer = InitialSnowCover.class.getDeclaredMethod("offer",
                    ServerLevel.class, long.class);
            offer.setAccessible(true);
            // ChunkPos.asLong keeps x in the low 32 bits, so absent + i is the chunk i further
            // east: 100 chunks about 40000 chunks from the arena, the first of which the check
            // confirms is not loaded.
            long absent = ChunkPos.asLong(chunk.getPos().x + 40_000, chunk.getPos().z);
            check(fixture.level.getChunkSource()
                            .getChunkNow(chunk.getPos().x + 40_000, chunk.getPos().z) == null,
                    "Unloaded fixture already exists");
            // One column per tick and room for 256 queued chunks; the 100 unloaded chunks must
            // stay waiting, with no columns or writes counted and no chunk loaded.
            fixture.settings(true, true, 1, 256);
            for (int i = 0; i < 100; i++) {
                offer.invoke(null, fixture.level, absent + i);
            }
            tick(fixture.level, 64);
            var status = InitialSnowCover.statistics(fixture.level);
            check(status.waitingChunks() == 100
                            && status.queuedChunks() == 0
                            && status.columns() == 0L
                            && status.writes() == 0L,
                    "Remote stale jobs received native work instead of remaining dormant");
            check(fixture.level.getChunkSource().getLoadedChunksCount() == loaded,
                    "Stale queued job forced an unloaded chunk");
        }
        helper.succeed();
    }

    @GameTest(
            template = "snow_startup_empty",
            batch = "tfws_snow125",
            skyAccess = true,
            timeoutTicks = 40)
    public static void nativeLateralSelectionNeverRequestsUnloadedNeighbors(GameTestHelper helper)
            throws Exception {
        try (Fixture fixture = new Fixture(helper, 0.60F, pos -> -17.0D)) {
            // Block x 24,000,008 lies in chunk 1,500,000 and z 16,000,008 in chunk 1,000,000, far
            // from the arena, and the check confirms that chunk is not loaded.
            BlockPos probe = new BlockPos(24_000_008, 120, 16_000_008);
            check(fixture.level.getChunkSource()
                            .getChunkNow(probe.getX() >> 4, probe.getZ() >> 4) == null,
                    "Lateral probe unexpectedly loaded");
            int loaded = fixture.level.getChunkSource().getLoadedChunksCount();
            // The native lateral search, called by reflection inside an opportunity context, must
            // return the probe itself rather than a neighbour, and the loaded-chunk count must not
            // change.
            Method select = WeatherHelpers.class.getDeclaredMethod("findOptimalSnowLocation",
                    ServerLevel.class, BlockPos.class, BlockState.class);
            select.setAccessible(true);
            try (SnowOpportunityContext.Scope ignored = SnowOpportunityContext.push(
                    new SnowOpportunityContext.Data(Calendars.SERVER.getCalendarTicks(), 0L,
                            0.60F, -17.0D, false, false, 0L))) {
                check(probe.equals(select.invoke(null, fixture.level, probe,
                                Blocks.SNOW.defaultBlockState())),
                        "Unloaded neighbor became a native snow candidate");
            }
            check(fixture.level.getChunkSource().getLoadedChunksCount() == loaded,
                    "Native lateral snow search forced a chunk load");
        }
        helper.succeed();
    }

    @GameTest(
            template = "snow_startup_empty",
            batch = "tfws_snow125",
            skyAccess = true,
            timeoutTicks = 40)
    public static void upperPlantCoverReservesBothNativeWritesBeforeMutation(GameTestHelper helper)
            throws Exception {
        try (Fixture fixture = new Fixture(helper, -1.0F, pos -> -17.0D)) {
            // One column per tick limits the tick to the single tall-plant column at local (0, 0).
            fixture.settings(true, true, 1, 16);
            LevelChunk chunk = fixture.arena(0, false);
            BlockPos pos = fixture.pos(chunk, 0, 0);
            BlockState lower = TFCBlocks.PLANTS.get(Plant.BLUEGRASS).get().defaultBlockState();
            BlockState soil = TFCBlocks.SOIL.get(SoilBlockType.DIRT)
                    .get(SoilBlockType.Variant.values()[0]).get()
                    .defaultBlockState();
            fixture.level.setBlock(pos.below(), soil, Block.UPDATE_ALL);
            // Both halves use the lower plant state; UPDATE_CLIENTS omits the neighbour-notify
            // flag that UPDATE_ALL carries.
            fixture.level.setBlock(pos, lower, Block.UPDATE_CLIENTS);
            fixture.level.setBlock(pos.above(), lower, Block.UPDATE_CLIENTS);
            fixture.mark(chunk);
            fixture.offer(chunk);
            // A one-write budget cannot cover a two-block plant, so nothing may change yet.
            check(tick(fixture.level, 1) == 0
                            && chunk.getData(SnowAttachments.INITIAL_COVER).nextColumn() == 0,
                    "A two-write pile consumed a one-write budget");
            check(fixture.level.getBlockState(pos).getBlock() == lower.getBlock()
                            && fixture.level.getBlockState(pos.above()).getBlock() == lower.getBlock(),
                    "Insufficient budget partially removed a tall plant");
            // A two-write budget covers the pile on the lower block and the clearing of the upper
            // one; tick must report both writes, and the lower block must keep a block entity.
            check(tick(fixture.level, 2) == 2, "Both native pile writes were not accounted");
            check(SnowColumn.layers(fixture.level.getBlockState(pos)) == 1
                            && fixture.level.getBlockState(pos.above()).isAir(),
                    "Native one-layer tall-plant cover did not complete atomically");
            check(fixture.level.getBlockEntity(pos) != null,
                    "Tall plant lost its hidden pile entity");
        }
        helper.succeed();
    }

    /**
     * Owns the global state the tests change and restores it in close; the fields the proxy
     * climate model reads are mutable, so a test can retune temperature, rain or the average
     * mid-test.
     */
    static final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final ClimateModel previous;
        final boolean previousWeather;
        /**
         * The live config holder, read from ServerConfig's private CURRENT field; writes go
         * straight to it, while previousConfig keeps the value seen at construction.
         */
        final AtomicReference<ServerConfigSnapshot> config;
        final ServerConfigSnapshot previousConfig;
        final SnowRuntimeSettings.Snapshot previousSnow;
        final ChunkPos anchor;
        final FakePlayer player;
        final long previousGameTime;
        final int previousServerTick;
        /**
         * Counts calls to the proxy's average and sea-level temperature methods.
         */
        int climateSamples;
        ToDoubleFunction<BlockPos> average;
        float rain;
        float instantaneousRainfall = 500f;
        float averagedRainfall = 500f;
        float temperature = -19.0F;
        /**
         * The lambdas read the fields at call time, so assigning temperature or rain later changes
         * what the proxy reports.
         */
        ToDoubleFunction<BlockPos> temperatureAt = pos -> temperature;
        LongToDoubleFunction rainAt = calendarTick -> rain;

        Fixture(GameTestHelper helper, float rain,
                ToDoubleFunction<BlockPos> average) throws Exception {
            level = helper.getLevel();
            this.average = average;
            this.rain = rain;
            // The anchor is the chunk holding the test structure's origin; arena offsets count
            // east from it.
            anchor = new ChunkPos(helper.absolutePos(BlockPos.ZERO));
            previousGameTime = level.getGameTime();
            previousServerTick = level.getServer().getTickCount();
            // A fake player is added straight to the level's player list, above the chunk at
            // anchor x + 8, the middle of the offsets 0 to 17 the tests use; close removes it.
            player = new FakePlayer(level,
                    new GameProfile(UUID.randomUUID(), "CoverInterest"));
            player.setPos((anchor.x + 8) * 16 + 8, 140.0D,
                    (anchor.z + 4) * 16 + 8);
            level.players().add(player);
            Field configField = ServerConfig.class.getDeclaredField("CURRENT");
            configField.setAccessible(true);
            config = (AtomicReference<ServerConfigSnapshot>) configField.get(null);
            previousConfig = config.get();
            previousSnow = SnowRuntimeSettings.current();
            var tracker = WorldTracker.get(level);
            previous = tracker.getClimateModel();
            previousWeather = tracker.isWeatherEnabled();
            // Dynamic proxy over ClimateModel: temperature methods read temperatureAt or average
            // at the BlockPos in argument 1, rainfall methods return fixed values, getRain reads
            // the calendar tick in argument 0, and any other method is forwarded to the previous
            // model.
            ClimateModel proxy = (ClimateModel) Proxy.newProxyInstance(
                    previous.getClass().getClassLoader(), new Class<?>[] {ClimateModel.class},
                    (p, method, args) -> switch (method.getName()) {
                        case "getInstantTemperature", "getTimeAverageTemperature" ->
                                (float) temperatureAt.applyAsDouble((BlockPos) args[1]);
                        case "getAverageTemperature", "getAverageSeaLevelTemperature" -> {
                            climateSamples++;
                            yield (float) this.average.applyAsDouble((BlockPos) args[1]);
                        }
                        case "getInstantRainfall" -> instantaneousRainfall;
                        case "getAverageRainfall", "getTimeAverageRainfall" -> averagedRainfall;
                        case "getRain" -> (float) rainAt.applyAsDouble((Long) args[0]);
                        case "supportsRain" -> true;
                        default -> method.invoke(previous, args);
                    });
            // The proxy is wrapped in WeatherAwareClimateModel before install, so the scripted
            // values pass through the mod's weather-aware model; weather is then switched on and
            // the level's snow maintenance state cleared.
            tracker.setClimateModel(new WeatherAwareClimateModel(proxy));
            tracker.setWeatherEnabled(true);
            SnowMaintenance.clear(level);
            settings(true, true, 32, 16);
        }

        /**
         * Rebuilds from previousConfig, so each call discards earlier changes such as generalOff.
         * Primary and wind events are copied with their second argument set to 0.0; snow gets the
         * natural flag and an initial cover with threshold -15, one evaluation per tick, and the
         * given column and queue limits.
         */
        void settings(boolean natural, boolean cover, int columns, int queued) {
            ServerConfigSnapshot old = previousConfig;
            var primary = old.primaryEvents().stream().map(event -> new WeatherEventDefinition(
                    event.id(), 0.0D, event.durationMinDays(), event.durationMaxDays(),
                    event.precipitationMin(), event.precipitationMax(), event.cooldownDays(),
                    event.radiusScale(), event.flags(), event.intermittent())).toList();
            var winds = old.windEvents().stream().map(event -> new WindEventDefinition(
                    event.id(), 0.0D, event.durationMinDays(), event.durationMaxDays(),
                    event.magnitudeMin(), event.magnitudeMax(), event.cooldownDays())).toList();
            config.set(ServerConfigSnapshot.create(old.profileId(), old.general(),
                    old.simulation(), primary, old.intensity(), old.climate(),
                    old.temperature(), old.fog(), winds, old.terrain(),
                    old.thunderstorm(), old.blizzard(),
                    old.snow().withIntegration(natural, new ServerConfigSnapshot.InitialCover(
                            cover, -15.0D, 1, columns, queued)),
                    old.performance(), old.network(), old.logging()));
            // Runtime snow settings are reinstalled from the new snapshot, and the level's cached
            // climate provider and weather service state are dropped.
            SnowRuntimeSettings.installFrom(config.get());
            WeatherClimateProvider.clear(level);
            WeatherService.remove(level);
        }

        /**
         * Unlike settings, this starts from the current config and changes only the snow
         * admission.
         */
        void admission(ServerConfigSnapshot.SnowAdmission value) {
            ServerConfigSnapshot old = config.get();
            config.set(ServerConfigSnapshot.create(old.profileId(), old.general(), old.simulation(),
                    old.primaryEvents(), old.intensity(), old.climate(), old.temperature(), old.fog(),
                    old.windEvents(), old.terrain(), old.thunderstorm(), old.blizzard(),
                    old.snow().withAdmission(value), old.performance(), old.network(), old.logging()));
        }

        /**
         * Rebuilds the current config with the general flag false and the dimension allow and deny
         * lists kept, then drops cached provider and service state.
         */
        void generalOff() {
            ServerConfigSnapshot old = config.get();
            config.set(ServerConfigSnapshot.create(old.profileId(), new ServerConfigSnapshot.General(false,
                            old.general().dimensionAllowlist(), old.general().dimensionDenylist()),
                    old.simulation(), old.primaryEvents(), old.intensity(), old.climate(),
                    old.temperature(), old.fog(), old.windEvents(), old.terrain(),
                    old.thunderstorm(), old.blizzard(), old.snow(), old.performance(),
                    old.network(), old.logging()));
            WeatherClimateProvider.clear(level);
            WeatherService.remove(level);
        }

        /**
         * The chunk offset chunks east of the anchor, prepared by arenaAt with its 3 by 3
         * neighbourhood loaded.
         */
        LevelChunk arena(int offset, boolean preset) {
            return arenaAt(new ChunkPos(anchor.x + offset, anchor.z), preset);
        }

        LevelChunk arenaAt(ChunkPos pos, boolean preset) {
            return arenaAt(pos, preset, true);
        }

        /**
         * Copies every initial cover limit into a disabled cover, so building the arena cannot
         * enroll or snow the chunk; the finally block restores the prior snapshot even if building
         * throws.
         */
        LevelChunk arenaAt(ChunkPos pos, boolean preset, boolean ensureNeighbors) {
            ServerConfigSnapshot old = config.get();
            // Initial cover is switched off while the arena is built; the snapshot is restored afterwards.
            ServerConfigSnapshot.InitialCover quiet = old.snow().initialCover();
            config.set(ServerConfigSnapshot.create(old.profileId(), old.general(), old.simulation(),
                    old.primaryEvents(), old.intensity(), old.climate(), old.temperature(),
                    old.fog(), old.windEvents(), old.terrain(), old.thunderstorm(),
                    old.blizzard(), old.snow().withIntegration(old.snow().naturalAccumulationEnabled(),
                            new ServerConfigSnapshot.InitialCover(false,
                                    quiet.averageTemperatureThresholdCelsius(),
                                    quiet.maxEvaluationsPerTick(), quiet.maxColumnsPerTick(),
                                    quiet.maxQueuedChunks(), quiet.maxBlockMutationsPerTick(),
                                    quiet.maxWorkMillisPerTick(), quiet.maxTrackedRegions(),
                                    quiet.playerRadiusChunks(), quiet.maxInterestUpdatesPerTick())),
                    old.performance(), old.network(), old.logging()));
            try {
            // getChunk loads the ring of eight chunks around the arena before it is edited.
            if (ensureNeighbors) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        level.getChunk(pos.x + dx, pos.z + dz);
                    }
                }
            }
            LevelChunk chunk = level.getChunk(pos.x, pos.z);
            // Removing the attachment discards cover progress left on this chunk by an earlier
            // step.
            chunk.removeData(SnowAttachments.INITIAL_COVER);
            BlockState ground = TFCBlocks.ROCK_BLOCKS.get(Rock.GRANITE)
                    .get(Rock.BlockType.RAW).get().defaultBlockState();
            // Each of the 256 columns is cleared to air from y 120 to 131, floored with raw
            // granite at y 119, and given one snow layer at y 120 when preset is true.
            // UPDATE_KNOWN_SHAPE skips neighbour shape updates, so the edits do not reshape
            // adjacent blocks.
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    BlockPos pillar = pos(chunk, x, z);
                    for (int y = 0; y < 12; y++) {
                        level.setBlock(pillar.above(y), Blocks.AIR.defaultBlockState(),
                                Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS);
                    }
                    level.setBlock(pillar.below(), ground,
                            Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS);
                    level.setBlock(pillar, preset ? Blocks.SNOW.defaultBlockState()
                                    : Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS);
                }
            }
            return chunk;
            } finally {
                config.set(old);
            }
        }

        /**
         * Column base at y 120 for local (x, z), each from 0 to 15.
         */
        BlockPos pos(LevelChunk chunk, int x, int z) {
            return new BlockPos(chunk.getPos().getMinBlockX() + x, 120,
                    chunk.getPos().getMinBlockZ() + z);
        }

        /**
         * Sums SnowColumn.layers over y 120 to 131 of all 256 columns; one layer everywhere gives
         * 256.
         */
        int depth(LevelChunk chunk) {
            int sum = 0;
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int y = 0; y < 12; y++) {
                        sum += SnowColumn.layers(level.getBlockState(pos(chunk, x, z).above(y)));
                    }
                }
            }
            return sum;
        }

        /**
         * Fires the chunk load handler with the new-chunk flag set, which enrolls the chunk when
         * cover is enabled.
         */
        void mark(LevelChunk chunk) {
            InitialSnowCover.onChunkLoad(new ChunkEvent.Load(chunk, true));
        }

        /**
         * beginTick may return null; try-with-resources then skips close, and the null check skips
         * completed().
         */
        void offer(LevelChunk chunk) {
            try (InitialSnowCover.Scope scope =
                         InitialSnowCover.beginTick(level, chunk)) {
                if (scope != null) {
                    scope.completed();
                }
            }
        }

        /**
         * At most 80 ticks of 64 writes, 5120 writes in all, well above a chunk's 256 columns; it
         * stops as soon as the attachment is gone or no longer pending, and callers check depth
         * afterwards.
         */
        void finish(LevelChunk chunk) {
            for (int i = 0; i < 80; i++) {
                if (!chunk.hasData(SnowAttachments.INITIAL_COVER)
                        || !chunk.getData(SnowAttachments.INITIAL_COVER).pending()) {
                    return;
                }
                tick(level, 64);
            }
        }

        /**
         * Pushes an opportunity context carrying the calendar tick, rain, temperature and game
         * value, then calls the mixin accessor for placement; the scope pops the context even if
         * placement throws.
         */
        boolean snow(BlockPos pos, double temperature, float rain, long game) {
            try (SnowOpportunityContext.Scope ignored = SnowOpportunityContext.push(
                    new SnowOpportunityContext.Data(Calendars.SERVER.getCalendarTicks(), 0L,
                            rain, temperature, false, false, game))) {
                return WeatherHelpersAccess.tfws$placeInitialSnow(level, pos, level.getBlockState(pos));
            }
        }

        @Override
        public void close() {
            level.players().remove(player);
            setGameTime(level, previousGameTime);
            setServerTick(level, previousServerTick);
            config.set(previousConfig);
            SnowRuntimeSettings.install(previousSnow);
            InitialSnowCover.clear(level);
            SnowMaintenance.clear(level);
            SnowPoiIntegrity.clear(level);
            var tracker = WorldTracker.get(level);
            tracker.setClimateModel(previous);
            tracker.setWeatherEnabled(previousWeather);
            WeatherClimateProvider.clear(level);
            WeatherService.remove(level);
        }
    }

    private static void drain(ServerLevel level) {
        // The server runs queued tasks in order, so waiting on a task queued last lets every task
        // queued before it run first. managedBlock keeps processing tasks while it waits.
        var future = new CompletableFuture<Void>();
        level.getServer().tell(new TickTask(level.getServer().getTickCount(), () -> future.complete(null)));
        level.getServer().managedBlock(future::isDone);
    }

    /**
     * Uses the configured per-tick block mutation budget.
     */
    static int tick(ServerLevel level) {
        return tick(level, ServerConfig.current().snow().initialCover()
                .maxBlockMutationsPerTick());
    }

    /**
     * Advances game time and the server tick first, so each call runs under a new tick, then
     * returns the write count InitialSnowCover.tick reports.
     */
    static int tick(ServerLevel level, int budget) {
        advanceTick(level);
        return InitialSnowCover.tick(level, budget);
    }

    /**
     * Test ticks move the level game time and the server tick counter forward by hand.
     */
    static void setGameTime(ServerLevel level, long gameTick) {
        ((ServerLevelData) level.getLevelData()).setGameTime(gameTick);
    }

    static void advanceTick(ServerLevel level) {
        setGameTime(level, level.getGameTime() + 1L);
        setServerTick(level, level.getServer().getTickCount() + 1);
    }

    /**
     * MinecraftServer keeps tickCount private, so it is written by reflection; a reflection
     * failure is rethrown as IllegalStateException.
     */
    private static void setServerTick(ServerLevel level, int serverTick) {
        try {
            Field tickCount = MinecraftServer.class.getDeclaredField("tickCount");
            tickCount.setAccessible(true);
            tickCount.setInt(level.getServer(), serverTick);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot advance isolated test server tick", failure);
        }
    }

    /**
     * Throws AssertionError instead of using helper assertions; the exception leaves through
     * try-with-resources, so Fixture.close restores global state before the test fails.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }
}
