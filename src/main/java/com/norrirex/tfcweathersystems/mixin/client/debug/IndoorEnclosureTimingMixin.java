/*
 * Measures the wall-clock time of each fog enclosure cache tick. The head hook stores a start time
 * in an instance field, and the return hook reports the elapsed nanoseconds to the transition
 * proof.
 */
package com.norrirex.tfcweathersystems.mixin.client.debug;

import com.norrirex.tfcweathersystems.client.debug.IndoorTransitionProof;
import com.norrirex.tfcweathersystems.client.fog.FogEnclosureCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FogEnclosureCache.class, remap = false)
public abstract class IndoorEnclosureTimingMixin
{
    /**
     * Instance field, so each enclosure cache instance times its own ticks.
     */
    @Unique
    private long tfws$enclosureStarted;

    @Inject(method = "tick(Lcom/norrirex/tfcweathersystems/client/fog/FogWorkBudget;)V", at = @At("HEAD"))
    private void tfws$before(CallbackInfo ci)
    {
        tfws$enclosureStarted = System.nanoTime();
    }

    @Inject(method = "tick(Lcom/norrirex/tfcweathersystems/client/fog/FogWorkBudget;)V", at = @At("RETURN"))
    private void tfws$after(CallbackInfo ci)
    {
        // Elapsed time is the current nanoTime minus the start stored by the head hook of the same
        // call.
        IndoorTransitionProof.enclosure(System.nanoTime() - tfws$enclosureStarted);
    }
}
