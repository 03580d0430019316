// Stand-in for the host's net.dries007.tfc.util.climate.ClimateModel: the climate of a level, queried by position and calendar tick.
package net.dries007.tfc.util.climate;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.calendar.ICalendar;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.Vec2;

public interface ClimateModel {
    ClimateModelType<?> type();

    /** Yearly mean temperature at a position, in degrees Celsius. */
    float getAverageTemperature(LevelReader level, BlockPos pos);

    /** Yearly mean rainfall at a position, in mm. */
    float getAverageRainfall(LevelReader level, BlockPos pos);

    default float hemisphereScale() {
        return 1f;
    }

    default float getInstantTemperature(LevelReader level, BlockPos pos, long calendarTick, int daysInMonth) {
        return getAverageTemperature(level, pos);
    }

    default float getRainfallVariance(LevelReader level, BlockPos pos) {
        return 0f;
    }

    default float getInstantRainfall(LevelReader level, BlockPos pos) {
        final ICalendar calendar = Calendars.get(level);
        return getInstantRainfall(level, pos, calendar.getCalendarTicks(), calendar.getCalendarDaysInMonth());
    }

    default float getInstantRainfall(LevelReader level, BlockPos pos, long calendarTick, int daysInMonth) {
        return getAverageRainfall(level, pos);
    }

    default float getTimeAverageRainfall(LevelReader level, BlockPos pos, long startCalendarTick, long endCalendarTick, int daysInMonth) {
        float sum = 0f;
        for (int i = 0; i < 4; i++) {
            sum += getInstantRainfall(level, pos, startCalendarTick + (endCalendarTick - startCalendarTick) * i / 3, daysInMonth);
        }
        return sum / 4f;
    }

    default float getBaseGroundwater(LevelReader level, BlockPos pos) {
        return 0f;
    }

    default float getAverageGroundwater(LevelReader level, BlockPos pos) {
        return getBaseGroundwater(level, pos);
    }

    default float getInstantGroundwater(LevelReader level, BlockPos pos) {
        final ICalendar calendar = Calendars.get(level);
        return getInstantGroundwater(level, pos, calendar.getCalendarTicks(), calendar.getCalendarDaysInMonth());
    }

    default float getInstantGroundwater(LevelReader level, BlockPos pos, long calendarTick, int daysInMonth) {
        return getAverageGroundwater(level, pos);
    }

    default float getTimeAverageGroundwater(LevelReader level, BlockPos pos, long startCalendarTick, long endCalendarTick, int daysInMonth) {
        float sum = 0f;
        for (int i = 0; i < 4; i++) {
            sum += getInstantGroundwater(level, pos, startCalendarTick + (endCalendarTick - startCalendarTick) * i / 3, daysInMonth);
        }
        return sum / 4f;
    }

    /** Global rain level in [-1, 1] at a calendar tick; above the local threshold it precipitates. */
    default float getRain(long calendarTick) {
        return -1f;
    }

    default boolean getThunder(long calendarTick) {
        return false;
    }

    default boolean supportsRain() {
        return false;
    }

    /** Wind as a horizontal vector of length 0 to 1. */
    default Vec2 getWind(Level level, BlockPos pos, long calendarTick, int daysInMonth) {
        return new Vec2(0f, 0f);
    }

    /** Fog density from 0 to 1. */
    default float getFog(LevelReader level, BlockPos pos) {
        return 0f;
    }
}
