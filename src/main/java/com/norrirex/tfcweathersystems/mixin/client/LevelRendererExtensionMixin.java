/*
 * Hooks TFC's overworld rain and snow renderer so that precipitation intensity, streak angles and
 * rain animation speed follow the client's regional weather sample. Camera-dependent values use
 * the player's block position. Where the sample is PASS_THROUGH, or the wanted mode does not
 * match, TFC's own value is kept. The hooks also replace the stored snow texture phase with one
 * from TfcPrecipitationAnimation, and they count render calls for PrecipitationMotionProof.
 */
package com.norrirex.tfcweathersystems.mixin.client;

import com.norrirex.tfcweathersystems.client.ClientWeatherSample;
import com.norrirex.tfcweathersystems.client.ClientWeatherState;
import com.norrirex.tfcweathersystems.client.debug.PrecipitationMotionProof;
import com.norrirex.tfcweathersystems.client.particle.TfcPrecipitationAnimation;
import com.norrirex.tfcweathersystems.client.particle.TfcPrecipitationVisuals;
import com.norrirex.tfcweathersystems.weather.PrecipitationMode;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.dries007.tfc.client.overworld.LevelRendererExtension;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Slice;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LevelRendererExtension.class, remap = false)
abstract class LevelRendererExtensionMixin {
    private static final String RENDER_METHOD =
            "renderSnowAndRain(Lnet/minecraft/client/multiplayer/ClientLevel;IFLnet/minecraft/client/renderer/LightTexture;DDD)Z";

    @Inject(method = RENDER_METHOD, at = @At("HEAD"), require = 1)
    private void tfws$observeNativeSnowRenderer(CallbackInfoReturnable<Boolean> callback) {
        PrecipitationMotionProof.renderCall();
    }

    /**
     * Slots 50 and 49 are local-variable slots of the target method, and the slice begins at the
     * SNOW_LOCATIONS read, so only stores after it are matched. The phase is rebuilt from ticks,
     * partial tick and the slot-49 value.
     */
    @ModifyVariable(method = RENDER_METHOD,
            at = @At("STORE"), index = 50,
            require = 1,
            slice = @Slice(from = @At(value = "FIELD",
                    target = "Lnet/dries007/tfc/client/overworld/LevelRendererExtension;SNOW_LOCATIONS:[Lnet/minecraft/resources/ResourceLocation;")))
    private float tfws$continuousSnowPhase(float stableIndex, @Local(argsOnly = true) int ticks,
                                           @Local(argsOnly = true) float partialTick, @Local(index = 49) float speed) {
        return TfcPrecipitationAnimation.snowPhase(stableIndex, ticks, partialTick, speed);
    }

    /**
     * Cancels TFC's calculation unless the sample is PASS_THROUGH: DRY returns 0 and RAIN or SNOW
     * return the sample's intensity.
     */
    @Inject(method = "calculateRainIntensity(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)F",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void tfcWeatherSystems$regionalIntensity(Level level, BlockPos pos, CallbackInfoReturnable<Float> callback) {
        var sample = ClientWeatherState.INSTANCE.query(pos);
        if (sample.precipitation() == PrecipitationMode.PASS_THROUGH) return;
        callback.setReturnValue(sample.precipitation() == PrecipitationMode.DRY ? 0.0f : sample.intensity());
    }

    /**
     * Samples at the player's position rather than at TFC's arguments; with no player, TFC's
     * intensity is used.
     */
    @WrapOperation(method = RENDER_METHOD,
            at = @At(value = "INVOKE", target = "Lnet/dries007/tfc/util/tracker/WeatherHelpers;calculateRealRainIntensity(FF)F"),
            require = 1)
    private float tfcWeatherSystems$regionalCameraIntensity(float rain, float rainfall, Operation<Float> original) {
        var client = Minecraft.getInstance();
        if (client.player == null) return original.call(rain, rainfall);
        var sample = ClientWeatherState.INSTANCE.query(client.player.blockPosition());
        return switch (sample.precipitation()) {
            case PASS_THROUGH -> original.call(rain, rainfall);
            case DRY -> 0.0f;
            case RAIN, SNOW -> sample.intensity();
        };
    }

    /**
     * require = 2 means at least two occurrences of each angle constant must be replaced; the rain
     * constants pass false and the snow constants pass true.
     */
    @ModifyConstant(method = RENDER_METHOD,
            constant = @Constant(floatValue = -0.34906584f), require = 2)
    private float tfcWeatherSystems$negativeRainAngle(float original) {
        return regionalAngle(original, false);
    }

    @ModifyConstant(method = RENDER_METHOD,
            constant = @Constant(floatValue = 0.34906584f), require = 2)
    private float tfcWeatherSystems$positiveRainAngle(float original) {
        return regionalAngle(original, false);
    }

    @ModifyConstant(method = RENDER_METHOD,
            constant = @Constant(floatValue = -0.5235988f), require = 2)
    private float tfcWeatherSystems$negativeSnowAngle(float original) {
        return regionalAngle(original, true);
    }

    @ModifyConstant(method = RENDER_METHOD,
            constant = @Constant(floatValue = 0.5235988f), require = 2)
    private float tfcWeatherSystems$positiveSnowAngle(float original) {
        return regionalAngle(original, true);
    }

    /**
     * Every 3.0f constant in the method goes through this hook, and it is changed only while the
     * local sample is RAIN.
     */
    @ModifyConstant(method = RENDER_METHOD,
            constant = @Constant(floatValue = 3.0f), require = 1)
    private float tfcWeatherSystems$rainAnimationSpeed(float original) {
        var sample = localRegionalSample();
        return sample != null && sample.precipitation() == PrecipitationMode.RAIN
                ? TfcPrecipitationVisuals.rainAnimationSpeed(original, sample.windMagnitude())
                : original;
    }

    /**
     * An angle changes only when the sample's mode matches the kind of constant; a snow angle
     * during rain, for example, is returned unchanged.
     */
    private static float regionalAngle(float original, boolean snow) {
        var sample = localRegionalSample();
        var expected = snow ? PrecipitationMode.SNOW : PrecipitationMode.RAIN;
        return sample != null && sample.precipitation() == expected
                ? TfcPrecipitationVisuals.angleLimit(original, sample.windMagnitude(), snow)
                : original;
    }

    /**
     * Returns null without a player or level, and every caller then keeps TFC's value.
     */
    private static ClientWeatherSample localRegionalSample() {
        var client = Minecraft.getInstance();
        return client.player != null && client.level != null
                ? ClientWeatherState.INSTANCE.query(client.player.blockPosition())
                : null;
    }
}
