/*
 * Serves the client thread's daily temperature for the base overworld climate model from a
 * per-instance cache and computes it only on a miss. The wrapper first decides whether caching
 * applies at all. It checks the exact model class, the calling thread and two debug switches, and
 * calls the original method when any check fails. Otherwise it looks up the cache, records a hit
 * or a miss with the debug counter, and on a miss computes the value and stores it.
 */
package com.norrirex.tfcweathersystems.mixin.client;

import com.norrirex.tfcweathersystems.client.DailyTemperatureCache;
import com.norrirex.tfcweathersystems.client.debug.IndoorTransitionProof;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.dries007.tfc.util.climate.OverworldClimateModel;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = OverworldClimateModel.class, remap = false)
public abstract class NativeDailyTemperatureCacheMixin
{
    @Unique
    private DailyTemperatureCache tfws$dailyTemperature;

    @WrapMethod(method = "calculateDailyTemperature(JJI)F")
    private float tfws$dailyTemperature(long tick, long calendarTicksInDay, int z, Operation<Float> original)
    {
        // Subclasses, other threads and debug runs that ask for native values skip the cache.
        // Because of this, the cache field is only touched from the client thread.
        if (((Object) this).getClass() != OverworldClimateModel.class
            || !Minecraft.getInstance().isSameThread()
            || IndoorTransitionProof.bypassTemperatureCache()
            || IndoorTransitionProof.nativeTemperatureOnly())
        {
            return original.call(tick, calendarTicksInDay, z);
        }
        // The cache is created lazily, once per model instance, the first time a client-thread
        // call gets past the checks.
        if (tfws$dailyTemperature == null) tfws$dailyTemperature = new DailyTemperatureCache();
        float value = tfws$dailyTemperature.get(tick, calendarTicksInDay, z);
        // A NaN from the cache is treated as a miss. Any other value counts as a hit and is
        // returned without calling the original method.
        if (!Float.isNaN(value))
        {
            IndoorTransitionProof.dailyTemperature(true);
            return value;
        }
        IndoorTransitionProof.dailyTemperature(false);
        value = original.call(tick, calendarTicksInDay, z);
        // The freshly computed value is stored under the same tick, day-tick and z key, so a
        // repeat call with those arguments can be a hit.
        tfws$dailyTemperature.put(tick, calendarTicksInDay, z, value);
        return value;
    }
}
