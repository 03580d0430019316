/*
 * Wraps the selected TFC climate model so that instant temperature and wind follow the current
 * weather, while every other climate value is read straight from the wrapped model through
 * BaseClimateAccess. Temperature adds an offset from the weather snapshot, or a natural
 * precipitation offset when the weather passes precipitation through to TFC. Wind is lengthened
 * toward the requested strength and never shortened. A per-thread flag marks a decorated
 * temperature or wind computation in progress, so any temperature or wind request made during it
 * is answered from the base model instead of recursing.
 */
package com.norrirex.tfcweathersystems.climate;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.precipitation.TfcPrecipitationState;
import com.norrirex.tfcweathersystems.temperature.WeatherTemperatureResolver;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.calendar.ICalendar;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.climate.ClimateModelType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.Vec2;

/**
 * Runtime-only modifying decorator for the selected TFC climate model.
 *
 * <p>Temperature and wind are adjusted by the current weather; all other climate values are
 * passed through from the delegate.
 */
public final class WeatherAwareClimateModel implements ClimateModel {
    /**
     * Set only by the outermost decorated temperature or wind call on a thread and removed in its
     * finally block; nested calls return early without touching it, so they cannot clear the outer
     * call's flag.
     */
    private static final ThreadLocal<Boolean> RESOLVING = new ThreadLocal<>();
    /**
     * Process-wide, so the precipitation warning below is logged at most once rather than on every
     * query.
     */
    private static final AtomicBoolean NATURAL_WEATHER_WARNING_EMITTED = new AtomicBoolean();

    private final ClimateModel delegate;
    private final BaseClimateAccess baseClimate;

    public WeatherAwareClimateModel(ClimateModel delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        // Rejecting nesting means unwrap only ever has to strip one layer.
        if (delegate instanceof WeatherAwareClimateModel) {
            throw new IllegalArgumentException("Weather-aware climate models may not be nested");
        }
        this.baseClimate = new BaseClimateAccess(delegate);
    }

    public ClimateModel delegate() {
        return delegate;
    }

    public static ClimateModel unwrap(ClimateModel model) {
        return model instanceof WeatherAwareClimateModel weatherAware ? weatherAware.delegate : model;
    }

    @Override
    public ClimateModelType<?> type() {
        // Reports the weather-aware type, not the delegate's; DelegateClimateModelCodec reads the
        // delegate's type separately.
        return ModClimateModels.WEATHER_AWARE.get();
    }

    @Override
    public float hemisphereScale() {
        return baseClimate.baseHemisphereScale();
    }

    @Override
    public float getAverageTemperature(LevelReader level, BlockPos pos) {
        return baseClimate.baseAverageTemperature(level, pos);
    }

    public float getInstantTemperature(LevelReader level, BlockPos pos) {
        final ICalendar calendar = Calendars.get(level);
        return getInstantTemperature(level, pos, calendar.getCalendarTicks(), calendar.getCalendarDaysInMonth());
    }

    @Override
    public float getInstantTemperature(LevelReader level, BlockPos pos, long calendarTick, int daysInMonth) {
        // Re-entrant queries during weather resolution get the undecorated delegate value.
        if (Boolean.TRUE.equals(RESOLVING.get())) {
            return baseClimate.baseTemperature(level, pos, calendarTick, daysInMonth);
        }
        RESOLVING.set(true);
        try {
            final float base = baseClimate.baseTemperature(level, pos, calendarTick, daysInMonth);
            final WeatherSnapshot snapshot = WeatherApi.query(level, pos, calendarTick);
            float offset = snapshot.temperatureOffset();
            // Pass-through leaves precipitation to TFC, so when TFC itself is precipitating here,
            // the snapshot offset is replaced by a natural one derived from the base temperature
            // and TFC's intensity. When TFC is dry, or when level is only a LevelReader, the
            // snapshot offset stays.
            if (snapshot.precipitation() == PrecipitationMode.PASS_THROUGH && level instanceof Level actualLevel) {
                try {
                    // baseClimate and base are passed so the precipitation check reads undecorated
                    // climate and reuses the temperature already computed.
                    final TfcPrecipitationState tfc = TfcPrecipitationState.resolve(actualLevel, pos, calendarTick, daysInMonth, baseClimate, base);
                    if (tfc.isPrecipitating()) {
                        offset = WeatherApi.naturalTemperatureOffset(level, base, tfc.intensity(), calendarTick);
                    }
                } catch (RuntimeException exception) {
                    // A failure falls back to the undecorated temperature, not to the snapshot
                    // offset.
                    offset = 0.0f;
                    if (NATURAL_WEATHER_WARNING_EMITTED.compareAndSet(false, true)) {
                        TFCWeatherSystems.LOGGER.warn("Unable to resolve natural TFC precipitation for temperature; using the delegate temperature unchanged", exception);
                    }
                }
            }
            // Example: a base of 12.0 with a snapshot offset of -3.5 returns 8.5.
            final float temperature = base + offset;
            return temperature;
        } finally {
            RESOLVING.remove();
        }
    }

