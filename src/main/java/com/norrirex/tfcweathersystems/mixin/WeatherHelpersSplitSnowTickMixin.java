/*
 * Routes TFC's snow ticking through SnowTickHooks for both the live per-chunk tick (onTickChunk)
 * and the catch-up pass (tickCatchUp). In the live tick, the whole method is handed to
 * SnowTickHooks.chunkTick. Its precipitation check, first random roll and snow placement are each
 * forwarded with the surface position the target stored in snowPlacementSurfacePos. The catch-up
 * pass runs inside a frame from SnowTickHooks.open, and its per-chunk handlers reach that frame
 * through SnowTickHooks.active(level). Each chunk is bracketed by beginChunk before its first
 * surface lookup and completeChunk after its last random tick is recorded. Every injector sets
 * require = 1, so mixin application fails if a target call or method cannot be found.
 */
package com.norrirex.tfcweathersystems.mixin;

import com.norrirex.tfcweathersystems.snow.SnowTickHooks;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.dries007.tfc.util.climate.ClimateModel;
import net.dries007.tfc.util.tracker.WeatherHelpers;
import net.dries007.tfc.world.chunkdata.ChunkData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = WeatherHelpers.class, remap = false)
public abstract class WeatherHelpersSplitSnowTickMixin {

    /**
     * SnowTickHooks.chunkTick receives the Operation for the original body, so whether and when
     * TFC's own chunk tick runs is decided there.
     */
    @WrapMethod(method = "onTickChunk(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;)V", require = 1)
    private static void tfws$currentFrame(ServerLevel level, ChunkAccess chunk, Operation<Void> original) {
        SnowTickHooks.chunkTick(level, chunk, original);
    }

    @WrapMethod(method = "tickCatchUp(Lnet/minecraft/server/level/ServerLevel;)V", require = 1)
    private static void tfws$catchUpFrame(ServerLevel level, Operation<Void> original) {
        // The frame is closed by try-with-resources even when the original throws, so the
        // per-chunk handlers below only run while it is open.
        try (SnowTickHooks.Frame ignored = SnowTickHooks.open(level)) {
            original.call(level);
        }
    }

    /**
     * ordinal = 0 limits this to the first getSequentialSurfacePos call in tickCatchUp, which is
     * where the chunk is opened in the active frame.
     */
    @WrapOperation(method = "tickCatchUp(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At(value = "INVOKE", target = "Lnet/dries007/tfc/util/tracker/WeatherHelpers;getSequentialSurfacePos(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/dries007/tfc/world/chunkdata/ChunkData;Z)Lnet/minecraft/core/BlockPos;", ordinal = 0),
            require = 1)
    private static BlockPos tfws$beginHistoryChunk(ServerLevel level, ChunkPos pos, ChunkAccess chunk,
                                                   ChunkData data, boolean immortal, Operation<BlockPos> original) {
        // beginChunk runs before the original lookup, so the chunk is registered before any
        // surface position is produced for it.
        SnowTickHooks.active(level).beginChunk(chunk);
        return original.call(level, pos, chunk, data, immortal);
    }

    @WrapOperation(method = "tickCatchUp(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At(value = "INVOKE", target = "Lnet/dries007/tfc/world/chunkdata/ChunkData;setLastRandomTick(Lnet/minecraft/world/level/chunk/ChunkAccess;J)V"),
            require = 1)
    private static void tfws$completeHistoryChunk(ChunkData data, ChunkAccess chunk, long tick, Operation<Void> original,
                                                  @Local(argsOnly = true) ServerLevel level) {
        // The original write happens first, so completeChunk runs only after TFC has recorded the
        // chunk's last random tick; if that write throws, the chunk is not completed.
        original.call(data, chunk, tick);
        SnowTickHooks.active(level).completeChunk(chunk);
    }

    /**
     * Reads the target's local snowPlacementSurfacePos, so the target must keep a local with that
     * name.
     */
    @WrapOperation(method = "onTickChunk(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            at = @At(value = "INVOKE", target = "Lnet/dries007/tfc/util/tracker/WeatherHelpers;isPrecipitating(FF)Z"),
            require = 1)
    private static boolean tfws$currentPrecipitation(float rain, float rainIntensity, Operation<Boolean> original,
                                               @Local(argsOnly = true) ServerLevel level,
                                               @Local(name = "snowPlacementSurfacePos") BlockPos surface) {
        return SnowTickHooks.currentPrecipitation(level, surface, rain, rainIntensity, original);
    }

