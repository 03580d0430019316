/*
 * Hooks the game renderer's shader reload and window resize so the fog code can react before
 * either takes place.
 */
package com.norrirex.tfcweathersystems.mixin.client;

import com.norrirex.tfcweathersystems.client.fog.FogShaderSource;
import com.norrirex.tfcweathersystems.client.fog.SpatialFogRenderer;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class SpatialFogReloadMixin
{
    /**
     * Runs at HEAD, before any shader is rebuilt, so the fog include adaptation starts from a
     * reset state for the new sources.
     */
    @Inject(method = "reloadShaders(Lnet/minecraft/server/packs/resources/ResourceProvider;)V", at = @At("HEAD"), require = 1)
    private void tfws$beforeShaderReload(ResourceProvider provider, CallbackInfo callback)
    {
        // Compatibility state is reset before the renderer is told about the reload.
        FogShaderSource.resetCompatibility();
        SpatialFogRenderer.beforeReload();
    }

    /**
     * Also runs at HEAD, so the renderer learns of the new size before the game renderer's own
     * resize work.
     */
    @Inject(method = "resize(II)V", at = @At("HEAD"), require = 1)
    private void tfws$beforeResize(int width, int height, CallbackInfo callback)
    {
        SpatialFogRenderer.resized();
    }
}
