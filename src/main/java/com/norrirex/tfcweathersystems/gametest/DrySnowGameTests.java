/*
 * Game tests for the tfws_dry127 batch that check snow is refused when current weather is dry,
 * while native ice, explicit calendar-skip history, forced regional snow and dry settling still
 * work. Each test builds a SnowStartupGameTests.Fixture on the empty startup template. It then
 * drives native TFC chunk ticks, history catch-up, the SnowWorkScheduler queue or the placement
 * policy directly. A failed check throws before helper.succeed is reached. Tests that move the
 * server calendar skip it back by the difference in a finally block, so later tests in the batch
 * start from the same calendar time.
 */
package com.norrirex.tfcweathersystems.gametest;

import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.mixin.WeatherHelpersAccess;
import com.norrirex.tfcweathersystems.persistence.WeatherSavedData;
import com.norrirex.tfcweathersystems.snow.SnowColumn;
import com.norrirex.tfcweathersystems.snow.SnowOpportunityContext;
import com.norrirex.tfcweathersystems.snow.SnowPlacementPolicy;
import com.norrirex.tfcweathersystems.snow.SnowRuntimeSettings;
import com.norrirex.tfcweathersystems.snow.SnowSettlingController;
import com.norrirex.tfcweathersystems.snow.SnowTimeSkips;
import com.norrirex.tfcweathersystems.snow.SnowWorkScheduler;
import com.norrirex.tfcweathersystems.weather.BuiltinWeatherEvents;
import com.norrirex.tfcweathersystems.weather.IntermittentPattern;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.RegionKey;
import com.norrirex.tfcweathersystems.weather.WeatherFrontDescriptor;
import com.norrirex.tfcweathersystems.weather.WeatherObservation;
import com.norrirex.tfcweathersystems.weather.WeatherService;
import com.norrirex.tfcweathersystems.wind.WeatherClimateProvider;

