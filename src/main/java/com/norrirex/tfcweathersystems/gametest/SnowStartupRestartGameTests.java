/*
 * Two-phase restart proof for initial snow cover in chunk 1500,1500. When the restart property is
 * not "resume", the seed phase stages three columns of cover and leaves the chunk's INITIAL_COVER
 * attachment mid-way. With "resume", the test expects that attachment back from disk, complete
 * with its cursor, the handled-history flag and a -17.0 mean temperature. It then finishes the
 * chunk and checks that the attachment is gone.
 */
package com.norrirex.tfcweathersystems.gametest;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.snow.InitialSnowCover;
import com.norrirex.tfcweathersystems.snow.InitialSnowProgress;
import com.norrirex.tfcweathersystems.snow.SnowAttachments;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.world.chunkdata.ChunkData;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("tfcweathersystems_restart")
@PrefixGameTestTemplate(false)
public final class SnowStartupRestartGameTests {
    private SnowStartupRestartGameTests() {}

    @GameTest(template = "snow_startup_empty", batch = "tfws_snow_restart",
            skyAccess = true, timeoutTicks = 40)
    public static void pendingCoverSurvivesRealServerRestart(GameTestHelper helper) throws Exception {
        boolean resume = "resume".equals(System.getProperty("tfcweathersystems.snowStartupRestartProof"));
        try (var f = new SnowStartupGameTests.Fixture(helper, -1.0f,
                pos -> resume ? 20.0 : -17.0)) {
            var cp = new ChunkPos(1500, 1500);
            LevelChunk c = resume ? f.level.getChunk(cp.x, cp.z)
                    : f.arenaAt(cp, false);
            if (resume) {
                require(c.hasData(SnowAttachments.INITIAL_COVER),
                        "Pending chunk attachment was not saved/loaded");
                InitialSnowProgress progress = c.getData(SnowAttachments.INITIAL_COVER);
                require(progress.nextColumn() == 3
                                && progress.historyHandled()
                                && progress.meanTemperature() == -17.0,
                        "Saved cursor, decision or first-history guard changed");
                require(f.depth(c) == 3, "Saved snow columns changed across restart");
                f.offer(c);
                f.finish(c);
                // 256 is one per column of a 16×16 chunk, just as the seed phase's 3 followed
                // three columns. The missing attachment shows the chunk completed exactly once.
                require(f.depth(c) == 256 && !c.hasData(SnowAttachments.INITIAL_COVER),
                        "Restart did not resume exactly once from the saved cold decision");
            } else {
                require(f.depth(c) == 0, "Restart seed fixture was not fresh");
                f.mark(c);
                ChunkData.get(c).setLastRandomTick(c, Calendars.SERVER.getTicks());
                f.offer(c);
                // A tick budget of 3 covers exactly three columns and leaves the cursor at 3,
                // mid-chunk.
                require(InitialSnowCover.tick(f.level, 3) == 3
                                && c.getData(SnowAttachments.INITIAL_COVER).nextColumn() == 3,
                        "Could not stage a partial cover");
            }
            // The logged cursor is the value each phase expects, not one read back from the
            // attachment.
            TFCWeatherSystems.LOGGER.info(
                    "TFWS_SNOW_RESTART phase={} cursor={} layers={} attachment={} chunk={}",
                    resume ? "resume" : "seed", resume ? 256 : 3, f.depth(c),
                    c.hasData(SnowAttachments.INITIAL_COVER), cp);
        }
        helper.succeed();
    }

    private static void require(boolean value, String message) {
        // Throws AssertionError instead of calling helper.fail, so the fixture's
        // try-with-resources still closes it before the failure propagates.
        if (!value) throw new AssertionError(message);
    }
}
