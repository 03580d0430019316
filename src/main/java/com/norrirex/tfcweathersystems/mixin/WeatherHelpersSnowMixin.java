/*
 * Puts limits on TFC's natural snow operations. Placement is gated in two places: the head of
 * placeSnowOrSnowPile, and a full wrap of placeSnowOrSnowPileAt that follows
 * SnowAccumulationController's decision and reports back after the native call. Neighbour lookups
 * in findOptimalSnowLocation hide unloaded positions, and removeSnowAt melts from the column top
 * first. Ice and icicle placement in handleSnowAccumulation go through BlizzardFreezeController.
 * The gates that read SnowOpportunityContext.currentOrNull() only act while an opportunity context
 * is active.
 */
package com.norrirex.tfcweathersystems.mixin;

import com.norrirex.tfcweathersystems.config.ServerConfig;
import com.norrirex.tfcweathersystems.config.ServerConfigSnapshot;
import com.norrirex.tfcweathersystems.snow.BlizzardFreezeController;
import com.norrirex.tfcweathersystems.snow.InitialSnowCover;
import com.norrirex.tfcweathersystems.snow.SnowAccumulationController;
import com.norrirex.tfcweathersystems.snow.SnowColumn;
import com.norrirex.tfcweathersystems.snow.SnowOpportunityContext;
import com.norrirex.tfcweathersystems.snow.SnowPoiIntegrity;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds explicit limits to TFC's natural snow operations. */
@Mixin(value = WeatherHelpers.class, remap = false)
public abstract class WeatherHelpersSnowMixin {
    /**
     * Injected at the head and cancellable, so setting a return value skips the native method.
     */
    @Inject(
            method =
                    "placeSnowOrSnowPile(Lnet/minecraft/server/level/"
                    + "ServerLevel;Lnet/minecraft/core/BlockPos;)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private static void tfws$suppressInitialLateralSnow(
            ServerLevel level,
            BlockPos pos,
            CallbackInfoReturnable<Boolean> callback) {
        // An already-snowy target under initial-cover suppression reports success and skips the
        // native placement.
        if (InitialSnowCover.suppressing(level, pos)
                && SnowColumn.isSnow(level.getBlockState(pos))) {
            callback.setReturnValue(true);
            return;
        }
        SnowOpportunityContext.Data context =
                SnowOpportunityContext.currentOrNull();
        ServerConfigSnapshot config = ServerConfig.current();
        // Placement is refused only with an active context, in an enabled dimension, at zero or
        // negative intensity. For example, intensity 0 with origin HISTORICAL returns false
        // whatever the config says. With any other origin it returns false only when
        // requireCurrentPrecipitation is on. With no context the native method runs.
        if (context != null
                && config.general().enabledIn(
                        level.dimension().location())
                && context.intensity() <= 0.0
                && (context.origin()
                                == SnowOpportunityContext.Origin.HISTORICAL
                        || config.snow().admission()
                                .requireCurrentPrecipitation())) {
            callback.setReturnValue(false);
        }
    }

    /**
     * Wraps every getBlockState call inside findOptimalSnowLocation.
     */
    @WrapOperation(
            method =
                    "findOptimalSnowLocation(Lnet/minecraft/server/level/"
                    + "ServerLevel;Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/level/block/state/BlockState;)"
                    + "Lnet/minecraft/core/BlockPos;",
            at = @At(value = "INVOKE",
                     target =
                             "Lnet/minecraft/server/level/ServerLevel;"
                             + "getBlockState(Lnet/minecraft/core/BlockPos;)"
                             + "Lnet/minecraft/world/level/block/state/BlockState;"),
            require = 1)
    private static BlockState tfws$skipUnloadedSnowNeighbors(
            ServerLevel level,
            BlockPos position,
            Operation<BlockState> original) {
        SnowOpportunityContext.Data context =
                SnowOpportunityContext.currentOrNull();
        ServerConfigSnapshot config = ServerConfig.current();
        // Applies only with an active context in an enabled dimension where a regional override,
        // natural accumulation or the current-precipitation requirement is on. In that case an
        // unloaded position reads as a barrier instead of being fetched from the level.
        if (context != null
                && config.general().enabledIn(level.dimension().location())
                && (context.regionalOverride()
                        || config.snow().naturalAccumulationEnabled()
                        || config.snow().admission()
                                .requireCurrentPrecipitation())
                && !SnowColumn.isLoaded(level, position)) {
            return Blocks.BARRIER.defaultBlockState();
        }
        return original.call(level, position);
    }

