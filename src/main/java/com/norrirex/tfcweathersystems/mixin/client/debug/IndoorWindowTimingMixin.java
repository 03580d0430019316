/*
 * Times the window's updateDisplay call. A start time is stored at the head, and the elapsed
 * nanoseconds are reported at return as swap time to the transition proof.
 */
package com.norrirex.tfcweathersystems.mixin.client.debug;

import com.norrirex.tfcweathersystems.client.debug.IndoorTransitionProof;
import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public abstract class IndoorWindowTimingMixin
{
    /**
     * Instance field on the window object, overwritten at the start of each updateDisplay call.
     */
    @Unique
    private long tfws$swapStarted;

    @Inject(method = "updateDisplay", at = @At("HEAD"))
    private void tfws$beforeDisplay(CallbackInfo ci)
    {
        tfws$swapStarted = System.nanoTime();
    }

    @Inject(method = "updateDisplay", at = @At("RETURN"))
    private void tfws$afterDisplay(CallbackInfo ci)
    {
        IndoorTransitionProof.swap(System.nanoTime() - tfws$swapStarted);
    }
}
