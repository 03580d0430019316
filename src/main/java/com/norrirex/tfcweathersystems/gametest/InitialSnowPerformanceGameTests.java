/*
 * Game tests that drive the initial snow cover worker through fixture chunks and assert its
 * scheduling rules: the interest radius, saved progress surviving unload and reload, backing off
 * when neighbors are not loaded, one allowance per server tick, and time limits. Each test builds
 * a SnowStartupGameTests.Fixture, clears cover state, applies settings, marks chunks, ticks, then
 * checks InitialSnowCover statistics, the INITIAL_COVER attachment and f.depth. Config changes
 * rebuild the whole ServerConfigSnapshot with only the initial-cover section replaced. The nested
 * holders rerun single cases in their own batches. LatencyProof reads static FRAMES state, which
 * only the listeners registered by installTimings fill.
 */
package com.norrirex.tfcweathersystems.gametest;

import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.snow.InitialSnowCover;
import com.norrirex.tfcweathersystems.snow.InitialSnowProgress;
import com.norrirex.tfcweathersystems.snow.SnowAttachments;
import com.norrirex.tfcweathersystems.snow.SnowMaintenance;

import java.util.ArrayList;
import java.util.Comparator;

import net.dries007.tfc.util.calendar.Calendars;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers these tests under this holder namespace; PrefixGameTestTemplate(false) makes
 * "snow_startup_empty" resolve as given, without a class-name prefix.
 */
@GameTestHolder("tfcweathersystems_cover_performance")
@PrefixGameTestTemplate(false)
public final class InitialSnowPerformanceGameTests {
    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private InitialSnowPerformanceGameTests() {}

    /**
     * The test expects arena(16) to sit 16 chunks from the player's chunk and arena(17) 17 chunks
     * away, so the radius of 16 is inclusive. Idle ticks must not poll or sample far jobs, and a
     * world with no players must get no cover.
     */
    @GameTest(template = "snow_startup_empty", batch = "tfws_cover1210", skyAccess = true, timeoutTicks = 60)
    public static void radiusSixteenStopsRemoteWorkAndNoPlayersDoNothing(GameTestHelper helper) throws Exception {
        // The fixture is closed by try-with-resources; the lambda becomes f.average and gives a
        // cold -17 average for every input.
        try (var f = new SnowStartupGameTests.Fixture(helper, -1f, d -> -17.0)) {
            var near = f.arena(16, false); var far = f.arena(17, false); var empty = f.arena(2, false);
            // Chunk x times 16 plus 8 is the block centre of the anchor chunk.
            f.player.setPos(f.anchor.x * 16 + 8, 140, f.anchor.z * 16 + 8);
            InitialSnowCover.clear(f.level); f.settings(true, true, 512, 4096);
            f.mark(near); f.mark(far);
            for (int t = 0; t < 40; t++) SnowStartupGameTests.tick(f.level);
            // 256 is 16 × 16, the column count of one chunk, so a fully covered chunk reads 256.
            check(f.depth(near) == 256, "The inclusive16-chunk edge did not complete");
            var p = far.getData(SnowAttachments.INITIAL_COVER);
            check(!p.evaluated() && p.nextColumn() == 0 && f.depth(far) == 0, "Distance17 received work");
            // Snapshots the counters and sample count so the next 80 ticks can be shown to add no
            // readiness checks, index searches or climate samples.
            var before = InitialSnowCover.statistics(f.level); int samples = f.climateSamples;
            for (int t = 0; t < 80; t++) SnowStartupGameTests.tick(f.level);
            var after = InitialSnowCover.statistics(f.level);
            check(after.readinessChecks() == before.readinessChecks()
                    && after.interestSearches() == before.interestSearches()
                    && f.climateSamples == samples, "Dormant remote jobs were polled or sampled");
            // Removing the player straight from the level's list leaves a playerless world without
            // a disconnect.
            f.level.players().remove(f.player); f.mark(empty);
            for (int t = 0; t < 25; t++) SnowStartupGameTests.tick(f.level);
            check(!empty.getData(SnowAttachments.INITIAL_COVER).evaluated() && f.depth(empty) == 0,
                    "Playerless world received initial cover");
            // Moving the player 17 chunks east puts the far chunk at distance 0, so f.finish must
            // complete its saved work.
            f.player.setPos((f.anchor.x + 17) * 16 + 8, 140, f.anchor.z * 16 + 8);
            f.level.players().add(f.player); f.finish(far);
            check(f.depth(far) == 256, "Returning interest did not wake saved work");
            // Prints constant summary values; this line is reached only after every check above
            // has passed.
            System.out.println("TFWS_LOCAL_COVER radius=16 remoteColumns=0 idleReadinessChecks=0 "
                    + "idleIndexSearches=0 playerlessWrites=0");
        }
        helper.succeed();
    }

