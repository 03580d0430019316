/*
 * Routes snow-maintenance weather lookups through one swappable resolver kept in a volatile static
 * field, so a resolver installed on one thread is seen by later query calls on other threads.
 * Until install is called, every query yields Observation.UNAVAILABLE. query also turns a null
 * result or a RuntimeException into UNAVAILABLE, and logs failures no more than once per interval.
 * An Observation carries the resolved temperature, intensity, blizzard flag, event id and a
 * snowing flag.
 */
package com.norrirex.tfcweathersystems.snow;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;

import java.util.Objects;
import java.util.OptionalDouble;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public final class SnowWeatherAccess {
    /**
     * Sixty seconds in nanoseconds, the minimum spacing between two failure warnings.
     */
    private static final long FAILURE_LOG_INTERVAL_NANOS = 60_000_000_000L;
    /**
     * Holds the System.nanoTime value at or after which the next warning may be logged, and is
     * shared by all threads.
     */
    private static final AtomicLong NEXT_FAILURE_LOG_NANOS = new AtomicLong();
    private static volatile Resolver resolver = (level, position, calendarTick) -> Observation.UNAVAILABLE;

    private SnowWeatherAccess() {
    }

    public static void install(Resolver newResolver) {
        resolver = Objects.requireNonNull(newResolver, "newResolver");
    }

    public static Resolver currentResolver() {
        return resolver;
    }

    public static Observation query(LevelReader level, BlockPos position, long calendarTick) {
        try {
            Observation result = resolver.query(level, position, calendarTick);
            return result == null ? Observation.UNAVAILABLE : result;
        } catch (RuntimeException exception) {
            long now = System.nanoTime();
            long next = NEXT_FAILURE_LOG_NANOS.get();
            // The compareAndSet lets only one of several threads failing at the same moment
            // advance the deadline and log; the others return UNAVAILABLE without logging.
            if (now >= next
                    && NEXT_FAILURE_LOG_NANOS.compareAndSet(next, now + FAILURE_LOG_INTERVAL_NANOS)) {
                TFCWeatherSystems.LOGGER.warn(
                        "Unable to resolve weather for optional snow maintenance at {}; skipping this pass",
                        position, exception);
            }
            return Observation.UNAVAILABLE;
        }
    }

    @FunctionalInterface
    public interface Resolver {
        Observation query(LevelReader level, BlockPos position, long calendarTick);
    }

    public record Observation(OptionalDouble effectiveTemperature, double intensity, boolean blizzard,
                              long eventId, boolean snowing) {
        /**
         * Its empty temperature makes the four-argument constructor derive snowing as false.
         */
        public static final Observation UNAVAILABLE =
                new Observation(OptionalDouble.empty(), 0.0D, false, 0L);

        /**
         * Derives snowing as true only when a temperature is present and at or below 0.0 and
         * intensity is above zero. For example, -2.0 with 0.3 gives true, while 0.5 with 0.3, or
         * -2.0 with 0.0, gives false.
         */
        public Observation(OptionalDouble effectiveTemperature, double intensity, boolean blizzard,
                           long eventId) {
            this(effectiveTemperature, intensity, blizzard, eventId,
                    effectiveTemperature.isPresent()
                            && effectiveTemperature.getAsDouble() <= 0.0D
                            && intensity > 0.0D);
        }

        /**
         * This validation runs for both constructors, but the canonical one accepts any snowing
         * value without checking it against the temperature. A NaN intensity fails isFinite and is
         * rejected.
         */
        public Observation {
            Objects.requireNonNull(effectiveTemperature, "effectiveTemperature");
            if (!Double.isFinite(intensity) || intensity < 0.0D || intensity > 1.0D) {
                throw new IllegalArgumentException("Snow weather intensity must be in [0, 1]");
            }
            if (effectiveTemperature.isPresent() && !Double.isFinite(effectiveTemperature.getAsDouble())) {
                throw new IllegalArgumentException("Effective snow temperature must be finite when present");
            }
        }
    }
}
