/*
 * Game tests for how SnowSettlingController moves snow layers sideways between nearby columns.
 * Most tests build a small stone arena around one source column and place vanilla snow or TFC snow
 * piles on it. They then call attemptTransfer with explicit game-time ticks and check layer
 * totals, block entities and the ground underneath. Weather is faked through SnowWeatherAccess
 * resolvers. withDryWeather installs a cold, dry resolver, then restores the previous resolver and
 * clears the arena even when a check throws. Each test builds its own controller, so cooldown and
 * candidate state never carries from one test to the next.
 */
package com.norrirex.tfcweathersystems.gametest;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.snow.SnowRuntimeSettings;
import com.norrirex.tfcweathersystems.snow.SnowSettlingController;
import com.norrirex.tfcweathersystems.snow.SnowWeatherAccess;

import java.util.Arrays;
import java.util.OptionalDouble;
import java.util.function.Consumer;

import net.dries007.tfc.common.blocks.SnowPileBlock;
import net.dries007.tfc.common.blocks.TFCBlocks;
import net.dries007.tfc.common.blocks.soil.SoilBlockType;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The "minecraft" namespace, together with prefixing turned off, makes "bastion/mobs/empty"
 * resolve as a plain vanilla structure path instead of one prefixed with this class's name.
 */
@GameTestHolder("minecraft")
@PrefixGameTestTemplate(false)
public final class SnowSpreadingGameTests {
    private SnowSpreadingGameTests() {}

    /**
     * Every check runs synchronously inside the test method and ends in succeed or a thrown
     * failure, so the 20-tick timeout is never waited on.
     */
    @GameTest(template = "bastion/mobs/empty", timeoutTicks = 20)
    public static void twoToBareAndThreeToOneLevelOnNativeTfcGround(GameTestHelper helper) {
        withDryWeather(helper, source -> {
            var level = helper.getLevel();
            arena(level, source);
            // The first soil variant of TFC dirt goes under both the source and its east
            // neighbour, so the transfer is tested on native TFC ground instead of the arena's
            // stone.
            BlockState dirt = TFCBlocks.SOIL.get(SoilBlockType.DIRT).get(
                    SoilBlockType.Variant.values()[0]).get().defaultBlockState();
            level.setBlock(source.below(), dirt, 3);
            level.setBlock(source.east().below(), dirt, 3);
            // Clearing the east stone leaves a pocket on dirt level with the source, while the
            // other three neighbours stay full stone.
            level.setBlock(source.east(), Blocks.AIR.defaultBlockState(), 3);
            snow(level, source, 2);

            var controller = new SnowSettlingController();
            // Two layers against zero: one layer moves, leaving 1 and 1, so the total stays at 2.
            require(helper, controller.attemptTransfer(
                    level, source, 12_000L, 1_000L, settings(1.0)), "2-to-0 did not spread on TFC dirt");
            require(helper, layers(level, source) == 1 && layers(level, source.east()) == 1,
                    "2-to-0 lost mass or the final source layer");
            // Tick 1_400 is already past the 200-tick cooldown that began at 1_000, so this
            // rejection can only come from the source being down to its last layer.
            require(helper, !controller.attemptTransfer(
                    level, source, 12_000L, 1_400L, settings(1.0)), "Last layer was donated");

            snow(level, source, 3);
            // clear() empties the candidate and cooldown counts, as the radius-two test checks, so
            // the next attempt starts with no history. Three layers against the east's one then
            // level to 2 and 2.
            controller.clear();
            require(helper, controller.attemptTransfer(
                    level, source, 12_000L, 1_600L, settings(1.0)), "3-to-1 did not level");
            require(helper, layers(level, source) == 2 && layers(level, source.east()) == 2,
                    "3-to-1 did not conserve four layers");
            require(helper, level.getBlockState(source.below()).equals(dirt), "TFC soil was changed");
        });
    }

