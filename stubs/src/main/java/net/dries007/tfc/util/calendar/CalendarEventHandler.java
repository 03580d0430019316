// Stand-in for the host's net.dries007.tfc.util.calendar.CalendarEventHandler: only what the mod calls.
package net.dries007.tfc.util.calendar;

public class CalendarEventHandler {
}
