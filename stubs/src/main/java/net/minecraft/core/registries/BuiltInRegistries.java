// Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries: the game's fixed registries the mod reads.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/**
 * Holds only four registries and never freezes them; the game's class holds many more and freezes
 * them.
 */
public final class BuiltInRegistries {
    public static final MappedRegistry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final MappedRegistry<Fluid> FLUID = new MappedRegistry<>(Registries.FLUID);
    public static final MappedRegistry<ParticleType<?>> PARTICLE_TYPE = new MappedRegistry<>(Registries.PARTICLE_TYPE);
    public static final MappedRegistry<PoiType> POINT_OF_INTEREST_TYPE = new MappedRegistry<>(Registries.POINT_OF_INTEREST_TYPE);

    private BuiltInRegistries() {
    }
}
