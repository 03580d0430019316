/*
 * Game tests that run InitialSnowCover through simulated ticks and check that marked chunks end
 * with a snow depth of 256, that no extra chunk gets loaded, and that pending statistics drain to
 * zero. Each test opens a SnowStartupGameTests.Fixture in try-with-resources with a cold
 * temperature function. It then clears the cover state, applies settings, marks or attaches
 * progress, ticks the level and asserts through check. helper.succeed is reached only after every
 * check has passed and the fixture has closed. Two nested holders rerun single cases under their
 * own batches.
 */
package com.norrirex.tfcweathersystems.gametest;

import com.norrirex.tfcweathersystems.snow.InitialSnowCover;
import com.norrirex.tfcweathersystems.snow.InitialSnowProgress;
import com.norrirex.tfcweathersystems.snow.SnowAttachments;

import java.util.ArrayList;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("tfcweathersystems_cover_completion")
@PrefixGameTestTemplate(false)
public final class InitialSnowCompletionGameTests {
    /**
     * Read once when the class loads. When the JVM property is true, the overflow and late-full
     * tests expect the counts in their BASELINE branches (2 missing, 0 layers) instead of full
     * completion; the other tests ignore it.
     */
    private static final boolean BASELINE = Boolean.getBoolean(
        "tfcweathersystems.initialCoverBaseline");
    private InitialSnowCompletionGameTests() {
    }

