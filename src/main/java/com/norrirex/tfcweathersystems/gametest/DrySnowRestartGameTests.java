/*
 * Exercises the snow time-skip ledger across server restarts, picking a phase from a system
 * property that defaults to "seed". The "sources" phase drives the time command, the sleep handler
 * and direct calendar skips, then checks what each leaves in the ledger. It also checks that stop
 * and start events around clock shifts add no intervals. The "seed" phase prepares a cold chunk
 * and records one 24000-tick skip. Every other phase expects that saved ledger back after a
 * restart, ticks the chunk once, and compares its snow depth.
 */
package com.norrirex.tfcweathersystems.gametest;

import com.norrirex.tfcweathersystems.persistence.WeatherSavedData;
import com.norrirex.tfcweathersystems.snow.SnowMaintenance;
import com.norrirex.tfcweathersystems.snow.SnowTimeSkips;

import net.dries007.tfc.util.calendar.CalendarEventHandler;
import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.world.chunkdata.ChunkData;
import net.dries007.tfc.world.chunkdata.ForestType;
import net.dries007.tfc.world.chunkdata.LerpFloatLayer;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("tfcweathersystems_dry_restart")
@PrefixGameTestTemplate(false)
public final class DrySnowRestartGameTests {
    private DrySnowRestartGameTests() {
    }

