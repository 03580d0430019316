// Stand-in for the host's net.minecraft.server.TickTask: a task queued on the server with the tick it was made on.
package net.minecraft.server;

public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