    /**
     * With one column per tick, a job must stop where it is once the player leaves. The decision
     * made once must survive an NBT round trip unchanged, and a completed or warm record must
     * never be evaluated again.
     */
    @GameTest(template = "snow_startup_empty", batch = "tfws_cover1210", skyAccess = true, timeoutTicks = 60)
    public static void movementResumesOneDecisionAndCompletedWarmRecordsNeverRestart(GameTestHelper helper)
            throws Exception {
        try (var f = new SnowStartupGameTests.Fixture(helper, -1f, d -> -17.0)) {
            var c = f.arena(0, false); var warm = f.arena(1, false);
            InitialSnowCover.clear(f.level); f.settings(true, true, 1, 16); f.mark(c);
            SnowStartupGameTests.tick(f.level);
            var p = c.getData(SnowAttachments.INITIAL_COVER);
            // One tick with a one-column limit moves the cursor to 1 and spends 5 climate samples
            // on the decision.
            check(p.nextColumn() == 1 && f.climateSamples == 5, "Initial decision/cursor was not bounded");
            // Puts the player 100 chunks away; over 20 ticks the cursor must stay at 1 and the
            // sample count at 5.
            f.player.setPos((f.anchor.x + 100) * 16 + 8, 140, f.anchor.z * 16 + 8);
            for (int t = 0; t < 20; t++) SnowStartupGameTests.tick(f.level);
            check(p.nextColumn() == 1 && f.climateSamples == 5, "Moving out advanced a saved job");
            // Serializes the progress, unloads the chunk, clears the worker and attaches a freshly
            // deserialized copy, copying a save and reload.
            CompoundTag saved = p.serializeNBT(f.level.registryAccess());
            InitialSnowCover.onChunkUnload(new ChunkEvent.Unload(c));
            InitialSnowCover.clear(f.level);
            var restored = new InitialSnowProgress();
            restored.deserializeNBT(f.level.registryAccess(), saved);
            c.setData(SnowAttachments.INITIAL_COVER, restored);
            // A warmer -5 average would change a recomputed decision, so 5 samples after finishing
            // proves the saved decision was reused.
            f.average = d -> -5.0; f.player.setPos(f.anchor.x * 16 + 8, 140, f.anchor.z * 16 + 8);
            f.settings(true, true, 512, 16);
            InitialSnowCover.onChunkLoad(new ChunkEvent.Load(c, false));
            f.finish(c);
            check(f.depth(c) == 256 && f.climateSamples == 5, "Reload recomputed the saved annual decision");
            // The attachment must remain after completion, so later load events can see the chunk
            // is done.
            check(c.hasData(SnowAttachments.INITIAL_COVER) && !restored.pending(), "Completed marker was removed");
            // Five rounds of marking and ticking copy duplicate fresh-chunk and load events; depth
            // and samples must not change.
            for (int n = 0; n < 5; n++) { f.mark(c); SnowStartupGameTests.tick(f.level); }
            check(f.depth(c) == 256 && f.climateSamples == 5, "Duplicate fresh/load events repeated completed work");
            // The average is still -5 from above, so the warm chunk finishes with no snow.
            f.mark(warm); f.finish(warm);
            int warmSamples = f.climateSamples;
            check(!warm.getData(SnowAttachments.INITIAL_COVER).pending() && f.depth(warm) == 0,
                    "Warm decision was not terminal");
            // Turning the climate to -30 would give snow if the warm result were recomputed; depth
            // 0 and an unchanged sample count show it was not.
            f.average = d -> -30.0;
            for (int n = 0; n < 5; n++) { f.mark(warm); SnowStartupGameTests.tick(f.level); }
            check(f.depth(warm) == 0 && f.climateSamples == warmSamples, "A warm terminal decision was recomputed");
        }
        helper.succeed();
    }

