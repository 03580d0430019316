/*
 * Wraps WeatherAwareClimateModel.getInstantTemperature on the client to serve temperatures from a
 * per-thread ExactTemperatureCache keyed by packed block position. A miss is computed as base
 * climate temperature plus an offset taken from the client's visual weather view, or from TFC's
 * natural offset when that view passes precipitation through. The cache path is taken only under
 * these conditions: a ClientLevel whose climate is this model, a delegate of exactly
 * OverworldClimateModel, no resolution in progress, matching client providers, and a level that
 * matches the view. Otherwise the original method runs. A computed value is stored only if the
 * visual view is still the same object, so results from a replaced view are never cached.
 */
package com.norrirex.tfcweathersystems.mixin.client;

import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.client.ClientWeatherReadView;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.ExactTemperatureCache;
import com.norrirex.tfcweathersystems.client.debug.IndoorTransitionProof;
import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.climate.WeatherAwareClimateModel;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.dries007.tfc.util.calendar.ICalendar;
import net.dries007.tfc.util.climate.Climate;
import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.climate.OverworldClimateModel;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.util.tracker.WorldTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = WeatherAwareClimateModel.class, remap = false)
public abstract class ClimateTemperatureCacheMixin {
    @Shadow @Final private ClimateModel delegate;
    @Shadow @Final private BaseClimateAccess baseClimate;
    @Shadow @Final private static ThreadLocal<Boolean> RESOLVING;
    /**
     * Each thread lazily gets its own cache for this model instance, so cache state is never
     * shared between threads.
     */
    @Unique private final ThreadLocal<ExactTemperatureCache> tfws$temperatures =
            ThreadLocal.withInitial(ExactTemperatureCache::new);

