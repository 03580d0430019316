/*
 * Gives Sodium's shader programs the same fog binding as vanilla ones, by sending the GL program
 * that is current after each Sodium program bind to FogShaderBridge.
 */
package com.norrirex.tfcweathersystems.mixin.client;

import com.norrirex.tfcweathersystems.client.fog.FogShaderBridge;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Named by string with remap off, so no Sodium type is referenced directly.
 */
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gl.shader.GlProgram", remap = false)
abstract class SodiumFogBindingMixin
{
    @Inject(method = "bind()V", at = @At("RETURN"))
    private void tfws$bind(CallbackInfo ci)
    {
        // Skips the GL state query whenever the bridge reports it is inactive.
        if (!FogShaderBridge.active())
            return;

        // The id is not read from a field; bind() has just made the program current, so GL is
        // asked for it.
        final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        FogShaderBridge.bind(program);
    }
}