    /**
     * A chunk 10000 chunks away has no loaded neighbors. Its job must defer without loading
     * anything and without retrying for 20 ticks, then finish after the neighbors load and a Sent
     * event wakes it.
     */
    @GameTest(template = "snow_startup_empty", batch = "tfws_cover1210", skyAccess = true, timeoutTicks = 60)
    public static void missingNativeNeighborsBackOffWithoutLoadingAndReadySendWakesWork(GameTestHelper helper)
            throws Exception {
        try (var f = new SnowStartupGameTests.Fixture(helper, -1f, d -> -17.0)) {
            var at = new ChunkPos(f.anchor.x + 10000, f.anchor.z - 10000);
            LevelChunk c = f.arenaAt(at, false, false);
            f.player.setPos(at.x * 16 + 8, 140, at.z * 16 + 8);
            // Guards the fixture itself: the east neighbor must not yet be loaded.
            check(f.level.getChunkSource().getChunkNow(at.x + 1, at.z) == null,
                    "Missing-neighbor fixture was already FULL");
            InitialSnowCover.clear(f.level); f.settings(true, true, 512, 16); f.mark(c);
            // Baseline used to prove deferred work loads no neighbor.
            int loaded = f.level.getChunkSource().getLoadedChunksCount();
            SnowStartupGameTests.tick(f.level);
            var before = InitialSnowCover.statistics(f.level);
            check(before.neighborDeferrals() > 0 && f.climateSamples == 0 && f.depth(c) == 0,
                    "Unready neighborhood entered native work");
            // Together with the first tick this makes 20 ticks; an unchanged readiness-check count
            // shows the backoff lasts at least that long.
            for (int n = 0; n < 19; n++) SnowStartupGameTests.tick(f.level);
            check(InitialSnowCover.statistics(f.level).readinessChecks() == before.readinessChecks(),
                    "Unready work retried every tick");
            check(f.level.getChunkSource().getLoadedChunksCount() == loaded,
                    "Deferred work requested a neighbor");
            // Loads the full 3 by 3 neighborhood through the level so the job is ready.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                f.level.getChunk(at.x + dx, at.z + dz);
            // Fires the chunk-sent event directly to wake the deferred job instead of waiting out
            // its backoff.
            InitialSnowCover.onChunkSent(new ChunkWatchEvent.Sent(
                    f.player, c, f.level));
            // New baseline after the neighbors load; finishing the job must add no further chunk.
            int readyLoaded = f.level.getChunkSource().getLoadedChunksCount();
            f.finish(c);
            check(f.depth(c) == 256 && f.level.getChunkSource().getLoadedChunksCount() == readyLoaded,
                    "Ready recovery failed or loaded another chunk");
            System.out.println("TFWS_LOCAL_COVER missingNeighbors=true retriesBefore20Ticks=0 "
                    + "extraLoads=0 resumedLayers=256");
        }
        helper.succeed();
    }

