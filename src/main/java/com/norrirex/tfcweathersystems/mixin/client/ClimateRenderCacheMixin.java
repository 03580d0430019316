/*
 * Lets the mod's regional weather override TFC's client rain level. When the game asks for the
 * rain level, the player's block position is sampled from the client weather state, and the
 * sample's precipitation mode decides whether TFC's own value, zero, or the sampled intensity is
 * used.
 */
package com.norrirex.tfcweathersystems.mixin.client;

import com.norrirex.tfcweathersystems.client.ClientWeatherSample;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;

import net.dries007.tfc.client.ClimateRenderCache;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ClimateRenderCache.class, remap = false)
abstract class ClimateRenderCacheMixin
{
    /**
     * Runs before TFC's body; cancellable lets setReturnValue skip that body, and require = 1
     * makes a missed injection fail at load.
     */
    @Inject(method = "getRainLevel(F)F", at = @At("HEAD"), cancellable = true, require = 1)
    private void tfcWeatherSystems$regionalRainLevel(float partialTick, CallbackInfoReturnable<Float> callback)
    {
        final Minecraft minecraft = Minecraft.getInstance();
        // With no player or level there is no position to sample, so TFC's own computation runs
        // unchanged.
        if (minecraft.player == null || minecraft.level == null)
            return;

        final ClientWeatherSample sample = ClientWeatherState.INSTANCE.query(minecraft.player.blockPosition());
        // PASS_THROUGH leaves the result to TFC.
        if (sample.precipitation() == PrecipitationMode.PASS_THROUGH)
            return;

        // DRY forces 0; any other mode returns the sampled intensity as the rain level.
        callback.setReturnValue(sample.precipitation() == PrecipitationMode.DRY ? 0.0F : sample.intensity());
    }
}
