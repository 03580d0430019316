/*
 * Game tests that run real TFC world code against this mod's forced regional weather fronts,
 * snow-column helpers and climate-POI upkeep. That code includes chunk ticks, barrel server ticks
 * and private snow handlers in WeatherHelpers, which are reached by reflection. Each test builds a
 * small block fixture and installs whatever forced front or climate replacement it needs. It then
 * calls the native TFC path and checks block states, barrel fluid, weather queries or POI records.
 * Shared helpers place and remove barrel fixtures, flush the server task queue, and build a
 * moving-core rain front whose weakest and strongest fully covered points are found by a grid
 * search. Changes to the climate model, calendar and climate provider are undone in finally
 * blocks.
 */
package com.norrirex.tfcweathersystems.gametest;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.climate.WeatherAwareClimateModel;
import com.norrirex.tfcweathersystems.precipitation.PrecipitationOverride;
import com.norrirex.tfcweathersystems.precipitation.PrecipitationResolver;
import com.norrirex.tfcweathersystems.snow.SnowColumn;
import com.norrirex.tfcweathersystems.snow.SnowOpportunityContext;
import com.norrirex.tfcweathersystems.snow.SnowPoiIntegrity;
import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.FrontMotion;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.RegionKey;
import com.norrirex.tfcweathersystems.weather.WeatherClimateSample;
import com.norrirex.tfcweathersystems.weather.WeatherEngine;
import com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor;
import com.norrirex.tfcweathersystems.weather.WeatherService;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import net.dries007.tfc.common.blockentities.BarrelBlockEntity;
import net.dries007.tfc.common.blocks.SnowPileBlock;
import net.dries007.tfc.common.blocks.TFCBlocks;
import net.dries007.tfc.common.blocks.devices.BarrelBlock;
import net.dries007.tfc.common.blocks.rock.Rock;
import net.dries007.tfc.common.blocks.wood.Wood;
import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.dries007.tfc.world.chunkdata.ChunkData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the "minecraft" namespace and their template names are not prefixed with
 * the class name, so "bastion/mobs/empty" resolves to the vanilla structure of that name.
 */
@GameTestHolder("minecraft")
@PrefixGameTestTemplate(false)
public final class RegionalRainBarrelGameTests {
    /**
     * Fixture offsets relative to the test structure: one barrel open to the sky, one under a
     * stone roof three blocks away, and one 4096 blocks east, far from any front centred on the
     * exposed barrel.
     */
    private static final BlockPos RAIN_BARREL = new BlockPos(0, 1, 0);
    private static final BlockPos ROOFED_BARREL = new BlockPos(0, 1, 3);
    private static final BlockPos DISTANT_BARREL = new BlockPos(4096, 1, 0);

    /**
     * Only static test methods are used, so the class is never instantiated.
     */
    private RegionalRainBarrelGameTests() {
    }