    /**
     * A server tick grants work once, however often the worker is called or the game clock moves.
     * Single-layer initial snow must not be a settling donor, disabling the feature must drop
     * queued work, and enabling it again must resume from the chunk's mark.
     */
    @GameTest(template = "snow_startup_empty", batch = "tfws_cover1210", skyAccess = true, timeoutTicks = 60)
    public static void oneGameTickCannotMultiplyAllowanceAndInitialLayersAreNotDonors(GameTestHelper helper)
            throws Exception {
        try (var f = new SnowStartupGameTests.Fixture(helper, -1f, d -> -17.0)) {
            var c = f.arena(0, false); InitialSnowCover.clear(f.level); f.settings(true, true, 1, 16); f.mark(c);
            SnowStartupGameTests.tick(f.level);
            var before = InitialSnowCover.statistics(f.level);
            // After the tick above spent this tick's allowance, each of 100 more direct calls must
            // return 0.
            for (int n = 0; n < 100; n++)
                check(InitialSnowCover.tick(f.level) == 0, "Repeated call spent a second allowance");
            // Adds 5000 to the game time without a server tick; the worker must still return 0,
            // since its allowance follows server ticks.
            SnowStartupGameTests.setGameTime(
                    f.level, f.level.getGameTime() + 5000);
            check(InitialSnowCover.tick(f.level) == 0,
                    "A world-clock jump granted a second server-tick allowance");
            check(InitialSnowCover.statistics(f.level).equals(before),
                    "Same-tick calls changed counters");
            // Settling candidates must stay at 0 while decay candidates are kept above 0.
            check(SnowMaintenance.statistics(f.level).settlingCandidates() == 0,
                    "Single-layer initial snow entered donor work");
            check(SnowMaintenance.statistics(f.level).decayCandidates() > 0,
                    "Known decay tops were discarded");
            // The second flag set to false disables the feature; one tick must leave both the
            // queued and waiting counts at 0.
            f.settings(true, false, 512, 16);
            SnowStartupGameTests.tick(f.level);
            check(InitialSnowCover.statistics(f.level).queuedChunks() == 0
                    && InitialSnowCover.statistics(f.level).waitingChunks() == 0,
                    "Disabled feature retained work");
            f.settings(true, true, 512, 16);
            // A load event after enabling again must find the mark stored on the chunk and finish
            // it.
            InitialSnowCover.onChunkLoad(new ChunkEvent.Load(c, false));
            f.finish(c);
            check(f.depth(c) == 256, "Enable/load failed to resume marked work");
        }
        helper.succeed();
    }

    /**
     * With the player 2 chunks away in spectator mode, radius 1 must exclude the chunk and radius
     * 2 must include it. A change of radius must take effect on the next tick.
     */
    @GameTest(template = "snow_startup_empty", batch = "tfws_cover1210", skyAccess = true, timeoutTicks = 60)
    public static void radiusReloadAndSpectatorInterestAreImmediate(GameTestHelper helper) throws Exception {
        try (var f = new SnowStartupGameTests.Fixture(helper, -1f, d -> -17.0)) {
            var c = f.arena(0, false); InitialSnowCover.clear(f.level); f.settings(true, true, 1, 16); f.mark(c);
            f.player.setPos((f.anchor.x + 2) * 16 + 8, 140, f.anchor.z * 16 + 8);
            f.player.setGameMode(GameType.SPECTATOR); settings(f, 1, 4);
            SnowStartupGameTests.tick(f.level);
            check(!c.getData(SnowAttachments.INITIAL_COVER).evaluated(),
                    "Radius reload did not exclude distance2");
            settings(f, 2, 4); SnowStartupGameTests.tick(f.level);
            // Cursor 1 means one column ran under the one-column limit, so the spectator counted
            // as interest.
            check(c.getData(SnowAttachments.INITIAL_COVER).nextColumn() == 1,
                    "Spectator interest was excluded");
            // Shrinking back to radius 1 must keep the cursor at 1 across 5 ticks.
            settings(f, 1, 4);
            for (int n = 0; n < 5; n++) SnowStartupGameTests.tick(f.level);
            check(c.getData(SnowAttachments.INITIAL_COVER).nextColumn() == 1,
                    "Smaller radius continued active work");
        }
        helper.succeed();
    }

