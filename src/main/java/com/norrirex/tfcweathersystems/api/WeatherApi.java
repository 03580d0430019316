/*
 * Public entry point for weather queries and natural temperature offsets. On a ServerLevel, a
 * query samples the underlying TFC climate through a replaceable provider inside a
 * BaseClimateAccess scope, then hands the sample to the level's WeatherService. Other levels go to
 * a replaceable client provider. A per-thread depth counter guards against re-entry: a query
 * started while another is running on the same thread, or while base climate is resolving, returns
 * a pass-through snapshot for the 2048-block region containing the position. The three providers
 * are volatile statics, so an install is seen by later queries on any thread.
 */
package com.norrirex.tfcweathersystems.api;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.temperature.WeatherTemperatureResolver;
import com.norrirex.tfcweathersystems.weather.RegionKey;
import com.norrirex.tfcweathersystems.weather.WeatherClimateSample;
import com.norrirex.tfcweathersystems.weather.WeatherService;
import com.norrirex.tfcweathersystems.weather.WeatherSnapshot;

import java.util.Objects;

import net.dries007.tfc.util.calendar.Calendars;
import net.dries007.tfc.util.climate.Climate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.Vec2;

public final class WeatherApi {
    /**
     * Per-thread nesting count. A null value means no query is active on the thread; the entry is
     * removed, never stored as 0, once the outermost query closes.
     */
    private static final ThreadLocal<Integer> QUERY_DEPTH = new ThreadLocal<>();

    /**
     * The default client behaviour returns a pass-through snapshot, so any level that is not a
     * ServerLevel gets unmodified weather until a provider is installed.
     */
    private static volatile ClientQueryProvider clientProvider = (level, pos, tick) ->
            WeatherSnapshot.passThrough(tick, RegionKey.containing(pos, 2048));
    private static volatile ClientNaturalTemperatureProvider clientNaturalTemperatureProvider = (level, base, intensity) -> 0.0F;
    /**
     * Server-side default: reads TFC base climate through BaseClimateAccess; see
     * sampleUnwrappedClimate.
     */
    private static volatile ClimateSampleProvider climateProvider = WeatherApi::sampleUnwrappedClimate;

    private WeatherApi() {
    }

    /**
     * Evaluates the weather system with the world's current calendar time.
     */
    public static WeatherSnapshot query(LevelReader level, BlockPos pos) {
        // Resolves the level's calendar ticks and delegates to the three-argument overload.
        return query(level, pos, Calendars.get(level).getCalendarTicks());
    }

    /**
     * Evaluates the complete weather snapshot for a block position.
     */
    public static WeatherSnapshot query(LevelReader level, BlockPos pos, long calendarTick) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");

        // Re-entry guard. If the climate provider or WeatherService.query calls back into query on
        // the same thread, the depth is already 1, so the nested call returns pass-through instead
        // of recursing.
        if (isQuerying() || BaseClimateAccess.isResolving()) {
            return passThrough(pos, calendarTick);
        }

