// Stand-in for the host's net.dries007.tfc.util.calendar.Month: the twelve months of the calendar year and their seasons.
package net.dries007.tfc.util.calendar;

public enum Month {
    JANUARY(Season.WINTER),
    FEBRUARY(Season.WINTER),
    MARCH(Season.SPRING),
    APRIL(Season.SPRING),
    MAY(Season.SPRING),
    JUNE(Season.SUMMER),
    JULY(Season.SUMMER),
    AUGUST(Season.SUMMER),
    SEPTEMBER(Season.FALL),
    OCTOBER(Season.FALL),
    NOVEMBER(Season.FALL),
    DECEMBER(Season.WINTER);

    private static final Month[] VALUES = values();

    public static Month valueOf(int index) {
        return VALUES[Math.floorMod(index, VALUES.length)];
    }

    private final Season season;

    Month(Season season) {
        this.season = season;
    }

    public Season getSeason() {
        return season;
    }
}
