// Stand-in for the host's net.dries007.tfc.util.calendar.Calendars: only what the mod calls.
package net.dries007.tfc.util.calendar;

public class Calendars {
}