    /**
     * The checks run in order and the first match decides: initial-cover placing, then
     * initial-cover suppression, then the controller's decision.
     */
    @WrapMethod(
            method =
                    "placeSnowOrSnowPileAt(Lnet/minecraft/server/level/"
                    + "ServerLevel;Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/level/block/state/BlockState;)Z",
            require = 1)
    private static boolean
            tfcweathersystems$placeSnowWithBoundedExtras(
                    ServerLevel level, BlockPos pos, BlockState state,
                    Operation<Boolean> original) {
        // While initial cover is being placed in this level, the native call runs with no
        // controller bookkeeping.
        if (InitialSnowCover.placing(level)) {
            return original.call(level, pos, state);
        }
        // A suppressed snow candidate reports success without placing anything.
        if (InitialSnowCover.suppressing(level, pos)
                && InitialSnowCover.snowCandidate(level, pos)) {
            return true;
        }
        SnowAccumulationController.BeforeNative decision =
                SnowAccumulationController.beforeNative(level, pos, state);
        if (decision
                == SnowAccumulationController.BeforeNative
                        .CANCELLED_NO_PRECIPITATION) {
            return false;
        }
        // At the cap the call reports true even though no snow is placed.
        if (decision
                == SnowAccumulationController.BeforeNative
                        .CANCELLED_AT_CAP) {
            return true;
        }
        if (decision
                == SnowAccumulationController.BeforeNative
                        .PASS_THROUGH) {
            return original.call(level, pos, state);
        }

        // Any decision other than the three above takes this tracked path. completed turns true
        // only after afterNative returns. So if the native call or afterNative throws, abortNative
        // runs for the same position and the exception still propagates.
        boolean completed = false;
        try {
            boolean placed = original.call(level, pos, state);
            boolean result =
                    SnowAccumulationController.afterNative(
                            level, pos, placed);
            completed = true;
            return result;
        } finally {
            if (!completed) {
                SnowAccumulationController.abortNative(level, pos);
            }
        }
    }

    @Inject(
            method =
                    "removeSnowAt(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/core/BlockPos;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private static void
            tfcweathersystems$removeSnowFromColumnTop(
                    ServerLevel level, BlockPos pos,
                    CallbackInfo callback) {
        // A reconciled stale climate record cancels the native removal outright. Otherwise a snow
        // block cancels it only when SnowColumn removed its top layer, and in every remaining case
        // TFC's own removal runs.
        BlockState state = level.getBlockState(pos);
        if (SnowPoiIntegrity.reconcileStaleClimateRecord(
                level, pos, state)) {
            callback.cancel();
        } else if (SnowColumn.isSnow(state)
                && SnowColumn.removeTopLayerForMelt(level, pos)) {
            callback.cancel();
        }
    }

    @WrapOperation(
            method =
                    "handleSnowAccumulation(Lnet/minecraft/server/level/"
                    + "ServerLevel;Lnet/minecraft/core/BlockPos;)V",
            at = @At(value = "INVOKE",
                     target =
                             "Lnet/dries007/tfc/common/blocks/"
                             + "IcePileBlock;placeIcePileOrIce("
                             + "Lnet/minecraft/world/level/LevelAccessor;"
                             + "Lnet/minecraft/core/BlockPos;"
                             + "Lnet/minecraft/world/level/block/state/"
                             + "BlockState;Z)V"),
            require = 1)
    private static void
            tfcweathersystems$multiplyBlizzardIce(
                    LevelAccessor level, BlockPos pos, BlockState state,
                    boolean forced, Operation<Void> original) {
        // The lambda adapts the Operation to the controller's callback, so ice is placed only
        // through calls the controller makes on it, with whatever level, position, state and
        // forced flag it passes.
        BlizzardFreezeController.placeIce(level, pos, state, forced,
                (targetLevel, targetPos, targetState, targetForced) ->
                        original.call(targetLevel, targetPos,
                                targetState, targetForced));
    }

    /**
     * Has no ordinal, so every nextInt(I) call in handleSnowAccumulation is routed through
     * rollIcicle.
     */
    @WrapOperation(
            method =
                    "handleSnowAccumulation(Lnet/minecraft/server/level/"
                    + "ServerLevel;Lnet/minecraft/core/BlockPos;)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/util/RandomSource;"
                             + "nextInt(I)I"),
            require = 1)
    private static int
            tfcweathersystems$multiplyBlizzardIcicles(
                    RandomSource random, int bound,
                    Operation<Integer> original) {
        return BlizzardFreezeController.rollIcicle(random, bound,
                original::call);
    }
}