    /**
     * Runs in its own batch because it swaps the world's climate model, toggles TFC weather and
     * moves the shared server calendar, all of which other tests would observe.
     */
    @GameTest(
        template = "bastion/mobs/empty",
        batch = "tfws_snow_history",
        skyAccess = true,
        timeoutTicks = 60
    )
    public static void neighboringFullyCoveredChunksStillReceiveRegionalHistoricalSnow(GameTestHelper helper) {
        // The climate model, weather flag and calendar tick are captured before any change so the
        // finally block can put each back.
        final ServerLevel level = helper.getLevel();
        final WorldTracker tracker = WorldTracker.get(level);
        final ClimateModel originalClimate = tracker.getClimateModel();
        final boolean originalWeatherEnabled = tracker.isWeatherEnabled();
        final var calendar = Calendars.SERVER;
        final long originalTick = calendar.getCalendarTicks();
        final WeatherService service = WeatherService.get(level);
        final ChunkPos start = new ChunkPos(helper.absolutePos(new BlockPos(0, 1, 0)));
        long eventId = 0L;
        try {
            // Builds a dynamic proxy climate that always reports -17 for every temperature, 500
            // for rainfall and -1 for getRain, and supportsRain true. Every other ClimateModel
            // method is forwarded to the original model. This keeps the fixture cold and wet
            // whatever biome the test runs in.
            final ClimateModel cold = (ClimateModel) Proxy.newProxyInstance(
                originalClimate.getClass().getClassLoader(), new Class<?>[]{ClimateModel.class},
                (ignoredProxy, method, arguments) -> switch (method.getName()) {
                    case "supportsRain" -> true;
                    case "getInstantTemperature", "getAverageTemperature", "getAverageSeaLevelTemperature" -> -17.0F;
                    case "getInstantRainfall", "getAverageRainfall" -> 500.0F;
                    case "getRain" -> -1.0F;
                    default -> method.invoke(originalClimate, arguments);
                });
            // Wrapping the proxy in WeatherAwareClimateModel keeps the mod's weather layer on top
            // of the forced cold base, as it would be over a real climate.
            tracker.setClimateModel(new WeatherAwareClimateModel(cold));
            tracker.setWeatherEnabled(true);
            // Advances the calendar by 24000 ticks, one in-game day, so there is room to backdate
            // the front's start and the chunks' last random tick without going below zero.
            calendar.skipForwardBy(24000L);
            final long now = calendar.getCalendarTicks();
            // eventId stays 0 until an id is allocated; the finally block uses that to skip
            // stopping an event that was never created.
            eventId = service.savedData().allocateAdminEventId();
            // Blizzard front starting 12000 ticks before now and ending a day after. Its centre is
            // 8 blocks east of the first chunk's middle: getMiddleBlockX is minX + 8, plus 8 gives
            // minX + 16, the first block of the neighbouring chunk. So the front sits on the
            // boundary between the two tested chunks.
            service.addForcedEvent(new WeatherFrontDescriptor(
                eventId, BuiltinWeatherEvents.BLIZZARD, 441L, new com.norrirex.tfcweathersystems.weather.RegionKey(0, 0),
                0L, now - 12000L, now + 24000L, start.getMiddleBlockX() + 8.0, start.getMiddleBlockZ(),
                0.0, 0.0, 128.0F, 128.0F, 0.0F, 0.3F, 1.0F, 1.0F,
                0L, 0L, 6000L, 18000L, 0.65F,
                com.norrirex.tfcweathersystems.weather.IntermittentPattern.CONTINUOUS, 0.9F, 0.9F,
                2, true, null
            ));

            // Two chunks side by side along X: the start chunk and its east neighbour.
            for (int cx = 0; cx < 2; cx++) {
                final LevelChunk chunk = level.getChunk(start.x + cx, start.z);
                // Fills all 16 × 16 = 256 columns of the chunk with raw granite at y=119 and
                // default single-layer vanilla snow at y=120, so the whole chunk is already
                // covered before any history is applied.
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        final BlockPos pos = new BlockPos(
                            chunk.getPos().getMinBlockX() + x, 120, chunk.getPos().getMinBlockZ() + z
                        );
                        level.setBlock(pos.below(), TFCBlocks.ROCK_BLOCKS.get(Rock.GRANITE).get(Rock.BlockType.RAW).get().defaultBlockState(), 3);
                        level.setBlock(pos, net.minecraft.world.level.block.Blocks.SNOW.defaultBlockState(), 3);
                    }
                }
                // Lets tasks queued during the 256 placements run before the chunk is ticked, so
                // the tick sees settled state.
                drainServerTasks(level);
                // Backdates the chunk's last random tick by 8000 ticks, so the following TFC chunk
                // tick has an elapsed span of calendar time to account for.
                ChunkData.get(chunk).setLastRandomTick(chunk, calendar.getTicks() - 8000L);
                // Calls TFC's chunk tick directly instead of waiting for the world to pick the
                // chunk.
                WeatherHelpers.onTickChunk(level, chunk);
            }
        } finally {
            if (eventId != 0L) {
                service.stopEvent(eventId, new BlockPos(start.getMiddleBlockX(), 120, start.getMiddleBlockZ()));
            }
            tracker.setClimateModel(originalClimate);
            tracker.setWeatherEnabled(originalWeatherEnabled);
            // Skips by the (usually negative) difference to return to the captured tick; for
            // example, original 1000 and current 25000 gives a skip of -24000.
            calendar.skipForwardBy(originalTick - calendar.getCalendarTicks());
        }

        // Waits 35 ticks so queued regional snow can finish before counting.
        helper.runAfterDelay(35L, () -> {
            for (int neighbor = 0; neighbor < 2; neighbor++) {
                int layers = 0;
                final ChunkPos neighborChunk = new ChunkPos(start.x + neighbor, start.z);
                for (int localX = 0; localX < 16; localX++) {
                    for (int localZ = 0; localZ < 16; localZ++) {
                        // Scans y=120 through 128, nine blocks per column, so snow stacked on top
                        // of the original layer is counted too.
                        for (int y = 120; y <= 128; y++) {
                            layers += SnowColumn.layers(level.getBlockState(new BlockPos(
                                neighborChunk.getMinBlockX() + localX, y,
                                neighborChunk.getMinBlockZ() + localZ
                            )));
                        }
                    }
                }
                // The initial fixture is 256 single-layer blocks per chunk, as the log's
                // minimumInitial=256 records. The check therefore requires more than 10 layers
                // added beyond the starting cover in each neighbouring chunk.
                if (layers <= 266) {
                    helper.fail("Regional historical snow stalled after its queue drained in neighbor "
                        + neighbor + ": " + layers);
                    // helper.fail throws, so this return is not reached in practice; it marks that
                    // the other chunk is not checked after a failure.
                    return;
                }
                TFCWeatherSystems.LOGGER.info(
                    "TFWS_HISTORY_NEIGHBOR chunk={} layers={} minimumInitial=256", neighborChunk, layers);
            }
            helper.succeed();
        });
    }

    /**
     * Checks that a forced regional rain front fills only the barrel open to the sky inside it,
     * using TFC's own barrel tick.
     */
    @GameTest(
        template = "bastion/mobs/empty",
        skyAccess = true,
        timeoutTicks = 40
    )
    public static void regionalRainFillsOnlyExposedLocalBarrel(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos rainPos = helper.absolutePos(RAIN_BARREL);
        final BlockPos roofedPos = helper.absolutePos(ROOFED_BARREL);
        final BlockPos distantPos = helper.absolutePos(DISTANT_BARREL);
        final WeatherService service = WeatherService.get(level);
        // Runs the climate-sampling re-entrancy check first. It installs and then restores a
        // temporary climate provider, so it must finish before the front is added.
        verifyClimateSamplingReentrancyGuard(level, rainPos, helper);
        // Vanilla weather parameters: 1,000,000 ticks of clear weather, not raining, not
        // thundering. Any rain seen afterwards must come from the regional front.
        level.setWeatherParameters(1_000_000, 0, false, false);

        // Exposed, roofed and distant barrels; each is later driven through TFC's real server ticker.
        placeBarrel(level, rainPos);
        placeBarrel(level, roofedPos);
        placeBarrel(level, distantPos);
        // A stone block directly above the roofed barrel removes its sky exposure while it stays
        // inside the front.
        level.setBlock(roofedPos.above(), Blocks.STONE.defaultBlockState(), 3);

        final long now = service.calendarTick();
        final long eventId = service.savedData().allocateAdminEventId();
        // DISASTER_RAIN front placed in the region containing the exposed barrel and centred on
        // that block's middle (x + 0.5, z + 0.5). It started 100 ticks ago and lasts a further
        // day, so it is already active when queried. The fourth time argument is the day index,
        // floorDiv(now, 24000).
        final WeatherFrontDescriptor forcedRain = new WeatherFrontDescriptor(
            eventId, BuiltinWeatherEvents.DISASTER_RAIN, 6072615189893759314L,
            RegionKey.containing(rainPos, service.config().simulation().regionSizeBlocks()),
            Math.floorDiv(now, 24000L), now - 100L, now + 24000L,
            rainPos.getX() + 0.5, rainPos.getZ() + 0.5, 0.0, 0.0,
            8.0F, 8.0F, 0.0F, 0.2F, 1.0F, 1.0F,
            0L, 0L, 6000L, 18000L, 0.65F,
            com.norrirex.tfcweathersystems.weather.IntermittentPattern.CONTINUOUS, 0.0F, 0.0F,
            0, true, null
        );
        // helper.fail throws, so a front that could not be installed ends the test here.
        if (!service.addForcedEvent(forcedRain)) {
            helper.fail("Could not install forced regional rain fixture");
        }

        // Targets the next game time that is a multiple of four, which the variable name marks as
        // the collection tick. Game time 10 gives a delay of 2 (tick 12), and game time 12 gives 4
        // (tick 16), so the delay is never 0.
        final long delayToCollectionTick = 4L - Math.floorMod(level.getGameTime(), 4L);
        helper.runAfterDelay(delayToCollectionTick, () -> {
            // The finally block clears overrides and removes all three barrel fixtures even when a
            // check fails.
            try {
                final WeatherSnapshot local = WeatherApi.query(level, rainPos);
                // The front must resolve to rain at the barrel; the message includes the
                // temperature offset, since a cold enough offset would turn the result into snow.
                if (local.precipitation() != PrecipitationMode.RAIN) {
                    helper.fail("Fixture resolved to " + local.precipitation()
                        + " instead of warm regional rain (temperature offset "
                        + local.temperatureOffset() + ")");
                }
                // Rain is checked one block above each barrel, the air block that placeBarrel
                // leaves open.
                if (!level.isRainingAt(rainPos.above())) {
                    helper.fail("Regional rain did not pass Level.isRainingAt at the exposed barrel");
                }
                if (level.isRainingAt(roofedPos.above())) {
                    helper.fail("A roof failed to block regional rain");
                }
                // Outside the front the query must report PASS_THROUGH, meaning TFC's own weather
                // state decides.
                if (WeatherApi.query(level, distantPos).precipitation() != PrecipitationMode.PASS_THROUGH) {
                    helper.fail("The distant barrel did not delegate to TFC's unmodified weather state");
                }
                if (level.isRainingAt(distantPos.above())) {
                    helper.fail("A barrel outside the regional front did not preserve the dry TFC base state");
                }

                final BarrelBlockEntity localBarrel = barrel(level, rainPos, helper);
                final BarrelBlockEntity roofedBarrel = barrel(level, roofedPos, helper);
                final BarrelBlockEntity distantBarrel = barrel(level, distantPos, helper);
                final int localBefore = fluidAmount(localBarrel);
                final int roofedBefore = fluidAmount(roofedBarrel);
                final int distantBefore = fluidAmount(distantBarrel);

                // Each barrel is ticked once with TFC's real server tick, so collection follows
                // the same rain gate as in normal play.
                BarrelBlockEntity.serverTick(level, rainPos, level.getBlockState(rainPos), localBarrel);
                BarrelBlockEntity.serverTick(level, roofedPos, level.getBlockState(roofedPos), roofedBarrel);
                BarrelBlockEntity.serverTick(level, distantPos, level.getBlockState(distantPos), distantBarrel);

                // Exactly one more millibucket is expected from a single tick in rain; the other
                // two barrels must be unchanged.
                if (fluidAmount(localBarrel) != localBefore + 1) {
                    helper.fail("Native TFC barrel tick did not collect exactly 1 mB from regional rain");
                }
                if (fluidAmount(roofedBarrel) != roofedBefore) {
                    helper.fail("Roofed TFC barrel collected regional rain");
                }
                if (fluidAmount(distantBarrel) != distantBefore) {
                    helper.fail("Distant TFC barrel collected rain outside the front");
                }
                helper.succeed();
            } finally {
                service.clearAllOverrides();
                removeFixture(level, rainPos);
                removeFixture(level, roofedPos);
                removeFixture(level, distantPos);
            }
        });
    }

    /**
     * Checks that placing snow on a 7-layer vanilla stack and on a full TFC snow pile continues
     * upward into a new vanilla snow block.
     */
    @GameTest(template = "bastion/mobs/empty", skyAccess = true, timeoutTicks = 20)
    public static void regionalSnowContinuesAcrossExistingSnowAndPile(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos partialPos = helper.absolutePos(new BlockPos(0, 1, 0));
        final BlockPos pilePos = helper.absolutePos(new BlockPos(3, 1, 0));

        level.setBlock(partialPos.below(), Blocks.STONE.defaultBlockState(), 3);
        // Seven layers leaves room for exactly one more layer before the block is full.
        level.setBlock(partialPos, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 7), 3);

        level.setBlock(pilePos.below(), Blocks.STONE.defaultBlockState(), 3);
        // Places stone and then turns it into a TFC snow pile, which keeps the stone as the hidden
        // ground under the snow. Layers are then forced to 8 so the pile is full.
        level.setBlock(pilePos, Blocks.STONE.defaultBlockState(), 3);
        final BlockState hiddenGround = level.getBlockState(pilePos);
        SnowPileBlock.placeSnowPile(level, pilePos, hiddenGround, false);
        level.setBlock(pilePos, level.getBlockState(pilePos).setValue(SnowLayerBlock.LAYERS, 8), 3);

        // Distinct opportunity indices 1 and 2 keep the two placements as separate TFC
        // opportunities.
        final boolean partialPlaced = invokeTfcSnowPlacement(level, partialPos, 1L);
        final boolean pilePlaced = invokeTfcSnowPlacement(level, pilePos, 2L);
        // TFC's private placement method returns whether it changed the world; a false result
        // means it would not record the snow.
        if (!partialPlaced || !pilePlaced) {
            helper.fail("Deep-snow placement did not report its custom mutation to TFC");
            return;
        }

        final BlockState partialUpper = level.getBlockState(partialPos.above());
        final BlockState pileUpper = level.getBlockState(pilePos.above());
        // The partial stack must now be full at 8 layers, with at least one layer in a vanilla
        // snow block above it.
        if (!level.getBlockState(partialPos).is(Blocks.SNOW) ||
            level.getBlockState(partialPos).getValue(SnowLayerBlock.LAYERS) != 8 ||
            !partialUpper.is(Blocks.SNOW) || SnowColumn.layers(partialUpper) < 1) {
            helper.fail("Existing partial snow did not continue into a vanilla upper layer");
            return;
        }
        // The pile must remain a TFC pile. The snow above it must be plain vanilla snow with no
        // block entity; only the pile carries one.
        if (!level.getBlockState(pilePos).is(TFCBlocks.SNOW_PILE.get()) ||
            !pileUpper.is(Blocks.SNOW) || SnowColumn.layers(pileUpper) < 1 ||
            level.getBlockEntity(pilePos.above()) != null) {
            helper.fail("A full TFC pile did not continue with block-entity-free vanilla snow");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that when a column cannot take more snow, the single TFC accumulation opportunity is
     * used up and nothing is added.
     */
    @GameTest(template = "bastion/mobs/empty", skyAccess = true, timeoutTicks = 20)
    public static void regionalSnowCapConsumesTheFullTfcOpportunity(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos snowPos = helper.absolutePos(new BlockPos(0, 1, 0));

        level.setBlock(snowPos.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(snowPos, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 3), 3);
        // Stone on all four horizontal sides of the 3-layer snow block.
        for (final Direction direction : Direction.Plane.HORIZONTAL) {
            level.setBlock(snowPos.relative(direction), Blocks.STONE.defaultBlockState(), 3);
        }

        final var context = new SnowOpportunityContext.Data(
            12000L, 6072615189893824848L, 1.0, -2.0, true, true, 3L
        );
        // The context applies only while TFC's accumulation handler runs; try-with-resources pops
        // it even if the handler throws.
        try (var ignored = SnowOpportunityContext.push(context)) {
            invokeTfcSnowAccumulation(level, snowPos);
        }

        final BlockState after = level.getBlockState(snowPos);
        // Success requires the column to stay at exactly 3 layers with air above it, so no snow
        // was placed on top or carried into a later opportunity.
        if (!after.is(Blocks.SNOW) || SnowColumn.layers(after) != 3 ||
            !level.getBlockState(snowPos.above()).isAir()) {
            helper.fail("A capped snow column did not consume TFC's full accumulation opportunity");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that TFC's melt handler, called at the bottom of a tall column, takes its layer from
     * the top block.
     */
    @GameTest(template = "bastion/mobs/empty", skyAccess = true, timeoutTicks = 20)
    public static void tfcMeltRemovesTheTopOfADeepSnowColumn(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos base = helper.absolutePos(new BlockPos(0, 1, 0));
        level.setBlock(base.below(), Blocks.STONE.defaultBlockState(), 3);
        // Eighteen full blocks from base up to base + 17.
        final int columnBlocks = 18;
        for (int offset = 0; offset < columnBlocks; offset++) {
            level.setBlock(base.above(offset), Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 8), 3);
        }

        // Removal is aimed at the base position, but the expected change is at the top.
        invokeTfcSnowRemoval(level, base);

        // above(17) is the last of the 18 blocks, which should go from 8 layers to 7 while the
        // base stays at 8.
        final BlockPos top = base.above(columnBlocks - 1);
        if (!level.getBlockState(base).is(Blocks.SNOW) ||
            SnowColumn.layers(level.getBlockState(base)) != 8 ||
            !level.getBlockState(top).is(Blocks.SNOW) ||
            SnowColumn.layers(level.getBlockState(top)) != 7) {
            helper.fail("TFC melt did not remove exactly one layer from the top of an 18-block column");
            return;
        }
        helper.succeed();
    }

    /**
     * Same top-down melt rule with a stone roof directly over a two-block column; the melt must
     * still take from the upper snow block, not the base, and leave the roof alone.
     */
    @GameTest(template = "bastion/mobs/empty", skyAccess = true, timeoutTicks = 20)
    public static void tfcMeltRemovesTheTopOfACoveredDeepSnowColumn(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos base = helper.absolutePos(new BlockPos(0, 1, 0));
        final BlockPos upper = base.above();
        final BlockPos roof = upper.above();
        final BlockState fullSnow = Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 8);

        level.setBlock(base.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(base, fullSnow, 3);
        level.setBlock(upper, fullSnow, 3);
        level.setBlock(roof, Blocks.STONE.defaultBlockState(), 3);

        invokeTfcSnowRemoval(level, base);

        if (!level.getBlockState(base).is(Blocks.SNOW) ||
            SnowColumn.layers(level.getBlockState(base)) != 8 ||
            !level.getBlockState(upper).is(Blocks.SNOW) ||
            SnowColumn.layers(level.getBlockState(upper)) != 7 ||
            !level.getBlockState(roof).is(Blocks.STONE)) {
            helper.fail("TFC melt removed a covered column's lower snow member instead of its top");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that a melt step on snow whose climate POI was removed still succeeds and restores
     * the POI a tick or two later.
     */
    @GameTest(template = "bastion/mobs/empty", skyAccess = true, timeoutTicks = 20)
    public static void deepSnowMutationRepairsAMissingClimatePoi(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos snowPos = helper.absolutePos(new BlockPos(0, 1, 0));
        final BlockState twoLayers = Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 2);
        level.setBlock(snowPos.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(snowPos, twoLayers, 3);
        // forState gives the POI type TFC registers for 2-layer vanilla snow. An empty result, or
        // no POI at the placed block, means the runtime does not track snow this way and the
        // fixture is invalid.
        final var expectedPoi = net.minecraft.world.entity.ai.village.poi.PoiTypes.forState(twoLayers);
        if (expectedPoi.isEmpty() || level.getPoiManager().getType(snowPos).isEmpty()) {
            helper.fail("TFC's climate POI does not include vanilla snow in the test runtime");
            return;
        }

        // Deletes the POI record by hand to create the missing-POI state.
        level.getPoiManager().remove(snowPos);
        // Two layers minus one melt leaves exactly one layer.
        if (!SnowColumn.removeTopLayerForMelt(level, snowPos)) {
            helper.fail("Deep-snow removal rejected the reproducible missing-POI fixture");
            return;
        }
        final BlockState after = level.getBlockState(snowPos);
        if (!after.is(Blocks.SNOW) || SnowColumn.layers(after) != 1) {
            helper.fail("Deep-snow removal did not remove exactly one logical layer");
            return;
        }
        // The POI repair is deferred, so the check waits 2 ticks before comparing with the type
        // expected for the original 2-layer state.
        helper.runAfterDelay(2L, () -> {
            if (!level.getPoiManager().getType(snowPos).equals(expectedPoi)) {
                helper.fail("Deferred deep-snow repair left its TFC climate POI missing");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Checks that many back-to-back snow changes, each asking for POI registration and ticking the
     * integrity queue, still end with a POI that matches the final block.
     */
    @GameTest(template = "bastion/mobs/empty", skyAccess = true, timeoutTicks = 40)
    public static void rapidPoiMutationsRecheckTheQueueBarrierGeneration(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos pos = helper.absolutePos(new BlockPos(0, 1, 0));
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(pos, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 2), 3);
        // Flushes tasks from the initial placement so only the mutations below are in flight.
        drainServerTasks(level);

        level.getPoiManager().remove(pos);
        SnowPoiIntegrity.ensureStateRegistered(level, pos, level.getBlockState(pos));
        SnowPoiIntegrity.tick(level);
        // Thirty-two changes cycling through 2 to 7 layers (2 + i % 6). The last, i = 31, leaves 3
        // layers, which is the state the POI must end up matching.
        for (int i = 0; i < 32; i++) {
            level.setBlock(pos, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 2 + i % 6), 3);
            SnowPoiIntegrity.ensureStateRegistered(level, pos, level.getBlockState(pos));
            SnowPoiIntegrity.tick(level);
        }

        // Five ticks give the queued integrity work time to converge before the POI is compared.
        helper.runAfterDelay(5L, () -> {
            if (!poiMatchesState(level, pos)) {
                helper.fail("Accelerated POI barrier did not converge to live snow");
                return;
            }
            // After convergence, a native TFC melt plus a queue flush must leave the POI still in
            // step with the changed block.
            invokeTfcSnowRemoval(level, pos);
            drainServerTasks(level);
            if (!poiMatchesState(level, pos)) {
                helper.fail("Repaired POI diverged after native top melt");
                return;
            }
            helper.succeed();
        });
    }

    /**
     * Follows a two-block column through growth and two melts, checking after each step that every
     * POI matches its block.
     */
    @GameTest(template = "bastion/mobs/empty", skyAccess = true, timeoutTicks = 20)
    public static void deepSnowLifecycleKeepsClimatePoiInLockstep(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos base = helper.absolutePos(new BlockPos(0, 1, 0));
        final BlockPos upper = base.above();
        final BlockState fullSnow = Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 8);
        level.setBlock(base.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(base, fullSnow, 3);

        // Adds 2 layers on top of a full block, creating a second block above it with 2 layers.
        final SnowColumn.MutationResult addition = SnowColumn.addLayers(level, base, 2, -1, 2);
        drainServerTasks(level);
        // The addition must report it finished and added both layers.
        if (!addition.completed() || addition.addedLayers() != 2) {
            helper.fail("Could not construct the two-block deep snow fixture");
            return;
        }
        if (!poiMatchesState(level, base) || !poiMatchesState(level, upper)) {
            helper.fail("Deep-snow placement did not register both TFC climate POIs");
            return;
        }

        // The first melt takes the upper block from 2 layers to 1.
        invokeTfcSnowRemoval(level, base);
        drainServerTasks(level);
        if (!level.getBlockState(upper).is(Blocks.SNOW) ||
            SnowColumn.layers(level.getBlockState(upper)) != 1 ||
            !poiMatchesState(level, upper)) {
            helper.fail("First top-down melt did not retain the upper climate POI");
            return;
        }

        // The second melt empties the upper block to air. poiMatchesState then requires no POI
        // there, because both sides are empty, while the base's POI stays in place.
        invokeTfcSnowRemoval(level, base);
        drainServerTasks(level);
        if (!level.getBlockState(upper).isAir() || !poiMatchesState(level, upper) || !poiMatchesState(level, base)) {
            helper.fail("Final upper-layer melt did not remove only its climate POI");
            return;
        }
        helper.succeed();
    }

    /**
     * Checks that a moving front with intensity cores changes intensity across the area but not
     * the barrel collection rate, and that stopping it clears its weather at once.
     */
    @GameTest(
        template = "bastion/mobs/empty",
        batch = "tfws_dynamic_fronts",
        skyAccess = true,
        timeoutTicks = 40
    )
    public static void movingCoresKeepNativeBarrelRateAndStopCleanly(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos center = helper.absolutePos(new BlockPos(0, 1, 0));
        final WeatherService service = WeatherService.get(level);
        // Waits until the next game time that is a multiple of four, as the regional rain test
        // does, before building the front.
        helper.runAfterDelay(4L - Math.floorMod(level.getGameTime(), 4L), () -> {
            final long now = service.calendarTick();
            final long id = service.savedData().allocateAdminEventId();
            final WeatherFrontDescriptor front = movingCoreFixture(id, now, center);
            // Finds the weakest and strongest fully covered grid points of the front at now;
            // barrels are placed at both.
            final BlockPos[] extrema = coreExtrema(front, center, now);
            final BlockPos low = extrema[0];
            final BlockPos high = extrema[1];
            final BlockPos roofed = center.offset(0, 0, 6);
            // A neutral climate provider removes climate-based changes, so differences between the
            // two points come from the cores alone.
            com.norrirex.tfcweathersystems.api.WeatherApi.installClimateProvider((sampledLevel, pos, tick) ->
                WeatherClimateSample.NEUTRAL);
            try {
                // Clears vanilla weather so rain can only come from the front.
                level.setWeatherParameters(1_000_000, 0, false, false);
                placeBarrel(level, low);
                placeBarrel(level, high);
                placeBarrel(level, roofed);
                level.setBlock(roofed.above(), Blocks.STONE.defaultBlockState(), 3);
                if (!service.addForcedEvent(front)) {
                    helper.fail("Moving/core fixture could not be persisted");
                }

                final WeatherSnapshot a = com.norrirex.tfcweathersystems.api.WeatherApi.query(level, low, now);
                final WeatherSnapshot b = com.norrirex.tfcweathersystems.api.WeatherApi.query(level, high, now);
                // Both points must report this event, and the strong point must be at least 0.1
                // more intense than the weak one.
                if (a.eventId() != id || b.eventId() != id || b.intensity() - a.intensity() < 0.1F) {
                    helper.fail("Distinct moving cores did not reach authoritative local weather queries");
                }
                // Both core points must be raining above their barrels, and the roofed barrel must
                // not be.
                if (!level.isRainingAt(low.above()) || !level.isRainingAt(high.above()) || level.isRainingAt(roofed.above())) {
                    helper.fail("Core rain bypassed exposure or failed the real local rain gate");
                }
                // Whatever the core intensity, one barrel tick must add exactly 1 mB.
                for (final BlockPos position : List.of(low, high)) {
                    final BarrelBlockEntity barrel = barrel(level, position, helper);
                    final int before = fluidAmount(barrel);
                    BarrelBlockEntity.serverTick(level, position, level.getBlockState(position), barrel);
                    if (fluidAmount(barrel) != before + 1) {
                        helper.fail("Core strength changed TFC's native 1 mB collection rate");
                    }
                }

                // Resolves the center one day later with a fresh engine and this front alone. The
                // center must no longer be under the front at that tick.
                final WeatherSnapshot future = new WeatherEngine(service.config()).resolve(
                    center, now + 24_000L, WeatherClimateSample.NEUTRAL, List.of(front)
                );
                if (future.precipitation() != PrecipitationMode.PASS_THROUGH) {
                    helper.fail("The analytically moving front did not leave its original barrel position");
                }
                // stopEvent must report success, and a query immediately afterwards must no longer
                // return the event id.
                if (!service.stopEvent(id, center) ||
                    com.norrirex.tfcweathersystems.api.WeatherApi.query(level, high, now).eventId() == id) {
                    helper.fail("Stopping a moving front retained its event or cached result");
                }
                helper.succeed();
            } finally {
                // A second stopEvent runs even after success, and its result is ignored. The
                // default climate provider is reinstalled and all three fixtures are removed.
                service.stopEvent(id, center);
                com.norrirex.tfcweathersystems.wind.WeatherClimateProvider.install();
                removeFixture(level, low);
                removeFixture(level, high);
                removeFixture(level, roofed);
            }
        });
    }

    /**
     * Checks that core intensity controls how much snow a single TFC placement opportunity adds,
     * and that melting still removes one layer at a time.
     */
    @GameTest(
        template = "bastion/mobs/empty",
        batch = "tfws_dynamic_fronts",
        skyAccess = true,
        timeoutTicks = 20
    )
    public static void coreIntensityReachesTfcSnowOpportunityWithoutDoubleAccumulation(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final BlockPos center = helper.absolutePos(new BlockPos(0, 1, 0));
        final WeatherFrontDescriptor front = movingCoreFixture(6072637162678866501L, 12_000L, center);
        // Uses a standalone engine with default config and a cold sample, so the check does not
        // depend on world config or climate.
        final WeatherEngine engine = new WeatherEngine(com.norrirex.tfcweathersystems.config.ServerConfigSnapshot.defaults());
        final WeatherClimateSample cold = new WeatherClimateSample(250.0F, 250.0F, -30.0F, 0.0F, 0.0F, 0.0F);
        final BlockPos[] extrema = coreExtrema(front, center, 12_000L);
        final BlockPos low = extrema[0];
        final BlockPos high = extrema[1];
        // Each point starts as stone topped by one snow layer.
        for (final BlockPos position : List.of(low, high)) {
            level.setBlock(position.below(), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(position, Blocks.SNOW.defaultBlockState(), 3);
        }
        try {
            final WeatherSnapshot a = engine.resolve(low, 12_000L, cold, List.of(front));
            final WeatherSnapshot b = engine.resolve(high, 12_000L, cold, List.of(front));
            // Both points must resolve to snow, with the weak point at most 0.5 intensity and the
            // strong point at least 0.9.
            if (a.precipitation() != PrecipitationMode.SNOW ||
                b.precipitation() != PrecipitationMode.SNOW ||
                a.intensity() > 0.5F || b.intensity() < 0.9F) {
                helper.fail("Snow core fixture missed distribution bands");
            }
            // Each opportunity passes that point's own intensity and the -30 base temperature plus
            // its offset, with distinct indices 1 and 2.
            invokeTfcSnowPlacement(level, low, new SnowOpportunityContext.Data(
                12_000L, front.id(), a.intensity(), -30.0F + a.temperatureOffset(), false, true, 1L));
            invokeTfcSnowPlacement(level, high, new SnowOpportunityContext.Data(
                12_000L, front.id(), b.intensity(), -30.0F + b.temperatureOffset(), false, true, 2L));
            final int lowLayers = SnowColumn.inspect(level, low, 4).orElseThrow().logicalDepth();
            final int highLayers = SnowColumn.inspect(level, high, 4).orElseThrow().logicalDepth();
            // The weak point goes from 1 to exactly 2 layers, and the strong point ends with
            // between 3 and 6, as one opportunity scaled by intensity would.
            if (lowLayers != 2 || highLayers < 3 || highLayers > 6) {
                helper.fail("One native snow opportunity did not apply exactly its one local intensity distribution");
            }
            // One melt at the strong point must remove exactly one layer from the logical depth
            // just measured.
            invokeTfcSnowRemoval(level, high);
            if (SnowColumn.inspect(level, high, 4).orElseThrow().logicalDepth() != highLayers - 1) {
                helper.fail("Core snowfall did not preserve one-layer native top-down melting");
            }
            helper.succeed();
        } finally {
            removeFixture(level, low);
            removeFixture(level, high);
        }
    }

    /**
     * Builds a moving DISASTER_RAIN front with cores that started 12000 ticks before now. The
     * starting centre is the target centre minus the displacement FrontMotion gives after 12000
     * ticks with the same seed, velocity and motion parameters. At now the moved front therefore
     * sits over the block centre of center.
     */
    private static WeatherFrontDescriptor movingCoreFixture(
        final long id, final long now, final BlockPos center
    ) {
        final long seed = 6072615103928354131L;
        final com.norrirex.tfcweathersystems.weather.FrontMotionParameters motion =
            new com.norrirex.tfcweathersystems.weather.FrontMotionParameters(true, 256.0, 512.0, 20.0F, 24_000L);
        final FrontMotion.State displacement = FrontMotion.evaluate(seed, 0.0, 0.0, 384.0, 0.0, 12_000.0, motion);
        return new WeatherFrontDescriptor(
            id, BuiltinWeatherEvents.DISASTER_RAIN, seed,
            RegionKey.containing(center, 2048), 0L, now - 12_000L, now + 24_000L,
            center.getX() + 0.5 - displacement.x(), center.getZ() + 0.5 - displacement.z(),
            384.0, 0.0, 96.0F, 96.0F, 0.0F, 0.2F, 1.0F, 1.0F, 0L, 0L, 6_000L, 18_000L, 0.65F,
            com.norrirex.tfcweathersystems.weather.IntermittentPattern.CONTINUOUS, 0.0F, 0.0F,
            0, true, null, motion,
            new com.norrirex.tfcweathersystems.weather.FrontCoreParameters(true, 2, 0.35F, 32.0F)
        );
    }

    /**
     * Scans a 19 × 19 grid spaced 8 blocks apart, from -72 to +72 on X and Z around center. Only
     * points where the front's influence is at least 0.999 are used, and it returns the points of
     * lowest and highest intensity. If no point qualifies, both results stay at center. Because
     * least starts at 1.0 and most at 0.0, a point at exactly 1.0 cannot become low, and one at
     * exactly 0.0 cannot become high.
     */
    private static BlockPos[] coreExtrema(
        final WeatherFrontDescriptor front, final BlockPos center, final long tick
    ) {
        BlockPos low = center;
        BlockPos high = center;
        float least = 1.0F;
        float most = 0.0F;
        for (int x = -72; x <= 72; x += 8) {
            for (int z = -72; z <= 72; z += 8) {
                final BlockPos position = center.offset(x, 0, z);
                if (front.influenceAt(position, tick) < 0.999F) continue;
                final float intensity = front.intensityAt(position, tick);
                if (intensity < least) {
                    least = intensity;
                    low = position;
                }
                if (intensity > most) {
                    most = intensity;
                    high = position;
                }
            }
        }
        return new BlockPos[]{low, high};
    }

    /**
     * Compares the stored POI type with the type for the block's current state; when both are
     * empty, as for air, they match.
     */
    private static boolean poiMatchesState(final ServerLevel level, final BlockPos pos) {
        return level.getPoiManager().getType(pos).equals(
            net.minecraft.world.entity.ai.village.poi.PoiTypes.forState(level.getBlockState(pos)));
    }

    /**
     * Queues a task that completes a future and blocks the server thread until it is done.
     * managedBlock runs pending server tasks while waiting, so everything queued before the fence
     * runs first.
     */
    private static void drainServerTasks(final ServerLevel level) {
        final CompletableFuture<Void> fence = new CompletableFuture<>();
        level.getServer().tell(new TickTask(level.getServer().getTickCount(), () -> fence.complete(null)));
        level.getServer().managedBlock(fence::isDone);
    }

    /**
     * Uses a fixed cold context (-30 temperature, full intensity) and only changes the opportunity
     * index, so placements in one test stay separate.
     */
    private static boolean invokeTfcSnowPlacement(final ServerLevel level, final BlockPos pos, final long opportunityIndex) {
        final var context = new SnowOpportunityContext.Data(
            12_000L, 6072615189894876751L, 1.0, -30.0, true, true, opportunityIndex
        );
        return invokeTfcSnowPlacement(level, pos, context);
    }

    /**
     * Calls TFC's private placeSnowOrSnowPileAt by reflection while the given context is pushed,
     * and returns whether it changed the world.
     */
    private static boolean invokeTfcSnowPlacement(
        final ServerLevel level, final BlockPos pos, final SnowOpportunityContext.Data context
    ) {
        try {
            try (var ignored = SnowOpportunityContext.push(context)) {
                final var method = WeatherHelpers.class.getDeclaredMethod(
                    "placeSnowOrSnowPileAt", ServerLevel.class, BlockPos.class, BlockState.class);
                method.setAccessible(true);
                return (Boolean) method.invoke(null, level, pos, level.getBlockState(pos));
            }
        } catch (NoSuchMethodException | IllegalAccessException e) {
            // A missing or inaccessible method means the installed TFC does not expose this hook.
            throw new IllegalStateException("TFC 4.2.9 snow placement hook is unavailable", e);
        } catch (InvocationTargetException e) {
            // Unwraps reflection failures so runtime exceptions from the handler, including
            // game-test assertions, surface unchanged.
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new IllegalStateException("TFC snow placement failed", cause);
        }
    }

    private static void invokeTfcSnowAccumulation(final ServerLevel level, final BlockPos pos) {
        invokeTfcSnowVoidMethod("handleSnowAccumulation", level, pos);
    }

    private static void invokeTfcSnowRemoval(final ServerLevel level, final BlockPos pos) {
        invokeTfcSnowVoidMethod("removeSnowAt", level, pos);
    }

    /**
     * Shared reflection path for TFC's private void snow handlers that take a level and a
     * position. Runtime exceptions from the handler are rethrown unwrapped, and checked ones are
     * wrapped.
     */
    private static void invokeTfcSnowVoidMethod(
        final String name, final ServerLevel level, final BlockPos pos
    ) {
        try {
            final var method = WeatherHelpers.class.getDeclaredMethod(name, ServerLevel.class, BlockPos.class);
            method.setAccessible(true);
            method.invoke(null, level, pos);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException("TFC 4.2.9 snow handler '" + name + "' is unavailable", e);
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new IllegalStateException("TFC snow handler '" + name + "' failed", cause);
        }
    }

    /**
     * Installs a climate provider that, while being sampled, calls the precipitation resolver and
     * TFC's base precipitation lookup and records what each returned. The nested resolve must pass
     * through instead of sampling climate again. The base lookup must hand back the RAIN it was
     * given. The default provider is reinstalled before the results are checked, so a failure
     * cannot leave the probe installed.
     */
    private static void verifyClimateSamplingReentrancyGuard(
        final ServerLevel level, final BlockPos pos, final GameTestHelper helper
    ) {
        final AtomicReference<PrecipitationOverride.Mode> nestedMode = new AtomicReference<>();
        final AtomicReference<Biome.Precipitation> basePrecipitation = new AtomicReference<>();
        com.norrirex.tfcweathersystems.api.WeatherApi.installClimateProvider((sampledLevel, queryPos, calendarTick) -> {
            nestedMode.set(PrecipitationResolver.resolve(sampledLevel, queryPos, calendarTick).mode());
            basePrecipitation.set(WeatherHelpers.getPrecipitationAt(sampledLevel, queryPos, Biome.Precipitation.RAIN));
            return WeatherClimateSample.NEUTRAL;
        });
        try {
            com.norrirex.tfcweathersystems.api.WeatherApi.query(level, pos);
        } finally {
            com.norrirex.tfcweathersystems.wind.WeatherClimateProvider.install();
        }
        if (nestedMode.get() != PrecipitationOverride.Mode.PASS_THROUGH) {
            helper.fail("A precipitation lookup re-entered the climate sampler instead of passing through");
        }
        if (basePrecipitation.get() != Biome.Precipitation.RAIN) {
            helper.fail("Base-climate sampling did not preserve WeatherHelpers' incoming precipitation");
        }
    }

    /**
     * The barrel is open (not sealed), faces up and is off a rack. Stone below supports it and air
     * above keeps it open to the sky unless a test adds a roof.
     */
    private static void placeBarrel(final ServerLevel level, final BlockPos pos) {
        final Block barrel = TFCBlocks.WOODS.get(Wood.OAK).get(Wood.BlockType.BARREL).get();
        final BlockState state = barrel.defaultBlockState()
            .setValue(BarrelBlock.SEALED, false)
            .setValue(BarrelBlock.FACING, Direction.UP)
            .setValue(BarrelBlock.RACK, false);
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(pos, state, 3);
        level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * helper.fail throws; the trailing throw only gives the method an exit the compiler accepts.
     */
    private static BarrelBlockEntity barrel(
        final ServerLevel level, final BlockPos pos, final GameTestHelper helper
    ) {
        if (level.getBlockEntity(pos) instanceof BarrelBlockEntity barrel) {
            return barrel;
        }
        helper.fail("Missing TFC barrel block entity at " + pos);
        throw new IllegalStateException("GameTest failure did not abort");
    }

    /**
     * Reads tank 0 through the north-side fluid inventory.
     */
    private static int fluidAmount(final BarrelBlockEntity barrel) {
        return barrel.getSidedFluidInventory(Direction.NORTH).getFluidInTank(0).getAmount();
    }

    /**
     * Clears the three blocks that placeBarrel sets: the air or roof above, the barrel or snow
     * block, and the support below.
     */
    private static void removeFixture(final ServerLevel level, final BlockPos pos) {
        level.removeBlock(pos.above(), false);
        level.removeBlock(pos, false);
        level.removeBlock(pos.below(), false);
    }
}
