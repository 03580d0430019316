/*
 * After each vanilla shader program is applied, its GL program id is passed to FogShaderBridge.
 */
package com.norrirex.tfcweathersystems.mixin.client;

import com.norrirex.tfcweathersystems.client.fog.FogShaderBridge;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
abstract class ShaderFogBindingMixin
{
    /**
     * Shadows the target's own field holding its GL program id.
     */
    @Shadow private int programId;

    @Inject(method = "apply()V", at = @At("RETURN"))
    private void tfws$bind(CallbackInfo ci)
    {
        // Runs at RETURN, so the program is already current when the bridge receives it.
        FogShaderBridge.bind(programId);
    }
}
