/*
 * Profiles the client's runTick. It reports wall-clock and CPU time for the whole tick, and
 * separately how long the frame-rate limiter call inside it takes. Head and return hooks share two
 * instance fields on the client object. The limiter wrapper measures only the call it wraps.
 */
package com.norrirex.tfcweathersystems.mixin.client.debug;

import com.norrirex.tfcweathersystems.client.debug.IndoorTransitionProof;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class IndoorLoopTimingMixin
{
    @Unique
    private long tfws$loopStart;

    @Unique
    private long tfws$cpuStart;

    @Inject(method = "runTick", at = @At("HEAD"))
    private void tfws$start(boolean render, CallbackInfo ci)
    {
        tfws$loopStart = System.nanoTime();
        // The CPU start is taken from the transition proof so its return-side report can compare
        // against a reading of the same kind.
        tfws$cpuStart = IndoorTransitionProof.cpuTime();
    }

    @Inject(method = "runTick", at = @At("RETURN"))
    private void tfws$end(boolean render, CallbackInfo ci)
    {
        // CPU time is reported before wall time. The limiter's wait is therefore included in the
        // loop's wall time but is measured on its own as well.
        IndoorTransitionProof.loopThreadCpu(tfws$cpuStart);
        IndoorTransitionProof.loop(System.nanoTime() - tfws$loopStart);
    }

    @WrapOperation(
        method = "runTick",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;limitDisplayFPS(I)V"))
    private void tfws$limiter(int target, Operation<Void> original)
    {
        // A local start time, so limiter timing does not touch the fields used for the whole-tick
        // measurement.
        long started = System.nanoTime();
        original.call(target);
        IndoorTransitionProof.limiter(System.nanoTime() - started);
    }
}
