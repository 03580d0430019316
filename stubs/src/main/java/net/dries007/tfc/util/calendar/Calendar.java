// Stand-in for the host's net.dries007.tfc.util.calendar.Calendar: the state both the server and the client calendar keep.
package net.dries007.tfc.util.calendar;

public class Calendar implements ICalendar {
    protected long playerTicks;
    protected long calendarTicks;
    protected int daysInMonth = DEFAULT_DAYS_IN_MONTH;
    protected float calendarTickRate = 1f;
    private float partialCalendarTick;

    @Override
    public long getTicks() {
        return playerTicks;
    }

    @Override
    public long getCalendarTicks() {
        return calendarTicks;
    }

    @Override
    public int getCalendarDaysInMonth() {
        return daysInMonth;
    }

    public float getCalendarTickRate() {
        return calendarTickRate;
    }

    /** Copies another calendar's state, as a client does when the server sends its calendar. */
    public void resetTo(long playerTicks, long calendarTicks, int daysInMonth, float calendarTickRate) {
        this.playerTicks = playerTicks;
        this.calendarTicks = calendarTicks;
        this.daysInMonth = daysInMonth;
        this.calendarTickRate = calendarTickRate;
        this.partialCalendarTick = 0f;
    }

    /** One tick: player time advances by one, calendar time by the tick rate. */
    protected void advance() {
        playerTicks++;
        partialCalendarTick += calendarTickRate;
        long whole = (long) partialCalendarTick;
        calendarTicks += whole;
        partialCalendarTick -= whole;
    }
}