    /**
     * Runs 18 ready chunks to completion by calling SnowMaintenance.tick directly, timing both the
     * worker and the whole maintenance call. It checks each slice against the per-tick limits and
     * the loaded-chunk count.
     */
    @GameTest(template = "snow_startup_empty", batch = "tfws_cover1210", skyAccess = true, timeoutTicks = 60)
    public static void readyBurstRecordsWorkerAndWholeMaintenanceLatency(GameTestHelper helper) throws Exception {
        try (var f = new SnowStartupGameTests.Fixture(helper, -1f, d -> -17.0)) {
            var chunks = new ArrayList<LevelChunk>();
            for (int i = 0; i < 18; i++) chunks.add(f.arena(i, false));
            InitialSnowCover.clear(f.level); f.settings(true, true, 512, 4096);
            // Fields in constructor order: enabled, threshold -15, 8 evaluations, 512 columns,
            // 4096 queued chunks, 1024 block mutations, 1.0 ms, 1024 tracked regions, radius 16,
            // updates 4; the per-slice check uses 512, 1024 and 8.
            var cfg = new ServerConfigSnapshot.InitialCover(true, -15.0, 8, 512, 4096, 1024, 1.0, 1024, 16, 4);
            set(f, cfg); for (var c : chunks) f.mark(c);
            int loaded = f.level.getChunkSource().getLoadedChunksCount();
            int slices = 0; var worker = new ArrayList<Long>(); var whole = new ArrayList<Long>();
            // Stops once no chunk is pending, with slices bounding the loop at 512 iterations.
            while (chunks.stream().anyMatch(c -> c.getData(SnowAttachments.INITIAL_COVER).pending()) && slices++ < 512) {
                SnowStartupGameTests.advanceTick(f.level);
                long start = System.nanoTime(); SnowMaintenance.tick(f.level, Calendars.SERVER.getCalendarTicks());
                long duration = System.nanoTime() - start; var s = InitialSnowCover.statistics(f.level);
                // The first 10 slices are skipped as warm-up, and only slices in which the worker
                // processed columns are recorded.
                if (slices > 10 && s.lastColumns() > 0) { worker.add(s.lastNanos()); whole.add(duration); }
                check(s.lastColumns() <= 512 && s.lastWrites() <= 1024 && s.lastEvaluations() <= 8,
                        "A per-tick limit was exceeded");
            }
            check(chunks.stream().allMatch(c -> f.depth(c) == 256), "Ready burst left incomplete cover");
            check(f.level.getChunkSource().getLoadedChunksCount() == loaded, "Worker increased loaded chunks");
            worker.sort(Long::compare); whole.sort(Long::compare);
            check(!worker.isEmpty(), "Missing ready-scene measurements");
            // Index min(size - 1, size × 0.95): 20 samples give index 19, and 100 samples give
            // index 95.
            long p95 = worker.get(Math.min(worker.size() - 1, (int) (worker.size() * 0.95)));
            System.out.println("TFWS_LOCAL_COVER readyChunks=18 slices=" + slices + " workerP95Micros="
                    + p95 / 1000.0 + " workerMeanMicros=" + worker.stream().mapToLong(Long::longValue).average().orElse(0) / 1000.0
                    + " maintenanceP95Micros=" + whole.get(Math.min(whole.size() - 1, (int) (whole.size() * 0.95))) / 1000.0
                    + " loadedBefore=" + loaded + " loadedAfter=" + f.level.getChunkSource().getLoadedChunksCount());
        }
        helper.succeed();
    }

    /**
     * Copies every initial-cover field from the current config except the last two, which take the
     * given radius and update value.
     */
    private static void settings(SnowStartupGameTests.Fixture f, int radius, int updates) {
        var a = f.config.get().snow().initialCover();
        set(f, new ServerConfigSnapshot.InitialCover(a.enabled(), a.averageTemperatureThresholdCelsius(),
                a.maxEvaluationsPerTick(), a.maxColumnsPerTick(), a.maxQueuedChunks(),
                a.maxBlockMutationsPerTick(), a.maxWorkMillisPerTick(), a.maxTrackedRegions(), radius, updates));
    }