        // try-with-resources decrements the depth even when a provider throws, so one failure does
        // not leave the thread stuck in pass-through mode.
        try (var ignored = enterQuery()) {
            if (!(level instanceof ServerLevel serverLevel)) {
                return Objects.requireNonNull(clientProvider.query(level, pos, calendarTick), "client weather provider returned null");
            }

            WeatherClimateSample sample;
            // The base-climate scope closes before WeatherService.query runs, so only the sampling
            // step is inside it.
            try (BaseClimateAccess.Scope ignoredClimate = BaseClimateAccess.enter()) {
                sample = Objects.requireNonNull(
                        climateProvider.sample(serverLevel, pos, calendarTick),
                        "climate sample provider returned null"
                );
            }
            // A null sample fails above with a NullPointerException, so WeatherService always
            // receives a non-null sample.
            return WeatherService.get(serverLevel).query(pos, calendarTick, sample);
        }
    }

    /**
     * Evaluates weather with explicit underlying climate inputs.
     */
    public static WeatherSnapshot query(
            LevelReader level,
            BlockPos pos,
            long calendarTick,
            WeatherClimateSample sample
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        // The sample is required even for non-server levels, where the client provider is called
        // without it and the sample goes unused.
        Objects.requireNonNull(sample, "climate");

        if (isQuerying() || BaseClimateAccess.isResolving()) {
            return passThrough(pos, calendarTick);
        }

        try (var ignored = enterQuery()) {
            if (level instanceof ServerLevel serverLevel) {
                return WeatherService.get(serverLevel).query(pos, calendarTick, sample);
            }
            return Objects.requireNonNull(clientProvider.query(level, pos, calendarTick), "client weather provider returned null");
        }
    }

    /**
     * Replaces the weather source used when the level is not a ServerLevel.
     */
    public static void installClientProvider(ClientQueryProvider provider) {
        clientProvider = Objects.requireNonNull(provider, "provider");
    }

    /**
     * Replaces the natural temperature offset source used when the level is not a ServerLevel.
     */
    public static void installClientNaturalTemperatureProvider(ClientNaturalTemperatureProvider provider) {
        clientNaturalTemperatureProvider = Objects.requireNonNull(provider, "provider");
    }

    /**
     * Compares by reference, so it is true only if these exact provider instances are installed;
     * an equivalent but separate lambda gives false.
     */
    public static boolean matchesClientProviders(
            ClientQueryProvider query,
            ClientNaturalTemperatureProvider temperature
    ) {
        return clientProvider == query && clientNaturalTemperatureProvider == temperature;
    }

    /**
     * Returns the natural-weather temperature offset for a clamped precipitation intensity.
     */
    public static float naturalTemperatureOffset(
            LevelReader level,
            float baseTemperature,
            float precipitationIntensity,
            long gameTick
    ) {
        // Zero, negative, NaN and infinite intensities all give no offset. For example, -0.5 fails
        // the first test and NaN fails isFinite.
        if (precipitationIntensity <= 0.0F || !Float.isFinite(precipitationIntensity)) {
            return 0.0F;
        }
        if (level instanceof ServerLevel serverLevel) {
            // The config profile is taken at the game tick passed in, not the current tick. A
            // dimension not enabled in it gets no offset.
            ServerConfigSnapshot config = WeatherService.get(serverLevel).profileAt(gameTick);
            if (!config.general().enabledIn(serverLevel.dimension().location())) {
                return 0.0F;
            }
            return WeatherTemperatureResolver.offset(
                    baseTemperature,
                    Math.clamp(precipitationIntensity, 0.0F, 1.0F),
                    false,
                    config.temperature()
            );
        }
        return clientNaturalTemperatureProvider.offset(
                level,
                baseTemperature,
                Math.clamp(precipitationIntensity, 0.0F, 1.0F)
        );
    }

    /**
     * Replaces the server-side source of unwrapped TFC climate.
     */
    public static void installClimateProvider(ClimateSampleProvider provider) {
        climateProvider = Objects.requireNonNull(provider, "provider");
    }

    /**
     * Days per month come from the level calendar and are passed to the wind, rainfall and
     * temperature lookups. A RuntimeException anywhere in sampling is logged with the position and
     * replaced by WeatherClimateSample.NEUTRAL, so the query still produces a snapshot. Errors
     * that are not RuntimeExceptions still propagate.
     */
    private static WeatherClimateSample sampleUnwrappedClimate(ServerLevel level, BlockPos pos, long calendarTick) {
        try {
            BaseClimateAccess baseClimate = new BaseClimateAccess(Climate.get(level));
            int daysInMonth = Calendars.get(level).getCalendarDaysInMonth();
            Vec2 wind = baseClimate.baseWind(level, pos, calendarTick, daysInMonth);
            return new WeatherClimateSample(
                    baseClimate.baseAverageRainfall(level, pos),
                    baseClimate.baseRainfall(level, pos, calendarTick, daysInMonth),
                    baseClimate.baseTemperature(level, pos, calendarTick, daysInMonth),
                    wind.x,
                    wind.y,
                    baseClimate.baseFog(level, pos)
            );
        } catch (RuntimeException exception) {
            TFCWeatherSystems.LOGGER.warn(
                    "Unable to sample TFC base climate at {}; using neutral weather weights",
                    pos,
                    exception
            );
            return WeatherClimateSample.NEUTRAL;
        }
    }

    private static boolean isQuerying() {
        Integer depth = QUERY_DEPTH.get();
        return depth != null && depth > 0;
    }

    /**
     * Increments the count, starting at 1 when absent. The returned scope must be closed exactly
     * once to undo it.
     */
    private static QueryScope enterQuery() {
        Integer depth = QUERY_DEPTH.get();
        QUERY_DEPTH.set(depth == null ? 1 : depth + 1);
        return new QueryScope();
    }

    private static WeatherSnapshot passThrough(BlockPos pos, long calendarTick) {
        // Uses the same 2048-block region size as the default client provider.
        return WeatherSnapshot.passThrough(calendarTick, RegionKey.containing(pos, 2048));
    }

    @FunctionalInterface
    public interface ClientQueryProvider {
        WeatherSnapshot query(LevelReader level, BlockPos pos, long calendarTick);
    }

    @FunctionalInterface
    public interface ClientNaturalTemperatureProvider {
        float offset(LevelReader level, float baseTemperature, float precipitationIntensity);
    }

    @FunctionalInterface
    public interface ClimateSampleProvider {
        WeatherClimateSample sample(ServerLevel level, BlockPos pos, long calendarTick);
    }

    /** Tracks query nesting depth so recursive queries fall back to pass-through snapshots. */
    private static final class QueryScope implements AutoCloseable {
        private boolean closed;

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;

            Integer depth = QUERY_DEPTH.get();
            if (depth != null && depth > 1) {
                QUERY_DEPTH.set(depth - 1);
            } else {
                QUERY_DEPTH.remove();
            }
        }
    }
}