    @GameTest(template = "bastion/mobs/empty", timeoutTicks = 20)
    public static void twoLayerPileKeepsItsHiddenGroundAndColdOverCapDoesNotSpread(GameTestHelper helper) {
        withDryWeather(helper, source -> {
            var level = helper.getLevel();
            arena(level, source);
            level.setBlock(source, Blocks.SHORT_GRASS.defaultBlockState(), 3);
            // placeSnowPile turns the short grass into a TFC snow pile backed by a block entity.
            // That entity's serialized data is snapshotted below so later checks can compare
            // against it.
            SnowPileBlock.placeSnowPile(level, source, level.getBlockState(source), false);
            level.setBlock(source, level.getBlockState(source).setValue(SnowLayerBlock.LAYERS, 2), 3);
            level.setBlock(source.east(), Blocks.AIR.defaultBlockState(), 3);
            BlockEntity pile = level.getBlockEntity(source);
            // copy() freezes the snapshot, so the later equals compares against the data as it was
            // before any transfer.
            CompoundTag hidden = pile.saveWithoutMetadata(level.registryAccess()).copy();

            var controller = new SnowSettlingController();
            require(helper, controller.attemptTransfer(level, source, 12_000L, 1_000L, settings(1.0)),
                    "Two-layer pile could not donate one layer");
            // Identity (==) proves the entity object was not replaced, and the NBT comparison
            // proves its contents were not rewritten.
            require(helper, layers(level, source) == 1 && layers(level, source.east()) == 1
                    && level.getBlockEntity(source) == pile
                    && hidden.equals(pile.saveWithoutMetadata(level.registryAccess())),
                    "Pile hidden data or mass changed");

            controller.clear();
            // The source is raised to four layers while east still holds the 1 layer from the
            // first transfer. Under the -2.0 observation below, four layers are over the cap at
            // that temperature, so spreading must refuse and leave 4 and 1.
            level.setBlock(source, level.getBlockState(source).setValue(SnowLayerBlock.LAYERS, 4), 3);
            SnowWeatherAccess.install((reader, pos, time) -> new SnowWeatherAccess.Observation(
                    OptionalDouble.of(-2.0), 0.0, false, 0L));
            require(helper, !controller.attemptTransfer(level, source, 12_000L, 1_400L, settings(1.0)),
                    "Cold over-cap source spread instead of decaying");
            require(helper, layers(level, source) == 4 && layers(level, source.east()) == 1,
                    "Rejected cap transfer changed mass");
        });
    }

    @GameTest(template = "bastion/mobs/empty", timeoutTicks = 20)
    public static void spreadingReachesTwoBlocksWithoutChangingGroundOrMass(GameTestHelper helper) {
        withDryWeather(helper, source -> {
            var level = helper.getLevel();
            arena(level, source);
            // Source 9, east 9 and east(2) 1: the adjacent column is no lower, so the donated
            // layer has to travel two blocks to the shallow end, giving 8, 9 and 2.
            snow(level, source, 9);
            snow(level, source.east(), 9);
            snow(level, source.east(2), 1);
            var controller = new SnowSettlingController();
            require(helper, controller.attemptTransfer(level, source, 12_000L, 1_000L, settings(1.0)),
                    "Radius-two transfer failed");
            require(helper, layers(level, source) == 8 && layers(level, source.east()) == 9
                    && layers(level, source.east(2)) == 2,
                    "Spreading lost/duplicated snow or selected a terrain obstacle");
            // Tick 1_001 is still inside the cooldown started by the transfer at 1_000.
            require(helper, !controller.attemptTransfer(level, source, 12_000L, 1_001L, settings(1.0)),
                    "Endpoint cooldown was bypassed");
            controller.clear();
            // Both counts must drop to zero after clear(), so no work survives cleanup.
            require(helper, controller.candidateCount() == 0 && controller.cooldownCount() == 0,
                    "Spreading cleanup leaked state");
        });
    }

