/*
 * Wires snow upkeep into the game event bus. Registration attaches the level-tick and unload
 * listeners, the initial-cover and time-skip listeners, a weather query adapter, and runtime
 * settings taken from the current server config. On each post level tick of a server level, POI
 * integrity runs before snow maintenance, which receives the TFC calendar tick, and unloading a
 * server level clears both. The adapter turns a weather query into the snow observation that
 * placement checks use.
 */
package com.norrirex.tfcweathersystems.snow;

import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.config.ServerConfig;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.WeatherObservation;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;

import java.util.OptionalDouble;

import net.dries007.tfc.util.calendar.Calendars;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Registers the snow maintenance listeners on the game event bus.
 */
public final class SnowMaintenanceEvents {
    private SnowMaintenanceEvents() {
    }

    /** Adds the listeners and installs the weather query and runtime settings. */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(SnowMaintenanceEvents::onPostLevelTick);
        gameBus.addListener(SnowMaintenanceEvents::onLevelUnload);
        gameBus.addListener(InitialSnowCover::onChunkLoad);
        gameBus.addListener(InitialSnowCover::onChunkUnload);
        gameBus.addListener(InitialSnowCover::onChunkSent);
        gameBus.addListener(SnowTimeSkips::started);
        gameBus.addListener(SnowTimeSkips::stopped);
        SnowWeatherAccess.install(SnowMaintenanceEvents::observeWeather);
        // Runtime settings are taken from the config that is current when registration runs.
        SnowRuntimeSettings.installFrom(ServerConfig.current());
    }

    private static void onPostLevelTick(LevelTickEvent.Post event) {
        // These events fire for client levels too; only server levels carry snow state.
        if (event.getLevel() instanceof ServerLevel level) {
            SnowPoiIntegrity.tick(level);
            SnowMaintenance.tick(level, Calendars.get(level).getCalendarTicks());
        }
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            SnowPoiIntegrity.clear(level);
            SnowMaintenance.clear(level);
            InitialSnowCover.clear(level);
        }
    }

    private static SnowWeatherAccess.Observation observeWeather(LevelReader level, BlockPos pos, long calendarTick) {
        // Readers that are not a ServerLevel get UNAVAILABLE without any weather query.
        if (level instanceof ServerLevel serverLevel) {
            WeatherSnapshot snapshot = WeatherApi.query(level, pos, calendarTick);
            WeatherObservation observation = WeatherObservation.resolve(serverLevel, pos, calendarTick, snapshot);
            return toSnowObservation(snapshot, observation);
        }
        return SnowWeatherAccess.Observation.UNAVAILABLE;
    }

    static SnowWeatherAccess.Observation toSnowObservation(WeatherSnapshot snapshot, WeatherObservation observation) {
        // Temperature and intensity come from the resolved local observation, while blizzard and
        // event id come from the raw snapshot; snowing is true only when the resolved
        // precipitation is SNOW.
        return new SnowWeatherAccess.Observation(
                OptionalDouble.of(observation.effectiveTemperature()),
                observation.intensity(),
                snapshot.blizzard(),
                snapshot.eventId(),
                observation.precipitation() == PrecipitationMode.SNOW);
    }
}