    /**
     * Thirty-two jobs whose chunks are never published to the chunk source sit next to the player,
     * while a ready chunk 16 chunks away is marked after them. The ready chunk must still finish,
     * with no chunk loaded by the retries.
     */
    @GameTest(template = "snow_startup_empty", batch = "tfws_cover1210", skyAccess = true, timeoutTicks = 60)
    public static void thirtyTwoUnpublishedJobsCannotBlockAReadyLocalChunk(GameTestHelper helper) throws Exception {
        try (var f = new SnowStartupGameTests.Fixture(helper, -1f, d -> -17.0)) {
            var origin = new ChunkPos(f.anchor.x + 20000, f.anchor.z + 20000);
            var ready = f.arenaAt(new ChunkPos(origin.x + 16, origin.z), false);
            f.player.setPos(origin.x * 16 + 8, 140, origin.z * 16 + 8);
            InitialSnowCover.clear(f.level); f.settings(true, true, 512, 4096);
            for (int i = 0; i < 32; i++) {
                // Lays the 32 jobs out as an 8 by 4 grid from origin: i % 8 along x and i / 8
                // along z.
                var at = new ChunkPos(origin.x + i % 8, origin.z + i / 8);
                check(f.level.getChunkSource().getChunkNow(at.x, at.z) == null,
                        "Unpublished fixture was loaded");
                // Builds a LevelChunk that is never published, so the worker sees it as unready.
                f.mark(new LevelChunk(f.level, at));
            }
            set(f, ServerConfigSnapshot.InitialCover.defaults());
            // Ticks up to 19 times, stopping early once all 32 deferrals are counted.
            for (int n = 0; n < 19 && InitialSnowCover.statistics(f.level).neighborDeferrals() < 32; n++)
                SnowStartupGameTests.tick(f.level);
            check(InitialSnowCover.statistics(f.level).neighborDeferrals() >= 32,
                    "Unready cohort was not examined before the ready admission");
            f.mark(ready);
            int loaded = f.level.getChunkSource().getLoadedChunksCount();
            // Ticks until the ready chunk is no longer pending, up to 100 times.
            for (int n = 0; n < 100 && ready.getData(SnowAttachments.INITIAL_COVER).pending(); n++)
                SnowStartupGameTests.tick(f.level);
            check(f.depth(ready) == 256,
                    "Unready jobs monopolized the entire active window");
            check(f.level.getChunkSource().getLoadedChunksCount() == loaded,
                    "Retry backlog loaded a chunk");
            System.out.println("TFWS_LOCAL_COVER unreadyJobs=32 readyJobs=1 starvation=false extraLoads=0");
        }
        helper.succeed();
    }

    /**
     * Rebuilds the snapshot with every section copied, replacing only the snow section with
     * integration on and the given cover settings.
     */
    private static void set(SnowStartupGameTests.Fixture f, ServerConfigSnapshot.InitialCover cover) {
        var a = f.config.get();
        f.config.set(ServerConfigSnapshot.create(a.profileId(), a.general(), a.simulation(),
                a.primaryEvents(), a.intensity(), a.climate(), a.temperature(), a.fog(), a.windEvents(),
                a.terrain(), a.thunderstorm(), a.blizzard(), a.snow().withIntegration(true, cover),
                a.performance(), a.network(), a.logging()));
    }

    /**
     * Runs the starvation case alone under its own holder and batch.
     */
    @GameTestHolder("tfcweathersystems_cover_starvation")
    @PrefixGameTestTemplate(false)
    public static final class StarvationProof {
        private StarvationProof() {}
        @GameTest(template = "snow_startup_empty", batch = "tfws_cover1210_starvation", skyAccess = true, timeoutTicks = 60)
        public static void onlyAffectedUnreadyCohortCase(GameTestHelper helper) throws Exception {
            InitialSnowPerformanceGameTests.thirtyTwoUnpublishedJobsCannotBlockAReadyLocalChunk(helper);
        }
    }