import java.util.Arrays;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.calendar.ServerCalendar;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.world.chunkdata.ChunkData;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("tfcweathersystems_dry")
@PrefixGameTestTemplate(false)
public final class DrySnowGameTests {
private DrySnowGameTests() {}

/**
 * Read from a JVM system property. When it is true, the first two tests invert their expectation
 * and require dry snow to appear, and the printed TFWS_DRY_PROOF lines record which mode ran.
 */
private static final boolean BASELINE =
Boolean.getBoolean("tfcweathersystems.drySnowBaseline");

/**
 * Runs 4,096 native chunk ticks under an observation that must resolve as dry. It requires no
 * snow, or some snow when BASELINE is set.
 */
@GameTest(template = "snow_startup_empty", batch = "tfws_dry127",
skyAccess = true, timeoutTicks = 40)
public static void currentAveragedWetInstantDry(GameTestHelper helper)
throws Exception {
try (var f = new SnowStartupGameTests.Fixture(helper, .7F, p -> 10.0)) {
f.instantaneousRainfall = 100;
var c = f.arena(0, false);
var pos = f.pos(c, 8, 8);
var observed = WeatherObservation.resolve(
f.level, pos, Calendars.SERVER.getCalendarTicks(),
WeatherApi.query(f.level, pos));
check(observed.intensity() == 0
&& observed.precipitation() == PrecipitationMode.DRY,
"Fixture is not canonically dry");
// Setting the last random tick to the current tick leaves no elapsed interval to catch up, so the
// ticks below test current-weather placement only.
ChunkData.get(c).setLastRandomTick(c, Calendars.SERVER.getTicks());
for (var i = 0; i < 4_096; i++) WeatherHelpers.onTickChunk(f.level, c);
var layers = f.depth(c);
System.out.println("TFWS_DRY_PROOF origin=CURRENT_AVERAGED intensity="
+ observed.intensity() + " layers=" + layers
+ " baseline=" + BASELINE);
check(BASELINE ? layers > 0 : layers == 0,
"Unexpected dry current snow: " + layers);
}
helper.succeed();
}

/**
 * Starts from a dry fixture (-1) with one snow layer already placed and queues 3 more layers. A
 * write budget of 8 would allow all 3, so zero writes shows the queue rejects them for dry weather
 * rather than for lack of budget.
 */
@GameTest(template = "snow_startup_empty", batch = "tfws_dry127",
skyAccess = true, timeoutTicks = 40)
public static void deferredSnowWithoutCurrentWeather(GameTestHelper helper)
throws Exception {
try (var f = new SnowStartupGameTests.Fixture(helper, -1, p -> 10.0)) {
var c = f.arena(0, false);
var pos = f.pos(c, 8, 8);
f.level.setBlock(pos, Blocks.SNOW.defaultBlockState(), 3);
var queue = new SnowWorkScheduler();
queue.schedule(pos, 3, 64, 16, 16);
var writes = queue.tick(f.level, 8);
System.out.println("TFWS_DRY_PROOF origin=DEFERRED intensity=0 writes="
+ writes + " baseline=" + BASELINE);
check(BASELINE ? writes == 3 : writes == 0,
"Deferred dry snow was not rejected");
}
helper.succeed();
}

/**
 * Checks the reference behaviour: after f.generalOff(), the same dry-observed setup as the first
 * test must still grow snow through native ticks. Raising instantaneous rainfall to 500 and
 * enabling settings must then let two placements build at least two layers.
 */
@GameTest(template = "snow_startup_empty", batch = "tfws_dry127",
skyAccess = true, timeoutTicks = 40)
public static void dryNativeReferenceAndCurrentSnow(GameTestHelper helper)
throws Exception {
try (var f = new SnowStartupGameTests.Fixture(helper, .7F, p -> 10.0)) {
f.instantaneousRainfall = 100;
var c = f.arena(0, false);
f.generalOff();
ChunkData.get(c).setLastRandomTick(c, Calendars.SERVER.getTicks());
for (var i = 0; i < 4_096; i++) WeatherHelpers.onTickChunk(f.level, c);
check(f.depth(c) > 0,
"Native reference did not reproduce averaged-wet snow");
System.out.println("TFWS_DRY_PROOF origin=NATIVE_REFERENCE layers="
+ f.depth(c));
f.instantaneousRainfall = 500;
f.settings(true, true, 32, 16);
var pos = f.pos(c, 8, 8);
f.snow(pos, -17, .7F, 1);
f.snow(pos, -17, .7F, 2);
check(SnowColumn.layers(f.level.getBlockState(pos)) >= 2,
"Real current snow did not grow");
}
helper.succeed();
}

/**
 * Checks that ordinary chunk history grants no snow. Only an explicit calendar skip recorded in
 * the ledger may add historical snow, and it may do so only once. A chunk marked with the fresh
 * sentinel must not use that skip.
 */
@GameTest(template = "snow_startup_empty", batch = "tfws_dry127",
skyAccess = true, timeoutTicks = 40)
public static void dryHistoryRequiresExplicitIntervalAndCannotReplay(
GameTestHelper helper) throws Exception {
var original = Calendars.SERVER.getCalendarTicks();
try (var f = new SnowStartupGameTests.Fixture(helper, -1, p -> 10.0)) {
var c = f.arena(0, true);
var now = Calendars.SERVER.getCalendarTicks();
// The history is wet and the present is dry: for example, t = now - 2 returns 1.0, and t = now - 1
// or later returns -1.0.
f.rainAt = t -> t < now - 1 ? 1.0 : -1.0;
// Backdating the last random tick by 8,000 ticks gives catch-up an elapsed interval that no
// calendar skip covers, so it must add nothing.
ChunkData.get(c).setLastRandomTick(
c, Calendars.SERVER.getTicks() - 8_000);
var before = f.depth(c);
TfcSnowCompatibilityGameTests.catchUp(f.level, c);
check(f.depth(c) == before, "Ordinary dry chunk history added snow");
var beforeSkip = Calendars.SERVER.getTicks();
Calendars.SERVER.skipForwardBy(24_000);
var end = Calendars.SERVER.getCalendarTicks();
f.rainAt = t -> t < end - 1 ? 1.0 : -1.0;
// Pointing the last random tick at the calendar's position before the 24,000-tick skip lets
// catch-up cover exactly the skipped interval.
ChunkData.get(c).setLastRandomTick(c, beforeSkip);
check(SnowTimeSkips.epoch(f.level) > 0, "Calendar ledger was not started");
TfcSnowCompatibilityGameTests.catchUp(f.level, c);
var after = f.depth(c);
check(after > before, "Explicit skipped historical snow was lost");
// A second catch-up over the same chunk must find the skip already consumed and leave the depth
// unchanged.
TfcSnowCompatibilityGameTests.catchUp(f.level, c);
check(f.depth(c) == after, "Consumed skip replayed historical snow");
var fresh = f.arena(1, false);
// Integer.MIN_VALUE acts as a never-ticked sentinel, so this chunk's history would span every
// recorded skip.
ChunkData.get(fresh).setLastRandomTick(fresh, Integer.MIN_VALUE);
TfcSnowCompatibilityGameTests.catchUp(f.level, fresh);
check(f.depth(fresh) == 0,
"Fresh sentinel used an old skip as snowfall permission");
System.out.println("TFWS_DRY_PROOF history=explicit-only before="
+ before + " after=" + after);
} finally {
// Runs even when a check throws. A negative difference moves the calendar back to where the test
// began.
Calendars.SERVER.skipForwardBy(original - Calendars.SERVER.getCalendarTicks());
}
helper.succeed();
}

/**
 * Checks that queued extra layers are rechecked when the queue ticks, not when they are scheduled.
 * Work is dropped when rain ends, when it is more than 20 ticks old, or when a new roof appears.
 * Unloaded targets are dropped without loading chunks, and each one still uses up the budget. The
 * test then measures warm placement-policy cost.
 */
@GameTest(template = "snow_startup_empty", batch = "tfws_dry127",
skyAccess = true, timeoutTicks = 40)
public static void queueRevalidatesRainAgeRoofAndLoadedBudget(
GameTestHelper helper) throws Exception {
try (var f = new SnowStartupGameTests.Fixture(helper, .6F, p -> 10.0)) {
var c = f.arena(0, true);
var pos = f.pos(c, 8, 8);
var now = f.level.getGameTime();
var origin = new SnowOpportunityContext.Data(
Calendars.SERVER.getCalendarTicks(), 0, .6, -17,
false, false, 0);
var q = new SnowWorkScheduler();
q.schedule(pos, 2, 64, 16, 32, origin, now);
f.rain = -1;
// With rain gone, the tasks must be removed as well as skipped; a queue count of zero proves they
// are not kept for retry.
check(q.tick(f.level, 8) == 0 && q.queuedTasks() == 0,
"Rain ending did not discard extras");
f.rain = .6F;
// Scheduled 21 ticks before the current game time, the work is one tick past the limit. The next
// schedule, 20 ticks back, sits exactly on it and must still write both layers.
q.schedule(pos, 2, 64, 16, 32, origin, now - 21);
check(q.tick(f.level, 8) == 0, "Expired work was applied");
q.schedule(pos, 2, 64, 16, 32, origin, now - 20);
check(q.tick(f.level, 8) == 2, "Exact age limit lost valid extras");
// A stone block three blocks above the target counts as a new roof placed after scheduling.
f.level.setBlock(pos.above(3), Blocks.STONE.defaultBlockState(), 3);
q.schedule(pos, 2, 64, 16, 32, origin, now);
check(q.tick(f.level, 8) == 0,
"Deferred work placed snow under a new roof");
var loaded = f.level.getChunkSource().getLoadedChunksCount();
// Each offset is 16 blocks further along X, so each of the 8 tasks targets a different chunk far
// from the arena.
for (var i = 0; i < 8; i++)
q.schedule(pos.offset(100_000 + i * 16, 0, 0), 1,
64, 16, 32, origin, now);
// A budget of 3 examines and drops 3 unloaded tasks without writing any, leaving 8 - 3 = 5 queued.
// Unloaded work therefore counts against the budget.
check(q.tick(f.level, 3) == 0 && q.queuedTasks() == 5,
"Stale queue examinations exceeded write budget");
q.tick(f.level, 8);
check(q.queuedTasks() == 0 && f.level.getChunkSource()
.getLoadedChunksCount() == loaded,
"Unloaded work retried or loaded chunks");
q.schedule(pos, 1, 64, 16, 32, origin, now);
q.clear();
check(q.queuedLayers() == 0, "Queue cleanup retained layers");
// 256 untimed calls warm up the path, so the timing below measures steady-state cost.
for (var i = 0; i < 256; i++)
SnowPlacementPolicy.resolve(f.level, pos, origin);
var costs = new long[512];
var total = 0L;
for (var i = 0; i < costs.length; i++) {
var started = System.nanoTime();
SnowPlacementPolicy.resolve(f.level, pos, origin);
costs[i] = System.nanoTime() - started;
total += costs[i];
}
Arrays.sort(costs);
check(f.level.getChunkSource().getLoadedChunksCount() == loaded,
"Snow admission loaded a chunk");
System.out.println("TFWS_DRY_COST warmQueries=512 meanMicros="
+ total / 512_000.0 + " p95Micros=" + costs[486] / 1_000.0
+ " loaded=" + loaded);
}
helper.succeed();
}

/**
 * Pushes a historical context with a Long.MIN_VALUE start and epoch 0. Initial snow must then be
 * refused, but TFC's private ice step must still freeze water. Closing the try block pops the
 * pushed context.
 */
@GameTest(template = "snow_startup_empty", batch = "tfws_dry127",
skyAccess = true, timeoutTicks = 40)
public static void missingHistoryDoesNotBlockNativeIceOrPermitSnow(
GameTestHelper helper) throws Exception {
try (var f = new SnowStartupGameTests.Fixture(helper, -1, p -> 10.0)) {
var c = f.arena(0, false);
var pos = f.pos(c, 8, 8);
var missing = new SnowOpportunityContext.Data(
Calendars.SERVER.getCalendarTicks(), 0, 0, -19,
false, false, 0).historical(Long.MIN_VALUE, 0);
try (var ignored = SnowOpportunityContext.push(missing)) {
check(!WeatherHelpersAccess.tfws$placeInitialSnow(
f.level, pos, f.level.getBlockState(pos)),
"Missing historical context created snow");
f.level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
// The private method is reached by reflection. It is called for the position above the water, and
// the water block itself must turn to ice.
var ice = WeatherHelpers.class.getDeclaredMethod(
"handleSnowAccumulation", ServerLevel.class, BlockPos.class);
ice.setAccessible(true);
ice.invoke(null, f.level, pos.above());
check(f.level.getBlockState(pos).is(Blocks.ICE),
"Snow admission blocked native ice fallback");
}
}
helper.succeed();
}

/**
 * Checks three cases. A warm actual surface temperature of -1 must override a colder -17 context.
 * Turning off the natural quantity setting must not bypass the dry-snow guard. Only a
 * SnowAdmission with its first flag false must restore native placement of one layer.
 */
@GameTest(template = "snow_startup_empty", batch = "tfws_dry127",
skyAccess = true, timeoutTicks = 40)
public static void actualSurfaceTemperatureAndNaturalOptOut(
GameTestHelper helper) throws Exception {
try (var f = new SnowStartupGameTests.Fixture(helper, .6F, p -> 10.0)) {
var c = f.arena(0, false);
var pos = f.pos(c, 8, 8);
f.temperature = -1;
f.snow(pos, -17, .6F, 0);
check(f.depth(c) == 0, "Stale cold context overrode warm actual surface");
f.temperature = -19;
f.instantaneousRainfall = 100;
f.settings(false, true, 32, 16);
f.snow(pos, -17, .6F, 0);
check(f.depth(c) == 0,
"Natural quantity opt-out bypassed dry-snow guard");
f.admission(new ServerConfigSnapshot.SnowAdmission(false,
ServerConfigSnapshot.HistoricalSnowMode.CURRENT_ONLY, 20));
f.snow(pos, -17, .6F, 0);
check(SnowColumn.layers(f.level.getBlockState(pos)) == 1,
"Explicit current-guard opt-out did not restore native placement");
}
helper.succeed();
}

/**
 * The next three tests rerun existing SnowStartupGameTests scenarios under this batch and
 * template.
 */
@GameTest(template = "snow_startup_empty", batch = "tfws_dry127",
skyAccess = true, timeoutTicks = 40)
public static void nativeNaturalPileAndExistingLayerRegression(
GameTestHelper helper) throws Exception {
SnowStartupGameTests.naturalSixtyPercentSnowPlacesAndDeepensAtColdSurface(helper);
}

@GameTest(template = "snow_startup_empty", batch = "tfws_dry127",
skyAccess = true, timeoutTicks = 40)
public static void freshDryInitialCoverRegression(GameTestHelper helper)
throws Exception {
SnowStartupGameTests.initialCoverUsesStrictFivePointMeanAndOnlyOneLayer(helper);
}

@GameTest(template = "snow_startup_empty", batch = "tfws_dry127",
skyAccess = true, timeoutTicks = 40)
public static void initialRoofIceAndCleanupRegression(GameTestHelper helper)
throws Exception {
SnowStartupGameTests.initialSuppressionKeepsNativeIceRoofsAndExceptionalCleanup(helper);
}

/**
 * Checks two separate reasons. First, deferred work tied to a forced regional event is dropped
 * once that event stops. Second, dry settling can still move snow while keeping total depth and
 * leaving the last layer in place.
 */
@GameTest(template = "snow_startup_empty", batch = "tfws_dry127",
skyAccess = true, timeoutTicks = 40)
public static void regionalSnowStopAndDryTransferKeepTheirSeparateReasons(
GameTestHelper helper) throws Exception {
var originalCalendar = Calendars.SERVER.getCalendarTicks();
try (var f = new SnowStartupGameTests.Fixture(helper, -1, p -> 10.0)) {
var c = f.arena(0, false);
var pos = f.pos(c, 8, 8);
var service = WeatherService.get(f.level);
// Takes the earliest effective calendar tick among the saved profiles, or the starting time when
// there are none. The calendar is only ever moved forward to reach it.
var first = service.savedData().profiles().stream()
.mapToLong(p -> p.effectiveFromCalendarTick()).min()
.orElse(originalCalendar);
if (first > Calendars.SERVER.getCalendarTicks()) {
Calendars.SERVER.skipForwardBy(
first - Calendars.SERVER.getCalendarTicks());
}
var now = Calendars.SERVER.getCalendarTicks();
var id = service.savedData().allocateAdminEventId();
var front = new WeatherFrontDescriptor(
id, BuiltinWeatherEvents.BLIZZARD, 42,
RegionKey.containing(pos, 2_048),
Math.floorDiv(now, 24_000), now - 100, now + 24_000,
pos.getX(), pos.getZ(), 0, 0, 32, 32, 0,
.3F, 1, 1, 0, 0,
6_000, 18_000, .65F, IntermittentPattern.CONTINUOUS,
.65F, 1, 2, true, null);
check(service.addForcedEvent(front), "Could not add forced regional snow");
try {
var regional = WeatherApi.query(f.level, pos);
check(regional.precipitation() == PrecipitationMode.SNOW,
"Forced Blizzard was not snow: " + regional
+ " climate=" + WeatherClimateProvider.sample(f.level, pos, now)
+ " profile=" + service.savedData().profileAt(now));
f.snow(pos, -17, 1, 1);
check(SnowColumn.layers(f.level.getBlockState(pos)) >= 2,
"Regional snow did not place multiple layers");
var q = new SnowWorkScheduler();
// The origin carries the event id, so the queue can tie the deferred work to the event that is
// stopped next.
var origin = new SnowOpportunityContext.Data(
now, id, 1, -17, true, true, 1);
q.schedule(pos, 2, 64, 16, 32, origin, f.level.getGameTime());
service.stopEvent(id, pos);
var before = f.depth(c);
check(q.tick(f.level, 8) == 0 && f.depth(c) == before,
"Stopped regional event leaked deferred snow");
// A two-layer column surrounded by a 5×5 ring of air gives settling one layer to move and one it
// must keep.
f.level.setBlock(pos, Blocks.SNOW.defaultBlockState()
.setValue(SnowLayerBlock.LAYERS, 2), 3);
for (var x = 6; x <= 10; x++) for (var z = 6; z <= 10; z++)
if (x != 8 || z != 8) f.level.setBlock(
f.pos(c, x, z), Blocks.AIR.defaultBlockState(), 3);
before = f.depth(c);
var settling = new SnowSettlingController();
var moved = false;
var t = 0;
// Each attempt passes a game time one tick later, for up to 200 tries, and stops at the first
// transfer.
for (; t < 200 && !moved; t++) {
moved = settling.attemptTransfer(
f.level, pos, now, f.level.getGameTime() + t,
SnowRuntimeSettings.current());
}
check(moved && f.depth(c) == before
&& SnowColumn.layers(f.level.getBlockState(pos)) == 1,
"Dry spreading lost mass or removed the last layer");
} finally {
// Stopping the event again here removes the forced front even if a check threw before the first
// stop.
service.stopEvent(id, pos);
}
} finally {
Calendars.SERVER.skipForwardBy(
originalCalendar - Calendars.SERVER.getCalendarTicks());
}
helper.succeed();
}

/**
 * Checks two things. 2,000 reflective calendar server ticks must not add ledger intervals or
 * change the epoch. A deferred origin stamped with a real skip must still write after the chunk's
 * native history is marked consumed, but not after the calendar moves backwards.
 */
@GameTest(template = "snow_startup_empty", batch = "tfws_dry127",
skyAccess = true, timeoutTicks = 40)
public static void normalCalendarTicksDoNotGrantHistoryAndDeferredHistoryKeepsItsOrigin(
GameTestHelper helper) throws Exception {
var original = Calendars.SERVER.getCalendarTicks();
try (var f = new SnowStartupGameTests.Fixture(helper, -1, p -> 10.0)) {
// The skip ledger is read from the overworld's saved data, and its current interval count and
// epoch serve as the baseline.
var ledger = WeatherSavedData
.get(f.level.getServer().overworld()).snowTimeSkips();
var grants = ledger.intervals().size();
var epoch = ledger.epoch();
var serverTick = ServerCalendar.class
.getDeclaredMethod("onServerTick");
serverTick.setAccessible(true);
for (var i = 0; i < 2_000; i++) serverTick.invoke(Calendars.SERVER);
check(ledger.intervals().size() == grants && ledger.epoch() == epoch,
"Normal accelerated ticks created history permission");
var previous = Calendars.SERVER.getTicks();
Calendars.SERVER.skipForwardBy(24_000);
var end = Calendars.SERVER.getCalendarTicks();
f.rainAt = t -> t < end - 1 ? 1.0 : -1.0;
var c = f.arena(0, true);
var pos = f.pos(c, 8, 8);
// The origin lies 4,000 ticks before the end of the skip and is bound to the pre-skip tick and the
// current epoch.
var origin = new SnowOpportunityContext.Data(
end - 4_000, 0, 1, -17, false, false, 0)
.historical(previous, SnowTimeSkips.epoch(f.level));
var q = new SnowWorkScheduler();
q.schedule(pos, 2, 64, 16, 32, origin, f.level.getGameTime());
ChunkData.get(c).setLastRandomTick(
c, Calendars.SERVER.getTicks());
check(q.tick(f.level, 8) == 2,
"Native consumption erased an already-authorized deferred origin");
q.schedule(pos, 2, 64, 16, 32, origin, f.level.getGameTime());
// Moving 1,000 ticks backwards must void the historical permission, so the same scheduled work
// writes nothing.
Calendars.SERVER.skipForwardBy(-1_000);
check(q.tick(f.level, 8) == 0,
"Backward time retained deferred historical permission");
} finally {
Calendars.SERVER.skipForwardBy(
original - Calendars.SERVER.getCalendarTicks());
}
helper.succeed();
}

/**
 * Throwing ends the test before helper.succeed is reached, and the message becomes the failure
 * reason.
 */
static void check(boolean value, String message) {
if (!value) throw new IllegalStateException(message);
}
}
