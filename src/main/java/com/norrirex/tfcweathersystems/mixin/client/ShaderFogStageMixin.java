package com.norrirex.tfcweathersystems.mixin.client;

import com.norrirex.tfcweathersystems.client.fog.FogShaderSource;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.shaders.Program;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Tells FogShaderSource whether the program whose imports are about to be preprocessed is a fragment
 * program, so ShaderFogImportMixin adapts fog.glsl only there; the previous flag is restored after.
 */
@Mixin(ShaderInstance.class)
abstract class ShaderFogStageMixin
{
    @WrapMethod(method = "getOrCreate")
    private static Program tfws$stage(ResourceProvider provider, Program.Type type, String name, Operation<Program> original)
    {
        boolean previous = FogShaderSource.setFragment(type == Program.Type.FRAGMENT);
        try
        {
            return original.call(provider, type, name);
        }
        finally
        {
            FogShaderSource.setFragment(previous);
        }
    }
}