    /**
     * Runs the warm ready speed case from FastInitialSnowGameTests alone under its own holder and
     * batch.
     */
    @GameTestHolder("tfcweathersystems_cover_speed")
    @PrefixGameTestTemplate(false)
    public static final class SpeedProof {
        private SpeedProof() {}
        @GameTest(template = "snow_startup_empty", batch = "tfws_cover1210_speed", skyAccess = true, timeoutTicks = 60)
        public static void onlyAffectedWarmReadySpeedCase(GameTestHelper helper) throws Exception {
            FastInitialSnowGameTests
                    .loadedChunkDoesNotWaitForBlockTickAndCompletesRapidly(helper);
        }
    }

    /**
     * Each frame is {frame number, whole server-tick nanos, worker lastNanos, worker lastColumns};
     * the Post listener stops adding at 256 frames.
     */
    private static final ArrayList<long[]> FRAMES = new ArrayList<>();
    /**
     * Recording runs only while this is non-null and its server is the one ticking.
     */
    private static ServerLevel timingLevel;
    /**
     * Zero means no Pre event was seen for the current tick, so Post records nothing.
     */
    private static long tickStarted;
    private static int frame;
    private static boolean timingsInstalled;

    /**
     * Registers the Pre and Post tick listeners at most once per JVM, guarded by timingsInstalled.
     * Pre stamps the start time, and Post turns it into elapsed time plus the worker's last
     * statistics.
     */
    public static void installTimings() {
        if (timingsInstalled) return;
        timingsInstalled = true;
        NeoForge.EVENT_BUS.addListener(
                ServerTickEvent.Pre.class,
                ev -> { if (timingLevel != null && ev.getServer() == timingLevel.getServer())
                    tickStarted = System.nanoTime(); });
        NeoForge.EVENT_BUS.addListener(
                ServerTickEvent.Post.class,
                ev -> {
                    if (timingLevel == null || ev.getServer() != timingLevel.getServer()
                            || tickStarted == 0 || FRAMES.size() >= 256) return;
                    // Resetting tickStarted to 0 keeps a later Post without a matching Pre from
                    // recording a stale interval.
                    long elapsed = System.nanoTime() - tickStarted; tickStarted = 0;
                    var s = InitialSnowCover.statistics(timingLevel);
                    FRAMES.add(new long[]{++frame, elapsed, s.lastNanos(), s.lastColumns()});
                });
    }

    @GameTestHolder("tfcweathersystems_cover_latency")
    @PrefixGameTestTemplate(false)
    public static final class LatencyProof {
        private LatencyProof() {}

        /**
         * Fixture ticket type whose comparator orders positions by their packed long value.
         */
        private static final TicketType<ChunkPos> KEEP = TicketType.create("tfws_cover_fixture",
                Comparator.comparingLong(ChunkPos::toLong));

