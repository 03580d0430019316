// Stand-in for the host's net.dries007.tfc.util.calendar.CalendarEventHandler: what happens to the calendar when players sleep.
package net.dries007.tfc.util.calendar;

import net.minecraft.server.level.ServerLevel;

public final class CalendarEventHandler {
    /** Skips the calendar forward to the start of the next day. */
    public static void onPlayersFinishedSleeping(ServerLevel level) {
        long intoDay = Math.floorMod(Calendars.SERVER.getCalendarTicks(), ICalendar.TICKS_IN_DAY);
        Calendars.SERVER.skipForwardBy(ICalendar.TICKS_IN_DAY - intoDay);
    }

    private CalendarEventHandler() {
    }
}
