/*
 * Times the spatial fog renderer's static render method and marks when one particular draw inside
 * its history resolve is running. The head hook stores a wall-clock start and a CPU start in
 * static fields. The return hook hands both to the transition proof. Separately, the second
 * drawQuad call in resolveHistory is bracketed by a refinement flag so the performance proof can
 * attribute that draw.
 */
package com.norrirex.tfcweathersystems.mixin.client.debug;

import com.norrirex.tfcweathersystems.client.debug.IndoorTransitionProof;
import com.norrirex.tfcweathersystems.client.debug.RenderPerformanceProof;
import com.norrirex.tfcweathersystems.client.fog.SpatialFogRenderer;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SpatialFogRenderer.class, remap = false)
public abstract class IndoorAtmosphereTimingMixin
{
    /**
     * Static because the hooked methods are static, so the class holds one start pair that each
     * render call overwrites at its head.
     */
    @Unique
    private static long tfws$renderStarted;

    @Unique
    private static long tfws$cpuStarted;

    @Inject(method = "render", at = @At("HEAD"))
    private static void tfws$begin(CallbackInfo ci)
    {
        tfws$renderStarted = System.nanoTime();
        // The CPU reading comes from the transition proof, and the raw start value is passed back
        // to it on return rather than a difference computed here.
        tfws$cpuStarted = IndoorTransitionProof.cpuTime();
    }

    @Inject(method = "render", at = @At("RETURN"))
    private static void tfws$end(CallbackInfo ci)
    {
        // Return hooks run at each normal return of render but not when it exits by exception. In
        // that case no sample is reported for that call.
        IndoorTransitionProof.atmosphereThreadCpu(tfws$cpuStarted);
        IndoorTransitionProof.atmosphere(System.nanoTime() - tfws$renderStarted);
    }

    // ordinal 1: the second drawQuad call in resolveHistory
    @WrapOperation(
        method = "resolveHistory",
        at = @At(value = "INVOKE", target = "Lcom/norrirex/tfcweathersystems/client/fog/SpatialFogRenderer;drawQuad()V", ordinal = 1))
    private static void tfws$refine(Operation<Void> original)
    {
        // The flag is true only for the duration of this single draw and is cleared straight after
        // it returns.
        RenderPerformanceProof.refinement(true);
        original.call();
        RenderPerformanceProof.refinement(false);
    }
}
