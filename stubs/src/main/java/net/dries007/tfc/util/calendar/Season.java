// Stand-in for the host's net.dries007.tfc.util.calendar.Season: the four seasons a month belongs to.
package net.dries007.tfc.util.calendar;

public enum Season {
    SPRING, SUMMER, FALL, WINTER
}