    @GameTest(template = "snow_startup_empty", batch = "tfws_dry_restart", skyAccess = true, timeoutTicks = 40)
    public static void skipGrantAndConsumptionSurviveServerRestart(GameTestHelper helper) throws Exception {
        // Only "sources" and "seed" are matched by name; every other value runs the final branch,
        // where "resume" expects snow to grow and any other name expects none.
        String phase = System.getProperty("tfcweathersystems.drySnowRestartProof", "seed");
        try (SnowStartupGameTests.Fixture f = new SnowStartupGameTests.Fixture(helper, -1.0F, p -> 10D)) {
            // A fixed chunk position lets the seed run and a later run after restart address the
            // same chunk.
            ChunkPos at = new ChunkPos(1900, 1900);
            // The ledger comes from the overworld's saved data, so a later phase reads what an
            // earlier server run stored.
            var ledger = WeatherSavedData.get(f.level.getServer().overworld()).snowTimeSkips();
            if (phase.equals("sources")) {
                long before = Calendars.SERVER.getCalendarTicks();
                // Runs the real "time add 24000" command with output suppressed, so the grant
                // comes from the command path itself.
                f.level.getServer().getCommands().performPrefixedCommand(f.level.getServer()
                        .createCommandSourceStack().withLevel(f.level).withSuppressedOutput(), "time add 24000");
                DrySnowGameTests.check(Calendars.SERVER.getCalendarTicks() > before && !ledger.intervals().isEmpty(),
                        "Actual time command did not grant an explicit interval");
                // Kept only so its start tick can be printed in the summary line.
                var command = ledger.intervals().getLast();
                before = Calendars.SERVER.getCalendarTicks();
                CalendarEventHandler.onPlayersFinishedSleeping(f.level);
                DrySnowGameTests.check(Calendars.SERVER.getCalendarTicks() > before &&
                        ledger.intervals().getLast().fromCalendar() == before, "Actual sleep path did not record its interval");
                before = Calendars.SERVER.getCalendarTicks();
                Calendars.SERVER.skipForwardBy(1000L);
                DrySnowGameTests.check(ledger.intervals().getLast().fromCalendar() == before, "Addon-style calendar API did not record its interval");
                // A backward skip of 100 ticks must wipe every explicit grant, not just trim the
                // newest one.
                Calendars.SERVER.skipForwardBy(-100L);
                DrySnowGameTests.check(ledger.intervals().isEmpty(), "Backward command retained explicit grants");
                var server = f.level.getServer();
                // The clock moves forward while the ledger is stopped, so the following start must
                // align to it without creating an interval.
                SnowTimeSkips.stopped(new ServerStoppedEvent(server));
                Calendars.SERVER.skipForwardBy(1000L);
                SnowTimeSkips.started(new ServerStartedEvent(server));
                DrySnowGameTests.check(ledger.intervals().isEmpty(), "Startup forward alignment invented permission");
                // This forward skip gives the ledger something that the rewind across the next
                // restart must discard.
                Calendars.SERVER.skipForwardBy(1000L);
                long savedEpoch = ledger.epoch();
                SnowTimeSkips.stopped(new ServerStoppedEvent(server));
                Calendars.SERVER.skipForwardBy(-100L);
                SnowTimeSkips.started(new ServerStartedEvent(server));
                // After a rewind during shutdown, startup must both clear the intervals and move
                // to a new epoch.
                DrySnowGameTests.check(ledger.intervals().isEmpty() && ledger.epoch() != savedEpoch,
                        "Startup rewind retained saved permission");
                System.out.println("TFWS_DRY_CLOCK sources=command,sleep,addon backward=cleared startup=checked commandFrom=" + command.fromCalendar());
            } else if (phase.equals("seed")) {
                LevelChunk c = f.arenaAt(at, true);
                long previous = Calendars.SERVER.getTicks();
                var metadata = ChunkData.get(c);
                // Fills the chunk metadata with constant interpolation layers and a grassland
                // forest type, so the result does not depend on world generation.
                metadata.generatePartial(new LerpFloatLayer(500, 500, 500, 500), new LerpFloatLayer(0, 0, 0, 0),
                        new LerpFloatLayer(0, 0, 0, 0), new LerpFloatLayer(-19, -19, -19, -19), ForestType.GRASSLAND);
                // Marks the chunk as ticked at the current time, so the 24000-tick skip below is
                // the only gap it has to catch up.
                metadata.setLastRandomTick(c, previous);
                Calendars.SERVER.skipForwardBy(24000L);
                DrySnowGameTests.check(!ledger.intervals().isEmpty(), "Explicit grant was not captured");
                System.out.println("TFWS_DRY_RESTART phase=seed depth=" + f.depth(c) + " intervals=" + ledger.intervals().size());
            } else {
                LevelChunk c = f.level.getChunk(at.x, at.z);
                int before = f.depth(c);
                DrySnowGameTests.check(!ledger.intervals().isEmpty(), "Saved ledger was not restored");
                var interval = ledger.intervals().getLast();
                // Makes the weather wet before the interval's end and dry from then on; with a
                // toCalendar of 50000, tick 49998 gives 1.0 and tick 49999 gives -1.0.
                f.rainAt = t -> t < interval.toCalendar() - 1L ? 1.0D : -1.0D;
                System.out.println("TFWS_DRY_RESTART_INPUT phase=" + phase + " status=" + ChunkData.get(c).status() +
                        " previous=" + ChunkData.get(c).getLastRandomTick() + " player=" + Calendars.SERVER.getTicks() +
                        " calendar=" + Calendars.SERVER.getCalendarTicks() + " interval=" + interval + " epoch=" + ledger.epoch());
                // A single chunk tick decides whether the saved interval is replayed.
                WeatherHelpers.onTickChunk(f.level, c);
                int after = f.depth(c);
                // In "resume" the saved skip must add snow; in any other phase it was already
                // consumed before the restart and must add nothing.
                if (phase.equals("resume")) DrySnowGameTests.check(after > before, "Saved valid skip was lost");
                else DrySnowGameTests.check(after == before, "Saved consumed skip replayed during dry reload");
                // The maintenance queue must stay at or below 4096 layers after catching up.
                DrySnowGameTests.check(SnowMaintenance.statistics(f.level).queuedLayers() <= 4096, "Queue overflow after restart");
                System.out.println("TFWS_DRY_RESTART phase=" + phase + " before=" + before + " after=" + after + " lastTick=" + ChunkData.get(c).getLastRandomTick());
            }
        }
        helper.succeed();
    }
}
