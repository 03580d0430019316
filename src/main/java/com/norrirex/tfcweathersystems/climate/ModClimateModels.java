/*
 * Registers TerraFirmaCraft climate model types under the tfcweathersystems namespace, through a
 * deferred register that register must attach to the mod event bus. The weather-aware type is
 * always registered. The fog-proof and snow-motion proof types are registered only outside
 * production, and only when their JVM system properties are set to true.
 */
package com.norrirex.tfcweathersystems.climate;

import com.norrirex.tfcweathersystems.gametest.FogProofClimateModel;
import com.norrirex.tfcweathersystems.gametest.SnowMotionClimateModel;

import net.dries007.tfc.util.climate.ClimateModelType;
import net.dries007.tfc.util.climate.ClimateModels;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModClimateModels {
    /**
     * Static fields initialize in order, so this must stay above the holders; placed below them,
     * their register calls would see null.
     */
    private static final DeferredRegister<ClimateModelType<?>> TYPES =
            DeferredRegister.create(ClimateModels.KEY, "tfcweathersystems");

    public static final DeferredHolder<ClimateModelType<?>, ClimateModelType<WeatherAwareClimateModel>>
            WEATHER_AWARE = TYPES.register("weather_aware",
                    () -> new ClimateModelType<>(DelegateClimateModelCodec.CODEC));

    /**
     * This is null in production or when none of the three properties is set, so any use must
     * check for null first.
     */
    public static final DeferredHolder<ClimateModelType<?>, ClimateModelType<FogProofClimateModel>>
            FOG_PROOF = !net.neoforged.fml.loading.FMLEnvironment.production
            && (Boolean.getBoolean("tfcweathersystems.fogWeatherProof")
            || Boolean.getBoolean("tfcweathersystems.cloudRenderProof")
            || Boolean.getBoolean("tfcweathersystems.cloudProductionProof"))
            ? TYPES.register("fog_proof",
                    () -> new ClimateModelType<>(FogProofClimateModel.CODEC)) : null;

    private ModClimateModels() {}

    /**
     * Null unless precipitationMotionProof is set outside production.
     */
    public static final DeferredHolder<ClimateModelType<?>, ClimateModelType<SnowMotionClimateModel>>
            SNOW_MOTION = !net.neoforged.fml.loading.FMLEnvironment.production
            && Boolean.getBoolean("tfcweathersystems.precipitationMotionProof")
            ? TYPES.register("snow_motion_proof",
                    () -> new ClimateModelType<>(SnowMotionClimateModel.CODEC)) : null;

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }
}
