package com.norrirex.tfcweathersystems.weather;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Query entry point for the regional weather service of a level.
 */
public final class WeatherQuery {
    private WeatherQuery() {
    }

    /**
     * Answers come from the level's WeatherService for one column at the given calendar tick.
     */
    public static WeatherSnapshot query(
            ServerLevel level,
            BlockPos pos,
            long calendarTick,
            WeatherClimateSample climate) {
        return WeatherService.get(level).query(pos, calendarTick, climate);
    }
}