    /**
     * ordinal = 0 wraps only the first nextInt call in onTickChunk; any later random rolls are
     * left as they are.
     */
    @WrapOperation(method = "onTickChunk(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;nextInt(I)I", ordinal = 0),
            require = 1)
    private static int tfws$currentOpportunity(RandomSource random, int bound, Operation<Integer> original,
                                               @Local(argsOnly = true) ServerLevel level,
                                               @Local(name = "snowPlacementSurfacePos") BlockPos surface) {
        return SnowTickHooks.currentOpportunity(level, surface, random, bound, original);
    }

    @WrapOperation(method = "onTickChunk(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            at = @At(value = "INVOKE", target = "Lnet/dries007/tfc/util/tracker/WeatherHelpers;handleSnowAccumulation(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)V"),
            require = 1)
    private static void tfws$currentSnow(ServerLevel level, BlockPos surface, Operation<Void> original,
                                         @Local(name = "model") ClimateModel model) {
        SnowTickHooks.currentSnow(level, surface, original, model);
    }

    /**
     * Captures the historical calendar tick, the previous random tick, the estimated temperature
     * and the climate model from the target's named locals, along with the rain values TFC passed
     * to isPrecipitating.
     */
    @WrapOperation(method = "tickCatchUp(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At(value = "INVOKE", target = "Lnet/dries007/tfc/util/tracker/WeatherHelpers;isPrecipitating(FF)Z"),
            require = 1)
    private static boolean tfws$historyPrecipitation(float rain, float rainIntensity, Operation<Boolean> original,
                                               @Local(argsOnly = true) ServerLevel level,
                                               @Local(name = "snowPlacementSurfacePos") BlockPos surface,
                                               @Local(name = "calendarTick") long historicalTick,
                                               @Local(name = "lastRandomTick") long previousTick,
                                               @Local(name = "estimatedTemperature") float estimated,
                                               @Local(name = "model") ClimateModel model) {
        return SnowTickHooks.historicalPrecipitation(
                level, surface, historicalTick, previousTick, estimated, model, rain, rainIntensity, original);
    }

    /**
     * No ordinal is given, so every clampedMap call in tickCatchUp is wrapped.
     */
    @WrapOperation(method = "tickCatchUp(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;clampedMap(FFFFF)F"),
            require = 1)
    private static float tfws$historyFuzz(float value, float fromMin, float fromMax, float toMin, float toMax,
                                          Operation<Float> original) {
        // TFC's clamped mapping is computed first, and only its result is passed on for
        // adjustment.
        return SnowTickHooks.historicalFuzz(original.call(value, fromMin, fromMax, toMin, toMax));
    }

    @WrapOperation(method = "tickCatchUp(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At(value = "INVOKE", target = "Lnet/dries007/tfc/util/tracker/WeatherHelpers;countExistingSnowInChunk(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/ChunkPos;)I"),
            require = 1)
    private static int tfws$existingSnowPenalty(ServerLevel level, ChunkPos pos, Operation<Integer> original) {
        // The existing snow count from TFC's scan is passed through SnowTickHooks, and its result
        // replaces the count that tickCatchUp uses.
        return SnowTickHooks.existingSnowPenalty(level, original.call(level, pos));
    }

    /**
     * Passes the loop index i and the predicted net snow change netChangeInSnow, read from the
     * target's locals, with each placement.
     */
    @WrapOperation(method = "tickCatchUp(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At(value = "INVOKE", target = "Lnet/dries007/tfc/util/tracker/WeatherHelpers;handleSnowAccumulation(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)V"),
            require = 1)
    private static void tfws$historySnow(ServerLevel level, BlockPos surface, Operation<Void> original,
                                         @Local(name = "i") int sampleIndex,
                                         @Local(name = "netChangeInSnow") int predictedTotal) {
        SnowTickHooks.historicalOpportunity(level, surface, original, sampleIndex, predictedTotal);
    }
}
