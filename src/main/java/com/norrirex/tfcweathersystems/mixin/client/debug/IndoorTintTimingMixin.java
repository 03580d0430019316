/*
 * Times the static tick of the color refresh controller and counts each section it marks dirty.
 * The head and return hooks share one static start field to report tick duration. A third hook
 * fires before each setSectionDirty call made inside tick.
 */
package com.norrirex.tfcweathersystems.mixin.client.debug;

import com.norrirex.tfcweathersystems.client.TfcColorRefreshController;
import com.norrirex.tfcweathersystems.client.debug.IndoorTransitionProof;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TfcColorRefreshController.class, remap = false)
public abstract class IndoorTintTimingMixin
{
    /**
     * Static because tick is static, so one start value is shared by the class.
     */
    @Unique
    private static long tfws$tintStarted;

    @Inject(method = "tick", at = @At("HEAD"))
    private static void tfws$before(CallbackInfo ci)
    {
        tfws$tintStarted = System.nanoTime();
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private static void tfws$after(CallbackInfo ci)
    {
        IndoorTransitionProof.tint(System.nanoTime() - tfws$tintStarted);
    }

    /**
     * remap = true here because the target is a vanilla renderer method, while the mixin as a
     * whole is unmapped. The hook runs once per setSectionDirty call, so a tick that dirties three
     * sections is counted three times.
     */
    @Inject(
        method = "tick",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;setSectionDirty(III)V", remap = true))
    private static void tfws$dirty(CallbackInfo ci)
    {
        IndoorTransitionProof.tintSection();
    }
}