    @WrapMethod(method = "getInstantTemperature(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;JI)F")
    private float tfws$exactTemperature(LevelReader level, BlockPos pos, long characteristicTick,
                                        int daysInMonth, Operation<Float> original) {
        // Nested lookups made while RESOLVING is set on this thread, or while BaseClimateAccess
        // reports resolving, skip the cache and go straight to the original.
        if (!IndoorTransitionProof.bypassTemperatureCache() && level instanceof ClientLevel clientLevel
                && delegate.getClass() == OverworldClimateModel.class
                && !Boolean.TRUE.equals(RESOLVING.get()) && !BaseClimateAccess.isResolving()
                && WeatherApi.matchesClientProviders(
                ClientWeatherState.QUERY_PROVIDER, ClientWeatherState.TEMPERATURE_PROVIDER)) {
            var view = ClientWeatherState.INSTANCE.visualView();
            if (view.level() != clientLevel || Climate.get(clientLevel) != this) return original.call(level, pos, characteristicTick, daysInMonth);
            // In native-temperature-only mode, the plain base temperature is returned and the
            // cache is neither read nor written.
            if (IndoorTransitionProof.nativeTemperatureOnly())
                return baseClimate.baseTemperature(clientLevel, pos, characteristicTick, daysInMonth);

            long packed = pos.asLong();
            // BlockPos.asLong packs X, Y and Z into fixed bit widths, so an out-of-range
            // coordinate would collide with another key; for example Y = 3000 does not fit 12
            // signed bits and fails this round-trip, so it is computed uncached.
            if (BlockPos.getX(packed) != pos.getX() || BlockPos.getY(packed) != pos.getY() || BlockPos.getZ(packed) != pos.getZ())
                return original.call(level, pos, characteristicTick, daysInMonth);

            var cache = tfws$temperatures.get();
            // The cache is given the view revision, characteristic tick, game time and month
            // length before any read, and a miss is reported as NaN.
            cache.begin(view.revision(), characteristicTick, clientLevel.getGameTime(), daysInMonth);
            float cached = cache.get(packed);
            if (!Float.isNaN(cached)) {
                IndoorTransitionProof.temperatureHit();
                return cached;
            }
            // Positions the view marks for correction use the original computation, but the result
            // is still cached.
            if (view.requiresTemperatureCorrection(pos)) {
                float value = original.call(level, pos, characteristicTick, daysInMonth);
                if (view == ClientWeatherState.INSTANCE.visualView()) cache.put(packed, value);
                return value;
            }

            IndoorTransitionProof.temperatureScalar();
            float base = baseClimate.baseTemperature(clientLevel, pos, characteristicTick, daysInMonth);
            var primary = ClientWeatherReadView.PrimaryWeather.NONE;
            // Full weather resolution happens only when the view asks for it; otherwise primary
            // stays NONE.
            if (view.requiresTemperatureResolution(pos, characteristicTick, cache.geometry())) {
                long calendarTick = view.serverCalendarTick(characteristicTick);
                int daysInCalendarMonth = view.daysInMonth();
                ClientWeatherReadView.BaseClimate climate;
                // floorDiv gives the chunk coordinate for negative positions too, for example x =
                // -1 gives chunk -1 where plain division would give 0. An unloaded chunk, which
                // yields null because loading is off, uses the FALLBACK climate.
                if (clientLevel.getChunkSource().getChunk(Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16), ChunkStatus.FULL, false) == null)
                    climate = ClientWeatherReadView.BaseClimate.FALLBACK;
                else {
                    climate = new ClientWeatherReadView.BaseClimate(
                            calendarTick == characteristicTick && daysInCalendarMonth == daysInMonth ? base
                                    : baseClimate.baseTemperature(clientLevel, pos, calendarTick, daysInCalendarMonth),
                            0.0f, 0.0f,
                            baseClimate.baseAverageRainfall(clientLevel, pos),
                            baseClimate.baseRainfall(clientLevel, pos, calendarTick, daysInCalendarMonth),
                            ICalendar.getMonthOfYear(calendarTick, daysInCalendarMonth).getSeason().ordinal());
                }
                primary = view.primaryAt(pos, calendarTick, climate, cache.geometry());
            }
            // Checked again with the resolved precipitation, since correction can depend on the
            // mode found at this position.
            if (view.requiresTemperatureCorrection(pos, primary.precipitation())) {
                float value = original.call(level, pos, characteristicTick, daysInMonth);
                if (view == ClientWeatherState.INSTANCE.visualView()) cache.put(packed, value);
                return value;
            }
            float offset = primary.temperatureOffset();
            // For PASS_THROUGH with weather mechanics on, TFC's natural offset applies only while
            // TFC itself reports precipitation here; otherwise the offset from primary is kept.
            if (primary.precipitation() == PrecipitationMode.PASS_THROUGH && view.settings().weatherMechanicsEnabled()) {
                try {
                    if (WorldTracker.get(clientLevel).isWeatherEnabled()) {
                        // Global rain is cached per frame of the cache, with NaN meaning it has
                        // not been computed yet.
                        float rain = cache.globalRain();
                        if (Float.isNaN(rain)) {
                            rain = baseClimate.baseGlobalRain(characteristicTick);
                            cache.globalRain(rain);
                        }
                        float rainfall = baseClimate.baseRainfall(clientLevel, pos, characteristicTick, daysInMonth);
                        if (WeatherHelpers.isPrecipitating(rain, rainfall))
                            offset = WeatherApi.naturalTemperatureOffset(clientLevel, base,
                                    WeatherHelpers.calculateRealRainIntensity(rain, rainfall), characteristicTick);
                    }
                } catch (RuntimeException ignored) {
                    // Any runtime failure in the tracker or the weather helpers falls back to the
                    // original, and nothing is cached.
                    return original.call(level, pos, characteristicTick, daysInMonth);
                }
            }
            // For example, a base of 4.0 with an offset of -2.5 yields and caches 1.5.
            float value = base + offset;
            if (view == ClientWeatherState.INSTANCE.visualView()) cache.put(packed, value);
            return value;
        }
        return original.call(level, pos, characteristicTick, daysInMonth);
    }
}
