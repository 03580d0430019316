package com.norrirex.tfcweathersystems.mixin.client;

import com.norrirex.tfcweathersystems.client.fog.FogShaderSource;
import com.mojang.blaze3d.shaders.Program;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tells FogShaderSource whether the program whose imports are about to be preprocessed is a fragment
 * program, so ShaderFogImportMixin adapts fog.glsl only there.
 */
@Mixin(ShaderInstance.class)
abstract class ShaderFogStageMixin
{
    @Inject(method = "getOrCreate", at = @At("HEAD"))
    private static void tfws$stage(ResourceProvider provider, Program.Type type, String name, CallbackInfoReturnable<Program> cir)
    {
        FogShaderSource.setFragment(type == Program.Type.FRAGMENT);
    }
}
