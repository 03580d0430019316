/*
 * Game tests that drive TFC's native snow catch-up over prepared chunks and check how it works
 * with this mod's historical snow plans, initial cover and regional weather fronts. Each test
 * builds a SnowStartupGameTests.Fixture, backdates a chunk's last random tick, runs catchUp and
 * compares snow depth and context state before and after. catchUp picks between calling
 * onTickChunk per chunk and a reflective call to TFC's tickCatchUp, based on the installed TFC
 * version. For that call it temporarily swaps the chunk holders' ticking futures and other chunks'
 * tick times, then restores them in a finally block.
 */
package com.norrirex.tfcweathersystems.gametest;

import com.norrirex.tfcweathersystems.compat.CompatibilityPolicy;
import com.norrirex.tfcweathersystems.snow.HistoricalSnowPlan;
import com.norrirex.tfcweathersystems.snow.InitialSnowCover;
import com.norrirex.tfcweathersystems.snow.SnowAttachments;
import com.norrirex.tfcweathersystems.snow.SnowOpportunityContext;
import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.IntermittentPattern;
import com.norrirex.tfcweathersystems.weather.RegionKey;
import com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor;
import com.norrirex.tfcweathersystems.weather.WeatherService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.world.chunkdata.ChunkData;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * TFC-history and regional-weather compatibility tests. Each history fixture
 * uses one exact Calendar span without waiting.
 */
