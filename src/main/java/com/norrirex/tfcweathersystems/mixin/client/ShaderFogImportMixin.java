/*
 * Rewrites the source returned for fog.glsl shader imports, using FogShaderSource, before the
 * including shader compiles.
 */
package com.norrirex.tfcweathersystems.mixin.client;

import com.norrirex.tfcweathersystems.client.fog.FogShaderSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Targets the anonymous inner class of ShaderInstance, named by string because it has no usable
 * source name.
 */
@Mixin(targets = "net.minecraft.client.renderer.ShaderInstance$1")
abstract class ShaderFogImportMixin
{
    @Inject(method = "applyImport(ZLjava/lang/String;)Ljava/lang/String;", at = @At("RETURN"), cancellable = true)
    private void tfws$import(boolean relative, String path, CallbackInfoReturnable<String> cir)
    {
        // A suffix match, so any import path ending in fog.glsl is affected, including longer
        // names such as myfog.glsl.
        if (path.endsWith("fog.glsl"))
        {
            // The text the original method already resolved is passed in and replaced by the
            // adapted result.
            cir.setReturnValue(FogShaderSource.adaptCurrentInclude(cir.getReturnValue(), false));
        }
    }
}
