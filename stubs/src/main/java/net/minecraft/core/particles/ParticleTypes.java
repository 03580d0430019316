// Stand-in for the host's net.minecraft.core.particles.ParticleTypes: the vanilla particle kinds the mod uses.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only rain, snowflake and smoke, while the game's class registers many more kinds.
 */
public final class ParticleTypes {
    public static final SimpleParticleType RAIN = register("rain");
    public static final SimpleParticleType SNOWFLAKE = register("snowflake");
    public static final SimpleParticleType SMOKE = register("smoke");

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String name) {
        SimpleParticleType type = new SimpleParticleType();
        BuiltInRegistries.PARTICLE_TYPE.register(
                ResourceKey.create(Registries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(name)), type);
        return type;
    }
}