@GameTestHolder("tfcweathersystems_snow_compat")
@PrefixGameTestTemplate(false)
public final class TfcSnowCompatibilityGameTests {
    /**
     * Only the static test methods are used; the class is never instantiated.
     */
    private TfcSnowCompatibilityGameTests() {
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_tfc4213", skyAccess = true, timeoutTicks = 60)
    public static void multipleHistoricalChunksOwnSeparateContributionPlans(GameTestHelper helper) throws Exception {
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, 1.0f, p -> 10.0d)) {
            f.settings(true, false, 512, 16);
            LevelChunk first = f.arena(0, false);
            LevelChunk second = f.arena(1, false);
            // Set once, on the first temperature query for the second chunk, so the leak check
            // runs a single time.
            AtomicBoolean seen = new AtomicBoolean();
            // An outer plan stays open around both catch-ups so the test can prove native history
            // neither replaces nor fills the caller's plan.
            HistoricalSnowPlan parent = HistoricalSnowPlan.beginActive();
            try {
                f.temperatureAt = p -> {
                    // Shifting x right by 4 gives the chunk column, so this fires only inside the
                    // second chunk; by then the first chunk's plan must be gone and a fresh, empty
                    // one active.
                    if ((p.getX() >> 4) == second.getPos().x && seen.compareAndSet(false, true)) {
                        check(HistoricalSnowPlan.activeOrNull() != null
                                        && HistoricalSnowPlan.activeOrNull().size() == 0,
                                "Previous chunk's historical plan leaked into its neighbor");
                    }
                    return f.temperature;
                };

                // Backdating both chunks by 16,000 ticks gives each one the same history span to
                // replay.
                long previous = Calendars.SERVER.getTicks() - 16_000L;
                ChunkData.get(first).setLastRandomTick(first, previous);
                ChunkData.get(second).setLastRandomTick(second, previous);
                catchUp(f.level, first, second);
                check(seen.get() && f.depth(first) > 0 && f.depth(second) > 0,
                        "Native history did not process both prepared chunks");
                check(HistoricalSnowPlan.activeOrNull() == parent && parent.size() == 0
                                && !SnowOpportunityContext.isActive(),
                        "Native history changed an outer caller's contribution plan");

                // A second pass with no new backdating must leave the total depth unchanged,
                // because the first pass moved each chunk's last random tick forward.
                int before = f.depth(first) + f.depth(second);
                catchUp(f.level, first, second);
                check(f.depth(first) + f.depth(second) == before, "Consumed history replayed");
            } finally {
                HistoricalSnowPlan.endActive(parent);
            }
        }
        helper.succeed();
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_tfc4213", skyAccess = true, timeoutTicks = 60)
    public static void freshHistoryDoesNotDuplicateInitialCoverAndOptOutRestoresNative(GameTestHelper helper)
            throws Exception {
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, 1.0f, p -> -17.0d)) {
            f.settings(true, true, 512, 16);
            LevelChunk fresh = f.arena(0, false);
            // The chunk is marked for initial cover before history runs, so the first history pass
            // must defer to that cover instead of placing its own snow.
            f.mark(fresh);
            // A last tick of Integer.MIN_VALUE is what this test treats as a chunk that has never
            // had history.
            ChunkData.get(fresh).setLastRandomTick(fresh, Integer.MIN_VALUE);
            catchUp(f.level, fresh);
            check(f.depth(fresh) == 0, "Native first history bypassed single-cover ownership");
            check(fresh.getData(SnowAttachments.INITIAL_COVER).historyHandled(),
                    "First history completion was not recorded");

            f.finish(fresh);
            // A 16x16 chunk has 256 columns, so 256 means exactly one layer in every column.
            check(f.depth(fresh) == 256, "Initial cover did not finish at exactly one layer per column");

            // With integration switched off, native TFC catch-up alone must still add snow to a
            // backdated chunk.
            f.settings(false, false, 512, 16);
            f.generalOff();
            LevelChunk nativeChunk = f.arena(1, false);
            ChunkData.get(nativeChunk).setLastRandomTick(
                    nativeChunk, Calendars.SERVER.getTicks() - 16_000L);
            catchUp(f.level, nativeChunk);
            check(f.depth(nativeChunk) > 0, "Disabled integration did not preserve native TFC catch-up");
        }
        helper.succeed();
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_tfc4213", skyAccess = true, timeoutTicks = 60)
    public static void failedHistoryClosesContextsWithoutConsumingProgress(GameTestHelper helper) throws Exception {
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, 1.0f, p -> -17.0d)) {
            LevelChunk chunk = f.arena(0, false);
            f.mark(chunk);
            // Kept as a long so it compares directly with getLastRandomTick after the failed pass.
            long previous = Integer.MIN_VALUE;
            ChunkData.get(chunk).setLastRandomTick(chunk, previous);
            // The hook throws only while a historical plan is active, so the failure happens
            // inside native catch-up and not during setup.
            f.temperatureAt = p -> {
                if (HistoricalSnowPlan.activeOrNull() != null) {
                    throw new IllegalArgumentException("Expected catch-up fixture failure");
                }
                return -19.0d;
            };

            boolean failed = false;
            try {
                // This catch works only because catchUp unwraps InvocationTargetException and
                // rethrows the cause.
                catchUp(f.level, chunk);
            } catch (IllegalArgumentException expected) {
                failed = true;
            }
            check(failed, "Native failure fixture was not reached");
            check(HistoricalSnowPlan.activeOrNull() == null && !SnowOpportunityContext.isActive()
                            && !InitialSnowCover.suppressing(f.level),
                    "Failed native pass retained a snow context");
            // The failure must leave the chunk's last tick and its history flag untouched, so a
            // later pass can retry.
            check(ChunkData.get(chunk).getLastRandomTick() == previous
                            && !chunk.getData(SnowAttachments.INITIAL_COVER).historyHandled(),
                    "Failed history was consumed");

            // Removing the throwing hook must let the same chunk finish history normally.
            f.temperatureAt = p -> -19.0d;
            catchUp(f.level, chunk);
            check(chunk.getData(SnowAttachments.INITIAL_COVER).historyHandled(),
                    "A clean retry could not finish history");
        }
        helper.succeed();
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_tfc4213", skyAccess = true, timeoutTicks = 60)
    public static void regionalSnowReachesCurrentAndHistoricalNativePaths(GameTestHelper helper) throws Exception {
        // Saved so the outer finally can undo the 8,000-tick skip and later tests see the starting
        // calendar.
        long originalCalendar = Calendars.SERVER.getCalendarTicks();
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, -1.0f, p -> 10.0d)) {
            f.settings(true, false, 512, 16);
            LevelChunk c = f.arena(0, false);
            BlockPos pos = f.pos(c, 8, 8);
            WeatherService service = WeatherService.get(f.level);
            long now = Calendars.SERVER.getCalendarTicks();
            // Math.floorDiv by 24,000 ticks gives the current calendar day; the front is centred
            // on this chunk's column at (8, 8).
            long id = service.savedData().allocateAdminEventId();
            WeatherFrontDescriptor front = new WeatherFrontDescriptor(
                    id, BuiltinWeatherEvents.BLIZZARD, 42L, RegionKey.containing(pos, 2048),
                    Math.floorDiv(now, 24_000L), now - 100L, now + 24_000L,
                    pos.getX(), pos.getZ(), 0.0d, 0.0d, 256.0f, 256.0f, 0.0f,
                    0.30f, 1.0f, 1.0f, 0L, 0L, 6_000L, 18_000L,
                    0.65f, IntermittentPattern.CONTINUOUS, 0.65f, 1.0f, 2, true, null);
            check(service.addForcedEvent(front), "Could not create the regional fixture");
            try {
                // Setting the last tick to now keeps the direct ticks below on the current-weather
                // path rather than the history path.
                ChunkData.get(c).setLastRandomTick(c, Calendars.SERVER.getTicks());
                // 4,096 direct ticks give the random snow placement enough tries to put down at
                // least one layer.
                for (int i = 0; i < 4096; i++) {
                    WeatherHelpers.onTickChunk(f.level, c);
                }
                int current = f.depth(c);
                check(current > 0, "Regional Blizzard did not place current snow");

                long previous = Calendars.SERVER.getTicks();
                // The calendar is moved ahead while the last tick stays at the old time, so
                // catch-up replays 8,000 ticks under the active front.
                Calendars.SERVER.skipForwardBy(8_000L);
                ChunkData.get(c).setLastRandomTick(c, previous);
                catchUp(f.level, c);
                check(f.depth(c) > current, "Regional Blizzard history did not deepen snow");
            } finally {
                // The forced front is stopped even when a check fails, so it does not affect later
                // tests.
                service.stopEvent(id, pos);
            }
        } finally {
            // Skipping by a negative delta returns the calendar to its value from before the test.
            Calendars.SERVER.skipForwardBy(originalCalendar - Calendars.SERVER.getCalendarTicks());
        }
        helper.succeed();
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_tfc4213", skyAccess = true, timeoutTicks = 60)
    public static void thinCoveredHistoryCanDeepenAndWarmHistoryCanMelt(GameTestHelper helper) throws Exception {
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, 1.0f, p -> 10.0d)) {
            f.settings(true, false, 512, 16);
            LevelChunk c = f.arena(0, true);
            ChunkData.get(c).setLastRandomTick(c, Calendars.SERVER.getTicks() - 16_000L);
            catchUp(f.level, c);
            int deep = f.depth(c);
            // Above 256 means at least one column got more than the single starting layer, so
            // existing thin cover did not block more snow.
            check(deep > 256, "Existing thin cover stopped deep historical snow");

            // Warm, dry conditions are then replayed over the same span, so depth must fall below
            // the deep total.
            f.temperature = 8.0f;
            f.rain = -1.0f;
            ChunkData.get(c).setLastRandomTick(c, Calendars.SERVER.getTicks() - 16_000L);
            catchUp(f.level, c);
            check(f.depth(c) < deep, "Warm historical melt was blocked by the new adapter");
        }
        helper.succeed();
    }

    static void catchUp(ServerLevel level, LevelChunk... targets) throws Exception {
        // The installed TFC version decides which catch-up entry point exists.
        String version = ModList.get().getModContainerById("tfc").orElseThrow()
                .getModInfo().getVersion().toString();
        // When snow ticks are not split, onTickChunk on each target is the whole catch-up.
        if (!CompatibilityPolicy.splitSnowTicks(version)) {
            for (LevelChunk chunk : targets) {
                WeatherHelpers.onTickChunk(level, chunk);
            }
            return;
        }

        ChunkMap map = level.getChunkSource().chunkMap;
        // Promoting the chunk map is done first so that getChunks returns the holder map that
        // tickCatchUp reads.
        Method promote = ChunkMap.class.getDeclaredMethod("promoteChunkMap");
        promote.setAccessible(true);
        promote.invoke(map);

        Method getter = ChunkMap.class.getDeclaredMethod("getChunks");
        getter.setAccessible(true);
        Iterable<ChunkHolder> holders = (Iterable<ChunkHolder>) getter.invoke(map);
        Field ticking = ChunkHolder.class.getDeclaredField("tickingChunkFuture");
        ticking.setAccessible(true);
        IdentityHashMap<ChunkHolder, Object> oldFutures = new IdentityHashMap<>();
        IdentityHashMap<LevelChunk, Long> oldTimes = new IdentityHashMap<>();
        // Each target is removed once its holder is found; anything left over means a target has
        // no visible holder.
        ArrayList<LevelChunk> wanted = new ArrayList<>(List.of(targets));
        try {
            for (ChunkHolder holder : holders) {
                LevelChunk selected = null;
                for (LevelChunk target : targets) {
                    if (holder.getPos().equals(target.getPos())) {
                        selected = target;
                        break;
                    }
                }
                if (selected != null) {
                    // The holder's future is replaced only when it does not already expose the
                    // target, and only replaced holders are recorded for restoring.
                    if (holder.getTickingChunk() != selected) {
                        oldFutures.put(holder, ticking.get(holder));
                        ticking.set(holder, CompletableFuture.completedFuture(ChunkResult.of(selected)));
                    }
                    check(holder.getTickingChunk() == selected,
                            "Prepared native holder did not expose the target");
                    wanted.remove(selected);
                } else if (holder.getTickingChunk() != null) {
                    LevelChunk other = holder.getTickingChunk();
                    ChunkData data = ChunkData.get(other);
                    oldTimes.put(other, data.getLastRandomTick());
                    data.setLastRandomTick(other, Calendars.SERVER.getTicks());
                }
            }
            check(wanted.isEmpty(), "Prepared chunk absent from native visible holder map");
            try {
                // tickCatchUp is reached by reflection, since it is looked up only on TFC versions
                // that split snow ticks.
                WeatherHelpers.class.getMethod("tickCatchUp", ServerLevel.class).invoke(null, level);
            } catch (InvocationTargetException wrapped) {
                // The cause is rethrown directly, so callers such as the failure test can catch
                // the real exception type.
                if (wrapped.getCause() instanceof Exception cause) {
                    throw cause;
                }
                if (wrapped.getCause() instanceof Error error) {
                    throw error;
                }
                throw wrapped;
            }
        } finally {
            // Restoring runs in finally, so holders and tick times return to their earlier state
            // even when catch-up throws.
            for (var entry : oldFutures.entrySet()) {
                ticking.set(entry.getKey(), entry.getValue());
            }
            for (var entry : oldTimes.entrySet()) {
                ChunkData.get(entry.getKey()).setLastRandomTick(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * An AssertionError is an Error, so handlers that catch only IllegalArgumentException do not
     * hide it, and it still closes the fixture through try-with-resources.
     */
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError(message);
        }
    }
}
