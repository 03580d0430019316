/*
 * Adds wind drift to client particles in two steps. Each particle the engine creates is handed to
 * WindParticleController together with its options. After every particle tick, the controller's
 * impulse for that particle is added to its horizontal velocity. Marking at creation has to happen
 * first, because the per-tick step only asks the controller about the particle itself.
 */
package com.norrirex.tfcweathersystems.mixin.client;

import com.norrirex.tfcweathersystems.client.particle.WindParticleController;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
abstract class ParticleEngineWeatherMixin
{
    /**
     * Injected at RETURN so the particle the engine built is available from the callback.
     */
    @Inject(
        method = "createParticle",
        at = @At("RETURN"),
        require = 1)
    private void tfcWeatherSystems$markWindAffectedParticle(ParticleOptions options, double x, double y, double z,
        double xSpeed, double ySpeed, double zSpeed, CallbackInfoReturnable<Particle> callback)
    {
        WindParticleController.mark(callback.getReturnValue(), options);
    }

    @Inject(
        method = "tickParticle(Lnet/minecraft/client/particle/Particle;)V",
        at = @At("TAIL"),
        require = 1)
    private void tfcWeatherSystems$applyWindAfterParticleTick(Particle particle, CallbackInfo callback)
    {
        // Asked once per particle per tick, after the particle's own tick has run.
        final WindParticleController.WindImpulse impulse =
            WindParticleController.impulse(particle);
        // Inactive impulses leave the particle untouched.
        if (!impulse.active())
            return;

        // The cast holds because ParticleWindMixin is an accessor mixin on Particle, so every
        // Particle implements it at runtime.
        final ParticleWindMixin velocity = (ParticleWindMixin) particle;
        // Only x and z change; vertical velocity is untouched. Since the particle has already
        // moved this tick, the added velocity shows up in its next movement.
        velocity.tfcWeatherSystems$setXVelocity(
            velocity.tfcWeatherSystems$getXVelocity() + impulse.x());
        velocity.tfcWeatherSystems$setZVelocity(
            velocity.tfcWeatherSystems$getZVelocity() + impulse.z());
    }
}
