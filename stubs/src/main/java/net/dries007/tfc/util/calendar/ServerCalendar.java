// Stand-in for the host's net.dries007.tfc.util.calendar.ServerCalendar: the calendar the server advances every tick.
package net.dries007.tfc.util.calendar;

import net.minecraft.server.MinecraftServer;

public class ServerCalendar extends Calendar {
    private MinecraftServer server;

    /** Host side: binds the calendar to the server that is starting. */
    public void onServerStart(MinecraftServer server) {
        this.server = server;
    }

    /** Host side: called once per server tick. */
    public void onServerTick() {
        advance();
    }

    /** Moves both clocks by the given amount of ticks; a negative amount moves them back. */
    public void skipForwardBy(long amount) {
        playerTicks += amount;
        calendarTicks += amount;
    }

    public void setCalendarTickRate(float rate) {
        calendarTickRate = rate;
    }

    private MinecraftServer getServer() {
        return server;
    }
}
