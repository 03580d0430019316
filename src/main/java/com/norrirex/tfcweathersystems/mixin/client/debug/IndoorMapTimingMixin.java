/*
 * Times two client event handlers of a map mod, targeted by class name with @Pseudo so nothing is
 * applied when that mod is absent. The render-tick handler and the client run-tick-start handler
 * each get a head hook that stores a start time and a return hook that reports elapsed
 * nanoseconds. Each pair uses its own field, so the two timings cannot overwrite each other.
 */
package com.norrirex.tfcweathersystems.mixin.client.debug;

import com.norrirex.tfcweathersystems.client.debug.IndoorTransitionProof;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "xaero.map.events.ClientEvents", remap = false)
public abstract class IndoorMapTimingMixin
{
    @Unique
    private long tfws$mapRender;

    @Unique
    private long tfws$mapTasks;

    /**
     * The boolean argument and return value of the render tick are ignored. Only the duration is
     * recorded.
     */
    @Inject(method = "handleRenderTick(Z)Z", at = @At("HEAD"))
    private void tfws$renderStart(boolean renderGui, CallbackInfoReturnable<Boolean> ci)
    {
        tfws$mapRender = System.nanoTime();
    }

    @Inject(method = "handleRenderTick(Z)Z", at = @At("RETURN"))
    private void tfws$renderEnd(boolean renderGui, CallbackInfoReturnable<Boolean> ci)
    {
        IndoorTransitionProof.mapRender(System.nanoTime() - tfws$mapRender);
    }

    /**
     * The run-tick-start handler is reported as map task time.
     */
    @Inject(method = "handleClientRunTickStart()V", at = @At("HEAD"))
    private void tfws$tasksStart(CallbackInfo ci)
    {
        tfws$mapTasks = System.nanoTime();
    }

    @Inject(method = "handleClientRunTickStart()V", at = @At("RETURN"))
    private void tfws$tasksEnd(CallbackInfo ci)
    {
        IndoorTransitionProof.mapTasks(System.nanoTime() - tfws$mapTasks);
    }
}
