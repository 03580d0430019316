// Stand-in for the host's net.minecraft.gametest.framework.GameTestHelper: a test's level, origin, outcome and delayed steps.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    public void succeed() {
        succeeded = true;
    }

    public void fail(String message) {
        throw new IllegalStateException(message);
    }

    /** Runs the task on the server thread once the given number of server ticks has passed. */
    public void runAfterDelay(long delay, Runnable task) {
        MinecraftServer server = level.getServer();
        long due = server.getTickCount() + delay;
        server.execute(new Runnable() {
            @Override
            public void run() {
                if (server.getTickCount() >= due) task.run();
                else server.execute(this);
            }
        });
    }
}
