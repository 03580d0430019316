// Stand-in for the host's net.minecraft.world.level.material.Fluids: no fluid, water and lava.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

/**
 * No flowing water or lava here, unlike the game's five fluids.
 */
public final class Fluids {
    public static final Fluid EMPTY = register("empty");
    public static final Fluid WATER = register("water");
    public static final Fluid LAVA = register("lava");

    static {
        FluidTags.WATER.add(WATER);
        FluidTags.LAVA.add(LAVA);
    }

    private Fluids() {
    }

    private static Fluid register(String name) {
        Fluid fluid = new Fluid();
        BuiltInRegistries.FLUID.register(ResourceKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace(name)), fluid);
        return fluid;
    }
}
