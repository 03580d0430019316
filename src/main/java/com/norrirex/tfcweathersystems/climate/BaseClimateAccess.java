/*
 * Routes every climate query the weather layer needs to the undecorated delegate model, so
 * decorated values are never fed back into their own computation. Each base accessor opens a Scope
 * through enter(), which raises a per-thread depth counter. It then calls the matching delegate
 * method, and the counter is lowered when the try-with-resources block closes, even if the
 * delegate throws. isResolving() reports whether the current thread is somewhere inside such a
 * delegate call. The counter is shared by all instances on a thread, so nested base calls stack
 * rather than reset each other.
 */
package com.norrirex.tfcweathersystems.climate;

import java.util.Objects;

import net.dries007.tfc.util.climate.ClimateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.Vec2;

/**
 * Stable boundary over the delegate model's unmodified climate truth.
 *
 * <p>Every public delegate fact exposed here has an explicit base accessor.  The wrapper must use
 * these methods whenever it needs delegate data, which keeps the weather layer composed over TFC
 * instead of querying the decorated {@link WeatherAwareClimateModel} recursively.
 */
public record BaseClimateAccess(ClimateModel delegate) {
    /**
     * Per-thread count of open scopes; it is absent (null) rather than zero when no scope is open,
     * because close() removes the entry at the last level.
     */
    private static final ThreadLocal<Integer> RESOLUTION_DEPTH = new ThreadLocal<>();

    public BaseClimateAccess {
        Objects.requireNonNull(delegate, "delegate");
        // Unwrapping here means a record built from a WeatherAwareClimateModel still reads the
        // inner model, so base accessors can never reach the decorated overrides. One layer is
        // enough because the wrapper's constructor rejects nesting.
        delegate = WeatherAwareClimateModel.unwrap(delegate);
    }

    public float baseTemperature(LevelReader level, BlockPos pos, long calendarTick, int daysInMonth) {
        try (var ignored = enter()) {
            return delegate.getInstantTemperature(level, pos, calendarTick, daysInMonth);
        }
    }

    public float baseAverageTemperature(LevelReader level, BlockPos pos) {
        try (var ignored = enter()) {
            return delegate.getAverageTemperature(level, pos);
        }
    }

    public float baseRainfallVariance(LevelReader level, BlockPos pos) {
        try (var ignored = enter()) {
            return delegate.getRainfallVariance(level, pos);
        }
    }

    public float baseRainfall(LevelReader level, BlockPos pos) {
        try (var ignored = enter()) {
            return delegate.getInstantRainfall(level, pos);
        }
    }

    public float baseAverageRainfall(LevelReader level, BlockPos pos) {
        try (var ignored = enter()) {
            return delegate.getAverageRainfall(level, pos);
        }
    }

    public float baseRainfall(LevelReader level, BlockPos pos, long calendarTick, int daysInMonth) {
        try (var ignored = enter()) {
            return delegate.getInstantRainfall(level, pos, calendarTick, daysInMonth);
        }
    }

    public Vec2 baseWind(Level level, BlockPos pos, long calendarTick, int daysInMonth) {
        try (var ignored = enter()) {
            return delegate.getWind(level, pos, calendarTick, daysInMonth);
        }
    }

    public float baseFog(LevelReader level, BlockPos pos) {
        try (var ignored = enter()) {
            return delegate.getFog(level, pos);
        }
    }

    public float baseTimeAverageRainfall(LevelReader level, BlockPos pos, long startCalendarTick, long endCalendarTick, int daysInMonth) {
        try (var ignored = enter()) {
            return delegate.getTimeAverageRainfall(level, pos, startCalendarTick, endCalendarTick, daysInMonth);
        }
    }

    public float baseGroundwater(LevelReader level, BlockPos pos) {
        try (var ignored = enter()) {
            return delegate.getBaseGroundwater(level, pos);
        }
    }

    public float baseAverageGroundwater(LevelReader level, BlockPos pos) {
        try (var ignored = enter()) {
            return delegate.getAverageGroundwater(level, pos);
        }
    }

    public float baseInstantGroundwater(LevelReader level, BlockPos pos) {
        try (var ignored = enter()) {
            return delegate.getInstantGroundwater(level, pos);
        }
    }

    public float baseInstantGroundwater(LevelReader level, BlockPos pos, long calendarTick, int daysInMonth) {
        try (var ignored = enter()) {
            return delegate.getInstantGroundwater(level, pos, calendarTick, daysInMonth);
        }
    }

    public float baseTimeAverageGroundwater(LevelReader level, BlockPos pos, long startCalendarTick, long endCalendarTick, int daysInMonth) {
        try (var ignored = enter()) {
            return delegate.getTimeAverageGroundwater(level, pos, startCalendarTick, endCalendarTick, daysInMonth);
        }
    }

    public float baseHemisphereScale() {
        try (var ignored = enter()) {
            return delegate.hemisphereScale();
        }
    }

    public float baseGlobalRain(long calendarTick) {
        try (var ignored = enter()) {
            return delegate.getRain(calendarTick);
        }
    }

    public boolean baseGlobalThunder(long calendarTick) {
        try (var ignored = enter()) {
            return delegate.getThunder(calendarTick);
        }
    }

    public boolean baseSupportsRain() {
        try (var ignored = enter()) {
            return delegate.supportsRain();
        }
    }

    /**
     * True only while at least one scope opened by enter() on this thread is still unclosed; calls
     * running on other threads do not count.
     */
    public static boolean isResolving() {
        final Integer depth = RESOLUTION_DEPTH.get();
        return depth != null && depth > 0;
    }

    /**
     * Must be paired with close() on the returned Scope, normally through try-with-resources; an
     * unclosed scope leaves isResolving() true for this thread. Example: two nested base calls
     * take the depth from null to 1 to 2, then back to 1, and finally the entry is removed.
     */
    public static Scope enter() {
        final Integer depth = RESOLUTION_DEPTH.get();
        RESOLUTION_DEPTH.set(depth == null ? 1 : depth + 1);
        return new Scope();
    }

    public static final class Scope implements AutoCloseable {
        private boolean closed;

        private Scope() {
        }

        @Override
        public void close() {
            // Closing twice is a no-op, so one scope can never lower the depth a second time and
            // undo another scope's level.
            if (this.closed) {
                return;
            }
            this.closed = true;
            final Integer depth = RESOLUTION_DEPTH.get();
            // At depth 1, or if the entry is already gone, the entry is removed instead of being
            // set to zero, so no value lingers on the thread.
            if (depth != null && depth > 1) {
                RESOLUTION_DEPTH.set(depth - 1);
            } else {
                RESOLUTION_DEPTH.remove();
            }
        }
    }
}
