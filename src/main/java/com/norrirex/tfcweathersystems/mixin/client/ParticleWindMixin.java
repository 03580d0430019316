/*
 * Exposes Particle's protected horizontal velocity fields, xd and zd, as getters and setters so
 * other mixins can change them.
 */
package com.norrirex.tfcweathersystems.mixin.client;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Particle.class)
public interface ParticleWindMixin
{
    @Accessor("xd")
    double tfcWeatherSystems$getXVelocity();

    @Accessor("xd")
    void tfcWeatherSystems$setXVelocity(double value);

    @Accessor("zd")
    double tfcWeatherSystems$getZVelocity();

    @Accessor("zd")
    void tfcWeatherSystems$setZVelocity(double value);
}