    /**
     * Each sample goes through the decorated instant temperature, so the average includes weather
     * offsets; if this is called during a decorated computation, every sample falls back to the
     * base value.
     */
    public float getTimeAverageTemperature(LevelReader level, BlockPos pos, long startCalendarTick, long endCalendarTick, int daysInMonth) {
        return WeatherTemperatureResolver.fourSampleAverage(startCalendarTick, endCalendarTick,
            tick -> getInstantTemperature(level, pos, tick, daysInMonth));
    }

    @Override
    public float getAverageRainfall(LevelReader level, BlockPos pos) {
        return baseClimate.baseAverageRainfall(level, pos);
    }

    @Override
    public float getRainfallVariance(LevelReader level, BlockPos pos) {
        return baseClimate.baseRainfallVariance(level, pos);
    }

    @Override
    public float getInstantRainfall(LevelReader level, BlockPos pos) {
        return baseClimate.baseRainfall(level, pos);
    }

    @Override
    public float getInstantRainfall(LevelReader level, BlockPos pos, long calendarTick, int daysInMonth) {
        return baseClimate.baseRainfall(level, pos, calendarTick, daysInMonth);
    }

    @Override
    public float getTimeAverageRainfall(LevelReader level, BlockPos pos, long startCalendarTick, long endCalendarTick, int daysInMonth) {
        return baseClimate.baseTimeAverageRainfall(level, pos, startCalendarTick, endCalendarTick, daysInMonth);
    }

    @Override
    public float getBaseGroundwater(LevelReader level, BlockPos pos) {
        return baseClimate.baseGroundwater(level, pos);
    }

    @Override
    public float getAverageGroundwater(LevelReader level, BlockPos pos) {
        return baseClimate.baseAverageGroundwater(level, pos);
    }

    @Override
    public float getInstantGroundwater(LevelReader level, BlockPos pos) {
        return baseClimate.baseInstantGroundwater(level, pos);
    }

    @Override
    public float getInstantGroundwater(LevelReader level, BlockPos pos, long calendarTick, int daysInMonth) {
        return baseClimate.baseInstantGroundwater(level, pos, calendarTick, daysInMonth);
    }

    @Override
    public float getTimeAverageGroundwater(LevelReader level, BlockPos pos, long startCalendarTick, long endCalendarTick, int daysInMonth) {
        return baseClimate.baseTimeAverageGroundwater(level, pos, startCalendarTick, endCalendarTick, daysInMonth);
    }

    @Override
    public float getRain(long calendarTick) {
        return baseClimate.baseGlobalRain(calendarTick);
    }

    @Override
    public boolean getThunder(long calendarTick) {
        return baseClimate.baseGlobalThunder(calendarTick);
    }

    @Override
    public boolean supportsRain() {
        return baseClimate.baseSupportsRain();
    }

    /**
     * Like the temperature overload, this fills in the level's current calendar tick and month
     * length.
     */
    public Vec2 getWind(Level level, BlockPos pos) {
        final ICalendar calendar = Calendars.get(level);
        return getWind(level, pos, calendar.getCalendarTicks(), calendar.getCalendarDaysInMonth());
    }

    @Override
    public Vec2 getWind(Level level, BlockPos pos, long calendarTick, int daysInMonth) {
        // Same re-entrance guard as for temperature: nested wind queries get the delegate's wind.
        if (Boolean.TRUE.equals(RESOLVING.get())) {
            return baseClimate.baseWind(level, pos, calendarTick, daysInMonth);
        }
        RESOLVING.set(true);
        try {
            final Vec2 base = baseClimate.baseWind(level, pos, calendarTick, daysInMonth);
            final WeatherSnapshot snapshot = WeatherApi.query(level, pos, calendarTick);
            final float requested = snapshot.windMagnitude();
            final float length = (float) Math.sqrt(base.x * base.x + base.y * base.y);
            // Weather only strengthens wind: a request at or below the delegate's strength,
            // including zero or a negative value, returns the delegate vector unchanged.
            if (requested <= length) {
                return base;
            }
            // Example: base (0.3, 0.4) has length 0.5. A request of 0.8 keeps the direction and
            // gives (0.48, 0.64). Requests above 1 are capped at 1, but never below the delegate's length.
            final float magnitude = Math.max(length, Math.clamp(requested, 0.0f, 1.0f));
            // Tiny lengths are treated as having no direction, which avoids dividing by a
            // near-zero length.
            if (length > 1.0e-5f) {
                return new Vec2(base.x / length * magnitude, base.y / length * magnitude);
            }
            // The delegate wind has no direction, so use the weather's wind direction instead.
            final float directionLength = (float) Math.hypot(snapshot.windDirectionX(), snapshot.windDirectionZ());
            // Example: base (0, 0), a request of 0.6 and direction (3, 4) give a direction length
            // of 5 and wind (0.36, 0.48); the snapshot's Z component becomes the vector's y.
            if (directionLength > 1.0e-5f) {
                return new Vec2(snapshot.windDirectionX() / directionLength * magnitude,
                    snapshot.windDirectionZ() / directionLength * magnitude);
            }
            // With neither a delegate direction nor a weather direction, the wind points along +x
            // at the chosen magnitude.
            return new Vec2(magnitude, 0.0f);
        } finally {
            RESOLVING.remove();
        }
    }

    @Override
    public float getFog(LevelReader level, BlockPos pos) {
        return baseClimate.baseFog(level, pos);
    }
}
