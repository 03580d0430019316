// Stand-in for the host's net.dries007.tfc.util.calendar.ServerCalendar: only what the mod calls.
package net.dries007.tfc.util.calendar;

public class ServerCalendar {
}
