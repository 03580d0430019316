/*
 * Intercepts TFC's precipitation lookup so a regional resolver can force dry weather or supply its
 * own precipitation type, leaving TFC's logic to run for any other mode.
 */
package com.norrirex.tfcweathersystems.mixin;

import com.norrirex.tfcweathersystems.climate.BaseClimateAccess;
import com.norrirex.tfcweathersystems.precipitation.PrecipitationOverride;
import com.norrirex.tfcweathersystems.precipitation.PrecipitationResolver;

import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WeatherHelpers.class, remap = false)
public abstract class WeatherHelpersPrecipitationMixin
{

    /**
     * With require = 1, Mixin fails to apply unless this exact descriptor matches, so it must
     * track TFC's method signature.
     */
    @Inject(
        method = "getPrecipitationAt(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/biome/Biome$Precipitation;)Lnet/minecraft/world/level/biome/Biome$Precipitation;",
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private static void tfcWeatherSystems$getRegionalPrecipitation(Level level, BlockPos pos, Biome.Precipitation original, CallbackInfoReturnable<Biome.Precipitation> callback)
    
    {

        // Avoid re-entering the resolver while it is itself computing base climate
        if (BaseClimateAccess.isResolving())
        {
            // Setting a return value cancels the target, so TFC's own computation is skipped as
            // well.
            callback.setReturnValue(original);
            return;
        }

        PrecipitationOverride override = PrecipitationResolver.resolve(level, pos);

        switch (override.mode())
        {
            // DRY ignores override.precipitation() and always yields NONE.
            case DRY -> callback.setReturnValue(Biome.Precipitation.NONE);
            
            case PRECIPITATING -> callback.setReturnValue(override.precipitation());
            
            // Other modes leave the callback untouched, so the original method body runs.
            default -> { }
        }
    }
}
