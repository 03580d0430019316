/*
 * Times each atmosphere field texture upload and reports the duration alongside the integer that
 * upload returns. The head hook stores a start in an instance field, and the return hook reads
 * both the elapsed nanoseconds and the return value from the callback.
 */
package com.norrirex.tfcweathersystems.mixin.client.debug;

import com.norrirex.tfcweathersystems.client.debug.IndoorTransitionProof;
import com.norrirex.tfcweathersystems.client.render.AtmosphereFieldTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AtmosphereFieldTexture.class, remap = false)
public abstract class IndoorUploadTimingMixin
{
    @Unique
    private long tfws$uploadStarted;

    @Inject(method = "upload", at = @At("HEAD"))
    private void tfws$before(CallbackInfoReturnable<Integer> ci)
    {
        tfws$uploadStarted = System.nanoTime();
    }

    @Inject(method = "upload", at = @At("RETURN"))
    private void tfws$after(CallbackInfoReturnable<Integer> ci)
    {
        // getReturnValue is available only at RETURN, which is why the upload's result is reported
        // from this hook.
        IndoorTransitionProof.upload(System.nanoTime() - tfws$uploadStarted, ci.getReturnValue());
    }
}
