/*
 * Invoker that lets other code call WeatherHelpers.placeSnowOrSnowPileAt directly, passing a
 * level, a position and a block state and getting back its success flag.
 */
package com.norrirex.tfcweathersystems.mixin;

import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes TFC's initial-snow primitive. */
@Mixin(value = WeatherHelpers.class, remap = false)
public interface WeatherHelpersAccess {
    @Invoker("placeSnowOrSnowPileAt")
    static boolean tfws$placeInitialSnow(
            ServerLevel level, BlockPos pos, BlockState state) {
        // Mixin replaces this body, so reaching the throw means the invoker was never applied.
        throw new AssertionError(
                "Snow primitive invoker was not transformed");
    }
}