    @GameTest(template = "bastion/mobs/empty", timeoutTicks = 20)
    public static void spreadingPreservesPileEntityAndUsesVanillaSnowAbove(GameTestHelper helper) {
        withDryWeather(helper, source -> {
            var level = helper.getLevel();
            arena(level, source);
            level.setBlock(source, Blocks.SHORT_GRASS.defaultBlockState(), 3);
            SnowPileBlock.placeSnowPile(level, source, level.getBlockState(source), false);
            // Eight pile layers plus a default one-layer vanilla snow block above make nine. The
            // layer must come from that upper block, leaving the pile at 8, its entity untouched,
            // and plain snow with no entity to the east.
            level.setBlock(source, level.getBlockState(source).setValue(SnowLayerBlock.LAYERS, 8), 3);
            level.setBlock(source.above(), Blocks.SNOW.defaultBlockState(), 3);
            BlockEntity pile = level.getBlockEntity(source);
            CompoundTag original = pile.saveWithoutMetadata(level.registryAccess()).copy();
            level.setBlock(source.east(), Blocks.AIR.defaultBlockState(), 3);

            var controller = new SnowSettlingController();
            require(helper, controller.attemptTransfer(level, source, 12_000L, 1_000L, settings(1.0)),
                    "Pile-backed transfer failed");
            require(helper, level.getBlockEntity(source) == pile
                    && original.equals(pile.saveWithoutMetadata(level.registryAccess())), "Hidden pile state changed");
            require(helper, level.getBlockState(source.east()).is(Blocks.SNOW)
                    && level.getBlockEntity(source.east()) == null, "Spreading created a new pile entity");
            require(helper, layers(level, source) == 8 && layers(level, source.east()) == 1,
                    "Pile transfer did not preserve mass");
        });
    }