    /**
     * Builds 18 arena chunks, while the printed summary names an active cap of 16, so two chunks
     * fall outside the first window. After 256 ticks every chunk must still reach depth 256.
     */
    @GameTest(template = "snow_startup_empty", batch = "tfws_cover129", skyAccess = true,
        timeoutTicks = 60)
    public static void overflowCompletesWithoutAnotherLoadOrWeatherTick(GameTestHelper helper)
        throws Exception {
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, -1F, p -> -17D)) {
            var chunks = new ArrayList<LevelChunk>();
            for (int i = 0; i < 18; i++) {
                chunks.add(f.arena(i, false));
            }
            // Cleared after the arenas are built and before settings and marking, so leftover
            // cover state does not count toward the 18 requests.
            InitialSnowCover.clear(f.level);
            f.settings(true, true, 512, 16);
            for (LevelChunk chunk : chunks) {
                f.mark(chunk);
            }
            // Snapshot taken after marking; the final check requires the same count, so completing
            // the overflow must not load chunks.
            int loaded = f.level.getChunkSource().getLoadedChunksCount();
            for (int i = 0; i < 256; i++) {
                SnowStartupGameTests.tick(f.level);
            }
            long missing = chunks.stream().filter(chunk -> f.depth(chunk) != 256).count();
            System.out.println("TFWS_COMPLETION origin=OVERFLOW baseline=" + BASELINE
                + " missing=" + missing + " requested=18 activeCap=16");
            // The baseline branch expects 18 requested minus the cap of 16, which is 2 stranded
            // chunks.
            check(BASELINE ? missing == 2L : missing == 0L,
                "Initial load overflow did not finish exactly once: " + missing);
            check(f.level.getChunkSource().getLoadedChunksCount() == loaded,
                "Cover requested another chunk");
        }
        helper.succeed();
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_cover129", skyAccess = true,
        timeoutTicks = 60)
    public static void lateFullPublicationDoesNotExpireTheOriginalLoad(GameTestHelper helper)
        throws Exception {
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, -1F, p -> -17D)) {
            // Chunk 64000,64000 lies far from the arena, and the next check requires that it is
            // not loaded yet.
            ChunkPos cp = new ChunkPos(64000, 64000);
            // Puts the player over the target's centre: 64000 * 16 + 8 gives x and z of 1024008,
            // at y 140.
            f.player.setPos(cp.x * 16 + 8D, 140D, cp.z * 16 + 8D);
            check(f.level.getChunkSource().getChunkNow(cp.x, cp.z) == null,
                "Deferred target already loaded");
            // Built directly rather than through the chunk source, so marking it creates progress
            // for a chunk the level has not published.
            LevelChunk beforePublication = new LevelChunk(f.level, cp);
            InitialSnowCover.clear(f.level);
            f.settings(true, true, 512, 16);
            f.mark(beforePublication);
            int loaded = f.level.getChunkSource().getLoadedChunksCount();
            // 64 ticks of waiting, then the loaded count must be unchanged, so the deferred job
            // must not force a load.
            for (int i = 0; i < 64; i++) {
                SnowStartupGameTests.tick(f.level);
            }
            check(f.level.getChunkSource().getLoadedChunksCount() == loaded,
                "Waiting for FULL loaded a chunk");
            // The progress goes through NBT and is restored into a new InitialSnowProgress, so the
            // ready chunk carries the saved job state and not the same object.
            var saved = beforePublication.getData(SnowAttachments.INITIAL_COVER)
                .serializeNBT(f.level.registryAccess());
            // The second flag is false while arenaAt builds the ready chunk and the progress is
            // attached. It is set back to true before ticking.
            f.settings(true, false, 512, 16);
            LevelChunk ready = f.arenaAt(cp, false);
            InitialSnowProgress progress = new InitialSnowProgress();
            progress.deserializeNBT(f.level.registryAccess(), saved);
            ready.setData(SnowAttachments.INITIAL_COVER, progress);
            f.settings(true, true, 512, 16);
            int readySlices = 0;
            // Stops when progress is done or after 160 ticks. If it is already done, the
            // short-circuit leaves readySlices at 0. On timeout the post-increment leaves it at
            // 161.
            while (progress.pending() && readySlices++ < 160) {
                SnowStartupGameTests.tick(f.level);
            }
            int layers = f.depth(ready);
            System.out.println("TFWS_COMPLETION origin=LATE_FULL baseline=" + BASELINE
                + " waitedSlices=64 readySlices=" + readySlices + " layers=" + layers);
            check(BASELINE ? layers == 0 : layers == 256,
                "Late FULL lost its original load job: " + layers);
        }
        helper.succeed();
    }

    /**
     * Attaches progress to 64 chunks in an 8x8 grid and calls finishHistory on every even index.
     * Each chunk is offered once through onChunkLoad, then the test ticks until none is pending.
     * Every tick is checked against the work allowances.
     */
    @GameTest(template = "snow_startup_empty", batch = "tfws_cover129", skyAccess = true,
        timeoutTicks = 80)
    public static void savedOwnerPatternFinishesEveryMarkedChunkWithoutReoffers(
        GameTestHelper helper) throws Exception {
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, -1F, p -> -17D)) {
            var chunks = new ArrayList<LevelChunk>();
            for (int i = 0; i < 64; i++) {
                // Column i % 8 and row i / 8 from the anchor, so i = 13 lands at anchor.x + 5,
                // anchor.z + 1.
                chunks.add(f.arenaAt(new ChunkPos(f.anchor.x + (i % 8),
                    f.anchor.z + (i / 8)), false));
            }
            InitialSnowCover.clear(f.level);
            f.settings(true, true, 512, 16);
            for (int i = 0; i < chunks.size(); i++) {
                var p = new InitialSnowProgress();
                if (i % 2 == 0) {
                    p.finishHistory();
                }
                chunks.get(i).setData(SnowAttachments.INITIAL_COVER, p);
                InitialSnowCover.onChunkLoad(new ChunkEvent.Load(chunks.get(i), false));
            }
            int loaded = f.level.getChunkSource().getLoadedChunksCount();
            int slices = 0;
            var durations = new ArrayList<Long>();
            // A chunk without the attachment counts as finished. The post-increment cap ends the
            // loop after at most 2048 ticks.
            while (chunks.stream().anyMatch(c -> c.hasData(SnowAttachments.INITIAL_COVER)
                && c.getData(SnowAttachments.INITIAL_COVER).pending())
                && slices++ < 2048) {
                SnowStartupGameTests.tick(f.level);
                var s = InitialSnowCover.statistics(f.level);
                durations.add(s.lastNanos());
                // Per-tick allowances: at most 16 queued chunks, 512 columns, 1024 writes and one
                // evaluation.
                check(s.queuedChunks() <= 16 && s.lastColumns() <= 512
                    && s.lastWrites() <= 1024 && s.lastEvaluations() <= 1,
                    "Completion exceeded a work allowance");
            }
            long missing = chunks.stream().filter(c -> f.depth(c) != 256).count();
            check(missing == 0L, "Saved owner-pattern jobs remained stranded: " + missing);
            // Twelve more ticks after completion. Depth must stay 256, so finished jobs are not
            // rerun.
            for (int i = 0; i < 12; i++) {
                SnowStartupGameTests.tick(f.level);
            }
            check(chunks.stream().allMatch(c -> f.depth(c) == 256),
                "Completed saved cover repeated");
            var s = InitialSnowCover.statistics(f.level);
            check(s.queuedChunks() == 0 && s.waitingChunks() == 0
                && s.waitingRegions() == 0, "Completed pending metadata leaked");
            check(f.level.getChunkSource().getLoadedChunksCount() == loaded,
                "Completion loaded a chunk");
            // Sorted ascending, so index size * 0.95, truncated, is the 95th percentile: 100
            // samples give index 95. Dividing by 1000 turns nanoseconds into microseconds.
            durations.sort(Long::compare);
            System.out.println("TFWS_COMPLETION origin=OWNER_SAVED_PATTERN requested=64 missing=0"
                + " slices=" + slices + " p95Micros="
                + durations.get((int) (durations.size() * .95D)) / 1_000D
                + " loadedBefore=" + loaded + " loadedAfter="
                + f.level.getChunkSource().getLoadedChunksCount());
        }
        helper.succeed();
    }

    /**
     * Three phases. First, send events must resume progress only on chunks that already carry it.
     * Second, lowering the live cap must keep chunks that were already admitted. Third, unloading
     * must drop queue bookkeeping but keep the saved progress.
     */
    @GameTest(template = "snow_startup_empty", batch = "tfws_cover129", skyAccess = true,
        timeoutTicks = 60)
    public static void sentEventRecoversMarkedDataAndIgnoresUnmarkedChunks(
        GameTestHelper helper) throws Exception {
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, -1F, p -> -17D)) {
            LevelChunk marked = f.arena(0, false);
            LevelChunk old = f.arena(1, false);
            var progress = new InitialSnowProgress();
            progress.finishHistory();
            marked.setData(SnowAttachments.INITIAL_COVER, progress);
            InitialSnowCover.clear(f.level);
            f.settings(true, true, 512, 16);
            // The event is built with a null player; only the chunk and level are used here.
            InitialSnowCover.onChunkSent(new ChunkWatchEvent.Sent(null, marked, f.level));
            InitialSnowCover.onChunkSent(new ChunkWatchEvent.Sent(null, old, f.level));
            for (int i = 0; i < 40; i++) {
                SnowStartupGameTests.tick(f.level);
            }
            check(f.depth(marked) == 256 && !progress.pending(),
                "Ready-send recovery lost marked progress");
            // The unmarked chunk must not gain an attachment or any snow from a send event.
            check(!old.hasData(SnowAttachments.INITIAL_COVER) && f.depth(old) == 0,
                "Ready-send recovery enrolled an old unmarked chunk");
            var shrinking = new ArrayList<LevelChunk>();
            for (int i = 0; i < 18; i++) {
                shrinking.add(f.arena(i, false));
            }
            InitialSnowCover.clear(f.level);
            // The last setting is 4096 while marking, so all 18 must be queued or waiting before
            // it is lowered to 16.
            f.settings(true, true, 512, 4096);
            for (LevelChunk chunk : shrinking) {
                f.mark(chunk);
            }
            check(InitialSnowCover.statistics(f.level).queuedChunks()
                + InitialSnowCover.statistics(f.level).waitingChunks() == 18,
                "Live-cap fixture did not admit its original window");
            // Lowered after admission. All 18 must still reach 256 within 256 ticks.
            f.settings(true, true, 512, 16);
            for (int i = 0; i < 256; i++) {
                SnowStartupGameTests.tick(f.level);
            }
            check(shrinking.stream().allMatch(chunk -> f.depth(chunk) == 256),
                "Lower live cap discarded accepted initial cover");
            InitialSnowCover.clear(f.level);
            var all = new ArrayList<LevelChunk>();
            for (int i = 0; i < 18; i++) {
                all.add(f.arena(i, false));
            }
            InitialSnowCover.clear(f.level);
            // Marking here uses the last settings (16), so the 18 chunks must overflow and leave
            // some waiting.
            for (LevelChunk chunk : all) {
                f.mark(chunk);
            }
            check(InitialSnowCover.statistics(f.level).waitingChunks() > 0,
                "Fixture did not produce pending overflow");
            // Each chunk is unloaded. Queued, waiting and region counts must then be zero, while
            // every attachment still reports pending.
            for (LevelChunk chunk : all) {
                InitialSnowCover.onChunkUnload(new ChunkEvent.Unload(chunk));
            }
            var s = InitialSnowCover.statistics(f.level);
            check(s.queuedChunks() == 0 && s.waitingChunks() == 0
                && s.waitingRegions() == 0, "Unload left pending initial cover");
            check(all.stream().allMatch(chunk -> chunk.getData(
                SnowAttachments.INITIAL_COVER).pending()),
                "Unload discarded saved progress");
        }
        helper.succeed();
    }

    /**
     * Its own holder and batch, so the send-and-unload case can run alone by delegating to the
     * shared method.
     */
    @GameTestHolder("tfcweathersystems_cover_unload")
    @PrefixGameTestTemplate(false)
    public static final class UnloadProof {
        private UnloadProof() {
        }

        @GameTest(template = "snow_startup_empty", batch = "tfws_cover129_unload",
            skyAccess = true, timeoutTicks = 60)
        public static void onlyAffectedReadySendAndUnloadCase(GameTestHelper helper)
            throws Exception {
            sentEventRecoversMarkedDataAndIgnoresUnmarkedChunks(helper);
        }
    }

    /**
     * Same pattern as UnloadProof, isolating the late-full case in its own batch.
     */
    @GameTestHolder("tfcweathersystems_cover_late")
    @PrefixGameTestTemplate(false)
    public static final class LateFullProof {
        private LateFullProof() {
        }

        @GameTest(template = "snow_startup_empty", batch = "tfws_cover1210_late",
            skyAccess = true, timeoutTicks = 60)
        public static void onlyAffectedLateFullCase(GameTestHelper helper) throws Exception {
            lateFullPublicationDoesNotExpireTheOriginalLoad(helper);
        }
    }

    /**
     * A failure throws AssertionError, which fails the game test. Because it is thrown inside
     * try-with-resources, the fixture still closes.
     */
    private static void check(boolean value, String message) {
        if (!value) {
            throw new AssertionError(message);
        }
    }
}
