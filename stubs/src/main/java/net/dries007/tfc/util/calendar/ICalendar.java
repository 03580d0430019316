// Stand-in for the host's net.dries007.tfc.util.calendar.ICalendar: only what the mod calls.
package net.dries007.tfc.util.calendar;

public interface ICalendar {
}
