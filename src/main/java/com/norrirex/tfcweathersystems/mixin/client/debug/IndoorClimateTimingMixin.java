/*
 * Counts calls to the weather-aware climate model's instant temperature lookup. The head hook only
 * notifies the transition proof. It reads none of the arguments and leaves the returned
 * temperature unchanged.
 */
package com.norrirex.tfcweathersystems.mixin.client.debug;

import com.norrirex.tfcweathersystems.client.debug.IndoorTransitionProof;
import com.norrirex.tfcweathersystems.climate.WeatherAwareClimateModel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WeatherAwareClimateModel.class, remap = false)
public abstract class IndoorClimateTimingMixin
{
    @Inject(method = "getInstantTemperature(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;JI)F", at = @At("HEAD"))
    private void tfws$climate(LevelReader level, BlockPos pos, long calendarTicks, int averageDays, CallbackInfoReturnable<Float> ci)
    {
        // Runs once per call before any of the method body, so every entry is counted, including
        // calls that later throw.
        IndoorTransitionProof.climateCall();
    }
}