        /**
         * Lets the worker run on real server ticks for 80 ticks, then checks completion, that no
         * chunk was loaded during work, and a worker p95 of at most 2 ms. The fixture is closed by
         * hand because the checks run in a delayed callback after this method returns.
         */
        @GameTest(template = "snow_startup_empty", batch = "tfws_cover1210_latency", skyAccess = true, timeoutTicks = 120)
        public static void automaticWorkerRunsOnActualServerTicks(GameTestHelper helper) throws Exception {
            var f = new SnowStartupGameTests.Fixture(helper, -1f, d -> -17.0);
            var held = new ArrayList<ChunkPos>();
            try {
            var chunks = new ArrayList<LevelChunk>();
            for (int i = 0; i < 18; i++) chunks.add(f.arena(i, false));
            // Holds each chunk and its 8 neighbors with a distance-0 region ticket; held removes
            // duplicates where neighborhoods overlap, so each ticket is added and removed exactly
            // once.
            for (var chunk : chunks) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                var pos = new ChunkPos(chunk.getPos().x + dx, chunk.getPos().z + dz);
                if (!held.contains(pos)) { f.level.getChunkSource().addRegionTicket(KEEP, pos, 0, pos); held.add(pos); }
            }
            SnowMaintenance.clear(f.level); f.settings(true, true, 512, 4096);
            set(f, ServerConfigSnapshot.InitialCover.defaults());
            for (var c : chunks) f.mark(c);
            int loaded = f.level.getChunkSource().getLoadedChunksCount();
            // Clears earlier timing state before setting timingLevel, which starts recording.
            FRAMES.clear(); frame = 0; tickStarted = 0; timingLevel = f.level;
            helper.runAfterDelay(80, () -> {
                // Stops recording before the checks so frames read later are not appended to
                // meanwhile.
                timingLevel = null;
                try {
                    System.out.println("TFWS_ACTUAL_STATE stats=" + InitialSnowCover.statistics(f.level)
                            + " gameTime=" + f.level.getGameTime()
                            + " serverTick=" + f.level.getServer().getTickCount()
                            + " samples=" + FRAMES.size());
                    check(chunks.stream().allMatch(c -> f.depth(c) == 256),
                            "Automatic level-tick worker left incomplete cover");
                    check(InitialSnowCover.statistics(f.level).chunkLoadsDuringWork() == 0,
                            "Initial worker loaded a chunk inside its own slice");
                    // Takes worker times from frames after the tenth in which columns were
                    // processed; whole-tick times use every frame after the tenth.
                    var ready = FRAMES.stream().filter(v -> v[0] > 10 && v[3] > 0)
                            .map(v -> v[2]).sorted().toList();
                    var whole = FRAMES.stream().filter(v -> v[0] > 10)
                            .map(v -> v[1]).sorted().toList();
                    check(!ready.isEmpty() && !whole.isEmpty(), "Missing actual server-tick samples");
                    long worker95 = ready.get(Math.min(ready.size() - 1, (int) (ready.size() * 0.95)));
                    long server95 = whole.get(Math.min(whole.size() - 1, (int) (whole.size() * 0.95)));
                    for (var v : FRAMES)
                        System.out.println("TFWS_NATIVE_FRAME," + v[0] + "," + v[1] + "," + v[2] + "," + v[3]);
                    System.out.println("TFWS_LOCAL_COVER actualServerTicks=" + FRAMES.size()
                            + " warmedWorkerSamples=" + ready.size()
                            + " workerP95Micros=" + worker95 / 1000.0
                            + " wholeServerP95Micros=" + server95 / 1000.0
                            + " loadedBefore=" + loaded
                            + " loadedAfter=" + f.level.getChunkSource().getLoadedChunksCount());
                    // 2_000_000 nanoseconds is 2 ms.
                    check(worker95 <= 2_000_000, "Ready-scene worker p95 exceeded2ms: " + worker95);
                    helper.succeed();
                } catch (AssertionError e) {
                    // Assertion failures in the delayed callback are reported through helper.fail
                    // rather than thrown.
                    helper.fail(e.getMessage());
                } finally {
                    // Runs whether the checks pass or fail: it drops frames, releases every ticket
                    // and closes the fixture.
                    FRAMES.clear();
                    for (var pos : held) f.level.getChunkSource().removeRegionTicket(KEEP, pos, 0, pos);
                    f.close();
                }
            });
            } catch (Exception | AssertionError e) {
                // Handles setup that fails before the callback is scheduled, stopping recording,
                // releasing tickets and closing the fixture before rethrowing.
                timingLevel = null; FRAMES.clear();
                for (var pos : held) f.level.getChunkSource().removeRegionTicket(KEEP, pos, 0, pos);
                f.close(); throw e;
            }
        }
    }

    /**
     * Throws AssertionError with the message when the condition is false.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new AssertionError(message);
    }
}
