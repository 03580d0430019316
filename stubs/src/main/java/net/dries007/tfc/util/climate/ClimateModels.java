// Stand-in for the host's net.dries007.tfc.util.climate.ClimateModels: the registry of climate model types.
package net.dries007.tfc.util.climate;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class ClimateModels {
    public static final ResourceKey<Registry<ClimateModelType<?>>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("tfc", "climate_model"));
    public static final MappedRegistry<ClimateModelType<?>> REGISTRY = new MappedRegistry<>(KEY);

    public static final ClimateModelType<OverworldClimateModel> OVERWORLD =
            register("overworld", new ClimateModelType<>(OverworldClimateModel.CODEC));

    private static <T extends ClimateModel> ClimateModelType<T> register(String name, ClimateModelType<T> type) {
        REGISTRY.register(ResourceKey.create(KEY, ResourceLocation.fromNamespaceAndPath("tfc", name)), type);
        return type;
    }

    private ClimateModels() {
    }
}
