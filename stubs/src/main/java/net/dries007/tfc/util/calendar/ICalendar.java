// Stand-in for the host's net.dries007.tfc.util.calendar.ICalendar: player ticks, calendar ticks and month length.
package net.dries007.tfc.util.calendar;

public interface ICalendar {
    int TICKS_IN_DAY = 24000;
    int MONTHS_IN_YEAR = 12;
    int DEFAULT_DAYS_IN_MONTH = 8;

    /** The month a calendar tick falls in, for months of the given length in days. */
    static Month getMonthOfYear(long calendarTick, int daysInMonth) {
        long ticksInMonth = (long) Math.max(1, daysInMonth) * TICKS_IN_DAY;
        return Month.valueOf((int) Math.floorMod(Math.floorDiv(calendarTick, ticksInMonth), MONTHS_IN_YEAR));
    }

    /** Ticks that have passed with the server running. */
    long getTicks();

    /** The calendar's own time, which a time skip or a changed tick rate moves apart from {@link #getTicks()}. */
    long getCalendarTicks();

    int getCalendarDaysInMonth();

    /** Calendar ticks that stand for the given number of ticks at the default month length. */
    default long getFixedCalendarTicksFromTick(long tick) {
        return tick * getCalendarDaysInMonth() / DEFAULT_DAYS_IN_MONTH;
    }
}
