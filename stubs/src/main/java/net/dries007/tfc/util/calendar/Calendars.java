// Stand-in for the host's net.dries007.tfc.util.calendar.Calendars: the server and client calendars.
package net.dries007.tfc.util.calendar;

import net.minecraft.world.level.LevelReader;

public final class Calendars {
    public static final ServerCalendar SERVER = new ServerCalendar();
    public static final Calendar CLIENT = new Calendar();

    public static ICalendar get(LevelReader level) {
        return level.isClientSide() ? CLIENT : SERVER;
    }

    private Calendars() {
    }
}
