/*
 * Routes TFC's chunk snow tick, and several calls inside it, through SnowTickHooks. The
 * whole-method wrap runs the tick under chunkTick. Each inner wrap hands its intercepted call and
 * that call's original to a hook, together with locals read from onTickChunk. @Local with an
 * ordinal picks the n-th local of that type counting from zero, so every capture here depends on
 * the exact local layout of the targeted TFC build. With require = 1, an injection point that is
 * not found fails mixin application instead of being skipped.
 */
package com.norrirex.tfcweathersystems.mixin;

import com.norrirex.tfcweathersystems.snow.SnowTickHooks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Applied by {@link FogMixinPlugin} when the TFC version does not split snow ticks. */
@Mixin(value = WeatherHelpers.class, remap = false)
public abstract class WeatherHelpersLegacySnowTickMixin {
    /**
     * The original tick body runs only if SnowTickHooks.chunkTick invokes the Operation it is
     * given.
     */
    @WrapMethod(method =
                    "onTickChunk(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            require = 1)
    private static void tfcweathersystems$guardSnowContexts(
            ServerLevel level, ChunkAccess chunk,
            Operation<Void> original) {
        SnowTickHooks.chunkTick(level, chunk, original);
    }

    /**
     * Targets the first isPrecipitating call in onTickChunk. It captures the first BlockPos local,
     * the fifth and third long locals, the second float local and the ClimateModel local, and the
     * hook's answer replaces the original check.
     */
    @WrapOperation(
            method =
                    "onTickChunk(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            at = @At(value = "INVOKE",
                     target =
                             "Lnet/dries007/tfc/util/tracker/WeatherHelpers;"
                             + "isPrecipitating(FF)Z",
                     ordinal = 0),
            require = 1)
    private static boolean
            tfcweathersystems$resolveHistoricalPrecipitation(
                    float rain, float rainfall, Operation<Boolean> original,
                    @Local(argsOnly = true) ServerLevel level,
                    @Local(ordinal = 0) BlockPos snowPlacementSurfacePos,
                    @Local(ordinal = 4) long historicalCalendarTick,
                    @Local(ordinal = 2) long previousRandomTick,
                    @Local(ordinal = 1) float effectiveTemperature,
                    @Local ClimateModel model) {
        // The original Operation goes along with rain and rainfall, so calling it inside the hook
        // runs TFC's own test on those values.
        return SnowTickHooks.historicalPrecipitation(level,
                snowPlacementSurfacePos, historicalCalendarTick,
                previousRandomTick, effectiveTemperature, model, rain,
                rainfall, original);
    }

    /**
     * The second isPrecipitating call takes only the level and the first BlockPos local, with no
     * tick or climate data.
     */
    @WrapOperation(
            method =
                    "onTickChunk(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            at = @At(value = "INVOKE",
                     target =
                             "Lnet/dries007/tfc/util/tracker/WeatherHelpers;"
                             + "isPrecipitating(FF)Z",
                     ordinal = 1),
            require = 1)
    private static boolean
            tfcweathersystems$resolveCurrentPrecipitation(
                    float rain, float rainfall, Operation<Boolean> original,
                    @Local(argsOnly = true) ServerLevel level,
                    @Local(ordinal = 0) BlockPos snowPlacementSurfacePos) {
        return SnowTickHooks.currentPrecipitation(level,
                snowPlacementSurfacePos, rain, rainfall, original);
    }

    /**
     * Wraps only the first nextInt(I) call in onTickChunk; the hook gets the random source and the
     * bound and returns the value used as that roll.
     */
    @WrapOperation(
            method =
                    "onTickChunk(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            at = @At(value = "INVOKE",
                     target =
                             "Lnet/minecraft/util/RandomSource;"
                             + "nextInt(I)I",
                     ordinal = 0),
            require = 1)
    private static int
            tfcweathersystems$multiplyCurrentBlizzardSnowOpportunities(
                    RandomSource random, int bound,
                    Operation<Integer> original,
                    @Local(argsOnly = true) ServerLevel level,
                    @Local(ordinal = 0) BlockPos snowPlacementSurfacePos) {
        return SnowTickHooks.currentOpportunity(level,
                snowPlacementSurfacePos, random, bound, original);
    }

    @WrapOperation(
            method =
                    "onTickChunk(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            at = @At(value = "INVOKE",
                     target =
                             "Lnet/minecraft/util/Mth;"
                             + "clampedMap(FFFFF)F",
                     ordinal = 0),
            require = 1)
    private static float
            tfcweathersystems$scaleHistoricalBlizzardSnowOpportunities(
                    float value, float fromLow, float fromHigh,
                    float toLow, float toHigh, Operation<Float> original) {
        // The original clampedMap always runs with its arguments unchanged; only its result passes
        // through historicalFuzz before onTickChunk uses it.
        return SnowTickHooks.historicalFuzz(
                original.call(value, fromLow, fromHigh, toLow, toHigh));
    }

    /**
     * No ordinal is given, so every countExistingSnowInChunk call in onTickChunk is wrapped.
     */
    @WrapOperation(
            method =
                    "onTickChunk(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            at = @At(value = "INVOKE",
                     target =
                             "Lnet/dries007/tfc/util/tracker/WeatherHelpers;"
                             + "countExistingSnowInChunk("
                             + "Lnet/minecraft/server/level/ServerLevel;"
                             + "Lnet/minecraft/world/level/ChunkPos;)I"),
            require = 1)
    private static int
            tfcweathersystems$keepColdCatchupBoundNonNegative(
                    ServerLevel level, ChunkPos chunkPos,
                    Operation<Integer> original) {
        // The native count is computed first and then handed to existingSnowPenalty, whose result
        // replaces it.
        return SnowTickHooks.existingSnowPenalty(level,
                original.call(level, chunkPos));
    }

    /**
     * Targets the first handleSnowAccumulation call. The third int local goes to the hook as the
     * index and the second as the count, in that order.
     */
    @WrapOperation(
            method =
                    "onTickChunk(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            at = @At(value = "INVOKE",
                     target =
                             "Lnet/dries007/tfc/util/tracker/WeatherHelpers;"
                             + "handleSnowAccumulation("
                             + "Lnet/minecraft/server/level/ServerLevel;"
                             + "Lnet/minecraft/core/BlockPos;)V",
                     ordinal = 0),
            require = 1)
    private static void
            tfcweathersystems$bindHistoricalSnowOpportunity(
            ServerLevel level, BlockPos pos, Operation<Void> original,
            @Local(ordinal = 2) int historicalUpdateIndex,
            @Local(ordinal = 1) int historicalUpdateCount) {
        SnowTickHooks.historicalOpportunity(level, pos, original,
                historicalUpdateIndex, historicalUpdateCount);
    }

    /**
     * Targets the second handleSnowAccumulation call; the hook gets the level, the position, the
     * original and the ClimateModel local.
     */
    @WrapOperation(
            method =
                    "onTickChunk(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            at = @At(value = "INVOKE",
                     target =
                             "Lnet/dries007/tfc/util/tracker/WeatherHelpers;"
                             + "handleSnowAccumulation("
                             + "Lnet/minecraft/server/level/ServerLevel;"
                             + "Lnet/minecraft/core/BlockPos;)V",
                     ordinal = 1),
            require = 1)
    private static void
            tfcweathersystems$bindCurrentSnowOpportunity(
            ServerLevel level, BlockPos pos, Operation<Void> original,
            @Local(ordinal = 0) float rainfall,
            @Local(ordinal = 1) float effectiveTemperature,
            @Local ClimateModel model) {
        SnowTickHooks.currentSnow(level, pos, original, model);
    }
}
