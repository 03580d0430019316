/*
 * Game tests for initial snow cover, where chunks enrolled through the fixture's mark call or a
 * load event are covered one column slice per tick. The tests check that a chunk finishes within a
 * bounded number of ticks without block ticks, and that one chunk completes before the next
 * starts. They also cover resuming saved partial progress, per-slice work limits, queue overflow,
 * unload and concurrent readmission, and disabling the feature. Each test first clears the cover
 * state, then installs its cover config through the cover helper, before marking chunks. Three
 * tests only run existing startup tests inside this batch.
 */
package com.norrirex.tfcweathersystems.gametest;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.snow.InitialSnowCover;
import com.norrirex.tfcweathersystems.snow.InitialSnowProgress;
import com.norrirex.tfcweathersystems.snow.SnowAttachments;
import com.norrirex.tfcweathersystems.snow.SnowMaintenance;
import com.norrirex.tfcweathersystems.snow.SnowRuntimeSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import net.dries007.tfc.util.calendar.Calendars;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are grouped under this namespace, and their template names are used without a class-name
 * prefix.
 */
@GameTestHolder("tfcweathersystems_fast_cover")
@PrefixGameTestTemplate(false)
public final class FastInitialSnowGameTests {
    private FastInitialSnowGameTests() {
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_cover128", skyAccess = true, timeoutTicks = 60)
    public static void loadedChunkDoesNotWaitForBlockTickAndCompletesRapidly(GameTestHelper helper) throws Exception {
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, -1.0F, p -> -17.0D)) {
            LevelChunk c = f.arena(0, false);
            LevelChunk warm = f.arena(1, false);
            // The warm chunk is covered first with a full clear and reinstall afterwards, so the
            // measured chunk starts from an empty queue.
            InitialSnowCover.clear(f.level);
            cover(f, ServerConfigSnapshot.InitialCover.defaults());
            // For a finished chunk, 256 fits one layer on each of the 16×16 columns; the reload
            // test's 258 fits 255 such columns plus a pre-placed three-layer pile.
            f.mark(warm); finish(f, warm, 40); check(f.depth(warm) == 256, "Native warmup did not finish");
            InitialSnowCover.clear(f.level); cover(f, ServerConfigSnapshot.InitialCover.defaults());
            // Marking one full chunk must put exactly one entry across the queued and waiting
            // lists.
            f.mark(c); check(InitialSnowCover.statistics(f.level).queuedChunks() +
                    InitialSnowCover.statistics(f.level).waitingChunks() == 1, "Load did not enroll the FULL chunk");
            int ticks = finish(f, c, 20);
            check(f.depth(c) == 256, "Load-only cover did not finish one native layer: " + f.depth(c));
            // The progress attachment stays after completion and acts as the guard against
            // covering the chunk a second time.
            check(c.hasData(SnowAttachments.INITIAL_COVER), "Unticked chunk lost its history guard");
            // A further tick must report no work and leave the depth unchanged.
            check(SnowStartupGameTests.tick(f.level) == 0 && f.depth(c) == 256, "Completed cover repeated");
            System.out.println("TFWS_FAST_COVER singleChunkTicks=" + ticks + " layers=256 stats=" + InitialSnowCover.statistics(f.level));
        }
        helper.succeed();
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_cover128", skyAccess = true, timeoutTicks = 60)
    public static void finishHeadChunkInsteadOfPaintingStripesAndIgnoreExtraBudget(GameTestHelper helper) throws Exception {
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, -1.0F, p -> -17.0D)) {
            LevelChunk a = f.arena(0, false), b = f.arena(1, false);
            InitialSnowCover.clear(f.level);
            // The player is put above the centre of the anchor chunk at height 140.
            f.player.setPos(f.anchor.x * 16 + 8, 140, f.anchor.z * 16 + 8);
            cover(f, new ServerConfigSnapshot.InitialCover(true, -15D, 2, 256, 4096, 1024, 10D));
            f.mark(a); f.mark(b);
            int slices = 0;
            // While chunk a still has work pending, chunk b must stay bare, so progress is never
            // spread across chunks as partial stripes.
            while (a.getData(SnowAttachments.INITIAL_COVER).pending() && slices++ < 20) {
                SnowStartupGameTests.tick(f.level);
                if (a.getData(SnowAttachments.INITIAL_COVER).pending())
                    check(f.depth(b) == 0, "Partial prefixes were distributed across chunks");
            }
            check(f.depth(a) == 256, "First chunk did not finish promptly");
            // Rebuild the runtime snapshot reflectively with a zero extra-snow mutation budget.
            var old = SnowRuntimeSettings.current();
            var runtime = SnowRuntimeSettings.Snapshot.class.getRecordComponents();
            Object[] values = new Object[runtime.length]; Class<?>[] types = new Class<?>[runtime.length];
            for (int i = 0; i < runtime.length; i++) {
                types[i] = runtime[i].getType(); values[i] = runtime[i].getAccessor().invoke(old);
            }
            // Only the extra-snow mutation budget is replaced; the boxed 0 is unboxed by the
            // reflective constructor call.
            for (int i = 0; i < runtime.length; i++) if (runtime[i].getName().equals("maxExtraSnowMutationsPerTick")) values[i] = 0;
            SnowRuntimeSettings.install(
                    SnowRuntimeSettings.Snapshot.class.getDeclaredConstructor(types).newInstance(values));
            // Time is advanced and snow maintenance is run directly, so a zero budget there would
            // show up as chunk b stalling.
            for (int i = 0; i < 20 && b.getData(SnowAttachments.INITIAL_COVER).pending(); i++) {
                SnowStartupGameTests.advanceTick(f.level);
                SnowMaintenance.tick(f.level, Calendars.SERVER.getCalendarTicks());
            }
            // Reaching 256 shows initial cover does not draw on the extra-snow mutation budget.
            check(f.depth(b) == 256, "Zero extra-snow budget starved initial cover");
        }
        helper.succeed();
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_cover128", skyAccess = true, timeoutTicks = 60)
    public static void partialReloadResumesWithoutWeatherTickAndKeepsExistingLayers(GameTestHelper helper) throws Exception {
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, -1.0F, p -> -17.0D)) {
            LevelChunk c = f.arena(0, false);
            BlockPos old = f.pos(c, 12, 12);
            // A three-layer pile on one column checks that cover keeps existing layers instead of
            // resetting them.
            f.level.setBlock(old, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 3), 3);
            InitialSnowCover.clear(f.level);
            cover(f, new ServerConfigSnapshot.InitialCover(true, -15D, 2, 512, 4096, 1024, 10D));
            // Three ticks are meant to leave the chunk partway done, with a column cursor between
            // 1 and 3.
            f.mark(c); SnowStartupGameTests.tick(f.level, 3);
            CompoundTag saved = c.getData(SnowAttachments.INITIAL_COVER).serializeNBT(f.level.registryAccess());
            int cursor = c.getData(SnowAttachments.INITIAL_COVER).nextColumn();
            check(cursor > 0 && cursor <= 3, "Could not stage bounded partial progress");
            // Clearing the state and attaching a deserialized copy of the saved progress stands in
            // for a chunk reload.
            InitialSnowCover.clear(f.level);
            var restored = new InitialSnowProgress();
            restored.deserializeNBT(f.level.registryAccess(), saved); c.setData(SnowAttachments.INITIAL_COVER, restored);
            // The average is switched to a warm 25 before the load, so finishing to 258 shows the
            // saved cold decision was reused and not re-evaluated.
            f.average = p -> 25D; InitialSnowCover.onChunkLoad(new ChunkEvent.Load(c, false));
            finish(f, c, 20);
            check(f.depth(c) == 258 && !restored.pending(), "Load did not resume its saved cold decision exactly once");
            // A chunk that was never marked must not receive progress when it loads.
            LevelChunk oldChunk = f.arena(1, false); InitialSnowCover.onChunkLoad(new ChunkEvent.Load(oldChunk, false));
            check(!oldChunk.hasData(SnowAttachments.INITIAL_COVER), "Unmarked old chunk was enrolled");
        }
        helper.succeed();
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_cover128", skyAccess = true, timeoutTicks = 80)
    public static void defaultBurstHasBoundedSlicesAndNoChunkLoads(GameTestHelper helper) throws Exception {
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, -1.0F, p -> -17.0D)) {
            List<LevelChunk> chunks = new ArrayList<>();
            for (int i = 0; i < 18; i++) chunks.add(f.arena(i, false));
            InitialSnowCover.clear(f.level);
            cover(f, ServerConfigSnapshot.InitialCover.defaults());
            for (LevelChunk c : chunks) f.mark(c);
            // The baseline loaded-chunk count must not change, so cover may only use chunks that
            // are already resident.
            int loaded = f.level.getChunkSource().getLoadedChunksCount();
            List<Long> times = new ArrayList<>(); int ticks = 0;
            // Runs until nothing is queued or waiting, with a cap of 240 slices.
            while (InitialSnowCover.statistics(f.level).queuedChunks() + InitialSnowCover.statistics(f.level).waitingChunks() > 0
                    && ticks++ < 240) {
                SnowStartupGameTests.tick(f.level);
                InitialSnowCover.Statistics s = InitialSnowCover.statistics(f.level); times.add(s.lastNanos());
                // Default limits for each slice: at most 512 columns, 1024 writes and 8
                // evaluations.
                check(s.lastColumns() <= 512 && s.lastWrites() <= 1024 && s.lastEvaluations() <= 8, "Default work allowance exceeded");
            }
            check(chunks.stream().allMatch(c -> f.depth(c) == 256), "Burst left incomplete chunks");
            check(f.level.getChunkSource().getLoadedChunksCount() == loaded, "Cover loaded another chunk");
            // At 20 ticks a second, 120 slices is six seconds.
            check(ticks < 120, "Eighteen loaded chunks took over six seconds of slices: " + ticks);
            // Samples are sorted for percentiles and converted from nanoseconds to microseconds;
            // with 40 samples the p95 index is floor(40 × .95) = 38.
            times.sort(Long::compare); double mean = times.stream().mapToLong(Long::longValue).average().orElseThrow() / 1_000;
            System.out.println("TFWS_FAST_COVER burstChunks=18 ticks=" + ticks + " meanMicros=" + mean +
                    " p95Micros=" + times.get((int) (times.size() * .95)) / 1_000.0D +
                    " maxMicros=" + times.getLast() / 1_000.0D + " loadedBefore=" + loaded + " loadedAfter=" + f.level.getChunkSource().getLoadedChunksCount());
        }
        helper.succeed();
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_cover128", skyAccess = true, timeoutTicks = 60)
    public static void disableUnloadQueueOverflowAndConcurrentReadmission(GameTestHelper helper) throws Exception {
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, -1.0F, p -> -17.0D)) {
            List<LevelChunk> chunks = new ArrayList<>();
            for (int i = 0; i < 18; i++) chunks.add(f.arena(i, false));
            InitialSnowCover.clear(f.level);
            // With the 16 set here, all 18 marked chunks must still be counted across the queued
            // and waiting lists.
            cover(f, new ServerConfigSnapshot.InitialCover(true, -15D, 2, 512, 16, 1024, 10D));
            for (LevelChunk c : chunks) f.mark(c);
            check(InitialSnowCover.statistics(f.level).queuedChunks() + InitialSnowCover.statistics(f.level).waitingChunks() == 18, "Queue overflowed");
            InitialSnowCover.onChunkUnload(new ChunkEvent.Unload(chunks.getFirst()));
            check(InitialSnowCover.statistics(f.level).queuedChunks() + InitialSnowCover.statistics(f.level).waitingChunks() == 17, "Unload kept resident work");
            // Loading a chunk that is already tracked must leave the count at 17.
            InitialSnowCover.onChunkLoad(new ChunkEvent.Load(chunks.getLast(), false));
            check(InitialSnowCover.statistics(f.level).queuedChunks() + InitialSnowCover.statistics(f.level).waitingChunks() == 17, "Overflow metadata could not be readmitted");
            // One hundred loads of the same chunk on four threads; get rethrows any job failure,
            // and the final count must be exactly one.
            InitialSnowCover.clear(f.level); var pool = Executors.newFixedThreadPool(4);
            try {
                List<Callable<Void>> jobs = new ArrayList<>();
                for (int i = 0; i < 100; i++) jobs.add(() -> { InitialSnowCover.onChunkLoad(new ChunkEvent.Load(chunks.getFirst(), false)); return null; });
                for (var job : pool.invokeAll(jobs)) job.get();
            } finally { pool.shutdownNow(); }
            check(InitialSnowCover.statistics(f.level).queuedChunks() + InitialSnowCover.statistics(f.level).waitingChunks() == 1,
                    "Concurrent duplicate load admission corrupted the queue");
            // This settings call is expected to switch the feature off, after which a tick must
            // empty the queue and place no snow.
            f.settings(true, false, 512, 16); SnowStartupGameTests.tick(f.level);
            check(InitialSnowCover.statistics(f.level).queuedChunks() == 0 && f.depth(chunks.getFirst()) == 0, "Disabled feature kept working");
        }
        helper.succeed();
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_cover128", skyAccess = true, timeoutTicks = 60)
    public static void annualMeanThresholdIsPreserved(GameTestHelper helper) throws Exception {
        // Runs the startup test unchanged, so it also executes within this batch.
        SnowStartupGameTests.initialCoverUsesStrictFivePointMeanAndOnlyOneLayer(helper);
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_cover128", skyAccess = true, timeoutTicks = 60)
    public static void nativePileRemainsAtomicUnderItsWriteBudget(GameTestHelper helper) throws Exception {
        SnowStartupGameTests.upperPlantCoverReservesBothNativeWritesBeforeMutation(helper);
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_cover128", skyAccess = true, timeoutTicks = 60)
    public static void firstNativeHistoryRemainsSuppressedUntilConsumed(GameTestHelper helper) throws Exception {
        SnowStartupGameTests.startupHistoryDoesNotMultiplySnowOrChangeExistingPile(helper);
    }

    /**
     * Stops when the attachment is absent or no longer pending, or after limit ticks; because of
     * the post-increment, a chunk still pending after 20 ticks with limit 20 returns 21.
     */
    private static int finish(SnowStartupGameTests.Fixture f, LevelChunk c, int limit) {
        int ticks = 0; while (c.hasData(SnowAttachments.INITIAL_COVER) && c.getData(SnowAttachments.INITIAL_COVER).pending()
                && ticks++ < limit) SnowStartupGameTests.tick(f.level); return ticks;
    }

    /**
     * Rebuilds the whole config snapshot with every section copied from the current one, replacing
     * only snow with integration enabled and the given cover settings.
     */
    private static void cover(SnowStartupGameTests.Fixture f,
                              ServerConfigSnapshot.InitialCover cover) {
        var a = f.config.get();
        f.config.set(ServerConfigSnapshot.create(a.profileId(),
                a.general(), a.simulation(), a.primaryEvents(), a.intensity(), a.climate(), a.temperature(),
                a.fog(), a.windEvents(), a.terrain(), a.thunderstorm(), a.blizzard(),
                a.snow().withIntegration(true, cover), a.performance(), a.network(), a.logging()));
    }

    /**
     * Throws AssertionError, which fails the running game test with the message.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