    @GameTest(template = "bastion/mobs/empty", timeoutTicks = 20)
    public static void spreadingRejectsBlockedPathsAndTerrainSteps(GameTestHelper helper) {
        withDryWeather(helper, source -> {
            var level = helper.getLevel();
            arena(level, source);
            // Source 9 and east(2) 1, with the arena's full stone block still at east(1): the only
            // shallow target lies behind a wall, so no transfer may happen.
            snow(level, source, 9);
            snow(level, source.east(2), 1);
            var controller = new SnowSettlingController();
            require(helper, !controller.attemptTransfer(level, source, 12_000L, 1_000L, settings(1.0)),
                    "Snow crossed an impassable wall");

            // Removing east(1) and the stone under it leaves that column without a floor at the
            // source's base level. The next attempt must still fail, this time at the step.
            level.setBlock(source.east().below(), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(source.east(), Blocks.AIR.defaultBlockState(), 3);
            // Tick 1_001 falls inside no cooldown, because the attempt at 1_000 was rejected, as
            // the later cooldown test shows rejected attempts start none.
            require(helper, !controller.attemptTransfer(level, source, 12_000L, 1_001L, settings(1.0)),
                    "Snow crossed a terrain step without same-base support");
            require(helper, layers(level, source) == 9 && layers(level, source.east(2)) == 1,
                    "Rejected transfer changed snow");
        });
    }

    @GameTest(template = "bastion/mobs/empty", timeoutTicks = 20)
    public static void spreadingOffSnowfallMeltAndLastLayerLeaveBlocksUntouched(GameTestHelper helper) {
        withDryWeather(helper, source -> {
            var level = helper.getLevel();
            arena(level, source);
            snow(level, source, 9);
            level.setBlock(source.east(), Blocks.AIR.defaultBlockState(), 3);
            var controller = new SnowSettlingController();

            // The east pocket is a valid level target, so only the 0.0 chance can explain this
            // rejection.
            require(helper, !controller.attemptTransfer(level, source, 12_000L, 1_000L, settings(0.0)),
                    "Zero chance did not disable spreading");
            // This is the five-argument Observation with its last flag set, the case the message
            // calls snowfall. The cold -10.0 rules out melt as the reason.
            SnowWeatherAccess.install((reader, pos, time) -> new SnowWeatherAccess.Observation(
                    OptionalDouble.of(-10.0), 0.1, false, 0L, true));
            require(helper, !controller.attemptTransfer(level, source, 12_000L, 1_000L, settings(1.0)),
                    "Spreading ran during snowfall");
            // 3.0 is above freezing and there is no snowfall flag, so this rejection is put down
            // to melt.
            SnowWeatherAccess.install((reader, pos, time) -> new SnowWeatherAccess.Observation(
                    OptionalDouble.of(3.0), 0.0, false, 0L));
            require(helper, !controller.attemptTransfer(level, source, 12_000L, 1_000L, settings(1.0)),
                    "Spreading ran during native melt");
            require(helper, layers(level, source) == 9 && level.getBlockState(source.east()).isAir(),
                    "Disabled transfer changed blocks");

            // Restoring the cold, dry resolver leaves the single remaining layer as the only
            // reason the next attempt can fail.
            dry();
            snow(level, source, 1);
            require(helper, !controller.attemptTransfer(level, source, 12_000L, 1_000L, settings(1.0)),
                    "The donor's last layer was removed");
            require(helper, layers(level, source) == 1, "Last-layer preservation failed");
        });
    }

    @GameTest(template = "bastion/mobs/empty", timeoutTicks = 20)
    public static void spreadingChecksDestinationWeatherDepthAndCooldownExpiry(GameTestHelper helper) {
        withDryWeather(helper, source -> {
            var level = helper.getLevel();
            arena(level, source);
            snow(level, source, 9);
            snow(level, source.east(), 3);
            var controller = new SnowSettlingController();

            // The resolver keys on x: the source column reads -10.0 and every other x, including
            // the east target, reads 3.0. This isolates the destination's weather as the cause of
            // rejection.
            SnowWeatherAccess.install((reader, pos, time) -> new SnowWeatherAccess.Observation(
                    OptionalDouble.of(pos.getX() == source.getX() ? -10.0 : 3.0), 0.0, false, 0L));
            require(helper, !controller.attemptTransfer(level, source, 12_000L, 1_000L, settings(1.0)),
                    "Destination native melt was ignored");

            // Snowfall is flagged only where x differs from the source, so the source itself still
            // reads as dry.
            SnowWeatherAccess.install((reader, pos, time) -> new SnowWeatherAccess.Observation(
                    OptionalDouble.of(-10.0), 0.0, false, 0L, pos.getX() != source.getX()));
            require(helper, !controller.attemptTransfer(level, source, 12_000L, 1_000L, settings(1.0)),
                    "Destination snowfall was ignored");

            // At the destination, -2.0 with its existing 3 layers must hit that column's depth
            // cap, while the source stays at -10.0.
            SnowWeatherAccess.install((reader, pos, time) -> new SnowWeatherAccess.Observation(
                    OptionalDouble.of(pos.getX() == source.getX() ? -10.0 : -2.0), 0.0, false, 0L));
            require(helper, !controller.attemptTransfer(level, source, 12_000L, 1_000L, settings(1.0)),
                    "Destination depth cap was exceeded");
            require(helper, layers(level, source) == 9 && layers(level, source.east()) == 3,
                    "Rejected target checks changed snow");

            dry();
            // The three rejected attempts at tick 1_000 started no cooldown, since this attempt at
            // the same tick succeeds and turns 9/3 into 8/4.
            require(helper, controller.attemptTransfer(level, source, 12_000L, 1_000L, settings(1.0)),
                    "Cold target could not receive snow");
            // The cooldown from the transfer at 1_000 lasts 200 ticks, so 1_200 is the first tick
            // allowed again and 1_199 is one short.
            require(helper, !controller.attemptTransfer(level, source, 12_000L, 1_199L, settings(1.0)),
                    "Cooldown ended early");
            // The second transfer turns 8/4 into 7/5, keeping the total at 12.
            require(helper, controller.attemptTransfer(level, source, 12_000L, 1_200L, settings(1.0)),
                    "Cooldown did not expire at its boundary");
            require(helper, layers(level, source) == 7 && layers(level, source.east()) == 5,
                    "Repeated spreading did not conserve snow");
        });
    }

    @GameTest(template = "bastion/mobs/empty", timeoutTicks = 20)
    public static void spreadingQueuesAreBoundedAndZeroChanceClearsThem(GameTestHelper helper) {
        // SnowRuntimeSettings is process-wide, so the previous snapshot is kept here and put back
        // in finally.
        var old = SnowRuntimeSettings.current();
        var controller = new SnowSettlingController();
        try {
            SnowRuntimeSettings.install(settings(1.0));
            // 5_000 distinct positions, far out at x 8_000_000 and up, overfill the 4_096-entry
            // candidate limit. No position repeats, so the cap cannot come from deduplication.
            for (int i = 0; i < 5_000; i++) {
                controller.touch(helper.getLevel(),
                        new BlockPos(8_000_000 + i, 80, -8_000_000), 16);
            }
            require(helper, controller.candidateCount() == 4_096, "Candidate limit was bypassed");
            // A tick at 0.0 chance must perform no transfer and also empty both the candidate and
            // cooldown queues.
            require(helper, controller.tick(helper.getLevel(), 12_000L, 1_000L, settings(0.0)) == 0,
                    "Disabled spreading performed a transfer");
            require(helper, controller.candidateCount() == 0 && controller.cooldownCount() == 0,
                    "Disabled spreading retained work");
        } finally {
            SnowRuntimeSettings.install(old);
            controller.clear();
        }
        helper.succeed();
    }

    @GameTest(template = "bastion/mobs/empty", timeoutTicks = 20)
    public static void spreadingNeverLoadsMissingChunks(GameTestHelper helper) {
        var level = helper.getLevel();
        // x 8_000_000 >> 4 is chunk 500_000, far from the test structure, so that chunk is
        // expected not to be loaded.
        var missing = new BlockPos(8_000_000, 80, -8_000_000);
        // getChunkNow returns only a chunk that is already loaded and never loads one, so it can
        // probe loaded state without changing it.
        require(helper, level.getChunkSource().getChunkNow(
                missing.getX() >> 4, missing.getZ() >> 4) == null,
                "Fixture chunk was already loaded");
        require(helper, !new SnowSettlingController().attemptTransfer(
                level, missing, 12_000L, 1_000L, settings(1.0)),
                "Missing chunk was treated as editable");
        require(helper, level.getChunkSource().getChunkNow(
                missing.getX() >> 4, missing.getZ() >> 4) == null, "Spreading force-loaded a chunk");
        helper.succeed();
    }

    @GameTest(template = "bastion/mobs/empty", timeoutTicks = 20)
    public static void cooperativeDssRegistersNoRuntimeOrSnowMixins(GameTestHelper helper) throws Exception {
        // The checks run only when the deepsnowstack mod id is loaded. The system property turns
        // its absence into a failure.
        boolean installed = ModList.get().isLoaded("deepsnowstack");
        if (Boolean.getBoolean("tfcweathersystems.requireDssPassiveProof")) {
            require(helper, installed, "The required cooperative DSS fixture was not loaded");
        }
        if (installed) {
            // Each invoke(null) calls a static, no-argument method, found by name through
            // reflection.
            var cooperation = Class.forName("com.fatsan.deepsnowstack.WeatherSystemsCooperation");
            require(helper, Boolean.TRUE.equals(cooperation.getMethod("isPassive").invoke(null)),
                    "DSS did not detect Weather Systems");

            var bootstrap = Class.forName("com.fatsan.deepsnowstack.DeepSnowStackMod");
            require(helper, Boolean.FALSE.equals(
                    bootstrap.getMethod("runtimeRegistered").invoke(null)), "Passive DSS registered runtime work");

            // Any declared method whose name contains "deepsnowstack$" is taken as code merged in
            // by that mod's mixins. Neither WeatherHelpers nor SnowLayerBlock may have one.
            for (var target : new Class<?>[]{WeatherHelpers.class, SnowLayerBlock.class}) {
                require(helper, Arrays.stream(target.getDeclaredMethods())
                        .noneMatch(method -> method.getName().contains("deepsnowstack$")),
                        "A DSS snow mixin transformed " + target.getName());
            }
        }
        helper.succeed();
    }

    /**
     * The cooldown test expects a transfer at 1_000 to block the same source until 1_200, which
     * matches the 200 passed here.
     */
    private static SnowRuntimeSettings.Snapshot settings(double chance) {
        return SnowRuntimeSettings.defaults().withSpreading(
                new ServerConfigSnapshot.Settling(chance, 200, 512, 2, true));
    }

    /**
     * The -10.0 reading has no snowfall flag, so neither melt nor snowfall can block a transfer.
     */
    private static void dry() {
        SnowWeatherAccess.install((reader, pos, time) -> new SnowWeatherAccess.Observation(
                OptionalDouble.of(-10.0), 0.0, false, 0L));
    }

    private static void withDryWeather(GameTestHelper helper, Consumer<BlockPos> action) {
        var previous = SnowWeatherAccess.currentResolver();
        // Relative (3,2,3) inside the empty template, converted to world coordinates. Every helper
        // offset is measured from this point.
        BlockPos source = helper.absolutePos(new BlockPos(3, 2, 3));
        try {
            dry();
            action.accept(source);
        } finally {
            SnowWeatherAccess.install(previous);
            // Clears the same 5×5 footprint that arena edits, from two blocks above the source
            // down to the stone one below it, working from the top down.
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    for (int y = 2; y >= -1; y--) {
                        helper.getLevel().removeBlock(source.offset(x, y, z), false);
                    }
                }
            }
        }
        // This is reached only when no check failed, because GameTestHelper.fail throws.
        helper.succeed();
    }

    private static void arena(ServerLevel level, BlockPos source) {
        // Loads every chunk overlapping source ±3 before any edit, since the arena can straddle a
        // chunk border.
        for (int cx = (source.getX() - 3) >> 4; cx <= (source.getX() + 3) >> 4; cx++) {
            for (int cz = (source.getZ() - 3) >> 4; cz <= (source.getZ() + 3) >> 4; cz++) {
                level.getChunk(cx, cz);
            }
        }
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                BlockPos bottom = source.offset(x, 0, z);
                // Stone at base and source height and air in the two blocks above. Any neighbour a
                // test does not clear stays a full stone wall.
                level.setBlock(bottom.below(), Blocks.STONE.defaultBlockState(), 3);
                level.setBlock(bottom, Blocks.STONE.defaultBlockState(), 3);
                level.setBlock(bottom.above(), Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(bottom.above(2), Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Splits a count across two blocks: 9 gives a full 8-layer block plus 1 layer above, and 5
     * gives 5 with air above. Counts must be from 1 to 16, because LAYERS accepts only 1 to 8 in
     * each block.
     */
    private static void snow(ServerLevel level, BlockPos bottom, int layers) {
        level.setBlock(bottom, Blocks.SNOW.defaultBlockState()
                .setValue(SnowLayerBlock.LAYERS, Math.min(8, layers)), 3);
        level.setBlock(bottom.above(), layers > 8
                ? Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, layers - 8)
                : Blocks.AIR.defaultBlockState(), 3);
    }

    /**
     * Adds the LAYERS values of the block and the one above it, counting anything without that
     * property, such as air or stone, as 0. TFC piles expose LAYERS, so they count too.
     */
    private static int layers(ServerLevel level, BlockPos bottom) {
        var lower = level.getBlockState(bottom);
        var upper = level.getBlockState(bottom.above());
        return (lower.hasProperty(SnowLayerBlock.LAYERS)
                ? lower.getValue(SnowLayerBlock.LAYERS) : 0)
                + (upper.hasProperty(SnowLayerBlock.LAYERS)
                ? upper.getValue(SnowLayerBlock.LAYERS) : 0);
    }

    /**
     * helper.fail throws, so the first failed check stops the test and the checks after it never
     * run.
     */
    private static void require(GameTestHelper helper, boolean condition, String failure) {
        if (!condition) helper.fail(failure);
    }
}
